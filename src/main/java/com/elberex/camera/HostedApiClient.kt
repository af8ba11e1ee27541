/*
 * Wraps the activation server's JSON API over HTTPS: signup and login, account lookup, logout,
 * camera registration and pairing invitations. Every call goes through request, which confines the
 * URL to the configured origin, attaches the session cookie, sends a JSON POST when there is a
 * body (otherwise a GET), enforces the expected status and caps the response size. authenticate
 * takes the session cookie from Set-Cookie headers and pairs it with the account parsed from the
 * body. hostedOrigin normalizes origins so they compare equal.
 */
package com.elberex.camera

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.time.Instant
import java.util.Base64
import java.util.Locale
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class HostedApiClient(
    val origin: URI,
    private val connect: (URI) -> HttpsURLConnection = { it.toURL().openConnection() as HttpsURLConnection }
) {
    fun signUp(email: String, password: String, inviteCode: String): HostedSession =
        authenticate("signup", email, password, inviteCode)

    fun signIn(email: String, password: String): HostedSession = authenticate("login", email, password)

    // Sends no body, so this is a GET with only the session cookie.
    fun currentAccount(session: HostedSession): HostedAccount = request("/api/me", session = session).json.account()

    fun signOut(session: HostedSession) {
        // An empty JSON object still makes this a POST, which a body-less call would not be.
        request("/api/logout", JSONObject(), session)
    }

    // The name is sent only when given; the server's reply supplies the camera's id and name.
    fun currentCamera(session: HostedSession, hostname: String, name: String? = null): HostedCamera {
        val body = JSONObject().put("hostname", hostname)
        if (name != null) body.put("name", name)
        val json = request("/api/cameras/current", body, session).json
        return HostedCamera(json.getString("id"), json.getString("name"))
    }

    fun createInvitation(session: HostedSession, role: String, cameraId: String? = null): HostedInvitation {
        // Any other role fails with IllegalArgumentException before any network call.
        require(role == "camera" || role == "agent")
        val body = JSONObject().put("role", role)
        if (cameraId != null) body.put("camera_id", cameraId)
        // Creation must answer 201; any other status, 200 included, raises HostedApiError.
        val response = request("/api/pairings", body, session, expected = 201).json
        val link = response.getString("pairing_url")
        val linkOrigin = PairingLink.parse(link).origin.toString()
        // Both sides are normalized, so an invitation link for another server is rejected.
        require(hostedOrigin(linkOrigin) == origin) { "Invalid invitation origin" }
        return HostedInvitation(
            link = link,
            qrPng = Base64.getDecoder().decode(response.getString("qr_png_base64")),
            expiresAt = Instant.parse(response.getString("expires_at"))
        )
    }

    private fun authenticate(action: String, email: String, password: String, inviteCode: String? = null): HostedSession {
        val body = JSONObject().put("email", email).put("password", password)
        if (inviteCode != null) body.put("invite_code", inviteCode)
        val response = request("/api/$action", body)
        // Take the first session cookie whose value is a well-formed token
        val cookie = response.cookies
            .asSequence()
            .map { it.substringBefore(';').trim() }
            .filter { it.startsWith("$SESSION_COOKIE=") }
            .map { it.substringAfter('=') }
            .firstOrNull { cookiePattern.matches(it) }
            ?: throw IOException("Activation server did not return a session")
        // A session needs both a valid cookie and a nonblank account from the body, or
        // authentication fails.
        return HostedSession(response.json.account(), cookie)
    }

    private fun JSONObject.account(): HostedAccount =
        HostedAccount(origin, getString("email"), getString("hs_user")).also {
            require(it.email.isNotBlank() && it.hsUser.isNotBlank()) { "Invalid hosted account" }
        }

    private fun request(
        path: String,
        body: JSONObject? = null,
        session: HostedSession? = null,
        expected: Int = 200
    ): Response {
        val url = origin.resolve(path)
        // The resolved path must not leave the configured origin
        check(hostedOrigin(url.resolve("/").toString()) == origin)
        session?.also {
            // A session obtained from a client with another origin, or holding a malformed cookie,
            // fails with IllegalStateException.
            check(it.account.origin == origin)
            check(cookiePattern.matches(it.cookie))
        }
        val connection = connect(url)
        try {
            // With redirects off, a 3xx answer differs from expected and surfaces as
            // HostedApiError.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            session?.also { connection.setRequestProperty("Cookie", "$SESSION_COOKIE=${it.cookie}") }
            if (body != null) {
                val payload = body.toString().toByteArray(Charsets.UTF_8)
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // The length is the UTF-8 byte count, not the character count, so non-ASCII input
                // still matches Content-Length.
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { it.write(payload) }
            }
            // Reading responseCode sends the request, and the status is checked before any body is
            // read.
            val status = connection.responseCode
            if (status != expected) throw HostedApiError(status)
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    val count = input.read(buffer)
                    if (count == -1) break
                    // Checked before writing, so no more than 65,536 bytes are kept: with 63,000
                    // buffered, a 4,096-byte read throws.
                    if (output.size() + count > 65_536) {
                        throw IOException("Activation response is too large")
                    }
                    output.write(buffer, 0, count)
                }
            }
            // The status line's null key never matches, and header names are compared
            // case-insensitively.
            val cookies = connection.headerFields
                .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
                .values
                .flatten()
            return Response(JSONObject(output.toString("UTF-8")), cookies)
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        /**
         * Session cookies must be 64 lowercase hex characters; this is checked both on receipt and
         * before every use.
         */
        const val SESSION_COOKIE = "clawear_session"
        val cookiePattern = Regex("[0-9a-f]{64}")
    }

    private class Response(val json: JSONObject, val cookies: List<String>)
}

fun hostedOrigin(url: String): URI {
    val uri = PairingLink.parseUri(url)
    require(uri.path in setOf("", "/") && uri.rawQuery == null && uri.rawFragment == null) {
        "Invalid activation server origin"
    }
    require(uri.port == -1 || uri.port in 1..65_535) { "Invalid activation server origin" }
    // Lowercasing the host and dropping an explicit 443 make "Host:443" and "host" equal.
    return URI("https", null, uri.host.lowercase(Locale.ROOT), if (uri.port == 443) -1 else uri.port, null, null, null)
}
