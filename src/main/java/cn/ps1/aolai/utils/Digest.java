package cn.ps1.aolai.utils;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * URL and URI encoding, random keys, AES encryption keyed by a string, and the base-62 text of
 * ID-card and mobile numbers.
 */
public class Digest {
    private static Logger LOG = LoggerFactory.getLogger(Digest.class);
    private static final String BASE62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    private static final BigInteger RADIX = BigInteger.valueOf(62);
    private static final BigInteger ELEVEN = BigInteger.valueOf(11);
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String urlEncode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (Exception e) {
            LOG.error("-> urlEncode...");
        }
        return null;
    }

    /**
     * Encodes as JavaScript's encodeURIComponent: a space is %20, and !'()~ stay as they are.
     */
    public static String encodeURIComponent(String str) {
        // URLEncoder writes a space as '+' and escapes !'()~. A literal '+' comes out as %2B, so
        // the first replace touches only spaces.
        return urlEncode(str).replace("+", "%20").replace("%21", "!").replace("%27", "'")
                .replace("%28", "(").replace("%29", ")").replace("%7E", "~");
    }

    /**
     * Decodes as JavaScript's decodeURIComponent: a '+' stays a '+'.
     */
    public static String decodeURIComponent(String str) {
        try {
            // URLDecoder turns '+' into a space; escaping it first keeps it a plus.
            return URLDecoder.decode(str.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            LOG.error("-> decodeURIComponent...");
        }
        return null;
    }

    private static String random(int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // nextInt(62) picks each of the 62 characters with equal chance.
            sb.append(BASE62.charAt(RANDOM.nextInt(62)));
        }
        return sb.toString();
    }

    public static String randKey() {
        return random(16);
    }

    public static String uuid8() {
        return random(8);
    }

    /**
     * AES-GCM with a key from the SHA-256 of the key string; a random IV leads the cipher text.
     */
    private static Cipher cipher(int mode, String key, byte[] iv) throws Exception {
        // The same key string always gives the same key. Only the first 16 of the 32 hash bytes
        // are used, making it AES-128.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(Const.CHARSET));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the tag length in bits; the tag adds 16 bytes to every cipher text.
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    public static String encrypt(String text, String key) {
        try {
            // A fresh 12-byte IV for each call; GCM must never reuse an IV under one key.
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            byte[] data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes(Const.CHARSET));
            // Layout is IV, then cipher text, then tag. A 5-byte text gives 12 + 5 + 16 = 33
            // bytes, which is 44 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(12 + data.length).put(iv).put(data).array());
        } catch (Exception e) {
            LOG.error("-> encrypt...");
        }
        return null;
    }

    /**
     * A wrong key or a text that is no cipher text gives null.
     */
    public static String decrypt(String text, String key) {
        try {
            byte[] data = Base64.getDecoder().decode(text);
            // The IV is read back from the first 12 bytes. A wrong key fails the tag check in
            // doFinal, and a text shorter than 12 bytes throws; both give null.
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(data, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), Const.CHARSET);
        } catch (Exception e) {
            LOG.error("-> decrypt...");
        }
        return null;
    }

    /**
     * Type 1: an ID-card number, 17 digits then a digit or X; type 0: a string of digits. A
     * leading 1 keeps the leading zeros.
     */
    public static String enBase62(String str, int type) {
        BigInteger num;
        if (type == 1) {
            // The string must have at least 18 characters; a shorter one throws here.
            char last = Character.toUpperCase(str.charAt(17));
            // num = ("1" + 17 digits) × 11 + check, with check from 0 to 10. For
            // "000000000000000001" this is 10^17 × 11 + 1.
            num = new BigInteger("1" + str.substring(0, 17)).multiply(ELEVEN)
                    .add(BigInteger.valueOf(last == 'X' ? 10 : last - '0'));
        } else {
            // The leading 1 keeps leading zeros: "007" becomes 1007.
            num = new BigInteger("1" + str);
        }
        StringBuilder sb = new StringBuilder();
        // num is at least 1, so there is always at least one character.
        for (; num.signum() > 0; num = num.divide(RADIX)) {
            // Most significant digit first: 1007 = 16 × 62 + 15, which gives "GF".
            sb.insert(0, BASE62.charAt(num.mod(RADIX).intValue()));
        }
        return sb.toString();
    }

    /**
     * Gives null for a text that is no base-62 text of its type.
     */
    public static String deBase62(String str, int type) {
        if (str == null || str.isEmpty()) return null;
        BigInteger num = BigInteger.ZERO;
        for (char c : str.toCharArray()) {
            // Matching is case-sensitive; any character outside the alphabet gives null.
            int idx = BASE62.indexOf(c);
            if (idx < 0) return null;
            num = num.multiply(RADIX).add(BigInteger.valueOf(idx));
        }
        String check = "";
        if (type == 1) {
            // Undoes the × 11 of enBase62: the quotient holds the "1" and 17 digits, and the
            // remainder is the check, where 10 means X.
            BigInteger[] qr = num.divideAndRemainder(ELEVEN);
            num = qr[0];
            check = qr[1].intValue() == 10 ? "X" : qr[1].toString();
        }
        String digits = num.toString();
        // Only numbers enBase62 could produce pass: a leading 1, and for type 1 exactly 18 digits.
        if (!digits.startsWith("1") || (type == 1 && digits.length() != 18)) return null;
        return digits.substring(1) + check;
    }
}
