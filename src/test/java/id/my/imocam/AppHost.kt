package id.my.imocam

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The host's part, which Android does at process start and Robolectric does not: the manifest's
 * providers are created (Firebase, and androidx.startup, which initialises WorkManager from the
 * manifest). Library singletons from an earlier test in the same sandbox are dropped first.
 */
object AppHost {

    fun start(): Application {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.processName = app.packageName
        FirebaseApp.clearInstancesForTest()
        for (field in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "id.my.imocam.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "id.my.imocam.androidx-startup")
        return app
    }

    /** The activity class that the manifest's MAIN/LAUNCHER intent resolves to. */
    @Suppress("UNCHECKED_CAST")
    fun launcher(app: Application): Pair<Class<out Activity>, Intent> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Class.forName(intent.component!!.className) as Class<out Activity> to intent
    }
}
