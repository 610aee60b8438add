// Stand-ins for a shrunk flow library's channel flow (e_2: its context, capacity and overflow, and a
// collecting into a producer scope) and a flow operator over an upstream flow (g_2).
package u3

import kotlin.coroutines.Continuation

abstract class e_2(@JvmField val f: X2.h_2, @JvmField val g: Int, @JvmField val h_2: Any?) {
    abstract fun a(scope: s3.q, continuation: Continuation<*>): Any?
}

open class g_2(@JvmField val i: t3.d_2)
