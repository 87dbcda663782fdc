/*
 * Runs the camera screen: it builds the views, loads the shutter sound, writes pictures into an
 * app folder under DCIM, tints the stamp panel with the stored colour and alpha, and fills the
 * stamp's address from the last known location once fine location is granted. The shutter hands
 * each capture to a PhotoSaveCallback built from this activity and the folder. The public members
 * give outside code the preferences, the views, toasts and bitmap helpers. Coroutines run on a
 * main scope that onDestroy cancels, so address and media work started here stops with the screen.
 */
package com.camera.timestamp.app.ui.main

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.location.Location
import android.location.LocationManager
import android.media.MediaScannerConnection
import android.media.SoundPool
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Toast
import androidx.core.graphics.toColorInt
import app.geocoding.AddressResolver
import app.geocoding.MediaLoader
import app.geocoding.showColorPicker
import app.photo.PhotoSaveCallback
import camera.StillCamera
import com.camera.timestamp.app.R
import com.camera.timestamp.app.ui.settings.SettingsActivity
import databinding.ActivityMainBinding
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import preferences.AppPreferences
import java.io.File
import java.io.FileOutputStream

/**
 * The camera screen: the preview, the stamp panel with the address, the compass and the buttons
 * for the shutter, the settings, the stamp's colour and its address pattern.
 */
class MainActivity : Activity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var appPreferences: AppPreferences
    /**
     * MainScope dispatches on the main thread, so the coroutine bodies below can set view text
     * directly.
     */
    private val scope = MainScope()
    private val camera = StillCamera()
    lateinit var soundPool: SoundPool
    /**
     * The id returned by SoundPool.load; 0 until onCreate loads the shutter sound.
     */
    var soundId = 0

    /** DCIM/<app_name> on external storage, where the camera writes its pictures. */
    lateinit var outputDirectory: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built first: its init fills in the settings defaults, and the stamp colour below is read
        // from it.
        appPreferences = AppPreferences(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        soundPool = SoundPool.Builder().build()
        soundId = soundPool.load(this, R.raw.shutter, 1)
        // mkdirs makes the folder on first run; its result is not checked.
        outputDirectory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            getString(R.string.app_name)
        ).apply { mkdirs() }
        applyStampColor(appPreferences.getColor(), appPreferences.getAlpha())

        binding.btnShutter.setOnClickListener {
            // The file is named by the capture's millisecond timestamp, as IMG_<millis>.jpg.
            val file = File(outputDirectory, "IMG_${System.currentTimeMillis()}.jpg")
            camera.takePicture(file, mainExecutor, PhotoSaveCallback(this, outputDirectory))
        }
        binding.btnSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        binding.btnColor.setOnClickListener { pickStampColor() }
        binding.btnAddress.setOnClickListener { choosePattern() }

        // Media loads before the location check, so it runs whether or not location is granted.
        loadMedia()
        // Without the permission, the stamp text stays empty until the grant arrives in
        // onRequestPermissionsResult.
        if (hasLocationPermission()) showAddress()
        else requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Re-checks the permission instead of reading grantResults, so a denied request leaves the
        // stamp empty.
        if (requestCode == LOCATION_REQUEST && hasLocationPermission()) showAddress()
    }

    override fun onDestroy() {
        // Cancelling first stops pending address and media coroutines before the sound pool is
        // released.
        scope.cancel()
        soundPool.release()
        super.onDestroy()
    }

    fun getActivity(): Activity = this

    fun getAppPreferences() = appPreferences

    fun getBinding() = binding

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    fun toast(resId: Int) = Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()

    fun showFlash() {
        binding.flashView.visibility = View.VISIBLE
        // The flash view is hidden again 150 ms later through the view's message queue.
        binding.flashView.postDelayed({ binding.flashView.visibility = View.GONE }, 150)
    }

    fun rotateBitmap(bitmap: Bitmap, degrees: Float) = turn(bitmap, degrees)

    fun saveBitmap(bitmap: Bitmap, file: File) {
        // Quality 95 JPEG; use closes the stream even when compress throws, and an existing file
        // is overwritten.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }

    fun onPhotoSaved(file: File) {
        MediaScannerConnection.scanFile(this, arrayOf(file.path), null, null)
        // runOnUiThread lets this be called from any thread; scanning makes the file visible to
        // other apps' media queries.
        runOnUiThread { toast(file.path) }
        loadMedia()
    }

    private fun loadMedia() {
        // Each call starts a new load; one still running when the screen is destroyed is cancelled
        // with the scope.
        scope.launch { MediaLoader.loadMediaAsync(this@MainActivity) }
    }

    /** The picker previews (saved 2), stores (1) or puts back the stored colour (0). */
    private fun pickStampColor() =
        showColorPicker(this, appPreferences.getAlpha(), true, appPreferences.getColor()) {
            // Storing happens before the apply below, so a later 0 puts back the pair just stored.
            if (it.saved == 1) appPreferences.setColor(it.colorCode, it.alpha)
            if (it.saved == 0) applyStampColor(appPreferences.getColor(), appPreferences.getAlpha())
            else applyStampColor(it.colorCode, it.alpha)
        }

    /**
     * Keeps only the RGB bits of the colour and puts alpha in the top byte: #033F63 with alpha 200
     * gives 0xC8033F63. Any alpha in the hex string is dropped.
     */
    private fun applyStampColor(color: String, alpha: Int) =
        binding.mapLayout.mapView.setBackgroundColor(alpha shl 24 or (color.toColorInt() and 0xFFFFFF))

    private fun hasLocationPermission() =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Checks the permission again so the location call is never made without it; takes the first
     * enabled provider with a cached fix, in the order getProviders returns them, and null when
     * none has one.
     */
    private fun lastLocation(): Location? {
        if (!hasLocationPermission()) return null
        val manager = getSystemService(LocationManager::class.java)
        return manager.getProviders(true).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
    }

    private fun showAddress() {
        // With no cached fix the stamp is left as it is.
        val location = lastLocation() ?: return
        scope.launch {
            // Set when resolveAddressPart returns, using the stored pattern code.
            binding.mapLayout.tvAddress.text = AddressResolver.resolveAddressPart(
                this@MainActivity, location.latitude, location.longitude, appPreferences.getAddressPattern()
            )
        }
    }

    private fun choosePattern() {
        // Without a location the button does nothing.
        val location = lastLocation() ?: return
        scope.launch {
            val patterns = AddressResolver.findSuggestions(this@MainActivity, location.latitude, location.longitude)
            // The dialog lists each pattern's text; the chosen index picks the matching code from
            // the same list.
            AlertDialog.Builder(this@MainActivity)
                .setItems(patterns.map { it.text }.toTypedArray()) { _, which ->
                    appPreferences.setAddressPattern(patterns[which].code)
                    // showAddress reads the location and the stored pattern afresh, so the new
                    // code shows at once.
                    showAddress()
                }
                .show()
        }
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult; AddressTest passes 1 directly.
         */
        private const val LOCATION_REQUEST = 1

        /**
         * A new bitmap rotated about its origin, with filtering; turning a 640x480 bitmap by 90
         * gives 480x640.
         */
        private fun turn(bitmap: Bitmap, degrees: Float): Bitmap =
            Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)

        /** The view drawn into a bitmap turned by [angle] degrees; null when the view has no size. */
        fun viewToBitmap(angle: Int, view: View): Bitmap? {
            // A view not yet laid out has a zero width or height, for which Bitmap.createBitmap
            // throws, so callers get null instead.
            if (view.width == 0 || view.height == 0) return null
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            return turn(bitmap, angle.toFloat())
        }
    }
}
