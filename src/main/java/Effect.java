import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Frames cut from one palette image, and animations of them. A resource pair holds the frame table
// (u16 count, then x, y, w, h, dx, dy per frame; then, when present, u16 animation count and per animation
// u16 step count, then frame, ticks, layer per step: layer 0 draws the frame for that many ticks, layer n > 0
// the screen's layer n in palette colour `frame`) and the image
// (u8 format, u8 palette count, u8 compressed, then the FrameSequence stream).
final class Effect {
    FrameSequence image;
    short[] frames;
    short[][] animations = new short[0][];
    int palette;
    // the palettes before a tint (GameScreen3.tintImage)
    int[][] untinted;
    // mirrorMode 1: draw mirrors about x = mirrorAxis, drawFrame about the point drawn at
    int mirrorMode, mirrorAxis;
    // the animation the effect plays by itself (setIndex; update steps it), its tick, and 1 once it is over
    int index = -1, tick, state;
    // the screen that draws the layers, bound by update
    GameScreen3 screen;

    Effect(byte[] frameData, byte[] imageData) {
        GameScreen3.setStreamData(frameData);
        frames = new short[GameScreen3.readUnsignedShort() * 6];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = GameScreen3.readShort();
        }
        if (GameScreen3.streamPos < frameData.length) {
            animations = new short[GameScreen3.readUnsignedShort()][];
            for (int a = 0; a < animations.length; a++) {
                animations[a] = new short[GameScreen3.readUnsignedShort() * 3];
                for (int i = 0; i < animations[a].length; i++) {
                    animations[a][i] = GameScreen3.readShort();
                }
            }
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
        int left = x + frames[frame * 6 + 4];
        if (mirrorMode == 1) {
            left = 2 * mirrorAxis - left - frames[frame * 6 + 2];
        }
        drawAt(g, frame, left, y + frames[frame * 6 + 5], mirrorMode == 1);
    }

    private void drawAt(Graphics g, int frame, int left, int top, boolean mirror) {
        int variant = palette % image.frameCount;
        image.showFrame(variant);
        int f = frame * 6;
        g.drawRegion(image.frames[variant], frames[f], frames[f + 1], frames[f + 2], frames[f + 3],
                mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, left, top, Graphics.TOP | Graphics.LEFT);
    }

    // the step of the animation shown `time` ticks after its start; the animation repeats
    final void drawFrame(Graphics g, int animation, int time, int x, int y) {
        drawFrameFlipped(g, animation, time, x, y, mirrorMode == 1);
    }

    final void drawFrameFlipped(Graphics g, int animation, int time, int x, int y, boolean flip) {
        short[] steps = animations[animation];
        int s = 0;
        for (int t = time % length(animation); t >= steps[s + 1]; s += 3) {
            t -= steps[s + 1];
        }
        int frame = steps[s];
        if (steps[s + 2] != 0) {
            screen.paintLayer(g, steps[s + 2], frame, time);
        } else if (frames[frame * 6 + 2] > 0) {
            int dx = frames[frame * 6 + 4];
            drawAt(g, frame, flip ? x - dx - frames[frame * 6 + 2] : x + dx, y + frames[frame * 6 + 5], flip);
        }
    }

    // ticks of the whole animation
    private int length(int animation) {
        int ticks = 0;
        for (int s = 1; s < animations[animation].length; s += 3) {
            ticks += animations[animation][s];
        }
        return ticks;
    }

    // true when `time` is the animation's last tick or past it
    final boolean advance(int animation, int time) {
        return time + 1 >= length(animation);
    }

    final void setIndex(int animation) {
        index = animation;
        tick = 0;
        state = 0;
    }

    // binds the screen that draws the layers and steps the animation the effect plays by itself
    final void update(GameScreen3 screen) {
        this.screen = screen;
        if (index >= 0 && state == 0) {
            if (advance(index, tick)) {
                state = 1;
            } else {
                tick++;
            }
        }
    }

    final int frameWidth(int frame) {
        return frames[frame * 6 + 2];
    }

    final int frameHeight(int frame) {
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
}
