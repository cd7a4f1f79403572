// Stand-in for Google Mobile Ads' initialization callback types: only the members the app calls.
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
