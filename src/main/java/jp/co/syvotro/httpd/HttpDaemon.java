/*
 * Runs a small web server with an AWT window, either as an application or as an applet.
 * startApplication builds the window and menus, then blocks in startDaemon, which accepts sockets
 * and hands each one to HttpConnection with this object as the listener. httpRequestPerformed then
 * runs on that connection's thread and maps the URI to a file under homeDirectory. Files ending in
 * .enc are decrypted through SecretDocument using the credentials from the Login dialog, other
 * files are streamed as they are, and anything else gets a short fixed reply.
 */
package jp.co.syvotro.httpd;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
   サンプルのHTTPデーモンです。
   ホームディレクトリ以下のファイルを返し、
   .encファイルは復号して返します。
 */
public class HttpDaemon extends Applet implements
HttpListener, ActionListener {

    /**
       停止要求。
     */
    private volatile boolean stopFlag;

    /**
     * Both fields are replaced by the Change Home menu and read on every request thread; the
     * initial homeDirectory ends with a separator so the URI can be appended directly.
     */
    private String defaultFile = "index.html";
    private String homeDirectory = "." + File.separator;

    /**
     * Each row holds a MIME type followed by the extensions that map to it; uriToContentType scans
     * the rows from top to bottom and returns the first match.
     */
    public static final String[][] convertTable = {
            { "text/plain", "txt", "text", "euc", "sjis", "c", "h", "java" },
            { "text/html", "html", "htm" },
            { "text/xml", "xml", "xsl" },
            { "text/css", "css" },
            { "image/gif", "gif" },
            { "image/jpeg", "jpeg", "jpg" },
            { "application/java-archive", "jar" },
            { "audio/mid", "rmi", "mid" },
            { "audio/x-mpeg", "mp3", "mp2" },
            { "video/mpeg", "mpeg", "mpg" },
            { "video/x-mpeg2", "mpv2", "mp2v" },
            { "audio/vnd-rn-realaudio", "ra" },
            { "application/vnd.rn-realmedia", "rm" },
            { "application/pdf", "pdf" },
            { "video/quicktime", "qt", "mov" },
            { "audio/x-pn-realaudio-plugin", "rpm" },
            { "audio/basic", "au", "snd" }
    };

    /**
       　HTTPイベントリスナの実装であるこのメソッドは、
       HTTPのイベントを受け取ります。
     */
    public void httpRequestPerformed(final HttpEvent event) {
        try {
            final OutputStream os = event.getOutputStream();
            final HttpHeader header = new HttpHeader();
            String uri;
            final String tmpuri = event.getURI();
            // Drops the leading slash and turns / into the local separator. A lone "/", or a URI
            // that ends in a separator, gets defaultFile, so "/docs/" becomes "docs", a separator
            // and "index.html".
            if (tmpuri.length() > 1) {
                uri = tmpuri.substring(1).replace('/', File.separatorChar);
                if (uri.charAt(uri.length() - 1) == File.separatorChar) {
                    uri = uri + defaultFile;
                }
            } else {
                uri = defaultFile;
            }
            String fileName = homeDirectory + uri;
            final File file = new File(fileName);
            // A path that is not a regular file, or whose canonical form lies outside
            // homeDirectory, falls through to the fixed reply rather than an error status.
            if (file.isFile() && isInHomeDirectory(file)) {
                long size = file.length();
                InputStream is = null;
                try {
                    byte[] b = null;
                    // Decrypting needs the private key, so .enc files can be served only after the
                    // Login dialog has been confirmed with both passwords.
                    if (fileName.endsWith(".enc")) {
                        b = SecretDocument.decodeFile
                            (fileName, SecretDocument.getKeyPair
                             (alias, kepass, kpass).getPrivate());
                        // The decrypted length replaces the .enc file's size for Content-Length.
                        size = b.length;
                        // Content-Typeは".enc"を除いた名前で判定する。
                        fileName = fileName.substring(0, fileName.length() - 4);
                        is = new ByteArrayInputStream(b);
                    } else {
                        is = new FileInputStream(file);
                    }
                    header.setContentLength((int) size);
                    // For "page.html.enc" the name tested is "page.html", which gives text/html.
                    header.setContentType(uriToContentType(fileName));
                    os.write(header.getHeaderString().getBytes());
                    b = new byte[8192];
                    int len;
                    while ((len = is.read(b)) > 0) {
                        os.write(b, 0, len);
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (final IOException e) {
                }
            } else {
                // 10 is the byte count of "success!\r\n": eight characters plus CR and LF.
                header.setContentLength(10);
                os.write(header.getHeaderString().getBytes());
                os.write("success!\r\n".getBytes());
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    private boolean isInHomeDirectory(final File file) throws IOException {
        final String base = new File(homeDirectory).getCanonicalPath();
        final String path = file.getCanonicalPath();
        final String prefix = base.endsWith(File.separator)
            ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
       アプリケーションとして開始します。
     */
    public static void main(final String[] args) {
        try {
            final HttpDaemon daemon = new HttpDaemon();
            daemon.startApplication(true, 80);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
       アプレットとして開始します。
     */
    public void start() {
        try {
            // Applet mode keeps the JVM running after stop; startApplication does not return until
            // the accept loop ends.
            startApplication(false, 80);
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    // 停止時にプロセスを終了するかどうか
    private boolean exitMode;

    /**
     * These are the action commands actionPerformed dispatches on; each menu item and dialog
     * button carries one.
     */
    private static final String CHANGE_HOME = "c";
    private static final String EXIT = "x";
    private static final String LOGIN = "i";
    private static final String LOGIN_OK = "io";
    private static final String LOGIN_CANCEL = "ic";
    private static final String CONVERT = "v";

    private Frame mainFrame;

    private TextArea messageArea;

    /**
     * lastlogin records whether the Login dialog closed with OK. alias, kpass (from the Key
     * Password field) and kepass (from the Key Store Password field) are read by .enc requests and
     * by Convert.
     */
    private boolean lastlogin;
    private Dialog secretDialog;
    private String alias;
    private String kpass;
    private String kepass;

    public void actionPerformed(final ActionEvent e) {
        final String command = e.getActionCommand();
        // The chosen file's directory becomes the new home and its name the new default file;
        // cancelling leaves both unchanged.
        if (command.equals(CHANGE_HOME)) {
            final FileDialog dlg = new FileDialog(mainFrame, "Change Home Page");
            dlg.show();
            final String file = dlg.getFile();
            if (file != null) {
                homeDirectory = dlg.getDirectory();
                defaultFile = file;
            }
        } else if (command.equals(EXIT)) {
            stop();
        } else if (command.equals(LOGIN)) {
            // The dialog is modal, so show blocks until OK or Cancel re-enters actionPerformed,
            // sets lastlogin and hides the dialog. The fields are copied only after OK, and Cancel
            // keeps the earlier credentials.
            secretDialog = new Dialog(mainFrame, "Login", true);
            secretDialog.setSize(400, 300);
            secretDialog.setLayout(new GridLayout(4, 1));
            final TextComponent text1 = new TextField("mykey", 20);
            final Label label1 = new Label("Alias");
            final Container c1 = new Panel();
            c1.add(label1);
            c1.add(text1);
            secretDialog.add(c1);
            final TextField text2 = new TextField(20);
            text2.setEchoChar('*');
            final Label label2 = new Label("Key Store Password");
            final Container c2 = new Panel();
            c2.add(label2);
            c2.add(text2);
            secretDialog.add(c2);
            final TextField text3 = new TextField(20);
            text3.setEchoChar('*');
            final Label label3 = new Label("Key Password");
            final Container c3 = new Panel();
            c3.add(label3);
            c3.add(text3);
            secretDialog.add(c3);
            final Container cb = new Panel();
            final Button b1 = new Button("OK");
            b1.setActionCommand(LOGIN_OK);
            b1.addActionListener(this);
            cb.add(b1);
            final Button b2 = new Button("Cancel");
            b2.setActionCommand(LOGIN_CANCEL);
            b2.addActionListener(this);
            cb.add(b2);
            secretDialog.add(cb);
            secretDialog.show();
            if (lastlogin) {
                alias = text1.getText();
                kpass = text3.getText();
                kepass = text2.getText();
            }
        } else if (command.equals(LOGIN_OK)) {
            lastlogin = true;
            secretDialog.setVisible(false);
        } else if (command.equals(LOGIN_CANCEL)) {
            lastlogin = false;
            secretDialog.setVisible(false);
        } else if (command.equals(CONVERT)) {
            final FileDialog dlg = new FileDialog(mainFrame, "Convert");
            dlg.show();
            final String file = dlg.getFile();
            // Writes the chosen file plus ".enc" beside it, encrypted with the public key of the
            // alias entered at Login; only the keystore password is used here.
            if (file != null) {
                SecretDocument.encodeFile
                (dlg.getDirectory() + file, SecretDocument.getKeyPair
                 (alias, kepass).getPublic());
            }
        }
    }

    public void destroy() {
    }

    /**
     * The window must exist before startDaemon, which writes the server URL into messageArea; this
     * call does not return until the daemon stops.
     */
    public void startApplication(final boolean exit, final int port)
        throws IOException {
        this.exitMode = exit;
        mainFrame = new Frame("Web Server");
        mainFrame.setSize(400, 200);
        mainFrame.setLocation(30, 30);
        final WindowKiller windowKiller = new WindowKiller(this);
        mainFrame.addWindowListener(windowKiller);
        final MenuBar menuBar = new MenuBar();
        final Menu menu = new Menu("File");
        final MenuItem changeHome = new MenuItem("Change Home Page...");
        changeHome.addActionListener(this);
        changeHome.setActionCommand(CHANGE_HOME);
        menu.add(changeHome);
        final MenuItem exitItem = new MenuItem("Exit");
        exitItem.addActionListener(this);
        exitItem.setActionCommand(EXIT);
        menu.add(exitItem);
        menuBar.add(menu);
        final Menu secret = new Menu("Secret");
        final MenuItem login = new MenuItem("Login...");
        login.addActionListener(this);
        login.setActionCommand(LOGIN);
        secret.add(login);
        final MenuItem convert = new MenuItem("Convert...");
        convert.addActionListener(this);
        convert.setActionCommand(CONVERT);
        secret.add(convert);
        menuBar.add(secret);
        mainFrame.setMenuBar(menuBar);
        messageArea = new TextArea();
        mainFrame.add(messageArea);
        mainFrame.setVisible(true);
        startDaemon(port);
    }

    /**
       デーモンを開始します。
       @param port  ポート。
     */
    public void startDaemon(final int port) throws IOException {
        // Clears any earlier stop request before listening.
        stopFlag = false;
        final ServerSocket ss = new ServerSocket(port);
        String portstr = "";
        if (port != 80) {
            portstr = ":" + port;
        }
        messageArea.append("http://" +
                           InetAddress.getLocalHost().getHostName() +
                           portstr + "/\n");
        // accept waits at most 1000 ms and then throws a timeout, which is an
        // InterruptedIOException. This lets stopFlag be checked about once a second even when no
        // client connects.
        ss.setSoTimeout(1000);
        // FIXME:最大スレッド管理
        try {
            for (;;) {
                try {
                    HttpConnection.runHttpConnection(ss.accept(), this);
                } catch (final InterruptedIOException e) {
                }
                if (stopFlag) {
                    break;
                }
            }
        } finally {
            ss.close();
        }
    }

    /**
       デーモンを終了します。
     */
    public void stop() {
        // The accept loop sees the flag once its current accept returns, within about a second;
        // only application mode then ends the process.
        stopFlag = true;
        mainFrame.dispose();
        mainFrame = null;
        if (exitMode) {
            System.exit(0);
        }
    }

    // URIからContent-Typeを返す。
    public static final String uriToContentType(final String uri) {
        // Takes the text after the last dot, so a URI with no dot is compared as a whole. Matching
        // ignores case: "photo.JPG" gives image/jpeg, and an unknown extension gives
        // application/octet-stream.
        final int index = uri.lastIndexOf(".");
        final String e = uri.substring(index + 1);
        String type = "application/octet-stream";
        for (int i = 0; i < convertTable.length; i++) {
            for (int j = 1; j < convertTable[i].length; j++) {
                if (e.equalsIgnoreCase(convertTable[i][j])) {
                    return convertTable[i][0];
                }
            }
        }
        return type;
    }

}
