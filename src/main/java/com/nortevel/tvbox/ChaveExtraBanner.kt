/*
 * Keys a banner item by its toString text.
 */
package com.nortevel.tvbox

object ChaveExtraBanner : (PropagandaItem) -> CharSequence {
    override fun invoke(p: PropagandaItem) = p.toString()
}
