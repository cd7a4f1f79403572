package com.obtetec.recognizer.Class

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtetec.recognizer.Constructors.Song
import com.obtetec.recognizer.R

/** An artist's top tracks: name and artists of each. */
class AdapterSong(private val context: Context, private val songs: List<Song>) :
    RecyclerView.Adapter<AdapterSong.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val songName: TextView = view.findViewById(R.id.songName)
        val artistNames: TextView = view.findViewById(R.id.artistNames)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_song, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.songName.text = songs[position].songName
        holder.artistNames.text = songs[position].artistNames
    }

    override fun getItemCount() = songs.size
}
