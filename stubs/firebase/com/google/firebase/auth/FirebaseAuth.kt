// Stand-in for Firebase Authentication, which no registry here serves and whose server can't be
// had: anonymous sign-in, which always succeeds, and the signed-in user.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseUser(val uid: String)

class AuthResult(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        val user = FirebaseUser(UUID.randomUUID().toString())
        currentUser = user
        return Task(AuthResult(user))
    }

    companion object {
        private val instancia = FirebaseAuth()
        @JvmStatic fun getInstance(): FirebaseAuth = instancia
    }
}
