// Small working replacement for Cloud Firestore, which no registry here serves: an in-process
// document store shared by every FirebaseFirestore.getInstance() of the process, so two CloudSyncs
// over two databases act as two phones of one household. Only the members that CloudSync calls:
// collection/document paths, set/get/update (with FieldValue.arrayUnion)/delete and collection
// snapshot listeners (a snapshot at once and after every change of that collection). Numbers
// follow Firestore: whole numbers are stored as Long, others as Double. Tasks are the real
// play-services-tasks ones, already complete when returned.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestoreException(message: String) : Exception(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FieldValue private constructor(internal val union: List<Any?>) {
    companion object {
        @JvmStatic fun arrayUnion(vararg elements: Any?): FieldValue = FieldValue(elements.toList())
    }
}

class DocumentSnapshot internal constructor(val id: String, private val data: Map<String, Any?>?) {
    fun exists(): Boolean = data != null
    fun getString(field: String): String? = data?.get(field) as String?
    fun getBoolean(field: String): Boolean? = data?.get(field) as Boolean?
    fun getLong(field: String): Long? = (data?.get(field) as Number?)?.toLong()
    fun getDouble(field: String): Double? = (data?.get(field) as Number?)?.toDouble()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class CollectionReference internal constructor(private val store: FirebaseFirestore, internal val path: String) {
    fun document(id: String): DocumentReference = DocumentReference(store, "$path/$id")

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        store.listen(path, listener)
}

class DocumentReference internal constructor(private val store: FirebaseFirestore, internal val path: String) {
    fun collection(name: String): CollectionReference = CollectionReference(store, "$path/$name")

    fun set(data: Map<String, Any?>): Task<Void> = store.write(path) { _ -> data.mapValues { store.normalize(it.value) } }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(store.read(path))

    fun update(field: String, value: Any?): Task<Void> = store.write(path) { old ->
        old ?: throw FirebaseFirestoreException("NOT_FOUND: $path")
        val next = if (value is FieldValue) {
            val list = (old[field] as? List<*>).orEmpty()
            list + value.union.map { store.normalize(it) }.filter { it !in list }
        } else store.normalize(value)
        old + (field to next)
    }

    fun delete(): Task<Void> = store.write(path) { null }
}

class FirebaseFirestore private constructor() {
    private val docs = HashMap<String, Map<String, Any?>>()
    private val listeners = HashMap<String, MutableList<EventListener<QuerySnapshot>>>()

    fun collection(name: String): CollectionReference = CollectionReference(this, name)

    internal fun normalize(v: Any?): Any? = when (v) {
        is Byte, is Short, is Int, is Long -> (v as Number).toLong()
        is Float, is Double -> (v as Number).toDouble()
        is List<*> -> v.map { normalize(it) }
        else -> v
    }

    internal fun read(path: String): DocumentSnapshot =
        synchronized(this) { DocumentSnapshot(path.substringAfterLast('/'), docs[path]) }

    /** Applies change to the document (null deletes it), then tells the collection's listeners. */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?): Task<Void> {
        val collection = path.substringBeforeLast('/')
        val notify = synchronized(this) {
            val next = try { change(docs[path]) } catch (e: FirebaseFirestoreException) { return Tasks.forException(e) }
            if (next == null) docs.remove(path) else docs[path] = next
            listeners[collection].orEmpty().toList().map { it to snapshot(collection) }
        }
        notify.forEach { (l, snap) -> l.onEvent(snap, null) }
        return Tasks.forResult(null)
    }

    internal fun listen(collection: String, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val first = synchronized(this) {
            listeners.getOrPut(collection) { mutableListOf() } += listener
            snapshot(collection)
        }
        listener.onEvent(first, null)
        return ListenerRegistration { synchronized(this) { listeners[collection]?.remove(listener) } }
    }

    private fun snapshot(collection: String) = QuerySnapshot(
        docs.filterKeys { it.substringBeforeLast('/') == collection }.toSortedMap()
            .map { (p, d) -> DocumentSnapshot(p.substringAfterLast('/'), d) },
    )

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic fun getInstance(): FirebaseFirestore = instance
    }
}
