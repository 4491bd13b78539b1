public class FrameSprite {
    public static GameView director; // the GameView displays this guy

    // The images that we're using for this sprite
    public Sprite[] images; // the sprites that we should draw onto the screen
    public short imageCount; // the number of images for this sprite

    public short frame; // the index of the frame that's currently in use
    /**
     * Pixel coordinates stored as short; setPosition truncates larger ints.
     */
    public short posX = 0, posY = 0; // the position of this sprite's top left corner
    public boolean flashOn = true; // when flashing, this variable indicates when you see it

    /**
     * GameView draws lower z first. Ghost reuses the ghost's own value for the carried tile
     * sprite.
     */
    public short z; // drawing order passed in at creation

    /** Creates a new sprite using the given images */
    public FrameSprite(Sprite[] frames, short z) {
        images = frames; // save the frames as an instance variable
        this.z = z;
        // imageCount is fixed from the array given here, and a null array throws at this line.
        // getWidth and getHeight read images[0], so they need at least one image.
        imageCount = (short) images.length;
        frame = 0; // start at the first frame
    }

    // Size of the first image
    public short getWidth() {
        return (short) images[0].width;
    }

    public short getHeight() {
        return (short) images[0].height;
    }

    /* setFrame. Allows the sprite to change frames on the fly */
    public void setFrame(int frameNum) {
        frame = (short) frameNum;
    }

    /** Allows the sprite to be moved programmatically */
    public void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

}
