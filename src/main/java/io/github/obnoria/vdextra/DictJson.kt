package io.github.obnoria.vdextra

import org.json.JSONObject

/** A dictionary: a flat JSON object from original string to translation. */
object DictJson {
    /** Number of entries. Throws on text that is no JSON object. */
    fun count(json: String): Int = JSONObject(json).length()
}
