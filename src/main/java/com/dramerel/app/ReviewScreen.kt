/*
 * Runs a whole-game review in the background and shows its outcome as one of four states: error,
 * loading, no moves, or a list of graded turns. The SGF document is turned into GTP tokens, then
 * runReviewAnalysis is called on the IO dispatcher with two state holders. This screen reads those
 * holders on every recomposition. TurnRow lays out one turn from its grade, colour, played and
 * best moves, and point loss.
 */
package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.review.ReviewResult
import com.dramerel.review.ReviewTurn
import com.dramerel.review.grade
import com.dramerel.sgf.SgfDocument
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** AI 复盘：把整局交给复盘服务（在 IO 线程），逐手列出评级。 */
@Composable
fun ReviewScreen(boardSize: Int, doc: SgfDocument, onExit: () -> Unit) {
    // Both holders are keyed on doc, so a new document starts from null again and shows the
    // spinner instead of the previous game's result.
    val result = remember(doc) { mutableStateOf<ReviewResult?>(null) }
    val errorText = remember(doc) { mutableStateOf<String?>(null) }
    // The effect is also keyed on doc: a new document cancels the running review and starts
    // another, and leaving the screen cancels it.
    LaunchedEffect(doc) {
        // The conversion runs before the switch, on the effect's own dispatcher; only the analysis
        // call moves to IO.
        val tokens = SgfDocument.toGtpTokens(doc, boardSize)
        withContext(Dispatchers.IO) { runReviewAnalysis(boardSize, tokens, result, errorText) }
    }

    Column(Modifier.fillMaxSize().background(warmBackground).padding(vertical = 8.dp)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = onExit) { Text("返回对局") }
            Text("AI回顾错题", color = inkText, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(start = 12.dp))
        }
        val error = errorText.value
        val turns: List<Any>? = result.value?.turns
        // Order matters here. An error is shown even if a result also arrived, and a result with
        // no turns gets its own message rather than an empty list.
        when {
            error != null -> Text("复盘没有成功：$error", color = accentOrange, modifier = Modifier.padding(16.dp))
            turns == null -> Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(color = accentOrange)
                Text("AI 正在复盘…", color = secondaryText, modifier = Modifier.padding(start = 12.dp))
            }
            turns.isEmpty() -> Text("这盘还没有落子哦", color = secondaryText, modifier = Modifier.padding(16.dp))
            else -> LazyColumn(
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each row is keyed by its turn number, which Compose requires to be unique within
                // the list; a repeated turn number would make the list throw.
                items(
                    turns.size,
                    ReviewListKeyA({ (it as ReviewTurn).turn }, turns),
                    ReviewListContentTypeA(ReviewListNullA, turns),
                ) { index -> ReviewListItemA(turns, index) }
            }
        }
    }
}

/** One graded turn: grade, the move played, the AI's best move and the points lost. */
@Composable
fun TurnRow(turn: ReviewTurn) {
    val grade = turn.grade
    Row(
        Modifier.fillMaxWidth().background(white92, RoundedCornerShape(12.dp)).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(grade.emoji, fontSize = 22.sp)
        Column(Modifier.weight(1f)) {
            // Locale.ROOT keeps the uppercasing of the colour letter independent of the device
            // language. 'b' or 'B' reads as black, and every other value as white.
            val side = if (turn.color.uppercase(Locale.ROOT) == "B") "黑" else "白"
            Text("第 ${turn.turn} 手 · $side ${turn.played} · ${grade.label}", color = inkText, fontWeight = FontWeight.Bold)
            turn.best?.let { Text("AI 推荐：$it", color = secondaryText, fontSize = 12.sp) }
        }
        // Locale.ROOT fixes the decimal point, so a loss of 2.34 shows as -2.3 目 whatever the
        // device locale. A null loss hides this text.
        turn.lossPoints?.let { Text(String.format(Locale.ROOT, "-%.1f 目", it), color = secondaryText, fontSize = 12.sp) }
    }
}
