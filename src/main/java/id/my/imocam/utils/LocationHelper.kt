/*
 * Keeps the platform location providers active while the activity is started, so that reading the
 * last known fix returns something recent. It also offers reverse geocoding and a check that sends
 * the user to the location settings. The observer registered in init does the requesting, while
 * getLastLocation only reads fixes the providers already hold and never waits for a new one.
 */
package id.my.imocam.utils

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.Locale

/**
 * Location for the camera screen through the platform's LocationManager and Geocoder.
 */
class LocationHelper(private val activity: ComponentActivity) {

    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
    /**
     * The same listener instance goes to requestLocationUpdates and removeUpdates, so one
     * removeUpdates call in onStop unregisters both providers.
     */
    private val listener = LocationListener { }

    init {
        // Providers only get fresh fixes while someone asks for them: the screen asks from start
        // to stop, and getLastLocation reads the newest fix they keep.
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            @SuppressLint("MissingPermission")
            override fun onStart(owner: LifecycleOwner) {
                // Only enabled providers are asked. runCatching swallows a failing request, such
                // as one refused for missing permission, so the other provider still gets asked.
                for (provider in providers.filter { locationManager.isProviderEnabled(it) }) {
                    runCatching {
                        // The minimum interval is 1000 ms, with no minimum distance, and callbacks
                        // run on the main looper.
                        locationManager.requestLocationUpdates(provider, 1000L, 0f, listener, Looper.getMainLooper())
                    }
                }
            }

            override fun onStop(owner: LifecycleOwner) = locationManager.removeUpdates(listener)
        })
    }

    /** Calls back with the newest known fix, or 0.0, 0.0 while there is none. */
    @SuppressLint("MissingPermission")
    fun getLastLocation(onResult: (Double, Double) -> Unit) {
        // Null or failing reads are dropped and the newest fix wins: a GPS fix at time 1000 and a
        // network fix at time 5000 give the network fix.
        val fix = providers
            .mapNotNull { runCatching { locationManager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        onResult(fix?.latitude ?: 0.0, fix?.longitude ?: 0.0)
    }

    /** The first address line for the point; blocking, so callers run it off the main thread. */
    fun getAddress(lat: Double, lon: Double): String {
        return try {
            @Suppress("DEPRECATION")
            Geocoder(activity, Locale("id", "ID")).getFromLocation(lat, lon, 1)
                ?.firstOrNull()?.getAddressLine(0) ?: ADDRESS_UNKNOWN
        } catch (e: Exception) {
            ADDRESS_UNKNOWN
        }
    }

    /**
     * Location on: onReady at once. Off: the launcher opens the location settings, and its
     * callback decides what follows.
     */
    fun checkAndRequestGps(launcher: ActivityResultLauncher<IntentSenderRequest>, onReady: () -> Unit) {
        // This checks the device-wide location setting, not each provider separately.
        if (LocationManagerCompat.isLocationEnabled(locationManager)) {
            onReady()
            return
        }
        // The PendingIntent is immutable and uses request code 0; the activity result arrives
        // through the caller's launcher.
        val settings = PendingIntent.getActivity(
            activity, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE
        )
        launcher.launch(IntentSenderRequest.Builder(settings.intentSender).build())
    }

    private companion object {
        const val ADDRESS_UNKNOWN = "Alamat tidak ditemukan"
    }
}
