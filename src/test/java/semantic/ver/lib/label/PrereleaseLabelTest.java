/*
 * Checks how PrereleaseLabel parses label text and how STABLE prints.
 */
package semantic.ver.lib.label;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PrereleaseLabelTest {

    @Test
    void fromStringMatchesIgnoringCaseAndSpaces() {
        assertEquals(PrereleaseLabel.RELEASE_CANDIDATE, PrereleaseLabel.fromString(" RC "));
        assertEquals(PrereleaseLabel.BETA, PrereleaseLabel.fromString("Beta"));
        assertEquals(PrereleaseLabel.ALPHA, PrereleaseLabel.fromString("alpha"));
        // All three spellings of pre-alpha, with a hyphen, an underscore or neither, map to the
        // same constant.
        for (String s : new String[] {"pre-alpha", "PRE_ALPHA", "prealpha"}) {
            assertEquals(PrereleaseLabel.PRE_ALPHA, PrereleaseLabel.fromString(s), s);
        }
        // An empty string means no prerelease and gives STABLE, while any unmatched text gives
        // UNKNOWN.
        assertEquals(PrereleaseLabel.STABLE, PrereleaseLabel.fromString(""));
        assertEquals(PrereleaseLabel.UNKNOWN, PrereleaseLabel.fromString("gamma"));
    }

    @Test
    void stablePrintsStable() {
        assertEquals("stable", PrereleaseLabel.STABLE.toString());
    }
}
