/* Stand-in for Fabric API's Event: holds its listeners in order, for the host to fire. */
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) { listeners.add(listener); }

    public List<T> listeners() { return List.copyOf(listeners); }

    public void clear() { listeners.clear(); }
}
