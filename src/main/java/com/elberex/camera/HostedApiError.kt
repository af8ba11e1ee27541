/*
 * An activation server request that ended with an unexpected HTTP status.
 */
package com.elberex.camera

import java.io.IOException

class HostedApiError(val status: Int) : IOException("Activation server returned HTTP $status")
