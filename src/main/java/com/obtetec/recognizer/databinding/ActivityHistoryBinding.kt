package com.obtetec.recognizer.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtetec.recognizer.R

/** The views of activity_history. */
class ActivityHistoryBinding private constructor(val root: LinearLayout) {
    val historyMainLay: LinearLayout = root.findViewById(R.id.history_main_lay)
    val optBack: View = root.findViewById(R.id.opt_back)
    val progressBar: ProgressBar = root.findViewById(R.id.progress_bar)
    val recyclerView: RecyclerView = root.findViewById(R.id.recycler_view)
    val historyFindsLay: TextView = root.findViewById(R.id.history_finds_lay)
    val txBeatCount: TextView = root.findViewById(R.id.tx_beat_count)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityHistoryBinding(inflater.inflate(R.layout.activity_history, null, false) as LinearLayout)
    }
}
