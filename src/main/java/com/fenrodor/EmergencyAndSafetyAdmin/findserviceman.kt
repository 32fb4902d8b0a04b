/*
 * Shows a Google Map with this device's position and markers for other users stored under the
 * "users" node of Firebase Realtime Database. Tapping a user's marker opens a bottom sheet with
 * that user's name, address and a dial button. onCreate requests the map, and onMapReady starts an
 * AirLocation fix whose success callback stores lat1/lng1/ll, reverse-geocodes an address, draws
 * the device marker and then calls showmyfamily to draw the users. showmyfamily fills the parallel
 * lists markerall and userslist, and onMarkerClick relies on them to map a tapped marker back to a
 * uid. Between onStart and onStop a GPS listener keeps lat1/lng1 current, and activity and
 * permission results are passed on to the current AirLocation.
 */
package com.fenrodor.EmergencyAndSafetyAdmin

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.util.ArrayList
import java.util.Locale

import mumayank.com.airlocationlibrary.AirLocation

import org.json.JSONObject

/**
 * Acts as its own map-ready callback, click listener for the myplace and faball buttons, and
 * marker-click listener, so every callback reads and writes the fields below.
 */
class findserviceman : AppCompatActivity(),OnMapReadyCallback, View.OnClickListener, GoogleMap.OnMarkerClickListener {
    /**
     * Null until onMapReady stores the map; the menu, marker and button handlers dereference it
     * with !!.
     */
    var gmap: GoogleMap? = null
    private lateinit var toolbar: Toolbar
    /**
     * Marker for this device; onMarkerClick compares against it to tell the device marker from
     * user markers, and each new fix replaces it.
     */
    private var home_marker: Marker? = null
    private lateinit var mapFragment: SupportMapFragment
    private var recyclerView2: RecyclerView? = null
    var firebaseUser: FirebaseUser? = null
    private var list : ArrayList<JSONObject>? = null
    /**
     * Latest reverse-geocoded address of this device, used in the device marker titles; empty
     * until the first successful fix.
     */
    private var myaddressnow = ""
    /**
     * Last known coordinates, written by every AirLocation fix and by the GPS listener; both are
     * 0.0 until one of them reports.
     */
    private var lat1  =0.0
    private var lng1  =0.0
    private lateinit var airloc: AirLocation
    /**
     * Filled only by myaddress from the first geocoder result for lat1/lng1.
     */
    private var mcity  = ""
    private var mstate=""
    private var mcountry =""
    private var mpostalCode =""
    /**
     * Parallel lists: userslist[x] is the uid whose marker is markerall[x]. They are appended
     * together and cleared together in showmyfamily, so their indices stay aligned.
     */
    lateinit var userslist : ArrayList<String>
    lateinit var markerall : ArrayList<Marker>
    /**
     * Position of the latest AirLocation fix; showmyfamily checks isInitialized before using it.
     */
    private lateinit var ll : LatLng
    private var spinn : Spinner ? = null
    /**
     * The listener currently registered with LocationManager, kept so that askforlocations and
     * onStop can unregister it.
     */
    private var gpslistener: LocationListener? = null


    /**
     * getMapAsync returns at once and onMapReady runs later, so the first location fix and the
     * first user markers only appear after the map has loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_findserviceman)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        toolbar = findViewById(R.id.appbar)
        setSupportActionBar(toolbar)
        mapFragment  = supportFragmentManager.findFragmentById(R.id.fragment) as SupportMapFragment

        mapFragment.getMapAsync(this)
        // askforlocations runs again from onStart, which is why it unregisters any earlier
        // listener before registering a new one.
        askforlocations()
        list = ArrayList()
        markerall= ArrayList()
        userslist = ArrayList()
        // showmyfamily and the dial button read this user's uid, so they expect a signed-in user.
        firebaseUser = FirebaseAuth.getInstance().currentUser
   findViewById<FloatingActionButton>(R.id.myplace).setOnClickListener(this)
        findViewById<FloatingActionButton>(R.id.faball).setOnClickListener(this)

        // An empty title leaves the toolbar showing only the map-type menu.
        supportActionBar!!.title = ""

    }

    /**
     * Rebuilds the map from scratch: it clears all markers, redraws the device marker, then reads
     * every user once. For each other user it reads that user's node again and adds a marker when
     * coordinates exist and share is not "OFF". For example, a user with latitudes "12.5",
     * longitudes "77.1" and share "ON" gets a marker at (12.5, 77.1), and userslist and markerall
     * each gain one entry.
     */
    private fun showmyfamily() {
            markerall.clear()
            userslist.clear()
            // clear() removes every marker, including the old device marker, so the two lists are
            // cleared first to stay aligned with what is on the map.
            gmap?.clear()
            var circleDrawable = resources.getDrawable(R.drawable.smartphone)
            var markerIcon = getMarkerIconFromDrawable(circleDrawable)
            // ll is set only by a successful location fix. Before then, for example when the
            // faball button comes first, only the users are drawn.
            home_marker = if (!::ll.isInitialized) null else gmap!!.addMarker(
                MarkerOptions()
                    .position(ll)
                    .title("Me : " + myaddressnow)
                    .icon(markerIcon)
            )
            home_marker?.showInfoWindow()


            // One-shot read of the whole users node; no listener stays attached, so pressing
            // faball is how the markers get refreshed.
            var usersref = FirebaseDatabase.getInstance().reference.child("users")
            usersref.addListenerForSingleValueEvent(
                object: ValueEventListener{
                    override fun onCancelled(error: DatabaseError) {

                    }

                    override fun onDataChange(snapshot: DataSnapshot) {

                        for(user in snapshot.children){
                            // Skips the signed-in user, whose position is shown by the device
                            // marker instead.
                            if(user.child("uid").value.toString() != firebaseUser!!.uid) {
                                // A second one-shot read per user; the replies arrive
                                // independently, so entries enter the lists in reply order, not in
                                // database order.
                                var userref =
                                    FirebaseDatabase.getInstance().reference.child("users")
                                        .child(user.child("uid").value.toString())
                                userref.addListenerForSingleValueEvent(object : ValueEventListener {
                                    override fun onCancelled(error: DatabaseError) {
                                    }

                                    override fun onDataChange(snapshot: DataSnapshot) {
                                        // A missing child has a null value, and toString() of null
                                        // yields "null", so the string compare below detects a
                                        // user without coordinates.
                                        var flatcheck = snapshot.child("latitudes").value.toString()
                                        val flngcheck = snapshot.child("longitudes").value.toString()

                                        if (flatcheck != "null" && flngcheck != "null") {
                                            val flat = snapshot.child("latitudes").value.toString().toDouble()
                                            val flng = snapshot.child("longitudes").value.toString().toDouble()
                                            val name = snapshot.child("myname").value.toString()
                                            val share = snapshot.child("share").value.toString()
                                            val action = snapshot.child("typew").value.toString()

                                            // Only the exact string "OFF" hides a user; a missing
                                            // share child becomes "null" and the user is shown.
                                            if (share != "OFF") {
                                                var tracking = LatLng(flat, flng)
                                                var circleDrawable =
                                                    resources.getDrawable(R.drawable.trackofphone)
                                                var markerIcon = getMarkerIconFromDrawable(
                                                    circleDrawable
                                                )

                                                // On failure findaddress shows a toast and returns
                                                // "None", giving a title such as "User Ann : None".
                                                val add = findaddress(flat, flng)

                                                val marker = gmap!!.addMarker(
                                                    MarkerOptions()
                                                        .position(tracking)
                                                        .title("User " + name + " : " + add)
                                                        .icon(markerIcon)
                                                )



                                                marker!!.showInfoWindow()
                                                // The marker and its uid are added in the same step
                                                // so that index x refers to the same user in both
                                                // lists.
                                                markerall.add(marker)
                                                userslist.add(user.child("uid").value.toString())
                                            }

                                        }

                                    }
                                }
                                )
                            }
                        }
                    }
                })

    }

    /**
     * Fills the toolbar menu with the map-type choices handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.map_options, menu)
        return true
    }

    /**
     * Each entry switches the map's display type and returns true to mark the item as handled; any
     * other item goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.normal_map -> {
                gmap!!.mapType = GoogleMap.MAP_TYPE_NORMAL
                true
            }
            R.id.hybrid_map -> {
                gmap!!.mapType = GoogleMap.MAP_TYPE_HYBRID
                true
            }
            R.id.satellite_map -> {
                gmap!!.mapType = GoogleMap.MAP_TYPE_SATELLITE
                true
            }
            R.id.terrain_map -> {
                gmap!!.mapType = GoogleMap.MAP_TYPE_TERRAIN
                true
            }
            else -> super.onOptionsItemSelected(item)
        }

    }

    /**
     * Passes the result to the AirLocation created most recently (in onMapReady or by the myplace
     * button) before the default handling.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // don't forget to call the library
        airloc.onActivityResult(requestCode, resultCode, data)

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Forwards the user's permission answer so the current AirLocation request can go on or report
     * failure.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        airloc.onRequestPermissionsResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Registers this activity for marker clicks and starts the first location request; the map is
     * only populated once that request succeeds.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        this.gmap = googleMap
        gmap!!.setOnMarkerClickListener(this)


        if(gmap!= null) {


            // The callbacks given here receive either a location or a failure reason; on failure
            // no device marker is drawn and no users are loaded.
            airloc = AirLocation(this@findserviceman, true, true,
                object : AirLocation.Callbacks {

                    override fun onFailed(locationFailedEnum: AirLocation.LocationFailedEnum) {
                        Toast.makeText(
                            this@findserviceman, "Failed to get the current position. Refresh Please",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    override fun onSuccess(location: Location) {

                        try {


                            lat1 = location.latitude
                            lng1 =  location.longitude
                            // Assigning ll is what lets showmyfamily draw the device marker from
                            // now on.
                            ll =  LatLng(lat1,lng1)
                            var circleDrawable = resources.getDrawable(R.drawable.smartphone)
                            var markerIcon = getMarkerIconFromDrawable(circleDrawable)

                            // findaddress already catches its own errors and returns "None", so
                            // this inner catch is a second guard.
                            try {
                                myaddressnow = findaddress(lat1, lng1)
                            }catch (e: Exception) {
                                myaddressnow = "Can not find"

                            }

                            // The earlier device marker is not removed here; setIcon(null) gives
                            // it the default pin, and the new marker is added beside it.
                            if (home_marker != null)
                                home_marker!!.setIcon(null)

                            home_marker = gmap!!.addMarker(
                                MarkerOptions()
                                    .position(ll)
                                    .title("This Device : " + myaddressnow)
                                    .icon(markerIcon)
                            )

                            home_marker!!.showInfoWindow()

                            // Zoom level 14 is centred on the new fix.
                            gmap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 14f))

                           // showmyfamily then clears the whole map and redraws the device marker
                           // titled "Me : …", so the "This Device" marker just added is replaced
                           // straight away.
                           showmyfamily()


                        }catch (e: Exception)
                        {
                            // Any exception in the steps above, such as from the geocoder or from
                            // adding a marker, ends up in this toast.
                            Toast.makeText(
                                this@findserviceman, "Failed to get the current position",
                                Toast.LENGTH_SHORT
                            ).show()
                        }


                    }


                })
        }
    }

    /**
     * Renders the drawable at its intrinsic size onto an ARGB_8888 bitmap and wraps it as a marker
     * icon. A drawable with no intrinsic size reports -1, which createBitmap rejects.
     */
    internal fun getMarkerIconFromDrawable(drawable: Drawable): BitmapDescriptor {
        val canvas = Canvas()
        val bitmap =
            Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        canvas.setBitmap(bitmap)
        // A drawable's bounds default to empty, so they must be set to the bitmap's size before
        // draw() or nothing is painted.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }


    /**
     * Shows a bottom sheet titled "MY Information"; any exception while building it becomes a
     * toast.
     */
    fun mydetails() {

        try {

            var bottom = BottomSheetDialog(this@findserviceman)
            bottom.setTitle("MY Information")

            LayoutInflater.from(this)

            bottom.show()

        }
            catch (e: Exception)
        {
            Toast.makeText(this,"Can't access...try after some time", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Reverse-geocodes lat1/lng1 to at most one result and stores its locality, admin area,
     * country and postal code. toString() turns a missing part into "null", and errors while
     * reading the result leave the previous values unchanged.
     */
    private fun myaddress() {
        var geocoder = Geocoder(this, Locale.getDefault())
        var addresses = geocoder.getFromLocation(lat1,lng1,1)
        try {


            val address =
                addresses[0].getAddressLine(0)//list of addresses  || 0 -> complete address
            mcity = addresses[0].getLocality().toString()
            mstate = addresses[0].getAdminArea().toString()
            mcountry = addresses[0].getCountryName().toString()
            mpostalCode = addresses[0].getPostalCode().toString()

        }
        catch (e:Exception){}
    }


    /**
     * Returns the first address line of the first geocoder result for the coordinates. If there is
     * no result, for example at sea where the list is empty and index 0 throws, or if the geocoder
     * fails, it shows a toast and returns "None".
     */
    internal fun findaddress( lat: Double , lng : Double) :String
    {
        return  try {

            var geocoder = Geocoder(this, Locale.getDefault())
            var addresses = geocoder.getFromLocation(lat, lng, 1)

            addresses[0].getAddressLine(0)//list of addresses  || 0 -> complete address


        } catch (e:Exception)
        {
            Toast.makeText(this, "Can not find Details", Toast.LENGTH_LONG).show()
            "None"

        }

    }


    /**
     * Paired with onStop: updates are registered while the activity is visible and unregistered
     * when it stops.
     */
    override fun onStart() {
        super.onStart()
        askforlocations()


    }

    /**
     * On API levels below P nothing is requested at all. There, lat1/lng1 change only through the
     * location fixes in onMapReady and the myplace button.
     */
    private fun askforlocations() {
        // The same LocationManager system service is looked up again in onStop to unregister the
        // listener.
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager

        // only listen for GPS updates when location and the GPS provider are enabled
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // LocationManager.isLocationEnabled exists only from API 28 (P), which is why the
            // version check wraps this test.
            if (lm.isLocationEnabled && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                try {


                    // Asks for GPS updates at most every 1000 ms and 1 m of movement. This is
                    // called from both onCreate and onStart, so the previous listener is removed
                    // first; onStop removes the current one.
                    gpslistener?.let { lm.removeUpdates(it) }
                    // Without location permission this call throws a SecurityException; the
                    // surrounding catch absorbs it, and no updates are registered.
                    lm.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 1000, 1f,
                        object : LocationListener {
                            // Updates only lat1/lng1; ll, the markers and the camera are left as
                            // they are.
                            override fun onLocationChanged(location: Location) {

                                try {
                                    lng1 = location.longitude
                                    lat1 = location.latitude

                                }catch (e: Exception)
                                {

                                    Toast.makeText(
                                        this@findserviceman,
                                        "Location!!",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }.also { gpslistener = it })

                }
                catch (e: Exception){}


            }
        }
    }

    /**
     * Stops GPS updates while the activity is not visible. gpslistener keeps its value, so the
     * next askforlocations unregisters it again before registering a new one.
     */
    override fun onStop() {
        gpslistener?.let { (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(it) }
        super.onStop()
    }

    override fun onDestroy() {
        finish()
        super.onDestroy()
    }

    override fun onClick(view: View?) {
        // Both buttons were given this listener in onCreate, so the id picks the action.
        when(view!!.id){

                R.id.myplace -> {
                    if (gmap != null) {
                        // Replaces airloc, so later activity and permission results go to this
                        // newest request.
                        airloc = AirLocation(
                            (this@findserviceman),
                            true, true,
                            object : AirLocation.Callbacks {

                                override fun onFailed(locationFailedEnum: AirLocation.LocationFailedEnum) {
                                    Toast.makeText(
                                        this@findserviceman, "Failed to get the current position",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }

                                // Unlike the first fix, this path does not reload the users; it
                                // only moves the device marker and the camera.
                                override fun onSuccess(location: Location) {
                                    try {

                                        // Takes this fresh fix, as the first fix in onMapReady does.
                                        lat1 = location.latitude
                                        lng1 = location.longitude
                                        ll = LatLng(lat1, lng1)

                                        try {

                                            myaddressnow = findaddress(lat1, lng1)
                                        } catch (e: Exception) {
                                            myaddressnow = "Can not find"
                                        }

                                        // Here the old device marker is removed rather than
                                        // re-iconed, so one device marker remains while user
                                        // markers stay put.
                                        if (home_marker != null)
                                            home_marker!!.remove()

                                        var circleDrawable =
                                            resources.getDrawable(R.drawable.smartphone)
                                        var markerIcon =
                                            getMarkerIconFromDrawable(circleDrawable)

                                        home_marker = gmap!!.addMarker(
                                            MarkerOptions()
                                                .position(ll)
                                                .title("My Device : " + myaddressnow)
                                                .icon(markerIcon)
                                        )

                                        home_marker!!.showInfoWindow()

                                        // Zooms slightly closer (14.5) than the first fix (14).
                                        gmap!!.animateCamera(
                                            CameraUpdateFactory.newLatLngZoom(
                                                ll,
                                                14.5f
                                            )
                                        )

                                    } catch (e: Exception) {
                                        Toast.makeText(
                                            this@findserviceman, "Can not get Details",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }


                                }


                            })
                    }
                }



            // Reloads all user markers and redraws the device marker from ll.
            R.id.faball -> {
                showmyfamily()
            }

        }
    }

    /**
     * Finds the tapped marker in markerall with a linear scan and uses the uid at the same index
     * to load that user's details into a bottom sheet.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {

        // Clicks on the own-device marker skip the lookup and fall through to return true.
        // Before the first location fix home_marker is null, and every marker is a user's.
        if(home_marker != marker) {

            // Returning false lets the map apply its default click behaviour, centring on the
            // marker and opening its info window.
            if (userslist.isEmpty()) {
                Toast.makeText(
                    this,
                    "No victims/Agents on the map",
                    Toast.LENGTH_SHORT
                ).show()
                return false
            }

            // Exceptions during the scan or while building the sheet are absorbed, and the click
            // is still reported as handled.
            try {
                for (x in userslist.indices) {
                    if (markerall[x] == marker) {
                        // The sheet is shown right away with the layout's defaults; its fields are
                        // filled only when the Firebase read below returns.
                        var bottomsheet = BottomSheetDialog(this)
                        bottomsheet.setTitle("Agents/Victims Information")
                        val view = LayoutInflater.from(this).inflate(R.layout.informations,null)


                        var uid = userslist[x]

                        // Reads the user's node again, so the sheet shows the current stored
                        // values rather than those used when the marker was drawn.
                        FirebaseDatabase.getInstance().reference.child("users").child(uid).addListenerForSingleValueEvent(object: ValueEventListener{
                            override fun onCancelled(error: DatabaseError) {

                            }

                            override fun onDataChange(snapshot: DataSnapshot) {
                                val agentname = snapshot.child("myname").value.toString()
                                val agentord = snapshot.child("typew").value.toString()
                                // Coordinates are re-read here to geocode the address shown in the
                                // sheet.
                                val latitudeofagent = snapshot.child("latitudes").value.toString().toDouble()
                                val longitudeofagent   = snapshot.child("longitudes").value.toString().toDouble()
                                val loc = findaddress(latitudeofagent,longitudeofagent)
                                val Agentphone = snapshot.child("phone").value.toString()


                                view.findViewById<TextView>(R.id.nameagent).text = "victim Name: " + agentname
                                view.findViewById<TextView>(R.id.placename).text = "User activate SOS Mode and his Location: " + loc
                                view.findViewById<EditText>(R.id.phonenumber).setText(Agentphone)
                                view.findViewById<Button>(R.id.callagent).setOnClickListener(object :
                                    View.OnClickListener{
                                    override fun onClick(it: View?) {


                                        FirebaseDatabase.getInstance().reference.child("users").child(
                                            firebaseUser!!.uid).addListenerForSingleValueEvent(object :
                                            ValueEventListener{
                                            override fun onCancelled(error: DatabaseError) {

                                            }

                                            override fun onDataChange(snapshot: DataSnapshot) {
                                                val myname = snapshot.child("myname").value.toString()
                                                val myphone = snapshot.child("phone").value.toString()

                                            }

                                        })

                                        // ACTION_DIAL opens the dialer with the number filled in
                                        // and leaves placing the call to the user, so no call
                                        // permission is needed.
                                        val i = Intent(Intent.ACTION_DIAL)
                                        i.setData(Uri.parse("tel:" + Agentphone))
                                        startActivity(i)

                                    }

                                })
                            }

                        })


                        bottomsheet.setContentView(view)
                        bottomsheet.show()

                    }

                }
            }catch (e: Exception)
            {}
        }
        // Returning true tells the map the click is handled, so it neither centres the camera nor
        // opens the marker's info window.
        return  true

        }

}
