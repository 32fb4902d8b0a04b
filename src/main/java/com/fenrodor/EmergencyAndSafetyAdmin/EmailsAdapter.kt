/*
 * Shows one row per user entry, fetching that user's profile from the Firebase "users" node when
 * the row is bound. onCreateViewHolder inflates the row layout and ViewHolder caches its views.
 * onBindViewHolder then starts a one-time read keyed by the entry's uid and fills the views only
 * when that read answers. Each row also works out a subscription state by comparing the stored
 * expiry with today's date, and wires taps on the picture and call views to open the picture link
 * or the dialer.
 */
package com.fenrodor.EmergencyAndSafetyAdmin

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.text.SimpleDateFormat
import java.util.Date

/**
 * usersList is read by index on every bind and for the count, so its order is the row order.
 */
class EmailsAdapter(var mcontext: Context, var usersList: List<emailinfo>) :
    RecyclerView.Adapter<EmailsAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(mcontext).inflate(R.layout.responseprovider, parent, false)
        return ViewHolder(v)
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val user = usersList[position]
        // The uid is the child key under "users" that the read below fetches.
        val userid = user.getuid()
        // The row remembers whose record it shows, so a read that answers after the holder was
        // rebound to another user leaves it alone.
        holder.itemView.tag = userid
        // A fresh single-value read starts on every bind and nothing is cached, so scrolling back
        // to a row reads it again.
        val databaseInstance = FirebaseDatabase.getInstance()
        val usersRef = databaseInstance.reference.child("users")
        // Retrieve the user's details from Firebase
        usersRef.child(userid).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (holder.itemView.tag != userid) return
                // A missing child has a null value, which toString turns into the text "null"; the
                // checks below compare against that text.
                val dname = snapshot.child("myname").value.toString()
                val dphone = snapshot.child("phone").value.toString()
                val pp = snapshot.child("mypic").value.toString()
                val typew = snapshot.child("typew").value.toString()
                val access = snapshot.child("access").value.toString()
                val myaddress = snapshot.child("myaddress").value.toString()
                val expiredat = snapshot.child("realdate").value.toString()
                val subs = snapshot.child("subs").value.toString()
                val expiry = snapshot.child("expirydate").value.toString()
                val sosstatt = snapshot.child("share").value.toString()
                // Update UI with user's data
                holder.namesof.text=dname
                holder.phoneof.text=dphone
                holder.sosstat.text="SOS Mode $sosstatt"
                // Uses the device's default locale and time zone, so currentDate is today's local
                // date as an eight-digit yyyyMMdd string.
                val sdf = SimpleDateFormat("yyyyMMdd")
                val currentDate = sdf.format(Date())
                if(expiry!="null")
                {
                    // This is a plain string comparison, which orders dates only when expirydate
                    // is also stored as eight-digit yyyyMMdd. An expiry equal to today's string
                    // counts as expired; a later one shows realdate and the plan as stored.
                    if(expiry.compareTo(currentDate)<=0)
                    {
                        holder.expiredates.text="Expired"
                        // A plan stored as "Gold", for example, shows as "Gold-End".
                        holder.subtypes.text="$subs-End"
                    }
                    else{
                        holder.expiredates.text=expiredat
                        holder.subtypes.text=subs
                    }
                }
                else{
                    holder.expiredates.text="Not Subscribed"
                    holder.subtypes.text="Not Subscribed"
                }
                // The listeners are set inside the callback so they capture this user's link, name
                // and phone.
                holder.propic.setOnClickListener {
                    if(pp!="" && pp!="null")
                    {

                        val browserIntent =
                            Intent(Intent.ACTION_VIEW, Uri.parse(pp))
                        mcontext.startActivity(browserIntent)
                    }
                    else{
                        Toast.makeText(mcontext,dname+" didn't set and profile picture yet",Toast.LENGTH_LONG).show()
                    }

                }

                if(myaddress!="" && myaddress!="null")
                {
                    holder.address.text=myaddress
                }
                else{
                    holder.address.text="No Address Provided"
                }

                // ACTION_DIAL opens the dialer with the number filled in and places no call, so no
                // call permission is needed.
                holder.calloff.setOnClickListener {

                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse("tel:$dphone")
                    mcontext.startActivity(intent)
                }

            }
            // A cancelled read leaves the row's views as they were.
            override fun onCancelled(error: DatabaseError) {
            }
        })

    }

    override fun getItemCount(): Int {
        return usersList.size
    }
    /**
     * Looks up the row's views once per holder, so rebinding a recycled row only sets text and
     * listeners.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var namesof: TextView
        var phoneof: TextView
        var propic: TextView
        var address: TextView
        var calloff: TextView
        var expiredates: TextView
        var subtypes: TextView
        var sosstat:TextView
        init {
            namesof = v.findViewById(R.id.namesof)
            phoneof = v.findViewById(R.id.phoneof)
            propic = v.findViewById(R.id.propic)
            address = v.findViewById(R.id.address)
            calloff = v.findViewById(R.id.calloff)
            expiredates = v.findViewById(R.id.expiredate)
            subtypes = v.findViewById(R.id.subtype)
            sosstat=v.findViewById(R.id.sosstats)
        }
    }
}
