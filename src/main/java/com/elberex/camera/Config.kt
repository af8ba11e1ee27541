/*
 * Holds the camera service settings: server identity, capture parameters, TCP port and a paired
 * flag. `isValid` checks the connection fields only. `nodeDirectory` picks the node state
 * directory under a given files directory, keyed by loginServer and hostname when paired.
 */
package com.elberex.camera

import java.io.File

/**
 * Camera service configuration, loaded from config.json.
 *
 * Capture and port fields have defaults; [DEFAULT] (empty strings) is used
 * only when no config file exists.
 *
 * This class validates [hostname] and [loginServer] are present, and [tcpPort]
 * is a valid port number.
 *
 */
data class Config(
    val hostname: String,
    val loginServer: String,
    val authkey: String,
    val fps: Int = 1,
    val width: Int = 1280,
    val height: Int = 720,
    val quality: Int = 80,
    val tcpPort: Int = 8080,
    /**
     * True for a paired config. Selects a separate node directory in [nodeDirectory]
     * instead of the shared camera node directory.
     */
    internal val paired: Boolean = false
) {
    /**
     * DEFAULT has blank hostname and loginServer, so `isValid` always returns false for it. Its
     * capture fields and port take the constructor defaults, and paired is false.
     */
    companion object {
        /**
         * Defaults used when no config.json is found.
         */
        val DEFAULT = Config(
            hostname = "",
            loginServer = "",
            authkey = ""
        )
    }

    /**
     * Validate that hostname and loginServer are present and tcpPort is in range.
     *
     * @return true if hostname is non-blank, loginServer is an https URL with a host part,
     *         and tcpPort is between 1 and 65535; false otherwise.
     */
    fun isValid(): Boolean {
        return hostname.isNotBlank() &&
               loginServer.startsWith("https://") &&
               loginServer.length > 8 &&
               tcpPort in 1..65535
    }

    /**
     * The node state directory for this config, under [filesDir].
     *
     * - Paired: `libcvn-paired-<hash(loginServer\nhostname)>`, so the same
     *   loginServer and hostname always map to the same directory.
     * - Unpaired: the shared `libcvn-camera` directory.
     */
    internal fun nodeDirectory(filesDir: File): File {
        if (!paired) return File(filesDir, "libcvn-camera")
        // The newline keeps the two parts apart, so loginServer "ab" with hostname "c" hashes
        // differently from "a" with "bc". Authkey and capture settings are not hashed, so changing
        // them keeps the same directory.
        return File(filesDir, "libcvn-paired-${identityHash("$loginServer\n$hostname")}")
    }
}
