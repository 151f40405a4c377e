// Stand-in for the Google Play services Task API, which no registry here serves: only the
// members that the app calls. A task is finished when it is made; its listeners are posted to
// the main looper, as the real client does.
package com.google.android.gms.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<in T> { fun onSuccess(result: T) }
fun interface OnFailureListener { fun onFailure(e: Exception) }
fun interface OnCompleteListener<T> { fun onComplete(task: Task<T>) }

class Task<T>(val result: T?, val exception: Exception? = null) {
    val isSuccessful: Boolean get() = exception == null

    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> {
        if (isSuccessful) naThreadPrincipal { listener.onSuccess(result as T) }
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> {
        exception?.let { e -> naThreadPrincipal { listener.onFailure(e) } }
        return this
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
        naThreadPrincipal { listener.onComplete(this) }
        return this
    }
}

internal fun naThreadPrincipal(acao: () -> Unit) {
    Handler(Looper.getMainLooper()).post(acao)
}
