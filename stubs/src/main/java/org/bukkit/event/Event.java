// Stand-in for the Paper/Bukkit server API (org.bukkit.event.Event): called members only.
package org.bukkit.event;

/** Base of every event; the plug-in manager dispatches by the handler's parameter type. */
public abstract class Event {

    protected Event() {
    }

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
