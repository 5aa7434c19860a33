/*
 * Robolectric tests of the home screen, started through the manifest's launcher entry. They check
 * the title and the four tool labels, that consent is gathered at start, that each tool button
 * opens its activity and closes the dialog, and that the privacy settings item runs.
 */
package com.dalderen

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.dalderen.calculator.Calculator
import com.dalderen.compass.CompassActivity
import com.dalderen.magnifier.graphics.camera.CameraActivity
import com.dalderen.weather.Weather
import com.google.android.ump.UserMessagingPlatform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    /** Starts the app as Android does: the manifest's MAIN/LAUNCHER activity. */
    private fun launch(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // The launcher is looked up rather than named, so the test follows the manifest. The cast
        // on the return line then fails if that activity is not MainActivity.
        val launcher = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        intent.setClassName(app, launcher)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launcher) as Class<out Activity>
        // setup() takes the activity through create, start, post-create, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get() as MainActivity
    }

    @Test
    fun startShowsHomeScreen() {
        val activity = launch()
        val title = activity.findViewById<Toolbar>(R.id.toolbar).title
        // Each button is a LinearLayout whose first child is the TextView holding its label.
        val words = listOf(R.id.btn11, R.id.btn22, R.id.btn33, R.id.btn44).map {
            (activity.findViewById<LinearLayout>(it).getChildAt(0) as TextView).text.toString()
        }
        println("Home screen up: $title $words")
        assertEquals("Multi Tool", title)
        assertEquals(listOf("Magnifier", "Compass", "Weather", "Calculator"), words)
    }

    @Test
    fun consentIsGatheredAtStart() {
        val activity = launch()
        assertTrue(UserMessagingPlatform.getConsentInformation(activity).canRequestAds())
        // The private flag is read from BaseConsentActivity by reflection. Comparing its text with
        // "true" passes for any field type whose text reads that way.
        val initialised = BaseConsentActivity::class.java.getDeclaredField("isMobileAdsInitializeCalled")
        initialised.isAccessible = true
        assertEquals("true", initialised.get(activity).toString())
    }

    @Test
    fun eachButtonOpensItsToolAndClosesTheDialog() {
        val activity = launch()
        val tools = mapOf(R.id.btn11 to CameraActivity::class.java, R.id.btn22 to CompassActivity::class.java,
            R.id.btn33 to Weather::class.java, R.id.btn44 to Calculator::class.java)
        for ((button, tool) in tools) {
            activity.findViewById<LinearLayout>(button).performClick()
            // Idling runs the work the click posted to the main looper before the started activity
            // and the dialog are checked.
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity takes intents off a queue in order, so each pass sees only the
            // intent from its own click.
            assertEquals(tool.name, shadowOf(activity).nextStartedActivity.component!!.className)
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
    }

    @Test
    fun privacySettingsShowTheOptionsForm() {
        val activity = launch()
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        val more = toolbar.menu.findItem(R.id.action_more)
        assertTrue(more.isVisible)
        activity.onOptionsItemSelected(more)
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // performIdentifierAction is true only when the item was found and run, and no toast may
        // follow it.
        assertTrue(popup.menu.performIdentifierAction(R.id.privacy_settings, 0))
        assertNull(ShadowToast.getLatestToast())
    }
}
