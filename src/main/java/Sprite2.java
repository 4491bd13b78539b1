public class Sprite2 {
    public static GameView director; // the GameView displays this guy

    // The images that we're using for this sprite
    public Sprite[] layers; // the sprites that we should draw onto the screen
    public short layerCount; // the number of layers for this sprite

    public short frame; // the index of the frame that's currently in use
    /**
     * Pixel coordinates stored as short; setPosition truncates larger ints.
     */
    public short posX = 0, posY = 0; // the position of this sprite's top left corner
    public boolean flashOn = true; // when flashing, this variable indicates when you see it

    /**
     * Actor passes its transparentColor here. Ghost reuses the ghost's own value for the carried
     * tile sprite.
     */
    public short heading; // display attribute passed in at creation

    /** Creates a new sprite using the given images */
    public Sprite2(Sprite[] frames, short heading) {
        layers = frames; // save the frames as an instance variable
        this.heading = heading;
        // layerCount is fixed from the array given here, and a null array throws at this line.
        // getTileX and getTileY read layers[0], so they need at least one layer.
        layerCount = (short) layers.length;
        frame = 0; // start at the first frame
    }

    // Size of the first layer
    public short getTileX() {
        return (short) layers[0].width;
    }

    public short getTileY() {
        return (short) layers[0].height;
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
