package com.tormetia.cleaner

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowEnvironment

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun start(): ActivityScenario<MainActivity> {
        ShadowEnvironment.addExternalDir("storage")
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun startShowsTheCleanerScreen() {
        start()
        compose.onNodeWithText("CHID CLEANER").assertExists()
        compose.onNodeWithText("Cleaner").assertExists()
        compose.onNodeWithText("0").assertExists()
        compose.onNodeWithText("MB").assertExists()
        compose.onNodeWithText("SCAN DEVICE").assertIsEnabled()
        compose.onNodeWithText("Ready to scan your device.").assertExists()
    }
}
