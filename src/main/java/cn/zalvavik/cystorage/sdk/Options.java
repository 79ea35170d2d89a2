/*
 * Keeps one shared map of configuration values keyed by Option, which any thread can read and
 * write; getOption gives null for an option never set.
 */
package cn.zalvavik.cystorage.sdk;

import cn.zalvavik.cystorage.sdk.enums.Option;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide configuration values, keyed by Option.
 */
public class Options {

	/**
	 * ConcurrentHashMap refuses null values, so setOption(option, null) throws
	 * NullPointerException rather than clearing the entry.
	 */
	private static final Map<Option, Object> options = new ConcurrentHashMap<>();

	public static void setOption(Option option, Object value) {
		options.put(option, value);
	}

	public static Object getOption(Option option) {
		return options.get(option);
	}
}
