package fr.valrirex.clientmodgate.command;

import fr.valrirex.clientmodgate.scan.ScanResult;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * Holds at most one console wait per scanned player; each begin replaces the previous one, whose
 * polling then stops quietly.
 */
final class CommandScanTracker {
    private final Map<UUID, Request> active = new HashMap<>();
    private long sequence;

    Request begin(UUID target, Instant previous) {
        Request request = new Request(
                Objects.requireNonNull(target, "target"),
                Objects.requireNonNull(previous, "previous"),
                ++sequence);
        active.put(target, request);
        return request;
    }

    boolean active(Request request) {
        return request != null && request.equals(active.get(request.target()));
    }

    /**
     * The same test as the GUI's wait: the result must be finished and newer than the one stored
     * before the scan was asked for, so neither an older result nor the in-progress record written
     * for this scan ends the wait.
     */
    boolean completed(Request request, ScanResult latest) {
        if (request == null || latest == null || !latest.status().complete()) {
            return false;
        }
        return latest.completedAt().isAfter(request.previous());
    }

    boolean finish(Request request) {
        // The two-argument remove only clears the entry if it is still this exact request.
        return request != null && active.remove(request.target(), request);
    }

    /** The token tells apart two requests for the same player made with the same previous time. */
    record Request(UUID target, Instant previous, long token) {
    }
}
