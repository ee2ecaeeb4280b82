/*
 * Checks that running the library's main method logs exactly one initialization message, by
 * attaching a capturing handler to its logger for the length of the call.
 */
package semantic.ver.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class SemanticVerLibTest {

    @Test
    void mainLogsInitialization() {
        List<String> messages = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        SemanticVerLib.LOGGER.addHandler(handler);
        try {
            SemanticVerLib.main(new String[0]);
        } finally {
            // Removing the handler in finally stops it from collecting records in later tests,
            // even if main throws.
            SemanticVerLib.LOGGER.removeHandler(handler);
        }
        assertEquals(List.of("SemanticVerLib 1.0.0-beta.1 initialized"), messages);
    }
}
