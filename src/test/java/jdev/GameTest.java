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
    @BeforeClass
    public static void startPhone() throws Exception
    {
        start();
    }

    @Test
    public void job01IntroCountsDownAndAKeySkipsItToTheTitleMenu()
    {
        int before = (Integer)get(canvas, "frameCounter");
        sleep(300);
        assertEquals(0, state());
        assertTrue("the countdown runs", (Integer)get(canvas, "frameCounter") < before);
        long pressed = System.currentTimeMillis();
        press(FIRE);
        waitFor("the title menu", () -> state() == 100 && menuOpen());
        assertTrue("skipped", System.currentTimeMillis() - pressed < 3000);
        assertArrayEquals(new String[] { "Continue", "New game", "Help", "Exit" }, (String[])get(canvas, "menuItems"));
    }

    @Test
    public void job02NewGamePutsThePlayerInTheFirstLevel()
    {
        newGame();
        SoundGameCore game = game();
        assertEquals(0, game.counter(2, 0, false));
        assertEquals("Valley", game.label);
        assertEquals(2, player().state[0]);
        assertEquals(2, player().state[1]);
        assertTrue(game.sprites.contains(player()));
        assertEquals(4, game.actors.size());
    }

    @Test
    public void job03ArrowsTurnAndWalkUntilAWallOrTheMapEdgeAndTheViewScrolls()
    {
        newGame();
        ActionMenu p = player();
        press(LEFT);
        assertEquals("a new direction only turns", 3, p.state[13]);
        assertEquals(60, p.values[0]);
        walk(LEFT);
        assertEquals("the map edge stops the player", 9, p.values[0]);
        assertEquals(0, game().view[6]);
        walk(RIGHT);
        assertEquals("the shopkeeper stops the player", 90, p.values[0]);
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
        // Protection from the start of the game ends, so the monster's bite hurts.
        p.values[15] = 0;
        int health = p.values[5];
        waitFor("the monster to hurt the player", () -> p.values[5] < health);
        while( !panelOpen() )
        {
            p.values[5] = 1;
            sleep(20);
        }
        assertTrue(next().contains("fainted"));
        assertEquals(5, p.values[14]);
        assertEquals(60, p.values[0]);
        assertEquals(60, p.values[1]);
        assertEquals(p.values[7], p.values[5]);

        approachMonster();
        int items = 0;
        for( int id = 0; id < 7; id++ ) items += count(id);
        int monsterHealth = m.values[5];
        boolean hurt = false;
        while( m.state[11] >= 0 )
        {
            p.values[15] = 200;
            press('5');
            sleep(200);
            hurt |= m.values[5] < monsterHealth;
        }
        assertTrue("the monster lost health", hurt);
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
        assertSame(elder.getLastFrame(), get(canvas, "panelIcon"));
        assertEquals("Welcome to the valley, traveller.", next());
        waitFor("the second line", Phone::panelOpen);
        assertSame(p.getLastFrame(), get(canvas, "panelIcon"));
        assertEquals("Thank you. How do I get home?", next());
        assertTrue(next().startsWith("Through the gate"));
        assertEquals("You got 20 gold.", next());
        assertEquals("You got Potion.", next());
        waitFor("play", Phone::playing);
        assertEquals(30, p.values[14]);
        assertEquals(1, count(7));
        for( int spell = 1; spell <= 4; spell++ ) assertTrue(p.getHealth(spell) == 1);
        press('4');
        assertEquals("Good luck on your way home.", next());
        walk(LEFT);
        press('4');
        assertEquals("Nothing here.", next());
    }

    @Test
    public void job06WarpsToTheOtherLevelAndBackWithATimerAndASavePoint()
    {
        deleteSave();
        newGame();
        ActionMenu p = player();
        walk(UP);
        walk(RIGHT);
        waitFor("the second level", () -> game().counter(2, 0, false) == 1 && playing());
        assertEquals("Hills", game().label);
        assertEquals(3, p.state[0]);
        assertEquals(2, p.state[1]);
        press('4');
        assertEquals("Rest a while. Your journey is recorded.", next());
        waitFor("the save", () -> saves() == 1);
        assertEquals("A bell rings in the distance.", next());
        walk(LEFT);
        waitFor("the first level", () -> game().counter(2, 0, false) == 0 && playing());
        assertEquals(13, p.state[0]);
        assertEquals(1, p.state[1]);
    }
}
