package app.geocoding

import android.location.Address
import android.location.Geocoder
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Implementation of [Geocoder.GeocodeListener] that resumes the coroutine with the result of the geocoding operation.
 *
 * @property continuation The cancellable continuation used to resume the coroutine.
 */
class ResumeGeocodeListener(private val continuation: CancellableContinuation<List<Address>>) :
    Geocoder.GeocodeListener {

    /**
     * Called when the geocoding operation is completed.
     *
     * @param results The list of addresses resulting from the geocoding operation.
     */
    override fun onGeocode(results: MutableList<Address>) {
        // Resume the coroutine with the list of addresses
        continuation.resume(results)
    }

    /**
     * Called when the geocoding operation fails; the coroutine resumes with no addresses.
     *
     * @param errorMessage The geocoder's description of the failure.
     */
    override fun onError(errorMessage: String?) {
        continuation.resume(emptyList())
    }
}
