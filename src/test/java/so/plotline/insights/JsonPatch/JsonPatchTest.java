/*
 * Checks the JSON Patch reader on Gson trees: getPatchFromString parses a list of operations,
 * apply runs them on a document, and malformed input yields null.
 */
package so.plotline.insights.JsonPatch;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class JsonPatchTest {
    @Test
    public void addReplaceRemoveOnObjectsAndArraysInOrder() {
        JsonElement original = JsonParser.parseString("{\"a\":1,\"b\":{\"c\":2},\"arr\":[1,2,3]}");
        // Operations run in order, each on the previous result. /arr goes [1,2,3] → add at 1 gives
        // [1,9,2,3] → "-" appends 7, giving [1,9,2,3,7] → replace 0 gives [0,9,2,3,7] → remove 2
        // gives [0,9,3,7].
        JsonElement result = JsonPatch.getPatchFromString("[{\"op\":\"add\",\"path\":\"/d\",\"value\":4},"
                + "{\"op\":\"replace\",\"path\":\"/a\",\"value\":\"x\"},{\"op\":\"remove\",\"path\":\"/b/c\"},"
                + "{\"op\":\"add\",\"path\":\"/arr/1\",\"value\":9},{\"op\":\"add\",\"path\":\"/arr/-\",\"value\":7},"
                + "{\"op\":\"replace\",\"path\":\"/arr/0\",\"value\":0},{\"op\":\"remove\",\"path\":\"/arr/2\"}]").apply(original);
        assertEquals(JsonParser.parseString("{\"a\":\"x\",\"b\":{},\"arr\":[0,9,3,7],\"d\":4}"), result);
        // apply returns a new tree and leaves its input unchanged.
        assertEquals(JsonParser.parseString("{\"a\":1,\"b\":{\"c\":2},\"arr\":[1,2,3]}"), original);
    }

    @Test
    public void moveTakesFromOnePlaceAndAddsAtAnother() {
        // The first move takes 1 out of /a/x and appends it to /b; the second moves what is left,
        // [2], to /c, leaving /a empty.
        assertEquals(JsonParser.parseString("{\"a\":{},\"b\":[1],\"c\":[2]}"),
                JsonPatch.getPatchFromString("[{\"op\":\"move\",\"from\":\"/a/x/0\",\"path\":\"/b/-\"},"
                        + "{\"op\":\"move\",\"from\":\"/a/x\",\"path\":\"/c\"}]")
                        .apply(JsonParser.parseString("{\"a\":{\"x\":[1,2]},\"b\":[]}")));
    }

    @Test
    public void badPatchGivesNull() {
        // Null for text that is not a patch, for a move without from, and for a path missing its
        // leading slash.
        assertNull(JsonPatch.getPatchFromString("not a patch"));
        assertNull(JsonPatch.getPatchFromString("[{\"op\":\"move\",\"path\":\"/a\"}]"));
        assertNull(JsonPatch.getPatchFromString("[{\"op\":\"add\",\"path\":\"a\",\"value\":1}]"));
    }
}
