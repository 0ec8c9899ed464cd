/*
 * Builds the home tab with Jetpack Compose: a scrolling list with a stats row, a card that resumes
 * the first lesson without stars, one section per curriculum level with its lesson rows, and cards
 * that lead to other features. HomeView reads star counts, checkpoints and the streak from
 * AppServices.progress as Compose state, so a change in those flows recomposes the list. Two local
 * flags, the selected lesson and the puzzle switch, replace the whole list with a lesson or puzzle
 * screen. Lesson rows and the resume card set the first flag, and the resume card and the puzzle
 * card set the second. Unlock state and cleared counts come from progress helpers called in
 * HomeView and LevelSection.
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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dramerel.curriculum.CurriculumLevel
import com.dramerel.curriculum.Lesson
import com.dramerel.gamification.LessonCheckpoint
import com.dramerel.gamification.completedLessons
import com.dramerel.gamification.isLevelUnlocked

/**
 * onNavigate receives a plain integer from the two challenge and study cards. modifier carries the
 * caller's padding and is applied to the list and to both full-screen replacements.
 */
@Composable
fun HomeView(
    onNavigate: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val progress = AppServices.progress
    // Collecting these flows as state ties recomposition to progress changes: a new star map
    // redraws the stat chips and the resume card.
    val rewardStars by progress.stars.collectAsState()
    val checkpoints by progress.checkpoints.collectAsState()
    val streakDays by progress.streakDays.collectAsState()
    // Both flags are held in remember, so they survive recomposition but reset when HomeView
    // leaves the composition.
    var selectedLesson by remember { mutableStateOf<Lesson?>(null) }
    var showPuzzle by remember { mutableStateOf(false) }
    // remember has no key, so the level list is read once while HomeView stays in the composition.
    // A later change to AppServices.curriculumLevels is not seen until HomeView is composed again
    // from scratch.
    val levels = remember { AppServices.curriculumLevels }

    // An open lesson replaces the whole home list, and the early return skips everything below. It
    // is checked before the puzzle flag, so if both are set the lesson wins. Closing it clears the
    // state and the list comes back. Both screens keep the tabs' padding, so their ends are not
    // drawn under the bottom bar.
    selectedLesson?.let { lesson ->
        Box(modifier) { LessonScreen(lesson = lesson, onDone = { selectedLesson = null }) }
        return
    }

    if (showPuzzle) {
        Box(modifier) { PuzzleScreen(onClose = { showPuzzle = false }) }
        return
    }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(warmBackground),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The leading spacer is its own item, so spacedBy also adds its 14dp gap below it.
        item { Spacer(Modifier.height(8.dp)) }
        // With no levels, only the empty-state text is shown, and the stats, resume card and
        // feature cards are all skipped.
        if (levels.isEmpty()) {
            item {
                Text("暂无课程", color = secondaryText,
                    modifier = Modifier.padding(horizontal = 16.dp))
            }
        } else {
            item {
                // Sums every entry in the star map, including any lesson id that is not in the
                // current levels. For example, {a: 3, b: 1} gives 4.
                val totalStars = rewardStars.values.sum()
                val doneLessons = levels.sumOf { progress.completedLessons(it) }
                // Counts lessons across all levels, so the chip reads like 5/12 when
                // completedLessons reports five cleared out of twelve.
                val totalLessons = levels.sumOf { it.lessons.size }
                Row(
                    modifier = Modifier.padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    StatChip(icon = "⭐", value = "$totalStars", label = "星星",
                        modifier = Modifier.weight(1f))
                    StatChip(icon = "🔥", value = "$streakDays", label = "连续天数",
                        modifier = Modifier.weight(1f))
                    StatChip(icon = "📗", value = "$doneLessons/$totalLessons", label = "已通关",
                        modifier = Modifier.weight(1f))
                }
            }
            item {
                // next lesson: first one not yet cleared
                val allLessons = levels.flatMap { it.lessons }
                // A lesson missing from the map counts as zero stars, so a lesson that was never
                // played qualifies. Only stars are checked here, not unlock state. If every lesson
                // has stars, the result is null and the card switches to its all-cleared form.
                val nextLesson = allLessons.firstOrNull { (rewardStars[it.id] ?: 0) == 0 }
                ResumeCard(
                    lesson = nextLesson,
                    onStartAdventure = { showPuzzle = true },
                    onLessonClick = { selectedLesson = it },
                )
            }
            // Item keys use the level's position, so reordering levels would match item state by
            // index rather than by level id.
            levels.forEachIndexed { index, level ->
                item(key = "level-$index") {
                    LevelSection(level, index, levels) { selectedLesson = it }
                }
            }
            item {
                // onNavigate gets 1 here and 2 in the next card. The receiver decides what each
                // number selects.
                FeatureCard(
                    emoji = "🏆", color = accentOrange, title = "L5 段位挑战",
                    subtitle = "在对弈吧里赢棋攒积分，从入门生一路升到三段",
                    onClick = { onNavigate(1) },
                )
            }
            item {
                FeatureCard(
                    emoji = "📖", color = boardGreen, title = "L6 名局研究",
                    subtitle = "大师们的神之一手，一步一故事",
                    onClick = { onNavigate(2) },
                )
            }
            item {
                // Opens the same puzzle screen as a click on the resume card in its all-cleared
                // form.
                FeatureCard(
                    emoji = "🧩", color = Color(0xFF3D7BE0), title = "死活题闯关",
                    subtitle = "难度跟着你走：连对升档、连错降档，越做越上头",
                    onClick = { showPuzzle = true },
                )
            }
            item { Spacer(Modifier.height(4.dp)) }
        }
    }
}

@Composable
private fun StatChip(icon: String, value: String, label: String, modifier: Modifier = Modifier) {
    // Callers pass weight(1f) in the modifier, so the three chips split the row width evenly.
    Column(
        modifier = modifier
            .background(white80, RoundedCornerShape(14.dp))
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(icon, fontSize = 22.sp)
        Text(value, color = inkText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, color = secondaryText, fontSize = 12.sp)
    }
}

@Composable
private fun ResumeCard(
    lesson: Lesson?,
    onStartAdventure: () -> Unit,
    onLessonClick: (Lesson) -> Unit,
) {
    // let returns Unit, which is never null, so onStartAdventure runs only when lesson is null.
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .shadow(3.dp, RoundedCornerShape(16.dp))
            .background(
                Brush.linearGradient(listOf(accentOrange.copy(alpha = 0.18f), white92)),
                RoundedCornerShape(16.dp),
            )
            .clickable { lesson?.let(onLessonClick) ?: onStartAdventure() }
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(if (lesson != null) "🦁" else "🏆", fontSize = 34.sp)
        Column(Modifier.weight(1f)) {
            Text(if (lesson != null) "继续冒险" else "全部通关！",
                color = inkText, fontWeight = FontWeight.Bold)
            Text(
                if (lesson != null) {
                    // Reads the checkpoint with a direct call rather than from collected state.
                    // stepIndex is zero-based, so stepIndex 2 shows as step 3, and 0 falls back to
                    // the bare title.
                    val checkpoint = AppServices.progress.checkpoint(lesson.id)
                    if (checkpoint != null && checkpoint.stepIndex > 0)
                        "接着上次 · 第 ${checkpoint.stepIndex + 1} 关 · ${lesson.title}"
                    else lesson.title
                } else {
                    "去「对弈吧」挑战段位吧"
                },
                color = secondaryText, fontSize = 13.sp,
            )
        }
        Text(if (lesson != null) "▶" else "›", color = accentOrange, fontSize = 20.sp)
    }
}

@Composable
private fun LevelSection(
    level: CurriculumLevel,
    levelIndex: Int,
    allLevels: List<CurriculumLevel>,
    onLessonClick: (Lesson) -> Unit,
) {
    val progress = AppServices.progress
    // Collects the same flows as HomeView, so each section redraws when stars or checkpoints
    // change.
    val rewardStars by progress.stars.collectAsState()
    val checkpoints by progress.checkpoints.collectAsState()
    // Whether a level is unlocked is decided from its position and the whole level list, which is
    // why HomeView passes all levels down.
    val levelOpen = progress.isLevelUnlocked(levelIndex, allLevels)
    val cleared = progress.completedLessons(level)
    Column(horizontalAlignment = Alignment.Start) {
        // level header
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(if (levelOpen) "🗺️" else "🔒", fontSize = 18.sp)
            Column(Modifier.weight(1f)) {
                Text("${level.id} · ${level.title}",
                    color = if (levelOpen) inkText else secondaryText,
                    fontWeight = FontWeight.Bold)
                Text(level.subtitle, color = secondaryText, fontSize = 12.sp)
            }
            Text("$cleared/${level.lessons.size}",
                color = if (levelOpen) boardGreen else secondaryText,
                fontWeight = FontWeight.Bold)
        }
        // lesson rows
        Column(
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            level.lessons.forEachIndexed { i, lesson ->
                val unlocked = levelOpen && progress.isUnlocked(i, level.lessons)
                val cp = checkpoints[lesson.id]
                // The click lambda checks unlocked again, on top of LessonRow disabling clickable,
                // so a locked row cannot open a lesson by either path.
                LessonRow(
                    lesson = lesson,
                    index = i,
                    stars = rewardStars[lesson.id] ?: 0,
                    checkpoint = cp,
                    unlocked = unlocked,
                    onClick = { if (unlocked) onLessonClick(lesson) },
                )
            }
        }
    }
}

@Composable
private fun LessonRow(
    lesson: Lesson,
    index: Int,
    stars: Int,
    checkpoint: LessonCheckpoint?,
    unlocked: Boolean,
    onClick: () -> Unit,
) {
    // Locked rows get a paler background and a disabled clickable, so taps on them do nothing.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(2.dp, RoundedCornerShape(14.dp))
            .background(if (unlocked) white92 else Color(0x99FFFFFF),
                RoundedCornerShape(14.dp))
            .clickable(enabled = unlocked, onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(46.dp)
                .background(if (unlocked) accentOrange else Color(0x4D9E9E9E), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // index is zero-based within the level, so the first lesson shows 1.
            Text("${index + 1}", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Column(Modifier.weight(1f)) {
            Text(lesson.title, color = if (unlocked) inkText else secondaryText,
                fontWeight = FontWeight.Bold)
            // Branch order matters. A locked row shows the lock hint even if it has stars, and any
            // star hides the checkpoint hint, so a cleared lesson never shows resume text.
            Text(
                when {
                    !unlocked -> "先拿到上一课的星星哦"
                    stars > 0 -> "再练一次"
                    checkpoint != null && checkpoint.stepIndex > 0 ->
                        "接着上次 · 第 ${checkpoint.stepIndex + 1} 关"
                    else -> "点我开始冒险"
                },
                color = secondaryText, fontSize = 12.sp,
            )
        }
        // Always three symbols, with position it filled when it < stars. So 2 stars gives ★★☆, 0
        // gives ☆☆☆, and any count above 3 still gives three filled.
        Text(buildString { repeat(3) { append(if (it < stars) "★" else "☆") } },
            color = Color(0xFFF5B301), fontSize = 14.sp)
    }
}

@Composable
private fun FeatureCard(emoji: String, color: Color, title: String, subtitle: String, onClick: () -> Unit) {
    // The whole card is clickable. Unlike LessonRow, it has no disabled state.
    Row(
        modifier = Modifier
            .padding(horizontal = 16.dp)
            .fillMaxWidth()
            .shadow(2.dp, RoundedCornerShape(14.dp))
            .background(white92, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The tile puts the card's color at 15% alpha behind the emoji, so each card is tinted by
        // its own color argument.
        Box(
            modifier = Modifier
                .size(44.dp)
                .background(color.copy(alpha = 0.15f), RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) { Text(emoji, fontSize = 22.sp) }
        Column(Modifier.weight(1f)) {
            Text(title, color = inkText, fontWeight = FontWeight.Bold)
            Text(subtitle, color = secondaryText, fontSize = 12.sp)
        }
        Text("›", color = secondaryText, fontSize = 16.sp)
    }
}
