// Stand-ins for a shrunk coroutine library's channels: a channel (h_2) made by j_2.a, and a producer
// (p_2) whose block sends into it through its scope (q). The block runs to its end on the caller's
// thread, so the channel keeps what was sent until it is drained.
package s3

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class h_2 {
    val items = ArrayDeque<Any?>()
}

object j_2 {
    /**
     * Capacity and overflow are ignored, so sends never suspend or drop, unlike a
     * kotlinx.coroutines channel.
     */
    fun a(capacity: Int, onBufferOverflow: Any?, flags: Int): h_2 = h_2()
}

interface q {
    fun send(value: Any?)
}

class p_2(val scopeContext: X2.h_2, val channel: h_2) : q, Continuation<Any?> {
    override val context: CoroutineContext
        get() = EmptyCoroutineContext

    override fun send(value: Any?) {
        channel.items.addLast(value)
    }

    fun X(start: q3.u_2, receiver: Any?, block: g3.p_2) {
        block.e(receiver, this)
    }

    override fun resumeWith(result: Result<Any?>) {
        result.getOrThrow()
    }
}
