/*
 * Turns request failures into null results or log lines, while cancellation still propagates.
 */
package com.bririnor.app.data

import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/**
 * Run [block], returning null on failure. Cancellation is rethrown so structured
 * concurrency keeps working.
 */
suspend inline fun <T> orNull(block: () -> T): T? =
    try {
        block()
    } catch (t: Throwable) {
        // runCatching would swallow the cancellation signal; rethrow it.
        coroutineContext.ensureActive()
        // Reached only while the coroutine is still active.
        println("Atomix: request failed: $t")
        null
    }

/**
 * For callers that catch failures themselves: rethrows cancellation, otherwise logs.
 */
suspend fun rethrowIfCancelled(t: Throwable) {
    coroutineContext.ensureActive()
    println("Atomix: request failed: $t")
}
