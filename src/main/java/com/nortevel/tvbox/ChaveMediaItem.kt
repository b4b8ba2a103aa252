/*
 * Function object that keys a MediaItemData by its toString text.
 */
package com.nortevel.tvbox

internal object ChaveMediaItem : (MediaItemData) -> CharSequence {
    override fun invoke(item: MediaItemData): CharSequence = item.toString()
}
