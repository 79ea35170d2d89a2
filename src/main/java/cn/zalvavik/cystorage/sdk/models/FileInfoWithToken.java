/*
 * Adds a token string to FileInfo; FilesApiTest expects it to equal TokenEncrypt.create over the
 * contextId and the app secret.
 */
package cn.zalvavik.cystorage.sdk.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * File Info With Token
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileInfoWithToken extends FileInfo {

    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
