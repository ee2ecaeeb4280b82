/*
 * Models a major.minor.patch version with an optional prerelease label and number. Versions are
 * built through factories or parsed from text, and are ordered by the number parts, then the label
 * rank, then the prerelease number. A version created with a URL owns a nested checker that
 * downloads a version string, parses it and keeps it only when it is newer than the owning
 * version. Checks run on the caller's thread, on a daemon cached pool for async calls, or
 * repeatedly on one daemon scheduler thread. Results are read afterwards through
 * newVersionAvailable; callbacks receive the local version instead. An atomic flag stops one-shot
 * checks from overlapping.
 */
package semantic.ver.lib;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.OptionalInt;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import semantic.ver.lib.label.PrereleaseLabel;

/**
 * The version fields never change after construction; only the scheduled task handle and the
 * checker's stored result do.
 */
public final class SemanticVersion implements Comparable<SemanticVersion> {

    /* ===================== CONCURRENCY ===================== */

    private static final ExecutorService EXECUTOR =
            Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "semantic-version-check");
                // Daemon threads let the JVM exit while async checks are still pending.
                t.setDaemon(true);
                return t;
            });

    /**
     * There is only one scheduler thread, so periodic checks from different versions run one after
     * another rather than in parallel.
     */
    private static final ScheduledExecutorService SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "semantic-version-scheduler");
                t.setDaemon(true);
                return t;
            });

    /* ===================== NETWORK ===================== */

    private static final HttpClient HTTP_CLIENT =
            HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(3))
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .version(HttpClient.Version.HTTP_2)
                    .build();

    /* ===================== CORE ===================== */

    public static final SemanticVersion INVALID =
            new SemanticVersion(0, 0, 0, null, true);

    public final int major;
    public final int minor;
    public final int patch;
    /**
     * Never null, because the constructor turns a null label into STABLE.
     */
    public final PrereleaseLabel preReleaseLabel;
    /**
     * Always empty for STABLE versions; only a non-STABLE label keeps a number.
     */
    public final OptionalInt preReleaseNumber;

    /**
     * Null for parsed versions, for invalid versions and for versions built without a URL; every
     * update method then returns early or reports INVALID.
     */
    private final VersionChecker versionChecker;
    private final boolean isInvalid;

    /**
     * Handle of the periodic check started by checkForUpdatesEvery, or null when none is running;
     * stop cancels and clears it.
     */
    private transient ScheduledFuture<?> scheduledTask;

    /* ===================== FACTORIES ===================== */

    public static final SemanticVersion stable(
            int major,
            int minor,
            int patch,
            @Nullable String url) {

        // Goes through the short constructor, so the label is STABLE and no prerelease number is
        // kept.
        return new SemanticVersion(
                major, minor, patch,
                url,
                false
        );
    }

    public static final SemanticVersion prerelease(
            int major,
            int minor,
            int patch,
            @Nullable PrereleaseLabel preReleaseLabel,
            @Nullable OptionalInt preReleaseNumber,
            @Nullable String url) {

        // UNKNOWN is replaced by PRE_ALPHA and a null label becomes STABLE, so a factory-built
        // version never carries UNKNOWN; parse can still produce it.
        return new SemanticVersion(
                major, minor, patch,
                preReleaseLabel == PrereleaseLabel.UNKNOWN
                        ? PrereleaseLabel.PRE_ALPHA
                        : preReleaseLabel,
                preReleaseNumber,
                url,
                false
        );
    }

    /* ===================== CONSTRUCTOR ===================== */

    private SemanticVersion(
            int major,
            int minor,
            int patch,
            String url, boolean invalid
    ) {
        // Passing a null label makes this a STABLE version without a number.
        this(major, minor, patch, null, null, url, invalid);
    }

    private SemanticVersion(
            int major,
            int minor,
            int patch,
            PrereleaseLabel preReleaseLabel,
            OptionalInt preReleaseNumber,
            String url,
            boolean invalid
    ) {
        // Negative inputs are flipped, so -1 is stored as 1.
        this.major = Math.abs(major);
        this.minor = Math.abs(minor);
        this.patch = Math.abs(patch);

        this.preReleaseLabel = preReleaseLabel == null
                ? PrereleaseLabel.STABLE
                : preReleaseLabel;

        // The raw argument is tested, not the field, so a null label also clears the number.
        if (preReleaseLabel != null && preReleaseLabel != PrereleaseLabel.STABLE) {
            this.preReleaseNumber = preReleaseNumber != null && preReleaseNumber.isPresent()
                    ? OptionalInt.of(Math.abs(preReleaseNumber.getAsInt()))
                    : OptionalInt.empty();
        } else {
            this.preReleaseNumber = OptionalInt.empty();
        }

        // The checker is given this, and each check returns it.
        this.versionChecker = invalid || url == null ? null : new VersionChecker(url, this);
        this.isInvalid = invalid;
    }

    /* ===================== PARSING ===================== */

    public static SemanticVersion parse(String versionString) {
        // A null string throws here because trim runs outside the try; every later failure yields
        // INVALID.
        versionString = versionString.trim();

        try {
            // The limit of 2 keeps hyphens inside the label: "1.2.3-pre-alpha.2" splits into
            // "1.2.3" and "pre-alpha.2", which gives PRE_ALPHA with number 2.
            String[] mainAndPre = versionString.split("-", 2);
            String[] parts = mainAndPre[0].split("\\.");

            int major = Integer.parseInt(parts[0]);
            int minor = Integer.parseInt(parts[1]);
            int patch = Integer.parseInt(parts[2]);

            String labelId = "";
            OptionalInt preReleaseNumber = OptionalInt.empty();

            if (mainAndPre.length == 2) {
                String[] preParts = mainAndPre[1].split("\\.");
                labelId = preParts[0];
                if (preParts.length > 1) {
                    preReleaseNumber = OptionalInt.of(Integer.parseInt(preParts[1]));
                }
            }

            // With no suffix, labelId stays empty and maps to STABLE. An unrecognised suffix such
            // as "1.2.3-foo" gives UNKNOWN, which the prerelease factory would have turned into
            // PRE_ALPHA.
            PrereleaseLabel label = PrereleaseLabel.fromString(labelId);

            // Parsed versions get no URL and so no checker.
            return new SemanticVersion(
                    major, minor, patch,
                    label,
                    preReleaseNumber,
                    null,
                    false
            );

        } catch (Exception e) {
            return INVALID;
        }
    }

    @Override
    public SemanticVersion clone() {
        // Passing url() builds a fresh checker for the copy, which starts with no online result
        // and no scheduled task.
        if (isInvalid()) return INVALID;

        return new SemanticVersion(
                major, minor, patch,
                preReleaseLabel,
                preReleaseNumber,
                url(),
                false
        );
    }

    @Override
    public String toString() {
        if (isInvalid()) return "INVALID";

        StringBuilder builder = new StringBuilder();
        builder.append(major).append(".")
                .append(minor).append(".")
                .append(patch);

        // Example: 1.0.0 with BETA and number 1 prints 1.0.0-beta.1, and without a number it
        // prints 1.0.0-beta.
        if (preReleaseLabel != PrereleaseLabel.STABLE) {
            builder.append("-").append(preReleaseLabel.toString());
            if (preReleaseNumber.isPresent()) {
                builder.append(".").append(preReleaseNumber.getAsInt());
            }
        }
        return builder.toString();
    }

    /* ===================== CONTROL ===================== */

    public SemanticVersion stop() {
        if (scheduledTask != null) {
            // Passing true interrupts a check that is running at that moment.
            scheduledTask.cancel(true);
            scheduledTask = null;
        }
        return this;
    }

    public SemanticVersion checkForUpdatesEvery(
            int seconds,
            @Nullable Consumer<SemanticVersion> consumer) {

        if (versionChecker == null) return this;

        // Cancelling first keeps at most one periodic task per instance.
        stop();

        // An initial delay of 0 runs the first check at once. The period is at least 3 seconds, so
        // 1 becomes 3 and 10 stays 10. If the consumer throws, the scheduler drops all later runs
        // of this task.
        scheduledTask = SCHEDULER.scheduleAtFixedRate(
                () -> {
                    // v is always the local version; the fetched version is read through
                    // newVersionAvailable.
                    SemanticVersion v = versionChecker.checkUpdate();
                    if (consumer != null) consumer.accept(v);
                },
                0,
                Math.max(3, seconds),
                TimeUnit.SECONDS
        );

        return this;
    }

    public SemanticVersion checkForUpdates(
            boolean async,
            @Nullable Consumer<SemanticVersion> consumer) {

        if (versionChecker == null) return this;

        // Prevents overlapping checks, whether sync or async.
        if (!versionChecker.isChecking.compareAndSet(false, true)) return this;

        // The async branch returns at once while the check runs on EXECUTOR.
        if (async) {
            // The flag is cleared after the consumer runs, even if it throws.
            CompletableFuture
                    .supplyAsync(versionChecker::checkUpdate, EXECUTOR)
                    .thenAccept(v -> {
                        try {
                            // The consumer receives this, the same object that checkUpdate
                            // returns.
                            if (consumer != null) consumer.accept(this);
                        } finally {
                            versionChecker.isChecking.set(false);
                        }
                    });
        } else {
            try {
                // Blocks the caller for up to the connect and request timeouts.
                versionChecker.checkUpdate();
                if (consumer != null) consumer.accept(this);
            } finally {
                versionChecker.isChecking.set(false);
            }
        }

        return this;
    }

    public SemanticVersion checkForUpdates(@Nullable Consumer<SemanticVersion> consumer) {
        // Shorthand for a blocking check.
        return checkForUpdates(false, consumer);
    }

    /* ===================== GETTERS ===================== */

    public SemanticVersion newVersionAvailable() {
        // INVALID also stands for no check yet, a failed request, or an online version that is not
        // newer.
        if (versionChecker == null) return INVALID;
        return versionChecker.onlineVersion != null
                ? versionChecker.onlineVersion
                : INVALID;
    }

    @Nullable
    public String url() {
        // Null whenever no checker was built.
        return versionChecker == null ? null : versionChecker.url;
    }

    public boolean isInvalid() {
        return isInvalid;
    }

    public static final boolean isNewer(SemanticVersion version1, SemanticVersion version2) {
        // Only a result of exactly 1 counts, so an invalid operand, which yields -2, never makes
        // either version newer.
        return version1.compareTo(version2) == 1;
    }

    /* ===================== COMPARE ===================== */

    @Override
    public int compareTo(SemanticVersion other) {
        // Null or invalid on either side yields -2 instead of a sign taken from the fields.
        if (other == null || other.isInvalid() || isInvalid()) return -2;

        if (major != other.major)
            return Integer.compare(this.major, other.major);

        if (minor != other.minor)
            return Integer.compare(this.minor, other.minor);

        if (patch != other.patch)
            return Integer.compare(this.patch, other.patch);

        // Ranks order PRE_ALPHA 1 < ALPHA 2 < BETA 3 < RELEASE_CANDIDATE 4 < STABLE 5, with
        // UNKNOWN lowest. So 1.0.0-rc.2 against 1.0.0 compares 4 against 5 and returns -1.
        if (preReleaseLabel.rank != other.preReleaseLabel.rank)
            return Integer.compare(this.preReleaseLabel.rank, other.preReleaseLabel.rank);

        // A missing number counts as 0, so 1.0.0-beta and 1.0.0-beta.0 compare equal.
        int thisPreNum = preReleaseNumber.orElse(0);
        int otherPreNum = other.preReleaseNumber.orElse(0);

        return Integer.compare(thisPreNum, otherPreNum);
    }

    @Override
    public boolean equals(Object o) {
        // Equality follows compareTo, so an invalid operand is never equal to anything but itself.
        if (o instanceof SemanticVersion v)
            return this == v || compareTo(v) == 0;
        // An object that is not a SemanticVersion falls back to identity, which gives false.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // All invalid versions hash to 0.
        if (isInvalid) return 0;

        int result = Integer.hashCode(major);
        result = 31 * result + Integer.hashCode(minor);
        result = 31 * result + Integer.hashCode(patch);
        result = 31 * result + preReleaseLabel.hashCode();
        // orElse(0) mirrors compareTo, so versions that compare equal also hash equal.
        result = 31 * result + preReleaseNumber.orElse(0);
        return result;
    }

    /**
     * The volatile result and the atomic flag are written on checker threads and read by callers on
     * other threads.
     */
    private static class VersionChecker {
        private final SemanticVersion localVersion;
        private final String url;

        /**
         * Null until a newer version is found. A failed request resets it to null, while a reply
         * other than 200 leaves the previous value in place.
         */
        private volatile SemanticVersion onlineVersion = null;
        /**
         * Set and cleared by checkForUpdates around one-shot checks; checkUpdate itself does not
         * read it.
         */
        private final AtomicBoolean isChecking = new AtomicBoolean(false);

        private VersionChecker(String rawUrl, SemanticVersion localVersion) {
            this.url = rawUrl;
            this.localVersion = localVersion;
        }

        /**
         * Always returns localVersion; the outcome of the check is the side effect on
         * onlineVersion.
         */
        private final SemanticVersion checkUpdate() {
            try {
                // A malformed URL throws here and is handled like a network failure.
                URI uri = new URI(url);

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(uri)
                        .GET()
                        .timeout(Duration.ofSeconds(3))
                        .build();

                // A blocking send, bounded by the client's 3-second connect timeout and this
                // request's 3-second timeout.
                HttpResponse<String> response =
                        HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofString());

                // Any status other than 200 returns before onlineVersion is written.
                if (response.statusCode() != 200) {
                    return localVersion;
                }

                String latest = response.body().trim();
                // Example: for local 1.0.0-beta.1, a body of "1.0.0" parses to a STABLE version
                // that compares as 1, so it is kept.
                SemanticVersion parsed = SemanticVersion.parse(latest);

                // Only keep the online version when it is newer than the local one
                if (parsed == null
                        || parsed.compareTo(localVersion) == -1
                        || parsed.compareTo(localVersion) == 0) {
                    parsed = null;
                }
                onlineVersion = parsed;

            } catch (Exception e) {
                // An interruption caused by stop also lands here, because send throws
                // InterruptedException.
                onlineVersion = null;
            }

            return localVersion;
        }
    }
}
