/*
 * Makes random hex salts and salted hashes of user credentials.
 */
package com.lanleria.trawler.authentication;

import org.apache.commons.codec.binary.Hex;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class PasswordHasher {
    /**
     * Twenty-four random bytes, hex-encoded, give a 48-character lowercase string.
     */
    public static String generateSalt() {
        SecureRandom random = new SecureRandom();
        byte[] salt = new byte[24];
        random.nextBytes(salt);
        return new String(Hex.encodeHex(salt));
    }

    /**
     * Hashes salt + userName + password as UTF-8 bytes: MD5 first, then SHA-256 of that 16-byte
     * digest, hex-encoded to 64 characters. Returns null if MD5 is unavailable; a failed encoding
     * would leave the input empty.
     */
    public static String hashCredentials(String userName, String userPassword, String salt) {
        String saltedCredentials = salt.concat(userName.concat(userPassword));
        byte[] myPasswordBytes = new byte[0];
        try {
            myPasswordBytes = saltedCredentials.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            return new String(Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.sha256(MessageDigest.getInstance("MD5").digest(myPasswordBytes))));
        } catch (NoSuchAlgorithmException e2) {
            e2.printStackTrace();
            return null;
        }
    }
}
