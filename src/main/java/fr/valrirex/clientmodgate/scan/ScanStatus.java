package fr.valrirex.clientmodgate.scan;

/** Terminal and in-progress states of a scan. */
public enum ScanStatus {
    IN_PROGRESS,
    CLEAN,
    DETECTED,
    BLOCKED,
    BYPASSED,
    FAILED;

    /**
     * Every state except IN_PROGRESS is terminal. ScanResult ties completedAt to this.
     */
    public boolean complete() {
        return this != IN_PROGRESS;
    }
}
