// Stand-in for the Firebase SDK's base exception (not served here); only what this app calls.
package com.google.firebase

open class FirebaseException(message: String) : Exception(message)
