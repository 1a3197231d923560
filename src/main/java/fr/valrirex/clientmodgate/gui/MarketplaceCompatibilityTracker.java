/*
 * Remembers, per viewer, which marketplace projects have been marked, with a cap per viewer. When
 * the cap is exceeded, the least recently marked project is evicted first. Projects are keyed by
 * source plus the stripped project id, so ids that differ only in surrounding whitespace match.
 * The state is a plain HashMap, and no method takes a lock.
 */
package fr.valrirex.clientmodgate.gui;

import fr.valrirex.clientmodgate.marketplace.MarketplaceSource;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

final class MarketplaceCompatibilityTracker {
    private static final int DEFAULT_MAX_PROJECTS_PER_VIEWER = 256;

    private final int maxProjectsPerViewer;
    /**
     * Each set is a LinkedHashSet, so insertion order doubles as recency order, oldest first.
     */
    private final Map<UUID, Set<ProjectKey>> projectsByViewer = new HashMap<>();

    MarketplaceCompatibilityTracker() {
        this(DEFAULT_MAX_PROJECTS_PER_VIEWER);
    }

    MarketplaceCompatibilityTracker(int maxProjectsPerViewer) {
        if (maxProjectsPerViewer < 1) {
            throw new IllegalArgumentException("maxProjectsPerViewer must be positive");
        }
        this.maxProjectsPerViewer = maxProjectsPerViewer;
    }

    boolean contains(UUID viewer, MarketplaceSource source, String projectId) {
        Set<ProjectKey> projects = projectsByViewer.get(Objects.requireNonNull(viewer, "viewer"));
        // For a viewer with no entries, this returns false before any key is built, so a blank
        // project id does not throw here.
        return projects != null && projects.contains(key(source, projectId));
    }

    void mark(UUID viewer, MarketplaceSource source, String projectId) {
        Set<ProjectKey> projects = projectsByViewer.computeIfAbsent(
                Objects.requireNonNull(viewer, "viewer"),
                ignored -> new LinkedHashSet<>());
        ProjectKey project = key(source, projectId);
        // Re-insert so the project becomes the most recent; the oldest ones are evicted first.
        projects.remove(project);
        projects.add(project);
        // Eviction example with a cap of 2: marking a then b gives [a, b]. Marking a again gives
        // [b, a]. Marking c then gives [b, a, c], and b is removed as the oldest.
        while (projects.size() > maxProjectsPerViewer) {
            projects.remove(projects.iterator().next());
        }
    }

    void clear(UUID viewer, MarketplaceSource source, String projectId) {
        UUID viewerId = Objects.requireNonNull(viewer, "viewer");
        Set<ProjectKey> projects = projectsByViewer.get(viewerId);
        if (projects == null) {
            return;
        }
        projects.remove(key(source, projectId));
        // A viewer whose last project was cleared is dropped from the map, so no empty sets are
        // left behind.
        if (projects.isEmpty()) {
            projectsByViewer.remove(viewerId);
        }
    }

    void clear(UUID viewer) {
        projectsByViewer.remove(Objects.requireNonNull(viewer, "viewer"));
    }

    void clear() {
        projectsByViewer.clear();
    }

    private static ProjectKey key(MarketplaceSource source, String projectId) {
        return new ProjectKey(source, projectId);
    }

    /**
     * Record equality on source and stripped id is what makes contains, mark and clear agree on a
     * project. Building a key rejects a null source and a null or blank id.
     */
    private record ProjectKey(MarketplaceSource source, String projectId) {
        private ProjectKey {
            Objects.requireNonNull(source, "source");
            projectId = Objects.requireNonNull(projectId, "projectId").strip();
            if (projectId.isEmpty()) {
                throw new IllegalArgumentException("projectId must not be blank");
            }
        }
    }
}
