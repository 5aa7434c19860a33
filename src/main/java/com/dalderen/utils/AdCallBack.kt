package com.dalderen.utils

/** Told how an interstitial request ended: shown and closed, or failed to load or show. */
abstract class AdCallBack {
    abstract fun onAdShown()

    abstract fun onAdError()
}
