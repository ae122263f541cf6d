package com.syratec.omniclip

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensDisconnectedWithEmptyState() {
        rule.onNodeWithText("Disconnected").assertIsDisplayed()
        rule.onNodeWithText("Not connected. Pair with your desktop in Settings.").assertIsDisplayed()
    }
}
