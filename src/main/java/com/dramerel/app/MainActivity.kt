package com.dramerel.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Services are initialised before setContent, because the composed app may read them on
        // first composition.
        AppServices.init(applicationContext)
        setContent { HaoHaoApp() }
    }
}
