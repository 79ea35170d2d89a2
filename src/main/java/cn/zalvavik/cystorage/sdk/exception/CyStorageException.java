package cn.zalvavik.cystorage.sdk.exception;

/**
 * Unchecked error for invalid arguments and configuration.
 */
public class CyStorageException extends RuntimeException {

	public CyStorageException(String message) {
		super(message);
	}
}
