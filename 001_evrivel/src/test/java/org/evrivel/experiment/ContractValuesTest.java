/*
 * Checks three helpers: canonical key/value encoding, SHA-256 written as lowercase hex, and a
 * check that a double lies in the closed range zero to one.
 */
package org.evrivel.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ContractValuesTest {
    /**
     * Appends alternating keys and values after a fixed prefix; an odd number of arguments throws
     * when keysAndValues[i + 1] is read.
     */
    private static String form(String... keysAndValues) {
        StringBuilder out = new StringBuilder("test-v1|");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            ContractValues.appendCanonical(out, keysAndValues[i], keysAndValues[i + 1]);
        }
        return out.toString();
    }

    @Test
    void canonicalFormKeepsKeysAndValuesApart() {
        // Each pair puts separator-like characters inside a value, so equal output would mean a
        // value could pass itself off as a key boundary.
        assertNotEquals(form("a", "b=c"), form("a=b", "c"));
        assertNotEquals(form("k", "1;", "j", "2"), form("k", "1;1:j=1:2"));
        // An empty value must still add output, or one pair and the same pair repeated would give
        // the same string.
        assertNotEquals(form("k", ""), form("k", "", "k", ""));
    }

    @Test
    void sha256IsLowercaseHexOfUtf8Bytes() {
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855",
                ContractValues.sha256(""));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                ContractValues.sha256("abc"));
    }

    @Test
    void unitRefusesValuesOutsideClosedRange() {
        assertEquals(1.0, ContractValues.unit(1.0, "share"));
        // NaN compares false with every number, so it is listed to make sure the range check
        // rejects it outright, along with infinity and values just outside the range.
        for (double bad : new double[] {-0.01, 1.01, Double.NaN, Double.POSITIVE_INFINITY}) {
            assertThrows(IllegalArgumentException.class, () -> ContractValues.unit(bad, "share"));
        }
    }
}
