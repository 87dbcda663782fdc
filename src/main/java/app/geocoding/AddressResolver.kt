/*
 * Turns a latitude and longitude into address text with the platform Geocoder, using only the
 * first Address returned. Both methods run the same lookup. On API 33 (TIRAMISU) and later, the
 * coroutine waits for a geocode listener to resume it. Older versions call the blocking
 * getFromLocation inside the suspension and treat any exception as an empty result.
 * findSuggestions lists the pattern codes the address can fill, each with its text, and
 * resolveAddressPart turns one such code back into text, so the codes in both methods must stay in
 * step.
 */
package app.geocoding

import android.app.Activity
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.util.Log
import app.model.AddressPattern
import app.util.StringConcat
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import java.util.Locale

/**
 * Lớp công cụ để chuyển đổi tọa độ (lat, lng) thành một địa chỉ cụ thể.
 * Sử dụng phương thức `getFromLocation` của lớp `Geocoder`.
 */
object AddressResolver {

    /**
     * Trả về một phần của địa chỉ từ tọa độ được cung cấp.
     */
    suspend fun resolveAddressPart(
        activity: Activity,
        latitude: Double,
        longitude: Double,
        part: String
    ): String {
        // Code "0" means no address part, so it returns before any Geocoder work.
        if (part == "0") return ""

        val geocoder = Geocoder(activity, Locale.getDefault())
        // From API 33 the coroutine stays suspended until the continuation handed to
        // ResumeGeocodeListener is resumed.
        val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            suspendCancellableCoroutine<List<Address>?> { cont ->
                GeocoderCompat.getFromLocation(
                    geocoder, latitude, longitude,
                    ResumeGeocodeListener(cont)
                )
            }
        } else {
            // Before API 33 the call blocks the calling thread and resumes the continuation at
            // once, so there is no real suspension.
            suspendCancellableCoroutine<List<Address>?> { cont ->
                try {
                    cont.resume(geocoder.getFromLocation(latitude, longitude, 1))
                } catch (e: Exception) {
                    // Failures such as network errors or out-of-range coordinates become an empty
                    // list, which the check below turns into an empty string.
                    e.printStackTrace()
                    cont.resume(emptyList())
                }
            }
        }

        // Null and empty results both give an empty string, and at most one address is asked for.
        if (addresses.isNullOrEmpty()) return ""
        // Composite codes keep their separators when a field is null: locality "Hanoi", no postal
        // code and country "Vietnam" give "Hanoi,  - Vietnam" for code 7.
        val myAddress = addresses[0]

        // Mã mẫu (part) chọn thành phần địa chỉ cần trả về
        return when (part) {
            "1" -> myAddress.premises ?: ""
            "2" -> myAddress.subLocality ?: ""
            "3" -> myAddress.subAdminArea ?: ""
            "4" -> myAddress.postalCode ?: ""
            "5" -> myAddress.locality ?: ""
            "6" -> StringConcat.concat(myAddress.locality ?: "", ", ", myAddress.postalCode ?: "")
            "7" -> "${myAddress.locality ?: ""}, ${myAddress.postalCode ?: ""} - ${myAddress.countryName ?: ""}"
            "8" -> myAddress.featureName ?: ""
            "9" -> myAddress.countryName ?: ""
            "10" -> myAddress.adminArea ?: ""
            "11" -> myAddress.getAddressLine(0) ?: ""
            "12" -> "${myAddress.subLocality ?: ""} ${myAddress.locality ?: ""} ${myAddress.adminArea ?: ""}"
            else -> myAddress.getAddressLine(0) ?: ""
        }
    }

    /**
     * Tìm các gợi ý địa chỉ khả dụng từ một tọa độ cho trước.
     */
    suspend fun findSuggestions(
        activity: Activity,
        latitude: Double,
        longitude: Double
    ): List<AddressPattern> {
        // The "None" entry with code 0 always comes first, so the list is never empty, even when
        // the lookup fails.
        val result = arrayListOf(AddressPattern("0", "None"))

        val geocoder = Geocoder(activity, Locale.getDefault())
        val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            suspendCancellableCoroutine<List<Address>?> { cont ->
                GeocoderCompat.getFromLocation(
                    geocoder, latitude, longitude,
                    ResumeGeocodeListener(cont)
                )
            }
        } else {
            suspendCancellableCoroutine<List<Address>?> { cont ->
                try {
                    cont.resume(geocoder.getFromLocation(latitude, longitude, 1))
                } catch (e: Exception) {
                    e.printStackTrace()
                    cont.resume(emptyList())
                }
            }
        }

        if (addresses.isNullOrEmpty()) return result
        val myAddress = addresses[0]

        // Single-field codes are added in this order whenever the field is non-null, even if it is
        // an empty string.
        myAddress.premises?.let { v -> Log.d("address", "Pattern 1 $v"); result.add(AddressPattern("1", v)) }
        myAddress.featureName?.let { v -> Log.d("address", "Pattern 8 $v"); result.add(AddressPattern("8", v)) }
        // These locals hold fields for the composite entries and stay empty when the field is
        // null.
        var subLocality = ""
        myAddress.subLocality?.let { v -> subLocality = v; Log.d("address", "Pattern 2 $v"); result.add(AddressPattern("2", v)) }
        myAddress.subAdminArea?.let { v -> Log.d("address", "Pattern 3 $v"); result.add(AddressPattern("3", v)) }
        var postalCode = ""
        myAddress.postalCode?.let { v -> postalCode = v; Log.d("address", "Pattern 4 $v"); result.add(AddressPattern("4", v)) }
        var locality = ""
        myAddress.locality?.let { v -> locality = v; Log.d("address", "Pattern 5 $v"); result.add(AddressPattern("5", v)) }
        var countryName = ""
        myAddress.countryName?.let { v -> countryName = v; Log.d("address", "Pattern 9 $v"); result.add(AddressPattern("9", v)) }
        var adminArea = ""
        myAddress.adminArea?.let { v -> adminArea = v; Log.d("address", "Pattern 10 $v"); result.add(AddressPattern("10", v)) }
        // Composite entries need both locality and postal code: "Hanoi", "100000" and "Vietnam"
        // add code 6 "Hanoi, 100000" and code 7 "Hanoi, 100000 - Vietnam".
        if (locality.isNotEmpty() && postalCode.isNotEmpty()) {
            result.add(
                AddressPattern(
                    "6",
                    "$locality, $postalCode"
                )
            )
            Log.d("address", "Pattern 6 $locality, $postalCode")
            if (countryName.isNotEmpty()) {
                result.add(
                    AddressPattern(
                        "7",
                        "$locality, $postalCode - $countryName"
                    )
                )
                Log.d("address", "Pattern 7 $locality, $postalCode - $countryName")
            }
            // Here code 12 also needs a sub-locality, while resolveAddressPart builds it from
            // whatever fields exist. A missing admin area leaves a trailing space.
            if (subLocality.isNotEmpty()) {
                result.add(
                    AddressPattern(
                        "12",
                        "$subLocality $locality $adminArea"
                    )
                )
                Log.d("address", "Pattern 12 $subLocality $locality $adminArea")
            }
        }
        // The full first address line is added last as code 11.
        myAddress.getAddressLine(0)?.let { v -> Log.d("address", "Pattern 11 $v"); result.add(AddressPattern("11", v))}

        // Entries follow insertion order, not code order.
        return result
    }
}
