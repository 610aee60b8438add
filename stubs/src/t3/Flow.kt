// Stand-ins for a shrunk flow library's collector (e_2), upstream flow (d_2) and emitAll from a
// producer's channel (r_2.b).
package t3

import kotlin.coroutines.Continuation

interface e_2 {
    fun g(value: Any?, continuation: Continuation<*>): Any?
}

interface d_2 {
    fun p(collector: e_2, continuation: Continuation<*>): Any?
}

object r_2 {
    /**
     * Ends once the deque is empty and ignores consume, unlike kotlinx.coroutines, which waits for
     * close.
     */
    fun b(collector: e_2, producer: s3.p_2, consume: Boolean, continuation: Continuation<*>): Any? {
        val items = producer.channel.items
        while (items.isNotEmpty()) {
            val emitted = collector.g(items.removeFirst(), continuation)
            if (emitted === Y2.h.getCOROUTINE_SUSPENDED()) return emitted
        }
        return Unit
    }
}
