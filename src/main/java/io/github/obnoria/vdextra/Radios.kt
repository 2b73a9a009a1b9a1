/*
 * Builds the fixed radios, forming each station URL by inserting a slug into its radio's base
 * stream address. It also maps a URL back to a display label.
 */
package io.github.obnoria.vdextra

/**
 * The known radios and their stations.
 */
object Radios {

    val NIGHTRIDE = Radio(
        "Nightride FM", R.string.music_source_nightride,
        listOf(
            "Nightride" to "nightride",
            "Chillsynth" to "chillsynth",
            "Datawave" to "datawave",
            "Spacesynth" to "spacesynth",
            "Darksynth" to "darksynth",
            "Horrorsynth" to "horrorsynth",
            "EBSM" to "ebsm",
            "Rekt" to "rekt",
            "Rektory" to "rektory",
        ).map { it.first to "https://stream.nightride.fm/${it.second}.mp3" },
    )

    val RAINWAVE = Radio(
        "Rainwave", R.string.music_source_rainwave,
        listOf(
            "Game" to "game",
            "OC ReMix" to "ocremix",
            "Covers" to "covers",
            "Chiptune" to "chiptune",
            "All" to "all",
        ).map { it.first to "https://relay.rainwave.cc/${it.second}.mp3" },
    )

    /**
     * Search order for stationLabel. The first radio that holds the URL wins.
     */
    val ALL = listOf(NIGHTRIDE, RAINWAVE)

    /** Label of the station streaming from [url], or null if none does. */
    fun stationLabel(url: String): String? {
        // A URL that matches no station, such as a local file path, falls through to null.
        for (radio in ALL) {
            val i = radio.indexOf(url)
            if (i >= 0) return radio.label(i)
        }
        return null
    }
}
