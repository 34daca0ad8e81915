/*
 * Static checks that scan a byte body, decoded with the platform default charset, for markers of
 * injected content, each paired with a factory for the SecurityException to throw; callers decide
 * whether to throw it.
 */
package com.fenlenix.dynamicengine.security;

public class InjectionDetector {

    public static SecurityException protocolInjectionError() {
        return new SecurityException("Detected de protocol injection");
    }

    public static boolean containsDeProtocol(byte[] body) {
        // A null body counts as containing nothing.
        if (body == null) return false;
        return new String(body).contains("de://");
    }

    public static SecurityException scriptInjectionError() {
        return new SecurityException("Detected script injection");
    }

    public static boolean containsScriptTag(byte[] body) {
        if (body == null) return false;
        String content = new String(body);
        // Lowercasing first makes "<SCRIPT" and "<Script" match as well.
        return content.toLowerCase().contains("<script");
    }

}
