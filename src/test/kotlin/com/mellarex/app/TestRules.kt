package com.mellarex.app

import android.content.ComponentName
import androidx.activity.ComponentActivity
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** [rule] with the bare ComponentActivity that a compose rule hosts its content in registered first: the app's manifest
 *  doesn't declare it. */
fun withComponentActivity(rule: TestRule): RuleChain = RuleChain.outerRule(TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
            base.evaluate()
        }
    }
}).around(rule)
