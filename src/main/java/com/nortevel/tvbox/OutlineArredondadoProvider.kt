/*
 * Clips a view to a rounded rectangle of fixed corner radius that matches the view's current size.
 */
package com.nortevel.tvbox

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class OutlineArredondadoProvider(private val raioClip: Float) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setRoundRect(0, 0, view.width, view.height, raioClip)
    }
}
