/*
 * Checks that GuardianConsentGate counts a grant only when it was stored under the current
 * PrivacyPolicy.VERSION, and that needsReconfirm is raised for a grant under an older version.
 */
package com.dramerel.privacy

import com.dramerel.kvstore.InMemoryKeyValueStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class GuardianConsentGateTest {
    @Test
    fun onlyAGrantOfTheCurrentPolicyCountsAndAnOlderOneAsksForReconfirmation() {
        val kv = InMemoryKeyValueStore()
        val gate = GuardianConsentGate(kv)
        assertFalse(gate.isGranted())
        assertFalse(gate.needsReconfirm)

        // A grant stored under an earlier policy version.
        kv.putBool("privacy.consent.granted", true)
        // The granted flag alone is not enough: with the version one below current the gate
        // reports not granted and asks for reconfirmation.
        kv.putInt("privacy.consent.version", PrivacyPolicy.VERSION - 1)
        assertFalse(gate.isGranted())
        assertTrue(gate.needsReconfirm)

        gate.grant()
        assertTrue(GuardianConsentGate(kv).isGranted())
        assertFalse(gate.needsReconfirm)

        // Revoking clears both the grant and the reconfirmation flag.
        gate.revoke()
        assertFalse(gate.isGranted())
        assertFalse(gate.needsReconfirm)
    }
}
