/*
 * Outlines the QR code view as a rounded rectangle using the given radius in pixels.
 */
package com.nortevel.tvbox

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class QrCodeOutlineProvider(private val raioQrPx: Float) : ViewOutlineProvider() {
    override fun getOutline(v: View, outline: Outline) {
        outline.setRoundRect(0, 0, v.width, v.height, raioQrPx)
    }
}
