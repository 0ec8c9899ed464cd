/*
 * Starts the app and hosts its tab navigation. The activity initializes AppServices, then sets
 * Compose content to the root composable, which delegates to the theme content. RootTabView keeps
 * the selected tab index in state and shows one of four screens for it. Both the bottom bar and
 * HomeView's navigate callback write that index. An update gate is keyed to a counter that the Me
 * screen bumps, and an intro overlay is shown on first run until it is started or skipped.
 */
package com.dramerel.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContent, because RootTabView reads AppServices.onboarding and
        // AppServices.interest while composing.
        AppServices.init(applicationContext)
        setContent { HaoHaoApp() }
    }
}

/** The app's root: the theme around the consent gate and the tabs. */
@Composable
fun HaoHaoApp() {
    appThemeContent()
}

@Composable
fun RootTabView() {
    // rememberSaveable keeps the chosen tab across activity recreation; 0 is the first entry of
    // tabItems.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    // Bumped by MeView's update check so UpdateGate sees a new refreshToken and re-runs;
    // plain remember resets it to 0 on recreation.
    var meRefresh by remember { mutableIntStateOf(0) }
    val onboarding = AppServices.onboarding
    // Taken once and remembered, so games finished later in this composition do not change the
    // intro decision.
    val snapshot = remember { AppServices.interest.snapshot() }
    var showIntro by remember {
        // The intro shows only when both checks hold: a user with any recorded game, or with a
        // non-zero intro version, never sees it.
        mutableStateOf(onboarding.introVersion() == 0 && snapshot.totalGames == 0)
    }

    UpdateGate(refreshToken = meRefresh)

    Scaffold(
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                tabItems().forEachIndexed { index, item ->
                    NavigationBarItem(
                        selected = selected == index,
                        onClick = { selected = index },
                        icon = {
                            Icon(imageVector = item.icon, contentDescription = item.label)
                        },
                        label = { Text(item.label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = accentOrange,
                            selectedTextColor = accentOrange,
                            indicatorColor = accentOrange.copy(alpha = 0.15f),
                        ),
                    )
                }
            }
        },
    ) { innerPadding ->
        val modifier = Modifier.padding(innerPadding)
        // Indices follow the order of tabItems; any value other than 0, 1 or 2 falls through to
        // MeView.
        when (selected) {
            0 -> HomeView(
                onNavigate = { tab -> selected = tab },
                modifier = modifier,
            )
            1 -> GameScreen(modifier = modifier)
            2 -> FamousGameListScreen(modifier = modifier)
            else -> MeView(
                modifier = modifier,
                onCheckUpdate = { meRefresh++ },
            )
        }
    }

    // Composed after the Scaffold, so the overlay is drawn on top of the tabs.
    if (showIntro) {
        // Both callbacks call markIntroShown and hide the overlay; only onStart also switches to
        // tab 1, the game screen.
        IntroOverlay(
            onStart = {
                onboarding.markIntroShown()
                showIntro = false
                selected = 1
            },
            onSkip = {
                onboarding.markIntroShown()
                showIntro = false
            },
        )
    }
}

/**
 * The list order defines the tab indices that RootTabView's when branches on, so reordering it
 * changes which screen each tab opens.
 */
private fun tabItems(): List<TabItem> = listOf(
    TabItem("大师之路", Icons.Filled.Home),
    TabItem("对弈吧", Icons.Filled.PlayArrow),
    TabItem("名局", Icons.Filled.List),
    TabItem("我的", Icons.Filled.Person),
)
