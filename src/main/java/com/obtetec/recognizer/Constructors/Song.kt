package com.obtetec.recognizer.Constructors

data class Song(
    val image: String,
    val url: String,
    val songName: String,
    val artistNames: String,
    val trackTime: String,
    val isPlaying: Boolean
)
