/*
 * Keeps the cache in step with a playlist: it caches each non-"url" item's url, then passes that
 * same set to limparNaoUsados.
 */
package com.nortevel.tvbox

internal fun MainActivity.sincronizarCacheItens(playlist: PlaylistData) {
    // The set drops duplicate URLs, so each one is cached once.
    val urls = playlist.itens
        .filter { it.tipo != "url" }
        .map { it.url }
        .toSet()
    urls.forEach { cacheManager.garantirCache(it) }
    cacheManager.limparNaoUsados(urls)
}
