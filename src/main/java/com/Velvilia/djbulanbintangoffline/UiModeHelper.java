/*
 * Reads from resources whether the track grid adapts its column count, and the column width it
 * prefers, in pixels.
 */
package com.Velvilia.djbulanbintangoffline;

import android.content.Context;

/**
 * The track grid's settings, from resources.
 */
final class UiModeHelper {
    private UiModeHelper() {
    }

    static boolean usesAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    static int getPreferredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
