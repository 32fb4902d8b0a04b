// Stand-in for Firebase Auth's phone-number verification (not served here): no SMS is sent; each
// request is answered on the main thread with a verification id that FirebaseAuth accepts.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseException
import java.util.UUID
import java.util.concurrent.TimeUnit

class PhoneAuthProvider private constructor() {
    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(e: FirebaseException)
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    /**
     * Ignores timeout and activity and never auto-verifies, whereas the real service can call
     * onVerificationCompleted.
     */
    fun verifyPhoneNumber(phoneNumber: String, timeout: Long, unit: TimeUnit, activity: Activity,
                          callbacks: OnVerificationStateChangedCallbacks) {
        Handler(Looper.getMainLooper()).post {
            if (phoneNumber.isBlank()) {
                callbacks.onVerificationFailed(FirebaseException("Invalid phone number"))
            } else {
                val verificationId = UUID.randomUUID().toString()
                issued[verificationId] = phoneNumber
                callbacks.onCodeSent(verificationId, ForceResendingToken())
            }
        }
    }

    companion object {
        /** Verification id to the phone number it was issued for. */
        internal val issued = HashMap<String, String>()
        private val instance = PhoneAuthProvider()

        @JvmStatic
        fun getInstance(): PhoneAuthProvider = instance

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String) = PhoneAuthCredential(verificationId)
    }
}
