/*
 * Runs an admin dashboard where three cards open a price editor, a user list, or the service-man
 * search screen. The price sheet reads the "prices" node once to fill its fields and writes them
 * back on save. The user sheet sets recyclerView and userlist before calling collectallusers, and
 * its search icon calls collectusersbyphone. Both loaders clear and refill that shared list, then
 * attach a new EmailsAdapter to the sheet's list. The options menu logs out, clears local data,
 * reopens the login screen in a fresh task and ends the process.
 */
package com.fenrodor.EmergencyAndSafetyAdmin

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.os.StrictMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import mumayank.com.airlocationlibrary.AirLocation
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import kotlin.system.exitProcess

class MainActivity : AppCompatActivity() {
    private lateinit var toolbar: Toolbar

    /**
     * Set only when the user sheet opens, so both loaders must run after that point. Reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var recyclerView: RecyclerView

    /**
     * Stays null until the user sheet first opens. Both loaders dereference it with !!, so they
     * depend on that assignment.
     */
    var userlist: MutableList<emailinfo>? = null

    private lateinit var airloc:AirLocation

    private var firebaseUser: FirebaseUser? = null

    private var lat1 :Double=0.0

    private var lng1 :Double=0.0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Locks the screen to portrait, so rotation does not recreate the activity.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        toolbar = findViewById(R.id.appbar2)
        setSupportActionBar(toolbar)
        firebaseUser=FirebaseAuth.getInstance().currentUser

        // The !! relies on setSupportActionBar having installed the toolbar just above. An empty
        // title leaves the bar without text.
        supportActionBar!!.title = ""



        // myaddress declares IOException, and any exception from the geocoder is swallowed here so
        // onCreate goes on to wire the cards.
        try {
            myaddress(
                lat1,
                lng1
            )
        } catch (p: Exception) {
        }
        val policy: StrictMode.ThreadPolicy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)
        try {
            val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
            val maxSize = maxMemory / 1024
        } catch (p: Exception) {
        }

        // Each tap builds a new sheet. The price read is asynchronous, so the sheet can appear
        // with empty fields that fill in once the snapshot arrives.
        findViewById<CardView>(R.id.pricingplans).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                val bottom = BottomSheetDialog(this@MainActivity)
                val v = layoutInflater.inflate(R.layout.pricing, null)
                FirebaseDatabase.getInstance().reference.child("prices").addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(snapshot: DataSnapshot) {
                        // When a child is missing its value is null, and Kotlin's toString on null
                        // gives the text "null", which then shows in the field.
                        var monthly = snapshot.child("monthly").value.toString()
                        var yearly = snapshot.child("yearly").value.toString()
                        v.findViewById<EditText>(R.id.valuemonthly).setText(monthly)
                        v.findViewById<EditText>(R.id.valueyearly).setText(yearly)
                    }

                    override fun onCancelled(error: DatabaseError) {
                        Toast.makeText(this@MainActivity, "Can not read the prices", Toast.LENGTH_LONG).show()
                    }
                })
                // Saving writes the typed text as strings through updateChildren, so only the
                // monthly and yearly children under "prices" are replaced and any siblings stay.
                v.findViewById<Button>(R.id.saveprice).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View?) {
                        var m = v.findViewById<EditText>(R.id.valuemonthly).text.toString()
                        var y = v.findViewById<EditText>(R.id.valueyearly).text.toString()

                        val userhashmap = HashMap<String, Any>()
                        userhashmap["monthly"] = m
                        userhashmap["yearly"] = y


                        FirebaseDatabase.getInstance().reference.child("prices").updateChildren(userhashmap)
                            .addOnCompleteListener(object : OnCompleteListener<Void> {
                                override fun onComplete(it: Task<Void>) {
                                    // A toast appears only when the write succeeds.
                                    if (it.isSuccessful) {
                                        Toast.makeText(this@MainActivity, "Saved", Toast.LENGTH_LONG).show()
                                    }
                                }
                            })
                    }
                })
                bottom.setContentView(v)
                bottom.show()
            }
        })

        // Opens the user list sheet. Its first content is every user, and a phone search later
        // replaces it.
        findViewById<CardView>(R.id.profile).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                val bottomsheet = BottomSheetDialog(this@MainActivity)
                val view: View = layoutInflater.inflate(R.layout.providersresponselist,null)
                // recyclerView is rebound to the newly inflated sheet each time, so later
                // callbacks attach their adapter to the list in the latest sheet.
                recyclerView = view.findViewById(R.id.rv1)
                recyclerView.setHasFixedSize(true)
                recyclerView.layoutManager = LinearLayoutManager(this@MainActivity)
                // A fresh list is made each time the sheet opens. It must be assigned before
                // collectallusers runs, because that callback dereferences userlist with
                // !!.
                userlist = ArrayList()
                collectallusers()
                // Each search reads the current search text and replaces the list with the matches
                // for that phone.
                view.findViewById<ImageView>(R.id.searchicon).setOnClickListener(object : View.OnClickListener {
                    override fun onClick(it: View?) {
                        var phone = view.findViewById<EditText>(R.id.searchbar).text.toString()
                        collectusersbyphone(phone)
                    }
                })
                bottomsheet.setContentView(view)
                bottomsheet.show()
            }
        })


        // Opens the findserviceman screen with a plain intent and passes no extras.
        findViewById<CardView>(R.id.findservicemen).setOnClickListener(object : View.OnClickListener {
            override fun onClick(it: View) {
                startActivity(Intent(this@MainActivity, findserviceman::class.java))
            }

        })





    }//end of on create

    /**
     * Queries users whose "phone" child equals the given text exactly, so a partial number matches
     * nothing. If nothing matches, the list ends up empty and the new adapter shows no rows.
     */
    fun collectusersbyphone(phone: String) {
        val firebase = FirebaseDatabase.getInstance()
        firebase.reference.child("users").orderByChild("phone").equalTo(phone).addListenerForSingleValueEvent(object:ValueEventListener{
            override fun onDataChange(it: DataSnapshot) {
                // The list is cleared before refilling so that each search replaces the earlier
                // results. collectallusers fills the same list.
                userlist!!.clear()
                for(i in it.children)
                {
                    // Each child is mapped into emailinfo through its no-argument constructor. A
                    // child that maps to null fails the !! and throws inside the callback.
                    val user:emailinfo = i.getValue(emailinfo::class.java)!!
                    // Leaves out the signed-in account. For example, if three children match and
                    // one has the current uid, the list holds two entries.
                    if (user.getuid() != FirebaseAuth.getInstance().uid){
                        userlist!!.add(user)
                    }
                }
                // A new adapter is built on every result instead of notifying the old one, so the
                // list always shows this query's data.
                recyclerView.adapter = EmailsAdapter(this@MainActivity,userlist!!)
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@MainActivity,"No one is found! Please try after some time ",Toast.LENGTH_LONG).show()

            }

        })
    }



    /**
     * Returning true makes the inflated menu, which includes logout, visible.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menuop, menu)
        return true
    }






    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        airloc.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }







    /**
     * The logout branch runs in this order: reconnect the database, sign out, wipe local app data,
     * start LoginActivity in a cleared task, finish every activity in the affinity, then end the
     * process.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.logout -> {
                //make online
                FirebaseDatabase.getInstance().goOnline()
                FirebaseAuth.getInstance().signOut()
                // clearApplicationUserData exists only from API 19 (KITKAT), so older devices skip
                // the wipe and still sign out.
                if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                    (applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).clearApplicationUserData()
                }
                val intent = Intent(this, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                finishAffinity()
                exitProcess(-1)
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }








    override fun onResume() {
        super.onResume()
         }

    override fun onStart() {
        super.onStart()
       }


    /**
     * Asks the Geocoder for at most one address at the given coordinates. The returned list is not
     * kept, and I/O failures surface as the declared IOException.
     */
    @Throws(IOException::class)
    private fun myaddress(lat: Double, lng: Double) {
        val geoCoder = Geocoder(this, Locale.getDefault())
        geoCoder.getFromLocation(
            lat, lng, 1
        )

    }

    /**
     * Before the normal teardown, this finishes the activity and every activity sharing its
     * affinity, and removes the task from recents.
     */
    override fun onDestroy() {
        finish()
        finishAffinity()
        finishAndRemoveTask()
        super.onDestroy()
    }


    /**
     * Reads the whole "users" node once and replaces the shared list with every user except the
     * signed-in one. The result goes to the adapter the same way as in collectusersbyphone.
     */
    fun collectallusers() {
        val firebase = FirebaseDatabase.getInstance()
        firebase.reference.child("users").addListenerForSingleValueEvent(object:ValueEventListener{
            override fun onDataChange(it: DataSnapshot) {
                userlist!!.clear()
                for(i in it.children)
                {
                    val user:emailinfo = i.getValue(emailinfo::class.java)!!
                    if (user.getuid() != FirebaseAuth.getInstance().uid){
                        userlist!!.add(user)
                    }
                }
                recyclerView.adapter = EmailsAdapter(this@MainActivity,userlist!!)
            }

            override fun onCancelled(error: DatabaseError) {
                Toast.makeText(this@MainActivity,"No one is found! Please try after some time ",Toast.LENGTH_LONG).show()

            }

        })
    }

}
