/*
 * Holds ready-made composable lambdas as fields of one object, for screens to pass as slot
 * content. Most take a LazyItemScope receiver, so they fit lazy-list items: section labels, a
 * quick-action chip row, an empty-contacts message, hub tiles, an admin card and a loading
 * spinner. The fields are vars, so any code in the module can reassign them.
 */
package com.mellarex.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mellarex.app.data.Repo
import com.mellarex.app.ui.Card
import com.mellarex.app.ui.Chip
import com.mellarex.app.ui.Divider
import com.mellarex.app.ui.Empty
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Route
import com.mellarex.app.ui.SectionLabel
import com.mellarex.app.ui.SetRow
import com.mellarex.app.ui.Spinner

// Shared composable content used by the tab screens.
internal object ComposableSingletonsTabsKt {
  /**
   * Draws nothing; with no receiver it fits any plain composable slot.
   */
  internal var emptyContent: @Composable () -> Unit = {
  }

  internal var searchResultsHeader: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Search results")
  }

  /**
   * The two-argument padding gives 14 dp left and right and 8 dp top and bottom around the chip
   * row.
   */
  internal var quickActions: @Composable LazyItemScope.() -> Unit = {
    Row(Modifier.padding(14.dp, 8.dp)) {
      Chip("New group", false, Ic.group) {
        Nav.push(Route.NewGroup)
      }
      // Keeps an 8 dp gap between the two chips.
      Spacer(Modifier.width(8.dp))
      Chip("My Notes", false, Ic.note) {
        // Opens a chat whose id is the current user's own Repo.myId.
        Nav.openChat(Repo.myId)
      }
    }
  }

  internal var chatsHeader: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Your chats")
  }

  internal var noContacts: @Composable LazyItemScope.() -> Unit = {
    Empty(Ic.contacts, "No contacts yet", "Search for friends by name or @username above.")
  }

  internal var hubTiles: @Composable LazyItemScope.() -> Unit = {
    HubTiles()
  }

  internal var youHeader: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("You")
  }

  internal var appHeader: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("App")
  }

  internal var adminHeader: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Admin")
  }

  /**
   * Private and typed with a ColumnScope receiver because Card's content parameter takes a
   * column-scoped lambda; the divider sits between the two navigation rows.
   */
  private var adminCardContent: @Composable ColumnScope.() -> Unit = {
    SetRow(Ic.admin, "Admin panel", "Accounts, badges, reports, stats", onClick = {
      Nav.push(Route.Admin)
    })
    Divider()
    SetRow(Ic.map, "Blueprint", "A live map of how Veep works", onClick = {
      Nav.push(Route.Blueprint)
    })
  }

  /**
   * Exposes the admin rows as one list item by wrapping them in a Card.
   */
  internal var adminCard: @Composable LazyItemScope.() -> Unit = {
    Card(content = adminCardContent)
  }

  internal var veepHeader: @Composable LazyItemScope.() -> Unit = {
    SectionLabel("Veep")
  }

  internal var loadingIndicator: @Composable LazyItemScope.() -> Unit = {
    Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
      Spinner()
    }
  }
}
