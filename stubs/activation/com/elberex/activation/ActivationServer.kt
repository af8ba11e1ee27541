/*
 * Stand-in for the activation server at https://activation.example, which can't be had here; not
 * the real server. It keeps accounts, sessions, cameras and single-use pairing tokens in memory and
 * answers the JSON API that HostedApiClient and PairingClient call, over HTTPS with the certificate
 * that tools/prepare.sh makes (target/tls/activation.jks). Runs need -Djdk.net.hosts.file to point
 * activation.example at 127.0.0.1. Started by the tests, by stubs/run-app, or alone with main:
 * its arguments are the invite codes that sign-up accepts.
 */
package com.elberex.activation

import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * start must run before stop: it loads the key store, binds HTTPS on the loopback address and
 * sends every /api/ request to handle. handle reads the session cookie, parses the body (a blank
 * body counts as {}), and turns any exception from route into a bare 400. route is synchronized,
 * so the shared maps change one request at a time. Sign-up and login put a random cookie in
 * sessions and send it back in Set-Cookie. A signed-in account gets a token for the camera role,
 * or for the agent role when it names one of its own camera ids; the token lasts ten minutes.
 * Redeeming a camera token adds a camera with a random hostname and returns a new auth key.
 */
class ActivationServer(private val inviteCodes: Set<String>, private val origin: String = "https://activation.example") {
    private class Account(val email: String, val password: String, val hsUser: String) {
        val cameras = mutableListOf<Camera>()
        fun json(): JSONObject = JSONObject().put("email", email).put("hs_user", hsUser)
    }
    private class Camera(val id: String, val hostname: String, var name: String)
    private class Token(val account: Account, val role: String, val expiresAt: Instant)
    private class Reply(val status: Int, val json: JSONObject = JSONObject(), val cookie: String? = null)

    private val random = SecureRandom()
    private val accounts = mutableMapOf<String, Account>()
    private val sessions = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Token>()
    private lateinit var server: HttpsServer

    fun start(port: Int = 443, keyStore: File = File("target/tls/activation.jks")): ActivationServer {
        val keys = KeyStore.getInstance("JKS").apply { keyStore.inputStream().use { load(it, PASSWORD) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/api/", ::handle)
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val cookie = exchange.requestHeaders["Cookie"].orEmpty()
                .flatMap { it.split(';') }
                .map { it.trim() }
                .firstOrNull { it.startsWith("$COOKIE=") }
                ?.substringAfter('=')
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val reply = try {
                route("${exchange.requestMethod} ${exchange.requestURI.path}", cookie, JSONObject(text.ifBlank { "{}" }))
            } catch (_: Exception) {
                Reply(400)
            }
            reply.cookie?.let { exchange.responseHeaders.add("Set-Cookie", "$COOKIE=$it; Path=/; HttpOnly; Secure") }
            exchange.responseHeaders.add("Content-Type", "application/json")
            val bytes = reply.json.toString().toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    @Synchronized
    private fun route(request: String, cookie: String?, body: JSONObject): Reply {
        val account = cookie?.let(sessions::get)
        return when (request) {
            "POST /api/signup" -> when {
                body.optString("invite_code") !in inviteCodes -> Reply(403)
                body.getString("email") in accounts -> Reply(409)
                else -> signIn(Account(body.getString("email"), body.getString("password"), "user-${hex(4)}").also { accounts[it.email] = it })
            }
            "POST /api/login" -> accounts[body.optString("email")]?.takeIf { it.password == body.optString("password") }?.let(::signIn) ?: Reply(401)
            "GET /api/me" -> account?.let { Reply(200, it.json()) } ?: Reply(401)
            "POST /api/logout" -> account?.let { sessions.remove(cookie); Reply(200) } ?: Reply(401)
            "POST /api/pairings" -> account?.let { createPairing(it, body) } ?: Reply(401)
            "POST /api/pairings/redeem" -> redeem(body.getString("token"))
            "POST /api/cameras/current" -> {
                val camera = (account ?: return Reply(401)).cameras.find { it.hostname == body.getString("hostname") } ?: return Reply(404)
                body.optString("name").takeIf { it.isNotEmpty() }?.let { camera.name = it }
                Reply(200, JSONObject().put("id", camera.id).put("name", camera.name))
            }
            else -> Reply(404)
        }
    }

    private fun signIn(account: Account): Reply {
        val cookie = hex(32)
        sessions[cookie] = account
        return Reply(200, account.json(), cookie)
    }

    private fun createPairing(account: Account, body: JSONObject): Reply {
        val role = body.getString("role")
        if (role != "camera" && (role != "agent" || account.cameras.none { it.id == body.optString("camera_id") })) return Reply(400)
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes(16))
        val expiresAt = Instant.now().plus(10, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS)
        tokens[token] = Token(account, role, expiresAt)
        val url = "$origin/#pair=$token"
        val png = ByteArrayOutputStream()
        MatrixToImageWriter.writeToStream(QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 256, 256), "PNG", png)
        return Reply(201, JSONObject()
            .put("pairing_url", url)
            .put("qr_png_base64", Base64.getEncoder().encodeToString(png.toByteArray()))
            .put("expires_at", expiresAt.toString()))
    }

    private fun redeem(value: String): Reply {
        // Single use: the token is gone whatever the outcome.
        val token = tokens.remove(value)
        if (token == null || token.role != "camera" || token.expiresAt.isBefore(Instant.now())) return Reply(410)
        val letters = "abcdefghijklmnopqrstuvwxyz0123456789"
        val hostname = "camera-" + (1..10).map { letters[random.nextInt(letters.length)] }.joinToString("")
        val camera = Camera(hex(8), hostname, "Camera ${token.account.cameras.size + 1}")
        token.account.cameras += camera
        return Reply(200, JSONObject().put("hostname", hostname).put("login_server", origin).put("auth_key", hex(24)))
    }

    private fun bytes(count: Int) = ByteArray(count).also(random::nextBytes)

    private fun hex(count: Int) = bytes(count).joinToString("") { "%02x".format(it) }

    companion object {
        private const val COOKIE = "clawear_session"
        private val PASSWORD = "changeit".toCharArray()

        @JvmStatic
        fun main(args: Array<String>) {
            ActivationServer(args.toSet()).start()
            println("Activation stand-in listening on https://127.0.0.1:443 as https://activation.example")
        }
    }
}
