/*
 * Robolectric tests that drive the camera screen end to end through the shadows listed in @Config
 * and the AppHost helpers. Each launches the activity with the extras the selection screen sends,
 * then checks the overlay text, the timer, what capture shows and what saving leaves in the
 * gallery, the stores and the preferences. setUp prepares the app, grants permissions, installs
 * the camera and sets a scene that is half red and half blue; tearDown shuts the camera down
 * again. NATIVE graphics mode gives bitmaps real pixels, which the color checks read.
 */
package id.my.imocam

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.view.PreviewView
import id.my.imocam.data.PrefManager
import id.my.imocam.ui.CameraActivity
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [GeocoderService::class, CameraSession::class, CameraImage::class, CameraImageReader::class, CameraSurfaceView::class])
class CameraActivityTest {

    private lateinit var app: Application
    /**
     * These are the values compared with CameraDevice.streaming in previewOn.
     */
    private val front = 0
    private val back = 1

    @Before
    fun setUp() {
        app = AppHost.start()
        AppHost.grantPermissions(app)
        CameraDevice.install(app)
        // The scene: its top half red, its bottom half blue, on a sensor turned 90 degrees.
        CameraDevice.shoot(Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply {
            // Rows 0 to 119 are red and rows 120 to 239 are blue.
            for (y in 0 until 240) for (x in 0 until 320) setPixel(x, y, if (y < 120) Color.RED else Color.BLUE)
        })
    }

    @After
    fun tearDown() = CameraDevice.shutdown(app)

    /** The camera screen as SelectionActivity.bukaKamera opens it, for a WAKILAN shift. */
    private fun launch(): CameraActivity {
        val intent = Intent(app, CameraActivity::class.java)
            .putExtra("EXTRA_NAMA", "BUDI").putExtra("EXTRA_NIPP", "12345").putExtra("EXTRA_JABATAN", "PPKA")
            .putExtra("EXTRA_UPT", "STASIUN BOGOR").putExtra("EXTRA_DINAS", "WAKILAN")
            .putExtra("EXTRA_MODE", "FOTO KEGIATAN").putExtra("EXTRA_INFO_WAKILAN", "(PPKA BOGOR)")
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(CameraActivity::class.java, intent).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()
    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
    /**
     * A getter, so each use reads the location manager shadow of the current app.
     */
    private val locations get() = shadowOf(app.getSystemService(LocationManager::class.java))

    /**
     * Waits until the camera streams with the asked facing and the PreviewView reports STREAMING
     * as well.
     */
    private fun CameraActivity.previewOn(facing: Int) = AppHost.idleUntil {
        CameraDevice.streaming == facing &&
            findViewById<PreviewView>(R.id.viewFinder).previewStreamState.value == PreviewView.StreamState.STREAMING
    }

    private fun CameraActivity.capture(): Bitmap {
        click(R.id.btnCapture)
        AppHost.idleUntil { shown(R.id.previewContainer) }
        return (findViewById<ImageView>(R.id.imgPreview).drawable as BitmapDrawable).bitmap
    }

    /** The system's location dialog answers the screen's request. */
    private fun CameraActivity.answerLocation(result: Int) =
        activityResultRegistry.dispatchResult(shadowOf(this).lastIntentSenderRequest.requestCode, result, null)

    @Test
    fun cameraStartsWithLocationOnOrOnceTheDialogTurnsItOn() {
        // Location is on by default, so the preview starts without any dialog.
        launch().previewOn(front)

        locations.setLocationEnabled(false)
        val declined = launch()
        // Declining shows the denial toast and finishes the screen.
        declined.answerLocation(Activity.RESULT_CANCELED)
        assertEquals(app.getString(R.string.msg_gps_denied), ShadowToast.getTextOfLatestToast())
        assertTrue(declined.isFinishing)
        val accepted = launch()
        accepted.answerLocation(Activity.RESULT_OK)
        accepted.previewOn(front)
    }

    @Test
    fun overlayShowsIdentityTimeAndLocation() {
        val activity = launch()
        assertEquals("NAMA: BUDI | NIPP: 12345", activity.text(R.id.tvLiveNamaNipp))
        assertEquals("JABATAN: PPKA | DINAS: WAKILAN (PPKA BOGOR)", activity.text(R.id.tvLiveJabatan))
        assertEquals("UPT: STASIUN BOGOR", activity.text(R.id.tvLiveUpt))
        assertEquals("🔍 MENCARI SINYAL GPS...", activity.text(R.id.tvLiveLocation))
        // The pattern is: uppercase day name, day number, uppercase month (possibly abbreviated
        // with a dot), four-digit year, then hh:mm:ss.
        assertTrue(activity.text(R.id.tvLiveDate).matches(Regex("WAKTU: [A-Z]+, \\d+ [A-Z.]+ \\d{4} \\d\\d:\\d\\d:\\d\\d")))

        // The date text is cleared so the check below proves the clock rewrote it.
        activity.findViewById<TextView>(R.id.tvLiveDate).text = ""
        GeocoderService.addresses = listOf(Address(Locale("id", "ID")).apply { setAddressLine(0, "Jl. Dewi Sartika, Bogor") })
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = -6.595; longitude = 106.79; time = System.currentTimeMillis()
        })
        idleFor(1)
        assertTrue(activity.text(R.id.tvLiveDate).startsWith("WAKTU: "))
        assertEquals("LOKASI: -6.595, 106.79", activity.text(R.id.tvLiveLocation))
        // The address is shown uppercased; geocoding runs off the main thread, so the test waits
        // for it.
        AppHost.idleUntil { activity.text(R.id.tvLiveAddress) == "ALAMAT: JL. DEWI SARTIKA, BOGOR" }
    }

    @Test
    fun timerCyclesAndATimedCaptureCountsDownFirst() {
        val activity = launch()
        activity.previewOn(front)
        // The label is read before each click: OFF, 3s, 5s, 10s, OFF. The fifth click leaves the
        // timer at 3s, which the capture below counts down from.
        val timers = (1..5).map { activity.text(R.id.btnTimer).also { activity.click(R.id.btnTimer) } }
        assertEquals(listOf("TIMER\nOFF", "TIMER\n3s", "TIMER\n5s", "TIMER\n10s", "TIMER\nOFF"), timers)

        activity.click(R.id.btnCapture)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.shown(R.id.tvCountdown))
        // Each second of idling moves the countdown one step, from 3 to 2 to 1.
        assertEquals(listOf("3", "2", "1"), (1..3).map { activity.text(R.id.tvCountdown).also { idleFor(1) } })
        assertFalse(activity.shown(R.id.tvCountdown))
        AppHost.idleUntil { activity.shown(R.id.previewContainer) }
    }

    /**
     * isRed means the red channel is more than twice the blue; light is the sum of the three
     * channels.
     */
    private fun Bitmap.isRed(x: Int, y: Int) = getPixel(x, y).let { Color.red(it) > 2 * Color.blue(it) }
    private fun Bitmap.light(x: Int, y: Int) = getPixel(x, y).let { Color.red(it) + Color.green(it) + Color.blue(it) }

    @Test
    fun captureShowsTheTurnedMirroredStampedPhoto() {
        val activity = launch()
        activity.previewOn(front)
        val selfie = activity.capture()
        // The 320×240 scene comes out 240 wide and 320 tall, which shows it was turned.
        assertEquals(240 to 320, selfie.width to selfie.height)
        // At row 150, x=60 is red and x=180 is not, so the red half lands on the left of the
        // mirrored front photo.
        assertTrue(selfie.isRed(60, 150) && !selfie.isRed(180, 150))
        // Row 316, four rows from the bottom, must be at least 60 darker than mid-image, which
        // shows the stamped text box.
        assertTrue("dark text box at the bottom", selfie.light(180, 316) < selfie.light(180, 150) - 60)
        assertTrue(activity.shown(R.id.btnRetake) && activity.shown(R.id.btnSave))
    }

    @Test
    fun mirrorSwitchAndRetakeControlTheNextPhoto() {
        val activity = launch()
        activity.previewOn(front)
        assertEquals("MIRROR\nON", activity.text(R.id.btnMirror))
        activity.click(R.id.btnMirror)
        assertEquals("MIRROR\nOFF", activity.text(R.id.btnMirror))
        // With mirroring off, red moves to the right side, at x=180.
        assertTrue(activity.capture().isRed(180, 150))

        activity.click(R.id.btnRetake)
        assertFalse(activity.shown(R.id.previewContainer))
        assertTrue(activity.shown(R.id.viewFinder) && activity.shown(R.id.clLiveOverlay))
        activity.click(R.id.btnSwitchCamera)
        activity.previewOn(back)
        // The mirror button is hidden on the back camera, and its photo also has red on the right.
        assertFalse(activity.shown(R.id.btnMirror))
        assertTrue(activity.capture().isRed(180, 150))
        activity.click(R.id.btnRetake)
        activity.click(R.id.btnSwitchCamera)
        activity.previewOn(front)
        // Returning to the front camera shows MIRROR ON again, although it was switched off
        // earlier.
        assertEquals("MIRROR\nON", activity.text(R.id.btnMirror))
    }

    @Test
    fun saveKeepsUploadsMarksTheSelfieAndCloses() {
        AppHost.setOnline(app, true)
        val gallery = AppHost.gallery(app)
        val activity = launch()
        activity.previewOn(front)
        activity.capture()
        activity.click(R.id.btnSave)
        AppHost.idleUntil { activity.isFinishing }

        // The gallery bytes decode to a 240-wide image, so the turned photo was written there.
        assertEquals(240, BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size()).width)
        // The UPT's space comes out as '_', and the mode "FOTO KEGIATAN" is stored as KEGIATAN in
        // the path.
        assertTrue(AppHost.stored(app, "storage").single().path.contains("files/storage/absensi/STASIUN_BOGOR/KEGIATAN/"))
        val log = AppHost.stored(app, "firestore").single()
        assertTrue(log.path.matches(Regex(".*files/firestore/log_absensi_v2/\\d{4}-\\d\\d-\\d\\d/Data/.*")))
        // The dinas is saved together with the EXTRA_INFO_WAKILAN text.
        assertEquals("WAKILAN (PPKA BOGOR)", AppHost.document(log).getJSONObject("user").getString("dinas"))
        assertTrue(PrefManager(app).isSelfieDoneToday("12345"))
        assertEquals(app.getString(R.string.msg_upload_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun retakeWhileSavingLetsTheSaveFinish() {
        AppHost.setOnline(app, true)
        AppHost.gallery(app)
        val activity = launch()
        activity.previewOn(front)
        activity.capture()
        activity.click(R.id.btnSave)
        // Retake is clicked before any idling, while the save is still running; the save still
        // completes, and the selfie is marked as done for today.
        activity.click(R.id.btnRetake)
        AppHost.idleUntil { activity.isFinishing }
        assertTrue(PrefManager(app).isSelfieDoneToday("12345"))
    }
}
