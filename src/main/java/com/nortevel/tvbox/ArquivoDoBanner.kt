/*
 * Maps a banner item to its cached local file through cacheManager, possibly null.
 */
package com.nortevel.tvbox

import java.io.File

internal fun MainActivity.arquivoDoBanner(p: PropagandaItem): File? = cacheManager.garantirCache(p.url)
