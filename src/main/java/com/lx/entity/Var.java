/*
 * Loose string-keyed map. getStr stringifies a value and gives null when the key is absent.
 */
package com.lx.entity;

import java.util.HashMap;

public class Var extends HashMap<String, Object> {

    public String getStr(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }
}
