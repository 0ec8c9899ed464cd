/*
 * Drives MainActivity through the guardian consent screen, the intro and the four bottom tabs. The
 * tests check what the user sees and what AppServices then stores. Each test first calls
 * AppTestSupport.reset, which clears preferences and lets AppServices be rebuilt, so tests don't
 * share state.
 */
package com.dramerel.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dramerel.onboarding.FirstGamePlan
import com.dramerel.onboarding.OnboardingStore
import com.dramerel.privacy.GuardianConsentGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The consent gate and the intro and tabs, from MainActivity. */
@RunWith(AndroidJUnit4::class)
class ConsentAndTabsTest {
    /**
     * The rule is empty because ActivityScenario launches the activity; the rule only finds its
     * compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun consentIsGivenOnlyAfterTheGuardianTickAndIsRemembered() {
        AppTestSupport.reset()
        val first = AppTestSupport.launch()
        compose.onNodeWithText("监护人须知 · 隐私政策").assertExists()
        for (title in listOf("一、我们处理的信息", "二、我们不收集的信息", "三、儿童个人信息保护", "四、监护人权利", "五、政策更新")) {
            compose.onNodeWithText(title).assertExists()
        }
        // The agree button must stay disabled until the guardian checkbox, the screen's only
        // toggleable node, is ticked.
        compose.onNodeWithText("同意并继续").performScrollTo().assertIsNotEnabled()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("同意并继续").assertIsEnabled().performClick()
        compose.onNodeWithText("大师之路").assertExists()
        assertTrue(AppServices.consentGate.isGranted())

        // A later start opens the tabs directly.
        first.close()
        // Without allowNewInit the second launch would reuse the in-memory AppServices. Resetting
        // it proves consent was read back from stored preferences.
        AppTestSupport.allowNewInit()
        AppTestSupport.launch()
        compose.onNodeWithText("监护人须知 · 隐私政策").assertDoesNotExist()
        compose.onNodeWithText("大师之路").assertExists()
    }

    @Test
    fun disagreeingClosesTheApp() {
        AppTestSupport.reset()
        val scenario = AppTestSupport.launch()
        compose.onNodeWithText("不同意（应用将退出）").performScrollTo().performClick()
        compose.waitForIdle()
        var finishing = false
        // Declining must finish the activity and leave consent ungranted.
        scenario.onActivity { finishing = it.isFinishing }
        assertTrue(finishing)
        assertTrue(!AppServices.consentGate.isGranted())
    }

    @Test
    fun introCoversTheTabsAndItsStartOpensThePlayTab() {
        AppTestSupport.reset()
        AppTestSupport.launch()
        // The TTS engine is marked ready before consent, so the intro can be spoken as soon as it
        // opens.
        AppTestSupport.ttsReady()
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.onNodeWithText("同意并继续").performScrollTo().performClick()
        compose.onNodeWithText("跳过介绍").assertExists()
        // The intro lines are expected as one joined utterance.
        assertTrue(AppTestSupport.spoken().contains(FirstGamePlan.introLines.joinToString("")))
        compose.onNodeWithText("开始第一盘棋！").performClick()
        compose.onNodeWithText("开始第一盘棋！").assertDoesNotExist()
        assertEquals(OnboardingStore.INTRO_VERSION, AppServices.onboarding.introVersion())
        // 悔棋 only appears on the play tab, so this shows the start button led there.
        compose.onNodeWithText("悔棋").assertExists()
    }

    @Test
    fun skippingTheIntroStaysHomeAndTheTabsSwitch() {
        // Only consent is seeded: the intro has not been seen, so it opens over the home tab.
        AppTestSupport.reset { GuardianConsentGate(it).grant() }
        AppTestSupport.launch()
        // The intro takes a tap over the tab bar beneath it.
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("跳过介绍").performClick()
        compose.onNodeWithText("开始第一盘棋！").assertDoesNotExist()
        assertEquals(OnboardingStore.INTRO_VERSION, AppServices.onboarding.introVersion())
        compose.onNodeWithText("连续天数").assertExists()
        compose.onNodeWithText("对弈吧").performClick()
        compose.onNodeWithText("悔棋").assertExists()
        compose.onNodeWithText("名局").performClick()
        compose.onNodeWithText("名局研究").assertExists()
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("成就勋章").assertExists()
        compose.onNodeWithText("大师之路").performClick()
        compose.onNodeWithText("连续天数").assertExists()
    }
}
