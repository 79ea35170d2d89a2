/*
 * Lists the seven HTTP request methods as plain constants with no extra data.
 */
package cn.zalvavik.mashape.unirest.http;

public enum HttpMethod {
    GET, POST, PUT, DELETE, PATCH, HEAD, OPTIONS;
}
