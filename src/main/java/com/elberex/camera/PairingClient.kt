/*
 * Redeems a pairing link with the server that issued it: the link's token is POSTed as JSON to
 * <link origin>/api/pairings/redeem, and a 200 answer carries the camera's hostname, login server
 * and auth key. Any other status raises PairingHttpError.
 */
package com.elberex.camera

import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object PairingClient {
    fun redeem(link: PairingLink): CameraPairing {
        val connection = link.origin.resolve("/api/pairings/redeem").toURL().openConnection() as HttpsURLConnection
        try {
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(JSONObject().put("token", link.token).toString().toByteArray()) }
            val status = connection.responseCode
            if (status != 200) throw PairingHttpError(status)
            val body = connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            return CameraPairing.fromJson(JSONObject(body), true)
        } finally {
            connection.disconnect()
        }
    }
}
