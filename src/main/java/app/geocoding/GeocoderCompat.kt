package app.geocoding

import android.location.Geocoder

/**
 * Keeps the request for a single address in one place. The result comes back through the listener.
 */
object GeocoderCompat {
    /** The listener form of the geocoder (API 33+), asking for one result. */
    fun getFromLocation(
        geocoder: Geocoder,
        latitude: Double,
        longitude: Double,
        listener: Geocoder.GeocodeListener
    ) = geocoder.getFromLocation(latitude, longitude, 1, listener)
}
