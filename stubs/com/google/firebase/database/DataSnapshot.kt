// Part of the in-memory Realtime Database replacement (see FirebaseDatabase.kt).
package com.google.firebase.database

class DataSnapshot internal constructor(
    /** A map of children for a node, the written value for a leaf, null where nothing is stored. */
    val value: Any?
) {
    /** In key order, as the real database gives them. */
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>).orEmpty().values.map { DataSnapshot(it) }

    fun child(path: String) = DataSnapshot(descend(value, pathKeys(path)))

    /** Builds the class through its no-arg constructor and its setters: setX or setx takes the child x; other children are left out. */
    fun <T> getValue(valueType: Class<T>): T? {
        val fields = value as? Map<*, *> ?: return null
        val bean = valueType.getDeclaredConstructor().newInstance()
        for (setter in valueType.methods) {
            if (setter.name.length <= 3 || !setter.name.startsWith("set") || setter.parameterCount != 1) continue
            val field = fields[setter.name.substring(3).replaceFirstChar { it.lowercaseChar() }]
            // Requires an exact type match; Firebase's mapper converts numbers and also fills
            // public fields.
            if (setter.parameterTypes[0].isInstance(field)) setter.invoke(bean, field)
        }
        return bean
    }
}

/** The replacement keeps no access rules, so no read is ever cancelled with one. */
class DatabaseError private constructor()

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
