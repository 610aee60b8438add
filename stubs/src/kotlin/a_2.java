// Stand-in for Kotlin's shrunk throwOnFailure: rethrows a failed result.
package kotlin;

public final class a_2 {
    public static void b(Object result) {
        ResultKt.throwOnFailure(result);
    }
}
