/*
 * Verifies the phone number handed in the "mobile" extra and signs the user in with Firebase, then
 * opens Splashscreen and closes itself. onCreate starts verification at once, and the onCodeSent
 * callback later stores the verification id in otpid. The button pairs that id with the typed code
 * to make a credential. When Firebase completes verification by itself, onVerificationCompleted
 * signs in with its own credential and the button is not needed. Both paths end in
 * signInWithPhoneAuthCredential, which alone decides between moving on and showing a failure
 * toast.
 */
package com.fenrodor.EmergencyAndSafetyAdmin

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.FirebaseException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider

import java.util.concurrent.TimeUnit

class manageotp : AppCompatActivity() {
    var t2 : EditText?= null
    var b2 : Button?= null
    private var otpid: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manageotp)
        t2 = findViewById(R.id.t2)
        b2 = findViewById(R.id.b2)

        // A missing extra is passed on as an empty string rather than null.
        initiateotp(intent.getStringExtra("mobile").orEmpty())

        b2!!.setOnClickListener {
            if (t2!!.text.toString().isEmpty()) {
                Toast.makeText(applicationContext, "Blank Field can not be processed", Toast.LENGTH_LONG).show()
            } else {
                // Until the code is sent otpid is null, and a credential for it is refused.
                signInWithPhoneAuthCredential(PhoneAuthProvider.getCredential(otpid.toString(), t2!!.text.toString()))
            }
        }
    }

    private fun initiateotp(phonenumber: String) {
        // The callbacks run after onCreate has returned, so otpid stays null until the code has
        // been sent.
        PhoneAuthProvider.getInstance().verifyPhoneNumber(phonenumber, 60, TimeUnit.SECONDS, this,
            object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onCodeSent(s: String, forceResendingToken: PhoneAuthProvider.ForceResendingToken) {
                    otpid = s
                }

                override fun onVerificationCompleted(phoneAuthCredential: PhoneAuthCredential) {
                    signInWithPhoneAuthCredential(phoneAuthCredential)
                }

                override fun onVerificationFailed(e: FirebaseException) {
                    Toast.makeText(applicationContext, e.message, Toast.LENGTH_LONG).show()
                }
            })
    }

    private fun signInWithPhoneAuthCredential(credential: PhoneAuthCredential) {
        FirebaseAuth.getInstance().signInWithCredential(credential).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                startActivity(Intent(this, Splashscreen::class.java))
                // Finishing removes this screen, so going back from Splashscreen does not return
                // to code entry.
                finish()
            } else {
                Toast.makeText(applicationContext, "Signin Code Error", Toast.LENGTH_LONG).show()
            }
        }
    }
}
