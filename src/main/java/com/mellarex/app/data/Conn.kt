/*
 * Connection status with three states; ordinals follow the declared order Offline, Connecting,
 * Online.
 */
package com.mellarex.app.data

enum class Conn { Offline, Connecting, Online }
