/*
 * Stand-in for Google's User Messaging Platform consent SDK (an ad service, not rebuilt here): a
 * local consent store kept in SharedPreferences. Consent is required until the form has been
 * shown once; showing it records consent. Only the members that this app calls are here.
 */
package com.google.android.ump

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper

object UserMessagingPlatform {
    @JvmStatic
    fun getConsentInformation(context: Context) = ConsentInformation(context.applicationContext)

    /** Shows the form when consent is still required (recording it), then dismisses it. */
    @JvmStatic
    fun loadAndShowConsentFormIfRequired(
        activity: Activity,
        listener: ConsentForm.OnConsentFormDismissedListener
    ) {
        val information = getConsentInformation(activity)
        if (information.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
            information.consentStatus = ConsentInformation.ConsentStatus.OBTAINED
        }
        listener.onConsentFormDismissed(null)
    }

    @JvmStatic
    fun showPrivacyOptionsForm(activity: Activity, listener: ConsentForm.OnConsentFormDismissedListener) {
        listener.onConsentFormDismissed(null)
    }
}

class ConsentInformation(context: Context) {
    enum class ConsentStatus { REQUIRED, OBTAINED }
    enum class PrivacyOptionsRequirementStatus { REQUIRED }

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(error: FormError)
    }

    private val prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE)

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.REQUIRED.name)!!)
        internal set(value) = prefs.edit().putString("status", value.name).apply()

    val privacyOptionsRequirementStatus = PrivacyOptionsRequirementStatus.REQUIRED

    /** The local store is always up to date; like the SDK, it answers after the caller returns. */
    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onSuccess: OnConsentInfoUpdateSuccessListener,
        onFailure: OnConsentInfoUpdateFailureListener
    ) {
        Handler(Looper.getMainLooper()).post { onSuccess.onConsentInfoUpdateSuccess() }
    }

    fun canRequestAds() = consentStatus == ConsentStatus.OBTAINED
}

class ConsentForm {
    fun interface OnConsentFormDismissedListener {
        fun onConsentFormDismissed(error: FormError?)
    }
}

class FormError(val errorCode: Int, val message: String)

class ConsentRequestParameters {
    class Builder {
        fun setTagForUnderAgeOfConsent(underAge: Boolean) = this
        fun build() = ConsentRequestParameters()
    }
}

class ConsentDebugSettings {
    class Builder(context: Context) {
        fun addTestDeviceHashedId(hashedId: String) = this
        fun build() = ConsentDebugSettings()
    }
}
