// Stand-in for the Firebase Auth sign-in service (not served here, and its server can't be had).
// It keeps the signed-in user in memory for the process; only the members this app calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException

class FirebaseAuth private constructor() {
    var currentUser: FirebaseUser? = null
        private set

    val uid: String?
        get() = currentUser?.uid

    /** No SMS exists here, so the code is not checked: a credential signs in when this service issued its verification id. */
    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val phone = PhoneAuthProvider.issued[credential.verificationId]
            ?: return Tasks.forException(FirebaseException("Unknown verification id"))
        // The uid comes from the phone number here, unlike Firebase, which generates uids.
        currentUser = FirebaseUser(phone.filter { it.isLetterOrDigit() })
        return Tasks.forResult(AuthResult())
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String)

class AuthResult internal constructor()

class PhoneAuthCredential internal constructor(internal val verificationId: String)
