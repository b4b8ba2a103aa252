/*
 * Orders media items by duracaoSeg, longest first, by swapping the operands.
 */
package com.nortevel.tvbox

class DuracaoSegDecrescente : Comparator<MediaItemData> {
    override fun compare(a: MediaItemData, b: MediaItemData) = b.duracaoSeg.compareTo(a.duracaoSeg)
}
