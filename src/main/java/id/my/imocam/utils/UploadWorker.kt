/*
 * Uploads one local photo or PDF to Firebase Storage from a WorkManager coroutine worker, then
 * records the upload as a log document in Firestore. User and location fields come from the
 * worker's input data, and every key except FILE_PATH falls back to a placeholder. The Storage
 * path and the log entry are both built from the same folder, file name and timestamp values, so
 * they point at the same upload. The local file is deleted only after both the upload and the
 * Firestore write have completed. Any exception asks WorkManager to run the whole job again from
 * the start.
 */
package id.my.imocam.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.GeoPoint
import com.google.firebase.storage.FirebaseStorage
import kotlinx.coroutines.tasks.await
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UploadWorker(appContext: Context, workerParams: WorkerParameters) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // Without a path there is nothing to upload, so this fails for good instead of retrying.
        val filePath = inputData.getString("FILE_PATH") ?: return Result.failure()
        val jenisFoto = inputData.getString("JENIS_FOTO") ?: "STD"

        val nama = inputData.getString("NAMA") ?: "ANONIM"
        val nipp = inputData.getString("NIPP") ?: "000"
        val upt = inputData.getString("UPT") ?: "UPT"
        val dinas = inputData.getString("DINAS") ?: "PAGI"
        val jabatan = inputData.getString("JABATAN") ?: "JABATAN"
        // A missing LAT or LON gives 0.0, which is stored as a GeoPoint at 0,0.
        val lat = inputData.getDouble("LAT", 0.0)
        val lon = inputData.getDouble("LON", 0.0)

        return try {
            val file = File(filePath)
            // This return happens inside the try, so a missing file gives failure, not retry.
            if (!file.exists()) return Result.failure()

            val storageRef = FirebaseStorage.getInstance().reference
            val firestore = FirebaseFirestore.getInstance()
            val now = Date()

            // 1. Cek ekstensi file untuk menentukan tipe konten dan ekstensi output
            val isPdf = filePath.lowercase(Locale.ROOT).endsWith(".pdf")
            // Only a .pdf suffix keeps the original bytes; any other file is treated as an image
            // and re-encoded as jpg.
            val fileExt = if (isPdf) "pdf" else "jpg"
            
            // 2. Generate Nama File dengan ekstensi yang benar
            val fileName = NamingUtils.generateFilename(upt, nipp, jabatan, dinas, jenisFoto, fileExt)
            
            // Turns the UPT name into a folder id: "Upt Bandung " is trimmed, its spaces become
            // underscores, and it is uppercased to "UPT_BANDUNG".
            val folderUpt = upt.trim().replace(" ", "_").uppercase()
            // Only KEGIATAN gets its own folder; every other type, including the default STD, goes
            // under DOKUMEN.
            val folderJenis = if (jenisFoto == "KEGIATAN") "KEGIATAN" else "DOKUMEN"
            val fullPath = "absensi/$folderUpt/$folderJenis/$fileName"
            
            // 3. Upload ke Storage: PDF langsung dari file, gambar dikompres ke JPEG dulu
            if (isPdf) {
                val uri = Uri.fromFile(file)
                storageRef.child(fullPath).putFile(uri).await()
            } else {
                // A file that does not decode stays undecodable, so this fails rather than retries.
                val bitmap = BitmapFactory.decodeFile(file.absolutePath) ?: return Result.failure()
                val stream = ByteArrayOutputStream()
                // The whole JPEG at quality 80 is held in memory before it is sent as bytes.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                storageRef.child(fullPath).putBytes(stream.toByteArray()).await()
            }

            // 4. Update Database
            val dateKey = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(now)
            val monthKey = SimpleDateFormat("yyyy-MM", Locale.getDefault()).format(now)
            val yearKey = SimpleDateFormat("yyyy", Locale.getDefault()).format(now).toInt()

            val logData = hashMapOf(
                "created_at" to Timestamp(now),
                "date_key" to dateKey,
                "month_key" to monthKey,
                "year" to yearKey,
                "upt_info" to hashMapOf(
                    "id" to folderUpt,
                    "nama" to upt,
                    "koordinat" to GeoPoint(lat, lon)
                ),
                "user" to hashMapOf(
                    "nama" to nama,
                    "nipp" to nipp,
                    "jabatan" to jabatan,
                    "dinas" to dinas
                ),
                "activity" to hashMapOf(
                    "jenis" to folderJenis,
                    "sub_jenis" to jenisFoto,
                    "storage_path" to fullPath,
                    "filename" to fileName,
                    "url_foto" to "UPLOADED_VIA_WORKER_OFFLINE",
                    "type" to if(isPdf) "PDF" else "IMAGE"
                ),
                "status_sync" to "SUCCESS_DELAYED"
            )

            // The millisecond prefix makes each attempt write a new document, so a rerun after a
            // partial success adds a second log entry instead of replacing the first.
            val logId = "${System.currentTimeMillis()}_${nipp}_WORKER"
            // Logs are grouped per day as log_absensi_v2/{dateKey}/Data/{logId}.
            firestore.collection("log_absensi_v2").document(dateKey).collection("Data").document(logId).set(logData).await()

            file.delete()
            Result.success()
        } catch (e: Exception) {
            e.printStackTrace()
            // A rerun uploads to the same Storage path, which replaces the object that is already
            // there.
            Result.retry() 
        }
    }
}
