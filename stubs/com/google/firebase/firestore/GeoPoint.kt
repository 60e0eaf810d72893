// Stand-in for Cloud Firestore's GeoPoint (firebase-firestore is not served here).
package com.google.firebase.firestore

data class GeoPoint(val latitude: Double, val longitude: Double)
