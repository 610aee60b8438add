/*
 * A suspending block that e copies through h, keeping the t3.e_2 argument in k. The copy passes
 * that argument to l.i.p with itself as the continuation. It returns the marker if the call
 * suspends; otherwise, or on resume in state 1, it returns Unit.
 */
package u3

import kotlin.coroutines.Continuation

class f_2(
    val l: g_2,
    continuation: Continuation<*>?
) : Z2.i_2(2, continuation), g3.p_2 {
    var j: Int = 0
    var k: Any? = null

    override fun e(value: Any?, continuation: Any?): Any? =
        (h(value as t3.e_2, continuation as Continuation<*>) as f_2).k(Unit)

    override fun h(value: Any?, continuation: Continuation<*>): Continuation<*> {
        val lambda = f_2(l, continuation)
        lambda.k = value
        return lambda
    }

    override fun k(result: Any?): Any? {
        val suspended = Y2.h.getCOROUTINE_SUSPENDED()
        when (j) {
            0 -> {
                kotlin.a_2.b(result)
                val collector = this.k as t3.e_2
                j = 1
                // The label is already 1, so resuming after a suspension here only checks the
                // result.
                val collected = l.i.p(collector, this)
                if ((if (collected !== Y2.h.getCOROUTINE_SUSPENDED()) Unit else collected) === suspended) {
                    return suspended
                }
            }
            1 -> kotlin.a_2.b(result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
