/*
 * Signs a string with HMAC-SHA1, using the UTF-8 bytes of seed.toString() as the key. The 20-byte
 * digest is returned as URL-safe Base64 on one line. If the crypto provider throws, the error is
 * logged and null is returned.
 */
package cn.zalvavik.cystorage.sdk.utils;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import com.qiniu.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenEncrypt {

    private final static Logger logger = LoggerFactory.getLogger(TokenEncrypt.class);
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * 使用 HMAC-SHA1 签名方法对 value 进行签名
     *
     * @param value 待签名的对象
     * @param seed 口令
     */
    public static String create(String value, Object seed) {
        try {
            // Any object can serve as the key through toString. A null seed throws
            // NullPointerException, which is not caught here.
            byte[] keyBytes = seed.toString().getBytes(UTF8);
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(value.getBytes(UTF8));
            // URL_SAFE uses '-' and '_' in place of '+' and '/', and NO_WRAP keeps the token on a
            // single line.
            return Base64.encodeToString(rawHmac, Base64.URL_SAFE | Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            logger.error(e.getMessage(), e);
            return null;
        }
    }
}
