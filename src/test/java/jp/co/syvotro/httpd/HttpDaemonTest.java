package jp.co.syvotro.httpd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
   HttpDaemonをポートを指定して起動し、ソケットで要求を送って応答を確かめます。
   X ディスプレイが必要です。
 */
public class HttpDaemonTest {

    private static final File DIR = new File("target/test-www");

    private static HttpDaemon daemon;
    private static Thread thread;
    private static int port;

    @BeforeClass
    public static void startDaemon() throws Exception {
        try (ServerSocket ss = new ServerSocket(0)) {
            port = ss.getLocalPort();
        }
        daemon = new HttpDaemon();
        thread = new Thread(() -> {
            try {
                daemon.startApplication(false, port);
            } catch (final IOException e) {
                e.printStackTrace();
            }
        });
        thread.start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (final IOException e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopDaemon() throws Exception {
        daemon.stop();
        thread.join(5000);
        assertFalse("stop() ends the accept loop", thread.isAlive());
    }

    /** 応答のヘッダ行と本体。 */
    private static final class Response {
        private final List<String> head = new ArrayList<>();
        private byte[] body;
    }

    private static String readLine(final InputStream in) throws IOException {
        final StringBuilder sb = new StringBuilder();
        int ch;
        while ((ch = in.read()) != '\n') {
            assertTrue("connection closed in a header", ch >= 0);
            if (ch != '\r') {
                sb.append((char) ch);
            }
        }
        return sb.toString();
    }

    private static Response get(final Socket sock, final String uri)
        throws IOException {
        return get(sock, uri, "Host: 127.0.0.1\r\n");
    }

    private static Response get(final Socket sock, final String uri,
                                final String headers) throws IOException {
        final OutputStream out = sock.getOutputStream();
        out.write(("GET " + uri + " HTTP/1.1\r\n" + headers + "\r\n")
                  .getBytes(StandardCharsets.US_ASCII));
        out.flush();
        final InputStream in = sock.getInputStream();
        final Response res = new Response();
        int length = -1;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            res.head.add(line);
            if (line.startsWith("Content-Length: ")) {
                length = Integer.parseInt(line.substring(16));
            }
        }
        res.body = in.readNBytes(length);
        assertEquals(length, res.body.length);
        return res;
    }

    private static Response get(final String uri) throws IOException {
        try (Socket sock = new Socket("127.0.0.1", port)) {
            return get(sock, uri);
        }
    }

    private static void assertServed(final Response res, final String type,
                                      final byte[] body) {
        assertEquals("HTTP/1.1 200 OK", res.head.get(0));
        assertTrue(res.head.toString(),
                   res.head.contains("Content-Type: " + type));
        assertTrue(res.head.contains("Content-Length: " + body.length));
        assertArrayEquals(body, res.body);
    }

    private static byte[] write(final String name, final String text)
        throws IOException {
        final File file = new File(DIR, name);
        file.getParentFile().mkdirs();
        final byte[] b = text.getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), b);
        return b;
    }

    private static final byte[] SUCCESS =
        "success!\r\n".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void servesFileWithTypeFromTable() throws IOException {
        final byte[] css = write("style.css", "body { color: red; }\n");
        assertServed(get("/target/test-www/style.css"), "text/css", css);
        final byte[] bin = write("data.bin", "\u0001\u0002");
        assertServed(get("/target/test-www/data.bin"),
                     "application/octet-stream", bin);
    }

    @Test
    public void servesIndexOfFolder() throws IOException {
        final byte[] index = write("sub/index.html", "<html>sub</html>");
        assertServed(get("/target/test-www/sub/"), "text/html", index);
    }

    @Test
    public void answersTwoRequestsOnOneConnection() throws IOException {
        final byte[] a = write("a.txt", "first");
        final byte[] b = write("b.htm", "<p>second</p>");
        try (Socket sock = new Socket("127.0.0.1", port)) {
            assertServed(get(sock, "/target/test-www/a.txt"), "text/plain", a);
            assertServed(get(sock, "/target/test-www/b.htm"), "text/html", b);
        }
    }

    @Test
    public void answersWithHeaderLinesWithoutSpaceOrValue() throws IOException {
        final byte[] c = write("c.txt", "third");
        try (Socket sock = new Socket("127.0.0.1", port)) {
            sock.setSoTimeout(5000);
            assertServed(get(sock, "/target/test-www/c.txt",
                             "Host:127.0.0.1\r\nX-Empty:\r\n"), "text/plain", c);
        }
    }

    @Test
    public void missingOrOutsideFileGetsSuccessReply() throws IOException {
        assertServed(get("/target/test-www/none.html"), "text/plain", SUCCESS);
        final File outside = File.createTempFile("outside", ".txt");
        outside.deleteOnExit();
        final String climb = "/..".repeat(30) + outside.getCanonicalPath();
        assertServed(get(climb), "text/plain", SUCCESS);
    }

    private static void collect(final Container c, final List<Component> out) {
        for (final Component child : c.getComponents()) {
            out.add(child);
            if (child instanceof Container) {
                collect((Container) child, out);
            }
        }
    }

    /**
       Secret > Login...のダイアログに入力してOKを押します。
     */
    private static void login() throws Exception {
        MenuItem item = null;
        for (final Frame f : Frame.getFrames()) {
            if (f.isShowing() && "Web Server".equals(f.getTitle())) {
                final MenuBar bar = f.getMenuBar();
                for (int m = 0; m < bar.getMenuCount(); m++) {
                    final Menu menu = bar.getMenu(m);
                    for (int i = 0; i < menu.getItemCount(); i++) {
                        if ("Login...".equals(menu.getItem(i).getLabel())) {
                            item = menu.getItem(i);
                        }
                    }
                }
            }
        }
        final MenuItem login = item;
        final CountDownLatch done = new CountDownLatch(1);
        EventQueue.invokeLater(() -> {
            login.dispatchEvent(new ActionEvent
                (login, ActionEvent.ACTION_PERFORMED, login.getActionCommand()));
            done.countDown();
        });
        Dialog dialog = null;
        for (int i = 0; (dialog == null) && (i < 100); i++) {
            Thread.sleep(100);
            for (final Window w : Window.getWindows()) {
                if ((w instanceof Dialog) && w.isShowing()
                    && "Login".equals(((Dialog) w).getTitle())) {
                    dialog = (Dialog) w;
                }
            }
        }
        final List<Component> parts = new ArrayList<>();
        collect(dialog, parts);
        final List<TextField> fields = new ArrayList<>();
        Button ok = null;
        for (final Component part : parts) {
            if (part instanceof TextField) {
                fields.add((TextField) part);
            } else if ((part instanceof Button)
                       && "OK".equals(((Button) part).getLabel())) {
                ok = (Button) part;
            }
        }
        fields.get(0).setText(SecretDocumentTest.ALIAS);
        fields.get(1).setText(SecretDocumentTest.PASS);
        fields.get(2).setText(SecretDocumentTest.PASS);
        final Button button = ok;
        EventQueue.invokeLater(() -> button.dispatchEvent
            (new ActionEvent(button, ActionEvent.ACTION_PERFORMED,
                             button.getActionCommand())));
        assertTrue("login dialog closed", done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void servesEncFileDecryptedAfterLogin() throws Exception {
        SecretDocumentTest.makeKeyStore();
        login();
        final byte[] html = write("secret.html", "<html>secret</html>");
        SecretDocument.encodeFile
            (new File(DIR, "secret.html").getPath(), SecretDocument.getKeyPair
             (SecretDocumentTest.ALIAS, SecretDocumentTest.PASS).getPublic());
        assertServed(get("/target/test-www/secret.html.enc"), "text/html", html);
    }
}
