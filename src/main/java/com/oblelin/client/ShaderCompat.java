/*
 * Reports shader state from Iris, reached only through reflection. find runs once, storing the
 * IrisApi instance and its two query methods. call invokes one of them and answers false when Iris
 * was not found or a call throws. packNameHas refreshes a cached, lower-cased pack name at most
 * every 500 ms, and only reads it while a pack is in use.
 */
package com.oblelin.client;

import java.lang.reflect.Method;

/**
 * Finds out whether a shader pack is rendering right now, read through
 * reflection because Iris is an optional dependency.
 */
public final class ShaderCompat {

    /**
     * looked makes find run once; after a failed lookup api stays null and every query answers
     * false.
     */
    private static boolean looked;
    private static Object api;
    private static Method inUse;
    private static Method shadowPass;
    private static long nameReadAt;

    private ShaderCompat() {}

    /** Whether a shader pack is loaded at all. */
    public static boolean shadersOn() {
        return call(inUse);
    }

    /** Whether Iris is rendering its shadow pass right now. */
    public static boolean isShadowPass() {
        return call(shadowPass);
    }

    /**
     * Whether the current shader pack's name, in lower case, contains the
     * given part. The name is read again at most every half second.
     */
    public static boolean packNameHas(String fragment) {
        long now = System.currentTimeMillis();
        // nameReadAt starts at 0, so the first call always reads the name.
        if (now - nameReadAt > 500) {
            nameReadAt = now;
            // Asks Iris for the pack name, under its current and its older package.
            String packName = "";
            if (shadersOn()) {
                for (String className : new String[] {
                        "net.irisshaders.iris.Iris", "net.coderbot.iris.Iris" }) {
                    try {
                        Object name = Class.forName(className)
                                .getMethod("getCurrentPackName")
                                .invoke(null);
                        // Only the name is lower-cased, so a fragment holding capitals never
                        // matches.
                        packName = name == null ? "" : name.toString().toLowerCase();
                        break;
                    } catch (Throwable ignored) {
                        // Try the next package.
                    }
                }
            }
            name = packName;
        }
        return name.contains(fragment);
    }

    /**
     * Declared below its use but set when the class loads, so packNameHas never reads null.
     */
    private static String name = "";

    private static boolean call(Method method) {
        find();
        if (api == null || method == null) return false;
        try {
            return (boolean) method.invoke(api);
        } catch (Exception ignored) {
            // Clearing api after one failed invoke makes every later query return false without
            // trying again.
            api = null;
            return false;
        }
    }

    private static void find() {
        if (looked) return;
        looked = true;
        try {
            Class<?> irisApi = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            api = irisApi.getMethod("getInstance").invoke(null);
            inUse = irisApi.getMethod("isShaderPackInUse");
            shadowPass = irisApi.getMethod("isRenderingShadowPass");
        } catch (Throwable ignored) {
            api = null;
        }
    }
}
