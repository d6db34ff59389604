/*
 * Builds the text of an HTTP 200 response header from a content type (text/plain unless set) and a
 * content length (0 unless set).
 */
package jp.co.syvotro.httpd;

/**
   HTTPの応答ヘッダを組み立てるクラスです。
 */
public class HttpHeader {

    /**
       Content-Type。
     */
    private String contentType = "text/plain";

    /**
       Content-Length。
     */
    private int contentLength;

    /**
       Content-Lengthを設定します。
       @param length  本体のバイト数。
     */
    public void setContentLength(final int length) {
        contentLength = length;
    }

    /**
       Content-Typeを設定します。
       @param type  MIMEタイプ。
     */
    public void setContentType(final String type) {
        contentType = type;
    }

    /**
       空行までのヘッダ文字列を取得します。
       @return ヘッダ文字列。
     */
    public String getHeaderString() {
        // The status is always 200, and the closing blank CRLF line ends the header, so body bytes
        // can follow directly.
        return "HTTP/1.1 200 OK\r\n"
            + "Content-Type: " + contentType + "\r\n"
            + "Content-Length: " + contentLength + "\r\n"
            + "\r\n";
    }

}
