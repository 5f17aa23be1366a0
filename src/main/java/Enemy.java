import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Moves by pixel offsets from its tile position. Types below the stage's frame count have frames
 * and move; the type equal to that count is flagged special.
 */
public class Enemy {
    Random random = new Random();
    int posX = 0;
    int posY = 0;
    int speed = 4;
    int offsetX = 0;
    int offsetY = 0;
    int type = 0;
    int state = 0;
    int special = 0;
    int facing = 0; //sprite direction, set while moving
    int mode = 0; //current movement direction (0..7)

    public Enemy(int type, int col, int row) {
        this.type = type;
        // Only a type equal to the frame count is special; other types at or above it also get the
        // default size and never move.
        if (type == StageMap.frameCounts[StageMap.stage]) {
            special = 1;
        } else {
            special = 0;
        }
        setPosition(col, row);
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

    int getScreenX() {
        int w = 48;
        // Centres the sprite on a 16-pixel tile whose middle is at 8. The default width 48 gives x
        // = 8 - 24 = -16; a 32-pixel frame gives -8.
        int x = 8 - w/2;
        if (type < StageMap.frameCounts[StageMap.stage]) {
            int s = StageMap.stageSprites[StageMap.stage][type][0] - 1;
            // Frame width is the sheet width divided by the column count of layout s; the sprite
            // table counts layouts from 1, hence the minus one.
            w = StageMap.enemyImages[type].getWidth()/StageMap.animSizes[s][0];
            x = 8 - w/2;
        }
        return (posX + x + offsetX) + StageMap.offsetX;
    }

    int getScreenY() {
        int h = 34;
        // The default height 34 gives y = 8 - 17 = -9.
        int y = 8 - h/2;
        if (type < StageMap.frameCounts[StageMap.stage]) {
            int s = StageMap.stageSprites[StageMap.stage][type][0] - 1;
            h = StageMap.enemyImages[type].getHeight()/StageMap.animSizes[s][1];
            y = 8 - h/2;
        }
        return (posY + y + offsetY) + StageMap.offsetY;
    }

    int getTileRows() {
        //return rows the image can overlap
        int rows = 0;
        // abs mirrors negative positions, so a sprite above or left of the origin counts tiles as
        // if it were on the positive side.
        int offA = Math.abs(posY + offsetY);
        if (offA % 16 > 0) {rows = 1;}
        if (type < StageMap.frameCounts[StageMap.stage]) {
            int s = StageMap.stageSprites[StageMap.stage][type][0] - 1;
            int h = StageMap.enemyImages[type].getHeight()/StageMap.animSizes[s][1];
            if (h > 16) {
                rows = rows + 1;
            }
        }
        // For offA 20 and a 24-pixel-high frame: 20/16 = 1, plus 1 for the remainder, plus 1 for
        // height over 16, giving 3.
        return (offA/16 + rows);
    }

    int getTileCols() {
        //return cols the image can overlap
        int cols = 0;
        int offA = Math.abs(posX + offsetX);
        if (offA % 16 > 0) {cols = 1;}
        if (type < StageMap.frameCounts[StageMap.stage]) {
            int s = StageMap.stageSprites[StageMap.stage][type][0] - 1;
            int w = StageMap.enemyImages[type].getWidth()/StageMap.animSizes[s][0];
            if (w > 16) {
                cols = cols + 1;
            }
        }
        return (offA/16 + cols);
    }

    /**
     * Same frame width as getScreenX without the centring; 48 for types that have no frames.
     */
    int getWidth2() {
        int w = 48;
        if (type < StageMap.frameCounts[StageMap.stage]) {
            int s = StageMap.stageSprites[StageMap.stage][type][0] - 1;
            w = StageMap.enemyImages[type].getWidth()/StageMap.animSizes[s][0];
        }
        return w;
    }

    int getHeight2() {
        int h = 34;
        if (type < StageMap.frameCounts[StageMap.stage]) {
            int s = StageMap.stageSprites[StageMap.stage][type][0] - 1;
            h = StageMap.enemyImages[type].getHeight()/StageMap.animSizes[s][1];
        }
        return h;
    }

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
        // Frozen while the screen is busy; types without frames never move.
        if (!GameScreen.storyEventActive && type < StageMap.frameCounts[StageMap.stage]) {
            chooseDirection();
        }
    }

    /**
     * Adding 8 before dividing by 16 picks the tile holding the sprite's centre: a sum of 7 maps
     * to tile 0, a sum of 8 to tile 1.
     */
    void chooseDirection() {
        //update maze position
        int mazeRow = Math.abs(posY + offsetY + 8)/16;
        int mazeCol = Math.abs(posX + offsetX + 8)/16;
        int l1 = 0;
        int l2 = 0;
        int l3 = 0;

        // Modes are 0 north, 1 west, 2 east, 3 south, 4 northwest, 5 northeast, 6 southwest, 7
        // southeast. facing keeps only four sprite directions (0 north, 1 west, 2 east, 3 south),
        // so each diagonal reuses one of them.
        if (mode == 0) {
            facing = 0;
            //check wall north
            if (mazeRow >= 1) {

                if (StageMap.stageSprites[StageMap.stage][type][0] == 2 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 4 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 7) {
                    //can overlap obstacles
                    offsetY = offsetY - speed;
                } else {
                    // The top byte of a map cell is its collision layer; a value of 1 blocks
                    // movement.
                    l1 = (StageMap.mapData[mazeRow - 1][mazeCol] >> 24) & 0xff;
                    // An enemy may not drift more than 55 pixels above its start. Hitting that
                    // limit or a wall picks a new random direction, and no move is made this
                    // frame.
                    if (offsetY < -55 || l1 == 1) {
                        //wall collision
                        mode = Math.abs(random.nextInt())%8;
                    } else {
                        // Moves speed pixels per call, so at 4 one tile takes four calls.
                        offsetY = offsetY - speed;
                    }
                }
            } else {
                // At the top edge there is no row to test, so only a new direction is chosen.
                mode = Math.abs(random.nextInt())%8;
            }
        } else if (mode == 4) {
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
                    // Diagonal moves test both side cells and the corner, so an enemy cannot slip
                    // between two walls that meet at a corner.
                    l1 = (StageMap.mapData[mazeRow - 1][mazeCol] >> 24) & 0xff;
                    l2 = (StageMap.mapData[mazeRow][mazeCol - 1] >> 24) & 0xff;
                    l3 = (StageMap.mapData[mazeRow - 1][mazeCol - 1] >> 24) & 0xff;
                    if (offsetY < -55 || l1 == 1 || l2 == 1 || l3 == 1) {
                        //wall collision
                        mode = Math.abs(random.nextInt())%8;
                    } else {
                        offsetY = offsetY - speed;
                        offsetX = offsetX - speed;
                    }
                }
            } else {
                mode = Math.abs(random.nextInt())%8;
            }
        } else if (mode == 5) {
            // Row length is read from the current row, so rows may differ in length.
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
                    l1 = (StageMap.mapData[mazeRow - 1][mazeCol] >> 24) & 0xff;
                    l2 = (StageMap.mapData[mazeRow][mazeCol + 1] >> 24) & 0xff;
                    l3 = (StageMap.mapData[mazeRow - 1][mazeCol + 1] >> 24) & 0xff;
                    if (offsetY < -55 || l1 == 1 || l2 == 1 || l3 == 1) {
                        //wall collision
                        mode = Math.abs(random.nextInt())%8;
                    } else {
                        offsetY = offsetY - speed;
                        offsetX = offsetX + speed;
                    }
                }
            } else {
                mode = Math.abs(random.nextInt())%8;
            }
        } else if (mode == 1) {
            facing = 1;
            //check wall west
            if (mazeCol >= 1) {
                if (StageMap.stageSprites[StageMap.stage][type][0] == 2 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 4 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 7) {
                    //can overlap obstacles
                    offsetX = offsetX - speed;
                } else {
                    l1 = (StageMap.mapData[mazeRow][mazeCol - 1] >> 24) & 0xff;
                    if (offsetX < -55 || l1 == 1) {
                        //wall collision
                        mode = Math.abs(random.nextInt())%8;
                    } else {
                        offsetX = offsetX - speed;
                    }
                }
            } else {
                mode = Math.abs(random.nextInt())%8;
            }
        } else if (mode == 2) {
            facing = 2;
            //check wall east
            if (mazeCol < StageMap.mapData[mazeRow].length - 1) {
                if (StageMap.stageSprites[StageMap.stage][type][0] == 2 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 4 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 7) {
                    //can overlap obstacles
                    offsetX = offsetX + speed;
                } else {
                    l1 = (StageMap.mapData[mazeRow][mazeCol + 1] >> 24) & 0xff;
                    // East and south use a +55 pixel limit, matching the -55 used for west and
                    // north.
                    if (offsetX > 55 || l1 == 1) {
                        //wall collision
                        mode = Math.abs(random.nextInt())%8;
                    } else {
                        offsetX = offsetX + speed;
                    }
                }
            } else {
                mode = Math.abs(random.nextInt())%8;
            }
        } else if (mode == 3) {
            facing = 3;
            //check wall south
            if (mazeRow < StageMap.mapData.length - 1) {
                if (StageMap.stageSprites[StageMap.stage][type][0] == 2 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 4 ||
                    StageMap.stageSprites[StageMap.stage][type][0] == 7) {
                    //can overlap obstacles
                    offsetY = offsetY + speed;
                } else {
                    l1 = (StageMap.mapData[mazeRow + 1][mazeCol] >> 24) & 0xff;
                    if (offsetY > 55 || l1 == 1) {
                        //wall collision
                        mode = Math.abs(random.nextInt())%8;
                    } else {
                        offsetY = offsetY + speed;
                    }
                }
            } else {
                mode = Math.abs(random.nextInt())%8;
            }
        } else if (mode == 6) {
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
                    l1 = (StageMap.mapData[mazeRow + 1][mazeCol] >> 24) & 0xff;
                    l2 = (StageMap.mapData[mazeRow][mazeCol - 1] >> 24) & 0xff;
                    l3 = (StageMap.mapData[mazeRow + 1][mazeCol - 1] >> 24) & 0xff;
                    if (offsetY > 55 || l1 == 1 || l2 == 1 || l3 == 1) {
                        //wall collision
                        mode = Math.abs(random.nextInt())%8;
                    } else {
                        offsetY = offsetY + speed;
                        offsetX = offsetX - speed;
                    }
                }
            } else {
                mode = Math.abs(random.nextInt())%8;
            }
        } else if (mode == 7) {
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
                    l1 = (StageMap.mapData[mazeRow + 1][mazeCol] >> 24) & 0xff;
                    l2 = (StageMap.mapData[mazeRow][mazeCol + 1] >> 24) & 0xff;
                    l3 = (StageMap.mapData[mazeRow + 1][mazeCol + 1] >> 24) & 0xff;
                    if (offsetY > 55 || l1 == 1 || l2 == 1 || l3 == 1) {
                        //wall collision
                        mode = Math.abs(random.nextInt())%8;
                    } else {
                        offsetY = offsetY + speed;
                        offsetX = offsetX + speed;
                    }
                }
            } else {
                mode = Math.abs(random.nextInt())%8;
            }
        }
    }
}
