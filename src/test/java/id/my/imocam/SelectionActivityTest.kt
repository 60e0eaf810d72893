/*
 * Drives SelectionActivity, opened from the intent that a real MainActivity starts on Lanjut, so
 * its extras are the form's. The tests check which buttons each dinas shows, the wakilan sheet,
 * which screens the buttons open, PDF upload, the done state on return, and logout and exit.
 * PrefManager marks whether the selfie and scan are done for a NIPP, and the screen reads them on
 * resume.
 */
package id.my.imocam

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import id.my.imocam.data.PrefManager
import id.my.imocam.ui.CameraActivity
import id.my.imocam.ui.MainActivity
import id.my.imocam.ui.ScannerActivity
import id.my.imocam.ui.SelectionActivity
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SelectionActivityTest {

    private lateinit var app: Application
    private lateinit var form: MainActivity

    @Before
    fun setUp() {
        app = AppHost.start()
        // Permissions are granted up front, so Lanjut starts the selection screen instead of
        // asking for them.
        AppHost.grantPermissions(app)
        form = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The selection screen as the form's LANJUT opens it. */
    private fun open(dinas: String): ActivityController<SelectionActivity> {
        form.binding.etNama.setText("BUDI")
        form.binding.etNipp.setText("12345")
        form.binding.actJabatan.setText("PPKA", false)
        form.binding.actUpt.setText("STASIUN BOGOR", false)
        form.binding.actDinas.setText(dinas, false)
        form.binding.btnLanjut.performClick()
        return Robolectric.buildActivity(SelectionActivity::class.java, shadowOf(form).nextStartedActivity).setup()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.button(id: Int) = findViewById<MaterialButton>(id)

    @Test
    fun headerAndButtonsFollowTheDinas() {
        val pagi = open("PAGI").get()
        assertEquals(listOf("BUDI", "NIPP: 12345", "PPKA", "STASIUN BOGOR", "PAGI"),
            listOf(R.id.tvNamaUser, R.id.tvNippUser, R.id.tvJabatan, R.id.tvUpt, R.id.tvDinasStatus).map { pagi.text(it) })
        // Visibility of the selfie, scan and PDF buttons, in that order.
        fun shown(a: Activity) = listOf(R.id.btnFotoSelfie, R.id.btnScanDokumen, R.id.btnUploadPdf)
            .map { a.findViewById<View>(it).visibility == View.VISIBLE }
        assertEquals(listOf(true, true, false), shown(pagi))

        val diklat = open("DIKLAT/DIKLAP").get()
        assertEquals(listOf(false, false, true), shown(diklat))
        // DIKLAT/DIKLAP shows only the PDF button, CUTI and SAKIT only the scan button, and
        // WAKILAN all three.
        assertEquals("📄  UPLOAD SURAT TUGAS (PDF)", diklat.text(R.id.btnUploadPdf))
        val cuti = open("CUTI").get()
        assertEquals(listOf(false, true, false), shown(cuti))
        assertEquals("📂  UPLOAD BUKTI CUTI", cuti.text(R.id.btnScanDokumen))
        val sakit = open("SAKIT").get()
        assertEquals(listOf(false, true, false), shown(sakit))
        assertEquals(app.getColor(R.color.kai_orange_accent), sakit.button(R.id.btnScanDokumen).backgroundTintList!!.defaultColor)
        val wakilan = open("WAKILAN").get()
        assertEquals(listOf(true, true, true), shown(wakilan))
        assertEquals("📄  UPLOAD SPPT (PDF)", wakilan.text(R.id.btnUploadPdf))
    }

    @Test
    fun wakilanAsksPositionAndStationAndCarriesThemAlong() {
        val activity = open("WAKILAN").get()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        // The sheet cannot be dismissed. An empty station sets an error and keeps the sheet open.
        assertFalse(shadowOf(sheet).isCancelable)
        val station = sheet.findViewById<AutoCompleteTextView>(R.id.inputStasiun)!!
        sheet.findViewById<View>(R.id.btnLanjutSheet)!!.performClick()
        assertNotNull(station.error)
        assertTrue(sheet.isShowing)

        station.setText("Stasiun Bogor")
        sheet.findViewById<View>(R.id.btnLanjutSheet)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(sheet.isShowing)
        // The typed "Stasiun Bogor" appears as BOGOR after the PPKA jabatan. The same bracketed
        // text then goes to both the camera and the scanner.
        assertEquals("WAKILAN (PPKA BOGOR)", activity.text(R.id.tvDinasStatus))
        activity.button(R.id.btnFotoSelfie).performClick()
        assertEquals("(PPKA BOGOR)", shadowOf(activity).nextStartedActivity.getStringExtra("EXTRA_INFO_WAKILAN"))
        activity.button(R.id.btnScanDokumen).performClick()
        assertEquals("(PPKA BOGOR)", shadowOf(activity).nextStartedActivity.getStringExtra("EXTRA_INFO_WAKILAN"))
    }

    @Test
    fun fotoOpensTheCameraAndScanTheScanner() {
        val activity = open("PAGI").get()
        activity.button(R.id.btnFotoSelfie).performClick()
        val camera = shadowOf(activity).nextStartedActivity
        assertEquals(CameraActivity::class.java.name, camera.component!!.className)
        // The camera gets the identity, the dinas, mode "FOTO KEGIATAN" and an empty wakilan info.
        assertEquals(listOf("BUDI", "12345", "PPKA", "STASIUN BOGOR", "PAGI", "FOTO KEGIATAN", ""),
            listOf("EXTRA_NAMA", "EXTRA_NIPP", "EXTRA_JABATAN", "EXTRA_UPT", "EXTRA_DINAS", "EXTRA_MODE", "EXTRA_INFO_WAKILAN")
                .map { camera.getStringExtra(it) })
        activity.button(R.id.btnScanDokumen).performClick()
        val scanner = shadowOf(activity).nextStartedActivity
        assertEquals(ScannerActivity::class.java.name, scanner.component!!.className)
        assertEquals("12345", scanner.getStringExtra("EXTRA_NIPP"))
    }

    /** Picks [pdf] in the document picker that the PDF button opens. */
    private fun pickPdf(activity: SelectionActivity, pdf: Uri) {
        activity.button(R.id.btnUploadPdf).performClick()
        // The PDF button starts a GET_CONTENT picker for application/pdf, and the picked URI
        // returns through receiveResult.
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("application/pdf", picker.type)
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(pdf))
    }

    @Test
    fun pickedPdfIsUploadedAndMarksTheDayDone() {
        AppHost.setOnline(app, true)
        val activity = open("DIKLAT/DIKLAP").get()
        val pdf = File(app.cacheDir, "picked.pdf").apply { writeText("%PDF-1.4 surat tugas") }
        pickPdf(activity, Uri.fromFile(pdf))
        AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.msg_pdf_success) }

        val obj = AppHost.stored(app, "storage").single()
        // The folder name turns the space into an underscore. The file name uses dashes both for
        // the space and for the slash in DIKLAT/DIKLAP, followed by SURAT-TUGAS.
        assertTrue(obj.path, obj.path.contains("/absensi/STASIUN_BOGOR/DOKUMEN/STASIUN-BOGOR_12345_PPKA_DIKLAT-DIKLAP_SURAT-TUGAS_"))
        // The upload carries the picked file's bytes unchanged.
        assertArrayEquals(pdf.readBytes(), obj.readBytes())
        assertEquals("✅ KIRIM PDF ULANG?", activity.text(R.id.btnUploadPdf))
        assertTrue(PrefManager(app).isScanDoneToday("12345"))

        // Picking a file that does not exist ends in the processing error toast.
        pickPdf(activity, Uri.fromFile(File(app.cacheDir, "gone.pdf")))
        AppHost.idleUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error_pdf_process) }
    }

    @Test
    fun doneSelfieAndScanShowGreenOnReturn() {
        val screen = open("PAGI")
        PrefManager(app).setSelfieDone("12345")
        PrefManager(app).setScanDone("12345")
        // The done marks are set while the screen is open; pausing and resuming makes it read them
        // again.
        screen.pause().resume()
        val green = Color.parseColor("#2E7D32")
        assertEquals("✅  FOTO ULANG?", screen.get().text(R.id.btnFotoSelfie))
        assertEquals(green, screen.get().button(R.id.btnFotoSelfie).backgroundTintList!!.defaultColor)
        assertEquals("✅  UPLOAD ULANG?", screen.get().text(R.id.btnScanDokumen))
        assertEquals(green, screen.get().button(R.id.btnScanDokumen).backgroundTintList!!.defaultColor)
    }

    @Test
    fun gantiAkunGoesBackAndExitClosesTheApp() {
        val back = open("PAGI").get()
        // Changing account finishes at once with the logout toast.
        back.findViewById<View>(R.id.btnGantiAkun).performClick()
        assertTrue(back.isFinishing)
        assertEquals(app.getString(R.string.msg_logout), ShadowToast.getTextOfLatestToast())

        val exit = open("PAGI").get()
        exit.findViewById<View>(R.id.btnExitApp).performClick()
        assertFalse(exit.isFinishing)
        // Exit closes the screen only after a delay, within 1.5 s of main-looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue(exit.isFinishing)
    }
}
