package io.github.obnoria.vdextra

import android.content.res.AssetManager
import java.util.Locale

/**
 * Dictionary languages: one bundled asset per language code, assets/dict/<code>.json. The code ""
 * stands for no translation (the target's original strings).
 */
object Languages {
    private const val DIR = "dict"
    private const val EXT = ".json"
    const val OFF = ""

    /** Codes of the bundled dictionaries, sorted. */
    fun available(assets: AssetManager): List<String> =
        (assets.list(DIR) ?: emptyArray()).filter { it.endsWith(EXT) }.map { it.removeSuffix(EXT) }.sorted()

    fun assetPath(code: String): String = "$DIR/$code$EXT"

    fun isOff(code: String): Boolean = code == OFF

    /** The device language when a dictionary for it is bundled, else [OFF]. */
    fun systemDefault(codes: List<String>): String =
        Locale.getDefault().language.takeIf { it in codes } ?: OFF

    /** The language's own name, such as "Deutsch" for "de". */
    fun displayName(code: String): String {
        val locale = Locale.forLanguageTag(code)
        return locale.getDisplayName(locale).replaceFirstChar { it.titlecase(locale) }
    }
}
