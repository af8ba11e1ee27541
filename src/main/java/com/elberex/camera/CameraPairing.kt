/*
 * Builds a CameraPairing from JSON: hostname and login_server are required, and a missing field
 * throws JSONException, while a missing auth_key reads as empty; invalid values raise
 * IllegalArgumentException.
 */
package com.elberex.camera

import org.json.JSONException
import org.json.JSONObject

data class CameraPairing(val hostname: String, val controlUrl: String, val key: String) {
    companion object {
        @Throws(JSONException::class)
        fun fromJson(value: JSONObject, requireKey: Boolean): CameraPairing {
            val hostname = value.getString("hostname")
            val controlUrl = value.getString("login_server")
            val key = value.optString("auth_key")
            val uri = PairingLink.parseUri(controlUrl)
            // The hostname must be "camera-" followed by 1 to 56 lowercase letters, digits or
            // hyphens, and the control URL may carry no query or fragment.
            require(hostname.matches(Regex("camera-[a-z0-9-]{1,56}")) &&
                uri.rawQuery == null &&
                uri.rawFragment == null &&
                !(requireKey && key.isBlank())) { "Invalid camera credentials" }
            return CameraPairing(hostname, controlUrl, key)
        }
    }
}
