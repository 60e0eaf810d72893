/*
 * Test support that brings a Robolectric application to the state a real process start would leave
 * it in, and gives tests handles on the device: permissions, network, gallery, stored files and
 * the main looper. start must run before each test builds its activity, because it clears static
 * library singletons and then creates the providers again. GeocoderService answers
 * Geocoder.getFromLocation for tests that list it as a shadow, and its addresses are shared static
 * state that start resets to an empty list.
 */
package id.my.imocam

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.MediaStore
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import com.google.firebase.remoteconfig.internal.ConfigCacheClient
import com.google.firebase.remoteconfig.internal.ConfigStorageClient
import id.my.imocam.utils.PermissionManager
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The host's part, which Android does at process start and Robolectric does not: the manifest's
 * providers are created (Firebase, and androidx.startup, which initialises WorkManager from the
 * manifest). Library singletons from an earlier test in the same sandbox (androidx.startup's
 * record of the initializers it ran among them) are dropped first.
 */
object AppHost {

    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        // The process name is set equal to the package name, as it is in an installed app's main
        // process.
        app.applicationInfo.processName = app.packageName
        FirebaseApp.clearInstancesForTest()
        ConfigStorageClient.clearInstancesForTest()
        ConfigCacheClient.clearInstancesForTest()
        // Both fields are private statics, so they are made accessible and set with a null
        // receiver.
        for (field in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        GeocoderService.addresses = emptyList()
        // Firebase's provider is created before androidx.startup's, the order both follow on every
        // start.
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "id.my.imocam.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "id.my.imocam.androidx-startup")
        return app
    }

    /** The activity class that the manifest's MAIN/LAUNCHER intent resolves to. */
    @Suppress("UNCHECKED_CAST")
    fun launcher(app: Application): Pair<Class<out Activity>, Intent> {
        // The !! fails the test at once when no launcher activity resolves.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Class.forName(intent.component!!.className) as Class<out Activity> to intent
    }

    fun grantPermissions(app: Application) =
        shadowOf(app).grantPermissions(*PermissionManager.REQUIRED_PERMISSIONS, Manifest.permission.POST_NOTIFICATIONS)

    /** The active network gets internet (online) or there is no active network (offline). */
    fun setOnline(context: Context, online: Boolean) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        if (online) {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        } else {
            // Offline means there is no active network at all, not a network without capabilities.
            shadowOf(cm).setActiveNetworkInfo(null)
        }
    }

    /** The device's gallery: the bytes written to the first MediaStore image inserted. */
    fun gallery(context: Context): ByteArrayOutputStream {
        val bytes = ByteArrayOutputStream()
        val first = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)
        shadowOf(context.contentResolver).apply {
            // With the counter at 0, the first insert gets id 1, the URI the stream is registered
            // for, so a second insert's bytes are not captured.
            setNextDatabaseIdForInserts(0)
            registerOutputStream(first, bytes)
        }
        return bytes
    }

    /** What a stand-in store wrote under the app's files dir ("storage" or "firestore"). */
    fun stored(context: Context, store: String): List<File> =
        File(context.filesDir, store).walkTopDown().filter { it.isFile }.sorted().toList()

    fun document(file: File) = JSONObject(file.readText())

    /** Runs the main looper until done() holds; background dispatchers run meanwhile. */
    fun idleUntil(done: () -> Boolean) {
        // The limit is 15 seconds of wall-clock time; after that, check throws with "timed out".
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets background threads post their results before the main looper is
            // idled again.
            Thread.sleep(10)
        }
    }
}

/** The device's geocoding service: every point has the addresses a test sets. */
@Implements(Geocoder::class)
class GeocoderService {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> = addresses

    companion object {
        /**
         * A companion property is static, so the shadow instance and the tests see the same list.
         */
        var addresses: List<Address> = emptyList()
    }
}
