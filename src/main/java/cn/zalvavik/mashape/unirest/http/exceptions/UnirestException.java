/*
 * Checked wrapper that keeps the I/O or argument failure as its cause.
 */
package cn.zalvavik.mashape.unirest.http.exceptions;

public class UnirestException extends Exception {

    public UnirestException(Exception e) {
        super(e);
    }
}
