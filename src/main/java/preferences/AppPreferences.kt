package preferences

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.camera.timestamp.app.R

/**
 * The app's settings in the default shared preferences, each key under the "AppPreferences_"
 * prefix. The settings screen's values start from the defaults of res/xml/preferences.xml.
 */
@Suppress("DEPRECATION")
class AppPreferences(context: Context) {
    val sharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    init {
        // With readAgain false, the XML defaults are written only on the first run. Later calls
        // never overwrite values the user has chosen.
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false)
    }

    fun getRatio() = string("ratio")
    /**
     * Positions are stored as strings such as "3". string() casts with as String, so a missing key
     * or a non-numeric value throws.
     */
    fun getMapPosition() = string("map_position").toInt()
    fun getCompassPosition() = string("compass_position").toInt()

    /**
     * The defaults are #033F63 at alpha 200 of 255.
     */
    fun getColor() = sharedPreferences.getString(PREFIX + "color", null) ?: "#033F63"
    fun getAlpha() = sharedPreferences.getInt(PREFIX + "alpha", 200)

    fun setColor(color: String, alpha: Int) =
        sharedPreferences.edit().putString(PREFIX + "color", color).putInt(PREFIX + "alpha", alpha).apply()

    /** The code of the address pattern shown in the stamp; "11", the full address line, until one is chosen. */
    fun getAddressPattern() = sharedPreferences.getString(PREFIX + "address_pattern", null) ?: "11"

    fun setAddressPattern(code: String) =
        sharedPreferences.edit().putString(PREFIX + "address_pattern", code).apply()

    private fun string(name: String) =
        PreferenceUtils.get(sharedPreferences, PREFIX + name, String::class.java) as String

    companion object {
        const val PREFIX = "AppPreferences_"
    }
}
