/*
 * Hashes a string's UTF-8 bytes with MD5 and renders the 16-byte digest as 32 lowercase hex
 * characters, two per byte, high nibble first. If the digest or the encoding cannot be obtained,
 * the stack trace is printed and a fixed string is returned instead.
 */
package com.eltenix.core.utils.hash;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {

    public static String hashMd5(String input) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();
            return toHexString(messageDigest);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Reached only after one of the exceptions above.
        return "cfcd208495d565ef66e7dff9f98764da";
    }

    /**
     * Example: byte 0xA3 gives high nibble 10, written as 'a', then low nibble 3, written as '3',
     * so "a3".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // The mask keeps only four bits, because >>> on a negative byte first widens it to a
            // sign-extended int.
            int halfByte = (bytes[i] >>> 4) & 0x0F;
            int twoHalves = 0;
            do {
                if ((0 <= halfByte) && (halfByte <= 9))
                    hexString.append((char) ('0' + halfByte));
                else
                    hexString.append((char) ('a' + (halfByte - 10)));
                halfByte = bytes[i] & 0x0F;
            } while (twoHalves++ < 1);
        }
        return hexString.toString();
    }
}
