// Plain stand-in for Google Mobile Ads (the served jar is empty): there is no ad network here, so no ad
// ever loads. The SDK start has nothing to start and reports done at once.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context, listener: OnInitializationCompleteListener) = listener.onInitializationComplete()
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete()
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(e: AdError) {}
}
