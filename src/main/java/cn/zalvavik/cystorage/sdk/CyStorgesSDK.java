package cn.zalvavik.cystorage.sdk;

/**
 * SDK主入口程序（deprecated）
 *
 */
@Deprecated
public class CyStorgesSDK {

	/**
	 * 格式化配置
	 * @param option 配置
	 * @return ServerBuilder
	 */
	public static ServerBuilder buildServerOptions(ServerOption option) {
		// The builder keeps this option object itself, so later changes to it are seen.
		return new ServerBuilder(option);
	}
}
