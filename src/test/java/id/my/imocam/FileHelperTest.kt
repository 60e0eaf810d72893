/*
 * Checks FileHelper against Robolectric's content resolver and real JPEG files in the cache
 * directory. A gallery copy is checked for its URI, bytes, display name and folder, and upload
 * compression for format, size and byte limit. It also checks that the wakilan dialog layout
 * inflates.
 */
package id.my.imocam

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.cardview.widget.CardView
import id.my.imocam.databinding.DialogInputWakilanBinding
import id.my.imocam.utils.FileHelper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class FileHelperTest {

    private lateinit var app: Application
    /**
     * Identity fields for the saved name. The test shows the space in "STASIUN BOGOR" turned into
     * a dash, and the DINAS value followed by the document type passed in.
     */
    private val data = mapOf("NIPP" to "12345", "JABATAN" to "PPKA", "UPT" to "STASIUN BOGOR", "DINAS" to "SAKIT")

    @Before
    fun setUp() {
        app = AppHost.start()
    }

    /**
     * Each call overwrites the same cache file with a blank picture of the given size.
     */
    private fun jpeg(width: Int, height: Int): File = File(app.cacheDir, "picked.jpg").apply {
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }

    @Test
    fun pickedImageIsCopiedIntoTheGallery() {
        // Taken before the save, so the bytes written into the media store can be read back from
        // it.
        val gallery = AppHost.gallery(app)
        val source = jpeg(40, 30)
        val uri = runBlocking { FileHelper.saveDocumentToGallery(app, Uri.fromFile(source), data, "SAKIT") }
        // The first insert into an empty store gets row id 1.
        assertEquals("content://media/external/images/media/1", uri.toString())
        assertArrayEquals(source.readBytes(), gallery.toByteArray())
        val values = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertTrue(values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).startsWith("STASIUN-BOGOR_12345_PPKA_SAKIT_SAKIT_"))
        assertEquals("Pictures/IMOCamera", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))

        // A source that does not exist gives null rather than throwing.
        assertNull(runBlocking { FileHelper.saveDocumentToGallery(app, Uri.fromFile(File(app.cacheDir, "gone.jpg")), data) })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun imagesAreCompressedForUpload() {
        // Compressor subsamples by powers of two while both halves still exceed 1280 px.
        val source = jpeg(5200, 2800)
        val file = runBlocking { FileHelper.compressForUpload(app, Uri.fromFile(source)) }!!
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(file.path, it) }
        assertEquals("image/jpeg", size.outMimeType)
        // Traced for 5200x2800: the halves 2600 and 1400 both exceed 1280, so the factor becomes
        // 2. The next halves, 1300 and 700, fail on 700, which leaves 2600x1400.
        assertEquals(2600 to 1400, size.outWidth to size.outHeight)
        assertTrue(file.length() <= 2_000_000)
    }

    @Test
    fun wakilanDialogLayoutInflates() {
        // Inflated in a context with the app theme, so the layout's themed attributes resolve.
        val binding = DialogInputWakilanBinding.inflate(LayoutInflater.from(ContextThemeWrapper(app, R.style.Theme_IMOCam)))
        assertTrue(binding.root is CardView)
        assertEquals(binding.root, binding.spinnerPosisi.parent)
    }
}
