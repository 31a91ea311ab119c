package jdev;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts jdev.CatMID once in MicroEmulator without a window and plays it with key presses.
 */
class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameCanvas canvas;

    static synchronized void start() throws Exception
    {
        if( canvas != null ) return;
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "jdev.CatMID" });
        waitFor("the game canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof CatMID
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
        canvas = (GameCanvas)Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Reads a field of the object, or a static one when the object is a class. */
    static Object get(Object owner, String name)
    {
        try
        {
            Class<?> c = owner instanceof Class ? (Class<?>)owner : owner.getClass();
            while( true )
            {
                try
                {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(owner instanceof Class ? null : owner);
                }
                catch( NoSuchFieldException e )
                {
                    c = c.getSuperclass();
                    if( c == null ) throw e;
                }
            }
        }
        catch( Exception e )
        {
            throw new AssertionError(e);
        }
    }

    static SoundGameCore game()
    {
        return (SoundGameCore)get(canvas, "world");
    }

    static ActionMenu player()
    {
        return game().player;
    }

    static int state()
    {
        return (Byte)get(canvas, "state");
    }

    static int selectedIndex()
    {
        return (Integer)get(canvas, "selectedIndex");
    }

    static boolean panelOpen()
    {
        return get(canvas, "wrappedLines") != null;
    }

    static boolean menuOpen()
    {
        return get(canvas, "menuItems") != null;
    }

    /**
     * True while the game plays with no menu or message on top, and still so after the game loop has moved on
     * twice: a level that has just loaded wipes in on the tick that ends busy and drops the keys pressed meanwhile.
     */
    static boolean playing()
    {
        for( int ticks = 0; ; ticks++ )
        {
            if( state() != 101 || game().counter(0, 0, false) != 4 || (Boolean)get(game(), "busy") || panelOpen()
                    || menuOpen() ) return false;
            if( ticks == 2 ) return true;
            int frame = (Integer)get(canvas, "frameCounter");
            waitFor("a tick of the game loop", () -> (Integer)get(canvas, "frameCounter") != frame);
        }
    }

    static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch( InterruptedException e )
        {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 20000;
        while( !condition.getAsBoolean() )
        {
            if( System.currentTimeMillis() > end ) fail("timed out waiting for " + what);
            sleep(20);
        }
    }

    /** Presses and releases a key, long enough for one poll of the game to see it once. */
    static void press(int key)
    {
        canvas.keyPressed(key);
        sleep(120);
        canvas.keyReleased(key);
        sleep(120);
    }

    /** Holds the key until the player stops moving. */
    static void walk(int key)
    {
        ActionMenu p = player();
        canvas.keyPressed(key);
        int last = -1, still = 0;
        while( still < 10 )
        {
            sleep(60);
            int pos = p.values[0] * 10000 + p.values[1];
            still = pos == last ? still + 1 : 0;
            last = pos;
        }
        canvas.keyReleased(key);
        sleep(150);
    }

    /** Returns the message on screen, all its lines run together, and closes it. */
    static String next()
    {
        return answer(FIRE);
    }

    /** Answers the message or question on screen with the key and returns its text. */
    static String answer(int key)
    {
        waitFor("a message", Phone::panelOpen);
        Object shown = get(canvas, "wrappedLines");
        press(key);
        waitFor("the message to close", () -> get(canvas, "wrappedLines") != shown);
        return String.join("", (String[])shown);
    }

    /** Picks an entry of the menu on screen. */
    static void choose(int index)
    {
        waitFor("a menu", Phone::menuOpen);
        while( selectedIndex() != index ) press(DOWN);
        press(LEFT_SOFT);
    }

    /** Moves the selection of the character menu or shop to the row. */
    static void select(int row)
    {
        while( (byte)get(player(), "selected") != row ) press((byte)get(player(), "selected") < row ? DOWN : UP);
    }

    static void toTitle()
    {
        waitFor("the game or the title", () -> state() == 100 || state() == 101);
        if( state() == 101 )
        {
            // Whatever an earlier test left open is closed first.
            for( int i = 0; i < 20 && (panelOpen() || menuOpen() || game().counter(0, 0, false) == 5); i++ )
                press(panelOpen() ? FIRE : RIGHT_SOFT);
            waitFor("play", Phone::playing);
            press(LEFT_SOFT);
            choose(3);
            answer(RIGHT_SOFT);
        }
        waitFor("the title menu", () -> state() == 100 && menuOpen());
    }

    /** Closes every message that comes up, one after the other. */
    static void closeMessages()
    {
        for( sleep(300); panelOpen(); sleep(300) ) next();
    }

    /** The number of items with the id that the player holds. */
    static int count(int id)
    {
        return count(player(), id);
    }

    /** The number of items with the id that this player holds. */
    static int count(ActionMenu p, int id)
    {
        int n = 0;
        for( int cur = 46; cur < 190; cur += 6 )
            if( p.state[cur + 1] > 0 && (p.state[cur] & 127) == id ) n += p.state[cur + 1];
        return n;
    }

    /** The inventory slot, as an offset into the player's state, that holds the item. */
    static int slot(int id)
    {
        for( int cur = 46; cur < 190; cur += 6 )
            if( player().state[cur + 1] > 0 && (player().state[cur] & 127) == id ) return cur;
        return -1;
    }

    static Unit monster()
    {
        for( Object u : game().actors )
            if( (((Unit)u).flags >> 4 & 0x3F) == 1 ) return (Unit)u;
        throw new AssertionError("no monster");
    }

    /** Walks down the first level until the monster sees the player and comes next to it. */
    static Unit approachMonster()
    {
        Unit m = monster();
        canvas.keyPressed(DOWN);
        waitFor("the monster in view", () -> m.visible);
        canvas.keyReleased(DOWN);
        waitFor("the monster next to the player", () -> m.values[1] - player().values[1] <= 19);
        return m;
    }

    static void deleteSave()
    {
        try
        {
            RecordStore.deleteRecordStore("ma");
        }
        catch( Exception e )
        {
        }
    }

    static int saves()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("ma", true);
            int n = store.getNumRecords();
            store.closeRecordStore();
            return n;
        }
        catch( Exception e )
        {
            throw new AssertionError(e);
        }
    }

    static void newGame()
    {
        toTitle();
        choose(1);
        waitFor("the first level", Phone::playing);
    }
}
