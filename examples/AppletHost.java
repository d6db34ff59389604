/*
 * Runs HttpDaemon without a browser by calling init, start and destroy in the order an applet host
 * would.
 */
import jp.co.syvotro.httpd.HttpDaemon;

/**
   アプレットホストの役をするサンプルです。
   HttpDaemonをアプレットとして生成し、init()とstart()を呼び、
   File &gt; Exitなどでstart()が戻るとdestroy()を呼んで終わります。
 */
public class AppletHost {

    public static void main(final String[] args) {
        final HttpDaemon applet = new HttpDaemon();
        applet.init();
        applet.start();
        // Reached only after start() returns.
        applet.destroy();
        System.out.println("The applet has stopped.");
    }

}
