/*
 * Lists the prerelease stages, each with a text id and a rank that SemanticVersion compares, and
 * converts label text into a constant. Any text it cannot match becomes UNKNOWN, whose rank sorts
 * below every other label.
 */
package semantic.ver.lib.label;

import javax.annotation.Nullable;

public enum PrereleaseLabel {
    UNKNOWN("unknown", Integer.MIN_VALUE),
    STABLE("", 5),
    RELEASE_CANDIDATE("rc", 4),
    BETA("beta", 3),
    ALPHA("alpha", 2),
    PRE_ALPHA("pre-alpha", 1);

    private final String id;
    public final int rank;

    private PrereleaseLabel(String id, int rank) {
        this.id = id;
        this.rank = rank;
    }

    @Nullable
    public static final PrereleaseLabel fromString(String id) {
        // The id is lowercased and trimmed, so " Beta " matches BETA. Three spellings map to
        // PRE_ALPHA, and a null id throws.
        switch (id.toLowerCase().trim()) {
            case "rc":
                return RELEASE_CANDIDATE;

            case "beta":
                return BETA;

            case "alpha":
                return ALPHA;

            case "pre-alpha":
                return PRE_ALPHA;

            case "pre_alpha":
                return PRE_ALPHA;

            case "prealpha":
                return PRE_ALPHA;

            case "":
                return STABLE;

            default:
                return UNKNOWN;
        }
    }

    @Override
    public String toString() {
        // STABLE's empty id prints as stable.
        return id.equals("") ? "stable" : id;
    }
}
