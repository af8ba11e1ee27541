/*
 * Keeps one camera pairing in pairing.json inside the given directory and writes it through
 * AtomicFile. load returns null when no file exists and turns unreadable or invalid content into
 * IOException. save writes the hostname, control URL and key, then reads the file back and
 * compares the result with its argument. clearKey blanks the stored key only when it belongs to
 * the given hostname.
 */
package com.elberex.camera

import android.util.AtomicFile
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class PairingStore(directory: File) {
	private val file = AtomicFile(File(directory, "pairing.json"))

	fun load(): CameraPairing? = try {
		val json = JSONObject(String(file.readFully(), Charsets.UTF_8))
		CameraPairing.fromJson(json, false)
	} catch (_: FileNotFoundException) {
		null
	} catch (_: JSONException) {
		throw IOException("Invalid saved pairing")
	} catch (_: IllegalArgumentException) {
		throw IOException("Invalid saved pairing")
	}

	fun save(pairing: CameraPairing) {
		val bytes = JSONObject()
			.put("hostname", pairing.hostname)
			.put("login_server", pairing.controlUrl)
			.put("auth_key", pairing.key.ifEmpty { null })
			.toString()
			.toByteArray(Charsets.UTF_8)
		val output = file.startWrite()
		try {
			output.write(bytes)
			file.finishWrite(output)
		} catch (error: IOException) {
			// failWrite discards the partly written file, so the previous contents stay in place.
			file.failWrite(output)
			throw error
		}
		// Reads the file back to make sure the stored pairing matches.
		if (load() != pairing) throw IOException("Could not save pairing")
	}

	fun clearKey(hostname: String) {
		val saved = load() ?: return
		// A pairing for another hostname, or one with no key, is left as it is, which avoids a
		// needless write.
		if (saved.hostname == hostname && saved.key.isNotEmpty()) save(saved.copy(key = ""))
	}
}
