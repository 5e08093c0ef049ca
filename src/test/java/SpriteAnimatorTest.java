/*
 * Builds sprite data byte by byte with DataOutputStream, loads it into a SpriteAnimator that has
 * no Draw, and checks the five-slot state that playback steps. Each test calls startSequence on a
 * state whose sequence slot is -1, ticks it with advance, then reads the state or isAtEnd. The
 * load test also uses Recording to see when load closes its stream.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

/** Loading and playing sequences; none of these draws, so they need no Image and no emulator. */
public class SpriteAnimatorTest {

    /** A stream that records whether it was closed. */
    private static final class Recording extends ByteArrayInputStream {
        boolean closed;

        Recording(byte[] data) {
            super(data);
        }

        /**
         * Only sets the flag, so a test can read it after load returns or throws.
         */
        public void close() {
            this.closed = true;
        }
    }

    /**
     * Sprite data with one 2x2 cell, margins -2, -1, 3, 2, two frames (offset block when flag is 1)
     * and the given sequences, each as tile id, duration, tile id, duration...
     */
    private static byte[] data(int flag, int[][] sequences) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        // The one cell is packed into a single int with the value 2 at bits 18 and 25, the 2x2
        // size named above.
        out.writeInt(2 << 18 | 2 << 25);
        out.write(new byte[] {-2, -1, 3, 2});
        out.writeShort(2);
        out.writeByte(flag);
        for (int frame = 0; frame < 2; frame++) {
            // Each frame holds one cell entry: a count byte of 1, an int and four bytes, plus
            // three more bytes when flag is 1.
            out.writeByte(1);
            out.writeInt(0);
            out.write(new byte[] {1, 2, 3, 4});
            if (flag == 1) {
                out.write(new byte[] {5, 6, 7});
            }
        }
        out.writeShort(sequences.length);
        for (int index = 0; index < sequences.length; index++) {
            // The element count is one byte, half the number of values given, so 128 elements
            // write the byte 0x80.
            out.writeByte(sequences[index].length / 2);
            for (int sub = 0; sub < sequences[index].length; sub += 2) {
                out.writeShort(sequences[index][sub]);
                out.writeByte(sequences[index][sub + 1]);
            }
        }
        return bytes.toByteArray();
    }

    private static SpriteAnimator loaded(int[][] sequences) throws IOException {
        SpriteAnimator animator = new SpriteAnimator(null);
        animator.load(new DataInputStream(new ByteArrayInputStream(data(0, sequences))), true);
        return animator;
    }

    @Test
    public void loadReadsPastTheOffsetBlockClosesWhenAskedAndReportsTruncation() throws IOException {
        int[][] sequences = {{7, 1}, {8, 1, 9, 1}};
        // Both flag values must give the same sequences, which shows load steps over the three
        // extra bytes per frame when flag is 1.
        for (int flag = 0; flag <= 1; flag++) {
            SpriteAnimator animator = new SpriteAnimator(null);
            animator.load(new DataInputStream(new ByteArrayInputStream(data(flag, sequences))), true);
            int[] state = {0, -1, 0, 0, 0};
            // Sequence 1 starts on tile 8, and its first element lasts one tick, so one advance
            // moves to tile 9.
            animator.startSequence(1, 0, state);
            assertEquals(8, state[3]);
            animator.advance(state);
            assertEquals(9, state[3]);
        }

        Recording closed = new Recording(data(0, sequences));
        new SpriteAnimator(null).load(new DataInputStream(closed), true);
        assertTrue(closed.closed);
        Recording open = new Recording(data(0, sequences));
        new SpriteAnimator(null).load(new DataInputStream(open), false);
        assertFalse(open.closed);

        // cut inside the frame count, after the cell and the margins
        Recording truncated = new Recording(Arrays.copyOf(data(0, sequences), 11));
        // The cut at 11 follows 2 + 4 + 4 = 10 bytes of cell count, cell and margins, leaving one
        // of the frame count's two bytes.
        SpriteAnimator animator = new SpriteAnimator(null);
        try {
            animator.load(new DataInputStream(truncated), true);
            fail("truncated data loaded");
        } catch (RuntimeException expected) {
        }
        // Margins read before the failure stay on the animator, and a failing load leaves the
        // stream open even though close was requested.
        assertArrayEquals(new byte[] {-2, -1, 3, 2}, animator.margins);
        assertFalse(truncated.closed);
    }

    @Test
    public void startSequenceStartsOnlyANewSequenceThatHasElements() throws IOException {
        SpriteAnimator animator = loaded(new int[][] {{7, 2, 8, 1}, {}});
        int[] state = {5, -1, 5, 5, 5};
        animator.startSequence(0, 0, state);
        // All five slots are overwritten: frame 0, sequence 0, element 0, tile 7 and 1 in the
        // wrapped slot.
        assertArrayEquals(new int[] {0, 0, 0, 7, 1}, state);

        animator.advance(state);
        // Restarting the running sequence, an index past the two sequences and the empty sequence
        // 1 all leave the state alone, so frame stays at 1 from the advance.
        animator.startSequence(0, 0, state);
        animator.startSequence(2, 0, state);
        animator.startSequence(1, 0, state);
        assertArrayEquals(new int[] {1, 0, 0, 7, 1}, state);
    }

    @Test
    public void advanceHoldsEachElementForItsDurationThenWraps() throws IOException {
        // 200 is read as the signed byte -56, which like 1 lasts a single tick
        SpriteAnimator animator = loaded(new int[][] {{7, 3, 8, 1, 9, 200}});
        int[] state = {0, -1, 0, 0, 0};
        animator.startSequence(0, 0, state);
        // Frame counts ticks inside an element: tile 7 holds for frames 0 to 2, elements 1 and 2
        // take one tick each, and the next advance wraps to element 0 with 0 in the wrapped slot.
        int[][] expected = {{1, 0, 0, 7, 1}, {2, 0, 0, 7, 1}, {0, 0, 1, 8, 1}, {0, 0, 2, 9, 1}, {0, 0, 0, 7, 0}};
        for (int tick = 0; tick < expected.length; tick++) {
            animator.advance(state);
            assertArrayEquals(expected[tick], state);
        }
    }

    @Test
    public void isAtEndOnlyOnTheLastTickOfTheLastElement() throws IOException {
        SpriteAnimator animator = loaded(new int[][] {{7, 1, 8, 2}});
        int[] state = {0, -1, 0, 0, 0};
        animator.startSequence(0, 0, state);
        // Element 1 lasts two ticks, so isAtEnd is true only after the second advance, on its last
        // tick, and false again once the third advance wraps.
        boolean[] expected = {false, true, false};
        for (int tick = 0; tick < expected.length; tick++) {
            animator.advance(state);
            assertEquals(expected[tick], animator.isAtEnd(state));
        }

        // a count of 128 elements is read unsigned, so the sequence starts and its end is seen
        int[] many = new int[256];
        for (int sub = 0; sub < many.length; sub += 2) {
            // Element i shows tile i, so the tile slot names the element reached.
            many[sub] = sub / 2;
            many[sub + 1] = 1;
        }
        animator = loaded(new int[][] {many});
        state = new int[] {0, -1, 0, 0, 0};
        animator.startSequence(0, 0, state);
        // 127 one-tick advances from element 0 reach element 127, the last of 128.
        for (int tick = 0; tick < 127; tick++) {
            animator.advance(state);
        }
        assertEquals(127, state[3]);
        assertTrue(animator.isAtEnd(state));
    }
}
