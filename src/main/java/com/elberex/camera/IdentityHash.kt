package com.elberex.camera

import java.security.MessageDigest

/**
 * Stable short hash of [value] (first 16 bytes of SHA-256 as 32 hex chars), for deriving
 * a fixed per-identity directory name.
 */
fun identityHash(value: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .take(16)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
