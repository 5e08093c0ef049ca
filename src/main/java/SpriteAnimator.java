import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Parses binary sprite data and plays defined animation sequences.
 *
 * <p>Two data formats are supported:
 * <ul>
 * <li><b>cell animations</b> - each frame is built from cells cut out of a single image.</li>
 * <li><b>image animations</b> - each cell of a frame is a separate image.</li>
 * </ul>
 *
 */
public final class SpriteAnimator {

    private Draw canvas;
    private int[][] frameTable;
    private int[] elementCounts;
    private boolean hasOffsets;
    private int[] cellBounds;

    // indexes 0 and 2 are summed for mirrored x positions, 1 and 3 for mirrored y positions
    byte[] margins = new byte[4];
    private short[][] cellData;
    private boolean usesImageArray;

    private byte frame;
    private int sequence = -1;
    private int elementIndex;
    private int tileId;
    private boolean wrapped = true;

    byte[][] sequenceHeaders;
    private byte[][] offsets;

    // resulting transform: first index is the cell orientation, second the requested transform
    private static byte[][] transformTable = new byte[][]{
            {0, 1, 2, 3, 4, 5, 6, 7},
            {1, 0, 3, 2, 5, 4, 7, 6},
            {2, 3, 0, 1, 6, 7, 4, 5},
            {3, 2, 1, 0, 7, 6, 5, 4},
            {4, 6, 5, 7, 0, 2, 1, 3},
            {5, 7, 4, 6, 1, 3, 0, 2},
            {6, 4, 7, 5, 2, 0, 3, 1},
            {7, 5, 6, 4, 3, 1, 2, 0}
    };

    public SpriteAnimator(Draw canvas) {
        this.canvas = canvas;
    }

    public final void loadResource(String resourceName, boolean unused) {
        // Resources are always parsed in image-array mode, and the stream is always closed.
        this.parse(new DataInputStream(getClass().getResourceAsStream(resourceName)), true, true);
    }

    public final void load(DataInputStream stream, boolean closeStream) {
        // Streams loaded here always use cell mode, where frames are cut from a single image.
        this.parse(stream, closeStream, false);
    }

    /**
     * Parses animation data; a read error is thrown on as a RuntimeException.
     *
     * @param stream            input stream
     * @param closeStreamWhenDone whether to close the stream after reading
     * @param usesImageArray    whether {@link #drawFrames(int, int, Image[], int[], int)} should use a separate image for each cell
     */
    private void parse(DataInputStream stream, boolean closeStreamWhenDone, boolean usesImageArray) {
        // Any read error ends parsing and reaches the caller. Arrays allocated so far keep their
        // zero entries, and the stream stays open.
        try {
            this.usesImageArray = usesImageArray;

            // packed cell rectangles
            short cellCount = stream.readShort();
            this.cellBounds = new int[cellCount];
            for (int index = 0; index < cellCount; index++) {
                this.cellBounds[index] = stream.readInt();
            }

            // cell "margins"
            for (int index = 0; index < 4; index++) {
                this.margins[index] = stream.readByte();
            }

            // frames: packed cell placements plus header bytes
            short frameCount = stream.readShort();
            // The per-element offset block is present only when this flag byte is exactly 1.
            if (stream.readByte() == 1) {
                this.hasOffsets = true;
                this.offsets = new byte[frameCount][3];
            } else {
                this.hasOffsets = false;
            }
            this.sequenceHeaders = new byte[frameCount][4];
            this.frameTable = new int[frameCount][];
            for (int index = 0; index < frameCount; index++) {
                byte placementCount = stream.readByte();
                this.frameTable[index] = new int[placementCount];
                for (int sub = 0; sub < placementCount; sub++) {
                    this.frameTable[index][sub] = stream.readInt();
                }
                this.sequenceHeaders[index][0] = stream.readByte();
                this.sequenceHeaders[index][1] = stream.readByte();
                this.sequenceHeaders[index][2] = stream.readByte();
                this.sequenceHeaders[index][3] = stream.readByte();
                if (this.hasOffsets) {
                    this.offsets[index][0] = stream.readByte();
                    this.offsets[index][1] = stream.readByte();
                    this.offsets[index][2] = stream.readByte();
                }
            }

            // animation sequences: pairs of (frame, duration)
            short animationCount = stream.readShort();
            this.elementCounts = new int[animationCount];
            this.cellData = new short[animationCount][];
            for (int index = 0; index < animationCount; index++) {
                int elementCount = stream.readUnsignedByte();
                this.elementCounts[index] = elementCount;
                // Each element takes two shorts, a tile id and then a duration. Three elements
                // therefore need 6 slots.
                this.cellData[index] = new short[elementCount << 1];
                for (int sub = 0; sub < this.cellData[index].length; sub += 2) {
                    this.cellData[index][sub] = stream.readShort();
                    // Durations are read as signed bytes, so stored values above 127 become
                    // negative.
                    this.cellData[index][sub + 1] = stream.readByte();
                }
            }

            if (closeStreamWhenDone) {
                stream.close();
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    public final void advance(int[] arr) {
        // 0=frame, 1=sequence, 2=elementIndex, 3=tileId, 4=wrapped (0 means wrapped)
        this.frame = (byte) arr[0];
        // Playback state lives in the caller's array and is copied into these fields on every
        // call, so one animator can drive many independent arrays.
        this.sequence = arr[1];
        this.elementIndex = arr[2];
        this.tileId = arr[3];
        this.wrapped = arr[4] == 0;

        this.frame++;
        // The odd slots of cellData hold each element's duration in ticks. A duration of 1 or less
        // moves to the next element on every call.
        if (this.frame < this.cellData[this.sequence][(this.elementIndex << 1) + 1]) {
            arr[0] = this.frame;
            arr[1] = this.sequence;
            arr[2] = this.elementIndex;
            arr[3] = this.tileId;
            arr[4] = this.wrapped ? 0 : 1;
            return;
        }

        // advance animation element
        this.elementIndex++;
        // After the last element the sequence loops back to element 0 and is marked as wrapped.
        if (this.elementIndex > this.elementCounts[this.sequence] - 1) {
            this.elementIndex = 0;
            this.wrapped = true;
        }

        // The element's tile is looked up again because each element may show a different frame.
        this.tileId = this.tileAt(this.sequence, this.elementIndex);
        this.frame = 0;

        arr[0] = this.frame;
        arr[1] = this.sequence;
        arr[2] = this.elementIndex;
        arr[3] = this.tileId;
        arr[4] = this.wrapped ? 0 : 1;
    }

    /**
     * Returns the tile of an element of an animation sequence.
     *
     * @param sequenceIndex animation sequence index
     * @param element       element index within the sequence
     * @return the tile id, or -1 if either index is out of range
     */
    private int tileAt(int sequenceIndex, int element) {
        if (sequenceIndex < 0 || sequenceIndex >= this.elementCounts.length) {
            return -1;
        }
        if (element < 0 || element >= this.elementCounts[sequenceIndex]) {
            return -1;
        }
        return this.cellData[sequenceIndex][element << 1];
    }

    /**
     * Returns if the animation is in its last frame.
     *
     * @return true on the last tick of the last element of the sequence
     */
    public final boolean isAtEnd(int[] arr) {
        // 0=frame, 1=sequence, 2=elementIndex, 3=tileId, 4=wrapped (0 means wrapped)
        return (arr[2] == this.elementCounts[arr[1]] - 1)
                && arr[0] == this.cellData[arr[1]][(arr[2] << 1) + 1] - 1;
    }

    public final void startSequence(int newSequence, int unused, int[] arr) {
        // dont change if we're already in that sequence
        if (newSequence == arr[1]) {
            // Asking for the sequence already playing does not restart it.
            return;
        }

        // dont change to a sequence that does not exist or has no elements
        int tileId;
        // A lookup of element 0 rejects both an unknown sequence and a sequence with no elements.
        if ((tileId = this.tileAt(newSequence, 0)) < 0) {
            return;
        }

        // 0=frame, 1=sequence, 2=elementIndex, 3=tileId, 4=wrapped (0 means wrapped)
        arr[0] = 0;
        arr[1] = newSequence;
        arr[2] = 0;
        arr[3] = tileId;
        // A value of 1 marks the new sequence as not yet wrapped. A value of 0 means it has
        // looped.
        arr[4] = 1;
    }

    /**
     * Draws the current animation frame to canvas.
     *
     * @param x             x position
     * @param y             y position
     * @param image         the source image
     * @param arr           a 5 element array that holds the animation state
     * @param transformType transform index (0-7)
     */
    public final void draw(int x, int y, Image image, int[] arr, int transformType) {
        // 0=frame, 1=sequence, 2=elementIndex, 3=tileId, 4=wrapped
        this.frame = (byte) arr[0];
        this.sequence = arr[1];
        this.elementIndex = arr[2];
        this.tileId = arr[3];

        // A tile id of -1, meaning no valid tile, is drawn as frame 0.
        if (this.tileId == -1) {
            this.tileId = 0;
        }

        this.wrapped = arr[4] == 0;

        this.drawByTileId(x, y, image, null, this.tileId, transformType);
    }

    public final void drawFrames(int x, int y, Image[] images, int[] arr, int transformType) {
        if (!this.usesImageArray) {
            // In cell mode only images[0] is used, as the shared source image.
            this.draw(x, y, images[0], arr, transformType);
            return;
        }

        // 0=frame, 1=sequence, 2=elementIndex, 3=tileId, 4=wrapped
        this.frame = (byte) arr[0];
        this.sequence = arr[1];
        this.elementIndex = arr[2];
        this.tileId = arr[3];
        if (this.tileId == -1) {
            this.tileId = 0;
        }
        this.wrapped = arr[4] == 0;
        this.drawByTileId(x, y, null, images, this.tileId, transformType);
    }

    /**
     * @param x             x position
     * @param y             y position
     * @param image         source image, used when images is null
     * @param images        one image per cell, or null
     * @param frameIndex    frame index into the frame table
     * @param transformType transform index (0-7)
     */
    private void drawByTileId(int x, int y, Image image, Image[] images, int frameIndex, int transformType) {
        // A frame with no placements draws nothing.
        for (int index = 0; index < this.frameTable[frameIndex].length; index++) {
            // placement: bits 0-10 cell, 11-13 orientation, 14-21 x offset, 22-29 y offset
            int cellIndex = this.frameTable[frameIndex][index] & 0x7FF;
            int orientation = (this.frameTable[frameIndex][index] >> 11) & 7;
            // cell: bits 0-8 source x, 9-17 source y, 18-24 width, 25-31 height
            int srcX = this.cellBounds[cellIndex] & 0x1FF;
            int srcY = (this.cellBounds[cellIndex] >> 9) & 0x1FF;
            int cellWidth = (this.cellBounds[cellIndex] >> 18) & 0x7F;
            int cellHeight = (this.cellBounds[cellIndex] >> 25) & 0x7F;

            // The casts keep only 8 bits after each shift, so bits 14-21 and 22-29 become signed
            // offsets in the range -128 to 127, not 0 to 255.
            short[] transformed = this.transform(x, y, (byte) (this.frameTable[frameIndex][index] >> 14), (byte) (this.frameTable[frameIndex][index] >> 22),
                    cellWidth, cellHeight, orientation, transformType);

            if (images != null) {
                // In image-array mode each cell is a whole image chosen by cell index, so the
                // source origin is 0,0.
                this.canvas.drawRegion(transformed[0], transformed[1], cellWidth, cellHeight, 0, 0, images[cellIndex], transformed[2]);
            } else {
                this.canvas.drawRegion(transformed[0], transformed[1], cellWidth, cellHeight, srcX, srcY, image, transformed[2]);
            }
        }
    }

    /**
     * Transforms the element cell based on a type / transform method.
     * <p>
     * Returns an short array of size 3.
     * <br> arr[0] is the transformed X position
     * <br> arr[1] is the transformed Y position
     * <br> arr[2] is the resulting transform passed to the canvas
     *
     * @param x             x position
     * @param y             y position
     * @param xPositionHint x offset of the cell within the frame
     * @param yPositionHint y offset of the cell within the frame
     * @param cellWidth     cell width
     * @param cellHeight    cell height
     * @param orientation   see transformTable
     * @param transformType transform type (if horizontal, vertical etc.)
     * @return transformed x, y and transform type
     */
    private short[] transform(int x, int y, int xPositionHint, int yPositionHint, int cellWidth, int cellHeight, int orientation, int transformType) {
        short[] result = new short[3];

        // A transformType outside 0-7 leaves x and y unchanged here, but indexing transformTable
        // below then throws ArrayIndexOutOfBoundsException.
        switch (transformType) {
            case 0:
                x += xPositionHint;
                y += yPositionHint;
                break;
            case 1:
                x += xPositionHint;
                // This mirrors the offset across the span from margins[1] to margins[3]. For
                // example, with margins 1 and 3 at -10 and 20 and an offset of 4, y moves by 6.
                y += this.margins[3] + this.margins[1] - yPositionHint;
                break;
            case 2:
                x += this.margins[2] + this.margins[0] - xPositionHint;
                y += yPositionHint;
                break;
            case 3:
                x += this.margins[2] + this.margins[0] - xPositionHint;
                y += this.margins[3] + this.margins[1] - yPositionHint;
                break;
            case 4:
                // Transforms 4-7 swap the axes, so the y offset is applied to x and the x offset
                // to y.
                x += yPositionHint;
                y += xPositionHint;
                break;
            case 5:
                x += this.margins[3] + this.margins[1] - yPositionHint;
                y += xPositionHint;
                break;
            case 6:
                x += yPositionHint;
                y += this.margins[2] + this.margins[0] - xPositionHint;
                break;
            case 7:
                x += this.margins[3] + this.margins[1] - yPositionHint;
                y += this.margins[2] + this.margins[0] - xPositionHint;
                break;
        }

        byte transform;
        // The table combines the cell's own orientation with the requested transform, and the
        // result goes to drawRegion. Transforms 0 and 4 need no shift, so they use the default
        // branch.
        switch (transform = transformTable[orientation][transformType]) {
            default:
                break;
            case 1:
                y -= cellHeight;
                break;
            case 2:
                x -= cellWidth;
                break;
            case 3:
                x -= cellWidth;
                y -= cellHeight;
                break;
            case 5:
                x -= cellHeight;
                break;
            // Case 7 falls through into case 6, so it moves x back by the cell height and y back
            // by the cell width. Adding a break here would misplace cells drawn with transform 7.
            case 7:
                x -= cellHeight;
            case 6:
                y -= cellWidth;
                break;
        }

        // Positions are truncated to short, so results outside -32768 to 32767 wrap around.
        result[0] = (short) x;
        result[1] = (short) y;
        result[2] = transform;
        return result;
    }
}
