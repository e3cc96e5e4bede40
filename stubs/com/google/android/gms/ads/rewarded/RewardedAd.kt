// Plain stand-in for Google Mobile Ads' rewarded ad (the served jar is empty): with no ad network here a
// load always ends in onAdFailedToLoad, so no RewardedAd is ever made.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest

abstract class RewardedAd {
    abstract var fullScreenContentCallback: FullScreenContentCallback?
    abstract fun show(activity: Activity, listener: OnUserEarnedRewardListener)

    companion object {
        /** Code 2 is a network error: there's no ad server to ask. */
        fun load(context: Context, adUnitId: String, request: AdManagerAdRequest, callback: RewardedAdLoadCallback) =
            callback.onAdFailedToLoad(LoadAdError(2, "No ad network is reachable."))
    }
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward()
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(e: LoadAdError) {}
}
