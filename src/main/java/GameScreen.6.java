import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements CommandListener
{
	// --------------------------------------------------------------
	// Static fields (shared global state)
	// --------------------------------------------------------------
	public static byte gameState = 100; // Current game state machine value
	private static int lastKey2 = 0; // Last key pressed (raw keyCode from keyPressed)
	static Image uiSprites = null; // UI sprite sheet: panel frames and box borders
	Image iconImage = null; // Icon sprite sheet, used for the stage name box background
	Font font; // Font used for measuring text height
	static int screenWidth = 176; // Screen width in pixels
	static int screenHeight = 208; // Screen height in pixels
	static boolean loadingDone = true;
	String[] labels;
	String[] messages;
	static boolean isBusy = false; // True while the wipe transition is in progress
	
	// Battle sub-state
	int battleState;
	
	int[][] offsets;
	
	// ---- Instance fields ----
	int animFrame2; // Fade-in animation counter
	int resultIndex; // Width of each black column drawn by the wipe transition
	int lastKey; // Wipe direction: -1 = not decided, 0 = opening, 1 = closing

	/**
	 * Draws a resizable panel frame using the uiSprites sprite sheet.
	 * Fills the interior with black, then draws the top border, side borders (repeating every
	 * 22px), and bottom border. Used for dialog backgrounds and list panels.
	 *
	 * @param g       Graphics context
	 * @param x       Left edge of the panel on screen
	 * @param y       Top edge of the panel on screen
	 * @param w       Total width of the panel
	 * @param h       Total height of the panel
	 * @param variant 0 = single top border from sprite sheet row 0;
	 *                1 = top border composed of several pieces of sprite sheet row 0
	 */
	void drawFramedPanel(Graphics g, int x, int y, int w, int h, int variant)//主线界面的大框
	{
	    // Fill interior (9px inset on each side, 2px top and bottom) with black
		g.setColor(0);
	    g.fillRect(x + 9, y + 2, w - 18, h - 4);
	
	    if (variant == 0)
	    {
	        // Single top border from uiSprites row 0, full width
	        drawImageRegion(g, x, y, uiSprites, 0, 0, 176, 10);
	    }
	    else if (variant == 1)
	    {
	    	//两端以及中间两段，
	        drawImageRegion(g, x, y, uiSprites, 0, 0, 55, 10);
	        // Pieces join without gaps: 0–55, then source 15–55 at 55–95, then source 15–46 at
	        // 95–126, then source 126–176 at 126–176. Top and bottom borders are always 176px wide
	        // whatever w is.
	        drawImageRegion(g, x + 126, y, uiSprites, 126, 0, 50, 10);
	        drawImageRegion(g, x + 55, y, uiSprites, 15, 0, 40, 10);
	        drawImageRegion(g, x + 95, y, uiSprites, 15, 0, 31, 10);
	        
	    }
	    
    	// Bottom border from uiSprites row 36, full width
	    drawImageRegion(g, x, y + h - 9, uiSprites, 0, 36, 176, 9);
	
	    // Side borders (9px wide each), repeating every 22px tall
	    for(int i = 0;i<(h-19)/22;i++)
	    {
	    	// The tile count leaves out the 10px top and 9px bottom borders. For example, h=100
	    	// gives 81/22 = 3 tiles.
	    	drawImageRegion(g, x, y + 10 + 22*i, uiSprites, 0, 10, 9, 22);//左
	        drawImageRegion(g, x + w - 9, y + 10 +22*i, uiSprites, 167, 10, 9, 22);//右
	    }
	    
	    // Remainder strip for leftover height after full 22px tiles
	    drawImageRegion(g, x, y + 10 + 22 * ((h - 19) / 22), uiSprites, 0, 10, 9, (h - 19) % 22);
	    // The remainder strip ends exactly where the bottom border starts (h=100: 15px at y+76 to
	    // y+91). A remainder of 0 gives a zero-height clip and draws nothing.
	    drawImageRegion(g, x + w - 9, y + 10 + 22 * ((h -19) / 22), uiSprites, 167, 10, 9, (h - 19) % 22);

	}	
    /**
     * Draws a filled rectangle with decorative corner and edge border sprites
     * from uiSprites. Used for status panels and information boxes.
     * Fill area is inset 3px on each side from the given bounds.
     *
     * @param g         Graphics context
     * @param x         Left edge of the box (corner sprite position)
     * @param y         Top edge of the box
     * @param w         Total width
     * @param h         Total height
     * @param fillColor RGB color to fill the interior
     * @param theme     0 = 8x8 corner sprites (rows 10/28)
     *                  1 = 6x6 alternate corner sprites (rows 10/27)
     */
    void drawBorderedBox(Graphics g, int x, int y, int w, int h, int fillColor, int theme)//浮层
    {
        // Fill interior, inset 3px on each side from the box bounds
        g.setColor(fillColor);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);

        if (theme == 0)
        {
            // Draw four 8x8 corner sprites (top-left, bottom-left, top-right, bottom-right)
            drawImageRegion(g, x,         y,         uiSprites, 9,  10, 8, 8);
            drawImageRegion(g, x,         y + h - 8, uiSprites, 9,  28, 8, 8);
            drawImageRegion(g, x + w - 8, y,         uiSprites, 27, 10, 8, 8);
            drawImageRegion(g, x + w - 8, y + h - 8, uiSprites, 27, 28, 8, 8);
        }
        else if (theme == 1)
        {
            // Draw four 6x6 alternate corner sprites for a smaller decorative frame
            drawImageRegion(g, x + 2,     y,         uiSprites, 35, 10, 6, 6);
            // Theme 1 corners are 6px, but edges still start 8px in. Any other theme value draws
            // fill and edges with no corners.
            drawImageRegion(g, x + 2,     y + h - 8, uiSprites, 35, 27, 6, 6);
            drawImageRegion(g, x + w - 8, y,         uiSprites, 55, 10, 6, 6);
            drawImageRegion(g, x + w - 8, y + h - 8, uiSprites, 55, 27, 6, 6);
        }

        // Tile horizontal edge sprites along top and bottom (10px wide pieces, 3px tall)
        if (w > 16)
        {
            // There are 8px corners at each end. For example, w=45 gives 29px of edge: full tiles
            // at x+8 and x+18, then a 9px tile at x+28 that ends at x+37. When (w-16)%10 is 0, the
            // last pass has width 0 and draws nothing.
            for (int i = 0; i < (w - 16) / 10 + 1; i++)
            {
                if (w - 16 - 10 * i >= 10)
                {
                    drawImageRegion(g, x + 8 + 10 * i, y,         uiSprites, 17, 10, 10, 3); // top edge
                    drawImageRegion(g, x + 8 + 10 * i, y + h - 3, uiSprites, 17, 33, 10, 3); // bottom edge
                }
                else
                {
                    // Final partial tile to fill remaining width
                	drawImageRegion(g, x + 8 + 10 * i, y,         uiSprites, 17, 10, (w - 16) % 10, 3);
                	drawImageRegion(g, x + 8 + 10 * i, y + h - 3, uiSprites, 17, 33, (w - 16) % 10, 3);
                }
            }
        }

        // Tile vertical edge sprites along left and right sides (3px wide, 10px tall pieces)
        if (h > 16)
        {
            for (int i = 0; i < (h - 16) / 10 + 1; i++)
            {
                if (h - 16 - 10 * i >= 10)
                {
                    drawImageRegion(g, x,         y + 8 + 10 * i, uiSprites, 9,  18, 3, 10); // left edge
                    drawImageRegion(g, x + w - 3, y + 8 + 10 * i, uiSprites, 32, 18, 3, 10); // right edge
                }
                else
                {
                    drawImageRegion(g, x,         y + 8 + 10 * i, uiSprites, 9,  18, 3, (h - 16) % 10);
                    drawImageRegion(g, x + w - 3, y + 8 + 10 * i, uiSprites, 32, 18, 3, (h - 16) % 10);
                }
            }
        }
    }

    /**
     * Clears the screen to black and draws a bordered box with a place name
     * centered in it.
     *
     * @param g         Graphics context
     * @param stageIndex Index into the place name string table
     */
    void drawMessageBox(Graphics g, int stageIndex)//显示选定的关卡名字
    {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Box background: five 16px tiles plus one 10px tile, 90px in total
        int midDiv = 5;
        for (int i = 0; i < midDiv; i++) {
            drawImageRegion(g, screenWidth / 2 - 45 + i * 16, screenHeight / 2 - 8, iconImage, 13, 0, 16, 16);
        }
        // 5×16 + 10 = 90px, matching the border width below. The box starts 45px left of centre.
        drawImageRegion(g, screenWidth / 2 - 45 + 5*16, screenHeight / 2 - 8, iconImage, 13, 0, 10, 16);
        // Gold border around the box
        g.setColor(0xEFB500);
        // drawRect covers width+1 by height+1 pixels, so the border is 91×17.
        g.drawRect(screenWidth / 2 - 45, screenHeight / 2 - 8, 90, 16);

        // Place name text in white
        g.setColor(0xffffff);
        // The text is centred vertically by raising its top by half the font height. font must be
        // set, and stageIndex must be within placeNames.
        g.drawString(placeNames[stageIndex], screenWidth / 2, screenHeight / 2 - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }
    
    /**
     * Drives the fade-in animation.
     * While animFrame2 < 20: if no wipe is in progress, advances animFrame2 by 2
     * each tick; otherwise draws the wipe instead.
     *
     * @param g Graphics context
     * @param x Unused
     * @param y Unused
     * @param w Unused
     * @param h Unused
     */
    void updateFadeIn(Graphics g, int x, int y, int w, int h)
    {
        // The fade stops at 20, which is 10 ticks from 0. While a wipe runs, the fade pauses and
        // the wipe is drawn instead. isBusy is only cleared inside drawWipe.
        if (animFrame2 < 20)
        {
            if (!isBusy)
            {
                animFrame2 += 2; // Advance fade
            }
            else
            {
                drawWipe(g); // Wipe in progress — wipe takes over
            }
        }
    }
    
    /**
     * Draws the wipe transition. Each of the 8 vertical screen columns draws a
     * black rectangle of width resultIndex. When the rectangles reach the column
     * width (or shrink back to zero), the transition is complete.
     *
     * lastKey == 0 means the wipe is opening (rect grows), lastKey == 1 means closing (resultIndex shrinks).
     */
    void drawWipe(Graphics g)
    {
    	if(isBusy)
    	{
    		// The direction is only picked when lastKey is -1. A wipe that starts from 0 widens
    		// the black strips, and one that starts from 22 or more (screenWidth/8 at 176) narrows
    		// them. After a widening wipe, resultIndex stays at 24, so the next wipe narrows.
    		if (resultIndex == 0 && lastKey == -1) {
                lastKey = 0; // Start expanding
            }
            else if (resultIndex >= screenWidth / 8 && lastKey == -1) {
                lastKey = 1; // Start contracting
            }
            g.setColor(0);
            // Draw one black rect per column (each column is screenWidth/8 wide)
            for (int col = 0; col < 8; col++) {
                // Strips are drawn before resultIndex changes, so the finishing tick still paints
                // the last width. At 24 each strip overlaps the next column by 2px.
                g.fillRect(screenWidth / 8 * col, 0, resultIndex, screenHeight);
            }
            if (lastKey == 0) {
                // Opening: grow rect wider each tick
            	if (resultIndex < screenWidth / 8) {
                    // From 0 this takes 0, 4, …, 20, 24, which is 7 ticks including the finishing
                    // one.
                    resultIndex += 4;
                } 
                else {
                    isBusy = false; // Wipe fully open — animation complete
                    lastKey = -1;
                }
            }
            else {
                // Closing: shrink rect
                if (resultIndex >= 4) {
                    // A value below 4 is snapped to 0 on the finishing tick, so resultIndex never
                    // goes negative.
                    resultIndex -= 4;
                }
                else {
                    resultIndex = 0;
                    isBusy = false; // Wipe fully closed — animation complete
                    lastKey = -1;
                }
            }
    	}
    	
    }
    public void keyPressed(int keyID) { lastKey2 = keyID; }
    public void keyReleased(int keyID)
    {
        // In these states the released key stays in lastKey2, so later code still sees it after
        // release.
        if (gameState != 110 && gameState != 126 && battleState != 5)
        	lastKey2 = 0;
        // Any key release in these states stops all four StageMap scroll flags.
        if(gameState == 103||gameState == 125) {
			StageMap.scrollUp=false;
			StageMap.scrollDown=false;
			StageMap.scrollLeft=false;
			StageMap.scrollRight=false;
        }
    }
    public void commandAction(Command c, Displayable s) {}
    /**
     * Loads an image from the /images/ resource folder.
     *
     * @param str        image file name
     * @return           the Image, or null if loading failed
     */
    public static Image loadImage(String str) {
		Image image = null;
		try {
			image = Image.createImage("/images/" + str);
		} catch (Exception e) {
			System.out.println("str============================" + str);
		}
		// Returns null on any failure. Drawing a null Image throws NullPointerException.
		return image;
	}
    public static void drawImageRegion(Graphics g, int destX, int destY, Image image, int srcX, int srcY, int width, int height){
		// Clip to the destination rectangle, then draw the whole sheet shifted so that source
		// pixel (srcX, srcY) lands on (destX, destY); only the clipped part shows. Anchor 0 is
		// TOP|LEFT in MIDP.
		g.setClip(destX, destY, width, height);
		g.drawImage(image, destX - srcX, destY - srcY, 0);
		// Resets the clip to the full screen, so any clip the caller set before this call is lost.
		g.setClip(0, 0, screenWidth, screenHeight);
	}
    public static void drawTiledHorizontal(Graphics g, int destX, int destY, Image image, int srcX, int srcY, int width, int height)
    {
    	   try
           {
               // Draw one-pixel-wide columns, each shifted by twice its index
               for (int i = 0; i < width - 1; i++)
               {
                    g.setClip(destX + i, destY, 1, height);
                    // Mirrors horizontally: screen column destX+i shows source column
                    // srcX+width-1-i. For example, with width 10, i=0 shows srcX+9 and i=8 shows
                    // srcX+1. Only width-1 columns are drawn.
                    g.drawImage(image, (-(width - 1)) + i * 2 + destX - srcX, destY - srcY, 0);
                    g.setClip(destX, destY, width - 1, height);
                   
               }
              
               g.setClip(0, 0, screenWidth, screenHeight);
           } catch (Exception e) {e.printStackTrace();}
	}
    public static void drawTiledVertical(Graphics g, int destX, int destY, Image image, int srcX, int srcY, int width, int height)
    {
    	   try
           {
               // Draw one-pixel-tall rows, each shifted by twice its index
               for (int i = 0; i < height - 1; i++)
               {
                    g.setClip(destX, destY + i, width, 1);
                    // Mirrors vertically in the same way: screen row destY+i shows source row
                    // srcY+height-1-i, over height-1 rows.
                    g.drawImage(image, destX - srcX, (-(height - 1)) + i * 2 + destY - srcY, 0);
                    g.setClip(destX, destY, width, height - 1);
                   
               }
              
               g.setClip(0, 0, screenWidth, screenHeight);
           } catch (Exception e) {e.printStackTrace();}
	}
    static void drawImageAt(Graphics g, Image image, int x, int y)
    {//画出图片
        g.drawImage(image, x, y, 0);
    }
    public void drawSprite(Graphics g, Image image, int x, int y, int RegionX, int RegionY, int RegionW, final int regionH)
    {
        drawImageRegion(g, x, y, image, RegionX, RegionY, RegionW, regionH);
    }
    static void drawText(Graphics g, String text, int x, int y)//画文字
    {
        g.drawString(text, x, y, 0);
    }
    public void drawOutlinedText(Graphics g, String text, int x, int y, int borderColor, int textColor, int anchor)
    {
        g.setColor(borderColor);
    	
    	
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.drawString(text, x - 1, y + 1, anchor);

        // The text is drawn last so the eight offset copies only show as a 1px outline. The
        // Graphics colour is left as textColor.
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }
}
