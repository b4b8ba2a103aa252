package com.nortevel.tvbox

import android.util.Log
import android.widget.ImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Carrega uma imagem remota num ImageView sem travar a UI.
 */
suspend fun baixarImagemEm(imageView: ImageView, url: String) {
    try {
        // Only the download runs on IO; the view is then set in the caller's context.
        val bmp = withContext(Dispatchers.IO) { baixarBitmap(url) }
        // A null bitmap leaves the current image unchanged.
        if (bmp != null) imageView.setImageBitmap(bmp)
    } catch (e: Exception) {
        Log.w("NorteVel", "Falha ao carregar imagem do widget: $url", e)
    }
    // Em qualquer falha mantém a imagem existente.
}
