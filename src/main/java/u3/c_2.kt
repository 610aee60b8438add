/*
 * A two-argument suspending block whose state moves from 0 to 1. Its first run builds a channel
 * and a producer, starts the producer with a d_2 over m, and hands the producer and l to t3.r_2.b,
 * returning the marker if that call suspends. A later resume in state 1 only passes the result to
 * kotlin.a_2.b and returns Unit.
 */
package u3

import kotlin.coroutines.Continuation

class c_2(
    val l: t3.e_2,
    val m: e_2,
    continuation: Continuation<*>?
) : Z2.i_2(2, continuation), g3.p_2 {
    /**
     * j is the resume label: 0 before the first run and 1 once the producer has been handed on;
     * any other value makes k throw.
     */
    var j: Int = 0
    var k: Any? = null

    /**
     * Creates a fresh instance through h and runs it; a first argument that is not a q3.s_2 fails
     * the cast.
     */
    override fun e(value: Any?, continuation: Any?): Any? =
        (h(value as q3.s_2, continuation as Continuation<*>) as c_2).k(Unit)

    override fun h(value: Any?, continuation: Continuation<*>): Continuation<*> {
        val lambda = c_2(l, m, continuation)
        lambda.k = value
        return lambda
    }

    override fun k(result: Any?): Any? {
        val suspended = Y2.h.getCOROUTINE_SUSPENDED()
        when (j) {
            0 -> {
                kotlin.a_2.b(result)
                val scope = this.k as q3.s_2
                val flow = m
                val context = flow.f
                val capacity = flow.g
                // The optional capacity falls back to the default channel capacity.
                val produceCapacity = if (capacity == -3) -2 else capacity
                val onBufferOverflow = flow.h_2
                val start = q3.u_2.ATOMIC
                val block = d_2(flow, null)
                val channel = s3.j_2.a(produceCapacity, onBufferOverflow, 4)
                val newContext = q3.v_2.c(scope.g(), context, true)
                val defaultDispatcher = q3.C_2.a
                val producerContext =
                    if (newContext !== defaultDispatcher && newContext.c(X2.d_2.f) == null) newContext.e(defaultDispatcher) else newContext
                val producer = s3.p_2(producerContext, channel)
                producer.X(start, producer, block)
                // j is set before the call so a resume after suspension lands in state 1.
                j = 1
                val emitted = t3.r_2.b(l, producer, true, this)
                // Every result other than the marker becomes Unit, so only the marker returns
                // early.
                if ((if (emitted !== Y2.h.getCOROUTINE_SUSPENDED()) Unit else emitted) === suspended) {
                    return suspended
                }
            }
            1 -> kotlin.a_2.b(result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
