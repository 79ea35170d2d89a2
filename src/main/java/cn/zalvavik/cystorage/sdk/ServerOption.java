package cn.zalvavik.cystorage.sdk;

@Deprecated
/**
 * 请求参数项（deprecated）
 *
 */
public class ServerOption {

	private String appKey;
	private String appSecret;
	private String serviceUrl;
	/**
	 * Defaults to 3600 seconds. Unlike CyStorage.setDuration, this class does not reject negative
	 * values.
	 */
	private int duration = 3600;

	/**
	 * 获取应用密钥
	 * 
	 * @return appKey
	 */
	public String getAppKey() {
		return appKey;
	}

	/**
	 * 设置应用密钥
	 * 
	 * @param appKey
	 *            appKey
	 */
	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	/**
	 * 获取应用验证码
	 * 
	 * @return appSecret
	 */
	public String getAppSecret() {
		return appSecret;
	}

	/**
	 * 设置应用验证码
	 * 
	 * @param appSecret
	 *            appSecret
	 */
	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

	/**
	 * 获取接口地址
	 * 
	 * @return serviceUrl
	 */
	public String getServiceUrl() {
		return serviceUrl;
	}

	/**
	 * 设置接口地址<br/>
	 * 以http(s)开头，末尾不要带/
	 * 
	 * @param serviceUrl
	 *            serviceUrl
	 */
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
		if (!this.serviceUrl.startsWith("http://") && !this.serviceUrl.startsWith("https://")) {
			this.serviceUrl = String.format("http://%s", this.serviceUrl);
		}
		if (this.serviceUrl.endsWith("/")) {
			this.serviceUrl = this.serviceUrl.substring(0, this.serviceUrl.lastIndexOf("/"));
		}
	}

	/**
	 * 获取令牌有效期
	 * 
	 * @return duration
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * 设置令牌有效期
	 * 
	 * @param duration
	 *            默认值3600
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

}
