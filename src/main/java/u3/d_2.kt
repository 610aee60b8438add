/*
 * A suspending block that c_2 creates with a null continuation as the producer's body. Through e
 * it copies itself with h, keeping the s3.q argument in k. In state 0 it calls l.a with that
 * argument and itself, and it returns the marker when that call suspends.
 */
package u3

import kotlin.coroutines.Continuation

class d_2(
    val l: e_2,
    continuation: Continuation<*>?
) : Z2.i_2(2, continuation), g3.p_2 {
    var j: Int = 0
    var k: Any? = null

    override fun e(value: Any?, continuation: Any?): Any? =
        (h(value as s3.q, continuation as Continuation<*>) as d_2).k(Unit)

    override fun h(value: Any?, continuation: Continuation<*>): Continuation<*> {
        val lambda = d_2(l, continuation)
        lambda.k = value
        return lambda
    }

    override fun k(result: Any?): Any? {
        val suspended = Y2.h.getCOROUTINE_SUSPENDED()
        when (j) {
            0 -> {
                kotlin.a_2.b(result)
                val scope = this.k as s3.q
                // Setting j first sends a later resume straight to the result check in state 1.
                j = 1
                if (l.a(scope, this) === suspended) {
                    return suspended
                }
            }
            1 -> kotlin.a_2.b(result)
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        return Unit
    }
}
