// Stand-in for Firebase Authentication, which no registry here serves: a plain anonymous sign-in
// that gives a fresh uid, with only the members that CloudSync calls. Tasks are the real
// play-services-tasks ones.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser(val uid: String)

class AuthResult(val user: FirebaseUser)

class FirebaseAuth private constructor() {
    /** Null until signed in. */
    @Volatile var currentUser: FirebaseUser? = null
        private set

    fun signInAnonymously(): Task<AuthResult> {
        val user = FirebaseUser(UUID.randomUUID().toString())
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}
