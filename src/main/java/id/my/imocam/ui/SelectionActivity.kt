/*
 * Shows the logged-in user's identity and duty type (dinas), and offers the matching attendance
 * actions: a selfie camera, a document scanner, or a PDF upload. onCreate reads the user and dinas
 * from the launching Intent. setupDynamicUI then decides which buttons are visible, and onResume
 * recolours them from per-NIPP "done today" flags kept in PrefManager. For the WAKILAN duty, every
 * action is routed through handleWakilanAction, which first collects a position and station in a
 * bottom sheet and caches the result in cachedInfoWakilan. PDFs go through the system picker, are
 * renamed and copied to cache off the main thread, and are then passed to CloudManager, whose
 * success callback sets the scan-done flag.
 */
package id.my.imocam.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import id.my.imocam.R
import id.my.imocam.data.PrefManager
import id.my.imocam.utils.CloudManager
import id.my.imocam.utils.FileHelper
import id.my.imocam.utils.NamingUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectionActivity : AppCompatActivity() {

    private lateinit var pref: PrefManager
    private lateinit var btnSelfie: MaterialButton
    private lateinit var btnScan: MaterialButton
    private lateinit var btnPdf: MaterialButton
    private lateinit var tvDinas: TextView

    // Variabel Penyimpan Data User
    private var nama = ""
    /**
     * These values arrive as Intent extras in onCreate and are passed on unchanged to
     * CameraActivity, ScannerActivity and the PDF upload map.
     */
    var nipp = ""
    var jabatan = ""
    var upt = ""
    private var currentDinas = ""
    /**
     * Used only as the key for PrefManager's daily flags, so the selfie and scan status are
     * tracked per NIPP.
     */
    private var nippUser = "" // Variabel tambahan untuk Cache User (secara default pakai nipp)
    /**
     * Holds the formatted "(POSITION STATION)" text after the WAKILAN sheet is confirmed; while it
     * is empty, handleWakilanAction reopens the sheet before running any action.
     */
    private var cachedInfoWakilan = ""

    /**
     * Suggestions for the station field of the WAKILAN sheet; the "STASIUN " prefix is stripped
     * again when the sheet is confirmed.
     */
    private val listStasiun = arrayOf(
        "STASIUN ANCOL", "STASIUN ANGKE", "STASIUN BASOETTA", "STASIUN BATUCEPER", "STASIUN BATUTULIS",
        "STASIUN BEKASI", "STASIUN BEKASITIMUR", "STASIUN BOGOR", "STASIUN BOJONGGEDE", "STASIUN BUARAN",
        "STASIUN CAKUNG", "STASIUN CATANG", "STASIUN CAWANG", "STASIUN CIBADAK", "STASIUN CIBINONG",
        "STASIUN CIBITUNG", "STASIUN CICURUG", "STASIUN CIGADING", "STASIUN CIGOMBONG", "STASIUN CIKAMPEK",
        "STASIUN CIKARANG", "STASIUN CIKEUSAL", "STASIUN CIKINI", "STASIUN CILEBUT", "STASIUN CILEGON",
        "STASIUN CISAAT", "STASIUN CISAUK", "STASIUN CITAYAM", "STASIUN CITERAS", "STASIUN DARU",
        "STASIUN DAWUAN", "STASIUN DEPOK", "STASIUN DEPOKBARU", "STASIUN DURENKALIBATA", "STASIUN DURI",
        "STASIUN GAMBIR", "STASIUN GANGSENTIONG", "STASIUN GONDANGDIA", "STASIUN GROGOL", "STASIUN JAKARTAKOTA",
        "STASIUN JAKARTAGUDANG", "STASIUN JAMBUBARU", "STASIUN JATAKE", "STASIUN JATINEGARA", "STASIUN JAYAKARTA",
        "STASIUN JUANDA", "STASIUN JURANGMANGU", "STASIUN KALIDERES", "STASIUN KAMPUNGBANDAN", "STASIUN KARANGANTU",
        "STASIUN KARANGTENGAH", "STASIUN KARAWANG", "STASIUN KARET", "STASIUN KEBAYORAN", "STASIUN KEDUNGGEDEH",
        "STASIUN KEMAYORAN", "STASIUN KLARI", "STASIUN KLENDER", "STASIUN KLENDERBARU", "STASIUN KOSAMBI",
        "STASIUN KRAMAT", "STASIUN KRANJI", "STASIUN KRENCENG", "STASIUN LEMAHABANG", "STASIUN LENTENGAGUNG",
        "STASIUN MAJA", "STASIUN MANGGABESAR", "STASIUN MANGGARAI", "STASIUN MASENG", "STASIUN MATRAMAN",
        "STASIUN MERAK", "STASIUN NAMBO", "STASIUN PALMERAH", "STASIUN PARUNGKUDA", "STASIUN PARUNGPANJANG",
        "STASIUN PASARMINGGU", "STASIUN PASARMINGGUBARU", "STASIUN PASARSENEN", "STASIUN PASOSO", "STASIUN PESING",
        "STASIUN PONDOKCINA", "STASIUN PONDOKJATI", "STASIUN PONDOKRANJI", "STASIUN PORIS", "STASIUN RAJAWALI",
        "STASIUN RANGKASBITUNG", "STASIUN RAWABUAYA", "STASIUN RAWABUNTU", "STASIUN SAWAHBESAR", "STASIUN SERANG",
        "STASIUN SERPONG", "STASIUN SUDIMARA", "STASIUN SUDIRMAN", "STASIUN SUDIRMANBARU", "STASIUN SUKABUMI",
        "STASIUN SUNGAILAGOA", "STASIUN TAMANKOTA", "STASIUN TAMBUN", "STASIUN TANAHTINGGI", "STASIUN TANAHABANG",
        "STASIUN TANGERANG", "STASIUN TANJUNGBARAT", "STASIUN TANJUNGPRIOK", "STASIUN TEBET", "STASIUN TELAGAMURNI",
        "STASIUN TENJO", "STASIUN TIGARAKSA", "STASIUN TONJONGBARU", "STASIUN UNIVINDONESIA", "STASIUN UNIVPANCASILA",
        "STASIUN WALANTAKA", "PUSDALOPKA"
    )

    private lateinit var loadingContainer: View

    /**
     * Registered as a field initializer so the launcher exists before the activity starts.
     * GetContent returns a null Uri when the user backs out of the picker, and in that case
     * nothing is uploaded.
     */
    private val pdfPickerLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            processPdfUpload(uri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selection)

        pref = PrefManager(this)
        btnSelfie = findViewById(R.id.btnFotoSelfie)
        btnScan = findViewById(R.id.btnScanDokumen)
        btnPdf = findViewById(R.id.btnUploadPdf)

        val tvNamaUser = findViewById<TextView>(R.id.tvNamaUser)
        val tvNippUser = findViewById<TextView>(R.id.tvNippUser)
        val tvJabatan = findViewById<TextView>(R.id.tvJabatan)
        val tvUpt = findViewById<TextView>(R.id.tvUpt)
        tvDinas = findViewById(R.id.tvDinasStatus)
        val btnGantiAkun = findViewById<TextView>(R.id.btnGantiAkun)
        val btnExitApp = findViewById<TextView>(R.id.btnExitApp)

        loadingContainer = findViewById(R.id.loadingContainer)

        // AMBIL DATA DARI INTENT
        currentDinas = intent.getStringExtra("EXTRA_DINAS")?.trim()?.uppercase() ?: "-"
        // Each missing extra falls back to a placeholder. The dinas value above is trimmed and
        // upper-cased, so an extra of " cuti" matches the "CUTI" branch of setupDynamicUI, while a
        // missing one becomes "-" and takes the default branch.
        nama = intent.getStringExtra("EXTRA_NAMA") ?: "Tanpa Nama"
        nipp = intent.getStringExtra("EXTRA_NIPP") ?: "-"
        jabatan = intent.getStringExtra("EXTRA_JABATAN") ?: "-"
        upt = intent.getStringExtra("EXTRA_UPT") ?: "-"

        // Set nippUser dengan nipp untuk operasional Preference/Cache
        nippUser = nipp

        tvNamaUser.text = nama
        tvNippUser.text = "NIPP: $nipp"
        tvJabatan.text = jabatan
        tvUpt.text = upt

        // --- LOGIKA UI ---
        tvDinas.text = currentDinas
        // This must run before onResume, because checkDailyStatus only restyles btnSelfie when
        // this step has left it visible.
        setupDynamicUI(currentDinas)

        // --- LOGIKA DIALOG WAKILAN ---
        if (currentDinas == "WAKILAN") {
            // For WAKILAN the sheet opens straight away, so the header shows the chosen post
            // before any button is pressed.
            showWakilanDialog { info ->
                cachedInfoWakilan = info
                tvDinas.text = "WAKILAN $info"
            }
        }

        // --- KLIK TOMBOL-TOMBOL ---

        btnSelfie.setOnClickListener {
            handleWakilanAction { infoWakilan -> bukaKamera(infoWakilan) }
        }

        btnScan.setOnClickListener {
            handleWakilanAction { infoWakilan -> bukaScanner(infoWakilan) }
        }

        btnPdf.setOnClickListener {
            // The picker is filtered by MIME type, so only PDFs can be chosen; the WAKILAN info is
            // not needed here because processPdfUpload reads cachedInfoWakilan itself.
            handleWakilanAction { _ -> pdfPickerLauncher.launch("application/pdf") }
        }

        btnGantiAkun.setOnClickListener {
            Toast.makeText(this, getString(R.string.msg_logout), Toast.LENGTH_SHORT).show()
            // Only this activity is closed; the user returns to whichever screen started it.
            finish()
        }

        btnExitApp.setOnClickListener {
            Toast.makeText(this, getString(R.string.msg_exit), Toast.LENGTH_SHORT).show()
            // The 1.5 s delay keeps the toast on screen before finishAffinity closes every
            // activity in this task.
            Handler(Looper.getMainLooper()).postDelayed({
                finishAffinity()
            }, 1500)
        }
    }

    /**
     * Gate for every action button. For a non-WAKILAN dinas the action runs at once with an empty
     * string. For WAKILAN it reuses the cached info, or it opens the sheet, caches and displays
     * the choice, and then continues with the same action, so one tap both completes the sheet and
     * launches the camera or scanner.
     */
    private fun handleWakilanAction(action: (String) -> Unit) {
        if (currentDinas == "WAKILAN") {
            if (cachedInfoWakilan.isNotEmpty()) {
                action(cachedInfoWakilan)
            } else {
                showWakilanDialog { info ->
                    cachedInfoWakilan = info
                    tvDinas.text = "WAKILAN $info"
                    action(info)
                }
            }
        } else {
            action("")
        }
    }

    /**
     * All three buttons are reset to the default state first, so each dinas branch only has to
     * turn things off or relabel them. For example, CUTI hides the selfie button and shows only a
     * relabelled scan button, DIKLAT/DIKLAP shows only the PDF button, and WAKILAN shows both the
     * scan and PDF buttons.
     */
    private fun setupDynamicUI(dinas: String) {
        btnSelfie.visibility = View.VISIBLE
        btnScan.visibility = View.VISIBLE
        btnPdf.visibility = View.GONE

        // Reset warna tombol ke default biru
        btnScan.backgroundTintList = ContextCompat.getColorStateList(this, R.color.kai_blue_primary)

        when (dinas) {
            "DIKLAT/DIKLAP" -> {
                btnScan.visibility = View.GONE // Matikan Scan
                btnSelfie.visibility = View.GONE // Matikan Selfie

                btnPdf.visibility = View.VISIBLE
                btnPdf.text = "📄  UPLOAD SURAT TUGAS (PDF)"
            }
            "CUTI" -> {
                btnSelfie.visibility = View.GONE
                btnScan.text = "📂  UPLOAD BUKTI CUTI"
            }
            "SAKIT" -> {
                btnSelfie.visibility = View.GONE
                btnScan.text = "💊  UPLOAD SURAT DOKTER"
                btnScan.backgroundTintList = ContextCompat.getColorStateList(this, R.color.kai_orange_accent)
            }
            "WAKILAN" -> {
                btnScan.text = "📄  SCAN DOKUMEN STD"
                btnPdf.visibility = View.VISIBLE
                btnPdf.text = "📄  UPLOAD SPPT (PDF)"
            }
            else -> {
                btnScan.text = "📄  SCAN DOKUMEN STD"
            }
        }
    }

    /**
     * Builds the WAKILAN bottom sheet and calls onNext only after a non-empty station is given.
     */
    private fun showWakilanDialog(onNext: (String) -> Unit) {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_wakilan, null)
        dialog.setContentView(view)
        // The sheet cannot be dismissed by tapping outside or pressing back, so the only way out
        // is through the confirm button.
        dialog.setCancelable(false)

        val dropdownPosisi = view.findViewById<AutoCompleteTextView>(R.id.dropdownPosisi)
        val inputStasiun = view.findViewById<AutoCompleteTextView>(R.id.inputStasiun)
        val btnLanjut = view.findViewById<MaterialButton>(R.id.btnLanjutSheet)

        val posisiList = arrayOf("PPKA", "PAP", "PLR", "PJL")
        dropdownPosisi.setAdapter(ArrayAdapter(this, android.R.layout.simple_list_item_1, posisiList))
        // Passing false sets the default position without opening the filtered dropdown.
        dropdownPosisi.setText("PPKA", false)

        inputStasiun.setAdapter(ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, listStasiun))

        // --- LOGIKA KEYBOARD: tutup keyboard setelah stasiun dipilih
        inputStasiun.setOnItemClickListener { _, _, _, _ ->
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hiding the keyboard and dropping focus lets the user reach the confirm button right
            // after choosing a station.
            imm.hideSoftInputFromWindow(inputStasiun.windowToken, 0)
            inputStasiun.clearFocus()
        }

        btnLanjut.setOnClickListener {
            val posisi = dropdownPosisi.text.toString()
            // Text is upper-cased and the prefix removed, so "Stasiun Depok" becomes "DEPOK".
            // "PUSDALOPKA" has no prefix and is kept whole, while input consisting of just
            // "STASIUN " becomes empty and fails the check below.
            val stasiun = inputStasiun.text.toString().uppercase().replace("STASIUN ", "")
            if (stasiun.isEmpty()) {
                inputStasiun.error = "Isi stasiun dulu bro!"
                return@setOnClickListener
            }
            dialog.dismiss()
            // With position PAP and station DEPOK, this passes "(PAP DEPOK)", and callers then
            // show "WAKILAN (PAP DEPOK)".
            onNext("($posisi $stasiun)")
        }
        dialog.show()
    }

    // --- RESUME CHECK LOGIC ---
    override fun onResume() {
        // onResume runs again after returning from the camera, scanner or picker, so flags set
        // there show up without restarting this screen.
        super.onResume()
        // Cek ulang status setiap kali layar muncul (setelah balik dari kamera/PDF)
        checkDailyStatus()
    }

    /**
     * Reads today's flags for nippUser. The selfie button is switched both ways between green
     * "done" and blue "take photo". The scan button is only ever turned green here, so it keeps
     * its setupDynamicUI label and tint until the flag is set.
     */
    private fun checkDailyStatus() {
        val green = ColorStateList.valueOf(Color.parseColor("#2E7D32"))
        val blue = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.kai_blue_primary))

        // Cek Selfie (hanya jika tombol muncul)
        if (btnSelfie.visibility == View.VISIBLE) {
            if (pref.isSelfieDoneToday(nippUser)) {
                btnSelfie.text = "✅  FOTO ULANG?"
                btnSelfie.backgroundTintList = green
            } else {
                btnSelfie.text = "📸  FOTO"
                btnSelfie.backgroundTintList = blue
            }
        }

        // Cek Scan/Upload (Scan, SURTUG, CUTI, SAKIT)
        // Jika SURTUG, tombol btnScan disembunyikan, tapi kita tetap cek saat resume
        if (pref.isScanDoneToday(nippUser)) {
            // The flag is also set by a successful PDF upload, so after a PDF is sent the scan
            // button reads as done as well.
            btnScan.text = "✅  UPLOAD ULANG?"
            btnScan.backgroundTintList = green
        }
    }

    /**
     * Forwards the user data, dinas and WAKILAN info as extras, with the photo mode fixed to "FOTO
     * KEGIATAN".
     */
    private fun bukaKamera(infoWakilan: String) {
        val intent = Intent(this, CameraActivity::class.java)
        intent.putExtra("EXTRA_NAMA", nama)
        intent.putExtra("EXTRA_NIPP", nipp)
        intent.putExtra("EXTRA_JABATAN", jabatan)
        intent.putExtra("EXTRA_UPT", upt)
        intent.putExtra("EXTRA_DINAS", currentDinas)
        intent.putExtra("EXTRA_MODE", "FOTO KEGIATAN")
        intent.putExtra("EXTRA_INFO_WAKILAN", infoWakilan)
        startActivity(intent)
    }

    /**
     * Sends the same extras as bukaKamera except the mode, so ScannerActivity receives the
     * identity, dinas and WAKILAN info.
     */
    private fun bukaScanner(infoWakilan: String) {
        val intent = Intent(this, ScannerActivity::class.java)
        intent.putExtra("EXTRA_NAMA", nama)
        intent.putExtra("EXTRA_NIPP", nipp)
        intent.putExtra("EXTRA_JABATAN", jabatan)
        intent.putExtra("EXTRA_UPT", upt)
        intent.putExtra("EXTRA_DINAS", currentDinas)
        intent.putExtra("EXTRA_INFO_WAKILAN", infoWakilan)
        startActivity(intent)
    }

    /**
     * Shows the loading overlay and locks the PDF button, then builds the upload metadata on the
     * main thread. The rename and copy work runs on Dispatchers.IO, and the coroutine returns to
     * the main thread for the null check, the upload call and the finally block. Because
     * lifecycleScope is used, the job is cancelled if the activity is destroyed.
     */
    private fun processPdfUpload(uri: Uri) {
        // 1. UI Feedback: Munculin Loading
        loadingContainer.visibility = View.VISIBLE
        // Disabling the button stops a second pick from starting a parallel upload while this one
        // is running.
        btnPdf.isEnabled = false
        btnPdf.text = "⏳ MENGIRIM..."

        // 2. Logic Tipe PDF
        val jenisDok = when (currentDinas) {
            "WAKILAN" -> "SPPT"
            "DIKLAT/DIKLAP" -> "SURAT_TUGAS"
            else -> "DOKUMEN_PDF"
        }

        // WAKILAN with cached info yields, for example, "WAKILAN (PPKA DEPOK)". Every other dinas,
        // or WAKILAN before the sheet is confirmed, sends the bare dinas string.
        val dinasFinal = if (currentDinas == "WAKILAN" && cachedInfoWakilan.isNotEmpty()) {
            "WAKILAN $cachedInfoWakilan"
        } else {
            currentDinas
        }

        // 3. Siapkan Data Map
        val dataMap = mapOf(
            "NAMA" to nama,
            "NIPP" to nipp,
            "JABATAN" to jabatan,
            "UPT" to upt,
            "DINAS" to dinasFinal
        )

        // 4. LAUNCH COROUTINE
        lifecycleScope.launch {
            try {
                // A. Bungkus proses berat (Generate Nama & Copy File) ke Background
                val cleanFileName = withContext(Dispatchers.IO) {
                    // The name is built from the UPT, NIPP, position, dinasFinal and document
                    // type, for example SPPT for WAKILAN, with a "pdf" extension.
                    NamingUtils.generateFilename(upt, nipp, jabatan, dinasFinal, jenisDok, "pdf")
                }

                // Salin file ke cache (Berat!)
                val file = withContext(Dispatchers.IO) {
                    // Copies the picked content into a cache file under the generated name; a null
                    // result means the copy failed.
                    FileHelper.copyPdfToCache(this@SelectionActivity, uri, cleanFileName)
                }

                // Cek kalau file gagal copy
                if (file == null) {
                    Toast.makeText(this@SelectionActivity, getString(R.string.error_pdf_process), Toast.LENGTH_SHORT).show()
                    // Returning here still runs the finally block, so the overlay is hidden and
                    // the button is re-enabled.
                    return@launch
                }

                // B. Panggil CloudManager
                // Parameternya: (Context, File, Map, String, Callback)
                CloudManager.uploadPdf(
                    this@SelectionActivity,
                    file,
                    dataMap,
                    jenisDok
                ) {
                    // --- CALLBACK: dipanggil setelah upload sukses ---
                    // Update UI dipastikan di Main Thread

                    runOnUiThread {
                        btnPdf.text = "✅ KIRIM PDF ULANG?"
                        btnPdf.setBackgroundColor(Color.parseColor("#2E7D32"))
                        // The scan-done flag is written only in this success callback, so a failed
                        // copy or an exception leaves the daily status unchanged.
                        pref.setScanDone(nippUser) // Tandai sudah absen

                        Toast.makeText(this@SelectionActivity, getString(R.string.msg_pdf_success), Toast.LENGTH_LONG).show()
                    }
                }

            } catch (e: Exception) {
                // Any exception from the rename, copy or upload call ends up here, and its message
                // is shown to the user.
                e.printStackTrace()
                Toast.makeText(this@SelectionActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally {
                // C. SELESAI (Apapun yang terjadi: Sukses/Gagal)

                // 1. Matikan Loading
                loadingContainer.visibility = View.GONE

                // 2. Aktifkan lagi tombolnya
                btnPdf.isEnabled = true

                // 3. Kembalikan teks tombol kalau masih "MENGIRIM"
                if (btnPdf.text.contains("MENGIRIM")) {
                    // The button is relabelled only if it still shows the sending text, so a
                    // success label already written by the callback is left untouched.
                    btnPdf.text = "📄 UPLOAD PDF ULANG"
                }
            }
        }
    }
}
