/*
 * Reflects the four parameters of a private method and checks what DWDefaultParameters, built from
 * a JSON object, returns for each one. The values are cast to each parameter's declared type: int,
 * List, Map and String. It also checks how a primitive int parameter handles a missing value and
 * an empty string, with the empty-to-null setting off and then on.
 */
package com.drarenor.app.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.app.json.DWJsonConfig;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Casting of JSON parameters to a method's declared types.
 */
class DWDefaultParametersTest {

    /**
     * Never called. It exists only so its parameters can be reflected.
     */
    @SuppressWarnings("unused")
    private static void target(int count, List<Integer> ids, Map<String, Object> options, String text) {
    }

    private static Parameter[] parameters() throws Exception {
        Method method = DWDefaultParametersTest.class.getDeclaredMethod("target", int.class, List.class, Map.class, String.class);
        return method.getParameters();
    }

    @Test
    void castsToDeclaredTypes() throws Exception {
        DWDefaultParameters parameters = new DWDefaultParameters(
                "{\"count\":\"7\",\"ids\":[1,2],\"options\":{\"a\":1},\"text\":{\"k\":\"v\"},\"$id\":\"r-1\"}");
        Parameter[] p = parameters();
        // The JSON has five keys but the count is 4, because "$id" is read as the idempotent id
        // and is not counted as a parameter.
        assertEquals(4, parameters.getCount());
        assertEquals("r-1", parameters.getIdempotentId());
        // The string "7" is cast to the int 7.
        assertEquals(7, parameters.getValue(p[0]));
        assertEquals(Arrays.asList(1, 2), parameters.getValue(p[1]));
        Object options = parameters.getValue(p[2]);
        // For a Map parameter, the value returned is the same object held in the parsed parameter
        // map.
        assertSame(parameters.getPararmeters().get("options"), options);
        // A JSON object passed to a String parameter comes back as its JSON text.
        assertEquals("{\"k\":\"v\"}", parameters.getValue(p[3]));
    }

    @Test
    void nullAndEmptyValuesOfPrimitives() throws Exception {
        Parameter count = parameters()[0];
        // If the key is missing, an int parameter throws.
        assertThrows(Exception.class, () -> new DWDefaultParameters("{}").getValue(count));
        // With the setting off, an empty string for an int gives null, not 0.
        assertNull(new DWDefaultParameters("{\"count\":\"\"}").getValue(count));
        // This is a static setting, and it stays true after this test.
        DWJsonConfig.setDeserializeEmptyStrToNull(true);
        // With the setting on, the same empty string gives 0.
        assertEquals(0, new DWDefaultParameters("{\"count\":\"\"}").getValue(count));
    }
}
