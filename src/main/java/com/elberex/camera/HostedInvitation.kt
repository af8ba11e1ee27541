/*
 * Pairing link with its decoded QR PNG and expiry instant.
 */
package com.elberex.camera

import java.time.Instant

class HostedInvitation(val link: String, val qrPng: ByteArray, val expiresAt: Instant)
