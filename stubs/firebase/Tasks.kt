// Stand-in for Google Play services' Task (com.google.android.gms.tasks), as the Firebase stand-in
// beside it uses it: a task that is already complete with its result.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

class Task<T>(private val result: T) {
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        // The listener runs at once on the caller's thread, whereas Play services' Task posts it
        // to the main thread.
        listener.onSuccess(result)
        return this
    }
}
