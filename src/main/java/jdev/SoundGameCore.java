/*
 * Runs one level of a tile-map game: it holds the packed map grid, the units placed on it,
 * per-level state bytes and a few packed counters, and drives them from handleKey, which the
 * canvas calls once per tick. A state byte in the counters moves each level through entry events
 * to normal play, while packed int scripts change levels, counters, timers and the player.
 * Painting draws the floor, then tiles and sprites interleaved in depth order, using a scroll
 * offset kept in view. The whole state can be written to and read back from one record in a record
 * store, in a fixed field order.
 */
package jdev;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class SoundGameCore
{
    protected GameCanvas            owner;
    /**
     * Sound on or off, toggled by the pound key and stored as the first field of a saved game.
     */
    private   boolean               enabled     = true;
    /**
     * Name of the record store that saveGame replaces and loadGame reads.
     */
    private   String                recordName  = "ma";
    /**
     * Units currently drawn, kept in ascending order of values[1] by addActor and rebuilt from
     * player and actors when dirty bit 1 is set.
     */
    protected Vector                sprites;
    protected short[]               imageIds;
    protected String                levelName;
    /**
     * Byte parameters of the loaded map: [1] to [4] are bit shifts for unpacking grid cells, [6]
     * to [9] are per-column and per-row screen steps, and [10] and [11] are the cell width and
     * height in pixels.
     */
    protected byte[]                layout;
    /**
     * Masks used with the shifts in layout: masks[0] with layout[1], masks[1] with layout[2],
     * masks[2] with layout[3] and masks[3] with layout[4].
     */
    protected int[]                 masks;
    /**
     * Two shorts per cell flag value f: tiles[2f-2] is what drawCell paints for the floor and
     * tiles[2f-1] is a 4-bit wall mask, where 15 blocks the whole cell and 0 blocks none of it.
     */
    protected short[]               tiles;
    /**
     * Row 0 maps tile ids to animations drawn by paintMap; row 1 maps tile ids to frame sets for
     * units, and its entry 0 is the player's.
     */
    protected byte[][]              tileIds;
    protected String[][]            scriptTexts;
    /**
     * Entry 0 is the level script run by triggerEvent; the count of scripts also sizes a level's
     * state bytes.
     */
    protected int[][]               scripts;
    protected Vector                spells;
    protected Vector                items;
    /**
     * One packed int per cell, indexed [row][col], holding flag, tile and item fields read with
     * layout shifts and masks.
     */
    protected int[][]               grid;
    /**
     * [0] and [1] receive cellToScreen and screenToCell output when no array is given, [2] to [5]
     * are the first column, first row, end column and end row in view, [6] and [7] the scroll
     * offset, [8] and [9] the map size in pixels, and [10] and [11] the column and row counts.
     */
    protected short[]               view;
    /**
     * Repaint flags: bits 0 and 1 redraw the map, bit 1 also rebuilds the sprite list, bit 2
     * redraws the status bar and bit 4 is passed on to drawStatus; 127 starts with all of them
     * set.
     */
    protected byte                  dirty       = 127;
    /**
     * Play area as left, top, right and bottom edges.
     */
    private   short[]               clip;
    /**
     * Set by reset so that the next handleKey ends the busy wipe even before play starts.
     */
    private   boolean               needsRefresh = false;
    /**
     * Set by script opcode 10; the next handleKey then shows the closing lines and releases the
     * level.
     */
    private   boolean               stopped     = false;
    /**
     * One state array per level number, null until that level is first entered; byte 0 of the
     * current level is the side used by the level script.
     */
    private   byte[][]              levelStates;
    /**
     * [0] goes up by one per handleKey and serves as the animation frame, [1] packs the byte
     * fields 0 to 3 of counter(), and [2] packs the two 16-bit timers read as fields 4 and 5.
     */
    protected int[]                 counters    = new int[3];
    protected ActionMenu            player;
    protected Vector                actors;
    private   Random                random      = new Random();
    /**
     * While true, paint draws nothing; set during level changes and loads, cleared by handleKey.
     */
    private   boolean               busy        = false;
    private   byte[][]              soundData;
    private   Sound[]               sounds;

    /**
     * The player is made after the vectors it may use, and the frame sets for spells and items are
     * loaded into their vectors last.
     */
    public SoundGameCore(GameCanvas owner, int stateCount)
    {
        // Each array is handed unchanged to the Sound constructor below.
        soundData = new byte[][]
        {
            { 2, 74, 58, 64, 4, 0, 21, 36, -60, 17, -94, -119, -47, 37, -88, -125, 84, 0 }, 
            { 2, 74, 58, 64, 4, 0, 39, 40, -59, 22, -94, 77, 80, -115, 20, 78, -119, 53, 66, -76, 65, -118, 36, -75, 8, -47, 5, 104, 0 }, 
            { 2, 74, 58, 64, 4, 0, 27, 34, -62, 52, 81, 26, 22, -95, 58, 36, -99, 13, 80, -99, 16, 106, -128, 0 }
        };
        sounds    = new Sound[soundData.length];

        for(int i = 0; i < sounds.length; i++)
            sounds[i] = new Sound(soundData[i], 1);

        this.owner  = owner;
        view        = new short[12];
        spells      = new Vector();
        items       = new Vector();
        tileIds     = new byte[2][];
        clip        = new short[4];
        clip[0]     = 0;
        clip[1]     = 0;
        clip[2]     = GameCanvas.screenWidth;
        // The bottom 28 pixels of the screen lie outside the play area.
        clip[3]     = (short)(GameCanvas.screenHeight - 28);
        // Level numbers used by scripts and saves must be below stateCount.
        levelStates  = new byte[stateCount][];
        actors      = new Vector();
        sprites     = new Vector();
        player      = new ActionMenu(this);
        random.setSeed( System.currentTimeMillis() );
        this.owner.loadFrameSet(1, spells);
        this.owner.loadFrameSet(0, items);
    }

    /**
     * Nothing plays while sound is off. A request made while any sound is still playing is dropped,
     * not queued.
     */
    void playSound(int index)
    {
        if( !enabled ) return;
        for(int s = 0; s < sounds.length; s++)
        {
            if( sounds[s].getState() == Sound.SOUND_PLAYING )
                return;
        }

        // Gain is set again before each play; index must name one of the three sounds.
        sounds[index].setGain(200);
        sounds[index].play(1);
    }

    // Each script entry packs trigger type, condition and opcode with its arguments into one int.
    boolean runScript(int[] script, int type, int side, int altSide, String[] texts, Unit unit)
    {
        // A side of 7 is what cellState returns when the level has no state, so such a call runs
        // nothing.
        if( script == null || side == 7) return false;
        boolean handled = false;
        for(int idx = 0; idx < script.length; idx++)
        {
            // Bits 28 to 31 pick the trigger type; the mask drops the sign bits that the shift
            // copies from negative entries.
            if( (script[idx] >> 28 & 0xF) != type ) continue;
            int cond = script[idx] >> 24 & 7;
            if(cond != 0)
            {
                // A nonzero condition in bits 24 to 26 must equal side, or altSide when bit 27 is
                // set; a condition of 0 always passes.
                if( !((script[idx] >> 27 & 1) != 0) ? cond != side : cond != altSide ) continue;
            }
            // Type 4 entries reset the player's action and input state, and only they, or a level
            // change, make the method return true.
            if( type == 4 )
            {
                player.setAction(player.state[13], 0);
                owner.handleInput(true);
                handled = true;
            }
            // Bits 20 to 23 select the opcode; unknown opcodes do nothing.
            switch( script[idx] >> 20 & 0xF )
            {
                case 0:
                {
                    // Bits 10 to 17 index texts; each line must have at least one character, since
                    // its first one is read.
                    int textIndex = script[idx] >> 10 & 0xFF;
                    String[] lines = owner.splitLines( texts[textIndex] );
                    for(int li = 0; li < lines.length; li++)
                    {
                        int[] ids = null;
                        char first = lines[li].charAt(0);
                        // A leading '@' shows the line beside the unit's last frame, '^' beside
                        // the player's, and the marker is removed from the text.
                        if( first == '@' && unit != null)
                        {
                            ids = unit.getLastFrame();
                            lines[li] = lines[li].substring(1);
                        }
                        else if( first == '^' )
                        {
                            ids = player.getLastFrame();
                            lines[li] = lines[li].substring(1);
                        }
                        owner.showMessage(lines[li], ids);
                    }
                    break;
                }

                case 1:
                {
                    // Level number in bits 12 to 19, start column in bits 7 to 11, start row in
                    // bits 2 to 6 and player action in bits 0 to 1.
                    int mx = script[idx] >> 12 & 0xFF;
                    int my = script[idx] >> 7 & 0x1F;
                    int mw = script[idx] >> 2 & 0x1F;
                    int mh = script[idx] & 3;
                    busy = true;
                    playSound(0);
                    owner.releaseFrameSet(owner.sceneFrames);
                    enterLevel(mx, my, mw, mh);
                    scrollTo(my, mw, true, true);
                    sprites.removeAllElements();
                    addActor(player);
                    dirty = 127;
                    // Returns at once, so entries after a level change, which belong to the old
                    // level's script, never run.
                    return true;
                }

                case 2:
                {
                    // The low 20 bits go to the unit, or else become timer 5 for the level script
                    // or timer 4 for the global one; handleKey counts these down and fires event 8
                    // when they reach zero.
                    int value = script[idx] & 0xFFFFF;
                    if( unit != null )
                    {
                        unit.values[2] = (short)value;
                    }
                    else if(script == scripts[0])
                    {
                        counter(5, value, true);
                    }
                    else
                    {
                        counter(4, value, true);
                    }
                    break;
                }

                case 3:
                {
                    // Level in bits 12 to 19, state position in bits 4 to 11, new value in bits 0
                    // to 3.
                    cellState(script[idx] >> 12 & 0xFF, script[idx] >> 4 & 0xFF, script[idx] & 0xF, true);
                    break;
                }

                case 4:
                    player.runMenu(0, script[idx] & 0xFF);
                    break;

                case 5:
                    if( unit != null )
                    {
                        // Bits 8 to 15 are stored with 25 added, so a raw 20 gives -5; bits 0 to 2
                        // give the unit's action.
                        unit.setStats(script[idx] >> 12 & 0xFF, (script[idx] >> 8 & 0xFF) - 25, player.state[5], false, true);
                        unit.setAction(script[idx] & 7, 0);
                    }
                    break;

                case 6:
                {
                    int slot = script[idx] >> 10 & 0x3FF;
                    // The low 10 bits carry the amount plus 500, so 503 gives 3 and 497 gives -3;
                    // the message shows only for gains, but trySlot applies the amount either way.
                    int amount = (script[idx] & 0x3FF) - 500;
                    if(amount > 0)
                    {
                        if(slot == 0)
                        {
                            String[] args = { String.valueOf(amount) };
                            owner.showMessage( owner.formatText( owner.getLine(27, 4), args), player.getLastFrame() );
                        }
                        else
                        {
                            String[] args = { "" };
                            owner.readPackedField(items, slot - 1, 0, args);
                            owner.showMessage( owner.formatText( owner.getLine(27, 3), args), player.getLastFrame() );
                        }
                    }
                    player.trySlot(slot, amount, true);
                    break;
                }

                case 7:
                {
                    int slot = script[idx] >> 14 & 0x3F;
                    // The low 14 bits carry the value plus 8000, so 8010 gives 10.
                    int value = (script[idx] & 0x3FFF) - 8000;
                    player.applyEffect(slot, value);
                    break;
                }
                case 8:
                {
                    int currentLevel = counter(2, 0, false);
                    // Level in bits 10 to 17, new value in bits 5 to 9, position in bits 0 to 4; a
                    // value of 0 leaves the byte alone.
                    int level = script[idx] >> 10 & 0xFF;
                    int pos = script[idx] & 0x1F;
                    int val = script[idx] >> 5 & 0x1F;
                    if( levelStates[level] != null )
                    {
                        if(val > 0) levelStates[level][pos] = (byte)val;
                        if(level == currentLevel)
                        {
                            for(int k = 0; k < actors.size(); k++)
                            {
                                Unit u = (Unit)actors.elementAt(k);
                                // On the current level, units tied to this position have state[11]
                                // set to -1 even when the byte is unchanged.
                                if(u.state[12] == pos) u.state[11] = -1;
                            }
                        }
                    }
                    break;
                }

                case 9:
                {
                    saveGame();
                    break;
                }

                case 10:
                    stopped = true;
                    break;

                case 11:
                {
                    // Prompt text in bits 14 to 19, cost slot in bits 8 to 13, amount in bits 0 to
                    // 7.
                    int itemIndex = script[idx] >> 14 & 0x3F;
                    int cost = script[idx] >> 8 & 0x3F;
                    int amt = script[idx] & 0xFF;
                    // Because && binds tighter than ||, the prompt shows only when there is
                    // nothing to pay or a trial trySlot says the cost can be met; otherwise the
                    // type 10 entries of this script run.
                    if(amt > 0 && !player.trySlot(cost, -amt, false) || !owner.confirm( texts[itemIndex] ))
                    {
                        runScript(script, 10, side, altSide, texts, unit);
                        break;
                    }
                    // The cost is taken only after the player confirms, and then the type 9
                    // entries run.
                    if(amt > 0) player.trySlot(cost, -amt, true);
                    runScript(script, 9, side, altSide, texts, unit);
                    break;
                }

                default:
                    break;
            }
        }

        return handled;
    }

    private boolean enterLevel(int level, int x, int y, int variant)
    {
        // On failure the current level, player and actors stay as they were and the level number
        // is shown.
        if( !owner.loadLevel(level, this, true) )
        {
            String[] args = { String.valueOf(level) };
            owner.showMessage( owner.formatText(owner.texts[9], args), null);
            return false;
        }
        counter(2, level, true);
        // Clears both 16-bit timers, so no timer from the old level fires here.
        counters[2] = 0;
        byte tile = tileIds[1][0];
        // A negative x, as used by loadGame, keeps the player's position and only swaps in the new
        // frames.
        if(x >= 0)
        {
            player.setFrames( x, y, owner.animations[tile], owner.animDurations[tile], 0, null);
            player.setAction(variant, 0);
        }
        else
        {
            player.frames   = owner.animations[tile];
            player.flags    = owner.animDurations[tile];
        }
        actors.removeAllElements();
        // On the first visit every state byte starts at 1 and the level state goes to 2, so
        // handleKey runs entry event 0 before event 1; a revisit sets state 1 and runs only event
        // 1.
        if(levelStates[level] == null)
        {
            levelStates[level] = new byte[scripts.length + 1];

            for(int k = 0; k < levelStates[level].length; k++)
                levelStates[level][k] = 1;

            counter(0, 2, true);
        }
        else
            counter(0, 1, true);

        for(int row = 0; row < grid.length; row++)
        {
            for(int col = 0; col < grid[row].length; col++)
            {
                int tileId = grid[row][col] >> layout[3] & masks[2];
                int itemId = grid[row][col] >> layout[4] & masks[3];
                // Every cell with a tile or an item gets its own unit, added in row-major order;
                // loadGame relies on this same order.
                if(tileId > 0 || itemId > 0)
                {
                    Unit unit = new Unit(this, 0, 0);
                    int dist = 0;
                    int[][] frames = null;
                    int ux = col;
                    int uy = row;
                    if(tileId > 0)
                    {
                        byte frameSet = tileIds[1][tileId - 1];
                        dist = owner.animDurations[frameSet];
                        frames = owner.animations[frameSet];
                    }
                    else
                    {
                        // Item-only units have no frames and, on an edge column or row, are pushed
                        // one cell off the map: column 0 becomes -1 and column 15 becomes 16.
                        if(ux <= 0)
                            ux--;
                        else if(ux >= 15)
                            ux++;
                        if(uy <= 0)
                            uy--;
                        else if(uy >= 15)
                            uy++;
                    }
                    unit.setFrames( ux, uy, frames, dist, itemId, levelStates[level]);
                    actors.addElement(unit);
                }
            }
        }
        return true;
    }

    Unit findTarget(int x, int y, int halfW, int halfH, Unit exclude, boolean needFrames)
    {
        short[] box = new short[]
        {
            (short)(x - halfW), (short)(y - halfH), (short)(x + halfW), (short)(y + halfH)
        };
        // Other units are checked first, then the map; the result is the unit hit, exclude when
        // the map blocks the box, or null when the box is free.
        int cellX = x >= 0 ? x /  layout[10] : -1;
        int cellY = y >= 0 ? y /  layout[11] : -1;
        int k;
        for(k = 0; k < sprites.size(); k++)
        {
            Unit u = (Unit)sprites.elementAt(k);
            if(u != exclude && u.collides(box, cellX, cellY))
            {
                if(!needFrames || u.frames != null) return u;
                // With needFrames, a frameless unit counts only if update(4, 0) accepts it.
                if(!u.update(4, 0)) continue;
                return u;
            }
        }
        // A box reaching past the map edge counts as blocked.
        if(box[0] < 0 || box[1] < 0) return exclude;
        if(box[2] > view[8] || box[3] > view[9]) return exclude;
        byte hw = (byte)(layout[10] >> 1);
        byte hh = (byte)(layout[11] >> 1);
        // px and py are the offset from the cell centre; they pick the 2 by 2 block of cells
        // nearest the point.
        int px = x - (cellX * layout[10] + hw);
        int py = y - (cellY * layout[11] + hh);
        int dx = -1;
        int dy = -1;
        int sx = (cellX - 1) * layout[10];
        int sy = (cellY - 1) * layout[11];
        // With 16-pixel cells, x = 20 gives px = -4 and columns 0 and 1 starting at sx = 0, while
        // x = 30 gives px = 6 and columns 1 and 2 starting at sx = 16.
        if(px > 0)
        {
            dx++;
            sx += layout[10];
        }
        if(py > 0)
        {
            dy++;
            sy += layout[11];
        }
        // Quarter-cell offsets, one per wall bit of a cell's flags.
        byte[][] corners = { new byte[] { 0, 0 }, new byte[] { hw, 0 }, new byte[] { hw, hh }, new byte[] { 0, hh } };
        for(int r = 0; r < 2;r++, sy += layout[11])
        {
            for(int c = 0; c < 2; c++)
            {
                int cx = cellX + dx + c;
                if( cx < 0 || cx >= view[10] ) continue;
                int cy = cellY + dy + r;
                if( cy < 0 || cy >= view[11] ) continue;
                int tileHere = grid[cy][cx] >> layout[2] & masks[1];
                short[] cellBox = { (short)(sx + c * layout[10]), (short)sy, 0, 0 };
                cellBox[2] = (short)(cellBox[0] + layout[10]);
                cellBox[3] = (short)(cellBox[1] + layout[11]);
                if( !GameCanvas.intersectRect(box, cellBox) ) continue;
                // A tile in a cell the box overlaps blocks it.
                if(tileHere > 0) return exclude;
                int flagIdx = (grid[cy][cx] >> layout[1] & masks[0]) * 2;
                // Flag value 0 blocks the cell.
                if(flagIdx < 2) return exclude;
                if(tiles[flagIdx - 1] == 15) return exclude;
                if(tiles[flagIdx - 1] == 0) continue;
                for(int b = 0; b < 4; b++)
                {
                    if( (tiles[flagIdx - 1] >> b & 1) == 0 ) continue;
                    // Each wall quarter is shrunk by 2 pixels on every side, so boxes only grazing
                    // its edge pass.
                    short[] wallBox = { (short)(sx + c * layout[10] + corners[b][0] + 2), (short)(sy + corners[b][1] + 2), 0, 0 };
                    wallBox[2] = (short)(wallBox[0] + hw - 4);
                    wallBox[3] = (short)(wallBox[1] + hh - 4);
                    if( GameCanvas.intersectRect(box, wallBox) )
                        return exclude;
                }
            }
        }
        return null;
    }

    private void paintMap(Graphics g, boolean skipClear)
    {
        int spriteIndex = 0;
        if(!skipClear)
        {
            g.setColor(0);
            g.fillRect(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
        if(grid == null) return;
        // Writes the screen position of the top row's last visible column into view[0] and
        // view[1], which start the drawing walk.
        cellToScreen(view[4] - 1, view[3], view);
        int px = view[0] + view[6];
        int py = view[1] + view[7];
        for(int row = view[3]; row < view[5]; row++)
        {
            int x = px;
            int y = py;
            // Columns are walked right to left, each step moving layout[6] left and layout[7]
            // down, so later cells paint over earlier ones.
            for(int col = view[4] - 1; col >= view[2]; col--)
            {
                if(skipClear)
                {
                    int tileHere = grid[row][col] >> layout[2] & masks[1];
                    if(tileHere > 0)
                    {
                        owner.drawFrameList( g,
                          owner.animations[tileIds[0][tileHere - 1]][0],
                          x, y, counters[0], -1, clip);
                    }
                    // spriteIndex carries on across cells, so each sprite in the y-sorted list is
                    // painted once, at the first cell not ahead of its position.
                    for(; spriteIndex < sprites.size(); spriteIndex++)
                    {
                        Unit u = (Unit)sprites.elementAt(spriteIndex);
                        if(u.frames == null) continue;
                        if(u.state[0] < col || u.state[1] > row) break;
                        u.paint(g, clip);
                    }

                }
                else
                {
                    int flagIdx = (grid[row][col] >> layout[1] & masks[0]) * 2;
                    // Flag values from 1 up to half the tiles length draw a floor cell; 0 and
                    // larger values draw nothing.
                    if(flagIdx > 0 && flagIdx <= tiles.length)
                        owner.drawCell( g, tiles[flagIdx - 2], x, y, clip, 0);
                }
                x -= layout[6];
                y += layout[7];
            }

            px += layout[9];
            py += layout[8];
        }
    }

    short[] cellToScreen(int col, int row, short[] out)
    {
        // With a null array the result lands in view[0] and view[1].
        if(out == null) out = view;
        // Returns the centre of a cell: with layout[6] and layout[10] both 16, column 3 gives 48 +
        // 8 = 56.
        out[0] = (short)(layout[6] * col);
        out[1] = (short)(layout[8] * row);
        out[0] += layout[10] >> 1;
        out[1] += layout[11] >> 1;

        return out;
    }

    short[] screenToCell(int sx, int sy, short[] out)
    {
        if(out == null) out = view;
        // Plain division, so 56 with 16-pixel steps gives 3, the cell containing that point.
        out[0] = (short)(sx / layout[6]);
        out[1] = (short)(sy / layout[8]);

        return out;
    }

    boolean scrollTo(int x, int y, boolean fromCell, boolean force)
    {
        if(fromCell)
        {
            cellToScreen(x, y, view);
            x = view[0];
            y = view[1];
        }
        short oldX = view[6];
        short oldY = view[7];
        // Centres x in the play area, then clamps so no gap shows past either map edge: with clip
        // 0 to 128 and a 320-pixel map, x = 20 gives 44 clamped to 0 and x = 300 gives -236
        // clamped to -192.
        view[6] = (short)((clip[2] + clip[0] >> 1) - x);
        if( view[6] > clip[0] ) view[6] = clip[0];
        if(clip[2] - view[6] > view[8])
            view[6] = (short)(clip[2] - view[8]);
        view[7] = (short)((clip[3] + clip[1] >> 1) - y);
        if( view[7] > clip[1] ) view[7] = clip[1];
        if(clip[3] - view[7] > view[9])
            view[7] = (short)(clip[3] - view[9]);
        // Without force, an unchanged offset leaves the visible range and flags alone.
        if(!force && oldX == view[6] && oldY == view[7]) return false;
        view[2] = (short)((clip[0] - view[6]) / layout[10]);
        // Start cells round down and end cells round up, so partly visible cells are drawn.
        view[4] = (short)((clip[2] - view[6] + layout[10] - 1) / layout[10]);
        view[3] = (short)((clip[1] - view[7]) / layout[11]);
        view[5] = (short)((clip[3] - view[7] + layout[11] - 1) / layout[11]);
        if(view[5] > grid.length) view[5] = (short)grid.length;
        if(view[4] > grid[ view[3] ].length) view[4] = (short)grid[ view[3] ].length;
        // Bit 0 asks paint to redraw the map.
        dirty |= 1;

        return true;
    }

    // Inserts the unit keeping the sprite list sorted by its y position.
    private boolean addActor(Unit unit)
    {
        // Units that report themselves not visible are left out and false is returned.
        if( !unit.updateVisibility()) return false;
        if(sprites.size() == 0)
            sprites.addElement(unit);
        else
        {
            short key    = unit.values[1];
            int lo  = 0;
            int hi  = sprites.size() - 1;
            int mid = (lo + hi) / 2;
            // Equal keys at the front go before the first element; the search below puts a key
            // after an equal one.
            if(key <= ((Unit)sprites.elementAt(lo)).values[1])
            {
                sprites.insertElementAt(unit, lo);
            }
            else
            {
                if(key < ((Unit)sprites.elementAt(hi)).values[1])
                {
                    // Keys [10, 20, 30] with key 25: mid 1 holds 20, so lo becomes 1, the loop
                    // ends and 25 is inserted at index 2; a key of 30 or more skips the search and
                    // goes last.
                    while(hi - lo > 1)
                    {
                       short midKey = ((Unit)sprites.elementAt(mid)).values[1];
                       if(key == midKey) { lo = mid; break; }
                       if(key > midKey)  { lo = mid; }
                       else              { hi = mid; }
                       mid = (lo + hi) / 2;
                    }
                    sprites.insertElementAt(unit, lo + 1);
                    return true;
                }
                sprites.insertElementAt(unit, hi + 1);
            }
        }
        return true;
    }

    protected boolean isRunning()
    {
        // Play is in progress only in state 4; every other state value counts as running.
        if(counter(0, 0, false) != 4) return true;
        return false;
    }

    boolean reset()
    {
        // With counters cleared, the global script below runs with mode 0 for both sides.
        for(int k = 0; k < levelStates.length; k++) levelStates[k] = null;
        stopped = false;
        for(int k = 0; k < counters.length; k++) counters[k] = 0;
        needsRefresh = true;
        player.resetGame();
        triggerEvent(0, false);

        return true;
    }

    /**
     * The level stays loaded only when a confirmed save fails; declining releases it without
     * saving.
     */
    boolean requestSave(boolean confirm)
    {
        // Without confirm nothing is saved; with confirm, declining the prompt also skips the save
        // and still releases the level.
        if(confirm && owner.confirm( owner.getLine(7, -1) ) && !saveGame() )
        {
            owner.showMessage( owner.getLine(4, 5), null);
            return false;
        }
        owner.releaseLevel(this);

        return true;
    }

    /**
     * Returns false when no level is loaded or the record cannot be written.
     */
    boolean saveGame()
    {
        if(grid == null) return false;
        boolean saved = false;
        DataOutputStream stream = null;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        stream = new DataOutputStream(bout);
        try
        {
            try
            {
                stream.writeBoolean(enabled);
                owner.writeArray(stream, counters, 1);
                for(int i = 0; i < levelStates.length; i++)
                {
                    if(levelStates[i] == null)
                        stream.writeByte(0);
                    else
                    {
                        stream.writeByte(levelStates[i].length);
                        stream.write(levelStates[i]);
                    }
                }
                player.save(stream);
                for(int i = 0; i < actors.size(); i++)
                    ((Unit)actors.elementAt(i)).save(stream);
                // Deleting the old store throws when none exists yet; the inner catch lets the new
                // record still be written.
                RecordStore.deleteRecordStore(recordName);
            }
            catch(Exception ex)
            {
            }
            stream.close();
            byte[] data = bout.toByteArray();
            // The recreated store holds exactly one record, the one loadGame reads.
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            try
            {
                store.addRecord(data, 0, data.length);
            }
            finally
            {
                store.closeRecordStore();
            }
            saved = true;
        }
        catch(Exception ex)
        {
        }

        return saved;
    }

    boolean loadGame(boolean confirm)
    {
        DataInputStream stream = null;
        // Declining the prompt returns true with nothing changed; from here on the current level
        // is released even if loading fails.
        if(confirm && !owner.confirm( owner.getLine(6, -1) )) return true;
        owner.releaseLevel(this);
        boolean loaded = false;
        try
        {
            // busy hides painting until handleKey finishes the wipe after loading.
            busy = true;
            RecordStore store = RecordStore.openRecordStore(recordName, true);
            // Only the first record that has data is read, thanks to the break below.
            for(int i = 1; i < store.getNextRecordID(); i++)
            {
                if(store.getRecordSize(i) <= 0) continue;
                byte[] record = store.getRecord(i);
                if(record == null) continue;
                ByteArrayInputStream bis = new ByteArrayInputStream(record, 0, record.length);
                stream = new DataInputStream(bis);
                try
                {
                    enabled = stream.readBoolean();
                    counters = (int[])owner.readArray(stream, 0, 1);
                    for(int j = 0; j < levelStates.length; j++)
                    {
                        byte readByte = stream.readByte();
                        if( readByte == 0 )
                        {
                            levelStates[j] = null;
                            continue;
                        }
                        levelStates[j] = new byte[readByte];
                        stream.read(levelStates[j]);
                    }
                    stopped = false;
                    player.load(stream);
                    // Rebuilds the level from its map, keeping the player's loaded position, so
                    // actors are recreated in the order they were saved and each reads back its
                    // own data.
                    if( enterLevel( counter(2, 0, false), -1, -1, 0))
                    {
                        for(int j = 0; j < actors.size(); j++)
                            ((Unit)actors.elementAt(j)).load(stream);
                        scrollTo(player.values[0], player.values[1], false, true);
                        // State 3 makes the next handleKey go straight to play, skipping the level
                        // entry events.
                        counter(0, 3, true);
                        loaded = true;
                    }
                }
                catch(Exception ex)
                {
                }
                stream.close();
                break;
            }
            store.closeRecordStore();

            return loaded;
        }
        catch(Exception ex)
        {
        }

        return loaded;
    }

    protected int randomInt(int max)
    {
        // The result runs from 0 to max inclusive; for max 5 the remainder is taken by 6, and a
        // max of 0 or less returns the raw absolute value.
        int abs = Math.abs( random.nextInt() );
        if( max > 0 ) abs %= max + 1;

        return abs;
    }

    void paint(Graphics g)
    {
        if(busy) return;
        // State 5 hands the whole screen to the player's own painting.
        switch( counter(0, 0, false) )
        {
            case 5:
                player.paintScreen(g); return;

            default:
                if((dirty & 3) != 0)
                {
                    // The first pass clears and draws the floor, the second the tiles and sprites;
                    // overlays go over both.
                    paintMap(g, false);
                    paintMap(g, true);
                    for(int i = 0; i < sprites.size(); i++)
                        ((Unit)sprites.elementAt(i)).paintOverlay(g, clip);
                }
                if((dirty & 4) != 0)
                {
                    dirty &= 0xfb;
                    Unit nearest = null;
                    if(sprites.size() > 0)
                    {
                        int best = 0;
                        for(int j = 0; j < sprites.size(); j++)
                        {
                            Unit u = (Unit)sprites.elementAt(j);
                            if(u.isFinished(true) || u == player) continue;
                            // The status bar gets the nearest unfinished unit other than the
                            // player, by the sum of x and y distances.
                            int dist = Math.abs(u.values[0] - player.values[0]) + Math.abs(u.values[1] - player.values[1]);
                            if(nearest == null || best > dist)
                            {
                                nearest = u;
                                best    = dist;
                            }
                        }

                    }
                    player.drawStatus(g, nearest, (dirty & 0x10) != 0);
                    dirty &= 0xef;
                }
                // Clears all flags but bit 2, which was already cleared above if set on entry, so
                // it stays set only when raised during this call.
                dirty &= 4;
                return;
        }
    }

    byte cellState(int level, int pos, int value, boolean write)
    {
        // A negative level means the current one; 7 is returned when the level has no state or pos
        // is out of range, the same value runScript takes as no side.
        if( level < 0 ) level = counter(2, 0, false);
        byte[] cells = levelStates[level];
        if( cells == null ) return 7;
        if( pos < 0 || pos >= cells.length) return 7;
        if( write )
        {
            cells[pos] = (byte)value;
            return 0;
        }
        else
        {
            return cells[pos];
        }
    }

    // Indices below 4 are byte fields of counters[1], higher ones are 16-bit fields of counters[2].
    int counter(int index, int value, boolean write)
    {
        int result = 0;
        if( write )
        {
            if( index < 4 )
            {
                int shift = index * 8;
                counters[1] &= ~(255 << shift);
                counters[1] |= value << shift;
            }
            else
            {
                int shift = index * 16;
                counters[2] &= ~(65535 << shift);
                counters[2] |= value << shift;
            }
        }
        else
        if( index < 4 )
        {
            result = counters[1] >> index * 8 & 0xFF;
        }
        else
        {
            result = counters[2] >> index * 16 & 0xFFFF;
        }

        return result;
    }

    private void notifyActors(int event, int key)
    {
        for(int k = 0; k < actors.size(); k++)
        {
            // The first actor whose update returns true takes the event, and no later actor sees
            // it.
            if( !((Unit)actors.elementAt(k)).update(event, key) ) continue;
            return;
        }

    }

    private void triggerEvent(int event, boolean flag)
    {
        // The level script compares against byte 0 of the current level's state and against the
        // mode field; the global script uses the mode for both sides.
        int mode = counter(1, 0, false);
        if( flag )
        {
            if( scripts == null ) return;
            runScript(scripts[0], event, cellState(-1, 0, 0, false), mode, scriptTexts[0], null );
        }
        else
        {
            runScript(owner.frameIndex, event, mode, mode, owner.texts, null );
        }
    }

    void actOn(int dir)
    {
        if( dir != 0 )
        {
            player.runMenu(0, 0);
            return;
        }
        // The search box is twice the player's size fields from flags bits 16 to 23 and 24 to 31;
        // a result equal to the player means the map blocked it.
        Unit target = findTarget(player.values[0], player.values[1], (player.flags >> 16 & 0xFF) << 1, (player.flags >> 24 & 0xFF) << 1, player, false);
        if(target == null || target == player)
            owner.showMessage( owner.getLine(9, 0), player.getLastFrame() );
        else
            target.update(7, 0);
    }

    boolean handleKey(int key)
    {
        // Each of the three closing lines is filled in with the player's checksum; the level is
        // then released without saving.
        if(stopped)
        {
            String[] args = { player.buildChecksum() };
            for(int k = 0; k < 3; k++)
                owner.showMessage( owner.formatText( owner.getLine(6, k), args), null);
            requestSave(false);
            return true;
        }
        counters[0]++;
        int state = counter(0, 0, false);
        // Ends the wipe that started with busy, once play begins or after a reset.
        if( busy && (state == 4 || needsRefresh) )
        {
            needsRefresh = false;
            owner.startWipe(-1);
            busy = false;
            owner.startWipe(1);
            owner.handleInput(true);
        }
        switch(state)
        {
            // Cases fall through: a new level runs event 0 then event 1 on the level script and
            // actors, state 1 runs only event 1, and all of them then enter play state 4.
            case 2:
                triggerEvent(0, true);
                notifyActors(0, 0);
            case 1:
                triggerEvent(1, true);
                notifyActors(1, 0);
                dirty |= 3;
            case 3:
                counter(0, 4, true);
                break;
            case 4:
                // Soft keys -7 and -5 open the same menu as key 9.
                switch( key )
                {
                    case -7:
                    case -5:
                    case GameCanvas.KEY_NUM9:
                        player.runMenu(3, 0);
                        break;

                    case GameCanvas.KEY_POUND:
                        enabled = !enabled;
                        break;

                    case GameCanvas.KEY_NUM4:
                        actOn(0);
                        break;

                    case GameCanvas.KEY_NUM6:
                        player.runMenu(0, 0);
                        break;

                    case GameCanvas.KEY_NUM7:
                        player.runMenu(1, 0);
                        break;

                    case GameCanvas.KEY_NUM8:
                        player.runMenu(2, 0);
                        break;
                }
                // A key taken by the player returns at once, skipping actors, timers and repaint;
                // otherwise the actors are offered it.
                if( !player.update(-1, key) )
                {
                    notifyActors(-1, key);
                    break;
                }
                return false;

            case 5:
                return false;
        }
        // Timer 4 fires event 8 on the global script and timer 5 on the level script when it
        // reaches zero.
        for(int t = 4; t <= 5; t++)
        {
            int timer = counter(t, 0, false);
            if(timer > 0)
            {
                timer--;
                counter(t, timer, true);
                if(timer <= 0 ) triggerEvent(8, t == 5);
            }
        }
        if(dirty != 0)
        {
            if((dirty & 2) != 0)
            {
                // Rebuilds the depth order from scratch, since units may have moved.
                sprites.removeAllElements();
                addActor(player);
                for(int k = 0; k < actors.size(); k++)
                    addActor( (Unit)actors.elementAt(k) );
            }
            owner.repaintNow();
        }

        return false;
    }

    int computeStat(int id, int level, int kind)
    {
        // Reads field kind + 1 of the spell entry, then scales it for kinds 3 and 4.
        int value = owner.readPackedField(spells, id, kind + 1, null);
        switch(kind)
        {
            case 3:
                // Value 10 gives 10 at level 1 and 60 / 12 = 5 at level 7, never less than 1.
                value = value * 6 / (level + 5);
                if(value < 1) value = 1;
                break;

            case 4:
                // Value 9 at level 1 gives 9 * 3 / 3 = 9, at level 4 gives 18.
                value = value * (level + 2) / 3;
                break;

            default:
                break;
        }

        return value;
    }
}
