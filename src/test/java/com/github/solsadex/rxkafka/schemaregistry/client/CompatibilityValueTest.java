/*
 * Checks that getType, whichever constant it is called on, turns each constant's code back into
 * that constant, and turns the text FULL and null into NONE.
 */
package com.github.solsadex.rxkafka.schemaregistry.client;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CompatibilityValueTest {

    @Test
    public void getTypeMapsEachCodeBackAndAnyOtherToNone() {
        for (CompatibilityValue value : CompatibilityValue.values()) {
            assertEquals(value, CompatibilityValue.NONE.getType(value.getCode()));
        }
        assertEquals(CompatibilityValue.NONE, CompatibilityValue.FULL.getType("FULL"));
        assertEquals(CompatibilityValue.NONE, CompatibilityValue.FULL.getType(null));
    }
}
