/*
 * Every lookup goes through identifier, which asks the resources for an id by name and type in the
 * app's own package. A null context or name yields 0, and each getter then maps 0 to its empty
 * result.
 */
package com.ixvirio.resourcecontentprovider;

import android.content.Context;

/**
 * Looks the app's resources up by name, so that code shared between builds names its strings,
 * flags, numbers, layouts, views and styles without a generated R class. A name that is not
 * there gives null, false, 0 or 0.
 */
public class ResourceHelper {

    /** Resource types searched by getId, in this order. */
    private static final String[] ID_TYPES = {
        "id", "layout", "xml", "drawable", "style", "string", "menu", "raw", "mipmap", "array",
        "color", "dimen", "bool", "integer", "anim"
    };

    private static int identifier(Context context, String name, String type) {
        if (context == null || name == null) {
            return 0;
        }
        // getIdentifier returns 0 when no resource of that name and type exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static String getString(Context context, String name) {
        int id = identifier(context, name, "string");
        return id == 0 ? null : context.getResources().getString(id);
    }

    public static boolean getBoolean(Context context, String name) {
        int id = identifier(context, name, "bool");
        return id != 0 && context.getResources().getBoolean(id);
    }

    /** The flag, or the given default when no such resource is there. */
    public static boolean getBoolean(Context context, String name, Boolean defaultValue) {
        int id = identifier(context, name, "bool");
        // defaultValue must not be null when the resource is missing, since it is unboxed.
        return id == 0 ? defaultValue.booleanValue() : context.getResources().getBoolean(id);
    }

    public static int getInteger(Context context, String name) {
        int id = identifier(context, name, "integer");
        return id == 0 ? 0 : context.getResources().getInteger(id);
    }

    /** The id of the resource with this name, of whichever type holds it first. */
    public static int getId(Context context, String name) {
        // The first type in ID_TYPES that has the name wins; a name defined both as a layout and
        // as a string gives the layout id.
        for (String type : ID_TYPES) {
            int id = identifier(context, name, type);
            if (id != 0) {
                return id;
            }
        }
        return 0;
    }

    /**
     * No instances are made; all members are static.
     */
    private ResourceHelper() {
    }

}
