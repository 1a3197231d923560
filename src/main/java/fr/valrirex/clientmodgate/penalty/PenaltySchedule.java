package fr.valrirex.clientmodgate.penalty;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * The progressive penalties: one step per strike count, 1 to 6, because StrikeStore stops counting
 * at 6. Immutable, so it can sit in the shared GateConfig snapshot.
 */
public final class PenaltySchedule {
    /** StrikeStore caps counts at 6, so a seventh step could never be reached. */
    private static final int STEPS = 6;
    /** The default escalation: a kick, then bans of growing length, then a permanent ban. */
    private static final List<String> DEFAULT_STEPS = List.of("kick", "1d", "3d", "7d", "30d", "permanent");
    /** The same upper bound GateConfig gives bans.reset-after-days. */
    private static final Duration LONGEST_BAN = Duration.ofDays(3650);
    private static final Pattern LENGTH = Pattern.compile("(\\d{1,9})\\s*([smhdw])");

    private final boolean progressive;
    /** Index 0 holds the step for the first strike. */
    private final List<Step> steps;

    private PenaltySchedule(boolean progressive, List<Step> steps) {
        this.progressive = progressive;
        this.steps = List.copyOf(steps);
    }

    /**
     * Reads bans.progressive and bans.penalties.strike-1 to strike-6. Each step is "kick",
     * "permanent" or a ban length such as "30m", "12h", "7d" or "2w". A missing step takes its
     * default; an unreadable one takes its default with a warning, so a bad value never rejects
     * the whole reload.
     */
    public static PenaltySchedule load(FileConfiguration source, Consumer<String> warning) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(warning, "warning");
        List<Step> steps = new ArrayList<>(STEPS);
        for (int strike = 1; strike <= STEPS; strike++) {
            String path = "bans.penalties.strike-" + strike;
            String fallback = DEFAULT_STEPS.get(strike - 1);
            String configured = source.getString(path, fallback);
            Step step = configured == null ? null : parse(configured);
            if (step == null) {
                warning.accept("Penalty '" + path + "' was ignored: kick, permanent or a ban length such as "
                        + "12h or 7d is required; '" + fallback + "' will be used.");
                step = parse(fallback);
            }
            steps.add(step);
        }
        return new PenaltySchedule(source.getBoolean("bans.progressive", true), steps);
    }

    public boolean progressive() {
        return progressive;
    }

    /**
     * Counts below 1 use the first step and counts above 6 the last. With progressive penalties
     * off, every decision is a kick: ProbeService records a ban audit only for a decision that
     * bans.
     */
    public PenaltyDecision forStrikes(int strikes) {
        Step step = steps.get(Math.max(1, Math.min(STEPS, strikes)) - 1);
        if (!progressive || step.kick()) {
            return new PenaltyDecision(strikes, false, false, Duration.ZERO);
        }
        return new PenaltyDecision(strikes, true, step.permanent(), step.length());
    }

    /** Returns null when the value is none of the accepted forms. */
    private static Step parse(String value) {
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        if (normalized.equals("kick")) {
            return new Step(true, false, Duration.ZERO);
        }
        if (normalized.equals("permanent")) {
            return new Step(false, true, Duration.ZERO);
        }
        Matcher matcher = LENGTH.matcher(normalized);
        if (!matcher.matches()) {
            return null;
        }
        long amount = Long.parseLong(matcher.group(1));
        Duration length = switch (matcher.group(2)) {
            case "s" -> Duration.ofSeconds(amount);
            case "m" -> Duration.ofMinutes(amount);
            case "h" -> Duration.ofHours(amount);
            case "d" -> Duration.ofDays(amount);
            default -> Duration.ofDays(amount * 7);
        };
        if (length.isZero() || length.compareTo(LONGEST_BAN) > 0) {
            return null;
        }
        return new Step(false, false, length);
    }

    /** A kick or a permanent ban has a zero length. */
    private record Step(boolean kick, boolean permanent, Duration length) {
    }
}
