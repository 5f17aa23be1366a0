/*
 * Runs the battle through a GameDriver on the real GameState tables and GameScreen statics,
 * checking encounters, attacks, items, fleeing, winning and losing. Each test builds its start
 * with inDungeon, which resets the game and enters a stage (state 103), and with touch, which pins
 * a map enemy onto the player until battle state 126 begins. The command and castRevive helpers
 * press keys through the member, command, skill and target menus, and waitCharging then runs
 * frames until AP charging (phase 1) returns. Between these steps tests edit battleSlots, stats or
 * partyEnergy directly and read the outcome from the same statics, so each setup resets what it
 * depends on.
 */
import static org.junit.Assert.*;
import java.util.Vector;
import org.junit.Test;

/** Jobs of the battle: encounter (J11), fight (J12), items (J13), flee (J14), win and lose (J15). */
public class BattleTest {
    /**
     * BACK is the right soft key; the tests use it to step back out of a menu one level at a time.
     */
    private static final int FIRE = GameDriver.FIRE, DOWN = GameDriver.DOWN, BACK = GameDriver.SOFT_RIGHT;

    /** A fresh game (as state 87 starts it) in the first dungeon, entered past the world map. */
    private static GameDriver inDungeon() {
        return inDungeon(0);
    }

    private static GameDriver inDungeon(int stage) {
        GameDriver d = new GameDriver();
        d.toMainMenu();
        // The reset comes after toMainMenu, so each test starts from a fresh game whatever an
        // earlier test left in the statics.
        GameState.reset();
        GameScreen.inventory.removeAllElements();
        StageMap.pendingRemove = false; // a battle won as an earlier test ended
        // The world map state is entered before the stage is chosen; placeIndex then names the
        // stage that state 103 opens.
        d.screen.setState((byte) 127);
        GameScreen.placeIndex = stage;
        d.screen.setState((byte) 103);
        // The dungeon has up to 200 frames to come up, and the assert makes a setup that never
        // arrives fail here.
        assertTrue(d.waitFor(103, 200));
        return d;
    }

    private static GameDriver inBattle(int i) throws Exception {
        // Map enemy i of stage 0 leads to row i of stageSlots[0], which the first test checks for
        // i = 3.
        GameDriver d = inDungeon();
        touch(d, i);
        return d;
    }

    /** Keeps map enemy i on the player's box (it wanders) until the map's touch test starts the battle. */
    private static void touch(GameDriver d, int i) throws Exception {
        Enemy e = (Enemy) d.mapEnemies().elementAt(i);
        // The enemy wanders between frames, so its position is set again before every frame, for
        // at most 100 frames or until the encounter flag is up.
        for (int k = 0; k < 100 && !GameScreen.encounterTriggered; k++) {
            // Moving by the difference between the target and the current screen position puts the
            // enemy 1 pixel left of and 8 pixels above the player's point, which is the camera
            // plus the player offset.
            e.setPosition(e.posX + StageMap.cameraX + StageMap.playerOffsetX - 1 - e.getScreenX(),
                    e.posY + StageMap.cameraY + StageMap.playerOffsetY - 8 - e.getScreenY());
            d.frame();
        }
        // Battle state 126 must follow within 100 frames; waitCharging then lets the battle's
        // opening run until the first charging phase.
        assertTrue(d.waitFor(126, 100));
        waitCharging(d);
    }

    /** Two members, member 0 down and member 1 knowing revive (skill 22), in battle. */
    private static GameDriver inBattleWithMemberDown() throws Exception {
        GameDriver d = inDungeon();
        GameState.memberCount = 2;
        // Character 0 is downed by hand: 0 HP and status 6.
        GameState.stats[0][1] = 0;
        GameState.stats[0][8] = 6;
        // Job 6 lists skills 17, 20, 21, 22 and 32, so character 1 now knows revive at skill
        // position 4, after the normal attack 34.
        GameState.assignStoryJob(6);
        touch(d, 0);
        return d;
    }

    /** Member 1 casts revive (skill 22) by command 0 (once) or 1 (continuous). */
    private static void castRevive(GameDriver d, int command) {
        d.press(FIRE);
        // Command 0 uses the skill once and command 1 repeats it.
        for (int i = 0; i < command; i++) {
            d.press(DOWN);
        }
        d.press(FIRE);
        // With the skills {34, 17, 20, 21, 22, 32}, four DOWN presses reach skill 22; the limit of
        // six stops the loop if revive is missing.
        for (int i = 0; i < 6 && GameState.skillIds[1][GameScreen.battleSkillIndex] != 22; i++) {
            d.press(DOWN);
        }
        // The two FIRE presses choose the skill and then its target.
        d.press(FIRE);
        d.press(FIRE);
        waitCharging(d);
    }

    /** Paints until the battle charges AP (phase 1) again or is left. */
    private static void waitCharging(GameDriver d) {
        // The loop ends once phase 1 is back with no attack pending, once the battle is left, or
        // after 600 frames, so a battle that never settles cannot hang the test.
        for (int i = 0; i < 600 && GameScreen.gameState == 126 && (d.screen.battleState != 1 || GameScreen.attackPending); i++) {
            d.frame();
        }
    }

    /** Member, command, first skill, first living target. */
    private static void command(GameDriver d, int command) {
        d.press(FIRE);
        // Counted from the top, the tests use command 0 for a single skill, 1 for a repeated one,
        // 2 to flee and 3 for the item list (state 95).
        for (int i = 0; i < command; i++) {
            d.press(DOWN);
        }
        d.press(FIRE);
        d.press(FIRE);
        d.press(FIRE);
    }

    @Test
    public void touchingMapEnemyStartsBattleWithItsStageSlot() throws Exception {
        GameDriver d = inBattle(3);
        // Row {3, 0, 1, 40, 2, 30} gives three enemies led by creature 0.
        int[] slot = GameState.stageSlots[0][3];
        assertEquals(slot[0], d.screen.battleSlots.length);
        assertEquals(slot[1], d.screen.battleSlots[0][0]);
        for (int i = 0; i < d.screen.battleSlots.length; i++) {
            int id = d.screen.battleSlots[i][0];
            // A later enemy is either the leader, when its chance failed, or the creature named at
            // slot[i * 2]: 1 for i = 1 and 2 for i = 2.
            assertTrue(id == slot[1] || id == slot[i * 2]);
            // Column 2 of a battle slot is the creature's HP, copied from monsterStats column 1
            // because the row sits behind the id.
            assertEquals(GameState.monsterStats[id][1], d.screen.battleSlots[i][2]);
            assertNotNull(d.screen.battleEnemyImages[i]);
            boolean known = false;
            // Every creature fought must appear in seenCreatures after the encounter.
            for (int k = 0; k < GameScreen.seenCreatures.size(); k++) {
                known |= ((Holder) GameScreen.seenCreatures.elementAt(k)).getValue() == id;
            }
            assertTrue("creature " + id + " in the bestiary", known);
        }
    }

    @Test
    public void winningGivesExpLevelTrophyAndRemovesMapEnemy() throws Exception {
        GameDriver d = inBattle(0);
        int enemies = d.mapEnemies().size();
        // expNeeded[2] is 20 * 2 + 5 * 4 = 60, so the party starts 59 short of nothing but one
        // point.
        GameState.expGained = GameState.expNeeded[2] - 1;
        command(d, 0);
        waitCharging(d);
        // Creature 0 has DF 0, so the first hit takes exactly AT times the normal attack's power
        // percent / 100 from its HP.
        assertEquals(GameState.monsterStats[0][1] - GameState.stats[GameState.partyOrder[GameScreen.activeMember]][3] * GameData.skillPowerPercents[34] / 100,
                d.screen.battleSlots[0][2]);
        while (GameScreen.gameState == 126) {
            command(d, 0);
            waitCharging(d);
        }
        assertEquals(103, GameScreen.gameState);
        assertEquals(2, GameState.level);
        assertEquals(1, GameState.score);
        // Creature 0 gives 5 experience: 59 + 5 = 64, and paying 60 for level 2 leaves 4.
        assertEquals(GameState.expNeeded[2] - 1 + GameState.monsterStats[0][15] - GameState.expNeeded[2], GameState.expGained);
        boolean trophy = false;
        for (int k = 0; k < GameScreen.inventory.size(); k++) {
            Tracker t = (Tracker) GameScreen.inventory.elementAt(k);
            // A trophy is an inventory entry of kind 6 whose id is the creature's number, 1 for
            // creature 0.
            trophy |= t.getItemKind() == 6 && t.getItemId() == GameState.monsterStats[0][0];
        }
        assertTrue(trophy);
        // The beaten map enemy is only gone after some frames back on the map.
        d.frames(30);
        assertEquals(enemies - 1, d.mapEnemies().size());
    }

    @Test
    public void continuousRepeatsTheSkillUntilWon() throws Exception {
        GameDriver d = inBattle(0);
        // Command 1 repeats the attack without more key presses, so the win must come within 1500
        // frames.
        command(d, 1);
        for (int i = 0; i < 1500 && GameScreen.gameState == 126; i++) {
            d.frame();
        }
        assertEquals(103, GameScreen.gameState);
    }

    @Test
    public void targetCursorStepsOverFallenEnemy() throws Exception {
        GameDriver d = inBattle(3);
        // Enemy 1 is marked fallen by hand, both in alive and in the last column of its battle
        // slot.
        d.screen.alive[1] = -1;
        d.screen.battleSlots[1][d.screen.battleSlots[1].length - 1] = -1;
        d.press(FIRE);
        d.press(FIRE);
        d.press(FIRE);
        // Member, command and skill chosen leaves the cursor on the targets in state 4.
        assertEquals(4, d.screen.battleState);
        d.press(DOWN);
        // DOWN from enemy 0 skips the fallen enemy 1 and lands on 2; UP from 2 skips it back to 0.
        assertEquals(2, GameScreen.activeUnit);
        d.press(GameDriver.UP);
        assertEquals(0, GameScreen.activeUnit);
    }

    @Test
    public void reviveRefusedWhileNobodyIsDownAndBackKeyStepsBack() throws Exception {
        GameDriver d = inBattle(0);
        d.press(FIRE);
        // After reset the active member is character 1, the one assignStoryJob changes, so revive
        // is in the list when the skill menu opens.
        GameState.assignStoryJob(6);
        d.press(FIRE);
        for (int i = 0; i < 6 && GameState.skillIds[GameState.partyOrder[GameScreen.activeMember]][GameScreen.battleSkillIndex] != 22; i++) {
            d.press(DOWN);
        }
        d.press(FIRE);
        // Nobody is down, so choosing revive stops in state 3 with the help text shown instead of
        // moving to a target.
        assertEquals(3, d.screen.battleState);
        assertTrue(d.screen.showHelp);
        // The first BACK only closes the help and returns to the skill list (state 2); the second
        // returns to state 1.
        d.press(BACK);
        assertEquals(2, d.screen.battleState);
        assertFalse(d.screen.showHelp);
        d.press(BACK);
        assertEquals(1, d.screen.battleState);
    }

    @Test
    public void downedMemberCannotBePicked() throws Exception {
        GameDriver d = inDungeon();
        GameState.memberCount = 2;
        GameState.stats[0][1] = 0;
        GameState.stats[0][8] = 6;
        touch(d, 0);
        // The cursor moves up from the middle slot, at most twice, until it rests on the downed
        // slot 0.
        for (int i = 0; i < 2 && GameScreen.focusSlot != 0; i++) {
            d.press(DOWN);
        }
        d.press(FIRE);
        // Picking the downed member leaves the battle in state 1; member 1 below it can be picked
        // and opens state 2.
        assertEquals(1, d.screen.battleState);
        d.press(DOWN);
        d.press(FIRE);
        assertEquals(2, d.screen.battleState);
        assertEquals(1, GameScreen.activeMember);
    }

    @Test
    public void potionHealsUpToMaximumAndIsUsedUp() throws Exception {
        GameDriver d = inBattle(0);
        // Kind 4, id 23 is also the first drop of creature 0.
        GameScreen.addItem(4, 23);
        d.press(FIRE);
        int c = GameState.partyOrder[GameScreen.activeMember];
        // HP 50 below the maximum; the test expects it to end at the maximum, never above.
        GameState.stats[c][1] = GameState.maxStats[c][1] - 50;
        // Three DOWN presses reach command 3, the item list (state 95); the two FIRE presses pick
        // the potion and its target.
        for (int i = 0; i < 3; i++) {
            d.press(DOWN);
        }
        d.press(FIRE);
        assertEquals(95, GameScreen.gameState);
        d.press(FIRE);
        d.press(FIRE);
        assertEquals(126, GameScreen.gameState);
        assertEquals(GameState.maxStats[c][1], GameState.stats[c][1]);
        // The only item was used, so the inventory is empty again.
        assertEquals(0, GameScreen.inventory.size());
    }

    @Test
    public void emptyItemListHasNothingToUse() throws Exception {
        GameDriver d = inBattle(0);
        command(d, 3);
        assertEquals(95, GameScreen.gameState);
        // With nothing held the list stays in phase 0, and BACK leaves it for the battle.
        assertEquals(0, d.screen.listPhase);
        d.press(BACK);
        assertEquals(126, GameScreen.gameState);
    }

    @Test
    public void fleeingReturnsToMapAndEnemyStays() throws Exception {
        GameDriver d = inBattle(0);
        int enemies = d.mapEnemies().size();
        command(d, 2);
        for (int i = 0; i < 100 && GameScreen.gameState == 126; i++) {
            d.frame();
        }
        assertEquals(103, GameScreen.gameState);
        // The enemy is still on the player, but 20 more frames start no battle while the player
        // blinks.
        d.frames(20);
        assertEquals("no new battle while the player blinks", 103, GameScreen.gameState);
        assertEquals(enemies, d.mapEnemies().size());
    }

    @Test
    public void fleeingFromSpecialEnemyOnlyWarns() throws Exception {
        GameDriver d = inDungeon(1);
        Vector enemies = d.mapEnemies();
        int boss = 0;
        // In stage 1 the special enemy is type 9, the row {1, 20, ...} of stageSlots[1].
        while (((Enemy) enemies.elementAt(boss)).isSpecial() != 1) {
            boss++;
        }
        touch(d, boss);
        assertEquals(1, GameScreen.specialEncounter);
        command(d, 2);
        d.frames(20);
        // Fleeing from it is refused: the battle stays at 126 in state 2 with the warning flag
        // set.
        assertEquals(126, GameScreen.gameState);
        assertEquals(2, d.screen.battleState);
        assertTrue(GameScreen.noEscapeWarningShown);
    }

    @Test
    public void losingGoesToWorldMap() throws Exception {
        GameDriver d = inBattle(0);
        // With 1 HP and no command given, the enemies' attacks must end the battle within 1000
        // frames.
        GameState.stats[GameState.partyOrder[GameScreen.activeMember]][1] = 1;
        for (int i = 0; i < 1000 && GameScreen.gameState == 126; i++) {
            d.frame();
        }
        // A loss goes to the world map (127) and leaves the member down with status 6.
        assertEquals(127, GameScreen.gameState);
        assertEquals(6, GameState.stats[GameState.partyOrder[GameScreen.activeMember]][8]);
    }

    @Test
    public void reviveRaisesTheDownedMember() throws Exception {
        GameDriver d = inBattleWithMemberDown();
        // Frames run until phase 1 and until member 1 has at least revive's AP cost, for at most
        // 1500 frames.
        for (int i = 0; i < 1500 && (d.screen.battleState != 1 || GameState.partyEnergy[1] < GameData.skillApCosts[22]); i++) {
            d.frame();
        }
        castRevive(d, 0);
        assertEquals(0, GameState.stats[0][8]);
        // The revived member comes back with full HP and the party flag for a downed member is
        // cleared.
        assertEquals(GameState.maxStats[0][1], GameState.stats[0][1]);
        assertFalse(GameState.anyDown);
    }

    @Test
    public void hitEqualToRemainingHpDefeatsTheEnemy() throws Exception {
        GameDriver d = inBattle(0);
        int[] e = d.screen.battleSlots[0];
        // The enemy's HP is set to the hit's damage, AT times the power percent / 100, then cut by
        // the DF percent in column 5, so a hit leaving exactly 0 must count as a fall.
        e[2] = GameState.stats[GameState.partyOrder[GameScreen.activeMember]][3] * GameData.skillPowerPercents[34] / 100 * (100 - e[5]) / 100;
        command(d, 0);
        waitCharging(d);
        assertEquals(-1, d.screen.alive[0]);
    }

    @Test
    public void groupHitEqualToRemainingHpDefeatsEveryEnemy() throws Exception {
        GameDriver d = inBattle(3);
        int c = GameState.partyOrder[GameScreen.activeMember];
        // Skill 1 replaces the normal attack at the first position, and every member gets 900 AP
        // to cover its cost.
        GameState.skillIds[c][0] = 1;
        for (int i = 0; i < GameState.partyEnergy.length; i++) {
            GameState.partyEnergy[i] = 900;
        }
        for (int i = 0; i < d.screen.battleSlots.length; i++) {
            int[] e = d.screen.battleSlots[i];
            // Skill 1 uses MA, and each enemy's HP is set to its damage after that enemy's own DF
            // cut.
            e[2] = GameState.stats[c][4] * GameData.skillPowerPercents[1] / 100 * (100 - e[5]) / 100;
        }
        command(d, 0);
        waitCharging(d);
        for (int i = 0; i < d.screen.battleSlots.length; i++) {
            assertEquals(-1, d.screen.alive[i]);
        }
    }

    @Test
    public void enemyHitToExactlyZeroDownsTheMember() throws Exception {
        GameDriver d = inDungeon();
        GameState.memberCount = 2;
        touch(d, 0);
        int[][] e = d.screen.battleSlots;
        for (int i = 0; i < e.length; i++) {
            // Every enemy gets enemy 0's AT (column 4) and attack skill (column 12), and column 14
            // set to -1 removes special skills, so each hit does the same damage.
            e[i][4] = e[0][4];
            e[i][12] = e[0][12];
            e[i][14] = -1;
        }
        int damage = e[0][4] * GameData.skillPowerPercents[e[0][12]] / 100;
        for (int i = 0; i < 2; i++) {
            int c = GameState.partyOrder[i];
            // Each member's HP is that damage after its own DF percent, so the first hit by any
            // enemy lands exactly on 0.
            GameState.stats[c][1] = damage * (100 - GameState.stats[c][5]) / 100;
        }
        int hit = -1;
        for (int i = 0; i < 1500 && hit < 0; i++) {
            d.frame();
            // Whichever member reaches 0 HP first is the one that must be down.
            hit = GameState.stats[GameState.partyOrder[0]][1] == 0 ? 0 : GameState.stats[GameState.partyOrder[1]][1] == 0 ? 1 : -1;
        }
        assertEquals(6, GameState.stats[GameState.partyOrder[hit]][8]);
        assertTrue(GameState.anyDown);
    }

    @Test
    public void continuousReviveIsNotPaidWhileNobodyIsDown() throws Exception {
        GameDriver d = inBattleWithMemberDown();
        for (int i = 0; i < d.screen.battleSlots.length; i++) {
            // Enemies with AT 0 deal no damage, so nobody is downed again after the revive.
            d.screen.battleSlots[i][4] = 0;
        }
        // Exactly revive's cost, enough for the first cast of the repeated command.
        GameState.partyEnergy[1] = GameData.skillApCosts[22];
        castRevive(d, 1);
        assertEquals(0, GameState.stats[0][8]);
        GameState.partyEnergy[1] = 900;
        d.frames(3);
        // With nobody down the repeated revive must not take AP from the refilled 900.
        assertTrue("energy " + GameState.partyEnergy[1], GameState.partyEnergy[1] >= 900);
    }

    @Test
    public void dropOfKindThreeIsNamedAndClaimed() throws Exception {
        GameDriver d = inBattle(0);
        for (int i = 0; i < d.screen.battleSlots.length; i++) {
            int[] e = d.screen.battleSlots[i];
            // Each enemy gets 1 HP and a first drop of kind 3, id 20, chance 100 in columns 6 to
            // 8, the slot's copy of monsterStats columns 5 to 7.
            e[2] = 1;
            e[6] = 3;
            e[7] = 20;
            e[8] = 100;
        }
        while (GameScreen.gameState == 126) {
            command(d, 0);
            waitCharging(d);
        }
        assertEquals(103, GameScreen.gameState);
        boolean held = false;
        for (int k = 0; k < GameScreen.inventory.size(); k++) {
            Tracker t = (Tracker) GameScreen.inventory.elementAt(k);
            held |= t.getItemKind() == 3 && t.getItemId() == 20;
        }
        assertTrue(held);
    }
}
