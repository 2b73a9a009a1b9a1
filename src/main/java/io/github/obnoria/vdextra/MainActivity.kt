/*
 * Runs the module's settings screen: a home page with the Xposed service status and version rows,
 * and an options page whose rows open dialogs that write preferences. Every setting goes through
 * save, which writes the local SharedPreferences and, while a service is bound, copies the same
 * key into that service's remote preferences. The companion holds the bound service and the
 * resumed activity, so service bind and death callbacks redraw whichever screen is visible through
 * refresh. The update row works in two taps: the first looks up a newer release on a worker thread
 * and queues it, and the next downloads and installs it while a broadcast receiver waits for that
 * install session's result.
 */
package io.github.obnoria.vdextra

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.color.MaterialColors
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.materialswitch.MaterialSwitch
import io.github.libxposed.service.XposedService
import io.github.libxposed.service.XposedServiceHelper
import java.io.File

class MainActivity : AppCompatActivity() {

    /**
     * Companion state is shared by every instance of the activity, so the listener and the last
     * bound service outlive recreation such as rotation.
     */
    private companion object {
        // Every sound cue enabled (one bit per cue).
        const val ALL_CUES = 127
        /**
         * Must agree with ALL_CUES, which has the low seven bits set (1+2+…+64 = 127), and with
         * the seven switch ids in showSoundDialog; cueSummary ignores mask bits at index 7 and
         * above.
         */
        const val CUE_COUNT = 7

        @Volatile
        private var service: XposedService? = null

        /**
         * Keeps ensureServiceRegistered from handing the listener to XposedServiceHelper again on
         * every onCreate and onResume.
         */
        private var registered = false

        private fun ensureServiceRegistered() {
            if (registered) return
            // Set before the call and reset in the catch, so a failed registration is tried again
            // on the next onCreate or onResume.
            registered = true
            try {
                XposedServiceHelper.registerListener(listener)
            } catch (_: Throwable) {
                // Let the next attempt retry.
                registered = false
            }
        }

        /**
         * A single listener instance, so every registration hands over the same object and both
         * callbacks update the one shared service field.
         */
        private val listener = object : XposedServiceHelper.OnServiceListener {
            override fun onServiceBind(svc: XposedService) {
                service = svc
                notifyServiceChanged()
            }

            override fun onServiceDied(svc: XposedService) {
                service = null
                notifyServiceChanged()
            }
        }

        // UI calls back into the foreground instance
        private var foreground: MainActivity? = null

        /**
         * Dropped when no instance is resumed; onResume calls refresh anyway, so a change made
         * while paused shows once the screen comes back.
         */
        private fun notifyServiceChanged() {
            val ui = foreground ?: return
            ui.runOnUiThread { ui.refresh() }
        }
    }

    /**
     * These lateinit views are assigned in onCreate right after setContentView, and every method
     * that touches them runs after that point.
     */
    private lateinit var toolbar: MaterialToolbar
    private lateinit var pageHome: View
    private lateinit var pageOptions: View

    private lateinit var homeStatus: MaterialCardView
    private lateinit var homeStatusIcon: ImageView
    private lateinit var homeStatusText: TextView
    private lateinit var homeStatusSub: TextView
    private lateinit var homeInfoSystem: LinearLayout
    private lateinit var homeInfoDict: LinearLayout
    private lateinit var langValue: TextView

    private lateinit var musicSourceValue: TextView
    private lateinit var aboutValue: TextView
    private lateinit var soundsValue: TextView
    private lateinit var swFit: MaterialSwitch
    private lateinit var channelValue: TextView
    private lateinit var updateValue: TextView
    /**
     * True only while refresh pushes stored values into widgets, so save ignores listener calls
     * caused by that, such as setting swFit.isChecked, instead of writing the same values back.
     */
    private var binding = false

    // One release lookup / install at a time; the queued release from a check
    // is the one the next tap installs.
    private var updateBusy = false
    /**
     * When non-null, the next tap on the update row installs this release instead of checking
     * again. It is cleared after a successful install, a failed check or a channel change.
     */
    private var pendingUpdate: Updates.Release? = null
    /**
     * -1 means no session. The install callback sets it from the worker thread, and the receiver
     * ignores broadcasts for any other session id.
     */
    private var installSessionId = -1
    /**
     * Makes register and unregister idempotent, so startInstall, the receiver, the error paths and
     * onDestroy can each call them without tracking who got there first.
     */
    private var installReceiverRegistered = false

    private val installReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val session = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
            // Only react to the session this activity started.
            if (installSessionId < 0 || session != installSessionId) return
            when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1)) {
                // The installer needs the user to confirm, so the system confirmation screen is
                // launched. If that fails, updateBusy stays set and the receiver stays registered,
                // waiting for a final status for this session.
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    if (confirm != null) {
                        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        try {
                            startActivity(confirm)
                        } catch (_: Throwable) {
                        }
                    }
                }
                // On success the queued release is dropped, so the row goes back to showing the
                // installed version on the refresh below.
                PackageInstaller.STATUS_SUCCESS -> {
                    pendingUpdate = null
                    updateBusy = false
                    installSessionId = -1
                    unregisterInstallReceiver()
                    Toast.makeText(this@MainActivity, R.string.update_restart_hint, Toast.LENGTH_LONG).show()
                    refresh()
                }
                else -> {
                    updateBusy = false
                    installSessionId = -1
                    unregisterInstallReceiver()
                    val detail = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                        ?: status.toString()
                    updateValue.text = getString(R.string.update_failed_format, detail)
                }
            }
        }
    }

    /**
     * Assigned in onCreate because an activity result launcher has to be registered before the
     * activity is started.
     */
    private lateinit var pickMusic: ActivityResultLauncher<Array<String>>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Views are bound first, then click listeners, the document picker and service
        // registration, and finally the first refresh, which needs all of the views.
        setContentView(R.layout.activity_main)

        toolbar = findViewById(R.id.toolbar)
        pageHome = findViewById(R.id.page_home)
        pageOptions = findViewById(R.id.page_options)

        homeStatus = findViewById(R.id.home_status)
        homeStatusIcon = findViewById(R.id.home_status_icon)
        homeStatusText = findViewById(R.id.home_status_text)
        homeStatusSub = findViewById(R.id.home_status_sub)
        homeInfoSystem = findViewById(R.id.home_info_system)
        homeInfoDict = findViewById(R.id.home_info_dict)
        langValue = findViewById(R.id.lang_value)
        channelValue = findViewById(R.id.channel_value)
        updateValue = findViewById(R.id.update_value)
        musicSourceValue = findViewById(R.id.music_source_value)
        soundsValue = findViewById(R.id.sounds_value)
        aboutValue = findViewById(R.id.about_value)
        swFit = findViewById(R.id.sw_settings_fit)

        val nav = findViewById<BottomNavigationView>(R.id.bottom_nav)
        nav.setOnItemSelectedListener { item ->
            showPage(if (item.itemId == R.id.nav_options) 1 else 0)
            true
        }

        findViewById<View>(R.id.row_music_source).setOnClickListener { showMusicSourceDialog() }
        findViewById<View>(R.id.row_sounds).setOnClickListener { showSoundDialog() }
        // Fires for user toggles and for refresh setting isChecked. The binding flag makes save
        // skip the second case.
        swFit.setOnCheckedChangeListener { _, isChecked ->
            save(PrefKeys.SETTINGS_FIT, isChecked)
        }
        findViewById<View>(R.id.row_about).setOnClickListener { showAboutDialog() }
        findViewById<View>(R.id.row_language).setOnClickListener { showLanguageDialog() }
        findViewById<View>(R.id.row_channel).setOnClickListener { showChannelDialog() }
        findViewById<View>(R.id.row_update).setOnClickListener { onUpdateRowClicked() }

        pickMusic = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            onMusicPicked(uri)
        }

        // Begin waiting for the service on first run too (safe when absent):
        // onServiceBind updates the status card live.
        ensureServiceRegistered()

        askForNotificationsIfNeeded()
        showPage(0)
        refresh()
    }

    // On Android 13+ notifications need POST_NOTIFICATIONS.
    // Best-effort: a failed dialog changes nothing.
    private fun askForNotificationsIfNeeded() {
        if (Build.VERSION.SDK_INT < 33) return
        if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            == android.content.pm.PackageManager.PERMISSION_GRANTED
        ) return
        try {
            requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1)
        } catch (_: Throwable) {
        }
    }

    override fun onResume() {
        super.onResume()
        // Set before refresh so any bind or death callback from here on redraws this instance.
        foreground = this
        if (service == null) {
            // Not bound: ask for a fresh bind.
            try {
                XposedServiceHelper.registerListener(listener)
            } catch (_: Throwable) {
            }
        }
        ensureServiceRegistered()
        refresh()
    }

    override fun onPause() {
        // Cleared only if the stored instance is this one, so a paused instance cannot unset an
        // instance that is already resumed.
        if (foreground === this) foreground = null
        super.onPause()
    }

    override fun onDestroy() {
        // The receiver is registered on the application context, so without this it would stay
        // registered, holding this activity, after the activity is destroyed.
        unregisterInstallReceiver()
        super.onDestroy()
    }

    private fun registerInstallReceiver() {
        if (installReceiverRegistered) return
        // Matches only Updates.INSTALL_ACTION. Which session a broadcast belongs to is checked in
        // onReceive.
        val filter = IntentFilter(Updates.INSTALL_ACTION)
        if (Build.VERSION.SDK_INT >= 33) {
            // Not exported: other apps cannot send to it.
            applicationContext.registerReceiver(installReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            applicationContext.registerReceiver(installReceiver, filter)
        }
        // Set only after registerReceiver returns, so a throwing registration leaves the flag
        // false.
        installReceiverRegistered = true
    }

    private fun unregisterInstallReceiver() {
        if (!installReceiverRegistered) return
        // Cleared before unregistering, so an unregister that fails is not tried again.
        installReceiverRegistered = false
        try {
            applicationContext.unregisterReceiver(installReceiver)
        } catch (_: Throwable) {
            // Not registered (failed registration): nothing to undo.
        }
    }

    /**
     * Callers pass 0 for home and 1 for options. Only the home page is refreshed on switch,
     * because it carries the status card.
     */
    private fun showPage(page: Int) {
        pageHome.visibility = if (page == 0) View.VISIBLE else View.GONE
        pageOptions.visibility = if (page == 1) View.VISIBLE else View.GONE
        toolbar.setTitle(if (page == 0) R.string.app_name else R.string.nav_options)
        if (page == 0) refresh()
    }

    /**
     * Rebuilds every label from the current service field and preferences. It runs from onCreate,
     * onResume, showPage, service callbacks and after each setting change.
     */
    private fun refresh() {
        val connected = service != null

        // MaterialColors.getColor returns the given fallback color when the theme does not define
        // the attribute.
        val cardBg = MaterialColors.getColor(
            this,
            if (connected) com.google.android.material.R.attr.colorPrimaryContainer
            else com.google.android.material.R.attr.colorErrorContainer,
            Color.parseColor(if (connected) "#EADDFF" else "#F9DEDC")
        )
        val onCardBg = MaterialColors.getColor(
            this,
            if (connected) com.google.android.material.R.attr.colorOnPrimaryContainer
            else com.google.android.material.R.attr.colorOnErrorContainer,
            Color.parseColor(if (connected) "#21005D" else "#410E0B")
        )

        homeStatus.setCardBackgroundColor(cardBg)
        homeStatusIcon.setImageResource(
            if (connected) R.drawable.ic_check_circle else R.drawable.ic_warning
        )
        homeStatusIcon.setColorFilter(onCardBg)
        homeStatusText.setText(if (connected) R.string.status_active else R.string.status_inactive)
        homeStatusText.setTextColor(onCardBg)
        homeStatusSub.setTextColor(onCardBg)
        // The hint line is hidden while connected and shown with setup help otherwise.
        homeStatusSub.text = if (connected) "" else getString(R.string.status_inactive_hint)
        homeStatusSub.visibility = if (connected) View.GONE else View.VISIBLE

        val sp = prefs()

        // Rows are cleared before they are added, so repeated refreshes do not stack duplicate
        // info rows.
        homeInfoSystem.removeAllViews()
        addInfo(homeInfoSystem, R.drawable.ic_module, getString(R.string.info_module_version), version(packageName))
        addInfo(homeInfoSystem, R.drawable.ic_app, getString(R.string.info_vd_version), vdVersion())

        // App language and the dictionary it uses
        val appLanguage = currentLanguage()
        langValue.text = languageLabel(appLanguage)
        channelValue.text = channelLabel(currentChannel())
        // Resets the text only when idle with nothing queued, so refresh leaves "checking",
        // "downloading" and "update available" messages in place.
        if (!updateBusy && pendingUpdate == null) {
            updateValue.text = getString(R.string.update_current_format, version(packageName))
        }
        homeInfoDict.removeAllViews()
        addInfo(homeInfoDict, R.drawable.ic_dict, getString(R.string.dict_language_title),
            languageSummary(appLanguage))

        binding = true
        musicSourceValue.text = musicSourceLabel(sp)
        aboutValue.text = getString(R.string.about_version_format, version(packageName))
        // An unset mask means all cues are on, which shows as "7/7".
        soundsValue.text = cueSummary(sp.getInt(PrefKeys.QUALITY_MASK, ALL_CUES))
        swFit.isChecked = sp.getBoolean(PrefKeys.SETTINGS_FIT, true)
        binding = false
    }

    /**
     * Inflated with attachToRoot false and then added, so the row gets layout params from box and
     * is added exactly once.
     */
    private fun addInfo(box: LinearLayout, iconRes: Int, label: String, value: String) {
        val row = LayoutInflater.from(this).inflate(R.layout.item_info, box, false)
        val icon = row.findViewById<ImageView>(R.id.info_icon)
        icon.setImageResource(iconRes)
        icon.setColorFilter(
            MaterialColors.getColor(
                this,
                com.google.android.material.R.attr.colorPrimary,
                Color.parseColor("#6750A4")
            )
        )
        row.findViewById<TextView>(R.id.info_label).text = label
        row.findViewById<TextView>(R.id.info_value).text = value
        box.addView(row)
    }

    private fun prefs(): SharedPreferences =
        getSharedPreferences(PrefKeys.NAME, MODE_PRIVATE)

    /**
     * Skipped while refresh is binding. The local write uses apply, which is asynchronous, and the
     * remote write uses commit. Remote errors are swallowed, and with no bound service only the
     * local copy changes.
     */
    private fun save(key: String, v: Any?) {
        if (binding) return
        put(prefs().edit(), key, v).apply()
        val svc = service ?: return
        try {
            val remote = svc.getRemotePreferences(PrefKeys.NAME)
            put(remote.edit(), key, v).commit()
        } catch (_: Throwable) {
        }
    }

    /**
     * A null value removes the key. Any type not listed is stored as its toString, so a String
     * passes through unchanged.
     */
    private fun put(e: SharedPreferences.Editor, key: String, v: Any?): SharedPreferences.Editor = when (v) {
        null -> e.remove(key)
        is Boolean -> e.putBoolean(key, v)
        is Int -> e.putInt(key, v)
        is Float -> e.putFloat(key, v)
        is Long -> e.putLong(key, v)
        else -> e.putString(key, v.toString())
    }

    private fun cueSummary(mask: Int): String {
        // Counts set bits among the low CUE_COUNT positions. For example mask 5 (bits 0 and 2)
        // gives "2/7".
        val on = (0 until CUE_COUNT).count { (mask and (1 shl it)) != 0 }
        return "$on/$CUE_COUNT"
    }

    private fun showSoundDialog() {
        val content = LayoutInflater.from(this).inflate(R.layout.dialog_sounds, null)
        val ids = intArrayOf(
            R.id.snd0, R.id.snd1, R.id.snd2, R.id.snd3, R.id.snd4, R.id.snd5, R.id.snd6
        )
        // Switch i shows bit i of the stored mask, so the order of ids fixes which cue each bit
        // controls.
        val mask = prefs().getInt(PrefKeys.QUALITY_MASK, ALL_CUES)
        val switches = ids.mapIndexed { i, id ->
            content.findViewById<MaterialSwitch>(id).apply {
                isChecked = (mask and (1 shl i)) != 0
            }
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.dialog_sounds_title)
            .setView(content)
            .setPositiveButton(R.string.action_done, null)
            .setOnDismissListener {
                // Rebuilt from zero on any dismissal (Done, back or tapping outside), so there is
                // no cancel, and only the seven switch bits survive. For example, switches 0, 1
                // and 6 on give 1+2+64 = 67.
                var newMask = 0
                switches.forEachIndexed { i, sw ->
                    if (sw.isChecked) newMask = newMask or (1 shl i)
                }
                save(PrefKeys.QUALITY_MASK, newMask)
                refresh()
            }
            .show()
    }

    /**
     * An uninstalled package or a null versionName shows as a dash.
     */
    private fun version(pkg: String): String = try {
        packageManager.getPackageInfo(pkg, 0).versionName ?: "—"
    } catch (_: Throwable) {
        "—"
    }

    /**
     * The first installed package in VdTarget.PACKAGES order decides the result. An installed
     * package with a null versionName returns a dash without trying later packages.
     */
    private fun vdVersion(): String {
        for (pkg in VdTarget.PACKAGES) {
            try {
                return packageManager.getPackageInfo(pkg, 0).versionName ?: "—"
            } catch (_: Throwable) {
            }
        }
        return getString(R.string.version_not_installed)
    }

    /**
     * Any stored path other than the two built-in sources counts as a custom file. It shows the
     * saved file name, or a generic label when no name is saved.
     */
    private fun musicSourceLabel(sp: SharedPreferences): String {
        val path = sp.getString(PrefKeys.MUSIC_PATH, PrefKeys.MUSIC_DEFAULT)
        return when (path) {
            PrefKeys.MUSIC_VD -> getString(R.string.music_source_vd)
            PrefKeys.MUSIC_PLAZA -> getString(R.string.music_source_plaza)
            else -> sp.getString(PrefKeys.MUSIC_NAME, null) ?: getString(R.string.music_source_custom)
        }
    }

    private fun showMusicSourceDialog() {
        val labels = arrayOf<CharSequence>(
            getString(R.string.music_source_vd),
            getString(R.string.music_source_plaza),
            getString(R.string.music_source_pick)
        )
        val paths = arrayOf(PrefKeys.MUSIC_VD, PrefKeys.MUSIC_PLAZA)
        val current = prefs().getString(PrefKeys.MUSIC_PATH, PrefKeys.MUSIC_DEFAULT)
        // Anything other than the two built-in paths preselects the last entry, the file picker.
        val checked = when (current) {
            PrefKeys.MUSIC_VD -> 0
            PrefKeys.MUSIC_PLAZA -> 1
            else -> 2
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.dialog_music_source_title)
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                dialog.dismiss()
                // The picker is the one entry past the end of paths, so labels must list the paths
                // in the same order, followed by that entry.
                if (which == paths.size) {
                    try {
                        // launch throws when no app can handle an open-document request, which is
                        // reported with a toast.
                        pickMusic.launch(arrayOf("audio/*"))
                    } catch (_: Throwable) {
                        Toast.makeText(
                            this,
                            R.string.toast_music_no_picker,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    save(PrefKeys.MUSIC_PATH, paths[which])
                    // Clears a previously picked file name so the label does not show a stale
                    // name.
                    save(PrefKeys.MUSIC_NAME, null)
                    refresh()
                    Toast.makeText(this, getString(R.string.toast_music_format, labels[which].toString()), Toast.LENGTH_LONG).show()
                }
            }
            .show()
    }

    private fun showAboutDialog() {
        val content = LayoutInflater.from(this).inflate(R.layout.dialog_about, null)
        val versionTv = content.findViewById<TextView>(R.id.about_version)
        versionTv.text = getString(R.string.about_version_format, version(packageName))
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.about_title)
            .setView(content)
            .setPositiveButton(R.string.action_done, null)
            .show()
    }

    private fun onMusicPicked(uri: Uri?) {
        // A null uri means the user backed out of the picker, so nothing changes.
        uri ?: return
        // A filesystem path is stored, not the uri. If no path can be resolved, the previous
        // setting stays.
        val path = pathOf(uri) ?: run {
            Toast.makeText(this, R.string.toast_music_no_path, Toast.LENGTH_LONG).show()
            return
        }
        val name = File(path).name
        save(PrefKeys.MUSIC_PATH, path)
        save(PrefKeys.MUSIC_NAME, name)
        refresh()
        Toast.makeText(this, getString(R.string.toast_music_format, name), Toast.LENGTH_LONG).show()
    }

    /**
     * Tried in order: a file uri's path, an external-storage document id "volume:relative", a
     * media document id "type:id" looked up by _id in the audio table, then the DATA column of any
     * content uri. For example "primary:Music/a.mp3" becomes <external storage dir>/Music/a.mp3,
     * and "card1:x.mp3" becomes /storage/card1/x.mp3.
     */
    private fun pathOf(uri: Uri): String? {
        return try {
            if ("file" == uri.scheme) return uri.path
            if (DocumentsContract.isDocumentUri(this, uri)) {
                val docId = DocumentsContract.getDocumentId(uri)
                // limit = 2 keeps any further colons inside the relative path in parts[1].
                val parts = docId.split(":", limit = 2)
                if ("com.android.externalstorage.documents" == uri.authority && parts.size == 2) {
                    if (parts[0].equals("primary", ignoreCase = true)) {
                        return File(
                            Environment.getExternalStorageDirectory(),
                            parts[1]
                        ).absolutePath
                    }
                    return "/storage/${parts[0]}/${parts[1]}"
                }
                if ("com.android.providers.media.documents" == uri.authority && parts.size == 2) {
                    return queryPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, parts[1])
                }
            }
            // Document uris from other authorities are content uris too, so they reach this
            // fallback query.
            if ("content" == uri.scheme) return queryPath(uri, null)
            null
        } catch (_: Throwable) {
            null
        }
    }

    private fun queryPath(base: Uri, docId: String?): String? {
        // With no id the query has no selection and reads the first row of the uri itself.
        val selection = if (docId == null) null else "_id=?"
        val args = if (docId == null) null else arrayOf(docId)
        return try {
            // Returns null when there is no row, the DATA value is null or the query throws.
            contentResolver.query(base, arrayOf(MediaStore.MediaColumns.DATA), selection, args, null)
                ?.use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }
        } catch (_: Throwable) {
            null
        }
    }

    // ---- Resource app language ----

    private fun showLanguageDialog() {
        val all = Languages.available(assets)
        // "" = no translation (original strings).
        val codes = mutableListOf(Languages.OFF)
        codes += all
        val current = currentLanguage()
        val labels = codes.map { languageSummary(it) }.toTypedArray<CharSequence>()
        // Index 0 is the no-translation entry. A saved code that is not among the bundled
        // languages matches no entry and preselects index 0.
        val checked = codes.indexOf(current).coerceAtLeast(0)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.dialog_language_title)
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                val lang = codes[which]
                // The chosen code is saved as is, including the no-translation value, which
                // currentLanguage then reads back instead of the system default.
                save(PrefKeys.UI_LANGUAGE, lang)
                dialog.dismiss()
                refresh()
                Toast.makeText(
                    this,
                    getString(R.string.toast_language_format, languageLabel(lang)),
                    Toast.LENGTH_LONG
                ).show()
            }
            .show()
    }

    // ---- Module auto-update (release channels) ----

    private fun currentChannel(): String =
        Updates.channelOf(prefs().getString(PrefKeys.UPDATE_CHANNEL, Updates.STABLE))

    /**
     * Any channel other than DEV is labelled stable.
     */
    private fun channelLabel(channel: String?): String =
        getString(
            if (channel == Updates.DEV) R.string.update_channel_dev
            else R.string.update_channel_stable
        )

    private fun showChannelDialog() {
        val channels = arrayOf(Updates.STABLE, Updates.DEV)
        val labels = channels.map { channelLabel(it) }.toTypedArray<CharSequence>()
        // Matches the order of channels above: 0 for stable, 1 for dev.
        val checked = if (currentChannel() == Updates.DEV) 1 else 0
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.dialog_channel_title)
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                save(PrefKeys.UPDATE_CHANNEL, channels[which])
                // A queued release belonged to the old channel.
                pendingUpdate = null
                // refresh redraws the channel label and, with the queue now empty, resets the
                // update text to the current version.
                dialog.dismiss()
                refresh()
            }
            .show()
    }

    /**
     * Taps are ignored while a check or install is running.
     */
    private fun onUpdateRowClicked() {
        if (updateBusy) return
        val pending = pendingUpdate
        if (pending != null) startInstall(pending) else checkForUpdate()
    }

    /**
     * The channel and installed version are read on the UI thread before the worker starts. Only a
     * release that compares newer than the installed version is queued, and a null from
     * Updates.latest means none. All UI updates go back through runOnUiThread.
     */
    private fun checkForUpdate() {
        updateBusy = true
        updateValue.setText(R.string.update_checking)
        val channel = currentChannel()
        val current = version(packageName)
        Thread {
            val found = try {
                Updates.latest(channel)?.takeIf {
                    Updates.compareVersions(it.version, current) > 0
                }
            } catch (e: Throwable) {
                runOnUiThread {
                    updateBusy = false
                    pendingUpdate = null
                    updateValue.text = getString(R.string.update_failed_format, reason(e))
                }
                // Returns from the thread lambda so the success post below does not also run.
                return@Thread
            }
            runOnUiThread {
                updateBusy = false
                pendingUpdate = found
                updateValue.text = if (found != null) {
                    getString(R.string.update_available_format, found.version)
                } else {
                    getString(R.string.update_up_to_date)
                }
            }
        }.start()
    }

    /**
     * Without install permission it opens the unknown-sources settings page and returns without
     * marking busy. The release stays queued, so the next tap tries again.
     */
    private fun startInstall(release: Updates.Release) {
        if (!Updates.canInstall(this)) {
            Toast.makeText(this, R.string.update_needs_permission, Toast.LENGTH_LONG).show()
            try {
                startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Updates.settingsUriFor(this)
                    )
                )
            } catch (_: Throwable) {
            }
            return
        }
        updateBusy = true
        // Registered before the session exists, so a status that arrives right after the session
        // is created is not lost.
        registerInstallReceiver()
        updateValue.setText(R.string.update_downloading)
        Thread {
            try {
                val file = Updates.download(this, release)
                runOnUiThread { updateValue.setText(R.string.update_installing) }
                // The callback stores the session id for the receiver. After this returns,
                // updateBusy stays set until the receiver sees a final status for that session.
                Updates.install(this, file) { sessionId -> installSessionId = sessionId }
            } catch (e: Throwable) {
                runOnUiThread {
                    updateBusy = false
                    unregisterInstallReceiver()
                    updateValue.text = getString(R.string.update_failed_format, reason(e))
                }
            }
        }.start()
    }

    /**
     * Uses the message when it is non-empty, otherwise the class's simple name, for example
     * "IOException".
     */
    private fun reason(t: Throwable): String =
        t.message?.takeIf { it.isNotEmpty() } ?: t.javaClass.simpleName

    /**
     * A saved choice wins, including the no-translation value. Only an unset key falls back to the
     * system default chosen from the bundled languages.
     */
    private fun currentLanguage(): String =
        prefs().getString(PrefKeys.UI_LANGUAGE, null)
            ?: Languages.systemDefault(Languages.available(assets))

    private fun languageLabel(code: String): String =
        if (Languages.isOff(code)) getString(R.string.lang_off) else Languages.displayName(code)

    /**
     * Non-off entries show the language name plus the number of entries in its bundled dictionary.
     */
    private fun languageSummary(code: String): String =
        if (Languages.isOff(code)) getString(R.string.lang_off)
        else getString(R.string.lang_entry_format, Languages.displayName(code), bundledCount(code))

    /**
     * Reads and parses the whole dictionary asset each time. This runs on every refresh and once
     * per language in the dialog. A missing or unreadable asset counts as 0.
     */
    private fun bundledCount(lang: String): Int {
        if (Languages.isOff(lang)) return 0
        return try {
            assets.open(Languages.assetPath(lang)).use {
                DictJson.count(it.readBytes().toString(Charsets.UTF_8))
            }
        } catch (_: Throwable) {
            0
        }
    }
}
