package com.camera.timestamp.app.ui.settings

import android.os.Bundle
import android.preference.PreferenceActivity
import com.camera.timestamp.app.R

/** The settings that the photo job reads: sound, compass, save original, ratio and positions. */
@Suppress("DEPRECATION")
class SettingsActivity : PreferenceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keys and defaults come from res/xml/preferences.xml, the same file that AppPreferences
        // uses to write its defaults.
        addPreferencesFromResource(R.xml.preferences)
    }
}
