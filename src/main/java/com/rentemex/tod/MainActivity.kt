/*
 * Runs the app's single Compose screen tree and passes a notification's route into TodNavHost
 * through observable state. A route can arrive when the activity starts or in a later intent, and
 * either way TodNavHost recomposes with it. The view model lives in the activity, and each onStart
 * tells it the app is in the foreground.
 */
package com.rentemex.tod

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import com.rentemex.tod.ui.navigation.TodNavHost
import com.rentemex.tod.ui.theme.TodTheme
import com.rentemex.tod.ui.viewmodel.TodViewModel
import com.rentemex.tod.ui.viewmodel.TodViewModelFactory
import com.rentemex.tod.work.TodNotificationHelper

/**
 * The launcher activity. A notification's deep link arrives as [TodNotificationHelper.EXTRA_ROUTE],
 * at start or, while the activity runs, through [onNewIntent]; TodNavHost opens it once signed in.
 */
class MainActivity : ComponentActivity() {

    /**
     * The factory receives the application context, not the activity, so the view model does not
     * hold on to an activity that is being recreated.
     */
    private val viewModel: TodViewModel by viewModels { TodViewModelFactory(applicationContext) }

    /**
     * This is Compose state because setContent reads its value, so setting it in onNewIntent
     * recomposes TodNavHost with the new route.
     */
    private val startRoute = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startRoute.value = intent?.getStringExtra(TodNotificationHelper.EXTRA_ROUTE)
        setContent {
            TodTheme { TodNavHost(viewModel, startRoute.value) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent see this one, not the launch
        // intent.
        setIntent(intent)
        // An intent without the extra leaves the previous route in place; only a present route
        // overwrites it.
        intent.getStringExtra(TodNotificationHelper.EXTRA_ROUTE)?.let { startRoute.value = it }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the foreground, not only on first launch.
        viewModel.onAppForeground()
    }
}
