/*
 * A signed-in hosted account with its session cookie.
 */
package com.elberex.camera

data class HostedSession(val account: HostedAccount, val cookie: String)
