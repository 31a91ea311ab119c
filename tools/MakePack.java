/*
 * Writes the game's resource pack, src/main/resources/res.png, in the format that GameCanvas
 * reads (constructor, readArray, loadSceneFrames, loadFrameSet, loadLevel, updateImageRefs).
 * Run from the project root: java tools/MakePack.java
 * Images are flat single-colour placeholders.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Builds the whole pack in memory and writes it once. The cell, at and ref helpers fill the shared
 * cells and frameSets lists while main describes the sprites. Those lists are then written into
 * the header tail, so every ref call must come before the tail is written. The tables, images,
 * scenes and levels become sections whose absolute offsets are computed before any byte is
 * written.
 */
public class MakePack {

    // Image indices, each a flat colour.
    static final int IMG_INTRO = 0, IMG_TITLE = 1, IMG_UI = 2, IMG_DIGITS = 3, IMG_FLOOR = 4,
            IMG_WALL = 5, IMG_WALL_BITS = 6, IMG_TREE = 7, IMG_PLAYER = 8, IMG_MONSTER = 9,
            IMG_PERSON = 10, IMG_ICONS = 11, IMG_STATUS = 12, IMG_HEALTH = 13, IMG_MAGIC = 14,
            IMG_SPELL = 15, IMG_PORTRAIT = 16;
    /**
     * Each row becomes one solid PNG in the images section, in this order, so a row's position
     * must equal its IMG_ constant; cells, scenes and levels refer to images only by that index.
     */
    static final int[][] IMAGES = { // width, height, colour
        {80, 50, 0xE08020}, {120, 40, 0xE0C040}, {16, 16, 0x6080C0}, {65, 7, 0xFFFFA0},
        {24, 24, 0x40A040}, {24, 24, 0x808080}, {24, 24, 0xA07040}, {20, 20, 0x105010},
        {20, 26, 0x3060FF}, {18, 18, 0xE02020}, {18, 18, 0xF0E040}, {12, 12, 0xFFFFFF},
        {176, 28, 0x503010}, {6, 20, 0xFF4040}, {6, 20, 0x4080FF}, {24, 24, 0x40E0E0},
        {20, 20, 0x80C0FF},
    };

    /**
     * The groups are written in array order, so a group's position is its identifier. Each group
     * splits on newlines into entries. The empty group still takes a slot, and removing it would
     * shift every later group down by one.
     */
    static final String[] TEXTS = {
        "Continue\nNew game\nHelp\nExit",
        "Act\nSave\nHelp\nQuit",
        "Attack\nDefense\nHealth\nMagic\nExp",
        "Find the way home.\nArrows: walk; a new direction only turns.\n5: attack.\n4: act, talk.\n"
            + "1, 2: cast the spell on each shortcut.\n6: stats.\n7: items.\n8: gear.\n"
            + "9: spells; there 1 and 2 set the shortcuts and 5 casts.\n"
            + "Left soft key: game menu.\nRight soft key: spells.\n#: sound on or off.\n"
            + "Defeat monsters for items and experience.\nCombine items of one kind.\n"
            + "Enhance gear with items.\nSave at the statue.",
        "Starting in %0\nLoading...\nNo saved game.\nNew game failed.\nGame saved.\nGame not saved.",
        "Yes\nNo\nOK\nMenu\nBack",
        "You found the way home!\nYour code: %0\nThanks for playing.",
        "Save before quitting?",
        "",
        "Nothing here.\nLevel %0 is missing.",
        "Stats\nItems\nGear\nSpells",
        "Points\nGold",
        "Strength\nArmor\nVitality\nSpirit\nLevel",
        "Spell\nLevel\nCost",
        "Raise\nRaise\nCast\nSell\nBuy\nChoose",
        "Item\nHave/Kind\nPrice",
        "Gear\nHave/Up\nPrice",
        "Buy\nItems\nGear",
        "You fainted and wake up where you came in.",
        "Sell %0 for %1 gold?",
        "Buy %0 for %1 gold?",
        "Use\nDrop\nCombine",
        "Equip\nDrop\nEnhance",
        "Drop %0?",
        "Level up!",
        "You use %0.\n+%0 experience\n+%0 stat points\n+%0 spell points\nLevel +%0\n"
            + "Your magic grows stronger.",
        "Only gear can be enhanced.\nIt can't be enhanced further.\nNothing to enhance with.\n"
            + "%1: %2 +%3 (used %0)",
        "Combine %0 kinds of %1 for a %2.\nThis can't be combined.\n"
            + "You made %0 from %1 kinds of %2.\nYou got %0.\nYou got %0 gold.",
        "Herb\nPotion\nElixir\nGem\nWeapon\nArmor\nRing\nCharm\nKey",
    };

    // Items: name, type, attack, defense, regen, mana bonuses, price.
    static final Object[][] ITEMS = {
        {"Herb", 0, 0, 0, 0, 0, 2}, {"Berry", 0, 0, 0, 0, 0, 2}, {"Mushroom", 0, 0, 0, 0, 0, 3},
        {"Root", 0, 0, 0, 0, 0, 3}, {"Leaf", 0, 0, 0, 0, 0, 2}, {"Seed", 0, 0, 0, 0, 0, 3},
        {"Flower", 0, 0, 0, 0, 0, 4}, {"Potion", 1, 0, 0, 0, 0, 8}, {"Tonic", 1, 0, 0, 0, 0, 8},
        {"Salve", 1, 0, 0, 0, 0, 10}, {"Draught", 1, 0, 0, 0, 0, 10},
        {"Elixir", 2, 0, 0, 0, 0, 30}, {"Nectar", 2, 0, 0, 0, 0, 30},
        {"Star gem", 3, 0, 0, 0, 0, 80}, {"Dagger", 4, 4, 0, 0, 0, 12},
        {"Sword", 4, 9, 0, 0, 0, 40}, {"Axe", 4, 12, 0, 0, 0, 60},
        {"Leather", 5, 0, 3, 0, 0, 15}, {"Mail", 5, 0, 7, 0, 0, 45},
        {"Ring", 6, 0, 0, 1, 0, 30}, {"Band", 6, 0, 0, 2, 0, 50},
        {"Charm", 7, 0, 0, 0, 1, 30}, {"Amulet", 7, 0, 0, 0, 2, 50},
        {"Shield", 5, 0, 5, 0, 0, 35}, {"Old key", 8, 0, 0, 0, 0, 0},
    };

    // Spells: name, effect, area, reach mode, cost, power.
    static final Object[][] SPELLS = {
        {"Bite", 0, 1, 1, 6, 8}, {"Heal", 1, 1, 5, 5, 20}, {"Poison", 2, 2, 2, 4, 12},
        {"Sleep", 3, 1, 4, 4, 20}, {"Drain", 4, 2, 5, 3, 6}, {"Fire", 0, 2, 1, 4, 10},
    };

    /**
     * Two ints per cell, the source rectangle and then the transform code with the size, so a
     * cell's id is its pair index, half the list size.
     */
    static List<Integer> cells = new ArrayList<>();
    /**
     * Each ref call appends one entry list, and the id it returns is that list's index here.
     */
    static List<int[]> frameSets = new ArrayList<>();

    /** Adds a cell and returns its id; code 1-3 rotate, 4-5 flip. */
    static int cell(int image, int x, int y, int code, int w, int h) {
        // For example, image 2 at 0,0 packs as 2<<24 | 2048<<12 | 2048 = 0x02800800. The 2048 bias
        // keeps x and y between -2048 and 2047 positive inside 12 bits.
        cells.add(image << 24 | (x + 2048) << 12 | (y + 2048));
        // Width and height each get 12 bits, so values of 4096 or more spill into the neighbouring
        // field.
        cells.add(code << 24 | w << 12 | h);
        // The first call returns 0, because the list then holds exactly two ints.
        return cells.size() / 2 - 1;
    }

    /** A frame entry: a cell drawn at the given offset. */
    static int at(int cell, int dx, int dy) {
        // The offsets are biased by 512 into 10-bit fields, giving -512 to 511; at(3, 0, -1) gives
        // 3<<20 | 512<<10 | 511. Cell ids up to 2047 leave bit 31 clear, which keeps these entries
        // apart from ref results.
        return cell << 20 | (dx + 512) << 10 | (dy + 512);
    }

    /** A frame made of several cells, as a reference to a new frame set. */
    static int ref(int... entries) {
        // The varargs array itself is stored, so the caller's entries become the frame set written
        // later.
        frameSets.add(entries);
        // Bit 31 marks the entry as a frame-set reference rather than a single cell; the first
        // call returns 0x80000000, a negative int in Java.
        return 0x80000000 | (frameSets.size() - 1);
    }

    /** A unit's flags word: frame period, type, step, half width, half height. */
    static int flags(int period, int type, int step, int halfW, int halfH) {
        // Period takes bits 0-3, type 4-9, step 10-15, half width 16-23 and half height 24-31. The
        // player's flags(2, 0, 3, 9, 9) gives 2 | 3<<10 | 9<<16 | 9<<24; a period of 16 or more
        // would spill into the type.
        return period | type << 4 | step << 10 | halfW << 16 | halfH << 24;
    }

    /** A script entry: event, condition (bit 3 compares against the level state), opcode. */
    static int ev(int event, int cond, int op, int args) {
        // Event takes the top 4 bits, condition bits 24-27, opcode bits 20-23 and arguments the
        // low 20 bits; larger arguments overwrite the opcode.
        return event << 28 | cond << 24 | op << 20 | args;
    }

    /**
     * Opcode 0, with the index of the text within the unit's own strings placed at bit 10.
     */
    static int talk(int event, int cond, int text) {
        return ev(event, cond, 0, text << 10);
    }

    /**
     * Always event 4 and opcode 1. The level goes from bit 12, x into bits 7-11, y into 2-6 and
     * facing into 0-1, so x and y must stay below 32 and facing below 4; warp(1, 3, 2, 1) packs to
     * 4096 + 384 + 8 + 1 = 4489.
     */
    static int warp(int level, int x, int y, int facing) {
        return ev(4, 0, 1, level << 12 | x << 7 | y << 2 | facing);
    }

    /**
     * A 16-bit count, then big-endian ints; writeShort keeps only the low 16 bits of a larger
     * length.
     */
    static void array(DataOutputStream out, int[] a) throws IOException {
        out.writeShort(a.length);
        for (int v : a) out.writeInt(v);
    }

    /**
     * writeUTF writes a 2-byte length and modified UTF-8, and it throws when one string encodes to
     * more than 65535 bytes.
     */
    static void strings(DataOutputStream out, String... a) throws IOException {
        out.writeShort(a.length);
        for (String s : a) out.writeUTF(s);
    }

    /**
     * Every pixel gets the spec colour, and TYPE_INT_RGB carries no alpha, so the image is opaque.
     */
    static byte[] png(int[] spec) throws IOException {
        BufferedImage img = new BufferedImage(spec[0], spec[1], BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < spec[1]; y++)
            for (int x = 0; x < spec[0]; x++) img.setRGB(x, y, spec[2]);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /** A loadFrameSet table: field names and descriptors, then rows of one string and ints. */
    static byte[] table(String[] names, int[] descriptors, int[][] rows, String[] rowNames)
            throws IOException {
        // Layout: field count, row count, field names, one descriptor per name, a fixed 1, the
        // ints per row, and then each row's name and ints. The per-row count comes from rows[0],
        // so every row must be that long and rows cannot be empty.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(names.length);
        out.writeShort(rows.length);
        for (String s : names) out.writeUTF(s);
        for (int d : descriptors) out.writeInt(d);
        out.writeShort(1);
        out.writeShort(rows[0].length);
        for (int r = 0; r < rows.length; r++) {
            out.writeUTF(rowNames[r]);
            for (int v : rows[r]) out.writeInt(v);
        }
        return bytes.toByteArray();
    }

    /** A packed field descriptor: kind 1 reads width bits at shift of row int index. */
    static int field(int index, int shift, int width) {
        // field(1, 8, 8) gives 0x08080101, an 8-bit value at bit 8 of row int 1, which is the
        // item's Defense byte.
        return width << 24 | shift << 16 | index << 8 | 1;
    }

    /**
     * A scene is its image index list followed by one frame of entries.
     */
    static byte[] scene(int[] images, int... frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(images.length);
        for (int i : images) out.writeShort(i);
        array(out, frames);
        return bytes.toByteArray();
    }

    /**
     * A level: map rows use '#' wall, '.' floor, '=' floor with wall bits, 'T' tree; any other
     * letter is a unit from the legend {letter, unit set + 1 or 0, script}.
     */
    static byte[] level(String label, String[] texts, int[] script, String[] map, int[][] legend,
            String[][] unitTexts, int[][] unitScripts) throws IOException {
        // Written in order: the label, the image list, the level texts and script, the grid
        // layout, the floor kinds, tiles, unit sets, per-unit text and script groups, and then the
        // map.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(label);
        // The same thirteen images for every level.
        int[] images = {IMG_FLOOR, IMG_WALL, IMG_WALL_BITS, IMG_TREE, IMG_PLAYER, IMG_MONSTER,
                IMG_PERSON, IMG_ICONS, IMG_STATUS, IMG_HEALTH, IMG_MAGIC, IMG_SPELL, IMG_PORTRAIT};
        out.writeShort(images.length);
        for (int i : images) out.writeShort(i);
        strings(out, texts);
        array(out, script);
        // Grid bits: 0-3 floor kind, 4-7 tile, 8-11 unit set, 12-19 script; cells of 24 px.
        out.write(new byte[] {0, 0, 4, 8, 12, 0, 24, 0, 24, 0, 24, 24});
        // The masks are 4, 4, 4 and 8 bits wide, matching the floor-kind, tile, unit-set and
        // script fields that the map loop packs at bits 0, 4, 8 and 12.
        for (int m : new int[] {0xF, 0xF, 0xF, 0xFF, 0}) out.writeInt(m);
        // Floor kinds 1-3: the cell drawn and its wall bits.
        out.writeShort(3);
        // Pairs of cell and wall bits for map values 1 '.', 2 '#' and 3 '='. The three cell
        // statics must already be set, which main does before any level call.
        for (int t : new int[] {floorCell, 0, wallCell, 15, wallBitsCell, 3}) out.writeShort(t);
        out.writeShort(1);
        // 3 is the index of the fourth set that main adds, the tree.
        out.writeByte(3); // tile 1: the tree animation
        out.writeShort(3);
        // Bytes 0, 1 and 2 are the indices of the first three sets in the order main adds them.
        out.write(new byte[] {0, 1, 2}); // unit sets 1-3: player, monster, person
        // One group per entry of unitScripts, so unitTexts must have at least as many entries.
        out.writeShort(unitScripts.length);
        for (int k = 0; k < unitScripts.length; k++) {
            strings(out, unitTexts[k]);
            array(out, unitScripts[k]);
        }
        // The map is declared 16 by 16, so map needs 16 rows of 16 characters to fill it.
        out.writeByte(16);
        out.writeByte(16);
        for (String row : map) {
            for (char c : row.toCharArray()) {
                // 'T' becomes 1 | 1<<4 = 17. 'E' in the valley, with legend {E, 3, 1}, becomes 1 |
                // 3<<8 | 1<<12 = 4865. Any unknown letter is floor.
                int v = c == '#' ? 2 : c == '=' ? 3 : 1;
                if (c == 'T') v |= 1 << 4;
                // Every legend row with this letter is ORed in, so a letter listed twice merges
                // both entries.
                for (int[] l : legend)
                    if (l[0] == c) v |= l[1] << 8 | l[2] << 12;
                out.writeInt(v);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Cell ids that level() needs, filled at the start of main.
     */
    static int floorCell, wallCell, wallBitsCell;

    public static void main(String[] args) throws IOException {
        // An optional first argument replaces the output path.
        String path = args.length > 0 ? args[0] : "src/main/resources/res.png";

        // Interface: panel corners and edges, soft-key icons, selection markers, digit strip.
        int corner = cell(IMG_UI, 0, 0, 0, 4, 4), edgeH = cell(IMG_UI, 0, 0, 0, 10, 2);
        int edgeV = cell(IMG_UI, 0, 0, 0, 2, 8), arrow = cell(IMG_UI, 0, 0, 0, 8, 8);
        int marker = cell(IMG_UI, 0, 0, 0, 3, 6), digit = cell(IMG_DIGITS, 0, 0, 0, 5, 7);
        int intro = cell(IMG_INTRO, 0, 0, 0, 80, 50), title = cell(IMG_TITLE, 0, 0, 0, 120, 40);
        floorCell = cell(IMG_FLOOR, 0, 0, 0, 24, 24);
        wallCell = cell(IMG_WALL, 0, 0, 0, 24, 24);
        wallBitsCell = cell(IMG_WALL_BITS, 0, 0, 0, 24, 24);
        int tree = cell(IMG_TREE, 0, 0, 0, 20, 20);
        int[] player = new int[6];
        // Codes 0-5 give one player cell per transform, so player[c] has code c.
        for (int code = 0; code < 6; code++) player[code] = cell(IMG_PLAYER, 0, 0, code, 18, 18);
        int monster = cell(IMG_MONSTER, 0, 0, 0, 18, 18);
        int monsterDown = cell(IMG_MONSTER, 0, 0, 3, 18, 18);
        int monsterFlat = cell(IMG_MONSTER, 0, 0, 5, 18, 18);
        int person = cell(IMG_PERSON, 0, 0, 0, 18, 18), personTurn = cell(IMG_PERSON, 0, 0, 4, 18, 18);
        int icon = cell(IMG_ICONS, 0, 0, 0, 8, 8), dot = cell(IMG_ICONS, 0, 0, 0, 4, 4);
        int blade = cell(IMG_ICONS, 0, 0, 0, 6, 6);
        int status = cell(IMG_STATUS, 0, 0, 0, 176, 28), divider = cell(IMG_UI, 0, 0, 0, 2, 22);
        int cap = cell(IMG_UI, 0, 0, 0, 4, 28);
        int health = cell(IMG_HEALTH, 0, 0, 0, 6, 20), magic = cell(IMG_MAGIC, 0, 0, 0, 6, 20);
        int sparkSmall = cell(IMG_SPELL, 0, 0, 0, 12, 12), spark = cell(IMG_SPELL, 0, 0, 0, 24, 24);
        int portrait = cell(IMG_PORTRAIT, 0, 0, 0, 20, 20);

        // These run in parallel lists: the index is the unit set number that levels use.
        List<int[][]> sets = new ArrayList<>();
        List<Integer> setFlags = new ArrayList<>();

        // Player: action * 4 + facing for idle, move, attack, stunned, death and cast, then the
        // spell overlays, the status bar and the portrait.
        int[] facingCode = {0, 1, 2, 4};
        int[][] bladeAt = {{0, 12}, {12, 0}, {0, -12}, {-12, 0}};
        // 6 actions times 4 facings fill indices 0-23 as action*4 + facing; attack facing 2 is 8 +
        // 2 = 10. Indices 24-30 hold spell overlays, 31 the bar and 32 the portrait.
        int[][] p = new int[33][];
        for (int f = 0; f < 4; f++) {
            int body = at(player[facingCode[f]], 0, 0);
            p[f] = new int[] {body, at(player[facingCode[f]], 0, -1)};
            p[4 + f] = new int[] {body, at(player[facingCode[f]], 0, -2)};
            // The second attack frame is a single ref, so body and blade form one entry.
            p[8 + f] = new int[] {body, ref(body, at(blade, bladeAt[f][0], bladeAt[f][1]))};
            p[12 + f] = new int[] {body, at(player[5], 0, 0)};
            p[16 + f] = new int[] {at(player[3], 0, 0), at(player[5], 0, 0), at(player[2], 0, 0)};
            p[20 + f] = new int[] {body, at(player[facingCode[f]], 0, -2)};
        }
        // Seven overlays, each starting with the icon wrapped in its own frame set.
        for (int s = 24; s <= 30; s++)
            p[s] = new int[] {ref(at(icon, 0, 0)), at(sparkSmall, 0, 0), at(spark, 0, 0)};
        // 18 entries. Entries 8-17 are dots at the origin.
        int[] bar = new int[18];
        bar[0] = ref(at(status, 88, -14));
        bar[1] = at(health, 6, -13);
        bar[2] = at(magic, 14, -13);
        bar[3] = at(divider, 0, -14);
        bar[4] = at(cap, -2, -14);
        bar[5] = at(dot, 44, -20);
        bar[6] = at(dot, 0, 6);
        bar[7] = ref(at(icon, 110, -14), at(icon, 124, -14));
        for (int i = 8; i < bar.length; i++) bar[i] = at(dot, 0, 0);
        p[31] = bar;
        p[32] = new int[] {at(portrait, 0, 0)};
        sets.add(p);
        // Half size 9 is half the player's 18-pixel cells.
        setFlags.add(flags(2, 0, 3, 9, 9));

        int m = at(monster, 0, 0);
        sets.add(new int[][] {
            {m, at(monster, 0, -1)}, {m, at(monster, 0, -2)}, {m, ref(m, at(blade, 0, 10))},
            {at(monsterFlat, 0, 0)}, {at(monsterDown, 0, 0), at(monsterFlat, 0, 0), at(monsterDown, 0, 2)},
            {m, at(monster, 0, -2)}, {at(sparkSmall, 0, 0), at(spark, 0, 0), at(sparkSmall, 0, 0)},
        });
        // Half size 5 x 5, so that its blow (Unit.attackOffsets[4]) reaches a player it stands against.
        setFlags.add(flags(3, 1, 2, 5, 5));
        // The person alternates between the plain cell and the cell with code 4.
        sets.add(new int[][] {{at(person, 0, 0), at(personTurn, 0, 0)}});
        setFlags.add(flags(8, 7, 0, 9, 9));
        sets.add(new int[][] {{at(tree, 0, 0)}});
        // The tree's flags are all zero.
        setFlags.add(0);

        // Header tail: texts, global script, cells, frame sets, animations.
        int[] panel = {ref(at(corner, 1, 1), at(corner, -1, 1), at(corner, -1, -1), at(corner, 1, -1),
                at(edgeH, 5, -3), at(edgeV, -3, 4)),
            ref(at(arrow, 5, -5), at(arrow, 5, -5), at(arrow, -5, -5), at(arrow, -5, -5)),
            ref(at(marker, -3, 0), at(marker, 3, 0)), at(digit, 2, 3)};
        // The tail is built apart from the file, because its size must be known before the offsets
        // can be computed.
        ByteArrayOutputStream tailBytes = new ByteArrayOutputStream();
        DataOutputStream tail = new DataOutputStream(tailBytes);
        tail.writeUTF("");
        strings(tail, TEXTS);
        // The same packing as warp(0, 2, 2, 0), but under event 0.
        array(tail, new int[] {ev(0, 0, 1, 0 << 12 | 2 << 7 | 2 << 2 | 0)});
        // Each cell is two ints, so the count is half the list size.
        tail.writeShort(cells.size() / 2);
        for (int c : cells) tail.writeInt(c);
        tail.writeShort(frameSets.size());
        // Every ref call in main happens above this line, so each frame set it made gets written
        // here.
        for (int[] fs : frameSets) array(tail, fs);
        // The set count is written as one byte, and each set's frame count is one byte as well.
        tail.writeByte(sets.size());
        for (int s = 0; s < sets.size(); s++) {
            tail.writeInt(setFlags.get(s));
            tail.writeByte(sets.get(s).length);
            for (int[] frames : sets.get(s)) array(tail, frames);
        }

        // Sections 1, 3, 4 and 5.
        List<byte[]> tables = new ArrayList<>();
        // Three ints per item: the type, the packed bonuses, and the price.
        int[][] itemRows = new int[ITEMS.length][];
        String[] itemNames = new String[ITEMS.length];
        for (int i = 0; i < ITEMS.length; i++) {
            Object[] it = ITEMS[i];
            itemNames[i] = (String) it[0];
            // The four bonuses are packed a byte each into one int.
            itemRows[i] = new int[] {(Integer) it[1], (Integer) it[2] | (Integer) it[3] << 8
                    | (Integer) it[4] << 16 | (Integer) it[5] << 24, (Integer) it[6]};
        }
        // The leading 0 stands for the name column. Type is byte 0 of int 0, the four bonuses are
        // the bytes of int 1 and Price is the low 16 bits of int 2, so each bonus must be 0-255.
        tables.add(table(new String[] {"Name", "Type", "Attack", "Defense", "Regen", "Mana", "Price"},
                new int[] {0, field(0, 0, 8), field(1, 0, 8), field(1, 8, 8), field(1, 16, 8),
                    field(1, 24, 8), field(2, 0, 16)}, itemRows, itemNames));
        // Five ints per spell, each read back as a 16-bit field of its own.
        int[][] spellRows = new int[SPELLS.length][];
        String[] spellNames = new String[SPELLS.length];
        for (int i = 0; i < SPELLS.length; i++) {
            spellNames[i] = (String) SPELLS[i][0];
            spellRows[i] = new int[5];
            for (int k = 0; k < 5; k++) spellRows[i][k] = (Integer) SPELLS[i][k + 1];
        }
        tables.add(table(new String[] {"Name", "Effect", "Area", "Reach", "Cost", "Power"},
                new int[] {0, field(0, 0, 16), field(1, 0, 16), field(2, 0, 16), field(3, 0, 16),
                    field(4, 0, 16)}, spellRows, spellNames));

        // Each record is a 2-byte length and then the PNG bytes, so a PNG larger than 65535 bytes
        // would be given a truncated length.
        List<byte[]> images = new ArrayList<>();
        for (int[] spec : IMAGES) {
            byte[] data = png(spec);
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(record);
            out.writeShort(data.length);
            out.write(data);
            images.add(record.toByteArray());
        }

        List<byte[]> scenes = new ArrayList<>();
        // The intro has two frames: the same cell drawn at two heights.
        scenes.add(scene(new int[] {IMG_INTRO}, at(intro, 0, -10), at(intro, 0, -12)));
        scenes.add(scene(new int[] {IMG_TITLE}, at(title, 0, -40)));
        scenes.add(scene(new int[] {IMG_UI, IMG_DIGITS}, panel));

        // A level's position in this list is the level number that warp targets. Legend script
        // values count from 1 over the unit groups, with 0 for none. The elder's 1 selects the
        // first group, and the monster's 0 gives it no script.
        List<byte[]> levels = new ArrayList<>();
        // Level 0: the elder gives gold, a potion and four spells once; the shopkeeper sells;
        // a monster roams; the warp in the corner leads to level 1.
        levels.add(level("Valley", new String[0], new int[0], new String[] {
            "################",
            "#.............W#",
            "....S..T.......#",
            "#E.....T.......#",
            "#..............#",
            "#..............#",
            "#..............#",
            "#....=====.....#",
            "#..............#",
            "#..............#",
            "#..............#",
            "#..............#",
            "#.M............#",
            "#..............#",
            "#..............#",
            "################",
        }, new int[][] {{'E', 3, 1}, {'S', 3, 2}, {'W', 0, 3}, {'M', 2, 0}},
            new String[][] {
                {"@Welcome to the valley, traveller.\n^Thank you. How do I get home?\n"
                    + "@Through the gate beyond the hills. Take these.",
                    "@Good luck on your way home."},
                {"@Welcome! Have a look."},
                {},
            }, new int[][] {
                {talk(7, 1, 0), ev(7, 1, 6, 0 << 10 | 520), ev(7, 1, 6, 8 << 10 | 501),
                    ev(7, 1, 7, 5 << 14 | 8001), ev(7, 1, 7, 6 << 14 | 8001),
                    ev(7, 1, 7, 7 << 14 | 8001), ev(7, 1, 7, 8 << 14 | 8001),
                    ev(7, 1, 3, 0 << 12 | 1 << 4 | 2), talk(7, 2, 1)},
                {talk(7, 0, 0), ev(7, 0, 4, 1)},
                {warp(1, 3, 2, 1)},
            }));
        // Level 1: a bell on a timer, the statue saves, the gate keeper asks a toll, and past
        // the gate lies the way home.
        levels.add(level("Hills", new String[] {"A bell rings in the distance."},
            new int[] {ev(0, 0, 2, 60), talk(8, 0, 0)}, new String[] {
            "################",
            "#..............#",
            "#W......#......#",
            "#...V..........#",
            "#..............#",
            "#..............#",
            "#######.########",
            "#######G########",
            "#######.########",
            "#......X.......#",
            "#..............#",
            "#..............#",
            "#..............#",
            "#..............#",
            "#..............#",
            "################",
        }, new int[][] {{'W', 0, 1}, {'V', 3, 2}, {'G', 3, 3}, {'X', 0, 4}},
            new String[][] {
                {},
                {"@Rest a while. Your journey is recorded."},
                {"Pay 5 gold to open the gate?", "@The gate swings open.", "@No gold, no passage."},
                {"^At last, the road home!"},
            }, new int[][] {
                {warp(0, 13, 1, 3)},
                {talk(7, 0, 0), ev(7, 0, 9, 0)},
                {ev(7, 0, 11, 0 << 14 | 0 << 8 | 5), ev(9, 0, 8, 1 << 10 | 2 << 5 | 3), talk(9, 0, 1),
                    talk(10, 0, 2), ev(1, 2, 8, 1 << 10 | 0 << 5 | 3)},
                {ev(4, 0, 0, 0), ev(4, 0, 10, 0)},
            }));

        // Offsets: the section count, then six offset tables, then the header tail and data.
        List<List<byte[]>> sections = List.of(List.of(), tables, List.of(), images, scenes, levels);
        // Offsets are absolute. Data starts after the 4-byte count, the tail and every offset
        // table, and each table takes 2 + 4n bytes: 10 for the two tables and 2 for an empty
        // section.
        int pos = 4 + tailBytes.size();
        for (List<byte[]> s : sections) pos += 2 + 4 * s.size();
        ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
        DataOutputStream file = new DataOutputStream(fileBytes);
        // The section count sits in the top byte, here 6<<24.
        file.writeInt(sections.size() << 24);
        // Offsets are handed out in the same order that the data loop below writes the bytes.
        for (List<byte[]> s : sections) {
            int[] offsets = new int[s.size()];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = pos;
                pos += s.get(i).length;
            }
            array(file, offsets);
        }
        // The tail comes right after the offset tables, which is where pos began.
        tailBytes.writeTo(file);
        for (List<byte[]> s : sections)
            for (byte[] b : s) file.write(b);
        // try-with-resources closes the file even when the write fails.
        try (FileOutputStream out = new FileOutputStream(path)) {
            fileBytes.writeTo(out);
        }
    }
}
