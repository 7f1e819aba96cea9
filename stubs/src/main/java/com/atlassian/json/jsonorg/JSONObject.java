// Stand-in for Atlassian's JSONObject: hands on to org.json's JSONObject.
package com.atlassian.json.jsonorg;

public class JSONObject {

    private final org.json.JSONObject json;

    public JSONObject(String source) {
        this.json = new org.json.JSONObject(source);
    }

    public Object get(String key) {
        return json.get(key);
    }
}
