/*
 * Cycles through the banner list in order until the scope is cancelled, showing each item for its
 * duration. A video item plays muted and looping, and an image item is shown as a decoded bitmap.
 * File lookup and bitmap decoding run on Dispatchers.IO, while view updates stay on the calling
 * context. Each branch hides the other view, so only one of the two is visible at a time.
 */
package com.nortevel.tvbox

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Roda o banner de propaganda, alternando vídeo/imagem a partir do cache local,
 * enquanto o escopo estiver ativo.
 */
internal suspend fun MainActivity.rodarBannerPropaganda(
    scope: CoroutineScope,
    listaEfetiva: List<PropagandaItem>,
    imageView: ImageView,
    videoView: MainActivity.VideoViewEsticavel,
    container: FrameLayout,
) {
    var i = 0
    while (scope.isActive) {
        // The index wraps with modulo: with 3 items, i=4 selects item 1. The list must not be
        // empty, because a size of 0 makes the modulo throw.
        val p = listaEfetiva[i++ % listaEfetiva.size]
        val arquivo = withContext(Dispatchers.IO) { arquivoDoBanner(p) }   // NÃO bloquear a main thread

        if (p.tipo == "video") {
            imageView.visibility = View.GONE
            if (arquivo != null) {
                videoView.setOnPreparedListener { mp ->
                    mp.isLooping = true
                    mp.setVolume(0f, 0f)   // banner mudo
                    aplicarOrientacaoEEscala(videoView, container, mp.videoWidth, mp.videoHeight)
                }
                videoView.setVideoPath(arquivo.absolutePath)
                videoView.start()
            }
            videoView.visibility = View.VISIBLE
        } else {
            videoView.visibility = View.GONE
            // Stops any video left playing by an earlier item before the image is shown.
            videoView.stopPlayback()
            if (arquivo != null) {
                val bmp = withContext(Dispatchers.IO) { bitmapDoBanner(arquivo) }  // decode off-thread
                if (bmp != null) {
                    imageView.setImageBitmap(bmp)
                    aplicarOrientacaoEEscala(imageView, container, bmp.width, bmp.height)
                }
            }
            imageView.visibility = View.VISIBLE
        }
        // Durations below 1 second are raised to 1, so a duracaoSeg of 0 waits 1000 ms.
        delay(maxOf(1, p.duracaoSeg) * 1000L)
    }
}
