package com.obtetec.recognizer.activities

import android.os.Bundle
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.obtetec.recognizer.Class.AdapterHistory
import com.obtetec.recognizer.Helpers.DatabaseHelper
import com.obtetec.recognizer.Helpers.Utils.AppConfig
import com.obtetec.recognizer.databinding.ActivityHistoryBinding

/**
 * Lists past recognitions from getH(). The list, the empty-state text and the count are read once
 * in onCreate and are not reloaded while the activity stays open.
 */
class FindedHistory : AppCompatActivity() {
    private var adapterHistory: AdapterHistory? = null
    /**
     * Assigned in onCreate before any read, so the !! below cannot fail.
     */
    private var mDatabaseHelper: DatabaseHelper? = null
    private lateinit var binding: ActivityHistoryBinding


    // on-create
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding must be inflated and set as the content view before any of its views are
        // touched below.
        binding = ActivityHistoryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // draw behind the system bars
        WindowCompat.setDecorFitsSystemWindows(window, false)

        //Set insets on main layout
        AppConfig.insetsViews(binding.historyMainLay, 1, 20, 1, 0)

        // enable edge to edge
        enableEdgeToEdge()


        //back button click
        binding.optBack.setOnClickListener { onBackPressedDispatcher.onBackPressed() }

        // hide main progress bar
        binding.progressBar.visibility = View.GONE

        // instance do database helper
        mDatabaseHelper = DatabaseHelper(applicationContext)

        //init Recycler-View : Old-Finds
        binding.recyclerView.setHasFixedSize(true)
        binding.recyclerView.layoutManager = LinearLayoutManager(applicationContext)
        // With no item animator, rows appear and change without animation.
        binding.recyclerView.itemAnimator = null

        // show or hide Txt : No-history
        binding.historyFindsLay.visibility =
            if (mDatabaseHelper!!.getH().size >= 1) View.GONE
            else View.VISIBLE

        // set max item-cache
        binding.recyclerView.setItemViewCacheSize(20)

        // set History-Adapter
        mDatabaseHelper?.getH()?.let { adapterHistory = AdapterHistory(this@FindedHistory, it) }

        // set adapter in rc-view
        binding.recyclerView.adapter = adapterHistory

        // set beat-count in txt-view
        binding.txBeatCount.text = "${adapterHistory?.itemCount} Songs"
    }



}
