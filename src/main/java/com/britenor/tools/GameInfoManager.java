/*
 * Holds the game's settings in one static string map. Init sets the local file paths,
 * LoadClientConfigLocal overlays keys from the saved JSON, and the getters fall back to "", false
 * or 0. SetAttributeForSave changes a value and also queues it, and SaveClientConfig merges that
 * queue into the JSON file so the next start reads it.
 */
package com.britenor.tools;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

public class GameInfoManager {
    private static final Map<String, String> attributes = new HashMap<>();
    private static final Map<String, String> attributesForSave = new HashMap<>();

    public static void Init(String rootPath) {
        // attributesForSave is left as it is, so queued values outlive a new Init.
        attributes.clear();
        attributes.put("client_config_local", rootPath + "/clientConfig.json");
        attributes.put("code_local", rootPath + "/Assembly-CSharp.dll");
    }

    //读取config，覆盖已有的属性
    public static void LoadClientConfigLocal(String json) throws JSONException {
        // new JSONObject("") would throw, so empty text keeps the current values.
        if (json.isEmpty()) {
            return;
        }
        JSONObject config = new JSONObject(json);
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Non-string values are kept as text; for example, false becomes "false", which
            // GetAttributeBool reads back.
            attributes.put(key, config.get(key).toString());
        }
    }

    public static ClientConfig LoadClientConfigRemote(String json) throws JSONException {
        ClientConfig clientConfig = new ClientConfig();
        // getLong throws JSONException when dll_version is absent or not a number, for example in
        // "{}".
        clientConfig.dll_version = new JSONObject(json).getLong("dll_version");
        return clientConfig;
    }

    public static String GetAttribute(String key) {
        String value = attributes.get(key);
        return value == null ? "" : value;
    }

    public static boolean GetAttributeBool(String key) {
        return Boolean.parseBoolean(GetAttribute(key));
    }

    public static long GetAttributeLong(String key) {
        String value = GetAttribute(key);
        // An unset key reads as 0, and text that isn't a whole number throws
        // NumberFormatException.
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    public static void SetAttributeForSave(String key, String value) {
        attributes.put(key, value);
        // The queue is never cleared, so each save rewrites every key queued since the class
        // loaded.
        attributesForSave.put(key, value);
    }

    //保存到本地的client config，下次启动时覆盖
    public static void SaveClientConfig() throws IOException, JSONException {
        File file = new File(GetAttribute("client_config_local"));
        JSONObject config = new JSONObject();
        // A missing file has length 0, so the save starts from an empty object instead of failing
        // to read.
        if (file.length() > 0) {
            try (Scanner scanner = new Scanner(file, "UTF-8")) {
                // \A matches only at the start of input, so next() returns the whole file as one
                // token.
                config = new JSONObject(scanner.useDelimiter("\\A").next());
            }
        }
        for (Map.Entry<String, String> entry : attributesForSave.entrySet()) {
            config.put(entry.getKey(), entry.getValue());
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(config.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
