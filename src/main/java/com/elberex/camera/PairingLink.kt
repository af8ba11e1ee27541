/*
 * Parses a scanned pairing link into an HTTPS origin and a 16-byte base64url token, and rejects
 * any malformed input with IllegalArgumentException. parse runs the shared HTTPS check in parseUri
 * first.
 */
package com.elberex.camera

import java.net.URI
import java.net.URISyntaxException
import java.util.Base64

data class PairingLink(val origin: URI, val token: String) {
	companion object {
		fun parse(text: String): PairingLink {
			val uri = parseUri(text.trim())
			// The link must point at the site root and carry no query, so the token can only
			// arrive in the fragment.
			if (uri.path != "/" || uri.rawQuery != null) throw IllegalArgumentException("Invalid pairing link")
			val fragment = uri.fragment.orEmpty()
			if (!fragment.startsWith("pair=")) throw IllegalArgumentException("Pairing token is missing")
			val token = fragment.removePrefix("pair=")
			// 16 bytes encode to 22 unpadded base64url characters, so any other length is rejected
			// before decoding; the decoder itself throws IllegalArgumentException on characters
			// outside the alphabet.
			if (token.length != 22) throw IllegalArgumentException("Invalid pairing token")
			val bytes = Base64.getUrlDecoder().decode(token)
			// Re-encoding must give back the same text, so only canonical unpadded base64url is accepted.
			if (bytes.size != 16 || Base64.getUrlEncoder().withoutPadding().encodeToString(bytes) != token) {
				throw IllegalArgumentException("Invalid pairing token")
			}
			// The origin keeps only scheme, host and port, which drops the path and fragment; a
			// port of -1 stays unset.
			return PairingLink(URI("https", null, uri.host, uri.port, null, null, null), token)
		}

		fun parseUri(value: String): URI {
			val uri = try { URI(value) } catch (_: URISyntaxException) { throw IllegalArgumentException("Invalid HTTPS URL") }
			// uri.host is null when the authority cannot be read as a host name, and links
			// carrying user info are refused.
			if (uri.scheme != "https" || uri.host == null || uri.userInfo != null) {
				throw IllegalArgumentException("Invalid HTTPS URL")
			}
			return uri
		}
	}
}
