/*
 * Looks up the cached file for an image URL through cacheManager.garantirCache; the result may be
 * null.
 */
package com.nortevel.tvbox

import java.io.File

internal fun MainActivity.arquivoImagem(urlImagem: String): File? {
    return cacheManager.garantirCache(urlImagem)
}
