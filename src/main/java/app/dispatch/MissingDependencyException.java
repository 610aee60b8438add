/*
 * Signals an unavailable dependency, and builds its message from the stored dependency each time
 * it is asked.
 */
package app.dispatch;

import model.Dependency;

public final class MissingDependencyException extends UnsupportedOperationException {
    public final Dependency dependency;

    public MissingDependencyException(Dependency dependency) {
        this.dependency = dependency;
    }

    @Override // java.lang.Throwable
    public final String getMessage() {
        // String.valueOf turns a null dependency into the text "Missing null" instead of throwing.
        return "Missing ".concat(String.valueOf(this.dependency));
    }
}
