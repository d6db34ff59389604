/*
 * Serves one client socket on its own thread. run reads the request line and then the header lines
 * byte by byte, filling a fresh HttpEvent for each request. On the blank line that ends the
 * headers it calls every registered listener in order, passing the shared buffered output stream,
 * then flushes it. Requests are handled one after another on the same socket until a request line
 * is empty or missing, the headers end early, or an IOException occurs.
 */
package jp.co.syvotro.httpd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
   HTTPのコネクションを管理するとともにHTTPの要求を解析し、
   HttpEventに高レベルの情報を詰めてリスナを呼び出すクラスです。
 */
public class HttpConnection implements Runnable {

    /**
       ソケット
     */
    private Socket sock;

    /**
       HTTPイベントリスナ
     */
    private Vector listeners;

    /**
       ソケットを渡すHttpConnectionオブジェクトを
       生成します。
       @param sock  ソケット。
       @see Socket
     */
    public HttpConnection(final Socket sock) {
        this.sock = sock;
        listeners = new Vector();
    }

    /**
       HTTPのイベントリスナを登録します。
     */
    public void addHttpListener(final HttpListener listener) {
        listeners.addElement(listener);
    }

    /**
     * Returns one line without its CR and LF bytes, decoded with the platform charset, and returns
     * "" for a blank line. Bytes collect in a 128-byte buffer that is appended to the result each
     * time it fills, so a 300-byte line is built from chunks of 128, 128 and 44. An IOException is
     * swallowed and ends the line the way end of stream does.
     */
    private static String readLine(final InputStream is) {
        String str = null;
        final byte[] buff = new byte[128];
        int length = 0;
        int ch = -1;
        try {
            while (true) {
                ch = is.read();
                if (ch < 0) {
                    break;
                }
                if (ch == '\r') {
                    continue;
                }
                if (ch == '\n') {
                    break;
                }
                buff[length++] = (byte) ch;
                if (length >= buff.length) {
                    if (str == null) {
                        str = new String(buff);
                    } else {
                        str = str + new String(buff);
                    }
                    length = 0;
                }
            }
        } catch (final IOException e) {
        }
        // ch is -1 only at end of stream, so an empty buffer there means there is no line at all,
        // and null is returned; in any other case an empty line becomes "".
        if ((length == 0) && (str == null) && (ch != -1)) {
            str = "";
        } else if (length > 0) {
            if (str == null) {
                str = new String(buff, 0, length);
            } else {
                str = str + new String(buff, 0, length);
            }
        }
        return str;
    }

    public void run() {
        if (sock == null) {
            return;
        }
        try {
            final InputStream rawis = sock.getInputStream();
            final InputStream is = new BufferedInputStream(rawis);
            final OutputStream rawos = sock.getOutputStream();
            final OutputStream os = new BufferedOutputStream(rawos);
            HttpEvent event;
            requests:
            for (;;) {
                event = new HttpEvent();
                event.setOutputStream(os);
                String str = readLine(is);
                // A null or blank request line ends the loop and closes the connection.
                if ((str == null) || (str.length() == 0)) {
                    break;
                }
                event.parseCommandLine(str);
                for (;;) {
                    str = readLine(is);
                    // End of stream in the middle of the headers drops the request without calling
                    // the listeners.
                    if (str == null) {
                        break requests;
                    }
                    if (str.length() == 0) {
                        // リスナを呼び出す。
                        final Enumeration e = listeners.elements();
                        while (e.hasMoreElements()) {
                            final HttpListener listener =
                                (HttpListener) e.nextElement();
                            listener.httpRequestPerformed(event);
                        }
                        // The flush sends each response before the next request line is read.
                        os.flush();
                        break;
                    }
                    event.parsePropertyLine(str);
                }
            }
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            // This runs however the loop ends; errors from close are ignored.
            try {
                sock.close();
            } catch (final IOException e2) {
            }
            sock = null;
        }
    }

    /**
       HTTPコネクションを実行します。（static)
       @param sock  ソケット。
       @param listener  HTTPイベントリスナ。
       @see #addHttpListener( HttpListener )
     */
    public static void runHttpConnection(final Socket sock,
                                         final HttpListener listener) {
        // Each call starts one new thread for the socket, with one listener.
        final HttpConnection conn = new HttpConnection(sock);
        conn.addHttpListener(listener);
        final Thread th = new Thread(conn);
        th.start();
    }

}
