// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served here): a small
// local document store. set() writes each document as one JSON file at its path under the app's
// files dir (files/firestore/<collection>/<document>/.../<id>.json); a second set() replaces it.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class FirebaseFirestore private constructor(private val root: File) {

    fun collection(path: String) = CollectionReference(File(root, path))

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseFirestore(File(FirebaseApp.getInstance().applicationContext.filesDir, "firestore"))
    }
}

class CollectionReference internal constructor(private val dir: File) {
    fun document(id: String) = DocumentReference(File(dir, id))
}

class DocumentReference internal constructor(private val dir: File) {

    fun collection(path: String) = CollectionReference(File(dir, path))

    fun set(data: Map<String, Any?>): Task<Void?> = try {
        val file = File(dir.parentFile, dir.name + ".json")
        file.parentFile?.mkdirs()
        file.writeText((toJson(data) as JSONObject).toString(2))
        Tasks.forResult(null)
    } catch (e: Exception) {
        Tasks.forException(e)
    }

    private fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJson(v)) } }
        is List<*> -> JSONArray(value.map { toJson(it) })
        is Timestamp -> JSONObject().put("seconds", value.seconds).put("nanoseconds", value.nanoseconds)
        is GeoPoint -> JSONObject().put("latitude", value.latitude).put("longitude", value.longitude)
        is Number, is Boolean, is String -> value
        else -> throw IllegalArgumentException("Unsupported field value: ${value.javaClass.name}")
    }
}
