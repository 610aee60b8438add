// Stand-in for Kotlin's shrunk text functions: hands on to kotlin-stdlib.
package p3;

import kotlin.text.StringsKt;

public final class h {
    public static boolean a(CharSequence text, CharSequence other) {
        return StringsKt.contains(text, other, false);
    }

    public static CharSequence f(CharSequence text) {
        return StringsKt.trim(text);
    }

    public static String g(String text, char end) {
        return StringsKt.trimEnd(text, end);
    }
}
