/*
 * Decides whether a URL points at an ad-serving host. It parses the host and matches it against a
 * fixed list of domains, either exactly or as a subdomain.
 */
package com.nortevel.tvbox

import android.net.Uri

// Domínios que servem anúncios; pedidos a eles ou a seus subdomínios são bloqueados.
private val DOMINIOS_ANUNCIO = listOf(
    "doubleclick.net", "googlesyndication.com", "googleadservices.com", "googletagservices.com",
    "adservice.google.com", "amazon-adsystem.com", "adnxs.com", "taboola.com", "outbrain.com", "criteo.com",
)

/** True when the URL's host is, or ends with, one of the ad-serving domains. */
fun urlEhAnuncio(url: String): Boolean {
    // A URL with no host, such as a relative path, gives null here and counts as not an ad.
    // Lowercasing makes the match ignore case.
    val host = Uri.parse(url).host?.lowercase() ?: return false
    // The leading dot lets ads.doubleclick.net match but keeps a host like notdoubleclick.net from
    // matching.
    return DOMINIOS_ANUNCIO.any { host == it || host.endsWith(".$it") }
}
