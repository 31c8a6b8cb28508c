/*
 * Shows notification settings loaded from pref_notification. onPostCreate installs a custom action
 * bar, asks for the orientation that portrait_only calls for and then adds the preferences. The
 * two-pane layout is used only on extra-large screens running Honeycomb or later. Each time the
 * activity stops, ClearCacheTask runs DeviceRegistrar registration on a background thread.
 * PreferenceSummaryListener turns a preference's new value into its summary text, and the
 * companion holds the screen-size checks that the pane decisions use.
 */
package com.galbevel.studio.pcsolotto

import android.annotation.TargetApi
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceCategory
import android.preference.PreferenceFragment
import android.preference.RingtonePreference
import android.media.RingtoneManager
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView

import com.galbevel.studio.pcsolotto.registration.DeviceRegistrar

class SettingsActivity : PreferenceActivity() {

    /**
     * Sets up the simplified setup preferences.
     */
    private fun setupPreferences() {
        isSinglePaneAllowed(this@SettingsActivity)
        val fakeHeader = PreferenceCategory(this)
        fakeHeader.setTitle(R.string.pref_header_notifications)
        addPreferencesFromResource(R.xml.pref_notification)
    }

    override fun isValidFragment(fragmentName: String): Boolean {
        // Only the name of PreferenceFragment itself is accepted for fragment injection; every
        // other fragment name is refused.
        return PreferenceFragment::class.java.name == fragmentName
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    override fun onBuildHeaders(target: List<Header>) {
        if (isSinglePaneAllowed(this@SettingsActivity)) {
            return
        }
    }

    override fun onIsMultiPane(): Boolean {
        // Because isSinglePaneAllowed is true whenever the screen is not extra-large, this is true
        // exactly for extra-large screens on Honeycomb or later.
        return isXLargeScreen(this) && !isSinglePaneAllowed(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val actionBar = actionBar
        actionBar?.setDisplayShowHomeEnabled(false)
        actionBar?.setDisplayShowTitleEnabled(false)

        val actionBarView = LayoutInflater.from(this@SettingsActivity).inflate(
                R.layout.custom_actionbar_setting, null)
        val head = actionBarView.findViewById<TextView>(R.id.title_text)
        head.typeface = MyApplication.appFont
        actionBar?.customView = actionBarView
        actionBar?.setDisplayShowCustomEnabled(true)

        // Unlike in NewsActivity, requesting a new orientation here does not stop the preferences
        // from being added below.
        val currentOrient = resources.configuration.orientation
        if (resources.getBoolean(R.bool.portrait_only)) {
            if (currentOrient != Configuration.ORIENTATION_PORTRAIT) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } else if (currentOrient != Configuration.ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }

        setupPreferences()
    }

    /**
     * Runs on every stop, so registration repeats each time the user leaves this screen; only a
     * NullPointerException from starting the task is swallowed.
     */
    override fun onStop() {
        super.onStop()
        try {
            ClearCacheTask().execute()
        } catch (ignored: NullPointerException) {
        }
    }

    private inner class ClearCacheTask : AsyncTask<String, Void, String>() {
        override fun onPreExecute() {

        }

        override fun doInBackground(vararg urls: String): String {
            try {
                // baseContext is passed rather than the activity. Any registration failure is
                // logged and dropped, and an empty string is still returned.
                DeviceRegistrar(baseContext).register()
            } catch(e : Exception) {
                Log.e("LoadError", "Slash")
            }
            try {
                // A half-second pause after registration before the task reports completion; its
                // result string is not used.
                Thread.sleep(500)
            } catch (e: InterruptedException) {
                Thread.interrupted()
            }

            return ""
        }

        override fun onPostExecute(result: String) {
        }
    }

    private object PreferenceSummaryListener : Preference.OnPreferenceChangeListener {
        /**
         * Always returns true, so the new value is stored whatever summary is chosen.
         */
        override fun onPreferenceChange(preference: Preference, value: Any): Boolean {
            val stringValue = value.toString()

            if (preference is ListPreference) {
                // For example, if the value matches the second entry value, index is 1 and the
                // summary becomes entries[1]; a value not in the list gives -1 and clears the
                // summary.
                val index = preference.findIndexOfValue(stringValue)
                preference.setSummary(if (index >= 0) preference.entries[index] else null)
            } else if (preference is RingtonePreference) {
                // An empty ringtone value is shown with the silent label rather than being looked
                // up.
                if (TextUtils.isEmpty(stringValue)) {
                    preference.setSummary(R.string.pref_ringtone_silent)
                } else {
                    val ringtone = RingtoneManager.getRingtone(
                            preference.getContext(), Uri.parse(stringValue))

                    // When no ringtone can be resolved for the parsed URI, the summary is cleared
                    // instead of showing a stale title.
                    if (ringtone == null) {
                        preference.setSummary(null)
                    } else {
                        preference.setSummary(ringtone.getTitle(preference.getContext()))
                    }
                }
            } else {
                // Any other kind of preference shows its value converted to a string.
                preference.setSummary(stringValue)
            }
            return true
        }
    }

    companion object ScreenHelper {

        /**
         * Exposes the single PreferenceSummaryListener object as the shared listener instance.
         */
        private val sBindPreferenceSummaryToValueListener: Preference.OnPreferenceChangeListener = PreferenceSummaryListener

        private fun isSinglePaneAllowed(context: Context): Boolean {
            // True on releases before Honeycomb, or on any screen that is not extra-large.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                    || !isXLargeScreen(context)
        }

        private fun isXLargeScreen(context: Context): Boolean {
            // Kotlin's infix and binds tighter than >=, so the size bits are masked out of
            // screenLayout first and then compared against the extra-large size class.
            return context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_XLARGE
        }
    }
}
