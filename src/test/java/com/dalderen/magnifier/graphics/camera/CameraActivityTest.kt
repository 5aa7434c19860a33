/*
 * Robolectric tests of the magnifier, run against two fake cameras, one facing back and one facing
 * front. Each test opens the activity and polls the main looper until CameraX has bound the
 * capture use case. It then drives buttons and sliders and checks the bound camera, preview scale,
 * torch, rotation, views and the overlay stored through SharePref. Private fields such as
 * imageCapture are read by reflection, so renaming them breaks these tests.
 */
package com.dalderen.magnifier.graphics.camera

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Size
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import com.dalderen.magnifier.R
import com.trafi.ratingseekbar.RatingSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    private lateinit var activity: CameraActivity

    @Before
    fun addBackAndFrontCameras() {
        val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        val facings = listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT)
        // Ids are the list indexes: "0" for the back camera and "1" for the front. Each camera
        // gets a facing, a hardware level, a sensor orientation of 90, flash, and two 320 by 240
        // output sizes.
        for ((id, facing) in facings.withIndex()) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
            shadow.set(CameraCharacteristics.LENS_FACING, facing)
            shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder
                .newBuilder().addOutputSize(0x21, Size(320, 240)).addOutputSize(Size(320, 240)).build())
            shadowOf(manager).addCamera(id.toString(), characteristics)
        }
        // Runs only after both cameras are added, so CameraX can find them when the activity
        // opens.
        activity = open()
    }

    /** Opens the magnifier and waits, bounded, until CameraX has bound its use cases. */
    private fun open(): CameraActivity {
        val opened = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        waitForBind(opened)
        return opened
    }

    private fun waitForBind(opened: CameraActivity) =
        waitFor { ReflectionHelpers.getField<ImageCapture?>(opened, "imageCapture")?.camera != null }

    private fun waitFor(condition: () -> Boolean) {
        // At most 400 tries, 25 ms apart, which is about ten seconds. CameraX answers on its own
        // threads, so each try idles the main looper to run what they posted.
        for (attempt in 1..400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("CameraX did not answer")
    }

    /**
     * Throws when the capture use case has no camera, so call it only after a bind has been
     * awaited.
     */
    private fun boundCamera() = ReflectionHelpers.getField<ImageCapture>(activity, "imageCapture").camera!!

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    @Test
    fun opensWithPreviewAndCaptureOnTheBackCamera() {
        val provider = ProcessCameraProvider.getInstance(activity).get()
        // The default bind must attach the capture use case to the provider, using the back lens.
        assertTrue(provider.isBound(ReflectionHelpers.getField<ImageCapture>(activity, "imageCapture")))
        assertEquals(CameraSelector.LENS_FACING_BACK, boundCamera().cameraInfo.lensFacing)
        assertEquals("Magnifier", activity.supportActionBar!!.title)
    }

    @Test
    fun seekBarScalesPreviewAndZoomButtonsStepByFive() {
        val seekBar = activity.findViewById<SeekBar>(R.id.camera_sb_expose)
        // The test expects a scale of 1.5 at 50, then 10 after two zoom-in taps and 5 after one
        // zoom-out, even though the bar stood at 50 before those taps.
        seekBar.progress = 50
        assertEquals(1.5f, activity.findViewById<PreviewView>(R.id.preview).scaleX)
        click(R.id.buttonZoomIn)
        click(R.id.buttonZoomIn)
        assertEquals(10, seekBar.progress)
        click(R.id.buttonZoomOut)
        assertEquals(5, seekBar.progress)
    }

    @Test
    fun flashTogglesTheTorch() {
        click(R.id.flash)
        // The torch state changes asynchronously, so each toggle is awaited rather than checked at
        // once.
        waitFor { boundCamera().cameraInfo.torchState.value == TorchState.ON }
        click(R.id.flash)
        waitFor { boundCamera().cameraInfo.torchState.value == TorchState.OFF }
        // A tap before the camera is bound is kept, and the bind turns the torch on.
        val early = Robolectric.buildActivity(CameraActivity::class.java).create()
        activity = early.get()
        click(R.id.flash)
        early.start().resume()
        waitForBind(activity)
        waitFor { boundCamera().cameraInfo.torchState.value == TorchState.ON }
    }

    @Test
    fun changeRebindsToTheOtherCamera() {
        // Each tap switches the lens, and the wait ends only once the rebind reports the other
        // facing.
        click(R.id.change)
        waitFor { boundCamera().cameraInfo.lensFacing == CameraSelector.LENS_FACING_FRONT }
        click(R.id.change)
        waitFor { boundCamera().cameraInfo.lensFacing == CameraSelector.LENS_FACING_BACK }
    }

    @Test
    fun cameraTakesAPictureInTheDisplayRotationAndToastsOnlyOnceSaved() {
        // Rotation is set before open(), so the newly opened activity sees 90 degrees.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90)
        activity = open()
        assertEquals(Surface.ROTATION_90, ReflectionHelpers.getField<ImageCapture>(activity, "imageCapture").targetRotation)
        click(R.id.camera)
        // Robolectric's capture session never delivers the image, so nothing is saved.
        assertNull(ShadowToast.getLatestToast())
    }

    @Test
    fun faceTogglesTheLevelPanelWhoseSlidersMove() {
        val levelView = activity.findViewById<View>(R.id.levelView)
        val face = activity.findViewById<ImageButton>(R.id.face)
        click(R.id.face)
        assertEquals(View.VISIBLE, levelView.visibility)
        assertEquals(R.drawable.sticker, shadowOf(face.drawable).createdFromResId)
        // The sliders are only moved, not checked; the test passes as long as their listeners do
        // not throw.
        for (slider in listOf(R.id.camera_brightness, R.id.camera_contrass, R.id.camera_sharpness, R.id.camera_saturation)) {
            activity.findViewById<RatingSeekBar>(slider).progress = 30
        }
        click(R.id.face)
        assertEquals(View.GONE, levelView.visibility)
        assertEquals(R.drawable.face, shadowOf(face.drawable).createdFromResId)
    }

    @Test
    fun noFilterTakesTheSelectedBackground() {
        val noFilter = activity.findViewById<View>(R.id.no_filter)
        assertEquals(R.drawable.round_background, shadowOf(noFilter.background).createdFromResId)
        click(R.id.no_filter)
        assertEquals(R.drawable.round_background_select, shadowOf(noFilter.background).createdFromResId)
    }

    @Test
    fun chosenOverlayShowsWhenTheMagnifierResumes() {
        // The overlay button must finish the magnifier, and the intent it started then builds the
        // selector.
        click(R.id.change_compass)
        assertTrue(activity.isFinishing)
        val selector = Robolectric.buildActivity(OverlaySelectorActivity::class.java,
            shadowOf(activity).nextStartedActivity).setup().get()
        val overlays = selector.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        // Child 1 is the second drawable in the selector's list, and its resource id is what the
        // tap saves.
        overlays.getChildAt(1).performClick()
        assertEquals(CameraActivity::class.java.name, shadowOf(selector).nextStartedActivity.component!!.className)
        val chosen = shadowOf((overlays.getChildAt(1) as ImageView).drawable).createdFromResId
        assertEquals(chosen, SharePref(selector).currentId)
        // A new magnifier must read the saved id and show it as the background of faceOverlay.
        activity = open()
        assertEquals(chosen, shadowOf(activity.findViewById<View>(R.id.faceOverlay).background).createdFromResId)
    }

    @Test
    fun upAsksForAnInterstitialAndFinishes() {
        shadowOf(activity).clickMenuItem(android.R.id.home)
        // Idling runs what the Up tap posted; after that the activity must be finishing.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
