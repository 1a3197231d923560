package fr.valrirex.clientmodgate.audit;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * One activity-log line. The ids are null when the actor is not a player or the subject is not a
 * player; the names and detail are never null, and an empty subject or detail means none.
 */
public record AuditEntry(Instant occurredAt, AuditType type, UUID actorId, String actorName,
        UUID subjectId, String subjectName, String detail) {

    public AuditEntry {
        Objects.requireNonNull(occurredAt, "occurredAt");
        Objects.requireNonNull(type, "type");
        actorName = actorName == null || actorName.isBlank() ? "System" : actorName;
        subjectName = subjectName == null ? "" : subjectName;
        detail = detail == null ? "" : detail;
    }
}
