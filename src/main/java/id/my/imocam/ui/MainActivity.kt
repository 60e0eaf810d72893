/*
 * Collects a person's name, NIPP, position, station and duty type on one form and keeps the first
 * four in PrefManager. It then either passes all five to SelectionActivity or, for the LIBUR duty,
 * builds a watermarked absence image itself. onCreate sets up Firebase, a Remote Config version
 * check, the notification permission request, the dropdown adapters, the saved values and the
 * button handlers. The continue button runs validateAndSave, which checks for blanks and then
 * calls executeSaveAndProceed either at once or after the permission launcher's callback, which
 * reads the fields again. processAbsence decodes, watermarks, saves and uploads off the main
 * thread, then goes back to the UI thread to restore the form and close the task after a delay.
 */
package id.my.imocam.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.inappmessaging.FirebaseInAppMessaging
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import id.my.imocam.R
import id.my.imocam.data.PrefManager
import id.my.imocam.databinding.ActivityMainBinding
import id.my.imocam.utils.CloudManager
import id.my.imocam.utils.FileHelper
import id.my.imocam.utils.PermissionManager
import id.my.imocam.utils.WatermarkManager
import java.net.URLEncoder
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener is attached, so every click handler and the
     * permission callback can read it.
     */
    lateinit var binding: ActivityMainBinding
    /**
     * Created in onCreate before loadSavedData reads it and before any button can trigger
     * saveData.
     */
    private lateinit var pref: PrefManager
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Set in onCreate. executeSaveAndProceed and the absence upload callback log through it, so it
     * must exist before the continue button can be pressed.
     */
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Holds the toast last shown by showQuickToast, so the next call can cancel it first.
     */
    private var mToast: Toast? = null

    /**
     * Any single denied permission aborts with a toast. An empty result map, from a cancelled
     * request, counts as a denial. The fields are read again here at callback time, with name and
     * NIPP trimmed as in validateAndSave.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions: Map<String, Boolean> ->
        for (isGranted in permissions.values.ifEmpty { listOf(false) }) {
            if (!isGranted) {
                Toast.makeText(this, getString(R.string.msg_permission_required), Toast.LENGTH_LONG).show()
                return@registerForActivityResult
            }
        }
        executeSaveAndProceed(
            binding.etNama.text.toString().trim(),
            binding.etNipp.text.toString().trim(),
            binding.actJabatan.text.toString(),
            binding.actUpt.text.toString(),
            binding.actDinas.text.toString()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Forces the light theme. It is set before super.onCreate so the delegate applies it while
        // this activity is being created.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        super.onCreate(savedInstanceState)

        // The binding is inflated and set as the content view before any other step touches the
        // views.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Firebase is initialised here, before the analytics and in-app messaging instances below
        // are fetched from it.
        FirebaseApp.initializeApp(this)
        firebaseAnalytics = Firebase.analytics
        FirebaseInAppMessaging.getInstance().setAutomaticDataCollectionEnabled(true)

        // Starts an asynchronous check. Its dialog appears later, and only if the fetched version
        // code is higher than the installed one.
        checkUpdateViaRemoteConfig()

        // Minta izin notifikasi Android 13+
        askNotificationPermission()

        // The preferences must exist before loadSavedData below fills the fields from them.
        pref = PrefManager(this)

        // AllCaps upper-cases name text as it is entered, so typing "abc" gives "ABC".
        binding.etNama.filters =
            arrayOf<InputFilter>(InputFilter.AllCaps())

        // The label text is fixed here, not read from the package info that getAppVersionCode
        // uses.
        val tvVersi = findViewById<TextView>(R.id.tvAppVersion)
        tvVersi.text = "IMOCam v2.1 (Build 3)"

        // Tapping the version label opens a credits dialog whose only button just closes it.
        tvVersi.setOnClickListener {
            MaterialAlertDialogBuilder(this)
                .setTitle("Credits 👨‍💻")
                .setMessage("Code by Raka Pratama.\n\nSpesial buat rekan-rekan di lintas.\nLaporan aman, pulang nyaman. 🚀")
                .setPositiveButton("Siap Broo!", null)
                .show()
        }

        // Adapters are attached first. loadSavedData then fills the fields using setText with
        // filtering off, so the saved values do not pop the lists open.
        setupDropdowns()
        loadSavedData()

        // The button only validates; saving and moving on happen in executeSaveAndProceed.
        binding.btnLanjut.setOnClickListener { validateAndSave() }

        binding.tvReset.setOnClickListener {
            hideKeyboard()
            // This clears every key in PrefManager's "imocam_prefs" file, then empties the fields.
            // The false flag sets the text without filtering or opening a popup.
            getSharedPreferences("imocam_prefs", MODE_PRIVATE)
                .edit()
                .clear()
                .apply()

            // Setting null shows an empty field, the same as an empty string.
            binding.etNama.setText(null)
            binding.etNipp.setText(null)
            binding.actJabatan.setText("", false)
            binding.actUpt.setText("", false)
            binding.actDinas.setText("", false)

            // Focus goes back to the name field. A dropdown gaining focus would open its list
            // through the focus listener.
            binding.etNama.requestFocus()
            Toast.makeText(this, getString(R.string.msg_form_reset), Toast.LENGTH_SHORT).show()
        }

        // === FITUR WHATSAPP ONCALL ===
        binding.btnWhatsapp.setOnClickListener {
            // Any failure while encoding the message or starting the intent, such as no app able
            // to handle the VIEW intent, ends in a toast instead of a crash.
            try {
                val nomorAdmin = "620000000000"
                val pesanAwal = "Halo Admin IMOCam, saya butuh bantuan untuk aplikasi IMOCam..."
                // The message is encoded as UTF-8 so it can sit in a query string; for example
                // "Halo Admin" becomes "Halo+Admin".
                val encodedText = URLEncoder.encode(pesanAwal, "UTF-8")
                val url = "https://api.whatsapp.com/send?phone=$nomorAdmin&text=$encodedText"

                // A VIEW intent on an https URL lets the system pick the app or browser that opens
                // the chat.
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(
                    this,
                    getString(R.string.error_whatsapp),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Clears the duty every time the activity comes back to the front, for example from
     * SelectionActivity, so a duty must be picked again each time. Saved position and station
     * stay.
     */
    override fun onResume() {
        super.onResume()
        binding.actDinas.setText(null as String?)
        // With focus dropped, the next tap makes the field gain focus again, which runs the focus
        // listener and opens the list.
        binding.actDinas.clearFocus()
    }

    /**
     * Fetched values are cached for at least 3600 seconds between fetches, and the defaults apply
     * until a fetch succeeds. With the default version code of 1, no dialog appears for any
     * install whose code is 1 or more.
     */
    private fun checkUpdateViaRemoteConfig() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(
            mapOf("latest_version_code" to 1, "update_url" to "https://app-updates.example")
        )

        // Binding the listener to the activity means the Tasks API drops it when the activity
        // stops, so the dialog is not shown on a stopped screen.
        remoteConfig.fetchAndActivate().addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                val latestVersionCode = remoteConfig.getLong("latest_version_code")
                val updateUrl = remoteConfig.getString("update_url")
                // For example, a remote code of 4 against an installed 3 shows the dialog. A
                // failed fetch shows nothing.
                if (latestVersionCode > getAppVersionCode()) {
                    showUpdateDialog(updateUrl)
                }
            }
        }
    }

    /**
     * Only on API 33 and later, where POST_NOTIFICATIONS is a runtime permission. If it is already
     * granted, no prompt is shown.
     */
    private fun askNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    101
                )
            }
        }
    }

    /**
     * Returns 0 when the package lookup throws, so any remote version code above 0 would then show
     * the update dialog.
     */
    private fun getAppVersionCode(): Long {
        return try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            pInfo.longVersionCode
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Returns silently for an empty URL or any value not starting with "http", so a blank or odd
     * remote value shows no dialog at all.
     */
    private fun showUpdateDialog(url: String) {
        if (url.isEmpty()) return

        if (!url.startsWith("http")) return // Pastikan URL diawali http/https agar parsing aman

        // The dialog cannot be cancelled, so only one of its two buttons closes it. The positive
        // button also dismisses it after running.
        MaterialAlertDialogBuilder(this)
            .setTitle("Update Tersedia! 🚀")
            .setMessage("Versi terbaru sudah rilis. Update sekarang untuk fitur lebih canggih, atau lanjutkan nanti jika sedang dinas mendesak.")
            .setCancelable(false)
            .setPositiveButton("UPDATE SEKARANG") { _, _ ->
                try {
                    // Opening the link can fail, for example when no app handles the URL. That
                    // case ends in a short toast.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this, "Gagal membuka link", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("NANTI SAJA") { dialog, _ ->
                dialog.dismiss()
                Toast.makeText(
                    this,
                    getString(R.string.msg_update_later),
                    Toast.LENGTH_SHORT
                ).show()
            }
            .show()
    }

    /**
     * Fills the position, station and duty dropdowns from fixed arrays. The chosen text is what
     * later goes into the preferences, the intent extras, the analytics and the watermark.
     */
    private fun setupDropdowns() {
        val listJabatan =
            arrayOf(
                "KAPUSDAL",
                "KS",
                "WKS",
                "SPV",
                "PPKA",
                "PAP",
                "PLR",
                "PJL",
                "SPC DALSAR",
                "SPC SINTEL",
                "SPC RADIO",
                "SPC RENVAL",
                "SPC DALKA JABODETABEK",
                "SPC DALKA",
                "SPJJ",
                "DALSAR",
                "DALOPKA",
                "PPKP BARAT",
                "PPKP TIMUR",
                "PPKP SELATAN",
                "PPKW"
            )

        val listUPT =
            arrayOf(
                "STASIUN ANCOL",
                "STASIUN ANGKE",
                "STASIUN BASOETTA",
                "STASIUN BATUCEPER",
                "STASIUN BATUTULIS",
                "STASIUN BEKASI",
                "STASIUN BEKASITIMUR",
                "STASIUN BOGOR",
                "STASIUN BOJONGGEDE",
                "STASIUN BUARAN",
                "STASIUN CAKUNG",
                "STASIUN CATANG",
                "STASIUN CAWANG",
                "STASIUN CIBADAK",
                "STASIUN CIBINONG",
                "STASIUN CIBITUNG",
                "STASIUN CICURUG",
                "STASIUN CIGADING",
                "STASIUN CIGOMBONG",
                "STASIUN CIKAMPEK",
                "STASIUN CIKARANG",
                "STASIUN CIKEUSAL",
                "STASIUN CIKINI",
                "STASIUN CILEBUT",
                "STASIUN CILEGON",
                "STASIUN CISAAT",
                "STASIUN CISAUK",
                "STASIUN CITAYAM",
                "STASIUN CITERAS",
                "STASIUN DARU",
                "STASIUN DAWUAN",
                "STASIUN DEPOK",
                "STASIUN DEPOKBARU",
                "STASIUN DURENKALIBATA",
                "STASIUN DURI",
                "STASIUN GAMBIR",
                "STASIUN GANGSENTIONG",
                "STASIUN GONDANGDIA",
                "STASIUN GROGOL",
                "STASIUN JAKARTAKOTA",
                "STASIUN JAKARTAGUDANG",
                "STASIUN JAMBUBARU",
                "STASIUN JATAKE",
                "STASIUN JATINEGARA",
                "STASIUN JAYAKARTA",
                "STASIUN JUANDA",
                "STASIUN JURANGMANGU",
                "STASIUN KALIDERES",
                "STASIUN KAMPUNGBANDAN",
                "STASIUN KARANGANTU",
                "STASIUN KARANGTENGAH",
                "STASIUN KARAWANG",
                "STASIUN KARET",
                "STASIUN KEBAYORAN",
                "STASIUN KEDUNGGEDEH",
                "STASIUN KEMAYORAN",
                "STASIUN KLARI",
                "STASIUN KLENDER",
                "STASIUN KLENDERBARU",
                "STASIUN KOSAMBI",
                "STASIUN KRAMAT",
                "STASIUN KRANJI",
                "STASIUN KRENCENG",
                "STASIUN LEMAHABANG",
                "STASIUN LENTENGAGUNG",
                "STASIUN MAJA",
                "STASIUN MANGGABESAR",
                "STASIUN MANGGARAI",
                "STASIUN MASENG",
                "STASIUN MATRAMAN",
                "STASIUN MERAK",
                "STASIUN NAMBO",
                "STASIUN PALMERAH",
                "STASIUN PARUNGKUDA",
                "STASIUN PARUNGPANJANG",
                "STASIUN PASARMINGGU",
                "STASIUN PASARMINGGUBARU",
                "STASIUN PASARSENEN",
                "STASIUN PASOSO",
                "STASIUN PESING",
                "STASIUN PONDOKCINA",
                "STASIUN PONDOKJATI",
                "STASIUN PONDOKRANJI",
                "STASIUN PORIS",
                "STASIUN RAJAWALI",
                "STASIUN RANGKASBITUNG",
                "STASIUN RAWABUAYA",
                "STASIUN RAWABUNTU",
                "STASIUN SAWAHBESAR",
                "STASIUN SERANG",
                "STASIUN SERPONG",
                "STASIUN SUDIMARA",
                "STASIUN SUDIRMAN",
                "STASIUN SUDIRMANBARU",
                "STASIUN SUKABUMI",
                "STASIUN SUNGAILAGOA",
                "STASIUN TAMANKOTA",
                "STASIUN TAMBUN",
                "STASIUN TANAHTINGGI",
                "STASIUN TANAHABANG",
                "STASIUN TANGERANG",
                "STASIUN TANJUNGBARAT",
                "STASIUN TANJUNGPRIOK",
                "STASIUN TEBET",
                "STASIUN TELAGAMURNI",
                "STASIUN TENJO",
                "STASIUN TIGARAKSA",
                "STASIUN TONJONGBARU",
                "STASIUN UNIVINDONESIA",
                "STASIUN UNIVPANCASILA",
                "STASIUN WALANTAKA",
                "PUSDALOPKA"
            )

        val listDinas =
            arrayOf(
                "PAGI",
                "SIANG",
                "SORE",
                "MALAM",
                "WAKILAN",
                "LIBUR",
                "CUTI",
                "SAKIT",
                "DIKLAT/DIKLAP"
            )

        // Each adapter uses the platform's one-line list item. The picked entry's text becomes the
        // field text.
        binding.actJabatan.setAdapter(
            ArrayAdapter(
                this,
                android.R.layout.simple_list_item_1,
                listJabatan
            )
        )
        binding.actUpt.setAdapter(
            ArrayAdapter(this, android.R.layout.simple_list_item_1, listUPT)
        )
        binding.actDinas.setAdapter(
            ArrayAdapter(
                this,
                android.R.layout.simple_list_item_1,
                listDinas
            )
        )

        // All three dropdowns get the same two listeners: hide the keyboard, clear the filter,
        // then open the full list.
        val dropdowns = listOf(
            binding.actJabatan,
            binding.actUpt,
            binding.actDinas
        )

        for (dd in dropdowns) {
            // On a tap, the field takes focus and the soft keyboard is hidden, so the field acts
            // as a picker rather than a text box.
            dd.setOnClickListener {
                dd.requestFocus()
                val imm =
                    getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(dd.windowToken, 0)

                // Reset filter agar semua pilihan tampil
                (dd.adapter as? ArrayAdapter<*>)?.filter?.filter(null)

                // Without the reset, text already in the field, such as a loaded station, would
                // narrow the list to matching entries. The popup is then posted 200 ms later on
                // the main looper, not shown at once.
                Handler(Looper.getMainLooper()).postDelayed(
                    {
                        dd.showDropDown()
                    },
                    200L
                )
            }

            // The same steps run when focus is gained, so reaching the field by focus alone also
            // opens the list. Losing focus does nothing.
            dd.setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    val imm =
                        getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(dd.windowToken, 0)

                    // Reset filter agar semua pilihan tampil
                    (dd.adapter as? ArrayAdapter<*>)?.filter?.filter(null)

                    Handler(Looper.getMainLooper()).postDelayed(
                        {
                            dd.showDropDown()
                        },
                        200L
                    )
                }
            }
        }
    }

    /**
     * Falls back to the decor view when nothing has focus, so there is always a view to take the
     * window token from.
     */
    private fun hideKeyboard() {
        val view = currentFocus ?: window.decorView
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        // Clearing focus after hiding stops a focused dropdown from holding focus once the form is
        // reset.
        view.clearFocus()
    }

    /**
     * saveData stores only name, NIPP, position and station, so the duty always starts blank and
     * has to be chosen each time.
     */
    private fun loadSavedData() {
        binding.etNama.setText(pref.nama)
        binding.etNipp.setText(pref.nipp)
        binding.actJabatan.setText(pref.jabatan, false)
        binding.actUpt.setText(pref.upt, false)
        binding.actDinas.setText("", false)
    }

    /**
     * Name and NIPP are trimmed but dropdown text is not. A name of only spaces counts as empty,
     * while dropdown text is used exactly as shown.
     */
    private fun validateAndSave() {
        val nama = binding.etNama.text.toString().trim()
        val nipp = binding.etNipp.text.toString().trim()
        val jab = binding.actJabatan.text.toString()
        val upt = binding.actUpt.text.toString()
        val dinas = binding.actDinas.text.toString()

        // All five values must be non-empty. A blank duty, for instance, stops here with a toast
        // and nothing is saved.
        if (nama.isEmpty() || nipp.isEmpty() || jab.isEmpty() || upt.isEmpty() || dinas.isEmpty()) {
            Toast.makeText(this, getString(R.string.msg_data_incomplete), Toast.LENGTH_SHORT).show()
            return
        }

        // If any required permission is missing, the launcher's callback takes over and calls
        // executeSaveAndProceed only when every permission is granted.
        if (PermissionManager.hasAllPermissions(this)) {
            executeSaveAndProceed(nama, nipp, jab, upt, dinas)
        } else {
            requestPermissionLauncher.launch(PermissionManager.REQUIRED_PERMISSIONS)
        }
    }

    /**
     * Saves before branching, so the profile is stored on both paths. This runs both straight from
     * validateAndSave and from the permission callback.
     */
    private fun executeSaveAndProceed(nama: String, nipp: String, jab: String, upt: String, dinas: String) {
        pref.saveData(nipp, nama, jab, upt)

        // NIPP becomes the analytics user ID, and position and station become user properties,
        // before the event with the duty and name is logged.
        firebaseAnalytics.setUserId(nipp)
        firebaseAnalytics.setUserProperty("jabatan", jab)
        firebaseAnalytics.setUserProperty("stasiun_asal", upt)

        val bundle = Bundle()
        bundle.putString("tipe_dinas", dinas)
        bundle.putString("nama_user", nama)
        firebaseAnalytics.logEvent("klik_tombol_lanjut", bundle)

        // Only the exact text LIBUR takes the in-place absence path. Every other duty opens
        // SelectionActivity with all five values as extras.
        if (dinas == "LIBUR") {
            processAbsence(nama, nipp, jab, upt, dinas)
        } else {
            val intent = Intent(this, SelectionActivity::class.java).apply {
                putExtra("EXTRA_NAMA", nama)
                putExtra("EXTRA_NIPP", nipp)
                putExtra("EXTRA_JABATAN", jab)
                putExtra("EXTRA_UPT", upt)
                putExtra("EXTRA_DINAS", dinas)
            }
            startActivity(intent)
        }
    }

    /**
     * Disables the continue button and shows the loading bar first, so another tap cannot start a
     * second run while this one is working.
     */
    private fun processAbsence(nama: String, nipp: String, jab: String, upt: String, dinas: String) {
        binding.btnLanjut.isEnabled = false
        binding.loadingBar.visibility = View.VISIBLE
        Toast.makeText(this, "Memproses Data $dinas...", Toast.LENGTH_SHORT).show()

        // Decoding, watermarking and saving run on Dispatchers.Default, off the main thread.
        // lifecycleScope cancels the coroutine if the activity is destroyed.
        lifecycleScope.launch(Dispatchers.Default) {
            var bitmapFinal: Bitmap? = null
            try {
                // The base image is a bundled template drawable, not a camera photo.
                val originalBitmap = BitmapFactory.decodeResource(
                    resources,
                    R.drawable.img_template_absen
                )
                // The same map drives the watermark text, the gallery save and the upload.
                // IS_ABSEN is passed as the text "TRUE".
                val watermarkData = mapOf(
                    "NAMA" to nama,
                    "NIPP" to nipp,
                    "JABATAN" to jab,
                    "UPT" to upt,
                    "DINAS" to dinas,
                    "IS_ABSEN" to "TRUE"
                )

                // From here on only the watermarked result is used.
                bitmapFinal = WatermarkManager.addWatermark(this@MainActivity, originalBitmap, watermarkData)

                // The template is recycled as soon as watermarking returns, because only
                // bitmapFinal is used after this point.
                originalBitmap.recycle()

                // The URI is kept for the upload callback. It decides whether the success event
                // gets logged. "KEGIATAN" is passed to both the save and the upload.
                val savedUri =
                    FileHelper.saveBitmapToGallery(
                        this@MainActivity,
                        bitmapFinal,
                        watermarkData,
                        "KEGIATAN"
                    )

                // The trailing lambda runs when CloudManager calls it. It switches to the UI
                // thread with runOnUiThread because it touches views.
                CloudManager.uploadPhoto(
                    this@MainActivity,
                    bitmapFinal,
                    watermarkData,
                    "KEGIATAN"
                ) {
                    runOnUiThread {
                        binding.loadingBar.visibility = View.GONE
                        binding.btnLanjut.isEnabled = true

                        // Picks the toast text by duty. Any duty not listed uses the general
                        // string with the duty inserted.
                        val finalMessage =
                            when (dinas) {
                                "CUTI" -> getString(R.string.msg_dinas_cuti)
                                "LIBUR" -> getString(R.string.msg_dinas_libur)
                                "SAKIT" -> getString(R.string.msg_dinas_sakit)
                                else ->getString(R.string.msg_dinas_general, dinas)
                            }

                        Toast.makeText(this@MainActivity, finalMessage, Toast.LENGTH_LONG).show()

                        // The success event depends only on the gallery save returning a URI, not
                        // on the upload.
                        if (savedUri != null) {
                            val bundle = Bundle()
                            bundle.putString("dinas", dinas)
                            bundle.putString("stasiun", upt)
                            firebaseAnalytics.logEvent("absen_manual_sukses", bundle)
                        }

                        // The watermarked bitmap is recycled only here, after both the save and
                        // the upload have used it.
                        bitmapFinal?.recycle()

                        // Tutup aplikasi setelah 4 detik
                        Handler(Looper.getMainLooper()).postDelayed({
                            // finishAffinity closes this activity and the activities below it in
                            // the same task.
                            finishAffinity()
                        }, 4000L)
                    }
                }

            } catch (e: Exception) {
                // Exceptions from decoding, watermarking or saving land here. The form is restored
                // through withContext(Main) because this block runs on Default.
                withContext(Dispatchers.Main) {
                    binding.loadingBar.visibility = View.GONE
                    binding.btnLanjut.isEnabled = true
                    Toast.makeText(
                        this@MainActivity,
                        "Gagal memproses gambar: " + e.message,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                bitmapFinal?.recycle()
            }
        }
    }

    /**
     * Cancels the previous toast before showing the new one, so quick calls replace each other
     * instead of queueing.
     */
    private fun showQuickToast(message: String) {
        mToast?.cancel()
        mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
        mToast?.show()
    }
}
