/*
 * Finds a resource id by name and type within the context's own package. Lookups from other
 * packages are not possible here.
 */
package com.jalderio.h5;

import android.content.Context;

/**
 * Resource ids looked up by name in the app's package (0 when there is none).
 */
public class Util {
    public static int GetStyleByName(String name, Context ctx) {
        return getId(name, "style", ctx);
    }

    public static int GetLayoutIdByName(String name, Context ctx) {
        return getId(name, "layout", ctx);
    }

    public static int GetIdByName(String name, Context ctx) {
        return getId(name, "id", ctx);
    }

    public static int GetRawByName(String name, Context ctx) {
        return getId(name, "raw", ctx);
    }

    public static int GetStringByName(String name, Context ctx) {
        return getId(name, "string", ctx);
    }

    private static int getId(String name, String type, Context ctx) {
        // getIdentifier returns 0 for a name that is not found. Callers that pass 0 on get no
        // resource.
        return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
    }
}
