/*
 * Holds one parsed HTTP request: the request line split into command, URI and version, the header
 * lines as name/value pairs, and the stream the reply goes to. HttpConnection fills a new instance
 * for each request, and listeners read it.
 */
package jp.co.syvotro.httpd;

import java.io.OutputStream;
import java.util.Hashtable;

/**
 * HTTPのイベントを表します。
 */
public class HttpEvent {

    /**
       プロパティを保持します。
     */
    private Hashtable properties;

    /**
       コマンド。
     */
    private String command;

    /**
       URI。
     */
    private String uri;

    /**
       バージョン。
     */
    private String version;

    /**
       出力ストリーム。
     */
    private OutputStream out;

    /**
     * 空のHTTPイベントを生成します。
     */
    public HttpEvent() {
        properties = new Hashtable();
    }

    /**
     * コマンドを取得します。
     *
     * @return コマンド
     */
    public String getCommand() {
        return command;
    }

    /**
     * 出力ストリームを取得します。
     *
     * @return 出力ストリーム
     */
    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * URIを取得します。
     *
     * @return URI
     */
    public String getURI() {
        return uri;
    }

    /**
     * ヘッダのコマンドラインを解析します。
     *
     * @param str コマンドライン
     */
    public void parseCommandLine(final String str) {
        // Splits at the first and last space, so "GET /a b HTTP/1.0" gives the URI "/a b". A line
        // with fewer than two spaces leaves all three fields null.
        final int index0 = str.indexOf(" ");
        final int index1 = str.lastIndexOf(" ");
        if ((index0 > 0) && (index1 > index0)) {
            command = str.substring(0, index0);
            uri = str.substring(index0 + 1, index1);
            version = str.substring(index1 + 1);
        }
    }

    /**
     * ヘッダのプロパティ行を解析します。
     *
     * @param str プロパティ行
     */
    public void parsePropertyLine(final String str) {
        // The name is kept as sent and the value is trimmed. A repeated name replaces the earlier
        // value, and a line with no colon after its first character is ignored.
        final int index = str.indexOf(":");
        if (index > 0) {
            final String name = str.substring(0, index);
            final String value = str.substring(index + 1).trim();
            properties.put(name, value);
        }
    }

    /**
     * 出力ストリームを設定します。
     *
     * @param out 出力ストリーム
     */
    public void setOutputStream(final OutputStream out) {
        this.out = out;
    }

}
