// Plain stand-in for Google Mobile Ads' ad request (the served jar is empty); see MobileAds.kt.
package com.google.android.gms.ads.admanager

class AdManagerAdRequest private constructor() {
    class Builder {
        fun build() = AdManagerAdRequest()
    }
}
