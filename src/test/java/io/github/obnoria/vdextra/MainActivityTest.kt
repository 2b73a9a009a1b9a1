package io.github.obnoria.vdextra

import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun starts() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("Module not active", a.findViewById<TextView>(R.id.home_status_text).text.toString())
    }
}
