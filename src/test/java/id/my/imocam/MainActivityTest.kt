/*
 * Drives MainActivity, the identity form, through Robolectric. The tests cover the dropdowns,
 * validation, saving and restoring the identity, the permission flow and the hand-off to
 * SelectionActivity. They also cover the LIBUR shortcut that stamps, saves and uploads, reset,
 * help and credits, and the Remote Config update check. AppHost starts the app, grants or
 * withholds permissions and exposes the gallery and stored uploads. Some steps must idle the main
 * looper or wait for background work before checking.
 */
package id.my.imocam

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import id.my.imocam.ui.MainActivity
import id.my.imocam.ui.SelectionActivity
import id.my.imocam.utils.PermissionManager
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = AppHost.start()
    }

    /**
     * The launcher class and intent come from the app's manifest through AppHost. setup runs the
     * activity through create, start and resume.
     */
    private fun launch(): ActivityController<MainActivity> {
        val (activityClass, intent) = AppHost.launcher(app)
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(activityClass as Class<MainActivity>, intent).setup()
    }

    /**
     * Passing false to setText on the dropdowns sets the text without filtering the suggestion
     * list.
     */
    private fun MainActivity.fill(nama: String, nipp: String, jabatan: String, upt: String, dinas: String) {
        binding.etNama.setText(nama)
        binding.etNipp.setText(nipp)
        binding.actJabatan.setText(jabatan, false)
        binding.actUpt.setText(upt, false)
        binding.actDinas.setText(dinas, false)
    }

    private fun string(id: Int) = app.getString(id)

    @Test
    fun launcherShowsTheFormWithItsThreeDropdownsFilled() {
        val activity = launch().get()
        val b = activity.binding
        // The three dropdown lists are checked by count and by their first, last and ninth
        // entries.
        assertEquals(21, b.actJabatan.adapter.count)
        assertEquals("KAPUSDAL", b.actJabatan.adapter.getItem(0))
        assertEquals("PUSDALOPKA", b.actUpt.adapter.getItem(b.actUpt.adapter.count - 1))
        assertEquals("DIKLAT/DIKLAP", b.actDinas.adapter.getItem(8))
        assertEquals("IMOCam v2.1 (Build 3)", b.tvAppVersion.text.toString())
    }

    @Test
    fun identityIsCapitalisedSavedAndRestoredButDinasStartsEmpty() {
        AppHost.grantPermissions(app)
        val first = launch()
        first.get().fill("budi santoso", "12345", "PPKA", "STASIUN BOGOR", "PAGI")
        assertEquals("BUDI SANTOSO", first.get().binding.etNama.text.toString())
        first.get().binding.btnLanjut.performClick()
        // Pausing and resuming the same activity shows the dinas field is cleared on return even
        // though the identity was saved.
        first.pause().resume()
        assertEquals("", first.get().binding.actDinas.text.toString())

        // A second launch reads back what the first Lanjut saved, apart from dinas.
        val again = launch().get().binding
        assertEquals("BUDI SANTOSO", again.etNama.text.toString())
        assertEquals("12345", again.etNipp.text.toString())
        assertEquals("PPKA", again.actJabatan.text.toString())
        assertEquals("STASIUN BOGOR", again.actUpt.text.toString())
        assertEquals("", again.actDinas.text.toString())
    }

    @Test
    fun lanjutWithAnEmptyFieldSavesNothing() {
        AppHost.grantPermissions(app)
        val activity = launch().get()
        // UPT is left empty, so nothing is saved, no screen opens and only the incomplete-data
        // toast appears.
        activity.fill("BUDI", "12345", "PPKA", "", "PAGI")
        activity.binding.btnLanjut.performClick()
        assertEquals(string(R.string.msg_data_incomplete), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(app.getSharedPreferences("imocam_prefs", 0).contains("nama"))
    }

    @Test
    fun lanjutOpensSelectionWithTheFiveExtras() {
        AppHost.grantPermissions(app)
        val activity = launch().get()
        activity.fill("BUDI", "12345", "PPKA", "STASIUN BOGOR", "SIANG")
        activity.binding.btnLanjut.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(SelectionActivity::class.java.name, next.component!!.className)
        // The extra keys are listed in the same order as the filled values, so each key is paired
        // with its value.
        assertEquals(listOf("BUDI", "12345", "PPKA", "STASIUN BOGOR", "SIANG"),
            listOf("EXTRA_NAMA", "EXTRA_NIPP", "EXTRA_JABATAN", "EXTRA_UPT", "EXTRA_DINAS").map { next.getStringExtra(it) })
    }

    /** The person's answer on the system's permission screen, delivered as Android delivers it. */
    private fun answerPermissions(activity: MainActivity, vararg results: Int) {
        // The permission request goes out as an activity-for-result launch, so the answer goes
        // back through receiveResult with that request's intent.
        val request = shadowOf(activity).nextStartedActivityForResult
        // Results pair by index with REQUIRED_PERMISSIONS, so the second value answers its second
        // permission.
        val answer = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PermissionManager.REQUIRED_PERMISSIONS)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer)
    }

    /**
     * Each nextStartedActivity call removes one entry, and generateSequence stops at the first
     * null, so this drains every activity started so far.
     */
    private fun started(activity: MainActivity) =
        generateSequence { shadowOf(activity).nextStartedActivity }.map { it.component?.className }.toList()

    @Test
    fun missingPermissionsAreAskedForAndADenialStops() {
        // Notification permission is granted first, so launching asks for nothing and the only
        // request seen is the one Lanjut makes.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch().get()
        activity.fill("BUDI", "12345", "PPKA", "STASIUN BOGOR", "PAGI")
        activity.binding.btnLanjut.performClick()
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertEquals(PermissionManager.REQUIRED_PERMISSIONS.toList(), asked)
        val granted = PackageManager.PERMISSION_GRANTED
        // A single denial among three is enough to stop the flow with the permission toast.
        answerPermissions(activity, granted, PackageManager.PERMISSION_DENIED, granted)
        assertEquals(string(R.string.msg_permission_required), ShadowToast.getTextOfLatestToast())
        assertFalse(SelectionActivity::class.java.name in started(activity))

        // A second Lanjut asks again; granting all three then opens SelectionActivity.
        activity.binding.btnLanjut.performClick()
        answerPermissions(activity, granted, granted, granted)
        assertTrue(SelectionActivity::class.java.name in started(activity))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun liburStampsSavesUploadsAndClosesTheApp() {
        AppHost.grantPermissions(app)
        AppHost.setOnline(app, true)
        val gallery = AppHost.gallery(app)
        val activity = launch().get()
        activity.fill("BUDI", "12345", "PPKA", "STASIUN BOGOR", "LIBUR")
        activity.binding.btnLanjut.performClick()
        // The stamp, save and upload run in the background, so the test waits for the LIBUR toast
        // before checking.
        AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == string(R.string.msg_dinas_libur) }

        val photo = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size())
        assertEquals(720, photo.width)
        val template = BitmapFactory.decodeResource(app.resources, R.drawable.img_template_absen)
        // A pixel well inside the picture still matches the template, while one near the lower
        // right has lost more than 40 in blue, so something was drawn over the template there.
        assertEquals(template.getPixel(360, 600), photo.getPixel(360, 600))
        assertTrue(Color.blue(photo.getPixel(700, 1270)) < Color.blue(template.getPixel(700, 1270)) - 40)

        val objects = AppHost.stored(app, "storage")
        assertEquals(1, objects.size)
        // Exactly one object goes to storage, under the station's KEGIATAN folder.
        assertTrue(objects[0].path.contains("storage/absensi/STASIUN_BOGOR/KEGIATAN/"))
        val log = AppHost.document(AppHost.stored(app, "firestore").single())
        assertEquals("BUDI", log.getJSONObject("user").getString("nama"))
        assertEquals("LIBUR", log.getJSONObject("user").getString("dinas"))

        assertFalse(activity.isFinishing)
        // The app closes only after a delay; advancing the main looper's clock four seconds lets
        // it happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resetClearsTheFormAndTheSavedIdentity() {
        AppHost.grantPermissions(app)
        val activity = launch().get()
        activity.fill("BUDI", "12345", "PPKA", "STASIUN BOGOR", "PAGI")
        activity.binding.btnLanjut.performClick()
        // Reset comes after a successful Lanjut, so it has a saved identity to clear, as the next
        // launch shows.
        activity.binding.tvReset.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(string(R.string.msg_form_reset), ShadowToast.getTextOfLatestToast())
        assertEquals("", activity.binding.etNama.text.toString())
        assertEquals("", activity.binding.actUpt.text.toString())

        val again = launch().get().binding
        assertEquals("", again.etNama.text.toString())
        assertEquals("", again.etNipp.text.toString())
    }

    @Test
    fun whatsappOpensTheHelpChatOrSaysItCannot() {
        val activity = launch().get()
        activity.binding.btnWhatsapp.performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertTrue(view.dataString!!.startsWith("https://api.whatsapp.com/send?phone=620000000000&text=Halo+Admin+IMOCam"))

        // With activity checking on, starting an intent that no activity handles throws, which the
        // app turns into the error toast.
        shadowOf(app).checkActivities(true)
        activity.binding.btnWhatsapp.performClick()
        assertEquals(string(R.string.error_whatsapp), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun versionLabelShowsTheCredits() {
        val activity = launch().get()
        activity.binding.tvAppVersion.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The credits dialog is an AlertDialog whose message begins with "Code by".
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.startsWith("Code by"))
    }

    /**
     * Fetched values as firebase-config keeps them between fetches, fetched just now. Remote
     * Config reads them when Firebase starts, so the app starts again after.
     */
    private fun remoteConfigFetched(code: String, url: String) {
        val appId = string(R.string.google_app_id)
        val now = System.currentTimeMillis()
        // The file name and prefs name are keyed by the google_app_id resource. The file holds the
        // fetched keys and the fetch time now.
        File(app.filesDir, "frc_${appId}_firebase_fetch.json").writeText(
            """{"configs_key":{"latest_version_code":"$code","update_url":"$url"},"fetch_time_key":$now,""" +
                """"abt_experiments_key":[],"personalization_metadata_key":{},"template_version_number_key":1}"""
        )
        // commit writes synchronously, so the settings are on disk before Firebase starts again.
        app.getSharedPreferences("frc_${appId}_firebase_settings", 0).edit()
            .putLong("last_fetch_time_in_millis", now).putInt("last_fetch_status", -1).commit()
    }

    private fun updateDialogAfterStart(): Pair<MainActivity, AlertDialog?> {
        // Starting the app again lets Firebase read the files written before this call.
        AppHost.start()
        val activity = launch().get()
        // The config is applied off the main thread, so the test polls for up to 1.5 s of real
        // time. It idles the main looper every 20 ms and returns the first AlertDialog it finds,
        // or null.
        val end = System.currentTimeMillis() + 1500
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { return activity to it }
            Thread.sleep(20)
        }
        return activity to null
    }

    @Test
    fun newerRemoteVersionShowsTheUpdateDialog() {
        // Code 5 is above the build 3 the version label shows, and the URL uses https, so the
        // dialog appears.
        remoteConfigFetched("5", "https://updates.example/imocam.apk")
        val (activity, dialog) = updateDialogAfterStart()
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button opens the update URL; the negative one only shows the later toast.
        assertEquals("https://updates.example/imocam.apk", shadowOf(activity).nextStartedActivity.dataString)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(string(R.string.msg_update_later), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun failedFetchLowerVersionOrNonHttpUrlShowNoDialog() {
        // Nothing fetched, code 3 (not above build 3) and a non-http URL even with code 9 each
        // give no dialog.
        assertNull(updateDialogAfterStart().second)
        remoteConfigFetched("3", "https://updates.example/imocam.apk")
        assertNull(updateDialogAfterStart().second)
        remoteConfigFetched("9", "market://details?id=id.my.imocam")
        assertNull(updateDialogAfterStart().second)
    }

    @Test
    fun notificationPermissionIsAskedWhenNotGranted() {
        // Without notification permission, the launch itself asks for it with request code 101;
        // once granted, a new launch asks for nothing.
        val request = shadowOf(launch().get()).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        assertEquals(101, request.requestCode)

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }
}
