/*
 * Checks the rules behind configuration, pairing and hosted sessions without the UI: what Config
 * accepts and where its node files go, ConfigLoader's file choice, PairingLink and hostedOrigin
 * parsing, CameraPairing JSON, and the two JSON stores in filesDir. HostedApiClient is fed canned
 * HTTP answers through a fake connection, so its status, cookie, origin and size checks run
 * without a network.
 */
package com.elberex.camera

import android.os.Environment
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.URI
import java.security.cert.Certificate
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val origin = hostedOrigin("https://activation.example")
    /**
     * A 22-character token that parses; adding a character, or changing its last one to x, makes
     * the link invalid.
     */
    private val token = "AAECAwQFBgcICQoLDA0ODw"

    @Test
    fun configValidityAndNodeDirectory() {
        val good = Config("camera-a", "https://activation.example", "")
        assertTrue(good.isValid())
        // Each copy breaks one rule: a blank hostname, a plain http server, an https URL with no
        // host, or a port outside 1..65535. toString names the failing copy in the message.
        listOf(good.copy(hostname = " "), good.copy(loginServer = "http://activation.example"), good.copy(loginServer = "https://"),
            good.copy(tcpPort = 0), good.copy(tcpPort = 65_536)).forEach { assertFalse(it.toString(), it.isValid()) }
        val files = File("files")
        // An unpaired config always uses the fixed libcvn-camera folder.
        assertEquals(File(files, "libcvn-camera"), good.nodeDirectory(files))
        val paired = Config("c", "ab", "", paired = true)
        // "c" with "ab" and "bc" with "a" would give the same string if joined plainly, so the
        // directory must keep hostname and server apart.
        assertNotEquals(paired.nodeDirectory(files), Config("bc", "a", "", paired = true).nodeDirectory(files))
        // The key and fps do not change a paired camera's directory.
        assertEquals(paired.nodeDirectory(files), paired.copy(authkey = "key", fps = 9).nodeDirectory(files))
    }

    @Test
    fun configLoaderSearchOrderDefaultsAndBadFiles() {
        assertSame(Config.DEFAULT, ConfigLoader.loadOrDefault(app))
        // fps is given as the string "30" and is still read as 30.
        File(app.filesDir, "config.json").writeText("""{"hostname":"internal","fps":"30"}""")
        val external = File(Environment.getExternalStorageDirectory(), "cvn-camera/config.json").apply { parentFile!!.mkdirs() }
        // An external file holding an array is passed over for the internal one.
        external.writeText("[]")
        assertEquals(Config("internal", "", "", fps = 30), ConfigLoader.loadOrDefault(app))
        external.writeText("""{"hostname":"external","authkey":"k","width":640,"tcp_port":9000}""")
        // A valid external file replaces the internal one whole: the internal fps of 30 does not
        // carry over.
        assertEquals(Config("external", "", "k", width = 640, tcpPort = 9000), ConfigLoader.loadOrDefault(app))
    }

    @Test
    fun pairingLinksAndOrigins() {
        // Surrounding spaces are trimmed, and the origin keeps its port 8443.
        val link = PairingLink.parse(" https://Pair.example:8443/#pair=$token ")
        assertEquals(PairingLink(URI("https://Pair.example:8443"), token), link)
        // These are rejected in turn: http, a path, a query, a fragment key other than pair, a
        // token one character too long, a changed last character, user info, and a space in the
        // host.
        listOf("http://pair.example/#pair=$token", "https://pair.example/x#pair=$token", "https://pair.example/?a=1#pair=$token",
            "https://pair.example/#token=$token", "https://pair.example/#pair=${token}A", "https://pair.example/#pair=AAECAwQFBgcICQoLDA0ODx",
            "https://user@pair.example/#pair=$token", "https://pair example/").forEach {
            assertThrows(it, IllegalArgumentException::class.java) { PairingLink.parse(it) }
        }
        // Origins match regardless of host case, an explicit 443 or a trailing slash, but not
        // across ports; a path is refused.
        assertEquals(origin, hostedOrigin("https://ACTIVATION.example:443/"))
        assertNotEquals(origin, hostedOrigin("https://activation.example:8443"))
        assertThrows(IllegalArgumentException::class.java) { hostedOrigin("https://activation.example/api") }
    }

    @Test
    fun cameraPairingJson() {
        val json = JSONObject().put("hostname", "camera-x1").put("login_server", "https://activation.example")
        assertEquals(CameraPairing("camera-x1", "https://activation.example", ""), CameraPairing.fromJson(json, false))
        // This JSON has no key, so it is refused when the second argument is true.
        assertThrows(IllegalArgumentException::class.java) { CameraPairing.fromJson(json, true) }
        assertThrows(IllegalArgumentException::class.java) { CameraPairing.fromJson(JSONObject(json.toString()).put("hostname", "Camera-X"), false) }
        assertThrows(IllegalArgumentException::class.java) {
            CameraPairing.fromJson(JSONObject(json.toString()).put("login_server", "https://activation.example/?q"), false)
        }
        // A missing login_server surfaces as JSONException, not IllegalArgumentException.
        assertThrows(JSONException::class.java) { CameraPairing.fromJson(JSONObject().put("hostname", "camera-x1"), false) }
    }

    @Test
    fun pairingStoreSavesLoadsAndClearsKeys() {
        val store = PairingStore(app.filesDir)
        assertNull(store.load())
        val pairing = CameraPairing("camera-a", "https://activation.example", "key")
        store.save(pairing)
        // Clearing the key for a different hostname leaves the saved pairing untouched.
        store.clearKey("camera-b")
        assertEquals(pairing, store.load())
        store.clearKey("camera-a")
        // Clearing the key for the saved hostname blanks only the key.
        assertEquals(pairing.copy(key = ""), store.load())
        File(app.filesDir, "pairing.json").writeText("""{"hostname":"camera-a"}""")
        assertThrows(IOException::class.java) { store.load() }
    }

    @Test
    fun hostedSessionStore() {
        val store = HostedSessionStore(app.filesDir, origin)
        assertNull(store.load())
        val session = HostedSession(HostedAccount(origin, "a@example.com", "user-1"), "ab".repeat(32))
        store.save(session)
        assertEquals(session, store.load())
        // A session saved for one origin fails to load under another with IOException, not null.
        assertThrows(IOException::class.java) { HostedSessionStore(app.filesDir, hostedOrigin("https://other.example")).load() }
        store.clear()
        assertNull(store.load())
        File(app.filesDir, "hosted-session.json").writeText("[]")
        assertThrows(IOException::class.java) { store.load() }
    }

    private fun answering(status: Int, body: String, vararg cookies: String) = HostedApiClient(origin) { uri ->
        object : HttpsURLConnection(uri.toURL()) {
            override fun getResponseCode() = status
            override fun getInputStream() = body.byteInputStream()
            override fun getOutputStream() = ByteArrayOutputStream()
            // The null key carries the status line, as HttpURLConnection reports it in
            // getHeaderFields; set-cookie lists every cookie given.
            override fun getHeaderFields() = mapOf<String?, List<String>>(null to listOf("HTTP/1.1 $status"), "set-cookie" to cookies.toList())
            override fun connect() {}
            override fun disconnect() {}
            override fun usingProxy() = false
            override fun getCipherSuite() = ""
            override fun getLocalCertificates() = null
            override fun getServerCertificates() = emptyArray<Certificate>()
        }
    }

    @Test
    fun hostedApiClientStatusCookieOriginAndSizeChecks() {
        val account = """{"email":"a@example.com","hs_user":"user-1"}"""
        val cookie = "ab".repeat(32)
        // Of three cookies, only the clawear_session value of 64 lowercase hex characters is
        // taken, without its attributes; other=1 and XYZ are passed over.
        val session = answering(200, account, "other=1", "clawear_session=XYZ", "clawear_session=$cookie; Path=/").signIn("a@example.com", "pw")
        assertEquals(HostedSession(HostedAccount(origin, "a@example.com", "user-1"), cookie), session)
        // The same cookie in upper case is not accepted.
        assertThrows(IOException::class.java) { answering(200, account, "clawear_session=${cookie.uppercase()}").signIn("a@example.com", "pw") }
        // A 409 comes back as HostedApiError that carries the status.
        assertEquals(409, assertThrows(HostedApiError::class.java) { answering(409, "{}").signUp("a@example.com", "pw", "code") }.status)
        // Valid JSON behind 70,000 spaces is still refused for its size.
        assertThrows(IOException::class.java) { answering(200, " ".repeat(70_000) + account, "clawear_session=$cookie").signIn("a@example.com", "pw") }
        // A 200 answer with an empty object ends in HostedApiError carrying 200.
        assertEquals(200, assertThrows(HostedApiError::class.java) { answering(200, "{}").createInvitation(session, "camera") }.status)
        val elsewhere = """{"pairing_url":"https://other.example/#pair=$token","qr_png_base64":"","expires_at":"2030-01-01T00:00:00Z"}"""
        // A pairing_url on another origin is refused, even with status 201.
        assertThrows(IllegalArgumentException::class.java) { answering(201, elsewhere).createInvitation(session, "camera") }
        val foreign = session.copy(account = session.account.copy(origin = hostedOrigin("https://other.example")))
        // A session whose account belongs to another origin is refused with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { answering(200, account).currentAccount(foreign) }
    }
}
