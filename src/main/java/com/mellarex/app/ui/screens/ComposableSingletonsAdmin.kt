/*
 * Provides fixed lazy-list item lambdas: a padded loading indicator, a spinner, an empty state for
 * when there are no open reports, and several section headings. Each is a @JvmField val on an
 * object, so one shared instance is created and handed to lazy-list item calls instead of a new
 * lambda on each recomposition.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mellarex.app.ui.Empty
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.SectionLabel
import com.mellarex.app.ui.Spinner

/** Lambdas passed to composables. */
object ComposableSingletonsAdmin {
    /**
     * The 40.dp padding on every side keeps the loading indicator clear of the list edges and the
     * neighbouring items.
     */
    @JvmField
    val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Loading(Modifier.padding(40.dp))
    }

    @JvmField
    val lastDaysLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Last 14 days")
    }

    @JvmField
    val settingsLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Settings")
    }

    @JvmField
    val spinnerItem: @Composable LazyItemScope.() -> Unit = {
        Spinner()
    }

    @JvmField
    val noReportsItem: @Composable LazyItemScope.() -> Unit = {
        Empty(Ic.flag, "No open reports", "Everything is calm.")
    }

    @JvmField
    val manageLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Manage")
    }

    @JvmField
    val groupsLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Groups")
    }

    @JvmField
    val recentMessagesLabel: @Composable LazyItemScope.() -> Unit = {
        SectionLabel("Recent messages")
    }
}
