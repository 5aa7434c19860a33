/*
 * Holds the last number passed to updateText and draws it in white at a fixed spot near the top
 * left. Nothing is drawn until the first update.
 */
package com.dalderen.magnifier.graphics.camera

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

/** Draws a number in the overlay's top left corner. */
class TextGraphic(overlay: GraphicOverlay) : GraphicOverlay.Graphic(overlay) {
    private val paint = Paint().apply {
        color = Color.WHITE
        textSize = 48f
    }
    private var text: String? = null

    fun updateText(value: Int) {
        text = value.toString()
        // Redraws the whole overlay; postInvalidate may be called from any thread.
        overlay.postInvalidate()
    }

    override fun draw(canvas: Canvas) {
        text?.let { canvas.drawText(it, 24f, 72f, paint) }
    }
}
