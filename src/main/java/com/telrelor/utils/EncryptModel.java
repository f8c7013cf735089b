/*
 * Hashes the UTF-8 bytes of a string with the named MessageDigest algorithm and returns lowercase
 * hex, two characters per byte; an unknown algorithm name throws.
 */
package com.telrelor.utils;

import java.security.MessageDigest;

/**
 * 加密：Encrypt(明文, "MD5") 返回32位小写十六进制摘要
 *
 */
public class EncryptModel {

    public String Encrypt(String text, String algorithm) throws Exception {
        byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
