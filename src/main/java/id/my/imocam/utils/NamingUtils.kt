/*
 * Builds media file names from five identity parts and a millisecond timestamp taken in the
 * default time zone. Two calls with the same parts in the same millisecond return the same name.
 */
package id.my.imocam.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object NamingUtils {

    /**
     * One name for the gallery, the cloud object and the cache copy, e.g.
     * "STASIUN-BOGOR_12345_PPKA_WAKILAN-PPKA-BOGOR_KEGIATAN_20260101_073000_123.jpg". Each part is
     * uppercased and every run of characters other than A-Z and 0-9 becomes one '-', so no '/',
     * space or bracket reaches a path.
     */
    fun generateFilename(
        upt: String,
        nipp: String,
        jabatan: String,
        dinas: String,
        jenisKegiatan: String,
        extension: String
    ): String {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        val waktu = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date())
        val parts = listOf(upt, nipp, jabatan, dinas, jenisKegiatan).map { clean(it) }
        return parts.joinToString("_") + "_" + waktu + "." + extension
    }

    /**
     * Worked example: " (Ab c) " is trimmed to "(Ab c)", uppercased to "(AB C)", turned into
     * "-AB-C-", and has the edge dashes stripped to give "AB-C".
     */
    private fun clean(part: String): String =
        part.trim().uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]+"), "-").trim('-')
}
