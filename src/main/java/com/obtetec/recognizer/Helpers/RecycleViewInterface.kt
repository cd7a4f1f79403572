package com.obtetec.recognizer.Helpers

/** A RecyclerView row was chosen. */
interface RecycleViewInterface {
    fun onItemClick(pos: Int)
}
