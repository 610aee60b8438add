// Stand-in for Kotlin's shrunk enumEntries: an enum's entries as a list.
package D1;

public final class c5 {
    public static <E extends Enum<E>> a3.a_2<E> a(E[] values) {
        return new a3.a_2<>(values);
    }
}
