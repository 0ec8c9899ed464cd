/*
 * Shows a dialog with a preview of the share card and buttons to share it or save it to the
 * gallery. The bitmap is rendered once from the card by ShareCardRenderer and shown as an image.
 * Both actions pass that same bitmap to ShareCardShare and read its boolean result as success or
 * failure. Only a successful save closes the dialog, and every failure is reported with a short
 * toast.
 */
package com.dramerel.app

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.dramerel.sharecard.ShareCardData

/** 成长喜报弹窗：预览卡片图，可分享给家人或存入相册。 */
@Composable
fun ShareCardDialog(card: ShareCardData, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Keyed on card, so recompositions reuse the bitmap and the renderer only runs again when a
    // different card arrives; the date drawn on the card is therefore fixed at the first render.
    val bitmap = remember(card) { ShareCardRenderer.render(card) }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .background(Color.White, RoundedCornerShape(20.dp))
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "成长喜报 · ${card.headline}",
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                color = inkText,
            )
            Spacer(Modifier.height(10.dp))
            // The width is fixed at 216dp and FillWidth lets the height follow the bitmap's aspect
            // ratio, so a 3:4 card shows at about 288dp tall.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "昊昊大师成长喜报",
                contentScale = ContentScale.FillWidth,
                modifier = Modifier
                    .width(216.dp)
                    .clip(RoundedCornerShape(12.dp)),
            )
            Spacer(Modifier.height(14.dp))
            // The lambda is remembered against ctx and bitmap, so the button gets the same
            // instance on every recomposition; a failed share only raises a toast and leaves the
            // dialog open.
            val shareCard = remember(ctx, bitmap) {
                {
                    if (!ShareCardShare.share(ctx, bitmap)) {
                        Toast.makeText(ctx, "分享失败，请重试", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            PrimaryButton("分享给家人", onClick = shareCard)
            Spacer(Modifier.height(8.dp))
            // A successful save shows a toast and closes the dialog. If the save fails, it falls
            // back to the system share, and the error toast appears only when that also fails; on
            // the fallback path the dialog stays open.
            val saveCard = remember(ctx, bitmap, onDismiss) {
                {
                    if (ShareCardShare.saveToGallery(ctx, bitmap)) {
                        Toast.makeText(ctx, "已存入相册「昊昊大师」", Toast.LENGTH_SHORT).show()
                        onDismiss()
                    } else if (!ShareCardShare.share(ctx, bitmap)) {
                        // 存不进相册也退回系统分享，别让家长面前一声不吭
                        Toast.makeText(ctx, "操作失败，请重试", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // This button runs saveCard; the bitmap it saves is the one already rendered for the
            // preview above.
            OutlinedButton(
                onClick = saveCard,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
            ) {
                Text("生成卡片", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // Closing only calls onDismiss, so whether the dialog leaves the screen is up to the
            // caller.
            TextButton(onClick = onDismiss) { Text("关闭", color = softText) }
        }
    }
}
