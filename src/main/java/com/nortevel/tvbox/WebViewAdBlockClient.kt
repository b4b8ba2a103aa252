/*
 * Intercepts WebView requests, answers those flagged as ads with an empty plain-text response, and
 * leaves all other requests to default handling.
 */
package com.nortevel.tvbox

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayInputStream

internal class WebViewAdBlockClient : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        return if (urlEhAnuncio(request.url.toString())) {
            // The empty body lets the page carry on without loading that resource.
            WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
        } else {
            super.shouldInterceptRequest(view, request)
        }
    }
}
