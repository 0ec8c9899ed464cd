/*
 * Drives the app's update check end to end: a temporary JSON manifest is handed to
 * EngineGatewayProcess, and the app is launched over a seeded returning user while the test
 * watches for the new-version dialog. offer rewrites the manifest between steps, so the version on
 * offer changes while the gateway runs. The order matters. With versionCode 5 on offer, start-up
 * shows nothing. A manual check then finds 1.0.6, 以后再说 hides it, and a relaunch shows it again
 * until 去下载 fires a view intent. Once the gateway is closed, a further check leaves the screen
 * unchanged.
 */
package com.dramerel.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The update check, on start and from 我的 → 检查更新. */
@RunWith(AndroidJUnit4::class)
class UpdateCheckJobTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The same string is written into the manifest and expected as the data of the view intent
     * after 去下载, so the two must not diverge.
     */
    private val apk = "https://updates.example/downloads/haohao-1.0.5.apk"

    /**
     * Overwrites the whole file, so each call replaces the previous offer; versionName is built as
     * 1.0.<code>, e.g. offer(6) gives 1.0.6, the exact text the dialog assertions look for.
     */
    private fun File.offer(versionCode: Int) =
        writeText("""{"versionCode":$versionCode,"versionName":"1.0.$versionCode","url":"$apk","notes":"新的名局"}""")

    /** Gives the check off the main thread time to answer, then lets the screen settle. */
    private fun settle() {
        // waitForIdle does not wait for work off the main thread, so the fixed sleep gives the
        // check time to answer before an absence is asserted.
        Thread.sleep(1_500)
        compose.waitForIdle()
    }

    /**
     * Switches to the 我的 tab first, then scrolls 检查更新 into view before clicking it.
     */
    private fun checkAgain() {
        compose.onNodeWithText("我的").performClick()
        compose.onNodeWithText("检查更新").performScrollTo().performClick()
    }

    @Test
    fun aNewerVersionIsOfferedOnStartAndOnRequestAndNothingElseIs() {
        // Start-up sees versionCode 5, and the assertion below requires that no dialog of any
        // version appears for it.
        val manifest = File.createTempFile("app-latest", ".json").apply { deleteOnExit(); offer(5) }
        AppTestSupport.reset { AppTestSupport.seedReturningUser(it) }
        EngineGatewayProcess(manifest).use {
            val first = AppTestSupport.launch()
            settle()
            compose.onNode(hasText("发现新版本", substring = true)).assertDoesNotExist()

            // The file changes while the gateway still runs, so the manual check reads 6;
            // waitUntil polls because that answer arrives asynchronously.
            manifest.offer(6)
            checkAgain()
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("发现新版本 1.0.6")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("新的名局").assertExists()
            compose.onNodeWithText("以后再说").performClick()
            compose.onNodeWithText("发现新版本 1.0.6").assertDoesNotExist()

            // Closing the first launch and allowing a new init lets a second launch run its
            // start-up check, which must offer 1.0.6 again after the earlier dismissal.
            first.close()
            AppTestSupport.allowNewInit()
            AppTestSupport.launch()
            compose.waitUntil(5_000) { compose.onAllNodes(hasText("发现新版本 1.0.6")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("去下载").performClick()
            // Robolectric records started activities on the application shadow;
            // nextStartedActivity yields the intent 去下载 sent, which must be ACTION_VIEW on apk.
            val view = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(apk, view.dataString)
            compose.onNodeWithText("发现新版本 1.0.6").assertDoesNotExist()
        }
        // The server is gone: a new check changes nothing.
        checkAgain()
        // After use has closed the gateway, the fixed wait still covers the background attempt
        // before the absence check.
        settle()
        compose.onNode(hasText("发现新版本", substring = true)).assertDoesNotExist()
    }
}
