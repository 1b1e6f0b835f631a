/*
 * Wraps a Graphics2D created on a BufferedImage and clipped at first to the whole image, and
 * forwards MIDP drawing calls to it. translate moves both the Java2D origin and the tracked
 * translateX and translateY, so clip queries and drawing all work in translated coordinates.
 * drawImage goes through drawRegion, and drawRegion and copyArea share anchorOffset to turn an
 * anchor point into a top-left corner.
 */
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * MIDP drawing on a java.awt image through Java2D. Clip and coordinates are relative to the
 * current translation, as in MIDP.
 */
public class Graphics {
    /**
     * Anchor bits tested by anchorOffset; any other bit leaves the given point as the top-left
     * corner.
     */
    public static final int HCENTER = 1;
    public static final int VCENTER = 2;
    public static final int RIGHT = 8;
    public static final int BOTTOM = 32;

    private final Graphics2D g;
    private int translateX;
    private int translateY;

    public Graphics(BufferedImage image) {
        g = image.createGraphics();
        g.setClip(0, 0, image.getWidth(), image.getHeight());
    }

    public void translate(int x, int y) {
        g.translate(x, y);
        translateX += x;
        translateY += y;
    }

    public int getTranslateX() {
        return translateX;
    }

    public int getTranslateY() {
        return translateY;
    }

    public int getClipX() {
        // getClipBounds is in translated space, so after translate(10, 0) a full-image clip
        // reports x as -10.
        return g.getClipBounds().x;
    }

    public int getClipY() {
        return g.getClipBounds().y;
    }

    public int getClipWidth() {
        // An empty intersection from clipRect can give a negative size, which is reported as 0.
        return Math.max(g.getClipBounds().width, 0);
    }

    public int getClipHeight() {
        return Math.max(g.getClipBounds().height, 0);
    }

    public void setClip(int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    public void clipRect(int x, int y, int width, int height) {
        g.clipRect(x, y, width, height);
    }

    public void setColor(int rgb) {
        // new Color(int) ignores the top byte, so only 0xRRGGBB is used and the colour is opaque.
        g.setColor(new Color(rgb));
    }

    public void fillRect(int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), 0, x, y, anchor);
    }

    /**
     * Transforms 0..3 as in MIDP: 0 none, 1 MIRROR_ROT180 (flipped vertically), 2 MIRROR (flipped
     * horizontally), 3 ROT180.
     */
    public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform,
            int xDest, int yDest, int anchor) {
        // e.g. for width 40, HCENTER moves xDest from 100 to 80 and RIGHT moves it to 60.
        xDest -= anchorOffset(width, anchor, HCENTER, RIGHT);
        yDest -= anchorOffset(height, anchor, VCENTER, BOTTOM);
        int x1 = xDest, x2 = xDest + width, y1 = yDest, y2 = yDest + height;
        // Swapping the destination corners makes drawImage mirror: with x1 > x2 the source is
        // drawn right to left. Bit 2 flips horizontally and bit 1 vertically, so 3 does both,
        // which is a half turn.
        if ((transform & 2) != 0) {
            x1 = x2;
            x2 = xDest;
        }
        if ((transform & 1) != 0) {
            y1 = y2;
            y2 = yDest;
        }
        // The source rectangle always runs forward from (xSrc, ySrc); only the destination corners
        // change.
        g.drawImage(src.image, x1, y1, x2, y2, xSrc, ySrc, xSrc + width, ySrc + height, null);
    }

    /** MIDP's copyArea: the region moves to (xDest, yDest), placed by anchor. */
    public void copyArea(int xSrc, int ySrc, int width, int height, int xDest, int yDest, int anchor) {
        xDest -= anchorOffset(width, anchor, HCENTER, RIGHT);
        yDest -= anchorOffset(height, anchor, VCENTER, BOTTOM);
        // Java2D's copyArea takes a displacement, not a target point; e.g. source (10, 10) to (30,
        // 5) is dx 20, dy -5.
        g.copyArea(xSrc, ySrc, width, height, xDest - xSrc, yDest - ySrc);
    }

    /**
     * A centre bit wins when it is set together with RIGHT or BOTTOM; size / 2 rounds down, so a
     * centred width of 5 shifts by 2.
     */
    private static int anchorOffset(int size, int anchor, int center, int far) {
        if ((anchor & center) != 0) {
            return size / 2;
        }
        return (anchor & far) != 0 ? size : 0;
    }
}
