/*
 * Shows ConsentScreen until consentGate is granted, then RootTabView, all inside HaoHaoTheme.
 */
package com.dramerel.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

// These lambdas capture no state.
internal val consentOrRootContent: @Composable () -> Unit = {
    var granted by remember { mutableStateOf(AppServices.consentGate.isGranted()) }
    if (!granted) {
        // grant() runs before granted flips, so the gate is updated before recomposition drops
        // this screen.
        ConsentScreen(
            onAgree = {
                AppServices.consentGate.grant()
                granted = true
            }
        )
    } else {
        RootTabView()
    }
}

internal val appThemeContent: @Composable () -> Unit = {
    HaoHaoTheme {
        // Placing the theme outside the gate gives both screens the same theme.
        consentOrRootContent()
    }
}
