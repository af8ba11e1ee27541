/*
 * Finds and parses the camera config file. `loadOrDefault` tries the external file, then the one
 * in filesDir, and returns the first that parses. `parseFromFile` turns read and JSON errors into
 * null so the search falls through to the next place. When neither parses, `Config.DEFAULT` is
 * returned, which never passes `isValid`. `parse` never sets paired, so loaded configs always use
 * the shared node directory.
 */
package com.elberex.camera

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Loads camera config from JSON files.
 *
 * Missing fields fall back to the same defaults as [Config]'s constructor.
 * When no config file exists anywhere, [Config.DEFAULT] (empty strings) is used.
 *
 */
object ConfigLoader {

    private const val TAG = "ConfigLoader"
    private const val EXTERNAL_DIR = "cvn-camera"
    private const val FILENAME = "config.json"

    /**
     * Load config from external storage or internal files dir.
     *
     * Search order:
     * 1. External storage: <external storage>/cvn-camera/config.json
     * 2. Internal storage: <filesDir>/config.json
     * 3. Empty defaults
     *
     * @param context Application context for filesDir access.
     * @return Config loaded from JSON, or defaults with empty fields.
     */
    fun loadOrDefault(context: Context): Config {
        // Try external storage first
        val externalFile = externalConfigFile()
        // An external file that exists but fails to parse does not stop the search; loading falls
        // through to the internal file.
        if (externalFile != null) {
            val config = parseFromFile(externalFile)
            if (config != null) {
                Log.i(TAG, "Loaded config from external: ${externalFile.absolutePath}")
                return config
            }
        }

        // Try internal storage
        val internalFile = File(context.filesDir, FILENAME)
        val config = parseFromFile(internalFile)
        if (config != null) {
            Log.i(TAG, "Loaded config from internal: ${internalFile.absolutePath}")
            return config
        }

        Log.w(TAG, "No $FILENAME found in external storage or ${context.filesDir}; using empty defaults")
        return Config.DEFAULT
    }

    /**
     * The external config file, if it exists and is readable.
     * Returns null if external storage is not available or the file is not readable.
     */
    private fun externalConfigFile(): File? {
        return try {
            // Any exception here, such as a `SecurityException` when access is denied, is caught
            // below and treated as no external file.
            val external = Environment.getExternalStorageDirectory() ?: return null
            val dir = File(external, EXTERNAL_DIR)
            val file = File(dir, FILENAME)
            // A file that exists but cannot be read is skipped quietly here instead of reaching
            // `parseFromFile`.
            if (file.exists() && file.canRead()) file else null
        } catch (e: Exception) {
            // External storage may be unavailable or permission denied
            Log.w(TAG, "External storage check failed: ${e.message}")
            null
        }
    }

    /**
     * Parse a config file, returning null if it is missing, unreadable or invalid JSON.
     */
    private fun parseFromFile(file: File): Config? {
        // Checking existence first keeps an absent file from being logged as a read error.
        if (!file.exists()) return null
        // Only `IOException` and `JSONException` are caught; any other exception propagates out of
        // `loadOrDefault`.
        return try {
            parse(file.readText())
        } catch (e: IOException) {
            Log.e(TAG, "Failed to read ${file.absolutePath}", e)
            null
        } catch (e: JSONException) {
            Log.e(TAG, "Invalid JSON in ${file.absolutePath}", e)
            null
        }
    }

    /**
     * Parse a JSON string into a [Config].
     *
     * All fields are optional. hostname, login_server and authkey default to empty
     * strings; fps, width, height, quality and tcp_port default to 1, 1280, 720, 80 and 8080.
     *
     * @param text JSON string to parse.
     * @return Parsed config.
     */
    @Throws(JSONException::class)
    fun parse(text: String): Config {
        // Throws `JSONException` when the text is not a JSON object, for example "[]" or an empty
        // file.
        val obj = JSONObject(text)
        // `optInt` returns the default for a missing key and coerces numeric strings, so "30"
        // becomes 30. No ranges are checked here: fps 0 loads as is, and only `isValid` rejects a
        // tcp_port of 70000.
        return Config(
            hostname = obj.optString("hostname", ""),
            loginServer = obj.optString("login_server", ""),
            authkey = obj.optString("authkey", ""),
            fps = obj.optInt("fps", 1),
            width = obj.optInt("width", 1280),
            height = obj.optInt("height", 720),
            quality = obj.optInt("quality", 80),
            tcpPort = obj.optInt("tcp_port", 8080)
            // paired defaults to false
        )
    }
}
