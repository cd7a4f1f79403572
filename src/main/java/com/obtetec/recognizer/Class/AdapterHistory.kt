package com.obtetec.recognizer.Class

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtetec.recognizer.Constructors.Song
import com.obtetec.recognizer.R

/** Past finds: title, artist and the date of the find. */
class AdapterHistory(private val context: Context, private val finds: List<Song>) :
    RecyclerView.Adapter<AdapterHistory.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val songName: TextView = view.findViewById(R.id.songName)
        val artistNames: TextView = view.findViewById(R.id.artistNames)
        val findDate: TextView = view.findViewById(R.id.findDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_history, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val find = finds[position]
        holder.songName.text = find.songName
        holder.artistNames.text = find.artistNames
        holder.findDate.text = find.trackTime
    }

    override fun getItemCount() = finds.size
}
