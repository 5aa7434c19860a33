package com.dalderen

import android.app.Application

/** The app's Application; it knows whether an interstitial is on screen. */
class MainApplication : Application() {

    companion object {
        /** Set by InterstitialAdUpdated while its ad is shown. */
        var showingAd = false

        @JvmStatic
        fun isShowingAd() = showingAd
    }
}
