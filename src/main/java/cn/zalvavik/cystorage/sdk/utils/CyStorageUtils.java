/*
 * Builds and checks HMAC tokens for request parameters and download links. Expiry times come from
 * adding seconds to the current clock. Parameters are signed as one key-ordered key=value string,
 * and verification rebuilds that string from everything except token, signs it again and compares.
 * Download links are signed over the URL together with appKey and expires, and the token is
 * appended last.
 */
package cn.zalvavik.cystorage.sdk.utils;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CyStorageUtils {

    /**
     * 获取过期时间点
     *
     * @param duration 在当前时间上增加 duration 秒
     * @return 返回可用的毫秒
     */
    public static long getExpires(int duration) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Returns absolute epoch milliseconds. For example, duration 3600 at now = 1,000,000 ms
        // gives 4,600,000 ms. A negative duration gives a time in the past.
        calendar.add(Calendar.SECOND, duration);
        return calendar.getTimeInMillis();
    }

    /**
     * 获取有序的请求参数串
     *
     * @param parameters 原始参数
     * @return param1=value1&param2=value2...
     */
    public static String getSortParametersValue(Map<String, Object> parameters) {
        // The TreeMap orders keys with MapKeyComparator, so the result does not depend on the
        // caller's map order. A null key throws when compared.
        Map<String, Object> sortMap = new TreeMap<>(new MapKeyComparator());
        sortMap.putAll(parameters);
        StringBuilder url = new StringBuilder();
        int i = 0;
        for (String key : sortMap.keySet()) {
            i++;
            // Nothing is URL-encoded and null values print as "null". For example, {b=2, a=1}
            // becomes a=1&b=2.
            url.append(String.format("%s=%s", key, sortMap.get(key)));
            // The counter leaves out the separator after the last pair. An empty map gives an
            // empty string.
            if (i != sortMap.size()) {
                url.append("&");
            }
        }
        return url.toString();
    }

    /**
     * @param url           原始url
     * @param appKey        应用key
     * @param appSecret     应用密钥
     * @param durationSecs  下载有效时间
     */
    public static String authDownloadUrl(String url, String appKey, String appSecret,
                                         int durationSecs){
        // '?' is appended straight after url, so the url is treated as having no query of its own.
        // The signed text includes the url itself.
        String params = String.format("%s?appKey=%s&expires=%s", url, appKey, CyStorageUtils.getExpires(durationSecs));
        String token = TokenEncrypt.create(params, appSecret);
        // The token is added after signing, so it is not part of its own signed input.
        return String.format("%s&token=%s", params, token);
    }

    /**
     * 验证参数 token 正确性
     * @param parameters    请求中的参数
     * @param appSecret     应用密钥
     */
    public static boolean authParams(Map<String, Object> parameters, String appSecret){
        // If the parameters have no token key, the comparison is made against this empty string.
        String token = "";
        HashMap<String, Object> params = new HashMap<>();
        for (String key : parameters.keySet()) {
            if (key.equals("token")) {
                token = parameters.get("token").toString();
            } else {
                params.put(key, parameters.get(key));
            }
        }
        // Matches only when the sender signed the same sorted key=value string, token excluded,
        // with the same secret.
        String res = TokenEncrypt.create(CyStorageUtils.getSortParametersValue(params), appSecret);
        return res.equals(token);
    }

    private static class MapKeyComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            // Plain case-sensitive String order, so uppercase keys sort before lowercase ones.
            return o1.compareTo(o2);
        }
    }
}
