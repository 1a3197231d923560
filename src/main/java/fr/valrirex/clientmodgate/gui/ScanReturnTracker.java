/*
 * Keeps at most one pending return request per viewer. Calling begin replaces any earlier request,
 * and each request gets a fresh increasing token, so an older request for the same viewer and
 * target no longer equals the current one. active tests whether a request is current, finish
 * removes it only if current, and cancel drops whatever the viewer has.
 */
package fr.valrirex.clientmodgate.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

final class ScanReturnTracker {
    private final Map<UUID, ReturnRequest> active = new HashMap<>();
    /**
     * The counter is pre-incremented, so the first token is 1 and tokens never repeat within one
     * tracker.
     */
    private long sequence;

    ReturnRequest begin(UUID viewer, UUID target) {
        ReturnRequest request = new ReturnRequest(
                Objects.requireNonNull(viewer, "viewer"),
                Objects.requireNonNull(target, "target"),
                ++sequence);
        active.put(viewer, request);
        return request;
    }

    boolean active(ReturnRequest request) {
        return request != null && request.equals(active.get(request.viewer()));
    }

    boolean finish(ReturnRequest request) {
        // The two-argument remove deletes the entry only if it still equals this request. A
        // request replaced by a later begin returns false and leaves the newer one in place.
        return request != null && active.remove(request.viewer(), request);
    }

    void cancel(UUID viewer) {
        active.remove(Objects.requireNonNull(viewer, "viewer"));
    }

    record ReturnRequest(UUID viewer, UUID target, long token) {
    }
}
