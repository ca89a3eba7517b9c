/*
 * Builds JSON text through JSON's streaming calls (start and end of objects and arrays,
 * properties, values) and checks the string that toString returns. The calls must be balanced, and
 * the minified and rfc4627Format fields are set before the first call.
 */
package com.prirezo.keyscript;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JSONTest
{
    private static JSON nested(boolean minified)
    {
        JSON json = new JSON();
        // The same call sequence is built twice, once for each value of this flag, so the two
        // expected strings differ only in layout.
        json.minified = minified;
        json.startObject();
        json.property("name", "a");
        json.property("empty", "");
        json.startArray("list");
        json.value("x");
        json.value(2L);
        json.startObject();
        json.property("ok", true);
        json.endObject();
        json.endArray();
        json.startObject("inner");
        json.propertyNull("none");
        json.endObject();
        json.endObject();
        return json;
    }

    @Test
    public void buildsNestedObjectsAndArraysMinifiedAndPretty()
    {
        assertEquals("{\"name\":\"a\",\"list\":[\"x\",2,{\"ok\":true}],\"inner\":{\"none\":null}}",
                nested(true).toString());
        // The pretty layout puts each object member on its own line, indented one space per depth,
        // keeps arrays inline, and ends with a newline.
        assertEquals("{\n \"name\":\"a\",\n \"list\":[\"x\",2,{\n  \"ok\":true\n }],\n"
                + " \"inner\":{\n  \"none\":null\n }\n}\n",
                nested(false).toString());
    }

    @Test
    public void escapesLiteralsInBothFormats()
    {
        JSON json = new JSON();
        json.startArray();
        json.value("q\"b\\n\nt\tr\rf\f\u00e9'");
        json.endArray();
        assertEquals("[\"q\\\"b\\\\n\\nt\\tr\\rf\\f\\u00e9'\"]", json.toString());

        json = new JSON();
        // With this flag off, keys are unquoted and strings are single-quoted, so ' and \ are
        // escaped but " is not.
        json.rfc4627Format = false;
        json.startObject();
        json.property("key", "q\"'\\");
        json.endObject();
        assertEquals("{key:'q\"\\'\\\\'}", json.toString());
    }
}
