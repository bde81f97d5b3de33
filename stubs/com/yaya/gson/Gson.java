// Stand-in for the Gson that the voice IM SDK bundles: hands on to Google's Gson.
package com.yaya.gson;

public class Gson {
    private final com.google.gson.Gson gson = new com.google.gson.Gson();

    public String toJson(Object src) {
        return gson.toJson(src);
    }
}
