package com.af.v4.system.plugins.json;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the com.af.v4 framework's JsonTools (plugins module): only the member that this service calls.
 */
public final class JsonTools {
    private JsonTools() {
    }

    public static JSONObject readJsonFile(String path) {
        return new JSONObject(new JSONTokener(JsonTools.class.getClassLoader().getResourceAsStream(path)));
    }
}
