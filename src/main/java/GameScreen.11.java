import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen battle canvas. drawEffect changes effect state on every call, so it has to run
 * exactly once per displayed frame until finished becomes true.
 */
public class GameScreen extends FullCanvas implements CommandListener {
  /**
   * These are the default screen dimensions. Particle spawn ranges and exit checks below are
   * derived from them.
   */
  static int screenWidth = 176;
  static int screenHeight = 208;
  static boolean active = true;
  GameState state;
  static Image[] spriteImages = null;
  Image[] iconImages;
  int[][] positions;
  String[] labels;
  Random random;
  int frameCounter;
  int[][] attackOffsets;
  int[] alive;
  int[][] offsets;
  boolean finished;
  /**
   * enemyHp is indexed up to 29 by the particle effects 7 and 11 and up to 14 elsewhere, so it
   * needs at least 30 entries.
   */
  int[] enemyHp;
  /**
   * endTimes is indexed in parallel with enemyHp and needs the same length of at least 30.
   */
  int[] endTimes;
  boolean animating;
  int activeChar;
  int animStep2;
  int flashCount;

  // Draws one frame of the battle effect selected by effect for the acting slot and advances
  // its animation state; side picks whether the effect plays against the targets or the party.
  public void drawEffect(Graphics graphics, int actor, int target, int effect, int[] targets, int partySize, int side) {
    int k;
    int j;
    // Effects 35 and up draw their targets themselves, and effect 29 draws and moves the chosen
    // target's icon on its own, so all three skip this opening pass.
    if (effect < 35 && effect != 29) {
      for(k = 0; k < targets.length; ++k) {
        if (this.alive[k] >= 0) {
          // Icons are centred in a 53x45 cell; for example, a 33x25 icon is offset by (10, 10).
          // Slot k is drawn only while alive[k] is non-negative.
          graphics.drawImage(this.iconImages[targets[k]], this.positions[targets[k]][0] + (53 - this.iconImages[targets[k]].getWidth()) / 2, this.positions[targets[k]][1] + (45 - this.iconImages[targets[k]].getHeight()) / 2, 0);
        }
      }
    }

    // With more than one member, every member whose id differs from the actor's is drawn idle.
    // Members in state 6 hold frame 2.
    if (partySize > 1) {
      for(k = 0; k < partySize; ++k) {
        if (GameState.partyOrder[k] != GameState.partyOrder[actor]) {
          if (GameState.stats[GameState.partyOrder[k]][8] == 6) {
            this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, GameState.stats[GameState.partyOrder[k]][8], 2);
          } else {
            this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, GameState.stats[GameState.partyOrder[k]][8], 0);
          }
        }
      }
    }

    // This is the skill-name prelude. For the first 20 calls the actor plays pose 0 frames 0..9,
    // and the name blinks on even counts. The effect itself only starts once flashCount reaches
    // 20. flashCount is never reset in this method.
    if (GameData.currentSlot > 0 && this.flashCount < 20) {
      this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.flashCount / 2);
      if (this.flashCount % 2 == 0) {
        // The name is drawn in red (0xFF0000) with a white outline. 16 | 1 is Graphics.TOP |
        // Graphics.HCENTER, and the name sits 7 px above the attack point.
        this.drawOutlinedText(graphics, GameData.magicSkillNames[GameData.currentSlot], this.offsets[actor][0] + this.attackOffsets[0][0], this.offsets[actor][1] + this.attackOffsets[0][1] - 7, 16711680, 16777215, 16 | 1);
      }

      ++this.flashCount;
    } else {
      // All cases below share one protocol. animating true marks the first frame and is cleared by
      // the case's setup block, and finished is set once the effect is done. While
      // drawCharAnimation returns true the body is skipped, and the actor is still drawn idle on
      // side 1. enemyHp and endTimes serve as per-effect scratch x/y slots whose meaning changes
      // from case to case.
      switch(effect) {
        case 0:
          if (!this.drawCharAnimation(graphics, side)) {
            if (this.animating) {
              if (side == 0) {
                // The target cell position minus the actor's offset gives a position relative to
                // the actor slot passed to the draw call. Adding +30/+37 lands near the middle of
                // the 53x45 cell.
                if (this.drawAnimationStep(graphics, 6, 0, this.positions[target][0] - this.offsets[actor][0] + 30, this.positions[target][1] - this.offsets[actor][1] + 37, 1, 13, 1, this.positions[target][0] - this.offsets[actor][0] + 30, this.positions[target][1] - this.offsets[actor][1] + 37, side)) {
                  this.animating = false;
                  this.finished = true;
                }
              } else if (side == 1 && this.drawAnimationStep(graphics, 6, 0, 15, 0, 1, 13, 1, -10, 0, side)) {
                this.animating = false;
                this.finished = true;
              }
            } else if (side == 1) {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 1:
          if (!this.drawCharAnimation(graphics, side)) {
            if (this.animating) {
              if (side == 0) {
                this.drawFrameSprites(graphics, 8, 1, 82, -8, 0, this.animStep2);
                // animStep2 modulo the strip length is the frame within the current cycle. Hit
                // sprites join from frame 12 of each cycle on side 0 and from frame 11 on side 1.
                if (this.animStep2 % this.state.frames[8][0].length > 11) {
                  for(k = 0; k < targets.length; ++k) {
                    if (targets[k] >= 0) {
                      this.drawFrameSprites(graphics, 13, actor, this.positions[targets[k]][0] - this.offsets[actor][0] + 30, this.positions[targets[k]][1] - this.offsets[actor][1] + 37, 0, this.animStep2);
                    }
                  }
                }
              } else if (side == 1) {
                if (this.animStep2 % this.state.frames[8][0].length >= 11) {
                  this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 5, 1);

                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, 13, k, -10, 0, 0, this.animStep2);
                    }
                  }
                } else {
                  this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
                  this.drawFrameSprites(graphics, 8, 1, -10, -10, 0, this.animStep2);
                }
              }

              ++this.animStep2;
            }

            // The effect lasts three full cycles of sprite 8 strip 0, for example 48 steps for a
            // 16-frame strip. animStep2 rises by exactly 1 per frame, so the equality is reached
            // only if animStep2 starts below it.
            if (this.animStep2 == this.state.frames[8][0].length * 3) {
              if (side == 1) {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              }

              this.animating = false;
              this.finished = true;
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 2:
          if (!this.drawCharAnimation(graphics, side)) {
            if (this.animating) {
              if (side == 0) {
                if (this.drawAnimationStep(graphics, 6, 1, this.positions[target][0] - this.offsets[actor][0] + 30, this.positions[target][1] - this.offsets[actor][1] + 37, 1, 13, 1, this.positions[target][0] - this.offsets[actor][0] + 30, this.positions[target][1] - this.offsets[actor][1] + 37, side)) {
                  this.animating = false;
                  this.finished = true;
                }
              } else if (side == 1 && this.drawAnimationStep(graphics, 6, 1, 15, 0, 1, 13, 1, -10, 0, side)) {
                this.animating = false;
                this.finished = true;
              }
            } else if (side == 1) {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 3:
          if (!this.drawCharAnimation(graphics, side)) {
            if (this.animating) {
              if (side == 0) {
                this.drawFrameSprites(graphics, 8, 1, 45, -35, 0, this.animStep2);
                this.drawFrameSprites(graphics, 8, 1, 70, 25, 0, this.animStep2);
                this.drawFrameSprites(graphics, 8, 1, 100, -10, 0, this.animStep2);
                if (this.animStep2 % this.state.frames[8][0].length > 9) {
                  for(k = 0; k < targets.length; ++k) {
                    if (targets[k] >= 0) {
                      this.drawFrameSprites(graphics, 13, actor, this.positions[targets[k]][0] - this.offsets[actor][0] + 30, this.positions[targets[k]][1] - this.offsets[actor][1] + 37, 0, this.animStep2);
                    }
                  }
                }
              } else if (side == 1) {
                if (this.animStep2 % this.state.frames[8][0].length >= 9) {
                  this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 5, 1);

                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, 13, k, -10, 0, 2, this.animStep2);
                    }
                  }
                } else {
                  this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
                  this.drawFrameSprites(graphics, 8, 1, -30, -30, 0, this.animStep2);
                  this.drawFrameSprites(graphics, 8, 1, 0, 0, 0, this.animStep2);
                  this.drawFrameSprites(graphics, 8, 1, -40, 30, 0, this.animStep2);
                }
              }

              ++this.animStep2;
            }

            // This is the same three-cycle end as effect 1.
            if (this.animStep2 == this.state.frames[8][0].length * 3) {
              if (side == 1) {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              }

              this.animating = false;
              this.finished = true;
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 4:
          if (!this.drawCharAnimation(graphics, side)) {
            if (this.animating) {
              if (side == 0) {
                if (this.drawAnimationStep(graphics, 6, 0, this.positions[target][0] - this.offsets[actor][0] + 30, this.positions[target][1] - this.offsets[actor][1] + 37, 1, 13, 1, this.positions[target][0] - this.offsets[actor][0] + 30, this.positions[target][1] - this.offsets[actor][1] + 37, side)) {
                  this.animating = false;
                  this.finished = true;
                }
              } else if (side == 1 && this.drawAnimationStep(graphics, 6, 0, 15, 0, 1, 13, 1, -10, 0, side)) {
                this.animating = false;
                this.finished = true;
              }
            } else if (side == 1) {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 5:
          if (!this.drawCharAnimation(graphics, side)) {
            if (this.animating) {
              if (side == 0) {
                if (this.drawAnimationStep(graphics, 6, 1, this.positions[target][0] - this.offsets[actor][0] + 30, this.positions[target][1] - this.offsets[actor][1] + 37, 1, 13, 1, this.positions[target][0] - this.offsets[actor][0] + 30, this.positions[target][1] - this.offsets[actor][1] + 37, side)) {
                  this.animating = false;
                  this.finished = true;
                }
              } else if (side == 1 && this.drawAnimationStep(graphics, 6, 1, 15, 0, 1, 13, 1, -10, 0, side)) {
                this.animating = false;
                this.finished = true;
              }
            } else if (side == 1) {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 6:
          if (!this.drawCharAnimation(graphics, side)) {
            if (this.animating) {
              if (side == 0) {
                if (this.drawAnimationStep(graphics, 6, 2, this.positions[target][0] - this.offsets[actor][0] + 30, this.positions[target][1] - this.offsets[actor][1] + 37, 1, 13, 2, this.positions[target][0] - this.offsets[actor][0] + 30, this.positions[target][1] - this.offsets[actor][1] + 37, side)) {
                  this.animating = false;
                  this.finished = true;
                }
              } else if (side == 1 && this.drawAnimationStep(graphics, 6, 2, 0, 0, 1, 13, 2, -10, 0, side)) {
                this.animating = false;
                this.finished = true;
              }
            } else if (side == 1) {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 7:
          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              if (this.animating) {
                for(k = 1; k < 30; ++k) {
                  // On the side 0 spawn, nextInt() % screenWidth lies in -175..175. x therefore
                  // lands in -215..-40 and y in -297..-90 on a 176x208 screen, above and left of
                  // view.
                  this.enemyHp[k] = -Math.abs(this.random.nextInt() % screenWidth) - 40;
                  this.endTimes[k] = -Math.abs(this.random.nextInt() % screenHeight) - 90;
                }

                // Particle 0 is the lead. Its fixed start of (-70, -120) decides when the impact
                // window opens.
                this.enemyHp[0] = -70;
                this.endTimes[0] = -120;
                this.animating = false;
              } else {
                for(k = 0; k < 30; ++k) {
                  // Each particle drifts 1..6 px right and 1..8 px down per frame.
                  this.enemyHp[k] += Math.abs(this.random.nextInt() % 6) + 1;
                  this.endTimes[k] += Math.abs(this.random.nextInt() % 8) + 1;
                  this.drawFrameSprites(graphics, 6, actor, this.enemyHp[k], this.endTimes[k], 4, this.frameCounter);
                }

                // Impact plays while the lead's x is strictly between screenWidth - 50 and
                // screenWidth + 55. animStep2 counts impact frames and is not reset in this case,
                // so it must be 0 on entry; ten impact frames finish the effect.
                if (this.enemyHp[0] > screenWidth - 50 && this.enemyHp[0] < screenWidth + 55) {
                  ++this.animStep2;

                  for(k = 0; k < targets.length; ++k) {
                    if (targets[k] >= 0) {
                      this.drawFrameSprites(graphics, 6, actor, this.positions[targets[k]][0] - this.offsets[actor][0] + 30, this.positions[targets[k]][1] - this.offsets[actor][1] + 37, 3, this.animStep2);
                    }
                  }

                  if (this.animStep2 > 9) {
                    this.finished = true;
                  }
                }
              }
            } else if (side == 1) {
              if (this.animating) {
                for(k = 0; k < partySize; ++k) {
                  if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                    this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
                  }
                }

                for(k = 1; k < 30; ++k) {
                  // On the side 1 spawn, x falls in 80..255 and the particles drift left. The lead
                  // starts at screenWidth + 70 with y at screenHeight - 120.
                  this.enemyHp[k] = Math.abs(this.random.nextInt() % screenWidth) + 80;
                  this.endTimes[k] = -Math.abs(this.random.nextInt() % screenHeight) - 90;
                }

                this.enemyHp[0] = screenWidth + 70;
                this.endTimes[0] = screenHeight - 120;
                this.animating = false;
              } else {
                // The party impact window is open while the lead's x is strictly between -30 and
                // screenWidth - 50.
                if (this.enemyHp[0] < screenWidth - 50 && this.enemyHp[0] > -30) {
                  ++this.animStep2;

                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 5, 1);
                      this.drawFrameSprites(graphics, 6, k, -10, 0, 3, this.animStep2);
                    }
                  }

                  if (this.animStep2 > 9) {
                    this.finished = true;
                  }
                } else {
                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
                    }
                  }
                }

                for(k = 0; k < 30; ++k) {
                  this.enemyHp[k] -= Math.abs(this.random.nextInt() % 6) + 1;
                  this.endTimes[k] += Math.abs(this.random.nextInt() % 8) + 1;
                  this.drawFrameSprites(graphics, 6, actor, this.enemyHp[k], this.endTimes[k], 4, this.frameCounter);
                }
              }
            }
          } else if (side == 1) {
            for(k = 0; k < partySize; ++k) {
              if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
              }
            }
          }
          break;
        case 8:
          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              if (this.animating) {
                // In the rise phase the projectile moves up 10 px per frame until it is above the
                // top edge (endTimes[0] plus the actor's y is at most 0).
                if (this.endTimes[0] + this.offsets[actor][1] > 0) {
                  this.endTimes[0] -= 10;
                  this.drawFrameSprites(graphics, 5, actor, -15, this.endTimes[0] - 20, 3, 0);
                } else if (this.enemyHp[1] >= this.positions[target][0] - this.offsets[actor][0] && this.endTimes[1] >= this.positions[target][1] + 20) {
                  this.drawFrameSprites(graphics, 5, actor, this.positions[target][0] - this.offsets[actor][0] + 30, this.positions[target][1] - this.offsets[actor][1] + 37, 3, this.animStep2);
                  ++this.animStep2;
                } else {
                  if (this.enemyHp[1] < this.positions[target][0] - this.offsets[actor][0]) {
                    this.enemyHp[1] += (this.positions[target][0] - this.offsets[actor][0]) / 8 + 1;
                  }

                  if (this.endTimes[1] < this.positions[target][1] + 20) {
                    this.endTimes[1] += (this.positions[target][1] + 20) / 8;
                  }

                  this.drawFrameSprites(graphics, 5, actor, this.enemyHp[1], this.endTimes[0] + this.endTimes[1], 0, this.frameCounter);
                }
              }
            } else if (side == 1 && this.animating) {
              if (this.positions[target][1] + this.endTimes[0] + 30 > 0) {
                this.endTimes[0] -= 10;
                this.drawFrameSprites(graphics, 5, actor, this.positions[target][0] - this.offsets[actor][0] + 30, this.positions[target][1] - this.offsets[actor][1] + 30 + this.endTimes[0], 3, 0);
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              } else if (this.positions[target][0] - this.offsets[actor][0] + 30 + this.enemyHp[1] <= 0 && this.positions[target][1] - this.offsets[actor][1] + 30 + this.endTimes[0] + this.endTimes[1] >= 0) {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 5, 1);
                this.drawFrameSprites(graphics, 5, actor, -10, 0, 3, this.animStep2 / 2);
                ++this.animStep2;
              } else {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
                this.enemyHp[1] -= (this.positions[target][0] - this.offsets[actor][0] + 30) / 8;
                this.endTimes[1] += Math.abs(this.positions[target][1] - this.offsets[actor][1] + 30 + this.endTimes[0]) / 8;
                this.drawCharacterParts(graphics, 5, actor, this.positions[target][0] - this.offsets[actor][0] + 30 + this.enemyHp[1], this.positions[target][1] - this.offsets[actor][1] + 30 + this.endTimes[0] + this.endTimes[1], 0, this.frameCounter);
              }
            }

            // The effect ends after twice the length of sprite 5 strip 3, because side 1 shows
            // animStep2 / 2.
            if (this.animStep2 / 2 >= this.state.frames[5][3].length) {
              if (side == 1) {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              }

              this.animating = false;
              this.finished = true;
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 9:
          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              if (this.animating) {
                int step;
                // Two columns grow, one downward up to 8 segments and one upward up to 13, adding
                // a segment every 5 frames. nextInt() % 10 jitters x by -9..9 on every frame.
                for(step = 0; step < this.animStep2 && step < 8; ++step) {
                  this.enemyHp[0] = this.random.nextInt() % 10;
                  this.drawFrameSprites(graphics, 5, 1, 75 + this.enemyHp[0], step * 8, 3, this.frameCounter + step);
                }

                for(step = 0; step < this.animStep2 && step < 13; ++step) {
                  this.enemyHp[1] = this.random.nextInt() % 10;
                  this.drawFrameSprites(graphics, 5, 1, 75 + this.enemyHp[1], -(step * 8), 3, this.frameCounter + step);
                }

                if (this.frameCounter % 5 == 0) {
                  ++this.animStep2;
                }

                // Hits show while animStep2 is 6..11. Side 0 finishes only on exactly 12, which is
                // always reached because the counter rises by at most 1 per frame.
                if (this.animStep2 < 12 && this.animStep2 > 5) {
                  for(int idx = 0; idx < targets.length; ++idx) {
                    if (targets[idx] >= 0) {
                      this.drawFrameSprites(graphics, 5, actor, this.positions[targets[idx]][0] - this.offsets[actor][0] + 30, this.positions[targets[idx]][1] - this.offsets[actor][1] + 37, 3, this.frameCounter);
                    }
                  }
                } else if (this.animStep2 == 12) {
                  this.animating = false;
                  this.finished = true;
                }
              }
            } else if (side == 1) {
              if (this.animating) {
                if (this.frameCounter % 5 == 0) {
                  ++this.animStep2;
                }

                if (this.animStep2 < 12 && this.animStep2 > 5) {
                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 5, 1);
                      this.drawFrameSprites(graphics, 5, k, -10, 0, 3, this.frameCounter);
                    }
                  }
                } else if (this.animStep2 >= 12) {
                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
                    }
                  }

                  this.animating = false;
                  this.finished = true;
                } else {
                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
                    }
                  }
                }

                for(k = 0; k < this.animStep2 && k < 8; ++k) {
                  this.enemyHp[0] = this.random.nextInt() % 10;
                  this.drawFrameSprites(graphics, 5, 1, -20 + this.enemyHp[0], k * 8, 3, this.frameCounter + k);
                }

                for(k = 0; k < this.animStep2 && k < 13; ++k) {
                  this.enemyHp[1] = this.random.nextInt() % 10;
                  this.drawFrameSprites(graphics, 5, 1, -20 + this.enemyHp[1], -(k * 8), 3, this.frameCounter + k);
                }
              } else {
                for(k = 0; k < partySize; ++k) {
                  if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                    this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
                  }
                }
              }
            }
          } else if (side == 1) {
            for(k = 0; k < partySize; ++k) {
              if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
              }
            }
          }
          break;
        case 10:
          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              if (this.animating) {
                if (this.endTimes[0] + this.offsets[actor][1] > 0) {
                  this.endTimes[0] -= 10;
                  this.drawFrameSprites(graphics, 5, actor, -15, this.endTimes[0] - 20, 3, 0);
                } else if (this.enemyHp[1] >= this.positions[target][0] - this.offsets[actor][0] && this.endTimes[1] >= this.positions[target][1] + 20) {
                  this.drawFrameSprites(graphics, 5, actor, this.positions[target][0] - this.offsets[actor][0] + 30, this.positions[target][1] - this.offsets[actor][1] + 37, 3, this.animStep2);
                  ++this.animStep2;
                } else {
                  if (this.enemyHp[1] < this.positions[target][0] - this.offsets[actor][0]) {
                    this.enemyHp[1] += (this.positions[target][0] - this.offsets[actor][0]) / 8 + 1;
                  }

                  if (this.endTimes[1] < this.positions[target][1] + 20) {
                    this.endTimes[1] += (this.positions[target][1] + 20) / 8;
                  }

                  this.drawFrameSprites(graphics, 5, actor, this.enemyHp[1], this.endTimes[0] + this.endTimes[1], 2, this.frameCounter);
                }
              }
            } else if (side == 1 && this.animating) {
              if (this.positions[target][1] + this.endTimes[0] + 30 > 0) {
                this.endTimes[0] -= 10;
                this.drawFrameSprites(graphics, 5, actor, this.positions[target][0] - this.offsets[actor][0] + 30, this.positions[target][1] - this.offsets[actor][1] + 30 + this.endTimes[0], 3, 0);
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              } else if (this.positions[target][0] - this.offsets[actor][0] + 30 + this.enemyHp[1] <= 0 && this.positions[target][1] - this.offsets[actor][1] + 30 + this.endTimes[0] + this.endTimes[1] >= 0) {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 5, 1);
                this.drawFrameSprites(graphics, 5, actor, -10, 0, 3, this.animStep2);
                ++this.animStep2;
              } else {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
                this.enemyHp[1] -= (this.positions[target][0] - this.offsets[actor][0] + 30) / 8;
                this.endTimes[1] += Math.abs(this.positions[target][1] - this.offsets[actor][1] + 30 + this.endTimes[0]) / 8;
                this.drawCharacterParts(graphics, 5, actor, this.positions[target][0] - this.offsets[actor][0] + 30 + this.enemyHp[1], this.positions[target][1] - this.offsets[actor][1] + 30 + this.endTimes[0] + this.endTimes[1], 2, this.frameCounter);
              }
            }

            // Unlike effect 8, this ends at exactly three strip lengths, and side 1 shows
            // animStep2 unhalved.
            if (this.animStep2 == this.state.frames[5][3].length * 3) {
              if (side == 1) {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              }

              this.animating = false;
              this.finished = true;
            }
          } else if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
          }
          break;
        case 11:
          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              if (this.animating) {
                for(k = 1; k < 30; ++k) {
                  this.enemyHp[k] = -Math.abs(this.random.nextInt() % screenWidth) - 50;
                  this.endTimes[k] = -Math.abs(this.random.nextInt() % screenHeight) - 150;
                }

                this.enemyHp[0] = -80;
                this.endTimes[0] = -150;
                this.animating = false;
              } else {
                for(k = 0; k < 30; ++k) {
                  // These particles move a fixed 10 px right and 12 px down per frame with no
                  // jitter; the impact window and the 10-frame finish work as in effect 7.
                  this.enemyHp[k] += 10;
                  this.endTimes[k] += 12;
                  this.drawFrameSprites(graphics, 5, actor, this.enemyHp[k], this.endTimes[k], 0, this.frameCounter);
                }

                if (this.enemyHp[0] > screenWidth - 20 && this.enemyHp[0] < screenWidth + 80) {
                  ++this.animStep2;

                  for(k = 0; k < targets.length; ++k) {
                    if (targets[k] >= 0) {
                      this.drawFrameSprites(graphics, 5, actor, this.positions[targets[k]][0] - this.offsets[actor][0] + 30, this.positions[targets[k]][1] - this.offsets[actor][1] + 37, 3, this.animStep2);
                    }
                  }

                  if (this.animStep2 >= 10) {
                    this.finished = true;
                  }
                }
              }
            } else if (side == 1) {
              if (this.animating) {
                for(k = 0; k < partySize; ++k) {
                  if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                    this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
                  }
                }

                for(k = 1; k < 30; ++k) {
                  // On side 1, x spawns in screenWidth..2*screenWidth - 1 and drifts left 10 px
                  // per frame.
                  this.enemyHp[k] = Math.abs(this.random.nextInt() % screenWidth) + screenWidth;
                  this.endTimes[k] = -Math.abs(this.random.nextInt() % screenHeight) - 150;
                }

                this.enemyHp[0] = screenWidth + 80;
                this.endTimes[0] = -150;
                this.animating = false;
              } else {
                if (this.enemyHp[0] < screenWidth / 2 && this.enemyHp[0] > -100) {
                  ++this.animStep2;

                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 5, 1);
                      this.drawFrameSprites(graphics, 5, k, -10, 0, 3, this.animStep2);
                    }
                  }

                  if (this.animStep2 >= 10) {
                    this.finished = true;
                  }
                } else {
                  for(k = 0; k < partySize; ++k) {
                    if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                      this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
                    }
                  }
                }

                for(k = 0; k < 30; ++k) {
                  this.enemyHp[k] -= 10;
                  this.endTimes[k] += 12;
                  this.drawCharacterParts(graphics, 5, actor, this.enemyHp[k], this.endTimes[k], 0, this.frameCounter);
                }
              }
            }
          } else if (side == 1) {
            for(k = 0; k < partySize; ++k) {
              if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 0, this.frameCounter / 2);
              }
            }
          }
          break;
        case 12:
          // enemyHp[0] and endTimes[0] are the projectile's x and y, and enemyHp[1] is its
          // vertical speed. The speed starts at 3 down and flips to 3 up once the projectile is
          // below the target line. enemyHp[2] is the actor's pose on side 1.
          if (this.animating) {
            if (side == 0) {
              this.enemyHp[0] = -this.offsets[actor][0];
              this.endTimes[0] = this.positions[target][1] - this.offsets[actor][1];
            } else if (side == 1) {
              this.enemyHp[0] = screenWidth - this.offsets[actor][0];
              this.endTimes[0] = -40;
              this.enemyHp[2] = 0;
            }

            this.activeChar = 0;
            this.animating = false;
            this.enemyHp[1] = 3;
          }

          // The actor is drawn before the state update, so a hit pose chosen this frame shows on
          // the next frame.
          if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, this.enemyHp[2], this.activeChar / 2);
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              this.enemyHp[0] += 10;
              this.endTimes[0] += this.enemyHp[1];
              if (this.endTimes[0] > this.positions[target][1] + 30 - this.offsets[actor][1]) {
                this.enemyHp[1] = -3;
              }

              this.drawFrameSprites(graphics, 7, actor, this.enemyHp[0], this.endTimes[0], 2, this.frameCounter);
              // Moving at 10 px per frame, side 0 finishes once the projectile passes getWidth().
              if (this.enemyHp[0] > this.getWidth()) {
                this.finished = true;
              } else if (this.enemyHp[0] > this.offsets[actor][0] - this.offsets[target][0]) {
                this.drawFrameSprites(graphics, 13, actor, this.positions[target][0] - this.offsets[actor][0] + 20, this.positions[target][1] - this.offsets[actor][1] + 30, 1, this.frameCounter);
              }
            } else if (side == 1) {
              this.enemyHp[0] -= 10;
              this.endTimes[0] += this.enemyHp[1];
              if (this.endTimes[0] > -10) {
                this.enemyHp[1] = -3;
              }

              this.drawCharacterParts(graphics, 7, actor, this.enemyHp[0], this.endTimes[0], 2, this.frameCounter);
              // Side 1 finishes 20 px past the actor's left side. Pose 5 is held while the
              // projectile is within 60 px to the left of the actor's anchor.
              if (this.enemyHp[0] < -this.offsets[actor][0] - 20) {
                this.finished = true;
              } else if (this.enemyHp[0] < 0 && this.enemyHp[0] >= -60) {
                this.enemyHp[2] = 5;
                this.drawCharacterParts(graphics, 13, actor, -10, 0, 1, this.frameCounter);
              } else {
                this.enemyHp[2] = 0;
              }
            }
          }
          break;
        case 13:
          // Three projectiles share state: enemyHp[0..2] hold x and endTimes[0..2] hold y.
          // enemyHp[3] is the vertical speed, 3 and then -12 once past the target line, and
          // enemyHp[4] is the side 1 pose.
          if (this.animating) {
            if (side == 1) {
              for(k = 0; k < 3; ++k) {
                this.enemyHp[k] = screenWidth - this.offsets[actor][0];
                this.endTimes[k] = -30;
              }

              this.enemyHp[4] = 0;
            } else if (side == 0) {
              for(k = 0; k < 3; ++k) {
                this.enemyHp[k] = -this.offsets[actor][0];
                this.endTimes[k] = this.positions[target][1] - this.offsets[actor][1];
              }
            }

            this.activeChar = 0;
            this.enemyHp[3] = 3;
            this.animating = false;
          }

          if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, this.enemyHp[4], this.activeChar / 2);
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              for(k = 0; k < 3; ++k) {
                // nextInt() % 4 is -3..3, so each projectile moves 7..13 px per frame horizontally
                // and jitters vertically.
                this.enemyHp[k] += 10 + this.random.nextInt() % 4;
                this.endTimes[k] += this.enemyHp[3] + this.random.nextInt() % 4;
              }

              if (this.endTimes[0] > this.positions[target][1] + 35 - this.offsets[actor][1]) {
                this.enemyHp[3] = -12;
              }

              this.drawFrameSprites(graphics, 7, actor, this.enemyHp[0] + 24, this.endTimes[0] - 10, 2, this.frameCounter);
              this.drawFrameSprites(graphics, 7, actor, this.enemyHp[1], this.endTimes[1], 2, this.frameCounter + 1);
              this.drawFrameSprites(graphics, 7, actor, this.enemyHp[2], this.endTimes[2] - 20, 2, this.frameCounter);
              // Side 0 finishes when the trailing projectile, enemyHp[2], leaves the screen. Hits
              // start once the middle projectile passes the target.
              if (this.enemyHp[2] > this.getWidth()) {
                this.finished = true;
              } else if (this.enemyHp[1] > this.positions[target][0] - this.offsets[actor][0]) {
                this.drawFrameSprites(graphics, 13, actor, this.positions[target][0] - this.offsets[actor][0] + 20, this.positions[target][1] - this.offsets[actor][1] + 30, 1, this.frameCounter);
              }
            } else if (side == 1) {
              for(k = 0; k < 3; ++k) {
                this.enemyHp[k] -= 10 + this.random.nextInt() % 4;
                this.endTimes[k] += this.enemyHp[3] + this.random.nextInt() % 4;
              }

              if (this.endTimes[0] > 5) {
                this.enemyHp[3] = -12;
              }

              this.drawCharacterParts(graphics, 7, actor, this.enemyHp[0] + 24, this.endTimes[0] - 10, 2, this.frameCounter);
              this.drawCharacterParts(graphics, 7, actor, this.enemyHp[1], this.endTimes[1], 2, this.frameCounter + 1);
              this.drawCharacterParts(graphics, 7, actor, this.enemyHp[2], this.endTimes[2] - 20, 2, this.frameCounter);
              // Side 1 finishes when the middle projectile is 30 px past the actor. Pose 5 is held
              // while it is within 60 px.
              if (this.enemyHp[1] < -this.offsets[actor][0] - 30) {
                this.finished = true;
              } else if (this.enemyHp[1] < 0 && this.enemyHp[1] >= -60) {
                this.enemyHp[4] = 5;
                this.drawCharacterParts(graphics, 13, actor, -10, 0, 1, this.frameCounter);
              } else {
                this.enemyHp[4] = 0;
              }
            }
          }
          break;
        case 14:
          if (this.animating) {
            if (side == 0) {
              this.endTimes[0] = this.positions[target][1] - this.offsets[actor][1] + 30;
              this.enemyHp[0] = -this.offsets[actor][0];
            } else if (side == 1) {
              this.endTimes[0] = 0;
              this.enemyHp[0] = screenWidth - this.offsets[actor][0];
              this.enemyHp[1] = 0;
            }

            this.activeChar = 0;
            this.animating = false;
          }

          if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, this.enemyHp[1], this.activeChar / 2);
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              this.enemyHp[0] += 15;
              // A train shorter than 7 sprites is forced to 6 sprites by setting animStep2 to 42,
              // because (42 - 24) / 3 = 6.
              if ((this.animStep2 - 24) / 3 < 7) {
                this.animStep2 = 42;
              }

              for(k = 0; k < (this.animStep2 - 24) / 3; ++k) {
                this.drawFrameSprites(graphics, 7, actor, this.enemyHp[0] - k * 40, this.endTimes[0], 0, this.frameCounter + k);
              }

              // The train moves 15 px per frame, and side 0 finishes once its head is past 2 *
              // screenWidth (352 px on a 176 px screen), so that trailing sprites have also left
              // the screen.
              if (this.enemyHp[0] > screenWidth * 2) {
                this.finished = true;
              } else if (this.enemyHp[0] > this.offsets[target][0]) {
                this.drawFrameSprites(graphics, 13, actor, this.positions[target][0] - this.offsets[actor][0] + 20, this.positions[target][1] - this.offsets[actor][1] + 30, 1, this.frameCounter);
              }
            } else if (side == 1) {
              this.enemyHp[0] -= 15;
              // Any train shorter than 7 sprites snaps animStep2 to 42, which gives exactly (42 -
              // 24) / 3 = 6 sprites spaced 40 px apart. Larger values keep their longer train; for
              // example, 51 gives 9.
              if ((this.animStep2 - 24) / 3 < 7) {
                this.animStep2 = 42;
              }

              for(k = 0; k < (this.animStep2 - 24) / 3; ++k) {
                this.drawCharacterParts(graphics, 7, actor, this.enemyHp[0] + k * 40, this.endTimes[0], 0, this.frameCounter + k);
              }

              // Side 1 pose 5 and the hit sprite are held while the head is within 80 px to the
              // left of the actor's anchor.
              if (this.enemyHp[0] < -this.offsets[actor][0] - 30) {
                this.finished = true;
              } else if (this.enemyHp[0] < 0 && this.enemyHp[0] >= -80) {
                this.drawCharacterParts(graphics, 13, actor, -10, 0, 1, this.frameCounter);
                this.enemyHp[1] = 5;
              } else {
                this.enemyHp[1] = 0;
              }
            }
          }
          break;
        case 15:
          if (this.animating) {
            if (side == 0) {
              this.endTimes[0] = -this.offsets[actor][1] + 60;
              this.enemyHp[0] = -this.offsets[actor][0];
            } else if (side == 1) {
              this.endTimes[0] = -this.offsets[actor][1] + 60;
              this.enemyHp[0] = screenWidth - this.offsets[actor][0];
              this.enemyHp[1] = 0;
            }

            this.activeChar = 0;
            this.animating = false;
          }

          if (side == 1) {
            for(k = 0; k < partySize; ++k) {
              if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, this.enemyHp[1], this.activeChar / 2);
              }
            }
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              this.enemyHp[0] += 10;
              // As in effect 14, animStep2 is forced to at least 42, so each of the three rows has
              // at least 6 sprites.
              if ((this.animStep2 - 24) / 3 < 7) {
                this.animStep2 = 42;
              }

              for(k = 0; k < (this.animStep2 - 24) / 3; ++k) {
                this.drawFrameSprites(graphics, 7, actor, this.enemyHp[0] - k * 40, this.endTimes[0], 0, this.frameCounter + k);
                this.drawFrameSprites(graphics, 7, actor, this.enemyHp[0] - 60 - k * 40, this.endTimes[0] + 40, 0, this.frameCounter + k + 1);
                this.drawFrameSprites(graphics, 7, actor, this.enemyHp[0] - 120 - k * 40, this.endTimes[0] + 80, 0, this.frameCounter + k + 2);
              }

              // The effect finishes only when the rearmost row, 120 px behind the head, has passed
              // the right edge.
              if (this.enemyHp[0] - 120 > screenWidth) {
                this.finished = true;
              } else {
                for(k = 0; k < targets.length; ++k) {
                  if (targets[k] >= 0 && this.enemyHp[0] > this.positions[targets[k]][0]) {
                    this.drawFrameSprites(graphics, 13, actor, this.positions[targets[k]][0] - this.offsets[actor][0] + 20, this.positions[targets[k]][1] - this.offsets[actor][1] + 30, 1, this.frameCounter);
                  }
                }
              }
            } else if (side == 1) {
              this.enemyHp[0] -= 10;
              // This is the same minimum of 6 sprites per row as on side 0.
              if ((this.animStep2 - 24) / 3 < 7) {
                this.animStep2 = 42;
              }

              for(k = 0; k < (this.animStep2 - 24) / 3; ++k) {
                this.drawCharacterParts(graphics, 7, actor, this.enemyHp[0] + k * 40, this.endTimes[0], 0, this.frameCounter + k);
                this.drawCharacterParts(graphics, 7, actor, this.enemyHp[0] + 60 + k * 40, this.endTimes[0] + 40, 0, this.frameCounter + k + 1);
                this.drawCharacterParts(graphics, 7, actor, this.enemyHp[0] + 120 + k * 40, this.endTimes[0] + 80, 0, this.frameCounter + k + 2);
              }

              // Side 1 waits 140 px past the actor so that all three rows have cleared.
              if (this.enemyHp[0] < -this.offsets[actor][0] - 140) {
                this.finished = true;
              } else if (this.enemyHp[0] < 0 && this.enemyHp[0] >= -120) {
                this.enemyHp[1] = 5;

                for(k = 0; k < partySize; ++k) {
                  if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                    this.drawCharacterParts(graphics, 13, k, -10, 0, 1, this.frameCounter);
                  }
                }
              } else {
                this.enemyHp[1] = 0;
              }
            }
          }
          break;
        case 16:
          if (this.animating) {
            this.endTimes[0] = -40;
            this.enemyHp[0] = -15;
            this.activeChar = 0;
            this.animating = false;
          }

          if (!this.drawCharAnimation(graphics, side)) {
            // activeChar acts as a phase timer here. Below 36 the sprite drops in, 36..60 shows
            // sparkles, and 61 and up applies the heal and finishes.
            if (this.activeChar < 36) {
              // The sprite drops in 4 px per frame from -40 until it is above -5, reaching -4
              // after 9 frames. On frameCounter 0 the still frame is skipped and the animated one
              // is drawn.
              if (this.endTimes[0] < -5 && this.frameCounter != 0) {
                this.endTimes[0] += 4;
                this.drawFrameSprites(graphics, 10, actor, this.enemyHp[0], this.endTimes[0], 0, 0);
              } else {
                this.drawFrameSprites(graphics, 10, actor, this.enemyHp[0], this.endTimes[0], 0, this.frameCounter);
              }
            } else if (this.activeChar < 61) {
              this.drawFrameSprites(graphics, 10, actor, this.enemyHp[0] - 25 + 15, this.endTimes[0] - 20, 0, this.frameCounter);
              this.drawFrameSprites(graphics, 10, actor, this.enemyHp[0] - 10 + 15, this.endTimes[0] - 10, 0, this.frameCounter);
              this.drawFrameSprites(graphics, 10, actor, this.enemyHp[0] + 15, this.endTimes[0] - 15, 1, this.frameCounter);
              // activeChar % 9 splits each 9 frames into 4 of the sprite, 3 of a 20 px red ring
              // and 2 of a 25 px red ring.
              if (this.activeChar % 9 < 4) {
                this.drawFrameSprites(graphics, 10, actor, this.enemyHp[0] - 15 + 15, this.endTimes[0], 1, this.frameCounter);
              } else if (this.activeChar % 9 < 7) {
                graphics.setColor(16711680);
                graphics.drawArc(this.offsets[actor][0] - 20, this.offsets[actor][1] - 20, 20, 20, 0, 360);
                graphics.setColor(0);
              } else {
                graphics.setColor(16711680);
                graphics.drawArc(this.offsets[actor][0] - 25, this.offsets[actor][1] - 25, 25, 25, 0, 360);
                graphics.setColor(0);
              }
            } else {
              // This heals by half of the current value, capped at the max. At 40 of 100 the gap
              // of 60 exceeds 20, giving 60. At 80 of 100 the gap of 20 is not above 40, giving
              // 100. A current value of 0 gains 0 / 2 = 0 and stays 0 whenever the max is above 0.
              if (GameState.maxStats[GameState.partyOrder[actor]][1] - GameState.stats[GameState.partyOrder[actor]][1] > GameState.stats[GameState.partyOrder[actor]][1] / 2) {
                GameState.stats[GameState.partyOrder[actor]][1] += GameState.stats[GameState.partyOrder[actor]][1] / 2;
              } else {
                GameState.stats[GameState.partyOrder[actor]][1] = GameState.maxStats[GameState.partyOrder[actor]][1];
              }

              this.finished = true;
            }
          }
          break;
        case 17:
          if (this.animating) {
            this.activeChar = 0;
            this.endTimes[3] = -40;
            this.enemyHp[3] = -15;
            this.animating = false;
          }

          // Other members play frame activeChar of their own state. Members in state 6 hold frame
          // 2 and are left out of the heal.
          for(k = 0; k < partySize; ++k) {
            if (k != actor) {
              if (GameState.stats[GameState.partyOrder[k]][8] == 6) {
                this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, GameState.stats[GameState.partyOrder[k]][8], 2);
              } else {
                this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, GameState.stats[GameState.partyOrder[k]][8], this.activeChar);
              }
            }
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (this.activeChar < 36) {
              if (this.endTimes[3] < -5 && this.frameCounter != 0) {
                this.endTimes[3] += 4;

                for(k = 0; k < partySize; ++k) {
                  this.drawFrameSprites(graphics, 10, k, -10, this.endTimes[3], 1, 0);
                }
              } else {
                for(k = 0; k < partySize; ++k) {
                  this.drawFrameSprites(graphics, 10, k, -10, 0, 1, this.frameCounter);
                }
              }
            } else if (this.activeChar < 61) {
              for(k = 0; k < partySize; ++k) {
                this.drawFrameSprites(graphics, 10, k, -k * 7 - 10, -k * 5, 0, this.frameCounter + k);
                if (this.activeChar % 9 < 4) {
                  this.drawFrameSprites(graphics, 10, k, -k * 7, -k * 5 + 10, 1, this.frameCounter);
                } else if (this.activeChar % 9 < 7) {
                  graphics.setColor(16711680);
                  graphics.drawArc(this.offsets[k][0] - 20, this.offsets[k][1] - 20, 20, 20, 0, 360);
                  graphics.setColor(0);
                } else {
                  graphics.setColor(16711680);
                  graphics.drawArc(this.offsets[k][0] - 25, this.offsets[k][1] - 25, 25, 25, 0, 360);
                  graphics.setColor(0);
                }
              }
            } else {
              for(k = 0; k < partySize; ++k) {
                if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                  // This is the same half-of-current heal capped at max, applied to each member
                  // not in state 6.
                  if (GameState.maxStats[GameState.partyOrder[k]][1] - GameState.stats[GameState.partyOrder[k]][1] > GameState.stats[GameState.partyOrder[k]][1] / 2) {
                    GameState.stats[GameState.partyOrder[k]][1] += GameState.stats[GameState.partyOrder[k]][1] / 2;
                  } else {
                    GameState.stats[GameState.partyOrder[k]][1] = GameState.maxStats[GameState.partyOrder[k]][1];
                  }
                }
              }

              this.finished = true;
            }
          }
          break;
        case 18:
          if (this.animating) {
            this.endTimes[0] = -40;
            this.enemyHp[0] = -15;
            this.activeChar = 0;
            this.animating = false;
          }

          if (!this.drawCharAnimation(graphics, side)) {
            // After activeChar 46, every member not in state 6 is restored to full stat 1.
            if (this.activeChar > 46) {
              for(k = 0; k < partySize; ++k) {
                if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                  GameState.stats[GameState.partyOrder[k]][1] = GameState.maxStats[GameState.partyOrder[k]][1];
                }
              }

              this.finished = true;
            } else if (this.endTimes[0] < -5 && this.frameCounter != 0) {
              this.endTimes[0] += 4;
              this.drawFrameSprites(graphics, 10, actor, this.enemyHp[0], this.endTimes[0], 0, 0);
            } else {
              this.drawFrameSprites(graphics, 10, actor, this.enemyHp[0], this.endTimes[0], 0, this.frameCounter);
            }
          }
          break;
        case 19:
          if (this.animating) {
            this.endTimes[0] = -40;
            this.enemyHp[0] = -15;
            this.animating = false;
            this.activeChar = 0;
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (this.activeChar > 46) {
              for(k = 0; k < partySize; ++k) {
                if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                  GameState.stats[GameState.partyOrder[k]][1] = GameState.maxStats[GameState.partyOrder[k]][1];
                }
              }

              this.finished = true;
            } else if (this.endTimes[0] < -5 && this.frameCounter != 0) {
              this.endTimes[0] += 4;
              this.drawFrameSprites(graphics, 10, actor, this.enemyHp[0], this.endTimes[0], 1, 0);
            } else {
              this.drawFrameSprites(graphics, 10, actor, this.enemyHp[0], this.endTimes[0], 1, this.frameCounter);
            }
          }
          break;
        case 20:
          if (this.animating) {
            this.endTimes[0] = -40;
            this.enemyHp[0] = -15;
            this.animating = false;
            this.activeChar = 0;
          }

          if (!this.drawCharAnimation(graphics, side)) {
            // Once activeChar is past 46, the actor's stat 1 is set to its max, provided at least
            // one member is not in state 6.
            if (this.activeChar > 46) {
              for(k = 0; k < partySize; ++k) {
                if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                  GameState.stats[GameState.partyOrder[actor]][1] = GameState.maxStats[GameState.partyOrder[actor]][1];
                  this.finished = true;
                }
              }
            } else if (this.endTimes[0] < -5 && this.frameCounter != 0) {
              this.endTimes[0] += 4;
              this.drawFrameSprites(graphics, 10, actor, this.enemyHp[0], this.endTimes[0], 1, 0);
            } else {
              this.drawFrameSprites(graphics, 10, actor, this.enemyHp[0], this.endTimes[0], 1, this.frameCounter);
            }
          }
          break;
        case 21:
          if (this.animating) {
            this.endTimes[0] = -40;
            this.enemyHp[0] = -15;
            this.animating = false;
            this.activeChar = 0;
          }

          for(k = 0; k < partySize; ++k) {
            if (k != actor) {
              if (GameState.stats[GameState.partyOrder[k]][8] == 6) {
                this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, GameState.stats[GameState.partyOrder[k]][8], 2);
              } else {
                this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, GameState.stats[GameState.partyOrder[k]][8], this.activeChar);
              }
            }
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (this.activeChar > 46) {
              for(k = 0; k < partySize; ++k) {
                if (GameState.stats[GameState.partyOrder[k]][8] != 6) {
                  GameState.stats[GameState.partyOrder[k]][1] = GameState.maxStats[GameState.partyOrder[k]][1];
                }
              }

              this.finished = true;
            } else if (this.endTimes[0] < -5 && this.frameCounter != 0) {
              this.endTimes[0] += 4;

              for(k = 0; k < partySize; ++k) {
                this.drawFrameSprites(graphics, 10, k, -10, this.endTimes[0], 1, 0);
              }
            } else {
              for(k = 0; k < partySize; ++k) {
                this.drawFrameSprites(graphics, 10, k, -10, 0, 1, this.frameCounter);
              }
            }
          }
          break;
        case 22:
          if (this.animating) {
            this.animating = false;
            this.activeChar = 0;
          }

          // k ends up as the last party slot in state 6 (slot 2 if there is none)
          k = 2;

          for(j = 0; j < partySize; ++j) {
            // The scan only matches while activeChar - 24 < 12. From activeChar 36 on, no slot
            // matches and k keeps its default of 2.
            if (GameState.stats[GameState.partyOrder[j]][8] == 6 && this.activeChar - 24 < 12) {
              k = j;
              this.drawFrameSprites(graphics, GameState.partyOrder[j], j, 0, 0, GameState.stats[GameState.partyOrder[j]][8], 2);
            }
          }

          this.drawFrameSprites(graphics, GameState.partyOrder[k], k, 0, 0, 6, 2);
          if (!this.drawCharAnimation(graphics, side)) {
            // Once activeChar - 24 > 13 (activeChar 38), slot k is revived: state 8 is cleared and
            // stat 1 is set to its max. hasSpecial is then recomputed as whether any member is
            // still in state 6.
            if (this.activeChar - 24 > 13) {
              GameState.stats[GameState.partyOrder[k]][8] = 0;
              GameState.stats[GameState.partyOrder[k]][1] = GameState.maxStats[GameState.partyOrder[k]][1];
              GameState.hasSpecial = false;

              for(j = 0; j < partySize; ++j) {
                if (GameState.stats[GameState.partyOrder[j]][8] == 6) {
                  GameState.hasSpecial = true;
                }
              }

              this.finished = true;
            } else {
              // The white beams appear as an outer pair from step 4 and an inner pair from step 7,
              // with a full block on steps 10 and 11 only.
              if (this.activeChar - 24 > 3) {
                graphics.setColor(255, 255, 255);
                graphics.fillRect(this.offsets[k][0] - 30, 0, 3, this.offsets[k][1] + 6);
                graphics.fillRect(this.offsets[k][0] - 3, 0, 3, this.offsets[k][1] + 6);
              }

              if (this.activeChar - 24 > 6) {
                graphics.fillRect(this.offsets[k][0] - 20, 0, 3, this.offsets[k][1] + 10);
                graphics.fillRect(this.offsets[k][0] - 11, 0, 3, this.offsets[k][1] + 10);
              }

              if (this.activeChar - 24 > 9 && this.activeChar - 24 < 12) {
                graphics.fillRect(this.offsets[k][0] - 30, 5, 27, this.offsets[k][1]);
              }
            }
          }
          break;
        case 23:
          if (this.animating) {
            if (side == 0) {
              this.enemyHp[0] = -10;
              this.endTimes[0] = -45;
            } else if (side == 1) {
              this.enemyHp[0] = this.positions[target][0] - this.offsets[actor][0] + 30;
              this.endTimes[0] = this.positions[target][1] - this.offsets[actor][1];
              this.enemyHp[2] = 0;
            }

            this.enemyHp[1] = 0;
            this.endTimes[1] = 0;
            this.activeChar = 0;
            this.animStep2 = 0;
            this.animating = false;
          }

          if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, this.enemyHp[2], this.activeChar / 2);
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              if (this.enemyHp[1] > this.positions[target][0] - this.offsets[actor][0] + 55) {
                this.finished = true;
              } else {
                // For the first 10 steps of activeChar - 24, frames 0 and 1 alternate. After step
                // 12 the projectile travels a fixed eighth of the start-to-target distance each
                // frame, so it arrives in about 8 frames.
                if (this.activeChar - 24 < 10) {
                  this.animStep2 = this.frameCounter % 2;
                } else if (this.activeChar - 24 < 12) {
                  // frameCounter % 1 is always 0, so this step always shows frame 2 and the next
                  // branch always shows frame 3. Only the first ten steps of activeChar - 24
                  // alternate between frames 0 and 1.
                  this.animStep2 = this.frameCounter % 1 + 2;
                } else {
                  this.animStep2 = this.frameCounter % 1 + 3;
                  this.enemyHp[1] += (this.positions[target][0] - this.offsets[actor][0] - this.enemyHp[0]) / 8;
                  this.endTimes[1] += (this.positions[target][1] - this.offsets[actor][1] - this.endTimes[0] + 20) / 8;
                }

                // The projectile shows until it is 22 px short of the target, and the hit sprite
                // then shows until 55 px past it, when the effect finishes.
                if (this.enemyHp[1] < this.positions[target][0] - this.offsets[actor][0] + 22) {
                  this.drawFrameSprites(graphics, 9, actor, this.enemyHp[0] + this.enemyHp[1], this.endTimes[0] + this.endTimes[1], 0, this.animStep2);
                } else {
                  this.drawFrameSprites(graphics, 13, actor, this.positions[target][0] - this.offsets[actor][0] + 25, this.positions[target][1] - this.offsets[actor][1] + 35, 0, this.frameCounter);
                }
              }
            } else if (side == 1) {
              if (this.enemyHp[1] < -this.enemyHp[0] - 80) {
                this.finished = true;
              } else {
                if (this.activeChar - 24 < 10) {
                  this.animStep2 = this.frameCounter % 2;
                } else if (this.activeChar - 24 < 12) {
                  this.animStep2 = this.frameCounter % 1 + 2;
                } else {
                  this.animStep2 = this.frameCounter % 1 + 3;
                  this.enemyHp[1] -= this.enemyHp[0] / 8;
                  this.endTimes[1] -= this.endTimes[0] / 8;
                }

                // Side 1 mirrors this toward the party: the hit sprite appears once the offset
                // passes -enemyHp[0], and pose 5 is held for the next 60 px.
                if (this.enemyHp[1] > -this.enemyHp[0]) {
                  this.drawCharacterParts(graphics, 9, actor, this.enemyHp[0] + this.enemyHp[1], this.endTimes[0] + this.endTimes[1], 0, this.animStep2);
                } else {
                  this.drawCharacterParts(graphics, 13, actor, -10, 0, 0, this.frameCounter);
                  if (this.enemyHp[1] > -this.enemyHp[0] - 60) {
                    this.enemyHp[2] = 5;
                  } else {
                    this.enemyHp[2] = 0;
                  }
                }
              }
            }
          }
          break;
        case 24:
          // Four projectiles fly in a diamond. Index 4 is the lead that decides the hit and the
          // finish. Indices 1..3 trail with small per-frame skews of ±3 px in x and -1 or -3 px in
          // y. enemyHp[5] is the side 1 pose.
          if (this.animating) {
            if (side == 0) {
              this.enemyHp[0] = -10;
              this.endTimes[0] = -45;
            } else if (side == 1) {
              this.enemyHp[0] = this.positions[target][0] - this.offsets[actor][0] + 30;
              this.endTimes[0] = this.positions[target][1] - this.offsets[actor][1];
              this.enemyHp[5] = 0;
            }

            this.enemyHp[4] = 0;
            this.endTimes[4] = 0;

            for(k = 1; k < 4; ++k) {
              this.enemyHp[k] = 0;
              this.endTimes[k] = 0;
            }

            this.activeChar = 0;
            this.animStep2 = 0;
            this.animating = false;
          }

          if (side == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, this.enemyHp[5], this.activeChar / 2);
          }

          if (!this.drawCharAnimation(graphics, side)) {
            if (side == 0) {
              if (this.enemyHp[4] > this.positions[target][0] - this.offsets[actor][0] + 75) {
                this.finished = true;
              } else {
                if (this.activeChar - 24 < 10) {
                  this.animStep2 = this.frameCounter % 2;
                } else if (this.activeChar - 24 < 12) {
                  this.animStep2 = this.frameCounter % 1 + 2;
                } else {
                  this.animStep2 = this.frameCounter % 1 + 3;
                  this.enemyHp[4] += (this.positions[target][0] - this.offsets[actor][0] - this.enemyHp[0]) / 8;
                  this.endTimes[4] += (this.positions[target][1] - this.offsets[actor][1] - this.endTimes[0] + 20) / 8;
                  this.enemyHp[1] += (this.positions[target][0] - this.offsets[actor][0] - this.enemyHp[0]) / 8 - 3;
                  this.enemyHp[2] += (this.positions[target][0] - this.offsets[actor][0] - this.enemyHp[0]) / 8 + 3;
                  this.enemyHp[3] += (this.positions[target][0] - this.offsets[actor][0] - this.enemyHp[0]) / 8;
                  this.endTimes[1] += (this.positions[target][1] - this.offsets[actor][1] - this.endTimes[0] + 20) / 8 - 1;
                  this.endTimes[2] += (this.positions[target][1] - this.offsets[actor][1] - this.endTimes[0] + 20) / 8 - 1;
                  this.endTimes[3] += (this.positions[target][1] - this.offsets[actor][1] - this.endTimes[0] + 20) / 8 - 3;
                }

                if (this.enemyHp[4] < this.positions[target][0] - this.offsets[actor][0] + 22) {
                  this.drawFrameSprites(graphics, 9, actor, this.enemyHp[0] + this.enemyHp[4], this.endTimes[0] + this.endTimes[4], 0, this.animStep2);
                  this.drawFrameSprites(graphics, 9, actor, this.enemyHp[0] + this.enemyHp[1] + 24, this.endTimes[0] + this.endTimes[1] + 12, 0, this.animStep2);
                  this.drawFrameSprites(graphics, 9, actor, this.enemyHp[0] + this.enemyHp[2] - 24, this.endTimes[0] + this.endTimes[2] + 12, 0, this.animStep2);
                  this.drawFrameSprites(graphics, 9, actor, this.enemyHp[0] + this.enemyHp[3], this.endTimes[0] + this.endTimes[3] + 24, 0, this.animStep2);
                } else {
                  this.drawFrameSprites(graphics, 13, actor, this.positions[target][0] - this.offsets[actor][0] + 25, this.positions[target][1] - this.offsets[actor][1] + 35, 2, this.frameCounter);
                }
              }
            } else if (side == 1) {
              if (this.enemyHp[4] < -this.enemyHp[0] - 120) {
                this.finished = true;
              } else {
                if (this.activeChar - 24 < 10) {
                  this.animStep2 = this.frameCounter % 2;
                } else if (this.activeChar - 24 < 12) {
                  this.animStep2 = this.frameCounter % 1 + 2;
                } else {
                  this.animStep2 = this.frameCounter % 1 + 3;
                  this.enemyHp[4] -= this.enemyHp[0] / 8;
                  this.endTimes[4] -= (this.endTimes[0] + 20) / 8;
                  this.enemyHp[1] -= this.enemyHp[0] / 8 + 3;
                  this.enemyHp[2] -= this.enemyHp[0] / 8 - 3;
                  this.enemyHp[3] -= this.enemyHp[0] / 8;
                  this.endTimes[1] -= (this.endTimes[0] + 20) / 8 + 1;
                  this.endTimes[2] -= (this.endTimes[0] + 20) / 8 + 1;
                  this.endTimes[3] -= (this.endTimes[0] + 20) / 8 + 3;
                }

                if (this.enemyHp[4] > -this.enemyHp[0] - 20) {
                  this.drawCharacterParts(graphics, 9, actor, this.enemyHp[0] + this.enemyHp[4], this.endTimes[0] + this.endTimes[4], 0, this.animStep2);
                  this.drawCharacterParts(graphics, 9, actor, this.enemyHp[0] + this.enemyHp[1] + 24, this.endTimes[0] + this.endTimes[1] + 12, 0, this.animStep2);
                  this.drawCharacterParts(graphics, 9, actor, this.enemyHp[0] + this.enemyHp[2] - 24, this.endTimes[0] + this.endTimes[2] + 12, 0, this.animStep2);
                  this.drawCharacterParts(graphics, 9, actor, this.enemyHp[0] + this.enemyHp[3], this.endTimes[0] + this.endTimes[3] + 24, 0, this.animStep2);
                } else {
                  if (this.enemyHp[4] > -this.enemyHp[0] - 80) {
                    this.enemyHp[5] = 5;
                  } else {
                    this.enemyHp[5] = 0;
                  }

                  this.drawCharacterParts(graphics, 13, actor, -10, 0, 2, this.frameCounter);
                }
              }
            }
          }
          break;
        case 25:
          // This case has no setup block. activeChar, animStep2, enemyHp[0], endTimes[0] and
          // enemyHp[10] are used as found on entry. The first 10 calls play the charge-up on
          // sprite 4.
          ++this.activeChar;
          if (this.activeChar <= 10) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 3, 0);
            this.drawFrameSprites(graphics, 4, actor, 0, 0, 2, this.activeChar);
          } else {
            // enemyHp[10] is a one-way phase flag. At 0 the actor rises 15 px per frame, drawn as
            // three afterimages 15 px apart. It switches to 1, the drop, once the actor is more
            // than 30 px above the top edge.
            if (this.endTimes[0] + this.offsets[target][1] < -30) {
              this.enemyHp[10] = 1;
            }

            if (this.enemyHp[10] == 0) {
              this.endTimes[0] -= 15;
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0] + 30, 3, 1);
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0] + 15, 3, 1);
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0], 3, 1);
            } else if (this.enemyHp[10] == 1) {
              // In the drop phase, x is pinned to the target column and y falls 15 px per frame
              // until it reaches the target row.
              if (!(this.endTimes[0] >= this.positions[target][1] - this.offsets[actor][1])) {
                this.enemyHp[0] = this.positions[target][0] - this.offsets[actor][0];
                this.endTimes[0] += 15;
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0] + 30, 4, 3);
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0] + 15, 4, 3);
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0], 4, 3);
              } else {
                // The impact lasts 13 steps, and sprite 11 advances every second step (frames
                // 0..6).
                ++this.animStep2;
                if (this.animStep2 <= 13) {
                  this.endTimes[0] = this.positions[target][1] - this.offsets[actor][1] + 37;
                  this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0], 3, 3);
                  this.drawFrameSprites(graphics, 11, 1, this.enemyHp[0], this.endTimes[0] + 15, 1, this.animStep2 / 2);
                } else {
                  this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
                  this.animating = false;
                  this.finished = true;
                }
              }
            }
          }
          break;
        case 26:
          ++this.activeChar;
          if (this.activeChar <= 10) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 3, 0);
            this.drawFrameSprites(graphics, 4, actor, 0, 0, 2, this.activeChar);
          } else {
            ++this.animStep2;
            // The strike holds for two strip lengths of sprite 12 strip 0, counted by the doubled
            // animStep2.
            if (this.animStep2 < this.state.frames[12][0].length * 2) {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.positions[target][0] - this.offsets[actor][0] - 12, this.positions[target][1] - this.offsets[actor][1] + 37, 3, 4);
              this.drawFrameSprites(graphics, 12, actor, this.positions[target][0] - this.offsets[actor][0], this.positions[target][1] - this.offsets[actor][1] + 37, 0, this.animStep2 / 2);
              if (this.animStep2 >= 2) {
                // The post-increment inside the argument makes animStep2 advance twice per frame
                // from 2 on. The impact frame animStep2 / 2 therefore moves on once per frame.
                // With a 6-frame strip the values seen are 1, 2, 4, 6, 8 and 10, and the seventh
                // frame finishes.
                this.drawFrameSprites(graphics, 13, actor, this.positions[target][0] - this.offsets[actor][0] + 33, this.positions[target][1] - this.offsets[actor][1] + 37, 1, this.animStep2++ / 2);
              }
            } else {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              this.animating = false;
              this.finished = true;
            }
          }
          break;
        case 27:
          ++this.activeChar;
          if (this.activeChar <= 10) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 3, 0);
            this.drawFrameSprites(graphics, 4, actor, 0, 0, 2, this.activeChar);
          } else {
            int step;
            // The actor dashes 8 px per frame until enemyHp[0] reaches screenWidth -
            // positions[target][0] + 65. enemyHp[2] is parked at -50 so that the return later
            // slides in from 50 px left of home.
            if (this.enemyHp[0] < screenWidth - this.positions[target][0] + 65) {
              this.enemyHp[2] = -50;
              this.enemyHp[0] += 8;
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0] - 30, this.endTimes[0], 3, 1);
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0] - 15, this.endTimes[0], 3, 1);
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0], 3, 1);
            } else {
              // These bursts are keyed to frameCounter itself, not to a per-effect counter.
              // (frameCounter - 30) / 2 stays below 19 up to frameCounter 67, so the impact branch
              // starts at 68, the same frame on which the two later bursts stop. The first burst
              // gains one sprite every 2 frames from frameCounter 32, up to 5 sprites.
              if ((this.frameCounter - 30) / 2 < 19) {
                for(step = 0; step < (this.frameCounter - 30) / 2 && step < 5; ++step) {
                  this.drawFrameSprites(graphics, 5, actor, this.enemyHp[1] + step * 20 + 22, this.endTimes[1] + step * 8 + 30, 3, this.frameCounter + step);
                }
              } else {
                if (this.animStep2 < 10) {
                  for(step = 0; step < targets.length; ++step) {
                    if (targets[step] >= 0) {
                      this.drawFrameSprites(graphics, 5, actor, this.positions[targets[step]][0] - this.offsets[actor][0] + 30, this.positions[targets[step]][1] - this.offsets[actor][1] + 37, 3, this.animStep2);
                    }
                  }
                }

                ++this.animStep2;
                if (this.animStep2 < 10) {
                  // From the third impact step, enemyHp[2] climbs 10 px per frame from -50. The
                  // actor slides home over 5 frames and then stands on pose 3 frame 0.
                  if (this.animStep2 >= 3) {
                    this.enemyHp[2] += 10;
                    if (this.enemyHp[2] < 0) {
                      this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[2], 0, 3, 1);
                    } else {
                      this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 3, 0);
                    }
                  }
                } else {
                  this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
                  this.animating = false;
                  this.finished = true;
                }
              }

              // The second burst starts at frameCounter 42, adds one sprite per 2 frames up to 4,
              // and last draws at frameCounter 67.
              if ((this.frameCounter - 40) / 2 < 14) {
                for(step = 0; step < (this.frameCounter - 40) / 2 && step < 4; ++step) {
                  this.drawFrameSprites(graphics, 5, actor, this.enemyHp[1] - step * 20 + 115, this.endTimes[1] - step * 28 + 25, 3, this.frameCounter + step);
                }
              }

              // The third burst starts at frameCounter 52, holds up to 5 sprites, and also last
              // draws at frameCounter 67.
              if ((this.frameCounter - 50) / 2 < 9) {
                for(step = 0; step < (this.frameCounter - 50) / 2 && step < 5; ++step) {
                  this.drawFrameSprites(graphics, 5, actor, this.enemyHp[1] + 55, this.endTimes[1] + step * 30 - 25, 3, this.frameCounter + step);
                }
              }
            }
          }
          break;
        case 28:
          ++this.activeChar;
          if (this.activeChar <= 10) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 3, 0);
            this.drawFrameSprites(graphics, 4, actor, 0, 0, 2, this.activeChar);
          } else {
            ++this.animStep2;
            if (this.animStep2 < this.state.frames[12][0].length * 4) {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.positions[target][0] - this.offsets[actor][0] - 12, this.positions[target][1] - this.offsets[actor][1] + 37, 3, 4);
              this.drawFrameSprites(graphics, 7, actor, this.positions[target][0] - this.offsets[actor][0] + 40, this.positions[target][1] - this.offsets[actor][1] + 37, 0, this.animStep2 / 2);
              if (this.animStep2 >= 2) {
                // This is the same double increment as effect 26, so the impact frame advances
                // once per call. The effect ends at four strip lengths instead of two.
                this.drawFrameSprites(graphics, 13, actor, this.positions[target][0] - this.offsets[actor][0] + 25, this.positions[target][1] - this.offsets[actor][1] + 30, 6, this.animStep2++ / 2);
              }
            } else {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              this.animating = false;
              this.finished = true;
            }
          }
          break;
        case 29:
          ++this.activeChar;
          // enemyHp[1] flips between 0 and 1 every frame to alternate the two sets of speed lines.
          // Any other value stops the flip, and neither set is drawn.
          if (this.enemyHp[1] == 0) {
            this.enemyHp[1] = 1;
          } else if (this.enemyHp[1] == 1) {
            this.enemyHp[1] = 0;
          }

          if (this.activeChar <= 10) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 3, 0);
            this.drawFrameSprites(graphics, 4, actor, 0, 0, 2, this.activeChar);
            // In this case target indexes both targets and positions, so it is used as a slot
            // index.
            graphics.drawImage(this.iconImages[targets[target]], this.positions[target][0], this.positions[target][1], 0);
          } else {
            ++this.animStep2;
            // During the first five strike steps, all later state is reset on every frame. The
            // values set on step 5 are therefore the ones in force when step 6 begins.
            if (this.animStep2 < 6) {
              this.enemyHp[0] = this.positions[target][0] - this.offsets[actor][0];
              this.endTimes[0] = this.positions[target][1] - this.offsets[actor][1] + 37;
              this.enemyHp[2] = -55;
              this.endTimes[2] = 50;
              this.enemyHp[3] = 140;
              this.endTimes[3] = 50;
              this.enemyHp[4] = this.enemyHp[5] = 70 + this.positions[target][0] - this.offsets[actor][0];
              this.endTimes[4] = this.endTimes[5] = 70 + this.positions[target][0] - this.offsets[actor][0];
              this.endTimes[6] = -this.offsets[actor][1] - 30;
              graphics.drawImage(this.iconImages[targets[target]], this.positions[target][0], this.positions[target][1], 0);
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0], 3, this.animStep2);
              if (this.animStep2 >= 3) {
                this.drawFrameSprites(graphics, 13, actor, this.enemyHp[0] + 30, this.endTimes[0], 0, this.animStep2);
              }
            } else {
              // Speed lines are drawn only while the lifted icon is still below y = -20.
              if (this.positions[target][1] + this.endTimes[1] > -20) {
                graphics.setColor(16777215);
                if (this.enemyHp[1] == 0) {
                  graphics.drawLine(this.positions[target][0] + 10, this.positions[target][1] - 40, this.positions[target][0] + 10, this.positions[target][1] + 40);
                  graphics.drawLine(this.positions[target][0] + 20, 15, this.positions[target][0] + 20, this.positions[target][1] - 35);
                  graphics.drawLine(this.positions[target][0] + 30, this.positions[target][1] - 40, this.positions[target][0] + 30, this.positions[target][1] + 20);
                  graphics.drawLine(this.positions[target][0] + 40, 0, this.positions[target][0] + 40, this.positions[target][1] - 45);
                } else if (this.enemyHp[1] == 1) {
                  graphics.drawLine(this.positions[target][0] + 10, 5, this.positions[target][0] + 10, this.positions[target][1] - 35);
                  graphics.drawLine(this.positions[target][0] + 20, this.positions[target][1] - 50, this.positions[target][0] + 20, this.positions[target][1] - 15);
                  graphics.drawLine(this.positions[target][0] + 30, 10, this.positions[target][0] + 30, this.positions[target][1] - 20);
                  graphics.drawLine(this.positions[target][0] + 40, this.positions[target][1] - 60, this.positions[target][0] + 40, this.positions[target][1] + 25);
                }
              }

              // The icon rises 20 px per frame. Once it is more than 20 px above the top, the
              // actor follows it up at 18 px per frame.
              this.endTimes[1] -= 20;
              graphics.drawImage(this.iconImages[targets[target]], this.positions[target][0], this.positions[target][1] + this.endTimes[1], 0);
              if (this.positions[target][1] + this.endTimes[1] < -20) {
                this.endTimes[0] -= 18;
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0] + 30, 3, 1);
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0] + 15, 3, 1);
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0], 3, 1);
              } else {
                this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0], 3, 0);
              }

              // When the actor has also left the screen, the frame is blanked to black, hiding
              // everything drawn before it this frame, and the closing sequence plays on the empty
              // stage.
              if (this.endTimes[0] + this.positions[target][1] < -20) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // enemyHp[2] starts at -55 and enemyHp[3] at 140, and they close in at +10 and -5
                // per frame. Both limits are hit on the 14th frame (-55 + 140 = 85, 140 - 70 =
                // 70).
                if (this.enemyHp[2] < 85 && this.enemyHp[3] > 70) {
                  this.enemyHp[2] += 10;
                  this.endTimes[2] -= 6;
                  this.enemyHp[3] -= 5;
                  this.endTimes[3] -= 6;
                  this.drawFrameSprites(graphics, 10, 0, this.enemyHp[2], this.endTimes[2], 0, this.frameCounter);
                  this.drawFrameSprites(graphics, 4, 0, this.enemyHp[3], this.endTimes[3], 1, this.frameCounter);
                } else {
                  // After they meet, sprite 10 moves right 8 px per frame while rising until x
                  // reaches 95, then 4 px per frame while falling.
                  if (this.enemyHp[2] < 95) {
                    this.enemyHp[2] += 8;
                    this.endTimes[2] -= 6;
                    this.drawFrameSprites(graphics, 10, 0, this.enemyHp[2], this.endTimes[2], 0, this.frameCounter);
                  } else {
                    this.enemyHp[2] += 4;
                    this.endTimes[2] += 6;
                    this.drawFrameSprites(graphics, 10, 0, this.enemyHp[2], this.endTimes[2], 0, this.frameCounter);
                  }

                  // The line cross and sprite 13 are drawn until sprite 10 is 20 px past the right
                  // edge. After that, sprite 4 falls 20 px per frame.
                  if (this.enemyHp[2] + this.offsets[actor][0] > screenWidth + 20) {
                    this.endTimes[3] += 20;
                    this.drawFrameSprites(graphics, 4, 0, this.enemyHp[3], this.endTimes[3], 1, this.frameCounter);
                  } else {
                    this.enemyHp[4] -= 10;
                    this.endTimes[5] += 10;
                    this.enemyHp[5] -= 10;
                    this.endTimes[5] += 10;
                    graphics.setColor(16777215);
                    graphics.drawLine(this.enemyHp[4], 50, this.endTimes[5], 50);
                    graphics.drawLine(120, -this.endTimes[4], 120, this.endTimes[5]);
                    this.drawFrameSprites(graphics, 13, 0, 70, -25, 0, this.frameCounter / 2);
                    this.drawFrameSprites(graphics, 13, 0, 70, -38, 5, this.frameCounter / 2);
                  }

                  // Once sprite 4 has dropped past the bottom, the actor falls back in 18 px per
                  // frame and the icon drops 15 px per frame from endTimes[7] to its cell. The
                  // effect then holds for 8 more frames counted in enemyHp[6]. Neither endTimes[7]
                  // nor enemyHp[6] is set by this case.
                  if (this.endTimes[3] + this.positions[target][1] > screenHeight) {
                    if (this.endTimes[6] < 0) {
                      this.endTimes[6] += 18;
                      this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, this.endTimes[6], 3, 1);
                    } else {
                      this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
                    }

                    if (this.endTimes[7] < this.positions[target][1]) {
                      this.endTimes[7] += 15;
                      graphics.drawImage(this.iconImages[targets[target]], this.positions[target][0], this.endTimes[7], 0);
                    } else {
                      graphics.drawImage(this.iconImages[targets[target]], this.positions[target][0], this.positions[target][1], 0);
                      if (this.enemyHp[6] < 8) {
                        ++this.enemyHp[6];
                      } else {
                        this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
                        this.animating = false;
                        this.finished = true;
                      }
                    }
                  }
                }
              }
            }
          }
          break;
        case 30:
          if (this.animating) {
            // frameCounter % 1 is always 0, so activeChar starts at 0, and the pose frame set
            // while the first disc grows is always 2.
            this.activeChar = this.frameCounter % 1;
            this.animStep2 = 0;
            this.enemyHp[0] = 10;
            this.endTimes[0] = 10;
            this.enemyHp[2] = 0;
            this.enemyHp[1] = 0;
            this.endTimes[1] = 0;
            this.animating = false;
          }

          ++this.animStep2;
          if (this.animStep2 <= 10) {
            this.drawFrameSprites(graphics, 4, actor, 0, 0, 2, this.animStep2);
          } else {
            // The yellow (0xFFFF00) disc grows 10 px per frame from 10 to 50, which takes 4
            // frames. A second disc is then filled in black, the colour just set, growing 8 px per
            // frame from 10 to 80, which takes 9 frames.
            if (this.endTimes[0] < 80) {
              graphics.setColor(16776960);
              graphics.fillArc(this.offsets[actor][0] - 10 - this.enemyHp[0] / 2, this.offsets[actor][1] - 15 - this.enemyHp[0] / 2, this.enemyHp[0], this.enemyHp[0], 0, 360);
              graphics.setColor(0);
              this.activeChar = this.frameCounter % 1 + 2;
            }

            if (this.enemyHp[0] < 50) {
              this.enemyHp[0] += 10;
            } else if (this.endTimes[0] < 80) {
              graphics.fillArc(this.offsets[actor][0] - 20 - this.enemyHp[0] / 3, this.offsets[actor][1] - 25 - this.endTimes[0] / 3, this.endTimes[0], this.endTimes[0], 0, 360);
              this.endTimes[0] += 8;
            } else {
              // enemyHp[2] = 1 switches the actor to pose 4 for the sweep. activeChar steps 2..6
              // and then rests at 0, because 0 never advances.
              this.enemyHp[2] = 1;
              if (this.activeChar < 6 && this.activeChar != 0) {
                ++this.activeChar;
              } else {
                this.activeChar = 0;
              }

              this.drawFrameSprites(graphics, 11, actor, this.enemyHp[1], this.endTimes[1], 0, this.frameCounter);
              this.drawFrameSprites(graphics, 11, actor, this.enemyHp[1], 0, 0, this.frameCounter);
              this.drawFrameSprites(graphics, 11, actor, this.enemyHp[1], -this.endTimes[1], 0, this.frameCounter);
              this.enemyHp[1] += 5;
              this.endTimes[1] += 3;
            }
          }

          this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 3 + this.enemyHp[2], this.activeChar);
          // The sweep moves 5 px per frame from 0 and finishes at screenWidth - 20, which is 156
          // on a 176 px screen, after about 32 frames. Hit sprites show on every live target once
          // the sweep passes the chosen target's column.
          if (this.enemyHp[1] < screenWidth - 20) {
            for(k = 0; k < targets.length; ++k) {
              if (this.enemyHp[1] > this.positions[target][0] - this.offsets[actor][0] && targets[k] >= 0) {
                this.drawFrameSprites(graphics, 13, actor, this.positions[targets[k]][0] - this.offsets[actor][0] + 20, this.positions[targets[k]][1] - this.offsets[actor][1] + 30, 1, this.frameCounter);
              }
            }
          } else {
            this.finished = true;
          }
          break;
        case 31:
          if (this.animating) {
            this.activeChar = this.frameCounter % 1 + 1;
            this.animStep2 = 0;
            this.endTimes[1] = 0;
            this.enemyHp[0] = 0;
            this.endTimes[0] = 0;
            this.enemyHp[2] = 6;
            this.enemyHp[1] = 0;
            this.animating = false;
          }

          // In the approach phase, each frame covers a third of the initial gap; for example, a 90
          // px gap after the -15 gives 30 px per frame and 3 frames. Returning early skips
          // everything below until both axes arrive. The frame that completes the approach only
          // sets endTimes[1].
          if (this.endTimes[1] == 0) {
            if (this.enemyHp[0] < this.positions[target][0] - this.offsets[actor][0] - 15) {
              this.enemyHp[0] += (this.positions[target][0] - this.offsets[actor][0] - 15) / 3;
            }

            if (Math.abs(this.endTimes[0]) < Math.abs(this.positions[target][1] - this.offsets[actor][1] + 35)) {
              this.endTimes[0] += (this.positions[target][1] - this.offsets[actor][1] + 22) / 3;
            }

            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0], 4, this.activeChar);
            if (this.enemyHp[0] < this.positions[target][0] - this.offsets[actor][0] - 15 && Math.abs(this.endTimes[0]) < Math.abs(this.positions[target][1] - this.offsets[actor][1] + 35)) {
              return;
            }

            this.endTimes[1] = 1;
            return;
          }

          if (this.activeChar == 1) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0], 4, this.activeChar);
            // enemyHp[2] (6) spaces the afterimages. With activeChar 1 they sit 12 and 24 px
            // below. During the rush they sit 18 and 36 px behind and 12 and 24 px below.
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0] - 5, this.endTimes[0] + this.enemyHp[2] * 2, 4, this.activeChar);
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0] - 10, this.endTimes[0] + this.enemyHp[2] * 4, 4, this.activeChar);
          } else if (this.animStep2 < 16) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0] - this.enemyHp[2] * 6, this.endTimes[0] + this.enemyHp[2] * 4, 4, this.activeChar);
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0] - this.enemyHp[2] * 3, this.endTimes[0] + this.enemyHp[2] * 2, 4, this.activeChar);
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0], 4, this.activeChar);
          } else {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0], 3, this.activeChar - 5);
          }

          // During the descent the actor moves 5 px down and 1 px left per frame while activeChar
          // is 1. It switches to activeChar 2 once within 5 px of the target row + 66.
          if (this.endTimes[0] < this.positions[target][1] - this.offsets[actor][1] + 71 && this.activeChar == 1) {
            this.endTimes[0] += 5;
            --this.enemyHp[0];
            if (this.endTimes[0] + 5 > this.positions[target][1] - this.offsets[actor][1] + 66) {
              this.activeChar = 2;
            }
          } else {
            // During the rush the actor moves 8 px right and 5 px up per frame until animStep2
            // reaches 16, while activeChar steps up to 5 as the pose frame.
            if (this.animStep2 < 16) {
              this.enemyHp[0] += 8;
              this.endTimes[0] -= 5;
            }

            if (this.activeChar < 5) {
              ++this.activeChar;
            }

            if (this.enemyHp[0] < 160 && this.enemyHp[0] > 120) {
              this.drawFrameSprites(graphics, 13, actor, this.positions[target][0] - 25, this.positions[target][1] - 50, 0, this.frameCounter);
            } else {
              graphics.fillArc(this.positions[target][0] + 20, this.positions[target][1] + 20, this.enemyHp[1], this.enemyHp[1], 0, 360);
              if (this.animStep2 < 16) {
                // The disc grows 4 px per frame to 20. After that, each frame advances animStep2
                // and shows sprite 13 frame animStep2 / 3, and 16 steps end the rush.
                if (this.enemyHp[1] < 20) {
                  this.enemyHp[1] += 4;
                } else {
                  this.drawFrameSprites(graphics, 13, actor, this.positions[target][0] - this.offsets[actor][0] + 30, this.positions[target][1] - this.offsets[actor][1] + 30, 5, this.animStep2 / 3);
                  ++this.animStep2;
                }
              } else {
                // During the wind-down the disc shrinks 2 px per frame. While it is above 8, the
                // actor is parked at -offsets[actor][0] - 20. It then walks back 4 px per frame to
                // 0 and finishes on pose 3 frame 0 (activeChar 5 - 5).
                if (this.enemyHp[1] > 8) {
                  this.drawFrameSprites(graphics, 13, actor, this.positions[target][0] - this.offsets[actor][0] + 30, this.positions[target][1] - this.offsets[actor][1] + 40, 0, this.frameCounter / 2);
                  this.enemyHp[0] = -this.offsets[actor][0] - 20;
                  this.endTimes[0] = 0;
                }

                if (this.enemyHp[1] > 0) {
                  this.enemyHp[1] -= 2;
                }

                if (this.enemyHp[0] < 0) {
                  this.enemyHp[0] += 4;
                  this.activeChar = 6;
                } else {
                  this.enemyHp[0] = 0;
                  this.activeChar = 5;
                  this.finished = true;
                }
              }
            }
          }
          break;
        case 32:
          if (this.animating) {
            this.activeChar = this.frameCounter % 1;
            this.animStep2 = 0;
            this.enemyHp[5] = 0;
            this.enemyHp[0] = 0;
            this.endTimes[0] = 0;
            this.enemyHp[1] = 0;
            this.endTimes[1] = 0;
            this.enemyHp[2] = 0;
            this.endTimes[2] = 0;
            this.enemyHp[3] = 0;
            this.endTimes[3] = 0;
            this.enemyHp[4] = 0;
            this.endTimes[4] = 0;
            this.animating = false;
          }

          // The charge-up runs for 11 frames on sprite 4 and leaves animStep2 at 11 for the
          // white-screen count.
          if (this.animStep2 <= 10) {
            this.drawFrameSprites(graphics, 4, actor, 0, 0, 2, this.animStep2);
            ++this.animStep2;
          } else {
            // activeChar advances to 5 first, but only while the actor is visible (enemyHp[5] ==
            // 0) and the white-screen count has not ended.
            if (this.activeChar < 5 && this.enemyHp[5] == 0 && this.animStep2 < 30) {
              ++this.activeChar;
            } else {
              // A white dot grows 5 px per frame to 20 (4 frames). A ring then closes over 5
              // frames while a red blob grows 8 by 3 px per frame. Finally a white flash widens by
              // 60 px and 2 px per frame until it is at least 2 * screenWidth wide and 10 px tall,
              // which takes 6 frames on a 176 px screen.
              if (this.enemyHp[2] < 20) {
                this.enemyHp[2] += 5;
              } else if (this.endTimes[2] < 10) {
                this.endTimes[2] += 2;
                this.enemyHp[3] += 8;
                this.endTimes[3] += 3;
                graphics.setColor(255, 255, 255);
                graphics.fillArc(this.positions[target][0] + 30 - 25, this.positions[target][1] + 20 - 25, 50, 50, 0, 360);
                graphics.setColor(0);
                graphics.fillArc(this.positions[target][0] + 30 - 20 - this.endTimes[2] / 2, this.positions[target][1] + 20 - 20 - this.endTimes[2] / 2, 40 + this.endTimes[2], 40 + this.endTimes[2], 0, 360);
                this.drawFrameSprites(graphics, 13, actor, this.positions[target][0] - this.offsets[actor][0] + 15, this.positions[target][1] - this.offsets[actor][1] + 30, 1, this.frameCounter);
                graphics.setColor(255, 0, 0);
                graphics.fillArc(this.positions[target][0] + 30 - this.enemyHp[3] / 2, this.positions[target][1] + 40 - this.endTimes[3] / 2, this.enemyHp[3], this.endTimes[3], 0, 360);
                graphics.setColor(0);
              }

              if (this.endTimes[2] < 10) {
                graphics.drawImage(this.iconImages[targets[target]], this.positions[target][0], this.positions[target][1], 0);
                graphics.setColor(255, 255, 255);
                graphics.fillArc(this.positions[target][0] + 30 - this.enemyHp[2] / 2, this.positions[target][1] + 20 - this.enemyHp[2] / 2, this.enemyHp[2], this.enemyHp[2], 0, 360);
                graphics.setColor(0);
              } else if (this.enemyHp[4] >= screenWidth * 2 && this.endTimes[4] >= 10) {
                // Bars close in 4 px per frame to 14 px, taking 4 frames. The whole screen then
                // stays white while animStep2 runs from 11 to 30 (19 frames), with the actor
                // hidden via enemyHp[5].
                if (this.enemyHp[1] < 14) {
                  graphics.setColor(255, 255, 255);
                  graphics.fillRect(0, this.positions[target][1], screenWidth, this.enemyHp[1]);
                  graphics.fillRect(0, this.positions[target][1] + 40 - this.enemyHp[1], screenWidth, this.enemyHp[1]);
                  graphics.setColor(0);
                  this.enemyHp[1] += 4;
                } else if (this.animStep2 < 30) {
                  ++this.animStep2;
                  this.enemyHp[5] = 1;
                  graphics.setColor(255, 255, 255);
                  graphics.fillRect(0, 0, screenWidth, screenHeight);
                  graphics.setColor(0);
                  this.drawFrameSprites(graphics, 13, actor, this.positions[target][0] - this.offsets[actor][0] + 15, this.positions[target][1] - this.offsets[actor][1] + 30, 3, this.animStep2);
                } else {
                  this.activeChar = 0;
                  this.enemyHp[5] = 0;
                  // Stripe pairs slide 20 px per frame in opposite directions, in screenWidth / 10
                  // rows (17 rows on 176 px) staggered by k % 3 * 20. The stripes draw for 9
                  // frames and the effect finishes once endTimes[1] reaches screenWidth.
                  if (this.endTimes[1] < screenWidth) {
                    graphics.setColor(255, 255, 255);

                    for(k = 0; k < screenWidth / 10; ++k) {
                      graphics.fillRect(this.endTimes[1] + k % 3 * 20, 0 + k * 20, screenWidth, 10);
                      graphics.fillRect(-this.endTimes[1] - k % 3 * 20, 10 + k * 20, screenWidth, 10);
                    }

                    graphics.setColor(0);
                    this.endTimes[1] += 20;
                  } else {
                    this.enemyHp[0] = -9;
                    this.endTimes[0] = -9;
                    this.finished = true;
                  }
                }
              } else {
                this.enemyHp[4] += 60;
                this.endTimes[4] += 2;
                graphics.setColor(255, 255, 255);
                graphics.fillArc(this.positions[target][0] - this.enemyHp[4] / 2, this.positions[target][1] + 20 - this.endTimes[4] / 2, this.enemyHp[4], this.endTimes[4], 0, 360);
                graphics.setColor(0);
              }
            }

            // Throughout the flash sequence the actor keeps closing on the target by a third of
            // the gap per frame.
            if (this.enemyHp[0] < this.positions[target][0] - this.offsets[actor][0] - 15) {
              this.enemyHp[0] += (this.positions[target][0] - this.offsets[actor][0] - 15) / 3;
            }

            if (Math.abs(this.endTimes[0]) < Math.abs(this.positions[target][1] - this.offsets[actor][1] + 35)) {
              this.endTimes[0] += (this.positions[target][1] - this.offsets[actor][1] + 22) / 3;
            }
          }

          if (this.enemyHp[5] == 0) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0], 4, this.activeChar);
          }
          break;
        case 33:
          if (this.animating) {
            this.activeChar = this.frameCounter % 1;
            this.animStep2 = 0;
            this.enemyHp[4] = 0;
            this.enemyHp[0] = 0;
            this.endTimes[0] = 0;
            this.enemyHp[1] = 0;
            this.endTimes[1] = 0;
            this.enemyHp[2] = 0;
            this.endTimes[2] = 0;
            this.enemyHp[3] = 0;
            this.animating = false;

            // Ten scatter offsets for the closing burst are rolled once, with x in 0..35 and y in
            // 0..49.
            for(k = 5; k < 15; ++k) {
              this.enemyHp[k] = Math.abs(this.random.nextInt() % 36);
              this.endTimes[k] = Math.abs(this.random.nextInt() % 50);
            }
          }

          if (this.animStep2 <= 10) {
            this.drawFrameSprites(graphics, 4, actor, 0, 0, 2, this.animStep2);
            ++this.animStep2;
          } else {
            // The actor approaches by a quarter of the gap per frame and stops once animStep2
            // reaches 18.
            if (this.animStep2 < 18) {
              if (this.enemyHp[0] < this.positions[target][0] - this.offsets[actor][0] - 15) {
                this.enemyHp[0] += (this.positions[target][0] - this.offsets[actor][0] - 15) / 4;
              }

              if (Math.abs(this.endTimes[0]) < Math.abs(this.positions[target][1] - this.offsets[actor][1] + 35)) {
                this.endTimes[0] += (this.positions[target][1] - this.offsets[actor][1] + 22) / 4;
              }
            }

            if (this.enemyHp[0] >= this.positions[target][0] - this.offsets[actor][0] - 15 && Math.abs(this.endTimes[0]) >= Math.abs(this.positions[target][1] - this.offsets[actor][1] + 35)) {
              if (this.activeChar < 4 && this.animStep2 < 18) {
                ++this.activeChar;
              } else {
                this.enemyHp[1] = 0;
                graphics.setColor(255, 0, 0);
                graphics.fillArc(this.positions[target][0] + 30 - this.enemyHp[2] / 2, this.positions[target][1] + 40 - this.endTimes[2] / 2, this.enemyHp[2], this.endTimes[2], 0, 360);
                graphics.setColor(0);
              }

              graphics.drawImage(this.iconImages[targets[target]], this.positions[target][0], this.positions[target][1], 0);
              // The red blob grows 8 by 3 px per frame to 48 (6 frames) before the image strips
              // rise.
              if (this.enemyHp[2] < 48) {
                this.enemyHp[2] += 8;
                this.endTimes[2] += 3;
              } else {
                if (this.animStep2 < 18) {
                  this.drawImageRegion(graphics, this.positions[target][0] + 20, this.positions[target][1] + 46 - this.endTimes[1], spriteImages[11], 63, 0, 21, this.endTimes[1]);
                  this.drawImageRegion(graphics, this.positions[target][0] + 7 + 20, this.positions[target][1] + 46 - this.endTimes[1] % 21, spriteImages[11], 84, 0, 6, this.endTimes[1] % 21);
                }

                // The strips grow 4 px per frame and stop at 36 after 9 frames. The narrow strip's
                // height wraps through % 21.
                if (this.endTimes[1] < 34) {
                  this.endTimes[1] += 4;
                } else {
                  if (this.enemyHp[4] == 0) {
                    graphics.setColor(255, 0, 0);

                    for(k = 0; k < 4; ++k) {
                      graphics.fillRect(this.positions[target][0] + k * 11 + 13, this.positions[target][1] - this.enemyHp[3] + 10 - k % 2 * 5 + 40, 3, this.enemyHp[3] - 10 + k % 2 * 5);
                    }

                    graphics.setColor(0);
                  }

                  // Red spikes rise 10 px per frame until they reach 61 or more, which is 70 after
                  // 7 frames. enemyHp[4] = 1 hides the four shorter spikes once the burst starts.
                  if (this.enemyHp[3] < 61) {
                    this.enemyHp[3] += 10;
                    graphics.setColor(255, 0, 0);

                    for(k = 0; k < 5; ++k) {
                      graphics.fillRect(this.positions[target][0] + k * 11 + 7, this.positions[target][1] - this.enemyHp[3] - k % 3 * 10 + 40, 4, this.enemyHp[3] + k % 3 * 10);
                    }

                    graphics.setColor(0);
                  } else if (this.animStep2 < 13) {
                    ++this.animStep2;
                  } else {
                    this.enemyHp[4] = 1;
                    if (this.animStep2 < 18) {
                      for(k = 5; k < 15; ++k) {
                        this.drawFrameSprites(graphics, 4, actor, this.positions[target][0] - 40 + this.enemyHp[k], this.positions[target][1] - 120 + this.endTimes[k], 1, this.frameCounter + k % 3);
                      }

                      ++this.animStep2;
                    } else {
                      this.activeChar = 0;
                      this.enemyHp[0] = 0;
                      this.endTimes[0] = 0;
                      this.finished = true;
                    }
                  }
                }
              }
            }
          }

          // enemyHp[1] is only ever set to 0 in this case, so the pose index here is 3.
          this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0], 3 + this.enemyHp[1], this.activeChar);
          break;
        case 34:
          ++this.activeChar;
          // Five wind-up frames are followed by strike frames 1..5, with the hit sprite from frame
          // 3 on; the effect finishes on the sixth strike step.
          if (this.activeChar <= 5) {
            this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.activeChar);
          } else {
            ++this.animStep2;
            if (this.animStep2 < 6) {
              this.enemyHp[0] = this.positions[target][0] - this.offsets[actor][0];
              this.endTimes[0] = this.positions[target][1] - this.offsets[actor][1] + 37;
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[0], this.endTimes[0], 4, this.animStep2);
              if (this.animStep2 > 2) {
                this.drawFrameSprites(graphics, 13, actor, this.enemyHp[0] + 30, this.endTimes[0], 1, this.animStep2);
              }
            } else {
              this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, 0, 0, 0, this.frameCounter / 2);
              this.animating = false;
              this.finished = true;
            }
          }
          break;
        case 35:
          // Effects 35..39 map to drawSlideIn variants 0, 1, 2, 3 and 5; no case here uses variant
          // 4.
          this.drawSlideIn(graphics, 0, targets);
          break;
        case 36:
          this.drawSlideIn(graphics, 1, targets);
          break;
        case 37:
          this.drawSlideIn(graphics, 2, targets);
          break;
        case 38:
          this.drawSlideIn(graphics, 3, targets);
          break;
        case 39:
          this.drawSlideIn(graphics, 5, targets);
          break;
        case 40:
          if (this.animating) {
            this.enemyHp[0] = 0;
            this.endTimes[0] = 0;
            this.animating = false;
            this.enemyHp[2] = 0;
            this.activeChar = 0;
            this.animStep2 = 0;
            this.enemyHp[1] = 0;
          }

          // This effect draws the targets itself, because the opening pass skips effects 35 and
          // up.
          for(k = 0; k < targets.length; ++k) {
            if (targets[k] >= 0) {
              if (k == target) {
                graphics.drawImage(this.iconImages[targets[target]], this.positions[target][0] + (53 - this.iconImages[targets[k]].getWidth()) / 2, this.positions[target][1] + (45 - this.iconImages[targets[k]].getHeight()) / 2, 0);
              } else {
                graphics.drawImage(this.iconImages[targets[k]], this.positions[k][0] + (53 - this.iconImages[targets[k]].getWidth()) / 2, this.positions[k][1] + (45 - this.iconImages[targets[k]].getHeight()) / 2, 0);
              }
            }
          }

          this.drawFrameSprites(graphics, GameState.partyOrder[actor], actor, this.enemyHp[1], 0, 5, this.activeChar);
          // For the first 7 frames the actor only holds its pose.
          if (this.animStep2 < 7) {
            ++this.animStep2;
          } else {
            // The divisor frameCounter % 3 + 6 is 6..8, so the homing speed varies frame to frame;
            // a 120 px gap moves 15..20 px per frame.
            if (this.enemyHp[0] < this.positions[target][0] - this.offsets[actor][0] + 20) {
              this.enemyHp[0] += (this.positions[target][0] - this.offsets[actor][0] + 20) / (this.frameCounter % 3 + 6);
            }

            if (Math.abs(this.endTimes[0]) < Math.abs(this.positions[target][1] - this.offsets[actor][1] + 30)) {
              this.endTimes[0] += (this.positions[target][1] - this.offsets[actor][1] + 30) / 3;
            }

            if (this.enemyHp[0] >= this.positions[target][0] - this.offsets[actor][0] + 20 && Math.abs(this.endTimes[0]) >= Math.abs(this.positions[target][1] - this.offsets[actor][1] + 30)) {
              this.enemyHp[2] = 1;
            }
          }

          // Sprite 15 is drawn at the target minus the distance covered, so it travels from the
          // target toward the actor. After arrival the actor recoils to -2 px over 2 frames while
          // animStep2 runs from 7 to 12. It then steps back 1 px per frame before finishing.
          if (this.enemyHp[2] == 0) {
            this.drawFrameSprites(graphics, 15, actor, this.positions[target][0] - this.offsets[actor][0] + 20 - this.enemyHp[0], this.positions[target][1] - this.offsets[actor][1] + 30 - this.endTimes[0], 4, this.animStep2);
          } else if (this.animStep2 < 12) {
            ++this.animStep2;
            this.drawFrameSprites(graphics, 13, actor, -10, 0, 0, this.animStep2);
            if (this.enemyHp[1] > -2) {
              --this.enemyHp[1];
            }

            this.activeChar = 1;
          } else if (this.enemyHp[1] < 0) {
            ++this.enemyHp[1];
          } else {
            this.finished = true;
          }
          break;
        default:
          break;
      }

    }
  }
}
