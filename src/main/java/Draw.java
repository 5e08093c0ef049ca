import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws image regions onto the graphics it was given, for {@link SpriteAnimator}.
 */
public final class Draw {

    private Graphics graphics;

    public Draw(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws a region of an image with its top left corner at x, y.
     *
     * @param x         target x position
     * @param y         target y position
     * @param width     region width
     * @param height    region height
     * @param srcX      region x position within the image
     * @param srcY      region y position within the image
     * @param image     the source image
     * @param transform transform index (0-7), as Sprite.TRANS_*
     */
    public final void drawRegion(int x, int y, int width, int height, int srcX, int srcY, Image image, int transform) {
        this.graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
