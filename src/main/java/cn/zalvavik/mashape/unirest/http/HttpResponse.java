/*
 * Immutable pair of the HTTP status code and the body, already converted to type T by HttpRequest.
 */
package cn.zalvavik.mashape.unirest.http;

public class HttpResponse<T> {
    private final int status;
    private final T body;

    public HttpResponse(int status, T body) {
        this.status = status;
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public T getBody() {
        return body;
    }
}
