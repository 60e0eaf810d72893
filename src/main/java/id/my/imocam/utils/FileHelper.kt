/*
 * Puts images into the shared Pictures/IMOCamera collection through MediaStore and prepares local
 * files for upload. Both save paths build a name with NamingUtils from map fields, insert a
 * MediaStore row, write the bytes, then clear IS_PENDING on API 29+. On an exception they delete
 * that row and return null. compressForUpload first copies the source into a cache temp file
 * through getFileFromUri and then shrinks it with Compressor, while copyPdfToCache copies into the
 * cache under a caller-given name. Firebase Performance traces time the bitmap save, its JPEG
 * encoding and the upload compression.
 */
package id.my.imocam.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import com.google.firebase.perf.FirebasePerformance

import id.zelory.compressor.Compressor
import id.zelory.compressor.constraint.format
import id.zelory.compressor.constraint.quality
import id.zelory.compressor.constraint.resolution
import id.zelory.compressor.constraint.size

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FileHelper {

    // 1. SIMPAN BITMAP -> Return Uri (Sukses/Gagal)
    suspend fun saveBitmapToGallery(context: Context, bitmap: Bitmap, data: Map<String, String>, jenisFoto: String): Uri? {
        // START TRACE: Simpan Galeri
        val saveTrace = FirebasePerformance.getInstance().newTrace("save_gallery_process")
        // The trace starts on the caller's thread before the switch to IO, and each exit path
        // (null row, success, exception) stops it exactly once.
        saveTrace.start()

        return withContext(Dispatchers.IO) {
            // Missing map entries fall back to fixed placeholders, so a partial map still yields a
            // filename.
            val filename = NamingUtils.generateFilename(
                data["UPT"] ?: "UPT", data["NIPP"] ?: "000", data["JABATAN"] ?: "JABATAN", data["DINAS"] ?: "DINAS", jenisFoto, "jpg"
            )

            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/IMOCamera")
                    // On API 29+ IS_PENDING=1 keeps the item hidden from other apps until writing
                    // ends; below Q no folder or pending flag is set.
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }

            val resolver = context.contentResolver
            val imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

            // insert can return null, for example when storage is unavailable, so the trace is
            // stopped here before returning.
            if (imageUri == null) {
                saveTrace.stop()
                return@withContext null
            }

            try {
                resolver.openOutputStream(imageUri)?.use { outputStream ->
                    // TRACE COMPRESS
                    val compressTrace = FirebasePerformance.getInstance().newTrace("compress_bitmap_80")
                    compressTrace.start()
                    // Quality 80 is on the 0–100 JPEG scale.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream)
                    compressTrace.stop()
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentValues.clear()
                    // Clearing first makes the update touch only the IS_PENDING column, which
                    // publishes the finished image.
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(imageUri, contentValues, null, null)
                }

                saveTrace.stop() // SELESAI
                imageUri // Return URI
            } catch (e: Exception) {
                // Deleting the row keeps a failed or partial write out of the gallery, and the
                // "failed" attribute tags this trace in the Performance data.
                resolver.delete(imageUri, null, null)
                saveTrace.putAttribute("status", "failed")
                saveTrace.stop()
                e.printStackTrace()
                null
            }
        }
    }

    // 2. SIMPAN DOKUMEN/GAMBAR -> Return Uri (Sukses/Gagal)
    suspend fun saveDocumentToGallery(context: Context, sourceUri: Uri, data: Map<String, String>, jenisFoto: String = "STD"): Uri? {
        return withContext(Dispatchers.IO) {
            val filename = NamingUtils.generateFilename(
                data["UPT"] ?: "UPT", data["NIPP"] ?: "000", data["JABATAN"] ?: "JABATAN", data["DINAS"] ?: "DINAS", jenisFoto, "jpg"
            )

            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/IMOCamera")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
            }

            val resolver = context.contentResolver
            val destUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

            // This path has no trace, so a null row simply returns.
            if (destUri == null) return@withContext null

            try {
                // The source bytes are copied unchanged, not re-encoded. A null input stream skips
                // the copy, and a null output stream makes output!! throw, which leads to the
                // delete in catch.
                resolver.openInputStream(sourceUri).use { input ->
                    resolver.openOutputStream(destUri).use { output ->
                        input?.copyTo(output!!)
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    contentValues.clear()
                    contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0)
                    resolver.update(destUri, contentValues, null, null)
                }
                destUri // Return URI
            } catch (e: Exception) {
                resolver.delete(destUri, null, null)
                e.printStackTrace()
                null
            }
        }
    }

    // 3. KOMPRESI -> Return File (Sukses/Gagal)
    suspend fun compressForUpload(context: Context, sourceUri: Uri): File? {
        val uploadTrace = FirebasePerformance.getInstance().newTrace("compress_for_upload")
        uploadTrace.start()

        return withContext(Dispatchers.IO) {
            try {
                // If the cache copy fails, this returns null early, and finally still stops the
                // trace.
                val sourceFile = getFileFromUri(context, sourceUri) ?: return@withContext null

                // The image is bounded to 1280×1280, written as JPEG at quality 80, with a
                // 2,000,000-byte size target.
                val compressed = Compressor.compress(context, sourceFile) {
                    resolution(1280, 1280)
                    quality(80)
                    format(Bitmap.CompressFormat.JPEG)
                    size(2_000_000)
                }
                compressed // Return File
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } finally {
                // finally runs on every path, so the trace is always stopped.
                uploadTrace.stop()
            }
        }
    }

    /**
     * This is not a suspend function, so the copy blocks the caller's thread. An existing cache
     * file with the same name is overwritten.
     */
    fun copyPdfToCache(context: Context, sourceUri: Uri, newName: String): File? {
        return try {
            val file = File(context.cacheDir, newName)
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            }
            file
        } catch (e: Exception) { e.printStackTrace(); null }
    }

    private fun getFileFromUri(context: Context, uri: Uri): File? {
        return try {
            val inputStream = context.contentResolver.openInputStream(uri)
            // The millisecond timestamp gives each call its own file name, and this code never
            // deletes these temp files.
            val file = File(context.cacheDir, "temp_upload_${System.currentTimeMillis()}.jpg")
            // use on the nullable stream closes it only when it is non-null.
            inputStream.use {
                FileOutputStream(file).use { outputStream ->
                    inputStream?.copyTo(outputStream)
                }
            }
            file
        } catch (e: Exception) { e.printStackTrace(); null }
    }
}
