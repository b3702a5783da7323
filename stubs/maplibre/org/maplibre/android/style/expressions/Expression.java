// Stand-in for the MapLibre Android SDK (native, cannot load on the JVM) so the app runs under Robolectric:
// an expression held as nested arrays (JSON arrays become Object[], other JSON values stay as they are).
package org.maplibre.android.style.expressions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Expression {
    private final Object[] array;

    private Expression(Object[] array) { this.array = array; }

    public static Expression raw(String rawExpression) {
        try {
            return new Expression(toArray(new JSONArray(rawExpression)));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid expression: " + rawExpression, e);
        }
    }

    private static Object[] toArray(JSONArray a) throws JSONException {
        Object[] out = new Object[a.length()];
        for (int i = 0; i < out.length; i++) {
            Object v = a.get(i);
            out[i] = v instanceof JSONArray ? toArray((JSONArray) v) : v == JSONObject.NULL ? null : v;
        }
        return out;
    }

    public Object[] toArray() { return array.clone(); }

    @Override
    public String toString() { return String.valueOf(JSONObject.wrap(array)); }
}
