// Stand-in for the analytics client's identify builder (com.a.a.h, as the game calls it).
package com.a.a;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects user-property operations, applied in order by a_2.a(h):
 * b(name, value) sets, a(name, String/Object) sets once, a(name, int/float) adds, a(name) unsets.
 */
public class h {
    static final String SET = "$set";
    static final String SET_ONCE = "$setOnce";
    static final String ADD = "$add";
    static final String UNSET = "$unset";

    private final List<Object[]> mOperations = new ArrayList<Object[]>();

    public h b(String property, String value) {
        return add(SET, property, value);
    }

    public h b(String property, int value) {
        return add(SET, property, value);
    }

    public h b(String property, float value) {
        return add(SET, property, value);
    }

    public h a(String property, String value) {
        return add(SET_ONCE, property, value);
    }

    public h a(String property, Object value) {
        return add(SET_ONCE, property, value);
    }

    public h a(String property, int value) {
        return add(ADD, property, value);
    }

    public h a(String property, float value) {
        return add(ADD, property, value);
    }

    public h a(String property) {
        return add(UNSET, property, null);
    }

    private h add(String operation, String property, Object value) {
        if (property != null)
            mOperations.add(new Object[] { operation, property, value });
        return this;
    }

    /** Applies the operations, in the order given, to a user's properties. */
    void applyTo(JSONObject properties) throws JSONException {
        for (Object[] op : mOperations) {
            String name = (String) op[1];
            Object value = op[2];
            if (op[0] == SET) {
                properties.put(name, value);
            } else if (op[0] == SET_ONCE) {
                if (!properties.has(name))
                    properties.put(name, value);
            } else if (op[0] == ADD) {
                Object old = properties.opt(name);
                double base = (old instanceof Number) ? ((Number) old).doubleValue() : 0;
                if (value instanceof Integer && (old == null || old instanceof Integer))
                    properties.put(name, (int) base + (Integer) value);
                else
                    properties.put(name, base + ((Number) value).doubleValue());
            } else {
                properties.remove(name);
            }
        }
    }
}
