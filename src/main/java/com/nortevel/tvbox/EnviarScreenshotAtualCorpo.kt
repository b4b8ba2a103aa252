/*
 * Passes a screenshot bitmap, with the server and token, to the playlist client.
 */
package com.nortevel.tvbox

import android.graphics.Bitmap

suspend fun MainActivity.enviarScreenshotAtualCorpo(servidor: String, token: String, bitmap: Bitmap) {
    playlistClient.enviarScreenshot(servidor, token, bitmap)
}
