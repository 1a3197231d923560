package fr.valrirex.clientmodgate.audit;

/**
 * Kinds of activity-log entries. The names are printed on the console and stored in audit.yml, so
 * renaming one hides the stored entries of that kind.
 */
public enum AuditType {
    PLAYER_JOINED,
    PLAYER_CHECK_STARTED,
    PLAYER_CHECK_COMPLETED,
    PLAYER_CHECK_FAILED,
    MOD_DETECTED,
    CONNECTION_BLOCKED,
    SANCTION_APPLIED,
    SANCTION_CLEARED,
    MOD_RULE_CHANGED,
    MOD_RULE_ADDED,
    SETTINGS_RELOADED,
    LANGUAGE_CHANGED,
    ADMIN_ACTION,
    SYSTEM_NOTICE
}
