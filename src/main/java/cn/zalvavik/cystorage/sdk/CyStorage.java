/*
 * Keeps the SDK's global settings in the Options store. The static block seeds built-in defaults
 * plus the SDK name and version when the class is first loaded. Each static setter validates its
 * value and then overwrites one entry. apis() returns a new CyStorageAPI on each call.
 */
package cn.zalvavik.cystorage.sdk;

import cn.zalvavik.cystorage.sdk.enums.Option;
import cn.zalvavik.cystorage.sdk.exception.CyStorageException;

public class CyStorage {

	/**
	 * 应用 AppKey
	 */
	private static final String APPKEY = "";
	
	/**
	 * 应用 AppSecret
	 */
	private static final String APPSECRET = "";
	
	/**
	 * 接口地址
	 */
	private static final String HOST = "";
	
	/**
	 * 令牌有效期
	 */
	private static final int DURATION = 3600;
	
	/**
	 * SDK名称
	 */
	private static final String SDK = "cystorage-sdk-java";
	
	private static final String defauleVersion =  "2.3.4";

	static {
		Options.setOption(Option.APPKEY, APPKEY);
		Options.setOption(Option.APPSECRET, APPSECRET);
		Options.setOption(Option.HOST, HOST);
		Options.setOption(Option.DURATION, DURATION);
		Options.setOption(Option.SDK, SDK);
		
		// The version comes from the package manifest's Implementation-Version when the package
		// carries one, and falls back to the constant otherwise.
		if (CyStorage.class.getPackage().getImplementationVersion() != null) {
			Options.setOption(Option.VERSION, CyStorage.class.getPackage().getImplementationVersion());
		} else {
			Options.setOption(Option.VERSION, defauleVersion);
		}
	}

	public static void setAppKey(String appKey) {
		if (appKey == null || appKey.isEmpty()) {
			throw new CyStorageException("empty appKey is not allowed");
		}
		Options.setOption(Option.APPKEY, appKey);
	}

	public static void setAppSecret(String appSecret) {
		if (appSecret == null || appSecret.isEmpty()) {
			throw new CyStorageException("empty appSecret is not allowed");
		}
		Options.setOption(Option.APPSECRET, appSecret);
	}

	public static void setHost(String host) {

		if (host.isEmpty()) {
			throw new CyStorageException("empty host is not allowed");
		}

		if (!host.startsWith("http://") && !host.startsWith("https://")) {
			host = String.format("http://%s", host);
		}
		if (host.endsWith("/")) {
			host = host.substring(0, host.lastIndexOf("/"));
		}

		Options.setOption(Option.HOST, host);
	}

	public static void setDuration(int duration) {

		// Zero passes this check; only negative durations are rejected.
		if (duration < 0) {
			throw new CyStorageException("invalid duration");
		}

		Options.setOption(Option.DURATION, duration);
	}

	public static final CyStorageAPI apis() {
		return new CyStorageAPI();
	}

}
