/*
 * Parses response text into either an org.json object or an array, trying the object form first
 * and falling back to the array form. Null or blank text becomes an empty object. getArray returns
 * an array in both cases, wrapping a single object when needed.
 */
package cn.zalvavik.mashape.unirest.http;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonNode {
    private JSONObject jsonObject;
    private JSONArray jsonArray;
    private boolean array;

    public JsonNode(String json) {
        if (json != null && !"".equals(json.trim())) {
            try {
                // If the text is not an object, the array parse runs next. Text that is neither
                // form ends in a RuntimeException wrapping the array parse error.
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                try {
                    jsonArray = new JSONArray(json);
                    array = true;
                } catch (JSONException e1) {
                    throw new RuntimeException(e1);
                }
            }
        } else {
            // Null or whitespace-only text gives {}, so getObject is non-null in this case.
            jsonObject = new JSONObject();
        }
    }

    /**
     * Returns null when the text was parsed as an array.
     */
    public JSONObject getObject() {
        return jsonObject;
    }

    public JSONArray getArray() {
        JSONArray result = jsonArray;

        if (!array) {
            // Each call builds a new one-element array that holds the same stored object.
            result = new JSONArray();
            result.put(jsonObject);
        }

        return result;
    }

    public boolean isArray() {
        return array;
    }

    @Override
    public String toString() {
        // Prints the parsed form, not the original text, so spacing and key order can differ from
        // the input.
        if (isArray()) {
            if (jsonArray == null) {
                return null;
            } else {
                return jsonArray.toString();
            }
        } else {
            if (jsonObject == null) {
                return null;
            } else {
                return jsonObject.toString();
            }
        }
    }
}
