package com.dalderen.magnifier.graphics.camera

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.View

/** A view laid over the camera preview that draws the graphics added to it. */
class GraphicOverlay(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val graphics = ArrayList<Graphic>()

    /** One thing drawn on the overlay. */
    abstract class Graphic(protected val overlay: GraphicOverlay) {
        abstract fun draw(canvas: Canvas)
    }

    fun add(graphic: Graphic) {
        synchronized(graphics) { graphics.add(graphic) }
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(graphics) { graphics.forEach { it.draw(canvas) } }
    }
}
