/*
 * Function object that keys a PropagandaItem by its toString text.
 */
package com.nortevel.tvbox

internal object ChavePropagandaItem : (PropagandaItem) -> CharSequence {
    override fun invoke(item: PropagandaItem): CharSequence = item.toString()
}
