package io.github.obnoria.vdextra

/**
 * Virtual Desktop client packages this module targets.
 */
object VdTarget {
    val PACKAGES = arrayOf(
        "VirtualDesktop.Quest",
        "VirtualDesktop.Android",
    )

    /**
     * Exact, case-sensitive match. A null name never matches.
     */
    fun matches(packageName: String?): Boolean = packageName in PACKAGES
}
