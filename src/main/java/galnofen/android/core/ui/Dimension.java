/*
 * Immutable width and height pair whose toString gives back the same "WxH" form that the text
 * constructor reads.
 */
package galnofen.android.core.ui;

/**
 * A width and height, built from two ints or from "WxH" text such as "320x50".
 */
public class Dimension {
    private final int width;
    private final int height;

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Dimension(String size) {
        // Case and spaces around the numbers are ignored, so " 320 X 50 " gives 320 and 50; text
        // without an x, or with parts that are not numbers, throws.
        String[] parts = size.trim().toLowerCase().split("x");
        this.width = Integer.parseInt(parts[0].trim());
        this.height = Integer.parseInt(parts[1].trim());
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
