package com.rentemex.tod

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.rentemex.tod.stubs.PortalStandIn
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: the app started as Android starts it (TodApp, then MainActivity)
 * under Robolectric, printing the text of the first screen. With -Dportal.url (and
 * -Dportal.anon_key) it runs against that Portal; otherwise against the Portal stand-in from
 * stubs/, started for the run on a free loopback port. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val standIn = if (System.getProperty("portal.url").isNullOrBlank()) {
            PortalStandIn(File("stubs/portal-seed.json").readText())
        } else {
            null
        }
        standIn?.let {
            System.setProperty("portal.url", it.start())
            System.setProperty("portal.anon_key", it.anonKey)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForIdle()
            println("== TODD, first screen (Portal at ${System.getProperty("portal.url")}) ==")
            rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }
                .forEach { println("  " + it.text) }
        }
        standIn?.shutdown()
    }
}
