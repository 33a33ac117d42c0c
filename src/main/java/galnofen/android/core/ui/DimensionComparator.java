/*
 * Holds the list it was given, not a copy, and scans it on every call, so later changes to that
 * list affect the next pick.
 */
package galnofen.android.core.ui;

import java.util.ArrayList;

/**
 * Picks, out of the offered sizes, the largest one that fits inside a requested size.
 */
public class DimensionComparator {
    private final ArrayList<Dimension> dimensions;

    public DimensionComparator(ArrayList<Dimension> dimensions) {
        this.dimensions = dimensions;
    }

    /**
     * @return the fitting size with the largest area, or null when none fits in width x height
     */
    public Dimension getBestFitDimension(int width, int height) {
        Dimension best = null;
        for (Dimension d : dimensions) {
            // Ties keep the earlier entry because the comparison is strict. For 400x300 out of
            // 320x50, 300x250 and 728x90, the 728x90 size is too wide, and 300x250 wins with area
            // 75000 over 16000.
            if (d.getWidth() <= width && d.getHeight() <= height
                    && (best == null || d.getWidth() * d.getHeight() > best.getWidth() * best.getHeight())) {
                best = d;
            }
        }
        return best;
    }
}
