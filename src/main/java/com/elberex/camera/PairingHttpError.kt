/*
 * A pairing link redemption that ended with an HTTP status other than 200.
 */
package com.elberex.camera

import java.io.IOException

class PairingHttpError(val status: Int) : IOException("Pairing server returned HTTP $status")
