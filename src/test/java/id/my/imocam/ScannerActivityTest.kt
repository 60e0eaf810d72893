/*
 * Drives ScannerActivity, which launches the document scanner as soon as it is set up. The tests
 * answer that intent-sender request through the activity result registry, using pages written as
 * JPEG files, and check the toast, gallery copy, storage upload, log entry and the day's done mark
 * in PrefManager. Upload paths depend on AppHost.setOnline and AppHost.gallery being set up before
 * the activity starts.
 */
package id.my.imocam

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import id.my.imocam.data.PrefManager
import id.my.imocam.ui.ScannerActivity
import java.io.File
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics so saved pages decode with their real dimensions.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScannerActivityTest {

    private lateinit var app: Application

    @Before
    fun setUp() {
        app = AppHost.start()
    }

    /** The scanner as the selection screen's SCAN opens it; it launches the scan at once. */
    private fun scanning(dinas: String): ActivityController<ScannerActivity> {
        // The extras match what the selection screen sends, with an empty wakilan info.
        val intent = Intent(app, ScannerActivity::class.java)
            .putExtra("EXTRA_NAMA", "BUDI").putExtra("EXTRA_NIPP", "12345").putExtra("EXTRA_JABATAN", "PPKA")
            .putExtra("EXTRA_UPT", "STASIUN BOGOR").putExtra("EXTRA_DINAS", dinas).putExtra("EXTRA_INFO_WAKILAN", "")
        return Robolectric.buildActivity(ScannerActivity::class.java, intent).setup()
    }

    private fun scanner(dinas: String) = scanning(dinas).get()

    /** The scanner screen's answer, delivered to the request the activity launched. */
    private fun answer(activity: ScannerActivity, resultCode: Int, data: Intent?) {
        // The activity's last intent-sender request supplies the request code; dispatching on it
        // delivers the answer as the scanner would.
        val request = shadowOf(activity).lastIntentSenderRequest
        activity.activityResultRegistry.dispatchResult(request.requestCode, resultCode, data)
    }

    private fun page(width: Int, height: Int): Uri {
        // Each call overwrites the same cache file.
        val file = File(app.cacheDir, "page.jpg")
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file)
    }

    @Test
    fun cancelledScanClosesTheScreen() {
        val activity = scanner("PAGI")
        answer(activity, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.msg_scanner_cancel), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun scannedPageIsSavedUploadedAndMarksTheDayDone() {
        AppHost.setOnline(app, true)
        val gallery = AppHost.gallery(app)
        val activity = scanner("CUTI")
        answer(activity, Activity.RESULT_OK, Intent().setData(page(1200, 1600)))
        AppHost.idleUntil { activity.isFinishing }

        assertEquals(app.getString(R.string.msg_scan_success_special, "CUTI"), ShadowToast.getTextOfLatestToast())
        val saved = shadowOf(app.contentResolver).insertStatements.single().contentValues
        // For CUTI the dinas and the document type both read CUTI in the display name.
        assertTrue(saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).contains("_CUTI_CUTI_"))
        // A 1200 px wide page is under the 2500 px limit, so it is saved at its own width.
        assertEquals(1200, BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size()).width)
        assertTrue(AppHost.stored(app, "storage").single().path.contains("/absensi/STASIUN_BOGOR/DOKUMEN/"))
        assertEquals(1, AppHost.stored(app, "firestore").size)
        assertTrue(PrefManager(app).isScanDoneToday("12345"))
    }

    @Test
    fun pagesOver2500PixelsAreScaledDownToThatSide() {
        AppHost.setOnline(app, true)
        val gallery = AppHost.gallery(app)
        val activity = scanner("PAGI")
        answer(activity, Activity.RESULT_OK, Intent().setData(page(3000, 2000)))
        AppHost.idleUntil { activity.isFinishing }
        assertEquals(app.getString(R.string.msg_scan_success_std), ShadowToast.getTextOfLatestToast())
        val saved = BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size())
        // For 3000x2000 the longer side becomes 2500, and the height 2000 × 2500 / 3000 = 1666.67
        // is truncated to 1666.
        assertEquals(2500 to 1666, saved.width to saved.height)
    }

    @Test
    fun recreatedScreenOpensNoSecondScanAndTakesTheOpenOnesPage() {
        AppHost.setOnline(app, true)
        AppHost.gallery(app)
        val controller = scanning("PAGI")
        // The request code is taken before recreation, because the recreated activity launches no
        // scan of its own.
        val request = shadowOf(controller.get()).lastIntentSenderRequest
        val activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(activity).lastIntentSenderRequest)
        // The result goes to the old request code, and the recreated activity still handles the
        // page and marks the day done.
        activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, Intent().setData(page(1200, 1600)))
        AppHost.idleUntil { activity.isFinishing }
        assertTrue(PrefManager(app).isScanDoneToday("12345"))
    }
}
