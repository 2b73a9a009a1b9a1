package io.github.obnoria.vdextra

/** One radio: its stations, each a name and a stream url. */
class Radio(val name: String, val labelRes: Int, val stations: List<Pair<String, String>>) {
    /** Index of [url] among this radio's stations, or -1. */
    fun indexOf(url: String) = stations.indexOfFirst { it.second == url }

    /** How a station reads once it is chosen. */
    fun label(index: Int) = "$name \u00b7 ${stations[index].first}"
}
