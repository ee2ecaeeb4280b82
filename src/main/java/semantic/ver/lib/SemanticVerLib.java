/*
 * Holds the library's own version, a beta prerelease that carries an update URL, and a shared
 * logger; running main or calling initialize logs that version.
 */
package semantic.ver.lib;

import java.util.OptionalInt;
import java.util.logging.Logger;

import semantic.ver.lib.label.PrereleaseLabel;

public class SemanticVerLib {

    public static void main(String[] args) {
        initialize();
    }

    private static final String URL = "https://raw.githubusercontent.com/example-user/SemanticVerLib/refs/heads/version/version.txt";
    /**
     * Built through the prerelease factory with a URL, so this constant owns a version checker and
     * prints as 1.0.0-beta.1.
     */
    public static final SemanticVersion VERSION = SemanticVersion.prerelease(1, 0, 0, PrereleaseLabel.BETA, OptionalInt.of(1), URL);
    public static final Logger LOGGER = Logger.getLogger("semanticverlib");

    public static void initialize() {
        LOGGER.info("SemanticVerLib " + VERSION + " initialized");
    }
}
