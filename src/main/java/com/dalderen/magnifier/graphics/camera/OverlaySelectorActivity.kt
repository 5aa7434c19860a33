package com.dalderen.magnifier.graphics.camera

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.dalderen.magnifier.R

/**
 * Shows the overlays. A tap stores the chosen one in SharePref and reopens the magnifier, which
 * finished when this screen opened.
 */
class OverlaySelectorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val overlays = LinearLayout(this)
        overlays.orientation = LinearLayout.VERTICAL
        for (id in intArrayOf(R.drawable.overlay_circle, R.drawable.overlay_square)) {
            overlays.addView(ImageView(this).apply {
                setImageResource(id)
                setOnClickListener {
                    SharePref(this@OverlaySelectorActivity).currentId = id
                    startActivity(Intent(this@OverlaySelectorActivity, CameraActivity::class.java))
                    finish()
                }
            })
        }
        setContentView(overlays)
    }
}
