/*
 * Shows a scrollable consent page that lists every section from PrivacyPolicy and keeps the agree
 * action locked until a guardian checkbox is ticked. The only local state is a remembered checkbox
 * flag. That flag enables the agree button, which hands control to the caller's onAgree callback,
 * while the decline button finishes the hosting Activity instead. Nothing here stores the
 * decision, so recording consent and moving to the next screen are left to onAgree.
 */
package com.dramerel.app

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.privacy.PrivacyPolicy

/**
 * 隐私政策授权屏。
 *
 * <p>用户勾选「我是孩子的家长/监护人」后才能点「同意并继续」，触发 [onAgree]。
 *
 * <p>不同意 → 关闭当前 Activity。
 */
@Composable
fun ConsentScreen(onAgree: () -> Unit) {
    // The context is read during composition because the decline click handler runs outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    // Starts unchecked. remember keeps the flag across recompositions but not across configuration
    // changes, since it is not rememberSaveable, so rotating the device clears the tick and
    // disables the agree button again.
    var checked by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(warmBackground)
            .padding(20.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The Column fills the Box and scrolls vertically, so long policy text pushes the checkbox
        // and buttons further down instead of clipping them, and the user scrolls past every
        // section to reach them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "昊昊大师",
                color = inkText,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 48.dp),
            )
            Text(
                text = "儿童围棋启蒙",
                color = secondaryText,
                fontSize = 15.sp,
            )
            Text(
                text = "监护人须知 · 隐私政策",
                color = inkText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 28.dp, bottom = 4.dp),
            )
            Text(
                text = "生效日期：2026年8月30日 · 版本 v1",
                color = secondaryText,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 16.dp),
            )

            // One card per section, in the order PrivacyPolicy.sections yields them. An empty list
            // leaves only the header and the consent controls.
            for (section in PrivacyPolicy.sections) {
                // Modifier order matters here: the first padding spaces the cards apart outside
                // the rounded background, and the second padding insets the text inside it.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                        .background(white92, RoundedCornerShape(12.dp))
                        .padding(14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = section.title,
                        color = inkText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The body uses the ink colour at 85% alpha, so it reads lighter than the
                    // section title above it.
                    Text(
                        text = section.body,
                        color = inkText.copy(alpha = 0.85f),
                        fontSize = 13.sp,
                        lineHeight = 20.sp,
                        modifier = Modifier.padding(top = 6.dp),
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Only the checkbox toggles the flag. The label Text beside it has no click
                // handler, so tapping the words does not tick the box.
                Checkbox(
                    checked = checked,
                    onCheckedChange = { checked = it },
                    colors = CheckboxDefaults.colors(checkedColor = accentOrange),
                )
                Text(
                    text = "我是孩子的家长 / 监护人，已阅读并同意上述隐私政策",
                    color = inkText,
                    fontSize = 13.sp,
                )
            }

            // enabled = checked is the only guard on onAgree, which is passed straight through. It
            // fires on every tap while enabled, so it can run more than once if the caller does
            // not leave this screen.
            Button(
                onClick = onAgree,
                enabled = checked,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp, bottom = 8.dp)
                    .height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = accentOrange),
            ) {
                Text(text = "同意并继续", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            }
            // The safe cast yields null when the context is not itself an Activity, such as a
            // wrapper around one, and then the tap does nothing.
            OutlinedButton(
                onClick = {
                    // 用户不同意 → 关闭应用，不让进入主屏
                    val activity = context as? Activity
                    activity?.finish()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 32.dp)
                    .height(46.dp),
            ) {
                Text(text = "不同意（应用将退出）", color = secondaryText, fontSize = 12.sp)
            }
        }
    }
}
