package preferences

import android.content.SharedPreferences

object PreferenceUtils {

    /** The value stored under [key]: a boolean (false when unset) for a boolean [type], else a string. */
    fun get(sharedPreferences: SharedPreferences, key: String, type: Class<*>): Any? =
        if (type == java.lang.Boolean.TYPE || type == java.lang.Boolean::class.java) {
            sharedPreferences.getBoolean(key, false)
        } else {
            sharedPreferences.getString(key, null)
        }
}
