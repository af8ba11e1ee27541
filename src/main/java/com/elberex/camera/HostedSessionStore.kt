/*
 * Keeps the signed-in hosted session in hosted-session.json inside the given directory, written
 * through AtomicFile. load returns null when no session is saved, and raises IOException when the
 * file cannot be read or holds a session of another activation server.
 */
package com.elberex.camera

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.URI
import org.json.JSONException
import org.json.JSONObject

class HostedSessionStore(directory: File, private val origin: URI) {
    private val file = AtomicFile(File(directory, "hosted-session.json"))

    fun load(): HostedSession? = try {
        val json = JSONObject(String(file.readFully(), Charsets.UTF_8))
        val account = HostedAccount(hostedOrigin(json.getString("origin")), json.getString("email"), json.getString("hs_user"))
        if (account.origin != origin) throw IOException("Saved session belongs to another server")
        HostedSession(account, json.getString("cookie"))
    } catch (_: FileNotFoundException) {
        null
    } catch (_: JSONException) {
        throw IOException("Invalid saved session")
    } catch (_: IllegalArgumentException) {
        throw IOException("Invalid saved session")
    }

    fun save(session: HostedSession) {
        val json = JSONObject()
            .put("origin", session.account.origin.toString())
            .put("email", session.account.email)
            .put("hs_user", session.account.hsUser)
            .put("cookie", session.cookie)
        val output = file.startWrite()
        try {
            output.write(json.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (error: IOException) {
            file.failWrite(output)
            throw error
        }
    }

    fun clear() {
        file.delete()
    }
}
