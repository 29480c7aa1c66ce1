/*
 * Maps a style index to a Typeface and caches it, so every view asking for the same index gets the
 * same instance. obtaintTypeface looks in a process-wide SparseArray keyed by the index and only
 * on a miss calls createTypeface, which picks a sans-serif family name for that index. The lock on
 * the class keeps two threads from creating and storing the same entry.
 */
package com.fendaTro.OpenMobile.Ui.roboto;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;

/**
 * Typefaces of the Roboto family by the style index that the Roboto views' "typeface" attribute
 * gives: 0 regular, 1 bold, 2 light, 3 medium, 4 thin, 5 condensed. They are the platform's
 * sans-serif family faces, created once and shared.
 */
public class FontLoader {

    /**
     * Keyed by style index; entries are added and never removed, and an out-of-range index such as
     * 9 still gets its own entry, holding the regular face.
     */
    private static final SparseArray<Typeface> typefaces = new SparseArray<Typeface>();

    public static synchronized Typeface obtaintTypeface(Context context, int typefaceStyle) {
        Typeface typeface = typefaces.get(typefaceStyle);
        if (typeface == null) {
            typeface = createTypeface(typefaceStyle);
            typefaces.put(typefaceStyle, typeface);
        }
        return typeface;
    }

    private static Typeface createTypeface(int typefaceStyle) {
        switch (typefaceStyle) {
            case 1:
                return Typeface.create("sans-serif", Typeface.BOLD);
            case 2:
                return Typeface.create("sans-serif-light", Typeface.NORMAL);
            case 3:
                return Typeface.create("sans-serif-medium", Typeface.NORMAL);
            case 4:
                return Typeface.create("sans-serif-thin", Typeface.NORMAL);
            case 5:
                return Typeface.create("sans-serif-condensed", Typeface.NORMAL);
            // Index 0 and any index not listed above, say -1 or 7, fall here and get the regular
            // face.
            default:
                return Typeface.create("sans-serif", Typeface.NORMAL);
        }
    }
}
