/*
 * Seeds nine stars, so finishing the first lesson opens the ten-star share card, and then drives
 * the card's buttons. nextShared pops the next started activity and unwraps chooser, send intent
 * and stream URI. Gallery is registered under MediaStore's authority. Its full and broken flags
 * choose what a save meets: no entry, an entry whose file cannot be opened, or a full save. In the
 * first two cases the card goes to the share sheet instead.
 */
package com.dramerel.app

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.provider.MediaStore
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dramerel.gamification.ProgressStore
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The share card, reached at a lesson's star milestone. */
@RunWith(AndroidJUnit4::class)
class ShareCardJobTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Points are (column, row) on 9×9, each clicked at its cell centre: (8, 0) on a 900 px board
     * is (850, 50).
     */
    private fun tap(vararg points: Pair<Int, Int>) = compose.onNodeWithContentDescription("棋盘").performTouchInput {
        for ((x, y) in points) click(Offset((x + 0.5f) * width / 9, (y + 0.5f) * width / 9))
    }

    /**
     * Asserts that a chooser wraps a PNG send intent and returns its stream URI. Each call
     * consumes one started activity.
     */
    private fun nextShared(): Uri {
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    }

    @Test
    fun aStarMilestoneOpensTheCardWhichSharesTheImageAndSavesItOrElseShares() {
        AppTestSupport.reset { kv ->
            AppTestSupport.seedReturningUser(kv)
            // Result 0 counts as three stars, so these three lessons hold the nine.
            ProgressStore(kv).apply { record("L0-2", 0); record("L1-1", 0); record("L1-2", 0) }
        }
        AppTestSupport.launch()
        // Nine stars; 棋盘上的点 with three more crosses ten.
        compose.onNodeWithText("继续冒险").performClick()
        // Corners, then star points, then the centre: the three steps of 棋盘上的点.
        tap(0 to 0, 8 to 0, 0 to 8, 8 to 8)
        compose.onNodeWithText("下一关 →").performScrollTo().performClick()
        tap(2 to 2, 6 to 2, 2 to 6, 6 to 6)
        compose.onNodeWithText("下一关 →").performScrollTo().performClick()
        tap(4 to 4)
        compose.onNodeWithText("闯完最后一关 ⭐").performScrollTo().performClick()

        compose.onNodeWithText("成长喜报 · 集齐 10 颗星星").assertExists()
        compose.onNodeWithContentDescription("昊昊大师成长喜报").assertExists()
        compose.onNodeWithText("分享给家人").performClick()
        val uri = nextShared()
        assertEquals("content://com.dramerel.app.fileprovider/share_cards/haohao-card.png", uri.toString())
        val card = AppTestSupport.context.contentResolver.openInputStream(uri)!!.use(BitmapFactory::decodeStream)
        // The shared PNG must decode at 1080 × 1440.
        assertEquals(1080 to 1440, card.width to card.height)

        // A full gallery: the card goes to the share sheet instead and the dialog stays.
        val gallery = Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        compose.onNodeWithText("生成卡片").performClick()
        assertEquals(uri, nextShared())
        assertNull(ShadowToast.getTextOfLatestToast())

        // The gallery takes the entry but not the picture: the entry is removed, the card shared.
        gallery.full = false
        gallery.broken = true
        compose.onNodeWithText("生成卡片").performClick()
        assertEquals(uri, nextShared())
        assertNull(gallery.entry)

        // Only a full save shows the toast, closes the card and returns to the lesson result.
        gallery.broken = false
        compose.onNodeWithText("生成卡片").performClick()
        assertEquals("已存入相册「昊昊大师」", ShadowToast.getTextOfLatestToast())
        assertEquals("Pictures/昊昊大师", gallery.saved!!.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        val png = BitmapFactory.decodeFile(gallery.file.path)
        assertEquals(1080 to 1440, png.width to png.height)
        compose.onNodeWithText("成长喜报 · 集齐 10 颗星星").assertDoesNotExist()
        compose.onNodeWithText("闯关成功！").assertExists()
    }

    /** The system gallery: takes an [entry] unless [full], and its picture unless [broken]. */
    class Gallery : ContentProvider() {
        /**
         * Needs context, which exists only after the provider is attached; written pictures land
         * in this cache file, which the test decodes.
         */
        val file get() = File(context!!.cacheDir, "gallery.png")
        var full = true
        var broken = false
        var entry: Uri? = null
        var saved: ContentValues? = null
        override fun onCreate() = true
        /**
         * Records the values and returns the URI with "1" appended, so a later delete can match
         * it.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? =
            if (full) null else Uri.withAppendedPath(uri, "1").also { saved = values; entry = it }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            if (broken) throw FileNotFoundException("no room")
            else ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun getType(uri: Uri): String? = null
        /**
         * Only the recorded entry is removed, returning 1; any other URI deletes nothing.
         */
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = if (uri == entry) 1.also { entry = null } else 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }
}
