/*
 * Holds the outcome of a JavaScript evaluation as a JSONObject and reads its "result" key as typed
 * values. A result is stored either from full JSON text through setResult or from a bare value
 * that setResultValue wraps under "result". Subclasses implement onResult to consume it. A parse
 * failure leaves the result null, and each typed getter returns null, or false for booleans,
 * instead of throwing.
 */
package com.torsania.khenshin.automaton;

import com.torsania.khenshin.LogWrapper;
import com.google.gson.Gson;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JavaScriptResult {

    private static final String TAG = JavaScriptResult.class.getSimpleName();

    /**
     * Null until a result is set, and again after a parse failure.
     */
    private JSONObject result;
    private String ownerName;

    public JavaScriptResult(String ownerName) {
        this.ownerName = ownerName;
    }

    protected String getOwnerName() {
        return ownerName;
    }

    public abstract void onResult();

    /**
     * One static Gson instance is shared by every result, used only to turn JSON objects into
     * Maps.
     */
    private static Gson gson = new Gson();

    /**
     * Expects the whole text to be a JSON object; anything else logs a warning and clears the
     * result.
     */
    void setResult(String jsonResult) {
        try {
            result = new JSONObject(jsonResult);
        } catch (JSONException ex) {
            LogWrapper.w(TAG, "JSON evaluation failed: " + jsonResult, ex);
            result = null;
        }
    }

    void setResultValue(String stringResult) {
        JSONObject resultObject = new JSONObject();
        try {
            resultObject.put("result", getValueObjectFromString(stringResult));
            result = resultObject;
        } catch (JSONException ex) {
            LogWrapper.w(TAG, "JSON evaluation failed: " + stringResult, ex);
            result = null;
        }
    }

    /**
     * Tries a JSON array, then a JSON object, then falls back to text with one pair of surrounding
     * quotes stripped: "\"abc\"" becomes abc. Numbers and true or false stay text, which the
     * org.json getters such as getInt and getBoolean accept.
     */
    private Object getValueObjectFromString(String value) {
        try {
            return new JSONArray(value);
        } catch (JSONException ex1) {
            try {
                return new JSONObject(value);
            } catch (JSONException ex2) {
                if (value.startsWith("\"") && value.endsWith("\""))
                    return value.substring(1, value.length() - 1);
                else
                    return value;
            }
        }
    }

    public JSONObject getResult() {
        return result;
    }

    /**
     * Works only when "result" is a JSON object; an array or text throws and yields null. Gson's
     * untyped Map turns JSON numbers into Double.
     */
    public Map getMapResult() {
        if (result != null && result.has("result"))
            try {
                return gson.fromJson(result.getJSONObject("result").toString(), Map.class);
            } catch (Exception ex) {
                LogWrapper.w(TAG, "JSON evaluation failed: " + result, ex);
                return null;
            }
        else
            return null;
    }

    public String getStringResult() {
        if (result != null && result.has("result"))
            try {
                return result.getString("result");
            } catch (JSONException ex) {
                LogWrapper.w(TAG, "JSON evaluation failed: " + result, ex);
                return null;
            }
        else
            return null;
    }

    public Integer getIntegerResult() {
        if (result != null && result.has("result"))
            try {
                return result.getInt("result");
            } catch (JSONException ex) {
                LogWrapper.w(TAG, "JSON evaluation failed: " + result, ex);
                return null;
            }
        else
            return null;
    }

    public Long getLongResult() {
        if (result != null && result.has("result"))
            try {
                return result.getLong("result");
            } catch (JSONException ex) {
                LogWrapper.w(TAG, "JSON evaluation failed: " + result, ex);
                return null;
            }
        else
            return null;
    }

    public Double getDoubleResult() {
        if (result != null && result.has("result"))
            try {
                return result.getDouble("result");
            } catch (JSONException ex) {
                LogWrapper.w(TAG, "JSON evaluation failed: " + result, ex);
                return null;
            }
        else
            return null;
    }

    public Boolean getBooleanResult() {
        try {
            // These checks compare against string values, such as the "undefined" text that
            // setResultValue stores for a bare undefined; any other non-boolean value fails in
            // getBoolean and also yields false.
            if (result == null || !result.has("result") || "undefined".equals(result.get("result")) || "null".equals(result.get("result")) || "{}".equals(result.get("result")))
                return false;
            else {
                LogWrapper.d(TAG, "Boolean Result: " + result + " result.get('result') :" + result.get("result"));
                return result.getBoolean("result");
            }
        } catch (JSONException ex) {
            LogWrapper.w(TAG, "JSON evaluation failed: " + result, ex);
            return false;
        }
    }

    public String[] getStringArrayResult() {
        if (result != null && result.has("result")) {
            JSONArray jsonArray;
            try {
                jsonArray = result.getJSONArray("result");
            } catch (JSONException ex) {
                LogWrapper.w(TAG, "JSON Array evaluation failed: " + result, ex);
                return null;
            }

            // If any element cannot be read as a string, the whole result is discarded and null is
            // returned.
            String[] stringArray = new String[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++)
                try {
                    stringArray[i] = jsonArray.getString(i);
                } catch (JSONException ex) {
                    LogWrapper.w(TAG, "JSON Array evaluation failed: " + result, ex);
                    return null;
                }

            return stringArray;
        } else
            return null;
    }

    public Map[] getMapArrayResult() {
        if (result != null && result.has("result")) {
            JSONArray jsonArray;
            try {
                jsonArray = result.getJSONArray("result");
            } catch (JSONException ex) {
                LogWrapper.w(TAG, "JSON Array evaluation failed: " + result, ex);
                return null;
            }

            Map[] results = new Map[jsonArray.length()];

            // Every element must be a JSON object; one that is not makes the whole call return
            // null.
            for (int i = 0; i < jsonArray.length(); i++)
                try {
                    results[i] = gson.fromJson(jsonArray.getJSONObject(i).toString(), Map.class);
                } catch (JSONException ex) {
                    LogWrapper.w(TAG, "JSON Map evaluation failed: " + result, ex);
                    return null;
                }

            return results;
        } else
            return null;
    }
}
