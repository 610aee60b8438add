// Stand-in for Kotlin's shrunk coroutine intrinsics: the suspend marker.
package Y2;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class h {
    public static Object getCOROUTINE_SUSPENDED() {
        return IntrinsicsKt.getCOROUTINE_SUSPENDED();
    }
}
