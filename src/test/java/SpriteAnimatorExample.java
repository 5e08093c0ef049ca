import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays and draws the sample sprite data (src/test/resources/sprite.bin) under MicroEmulator, which
 * stands in for the phone, and prints each step as text.
 */
public class SpriteAnimatorExample {

    public static void main(String[] args) {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
        Image sheet = sheet();
        Image target = Image.createImage(8, 6);
        SpriteAnimator animator = new SpriteAnimator(new Draw(target.getGraphics()));
        animator.load(new DataInputStream(SpriteAnimatorExample.class.getResourceAsStream("/sprite.bin")), true);

        // 0=frame, 1=sequence, 2=elementIndex, 3=tileId, 4=wrapped (0 means wrapped); -1 as the
        // sequence lets sequence 0 start
        int[] state = {0, -1, 0, 0, 0};
        animator.startSequence(0, 0, state);
        for (int tick = 0; tick <= 3; tick++) {
            if (tick > 0) {
                animator.advance(state);
            }
            System.out.println("tick " + tick + ": " + Arrays.toString(state) + " atEnd=" + animator.isAtEnd(state));
        }

        animator.draw(3, 3, sheet, state, 0);
        System.out.println("plain:\n" + text(target));
        Graphics clear = target.getGraphics();
        clear.setColor(0xFFFFFF);
        clear.fillRect(0, 0, 8, 6);
        animator.draw(3, 3, sheet, state, 2);
        System.out.println("mirrored:\n" + text(target));
        // MicroEmulator's input thread would keep the JVM alive.
        System.exit(0);
    }

    /** A 4x2 sheet: cell 0 (2x2 at 0,0) red with a green corner, cell 1 (2x1 at 2,0) blue. */
    static Image sheet() {
        Image sheet = Image.createImage(4, 2);
        Graphics graphics = sheet.getGraphics();
        graphics.setColor(0xFF0000);
        graphics.fillRect(0, 0, 2, 2);
        graphics.setColor(0x00FF00);
        graphics.fillRect(1, 0, 1, 1);
        graphics.setColor(0x0000FF);
        graphics.fillRect(2, 0, 2, 2);
        return sheet;
    }

    /** The image as text, one character per pixel: R, G, B for the sheet's colours, . for any other. */
    static String text(Image image) {
        int width = image.getWidth();
        int[] pixels = new int[width * image.getHeight()];
        image.getRGB(pixels, 0, width, 0, 0, width, image.getHeight());
        StringBuffer text = new StringBuffer();
        for (int index = 0; index < pixels.length; index++) {
            int colour = pixels[index] & 0xFFFFFF;
            text.append(colour == 0xFF0000 ? 'R' : colour == 0x00FF00 ? 'G' : colour == 0x0000FF ? 'B' : '.');
            if (index % width == width - 1) {
                text.append('\n');
            }
        }
        return text.toString();
    }
}
