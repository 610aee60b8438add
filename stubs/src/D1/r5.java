// Stand-in for Kotlin's shrunk closeFinally: closes, adding a close error to the cause as suppressed.
package D1;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class r5 {
    public static void a(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }
}
