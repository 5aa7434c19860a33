package com.dalderen

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import java.util.concurrent.atomic.AtomicBoolean

open class BaseConsentActivity : AppCompatActivity() {
    /** The consent information for the app. */
    private lateinit var consentInformation: ConsentInformation
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set tag for under age of consent. false means users are not under age
        // of consent.

        val debugSettings = ConsentDebugSettings.Builder(this)
            .addTestDeviceHashedId("198E66D136CAB993924BFBC3CE095393")
            .build()

        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        consentInformation = UserMessagingPlatform.getConsentInformation(this)
        // The update is asynchronous, so its callbacks run after onCreate returns and the check
        // below only sees consent from an earlier session.
        consentInformation.requestConsentInfoUpdate(
            this,
            params,
            {
                // loadAndShowError is null when nothing failed, so the warning below may log null
                // values.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                    this
                ) { loadAndShowError ->
                    // Consent has been gathered.
                    Log.w(
                        "BaseConsentActivity", String.format(
                            "%s: %s",
                            loadAndShowError?.errorCode,
                            loadAndShowError?.message
                        )
                    )
                    // Checked again after the form, because the user's answer may have changed
                    // whether ads can be requested.
                    if (consentInformation.canRequestAds()) {
                        initializeMobileAdsSdk()
                    }
                }
            },
            { requestConsentError ->
                Log.w(
                    "BaseConsentActivity", String.format(
                        "%s: %s",
                        requestConsentError.errorCode,
                        requestConsentError.message
                    )
                )
            })

        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            initializeMobileAdsSdk()
        }
        super.onCreate(savedInstanceState)
    }

    private fun initializeMobileAdsSdk() {
        // Both the startup check and the form callback can reach this, and the flag only ever
        // moves from false to true.
        isMobileAdsInitializeCalled.getAndSet(true)
    }
}
