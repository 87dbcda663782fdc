/* Stand-in for androidx.core's String.toColorInt (Google's Maven is not served here). */
package androidx.core.graphics

import android.graphics.Color

fun String.toColorInt(): Int = Color.parseColor(this)
