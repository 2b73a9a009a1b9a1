/*
 * Starts the app under Robolectric (the host): mvn -B test -Dtest=AppStart
 * Prints the texts on each page and saves target/home.png and target/options.png, then taps the
 * update row (the release server that -Dvdextra.releases names).
 */
package io.github.obnoria.vdextra

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * NATIVE graphics mode lets draw() render real pixels, so the saved PNGs show the pages.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        // setup() drives the activity through create, start and resume, so its views exist before
        // the clicks.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for ((page, nav) in listOf("home" to R.id.nav_home, "options" to R.id.nav_options)) {
            activity.findViewById<View>(nav).performClick()
            val root = activity.window.decorView
            // Measures and lays out the decor view at its current size after each page switch, so
            // the text dump and the drawing both see the newly shown page.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, root.width, root.height)
            println("== $page")
            texts(root)
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File("target/$page.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The update check answers off the main thread: the two-second sleep gives it time, and
        // idling the main looper then runs the UI update it posted.
        activity.findViewById<View>(R.id.row_update).performClick()
        Thread.sleep(2000)
        shadowOf(Looper.getMainLooper()).idle()
        println("update row after a tap: " + activity.findViewById<TextView>(R.id.update_value).text)
    }

    /**
     * Prints the text of each visible TextView, depth first; a view that is not VISIBLE is skipped
     * with its whole subtree.
     */
    private fun texts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i))
    }
}
