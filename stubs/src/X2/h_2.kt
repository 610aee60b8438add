// Stand-in for a shrunk coroutine context: elements by key; c reads one, e joins two contexts.
package X2

open class h_2(private val elements: Map<Any, Any> = emptyMap()) {
    fun c(key: Any): Any? = elements[key]

    fun e(other: h_2): h_2 = h_2(elements + other.elements)
}

/** The key of a context's dispatcher. */
object d_2 {
    @JvmField val f = Any()
}
