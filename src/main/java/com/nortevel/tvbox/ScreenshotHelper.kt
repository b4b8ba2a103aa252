package com.nortevel.tvbox

import android.app.Activity
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.view.PixelCopy
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Captura a tela atual do Activity e devolve o Bitmap. Usa PixelCopy (API 24+),
 * que copia a janela direto para um Bitmap na resolução da tela.
 * Devolve null em APIs antigas, com a janela ainda sem tamanho ou se a cópia falhar.
 */
suspend fun capturarTela(activity: Activity): Bitmap? {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null
    val decorView = activity.window.decorView
    // Before the first layout the window has no size, and createBitmap would throw on a zero
    // dimension.
    if (decorView.width == 0 || decorView.height == 0) return null
    val bitmap = Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
    return suspendCancellableCoroutine { continuacao ->
        val threadCopia = HandlerThread("ScreenshotThread").apply { start() }
        val handler = Handler(threadCopia.looper)
        PixelCopy.request(activity.window, bitmap, { resultado ->
            threadCopia.quitSafely()
            if (resultado == PixelCopy.SUCCESS) continuacao.resume(bitmap)
            else continuacao.resume(null)
        }, handler)
    }
}
