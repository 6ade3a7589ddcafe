package com.ixvenia.rejoapplication.Tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * String checks and digests.
 */
public class StringRegx {

    // MD5 of the UTF-8 bytes as 32 lower-case hex digits; null stays null
    public static String md5(String text) {
        if (text == null) {
            return null;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                builder.append(Character.forDigit((b >> 4) & 0xF, 16));
                builder.append(Character.forDigit(b & 0xF, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True for a char that is half of a surrogate pair, which is how the emoji of the chat
     * keyboard are stored, so that deleting one removes both chars.
     */
    public static boolean isEmojiCharacter(char ch) {
        return Character.isSurrogate(ch);
    }
}
