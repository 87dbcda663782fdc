/*
 * Drives MainActivity under Robolectric with a shadow Geocoder and a fake GPS fix, then checks the
 * stamp text and the address pattern dialog. Each test sets the shared found and error fields
 * through start before the activity exists, as the shadow reads them when the geocoder is called.
 * Results are read after idling the main looper, which runs the activity's coroutines.
 */
package com.camera.timestamp.app

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.camera.timestamp.app.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Locale

/**
 * The shadow applies to every test in the class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AddressTest.HostGeocoder::class])
class AddressTest {

    /** The geocoding service: every Geocoder that the app creates finds [found]. */
    @Implements(Geocoder::class)
    class HostGeocoder {
        @Implementation
        fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int, listener: Geocoder.GeocodeListener) {
            // An error wins over results: onError gets its message, else up to maxResults
            // addresses, so a request for one result gets only the first.
            error?.let { listener.onError(it) } ?: listener.onGeocode(found.take(maxResults).toMutableList())
        }
    }

    companion object {
        /**
         * Kept in the companion so the shadow, built by Robolectric, reads what the test set.
         */
        var found = listOf<Address>()
        var error: String? = null
        const val LINE = "1 Trang Tien, Hoan Kiem, Hanoi 100000"
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * locality can be null to check the patterns that depend on it.
     */
    private fun address(locality: String? = "Hanoi") = Address(Locale.US).apply {
        setAddressLine(0, LINE)
        subLocality = "Hoan Kiem"
        this.locality = locality
        adminArea = "Hanoi"
        postalCode = "100000"
        countryName = "Vietnam"
    }

    private fun start(vararg addresses: Address, granted: Boolean = true, error: String? = null): MainActivity {
        found = addresses.toList()
        AddressTest.error = error
        val app = RuntimeEnvironment.getApplication()
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fix is set before the activity starts, so onCreate already finds it.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(
            LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 21.02; longitude = 105.85 })
        // Idling runs the address coroutine launched in onCreate.
        return Robolectric.setupActivity(MainActivity::class.java).also { idle() }
    }

    private fun stamp(activity: MainActivity) = activity.getBinding().mapLayout.tvAddress.text.toString()

    private fun patterns(activity: MainActivity): AlertDialog {
        activity.getBinding().btnAddress.performClick()
        idle()
        // The dialog choosePattern has just built.
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun texts(dialog: AlertDialog) =
        (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }

    @Test
    fun stampShowsAddressLineOnceLocationIsAllowed() {
        // Permission is not granted, so onCreate requests it and the stamp stays empty.
        val activity = start(address(), granted = false)
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertEquals("", stamp(activity))
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Calls the callback directly with request code 1 after granting, as the activity
        // re-checks the permission itself.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertEquals(LINE, stamp(activity))
    }

    @Test
    fun chosenPatternIsShownAndKept() {
        val activity = start(address())
        val dialog = patterns(activity)
        val texts = texts(dialog)
        // Duplicates are kept: "Hanoi" appears twice in the expected list.
        assertEquals(listOf("None", "Hoan Kiem", "100000", "Hanoi", "Vietnam", "Hanoi", "Hanoi, 100000",
            "Hanoi, 100000 - Vietnam", "Hoan Kiem Hanoi Hanoi", LINE), texts)
        dialog.listView.performItemClick(null, texts.indexOf("Hanoi, 100000"), 0)
        idle()
        assertEquals("Hanoi, 100000", stamp(activity))

        // A second activity reads the stored pattern code from shared preferences, so the choice
        // outlives a restart.
        val restarted = Robolectric.setupActivity(MainActivity::class.java)
        idle()
        assertEquals("Hanoi, 100000", stamp(restarted))
        // Item 0, None, gives an empty stamp.
        patterns(restarted).listView.performItemClick(null, 0, 0)
        idle()
        assertEquals("", stamp(restarted))
    }

    @Test
    fun addressWithoutLocalityOffersNoCombinedPatterns() {
        // Without locality, four of the patterns drop out of the list.
        assertEquals(listOf("None", "Hoan Kiem", "100000", "Vietnam", "Hanoi", LINE), texts(patterns(start(address(locality = null)))))
    }

    @Test
    fun noAddressFoundOrGeocoderErrorListsOnlyNone() {
        // No address found and a geocoder error both leave only None.
        assertEquals(listOf("None"), texts(patterns(start())))
        // Clears the earlier dialog so getLatestAlertDialog returns the new one.
        ShadowAlertDialog.reset()
        assertEquals(listOf("None"), texts(patterns(start(address(), error = "no network"))))
    }
}
