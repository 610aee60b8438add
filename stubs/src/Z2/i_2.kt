// Stand-in for a shrunk coroutine library's suspend-lambda base: k runs the body; a resumed lambda hands
// its outcome to the continuation that started it.
package Z2

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

abstract class i_2(arity: Int, private val completion: Continuation<*>?) : Continuation<Any?> {
    override val context: CoroutineContext
        get() = completion?.context ?: EmptyCoroutineContext

    open fun h(value: Any?, continuation: Continuation<*>): Continuation<*> =
        throw UnsupportedOperationException("create has not been overridden")

    abstract fun k(result: Any?): Any?

    override fun resumeWith(result: Result<Any?>) {
        // A failure skips k here; kotlin-stdlib hands it to invokeSuspend, which rethrows inside
        // the body.
        val outcome = runCatching { k(result.getOrThrow()) }
        if (outcome.getOrNull() !== Y2.h.getCOROUTINE_SUSPENDED()) {
            @Suppress("UNCHECKED_CAST")
            (completion as Continuation<Any?>?)?.resumeWith(outcome)
        }
    }
}
