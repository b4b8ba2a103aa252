/*
 * Orders media items by duracaoSeg, shortest first.
 */
package com.nortevel.tvbox

class DuracaoSegCrescente : Comparator<MediaItemData> {
    override fun compare(a: MediaItemData, b: MediaItemData) = a.duracaoSeg.compareTo(b.duracaoSeg)
}
