/*
 * Checks that StringRegx.md5 gives lower-case hex and returns null for null, and that
 * isEmojiCharacter accepts each half of a surrogate pair but rejects a CJK character and an ASCII
 * letter.
 */
package com.ixvenia.rejoapplication.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** StringRegx: the md5 the server compares passwords by, and the emoji check of chat deletion. */
public class StringRegxTest {

    @Test
    public void md5IsLowerCaseHexOfUtf8WithLeadingZeros() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", StringRegx.md5(""));
        // The expected digest begins with eight zero digits, so a hex formatter that drops leading
        // zeros would return a shorter string and fail here.
        assertEquals("0000000018e6137ac2caab16074784a6", StringRegx.md5("jk8ssl"));
        // The input is non-ASCII, so the expected value also depends on which byte encoding is
        // hashed.
        assertEquals("a8105204604a0b11e916f3879aae3b0b", StringRegx.md5("密码"));
        assertNull(StringRegx.md5(null));
    }

    @Test
    public void emojiCharsAreBothHalvesOfASurrogatePair() {
        String emoji = "\uD83D\uDE00";
        assertTrue(StringRegx.isEmojiCharacter(emoji.charAt(0)));
        assertTrue(StringRegx.isEmojiCharacter(emoji.charAt(1)));
        assertFalse(StringRegx.isEmojiCharacter('密'));
        assertFalse(StringRegx.isEmojiCharacter('a'));
    }
}
