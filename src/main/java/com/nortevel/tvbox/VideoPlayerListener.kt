/*
 * Maps player events to deferreds: the first rendered frame or an error marks the video ready, and
 * the end of playback signals completion when the original duration is used.
 */
package com.nortevel.tvbox

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import kotlinx.coroutines.CompletableDeferred

class VideoPlayerListener(
    private val prontoDeferred: CompletableDeferred<Unit>,
    private val duracaoOriginal: Boolean,
    private val deferred: CompletableDeferred<Unit>?
) : Player.Listener {
    override fun onRenderedFirstFrame() {
        prontoDeferred.complete(Unit)
    }
    override fun onPlayerError(error: PlaybackException) {
        // An error also completes readiness, so code waiting on it is not left suspended.
        prontoDeferred.complete(Unit)
    }
    override fun onPlaybackStateChanged(state: Int) {
        if (duracaoOriginal && state == Player.STATE_ENDED) deferred?.complete(Unit)
    }
}
