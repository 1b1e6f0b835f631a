/*
 * Wraps a BufferedImage that Graphics draws from, through the package-visible image field, and
 * into, through getGraphics. Images come from a blank size, from encoded bytes or from a classpath
 * resource. The byte form reports failure with IllegalArgumentException and the resource form with
 * IOException.
 */
package javax.microedition.lcdui;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class Image {
    final BufferedImage image;

    private Image(BufferedImage image) {
        this.image = image;
    }

    /** A new mutable image is white. */
    public static Image createImage(int width, int height) {
        // TYPE_INT_RGB has no alpha and starts black, so the white fill is what makes a new image
        // white.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.dispose();
        return new Image(image);
    }

    public static Image createImage(byte[] data, int offset, int length) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data, offset, length));
            // ImageIO.read returns null rather than throwing when no reader knows the format.
            if (image == null) {
                throw new IllegalArgumentException("not an image");
            }
            return new Image(image);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.toString());
        }
    }

    /** Reads a PNG resource; a missing one throws IOException. */
    public static Image createImage(String name) throws IOException {
        // Class.getResourceAsStream resolves a name without a leading slash relative to this
        // class's package, so callers pass names such as "/clk".
        InputStream in = Image.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name + " not found");
        }
        BufferedImage image = ImageIO.read(in);
        in.close();
        if (image == null) {
            throw new IOException(name + " is not an image");
        }
        return new Image(image);
    }

    public Graphics getGraphics() {
        return new Graphics(image);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
        // Arguments are reordered for BufferedImage.getRGB, which returns default-model ARGB ints,
        // scanlength apart per row.
        image.getRGB(x, y, width, height, rgbData, offset, scanlength);
    }
}
