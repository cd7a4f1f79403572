package com.obtetec.recognizer.Helpers

/**
 * The interstitial countdown: totalCount falls by one on each ad-eligible action, and an ad may
 * show when it is back at 4, which happens once it reaches interstitialCounClickLimits.
 */
object RemoteConstants {
    var totalCount = 4
    var interstitialCounClickLimits = 2
}
