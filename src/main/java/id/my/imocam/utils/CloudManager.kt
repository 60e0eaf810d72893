/*
 * Sends photos and PDF files to Firebase Storage and writes a matching Firestore document for each
 * one. When the device is offline, or the direct upload throws, it hands the file to a WorkManager
 * job instead. Both public entry points run on the IO dispatcher and check connectivity once, then
 * take either the direct path or the queue path. The direct path itself falls back to the queue
 * path from its catch block. Both paths end by calling onSuccess on the main thread, so the caller
 * gets the same signal whether the file went up now or was queued.
 */
package id.my.imocam.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.widget.Toast
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.storage.FirebaseStorage
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

object CloudManager {

    /**
     * Both Firebase handles are created on first use, and only the direct upload paths touch them,
     * so nothing reaches Firebase while the device stays offline.
     */
    private val storage by lazy { FirebaseStorage.getInstance().reference }
    private val db by lazy { FirebaseFirestore.getInstance() }

    /**
     * A missing active network or missing capabilities both count as offline. The internet
     * capability is only advertised, not validated, so a network with no real route can still send
     * the call down the direct path, and that path's catch then queues the file.
     */
    private fun isOnline(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val cap = cm.getNetworkCapabilities(net) ?: return false
        return cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * The connectivity check and JPEG compression run on Dispatchers.IO. Only the Toast and
     * onSuccess switch to Main, because a Toast needs a thread with a Looper.
     */
    suspend fun uploadPhoto(
        context: Context,
        bitmap: Bitmap,
        data: Map<String, String>,
        jenisFoto: String,
        onSuccess: () -> Unit
    ) {
        withContext(Dispatchers.IO) {
            if (isOnline(context)) {
                uploadPhotoDirectly(context, bitmap, data, jenisFoto, onSuccess)
            } else {
                // If queueing throws here, the exception leaves uploadPhoto before the Toast, so
                // onSuccess is not called.
                queuePhotoForBackground(context, bitmap, data, jenisFoto)
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Sinyal Hilang. Masuk antrean upload! 📡", Toast.LENGTH_LONG).show()
                    onSuccess()
                }
            }
        }
    }

    /**
     * Missing keys fall back to fixed placeholders. For example, a map without NIPP gives nipp
     * "000", which then goes into the filename, the user block and the document id.
     */
    private suspend fun uploadPhotoDirectly(context: Context, bitmap: Bitmap, data: Map<String, String>, jenisFoto: String, onSuccess: () -> Unit) {
        val upt = data["UPT"] ?: "UPT"
        val nipp = data["NIPP"] ?: "000"
        val jabatan = data["JABATAN"] ?: "JABATAN"
        val dinas = data["DINAS"] ?: "PAGI"
        val nama = data["NAMA"] ?: "ANONIM"
        
        try {
            val now = Date()
            // All three keys come from the same Date, so they cannot disagree about the day. They
            // use the device's default time zone, so the Firestore day bucket follows local time.
            val dateKey = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now)
            val monthKey = SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(now)
            val yearInt = SimpleDateFormat("yyyy", Locale.getDefault()).format(now).toInt()

            // Logika Cerdas Penentuan Folder Utama (KEGIATAN vs DOKUMEN)
            val uptIdClean = upt.trim().replace(" ", "_").uppercase()
            // Only the exact string KEGIATAN goes to the KEGIATAN folder. Any other value,
            // including lowercase kegiatan, lands under DOKUMEN, while sub_jenis keeps the raw
            // value.
            val folderUtama = if (jenisFoto == "KEGIATAN") "KEGIATAN" else "DOKUMEN"
            
            // Panggil Mesin Penamaan Pusat
            val fileNameWithExt = NamingUtils.generateFilename(
                upt = upt,
                nipp = nipp,
                jabatan = jabatan,
                dinas = dinas,
                jenisKegiatan = jenisFoto,
                extension = "jpg"
            )
            // For upt " Balai Satu " the id becomes BALAI_SATU, so the object lands at
            // absensi/BALAI_SATU/<folder>/<generated name>. Only spaces are replaced; tabs or
            // slashes in upt pass straight into the path.
            val storagePath = "absensi/$uptIdClean/$folderUtama/$fileNameWithExt"

            val out = java.io.ByteArrayOutputStream()
            // Uses quality 80, the same setting as the queued file, so a photo is encoded alike on
            // either path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
            val bytes = out.toByteArray()
            // The Storage put is awaited before the document write, so a document is only written
            // after its bytes are stored. If the put succeeds but the document write fails, the
            // catch still queues the photo and the stored object stays in place.
            storage.child(storagePath).putBytes(bytes).await()

            // url_foto holds a fixed placeholder rather than a download URL, and status_sync is
            // written as SUCCESS along with the rest of the record.
            val payload = hashMapOf(
                "created_at" to Timestamp(now),
                "date_key" to dateKey,
                "month_key" to monthKey,
                "year" to yearInt,
                "upt_info" to hashMapOf(
                    "id" to uptIdClean,
                    "nama" to upt,
                    "koordinat" to getGeoPoint(data)
                ),
                "user" to hashMapOf(
                    "nama" to nama, "nipp" to nipp, "jabatan" to jabatan, "dinas" to dinas
                ),
                "activity" to hashMapOf(
                    "jenis" to folderUtama, "sub_jenis" to jenisFoto,
                    "storage_path" to storagePath, "filename" to fileNameWithExt,
                    "url_foto" to "PROCESSING...", "type" to "IMAGE"
                ),
                "status_sync" to "SUCCESS"
            )

            // The id looks like <millis>_12345_KEGIATAN. Two calls for the same nipp and type in
            // the same millisecond get the same id, and set replaces the first document.
            val docId = "${System.currentTimeMillis()}_${nipp}_$jenisFoto"
            // Each upload goes into the Data subcollection under one document per local day, keyed
            // by dateKey.
            db.collection("log_absensi_v2").document(dateKey).collection("Data").document(docId).set(payload).await()

            withContext(Dispatchers.Main) { onSuccess() }
        } catch (e: Exception) {
            e.printStackTrace()
            queuePhotoForBackground(context, bitmap, data, jenisFoto)
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Gagal Upload (Dialihkan ke Background) 🔄", Toast.LENGTH_SHORT).show()
                onSuccess()
            }
        }
    }

    /**
     * This function has no suspension point of its own. Both callers already run it on
     * Dispatchers.IO, which keeps the file write off the main thread.
     */
    private suspend fun queuePhotoForBackground(context: Context, bitmap: Bitmap, data: Map<String, String>, jenisFoto: String) {
        try {
            // The name is unique per millisecond. The file is fully flushed and closed before the
            // worker is enqueued, so the worker never reads a partial JPEG. If writing or
            // enqueueing fails, the failure goes on to the caller instead of onSuccess.
            val file = File(context.cacheDir, "offline_img_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
                out.flush()
            }
            
            enqueueWorker(context, file.absolutePath, jenisFoto, data) // Panggil mesin pusat pengantri
        } catch (e: Exception) { e.printStackTrace(); throw e }
    }

    // ==========================================
    // 📄 PENYIMPANAN KHUSUS DOKUMEN PDF
    // ==========================================
    suspend fun uploadPdf(
        context: Context,
        filePdf: File,
        data: Map<String, String>,
        jenisDokumen: String, 
        onSuccess: () -> Unit
    ) {
        // Unlike photos, the PDF is never copied: both branches pass the caller's own file to
        // Storage or to the worker, so that file must stay in place until the job has run.
        withContext(Dispatchers.IO) {
            if (isOnline(context)) {
                uploadPdfDirectly(context, filePdf, data, jenisDokumen, onSuccess)
            } else {
                queuePdfForBackground(context, filePdf, data, jenisDokumen)
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "PDF disimpan di antrean! 📂", Toast.LENGTH_LONG).show()
                    onSuccess()
                }
            }
        }
    }

    /**
     * The Storage object keeps the local file name. Two PDFs with the same name from the same UPT
     * therefore map to one path, and the later put replaces the earlier object.
     */
    private suspend fun uploadPdfDirectly(context: Context, filePdf: File, data: Map<String, String>, jenisDokumen: String, onSuccess: () -> Unit) {
        val upt = data["UPT"] ?: "UPT"
        val nipp = data["NIPP"] ?: "000"
        val jabatan = data["JABATAN"] ?: "JABATAN"
        val dinas = data["DINAS"] ?: "PAGI"
        val nama = data["NAMA"] ?: "ANONIM"

        try {
            val now = Date()
            val dateKey = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now)
            val monthKey = SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(now)
            val yearInt = SimpleDateFormat("yyyy", Locale.getDefault()).format(now).toInt()

            val uptIdClean = upt.trim().replace(" ", "_").uppercase()
            val filenameLocal = filePdf.name 
            val storagePath = "absensi/$uptIdClean/DOKUMEN/$filenameLocal"

            val fileUri = Uri.fromFile(filePdf)
            storage.child(storagePath).putFile(fileUri).await()

            val payload = hashMapOf(
                "created_at" to Timestamp(now),
                "date_key" to dateKey,
                "month_key" to monthKey,
                "year" to yearInt,
                "upt_info" to hashMapOf("id" to uptIdClean, "nama" to upt, "koordinat" to getGeoPoint(data)),
                "user" to hashMapOf("nama" to nama, "nipp" to nipp, "jabatan" to jabatan, "dinas" to dinas),
                "activity" to hashMapOf(
                    "jenis" to "DOKUMEN", "sub_jenis" to jenisDokumen, 
                    "storage_path" to storagePath, "filename" to filenameLocal,
                    "url_foto" to "PROCESSING...", "type" to "PDF"
                ),
                "status_sync" to "SUCCESS"
            )

            // The suffix is the fixed text PDF, not jenisDokumen, so the document kind appears
            // only in activity.sub_jenis.
            val docId = "${System.currentTimeMillis()}_${nipp}_PDF"
            db.collection("log_absensi_v2").document(dateKey).collection("Data").document(docId).set(payload).await()

            withContext(Dispatchers.Main) { onSuccess() }
        } catch (e: Exception) {
            e.printStackTrace()
            // As in the photo path, a failure to queue escapes this catch and onSuccess is not
            // reached.
            queuePdfForBackground(context, filePdf, data, jenisDokumen)
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Gagal Upload PDF (Masuk Antrean) 🔄", Toast.LENGTH_SHORT).show()
                onSuccess()
            }
        }
    }

    /**
     * Not suspend, because nothing is written: the existing path is passed through as it is.
     */
    private fun queuePdfForBackground(context: Context, filePdf: File, data: Map<String, String>, jenisDokumen: String) {
        try {
            enqueueWorker(context, filePdf.absolutePath, jenisDokumen, data) // Panggil mesin pusat pengantri
        } catch (e: Exception) { e.printStackTrace(); throw e }
    }

    // ==========================================
    // ⚙️ MESIN UTAMA PENGANTRIAN (BOTH IMAGE & PDF)
    // ==========================================
    private fun enqueueWorker(context: Context, filePath: String, jenisData: String, data: Map<String, String>) {
        // Missing text fields become empty strings here, not the placeholders the direct paths
        // use. A LAT or LON that is missing or not numeric is sent as 0.0, so "abc" becomes 0.0.
        val workData = Data.Builder()
            .putString("FILE_PATH", filePath)
            .putString("JENIS_FOTO", jenisData)
            .putString("NAMA", data["NAMA"] ?: "")
            .putString("NIPP", data["NIPP"] ?: "")
            .putString("JABATAN", data["JABATAN"] ?: "")
            .putString("UPT", data["UPT"] ?: "")
            .putString("DINAS", data["DINAS"] ?: "")
            .putDouble("LAT", data["LAT"]?.toDoubleOrNull() ?: 0.0)
            .putDouble("LON", data["LON"]?.toDoubleOrNull() ?: 0.0)
            .apply {
                // The type comes only from the path's ending, in any letter case. REPORT.PDF is
                // tagged PDF, while queued photos always end in .jpg and are tagged IMAGE.
                if (filePath.endsWith(".pdf", ignoreCase = true)) {
                    putString("FILE_TYPE", "PDF")
                } else {
                    putString("FILE_TYPE", "IMAGE")
                }
            }
            .build()

        // The job waits for any connected network. Each call enqueues a separate unnamed request,
        // so queueing the same file twice gives two jobs.
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        val uploadWorkRequest = OneTimeWorkRequestBuilder<UploadWorker>()
            .setConstraints(constraints)
            .setInputData(workData)
            .build()

        WorkManager.getInstance(context).enqueue(uploadWorkRequest)
    }

    /**
     * Missing or unparsable coordinates become (0, 0). GeoPoint rejects latitudes outside -90..90,
     * so a LAT of "100" throws, and the caller's catch then sends the file to the queue.
     */
    private fun getGeoPoint(data: Map<String, String>) = GeoPoint(data["LAT"]?.toDoubleOrNull() ?: 0.0, data["LON"]?.toDoubleOrNull() ?: 0.0)
}
