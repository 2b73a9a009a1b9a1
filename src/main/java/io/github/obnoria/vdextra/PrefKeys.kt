/*
 * Constant names for one shared-preferences file and its keys. MUSIC_VD and MUSIC_PLAZA are values
 * rather than key names, and the latter is the default music source.
 */
package io.github.obnoria.vdextra

/**
 * Name of the shared preferences file and the keys stored in it.
 */
object PrefKeys {
    const val NAME = "vdextra"

    const val FORCE_LAN = "force_lan"
    const val QUALITY_MASK = "quality_mask"
    const val DISABLE_QUALITY_SOUND = "disable_quality_sound"
    const val BITRATE_EXTEND = "bitrate_extend"
    const val BITRATE_UNLOCK = "bitrate_unlock"
    const val BITRATE_SCALE = "bitrate_scale"
    const val UI_LANGUAGE = "ui_language"
    const val UPDATE_CHANNEL = "update_channel"
    const val LAST_UPDATE_CHECK = "last_update_check"
    const val MUSIC_PATH = "music_path"
    const val MUSIC_NAME = "music_name"
    const val MUSIC_VOLUME = "music_volume"
    const val MUSIC_VD = "vd"
    const val MUSIC_PLAZA = "https://radio.plaza.one/mp3"

    // Default music source.
    const val MUSIC_DEFAULT = MUSIC_PLAZA
    const val SETTINGS_FIT = "settings_fit"
    const val SETTINGS_FIT_PAD = "settings_fit_pad"
}
