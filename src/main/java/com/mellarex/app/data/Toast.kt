package com.mellarex.app.data

/**
 * One toast: a message, an optional bold [title] and [action] label, how long it stays ([ms]) and
 * what a tap on it does. Repo.toast(msg, title, action, ms) { onTap } emits these on Repo.toasts.
 */
data class Toast(
    val msg: String,
    val title: String? = null,
    val action: String? = null,
    val ms: Long = 3500L,
    val onTap: (() -> Unit)? = null,
)
