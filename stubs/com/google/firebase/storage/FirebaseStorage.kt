// Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage, not served here):
// a small local object store. Each object's bytes land at its path under the app's files dir
// (files/storage/<path>).
package com.google.firebase.storage

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import java.io.File

class FirebaseStorage private constructor(private val root: File) {

    val reference: StorageReference get() = StorageReference(root)

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseStorage(File(FirebaseApp.getInstance().applicationContext.filesDir, "storage"))
    }
}

class StorageReference internal constructor(private val file: File) {

    fun child(path: String) = StorageReference(File(file, path))

    fun putBytes(bytes: ByteArray): Task<Void?> = write { it.writeBytes(bytes) }

    fun putFile(uri: Uri): Task<Void?> = write { out ->
        val context = FirebaseApp.getInstance().applicationContext
        context.contentResolver.openInputStream(uri).use { input ->
            out.outputStream().use { requireNotNull(input) { "Cannot open $uri" }.copyTo(it) }
        }
    }

    private fun write(body: (File) -> Unit): Task<Void?> = try {
        file.parentFile?.mkdirs()
        body(file)
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}
