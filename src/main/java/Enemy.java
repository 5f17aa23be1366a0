/*
 * Keeps one enemy's pixel position on a grid of 16-pixel tiles and wanders it through the stage
 * map. When no story event is active, each move call runs chooseDirection. That step either shifts
 * the movement offset by speed in one of eight directions or draws a new random direction when a
 * wall marker, the map edge or the distance limit blocks the way. The screen, frame and tile-span
 * getters size the frame from the same static StageMap tables: current stage, sprite sheet ids,
 * images and animation grid sizes. Types without images use a fixed 48 by 34 frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Moves by pixel offsets from its tile position. Types below the stage's image count have frames
 * and move; the type equal to that count is flagged special.
 */
public class Enemy {
    /**
     * Used only to draw a new moveDirection after a blocked or out-of-map step.
     */
    Random random = new Random();
    /**
     * Base pixel position from the constructor or setPosition; movement changes only offsetX and
     * offsetY, and every position here is base plus offset.
     */
    int posX = 0;
    int posY = 0;
    /**
     * Pixels added to an offset per successful step; with the 55-pixel tests, a straight walk from
     * offset 0 turns once the offset reaches 56, after 14 steps.
     */
    int speed = 4;
    /**
     * Movement accumulated since the base position was set; for walking types it is held near ±56
     * by the limit tests in chooseDirection.
     */
    int offsetX = 0;
    int offsetY = 0;
    int type = 0;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    int state = 0;
    int special = 0;
    int facing = 0; //sprite direction, set while moving
    /**
     * Directions used by chooseDirection: 0 north, 1 west, 2 east, 3 south, 4 northwest, 5
     * northeast, 6 southwest, 7 southeast; facing becomes 0 for north and northwest, 1 for west
     * and southwest, 2 for east and northeast, 3 for south and southeast.
     */
    int moveDirection = 0; //current movement direction (0..7)

    public Enemy(int type, int x, int y) {
        this.type = type;
        // Only a type equal to the image count is special; other types at or above it also get the
        // default size and never move.
        if (type == StageMap.enemyImageCounts[StageMap.stage]) {
            special = 1;
        } else {
            special = 0;
        }
        setPosition(x, y);
    }

    int getType() {
        return type;
    }
    int getFacing() {
        return facing;
    }

    int getOffsetX() {
        return offsetX;
    }
    int getOffsetY() {
        return offsetY;
    }
    int isSpecial() {
        return special;
    }

    /**
     * Centres the frame on the 16-pixel tile with x = 8 - w/2, so the default 48 gives -16 and a
     * 32-wide frame gives -8. It then adds the movement offset and the map scroll
     * StageMap.offsetX.
     */
    int getScreenX() {
        int w = 48;
        int x = 8 - w/2;
        if (type < StageMap.enemyImageCounts[StageMap.stage]) {
            // Sheet ids in stageSprites are one-based, so 1 is subtracted to index animSizes,
            // whose first entry is the number of frame columns dividing the image width.
            int sheetIndex = StageMap.stageSprites[StageMap.stage][type][0] - 1;
            w = StageMap.enemyImages[type].getWidth()/StageMap.animSizes[sheetIndex][0];
            x = 8 - w/2;
        }
        return (posX + x + offsetX) + StageMap.offsetX;
    }

    /**
     * Same centring on the vertical axis, using the row count in animSizes; the default height 34
     * gives y = 8 - 17 = -9.
     */
    int getScreenY() {
        int h = 34;
        int y = 8 - h/2;
        if (type < StageMap.enemyImageCounts[StageMap.stage]) {
            int sheetIndex = StageMap.stageSprites[StageMap.stage][type][0] - 1;
            h = StageMap.enemyImages[type].getHeight()/StageMap.animSizes[sheetIndex][1];
            y = 8 - h/2;
        }
        return (posY + y + offsetY) + StageMap.offsetY;
    }

    /**
     * Whole tiles in |posY + offsetY|, plus one if that distance is not a multiple of 16 and one
     * more if the frame is taller than 16. Example: 36 gives 2, the remainder 4 adds 1, a 24-pixel
     * frame adds 1, result 4. Types without images get only the remainder term.
     */
    int getTileRows() {
        //return rows the image can overlap
        int rows = 0;
        int absoluteY = Math.abs(posY + offsetY);
        if (absoluteY % 16 > 0) {rows = 1;}
        if (type < StageMap.enemyImageCounts[StageMap.stage]) {
            int sheetIndex = StageMap.stageSprites[StageMap.stage][type][0] - 1;
            int h = StageMap.enemyImages[type].getHeight()/StageMap.animSizes[sheetIndex][1];
            if (h > 16) {
                rows = rows + 1;
            }
        }
        return (absoluteY/16 + rows);
    }

    /**
     * Same count as getTileRows on the horizontal axis, using the frame width.
     */
    int getTileCols() {
        //return cols the image can overlap
        int cols = 0;
        int absoluteX = Math.abs(posX + offsetX);
        if (absoluteX % 16 > 0) {cols = 1;}
        if (type < StageMap.enemyImageCounts[StageMap.stage]) {
            int sheetIndex = StageMap.stageSprites[StageMap.stage][type][0] - 1;
            int w = StageMap.enemyImages[type].getWidth()/StageMap.animSizes[sheetIndex][0];
            if (w > 16) {
                cols = cols + 1;
            }
        }
        return (absoluteX/16 + cols);
    }

    /**
     * Same frame-width formula as getScreenX without the centring; 48 for types with no image.
     */
    int getFrameWidth() {
        int w = 48;
        if (type < StageMap.enemyImageCounts[StageMap.stage]) {
            int sheetIndex = StageMap.stageSprites[StageMap.stage][type][0] - 1;
            w = StageMap.enemyImages[type].getWidth()/StageMap.animSizes[sheetIndex][0];
        }
        return w;
    }

    int getFrameHeight() {
        int h = 34;
        if (type < StageMap.enemyImageCounts[StageMap.stage]) {
            int sheetIndex = StageMap.stageSprites[StageMap.stage][type][0] - 1;
            h = StageMap.enemyImages[type].getHeight()/StageMap.animSizes[sheetIndex][1];
        }
        return h;
    }

    /**
     * Offsets are left as they are, so the enemy then sits at the new base plus any movement
     * already made.
     */
    void setPosition(int posX, int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    void setState(int state) {
        this.state = state;
    }

    int getState() {
        return state;
    }

    void move(Graphics g) {
        // Frozen while a story event runs; types without frames never move.
        if (!GameScreen.storyEventActive && type < StageMap.enemyImageCounts[StageMap.stage]) {
            chooseDirection();
        }
    }

    /**
     * Makes at most one move per call. A blocked step only draws a new random direction, so the
     * enemy stands still for that call and may draw the same direction again.
     */
    void chooseDirection() {
        //update maze position
        int mazeRow = Math.abs(posY + offsetY + 8)/16;
        int mazeCol = Math.abs(posX + offsetX + 8)/16;
        int markerAhead = 0;
        int markerBeside = 0;
        int markerCorner = 0;

        if (moveDirection == 0) {
            facing = 0;
            //check wall north
            if (mazeRow >= 1) {

                // Sheet ids 2, 4 and 7 pass over walls and also skip the 55-pixel limit, so only
                // the map edge turns them.
                if (StageMap.stageSprites[StageMap.stage][type][0] == 2 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 4 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 7) {
                    //can overlap obstacles
                    offsetY = offsetY - speed;
                } else {
                    // The wall marker sits in the top byte of each map cell; only the value 1
                    // blocks, and any other value lets the step through.
                    markerAhead = (StageMap.mapData[mazeRow - 1][mazeCol] >> 24) & 0xff;
                    // The limit is tested before stepping: from offset 0 at speed 4 the offset
                    // runs -4 to -56, and at -56 the test turns the enemy, so walking types stay
                    // within 56 pixels north of the base.
                    if (offsetY < -55 || markerAhead == 1) {
                        //wall collision
                        moveDirection = Math.abs(random.nextInt())%8;
                    } else {
                        offsetY = offsetY - speed;
                    }
                }
            } else {
                moveDirection = Math.abs(random.nextInt())%8;
            }
        } else if (moveDirection == 4) {
            facing = 0;
            //check wall northwest
            if (mazeRow >= 1 && mazeCol >= 1) {
                if (StageMap.stageSprites[StageMap.stage][type][0] == 2 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 4 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 7) {
                    //can overlap obstacles
                    offsetY = offsetY - speed;
                    offsetX = offsetX - speed;
                } else {
                    // A diagonal step needs the tile ahead, the tile beside and the corner tile
                    // between them all free, so the enemy cannot slip past a wall corner.
                    markerAhead = (StageMap.mapData[mazeRow - 1][mazeCol] >> 24) & 0xff;
                    markerBeside = (StageMap.mapData[mazeRow][mazeCol - 1] >> 24) & 0xff;
                    markerCorner = (StageMap.mapData[mazeRow - 1][mazeCol - 1] >> 24) & 0xff;
                    // On diagonals only the offsetY limit is tested.
                    if (offsetY < -55 || markerAhead == 1 || markerBeside == 1 || markerCorner == 1) {
                        //wall collision
                        moveDirection = Math.abs(random.nextInt())%8;
                    } else {
                        offsetY = offsetY - speed;
                        offsetX = offsetX - speed;
                    }
                }
            } else {
                moveDirection = Math.abs(random.nextInt())%8;
            }
        } else if (moveDirection == 5) {
            facing = 2;
            //check wall northeast
            if (mazeRow >= 1 && mazeCol < StageMap.mapData[mazeRow].length - 1) {
                if (StageMap.stageSprites[StageMap.stage][type][0] == 2 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 4 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 7) {
                    //can overlap obstacles
                    offsetY = offsetY - speed;
                    offsetX = offsetX + speed;
                } else {
                    markerAhead = (StageMap.mapData[mazeRow - 1][mazeCol] >> 24) & 0xff;
                    markerBeside = (StageMap.mapData[mazeRow][mazeCol + 1] >> 24) & 0xff;
                    markerCorner = (StageMap.mapData[mazeRow - 1][mazeCol + 1] >> 24) & 0xff;
                    if (offsetY < -55 || markerAhead == 1 || markerBeside == 1 || markerCorner == 1) {
                        //wall collision
                        moveDirection = Math.abs(random.nextInt())%8;
                    } else {
                        offsetY = offsetY - speed;
                        offsetX = offsetX + speed;
                    }
                }
            } else {
                moveDirection = Math.abs(random.nextInt())%8;
            }
        } else if (moveDirection == 1) {
            facing = 1;
            //check wall west
            if (mazeCol >= 1) {
                if (StageMap.stageSprites[StageMap.stage][type][0] == 2 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 4 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 7) {
                    //can overlap obstacles
                    offsetX = offsetX - speed;
                } else {
                    markerAhead = (StageMap.mapData[mazeRow][mazeCol - 1] >> 24) & 0xff;
                    // West applies the same -55 limit to offsetX.
                    if (offsetX < -55 || markerAhead == 1) {
                        //wall collision
                        moveDirection = Math.abs(random.nextInt())%8;
                    } else {
                        offsetX = offsetX - speed;
                    }
                }
            } else {
                moveDirection = Math.abs(random.nextInt())%8;
            }
        } else if (moveDirection == 2) {
            facing = 2;
            //check wall east
            if (mazeCol < StageMap.mapData[mazeRow].length - 1) {
                if (StageMap.stageSprites[StageMap.stage][type][0] == 2 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 4 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 7) {
                    //can overlap obstacles
                    offsetX = offsetX + speed;
                } else {
                    markerAhead = (StageMap.mapData[mazeRow][mazeCol + 1] >> 24) & 0xff;
                    // East mirrors west with an upper limit of 55.
                    if (offsetX > 55 || markerAhead == 1) {
                        //wall collision
                        moveDirection = Math.abs(random.nextInt())%8;
                    } else {
                        offsetX = offsetX + speed;
                    }
                }
            } else {
                moveDirection = Math.abs(random.nextInt())%8;
            }
        } else if (moveDirection == 3) {
            facing = 3;
            //check wall south
            if (mazeRow < StageMap.mapData.length - 1) {
                if (StageMap.stageSprites[StageMap.stage][type][0] == 2 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 4 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 7) {
                    //can overlap obstacles
                    offsetY = offsetY + speed;
                } else {
                    markerAhead = (StageMap.mapData[mazeRow + 1][mazeCol] >> 24) & 0xff;
                    if (offsetY > 55 || markerAhead == 1) {
                        //wall collision
                        moveDirection = Math.abs(random.nextInt())%8;
                    } else {
                        offsetY = offsetY + speed;
                    }
                }
            } else {
                moveDirection = Math.abs(random.nextInt())%8;
            }
        } else if (moveDirection == 6) {
            facing = 1;
            //check wall southwest
            if (mazeRow < StageMap.mapData.length - 1 && mazeCol >= 1) {
                if (StageMap.stageSprites[StageMap.stage][type][0] == 2 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 4 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 7) {
                    //can overlap obstacles
                    offsetY = offsetY + speed;
                    offsetX = offsetX - speed;
                } else {
                    markerAhead = (StageMap.mapData[mazeRow + 1][mazeCol] >> 24) & 0xff;
                    markerBeside = (StageMap.mapData[mazeRow][mazeCol - 1] >> 24) & 0xff;
                    markerCorner = (StageMap.mapData[mazeRow + 1][mazeCol - 1] >> 24) & 0xff;
                    if (offsetY > 55 || markerAhead == 1 || markerBeside == 1 || markerCorner == 1) {
                        //wall collision
                        moveDirection = Math.abs(random.nextInt())%8;
                    } else {
                        offsetY = offsetY + speed;
                        offsetX = offsetX - speed;
                    }
                }
            } else {
                moveDirection = Math.abs(random.nextInt())%8;
            }
        } else if (moveDirection == 7) {
            facing = 3;
            //check wall southeast
            if (mazeRow < StageMap.mapData.length - 1 && mazeCol < StageMap.mapData[mazeRow].length - 1) {
                if (StageMap.stageSprites[StageMap.stage][type][0] == 2 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 4 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 7) {
                    //can overlap obstacles
                    offsetY = offsetY + speed;
                    offsetX = offsetX + speed;
                } else {
                    markerAhead = (StageMap.mapData[mazeRow + 1][mazeCol] >> 24) & 0xff;
                    markerBeside = (StageMap.mapData[mazeRow][mazeCol + 1] >> 24) & 0xff;
                    markerCorner = (StageMap.mapData[mazeRow + 1][mazeCol + 1] >> 24) & 0xff;
                    if (offsetY > 55 || markerAhead == 1 || markerBeside == 1 || markerCorner == 1) {
                        //wall collision
                        moveDirection = Math.abs(random.nextInt())%8;
                    } else {
                        offsetY = offsetY + speed;
                        offsetX = offsetX + speed;
                    }
                }
            } else {
                moveDirection = Math.abs(random.nextInt())%8;
            }
        }
    }
}
