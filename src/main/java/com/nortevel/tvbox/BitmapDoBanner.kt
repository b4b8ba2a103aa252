/*
 * Decodes a cached banner file through decodificarComAmostra, passing 480.
 */
package com.nortevel.tvbox

import android.graphics.Bitmap
import java.io.File

internal fun MainActivity.bitmapDoBanner(arquivo: File): Bitmap? = decodificarComAmostra(arquivo, 480)
