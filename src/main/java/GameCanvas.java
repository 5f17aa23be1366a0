import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements CommandListener {
   byte menuSelection = 0;
   static int screenWidth = 176, screenHeight = 208;
   static boolean pending = true;
   static int chapter = 0;
   String[] labels;
   String[] items;
   String[] messages;
   static boolean busy = false;//用来锁住story事件
   static int[] counters = new int[11];
   static byte[][] unlockFlags = null;
   static int checkpoint = 0;
   static int currentSecond = 0;
   int[][] offsets;
   static int gameVersion = 8;
   static boolean pauseRequested = false;
   static byte mode = 0;            // 当前触发的剧情事件编号
   final byte[] chapterCounts;
   String[][] dialogLines;
   byte[] entryFlags;
    byte chapterIndex;
    /**
     * Loads section targetChapter of /mapData/story.txt into dialogLines and entryFlags. Each
     * section starts with '#'. Each entry is a digit flag, then text, '*', more text and CRLF. The
     * section must hold exactly chapterCounts[targetChapter] entries. Any read or parse error is
     * only printed, which can leave dialogLines partly filled.
     */
    void loadChapter(byte targetChapter) {
        try {
            DataInputStream storyStream = new DataInputStream(getClass().getResourceAsStream("/mapData/story.txt"));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
            
            // 创建128字节的临时读取缓冲区
            byte[] temp = new byte[128];
            int bytesRead;
            byte[] allData = null; 
            // 循环读取所有字节（每次最多128字节）
            while ((bytesRead = storyStream.read(temp)) > 0) {
                buffer.write(temp, 0, bytesRead);
            }  
            // 获取最终内容字节数组
            allData = buffer.toByteArray();
            storyStream.close();    buffer.close();buffer = null;temp = null;
            
   
            int readPos = 0;
            // chapterIndex counts the '#' markers passed so far, so it must be 0 on entry. It is
            // reset only after a section is fully parsed. If the target section is never found, it
            // keeps its count into the next call.
            while(readPos < allData.length){
            	
                  if (allData[readPos] == (byte)0x23 && chapterIndex == targetChapter) {
                      
                         dialogLines = new String[chapterCounts[targetChapter]][2];
                         entryFlags = new byte[chapterCounts[targetChapter]];
                         // The section header is '#' plus two more bytes. The byte after the
                         // header is the first entry's flag.
                         int scanPos = readPos + 3; // 跳过#标记
                         int lineIndex = 0;
                         // Subtracting 48 turns an ASCII digit into its value, e.g. '3' gives 3. A
                         // zero chapterCounts entry makes this write throw.
                         entryFlags[lineIndex] = (byte)(( allData[scanPos] -48));
                         scanPos++;
                         int lineStart = scanPos;
                        while (lineIndex < dialogLines.length) {
                            if (allData[scanPos] == (byte)0x2A) { // 遇到*分隔
                                // '#', '*', CR and LF are single ASCII bytes and never occur
                                // inside a multi-byte UTF-8 sequence. Byte scanning therefore
                                // cannot split a character. A second '*' in one entry overwrites
                                // this half.
                                dialogLines[lineIndex][0] = new String(allData,lineStart, scanPos-lineStart, "UTF-8");
                                lineStart=++scanPos;
                                continue;
                            }
                            
                            // Only CR LF ends an entry; a lone LF stays part of the text. Reading
                            // scanPos + 1 past the end of the data throws, so the last entry also
                            // needs its CRLF.
                            if (allData[scanPos] == (byte)0x0D && allData[scanPos + 1] == (byte)0x0A) {
                                if(scanPos > lineStart){
                                    dialogLines[lineIndex][1] = new String(allData,lineStart, scanPos-lineStart, "UTF-8");
                                }
                                else{
                                    // An empty second half is stored as null, not "", so readers
                                    // must check it. For example, "1Hi*\r\n" gives flag 1, "Hi"
                                    // and null.
                                    dialogLines[lineIndex][1]= null;
                                } 
                                scanPos += 2;
                                lineIndex++;
                                if (lineIndex < dialogLines.length) {
                                    // The byte right after CRLF is the next entry's flag. The
                                    // increment below skips it so the text starts after it.
                                    entryFlags[lineIndex] = (byte)((allData[scanPos]-48));
                                }
                                lineStart = ++scanPos;
                                
                                continue;
                            }
                                 scanPos++;
                        }
                        if(lineIndex == dialogLines.length){
                               // The inner loop ends only once every entry is filled, so this test
                               // always holds here. Resetting keeps the next call counting from
                               // the first section.
                               chapterIndex=0;
                            break;
                        }
                        continue;
                    }
                    if (allData[readPos]== (byte)0x23)
                           chapterIndex++;
                    ++readPos;
            }
            
            allData = null;
        
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
   /**
    * Checks the story event for an event id in the current chapter. Each fired event sets mode,
    * marks its flag and sets busy. Each inner chain fires at most one event, in the order written,
    * so earlier branches take priority. In unlockFlags[n], [0] nonzero means event n has fired.
    * [1] is only read here, as a precondition set outside this method. Rows up to 46 are used,
    * each with at least two slots. Unknown ids or chapters fire nothing.
    */
   static boolean triggerEvent(int eventID) {//通过事件 id 逻辑判断是否发生事件/进行提示
        // While an event is pending nothing else is checked and true is returned. This method
        // never clears busy. After this point the result is true only if this call fired an event.
        if (busy) return busy;
        switch (eventID) {
            case -2:
                switch (chapter) {
                    case 23:
                    if(unlockFlags[0][0] == 0){
                        unlockFlags[0][0] = 1;
                        mode = (byte)0;
                        if (GameState.rank < 4) {
                            GameState.rank++;
                        }
                        busy = true;
                    }
                    else{
                    if (unlockFlags[20][0] > 0 && unlockFlags[3][0] == 0) {
                        unlockFlags[1][0] = 1;
                        mode = (byte)1;
                        busy = true;
                    }
                    } 
                  break;
                    case 26:
                       if(unlockFlags[8][0] == 0){
                        mode = (byte)7;
                        unlockFlags[7][0] = 2;
                        busy = true;
                        }
                        else{
                            if (unlockFlags[10][0] > 0 && unlockFlags[23][0]> 0 && unlockFlags[12][0] == 0) {
                                	unlockFlags[11][0] = 2;
                                    mode = (byte)11;
                                    busy = true;
                            }
                            else{
                            if (unlockFlags[15][0] > 0 && unlockFlags[16][1] == 0){
                            unlockFlags[16][0] = 2;
                            mode = (byte)16;
                            busy = true;
                            }
                            }
                        }
                      break;
                }
                 break;
            case -1:
                switch (chapter) {//eventID据场景而定
                   case 23:
                    if(unlockFlags[20][0] == 0 && unlockFlags[20][1] == 1) {
                          mode = (byte)20;
                          unlockFlags[20][0] = 2;
                          GameState.money += 500;
                          busy = true;
                    }
                    else{
                if (unlockFlags[6][0] == 0 && GameState.experience >= 20) {
                    mode = (byte)26;
                    unlockFlags[26][0] = 1;
                    busy = true;
                }
                  
                    }
                    break;
                    case 24:
                    if (unlockFlags[21][0] == 0 && unlockFlags[31][0] > 0) {
                    unlockFlags[21][0] = 1;
                    mode = (byte)21;
                    GameState.unlock(2);
                    busy = true;
                }
                    break;
                    case 25:
                if (unlockFlags[22][0] == 0 && unlockFlags[21][0] > 0) {
                    unlockFlags[22][0] = 1;
                    mode = (byte)22;
                    GameState.unlock(2);
                    busy = true;
                }
                else if (unlockFlags[22][0] == 1 && unlockFlags[23][1] == 1 && unlockFlags[23][0] == 0) {
                    unlockFlags[23][0] = 1;
                    mode = (byte)23;
                    GameState.unlock(3);
                    GameState.unlock(7);
                    busy = true;
                }
                else if (unlockFlags[24][0] == 0 && unlockFlags[24][1] == 0) {
                    unlockFlags[24][0] = 1;
                    mode = (byte)24;
                    busy = true;
                }
                else if (unlockFlags[25][0] == 0 && unlockFlags[25][1] == 1) {
                    unlockFlags[25][0] = 1;
                    mode = (byte)25;
                     GameState.unlock(6);
                     GameState.money += 2000;
                     busy = true;
                }
                
                    break;
                        
                }
                break;
            case 0:
                switch (chapter) {//eventID据场景而定
                    case 23:
                    	if(unlockFlags[2][0] == 0 && GameState.experience > 5) {
                      unlockFlags[2][0] = 1;
                      mode = (byte)2;
                      busy = true;
                       }
                    else if (unlockFlags[3][0] == 0 && unlockFlags[20][0] > 0) {
                    unlockFlags[3][0] = 1;
                    mode = (byte)3;
                    if (GameState.rank < 4) {
                        GameState.rank++;
                        }
                    GameState.unlock(1);
                    busy = true;
                    }
                break;
                    case 24:
                    if (unlockFlags[44][0] == 0 && unlockFlags[44][1] == 1) {
                       unlockFlags[44][0] = 1;
                       counters[5] = 1;
                       mode = (byte)44;
                       busy = true;
                     }
                break;
                        case 26:
            						if(unlockFlags[8][0] != 0) break;
            						// Records when event 8 fired. Events 10 and 38 wait until at
            						// least 5 seconds after this.
            						checkpoint = currentSecond;
            						unlockFlags[8][0] = 1;
                        mode = 8;
                        busy = true;
                break;
                }
                break;
            case 3:
                    switch (chapter) {//eventID据场景而定
                        case 23:
                          if(unlockFlags[6][0] == 0 && GameState.experience >= 20) {
                            unlockFlags[6][0] = 1;
                            mode = (byte)6;
                            counters[10] = 1;
                            busy = true;
                              }
                        break;
                    }
                break;
            case 5:
                    switch (chapter) {//eventID据场景而定
                        case 23:
                    if(unlockFlags[3][0] > 0 && unlockFlags[4][0] == 0) {
                        unlockFlags[4][0] = 1;
                        mode = (byte)4;
                        busy = true;
                           }
                    else {
                        if(unlockFlags[6][0] == 0 && unlockFlags[5][0] == 0 && GameState.experience >= 20) {
                            unlockFlags[5][0] = 1;
                            mode = (byte)5;
                            busy = true;
                            }
                        }
                        break;
                        case 26:
                        if (unlockFlags[9][0] == 0) {
                                    unlockFlags[9][0] = 1;
                                    mode = (byte)9;
                                    GameState.unlock(9);
                                    GameState.unlock(13);
                                    busy = true;
                                    }
                        else if (unlockFlags[10][0] > 0 && unlockFlags[12][0] == 0) {
            						if (unlockFlags[23][0] <= 0) break;
            						unlockFlags[12][0] = 1;
            						mode = (byte)12;
            						if (GameState.rank < 4) ++GameState.rank;
            						busy = true;
            					}
                        break;
                    }
                break;
            case 6:
                    switch (chapter) {//eventID据场景而定
                        case 26:
                // Uses the same timer: with checkpoint 100, this passes from currentSecond 105 on.
                if (unlockFlags[8][0] > 0 && unlockFlags[10][0] == 0 && currentSecond - checkpoint >= 5) {
            						unlockFlags[10][0] = 1;
                   mode = (byte)10;
                   GameState.unlock(10);
                   GameState.unlock(11);
                   addBuff(0, 12);
                   addBuff(0, 32);
                   addBuff(1, 12);
                   addBuff(1, 22);
                   addBuff(1, 7);
                   addBuff(1, 16);
                   addBuff(4, 26);
                   addBuff(4, 27);
                   busy = true;
                }
            					else if (unlockFlags[39][0] > 0 && unlockFlags[13][0] == 0) {
            						unlockFlags[13][0] = 1;
            						mode = (byte)13;
                         busy = true;
            					}
            					else if (unlockFlags[13][0] > 0 && unlockFlags[14][1] == 0 && unlockFlags[15][0] == 0) {
            						unlockFlags[14][0] = 1;
            						mode = (byte)14;
                         busy = true;
            					}
            					else if (unlockFlags[13][0] > 0 && unlockFlags[14][1] == 1 && unlockFlags[15][0] == 0) {
            						unlockFlags[15][0] = 1;
            						counters[6] = 1;
            						mode = (byte)15;
            						removeBuff(3, 7);
            						removeBuff(4, 12);
            						busy = true;
            					}
            					else if (unlockFlags[42][0] > 0 && unlockFlags[17][0] == 0) {
            						unlockFlags[17][0] = 1;
            						mode = (byte)17;
            						addBuff(2, 15);
            						busy = true;
            					}
            					else {
            						unlockFlags[43][0] = 1;
            						mode = (byte)43;
            						GameState.unlock(15);
            						busy = true;
            					}
                break;
                    }
                break;
            case 7:
                    switch (chapter) {//eventID据场景而定
                        case 26:
            						// These tiers need gameVersion above 5 or below 5; exactly 5
            						// matches neither. Boundary scores such as 3000 fall to the
            						// earlier tier. bubbleUp can change gameVersion, which changes
            						// which tiers apply.
            						if (GameState.score >= 1500 && GameState.score <= 3000 && unlockFlags[32][0] == 0 && gameVersion > 5) {
            							unlockFlags[32][0] = 1;
            							mode = (byte)32;
            					        busy = true;
            						}
            						else if (GameState.score >= 1500 && GameState.score <= 3000 && unlockFlags[33][0] == 0 && gameVersion < 5) {
            							unlockFlags[33][0] = 1;
            							mode = (byte)33;
                          busy = true;
                          addBuff(0, 3); 
            						}
            						else if (GameState.score >= 3000 && GameState.score <= 5000 && unlockFlags[34][0] == 0 && gameVersion > 5) {
            							unlockFlags[34][0] = 1;
            							mode = (byte)34;
            						        busy = true;
            						}
            						else if (GameState.score >= 3000 && GameState.score <= 5000 && unlockFlags[35][0] == 0 && gameVersion < 5) {
            							unlockFlags[35][0] = 1;
            							mode = (byte)35;
            				            busy = true;
            							addBuff(0, 29);
            						}
            						else if (GameState.score >= 5000 && unlockFlags[36][0] == 0 && gameVersion > 5) {
            							unlockFlags[36][0] = 1;
            							mode = (byte)36;
            					        busy = true;
            						}
            						else if (GameState.score >= 5000 && unlockFlags[37][0] == 0 && gameVersion < 5) {
            							unlockFlags[37][0] = 1;
            							mode = (byte)37;
            							busy = true;
            						    addBuff(1, 8);
            						}
                            break;
            			 case 23:
            						if(GameState.score>=2500 && GameState.score<=5000 && unlockFlags[18][0] == 0){
            							unlockFlags[18][0] = 1;
            							mode = (byte)18;
            							busy = true;
            							addBuff(0,7);
            						}
            						else if(GameState.score>5000 && unlockFlags[19][0] == 0) {
            							unlockFlags[19][0] = 1;
            							mode = (byte)19;
                                        busy = true;
                                        addBuff(2, 18);
            						}
            						else if (GameState.stats[1][1] >= 10 && GameState.stats[1][1]*10 / GameState.maxStats[1][1] <= 2) {
            						  // These refill branches check no fired flag. They fire again
            						  // every time the ratio drops.
            						  GameState.stats[1][1] = GameState.maxStats[1][1];
            							unlockFlags[29][0] = 1;
            					        mode = (byte)29;
            						    busy = true;
                                        addBuff(4, 25);
            						}
            						else if (GameState.stats[1][1] >= 20 && GameState.stats[1][1]*10 / GameState.maxStats[1][1] <= 3) {
            							  GameState.stats[1][1] = GameState.maxStats[1][1];
            								unlockFlags[28][0] = 1;
            						        mode = (byte)28;
            							busy = true;
            								addBuff(4, 24);
            					        }
            						else if (GameState.stats[1][1] >= 30 && GameState.stats[1][1]*10 / GameState.maxStats[1][1] <= 8) {
            							  GameState.stats[1][1] = GameState.maxStats[1][1];
            							unlockFlags[27][0] = 1;
            					         mode = (byte)27;
            							busy = true;
            								addBuff(4, 23);
            						}
            		 break;
                    }
                break;
            case 9:
                    switch (chapter) {
                        case 1:
                            if (unlockFlags[30][0] == 0) {
            						unlockFlags[30][0] = 1;
                                    mode = (byte)30;
            						busy = true;
            					GameState.refresh();
            					GameState.unlock(8);
            					GameState.unlock(4);
            				  }
                            break;
                    }
                break;
            case 10:
                    switch (chapter) {
                        case 5:
            						if (unlockFlags[31][0] == 0) {
            							unlockFlags[31][0] = 1;
            							mode = (byte)31;
            				            GameState.unlock(5);
            				            GameState.unlock(12);
            							busy = true;
            						}
                            break;
                        case 11:
            					if (unlockFlags[22][0] > 0 && unlockFlags[46][0] == 0) {
            						unlockFlags[46][0] = 1;
            						mode = (byte)46;
            						addBuff(2, 10);
            						busy = true;
            					}
                         break;
                    }
                break;
            case 11:
            						// When stats[1][8] is 6, the break runs even in chapter 23,
            						// where nothing fires. The timed event below is then skipped.
            						if (GameState.stats[1][8] == 6) {
            					if (chapter != 23){
            						unlockFlags[45][0] = 1;
            						mode = (byte)45;
            					    busy = true;
            				}
                    break;
                }
               // Chapter 26 handles this timer condition through event 6 instead.
               if (chapter == 26) break;
                 if (unlockFlags[8][0] > 0 && unlockFlags[10][0] == 0 && currentSecond - checkpoint >= 5) {
            						unlockFlags[38][0] = 1;
            						mode = (byte)38;
            						busy = true;
            					}
            					else if (chapter == 18 && unlockFlags[15][0] > 0 && unlockFlags[40][0] == 0) {
            						unlockFlags[40][0] = 1;
            						mode = (byte)40;
            						busy = true;
            						addBuff(0, 11);
            						addBuff(0, 34);
            						addBuff(0, 6);
            						addBuff(2, 20);
            						GameState.unlock(15);
            					}
                break;
            case 12:
                    switch (chapter) {
                        case 7:
            					if (unlockFlags[12][0] > 0 && unlockFlags[39][0] == 0 && unlockFlags[39][1] == 1) {
            						unlockFlags[39][0] = 1;
            						mode = (byte)39;
            						GameState.unlock(15);
            						busy = true;
            					}
                         break;
                        case 18:
            					if (unlockFlags[41][0] > 0 && unlockFlags[42][0] == 0 && unlockFlags[42][1] == 1) {
            						unlockFlags[42][0] = 1;
            						mode = (byte)42;
            						busy = true;
            					}
                         break;
                        case 22:
            					if (unlockFlags[40][0] > 0 && unlockFlags[41][0] == 0 && unlockFlags[41][1] == 1) {
            						unlockFlags[41][0] = 1;
            						GameState.unlock(18);
            						GameState.unlock(19);
            						mode = (byte)41;
            						busy = true;
            					}
                         break;
                    }
                break;
        }
           return busy;
        }
                void paintList(Graphics g){
                    // Nine rows of 19 pixels fill the top 171 pixels. Each row is three nested
                    // outlines shrinking by one pixel per side. The lines at screenHeight-36 to
                    // -34 and -3 to -1 frame the footer text.
                    g.setColor(333366);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                  g.setColor(0x00000000); // 黑色
               // 绘制菜单项
        for (int i = 0; i < 9; i++) {
             g.drawRoundRect(0, (i*19)+0, screenWidth, 19, 8, 8);
        }         
            g.drawLine(0, screenHeight-36, screenWidth, screenHeight-36); 
            g.drawLine(0, screenHeight-1, screenWidth, screenHeight-1);
          // 绘制菜单项
              g.setColor(0x006633CC);
        for (int i = 0; i < 9; i++) {
              g.drawRoundRect(0, (i*19)+1, screenWidth, 17, 8, 8);
        }            
            g.drawLine(0, screenHeight-35, screenWidth, screenHeight-35); 
            g.drawLine(0, screenHeight-2, screenWidth, screenHeight-2);
          // 绘制菜单项
             g.setColor(0x00330066);
        for (int i = 0; i < 9; i++) {
              g.drawRoundRect(0, (i*19)+2, screenWidth, 15, 8, 8);
        }            
            g.drawLine(0, screenHeight-34, screenWidth, screenHeight-34); 
            g.drawLine(0, screenHeight-3, screenWidth, screenHeight-3);
                       g.setColor(0x00CC3333);
                        g.drawString(messages[40],screenWidth/2,screenHeight-24,Graphics.HCENTER|Graphics.TOP);

           // Each row shows its 1-based place, name, messages[41] and cost. Text sits 3 pixels
           // below the row top. Only nine row frames are drawn, so further entries fall outside
           // them. messages needs at least 42 entries.
           for (int i = 0; i < RankingData.guildNames.length; i++) {
            // 设置颜色（选中项高亮）
            if (i == gameVersion) {
                g.setColor(0x00FF9900); // 橙色
            } else {
                 g.setColor(0x00999999); // 灰色                
            }         
              g.drawString(String.valueOf((i+1))+RankingData.guildNames[i],14, 3+i*19,0);   // 顶部位置 + 间距*i
              g.drawString(messages[41],110,3+i*19,0);
              g.drawString(String.valueOf(RankingData.unlockCosts[i]),141,3+i*19,0);
        }
    }

          /**
           * Moves the entry at index toward the front while its cost is strictly greater than the
           * one before it. guildNames and unlockCosts swap together, keeping the list in
           * descending cost order. The rest of the list must already be sorted; equal costs stop
           * the move. Example: costs 500, 300, 800 with bubbleUp(2) become 800, 500, 300.
           * Recursion depth is at most index.
           */
          void bubbleUp(int index) {
        if (index > 0) { // 索引大于0
           if (RankingData.unlockCosts[index] > RankingData.unlockCosts[index - 1]) {
                // 交换位置
                String tempText = RankingData.guildNames[index - 1];
                int tempCount = RankingData.unlockCosts[index - 1];
                RankingData.guildNames[index - 1] = RankingData.guildNames[index];
                RankingData.unlockCosts[index - 1] = RankingData.unlockCosts[index];
                RankingData.guildNames[index] = tempText;
                RankingData.unlockCosts[index] = tempCount;

                // 更新当前词条
                if (gameVersion == index - 1) {
                    gameVersion = index;
                } else if (gameVersion == index) {
                    gameVersion = index - 1;
                }

                // 递归冒泡
                bubbleUp(index - 1);
            }
        }
    }
     }
