/*
 * Gives a hosted account its camera pairing. ensureCamera reuses the pairing saved for the account;
 * without one it asks the activation server for a camera invitation, redeems its link and saves the
 * new pairing. Each account keeps its files in its own profileDirectory.
 */
package com.elberex.camera

import java.io.File

class HostedOnboarding(
    private val loadPairing: (HostedAccount) -> CameraPairing?,
    private val savePairing: (HostedAccount, CameraPairing) -> Unit,
    private val createInvitation: (HostedSession) -> HostedInvitation,
    private val redeem: (PairingLink) -> CameraPairing,
) {
    fun ensureCamera(session: HostedSession): CameraPairing {
        loadPairing(session.account)?.let { return it }
        val pairing = redeem(PairingLink.parse(createInvitation(session).link))
        savePairing(session.account, pairing)
        return pairing
    }

    companion object {
        fun profileDirectory(filesDir: File, account: HostedAccount) =
            File(filesDir, "hosted-${identityHash("${account.origin}\n${account.email}\n${account.hsUser}")}")
    }
}
