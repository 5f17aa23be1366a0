import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * This canvas keeps the shared game state in static fields, and saveGame writes those fields into
 * a record store slot.
 */
public class GameScreen extends FullCanvas implements CommandListener {
   public byte saveState = 0;
   static byte modeFlag = 0;
   byte subState = 0;
   private static int transitionTick = 0;
   public static int tickCount = 0;
   Font font;
   static int screenWidth = 176;
   static int screenHeight = 208;
   static boolean active = true;
   boolean moveAllowed = false;
   static boolean musicOn = true;
   int fadeStep = 0;
   static int[] progressFlags = new int[11];
   static int[][] progressTable = new int[4][6];
   static byte[][] itemSlots = null;
   String[] textLines;
   byte saveResult;
   static Vector entryList;
   static Vector flagList;
   static int currentMember = 1;
   int[][] gridData;
   static byte difficulty = 0;
   private static Player bgmPlayer;
   private static int currentTrack = -1;
   int visibleChars;
   int charRow;
   int charColumn;
   int fadeRadiusX;
   int fadeRadiusY;
   public RecordStore recordStore;
   String[] recordNames;
   static byte optionIndex = 0;
   static int gameProgress = 8;

   /**
    * Raises stat column 1 of the selected party member, or of each member for kinds 43 to 46, and
    * never goes above maxStats. Kinds not listed change nothing.
    */
   void applyHealing(int healKind) {
      switch(healKind) {
      case 23:
         // The gap is checked before adding so the result stays capped. For example, with max 1000
         // and current 950, kind 23 gives 1000, not 1050.
         if(GameState.maxStats[GameState.partyIndex[currentMember]][1] - GameState.currentStats[GameState.partyIndex[currentMember]][1] > 100) {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] += 100;
         } else {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] = GameState.maxStats[GameState.partyIndex[currentMember]][1];
         }
         break;
      case 24:
         if(GameState.maxStats[GameState.partyIndex[currentMember]][1] - GameState.currentStats[GameState.partyIndex[currentMember]][1] > 300) {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] += 300;
         } else {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] = GameState.maxStats[GameState.partyIndex[currentMember]][1];
         }
         break;
      case 25:
         if(GameState.maxStats[GameState.partyIndex[currentMember]][1] - GameState.currentStats[GameState.partyIndex[currentMember]][1] > 600) {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] += 600;
         } else {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] = GameState.maxStats[GameState.partyIndex[currentMember]][1];
         }
         break;
      case 26:
         GameState.currentStats[GameState.partyIndex[currentMember]][1] = GameState.maxStats[GameState.partyIndex[currentMember]][1];
         break;
      case 29:
         // Kinds 29, 30 and 31 heal a tenth, three tenths and a fifth of the maximum. With max
         // 1000 that is 100, 300 and 200, each truncated by integer division.
         if(GameState.maxStats[GameState.partyIndex[currentMember]][1] - GameState.currentStats[GameState.partyIndex[currentMember]][1] > GameState.maxStats[GameState.partyIndex[currentMember]][1] / 10) {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] += GameState.maxStats[GameState.partyIndex[currentMember]][1] / 10;
         } else {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] = GameState.maxStats[GameState.partyIndex[currentMember]][1];
         }
         break;
      case 30:
         if(GameState.maxStats[GameState.partyIndex[currentMember]][1] - GameState.currentStats[GameState.partyIndex[currentMember]][1] > GameState.maxStats[GameState.partyIndex[currentMember]][1] * 3 / 10) {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] += GameState.maxStats[GameState.partyIndex[currentMember]][1] * 3 / 10;
         } else {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] = GameState.maxStats[GameState.partyIndex[currentMember]][1];
         }
         break;
      case 31:
         if(GameState.maxStats[GameState.partyIndex[currentMember]][1] - GameState.currentStats[GameState.partyIndex[currentMember]][1] > GameState.maxStats[GameState.partyIndex[currentMember]][1] / 5) {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] += GameState.maxStats[GameState.partyIndex[currentMember]][1] / 5;
         } else {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] = GameState.maxStats[GameState.partyIndex[currentMember]][1];
         }
         break;
      case 32:
         if(GameState.maxStats[GameState.partyIndex[currentMember]][1] - GameState.currentStats[GameState.partyIndex[currentMember]][1] > 200) {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] += 200;
         } else {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] = GameState.maxStats[GameState.partyIndex[currentMember]][1];
         }
         break;
      case 33:
         if(GameState.maxStats[GameState.partyIndex[currentMember]][1] - GameState.currentStats[GameState.partyIndex[currentMember]][1] > 450) {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] += 450;
         } else {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] = GameState.maxStats[GameState.partyIndex[currentMember]][1];
         }
         break;
      case 34:
         // Kinds 34 and 35 scale with the current value, not the maximum. A current of 400 heals
         // 20 or 200, and a current of 0 heals nothing.
         if(GameState.maxStats[GameState.partyIndex[currentMember]][1] - GameState.currentStats[GameState.partyIndex[currentMember]][1] > GameState.currentStats[GameState.partyIndex[currentMember]][1] / 20) {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] += GameState.currentStats[GameState.partyIndex[currentMember]][1] / 20;
         } else {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] = GameState.maxStats[GameState.partyIndex[currentMember]][1];
         }
         break;
      case 35:
         if(GameState.maxStats[GameState.partyIndex[currentMember]][1] - GameState.currentStats[GameState.partyIndex[currentMember]][1] > GameState.currentStats[GameState.partyIndex[currentMember]][1] / 2) {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] += GameState.currentStats[GameState.partyIndex[currentMember]][1] / 2;
         } else {
            GameState.currentStats[GameState.partyIndex[currentMember]][1] = GameState.maxStats[GameState.partyIndex[currentMember]][1];
         }
         break;
      case 43:
         for(int i = 0; i < GameState.partyIndex.length; ++i) {
            // The party-wide kinds cover every entry in partyIndex but skip any member whose
            // column 8 equals 6.
            if(GameState.currentStats[GameState.partyIndex[i]][8] != 6) {
               if(GameState.maxStats[GameState.partyIndex[i]][1] - GameState.currentStats[GameState.partyIndex[i]][1] > 100) {
                  GameState.currentStats[GameState.partyIndex[i]][1] += 100;
               } else {
                  GameState.currentStats[GameState.partyIndex[i]][1] = GameState.maxStats[GameState.partyIndex[i]][1];
               }
            }
         }
         break;
      case 44:
         for(int i = 0; i < GameState.partyIndex.length; ++i) {
            if(GameState.currentStats[GameState.partyIndex[i]][8] != 6) {
               if(GameState.maxStats[GameState.partyIndex[i]][1] - GameState.currentStats[GameState.partyIndex[i]][1] > 300) {
                  GameState.currentStats[GameState.partyIndex[i]][1] += 300;
               } else {
                  GameState.currentStats[GameState.partyIndex[i]][1] = GameState.maxStats[GameState.partyIndex[i]][1];
               }
            }
         }
         break;
      case 45:
         for(int i = 0; i < GameState.partyIndex.length; ++i) {
            if(GameState.currentStats[GameState.partyIndex[i]][8] != 6) {
               if(GameState.maxStats[GameState.partyIndex[i]][1] - GameState.currentStats[GameState.partyIndex[i]][1] > 600) {
                  GameState.currentStats[GameState.partyIndex[i]][1] += 600;
               } else {
                  GameState.currentStats[GameState.partyIndex[i]][1] = GameState.maxStats[GameState.partyIndex[i]][1];
               }
            }
         }
         break;
      case 46:
         for(int i = 0; i < GameState.partyIndex.length; ++i) {
            if(GameState.currentStats[GameState.partyIndex[i]][8] != 6) {
               GameState.currentStats[GameState.partyIndex[i]][1] = GameState.maxStats[GameState.partyIndex[i]][1];
            }
         }
      }

   }

   public static void init() {
   }

   public void update() {
   }

   public void reset() {
   }

   private void playMusic(int track) {
      if(musicOn) {
         if(currentTrack == track) {
            // 400 is Player.STARTED. If the same track is already playing, it keeps playing and is
            // not restarted.
            if(bgmPlayer.getState() == 400) {
               return;
            }

            try {
               bgmPlayer.realize();
               bgmPlayer.prefetch();
               bgmPlayer.setLoopCount(-1);
               bgmPlayer.start();
               currentTrack = track;
            } catch (Exception ex) {
               ;
            }
         }

         if(musicOn) {
            try {
               if(currentTrack != -1) {
                  // stop() moves a started player to PREFETCHED and close() then moves it to
                  // CLOSED. So once this branch runs, the 300 (PREFETCHED) check below does not
                  // fire as well.
                  if(bgmPlayer.getState() == 400) {
                     bgmPlayer.stop();
                     bgmPlayer.close();
                  }

                  if(bgmPlayer.getState() == 300) {
                     bgmPlayer.deallocate();
                     bgmPlayer.close();
                  }
               }

               // Tracks 0 to 8 load a01 to a09 and track 9 loads 01.mid.
               switch(track) {
               case 0:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a01.mid"), "audio/midi");
                  break;
               case 1:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a02.mid"), "audio/midi");
                  break;
               case 2:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a03.mid"), "audio/midi");
                  break;
               case 3:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a04.mid"), "audio/midi");
                  break;
               case 4:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a05.mid"), "audio/midi");
                  break;
               case 5:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a06.mid"), "audio/midi");
                  break;
               case 6:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a07.mid"), "audio/midi");
                  break;
               case 7:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a08.mid"), "audio/midi");
                  break;
               case 8:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/a09.mid"), "audio/midi");
                  break;
               case 9:
                  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/Sound/01.mid"), "audio/midi");
               }

               bgmPlayer.realize();
               bgmPlayer.prefetch();
               // A loop count of -1 repeats the track until it is stopped.
               bgmPlayer.setLoopCount(-1);
               bgmPlayer.start();
               currentTrack = track;
            } catch (Exception ex) {
               ex.printStackTrace();
               // Resetting to -1 makes the next call build a new player rather than treat the
               // failed track as current.
               currentTrack = -1;
            }
         }
      } else {
         try {
            // With music off, the player is stopped and deallocated but not closed. currentTrack
            // becomes -1, so turning music back on builds a fresh player.
            if(bgmPlayer.getState() == 400) {
               bgmPlayer.stop();
            }

            if(bgmPlayer.getState() == 300) {
               bgmPlayer.deallocate();
            }

            currentTrack = -1;
         } catch (Exception ex) {
            ;
         }
      }

   }

   void onShow() {
   }

   void drawMenu(Graphics g, int mode) {
   }

   // Reveals one more character of the text on each call, wrapping at 14 pixels per glyph.
   void drawCharsWrapped(Graphics g, String str, int offsetX, int offsetY, int color, int size) {
      char[] myChars = str.toCharArray();

      // visibleChars must not exceed the length of str. The caller resets it to 0 for new text,
      // because this method only increments it.
      for(int i = 0; i < this.visibleChars; ++i) {
         int width = 0;
         int height = 0;
         // Glyphs per row are (screenWidth - offsetX) / 14. With offsetX 8 that is 168 / 14 = 12,
         // so i = 12 starts row 1 at column 0. An offsetX above screenWidth - 14 gives zero per
         // row and a division by zero.
         this.charRow = i / ((screenWidth - offsetX) / 14);
         this.charColumn = i - (screenWidth - offsetX) / 14 * this.charRow;
         int x = offsetX + this.charColumn * 14;
         int y = offsetY + this.charRow * (this.font.getHeight() + 2);
         g.setColor(color);
         g.drawChar(myChars[i], x, y, 0);
      }

      // Growth stops at the full length, so later calls keep redrawing the whole text.
      if(this.visibleChars < myChars.length) {
         ++this.visibleChars;
      }

   }

   // The time is counted in tenths of a second and shown as hours : minutes : seconds.
   void drawTime(Graphics g, int time, int posX, int posY) {
      String xt = null;
      String yt = null;
      String xy = null;
      int width = 0;
      int height = 0;
      int alpha = 0;
      // An hour is 36000 tenths, a minute 600 and a second 10. For example, 45678 shows "01 : 16 :
      // 07". The leftover tenth is dropped, and hours above 99 show three digits.
      int x = time / 36000;
      int y = (time - x * 36000) / 600;
      int z = (time - x * 36000 - y * 600) / 10;
      if(x < 10) {
         xt = new StringBuffer().append("0").append(String.valueOf(x)).toString();
      } else {
         xt = String.valueOf(x);
      }

      if(y < 10) {
         yt = new StringBuffer().append("0").append(String.valueOf(y)).toString();
      } else {
         yt = String.valueOf(y);
      }

      if(z < 10) {
         xy = new StringBuffer().append("0").append(String.valueOf(z)).toString();
      } else {
         xy = String.valueOf(z);
      }

      this.drawText(g, new StringBuffer().append(xt).append(" : ").append(yt).append(" : ").append(xy).toString(), posX, posY);
   }

   void drawFadeTransition(Graphics g, byte targetState) {
      g.setColor(0);
      g.fillArc(screenWidth / 2 - this.fadeRadiusX, screenHeight / 2 - this.fadeRadiusY, this.fadeRadiusX * 2, this.fadeRadiusY * 2, 0, 360);
      // Each frame the black ellipse grows by 4 on both axes until fadeRadiusY reaches
      // screenHeight / 2 + 30, which is 134 at height 208. Starting from zero, the last frame
      // draws radius 136 after 35 calls.
      if(this.fadeRadiusY < screenHeight / 2 + 30) {
         this.fadeRadiusX += 4;
         this.fadeRadiusY += 4;
      } else {
         // The radii and counters are reset before setState, so the next transition starts again
         // from a point.
         this.fadeRadiusX = 0;
         this.fadeRadiusY = 0;
         transitionTick = 0;
         this.fadeStep = 0;
         this.setState(targetState);
      }

   }

   private void openRecordStore(int i) {
      try {
         System.out.println(new StringBuffer().append("i=").append(i).toString());
         System.out.println(new StringBuffer().append("strRms[i]=").append(this.recordNames[i]).toString());
         // With false the store is not created. Exceptions are swallowed, so recordStore keeps its
         // previous value, and saveGame treats null as "no store yet".
         this.recordStore = RecordStore.openRecordStore(this.recordNames[i], false);
      } catch (Exception ex) {
         ;
      }

   }

   // A saveState of 2 writes the whole game; any other value stores only that byte.
   private void saveGame(int i) {
      this.openRecordStore(i);
      ByteArrayOutputStream byteStream = null;

      try {
         if(this.recordStore == null) {
            // The store was not there, so it is created here. The first addRecord in a new store
            // gets ID 1, and this one-byte placeholder lets setRecord(1, ...) succeed on the very
            // first save.
            this.recordStore = RecordStore.openRecordStore(this.recordNames[i], true);
            byte[] initial = new byte[]{(byte)0};
            this.recordStore.addRecord(initial, 0, initial.length);
         }

         if(this.saveState == 2) {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            // The write order below is the save format. Arrays are written without their lengths,
            // so a reader must use the same order and sizes, and changing any array's length
            // changes the format.
            out.writeByte(this.saveState);
            out.writeInt(GameState.selectedUnit);
            out.writeInt(GameState.activeUnit);
            out.writeInt(GameState.unitEnergy);
            out.writeInt(GameState.energySnapshot);
            out.writeInt(GameState.totalEnergy);
            out.writeInt(gameProgress);
            out.writeByte(difficulty);

            int idx;
            for(idx = 0; idx < GameState.maxEnergy.length; ++idx) {
               out.writeInt(GameState.maxEnergy[idx]);
            }

            // The loop runs over the length of energyValues but also reads guildNames, so
            // guildNames must be at least as long.
            for(idx = 0; idx < GameData.energyValues.length; ++idx) {
               out.writeUTF(GameData.guildNames[idx]);
               out.writeInt(GameData.energyValues[idx]);
            }

            for(idx = 0; idx < itemSlots.length; ++idx) {
               out.writeByte(itemSlots[idx][0]);
               out.writeByte(itemSlots[idx][1]);
            }

            for(idx = 0; idx < progressTable.length; ++idx) {
               for(int col = 0; col < progressTable[idx].length; ++col) {
                  out.writeInt(progressTable[idx][col]);
               }
            }

            for(idx = 0; idx < progressFlags.length; ++idx) {
               out.writeInt(progressFlags[idx]);
            }

            for(idx = 0; idx < GameState.partyIndex.length; ++idx) {
               out.writeInt(GameState.partyIndex[idx]);
            }

            for(idx = 0; idx < GameState.statTable.length; ++idx) {
               for(int col = 0; col < GameState.statTable[idx].length; ++col) {
                  out.writeInt(GameState.statTable[idx][col]);
               }
            }

            for(idx = 0; idx < GameState.currentStats.length; ++idx) {
               for(int col = 0; col < GameState.currentStats[idx].length; ++col) {
                  out.writeInt(GameState.currentStats[idx][col]);
               }
            }

            for(idx = 0; idx < GameState.maxStats.length; ++idx) {
               for(int col = 0; col < GameState.maxStats[idx].length; ++col) {
                  out.writeInt(GameState.maxStats[idx][col]);
               }
            }

            for(idx = 0; idx < GameState.bonusStats.length; ++idx) {
               for(int col = 0; col < GameState.bonusStats[idx].length; ++col) {
                  out.writeInt(GameState.bonusStats[idx][col]);
               }
            }

            for(idx = 0; idx < GameState.unitFlags.length; ++idx) {
               out.writeInt(GameState.unitFlags[idx]);
            }

            for(idx = 0; idx < GameState.partyData.length; ++idx) {
               for(int col = 0; col < GameState.partyData[idx].length; ++col) {
                  out.writeInt(GameState.partyData[idx][col]);
               }
            }

            for(idx = 0; idx < GameData.weaponStats.length; ++idx) {
               for(int col = 0; col < GameData.weaponStats[idx].length; ++col) {
                  out.writeInt(GameData.weaponStats[idx][col]);
               }
            }

            for(idx = 0; idx < GameData.armorStats.length; ++idx) {
               for(int col = 0; col < GameData.armorStats[idx].length; ++col) {
                  out.writeInt(GameData.armorStats[idx][col]);
               }
            }

            out.writeByte(GameData.selectedItemId);
            // When entryList is null, neither a count nor any entries are written and the record
            // just ends sooner. The same holds for flagList below.
            if(entryList != null) {
               out.writeInt(entryList.size());
               for(idx = 0; idx < entryList.size(); ++idx) {
                  out.writeInt(((ListEntry)entryList.elementAt(idx)).getId());
                  out.writeInt(((ListEntry)entryList.elementAt(idx)).getState());
                  out.writeInt(((ListEntry)entryList.elementAt(idx)).getCount());
               }
            }

            if(flagList != null) {
               out.writeInt(flagList.size());
               for(idx = 0; idx < flagList.size(); ++idx) {
                  out.writeInt(((FlagEntry)flagList.elementAt(idx)).getId());
               }
            }

            out.close();
            out = null;
            // Record 1 is the only record in each slot's store, and every save replaces it whole.
            // This works only because a record with that ID already exists, either from an earlier
            // save or from the placeholder below.
            this.recordStore.setRecord(1, byteStream.toByteArray(), 0, byteStream.toByteArray().length);
            byteStream.close();
            byteStream = null;
            // saveResult is cleared only after a full save. The state-only branch leaves it as it
            // was.
            this.saveResult = 0;
         } else {
            // This writes only the state byte, so record 1 becomes one byte long and any earlier
            // full save data in it is lost.
            byte[] stateOnly = new byte[]{this.saveState};
            this.recordStore.setRecord(1, stateOnly, 0, stateOnly.length);
         }

         this.closeStore();
      } catch (Exception ex) {
         // Any failure, whether opening, creating or writing, sets saveResult to 1 and also
         // changes saveState to 1.
         this.saveResult = 1;
         this.saveState = 1;
         ex.printStackTrace();
      }

   }

   // True once the current date has reached the given year, month and day.
   public static boolean isExpired(int year, int month, int day) {
      Calendar cal = Calendar.getInstance();
      // Calendar field 1 is YEAR, 2 is MONTH and 5 is DAY_OF_MONTH. MONTH counts from zero, hence
      // the + 1, so the month argument is 1 to 12. The given day itself already counts as expired.
      int nowYear = cal.get(1);
      int nowMonth = cal.get(2) + 1;
      int nowDay = cal.get(5);
      if(nowYear < year) {
         return false;
      } else if(nowYear == year) {
         if(nowMonth < month) {
            return false;
         } else if(nowMonth != month || nowDay >= day) {
            return true;
         }

         return false;
      } else {
         return true;
      }
   }
}
