/*
 * Loads all game data from one packed resource file and runs the screen, keyboard and menu flow of
 * the game on its own thread. The constructor reads a table of section offsets, shared texts, cell
 * definitions, frame sets and animations, then starts the thread. The run method shows a timed
 * intro, builds the world object and then switches between a main menu state and a play state.
 * Later loaders reopen the same resource and skip to a section offset, and images are shared
 * through per-image reference counts that updateImageRefs raises, lowers and uses to load or drop
 * images. Menus and message panels run their own blocking loops on that thread and set fields such
 * as menuItems and wrappedLines, which paint reads to draw overlays and which are cleared when the
 * loops return.
 */
package jdev;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Every loader reopens this one resource and skips forward by an offset from sectionOffsets,
     * so all reads depend on those offsets matching this file.
     */
    private String resourcePath = "/res.png";
    /**
     * Indexed by image id. An entry is non-null only while loaded, and updateImageRefs sets it
     * back to null once its count in imageRefs is zero or below.
     */
    protected Image[] images;
    /**
     * Gates the load bar in paint. Nothing in this class changes it.
     */
    private boolean showProgress = true;
    /**
     * One reference count per entry of images. Levels and frame vectors add one for each image id
     * they list and remove it again when they are released.
     */
    private byte[] imageRefs;
    /**
     * One array of byte offsets per section. The code uses section 1 for frame sets, 3 for image
     * records, 4 for scene frames and 5 for levels, and the length of section 5 is also the level
     * count passed to the world.
     */
    private int[][] sectionOffsets;
    /**
     * Two ints per cell. The first packs the image index in bits 24-31 and the source x and y in
     * 12 bits each, biased by 2048. The second packs the transform in bits 24-31 and the width and
     * height in 12 bits each.
     */
    private int[] cells;
    /**
     * Shared cell lists. A frame entry with its top bit set stands for the whole list
     * frameSets[entry & 0x7FFFFFFF] instead of one cell.
     */
    protected int[][] frameSets;
    protected int[][][] animations;
    /**
     * Filled by the constructor with one duration per entry of animations.
     */
    protected int[] animDurations;
    /**
     * Newline-separated string groups read through getLine and splitLines: slot 0 is the main
     * menu, 1 the in-game menu, 3 the help text, 4 the messages and 5 the button labels. Slot 3 is
     * set to null once it has been wrapped into helpLines.
     */
    protected String[] texts;
    protected int[] frameIndex;
    public static final int KEY_CLEAR = -8;
    public static final int STATE_INTRO = 0;
    /**
     * Defaults until the constructor replaces both with the real canvas size. Being static, every
     * clip reset and centering calculation uses these two values.
     */
    static short screenWidth = 128;
    static short screenHeight = 128;
    private Thread loopThread;
    /**
     * Key code currently held, or 0 when no key is held.
     */
    private int heldKey = 0;
    /**
     * A value of -1 means the key was just pressed and has not been reported yet. Positive values
     * count the polls to skip before the next repeat.
     */
    private int repeatCounter = 0;
    /**
     * Set by keyReleased. The next handleInput poll clears the key state after still reporting a
     * pending press.
     */
    private int keyReleasedFlag = 0;
    /**
     * Shared tick counter. run uses it as the intro countdown, menus and panels reset and advance
     * it, and paint uses it to pick animation frames and blink phases.
     */
    private int frameCounter = 0;
    /**
     * Highlighted item in runMenu, and the scroll row in panels and on the help screen. runMenu
     * returns it, and a cancel sets it to -1.
     */
    private int selectedIndex;
    /**
     * Number of scroll steps a panel or the help list allows. drawListBox shows the down arrow
     * only while selectedIndex + 1 is below it.
     */
    private int scrollLimit;
    private int menuX;
    private int menuY;
    /**
     * Percentage shown by the load bar in paint while it is positive. A value of -1 hides the bar.
     */
    private byte loadProgress;
    private byte visibleItems;
    protected Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Row height used by all text layout: the font height plus two pixels of spacing.
     */
    protected byte lineHeight = (byte) (font.getHeight() + 2);
    /**
     * Screen state read by paint and run: 0 is the intro, 1 follows the intro, 2 is the help
     * screen, 100 is the main menu and 101 is play.
     */
    private byte state;
    /**
     * User interface pieces. Frame 0 holds the panel corners and edges, frame 1 the arrows and
     * soft key marks, frame 2 the menu markers and frame 3 the digit glyph cell.
     */
    protected Vector panelFrames = new Vector();
    /**
     * Full-screen background drawn centered in states 0, 1 and 100.
     */
    protected Vector sceneFrames = new Vector();
    protected Vector cacheFrames = new Vector();
    private SoundGameCore world;
    /**
     * Help text wrapped to the screen width minus 8. It is built once in run, after which texts[3]
     * is released.
     */
    private String[] helpLines;
    /**
     * Set only by handleState when quitting. It ends the main loop in run.
     */
    private boolean exitRequested = false;
    private boolean paused = false;
    /**
     * Saves the pause state at hideNotify, so that showNotify restores it instead of always
     * unpausing.
     */
    private boolean wasPaused = false;
    /**
     * When true, the cancel codes close the current menu and runMenu returns -1.
     */
    private boolean allowCancel = true;
    /**
     * Non-null only while runMenu is looping, which tells paint to draw the menu.
     */
    private String[] menuItems = null;
    /**
     * Non-null only while runPanel is looping, which tells paint to draw the message panel.
     */
    private String[] wrappedLines = null;
    private short panelWidth;
    private short panelHeight;
    private short panelY;
    /**
     * Bit 1 shows the first button and bit 2 the second, and bit 2 also lets cancel return 2. With
     * none of bits 1, 2 and 4 set, cancel returns 4. Bit 8 forces a full redraw after the panel
     * closes.
     */
    private byte panelFlags;
    private byte panelMode;
    private int[] panelIcon = null;
    /**
     * A value of -1 means no wipe. Otherwise paint draws black bars that sweep from the side
     * picked by this value.
     */
    private byte wipeDirection = -1;
    /**
     * Width in pixels of each bar paint draws during a wipe.
     */
    private byte wipeOffset;

    /*
     * Constructor del juego que realiza lo siguiente: 1.Usa un
     * DataInputStream para leer los recursos 2.Crea un array de imagenes en
     * memoria del tamaño indicado en el archivo de recursos 3.Crea un array de
     * bytes para las imagenes y asi saber cuales ya estan cargadas 4.Crea los
     * strings de los recursos 5.Carga la escena inicial e inicia el hilo.
     * Si hay un error al leer los datos falla en silencio.
     */
    public GameCanvas() {
        // The thread is started inside this try, so a read failure also leaves the game loop not
        // running.
        try {
            screenWidth = (short) getWidth();
            screenHeight = (short) getHeight();
            InputStream inputStream = getClass().getResourceAsStream(resourcePath);
            DataInputStream input = new DataInputStream(inputStream);
            // Only the top byte of the first int gives the section count; for example 0x06000000
            // gives six sections.
            sectionOffsets = new int[input.readInt() >> 24][];

            for (int i = 0; i < sectionOffsets.length; i++) {
                sectionOffsets[i] = (int[]) readArray(input, 0, 1);
            }

            // There is one image slot per entry in section 3, so section 3 must hold one record
            // offset per image.
            images = new Image[sectionOffsets[3].length];
            imageRefs = new byte[images.length];

            for (int i = 0; i < imageRefs.length; i++) {
                imageRefs[i] = 0;
            }

            // This string is read and discarded only to move the stream past it.
            input.readUTF();
            texts = (String[]) readArray(input, 0, 0);
            frameIndex = (int[]) readArray(input, 0, 1);
            // The count is read as a short and doubled because each cell takes two ints. The
            // pre-sized array only supplies that length to readArray and is then replaced.
            cells = new int[input.readShort() << 1];
            cells = (int[]) readArray(input, cells.length, 1);
            short frameSetCount = input.readShort();
            frameSets = new int[frameSetCount][];

            for (int i = 0; i < frameSetCount; i++) {
                frameSets[i] = (int[]) readArray(input, 0, 1);
            }

            // Both the animation count and the frame count per animation are stored as single
            // bytes.
            byte animCount = input.readByte();
            animDurations = new int[animCount];
            animations = new int[animCount][][];

            for (int i = 0; i < animCount; i++) {
                animDurations[i] = input.readInt();
                short frameCount = input.readByte();
                animations[i] = new int[frameCount][];

                for (int j = 0; j < frameCount; j++) {
                    animations[i][j] = (int[]) readArray(input, 0, 1);
                }
            }

            input.close();
            // Scene 0 and its images are loaded here, so the intro has something to draw before
            // run starts.
            loadSceneFrames(0, sceneFrames, true);

            loopThread = new Thread(this);
            loopThread.start();
        } catch (Exception e) {
        }
    }

    /*
     * Libera la memoria del nivel y actualiza los recursos que uso la
     * animacion
     * 
     * @param core estructura que contiene el nivel
     */
    void releaseLevel(SoundGameCore core) {
        // Both lists are emptied in place, so the core keeps the same Vector objects across
        // levels.
        core.sprites.removeAllElements();
        core.actors.removeAllElements();
        // References are dropped while imageIds still holds the ids. The images are freed by the
        // next call with bit 2.
        this.updateImageRefs(core.imageIds, 0);
        core.imageIds = null;
        core.levelName = null;
        core.layout = null;
        core.masks = null;
        core.tiles = null;
        core.scriptTexts = null;
        core.scripts = null;
        core.grid = null;
    }

    /**
     * Releases the current level first, so even an out-of-range index that returns false has
     * already emptied core. The level is read in a fixed order: name, image ids, base script texts
     * and ints, 12 layout bytes, 5 mask ints, tile shorts, two tileIds arrays, extra scripts and
     * then the grid. It returns true even when reading stops partway.
     */
    boolean loadLevel(int level, SoundGameCore core, boolean loadImages) {
        this.releaseLevel(core);
        // Shows the load bar at 5 percent before any reading starts.
        loadProgress = 5;
        repaintNow();
        if (sectionOffsets[5] != null && level >= 0 && level < sectionOffsets[5].length) {
            InputStream inputStream = getClass().getResourceAsStream(resourcePath);
            DataInputStream dataInputStream = new DataInputStream(inputStream);

            try {
                try {
                    dataInputStream.skip(sectionOffsets[5][level]);
                    core.levelName = dataInputStream.readUTF();
                    core.imageIds = (short[]) readArray(dataInputStream, 0, 2);
                    String[] strings = (String[]) readArray(dataInputStream, 0, 0);
                    int[] is = (int[]) readArray(dataInputStream, 0, 1);
                    core.layout = new byte[12];

                    dataInputStream.readFully(core.layout);
                    // The masks are always exactly five ints and have no length prefix in the
                    // stream.
                    core.masks = (int[]) readArray(dataInputStream, 5, 1);
                    // The tile count is read as a short and doubled, because each tile takes two
                    // shorts.
                    core.tiles = (short[]) readArray(dataInputStream, dataInputStream.readShort() * 2, 2);

                    for (int n = 0; n < 2; n++) {
                        short i2 = dataInputStream.readShort();

                        // tileIds is not cleared by releaseLevel. Both slots are overwritten
                        // here.
                        core.tileIds[n] = new byte[i2];
                        dataInputStream.readFully(core.tileIds[n]);
                    }

                    short i2 = dataInputStream.readShort();

                    // Slot 0 holds the texts and ints read just after the image ids, so a level
                    // with i2 extra scripts gets i2 + 1 slots.
                    core.scriptTexts = new String[i2 + 1][];
                    core.scripts = new int[i2 + 1][];
                    core.scriptTexts[0] = strings;
                    core.scripts[0] = is;

                    for (int n = 0; n < i2; n++) {
                        core.scriptTexts[n + 1] = (String[]) readArray(dataInputStream, 0, 0);
                        core.scripts[n + 1] = (int[]) readArray(dataInputStream, 0, 1);
                    }

                    // Grid width, then grid height. Each of the n2 rows is n ints with no length
                    // prefix.
                    byte n = dataInputStream.readByte();
                    byte n2 = dataInputStream.readByte();

                    core.grid = new int[n2][];

                    for (int n3 = 0; n3 < n2; n3++) {
                        core.grid[n3] = (int[]) readArray(dataInputStream, n, 1);
                    }

                    // The pixel size is the grid size times the cell size from layout; for example
                    // 20 columns with layout[6] = 16 gives view[8] = 320. view[10] and view[11]
                    // keep the raw column and row counts.
                    core.view[8] = (short) (n * core.layout[6]);
                    core.view[9] = (short) (n2 * core.layout[8]);
                    core.view[10] = (short) n;
                    core.view[11] = (short) n2;
                } catch (Exception e) {
                }

                dataInputStream.close();
                // This runs even when reading stopped early, counting whatever imageIds were read.
                // true for loadImages also loads the missing images.
                this.updateImageRefs(core.imageIds, loadImages ? 3 : 1);
            } catch (Exception e) {
            }

            // Hides the load bar. The caller cannot tell from the result whether the data was read
            // completely.
            this.loadProgress = -1;
            return true;
        } else {
            return false;
        }
    }

    /*
     * Lee de un stream un array; si n es 0 o menor, la cantidad de elementos
     * se lee del mismo stream. n3 indica el tipo de dato que se va a leer:
     * String = 0, int = 1, short = 2
     * 
     * @return el array leido, o null si no hay elementos o el tipo no existe
     */
    protected Object readArray(DataInputStream input, int n, int n3) throws Exception {
        // Reading the length only when n <= 0 lets callers pass fixed sizes from the format, such
        // as the five masks, with no prefix in the stream.
        if (n <= 0) {
            n = input.readShort();
        }

        // A stored length of zero or below returns null, so the zero that writeArray writes for
        // null reads back as null.
        if (n <= 0) {
            return null;
        } else {
            Object object = null;
            switch (n3) {
                case 0 -> {
                    object = new String[n];

                    for (int n2 = 0; n2 < n; n2++) {
                        ((String[]) object)[n2] = input.readUTF();
                    }

                    return object;
                }
                case 1 -> {
                    object = new int[n];

                    for (int n2 = 0; n2 < n; n2++) {
                        ((int[]) object)[n2] = input.readInt();
                    }

                    return object;
                }
                case 2 -> {
                    object = new short[n];

                    for (int n2 = 0; n2 < n; n2++) {
                        ((short[]) object)[n2] = input.readShort();
                    }

                    return object;
                }
                // Any other type code returns null after the length has already been read from the
                // stream.
                default -> {
                    return object;
                }
            }
        }
    }

    /*
     * Envia al dataoutputstream el array indicado segun type: int = 1,
     * short = 2. Si returnValue es null escribe un largo 0.
     */
    protected void writeArray(DataOutputStream dataStream, Object returnValue, int type) throws Exception {
        if (returnValue == null) {
            dataStream.writeShort(0);
        } else {
            // Type codes other than 1 and 2 write nothing at all, not even a length.
            switch (type) {
                case 1 -> {
                    int[] arrayList = (int[]) returnValue;
                    // The length goes out as a short, the same width readArray reads.
                    dataStream.writeShort(arrayList.length);
                    for (int n2 = 0; n2 < arrayList.length; n2++) {
                        dataStream.writeInt(arrayList[n2]);
                    }
                }
                case 2 -> {
                    short[] arrayList2 = (short[]) returnValue;
                    dataStream.writeShort(arrayList2.length);
                    for (int n3 = 0; n3 < arrayList2.length; n3++) {
                        dataStream.writeShort(arrayList2[n3]);
                    }
                }

                default -> {
                }
            }
        }
    }

    /*
     * Lee un campo empaquetado de la fila n: el byte bajo es el tipo (0 =
     * string), luego el indice en la fila de enteros, el desplazamiento y el
     * ancho en bits.
     */
    int readPackedField(Vector vector, int n, int n2, String[] stringArray) {
        // Row n sits at vector index 2n + 2 for its strings and 2n + 3 for its ints, because
        // loadFrameSet puts the two header arrays at 0 and 1. For example, row 1 uses elements 4
        // and 5.
        int n5 = n * 2 + 2;

        // Returns 0 when the row's int array is missing.
        if (n5 + 1 >= vector.size()) {
            return 0;
        } else {
            // Element 1 holds one descriptor per field, and n2 selects the field.
            int[] arrayList = (int[]) vector.elementAt(1);

            if (n2 >= arrayList.length) {
                return 0;
            } else {
                int n3 = arrayList[n2];
                // Byte 1 is the index into the row's ints, byte 2 the shift (the string index for
                // string fields) and byte 3 the bit width.
                int n4 = n3 >> 8 & 255;
                int n6 = n3 >> 16 & 255;
                int n7 = n3 >> 24 & 255;

                if ((n3 & 255) == 0) {
                    if (stringArray != null) {
                        stringArray[0] = ((String[]) vector.elementAt(n5))[n6];
                    }

                    return 0;
                } else {
                    // For example, descriptor 0x04030201 has type 1, int index 2, shift 3 and
                    // width 4. If row[2] is 0x58, then 0x58 >> 3 = 11, and masking with 15 leaves
                    // 11.
                    n3 = ((int[]) vector.elementAt(n5 + 1))[n4] >> n6;

                    // A width of 32 or more keeps every bit after the arithmetic shift, including
                    // the copied sign bits.
                    if (n7 < 32) {
                        n3 &= (1 << n7) - 1;
                    }

                    return n3;
                }
            }
        }
    }

    /*
     * Actualiza las referencias de Images: si el bit 1 de type esta activo
     * incrementa la referencia, si no la baja; si el bit 2 esta activo carga
     * las images que no esten en memoria soltando las que no se usan.
     */
    void updateImageRefs(short[] reference, int type) {
        int n4;

        if (reference != null) {
            for (n4 = 0; n4 < reference.length; n4++) {
                short n3 = reference[n4];
                // Ids outside the images range are skipped, so they neither change a count nor
                // cause a load.
                if (n3 >= 0 && n3 < images.length) {
                    if ((type & 1) != 0) {
                        imageRefs[n3]++;
                    } else {
                        imageRefs[n3]--;
                    }
                }
            }
        }

        // The first pass drops every image whose count is zero or below and counts the referenced
        // images that are not yet loaded.
        if ((type & 2) != 0) {
            int n2 = 0;
            for (n4 = 0; n4 < imageRefs.length; n4++) {
                if (imageRefs[n4] <= 0) {
                    images[n4] = null;
                } else if (images[n4] == null) {
                    n2++;
                }
            }

            if (n2 > 0) {
                // The bar appears only in states above 1, so image loads during the intro states 0
                // and 1 draw no bar.
                if (state > 1) {
                    loadProgress = 10;
                    repaintNow();
                }

                n4 = 0;
                try {
                    InputStream inputStream = getClass().getResourceAsStream(resourcePath);
                    DataInputStream dataInputStream = new DataInputStream(inputStream);

                    // Image records sit back to back in id order from sectionOffsets[3][0], and
                    // each starts with a short byte length. Every record is either read, or
                    // skipped by the gap to the next offset, so the stream stays at the start of
                    // the next record.
                    dataInputStream.skipBytes(sectionOffsets[3][0]);

                    for (int n5 = 0; n5 < imageRefs.length; n5++) {
                        if (imageRefs[n5] > 0 && images[n5] == null) {
                            short n6 = dataInputStream.readShort();
                            byte[] byArray = new byte[n6];

                            dataInputStream.readFully(byArray);
                            images[n5] = Image.createImage(byArray, 0, n6);
                            ++n4;

                            if (state > 1) {
                                // Progress runs from 10 to 100; for example, 3 of 4 images gives
                                // 10 + 270 / 4 = 77.
                                loadProgress = (byte) (10 + 90 * n4 / n2);
                                repaintNow();
                            }
                        } else if (n5 + 1 < imageRefs.length) {
                            // The last record is not skipped, because no record follows it.
                            dataInputStream.skipBytes(sectionOffsets[3][n5 + 1] - sectionOffsets[3][n5]);
                        }
                    }

                    // Also hides a bar that loadLevel showed, even when nothing here drew one.
                    if (loadProgress >= 0) {
                        loadProgress = -1;
                        repaintNow();
                    }

                    dataInputStream.close();
                } catch (Exception e) {
                }
            }
        }

    }

    /*
     * Libera la memoria de un action es decir un array de una animacion
     * 
     * @param action
     */
    void releaseFrameSet(Vector vector) {
        // Counts drop here, but the images stay in memory until some later call with bit 2 frees
        // them.
        if (vector.size() > 0) {
            this.updateImageRefs((short[]) vector.elementAt(0), 0);
        }

        vector.removeAllElements();
    }

    /*
     * Carga en memoria un action en el vector dado, liberando antes lo que
     * tenia. El vector queda con el array de imagenes en la posicion 0 y el
     * array con la informacion de la animacion en la posicion 1.
     * 
     * @param preload si es true tambien carga las imagenes que falten
     * 
     * @return siempre true
     */
    boolean loadSceneFrames(int i, Vector vector, boolean preload) {
        // Counts are lowered before the new ids are raised and checked with bit 2. An image shared
        // by the old and new content goes from 1 to 0 to 1 and is never dropped or reloaded.
        this.releaseFrameSet(vector);

        InputStream inputStream = getClass().getResourceAsStream(resourcePath);
        DataInputStream input = new DataInputStream(inputStream);
        short[] reference = null;

        try {
            try {
                input.skip(sectionOffsets[4][i]);

                reference = (short[]) readArray(input, 0, 2);

                int[] is = (int[]) readArray(input, 0, 1);

                vector.addElement(reference);
                vector.addElement(is);
            } catch (Exception e) {
            }

            input.close();
            // This runs even when reading failed. With reference still null, only the bit-2 pass
            // runs.
            updateImageRefs(reference, preload ? 3 : 1);
        } catch (Exception e) {
        }

        return true;
    }

    /*
     * Carga en memoria un frameset en el vector dado, vaciandolo antes. El
     * vector queda con un array de strings en la posicion 0 y un array de
     * enteros en la posicion 1, seguidos de las filas del frameset.
     * 
     * @return siempre true
     */
    boolean loadFrameSet(int i, Vector vector) {
        vector.removeAllElements();

        InputStream inputStream = getClass().getResourceAsStream(resourcePath);
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            try {
                dataInputStream.skip(sectionOffsets[1][i]);

                // Header: n2 is the field count and n3 is the row count. The descriptor strings
                // and ints both have n2 entries.
                short n2 = dataInputStream.readShort();
                short n3 = dataInputStream.readShort();
                String[] strings = (String[]) readArray(dataInputStream, n2, 0);
                int[] is = (int[]) readArray(dataInputStream, n2, 1);

                vector.addElement(strings);
                vector.addElement(is);

                // Every row then has i2 strings followed by i3 ints. Frame sets touch no image
                // counts.
                short i2 = dataInputStream.readShort();
                short i3 = dataInputStream.readShort();

                for (int n4 = 0; n4 < n3; n4++) {
                    strings = new String[i2];

                    for (int n5 = 0; n5 < i2; n5++) {
                        strings[n5] = dataInputStream.readUTF();
                    }

                    vector.addElement(strings);
                    is = new int[i3];

                    for (int n6 = 0; n6 < i3; n6++) {
                        is[n6] = dataInputStream.readInt();
                    }

                    vector.addElement(is);
                }
            } catch (Exception e) {
            }

            dataInputStream.close();
        } catch (Exception e) {
        }

        return true;
    }

    /*
     * Dibuja el frame indicado del frameset en xCoordinate, yCoordinate. Si
     * index es negativo dibuja todas las celdas del frame, si no solo esa.
     * visible se usa para el recorte.
     */
    void drawFrameList(Graphics graphics, int[] frameset, int xCoordinate, int yCoordinate, int frame, int index, short[] visible) {
        // Wrapping the frame index lets callers pass an ever-growing counter such as frameCounter.
        frame %= frameset.length;

        int[] cellList = new int[]{
                frameset[frame]
        };

        // A top bit set marks a frame set index, which draws a whole list of cells.
        if (cellList[0] >> 31 != 0) {
            cellList = frameSets[cellList[0] & Integer.MAX_VALUE];
        }

        for (int n = 0; n < cellList.length; n++) {
            if (index < 0 || n == index) {
                // Each entry packs the cell id in bits 20-30 and the x and y offsets in 10 bits
                // each, biased by 512. For example, a field of 520 places the cell 8 pixels right
                // or down.
                drawCell(graphics, cellList[n] >> 20 & 2047, xCoordinate + ((cellList[n] >> 10 & 1023) - 512), yCoordinate + ((cellList[n] & 1023) - 512), visible, 0);
            }
        }

    }

    /*
     * Dibuja un frame del action en la posicion dada, usando el array de
     * frames de la posicion 1 del vector
     */
    void drawVectorFrames(Graphics graphics, Vector vector, int xCoordinate, int yCoordinate, int frame, int index) {
        // An empty vector, or one left partly filled by a failed load, draws nothing.
        if (vector.size() < 2) {
            return;
        } else {
            drawFrameList(graphics, (int[]) vector.elementAt(1), xCoordinate, yCoordinate, frame, index, null);
        }
    }

    /*
     * Se dibuja la celda dada centrada en la coordenada, con la rotacion o
     * espejo que indica la celda. Si se dio un array de cuatro shorts
     * (izquierda, arriba, derecha, abajo) se usa para recortar la imagen.
     * offset se suma a la posicion horizontal dentro de la imagen.
     */
    void drawCell(Graphics graphics, int n, int xCoordinate, int yCoordinate, short[] visible, int offset) {
        // Cell n starts at index 2n in cells.
        int n2 = n << 1;
        Image image = images[cells[n2] >> 24 & 255];
        // n3 and n4 are the cell's source position inside the image. offset lets one cell act as a
        // window that slides along a strip, as drawDigits does.
        int n3 = (cells[n2] >> 12 & 4095) - 2048 + offset;
        int n4 = (cells[n2] & 4095) - 2048;
        int mirror = cells[n2 + 1] >> 24 & 255;
        int width = cells[n2 + 1] >> 12 & 4095;
        int height = cells[n2 + 1] & 4095;

        // Nothing is drawn while the cell's image is not loaded.
        if (image == null) {
            return;
        }
        int left = xCoordinate - (width >> 1);
        int top = yCoordinate - (height >> 1);
        int right = left;
        int bottom = top;
        // n12 and n13 are the right and bottom edges. They and right and bottom are then narrowed
        // to the visible rectangle.
        int n12 = width + right;
        int n13 = height + bottom;

        if (visible != null) {
            if (right < visible[0]) {
                right = visible[0];
            }

            if (bottom < visible[1]) {
                bottom = visible[1];
            }

            if (n12 > visible[2]) {
                n12 = visible[2];
            }

            if (n13 > visible[3]) {
                n13 = visible[3];
            }
        }

        // The clip limits drawing to the cell rectangle, so drawing the whole image shifted by the
        // source position shows only the cell. A clip that is fully outside the visible rectangle
        // gets a zero or negative size and draws nothing.
        graphics.setClip(right, bottom, n12 - right, n13 - bottom);
        DirectGraphics directGraph = null;

        // DirectGraphics is fetched only for transformed cells. Transform values above 5 match no
        // case and draw nothing.
        if (mirror != 0) {
            directGraph = DirectUtils.getDirectGraphics(graphics);
        }

        switch (mirror) {
            case 0 -> {
                graphics.drawImage(image, left - n3, top - n4, Graphics.TOP | Graphics.LEFT);
            }
            case 1 -> {
                // The rotations and flips use the DirectGraphics manipulation values (90, 180 and
                // 270 degrees, 8192 for a horizontal flip and 16384 for a vertical flip). The
                // source offsets are mirrored or swapped to match, so the same cell region lands
                // inside the clip.
                directGraph.drawImage(image, left - n4, top - (image.getWidth() - n3 - width), Graphics.TOP | Graphics.LEFT, 90);
            }
            case 2 -> {
                directGraph.drawImage(image, left - (image.getWidth() - n3 - width), top - (image.getHeight() - n4 - height), Graphics.TOP | Graphics.LEFT, 180);
            }
            case 3 -> {
                directGraph.drawImage(image, left - (image.getHeight() - n4 - height), top - n3, Graphics.TOP | Graphics.LEFT, 270);
            }
            case 4 -> {
                directGraph.drawImage(image, left - (image.getWidth() - n3 - width), top - n4, Graphics.TOP | Graphics.LEFT, 8192);
            }
            case 5 -> {
                directGraph.drawImage(image, left - n3, top - (image.getHeight() - n4 - height), Graphics.TOP | Graphics.LEFT, 16384);
            }
        }
        // Restores the full-screen clip that the rest of paint expects.
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Writes the bounds of frame n3 (wrapped by the frame count) of the vector, placed at x n and
     * y n2, into sArray. A vector with fewer than two elements leaves sArray unchanged.
     */
    void drawFrameEntry(int n, int n2, Vector vector, int n3, short[] sArray) {
        if (vector.size() < 2) {
            return;
        } else {
            int[] arrayList = (int[]) vector.elementAt(1);
            computeFrameBounds(n, n2, arrayList[n3 % arrayList.length], sArray);
        }
    }

    /**
     * Writes left, top, right and bottom for a cell centered at (n, n2); for example, width 16 and
     * height 10 at (50, 40) gives 42, 35, 58, 45.
     */
    void computeCellBounds(int n, int n2, int n3, short sArray[]) {
        int n6 = n3 << 1;
        int n4 = cells[n6 + 1] >> 12 & 4095;
        int n5 = cells[n6 + 1] & 4095;
        sArray[0] = (short) (n - (n4 >> 1));
        sArray[1] = (short) (n2 - (n5 >> 1));
        sArray[2] = (short) (sArray[0] + n4);
        sArray[3] = (short) (sArray[1] + n5);
    }

    /**
     * Builds the union of all cell rectangles in a frame. The first cell sets sArray, and later
     * cells only widen it, so an empty list leaves sArray as passed in.
     */
    void computeFrameBounds(int n, int n2, int n3, short[] sArray) {
        short[] sArray2 = new short[]{
                0, 0, 0, 0
        };
        int[] arrayList = new int[]{
                n3
        };
        if (n3 >> 31 != 0) {
            arrayList = frameSets[n3 & Integer.MAX_VALUE];
        }
        if (arrayList.length <= 0) {
            return;
        } else {
            for (int n7 = 0; n7 < arrayList.length; n7++) {
                int n8 = arrayList[n7] >> 20 & 2047;
                int n10 = (arrayList[n7] >> 10 & 1023) - 512;
                int n12 = (arrayList[n7] & 1023) - 512;
                if (n7 == 0) {
                    computeCellBounds(n + n10, n2 + n12, n8, sArray);
                } else {
                    computeCellBounds(n + n10, n2 + n12, n8, sArray2);

                    if (sArray[0] > sArray2[0]) {
                        sArray[0] = sArray2[0];
                    }

                    if (sArray[1] > sArray2[1]) {
                        sArray[1] = sArray2[1];
                    }

                    if (sArray[2] < sArray2[2]) {
                        sArray[2] = sArray2[2];
                    }

                    if (sArray[3] < sArray2[3]) {
                        sArray[3] = sArray2[3];
                    }
                }
            }

        }
    }

    /**
     * Intersects in place into sArray2, for example (0,0,10,10) with (5,5,20,20) gives (5,5,10,10)
     * and true. When the horizontal overlap is empty it returns false at once, leaving the top and
     * bottom of sArray2 unchanged.
     */
    static boolean intersectRect(short[] sArray, short[] sArray2) {
        sArray2[0] = (short) Math.max(sArray[0], sArray2[0]);
        sArray2[2] = (short) Math.min(sArray[2], sArray2[2]);

        if (sArray2[2] <= sArray2[0]) {
            return false;
        } else {
            sArray2[1] = (short) Math.max(sArray[1], sArray2[1]);
            sArray2[3] = (short) Math.min(sArray[3], sArray2[3]);
            return sArray2[3] > sArray2[1];
        }
    }

    /**
     * Replaces each "%" plus a digit d with array[d]. A digit past the array or a null entry adds
     * nothing, and "%" plus any other character adds just that character; for example "Level %0"
     * with {"3"} gives "Level 3".
     */
    String formatText(String text, String[] array) {
        String result = "";

        for (int n = 0; n < text.length(); n++) {
            char c = text.charAt(n);
            if (c != '%') {
                result += c;
            } else {
                ++n;
                c = text.charAt(n);

                if (c >= '0' && c <= '9') {
                    c -= '0';
                    if (c < array.length && array[c] != null) {
                        result += array[c];
                    }
                } else {
                    result += c;
                }
            }
        }
        return result;
    }

    /**
     * serviceRepaints blocks until paint has run, so the blocking loops know their field changes
     * are on screen before they sleep.
     */
    void repaintNow() {
        repaint();
        serviceRepaints();
    }

    void sleepMs(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (Exception ignored) {
        }

    }

    /**
     * Returns line lineIndex, counting from 0, of texts[index]; for example "A\nB\nC" with
     * lineIndex 1 gives "B". It returns "" for an index out of range or for too few lines.
     */
    String getLine(int index, int lineIndex) {
        if (index >= 0 && index < texts.length) {
            String text = texts[index];
            while (text.length() > 0) {
                int newline = text.indexOf('\n');
                String line;

                if (newline < 0) {
                    line = text;
                    text = "";
                } else {
                    line = text.substring(0, newline);
                    text = text.substring(newline + 1);
                }
                if (lineIndex <= 0) {
                    return line;
                }
                --lineIndex;
            }
        }

        return "";
    }

    /**
     * Returns the widest line in pixels and, when array is given, fills it with each line's width.
     */
    int measureLines(String[] arrayList, int[] array) {
        if (arrayList == null) {
            return 0;
        }
        int width = font.stringWidth(arrayList[0]);

        if (array != null) {
            array[0] = width;
        }

        for (int i = 1; i < arrayList.length; i++) {
            int width1 = font.stringWidth(arrayList[i]);

            if (array != null) {
                array[i] = width1;
            }

            if (width < width1) {
                width = width1;
            }
        }

        return width;
    }

    String[] splitLines(String string) {
        Vector vector = new Vector();

        int n;
        // Splitting stops at a newline in position 0, so "A\n\nB" gives "A" and "\nB".
        while ((n = string.indexOf('\n')) > 0) {
            vector.addElement(string.substring(0, n));
            string = string.substring(n + 1);
        }

        vector.addElement(string);

        String[] stringArray = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            stringArray[i] = (String) vector.elementAt(i);
        }

        vector.removeAllElements();
        return stringArray;
    }

    /**
     * Wraps by characters, not words, so a line breaks mid-word as soon as it would exceed n
     * pixels. A newline forces a break, and an empty final line is dropped.
     */
    String[] wrapText(String string, int n) {
        Vector vector = new Vector();
        int length = string.length();
        String line = "";
        for (int i = 0; i < length; i++) {
            char c = string.charAt(i);

            if (c == '\n') {
                vector.addElement(line);
                line = "";
            } else {
                String line2 = line + c;

                if (font.stringWidth(line2) > n) {
                    vector.addElement(line);
                    line = String.valueOf(c);
                } else {
                    line = line2;
                }
            }
        }

        if (line.length() > 0) {
            vector.addElement(line);
        }

        String[] arrayList = new String[vector.size()];
        for (int j = 0; j < vector.size(); j++) {
            arrayList[j] = (String) vector.elementAt(j);
        }

        vector.removeAllElements();
        return arrayList;
    }

    static void drawShadowText(String string, int x, int y, Graphics graphics, int col1, int col2) {
        graphics.setColor(col2);
        // The shadow is drawn one pixel down and right in col2 before the text is drawn in col1 on
        // top.
        graphics.drawString(string, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(col1);
        graphics.drawString(string, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a panel, an optional icon frame at its left edge that shifts the text right by the
     * icon width, and the rows starting at index with separator lines between them. Rows starting
     * with '#' lose that mark and get one extra pixel above and below in a different color.
     */
    void drawListBox(Graphics graphics, int xCoordinate, int y, int width, int height, String[] arrayList, int index, int[] array) {
        drawPanel(graphics, xCoordinate, y, width, height, 15466420);
        int textX = 0;
        if (array != null) {
            short[] shortArray = new short[]{
                    0, 0, 0, 0
            };
            computeFrameBounds(0, 0, array[0], shortArray);
            // Subtracting the frame's own left and top places the icon's top-left corner at the
            // panel corner.
            drawFrameList(graphics, array, xCoordinate - shortArray[0], y - shortArray[1], frameCounter, -1, null);
            textX += shortArray[2] - shortArray[0];
        }
        graphics.setClip(xCoordinate, y, width, height);

        int textY = y + 1, rowCount = height / lineHeight;
        // One row is kept free for the buttons when the panel has a button row.
        if (wrappedLines != null && (panelFlags & 7) != 0) {
            --rowCount;
        }
        for (int n4 = 0; n4 < rowCount; ++n4) {
            int n5 = n4 + index;
            if (n5 >= arrayList.length) {
                break;
            }
            if (n4 > 0) {
                graphics.setColor(13755801);
                graphics.drawLine(xCoordinate + textX, textY - 1, xCoordinate + width - 1, textY - 1);
            }
            if (arrayList[n5].length() > 0 && arrayList[n5].charAt(0) == '#') {
                ++textY;
                drawShadowText(arrayList[n5].substring(1), xCoordinate + textX + 1, textY, graphics, 127, 13619151);
                ++textY;
            } else {
                drawShadowText(arrayList[n5], textX + xCoordinate + 1, textY, graphics, 24320, 13619151);
            }
            textY += lineHeight;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Scroll arrows use panelFrames frame 1: cell 0 when rows are hidden above, and cell 3
        // when more remain below.
        if (selectedIndex > 0) {
            drawVectorFrames(graphics, panelFrames, screenWidth / 2 + 1, screenHeight - 1, 1, 0);
        }
        if (selectedIndex + 1 < scrollLimit) {
            drawVectorFrames(graphics, panelFrames, screenWidth / 2 - 1, screenHeight - 1, 1, 3);
        }
    }

    /**
     * Draws the string with glyphs cut from frame 3 of panelFrames: each glyph is a 5-pixel window
     * at source offset 5 times its code, with digits 0-9, '-' as 10, '/' as 11 and '+' as 12.
     * Every character advances 6 pixels, unknown ones as a gap, and bl right-aligns, so "12"
     * ending at x 100 starts at 88.
     */
    protected void drawDigits(Graphics graphics, int n, int n2, String string, boolean bl, short[] sArray) {
        if (bl) {
            n -= string.length() * 6;
        }
        int[] array = (int[]) panelFrames.elementAt(1);
        if (array.length < 4)
            return;
        int n6 = array[3] >> 20 & 2047;
        int n7 = (array[3] >> 10 & 1023) - 512;
        int n8 = (array[3] & 1023) - 512;
        for (int i = 0; i < string.length(); ++i) {
            char ch = string.charAt(i);
            int n11 = ch - 48;
            switch (ch) {
                case '-':
                    n11 = 10;
                    break;
                case '/':
                    n11 = 11;
                    break;
                case '+':
                    n11 = 12;
                    break;
            }
            if (n11 >= 0 && n11 <= 12) {
                int n12 = n11 * 5;
                drawCell(graphics, n6, n7 + n, n8 + n2, sArray, n12);
                n += 6;
            } else {
                n += 6;
            }
        }
    }

    /**
     * Fills the box, then puts frame 0 cells 0-3 of panelFrames at the four corners. Edge cell 4
     * repeats every 10 pixels along the top and bottom, and cell 5 every 8 pixels down the sides,
     * with the bottom and right copies offset by 4.
     */
    protected void drawPanel(Graphics graphics, int xCoordinate, int yCoordinate, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(xCoordinate, yCoordinate, width, height);
        drawVectorFrames(graphics, panelFrames, xCoordinate, yCoordinate, 0, 0);
        drawVectorFrames(graphics, panelFrames, xCoordinate + width, yCoordinate, 0, 1);
        drawVectorFrames(graphics, panelFrames, xCoordinate + width, yCoordinate + height, 0, 2);
        drawVectorFrames(graphics, panelFrames, xCoordinate, yCoordinate + height, 0, 3);
        for (int n = 10; n < width - 10; n += 10) {
            drawVectorFrames(graphics, panelFrames, n + xCoordinate, yCoordinate, 0, 4);
            drawVectorFrames(graphics, panelFrames, n + xCoordinate, yCoordinate + height + 4, 0, 4);
        }
        for (int n = 8; n < height - 8; n += 8) {
            drawVectorFrames(graphics, panelFrames, xCoordinate, yCoordinate + n, 0, 5);
            drawVectorFrames(graphics, panelFrames, width + xCoordinate + 4, yCoordinate + n, 0, 5);
        }

    }

    /**
     * Codes -2 and -4 move forward and -1 and -3 move back. Bit 2 of limits enables the first of
     * each pair, bit 1 the second, and bit 4 wraps at the ends; for example, with limits 7, index
     * 2 of 3 and code -2 gives 0.
     */
    static int wrapIndex(int index, int boundary, int k, int limits) {
        if (k == -2 && (limits & 2) != 0 || k == -4 && (limits & 1) != 0) {
            if (index + 1 < boundary) {
                ++index;
            } else if ((limits & 4) != 0) {
                index = 0;
            }
        }
        if (k == -1 && (limits & 2) != 0 || k == -3 && (limits & 1) != 0) {
            if (index > 0) {
                --index;
            } else if ((limits & 4) != 0) {
                index = boundary - 1;
            }
        }
        return index;
    }

    /**
     * Runs a blocking menu at about 50 ms per step and returns the chosen index, or -1 on cancel
     * when flag allows it. number caps the visible rows, and negative menuX or menuY center the
     * box in drawMenu.
     */
    int runMenu(String[] arrayList, int number, int number2, int number3, boolean flag) {
        boolean bl = true;
        if (number > arrayList.length) {
            number = arrayList.length;
        }
        allowCancel = flag;
        menuItems = arrayList;
        selectedIndex = 0;
        frameCounter = 0;
        visibleItems = (byte) number;
        menuX = number2;
        menuY = number3;
        world.dirty = 127;
        // Clearing the key state stops the key that opened the menu from acting inside it.
        handleInput(true);
        while (bl) {
            ++frameCounter;
            int n = handleInput(false);
            if (n != 0) {
                selectedIndex = wrapIndex(selectedIndex, menuItems.length, n, 7);
                switch (n) {
                    // Codes -8 and -7 cancel only when cancel is allowed. Codes -6 and -5 confirm
                    // the highlighted item.
                    case KEY_CLEAR, -7 -> {
                        if (!allowCancel)
                            break;
                        bl = false;
                        selectedIndex = -1;
                    }
                    case -6, -5 -> bl = false;
                }
                // Resetting after every key makes each press act once instead of repeating while
                // held.
                handleInput(true);
            }
            if (bl) {
                repaintNow();
                sleepMs(50);
            }
        }
        handleInput(true);
        menuItems = null;
        world.dirty = 127;
        if (state != 100) {
            repaintNow();
        }
        return selectedIndex;
    }

    void showMessage(String string, int[] array) {
        // Flags 8 give a panel with no buttons and no timeout that redraws the screen on close.
        runPanel(string, 8, 0, array);
    }

    boolean confirm(String string) {
        // Flags 11 show both buttons, so cancel returns 2 and only the confirm codes return 1.
        return runPanel(string, 11, 0, null) == 1;
    }

    /**
     * Sizes a panel of wrapped text and loops until it closes. It returns 1 on confirm or timeout,
     * 2 on cancel when bit 2 is set, and 4 on cancel when none of bits 1, 2 and 4 are set. n2 is a
     * timeout in loop steps of about 50 ms, and 0 disables it.
     */
    int runPanel(String string, int n, int n2, int[] array) {
        panelWidth = (short) (screenWidth - 8);
        panelIcon = array;
        int n3 = panelWidth;
        // The panel is at least two rows tall, or as tall as the icon if that is taller. The icon
        // also narrows the width available to the text.
        int n4 = 2 * lineHeight;

        if (panelIcon != null) {
            short[] arrsl = new short[]{
                    0, 0, 0, 0
            };

            computeFrameBounds(0, 0, array[0], arrsl);
            n3 -= arrsl[2] - arrsl[0];
            n4 = Math.max(n4, arrsl[3] - arrsl[1]);
        }
        panelFlags = (byte) n;
        wrappedLines = wrapText(string, n3);
        panelHeight = (short) Math.max(wrappedLines.length * lineHeight, n4);

        if ((panelFlags & 7) != 0) {
            panelHeight = (short) (panelHeight + lineHeight + 8);
        }
        // Height is capped at the screen height minus 24, and the overflow becomes scroll rows.
        // For example, with a 128-pixel screen and a line height of 14, ten lines (140) give
        // scrollLimit (140 - 128 + 24) / 14 = 2 and a height of 104.
        if (panelHeight > screenHeight - 24) {
            scrollLimit = (panelHeight - screenHeight + 24) / lineHeight;
            panelHeight = (short) (screenHeight - 24);

            if ((panelFlags & 7) != 0) {
                scrollLimit += 2;
            }
        } else {
            scrollLimit = 0;
        }
        int n5 = 0;

        selectedIndex = 0;
        panelMode = 0;

        // Anchors the panel 4 pixels above the bottom of the screen.
        panelY = (short) (screenHeight - panelHeight - 4);

        int n7 = 0;
        handleInput(true);
        while (n5 == 0) {
            int n8 = handleInput(false);

            if (n8 != 0) {
                if (scrollLimit > 0) {
                    // Limits 2 scroll only with codes -1 and -2 and never wrap.
                    selectedIndex = wrapIndex(selectedIndex, scrollLimit, n8, 2);
                }
                switch (n8) {
                    case KEY_CLEAR, -7 -> {
                        if ((panelFlags & 2) == 2) {
                            n5 = 2;
                            break;
                        }
                        if ((panelFlags & 7) == 0) {
                            n5 = 4;
                        }
                    }
                    case -6, -5 -> {
                        n5 = 1;
                    }
                }
            }
            // The panel repaints on every step, not just on keys, so the icon and the blinking
            // arrow keep moving.
            repaintNow();
            sleepMs(50);
            ++n7;
            ++frameCounter;
            // The timeout closes only panels with bit 4 set or with no flags at all.
            if (n2 > 0 && n7 > n2) {
                if ((panelFlags & 4) == 4 || panelFlags == 0) {
                    n5 = 1;
                }
            }
        }
        handleInput(true);
        panelIcon = null;
        wrappedLines = null;

        if ((n & 8) != 0) {
            world.dirty = 127;
            repaintNow();
        }
        return n5;
    }

    protected void drawMenu(Graphics graphics, String[] arrayList, int x, int y, int number, int n3) 
    {
        // Draws the visible rows of a menu centered in a box as wide as the widest item plus 16.
        // number <= 0 shows every item, and a negative x or y centers the box.
        int firstIndex;
        int boxHeight;
        int[] array = new int[arrayList.length];
        int boxWidth = measureLines(arrayList, array) + 16;

        if (number <= 0) 
        {
            number = arrayList.length;
        }

        boxHeight = lineHeight * number;
        if (x < 0) 
        {
            x = screenWidth - boxWidth >> 1;
        }
        if (y < 0) 
        {
            y = screenHeight - boxHeight >> 1;
        }

        drawPanel(graphics, x, y, boxWidth, boxHeight, 15466420);
        // Scrolls only when needed, so the selected item becomes the last visible row; for
        // example, 5 items with 3 visible and item 4 selected start at item 2.
        firstIndex = selectedIndex - number + 1;

        if (firstIndex < 0) 
        {
            firstIndex = 0;
        }

        int n5 = y + 1;
        int n6 = x + boxWidth / 2;

        for (int k = 0; k < number; ++k) 
        {
            int n8 = (k + firstIndex) % arrayList.length;

            drawShadowText(arrayList[n8], n6 - array[n8] / 2, n5, graphics, n8 == selectedIndex ? 12845056 : 1064767, 13619151);
            if (k > 0) 
            {
                graphics.setColor(13755801);
                graphics.drawLine(x, n5 - 1, x + boxWidth - 1, n5 - 1);
            }
            if (n8 == selectedIndex) 
            {
                // The markers beside the selected item step 1 to 3 pixels outward as n3 counts,
                // which makes them pulse.
                int n10 = n3 % 3 + 1 + array[n8] / 2;
                drawVectorFrames(graphics, panelFrames, n6 - n10, n5 + lineHeight / 2, 2, 0);
                drawVectorFrames(graphics, panelFrames, n6 + n10, n5 + lineHeight / 2, 2, 1);
            }
            n5 += lineHeight;
        }
    }

    /**
     * bl right-aligns the button at x n, and n2 is its bottom edge. Flags 3 draw a raised box with
     * a dark outline.
     */
    void drawButton(int n, int n2, Graphics graphics, String string, boolean bl, int n3) {
        int n4 = font.stringWidth(string) + 8;
        int n5 = lineHeight + 4;

        if (bl) {
            n -= n4;
        }

        n2 -= n5;
        drawBox(n, n2, n4, n5, graphics, 3, n3);
        drawShadowText(string, n + 4, n2 + 3, graphics, 4144959, 16777215);
    }

    /**
     * Adds tint to each color channel and clamps it to 0-255; for example 0x808080 with -120 gives
     * 8, 8, 8.
     */
    void setTintColor(Graphics graphics, int pixel, int tint) {
        int r = (pixel & 0xff0000) >> 16;
        int g = (pixel & 0x00ff00) >> 8;
        int b = (pixel & 0x0000ff);
        r += tint;
        g += tint;
        b += tint;
        r = Math.min(0xff, Math.max(0, r));
        g = Math.min(0xff, Math.max(0, g));
        b = Math.min(0xff, Math.max(0, b));
        graphics.setColor(r, g, b);
    }

    /**
     * Bit 1 draws a raised box in the given color, light on the top and left and dark on the
     * bottom and right, and bit 2 adds an outline 120 levels darker. Without bit 1 the box is
     * sunken, with a fixed fill color and the shading reversed.
     */
    void drawBox(int x, int y, int width, int height, Graphics graphics, int flags, int color) {
        if ((flags & 1) != 0) {
            if ((flags & 2) != 0) {
                setTintColor(graphics, color, -60 * 2);
                graphics.drawRect(x - 1, y - 1, width + 1, height + 1);
            }
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
            setTintColor(graphics, color, 40);
            graphics.fillRect(x, y + 1, 1, height - 2);
            graphics.fillRect(x + 1, y, width - 2, 1);
            setTintColor(graphics, color, -60);
            graphics.fillRect(x + 1, y + height - 1, width - 2, 1);
            graphics.fillRect(x + width - 1, y + 1, 1, height - 2);
        } else {
            graphics.setColor(12079);
            graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
            setTintColor(graphics, color, -60);
            graphics.fillRect(x, y + 1, 1, height - 2);
            graphics.fillRect(x + 1, y, width - 2, 1);
            setTintColor(graphics, color, 40);
            graphics.fillRect(x + 1, y + height - 1, width - 2, 1);
            graphics.fillRect(x + width - 1, y + 1, 1, height - 2);
        }
    }

    protected void keyReleased(int n) {
        if (heldKey != 0) {
            // Clearing waits for the next poll, so a press released before that poll is still
            // reported once.
            keyReleasedFlag = -1;
        }
    }

    /*
     * Devuelve la tecla pulsada con repeticion; con reset en true limpia el
     * estado del teclado
     */
    protected int handleInput(boolean reset) {
        if (reset) {
            keyReleasedFlag = 0;
            heldKey = 0;
            repeatCounter = 0;
            return 0;
        }
        int result = 0;
        // Tracing a held key: the first poll reports it and sets the counter to 3, the next three
        // polls only count down, and after that it is reported on every poll because the counter
        // stays at 0.
        if (repeatCounter > 0) {
            --repeatCounter;
        } else if (heldKey != 0) {
            result = heldKey;
            if (repeatCounter < 0) {
                repeatCounter = 3;
            }
        }
        if (keyReleasedFlag != 0) {
            handleInput(true);
        }
        return result;
    }

    protected void keyPressed(int n) {
        // During the intro any key cuts the countdown to 1, so run ends the intro on its next
        // tick.
        if (state == STATE_INTRO && frameCounter > 1) {
            frameCounter = 1;
        } else if (heldKey != n) {
            // A fresh press gets the -1 start delay. Switching keys while one is held sets 0, so
            // the new key repeats at once with no delay. Pressing the held key again changes
            // nothing.
            if (heldKey == 0) {
                repeatCounter = -1;
            } else {
                repeatCounter = 0;
            }
            heldKey = n;
            keyReleasedFlag = 0;
        }
    }

    protected void hideNotify() {
        wasPaused = paused;
        paused = true;
    }

    protected void showNotify() {
        paused = wasPaused;
    }

    /**
     * A positive delta shrinks the bars from 9 pixels by 2 * delta per step while the offset is at
     * least 0, for example 9, 7, 5, 3 and 1. A negative delta grows them from 1 while the offset
     * is at most 10. Each step repaints and waits 10 ms.
     */
    void startWipe(int delta) {
        wipeDirection = (byte) world.randomInt(4);
        if (delta > 0) {
            wipeOffset = 9;
            while (wipeOffset >= 0) {
                world.dirty = 127;
                repaintNow();
                sleepMs(10);
                wipeOffset -= (byte) (delta * 2);
            }
            world.dirty = 127;
        } else {
            wipeOffset = 1;
            while (wipeOffset <= 10) {
                repaintNow();
                sleepMs(10);
                wipeOffset -= (byte) (delta * 2);
            }
        }
        wipeDirection = -1;
    }

    /**
     * Runs the help screen until any confirm or cancel code is pressed, then sets state to
     * targetState. Meanwhile codes -1 and -2 scroll selectedIndex across count positions.
     */
    private void runTimedMenu(int count, byte targetState) {
        boolean running = true;
        scrollLimit = (short) count;
        selectedIndex = 0;
        frameCounter = 0;
        repaintNow();
        while (running) {
            int key = handleInput(false);
            if (key != 0) {
                selectedIndex = wrapIndex(selectedIndex, count, key, 2);
                switch (key) {
                    case KEY_CLEAR, -7, -6, -5 -> {
                        running = false;
                        state = targetState;
                        handleInput(true);
                        world.dirty = 127;
                    }
                }
                repaintNow();
            }
            ++frameCounter;
            sleepMs(50);
        }
    }

    /**
     * Acts on a menu choice, and the meaning depends on whether play is running (state 101).
     * Choice 0 loads a saved game or resumes, 1 starts a new game or saves, 2 opens help and then
     * returns to the previous state, and 3 requests a save before returning to the main menu or
     * quits the program. A cancel choice of -1 matches no case.
     */
    private void handleState(int state) {
        switch (state) {
            case 0 -> {
                if (this.state == 101) {
                    world.actOn(state);

                } else {
                    repaintNow();
                    releaseFrameSet(sceneFrames);
                    // When loading fails, a message is shown and a fresh game is tried. If that
                    // also fails, the state stays unchanged and the menu background is reloaded.
                    if (!world.loadGame(this.state == 101)) {
                        loadSceneFrames(1, sceneFrames, true);
                        showMessage(getLine(4, 2), null);
                        if (!world.reset()) {
                            loadSceneFrames(1, sceneFrames, true);
                            break;
                        }
                        this.state = 101;
                    }
                    this.state = 101;
                }
            }
            case 1 -> {
                if (this.state == 101) {
                    if (world.saveGame()) {
                        showMessage(getLine(4, 4), null);
                    } else {
                        showMessage(getLine(4, 5), null);
                    }
                } else {
                    repaintNow();
                    if (world.reset()) {
                        this.state = 101;
                    } else {
                        showMessage(getLine(4, 3), null);
                    }
                }
            }
            case 2 -> {
                byte targetMenuState = this.state;
                this.state = 2;
                // The scroll range is the help lines plus 5 minus the rows that fit; for example,
                // 20 lines on a 128-pixel screen with a line height of 14 give 20 + 5 - 9 = 16.
                int s = helpLines.length + 5 - screenHeight / lineHeight;
                if (s < 0) {
                    s = 0;
                }
                runTimedMenu(s, targetMenuState);
            }
            case 3 -> {
                if (this.state == 101) {
                    // Leaving play is allowed only when requestSave returns true, and then the
                    // main menu background is reloaded.
                    if (world.requestSave(true)) {
                        loadSceneFrames(1, sceneFrames, true);
                        this.state = 100;
                    }
                } else {
                    exitRequested = true;
                    CatMID.quit();
                }
            }
        }
    }

    private void drawMenuScene(Graphics graphics) {
        // The soft key marks come from panelFrames frame 1. With no menu open they are cells 0 and
        // 3. With a menu open they are cell 1, plus cell 2 when cancel is allowed.
        if (menuItems == null) {
            drawVectorFrames(graphics, panelFrames, 1, screenHeight - 1, 1, 0);
            drawVectorFrames(graphics, panelFrames, screenWidth - 1, screenHeight - 1, 1, 3);
        } else {
            drawVectorFrames(graphics, panelFrames, 1, screenHeight - 1, 1, 1);
            if (allowCancel) {
                drawVectorFrames(graphics, panelFrames, screenWidth - 1, screenHeight - 1, 1, 2);
            }
            drawMenu(graphics, menuItems, menuX, menuY, visibleItems, frameCounter);
        }
    }

    protected void paint(Graphics graphics) {
        graphics.setFont(font);
        int panelStartX, panelStartY, panelEndY, containerHeight, left;
        String actionName;

        // Background first, then at most one of the load bar or the panel, then the wipe bars over
        // everything.
        switch (state) {
            case 0, 1, 100 -> {
                if (sceneFrames.size() > 0) {
                    // The scene is drawn centered on black in state 100 and on white in the intro
                    // states.
                    graphics.setColor(state == 100 ? 0 : 0xFFFFFF);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawVectorFrames(graphics, sceneFrames, screenWidth / 2, screenHeight / 2, frameCounter, -1);
                }
                if (state == 100) {
                    drawMenuScene(graphics);
                } else {
                    if (state == STATE_INTRO) {
                        // The intro countdown in seconds is frameCounter / 5, since each tick
                        // takes about 100 ms; for example, 50 ticks show 10.
                        String[] number = new String[]{
                                "" + (frameCounter / 5)
                        };
                        actionName = formatText(getLine(4, 0), number);
                    } else {
                        actionName = getLine(4, 1);
                    }
                    drawShadowText(actionName, 2, screenHeight - lineHeight, graphics, 3166256, 14737632);
                }
            }
            case 2 -> {
                drawListBox(graphics, 4, 4, screenWidth - 8, screenHeight - 8, helpLines, selectedIndex, null);
                drawVectorFrames(graphics, panelFrames, screenWidth - 4, screenHeight - 1, 1, 2);
            }
            case 101 -> {
                world.paint(graphics);
                if (!world.isRunning() || menuItems != null) {
                    drawMenuScene(graphics);
                }
            }
        }
        if (loadProgress > 0 && showProgress) {
            actionName = getLine(4, 1);
            int barWidth = font.stringWidth(actionName) + 4;
            // Here containerHeight holds the bar's x and panelStartX its y.
            containerHeight = (screenWidth - barWidth) >> 1;
            panelStartX = screenHeight - lineHeight - 16;
            drawPanel(graphics, containerHeight, panelStartX, barWidth, lineHeight, 15466420);
            graphics.setColor(12308356);
            // The fill width scales with the percentage; for example, a 60-pixel bar at 50 fills
            // 30.
            graphics.fillRect(containerHeight, panelStartX, barWidth * loadProgress / 100, lineHeight);
            drawShadowText(actionName, containerHeight + 2, panelStartX + 1, graphics, 24320, 13619151);
        } else if (wrappedLines != null) {
            panelStartX = (screenWidth - panelWidth) / 2;
            panelStartY = panelY;
            panelEndY = panelStartY + panelHeight;
            drawListBox(graphics, panelStartX, panelStartY, panelWidth, panelHeight, wrappedLines, selectedIndex, panelIcon);
            graphics.setClip(panelStartX, panelStartY, panelWidth, panelHeight);
            containerHeight = panelEndY - 2;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // texts[5] gives the first label to the left button (bit 1) and the second to the
            // right one (bit 2).
            String[] buttonLabels = splitLines(texts[5]);
            // With no buttons, a blinking arrow shows in two of every three groups of 3 ticks.
            if ((panelFlags & 7) == 0 && frameCounter / 3 % 3 != 0) {
                drawVectorFrames(graphics, panelFrames, screenWidth - 1, panelEndY + 2, 1, 3);
            }
            if ((panelFlags & 2) == 2) {
                drawButton(screenWidth - 8, containerHeight, graphics, buttonLabels[1], true, 14546333);
            }
            if ((panelFlags & 1) == 1) {
                drawButton(8, containerHeight, graphics, buttonLabels[0], false, 14546333);
            }
        }
        if (wipeDirection >= 0) {
            boolean running = true;
            left = 0;
            panelStartX = 0;
            panelStartY = 0;
            panelEndY = 0;
            containerHeight = 0;
            // Draws one black bar every 10 pixels across the screen, each wipeOffset wide. Values
            // 1 and 3 draw horizontal bars from the top or bottom, and the others draw vertical
            // bars from the left or right.
            while (running) {
                switch (wipeDirection) {
                    case 1, 3 -> {
                        if (left + 10 >= screenHeight) {
                            running = false;
                        }
                        panelEndY = wipeDirection == 1 ? left : screenHeight - left - wipeOffset;
                        panelStartY = screenWidth;
                        panelStartX = 0;
                        containerHeight = wipeOffset;
                    }
                    default -> {
                        if (left + 10 >= screenWidth) {
                            running = false;
                        }
                        panelStartY = wipeOffset;
                        panelStartX = wipeDirection == 0 ? left : screenWidth - left - wipeOffset;
                        panelEndY = 0;
                        containerHeight = screenHeight;
                    }
                }
                graphics.setColor(0);
                graphics.fillRect(panelStartX, panelEndY, panelStartY, containerHeight);
                left += 10;
            }
        }
    }

    public void run() {
        // The intro counts down 50 ticks of 100 ms, then switches to scene 1 and state 1.
        frameCounter = 50;
        while (frameCounter > 0) {
            --frameCounter;
            if (frameCounter <= 0) {
                loadSceneFrames(1, sceneFrames, true);
                state = 1;
            }
            sleepMs(100);
            repaintNow();
        }
        // After the intro the interface frames and help text are prepared, and the world is built
        // with the level count from section 5.
        loadSceneFrames(2, panelFrames, true);
        helpLines = wrapText(texts[3], screenWidth - 8);
        texts[3] = null;

        world = new SoundGameCore(this, sectionOffsets[5].length);

        state = 100;

        repaintNow();
        try {
            long start = System.currentTimeMillis();
            while (!exitRequested) {
                if (paused) {
                    sleepMs(100);
                } else {
                    int selected;
                    switch (state) {
                        case 100 -> {
                            // Shows the main menu with three visible rows, centered horizontally
                            // near the bottom, with cancel disabled.
                            selected = runMenu(splitLines(texts[0]), 3, -1, screenHeight - lineHeight * 3 - 10, false);
                            handleState(selected);
                            handleInput(true);
                        }
                        case 101 -> {
                            int key = handleInput(false);
                            // A true result from world.handleKey returns to the main menu with its
                            // background reloaded.
                            if (world.handleKey(key)) {
                                state = 100;
                                loadSceneFrames(1, sceneFrames, true);
                            } else if (key != 0 && !world.isRunning()) {
                                switch (key) {
                                    // While the world is not running, code -6 opens the in-game
                                    // menu with cancel allowed.
                                    case -6, 0 -> {
                                        selected = runMenu(splitLines(texts[1]), 0, -1, -1, true);
                                        handleState(selected);
                                        handleInput(true);
                                    }
                                }
                            }
                        }
                    }
                }
                long now = System.currentTimeMillis();
                // Paces the loop to at least 60 ms per pass. Passes that take longer, such as
                // those that ran a blocking menu, do not sleep.
                if (now - start < 60) {
                    Thread.sleep(60 - (now - start));
                }
                start = System.currentTimeMillis();
                ++frameCounter;
            }
        } catch (Exception ignored) {
        }
    }
}
