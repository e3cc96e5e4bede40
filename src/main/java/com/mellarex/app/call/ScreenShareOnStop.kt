package com.mellarex.app.call

fun onScreenShareStop() {
    // Acts only while sharing; otherwise nothing happens.
    if (Calls.state.value?.sharing == true) Calls.stopScreenShare()
}
