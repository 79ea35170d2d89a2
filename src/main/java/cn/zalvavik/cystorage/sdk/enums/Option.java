/*
 * Names configuration keys for the SDK. The constants carry no codes or values of their own.
 */
package cn.zalvavik.cystorage.sdk.enums;

/**
 * Config Option
 */
public enum Option {
    APPKEY,
    APPSECRET,
    HOST,
    DURATION,
    VERSION,
    SDK
}
