// Plain stand-in for the ML Kit document scanner (play-services-mlkit-document-scanner, not served
// here), which is a Google Play services screen: its scan intent opens the system image picker
// (gallery import), and the picked image is the one scanned page.
package com.google.mlkit.vision.documentscanner

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.IntentSender
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** The picker imports one JPEG page, whatever the options ask for. */
class GmsDocumentScannerOptions private constructor() {

    class Builder {
        fun setGalleryImportAllowed(allowed: Boolean) = this

        fun setResultFormats(format: Int) = this

        fun setScannerMode(mode: Int) = this

        fun build() = GmsDocumentScannerOptions()
    }

    companion object {
        const val RESULT_FORMAT_JPEG = 1
        const val SCANNER_MODE_FULL = 1
    }
}

object GmsDocumentScanning {
    @JvmStatic
    fun getClient(options: GmsDocumentScannerOptions) = GmsDocumentScanner()
}

class GmsDocumentScanner internal constructor() {

    fun getStartScanIntent(activity: Activity): Task<IntentSender> {
        val picker = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, picker, PendingIntent.FLAG_IMMUTABLE).intentSender)
    }
}

class GmsDocumentScanningResult private constructor(val pages: List<Page>?) {

    class Page internal constructor(val imageUri: Uri)

    companion object {
        /** The picked image as the one page; null when the result carries none. */
        @JvmStatic
        fun fromActivityResultIntent(intent: Intent?): GmsDocumentScanningResult? =
            intent?.data?.let { GmsDocumentScanningResult(listOf(Page(it))) }
    }
}
