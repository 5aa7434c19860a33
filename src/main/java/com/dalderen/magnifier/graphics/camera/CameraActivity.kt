/*
 * Runs a magnifier camera screen: CameraX binds a preview and a still-capture use case to this
 * activity's lifecycle, while a graphic overlay over the preview shows a background image chosen
 * on another screen. onCreate finds the views, requests permissions, attaches listeners and then
 * starts the camera, and a lens flip rebinds everything through startCamera, where cameraControl
 * and imageCapture are set. The zoom SeekBar scales the preview view itself. The zoom buttons and
 * the brightness and image-level sliders instead reach, through reflection, the legacy Camera
 * inside mCameraSource, and they do nothing while it is null. A saved photo's URI is handed on by
 * restarting the launching intent.
 */
package com.dalderen.magnifier.graphics.camera

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.vision.CameraSource
import com.dalderen.magnifier.R
import com.dalderen.utils.AdCallBack
import com.dalderen.utils.InterstitialAdUpdated
import com.trafi.ratingseekbar.RatingSeekBar
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class CameraActivity : AppCompatActivity() {

    /**
     * Changed only by the zoom buttons, which keep it between 0 and the zoom SeekBar's max.
     * Dragging the SeekBar does not update it, so the next button tap steps from the last button
     * value.
     */
    var currentZoomLevel = 0
    private var TAG = "CameraXGFG"
    private lateinit var rotateCamera: ImageButton
    private lateinit var capturePhoto: ImageButton

    private lateinit var viewFinder: PreviewView
    private lateinit var outputDirectory: File
    private lateinit var cameraExecutor: ExecutorService
    private lateinit var cameraControl: CameraControl
    /**
     * Null until startCamera's listener first runs; takePhoto returns at once while it is null.
     */
    private var imageCapture: ImageCapture? = null
    private lateinit var flashButton: ImageButton
    /**
     * The wanted torch state. It outlives rebinds because startCamera reapplies it to each new
     * cameraControl.
     */
    private var flashFlag = false
    private var mCameraSource: CameraSource? = null
    private lateinit var mGraphicOverlay: GraphicOverlay
    private lateinit var mTextGraphic: TextGraphic
    lateinit var textViewZoom: TextView
    private lateinit var previewView: PreviewView
    lateinit var brightnessSeek: RatingSeekBar

    /**
     * The selector startCamera binds; flipCamera swaps it between the default back and front
     * cameras.
     */
    private var lensFacing = CameraSelector.DEFAULT_BACK_CAMERA
    /**
     * Its currentId is read on each resume as a drawable resource id for the overlay background,
     * and 0 means leave the background as it is.
     */
    lateinit var prefs: SharePref
    private var selectedMask = 0
    private val MASK = intArrayOf(R.id.no_filter)
    /**
     * Each pass of run adds a new TextGraphic to mGraphicOverlay and calls updateText(2) on it,
     * looping until the thread is interrupted.
     */
    private val observer: Thread = object : Thread("observer") {
        init {
            // We don't want this Thread to keep the JVM alive.
            isDaemon = true
        }

        // The loop has no pause, so passes follow each other back to back for as long as the
        // thread runs.
        override fun run() {
            while (!this.isInterrupted) {
                val graphic = TextGraphic(mGraphicOverlay)
                mGraphicOverlay.add(graphic)
                graphic.updateText(2)

            }
        }
    }

    /**
     * The views must be found before setUpObservers and setUpControls attach listeners to them.
     * viewFinder must be set before startCamera, whose listener gives its surface provider to the
     * preview. askPermissions returns without waiting for the user's answer, so startCamera runs
     * whether or not camera permission has been granted yet.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camerax)
        loadInterstitialFb()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setTitle("Magnifier")
        }
        prefs = SharePref(this)

        rotateCamera = findViewById(R.id.change)
        capturePhoto = findViewById(R.id.camera)
        viewFinder = findViewById(R.id.preview)
        outputDirectory = getOutputDirectory()
        flashButton = findViewById(R.id.flash)

        mGraphicOverlay = findViewById(R.id.faceOverlay)
        // Added once here as the overlay's first graphic, before any background is applied in
        // onResume.
        mTextGraphic = TextGraphic(mGraphicOverlay)
        mGraphicOverlay.add(mTextGraphic)

        textViewZoom = findViewById(R.id.textViewZoom)
        previewView = findViewById(R.id.preview)

        askPermissions()
        setUpObservers()
        setUpControls()
        startCamera()
    }

    /**
     * Formats to the millisecond, so two captures within the same millisecond would get the same
     * file name.
     */
    private val FILENAME_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSS"

    private fun setUpControls() {
        val buttonZoomIn = findViewById<ImageButton>(R.id.buttonZoomIn)
        val buttonZoomOut = findViewById<ImageButton>(R.id.buttonZoomOut)
        val zoomSeekBar = findViewById<SeekBar>(R.id.camera_sb_expose)
        brightnessSeek = findViewById(R.id.camera_brightness)
        val selectOverlay = findViewById<ImageButton>(R.id.change_compass)
        val contrast = findViewById<RatingSeekBar>(R.id.camera_contrass)
        val sharpness = findViewById<RatingSeekBar>(R.id.camera_sharpness)
        val saturation = findViewById<RatingSeekBar>(R.id.camera_saturation)

        // Each image-level slider passes its raw progress as the parameter value under the named
        // key; changeLevelOfImage skips values outside the camera's advertised min and max.
        saturation.setOnSeekBarChangeListener { ratingSeekBar, progress ->  changeLevelOfImage(mCameraSource, progress, "saturation") }

        sharpness.setOnSeekBarChangeListener { ratingSeekBar, progress ->  changeLevelOfImage(mCameraSource, progress, "sharpness") }

        contrast.setOnSeekBarChangeListener { ratingSeekBar, progress ->  changeLevelOfImage(mCameraSource, progress, "contrast") }

        brightnessSeek.setOnSeekBarChangeListener { ratingSeekBar, progress ->  changeBrightness(mCameraSource, progress) }

        zoomSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress 50 gives a factor of 1.5 and progress 100 gives 2.0. Only the view is
            // enlarged, while the bound camera and ImageCapture are not told of it.
            override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
                // Convert the SeekBar progress to a zoom factor starting at 1x
                val zoomFactor = 1 + i / 100.0f
                // Set the scale of the PreviewView to the zoom factor
                previewView.scaleX = zoomFactor
                previewView.scaleY = zoomFactor
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
        // This screen is finished as the picker opens, so it is not resumed from the back stack
        // afterwards.
        selectOverlay.setOnClickListener {
            val intent = Intent(this, OverlaySelectorActivity::class.java)
            startActivity(intent)
            finish()
        }

        buttonZoomIn.setOnClickListener {
            // Moves in steps of 5 and stays within the SeekBar's range, so the count and the bar
            // agree at either end.
            currentZoomLevel = (currentZoomLevel + 5).coerceAtMost(zoomSeekBar.max)
            zoomSeekBar.progress = currentZoomLevel
            zooming(mCameraSource, currentZoomLevel)
        }

        buttonZoomOut.setOnClickListener {
            // A tap from 5 gives 0. zooming then fails its 0 < level check, so the camera keeps
            // its previous zoom value while the bar shows 0.
            currentZoomLevel = (currentZoomLevel - 5).coerceAtLeast(0)
            zoomSeekBar.progress = currentZoomLevel
            zooming(mCameraSource, currentZoomLevel)
        }


        val faceButton = findViewById<ImageButton>(R.id.face)
        // The layout's levelView starts in whatever visibility it declares; each tap flips it
        // between GONE and VISIBLE and swaps the button icon to match.
        faceButton.setOnClickListener {
            if (findViewById<View>(R.id.levelView).visibility == View.GONE) {
                findViewById<View>(R.id.levelView).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.face).setImageResource(R.drawable.sticker)
            } else {
                findViewById<View>(R.id.levelView).visibility = View.GONE
                findViewById<ImageButton>(R.id.face).setImageResource(R.drawable.face)
            }
        }

        // MASK holds one id, so index 0 is the only valid selectedMask. The old highlight is
        // cleared before the new one is set.
        findViewById<ImageButton>(R.id.no_filter).setOnClickListener {
            findViewById<View>(MASK[selectedMask]).setBackgroundResource(R.drawable.round_background)
            selectedMask = 0
            findViewById<View>(MASK[selectedMask]).setBackgroundResource(R.drawable.round_background_select)
        }
        cameraExecutor = Executors.newSingleThreadExecutor()

        flashButton.setOnClickListener {
            flashFlag = !flashFlag
            if (::cameraControl.isInitialized) cameraControl.enableTorch(flashFlag)
        }
    }

    /**
     * Takes the first declared field of CameraSource whose type is Camera, reads it and writes
     * back modified parameters, then stops searching. Zoom is applied only when 0 < level <
     * maxZoom. The label shows level / 20 in integer division, so level 45 reads "X2" and levels 1
     * to 19 hide it. The picture size is reset and the parameters are written back even when the
     * zoom check fails.
     */
    private fun zooming(mCameraSource: CameraSource?, currentZoomLevel: Int) {
        if (mCameraSource == null) return
        // Reach the legacy Camera held inside CameraSource through reflection
        val fields = CameraSource::class.java.declaredFields
        for (field in fields) {
            if (field.type == Camera::class.java) {
                field.isAccessible = true
                try {
                    val camera = field[mCameraSource] as Camera
                    val params = camera.parameters
                    if (currentZoomLevel < params.maxZoom && currentZoomLevel > 0) {
                        textViewZoom.visibility = View.VISIBLE
                        params.zoom = currentZoomLevel
                        textViewZoom.text = "X" + currentZoomLevel / 20
                        if (currentZoomLevel / 20 == 0) {
                            textViewZoom.visibility = View.GONE
                        }
                    }
                    setScreenSize(params)
                    camera.parameters = params
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
                break
            }
        }
    }

    /**
     * Runs from onResume, so a choice made in the overlay picker takes effect whenever this screen
     * comes back to the foreground.
     */
    private fun setOverlayImage() {
        if (prefs.currentId != 0) {
            mGraphicOverlay.background = ContextCompat.getDrawable(this, prefs.currentId)
        }
    }

    override fun onResume() {
        super.onResume()
        setOverlayImage()
    }

    /**
     * Returns true as soon as a Camera field with non-null parameters is found, even when progress
     * is out of range. Both bounds are exclusive: with min -12 and max 12, progress 11 is applied
     * but 12 and -12 are skipped. Returns false when mCameraSource is null or no usable Camera
     * field exists.
     */
    private fun changeBrightness(mCameraSource: CameraSource?, progress: Int): Boolean {
        if (mCameraSource == null) {
            return false
        }
        val fields = CameraSource::class.java.declaredFields
        for (field in fields) {
            if (field.type == Camera::class.java) {
                field.isAccessible = true
                try {
                    val camera = field[mCameraSource] as Camera
                    if (camera.parameters != null) {
                        val params = camera.parameters
                        val minExposureCompensation = params.minExposureCompensation
                        if (params.maxExposureCompensation > progress &&
                            minExposureCompensation < progress
                        ) {
                            params.exposureCompensation = progress
                            setScreenSize(params)
                            camera.parameters = params
                        }
                        return true
                    }
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
                break
            }
        }
        return false
    }

    /**
     * Picks the widest supported picture size and keeps its own height. On a tie in width the
     * first one listed wins. An empty list would make the [0] read throw.
     */
    private fun setScreenSize(params: Camera.Parameters) {
        val pictureSizeList = params.supportedPictureSizes
        var biggestBest = pictureSizeList[0]
        for (size in pictureSizeList.indices) {
            if (pictureSizeList[size].width > biggestBest.width) biggestBest =
                pictureSizeList[size]
        }
        params.setPictureSize(biggestBest.width, biggestBest.height)
    }


    /**
     * Reads min and max bounds from the flattened "key=value;key=value" parameter string. For type
     * "contrast", entries "max-contrast=10" and "min-contrast=0" give an inclusive range, so
     * progress 7 sets "contrast" to 7. When neither key is present both bounds stay 0 and only
     * progress 0 passes. Only IllegalAccessException is caught, so a bound that is not an integer
     * makes toInt throw out of the listener.
     */
    private fun changeLevelOfImage(mCameraSource: CameraSource?, progress: Int, type: String) {
        if (mCameraSource == null) return
        val fields = CameraSource::class.java.declaredFields
        for (field in fields) {
            if (field.type == Camera::class.java) {
                field.isAccessible = true
                try {
                    val camera = field[mCameraSource] as Camera
                    val params = camera.parameters
                    val splitParams = params?.flatten()?.split(";")

                    val maxValueKey = "max-$type="
                    val minValueKey = "min-$type="
                    var maxValue = 0
                    var minValue = 0

                    for (value in splitParams!!) {
                        if (value.contains(maxValueKey)) {
                            maxValue = value.split("=")[1].toInt()
                        } else if (value.contains(minValueKey)) {
                            minValue = value.split("=")[1].toInt()
                        }
                    }

                    if (maxValue >= progress && minValue <= progress) {
                        params?.set(type, progress)
                        camera.parameters = params
                    }
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
                break
            }
        }
    }
    /**
     * Uses an app-name folder in the first external media directory, created if needed. It falls
     * back to internal filesDir when no such directory exists or the folder could not be created.
     */
    private fun getOutputDirectory(): File {
        val mediaDir = externalMediaDirs.firstOrNull()?.let {
            File(it, resources.getString(R.string.app_name)).apply { mkdirs() }
        }
        return if (mediaDir != null && mediaDir.exists())
            mediaDir else filesDir
    }

    private fun setUpObservers() {

        rotateCamera.setOnClickListener {
            flipCamera()
        }
        capturePhoto.setOnClickListener {
            takePhoto()
        }
    }

    /**
     * Callbacks run on the main executor, so the Toast and startActivity in onImageSaved run on
     * the UI thread.
     */
    private fun takePhoto() {
        val imageCapture = imageCapture ?: return

        val photoFile = File(
            outputDirectory,
            SimpleDateFormat(FILENAME_FORMAT, Locale.US).format(System.currentTimeMillis()) +
                    ".jpg"
        )

        val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

        imageCapture.takePicture(
            outputOptions, ContextCompat.getMainExecutor(this), object :
                ImageCapture.OnImageSavedCallback {
                override fun onError(exc: ImageCaptureException) {
                    Log.e(TAG, "Photo capture failed: ${exc.message}", exc)
                }

                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    val savedUri = Uri.fromFile(photoFile)
                    // Shown only once the file is written; onError shows nothing.
                    Toast.makeText(applicationContext, "Image Saved", Toast.LENGTH_SHORT).show()
                    // intent is the Intent that started this activity, so the saved file URI is
                    // passed under "Key" to a new start of that same target, which replaces this one.
                    intent.putExtra("Key", savedUri.toString())
                    startActivity(intent)
                    finish()
                }
            })
    }


    /**
     * Any selector other than the two defaults is kept as it is. startCamera then rebinds the
     * preview and capture use cases with the new lens.
     */
    private fun flipCamera() {
        lensFacing = if (lensFacing == CameraSelector.DEFAULT_BACK_CAMERA) {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else if (lensFacing == CameraSelector.DEFAULT_FRONT_CAMERA) {
            CameraSelector.DEFAULT_BACK_CAMERA
        } else {
            lensFacing
        }
        startCamera()
    }


    /**
     * Each call builds a new Preview and ImageCapture. The capture's target rotation is the
     * display rotation at bind time, so later device rotation does not change it. unbindAll runs
     * first, so a rebind after a flip replaces the earlier use cases instead of adding to them. A
     * bind failure is only logged, and imageCapture still holds the new instance while
     * cameraControl keeps any earlier value.
     */
    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(viewFinder.surfaceProvider)
            val rotation = (applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
            imageCapture = ImageCapture.Builder()
                .setTargetRotation(rotation)
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
            try {
                cameraProvider.unbindAll()
                val camera = cameraProvider.bindToLifecycle(
                    this, lensFacing, preview, imageCapture)
                // cameraControl is set only after a successful bind; a flash tap before it only
                // flips flashFlag. The torch is reapplied here so a flip keeps the torch state.
                cameraControl = camera.cameraControl
                cameraControl.enableTorch(flashFlag)


            } catch (e: Exception) {
                Log.e(TAG, "Use case binding failed", e)
            }

        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Requests all three permissions together with request code 21 if any one of them is missing.
     * The dialog's answer arrives later, after onCreate has already called startCamera.
     */
    private fun askPermissions() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
                ),
                21
            )
        }
    }

    /**
     * The Up arrow shows an interstitial and finishes from either callback, so the screen closes
     * whether the ad shows or fails. The item is still passed on to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            InterstitialAdUpdated.getInstance().showInterstitialAdNew(this, object :
                AdCallBack() {
                override fun onAdShown() {
                    finish()
                }

                override fun onAdError() {
                    finish()
                }
            })
        }
        return super.onOptionsItemSelected(item)
    }


    object vg {
        var overlayImage = 1
    }


    override fun onDestroy() {
        super.onDestroy()
    }

    fun loadInterstitialFb() {
    }

    companion object
}
