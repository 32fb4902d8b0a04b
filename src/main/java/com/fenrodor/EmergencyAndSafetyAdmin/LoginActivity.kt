/*
 * Entry screen that passes the typed phone number on to manageotp and asks for location
 * permissions. onCreate locks portrait, wires the button to start manageotp with the number as the
 * "mobile" extra, then requests permissions. onStart runs after onCreate and jumps to
 * Splashscreen, finishing this screen, when a Firebase user is already signed in.
 * onRequestPermissionsResult answers the request made here and reports each outcome with a toast.
 */
package com.fenrodor.EmergencyAndSafetyAdmin

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.hbb20.CountryCodePicker

class LoginActivity : AppCompatActivity() {
    var t1 : EditText?= null
    var ccp : CountryCodePicker?= null
    var b1 : Button?= null
    /**
     * Sent with every request so onRequestPermissionsResult can tell these results apart from
     * others.
     */
    private val REQUEST_CODE_PERMISSIONS = 101

    private var firebaseUser: FirebaseUser? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        t1 = findViewById(R.id.t1)
        b1 = findViewById(R.id.b1)

        b1!!.setOnClickListener {
            val intent = Intent(this, manageotp::class.java)
            // The text goes over exactly as typed, empty included.
            intent.putExtra("mobile",t1!!.text.toString())
            startActivity(intent)
        }
        // Runs on every create, so the dialog can appear even when onStart is about to leave for
        // Splashscreen.
        requestLocationPermission()
    }

    override fun onStart() {
        super.onStart()
        firebaseUser = FirebaseAuth.getInstance().currentUser
        if(firebaseUser!=null){
            var intent = Intent(this, Splashscreen::class.java)
            startActivity(intent)
            // finish removes this screen from the back stack, so Back from the next screen does
            // not return to login.
            finish()
        }
    }
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when(requestCode) {
            REQUEST_CODE_PERMISSIONS -> {
                var i = 0
                val len = permissions.size
                // permissions and grantResults are parallel arrays, so the index i pairs each name
                // with its result.
                while (i < len) {
                    val permission = permissions[i]
                    if (permission.equals(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            ignoreCase = true
                        )
                    ) {
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            Toast.makeText(
                                applicationContext,
                                "Location Permission denied", Toast.LENGTH_SHORT
                            ).show()
                            // Returning here skips the remaining entries: if both permissions were
                            // requested and location was denied, only the one denial toast shows.
                            return
                        }
                        Toast.makeText(
                            applicationContext,
                            "location permission allowed", Toast.LENGTH_SHORT
                        ).show()
                    } else if (permission.equals(
                            Manifest.permission.FOREGROUND_SERVICE,
                            ignoreCase = true
                        )
                    ) {
                        // Foreground-service results are reported with the same location wording
                        // as the fine-location branch.
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                            Toast.makeText(
                                applicationContext,
                                "location permission denied", Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            Toast.makeText(
                                applicationContext,
                                "location permission allowed", Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    ++i
                }
            }
        }
    }
    /**
     * Asks only for what is missing. With fine location held, it requests FOREGROUND_SERVICE alone
     * if that is not granted; without fine location, both go in one dialog; with both held,
     * nothing is requested.
     */
    private fun requestLocationPermission(){
        var permissionGranted = ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED


        if(permissionGranted) {
            permissionGranted = ActivityCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) == PackageManager.PERMISSION_GRANTED

            if (!permissionGranted) {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.FOREGROUND_SERVICE),
                    REQUEST_CODE_PERMISSIONS
                )
            }
        } else{
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.FOREGROUND_SERVICE),
                REQUEST_CODE_PERMISSIONS
            )
        }
    }
}
