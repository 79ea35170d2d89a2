/*
 * Checks how JsonNode reads text: an object can also be read as a one-element array, an array
 * keeps its text, blank text becomes an empty object, and text that is not JSON throws.
 */
package cn.zalvavik.mashape.unirest.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JsonNodeTest {

    @Test
    public void parsesObjectArrayAndBlankText() {
        JsonNode object = new JsonNode("{\"a\":1}");
        assertFalse(object.isArray());
        assertEquals(1, object.getObject().getInt("a"));
        assertEquals(1, object.getArray().getJSONObject(0).getInt("a"));

        JsonNode array = new JsonNode("[1,2]");
        assertTrue(array.isArray());
        assertEquals(2, array.getArray().length());
        assertEquals("[1,2]", array.toString());

        assertEquals("{}", new JsonNode("  ").toString());
    }

    @Test(expected = RuntimeException.class)
    public void refusesText() {
        new JsonNode("not json");
    }
}
