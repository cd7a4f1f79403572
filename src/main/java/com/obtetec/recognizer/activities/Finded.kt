package com.obtetec.recognizer.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obtetec.recognizer.Fragments.FragmentArtist
import com.obtetec.recognizer.R

/** A recognised song: its title and artist, and the artist tab fed with the intent's extras. */
class Finded : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_finded)
        findViewById<TextView>(R.id.songTitle).text = intent.getStringExtra("TITLE")
        findViewById<TextView>(R.id.songArtist).text = intent.getStringExtra("ARTIST")
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.artistContainer, FragmentArtist().apply { arguments = intent.extras })
                .commit()
        }
    }
}
