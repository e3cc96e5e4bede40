package com.mellarex.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.mellarex.app.data.Api
import com.mellarex.app.ui.Screen
import com.mellarex.app.ui.SecureWhile
import com.mellarex.app.ui.p
import kotlinx.coroutines.delay

// Admin screen: shows the open group's detail, else the selected user's detail,
// else the tabbed overview.
@Composable
fun AdminScreen() {
    SecureWhile()
    val me = p
    val scope = rememberCoroutineScope()
    val stats = remember { mutableStateOf<Any?>(null) }
    val daily = remember { mutableStateOf<Any?>(null) }
    val reports = remember { mutableStateOf<Any?>(null) }
    val userQuery = remember { mutableStateOf("") }
    val people = remember { mutableStateOf<List<Any?>>(emptyList()) }
    val tab = remember { mutableStateOf("overview") }
    val selectedUser = remember { mutableStateOf<String?>(null) }
    val openGroup = remember { mutableStateOf<String?>(null) }
    val groups = remember { mutableStateOf<List<Any?>>(emptyList()) }
    val groupQuery = remember { mutableStateOf("") }
    // Back closes the open group first, then the selected user.
    BackHandler(enabled = ((selectedUser.value != null) || (openGroup.value != null))) {
        if ((openGroup.value != null)) openGroup.value = null else selectedUser.value = null
    }
    // Unit key: loads once when the screen enters composition, not on tab switches.
    LaunchedEffect(Unit) {
        loadAdminData(stats, daily, reports)
    }
    // Debounced group search, only while the groups tab is shown without an open group.
    LaunchedEffect(groupQuery.value, tab.value, openGroup.value) {
        if (tab.value != "groups") return@LaunchedEffect Unit
        // openGroup is a key so closing a group reruns the search and refreshes the list.
        if (openGroup.value != null) return@LaunchedEffect Unit
        // Each key change cancels this effect mid-delay, so the search runs only after the query
        // and tab stay unchanged for 250 ms.
        delay(250L)
        // Any failure leaves an empty list rather than surfacing an error.
        groups.value = runCatching<List<Any?>> { Api.adminGroups(groupQuery.value) }.getOrDefault(emptyList<Any?>())
    }
    // Debounced user search, only while the people tab is shown.
    LaunchedEffect(userQuery.value, tab.value) {
        if (tab.value != "people") return@LaunchedEffect Unit
        // Same 250 ms debounce as the group search; each keystroke restarts the wait.
        delay(250L)
        people.value = runCatching<List<Any?>> { Api.adminUsers(userQuery.value) }.getOrDefault(emptyList<Any?>())
    }
    // Read once into a local so the null check smart-casts for the call below.
    val openGroupId = openGroup.value
    if ((openGroupId != null)) {
        AdminGroupDetail(openGroupId, { openGroup.value = null }, { it -> groupActionHandler(openGroup, selectedUser, it) })
    }
    else if (selectedUser.value != null) AdminUserDetail(selectedUser.value!!, { selectedUser.value = null }, { it ->
        userActionHandler(openGroup, it)
    })
    else
        Screen {
            screenContent(scope, me, tab, reports, stats, daily, userQuery, people, selectedUser, groupQuery, groups, openGroup, this)
        }
}
