import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Frames cut from one palette image. A resource pair holds the frame table
// (u16 count, then x, y, w, h, dx, dy per frame) and the image
// (u8 format, u8 palette count, u8 compressed, then the FrameSequence stream).
final class Effect {
    FrameSequence image;
    short[] frames;
    int palette;

    Effect(byte[] frameData, byte[] imageData) {
        GameScreen3.setStreamData(frameData);
        frames = new short[GameScreen3.readUnsignedShort() * 6];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = GameScreen3.readShort();
        }
        GameScreen3.setStreamData(imageData);
        image = new FrameSequence();
        image.format = GameScreen3.readByte();
        image.frameCount = GameScreen3.readUnsignedByte();
        image.frames = new Image[image.frameCount];
        image.readStream(GameScreen3.readByte() != 0);
        GameScreen3.setStreamData(null);
    }

    final void draw(Graphics g, int frame, int x, int y) {
        if (frame < 0 || frame * 6 >= frames.length || frames[frame * 6 + 2] <= 0) {
            return;
        }
        int variant = palette % image.frameCount;
        image.showFrame(variant);
        int f = frame * 6;
        g.drawRegion(image.frames[variant], frames[f], frames[f + 1], frames[f + 2], frames[f + 3], 0,
                x + frames[f + 4], y + frames[f + 5], Graphics.TOP | Graphics.LEFT);
    }

    final int textWidth(int frame) {
        return frames[frame * 6 + 2];
    }

    final int textHeight(int frame) {
        return frames[frame * 6 + 3];
    }

    final void setPalette(int n) {
        palette = n;
    }

    // frees the decoded images; they are made again when next drawn
    final void reset() {
        for (int i = 0; i < image.frameCount; i++) {
            image.releaseFrame(i);
        }
    }

    // ---- shared stubs: replaced by the battle base (issue 4) ----
    final void drawFrame(Graphics g, int animation, int frame, int x, int y) {
    }

    final boolean advance(int animation, int frame) {
        return false;
    }

    final void update(GameScreen3 screen) {
    }
    // ---- end of shared stubs ----
}
