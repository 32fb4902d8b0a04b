/*
 * Holds one user's uid, and the empty constructor lets database snapshots map into it.
 */
package com.fenrodor.EmergencyAndSafetyAdmin

class emailinfo {
    private var uid:String=""

    constructor()

    constructor(uid: String) {
        this.uid = uid
    }

    fun getuid(): String {
        return uid
    }

    fun setuid(uid: String) {
        this.uid = uid
    }
}
