/*
 * Checks hashMd5 against two fixed digests; the second input's non-ASCII letter makes the result
 * depend on the string's byte encoding.
 */
package com.eltenix.core.utils.hash;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class Md5HasherTest {

    @Test
    public void hashIsThe32LowercaseHexDigitsOfTheUtf8Bytes() {
        assertEquals("5d41402abc4b2a76b9719d911017c592", Md5Hasher.hashMd5("hello"));
        assertEquals("bb488ba0f44a6ef2a29152fa3b0bf9ef", Md5Hasher.hashMd5("Détour"));
    }
}
