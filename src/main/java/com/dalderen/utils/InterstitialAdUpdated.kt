/*
 * Each call to showInterstitialAdNew requests a new interstitial and shows it as soon as it loads;
 * nothing is kept between calls. MainApplication.showingAd is true while the ad is on screen and
 * is cleared on dismiss and on a failed show.
 */
package com.dalderen.utils

import android.app.Activity
import com.dalderen.MainApplication
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Loads an interstitial and shows it at once. The callback hears onAdShown once a shown ad is
 * closed, and onAdError when the load or the show fails.
 */
class InterstitialAdUpdated private constructor() {

    companion object {
        // Google's published test unit for interstitials.
        private const val AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"
        /**
         * Created eagerly with the companion, so getInstance always returns this one object.
         */
        private val instance = InterstitialAdUpdated()

        @JvmStatic
        fun getInstance() = instance
    }

    fun showInterstitialAdNew(activity: Activity, callBack: AdCallBack) {
        InterstitialAd.load(activity, AD_UNIT_ID, AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    // Set before show so that the show, dismiss and failure events all reach this
                    // callback.
                    interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdShowedFullScreenContent() {
                            MainApplication.showingAd = true
                        }

                        override fun onAdDismissedFullScreenContent() {
                            MainApplication.showingAd = false
                            callBack.onAdShown()
                        }

                        override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                            MainApplication.showingAd = false
                            callBack.onAdError()
                        }
                    }
                    interstitialAd.show(activity)
                }

                // A failed load leaves showingAd untouched, since no ad reached the screen.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    callBack.onAdError()
                }
            })
    }
}
