package com.meldavo.utils;

import android.content.Context;

/**
 * Sizes of the small logo grids placed on the map: the grid is kept about square, with columns
 * and rows of square cells separated by a spacing.
 */
public class GridViewUtils {

    /**
     * Columns for numItems cells of itemSizePx: the square root of the count, rounded up, and no
     * more than fit across the screen. Example: 5 logos give 3 columns. At least 1.
     */
    public static int getGridViewNumberOfColumns(Context context, int numItems, int itemSizePx) {
        int columns = (int) Math.ceil(Math.sqrt(Math.max(numItems, 1)));
        if (context != null && itemSizePx > 0) {
            int screenColumns = context.getResources().getDisplayMetrics().widthPixels / itemSizePx;
            columns = Math.min(columns, Math.max(screenColumns, 1));
        }
        return Math.max(columns, 1);
    }

    /**
     * Height of a grid of numItems square cells columnWidth wide in numColumns columns, with
     * spacing pixels between rows. Example: 5 items, 3 columns, width 32, spacing 1 give 2 rows,
     * 65 px.
     */
    public static int getGridViewHeight(int numItems, int spacing, int columnWidth, int numColumns) {
        int columns = Math.max(numColumns, 1);
        int rows = (numItems + columns - 1) / columns;
        return rows <= 0 ? 0 : rows * columnWidth + (rows - 1) * spacing;
    }

    /** Width of numColumns cells columnWidth wide with spacing pixels between them. */
    public static int getGridViewWidth(int spacing, int columnWidth, int numColumns) {
        return numColumns <= 0 ? 0 : numColumns * columnWidth + (numColumns - 1) * spacing;
    }
}
