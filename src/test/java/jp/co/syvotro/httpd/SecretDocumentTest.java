/*
 * Checks that SecretDocument encodes a file and decodes it back to the same bytes. The DSA key
 * pair comes from a keystore that keytool writes into a temporary folder, which is then set as
 * user.home.
 */
package jp.co.syvotro.httpd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.util.Random;
import org.junit.Test;

/**
   keytoolで作った鍵ストアの鍵でSecretDocumentの暗号化と復号を確かめます。
 */
public class SecretDocumentTest {

    static final String ALIAS = "mykey";
    static final String PASS = "secret";

    /**
     * Null until keytool first succeeds; after that, each call reuses the same keystore.
     */
    private static File home;

    /**
       一時フォルダにkeytoolでDSAの鍵を持つ.keystoreを作り、
       そのフォルダをuser.homeにします。
     */
    static void makeKeyStore() throws Exception {
        if (home == null) {
            final File dir = Files.createTempDirectory("home").toFile();
            final Process keytool = new ProcessBuilder
                (System.getProperty("java.home") + "/bin/keytool",
                 "-genkeypair", "-keyalg", "DSA", "-alias", ALIAS,
                 "-dname", "CN=test", "-storepass", PASS, "-keypass", PASS,
                 "-keystore", new File(dir, ".keystore").getPath())
                .inheritIO().start();
            // A nonzero exit fails here before home is set, so a later call tries again.
            assertEquals(0, keytool.waitFor());
            home = dir;
        }
        System.setProperty("user.home", home.getPath());
    }

    @Test
    public void roundTripKeepsLeadingZeroBytes() throws Exception {
        makeKeyStore();
        final PublicKey pub = SecretDocument.getKeyPair(ALIAS, PASS).getPublic();
        // Bytes per block stay below the size of P; for example, a 2048-bit P gives (2048-1)/8 =
        // 255.
        final int block =
            (((DSAPublicKey) pub).getParams().getP().bitLength() - 1) / 8;
        // Three full blocks plus a 5-byte partial tail.
        final byte[] data = new byte[block * 3 + 5];
        new Random(1).nextBytes(data);
        // Zero the first byte of each block-sized chunk, including the tail that starts at
        // 3*block.
        for (int i = 0; i < data.length; i += block) {
            data[i] = 0;
        }
        // The first chunk then starts with two zero bytes.
        data[1] = 0;
        final File file = new File("target/secret.gif");
        Files.write(file.toPath(), data);
        SecretDocument.encodeFile(file.getPath(), pub);
        final byte[] dec = SecretDocument.decodeFile
            (file.getPath() + ".enc",
             SecretDocument.getKeyPair(ALIAS, PASS, PASS).getPrivate());
        assertArrayEquals(data, dec);
    }
}
