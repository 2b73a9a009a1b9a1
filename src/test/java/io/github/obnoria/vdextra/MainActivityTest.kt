/*
 * Exercises MainActivity under Robolectric: the status card, the info rows, page switching, the
 * option rows and their dialogs, and the rules of Languages and DictJson. Every test begins with
 * the Xposed service unbound and a freshly built activity; tests that need writes to the remote
 * preferences bind a service first. Values are checked both on screen and in the two preference
 * stores, the app's local "vdextra" file and the remote group of the same name. Dialog rows are
 * driven by clicking the row, picking a list position in the latest dialog and idling the main
 * looper.
 */
package io.github.obnoria.vdextra

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.materialswitch.MaterialSwitch
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Getters, so each use fetches the preferences afresh after the activity wrote them.
     */
    private val local get() = app.getSharedPreferences("vdextra", 0)
    private val remote get() = XposedService(app).getRemotePreferences("vdextra")
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Unbinds any service a previous test bound, so the activity starts in the not-active
        // state.
        XposedServiceHelper.die()
        launch()
    }

    /**
     * Builds a new activity through create, start and resume; calling it again makes the page read
     * preferences written after the first launch.
     */
    private fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun choose(row: Int, which: Int) {
        click(row)
        // Clicks the list item at position which in the row's dialog; idling the main looper runs
        // the work the click posted.
        dialog().listView.performItemClick(null, which, which.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun statusCardFollowsTheService() {
        assertEquals("Module not active", text(R.id.home_status_text))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.home_status_sub).visibility)
        // Binding and dying update the card in place, with no relaunch.
        XposedServiceHelper.bind(XposedService(app))
        assertEquals("Module active", text(R.id.home_status_text))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.home_status_sub).visibility)
        XposedServiceHelper.die()
        assertEquals("Module not active", text(R.id.home_status_text))
    }

    @Test
    fun infoRows() {
        // The dictionary row reads the saved UI language at launch, hence the relaunch; "de" has
        // six entries, as languageRules also counts.
        local.edit().putString("ui_language", "de").commit()
        launch()
        val system = activity.findViewById<android.view.ViewGroup>(R.id.home_info_system)
        val rows = (0 until system.childCount).map { system.getChildAt(it).findViewById<TextView>(R.id.info_value).text.toString() }
        assertEquals(listOf("1.0.0", "not installed"), rows)
        val dict = activity.findViewById<android.view.ViewGroup>(R.id.home_info_dict).getChildAt(0)
        assertEquals("Deutsch (6 words)", dict.findViewById<TextView>(R.id.info_value).text.toString())
    }

    @Test
    fun bottomNavigationSwitchesPages() {
        click(R.id.nav_options)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.page_options).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.page_home).visibility)
        assertEquals("Options", activity.findViewById<MaterialToolbar>(R.id.toolbar).title)
        click(R.id.nav_home)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.page_home).visibility)
        assertEquals("VD Extra", activity.findViewById<MaterialToolbar>(R.id.toolbar).title)
    }

    @Test
    fun musicSource() {
        XposedServiceHelper.bind(XposedService(app))
        // Position 0 keeps the target's own music and saves "vd" remotely; position 2 opens the
        // document picker.
        choose(R.id.row_music_source, 0)
        assertEquals("vd", remote.getString("music_path", null))
        assertEquals("Virtual Desktop's own", text(R.id.music_source_value))

        choose(R.id.row_music_source, 2)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // A file URI yields a path: the path is saved locally and the file name remotely.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("file:///sdcard/Music/a.mp3")))
        assertEquals("/sdcard/Music/a.mp3", local.getString("music_path", null))
        assertEquals("a.mp3", remote.getString("music_name", null))
        assertEquals("a.mp3", text(R.id.music_source_value))

        choose(R.id.row_music_source, 2)
        val again = shadowOf(activity).nextStartedActivityForResult
        // A content URI with no file path shows a toast and leaves the saved path as it was.
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://nowhere/1")))
        assertEquals(app.getString(R.string.toast_music_no_path), ShadowToast.getTextOfLatestToast())
        assertEquals("/sdcard/Music/a.mp3", local.getString("music_path", null))
    }

    @Test
    fun soundsDialogSavesTheMask() {
        click(R.id.row_sounds)
        val d = dialog()
        for (id in listOf(R.id.snd1, R.id.snd3)) d.findViewById<MaterialSwitch>(id)!!.isChecked = false
        d.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        // Seven switches start on, a mask of 127; turning snd1 and snd3 off clears the bits worth
        // 2 and 8, leaving 117 and five of seven on.
        assertEquals(127 - 2 - 8, local.getInt("quality_mask", -1))
        assertEquals("5/7", text(R.id.sounds_value))
    }

    @Test
    fun settingsFitSwitch() {
        XposedServiceHelper.bind(XposedService(app))
        val sw = activity.findViewById<MaterialSwitch>(R.id.sw_settings_fit)
        assert(sw.isChecked)
        // The switch writes both stores as soon as it flips; it starts checked when nothing is
        // saved.
        sw.isChecked = false
        assertFalse(local.getBoolean("settings_fit", true))
        assertFalse(remote.getBoolean("settings_fit", true))
    }

    @Test
    fun aboutShowsTheVersion() {
        click(R.id.row_about)
        assertEquals("Version 1.0.0", dialog().findViewById<TextView>(R.id.about_version)!!.text.toString())
    }

    @Test
    fun languageDialog() {
        // Position 0 is Off and the sorted codes follow, so position 2 is "fr" in a list of Off,
        // de, fr.
        choose(R.id.row_language, 2)
        assertEquals("fr", local.getString("ui_language", null))
        assertEquals("Français", text(R.id.lang_value))
        choose(R.id.row_language, 0)
        assertEquals("", local.getString("ui_language", null))
        assertEquals("Off (original strings)", text(R.id.lang_value))
    }

    @Test
    fun channelDialog() {
        choose(R.id.row_channel, 1)
        assertEquals("dev", local.getString("update_channel", null))
        assertEquals("Dev", text(R.id.channel_value))
    }

    @Test
    fun languageRules() {
        assertEquals(listOf("de", "fr"), Languages.available(app.assets))
        // The German asset holds six entries; an empty object counts zero, and a JSON array throws
        // because only objects are accepted.
        assertEquals(6, DictJson.count(app.assets.open(Languages.assetPath("de")).readBytes().decodeToString()))
        assertEquals(0, DictJson.count("{}"))
        assertThrows(Exception::class.java) { DictJson.count("[1]") }
        // systemDefault picks the device language only when it is among the codes, so Japanese
        // falls back to Off.
        Locale.setDefault(Locale.GERMANY)
        assertEquals("de", Languages.systemDefault(listOf("de", "fr")))
        Locale.setDefault(Locale.JAPAN)
        assertEquals("", Languages.systemDefault(listOf("de", "fr")))
        assert(Languages.isOff("") && !Languages.isOff("de"))
        assertEquals("Deutsch", Languages.displayName("de"))
    }
}
