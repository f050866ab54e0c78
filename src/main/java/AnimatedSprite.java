import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite that consists of complex frame contents.
 */
public final class AnimatedSprite {
    /** The current x-coordinate of the sprite. */
    private int x;

    /** The current y-coordinate of the sprite. */
    private int y;

    /** The frame images. */
    private Image[] frames;

    /** The current frame index. */
    private int frameIndex;

    /** Optional frame sequence for custom animation. */
    private int[] frameSequence;
    
    /**
     * Frames are cut once here; each frame is frameWidth by frameHeight, read left to right and
     * then top to bottom from the source image.
     */
    public AnimatedSprite(Image sourceImage, int frameWidth, int frameHeight) {
        super();
        sliceFrames(sourceImage, frameWidth, frameHeight);
    }

    /**
     * Position the sprite on screen with virtual coordinates.
     */
    public final void setPosition(final int newX, final int newY) {
        x = newX;
        y = newY;
    }

    /** Makes a frame current. */
    public final void setFrame(final int frame) {
        // The value is not checked here. draw reads frames[frame + 1], or the sequence entry at
        // frame.
        frameIndex = frame;
    }

    /** Makes the next frame current. */
    public final void nextFrame() {
        ++frameIndex;
        // Without a sequence, the index wraps to 0 at frames.length - 1 or when the next slot is
        // null. That check matters because draw reads slot frameIndex + 1, and the spare slots at
        // the end are null.
        if (frameIndex >= (frameSequence == null
                                 ? frames.length - 1
                                 : frameSequence.length)
                || frameSequence == null && frames[frameIndex + 1] == null) {
            frameIndex = 0;
        }
    }

    public final void draw(final Graphics g) {
        // The + 1 is there because frames start at slot 1. Sequence entries are frame numbers
        // counted from 0.
        final int frameWanted =
            frameSequence == null
                ? frameIndex + 1
                : frameSequence[frameIndex] + 1;

        g.drawImage(frames[frameWanted], x, y,
                    Graphics.TOP | Graphics.LEFT);
    }

    public final void setSequence(final int[] aSequence) {
        // The sequence is copied, so later changes to the caller's array have no effect. Passing
        // null goes back to plain frame order.
        frameSequence = null;
        if (aSequence != null) {
            frameSequence = new int[aSequence.length];
            System.arraycopy(aSequence, 0, frameSequence,
                             0, aSequence.length);
        }
        // The index is reset so it cannot point past the end of the new, possibly shorter,
        // sequence.
        frameIndex = 0;
    }

    /**
     * Populates the <code>frames</code> by slicing parts from
     * <code>source</code> image.
     */
    private void sliceFrames(final Image source,
                             final int frameWidth,
                             final int frameHeight){

        final int colsInSource = source.getWidth() / frameWidth;
        final int rowsInSource = source.getHeight() / frameHeight;

        // Frames are stored from slot 1, so slot 0 stays null and the array gets one extra row.
        // Example: a 64x32 source with 16x16 frames gives 4 columns and 2 rows, an array of 12,
        // frames in slots 1 to 8.
        frames = new Image[(rowsInSource + 1) * colsInSource];

        for (int row = 0; row < rowsInSource; ++row) {
            for (int column = 0; column < colsInSource; ++column) {
                frames[(row * colsInSource + column) + 1]
                    = Image.createImage(source,
                                        column * frameWidth,
                                        row * frameHeight,
                                        frameWidth, frameHeight,
                                        
                                        Sprite.TRANS_NONE);
            }
        }
    }
}
