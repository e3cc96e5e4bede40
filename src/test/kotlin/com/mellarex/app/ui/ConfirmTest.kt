/*
 * Renders Confirm alone, in the activity that withComponentActivity provides, and counts its two
 * callbacks. The counters accumulate across clicks. After Cancel and then the action, the expected
 * totals are dismissed 2 and confirmed 1, which shows that the action calls both onDismiss and
 * onConfirm.
 */
package com.mellarex.app.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.mellarex.app.withComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // App is not in the build yet
class ConfirmTest {
    private val rule = createComposeRule()

    /**
     * The compose rule is private and runs only through this chain, together with the activity
     * setup that withComponentActivity adds.
     */
    @get:Rule val chain: RuleChain = withComponentActivity(rule)

    /** The dialog shows its title and body; Cancel only dismisses, the action dismisses and confirms. */
    @Test fun buttonsCallBack() {
        var dismissed = 0
        var confirmed = 0
        rule.setContent {
            Confirm("Sign out?", "Your chats stay on this phone.", "Sign out", onDismiss = { dismissed++ }, onConfirm = { confirmed++ })
        }
        rule.onNodeWithText("Sign out?").assertExists()
        rule.onNodeWithText("Your chats stay on this phone.").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        // runOnIdle lets the click and any recomposition settle before the counters are read.
        rule.runOnIdle { assertEquals(1, dismissed); assertEquals(0, confirmed) }
        rule.onNodeWithText("Sign out").performClick()
        rule.runOnIdle { assertEquals(2, dismissed); assertEquals(1, confirmed) }
    }
}
