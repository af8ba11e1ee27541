package com.elberex.camera

import java.net.URI

/**
 * The results of a successful pairing: [origin] is the api origin the pairing used,
 * [email] is the paired account, and [hsUser] is the server-chosen user name.
 */
data class HostedAccount(val origin: URI, val email: String, val hsUser: String)
