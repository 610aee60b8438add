// Stand-in for an outside request framework's value holder.
package core;

public final class Value {
    public final Object value;

    public Value(Object value) {
        this.value = value;
    }
}
