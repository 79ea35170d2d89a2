package cn.zalvavik.cystorage.sdk.exception;

/**
 * Checked error of the deprecated builder entry.
 */
public class CyStorgesSdkException extends Exception {

	public CyStorgesSdkException(String message) {
		super(message);
	}
}
