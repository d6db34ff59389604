/*
 * Runs Test.main with System.err captured and reads its "name = value" lines into a map. It then
 * checks that dec equals v and that y equals z.
 */
package jp.co.syvotro.httpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

/**
   Test.mainの出力でElGamalの往復を確かめます。
 */
public class TestTest {

    @Test
    public void decryptsWhatItEncrypts() {
        final PrintStream err = System.err;
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            jp.co.syvotro.httpd.Test.main(new String[0]);
        } finally {
            // Restored in finally even if main throws.
            System.setErr(err);
        }
        final Map<String, String> values = new HashMap<>();
        for (final String line : buf.toString().split("\\R")) {
            final String[] pair = line.split(" = ");
            // Keeps only lines that split into exactly two parts on " = ".
            if (pair.length == 2) {
                values.put(pair[0], pair[1]);
            }
        }
        // On failure, the message shows the full captured output.
        assertNotNull(buf.toString(), values.get("dec"));
        assertEquals(values.get("v"), values.get("dec"));
        assertEquals(values.get("y"), values.get("z"));
    }
}
