/*
 * Stores the user's identity fields and per-day completion flags in a private SharedPreferences
 * file. saveData writes the four identity strings in one edit, and the getters read them back,
 * giving an empty string when a key was never saved. Daily flags use keys made of a prefix, the
 * nipp and today's date, so a flag set today reads false on the next calendar day without ever
 * being cleared.
 */
package id.my.imocam.data

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class PrefManager(context: Context) {
    private val pref: SharedPreferences = context.getSharedPreferences("imocam_prefs", Context.MODE_PRIVATE)

    fun saveData(nipp: String, nama: String, jabatan: String, upt: String) {
        val editor = pref.edit()
        editor.putString("nipp", nipp)
        editor.putString("nama", nama)
        editor.putString("jabatan", jabatan)
        editor.putString("upt", upt)
        // A single apply commits all four values together, so readers never see a partial set.
        editor.apply()
    }

    val nipp: String? get() = pref.getString("nipp", "")
    val nama: String? get() = pref.getString("nama", "")
    val jabatan: String? get() = pref.getString("jabatan", "")
    val upt: String? get() = pref.getString("upt", "")

    // Tanggal hari ini, dipakai sebagai bagian kunci status harian
    private fun getTodayDate(): String {
        // Keys look like "scan_<nipp>_<yyyy-MM-dd>", so the day boundary follows the device clock
        // and time zone.
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
    }

    fun setSelfieDone(nipp: String) {
        val key = "selfie_${nipp}_${getTodayDate()}"
        // apply updates the in-memory map at once, so an isSelfieDoneToday call right after
        // returns true even before the disk write finishes.
        pref.edit().putBoolean(key, true).apply()
    }

    fun isSelfieDoneToday(nipp: String): Boolean {
        val key = "selfie_${nipp}_${getTodayDate()}"
        return pref.getBoolean(key, false)
    }

    fun setScanDone(nipp: String) {
        val key = "scan_${nipp}_${getTodayDate()}"
        pref.edit().putBoolean(key, true).apply()
    }

    fun isScanDoneToday(nipp: String): Boolean {
        val key = "scan_${nipp}_${getTodayDate()}"
        return pref.getBoolean(key, false)
    }
}
