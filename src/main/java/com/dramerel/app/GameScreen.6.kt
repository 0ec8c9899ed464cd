package com.dramerel.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dramerel.boardkernel.GoPlayer
import com.dramerel.flowguard.OpponentIntent
import com.dramerel.playai.AiLevel

// Each control hands an updated copy of the setup to onSetupChange.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SetupSheet(
    setup: GameSetup,
    onSetupChange: (GameSetup) -> Unit,
    onStart: () -> Unit,
) {
    // Dismissing the sheet starts the game just like the start button, so swiping it away never
    // leaves the player without a game.
    ModalBottomSheet(onDismissRequest = onStart) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, end = 18.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = "你想怎么下这一盘？你的选择不会被评价，只会帮我们给出更贴合的建议。",
                style = MaterialTheme.typography.titleMedium,
            )

            SetupSection(title = "想下几路") {
                SegmentedTextButtons(
                    items = listOf(
                        "入门 9 路" to 9,
                        "基础 13 路" to 13,
                        "进阶 19 路" to 19,
                    ),
                    selectedIndex = listOf(9, 13, 19).indexOf(setup.boardSize).coerceAtLeast(0),
                    onSelect = { onSetupChange(setup.copy(boardSize = it)) },
                )
            }

            SetupSection(title = "我执哪色") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The colour buttons carry no selected styling, so the current colour is not
                    // shown in the sheet.
                    Button(
                        onClick = { onSetupChange(setup.copy(player = GoPlayer.BLACK)) },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(text = "黑方", maxLines = 1)
                    }
                    Button(
                        onClick = { onSetupChange(setup.copy(player = GoPlayer.WHITE)) },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(text = "白方", maxLines = 1)
                    }
                }
            }

            SetupSection(
                title = "让子",
                description = "让子越多，对弱方越友好。",
            ) {
                SegmentedTextButtons(
                    items = listOf("不让子" to 0, "让两子" to 2, "让四子" to 4),
                    selectedIndex = listOf(0, 2, 4).indexOf(setup.handicap),
                    onSelect = { onSetupChange(setup.copy(handicap = it)) },
                )
            }

            SetupSection(title = "对手难度") {
                SegmentedTextButtons(
                    items = AiLevel.entries.map { it.name.lowercase().replace('_', ' ') to it },
                    selectedIndex = setup.level.ordinal,
                    onSelect = { onSetupChange(setup.copy(level = it)) },
                )
            }

            SetupSection(
                title = "希望对手",
                description = "这会影响对手的下法和复盘话术。",
            ) {
                SegmentedTextButtons(
                    items = OpponentIntent.entries.map { it.name.lowercase().replace('_', ' ') to it },
                    selectedIndex = OpponentIntent.entries.indexOf(setup.intent),
                    onSelect = { onSetupChange(setup.copy(intent = it)) },
                )
            }

            Button(
                onClick = onStart,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                contentPadding = PaddingValues(vertical = 14.dp),
            ) {
                Text("开始对弈 →")
            }
        }
    }
}

@Composable
private fun SetupSection(
    title: String,
    description: String? = null,
    content: @Composable () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = colorScheme.surfaceVariant.copy(alpha = 0.12f)),
        elevation = CardDefaults.cardElevation(0.dp),
    ) {
        Column(
            Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                // The description line is left out entirely when null, so sections without one
                // have no empty gap under the title.
                if (description != null) {
                    Text(
                        text = description,
                        style = MaterialTheme.typography.bodySmall,
                        color = colorScheme.onSurfaceVariant,
                    )
                }
            }
            content()
        }
    }
}

@Composable
private fun <T> SegmentedTextButtons(
    items: List<Pair<String, T>>,
    selectedIndex: Int,
    onSelect: (T) -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        items.forEachIndexed { index, (label, value) ->
            val selected = index == selectedIndex
            Button(
                onClick = { onSelect(value) },
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (selected) colorScheme.primary else colorScheme.surface,
                    contentColor = if (selected) colorScheme.onPrimary else colorScheme.onSurface,
                ),
                shape = RoundedCornerShape(18.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                modifier = Modifier.weight(1f),
            ) {
                Text(text = label, maxLines = 1)
            }
        }
    }
}
