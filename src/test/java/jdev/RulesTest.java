/*
 * Checks the formulas and helpers the game jobs rest on by calling them directly, outside the
 * key-driven game. Units and players are built here against a SoundGameCore made by this class,
 * with no level loaded into it. That leaves the values to depend only on the code and the resource
 * tables. Text and packed-field helpers run on the shared emulator canvas.
 */
package jdev;

import static jdev.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, on a world of the game's own that no level is loaded into.
 */
public class RulesTest
{
    /**
     * Shared by every test here; only the packed-fields test writes its counters, and no other
     * test reads them.
     */
    static SoundGameCore world;

    @BeforeClass
    public static void startPhone() throws Exception
    {
        start();
        // The emulator must be up first, because the world is built on the canvas.
        world = new SoundGameCore(canvas, 2);
    }

    /** A unit of the player's kind, whose death runs no script. */
    static Unit unit(int x, int y, int facing)
    {
        Unit u = new Unit(world, 0, 0);
        // Twenty-four empty frame rows give the unit a frame table with no images loaded.
        u.frames = new int[24][];
        u.values[0] = (short)x;
        u.values[1] = (short)y;
        u.state[13] = (byte)facing;
        return u;
    }

    @Test
    public void takeDamageCutsTenPercentPerFivePointsOfStatKeepsOneAndKillsAtZero()
    {
        Unit u = unit(0, 0, 0);
        u.values[5] = 500;
        // 100 damage against a stat of 12 takes 77, against 99 it still takes the minimum of 1,
        // and with a stat of 0 the full 5 comes off.
        u.takeDamage(100, 12, false);
        assertEquals(500 - 77, u.values[5]);
        u.takeDamage(3, 99, false);
        assertEquals("at least 1", 500 - 78, u.values[5]);
        u.takeDamage(5, 0, false);
        assertEquals("no stat, no cut", 500 - 83, u.values[5]);
        u.takeDamage(1000, 0, false);
        // Damage beyond the health left stops at 0 and sets state[14] to 4.
        assertEquals(0, u.values[5]);
        assertEquals("death", 4, u.state[14]);

        ActionMenu p = new ActionMenu(world);
        p.resetGame();
        int health = p.values[5];
        p.takeDamage(30, 0, false);
        // resetGame starts the player protected, so this hit takes no health.
        assertEquals("protected after a new game", health, p.values[5]);
    }

    @Test
    public void setStatsDerivesAttackDefenseHealthAndMagicFromBaseStatsAndLevel()
    {
        Unit u = unit(0, 0, 0);
        u.state[6] = 16;
        u.state[7] = 16;
        u.state[8] = 16;
        u.state[9] = 18;
        // Base stats 16, 16, 16 and 18 at level 8 give attack 40, defense 23 and maxima 144 and
        // 62; the last flag also fills current health and magic.
        u.setStats(8, 0, 0, false, true);
        assertArrayEquals(new short[] { 40, 23, 144, 62, 144, 62 },
                new short[] { u.values[3], u.values[4], u.values[7], u.values[8], u.values[5], u.values[6] });
        // The fourth flag raises attack, defense and both maxima, while the cleared last flag
        // leaves current health and magic at 144 and 62.
        u.setStats(8, 0, 0, true, false);
        assertArrayEquals(new short[] { 56, 35, 176, 80, 144, 62 },
                new short[] { u.values[3], u.values[4], u.values[7], u.values[8], u.values[5], u.values[6] });
        u.setStats(0, 0, 5, false, false);
        assertEquals("rolled from the default and at least 1 more", 6, u.state[5]);
    }

    @Test
    public void canReachCoversBeamsLinesCrossesAndDiamonds()
    {
        Unit right = unit(100, 100, 1), down = unit(100, 100, 0);
        // A right-facing beam of range 2 reaches 60 ahead but not 61, nothing behind, and nothing
        // 13 off its row.
        assertTrue(right.canReach(unit(160, 100, 0), 1, 2));
        assertFalse(right.canReach(unit(161, 100, 0), 1, 2));
        assertFalse("behind", right.canReach(unit(90, 100, 0), 1, 2));
        assertFalse("off the beam", right.canReach(unit(130, 113, 0), 1, 2));
        assertTrue(right.canReach(unit(40, 100, 0), 2, 2));
        assertFalse("the horizontal line runs left only", right.canReach(unit(130, 100, 0), 2, 2));
        // Facing down, a line reaches 60 both up and down.
        assertTrue(down.canReach(unit(100, 40, 0), 2, 2));
        assertTrue(down.canReach(unit(100, 160, 0), 2, 2));
        // The cross of range 1 reaches 36 along an arm but not 37 down or the diagonal at 30, 30;
        // the diamond takes 18 + 18 = 36 but not 19 + 18.
        assertTrue(right.canReach(unit(136, 100, 0), 4, 1));
        assertFalse("the cross has no corners", right.canReach(unit(130, 130, 0), 4, 1));
        assertFalse(right.canReach(unit(100, 137, 0), 4, 1));
        assertTrue(right.canReach(unit(118, 118, 0), 5, 1));
        assertFalse(right.canReach(unit(119, 118, 0), 5, 1));
        assertFalse("no mode 3", right.canReach(unit(100, 100, 0), 3, 1));
    }

    @Test
    public void trySlotStacksKeepsGearApartCapsStacksEmptiesSlotsAndChecksMoney()
    {
        ActionMenu p = new ActionMenu(world);
        p.resetGame();
        // A count of 2 added to the one item id 1 from resetGame makes 3 in one stack.
        assertTrue(p.trySlot(2, 2, true));
        assertEquals(3, count(p, 1));
        assertEquals("moved to the first slot", 1, p.state[46]);
        p.trySlot(15, 1, true);
        p.trySlot(15, 1, true);
        assertEquals(14, p.state[46]);
        assertEquals("gear does not stack", 14, p.state[52]);
        // Stacks stop at 99; a negative count takes items away, and false only checks without
        // changing anything.
        p.trySlot(1, 120, true);
        assertEquals(99, count(p, 0));
        assertTrue(p.trySlot(3, -1, true));
        assertEquals(0, count(p, 2));
        assertFalse("none left to take", p.trySlot(3, -1, false));
        // A slot with count 0 must also be cleared to id 0.
        for( int cur = 46; cur < 190; cur += 6 ) assertFalse(p.state[cur + 1] == 0 && p.state[cur] != 0);

        // Slot argument 0 is money: 10 gold cannot pay 11, paying 10 leaves 0, and the total stops
        // at 30000.
        assertFalse(p.trySlot(0, -11, false));
        assertTrue(p.trySlot(0, -10, true));
        assertEquals(0, p.values[14]);
        p.trySlot(0, 31000, true);
        assertEquals(30000, p.values[14]);

        while( p.trySlot(16, 1, false) ) p.trySlot(16, 1, true);
        // The 24 slots from offset 46 to 190, less the 4 already used, leave room for 20 more.
        assertEquals("a full inventory", 24 - 4, count(p, 15));
    }

    @Test
    public void tickTimeAddsExperienceAndLevelsUpAlongTheSeries()
    {
        ActionMenu p = new ActionMenu(world);
        p.resetGame();
        // Three experience at level 1 stays below the first threshold.
        p.addExperience(3);
        assertEquals(3, p.values[11]);
        assertEquals(1, p.state[5]);
        // This call raises the player to level 2: experience restarts at 0, the series moves from
        // 3 to 5, and values[9] and values[10] become 19 and 3.
        p.addExperience(0);
        assertArrayEquals(new short[] { 0, 3, 5, 19, 3 },
                new short[] { p.values[11], p.values[12], p.values[13], p.values[9], p.values[10] });
        assertEquals(2, p.state[5]);
        // The next call moves the series on from 5 to 8 and the level to 3.
        p.addExperience(0);
        assertEquals(8, p.values[13]);
        assertEquals(3, p.state[5]);
    }

    @Test
    public void packedFieldsSpellStatsAndCountersReadTheirOwnBits()
    {
        String[] name = { "" };
        // Field 0 returns 0 and writes the row's name into name[0]; the dagger's field 1 is 4, the
        // attack that job07 sees.
        assertEquals(0, canvas.readPackedField(world.items, 14, 0, name));
        assertEquals("Dagger", name[0]);
        assertEquals(4, canvas.readPackedField(world.items, 14, 1, null));
        assertEquals(4, canvas.readPackedField(world.items, 14, 2, null));
        assertEquals(7, canvas.readPackedField(world.items, 18, 3, null));
        assertEquals(2, canvas.readPackedField(world.items, 22, 5, null));
        // A missing row or field reads as 0.
        assertEquals("no such row", 0, canvas.readPackedField(world.items, 99, 1, null));
        assertEquals("no such field", 0, canvas.readPackedField(world.items, 14, 9, null));

        // Key 5 gives the cost 4 at level 1, 2 at level 7 and never below 1; key 4 grows with the
        // level.
        assertEquals(4, world.computeStat(5, 1, 3));
        assertEquals("cheaper with level", 2, world.computeStat(5, 7, 3));
        assertEquals("never free", 1, world.computeStat(5, 99, 3));
        assertEquals("stronger with level", 20, world.computeStat(5, 4, 4));

        // Passing true sets a counter and false only reads it back; counter 4 keeps 60000, a value
        // above what a short holds.
        world.counter(1, 200, true);
        world.counter(2, 7, true);
        world.counter(4, 60000, true);
        world.counter(5, 3, true);
        assertArrayEquals(new int[] { 0, 200, 7, 0, 60000, 3 }, new int[] { world.counter(0, 0, false),
            world.counter(1, 0, false), world.counter(2, 0, false), world.counter(3, 0, false),
            world.counter(4, 0, false), world.counter(5, 0, false) });
    }

    @Test
    public void textHelpersFormatWrapAndSplit()
    {
        // %n takes argument n, %% gives a single %, and an index with no argument gives nothing.
        assertEquals("Buy Herb for 2 gold?", canvas.formatText("Buy %0 for %1 gold?", new String[] { "Herb", "2" }));
        assertEquals("100% of ", canvas.formatText("100%% of %3", new String[] { "a" }));
        // A trailing newline adds no empty line, and empty text gives no lines.
        assertArrayEquals(new String[] { "ab", "cd" }, canvas.wrapText("ab\ncd\n", 1000));
        assertEquals(0, canvas.wrapText("", 100).length);
        // A word with no spaces, wider than the limit, is cut into pieces of at most the width of
        // "abcd" that join back to the whole.
        String[] lines = canvas.wrapText("abcdefghij", canvas.font.stringWidth("abcd"));
        assertTrue(lines.length >= 3);
        assertEquals("abcdefghij", String.join("", lines));
        for( String line : lines ) assertTrue(canvas.font.stringWidth(line) <= canvas.font.stringWidth("abcd"));
        assertArrayEquals(new String[] { "a", "b" }, canvas.splitLines("a\nb"));
        // Only the first newline splits, so in a blank line the second stays at the start of the
        // next piece.
        assertArrayEquals(new String[] { "a", "\nb" }, canvas.splitLines("a\n\nb"));
    }
}
