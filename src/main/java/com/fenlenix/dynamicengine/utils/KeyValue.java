/*
 * Mutable holder for a string key and value, both starting as empty strings rather than null.
 */
package com.fenlenix.dynamicengine.utils;

/**
 * Defines a key value pair
 */
public class KeyValue {

    private String key;
    private String value;

    public KeyValue(){
        key = "";
        value = "";
    }

    public String getKey(){
        return key;
    }

    public void setKey(String aKey){
        key = aKey;
    }

    public String getValue(){
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
