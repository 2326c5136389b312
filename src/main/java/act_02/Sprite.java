/*
 * Base type for drawable actors: static references to the canvas and loader, an animation cursor
 * per sprite, and box overlap tests. setup must run before any sprite reads game or assets. draw
 * calls advanceFrame to turn the step into a frame id, renders each part of that frame, then
 * increments the step. Subclasses supply update and may override getMirror, prepareFrame,
 * getBounds and draw.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite {
    static GameCanvas game;

    static GameLoader assets;

    int posX;

    int posY;

    int nextX;

    int nextY;

    /**
     * First index into every asset table: frames, regions, animations and boxes.
     */
    int kind;

    short[] cells;

    short frameId;

    byte animId;

    /**
     * Index into the current animation's frame list; advanceFrame wraps it back to 0.
     */
    byte frameStep;

    short width;

    short height;

    int drawX = 0;

    int drawY = 0;

    int lastMove;

    int fallSpeed;

    boolean active;

    boolean paused;

    boolean visible = true;

    abstract void update();

    void draw(Graphics g) {
        if (visible) {
            this.advanceFrame();
            short[] parts = assets.spriteFrames[this.kind][this.frameId];
            for (int part = 0; part < parts.length / 4; part++) {
                int k = part * 4;
                short[] region = assets.spriteRegions[this.kind][Math.abs(parts[k + 1]) - 1];
                byte transform = quadrant(parts[k], parts[k + 1]);
                int picID = Math.abs(parts[k]);
                Image pic = game.actImages[picID];
                if (pic == null) {
                    System.out.println("PIC NOT EXIST picId = " + picID + " SP = " + (game.levelId + 1));
                    continue;
                }
                if (pic != null)
                    switch (this.getMirror()) {
                        case 0:
                            this.drawX = this.posX + parts[k + 2] - game.viewX;
                            this.drawY = this.posY + parts[k + 3] - game.viewY;
                            // Runs after drawX and drawY are set and before they are passed on, so
                            // an override can adjust the draw position.
                            this.prepareFrame();
                            assets.drawSprite(g, region, this.drawX, this.drawY, transform, pic);
                            break;
                        case 1:
                            this.drawX = this.posX - parts[k + 2] - region[2] - game.viewX;
                            this.drawY = this.posY + parts[k + 3] - game.viewY;
                            this.prepareFrame();
                            assets.drawSpriteFlipped(g, region, this.drawX, this.drawY, transform, pic);
                            break;
                        case 2:
                            this.drawX = this.posX + parts[k + 2] - game.viewX;
                            this.drawY = this.posY - parts[k + 3] - region[3] - game.viewY;
                            this.prepareFrame();
                            assets.drawSpriteRotated(g, region, this.drawX, this.drawY, transform, pic);
                            break;
                    }
            }
        }
        // The step advances even while hidden, so animations keep time during blinking.
        this.frameStep = (byte) (this.frameStep + 1);
    }

    /**
     * Box is {x, y, width, height}. Strict comparisons mean touching edges do not count: an area
     * at x 0 with width 10 misses a box at x 10. A null box never intersects.
     */
    static boolean intersectsArea(int areaX, int areaY, int width, int height, int[] box) {
        if (box == null)
            return false;
        int bx = 0;
        int by = 1;
        return (areaX < box[bx] + box[2] && areaX + width > box[bx] && areaY < box[by] + box[3] && areaY + height > box[by]);
    }

    /**
     * Same strict test for two boxes; either one null gives false.
     */
    static boolean intersectsBoxes(int[] boxA, int[] boxB) {
        if (boxA == null || boxB == null)
            return false;
        int bx = 0;
        int by = 1;
        int width = 2;
        int height = 3;
        return (boxA[bx] < boxB[bx] + boxB[width] && boxA[bx] + boxA[width] > boxB[bx] && boxA[by] < boxB[by] + boxB[height] && boxA[by] + boxA[height] > boxB[by]);
    }

    /**
     * Tiles are 16 pixels square; tile 2 covers x 32 to 47.
     */
    static boolean tileOverlaps(int tileX, int tileY, int left, int top, int width, int height) {
        final int TILE = 16;
        return (tileX * TILE < left + width && tileX * TILE + TILE > left && tileY * TILE < top + height && tileY * TILE + TILE > top);
    }

    /**
     * Wraps both rectangles in new arrays on each call.
     */
    static boolean boxOverlaps(int leftA, int topA, int widthA, int heightA, int leftB, int topB, int widthB, int heightB) {
        return intersectsBoxes(new int[] { leftA, topA, widthA, heightA }, new int[] { leftB, topB, widthB, heightB });
    }

    int[] getBounds() {
        // Offsets and sizes are stored as x,y pairs per animation: animId 3 reads indices 6 and 7.
        int x = this.posX + assets.spriteBoxOffsets[this.kind][this.animId << 1];
        int y = this.posY + assets.spriteBoxOffsets[this.kind][(this.animId << 1) + 1];
        int width = assets.spriteBoxSizes[this.kind][this.animId << 1];
        int height = assets.spriteBoxSizes[this.kind][(this.animId << 1) + 1];
        return new int[] { x, y, width, height };
    }

    // Returns 0 to 3 from the signs of the two values.
    static byte quadrant(int picId, int regionId) {
        if (picId >= 0 && regionId >= 0)
            return 0;
        if (picId >= 0 && regionId < 0)
            return 1;
        if (picId < 0 && regionId >= 0)
            return 2;
        return 3;
    }

    void prepareFrame() {
    }

    void setAnimation(int animId) {
        this.frameStep = 0;
        // Reads frame 0 of the new animation, so frameId is valid before the next draw.
        this.frameId = (short) assets.spriteAnims[this.kind][animId][this.frameStep];
        this.animId = (byte) animId;
    }

    /**
     * Wraps to step 0 once the step runs past the last frame of the animation, or past 127 while
     * the sprite was hidden, where the byte step turns negative.
     */
    void advanceFrame() {
        if (this.frameStep < 0 || this.frameStep > assets.spriteAnims[this.kind][this.animId].length - 1)
            this.frameStep = 0;
        this.frameId = (short) assets.spriteAnims[this.kind][this.animId][this.frameStep];
    }

    byte getMirror() {
        return 0;
    }

    /**
     * Image id 50 always yields null; any missing image is logged with the 1-based level number
     * and returns null.
     */
    Image getPicture(int imageId) {
        Image image = null;
        switch (imageId) {
            case 50:
                image = null;
                break;
            default:
                image = game.actImages[imageId];
                break;
        }
        if (image != null)
            return image;
        System.out.println("PIC NOT EXIST picId = " + imageId + " SP = " + (game.levelId + 1));
        return null;
    }

    /**
     * Sets the references shared by every sprite; needed before constructing or drawing any.
     */
    static void setup(GameCanvas canvas, GameLoader gameLoader) {
        game = canvas;
        assets = gameLoader;
    }
}
