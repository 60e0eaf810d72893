// Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage, not served here):
// a small local object store. Each object's bytes land at its path under the files dir of the
// app that the served FirebaseApp holds (files/storage/<path>).
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.io.File

class FirebaseStorage private constructor() {

    val reference: StorageReference get() = StorageReference("")

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseStorage()
    }
}

class StorageReference internal constructor(private val path: String) {

    fun child(path: String) = StorageReference(if (this.path.isEmpty()) path else "${this.path}/$path")

    fun putBytes(bytes: ByteArray): Task<Void?> = write { it.writeBytes(bytes) }

    fun putFile(uri: Uri): Task<Void?> = write { out ->
        FirebaseApp.getInstance().applicationContext.contentResolver.openInputStream(uri).use { input ->
            out.outputStream().use { requireNotNull(input) { "Cannot open $uri" }.copyTo(it) }
        }
    }

    // The app is looked up at each write, so a reference kept across app restarts stays valid.
    private fun write(body: (File) -> Unit): Task<Void?> = try {
        val file = File(FirebaseApp.getInstance().applicationContext.filesDir, "storage/$path")
        file.parentFile?.mkdirs()
        body(file)
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
