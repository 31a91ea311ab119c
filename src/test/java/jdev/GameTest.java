/*
 * Plays the game end to end through Phone, one job per test, on the single MIDlet that Phone.start
 * launches once. Name order fixes the run order, so a later job finds the emulator as the earlier
 * one left it. Most jobs therefore begin with newGame or toTitle, which close what is open and
 * bring back the title menu or a fresh first level. The assertions read the game's own fields by
 * reflection and check them against what the resource pack's levels and texts produce. The last
 * job ends the MIDlet, so no job may sort after it.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job, played with keys on the real resource pack in the order the names give: the
 * intro runs first and leaving the game comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest
{
    /**
     * Phone.start returns at once when a canvas already exists, so this class and RulesTest share
     * one emulated MIDlet whichever runs first.
     */
    @BeforeClass
    public static void startPhone() throws Exception
    {
        start();
    }

    @Test
    public void job01IntroCountsDownAndAKeySkipsItToTheTitleMenu()
    {
        // frameCounter is read before and after a short sleep while the intro (state 0) shows: a
        // smaller value proves it counts down rather than standing still.
        int before = (Integer)get(canvas, "frameCounter");
        sleep(300);
        assertEquals(0, state());
        assertTrue("the countdown runs", (Integer)get(canvas, "frameCounter") < before);
        // The press is timed so that reaching the title menu within 3 seconds shows the key cut
        // the intro short.
        long pressed = System.currentTimeMillis();
        press(FIRE);
        waitFor("the title menu", () -> state() == 100 && menuOpen());
        assertTrue("skipped", System.currentTimeMillis() - pressed < 3000);
        // Order matters because choose picks by position: 0 Continue, 1 New game, 2 Help and 3
        // Exit, as the later jobs use them.
        assertArrayEquals(new String[] { "Continue", "New game", "Help", "Exit" }, (String[])get(canvas, "menuItems"));
    }

    @Test
    public void job02NewGamePutsThePlayerInTheFirstLevel()
    {
        newGame();
        SoundGameCore game = game();
        // Counter 2 holds the level index: 0 here, and 1 on Hills in job06.
        assertEquals(0, game.counter(2, 0, false));
        assertEquals("Valley", game.levelName);
        assertEquals(2, player().state[0]);
        assertEquals(2, player().state[1]);
        assertTrue(game.sprites.contains(player()));
        // The elder that job05 talks to is entry 2 of these four actors.
        assertEquals(4, game.actors.size());
    }

    @Test
    public void job03ArrowsTurnAndWalkUntilAWallOrTheMapEdgeAndTheViewScrolls()
    {
        newGame();
        ActionMenu p = player();
        press(LEFT);
        // The first press only turns the player to facing 3, so the x position in values[0] is
        // still the start value of 60.
        assertEquals("a new direction only turns", 3, p.state[13]);
        assertEquals(60, p.values[0]);
        walk(LEFT);
        // walk holds the key until the position has stood still for ten polls of 60 ms, so 9 is
        // where the movement really ends.
        assertEquals("the map edge stops the player", 9, p.values[0]);
        assertEquals(0, game().view[6]);
        walk(RIGHT);
        assertEquals("the shopkeeper stops the player", 90, p.values[0]);
        // The view offset in view[6] is 0 at the left edge and -2 once the player is far enough
        // right.
        assertEquals("the view scrolls", -2, game().view[6]);
        walk(UP);
        assertEquals("the wall stops the player", 33, p.values[1]);
    }

    @Test
    public void job04FightHurtsAndKillsTheMonsterForRewardsAndDeathRespawnsWithHalfTheMoney()
    {
        newGame();
        ActionMenu p = player();
        Unit m = approachMonster();
        // Protection from the start of the game ends, so the monster's blows hurt until the player faints.
        p.values[15] = 0;
        // The first message after the protection ends is the fainting one.
        waitFor("the monster to defeat the player", Phone::panelOpen);
        assertTrue(next().contains("fainted"));
        // Fainting halves the starting 10 gold to 5, puts the player back at 60, 60 and refills
        // health to the maximum in values[7].
        assertEquals(5, p.values[14]);
        assertEquals(60, p.values[0]);
        assertEquals(60, p.values[1]);
        assertEquals(p.values[7], p.values[5]);

        approachMonster();
        int items = 0;
        // Items with ids 0 to 6 are summed before the fight, so any new one among them counts as
        // the reward.
        for( int id = 0; id < 7; id++ ) items += count(id);
        int monsterHealth = m.values[5];
        boolean hurt = false;
        long end = System.currentTimeMillis() + 60000;
        // The loop ends when the monster's state[11] turns negative or after 60 seconds, whichever
        // comes first.
        while( m.state[11] >= 0 && System.currentTimeMillis() < end )
        {
            // Protection is kept up so that the player outlasts the fight.
            p.values[15] = 200;
            press('5');
            sleep(200);
            // Damage is gathered over every round, because health might be restored before the
            // loop ends.
            hurt |= m.values[5] < monsterHealth;
        }
        assertTrue("the monster lost health", hurt);
        // A state[14] of 4 is the death state, as RulesTest's takeDamage check shows.
        assertEquals(4, m.state[14]);
        int after = 0;
        for( int id = 0; id < 7; id++ ) after += count(id);
        assertTrue("the reward item", after > items);
        assertTrue("experience", p.values[11] > 0);
    }

    @Test
    public void job05ActTalksToAPersonWhoGivesGiftsAndFindsNothingWithNobodyInReach()
    {
        newGame();
        ActionMenu p = player();
        Unit elder = (Unit)game().actors.elementAt(2);
        press('4');
        waitFor("the first line", Phone::panelOpen);
        // The panel icon is compared by identity with each speaker's last frame, which shows who
        // is speaking.
        assertSame(elder.getLastFrame(), get(canvas, "panelIcon"));
        assertEquals("Welcome to the valley, traveller.", next());
        waitFor("the second line", Phone::panelOpen);
        assertSame(p.getLastFrame(), get(canvas, "panelIcon"));
        assertEquals("Thank you. How do I get home?", next());
        assertTrue(next().startsWith("Through the gate"));
        assertEquals("You got 20 gold.", next());
        assertEquals("You got Potion.", next());
        waitFor("play", Phone::playing);
        // The 20 gold lands on the starting 10, and the potion is item id 7.
        assertEquals(30, p.values[14]);
        assertEquals(1, count(7));
        for( int spell = 1; spell <= 4; spell++ ) assertTrue(p.getSpellLevel(spell) == 1);
        // A second talk gives only a farewell line and no second gift, since gold stays at 30.
        press('4');
        assertEquals("Good luck on your way home.", next());
        walk(LEFT);
        // After walking left, nobody is in reach of the act key.
        press('4');
        assertEquals("Nothing here.", next());
    }

    @Test
    public void job06WarpsToTheOtherLevelAndBackWithATimerAndASavePoint()
    {
        // The save is deleted first so that saves() counts only the record made at the save point.
        deleteSave();
        newGame();
        ActionMenu p = player();
        walk(UP);
        walk(RIGHT);
        // Up and then right lead to the warp; playing() also waits out the ticks in which a new
        // level drops keys.
        waitFor("the second level", () -> game().counter(2, 0, false) == 1 && playing());
        assertEquals("Hills", game().levelName);
        assertEquals(3, p.state[0]);
        assertEquals(2, p.state[1]);
        press('4');
        assertEquals("Rest a while. Your journey is recorded.", next());
        // The save point writes one record to the "ma" record store.
        waitFor("the save", () -> saves() == 1);
        // The bell line comes without any key, as it also does straight after the warp in job14.
        assertEquals("A bell rings in the distance.", next());
        walk(LEFT);
        waitFor("the first level", () -> game().counter(2, 0, false) == 0 && playing());
        // Coming back lands at 13, 1 rather than the new-game start.
        assertEquals(13, p.state[0]);
        assertEquals(1, p.state[1]);
    }

    @Test
    public void job07CharacterMenuRaisesUsesCombinesEquipsEnhancesAndSetsShortcuts()
    {
        newGame();
        ActionMenu p = player();
        // A dagger, an elixir and a nectar, as if found.
        p.trySlot(15, 1, true);
        // trySlot takes the item id plus one, as RulesTest's trySlot(2, 2) raising count(p, 1)
        // shows, so these add ids 14, 11 and 12.
        p.trySlot(12, 1, true);
        p.trySlot(13, 1, true);
        int magic = p.values[6];
        press('6');
        // Counter 0 is 5 while a menu page such as the stats page or the shop is up, and 4 in
        // play.
        waitFor("the stats page", () -> game().counter(0, 0, false) == 5);
        press('5');
        assertEquals("key 5 casts nothing from the stats page", 5, game().counter(0, 0, false));
        assertEquals(magic, p.values[6]);
        press(LEFT_SOFT);
        // The left soft key spends on the first base stat, state[6], which rises to 11, and
        // values[9] comes out at 15.
        assertEquals(11, p.state[6]);
        assertEquals(15, p.values[9]);

        press(RIGHT);
        // RIGHT moves on to the next page: mode 1 lists the items.
        assertEquals(1, (byte)get(p, "mode"));
        select(2);
        press(LEFT_SOFT);
        choose(0);
        assertTrue(next().startsWith("You use Herb."));
        closeMessages();
        assertEquals(0, count(0));
        // The herb gave either experience or a level.
        assertTrue(p.values[11] > 0 || p.state[5] > 1);

        select(0);
        press(LEFT_SOFT);
        choose(2);
        // Elixir (id 11) and nectar (id 12) make one star gem (id 13), and both sources are used
        // up.
        assertEquals("You made Star gem from 2 kinds of Elixir.", next());
        assertEquals(1, count(13));
        assertEquals(0, count(11) + count(12));

        press(RIGHT);
        int attack = p.getStat(0);
        press(LEFT_SOFT);
        choose(0);
        // Equipping adds the dagger's attack of 4, the same field 1 that RulesTest reads from item
        // row 14.
        waitFor("the dagger in hand", () -> p.getStat(0) == attack + 4);
        press(LEFT_SOFT);
        choose(2);
        choose(0);
        assertTrue(next().startsWith("Dagger: Attack +"));
        // Offset 4 of the dagger's six-byte inventory slot holds its enhancement, now 1.
        assertEquals(1, p.state[slot(14) + 4]);

        press(RIGHT);
        // Mode 3 is the spell page; the left soft key spends one point from values[10] and raises
        // state[27] to 2.
        assertEquals(3, (byte)get(p, "mode"));
        int points = p.values[10];
        press(LEFT_SOFT);
        assertEquals(2, p.state[27]);
        assertEquals(points - 1, p.values[10]);
        press('2');
        // Key 2 puts the selected spell on the second shortcut, kept in state[25].
        assertEquals(1, p.state[25]);
        press(RIGHT_SOFT);
        waitFor("play", Phone::playing);
    }

    @Test
    public void job08ShopBuysSellsAndRefusesWhatTheMoneyDoesNotCover()
    {
        newGame();
        ActionMenu p = player();
        walk(RIGHT);
        press('4');
        assertEquals("Welcome! Have a look.", next());
        waitFor("the shop", () -> game().counter(0, 0, false) == 5);
        press(LEFT_SOFT);
        // The player starts with 10 gold and one herb, so buying one at 2 gold leaves 8 gold and 2
        // herbs.
        assertEquals("Buy Herb for 2 gold?", answer(LEFT_SOFT));
        assertEquals(8, p.values[14]);
        assertEquals(2, count(0));
        select(5);
        press(LEFT_SOFT);
        sleep(300);
        // Row 5 is the dagger at 12 gold, more than the 8 left, so no question comes up and
        // nothing is bought.
        assertFalse("a dagger costs 12", panelOpen());
        assertEquals(0, count(14));
        // RIGHT switches to the sell list, where a herb fetches half its price: 1 gold, raising 8
        // to 9.
        press(RIGHT);
        select(0);
        press(LEFT_SOFT);
        assertEquals("Sell Herb for 1 gold?", answer(LEFT_SOFT));
        assertEquals(9, p.values[14]);
        assertEquals(1, count(0));
        press(RIGHT_SOFT);
        waitFor("play", Phone::playing);
    }

    @Test
    public void job09SpellsFromShortcutsSpendMagicAndLandOnTheMonsterButNotWithoutMagic()
    {
        newGame();
        ActionMenu p = player();
        Unit m = approachMonster();
        int magic = p.values[6], health = m.values[5];
        press('1');
        waitFor("the fire to land", () -> m.values[5] < health);
        // The fire spell on shortcut 1 costs 4 magic at level 1.
        assertEquals(magic - 4, p.values[6]);

        // Poison and sleep, as if learnt, on the second shortcut in turn.
        p.applyEffect(4 + 2, 1);
        p.applyEffect(4 + 3, 1);
        // A new shortcut press is only taken once state[14] has left 5, the casting state.
        waitFor("the cast to end", () -> p.state[14] != 5);
        p.state[25] = 2;
        press('2');
        waitFor("the poison to land", () -> m.state[16] > 0);
        // The poison lands on the monster's state[16] and leaves the player's at 0.
        assertEquals(0, p.state[16]);
        waitFor("the cast to end", () -> p.state[14] != 5);
        p.state[25] = 3;
        press('2');
        waitFor("the monster to sleep", () -> m.state[14] == 3 && m.state[4] > 0);
        assertNotEquals(3, p.state[14]);

        waitFor("the cast to end", () -> p.state[14] != 5);
        // With 1 magic, below the 4 the fire costs, the cast is refused: the player never enters
        // state 5 and the magic is not spent.
        p.values[6] = 1;
        press('1');
        assertNotEquals(5, p.state[14]);
        assertTrue("no magic spent", p.values[6] >= 1);
    }

    @Test
    public void job10GameMenuActsSavesShowsHelpAndQuitsWithTheSaveQuestion()
    {
        newGame();
        // Entries of the game menu by position: 0 acts, 1 saves, 2 opens the help (state 2), 3
        // quits.
        press(LEFT_SOFT);
        choose(0);
        assertEquals("Welcome to the valley, traveller.", next());
        closeMessages();
        press(LEFT_SOFT);
        choose(1);
        assertEquals("Game saved.", next());
        press(LEFT_SOFT);
        choose(2);
        waitFor("the help", () -> state() == 2);
        press(RIGHT_SOFT);
        waitFor("play", Phone::playing);
        press(LEFT_SOFT);
        choose(3);
        // RIGHT_SOFT answers the save question and leads back to the title menu.
        assertEquals("Save before quitting?", answer(RIGHT_SOFT));
        waitFor("the title menu", () -> state() == 100 && menuOpen());
    }

    @Test
    public void job11ContinueLoadsTheSavedLevelPositionItemsAndMonstersOrSaysThereIsNone()
    {
        deleteSave();
        toTitle();
        choose(0);
        // Continue with no save shows this line and then starts a new game.
        assertEquals("No saved game.", next());
        waitFor("a new game", Phone::playing);
        ActionMenu p = player();
        assertEquals(60, p.values[0]);
        press('4');
        closeMessages();
        walk(RIGHT);
        Unit m = monster();
        // The monster's values and level are copied before saving so that the loaded ones can be
        // compared.
        short[] monster = m.values.clone();
        byte level = m.state[5];
        press(LEFT_SOFT);
        choose(1);
        assertEquals("Game saved.", next());

        newGame();
        // The new game in between resets gold to 10, so the 30 after loading can only come from
        // the save.
        assertEquals(10, player().values[14]);
        toTitle();
        choose(0);
        waitFor("the saved game", Phone::playing);
        p = player();
        assertEquals(0, game().counter(2, 0, false));
        assertEquals(90, p.values[0]);
        assertEquals(60, p.values[1]);
        assertEquals(30, p.values[14]);
        assertEquals(1, count(7));
        m = monster();
        assertEquals(level, m.state[5]);
        assertEquals(monster[0], m.values[0]);
        assertEquals(monster[1], m.values[1]);
        assertEquals(monster[7], m.values[7]);
    }

    @Test
    public void job12HelpScrollsAndReturnsToWhereItWasOpened()
    {
        toTitle();
        choose(2);
        waitFor("the help", () -> state() == 2);
        press(DOWN);
        press(DOWN);
        // Two DOWN presses move the help selection from 0 to 2.
        assertEquals(2, selectedIndex());
        press(RIGHT_SOFT);
        waitFor("the title menu", () -> state() == 100 && menuOpen());
    }

    /** The sound device stand-in, counting what the game plays. */
    static class CountingSound extends com.nokia.mid.sound.Sound
    {
        /**
         * Counts play calls; every sound of the game shares one instance, so the count covers them
         * all.
         */
        int plays;

        CountingSound()
        {
            // The stub Sound ignores its data, so an empty tune is enough.
            super(new byte[0], 1);
        }

        public void play(int loop)
        {
            plays++;
        }
    }

    @Test
    public void job13HashTurnsSoundOffAndOn()
    {
        newGame();
        ActionMenu p = player();
        CountingSound sound = new CountingSound();
        // Every slot of the game's sounds array is replaced, so whichever sound a cast plays gets
        // counted.
        Object[] sounds = (Object[])get(game(), "sounds");
        for( int i = 0; i < sounds.length; i++ ) sounds[i] = sound;
        press('1');
        assertEquals(1, sound.plays);
        waitFor("the cast to end", () -> p.state[14] != 5);
        press('#');
        // '#' flips the game's enabled flag; the cast still spends magic, but the count stays at
        // 1.
        assertEquals(false, get(game(), "enabled"));
        int magic = p.values[6];
        press('1');
        assertTrue("cast", p.values[6] < magic);
        assertEquals("nothing plays while sound is off", 1, sound.plays);
        press('#');
        assertEquals(true, get(game(), "enabled"));
    }

    @Test
    public void job14TheGatePassesForATollAndTheWayHomeEndsTheGame()
    {
        newGame();
        ActionMenu p = player();
        walk(UP);
        walk(RIGHT);
        waitFor("the second level", () -> game().counter(2, 0, false) == 1 && playing());
        assertEquals("A bell rings in the distance.", next());
        walk(RIGHT);
        walk(DOWN);
        Unit gate = (Unit)game().actors.elementAt(2);
        press('4');
        // Declining with RIGHT_SOFT keeps the 10 gold and the gate shut; paying with LEFT_SOFT
        // leaves 5 gold and the gate's state[11] at -1.
        assertEquals("Pay 5 gold to open the gate?", answer(RIGHT_SOFT));
        assertEquals("No gold, no passage.", next());
        assertEquals(10, p.values[14]);
        press('4');
        answer(LEFT_SOFT);
        assertEquals("The gate swings open.", next());
        assertEquals(5, p.values[14]);
        assertEquals(-1, gate.state[11]);
        walk(DOWN);
        assertEquals("At last, the road home!", next());
        assertEquals("You found the way home!", next());
        String code = p.buildChecksum();
        assertEquals("Your code: " + code, next());
        // The first word is all four base stats under the one mask.
        int stats = p.state[6] << 24 | p.state[7] << 16 | p.state[8] << 8 | p.state[9];
        assertEquals(Integer.toHexString(1001 ^ stats), code.substring(0, code.indexOf('^')));
        assertEquals("Thanks for playing.", next());
        waitFor("the title menu", () -> state() == 100 && menuOpen());
    }

    @Test
    public void job15HiddenCanvasPausesTheGameUntilShownAgain()
    {
        newGame();
        canvas.hideNotify();
        // The pause lets a tick that is already running finish before counter 0 is sampled.
        sleep(200);
        int ticks = game().counters[0];
        sleep(500);
        assertEquals(ticks, game().counters[0]);
        canvas.showNotify();
        // More than three ticks past the sample shows the loop really runs again, not one stray
        // tick.
        waitFor("the game to go on", () -> game().counters[0] > ticks + 3);
    }

    @Test
    public void job16ExitFromTheTitleMenuEndsTheMidlet()
    {
        toTitle();
        choose(3);
        // Exit clears CatMID's static instance and stops the canvas's loop thread; the MIDlet is
        // gone after this, so this job must run last.
        waitFor("the MIDlet to end", () -> get(CatMID.class, "instance") == null);
        Thread loop = (Thread)get(canvas, "loopThread");
        waitFor("the game loop to end", () -> !loop.isAlive());
    }
}
