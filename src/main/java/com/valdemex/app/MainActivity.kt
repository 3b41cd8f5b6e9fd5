/*
 * Hosts the Compose UI and counts quick-mic launch intents, both the launching one and any later
 * ones delivered to the running activity, passing the count to ValdeMexApp.
 */
package com.valdemex.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class MainActivity : ComponentActivity() {
    /**
     * Held in Compose state, so each increment recomposes ValdeMexApp with the new count.
     */
    private var quickMicRequest by mutableStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isQuickMicIntent(intent)) quickMicRequest++
        setContent {
            ValdeMexApp(quickMicRequest)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (isQuickMicIntent(intent)) quickMicRequest++
    }
}
