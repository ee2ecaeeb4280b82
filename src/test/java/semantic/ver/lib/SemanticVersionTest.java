/*
 * Exercises SemanticVersion as a value type: creating versions with the stable and prerelease
 * factories, parsing text, and comparing, hashing and cloning the results. Failed parses are
 * expected to return the single shared INVALID instance, which the comparison and equality tests
 * also use.
 */
package semantic.ver.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.OptionalInt;

import org.junit.jupiter.api.Test;

import semantic.ver.lib.label.PrereleaseLabel;

class SemanticVersionTest {

    @Test
    void makesVersionsInCode() {
        assertEquals("1.2.3", SemanticVersion.stable(1, 2, 3, null).toString());
        assertEquals("1.0.0-rc.2",
                SemanticVersion.prerelease(1, 0, 0, PrereleaseLabel.RELEASE_CANDIDATE, OptionalInt.of(2), null).toString());
    }

    @Test
    void factoryRules() {
        // An UNKNOWN label passed to the factory is stored as PRE_ALPHA, while parsing an
        // unrecognised label keeps UNKNOWN, as the gamma case shows.
        assertEquals(PrereleaseLabel.PRE_ALPHA,
                SemanticVersion.prerelease(1, 0, 0, PrereleaseLabel.UNKNOWN, OptionalInt.empty(), null).preReleaseLabel);
        // Negative parts and numbers come out as their magnitudes, so -2, -3, -4 and -5 print as
        // 2.3.4-beta.5.
        assertEquals("2.3.4-beta.5",
                SemanticVersion.prerelease(-2, -3, -4, PrereleaseLabel.BETA, OptionalInt.of(-5), null).toString());
        // A STABLE or null label drops the prerelease number, so OptionalInt.of(3) leaves no trace
        // in the printed form.
        assertEquals("1.0.0",
                SemanticVersion.prerelease(1, 0, 0, PrereleaseLabel.STABLE, OptionalInt.of(3), null).toString());
        assertEquals("1.0.0", SemanticVersion.prerelease(1, 0, 0, null, OptionalInt.of(3), null).toString());
    }

    @Test
    void parsesAndPrintsBack() {
        assertEquals("1.2.3", SemanticVersion.parse("1.2.3").toString());
        assertEquals("1.2.3-alpha.4", SemanticVersion.parse("1.2.3-alpha.4").toString());
        assertEquals("1.2.3-pre-alpha.2", SemanticVersion.parse("1.2.3-pre-alpha.2").toString());
        // Spaces are trimmed and the label prints as lower-case rc; with no number, none is
        // printed.
        assertEquals("0.1.0-rc", SemanticVersion.parse("  0.1.0-RC  ").toString());
        assertEquals(PrereleaseLabel.UNKNOWN, SemanticVersion.parse("1.0.0-gamma.1").preReleaseLabel);
    }

    @Test
    void badInputIsInvalid() {
        for (String bad : new String[] {"", "1.2", "a.b.c", "1.2.3-beta.x"}) {
            SemanticVersion v = SemanticVersion.parse(bad);
            assertSame(SemanticVersion.INVALID, v, bad);
            assertEquals("INVALID", v.toString());
        }
    }

    @Test
    void ordersByEachPart() {
        // The unknown gamma label sorts below pre-alpha, a missing number sorts below .1, and any
        // prerelease sorts below the same stable version.
        String[] ascending = {"1.0.0-gamma", "1.0.0-pre-alpha", "1.0.0-alpha", "1.0.0-beta", "1.0.0-beta.1",
                "1.0.0-rc", "1.0.0", "1.0.1", "1.1.0", "2.0.0"};
        for (int i = 1; i < ascending.length; i++) {
            SemanticVersion lower = SemanticVersion.parse(ascending[i - 1]);
            SemanticVersion higher = SemanticVersion.parse(ascending[i]);
            // compareTo yields exactly 1 or -1 rather than any positive or negative value, and
            // isNewer agrees with it.
            assertEquals(1, higher.compareTo(lower), ascending[i]);
            assertEquals(-1, lower.compareTo(higher), ascending[i]);
            assertTrue(SemanticVersion.isNewer(higher, lower));
            assertFalse(SemanticVersion.isNewer(lower, higher));
        }
    }

    @Test
    void invalidOrNullOperandGivesMinusTwo() {
        SemanticVersion v = SemanticVersion.parse("1.0.0");
        // -2 marks a comparison that cannot be made: it is returned for a null or INVALID argument
        // and also when the receiver is INVALID.
        assertEquals(-2, v.compareTo(null));
        assertEquals(-2, v.compareTo(SemanticVersion.INVALID));
        assertEquals(-2, SemanticVersion.INVALID.compareTo(v));
        assertFalse(SemanticVersion.isNewer(v, SemanticVersion.INVALID));
    }

    @Test
    void equalsAndHashCodeAgree() {
        SemanticVersion beta = SemanticVersion.parse("1.0.0-beta");
        SemanticVersion beta0 = SemanticVersion.parse("1.0.0-beta.0");
        // A missing prerelease number equals an explicit .0, and the hash codes must agree for
        // that pair.
        assertEquals(beta, beta0);
        assertEquals(beta.hashCode(), beta0.hashCode());
        assertNotEquals(beta, SemanticVersion.parse("1.0.0-beta.1"));
        assertEquals(SemanticVersion.INVALID, SemanticVersion.INVALID);
        assertNotEquals(SemanticVersion.INVALID, SemanticVersion.parse("0.0.0"));
    }

    @Test
    void cloneKeepsPartsAndUrl() {
        SemanticVersion v = SemanticVersion.prerelease(1, 2, 3, PrereleaseLabel.ALPHA, OptionalInt.of(4), "http://127.0.0.1/v");
        SemanticVersion copy = v.clone();
        assertEquals("1.2.3-alpha.4", copy.toString());
        assertEquals("http://127.0.0.1/v", copy.url());
        assertNull(SemanticVersion.parse("1.0.0").clone().url());
        assertSame(SemanticVersion.INVALID, SemanticVersion.INVALID.clone());
    }
}
