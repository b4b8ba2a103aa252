/*
 * Gives a view a rounded-rectangle outline with per-corner radii that are clamped to the view's
 * size.
 */
package com.nortevel.tvbox

import android.graphics.Outline
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewOutlineProvider

class ItemConteudoOutlineProvider(private val raios: FloatArray) : ViewOutlineProvider() {
    override fun getOutline(v: View, outline: Outline) {
        // Nothing is set until the view has a positive width and height.
        if (v.width <= 0 || v.height <= 0) return
        val maxR = minOf(v.width, v.height) / 2f
        // Each radius is capped at half the shorter side, so 80 on a 100x160 view becomes 50.
        val r = FloatArray(raios.size) { raios[it].coerceAtMost(maxR) }
        val path = Path().apply { addRoundRect(RectF(0f, 0f, v.width.toFloat(), v.height.toFloat()), r, Path.Direction.CW) }
        @Suppress("DEPRECATION")
        outline.setConvexPath(path)
    }
}
