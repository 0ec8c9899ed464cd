/*
 * Checks a remote JSON manifest for a newer build and offers the download in a dialog. UpdateGate
 * runs fetchUpdateManifest on the IO dispatcher each time refreshToken changes and compares the
 * manifest's versionCode with the running build. A newer manifest is stored in offer, and a
 * non-null offer is what shows the dialog. Every dialog button and a dismiss clear offer again.
 */
package com.dramerel.app

import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The update manifest that [BuildConfig.UPDATE_MANIFEST_URL] serves. */
@Serializable
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String = "",
    val url: String,
    val notes: String = "",
)

/**
 * Unknown fields are ignored, so the manifest may carry extra keys. versionCode and url have no
 * default, so a manifest missing either fails to decode.
 */
private val manifestJson = Json { ignoreUnknownKeys = true }

/**
 * This is a blocking call that throws on a non-200 answer, a network error or bad JSON, so callers
 * must keep it off the main thread.
 */
private fun fetchUpdateManifest(): UpdateManifest {
    // The system property haohao.updateUrl points the check at another server.
    val url = System.getProperty("haohao.updateUrl") ?: BuildConfig.UPDATE_MANIFEST_URL
    val conn = URL(url).openConnection() as HttpURLConnection
    // Connecting and reading each give up after 5 seconds.
    conn.connectTimeout = 5_000
    conn.readTimeout = 5_000
    try {
        // Reading responseCode is what sends the request.
        if (conn.responseCode != 200) throw IllegalStateException("update HTTP ${conn.responseCode}")
        val body = conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        return manifestJson.decodeFromString(UpdateManifest.serializer(), body)
    } finally {
        conn.disconnect()
    }
}

/**
 * Checks for a newer version off the main thread on start and whenever [refreshToken] changes; a
 * newer version code opens a dialog offering the download. A failed check changes nothing.
 */
@Composable
fun UpdateGate(refreshToken: Int) {
    val ctx = LocalContext.current
    var offer by remember { mutableStateOf<UpdateManifest?>(null) }
    LaunchedEffect(refreshToken) {
        // runCatching turns every failure into null, so a failed check leaves offer as it was.
        val latest = withContext(Dispatchers.IO) { runCatching { fetchUpdateManifest() }.getOrNull() }
        // Only a strictly higher code triggers an offer: manifest 12 against build 11 opens the
        // dialog, while 11 against 11 does not.
        if (latest != null && latest.versionCode > BuildConfig.VERSION_CODE) offer = latest
    }
    offer?.let { update ->
        AlertDialog(
            onDismissRequest = { offer = null },
            title = { Text("发现新版本 ${update.versionName}") },
            text = { Text(update.notes.ifEmpty { "新版本已经准备好啦。" }) },
            confirmButton = {
                TextButton(onClick = {
                    offer = null
                    runCatching {
                        // NEW_TASK lets the start work from a non-Activity context; runCatching
                        // swallows the error when nothing can open the url.
                        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(update.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }) { Text("去下载") }
            },
            dismissButton = { TextButton(onClick = { offer = null }) { Text("以后再说") } },
        )
    }
}
