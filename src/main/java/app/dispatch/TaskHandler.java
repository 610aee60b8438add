/*
 * Declares what a named task handler exposes: the string keys it tracks, the listeners and
 * registrations it accepts, the change sets it applies, and its status checks.
 */
package app.dispatch;

import java.util.Set;

import registry.Registration;
import model.Dependency;
import change.ChangeSet;
import change.Listener;

public interface TaskHandler {
    void addListener(Listener listener);

    /**
     * The key set is a raw Set, so the type of its elements is not checked here.
     */
    void applyChanges(ChangeSet changeSet, Set keys);

    void clear();

    int getCount();

    Dependency[] getChildren();

    String getName();

    Set getKeys();

    boolean hasPending();

    boolean isActive();

    boolean isReady();

    void register(Registration registration);

    void removeKey(String key);

    void start();
}
