package com.obtetec.recognizer.Helpers.ADS.callbacks

/** What the consent flow hands back to the screen that started it. */
interface gdprCallBack {
    /** Consent is settled: the app goes on. */
    fun onActionTaken()

    /** The user chose to subscribe instead of consenting to ads. */
    fun onSubsBtnClicked()
}
