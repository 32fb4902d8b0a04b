package com.fenrodor.EmergencyAndSafetyAdmin

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Runs the posted tasks: verification answers, database replies and map readiness.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** The sign-in and database stand-ins live for the process: each test starts them empty. */
fun resetBackend() {
    FirebaseAuth.getInstance().signOut()
    // A null deletes each whole subtree.
    FirebaseDatabase.getInstance().reference.updateChildren(mapOf("users" to null, "prices" to null))
}

/** A users/<uid> record, written as the service's other apps write it. */
fun putUser(uid: String, vararg fields: Pair<String, Any>) {
    FirebaseDatabase.getInstance().reference.child("users").child(uid).updateChildren(mapOf("uid" to uid, *fields))
}

/** Signs in through manageotp as a user does; the uid is the number's digits. */
fun signIn(phone: String): manageotp {
    val otp = Robolectric.buildActivity(manageotp::class.java, Intent().putExtra("mobile", phone)).setup().get()
    // Lets onCodeSent store the verification id before the code is submitted.
    idle()
    // Any code is accepted once an id has been issued.
    otp.findViewById<EditText>(R.id.t2).setText("123456")
    otp.findViewById<Button>(R.id.b2).performClick()
    idle()
    return otp
}
