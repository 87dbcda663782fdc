package app.geocoding

import android.location.Address
import android.location.Geocoder
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class ContinuationGeocodeListener(private val continuation: CancellableContinuation<List<Address>>) :
    Geocoder.GeocodeListener {
    override fun onGeocode(addresses: MutableList<Address>) {
        // Resumes with the geocoder's result list; it is delivered once per request.
        continuation.resume(addresses)
    }

    override fun onError(errorMessage: String?) {
        // A failed request resumes with no addresses, so the caller is not left suspended.
        continuation.resume(emptyList())
    }
}
