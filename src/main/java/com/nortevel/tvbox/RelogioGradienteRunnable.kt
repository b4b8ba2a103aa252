/*
 * Sets a horizontal gradient across a text view's width as its text shader, then redraws the view.
 */
package com.nortevel.tvbox

import android.graphics.LinearGradient
import android.graphics.Shader
import android.view.View
import android.widget.TextView

class RelogioGradienteRunnable(
    private val view: View,
    private val textView: TextView,
    private val cores: IntArray
) : Runnable {
    override fun run() {
        // The width is read when the runnable runs, so running it before layout gives a zero-width
        // gradient.
        val shader = LinearGradient(
            0f, 0f, textView.width.toFloat(), 0f, cores, null, Shader.TileMode.CLAMP)
        textView.paint.shader = shader
        textView.invalidate()
    }
}
