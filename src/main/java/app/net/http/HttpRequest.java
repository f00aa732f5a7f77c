/*
 * Holds a mutable description of one HTTP call, which HttpExecutor reads: URL, method, charset,
 * headers, form params and raw body. getMethod falls back to "GET" and getCharset to "UTF-8" when
 * they are unset. body and params have getters but no setters, so they are set through the
 * protected fields from the same package or a subclass.
 */
package app.net.http;

import java.util.ArrayList;
import java.util.Map;

/**
 * HTTP请求对象
 */
public class HttpRequest {

    protected String url;
    protected String method;
    private String charset;
    protected byte[] body;
    protected ArrayList<Header> headers;
    protected Map<String, String> params;

    /**
     * Each header is added with addRequestProperty, so two headers with the same name are both
     * sent.
     */
    public static class Header {
        public String name;
        public String value;

        public Header(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return this.method == null ? "GET" : this.method;
    }

    public void setHeaders(ArrayList<Header> headers) {
        this.headers = headers;
    }

    public ArrayList<Header> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getCharset() {
        return charset == null ? "UTF-8" : charset;
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
