package com.nortevel.tvbox

/** Ids de AdSense / AdMob; cada um é null quando não foi enviado */
data class AdsConfig(
    val adsenseClientId: String?,
    val adsenseSlotId: String?,
    val admobAppId: String?,
    val admobAdUnitId: String?,
)
