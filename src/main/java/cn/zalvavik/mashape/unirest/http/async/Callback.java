/*
 * Receives the outcome of an asynchronous request: completed with the response, failed with a
 * UnirestException, or cancelled.
 */
package cn.zalvavik.mashape.unirest.http.async;

import cn.zalvavik.mashape.unirest.http.HttpResponse;
import cn.zalvavik.mashape.unirest.http.exceptions.UnirestException;

public interface Callback<T> {

	void completed(HttpResponse<T> response);

	void failed(UnirestException e);

	void cancelled();
}
