// Stand-ins for the api that forEachSafely is handed (k_2: a runs the lambda it is given) and its lambda
// (g_2), which records one cleanup, the item's close, per list item.
package q0

import kotlin.coroutines.Continuation

interface k_2 {
    suspend fun a(lambda: g_2)
}

class g_2(
    private val list: List<*>,
    private val cleanUps: MutableList<suspend () -> Unit>,
    continuation: Continuation<*>?
) : Z2.i_2(1, continuation) {
    override fun k(result: Any?): Any? {
        kotlin.a_2.b(result)
        for (item in list) {
            cleanUps.add { (item as AutoCloseable).close() }
        }
        return Unit
    }
}
