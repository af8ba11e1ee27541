/*
 * JNI bridge to libcvn, the native network node that serves the captured frames to paired agents.
 * startCamera joins the node with the camera's settings and keeps its state in stateDir; cameraIp is
 * empty until the node is listed; captureSettings gives fps, quality, width and height back, and
 * publishJpeg hands the node each encoded frame. writeTrustRoots gives the node the platform's
 * trusted CA certificates as PEM.
 */
package com.elberex.camera

import java.io.File
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object NativeCvn {
    init {
        System.loadLibrary("cvn")
    }

    external fun startCamera(
        hostname: String,
        loginServer: String,
        authkey: String,
        stateDir: String,
        trustRootsPath: String,
        tcpPort: Int,
        fps: Int,
        quality: Int,
        width: Int,
        height: Int,
    ): Boolean

    external fun stopCamera()

    external fun cameraIp(): String

    external fun captureSettings(): IntArray

    external fun publishJpeg(jpeg: ByteArray, width: Int, height: Int, capturedAtMillis: Long): Boolean

    fun writeTrustRoots(file: File) {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        val encoder = Base64.getMimeEncoder(64, "\n".toByteArray())
        file.writeText(factory.trustManagers.filterIsInstance<X509TrustManager>()
            .flatMap { it.acceptedIssuers.asList() }
            .joinToString("") {
                "-----BEGIN CERTIFICATE-----\n${encoder.encodeToString(it.encoded)}\n-----END CERTIFICATE-----\n"
            })
    }
}
