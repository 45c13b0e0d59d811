package so.plotline.insights.JsonPatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON pointer such as "/flows/0/flowId". "" is the whole document; in a token "~1" stands for
 * "/" and "~0" for "~".
 */
public class JsonPath {
    private final String path;
    private final List<String> tokens = new ArrayList<>();

    public JsonPath(String path) {
        if (!path.isEmpty() && !path.startsWith("/")) {
            throw new IllegalArgumentException("Invalid JSON pointer: " + path);
        }
        this.path = path;
        if (!path.isEmpty()) {
            for (String token : path.substring(1).split("/", -1)) {
                tokens.add(token.replace("~1", "/").replace("~0", "~"));
            }
        }
    }

    public boolean isRoot() {
        return tokens.isEmpty();
    }

    public String getLastToken() {
        return tokens.get(tokens.size() - 1);
    }

    /**
     * The element holding the target, which must exist.
     */
    public JsonElement getParent(JsonElement root) {
        return navigate(root, tokens.size() - 1);
    }

    /**
     * The target itself, which must exist.
     */
    public JsonElement getElement(JsonElement root) {
        return navigate(root, tokens.size());
    }

    private JsonElement navigate(JsonElement element, int depth) {
        for (int i = 0; i < depth; i++) {
            String token = tokens.get(i);
            if (element.isJsonObject() && element.getAsJsonObject().has(token)) {
                element = element.getAsJsonObject().get(token);
            } else if (element.isJsonArray()) {
                element = element.getAsJsonArray().get(getIndex(element.getAsJsonArray(), token, false));
            } else {
                throw new IllegalArgumentException("No element at " + path);
            }
        }
        return element;
    }

    /**
     * The array index a token names. "-" and the array's size (one past the end) are accepted only
     * when allowEnd is set, as when adding.
     */
    public static int getIndex(JsonArray array, String token, boolean allowEnd) {
        int index = token.equals("-") ? array.size() : Integer.parseInt(token);
        if (index < 0 || index > array.size() || (index == array.size() && !allowEnd)) {
            throw new IndexOutOfBoundsException("Invalid index " + token);
        }
        return index;
    }

    @Override
    public String toString() {
        return path;
    }
}
