/*
 * Runs a one-shot document scan: on creation it opens the ML Kit document scanner, takes the first
 * scanned page's image URI, checks that the URI can be read, then decodes it on the IO dispatcher,
 * shrinking it to at most 2500 pixels on the longest side. The decoded bitmap and a map built from
 * the launching intent's extras are passed to FileHelper.saveBitmapToGallery and then
 * CloudManager.uploadPhoto. The upload's callback returns to the main thread to report success,
 * mark the NIPP through PrefManager, recycle the bitmap and finish. Firebase Performance traces
 * time the scanner session, the whole processing step and the bitmap decode. The scannerOpen flag
 * survives recreation so the scanner is not opened twice.
 */
package id.my.imocam.ui

import android.app.Activity
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult
import id.my.imocam.R
import id.my.imocam.data.PrefManager
import id.my.imocam.databinding.ActivityScannerBinding
import id.my.imocam.utils.CloudManager
import id.my.imocam.utils.FileHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ScannerActivity : AppCompatActivity() {

    lateinit var binding: ActivityScannerBinding
    /**
     * Started in openGoogleScanner and stopped either when the scanner result arrives or when the
     * scan intent cannot be obtained. It stays null in an instance recreated while the scanner was
     * open, which is why every use is null-safe.
     */
    private var scannerSessionTrace: Trace? = null // Trace Firebase
    /**
     * True from the moment the scanner is launched until its result is delivered. It is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    private var scannerOpen = false

    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity reaches STARTED.
     */
    private val scannerLauncher: ActivityResultLauncher<IntentSenderRequest> = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        scannerOpen = false
        scannerSessionTrace?.stop()
        if (result.resultCode == Activity.RESULT_OK) {
            val scanResult = GmsDocumentScanningResult.fromActivityResultIntent(result.data)
            scanResult?.pages?.let { pages ->
                if (pages.isNotEmpty()) {
                    // Only the first page is used. Any further pages the user scanned are ignored.
                    val docUri = pages[0].imageUri
                    processResult(docUri)
                } else {
                    finish()
                }
            }
        } else {
            // Any result code other than RESULT_OK, including a user cancel, ends the activity
            // here.
            Toast.makeText(this, getString(R.string.msg_scanner_cancel), Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScannerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A scan still open when the activity was recreated answers this new instance, so it is
        // not opened a second time.
        scannerOpen = savedInstanceState?.getBoolean("SCANNER_OPEN") == true
        if (!scannerOpen) openGoogleScanner()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("SCANNER_OPEN", scannerOpen)
    }

    private fun openGoogleScanner() {
        // Mulai Trace untuk sesi scanning
        scannerSessionTrace = FirebasePerformance.getInstance().newTrace("scanner_session_duration")
        scannerSessionTrace?.start()

        val options = GmsDocumentScannerOptions.Builder()
            .setGalleryImportAllowed(true)
            .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
            .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
            .build()

        // getStartScanIntent completes asynchronously, so scannerOpen is set only once an
        // IntentSender actually exists to launch.
        GmsDocumentScanning.getClient(options).getStartScanIntent(this)
            .addOnSuccessListener { intentSender ->
                scannerOpen = true
                scannerLauncher.launch(IntentSenderRequest.Builder(intentSender).build())
            }
            .addOnFailureListener { e ->
                scannerSessionTrace?.stop()
                // The exception message is inserted into the error string. The session trace was
                // already stopped above so it is not left running.
                Toast.makeText(this, getString(R.string.error_scanner_library, e.message), Toast.LENGTH_SHORT).show()
                finish()
            }
    }

    private fun processResult(docUri: Uri) {
        binding.loadingContainer.visibility = View.VISIBLE

        // Mulai Trace untuk pemrosesan total
        val processTrace = FirebasePerformance.getInstance().newTrace("scan_processing_total")
        processTrace.start()

        // Cek apakah URI hasil scan bisa dibuka
        try {
            // Opening and immediately closing a stream on the main thread probes whether the URI
            // is readable before the loader and background work begin. Any failure stops the
            // processing trace with an error attribute and ends the activity.
            contentResolver.openInputStream(docUri)?.close()
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.error_scan_file), Toast.LENGTH_SHORT).show()
            binding.loadingContainer.visibility = View.GONE
            processTrace.putAttribute("error", "uri_access_failed")
            processTrace.stop()
            finish()
            return
        }

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Missing extras become empty strings, so the map values and comparisons below
                // never see null.
                val jenisTugas = intent.getStringExtra("EXTRA_DINAS") ?: ""
                val infoWakilan = intent.getStringExtra("EXTRA_INFO_WAKILAN") ?: ""

                // The match is exact and case-sensitive. "WAKILAN" with info "X" gives "WAKILAN
                // X", while "WAKILAN" with empty info stays "WAKILAN".
                val finalTaskName = if (jenisTugas == "WAKILAN" && infoWakilan.isNotEmpty()) {
                    "WAKILAN $infoWakilan"
                } else {
                    jenisTugas
                }

                val fileData = mapOf(
                    "NAMA" to (intent.getStringExtra("EXTRA_NAMA") ?: ""),
                    "NIPP" to (intent.getStringExtra("EXTRA_NIPP") ?: ""),
                    "JABATAN" to (intent.getStringExtra("EXTRA_JABATAN") ?: ""),
                    "UPT" to (intent.getStringExtra("EXTRA_UPT") ?: ""),
                    "DINAS" to finalTaskName
                )

                // Unlike the check above, the value is trimmed and uppercased first. For example,
                // " cuti " maps to "CUTI", and "WAKILAN" or an empty value falls through to "STD".
                val currentPhotoType = when (jenisTugas.trim().uppercase()) {
                    "CUTI" -> "CUTI"
                    "SAKIT" -> "SAKIT"
                    else -> "STD"
                }

                // Mulai Trace untuk proses Bitmap
                val bitmapTrace = FirebasePerformance.getInstance().newTrace("scan_decode_bitmap")
                bitmapTrace.start()

                val source = ImageDecoder.createSource(contentResolver, docUri)
                // The lambda runs after the image header is read and before pixels are decoded, so
                // the original size is known and the target size can still be set.
                val bitmap = ImageDecoder.decodeBitmap(source) { decoder, info, _ ->
                    decoder.allocator = ImageDecoder.ALLOCATOR_DEFAULT
                    decoder.memorySizePolicy = ImageDecoder.MEMORY_POLICY_DEFAULT

                    val w = info.size.width
                    val h = info.size.height
                    
                    // Catat resolusi asli ke Trace
                    bitmapTrace.putAttribute("original_width", w.toString())
                    bitmapTrace.putAttribute("original_height", h.toString())

                    // For example, 4000x3000 gives a scale of 0.625 and a target of 2500x1875. An
                    // image whose sides are both at most 2500 decodes at full size, and toInt
                    // truncates fractional pixels.
                    if (w > 2500 || h > 2500) {
                        val scale = 2500.0 / maxOf(w, h)
                        decoder.setTargetSize((w * scale).toInt(), (h * scale).toInt())
                    }
                }
                bitmapTrace.stop() // Decode selesai

                // The same bitmap instance goes to both calls. It is recycled only later, inside
                // the upload callback.
                FileHelper.saveBitmapToGallery(this@ScannerActivity, bitmap, fileData, currentPhotoType)

                CloudManager.uploadPhoto(this@ScannerActivity, bitmap, fileData, currentPhotoType) {
                    // The callback may arrive off the main thread, so the UI work is posted to
                    // Dispatchers.Main on the activity's lifecycle scope.
                    lifecycleScope.launch(Dispatchers.Main) {
                        val msg = if (currentPhotoType == "STD")
                            getString(R.string.msg_scan_success_std)
                        else
                            getString(R.string.msg_scan_success_special, jenisTugas)

                        Toast.makeText(this@ScannerActivity, msg, Toast.LENGTH_LONG).show()

                        val prefManager = PrefManager(this@ScannerActivity)
                        val nippScanned = fileData["NIPP"] ?: ""
                        prefManager.setScanDone(nippScanned)

                        binding.loadingContainer.visibility = View.GONE
                        // The guard keeps recycle from being called on a bitmap that is already
                        // recycled.
                        if (!bitmap.isRecycled) {
                            bitmap.recycle()
                        }

                        processTrace.putAttribute("status", "success")
                        processTrace.stop()
                        finish()
                    }
                }

            } catch (e: java.util.concurrent.CancellationException) {
                withContext(Dispatchers.Main) {
                    android.util.Log.d("Scanner", "Dibatalkan user")
                    processTrace.putAttribute("status", "cancelled")
                    processTrace.stop()
                }
            } catch (e: OutOfMemoryError) {
                withContext(Dispatchers.Main) {
                    binding.loadingContainer.visibility = View.GONE
                    Toast.makeText(this@ScannerActivity, getString(R.string.error_memory_full), Toast.LENGTH_LONG).show()
                    processTrace.putAttribute("status", "oom_error")
                    processTrace.stop()
                    finish()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    binding.loadingContainer.visibility = View.GONE
                    Toast.makeText(this@ScannerActivity, getString(R.string.error_general, e.message), Toast.LENGTH_SHORT).show()
                    processTrace.putAttribute("status", "general_error")
                    processTrace.stop()
                    finish()
                }
            }
        }
    }
}
