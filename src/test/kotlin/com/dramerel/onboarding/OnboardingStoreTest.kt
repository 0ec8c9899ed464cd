/*
 * Checks that OnboardingStore keeps the intro version and the shield opt-out in the key-value
 * store, so that a fresh OnboardingStore over the same store reads both back.
 */
package com.dramerel.onboarding

import com.dramerel.kvstore.InMemoryKeyValueStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class OnboardingStoreTest {
    @Test
    fun theIntroIsRecordedAndTheShieldIsWantedOnlyBeforeAWinAndUntilOptedOut() {
        val kv = InMemoryKeyValueStore()
        val store = OnboardingStore(kv)
        assertEquals(0, store.introVersion())
        store.markIntroShown()
        assertEquals(OnboardingStore.INTRO_VERSION, OnboardingStore(kv).introVersion())

        // The shield is wanted only while there are no wins and no opt-out has been recorded.
        assertTrue(store.shieldWanted(totalWins = 0))
        assertFalse(store.shieldWanted(totalWins = 1))
        store.markShieldOptedOut()
        assertFalse(OnboardingStore(kv).shieldWanted(totalWins = 0))
    }
}
