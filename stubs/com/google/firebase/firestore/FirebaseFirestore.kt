// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served here): a small
// local document store. set() writes each document as one JSON file at its path under the files
// dir of the app that the served FirebaseApp holds (files/firestore/<collection>/<document>/.../
// <id>.json); a second set() replaces it.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class FirebaseFirestore private constructor() {

    fun collection(path: String) = CollectionReference(path)

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseFirestore()
    }
}

class CollectionReference internal constructor(private val path: String) {
    fun document(id: String) = DocumentReference("$path/$id")
}

class DocumentReference internal constructor(private val path: String) {

    fun collection(path: String) = CollectionReference("${this.path}/$path")

    // The app is looked up at each write, so a reference kept across app restarts stays valid.
    fun set(data: Map<String, Any?>): Task<Void?> = try {
        val file = File(FirebaseApp.getInstance().applicationContext.filesDir, "firestore/$path.json")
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
