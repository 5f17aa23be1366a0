import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements CommandListener {
  public byte buttonPressCount = 0;
  public static int currentScene = 0;
  public static int activeUnit = 0;
  static boolean active = true;
  GameState state;
  int[][] positions;
  String[] texts;
  static int[] counters = new int[11];
  static int[][] partyTable = new int[4][6];
  static byte[][] unlockFlags = null;
  String[] labels;
  byte errorFlag;
  static Tracker currentScene2 = null;
  static Vector buffs;
  static Vector effects;
  int frameCounter;
  static int activeChar2 = 1;
  int[][] offsets;
  static byte difficulty2 = 0;
  public RecordStore recordStore;
  int[] enemyHp;
  int[] endTimes;
  boolean animating;
  int activeChar;
  int animStep2;
  int flashCount;
  static byte mode = 0;
  static int gameVersion = 8;

  // Reads record 1: type 0 loads only the first byte, type 1 restores the whole saved game.
  private void loadRecord(int type) {
    // Record 1 must be written in exactly the order read below; any change to one side shifts
    // every later field.
    openRecordStore(0);
    if(this.recordStore == null) {
      // With no store, type 0 falls back to a count of 0; type 1 leaves all game state as it was.
      if(type == 0) {
        this.buttonPressCount = 0;
      }

      return;
    }

    try {
      byte[] r = this.recordStore.getRecord(1);
      if(type == 0) {
        this.buttonPressCount = r[0];
        System.out.println("GAMESK=" + this.buttonPressCount);
      } else if(type == 1) {
        ByteArrayInputStream bais = new ByteArrayInputStream(r);
        DataInputStream dis = new DataInputStream(bais);
        // Skips the leading byte, which type 0 reads as buttonPressCount.
        dis.readByte();
        GameState.level = dis.readInt();
        GameState.exp = dis.readInt();
        GameState.hp = dis.readInt();
        GameState.mp = dis.readInt();
        GameState.gold = dis.readInt();
        gameVersion = dis.readInt();
        difficulty2 = dis.readByte();
        System.out.println("da=" + difficulty2);

        int j;
        int i;
        // Each loop reads as many entries as its array currently holds, so resizing any of these
        // arrays changes the record layout and makes older saves misread.
        for(i = 0; i < GameState.statValues.length; ++i) {
          GameState.statValues[i] = dis.readInt();
        }

        // The count comes from unlockCosts, so guildNames must have at least as many slots.
        for(i = 0; i < GameData.unlockCosts.length; ++i) {
          GameData.guildNames[i] = dis.readUTF();
          GameData.unlockCosts[i] = dis.readInt();
        }

        for(i = 0; i < unlockFlags.length; ++i) {
          unlockFlags[i][0] = dis.readByte();
          unlockFlags[i][1] = dis.readByte();
          System.out.println("event[" + i + "][0]=" + unlockFlags[i][0]);
          System.out.println("event[" + i + "][1]=" + unlockFlags[i][1]);
        }

        for(i = 0; i < this.partyTable.length; ++i) {
          for(j = 0; j < this.partyTable[i].length; ++j) {
            this.partyTable[i][j] = dis.readInt();
          }
        }

        for(i = 0; i < this.counters.length; ++i) {
          this.counters[i] = dis.readInt();
        }

        for(i = 0; i < GameState.charImageIds.length; ++i) {
          GameState.charImageIds[i] = dis.readInt();
        }

        for(i = 0; i < GameState.skillTable.length; ++i) {
          for(j = 0; j < GameState.skillTable[i].length; ++j) {
            GameState.skillTable[i][j] = dis.readInt();
          }
        }

        for(i = 0; i < GameState.equipTable.length; ++i) {
          for(j = 0; j < GameState.equipTable[i].length; ++j) {
            GameState.equipTable[i][j] = dis.readInt();
          }
        }

        for(i = 0; i < GameState.itemTable.length; ++i) {
          for(j = 0; j < GameState.itemTable[i].length; ++j) {
            GameState.itemTable[i][j] = dis.readInt();
          }
        }

        for(i = 0; i < GameState.magicTable.length; ++i) {
          for(j = 0; j < GameState.magicTable[i].length; ++j) {
            GameState.magicTable[i][j] = dis.readInt();
          }
        }

        for(i = 0; i < GameState.flags.length; ++i) {
          GameState.flags[i] = dis.readInt();
        }

        for(i = 0; i < GameState.unitTable.length; ++i) {
          for(j = 0; j < GameState.unitTable[i].length; ++j) {
            GameState.unitTable[i][j] = dis.readInt();
          }
        }

        for(i = 0; i < GameData.equipStats.length; ++i) {
          for(j = 0; j < GameData.equipStats[i].length; ++j) {
            GameData.equipStats[i][j] = dis.readInt();
          }
        }

        for(i = 0; i < GameData.accessoryStats.length; ++i) {
          for(j = 0; j < GameData.accessoryStats[i].length; ++j) {
            GameData.accessoryStats[i][j] = dis.readInt();
          }
        }

        GameData.selectedIndex = dis.readByte();
        int count = dis.readInt();

        // Entries are appended to whatever buffs already holds; each takes three ints.
        for(int k = 0; k < count; ++k) {
          int first = dis.readInt();
          int second = dis.readInt();
          int third = dis.readInt();
          currentScene2 = new Tracker(first, second, third);
          buffs.addElement(currentScene2);
          currentScene2 = null;
        }

        count = dis.readInt();

        // Effects are appended the same way, one int each.
        for(int n = 0; n < count; ++n) {
          Holder holder = new Holder(dis.readInt());
          effects.addElement(holder);
        }

        bais.close();
        bais = null;
        dis.close();
        dis = null;
      }

      this.closeStore();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

  }

  private void closeStore() {
    if(this.recordStore == null) {
      return;
    }

    try {
      this.recordStore.closeRecordStore();
      // The reference is cleared only after a successful close; a failed close sets errorFlag to 1
      // instead.
      this.recordStore = null;
      System.gc();
    } catch (Exception ex) {
      this.errorFlag = 1;
    }
  }

  Image loadEnemyImage(byte[] enemyData) {
    // enemyData[0] indexes enemyNames; the image path is "enemy/<name>.png".
    String fileName = "enemy/" + GameState.enemyNames[enemyData[0]] + ".png";
    Image image = loadImage(fileName);
    return image;
  }

  /**
   * Each call advances activeChar by one and returns true for calls 1 to 23; from call 24 it
   * returns false and type 0 draws the pose at half speed, e.g. call 24 shows frame 12.
   */
  private boolean drawCharAnimation(Graphics g, int charType) {
    ++this.activeChar;
    if(this.activeChar < 24) {
      if(charType == 0) {
        this.drawFrameSprites(g, GameState.charImageIds[this.activeChar2], this.activeChar2, 0, 0, 1, this.activeChar);
        this.drawFrameSprites(g, 4, this.activeChar2, 0, 0, 0, this.activeChar);
      } else if(charType == 1) {
        this.drawFrameSprites(g, 4, this.activeChar2, this.positions[this.activeUnit][0] - this.offsets[this.activeChar2][0] + 40, this.positions[this.activeUnit][1] - this.offsets[this.activeChar2][1] + 35, 3, this.activeChar);
      }

      return true;
    } else {
      if(charType == 0) {
        this.drawFrameSprites(g, GameState.charImageIds[this.activeChar2], this.activeChar2, 0, 0, 0, this.activeChar / 2);
      }

      return false;
    }
  }

  // Draws one step of an animation plus a second animation that starts after `delay` steps;
  // returns true once the first animation has run through.
  private boolean drawAnimationStep(Graphics g, int stage, int action, int x, int y, int delay, int stage1, int action1, int x1, int y1, int type) {
    if(type == 0) {
      this.drawFrameSprites(g, stage, this.activeChar2, x, y, action, this.animStep2 / 2);
      // Each frame lasts two calls (animStep2 / 2); the second animation starts once the first
      // reaches frame `delay` and runs `delay` frames behind it.
      if(this.animStep2 / 2 % this.state.animData[stage][action].length >= delay) {
        this.drawFrameSprites(g, stage1, this.activeChar2, x1, y1, action1, this.animStep2 / 2 - delay);
      }
    } else if(type == 1) {
      // For type 1 the character shows pose 5 frame 1 once the second animation starts, otherwise
      // pose 0.
      if(stage == 6 && action == 2) {
        if(this.animStep2 / 2 % this.state.animData[stage][action].length >= delay) {
          this.drawFrameSprites(g, GameState.charImageIds[this.activeChar2], this.activeChar2, 0, 0, 5, 1);
          this.drawFrameSprites(g, stage1, this.activeChar2, x1, y1, action1, this.animStep2 / 2 - delay);
        } else {
          this.drawFrameSprites(g, GameState.charImageIds[this.activeChar2], this.activeChar2, 0, 0, 0, this.animStep2 / 2);
        }

        this.drawFrameSprites(g, stage, this.activeChar2, x, y, action, this.animStep2 / 2);
      } else {
        if(this.animStep2 / 2 % this.state.animData[stage][action].length >= delay) {
          this.drawFrameSprites(g, GameState.charImageIds[this.activeChar2], this.activeChar2, 0, 0, 5, 1);
          this.drawFrameSprites(g, stage1, this.activeChar2, x1, y1, action1, this.animStep2 / 2 - delay);
        } else {
          this.drawFrameSprites(g, GameState.charImageIds[this.activeChar2], this.activeChar2, 0, 0, 0, this.animStep2 / 2);
        }
      }

      this.drawCharacterParts(g, stage, this.activeChar2, x, y, action, this.animStep2 / 2);
    }

    ++this.animStep2;
    // Done when the halved step passes the frame count: with 5 frames this is true on the 10th
    // call.
    if(this.animStep2 / 2 >= this.state.animData[stage][action].length) {
      return true;
    } else {
      return false;
    }
  }

  public void resetAnimation() {
    this.animating = true;
    this.activeChar = 0;
    this.animStep2 = 0;
    this.frameCounter = 0;
    this.flashCount = 0;

    // enemyHp and endTimes must each hold at least 30 entries.
    for(int i = 0; i < 30; ++i) {
      this.enemyHp[i] = 0;
      this.endTimes[i] = 0;
    }

  }
}
