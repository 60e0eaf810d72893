package id.my.imocam

import android.app.Application
import android.location.Address
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import id.my.imocam.utils.LocationHelper
import id.my.imocam.utils.NamingUtils
import id.my.imocam.utils.PermissionManager
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GeocoderService::class])
class UtilsTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = AppHost.start()
    }

    @Test
    fun filenamesCarryEveryPartAsOneSafeName() {
        val photo = NamingUtils.generateFilename("STASIUN BOGOR", "12345", "PPKA", "WAKILAN (PPKA BOGOR)", "KEGIATAN", "jpg")
        assertTrue(photo, photo.matches(Regex("STASIUN-BOGOR_12345_PPKA_WAKILAN-PPKA-BOGOR_KEGIATAN_\\d{8}_\\d{6}_\\d{3}\\.jpg")))
        val pdf = NamingUtils.generateFilename("pusdalopka", "1", "spc dalka", "DIKLAT/DIKLAP", "SURAT_TUGAS", "pdf")
        assertTrue(pdf, pdf.startsWith("PUSDALOPKA_1_SPC-DALKA_DIKLAT-DIKLAP_SURAT-TUGAS_") && pdf.endsWith(".pdf"))
    }

    @Test
    fun allRequiredPermissionsMustBeGranted() {
        assertFalse(PermissionManager.hasAllPermissions(app))
        shadowOf(app).grantPermissions(*PermissionManager.REQUIRED_PERMISSIONS.drop(1).toTypedArray())
        assertFalse(PermissionManager.hasAllPermissions(app))
        AppHost.grantPermissions(app)
        assertTrue(PermissionManager.hasAllPermissions(app))
    }

    private fun lastLocation(helper: LocationHelper): Pair<Double, Double> {
        var result: Pair<Double, Double>? = null
        helper.getLastLocation { lat, lon -> result = lat to lon }
        return result!!
    }

    @Test
    fun locationFixAndAddressOrTheirFallbacks() {
        AppHost.grantPermissions(app)
        val helper = LocationHelper(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        assertEquals(0.0 to 0.0, lastLocation(helper))
        assertEquals("Alamat tidak ditemukan", helper.getAddress(-6.59, 106.79))

        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -6.5950
            longitude = 106.7890
            time = System.currentTimeMillis()
        })
        assertEquals(-6.5950 to 106.7890, lastLocation(helper))
        GeocoderService.addresses = listOf(Address(Locale("id", "ID")).apply { setAddressLine(0, "Jl. Nyi Raja Permas, Bogor") })
        assertEquals("Jl. Nyi Raja Permas, Bogor", helper.getAddress(-6.5950, 106.7890))
    }

    @Test
    fun gpsOnIsReadyAtOnceAndOffAsksThroughTheLauncher() {
        val helper = LocationHelper(Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
        val launched = mutableListOf<IntentSenderRequest>()
        val launcher = object : ActivityResultLauncher<IntentSenderRequest>() {
            override fun launch(input: IntentSenderRequest, options: ActivityOptionsCompat?) {
                launched += input
            }
            override fun unregister() {}
            override fun getContract(): ActivityResultContract<IntentSenderRequest, *> = throw UnsupportedOperationException()
        }
        var ready = 0
        helper.checkAndRequestGps(launcher) { ready++ }
        assertEquals(1, ready)
        assertTrue(launched.isEmpty())

        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        helper.checkAndRequestGps(launcher) { ready++ }
        assertEquals(1, ready)
        assertNotNull(launched.single().intentSender)
    }
}
