// Stand-in for a shrunk two-argument function type: e invokes it.
package g3

interface p_2 {
    fun e(a: Any?, b: Any?): Any?
}
