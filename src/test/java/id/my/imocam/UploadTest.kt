package id.my.imocam

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestListenableWorkerBuilder
import id.my.imocam.utils.CloudManager
import id.my.imocam.utils.UploadWorker
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class UploadTest {

    private lateinit var app: Application
    private val data = mapOf(
        "NAMA" to "BUDI", "NIPP" to "12345", "JABATAN" to "PPKA", "UPT" to "STASIUN BOGOR",
        "DINAS" to "PAGI", "LAT" to "-6.595", "LON" to "106.789"
    )

    @Before
    fun setUp() {
        app = AppHost.start()
    }

    private fun photo() = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)

    /** Runs an upload as the screens do, from the main thread, until its callback comes. */
    private fun upload(call: suspend (() -> Unit) -> Unit) {
        var done = false
        MainScope().launch { call { done = true } }
        AppHost.idleUntil { done }
    }

    @Test
    fun onlinePhotoGoesToStorageWithItsLogDocument() {
        AppHost.setOnline(app, true)
        upload { CloudManager.uploadPhoto(app, photo(), data, "KEGIATAN", it) }
        val obj = AppHost.stored(app, "storage").single()
        assertTrue(obj.path, obj.path.contains("/storage/absensi/STASIUN_BOGOR/KEGIATAN/STASIUN-BOGOR_12345_PPKA_PAGI_KEGIATAN_"))
        assertEquals(64, BitmapFactory.decodeFile(obj.path).width)

        val doc = AppHost.stored(app, "firestore").single()
        val log = AppHost.document(doc)
        assertTrue(doc.path, doc.path.contains("/firestore/log_absensi_v2/${log.getString("date_key")}/Data/"))
        assertTrue(doc.name.endsWith("_12345_KEGIATAN.json"))
        assertEquals("SUCCESS", log.getString("status_sync"))
        assertEquals("STASIUN_BOGOR", log.getJSONObject("upt_info").getString("id"))
        assertEquals(-6.595, log.getJSONObject("upt_info").getJSONObject("koordinat").getDouble("latitude"), 0.0)
        val activity = log.getJSONObject("activity")
        assertEquals("IMAGE", activity.getString("type"))
        assertTrue(obj.path.endsWith(activity.getString("storage_path")))
        assertTrue(log.getJSONObject("created_at").getLong("seconds") > 0)
    }

    @Test
    fun onlinePdfGoesToTheDocumentFolder() {
        AppHost.setOnline(app, true)
        val pdf = File(app.cacheDir, "SURAT.pdf").apply { writeText("%PDF-1.4 surat tugas") }
        upload { CloudManager.uploadPdf(app, pdf, data, "SURAT_TUGAS", it) }
        val obj = AppHost.stored(app, "storage").single()
        assertTrue(obj.path.endsWith("/storage/absensi/STASIUN_BOGOR/DOKUMEN/SURAT.pdf"))
        assertArrayEquals(pdf.readBytes(), obj.readBytes())
        val activity = AppHost.document(AppHost.stored(app, "firestore").single()).getJSONObject("activity")
        assertEquals("PDF", activity.getString("type"))
        assertEquals("SURAT_TUGAS", activity.getString("sub_jenis"))
    }

    @Test
    fun offlinePhotoIsQueuedAndTheWorkerUploadsItLater() {
        AppHost.setOnline(app, false)
        upload { CloudManager.uploadPhoto(app, photo(), data, "STD", it) }
        assertEquals("Sinyal Hilang. Masuk antrean upload! 📡", ShadowToast.getTextOfLatestToast())
        assertTrue(AppHost.stored(app, "storage").isEmpty())

        val work = WorkManager.getInstance(app).getWorkInfosByTag(UploadWorker::class.java.name).get().single()
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        val specs = (WorkManager.getInstance(app) as WorkManagerImpl).workDatabase.workSpecDao()
        val input = Executors.newSingleThreadExecutor().submit<Data> { specs.getWorkSpec(work.id.toString())!!.input }.get()
        val queued = File(input.getString("FILE_PATH")!!)
        assertTrue(queued.exists())

        val result = runBlocking { TestListenableWorkerBuilder<UploadWorker>(app).setInputData(input).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), result)
        assertFalse(queued.exists())
        assertTrue(AppHost.stored(app, "storage").single().path.contains("/absensi/STASIUN_BOGOR/DOKUMEN/"))
        val log = AppHost.document(AppHost.stored(app, "firestore").single())
        assertEquals("SUCCESS_DELAYED", log.getString("status_sync"))
        assertEquals("UPLOADED_VIA_WORKER_OFFLINE", log.getJSONObject("activity").getString("url_foto"))
    }

    @Test
    fun offlinePhotoThatCannotBeWrittenFailsInsteadOfReportingQueued() {
        AppHost.setOnline(app, false)
        // WorkManager's database, on its first open, makes its lock file's folders under the cache
        // folder; that open is waited for, so that no folder comes back where the file stands.
        WorkManager.getInstance(app).getWorkInfosByTag(UploadWorker::class.java.name).get()
        val cache = app.cacheDir
        cache.deleteRecursively()
        cache.writeText("a file where the cache folder should be")
        var outcome: String? = null
        MainScope().launch {
            outcome = try { CloudManager.uploadPhoto(app, photo(), data, "STD") {}; "queued" } catch (e: Exception) { "failed" }
        }
        AppHost.idleUntil { outcome != null }
        assertEquals("failed", outcome)
        assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(UploadWorker::class.java.name).get().isEmpty())
    }

    @Test
    fun workerFailsWithoutItsFileAndRetriesOnAnError() {
        fun run(input: Data) = runBlocking { TestListenableWorkerBuilder<UploadWorker>(app).setInputData(input).build().doWork() }
        assertEquals(ListenableWorker.Result.failure(), run(Data.EMPTY))
        val gone = File(app.cacheDir, "offline_img_1.jpg")
        assertEquals(ListenableWorker.Result.failure(), run(Data.Builder().putString("FILE_PATH", gone.path).build()))
        val photo = File(app.cacheDir, "offline_img_2.jpg").apply { outputStream().use { photo().compress(Bitmap.CompressFormat.JPEG, 80, it) } }
        File(app.filesDir, "storage").writeText("a file where the store's folder should be")
        assertEquals(ListenableWorker.Result.retry(), run(Data.Builder().putString("FILE_PATH", photo.path).build()))
        assertTrue(photo.exists())
    }
}
