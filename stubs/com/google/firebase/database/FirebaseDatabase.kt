// A small working in-memory replacement for the Firebase Realtime Database (not served here, and its
// server can't be had): one JSON-like tree for the process, shared by every reference; listeners
// are called on the main thread. Only the members this app calls.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

class FirebaseDatabase private constructor() {
    /** Nested maps sorted by key, leaves as written; a write replaces the maps on its path, never changes one in place. */
    private var root: Any? = null

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    /** The tree is in memory, so it is always online. */
    fun goOnline() {}

    internal fun read(path: List<String>): Any? = descend(root, path)

    internal fun write(path: List<String>, value: Any?) {
        root = put(root, path, value)
    }

    /** A null value deletes, and a map left empty goes with it. */
    private fun put(node: Any?, path: List<String>, value: Any?): Any? {
        if (path.isEmpty()) return value
        val copy = TreeMap<String, Any>()
        (node as? Map<*, *>)?.forEach { (k, v) -> copy[k as String] = v!! }
        val child = put(copy[path[0]], path.drop(1), value)
        if (child == null) copy.remove(path[0]) else copy[path[0]] = child
        return copy.ifEmpty { null }
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

/**
 * Accepts any characters, whereas Firebase rejects keys containing . # $ [ or ].
 */
internal fun pathKeys(path: String) = path.split('/').filter { it.isNotEmpty() }

/** What is stored at path below node, null where nothing is. */
internal fun descend(node: Any?, path: List<String>): Any? = path.fold(node) { at, key -> (at as? Map<*, *>)?.get(key) }

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    private val orderKey: String? = null,
    private val equalValue: String? = null
) {
    fun orderByChild(key: String) = Query(database, path, key)

    fun equalTo(value: String) = Query(database, path, orderKey, value)

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        Handler(Looper.getMainLooper()).post { listener.onDataChange(DataSnapshot(select())) }
    }

    /** The node at the path; with equalTo, only its children whose orderKey child equals the value. */
    private fun select(): Any? {
        val node = database.read(path)
        if (orderKey == null || equalValue == null) return node
        return (node as? Map<*, *>)?.filterValues { (it as? Map<*, *>)?.get(orderKey) == equalValue }?.ifEmpty { null }
    }
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) : Query(database, path) {
    fun child(pathString: String) = DatabaseReference(database, path + pathKeys(pathString))

    /** Writes each value (null deletes) at its key's path below this reference, all before the task completes. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> {
        for ((key, value) in update) database.write(path + pathKeys(key), value)
        return Tasks.forResult(null)
    }
}
