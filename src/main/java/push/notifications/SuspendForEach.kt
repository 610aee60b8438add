/*
 * Passes the list and an empty clean-up list to api.a, then runs every clean-up found in that list
 * in order.
 */
package push.notifications

suspend fun <T> List<T>.forEachSafely(api: q0.k_2) {
    val cleanUps = mutableListOf<suspend () -> Unit>()
    api.a(q0.g_2(this, cleanUps, null))

    // İlk hata fırlatılır, sonraki hatalar ona bastırılmış olarak eklenir
    var failure: Throwable? = null
    cleanUps.forEach { cleanUp ->
        try {
            cleanUp()
        } catch (t: Throwable) {
            val first = failure
            if (first == null) {
                failure = t
            } else {
                first.addSuppressed(t)
            }
        }
    }
    // Thrown only after all clean-ups have run.
    failure?.let { throw it }
}
