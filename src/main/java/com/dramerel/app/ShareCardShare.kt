package com.dramerel.app

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.File

/** Hands the rendered share card to the system share sheet, or saves it to the gallery. */
object ShareCardShare {

    /** Opens the share sheet with the card as a PNG; false when that could not be done. */
    fun share(ctx: Context, bitmap: Bitmap): Boolean = runCatching {
        // The folder must match the cache-path of @xml/file_paths.
        val dir = File(ctx.cacheDir, "share").apply { mkdirs() }
        val file = File(dir, "haohao-card.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(send, "分享给家人")
        if (ctx !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(chooser)
    }.isSuccess

    /** Saves the card to Pictures/昊昊大师; false when the gallery would not take it. */
    fun saveToGallery(ctx: Context, bitmap: Bitmap): Boolean = runCatching {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "haohao-${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/昊昊大师")
            }
        }
        val resolver = ctx.contentResolver
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        val written = runCatching {
            resolver.openOutputStream(uri)?.use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.getOrNull() ?: false
        if (!written) resolver.delete(uri, null, null)
        written
    }.getOrDefault(false)
}
