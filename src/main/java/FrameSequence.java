/*
 * Holds an indexed-color image with one palette per frame and builds each frame's Image only when
 * it is first shown. parse reads the header, palettes, size and pixel indices from a byte array,
 * and readStream reads the same layout through GameScreen3's read calls. Pixel indices are either
 * one byte per pixel or run bytes that pack a repeat count with a color index. frameCount and the
 * frames array must already be set, since both readers size palettes by frameCount and showFrame
 * caches into frames.
 */
import javax.microedition.lcdui.Image;

final class FrameSequence {
    Image[]    frames;
    byte       format;
    byte[][]   rowData;
    byte[]     pixelIndices;
    int        frameCount;
    int        rowLength;
    int        frameLength;
    /**
     * -1 means no frame is current.
     */
    int        currentFrame = -1;
    int        colorsPerTable;
    int        width;
    int        height;
    int[][]    palettes;
    public boolean loaded;
    private boolean compressed;
    /**
     * runCount is the number of run bytes; runShift and runMask split each run byte into a repeat
     * count and a color index.
     */
    private int     runCount;
    private int     runShift;
    private int     runMask;
    private int     pixelCount;

    void parse(byte[] stream, int offset, boolean compressed) {
        // The color count is read from byte 1 of the stream, not from offset. A stored 0 means
        // 256, so the count is always 1 to 256.
        colorsPerTable = stream[1] & 0xFF;
        if (colorsPerTable == 0) {
            colorsPerTable = 256;
        }
        offset++;

        palettes = new int[frameCount][colorsPerTable];

        for (int f = 0; f < frameCount; f++) {
            for (int c = 0; c < colorsPerTable; c++) {
                // Each palette entry is four bytes, least significant first.
                palettes[f][c] = (stream[offset] & 0xFF)
                               | ((stream[offset + 1] & 0xFF) << 8)
                               | ((stream[offset + 2] & 0xFF) << 16)
                               | ((stream[offset + 3] & 0xFF) << 24);
                offset += 4;
            }
        }

        width  = (stream[offset] & 0xFF) | ((stream[offset + 1] & 0xFF) << 8);
        height = (stream[offset + 2] & 0xFF) | ((stream[offset + 3] & 0xFF) << 8);
        offset += 4;

        this.compressed = compressed;
        int dataLength = width * height;
        if (compressed) {
            // When compressed, the stored length counts run bytes, not pixels.
            dataLength = (stream[offset] & 0xFF) | ((stream[offset + 1] & 0xFF) << 8);
            offset += 2;
            this.runCount = dataLength;
            // runShift becomes the number of bits needed for the largest color index, and runMask
            // gets that many low bits set. With 16 colors, 15 needs 4 bits, so runShift is 4 and
            // runMask is 15; with 256 colors, runShift is 8 and every run is one pixel long.
            int power = colorsPerTable - 1;
            this.runShift = 0;
            while (power != 0) {
                this.runShift++;
                power >>= 1;
            }
            this.runMask = 0;
            int bits = this.runShift;
            while (bits != 0) {
                this.runMask = (this.runMask << 1) + 1;
                bits--;
            }
        }

        pixelIndices = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            pixelIndices[i] = stream[offset];
            offset++;
        }
    }

    void readStream(boolean compressed) {
        colorsPerTable = GameScreen3.readUnsignedByte();
        if (colorsPerTable == 0) {
            colorsPerTable = 256;
        }
        palettes = new int[frameCount][colorsPerTable];
        for (int f = 0; f < frameCount; f++) {
            for (int c = 0; c < colorsPerTable; c++) {
                palettes[f][c] = GameScreen3.readInt();
            }
        }
        width  = GameScreen3.readUnsignedShort();
        height = GameScreen3.readUnsignedShort();
        this.compressed = compressed;
        this.pixelCount = width * height;
        if (compressed) {
            // Same switch as in parse: the compressed length is the number of run bytes.
            pixelCount = GameScreen3.readUnsignedShort();
            runCount = pixelCount;
            int power = colorsPerTable - 1;
            runShift = 0;
            while (power != 0) {
                runShift++;
                power >>= 1;
            }
            runMask = 0;
            int bits = runShift;
            while (bits != 0) {
                runMask = (runMask << 1) + 1;
                bits--;
            }
        }
        pixelIndices = new byte[pixelCount];
        for (int i = 0; i < pixelCount; i++) {
            pixelIndices[i] = GameScreen3.readByte();
        }
    }

    /**
     * Uses the frame's own palette. Decoding builds a full width × height int array, and a
     * collection is requested once the image has been made from it.
     */
    void renderFrame(int frameIndex) {
        int[] pixels = decodeFrame(0, 0, width, height, 0, palettes[frameIndex]);
        frames[frameIndex] = Image.createRGBImage(pixels, width, height, true);
        System.gc();
    }

    /**
     * Weighted sum scaled down by 256 and clamped to 0..255, e.g. a=200, b=100 with both weights
     * 128 gives (25600+12800)>>8 = 150.
     */
    static int blendChannel(int a, int b, int alphaA, int alphaB) {
        int blended = (a * alphaA + b * alphaB) >> 8;
        if (blended < 0) {
            return 0;
        }
        if (blended > 255) {
            return 255;
        }
        return blended;
    }

    /**
     * width and height size the output, while rowWidth keeps the stored image width as the row
     * stride.
     */
    int[] decodeFrame(int x, int y, int width, int height, int unused, int[] palette) {
        // Decoding always starts at the top-left pixel; x and y are not used.
        int rowStart = 0;
        int outputOffset = 0;
        int rowWidth = this.width;
        int[] result = new int[width * height];

        if (compressed) {
            int srcIndex = 0;
            while (srcIndex >= rowStart + width) {
                rowStart += rowWidth;
            }
            for (int run = 0; run < runCount; run++) {
                // High bits give the run length minus one, and low bits the color index. With 16
                // colors, byte 0x35 means 4 pixels of color 5.
                int count = ((pixelIndices[run] & 0xFF) >> runShift) + 1;
                int colorIndex = pixelIndices[run] & runMask;
                // srcIndex counts pixels across the whole stored image. A pixel is written only
                // while it falls within the first width columns of the current row, and rowStart
                // moves one stride on when idx reaches the row end. With width 4, a 6-pixel run
                // from 0 writes indices 0 to 3, then moves rowStart to 4 and writes 4 and 5.
                if (srcIndex + count >= rowStart) {
                    for (int k = 0; k < count; k++) {
                        int idx = srcIndex + k;
                        if (idx == rowStart + width) {
                            rowStart += rowWidth;
                        }
                        if (idx >= rowStart && idx < rowStart + width) {
                            result[outputOffset++] = palette[colorIndex];
                        }
                    }
                }
                srcIndex += count;
            }
        } else {
            for (int row = 0; row < height; row++) {
                int col;
                for (col = 0; col < width; col++) {
                    int colorIndex = pixelIndices[rowStart + col] & 0xFF;
                    result[outputOffset++] = palette[colorIndex];
                }
                rowStart += rowWidth;
            }
        }
        return result;
    }

    final void showFrame(int frameIndex) {
        // An index past the last frame is ignored and currentFrame stays as it was.
        if (frameIndex >= frameCount) {
            return;
        }
        if (frames[frameIndex] == null) {
            int frame = frameIndex;
            FrameSequence seq = this;
            if (frame >= seq.frameCount) {
                // nothing, ignore
            } else if (seq.format == 32) {
                if (seq.frames[frame] == null) {
                    seq.renderFrame(frame);
                }
            } else {
                // For frames that are not 32, with more than one frame, the frame's rowLength
                // bytes are copied into pixelIndices from position 33. The first frameLength bytes
                // are then decoded as an encoded image.
                if (seq.frameCount > 1) {
                    int j = 0;
                    while (j < seq.rowLength) {
                        seq.pixelIndices[j + 33] = seq.rowData[frame][j];
                        j++;
                    }
                }
                seq.frames[frame] = Image.createImage(seq.pixelIndices, 0, seq.frameLength);
            }
        }
        currentFrame = frameIndex;
    }

    /**
     * Drops the cached Image so the next showFrame rebuilds it, and clears currentFrame when the
     * released frame was the current one.
     */
    final void releaseFrame(int frameIndex) {
        if (pixelIndices == null) {
            return;
        }
        if (frameIndex >= frameCount) {
            return;
        }
        frames[frameIndex] = null;
        if (currentFrame == frameIndex) {
            currentFrame = -1;
        }
    }
}
