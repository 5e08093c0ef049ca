import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Drawing through the real Draw onto a MicroEmulator image, read back as text (see
 * SpriteAnimatorExample.text). The data is src/test/resources/sprite.bin:
 * <ul>
 * <li>cells: 0 is 2x2 at source 0,0 and 1 is 2x1 at source 2,0;</li>
 * <li>margins -2, -1, 3, 2; a flag byte of 0, so no offset block;</li>
 * <li>frame 0: cell 0 at offset 0,-1 and cell 1 at -2,1; frame 1: cell 0 with orientation 2
 * (mirrored) at 0,0; header bytes all 0;</li>
 * <li>sequence 0: frame 0 for 2 ticks, then frame 1 for 1 tick.</li>
 * </ul>
 */
public class SpriteAnimatorDrawTest {

    private Image target;
    private SpriteAnimator animator;

    @BeforeClass
    public static void startPhone() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory"});
    }

    @Before
    public void createTarget() {
        this.target = Image.createImage(8, 6);
        this.animator = new SpriteAnimator(new Draw(this.target.getGraphics()));
    }

    private void load() {
        this.animator.load(new DataInputStream(getClass().getResourceAsStream("/sprite.bin")), true);
    }

    /** The target as text, then cleared. */
    private String shown() {
        String text = SpriteAnimatorExample.text(this.target);
        Graphics clear = this.target.getGraphics();
        clear.setColor(0xFFFFFF);
        clear.fillRect(0, 0, 8, 6);
        return text;
    }

    @Test
    public void drawCutsTheFrameCellsFromTheSheetAndTransformsThem() {
        load();
        Image sheet = SpriteAnimatorExample.sheet();
        String plain = "........\n........\n...RG...\n...RR...\n.BB.....\n........\n";
        this.animator.draw(3, 3, sheet, new int[] {0, 0, 0, 0, 1}, 0);
        assertEquals(plain, shown());
        this.animator.draw(3, 3, sheet, new int[] {0, 0, 0, -1, 1}, 0);
        assertEquals(plain, shown());

        // mirrored: x moves by margins[2] + margins[0] - offset - cell width
        this.animator.draw(3, 3, sheet, new int[] {0, 0, 0, 0, 1}, 2);
        assertEquals("........\n........\n..GR....\n..RR....\n....BB..\n........\n", shown());
        // turned by 90 degrees: x moves by margins[3] + margins[1] - y offset - cell height
        this.animator.draw(3, 3, sheet, new int[] {0, 0, 0, 0, 1}, 5);
        assertEquals("........\n..B.....\n..B.....\n...RR...\n...RG...\n........\n", shown());
    }

    @Test
    public void drawFramesInCellModeDrawsFromTheFirstImage() {
        load();
        this.animator.drawFrames(3, 3, new Image[] {SpriteAnimatorExample.sheet(), null}, new int[] {0, 0, 1, 1, 1}, 0);
        assertEquals("........\n........\n........\n.GR.....\n.RR.....\n........\n", shown());
    }

    @Test
    public void loadResourceDrawsEachCellFromItsOwnImage() {
        this.animator.loadResource("/sprite.bin", false);
        Image sheet = SpriteAnimatorExample.sheet();
        // cell 1 is the sheet's 2x1 region at 1,0: green then blue
        Image[] images = {sheet, Image.createImage(sheet, 1, 0, 2, 1, 0)};
        this.animator.drawFrames(3, 3, images, new int[] {0, 0, 0, 0, 1}, 0);
        assertEquals("........\n........\n...RG...\n...RR...\n.GB.....\n........\n", shown());
    }
}
