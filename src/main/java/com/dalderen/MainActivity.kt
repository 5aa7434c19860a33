/*
 * Home screen that sends each of four button taps through an interstitial-ad gate before opening
 * the camera, compass, weather or calculator screen. A tap shows a non-cancelable progress dialog,
 * records target and calls showInterstitialAds, whose ad callbacks or direct calls reach navigate.
 * The companion counter spaces ads across taps, and the toolbar menu opens privacy options through
 * the consent manager set up in onCreate.
 */
package com.dalderen

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.dalderen.calculator.Calculator
import com.dalderen.compass.CompassActivity
import com.dalderen.magnifier.graphics.camera.CameraActivity
import com.dalderen.utils.AdCallBack
import com.dalderen.utils.GoogleMobileAdsConsentManager
import com.dalderen.utils.InterstitialAdUpdated
import com.dalderen.weather.Weather

/**
 * Home screen with four buttons. Each tap records a target, then may show an interstitial
 * before navigate() opens that screen.
 */
class MainActivity : BaseConsentActivity() {


    private val TAG = "MainActivity2"

    private var btn1: LinearLayout? = null
    private var btn2: LinearLayout? = null
    private var btn3: LinearLayout? = null
    private var btn4: LinearLayout? = null

    /**
     * Made non-cancelable in onCreate, so once a tap shows it only navigate dismisses it; every
     * branch of showInterstitialAds has to end in navigate or the dialog stays up.
     */
    private var progressBar: ProgressDialog? = null

    /**
     * Held in the companion, so the tap count is shared by every MainActivity instance and
     * survives activity recreation for the life of the process.
     */
    companion object {
        var counter = 0;
        private var minCountToShowAds = 2;
    }


    /**
     * Assigned in onCreate; both menu callbacks read it and rely on onCreate having run first.
     */
    private lateinit var googleMobileAdsConsentManager: GoogleMobileAdsConsentManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(false) // Hides the back button
            it.title = getString(R.string.app_name)
        }


        btn1 = findViewById(R.id.btn11)
        btn2 = findViewById(R.id.btn22)
        btn3 = findViewById(R.id.btn33)
        btn4 = findViewById(R.id.btn44)

        setUpButtons();

        progressBar = ProgressDialog(this)
        progressBar!!.setCancelable(false)
        googleMobileAdsConsentManager = GoogleMobileAdsConsentManager.getInstance(applicationContext)
        googleMobileAdsConsentManager.gatherConsent(this) { consentError ->
            if (consentError != null) {
                // Consent not obtained in current session.
                Log.w(
                    "GoogleMobileAds",
                    String.format("%s: %s", consentError.errorCode, consentError.message))
            }
        }
    }

    /**
     * The privacy item action_more is shown only when the consent manager reports that privacy
     * options are required.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the main action menu layout resource
        menuInflater.inflate(R.menu.action_menu, menu)

        // Explicitly set privacy option menu item visibility based on the
        // type of privacy options required.
        menu?.findItem(R.id.action_more)?.isVisible =
            googleMobileAdsConsentManager.isPrivacyOptionsRequired

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val view = findViewById<View>(item.itemId)
        val popUpMenu = PopupMenu(this, view)
        popUpMenu.menuInflater.inflate(R.menu.popup_menu, popUpMenu.menu)
        popUpMenu.show()
        // Returning true only for privacy_settings marks that click as handled; a form error is
        // reported as a short toast.
        popUpMenu.setOnMenuItemClickListener { popUpClickItem ->
            if (popUpClickItem.itemId == R.id.privacy_settings) {
                googleMobileAdsConsentManager.showPrivacyOptionsForm(this) { formError ->
                    if (formError != null) {
                        Toast.makeText(
                            this, formError.message, Toast.LENGTH_SHORT).show()
                    }
                }
                true
            } else {
                false
            }
        }
        return super.onOptionsItemSelected(item)
    }



    /**
     * forceShow attempts an ad on every call and leaves counter untouched. Otherwise, from counter
     * 0: tap one navigates (counter 1), tap two navigates (2), tap three shows an ad, resets to 0
     * and increments to 1, so afterwards every second tap shows one.
     */
    private fun showInterstitialAds(showAds: Boolean = false, forceShow: Boolean = false) {

        if (forceShow) {
            // While another ad is on screen, per MainApplication.isShowingAd, no new ad is
            // requested and navigation happens at once.
            if (!MainApplication.isShowingAd()) {
                InterstitialAdUpdated.getInstance()
                    .showInterstitialAdNew(this@MainActivity, object : AdCallBack() {
                        override fun onAdShown() {
                            navigate()
                        }

                        override fun onAdError() {
                            navigate()
                        }
                    })
            } else {
                navigate()
            }
        } else {
            if (showAds) {
                if (!MainApplication.isShowingAd()) {
                    if (counter >= minCountToShowAds) {
                        InterstitialAdUpdated.getInstance()
                            .showInterstitialAdNew(this
                            , object : AdCallBack() {
                                override fun onAdShown() {
                                    navigate()
                                }

                                override fun onAdError() {
                                    navigate()
                                }
                            })
                        // Reset right after showInterstitialAdNew returns, not in a callback, so
                        // an ad that later fails still restarts the count.
                        counter = 0;
                    } else {
                        navigate()
                    }

                    // Incremented on every tap that reaches the counter check, including the one
                    // that just reset it, so the count after an ad is 1, not 0.
                    counter++;


                } else {
                    navigate()
                }
            } else {
                navigate()
            }
        }


    }

    /**
     * Dispatches on the target set by the last tap. Any other value, such as 0, opens nothing but
     * still dismisses the dialog.
     */
    fun navigate() {
        when (target) {
            1 -> {
                startActivity(Intent(this, CameraActivity::class.java))
            }

            2 -> {
                startActivity(Intent(this, CompassActivity::class.java))
            }

            3 -> {
                startActivity(Intent(this, Weather::class.java))
            }

            4 -> {
                startActivity(Intent(this, Calculator::class.java))
            }
        }
        progressBar?.let {
            it.dismiss()
        }
    }

    /**
     * Set to 1 to 4 by the buttons before showInterstitialAds runs; stays 0 until the first tap.
     */
    var target = 0
    private fun setUpButtons() {
        // Each button keeps the same order: show the dialog, record target, then gate on ads,
        // because navigate reads target and dismisses the dialog.
        btn1?.setOnClickListener {
            progressBar?.setMessage("Loading Ad")
            progressBar?.show()
            target = 1

            showInterstitialAds(showAds = true);

        }
        btn2?.setOnClickListener {
            progressBar?.setMessage("Loading Ad")
            progressBar?.show()
            target = 2

            showInterstitialAds(showAds = true);
        }
        btn3?.setOnClickListener {
            progressBar?.setMessage("Loading Ad")
            progressBar?.show()
            target = 3
            showInterstitialAds(showAds = true);
        }
        btn4?.setOnClickListener {
            progressBar?.setMessage("Loading Ad")
            progressBar?.show()
            target = 4
            showInterstitialAds(showAds = true);
        }
    }
}
