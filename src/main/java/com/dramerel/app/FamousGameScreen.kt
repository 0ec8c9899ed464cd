/*
 * Shows a catalogue of famous games and, once one is tapped, swaps the list for a move-by-move
 * replay of that game. The list screen keeps the chosen game in remembered state, and clearing it
 * returns to the list. The replay screen keys its replay object, move index and autoplay flag to
 * the game id, so opening another game starts again at move 0. The board, last-move marker and
 * commentary are all derived from the current move index, which stays between 0 and the number of
 * moves.
 */
package com.dramerel.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.boardkernel.GoBoard
import com.dramerel.boardkernel.GoPoint
import com.dramerel.famousgames.FamousGame
import com.dramerel.famousgames.FamousGameReplay
import kotlinx.coroutines.delay

/** 名局研究：目录+原盘逐手回放（复用 BoardView） */
@Composable
fun FamousGameListScreen(modifier: Modifier = Modifier) {
    val list = remember { AppServices.famousGames }
    var selected by remember { mutableStateOf<FamousGame?>(null) }
    val g = selected
    // The early return shows only the replay while a game is selected; onBack clears the selection
    // to bring the list back.
    if (g != null) {
        Box(modifier) { FamousGameScreen(g, onBack = { selected = null }) }
        return
    }

    Column(
        modifier = modifier.fillMaxSize().background(warmBackground),
    ) {
        Text("名局研究", color = inkText, fontSize = 22.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
        // An empty catalogue shows a load-failure message instead of an empty list.
        if (list.isEmpty()) {
            Text("名局加载失败，请检查 FamousGames.json", color = secondaryText, modifier = Modifier.padding(24.dp))
        } else {
            LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Items are keyed by game id, and LazyColumn requires these keys to be unique.
                items(list, key = { it.id }) { game ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .shadow(2.dp, RoundedCornerShape(14.dp))
                            .background(white92, RoundedCornerShape(14.dp))
                            .clickable { selected = game }
                            .padding(14.dp),
                    ) {
                        Text(game.title, color = inkText, fontWeight = FontWeight.Bold)
                        Text("${game.year} · ${game.players}", color = secondaryText, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

@Composable
fun FamousGameScreen(game: FamousGame, onBack: () -> Unit) {
    val replay = remember(game.id) { FamousGameReplay(game) }
    // The move value counts the moves applied: 0 is the empty board and game.moves.size is the
    // final position.
    var move by remember(game.id) { mutableIntStateOf(0) }
    var playing by remember(game.id) { mutableStateOf(false) }

    // Toggling playing restarts this effect, and setting it false cancels the loop. Each tick
    // waits 1.6 s before checking for the end. With 3 moves and the index at 2, one tick advances
    // to 3, and the next tick stops playback without moving. Pressing play at the final move
    // therefore waits one delay and then stops.
    LaunchedEffect(playing, game.id) {
        while (playing) {
            delay(1600L)
            if (move >= game.moves.size) {
                playing = false
                break
            }
            move += 1
        }
    }
    // Playback is switched off when this screen leaves composition or the game changes.
    DisposableEffect(game.id) { onDispose { playing = false } }

    // Any move without its own commentary falls back to the game's story at move 0 and to the
    // epilogue at every other move.
    val comment = remember(move, game.id) { replay.commentary(move) ?: if (move == 0) game.story else game.epilogue }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(warmBackground)
            .padding(vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = onBack) { Text("返回") }
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(game.title, color = inkText, fontWeight = FontWeight.Bold)
                Text("${game.year} · ${game.players}", color = secondaryText, fontSize = 12.sp)
            }
            HeaderSpacer()
        }

        // The position is taken from the replay for the current index on every recomposition.
        val board: GoBoard = replay.board(move)
        val lastMove: GoPoint? = replay.lastMove(move)
        // An empty onTap makes the board read-only during replay.
        BoardView(board, lastMove, onTap = {}, modifier = Modifier.padding(horizontal = 16.dp))

        Text("第 $move 手 / 共 ${game.moves.size} 手", color = secondaryText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(comment, color = inkText, fontSize = 13.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 20.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // Any manual step stops autoplay first. The clamp keeps "previous" at 0 on the empty
            // board.
            OutlinedButton(onClick = { playing = false; move = (move - 1).coerceAtLeast(0) }) { Text("上一手") }
            Button(
                onClick = { playing = false; move = (move + 1).coerceAtMost(game.moves.size) },
                colors = ButtonDefaults.buttonColors(containerColor = accentOrange),
            ) { Text("下一手") }
            OutlinedButton(onClick = { playing = !playing }) { Text(if (playing) "⏸" else "▶", fontSize = 18.sp) }
            // Jumps straight to the final position and stops autoplay.
            OutlinedButton(onClick = { playing = false; move = game.moves.size }) { Text("终局") }
        }
    }
}

/** Spacer that balances the back button in the header row. */
@Composable
private fun HeaderSpacer() {
    // Padding of 8 dp on every side gives the empty spacer a 16 dp width and height.
    Spacer(Modifier.padding(8.dp))
}
