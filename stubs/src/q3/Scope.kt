// Stand-ins for a shrunk coroutine library's scope parts: the scope (s_2), joining contexts (v_2), the
// default dispatcher (C_2, which runs everything on the caller's thread) and the start mode (u_2).
package q3

interface s_2 {
    fun g(): X2.h_2
}

object v_2 {
    fun c(scopeContext: X2.h_2, added: X2.h_2, newCoroutine: Boolean): X2.h_2 = scopeContext.e(added)
}

object C_2 {
    @JvmField val a = X2.h_2(mapOf(X2.d_2.f to "Default"))
}

enum class u_2 { ATOMIC }
