package com.dalrono.coinvalue.scan

import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Awaits a Play-services Task inside a coroutine. */
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
    // A cancelled Task cancels the coroutine, so callers get a CancellationException, not a value.
    addOnCanceledListener { cont.cancel() }
}
