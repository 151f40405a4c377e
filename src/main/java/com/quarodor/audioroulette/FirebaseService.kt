/*
 * Points at a room by its code under the "salas" node of the realtime database, and makes sure a
 * Firebase user exists before online calls. ensureSignedIn calls onReady right away when a user is
 * already signed in. Otherwise it calls onReady only after anonymous sign-in succeeds, and never
 * calls it if sign-in fails.
 */
package com.quarodor.audioroulette

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

/** Acesso às salas online no Firebase Realtime Database, com login anônimo. */
object FirebaseService {
    fun salaRef(codigo: String): DatabaseReference =
        FirebaseDatabase.getInstance().getReference("salas").child(codigo)

    fun ensureSignedIn(onReady: () -> Unit) {
        val auth = FirebaseAuth.getInstance()
        if (auth.currentUser != null) { onReady(); return }
        auth.signInAnonymously().addOnSuccessListener { onReady() }
    }
}
