/*
 * Loads a sprite description from a resource: source rectangles, animations made of timed frames,
 * and frames made of placed rectangles. It draws the current animation frame by clipping pieces
 * out of GameResources.images. Animation state is held in animIndex, frameIndex, lastTime, loop
 * and ended; draw advances it by elapsed time, and setAnim and forceAnim restart it. Subclasses
 * share one loaded description among many on-screen objects by copying each object's state into
 * these fields before calling draw and saving it afterwards. setPartImage redirects groups of
 * rectangles to another image slot.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class Sprite
{

    public byte bankId;
    /**
     * Indexed by animation, then frame; each frame holds its duration and the index of its piece
     * list in parts.
     */
    public byte[][][] animFrames;
    /**
     * Each entry is height, width, then the x and y of the rectangle within its image.
     */
    public short[][] frameBounds;
    /**
     * Each frame has a list of pieces of seven shorts; draw reads the x offset from entry 2, the y
     * offset from entry 5 and the rectangle index from entry 6.
     */
    public short[][][] parts;
    /**
     * Image slot for each rectangle, initialised to bankId and changed by setPartImage.
     */
    public byte[] imageIndex;
    public byte mode;
    public byte hasMapping;
    public short[][] mapping;
    public byte animIndex;
    public byte frameIndex;
    public long lastTime;
    public boolean loop;
    public boolean ended;

    public Sprite(final String path) {
        this.bankId = -1;
        this.animIndex = 0;
        this.frameIndex = 0;
        this.lastTime = 0L;
        this.loop = false;
        this.ended = false;
        this.mode = 0;
        this.hasMapping = 0;
        this.loadFile(path);
    }

    private void startAnim(final int anim, final boolean loop) {
        this.animIndex = (byte) anim;
        this.loop = loop;
        this.lastTime = System.currentTimeMillis();
        this.ended = false;
        this.frameIndex = 0;
    }

    public final void setAnim(final int anim, final boolean loop) {
        if (anim < 0) {
            return;
        }
        if (anim >= this.animFrames.length) {
            return;
        }
        // Asking for the animation already playing does nothing, so calling this every frame does
        // not restart it.
        if (anim == this.animIndex) {
            return;
        }
        this.startAnim(anim, loop);
    }

    public final void forceAnim(final int anim, final boolean loop) {
        // Unlike setAnim, this restarts even the current animation and does no range check, so
        // anim must be a valid index.
        this.startAnim(anim, loop);
    }

    public final void advanceFrame() {
        ++this.frameIndex;
        if (this.frameIndex >= this.animFrames[this.animIndex].length) {
            // A three-frame non-looping animation stays on frame 2 with ended set, and later calls
            // keep it there.
            if (this.loop) {
                this.frameIndex = 0;
                this.ended = false;
            } else {
                this.frameIndex = (byte) (this.animFrames[this.animIndex].length - 1);
                this.ended = true;
            }
        }
    }

    public void draw(final Graphics graphics, final int x, final int y) {
        final long currentTimeMillis;
        // each frame lasts its stored duration in 80 ms ticks
        if ((currentTimeMillis = System.currentTimeMillis()) - this.lastTime >= this.animFrames[this.animIndex][this.frameIndex][0] * 80L) {
            this.advanceFrame();
            this.lastTime = currentTimeMillis;
        }
        final byte frame = this.animFrames[this.animIndex][this.frameIndex][1];
        for (int i = 0; i < this.parts[frame].length; ++i) {
            final short boundsIndex = this.parts[frame][i][6];
            final short partX = this.parts[frame][i][2];
            final short partY = this.parts[frame][i][5];
            graphics.setClip(x + partX, y + partY, this.frameBounds[boundsIndex][1], this.frameBounds[boundsIndex][0]);
            // The image is shifted back by the rectangle's source position so that only that
            // rectangle falls inside the clip.
            graphics.drawImage(GameResources.images[this.imageIndex[boundsIndex]], x + partX - this.frameBounds[boundsIndex][2], y + partY - this.frameBounds[boundsIndex][3], 0);
        }
    }

    public final void loadFile(final String path) {
        this.readData("a".getClass().getResourceAsStream(path));
    }

    public final void setPartImage(final byte group, final byte image) {
        if (this.hasMapping == 0) {
            return;
        }
        if (group < 0 || group >= this.mapping.length) {
            return;
        }
        // A stored range of 3 to 5 becomes 2 to 4 after loading and covers rectangles 2, 3 and 4.
        if (this.mode == 1) {
            for (int i = this.mapping[group][0]; i <= this.mapping[group][1]; ++i) {
                this.imageIndex[i] = image;
            }
        } else {
            for (int j = 0; j < this.mapping[group].length; ++j) {
                this.imageIndex[this.mapping[group][j]] = image;
            }
        }

        // An empty slot is passed to GameResources.retainImage before the sprite draws from it.
        if (GameResources.images[image] == null) {
            GameResources.retainImage(image);
        }

    }

    public final void readData(final InputStream inputStream) {
        try {
            // A missing resource leaves all the arrays null.
            if (inputStream == null) {
                return;
            }
            final DataInputStream dataInputStream = new DataInputStream(inputStream);
            this.bankId = dataInputStream.readByte();

            GameResources.ensureImage(this.bankId);

            this.hasMapping = dataInputStream.readByte();
            int count;
            // The rectangle count is read as an unsigned byte, which allows up to 255.
            if ((count = dataInputStream.readByte()) < 0) {
                count += 256;
            }
            this.frameBounds = new short[count][4];
            this.imageIndex = new byte[this.frameBounds.length];
            for (int i = 0; i < this.frameBounds.length; ++i) {
                for (int j = 0; j < 4; ++j) {
                    this.frameBounds[i][j] = dataInputStream.readShort();
                }
                // Every rectangle starts on the bank image named by the file's first byte.
                this.imageIndex[i] = this.bankId;
            }
            this.animFrames = new byte[dataInputStream.readByte()][][];
            for (int anim = 0; anim < this.animFrames.length; ++anim) {
                this.animFrames[anim] = new byte[dataInputStream.readByte()][2];
                for (int frame = 0; frame < this.animFrames[anim].length; ++frame) {
                    this.animFrames[anim][frame][0] = dataInputStream.readByte();
                    this.animFrames[anim][frame][1] = dataInputStream.readByte();
                }
            }
            this.parts = new short[dataInputStream.readByte()][][];
            for (int part = 0; part < this.parts.length; ++part) {
                this.parts[part] = new short[dataInputStream.readByte()][];
                for (int piece = 0; piece < this.parts[part].length; ++piece) {
                    this.parts[part][piece] = new short[7];
                    for (int value = 0; value < 7; ++value) {
                        this.parts[part][piece][value] = dataInputStream.readShort();
                    }
                }
            }
            if (this.hasMapping > 0) {
                this.mapping = new short[dataInputStream.readByte()][];
                this.mode = dataInputStream.readByte();
                for (int group = 0; group < this.mapping.length; ++group) {
                    // mode 1 stores an index range, mode 0 an explicit index list (both 1-based in the file)
                    if (this.mode == 1) {
                        (this.mapping[group] = new short[2])[0] = dataInputStream.readShort();
                        this.mapping[group][1] = dataInputStream.readShort();
                        --this.mapping[group][0];
                        --this.mapping[group][1];
                    }
                    if (this.mode == 0) {
                        this.mapping[group] = new short[dataInputStream.readByte()];
                        for (int entry = 0; entry < this.mapping[group].length; ++entry) {
                            this.mapping[group][entry] = dataInputStream.readShort();
                            --this.mapping[group][entry];
                        }
                    }
                }
            }

            inputStream.close();
        } catch (Exception ex) {
            System.out.println("read err");
            ex.printStackTrace();
        }
    }
}
