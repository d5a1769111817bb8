package com.rentemex.tod

import android.app.Application
import android.util.Log
import androidx.work.Configuration
import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.GifDecoder
import com.rentemex.tod.data.TodCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * App-wide singleton. Three responsibilities:
 *
 * 1. Replace Coil's default ImageLoader with one that has GifDecoder
 *    registered so animated GIFs play as animations in Coil-rendered views.
 *
 * 2. Check the cache stamp tracked via [TodCache] and re-stamp it when it
 *    is stale or missing.
 *
 * 3. Give WorkManager its configuration, so that it initializes on demand the first time
 *    [com.rentemex.tod.work.ReminderWorker] schedules a reminder.
 */
class TodApp : Application(), Configuration.Provider {

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * SupervisorJob keeps one failing launch from cancelling the scope; IO suits DataStore disk
     * reads.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()

        // Must run in onCreate, before any screen asks Coil for an image, or the default loader
        // without GIF support is used.
        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .components {
                    add(GifDecoder.Factory())
                }
                .build(),
        )

        // Cache-stamp:
        //   - DataStore (TodCache.isCurrent) is the source of truth.
        //   - If the stamp is missing or stale, rebuild the stamp.
        appScope.launch {
            // Fire-and-forget: onCreate returns without waiting, so early readers may still see
            // the old stamp.
            if (!TodCache.isCurrent(this@TodApp)) {
                Log.i("TODD", "Cache stamp is stale or missing (builtBy=${TodCache.builtBy}) — rebuilding.")
                TodCache.stampCurrent(this@TodApp)
            }
        }
    }
}
