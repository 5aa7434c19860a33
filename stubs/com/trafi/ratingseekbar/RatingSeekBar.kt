/*
 * Stand-in for com.trafi.ratingseekbar.RatingSeekBar, which no registry here serves: a SeekBar
 * whose listener gets (ratingSeekBar, progress) each time its progress moves.
 */
package com.trafi.ratingseekbar

import android.content.Context
import android.util.AttributeSet
import android.widget.SeekBar

class RatingSeekBar(context: Context, attrs: AttributeSet?) : SeekBar(context, attrs) {

    fun setOnSeekBarChangeListener(listener: (ratingSeekBar: RatingSeekBar, progress: Int) -> Unit) {
        setOnSeekBarChangeListener(object : OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                listener(this@RatingSeekBar, progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }
}
