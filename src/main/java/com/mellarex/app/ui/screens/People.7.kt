/*
 * Renders a user's profile body inside a lazy list item: a hero with stories, the name with an
 * optional verified badge, a handle line that prefers live presence over the user record, the bio,
 * and a row of action tiles. Mute state comes from collecting Repo.prefs.flow during composition,
 * and the Mute tile writes back through Repo.prefs.update with profileMuteUpdate. The rest of the
 * file is one-line helpers that read or assign a Compose State's value, grouped by screen prefix.
 * Reading .value during composition makes the caller recompose when that state changes.
 */
package com.mellarex.app.ui.screens

import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.mellarex.app.call.Calls
import com.mellarex.app.data.InvitePreview
import com.mellarex.app.data.Presence
import com.mellarex.app.data.Repo
import com.mellarex.app.data.Settings
import com.mellarex.app.data.StoriesResp
import com.mellarex.app.data.User
import com.mellarex.app.data.lastSeenText
import com.mellarex.app.ui.Ic
import com.mellarex.app.ui.Nav
import com.mellarex.app.ui.Palette
import com.mellarex.app.ui.Perms
import com.mellarex.app.ui.T
import com.mellarex.app.ui.copyText
import com.mellarex.app.ui.press
import com.mellarex.app.ui.Verified

// Members used here but declared elsewhere in this file:
//   @Composable private fun Hero(content: @Composable () -> Unit)
//   @Composable private fun ActionTile(vector: ImageVector, label: String, modifier: Modifier, onClick: () -> Unit)
//   @Composable private fun profileHeroContent(user: User, hasStories: Boolean, userId: String, stories: State<StoriesResp>)
//   private fun profileMuteUpdate(userId: String, settings: Settings): Settings
@Composable
private fun LazyItemScope.profileItem(
    userId: String,
    user: User,
    palette: Palette,
    hasStories: Boolean,
    stories: State<StoriesResp>,
    verifiedOpen: MutableState<Boolean>,
    presences: State<Map<String, Presence>>,
    isSelf: Boolean
) {
    // The hero block receives both hasStories and the stories state, so the story display depends
    // only on what the caller passes in.
    Hero {
        profileHeroContent(user, hasStories, userId, stories)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = user.name,
            color = palette.text,
            style = T.title
        )
        // The badge appears only for verified users. Tapping it only sets the caller-owned
        // verifiedOpen flag to true; nothing in this item sets it back to false.
        if (user.verified) {
            Spacer(modifier = Modifier.width(6.dp))
            Verified(
                size = 22.dp,
                onClick = { setProfileScreenState11(verifiedOpen, true) }
            )
        }
    }
    // Live presence keyed by userId takes precedence over the user record. With no entry, both the
    // online flag and lastSeen fall back to the user's own fields. For example, pres.online=true
    // and user.online=false gives accent colour and lastSeenText(true, pres.lastSeen).
    val pres = presences.value[userId]
    // Tapping the handle line copies "@username". remember(user) rebuilds the click lambda when a
    // different user object arrives, so the copied handle follows the current user.
    Text(
        text = "@${user.username} · ${lastSeenText(pres?.online ?: user.online, pres?.lastSeen ?: user.lastSeen)}",
        modifier = Modifier.fillMaxWidth().press(
            pressedScale = 0.97f,
            onClick = remember(user) { { copyText("@" + user.username, "Copied @" + user.username) } }
        ),
        color = if ((pres?.online ?: user.online) == true) palette.accent else palette.muted,
        textAlign = TextAlign.Center,
        style = T.body
    )
    // A bio that is empty or only whitespace produces no Text at all, so no padding is left
    // behind.
    if (user.bio.isBlank().not()) {
        Text(
            text = user.bio,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 30.dp, vertical = 10.dp),
            color = palette.text,
            textAlign = TextAlign.Center,
            style = T.body
        )
    }
    // Every tile has weight 1f, so the tiles split the row equally. Your own profile shows two
    // tiles (Message, Mute), and any other profile shows four.
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Message is offered on your own profile too and opens a chat keyed by your own userId.
        ActionTile(
            vector = Ic.chat,
            label = "Message",
            modifier = Modifier.weight(1f),
            onClick = remember(userId) { { Nav.openChat(userId) } }
        )
        // Call and Video are hidden on your own profile.
        if (isSelf.not()) {
            // Calls.start is handed to Perms.forCall as a callback rather than called directly, so
            // whether and when the call starts is up to Perms.forCall. The Video tile differs only
            // in passing true for video.
            ActionTile(
                vector = Ic.phone,
                label = "Call",
                modifier = Modifier.weight(1f),
                onClick = remember(userId) { { Perms.forCall(withVideo = false) { Calls.start(userId, false) } } }
            )
            ActionTile(
                vector = Ic.video,
                label = "Video",
                modifier = Modifier.weight(1f),
                onClick = remember(userId) { { Perms.forCall(withVideo = true) { Calls.start(userId, true) } } }
            )
        }
        // collectAsState subscribes this composable to the prefs flow, so each settings emission
        // recomposes the row and recomputes isMuted.
        val settings = profileScreenSettings(Repo.prefs.flow.collectAsState())
        val isMuted = settings.muted.contains(userId)
        // The icon shows the action's result: bell when muted (tap to unmute), bellOff otherwise.
        // The click lambda is keyed only on userId, but it does not use the composed settings
        // value. The update lambda's own settings parameter shadows it, so profileMuteUpdate
        // always works on the value Repo.prefs passes in, not a snapshot from an earlier
        // composition.
        ActionTile(
            vector = if (isMuted) Ic.bell else Ic.bellOff,
            label = if (isMuted) "Unmute" else "Mute",
            modifier = Modifier.weight(1f),
            onClick = remember(userId) { { Repo.prefs.update { settings: Settings -> profileMuteUpdate(userId, settings) } } }
        )
    }
}

/**
 * Share sheet readers: both return the current map and register a read when called during
 * composition.
 */
internal fun shareSheetState0(state: State<Map<String, Any>>): Map<String, Any> {
    return state.value
}

internal fun shareSheetState1(state: State<Map<String, Any>>): Map<String, Any> {
    return state.value
}

/**
 * Invite sheet text helpers. A setter assigns a new value, which recomposes composables that read
 * the same state object.
 */
private fun inviteSheetState1(state: MutableState<String>): String {
    return state.value
}

internal fun setInviteSheetState2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun inviteSheetState4(state: MutableState<String>): String {
    return state.value
}

private fun setInviteSheetState5(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * People picker readers for a map-valued state; the getter and setter pairs that follow handle
 * String, List<User> and Boolean states.
 */
private fun peoplePickerState0(state: State<Map<String, Any>>): Map<String, Any> {
    return state.value
}

internal fun peoplePickerState1(state: State<Map<String, Any>>): Map<String, Any> {
    return state.value
}

private fun peoplePickerState3(state: MutableState<String>): String {
    return state.value
}

private fun setPeoplePickerState4(state: MutableState<String>, value: String) {
    state.value = value
}

private fun peoplePickerState6(state: MutableState<List<User>>): List<User> {
    return state.value
}

/**
 * The setter replaces the whole list rather than editing it in place.
 */
private fun setPeoplePickerState7(state: MutableState<List<User>>, value: List<User>) {
    state.value = value
}

internal fun peoplePickerState10(state: MutableState<String>): String {
    return state.value
}

private fun setPeoplePickerState11(state: MutableState<String>, value: String) {
    state.value = value
}

private fun peoplePickerState13(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setPeoplePickerState14(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * A read-only Float state: there is only a getter and no setter for it.
 */
internal fun peoplePickerState20(state: State<Float>): Float {
    return state.value
}

/**
 * The join screen's InvitePreview state is nullable, and the setter accepts null.
 */
private fun joinScreenState1(state: MutableState<InvitePreview?>): InvitePreview? {
    return state.value
}

private fun setJoinScreenState2(state: MutableState<InvitePreview?>, value: InvitePreview?) {
    state.value = value
}

private fun joinScreenState4(state: MutableState<String>): String {
    return state.value
}

private fun setJoinScreenState5(state: MutableState<String>, value: String) {
    state.value = value
}

private fun joinScreenState7(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setJoinScreenState8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Group info helpers cover map, String, Int, Boolean, User? and Uri? states. Each getter and
 * setter pair works on one MutableState the caller passes in; these helpers hold no state of their
 * own.
 */
private fun groupInfoScreenState0(state: State<Map<String, Any>>): Map<String, Any> {
    return state.value
}

internal fun groupInfoScreenState1(state: State<Map<String, Any>>): Map<String, Any> {
    return state.value
}

private fun groupInfoScreenState3(state: MutableState<String>): String {
    return state.value
}

private fun setGroupInfoScreenState4(state: MutableState<String>, value: String) {
    state.value = value
}

private fun groupInfoScreenState6(state: MutableState<Int>): Int {
    return state.value
}

private fun setGroupInfoScreenState7(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun groupInfoScreenState10(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setGroupInfoScreenState11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun groupInfoScreenState13(state: MutableState<User?>): User? {
    return state.value
}

/**
 * This setter is internal, so code outside this file in the module can assign the nullable user.
 */
internal fun setGroupInfoScreenState14(state: MutableState<User?>, value: User?) {
    state.value = value
}

private fun groupInfoScreenState16(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setGroupInfoScreenState17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun groupInfoScreenState19(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setGroupInfoScreenState20(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun groupInfoScreenState22(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setGroupInfoScreenState23(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * The Uri state is nullable; passing null to the setter clears it.
 */
private fun groupInfoScreenState25(state: MutableState<Uri?>): Uri? {
    return state.value
}

private fun setGroupInfoScreenState26(state: MutableState<Uri?>, value: Uri?) {
    state.value = value
}

/**
 * Edit group sheet helpers. Both String getters and the Boolean setter are internal, while the
 * String setters stay private to this file.
 */
internal fun editGroupSheetState1(state: MutableState<String>): String {
    return state.value
}

private fun setEditGroupSheetState2(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun editGroupSheetState4(state: MutableState<String>): String {
    return state.value
}

private fun setEditGroupSheetState5(state: MutableState<String>, value: String) {
    state.value = value
}

private fun editGroupSheetState7(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun setEditGroupSheetState8(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Reads the shared media map state.
 */
private fun sharedMediaState0(state: State<Map<String, Any>>): Map<String, Any> {
    return state.value
}

/**
 * Profile screen helpers. The presence, user and stories readers wrap read-only State values, and
 * the Boolean pairs wrap MutableState flags.
 */
private fun profileScreenState0(state: State<Map<String, Any>>): Map<String, Any> {
    return state.value
}

private fun profileScreenState1(state: State<Map<String, Presence>>): Map<String, Presence> {
    return state.value
}

private fun profileScreenState2(state: State<User?>): User? {
    return state.value
}

private fun profileScreenState3(state: State<StoriesResp?>): StoriesResp? {
    return state.value
}

private fun profileScreenState6(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setProfileScreenState7(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun profileScreenState10(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Used by the verified badge above to open the flag it is given.
 */
private fun setProfileScreenState11(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun profileScreenState13(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setProfileScreenState14(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun profileScreenState16(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setProfileScreenState17(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Unwraps the State produced by collecting Repo.prefs.flow, so the read happens inside the calling
 * composable.
 */
private fun profileScreenSettings(state: State<Settings>): Settings {
    return state.value
}

// Graphics layer of the hero: scales both axes by the animated value.
private fun heroGraphicsLayer(scale: Animatable<Float, *>, layer: GraphicsLayerScope) {
    // One value drives both axes, which keeps the hero's aspect ratio. For example, 0.9 shrinks
    // width and height by 10% each around the layer's transform origin.
    layer.scaleX = scale.value
    layer.scaleY = scale.value
}
