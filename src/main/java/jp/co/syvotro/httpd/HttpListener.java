/*
 * Callback that HttpConnection invokes once for each fully read request.
 */
package jp.co.syvotro.httpd;

public interface HttpListener {

    /**
       HTTPのイベントを受け取ります。
     */
    void httpRequestPerformed(HttpEvent event);
}
