/*
 * Downloads a URL synchronously with a new OkHttpClient and decodes the body into a Bitmap, or
 * returns null when there is no body or it cannot be decoded.
 */
package com.nortevel.tvbox

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import okhttp3.OkHttpClient
import okhttp3.Request

internal fun baixarBitmap(url: String): Bitmap? {
    val response = OkHttpClient()
        .newCall(Request.Builder().url(url).build())
        .execute()

    // use closes the response even when decoding throws.
    return response.use { resp ->
        val bytes = resp.body?.bytes()
        if (bytes != null) {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } else {
            null
        }
    }
}
