/*
 * A 32 by 33 actor that falls under gravity, lands on solid tiles, pressure doors and active
 * blocks, and is pushed out of blocking columns. It moves sideways only through tryMove. update
 * applies gravity and collision each tick and, for animation 1, calls updateState, which handles
 * death and the hit blink. lastMove holds the dx of the latest tryMove until the next update
 * clears it.
 */
package act_02;

public class Walker extends Sprite {
    /**
     * Hit points, set to 10 only for animation 1; at zero or below the walker dies.
     */
    int life;

    /**
     * Zero when idle; any nonzero value starts a blink that updateState runs up to 6.
     */
    int blinkTimer;

    /**
     * Pressure door the walker rests on, or null once it no longer overlaps.
     */
    ScreenObject door;

    void setDoor(ScreenObject door) {
        this.door = door;
    }

    boolean hasDoor() {
        return (this.door != null);
    }

    void update() {
        // Taken before gravity moves posY, so the door tests below use the previous position.
        int[] bounds = getBounds();
        this.posY += this.fallSpeed;
        // The foot span is inset 2 pixels on each side, so a corner does not catch the next
        // column.
        int left = game.tileIndex(this.posX - this.width / 2 + 2);
        int right = game.tileIndex(this.posX + this.width / 2 - 2);
        int bottom = game.tileIndex(this.posY);
        boolean grounded = false;
        for (int tileX = left; tileX <= right; tileX++) {
            int tile = game.tileValueAt(tileX, bottom);
            if (MapSprite.isFallable(tile, this.fallSpeed)) {
                grounded = true;
                // posY is the bottom edge; landing snaps it to the top of the tile row.
                this.posY = bottom * 16;
                this.fallSpeed = 0;
                break;
            }
        }
        if (!grounded) {
            // Unsupported, fall speed grows by 4 per tick up to 16: 4, 8, 12, 16.
            this.fallSpeed += 4;
            if (this.fallSpeed >= 16)
                this.fallSpeed = 16;
        }
        if (game.pressureDoors != null) {
            for (int i = 0; i < game.pressureDoors.length; i++) {
                if (this.posY > 0 &&
                        intersectsBoxes(game.pressureDoors[i].getBounds(), bounds)) {
                    setDoor(game.pressureDoors[i]);
                    // Rests the walker on the door and registers it as the door's owner.
                    this.posY = game.pressureDoors[i].posY - game.pressureDoors[i].height + 13;
                    game.pressureDoors[i].setOwner(this);
                }
            }
            if (this.door != null &&
                    !intersectsBoxes(bounds, this.door.getBounds()))
                this.door = null;
        }
        // Only while falling; the walker may land on a block that is below it, skipping itself.
        if (this.fallSpeed > 0)
            for (int d = 0; d < game.blocks.length; d++) {
                if (game.blocks[d].active &&
                        !equals(game.blocks[d]) &&
                        intersectsBoxes(getBounds(), game.blocks[d].getBounds()) &&
                        this.posY < game.blocks[d].posY) {
                    grounded = true;
                    this.posY = game.blocks[d].posY - game.blocks[d].height + 1;
                    this.fallSpeed = 0;
                }
            }
        // Side check at half height: a blocking tile at the front edge pushes the walker left
        // until its right edge meets that column, and one at the back edge places it from the
        // front column.
        int frontX = game.tileIndex(this.posX + this.width / 2);
        int feetTileY = game.tileIndexSigned(this.posY - this.height / 2);
        if (MapSprite.isClearTile(game.tileValueAt(frontX, feetTileY)))
            this.posX = frontX * 16 - this.width / 2;
        int backX = game.tileIndex(this.posX - this.width / 2);
        if (MapSprite.isClearTile(game.tileValueAt(backX, feetTileY)))
            this.posX = (frontX - 1) * 16 + this.width / 2;
        this.lastMove = 0;
        if (this.animId == 1)
            updateState();
    }

    Walker(byte id) {
        this.posX = assets.walkerRows[id][0];
        this.posY = assets.walkerRows[id][1];
        this.animId = (byte) assets.walkerRows[id][2];
        switch (this.animId) {
            case 0:
                this.width = 32;
                this.height = 33;
                break;
            case 1:
                this.width = 32;
                this.height = 33;
                this.life = 10;
                this.blinkTimer = 0;
                break;
        }
        this.kind = 2;
        this.active = true;
    }

    void updateState() {
        // Death deactivates the walker and spawns a one-pass kind 12 animation 5 effect owned by
        // it.
        if (this.life <= 0) {
            this.active = false;
            Effect.spawnOwned(this.posX, this.posY, 1, 12, 5, this);
        }
        // Example: starting at 1, the next updates give 2 shown, 3 hidden, 4 shown, 5 hidden, then
        // 6 resets to 0 and shown.
        if (this.blinkTimer != 0) {
            this.blinkTimer++;
            if (this.blinkTimer % 2 == 0) {
                this.visible = true;
            } else {
                this.visible = false;
            }
            if (this.blinkTimer >= 6) {
                this.blinkTimer = 0;
                this.visible = true;
            }
        }
    }

    boolean tryMove(int dx) {
        // No sideways movement while falling.
        if (this.fallSpeed > 0)
            return false;
        int nextX = this.posX + dx;
        this.lastMove = dx;
        // Rows checked run from one below the top row to one above the bottom row, skipping the
        // floor row.
        int startTileY = game.tileIndexSigned(this.posY - this.height) + 1;
        int endTileY = game.tileIndexSigned(this.posY) - 1;
        int frontTileX = (dx > 0) ? game.tileIndex(nextX + this.width / 2) : game.tileIndex(nextX - this.width / 2);
        for (int tileY = startTileY; tileY <= endTileY; tileY++) {
            int tile = game.tileValueAt(frontTileX, tileY);
            // A blocking tile in the leading column snaps the walker flush against it and returns
            // false. Example: width 32 moving right into column 5 gives posX 64, so its right edge
            // is at 80.
            if (MapSprite.isClearTile(tile)) {
                if (dx > 0) {
                    nextX = frontTileX * 16 - this.width / 2;
                } else if (dx < 0) {
                    nextX = (frontTileX + 1) * 16 + this.width / 2 - 1;
                }
                this.posX = nextX;
                return false;
            }
        }
        if (dx != 0) {
            int maxX = Math.max(this.posX, nextX);
            int minX = Math.min(this.posX, nextX);
            // Each pixel position along the move is checked for floor tiles 2, 4 or -2 under the
            // foot span. The first unsupported position starts a fall, but posX still takes the
            // full move.
            for (int sampleX = minX; sampleX <= maxX; sampleX++) {
                int leftTile = game.tileIndex(sampleX - this.width / 2 + 2);
                int rightTile = game.tileIndex(sampleX + this.width / 2 - 2);
                int bottomTile = game.tileIndex(this.posY);
                boolean support = false;
                for (int tx = leftTile; tx <= rightTile; tx++) {
                    int tile = game.tileValueAt(tx, bottomTile);
                    if (tile == 2 || tile == 4 || tile == -2) {
                        support = true;
                        break;
                    }
                }
                if (!support) {
                    this.fallSpeed += 4;
                    if (this.fallSpeed >= 16)
                        this.fallSpeed = 16;
                    break;
                }
                this.posY = bottomTile * 16;
                this.fallSpeed = 0;
            }
        }
        this.posX = nextX;
        return true;
    }

    /**
     * Tests a box against two probes, each 2 wide and 15 tall, one at each side edge and starting
     * 8 below the top; a null box gives false.
     */
    boolean collidesWith(int[] bounds) {
        if (bounds == null)
            return false;
        int[] feet = {
                this.posX - this.width / 2,
                this.posY - this.height + 8, 2, 15
        };
        int[] feet2 = {
                this.posX + this.width / 2 - 2,
                this.posY - this.height + 8, 2, 15
        };
        return (intersectsBoxes(bounds, feet) ||
                intersectsBoxes(bounds, feet2));
    }
}
