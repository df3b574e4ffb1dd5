/*
 * Runs a picture-revealing memory puzzle together with its menus, text, sound and saved data. A
 * picture page is covered by a square grid, and each round marks a few covered cells with random
 * digits. tryPlace checks the player's answers in order and uncovers correct cells until the whole
 * picture shows. The menus are table driven: openScreen turns a screenMenus table into texts, soft
 * keys and check states, drawMenu and measureMenu lay the rows out, and activateRow and
 * handleCommand act on them through a back stack. Strings come from per-screen language resources,
 * sounds from numbered resource files, and settings, best times and the saved game from three
 * record stores. Much of the state is static and shared with GameCanvas through instance and
 * gameCanvas.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Static methods reach per-game fields through instance, which the constructor sets to the newest
 * object.
 */
public class GameMidlet
        extends MIDlet
        implements SoundListener, CommandListener
{
  /**
   * Global page index across all three difficulty bands. -1 means no game has been started or
   * loaded, which handleCommand case 22 tests to choose between the continue screen and the band
   * list.
   */
  public short stepIndex = -1;

  /**
   * Counts how far the player has unlocked pages. advanceStep raises it by one only when stepIndex
   * passes it, and the gallery browses indexes 0 to highestStep - 1.
   */
  public short highestStep = 0;
  /**
   * Picture size in pixels after loadLevel trims it to a whole number of cells; zero when no page
   * image is loaded.
   */
  public short imageWidth = 0;
  public short imageHeight = 0;
  /**
   * Remaining lives, set to 3 by startLevel and drawn as a digit frame in the header by
   * paintBoard.
   */
  public byte lives = 0;
  /**
   * Current band 0, 1 or 2. It picks the grid size, the move count limits and the best-time slot.
   */
  public byte difficulty = 0;
  /**
   * Highest band the player may choose; command 16 ignores rows for bands above it.
   */
  public byte unlockedDifficulty = 0;
  /**
   * Number of digit cells placed per round. startLevel sets 2, 4 or 6, and advanceStep raises it
   * up to 4, 6 or 9.
   */
  public short moveCount = 0;
  /**
   * Cell size and the leftover pixels split off the picture edges, all computed in loadLevel.
   */
  private short cellWidth = 0;
  private short cellHeight = 0;
  private short marginX = 0;
  private short marginY = 0;
  public boolean inGame = false;
  public boolean needsRedraw = true;
  /**
   * Requests a full board or menu repaint. paintBoard clears it after drawing unless the state is
   * 7.
   */
  public boolean dirty = true;
  private short[] pieceCounters;
  /**
   * Indexed [column][row]: -1 covered, 1 covered and holding a digit in the current round, 0
   * uncovered.
   */
  private short[][] grid;
  /**
   * One row per digit cell of the round: column, row and the digit 1..9 the player must recall.
   */
  private short[][] positions;
  /**
   * Answer per digit cell; -1 until tryPlace records a correct answer.
   */
  private short[] placedFlags;
  /**
   * Index into positions of the cell being answered. tryPlace and paintBoard read it, and in state
   * 7 it is the number of cells whose digits are shown.
   */
  public int selectedIndex = -1;
  /**
   * Grid size. It is always square and set by setGridSize.
   */
  private static short cols = 0;
  private static short rows = 0;
  /**
   * Top-left corner of the picture on screen, also used by showMessage to place the message box.
   */
  public static short offsetX = 0;
  public static short offsetY = 0;
  public static long timeStamp = 0L;
  /**
   * Number of pages in each of the three difficulty bands, filled by buildStepCounts. Band k
   * starts at the sum of the counts before it.
   */
  public short[] segmentCounts;
  /**
   * Characters wrapText may break after; each one stays at the end of the piece before it.
   */
  private static char[] separators = { '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!' };
  private static Random random = new Random();
  private int paletteSize = -1;
  /**
   * Result of the last record store call: 0 success, -1 failure, -2 not enough space or store
   * missing on write.
   */
  private static int recordStatus = 0;
  /**
   * Screen names that form the language file names; loadStates, loaded and strings are indexed the
   * same way.
   */
  private static String[] screenNames = { "MAIN", "GAME" };
  /**
   * Load policy per screen: 1 loads when a language is selected, and 4 loads lazily on the first
   * getText.
   */
  private static byte[] loadStates = { 1, 1 };
  private static boolean[] loaded = new boolean[screenNames.length];
  private static String[][] strings = new String[screenNames.length][];
  /**
   * Raw language body. It is set only while loadLanguageData decodes it and is cleared in that
   * method's finally block.
   */
  private static byte[] stringData;
  /**
   * Format byte from the language index file. selectLanguage uses it to pick the language, and 0
   * makes every decoded string a fixed placeholder.
   */
  private static byte stringFormat = 0;
  private static String defaultLanguage = "";
  private static String[][] langTable = null;
  private static String currentLanguage = "";
  /**
   * Per sound row: [0] id, [1] file number, [2] extension index, [3] priority, [4] flag bits, [5]
   * group, negative for none. Flag bits used: 0 preload, 1 keep the Sound after stop, 2 play
   * through the queue thread, 3 selects the setting that gates it, 4 stop only sounds with the
   * same bit 3, 5 use boostGain.
   */
  private static int[][] soundInfo = null;
  /**
   * Loaded Sound objects; several slots can point at one object through soundSlots[i][2].
   */
  private static Object[] soundObjects;

  /**
   * Per slot: [0] id now loaded, [1] file number, [2] index into soundObjects holding its Sound.
   * All are -1 when the slot is free.
   */
  public static int[][] soundSlots;

  /**
   * Per slot state as set here: -1 unloaded, 0 playing, 1 stopped, 3 paused for resume, 4
   * requested but not confirmed playing. playSoundEffect also treats 2 as stoppable.
   */
  public static byte[] soundStates;

  /**
   * Id that each paused slot requests again in resumeSounds.
   */
  private static int[] soundPendingIds;

  public static long[] soundStopTimes;

  /**
   * Indexed like soundExtensions by soundInfo[i][2].
   */
  private static final String[] soundMimeTypes = { "audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", "", "audio/x-wav" };

  private static short normalGain = 100;

  private static short boostGain = 100;

  /**
   * Extension appended to a two-digit file number, so file 7 with index 0 loads /07.mid.
   */
  private static String[] soundExtensions = { ".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf", ".wav" };

  public static int soundCount = 0;

  /**
   * Worker that drains queued sounds. initSounds starts it when a sound has flag bit 2, and
   * playSound starts a new one when its loop is no longer active.
   */
  private static QueueDrainer soundThread;

  private static boolean initFlag = false;

  private static boolean readyFlag = false;

  static boolean sfxMuted = false;
  static boolean musicMuted = false;
  private static boolean busy = false;
  private static int retryCount = 0;
  private static int retryAttempts = 0;
  private static boolean initialized = false;
  private static int lastSelected = -1;
  static boolean soundPaused = false;
  private static long pauseStartTime = 0L;
  private static int scrollY = 0;
  private static int listX = 0;
  private static int listY = 0;
  private static int listWidth = 0;
  private static int listHeight = 0;
  /**
   * Menu table with one int array per screen and four ints per row: text id (-1 none), target,
   * kind and argument. Kinds used: 1 header, 2 and 3 left and right soft keys, 50 and 52 titles,
   * 51 background and logo, 100 opens screen target, 101 runs command target, 102 check item, 103
   * and 107 wrapped text, 104 generated text picked by target, 105 image. Kinds 100 to 199 are
   * selectable. A command packs an argument in bits 8 to 15, so 4622 is command 14 with argument
   * 18, which opens screen 18.
   */
  private static int[][] screenMenus = { { -1, -1, 51, -1, 56, 23, 101, -1, 32, 17, 101, -1, 37, 9, 100, -1, 36, 3, 100, -1, 38, 5, 100, -1, 31, 2, 101, -1, 44, 24, 2, 1, -1, -10, 3, -1 }, { -1, -1, 51, -1, 56, -1, 50, -1, 49, 21, 101, -1, 40, 22, 101, -1, 44, 24, 2, 1, 27, 8, 3, 2 }, { -1, -1, 51, -1, -1, 9, 2, 1, -1, 10, 3, 0 }, { -1, -1, 51, -1, 36, -1, 50, -1, 0, 16, 100, -1, 35, 17, 100, -1, 29, 15, 100, -1 }, { -1, -1, 103, -1, 44, 5, 2, -1, 27, 7, 3, -1 }, { -1, -1, 51, -1, 38, -1, 1, -1, -1, 1, 104, -1, -1, -10, 2, -1 }, { 44, 5, 2, 1, 27, 7, 3, 2 }, { -1, -1, 51, -1, 49, 3, 101, -1, 48, 4, 101, -1, 36, 3, 100, -1, 44, 24, 2, 1, 27, 3, 3, 2 }, new int[0], { -1, -1, 51, -1, 37, -1, 50, -1, 3, 18, 101, 0, 25, 18, 101, 1, 1, 18, 101, 2 }, { -1, -1, 51, -1, 3, -1, 1, -1, -1, 3, 104, 0, 44, 19, 2, 3, 27, 8, 3, 2 }, { -1, -1, 51, -1, 25, -1, 1, 1, -1, 3, 104, -1, 44, 19, 2, 3, 27, 8, 3, 2 }, { -1, -1, 51, -1, 1, -1, 1, 2, -1, 3, 104, -1, 44, 19, 2, 3, 27, 8, 3, 2 }, { -1, -1, 51, -1, 30, -1, 103, -1, 44, 20, 2, 1, 27, 8, 3, 0 }, { -1, -1, 51, -1, 61, -1, 1, -1, -1, 3, 104, -1, -1, 14, 2, 1, 27, 14, 3, 2 }, { -1, -1, 51, -1, 29, -1, 1, -1, -1, 2, 104, -1, -1, -10, 2, -1 }, { -1, -1, 51, -1, 0, -1, 1, -1, 65549, -1, 103, -1, -1, -10, 2, -1 }, { -1, -1, 51, -1, 35, -1, 1, -1, 65548, -1, 103, -1, -1, -10, 2, -1 }, { -1, -1, 51, -1, 2, -1, 50, -1, 3, 16, 101, 0, 25, 16, 101, 1, 1, 16, 101, 2, 44, 16, 2, 1, -1, 14, 3, 2 }, { -1, -1, 51, -1, 56, -1, 1, -1, 39, -1, 103, -1, 44, 4622, 2, 1, 27, 8, 3, 2 }, { -1, -1, 51, -1, 37, -1, 1, -1, 42, -1, 103, -1, -1, -10, 2, -1 } };

  /**
   * Cleared while a game or timed transition runs. Command 14 empties the back stack when it finds
   * this false.
   */
  static boolean menuReady = true;
  static int currentScreen = -1;
  private static int selectedRow = 0;
  /**
   * Back stack of Integer triples pushed as screen, selected row, scroll; popMenuState pops them
   * in reverse.
   */
  static Stack navStack = new Stack();
  /**
   * Row texts and wrapped line blocks of the open screen, rebuilt by openScreen.
   */
  private static String[] rowTexts = null;
  private static String[][] rowLines = null;
  private static int rowCount = 0;
  /**
   * Check item states in check-row order: 1 checked, 2 unchecked.
   */
  private static byte[] checkStates;
  /**
   * Commands run by the soft keys and their icon frames; -1 means none.
   */
  static int leftSoftCommand = -1;
  static int rightSoftCommand = -1;
  private static int leftSoftFrame = -1;
  private static int rightSoftFrame = -1;
  /**
   * Set by drawMenu from what was visible, then read by the next moveSelectionDown or
   * moveSelectionUp.
   */
  private static boolean moreBelow = false;
  private static boolean moreAbove = false;
  private static boolean rowSeen = false;
  private static int lastRowIndex = 0;
  private static int firstSelectableBelow = -1;
  private static int firstSelectableAbove = -1;
  /**
   * Six setting bytes stored in record 1. Bytes 1, 2 and 5 are exclusive sound modes, and
   * hasFlag(0) means all three are off.
   */
  private static byte[] settings = new byte[6];
  public String message = null;
  public short galleryIndex = -1;

  private Image[] miscImages;

  public static long elapsedTime = 0L;
  public static long startTime;
  public static long sessionTime;
  public static boolean timerRunning = true;

  public boolean newRecord = false;
  private long[] bestTimes = null;
  private int[] bestScores = null;
  private int selectedLevel = 0;

  static String[] messageLines = null;
  /**
   * Message box: [0] x, [1] y, [2] width, [3] height, [4] total lines, [5] lines that fit, [6]
   * first shown line, [7] end of shown lines.
   */
  private static int[] messageBox;
  /**
   * Seven shorts per image strip: index, frames across, frames down, then frame width and height
   * filled by loadMiscImages. Entry i starts at i * 7. layout[18] is strip 2's frame height, used
   * as the header height. layout[38] and layout[39] are strip 5's frame size, and layout[46] is
   * strip 6's frame height, used as the logo height.
   */
  static short[] layout = {
      0, 12, 1, 0, 0, 0, 0,
      1, 12, 1, 0, 0, 0, 0,
      2, 1, 1, 0, 0, 0, 0,
      3, 1, 1, 0, 0, 0, 0,
      4, 1, 1, 0, 0, 0, 0,
      5, 8, 1, 0, 0, 0, 0,
      6, 1, 1, 0, 0, 0, 0,
      7, 1, 1, 0, 0, 0, 0,
      8, 1, 1, 0, 0, 0, 0 };

  static GameCanvas gameCanvas = null;

  static GameMidlet instance = null;

  /**
   * Splits totalPages into three bands and gives the remainder to the first bands: 10 pages give
   * 4, 3, 3, and 11 give 4, 4, 3. It must run before startLevel, advanceStep or getStepNumber read
   * segmentCounts.
   */
  private void buildStepCounts()
  {
    this.pieceCounters = new short[gameCanvas.totalPages];

    this.segmentCounts = new short[3];

    for (int i = 0; i < this.pieceCounters.length; i++) {
      this.pieceCounters[i] = 0;
    }

    short third = (short)(gameCanvas.totalPages / 3);
    short rest;
    if ((rest = (short)(gameCanvas.totalPages % 3)) == 0) {
      this.segmentCounts[0] = third;
      this.segmentCounts[1] = third;
      this.segmentCounts[2] = third;
    } else if (rest == 1) {
      this.segmentCounts[0] = (short)(third + rest);
      this.segmentCounts[1] = third;
      this.segmentCounts[2] = third;
    } else if (rest == 2) {
      this.segmentCounts[0] = (short)(third + 1);
      this.segmentCounts[1] = (short)(third + 1);
      this.segmentCounts[2] = third;
    }
  }

  /**
   * Starts a new run in the chosen band. It resets the clock and lives, sizes the grid, sets the
   * first move count and jumps to the band's first page, for example page 4 for band 1 when the
   * bands are 4, 3, 3.
   */
  public final void startLevel()
  {
    elapsedTime = 0L;
    startTimer();
    this.lives = 3;
    setGridSize(this.difficulty);
    if (this.difficulty == 0) {
      this.moveCount = 2;
      this.stepIndex = 0;
    }
    else if (this.difficulty == 1)
    {
      this.moveCount = 4;
      this.stepIndex = this.segmentCounts[0];
    }
    else if (this.difficulty == 2)
    {
      this.moveCount = 6;
      this.stepIndex = ((short)(this.segmentCounts[0] + 
        this.segmentCounts[1]));
    }

    loadLevel(this.stepIndex, true);
  }

  /**
   * Loads page level into gameCanvas.pageImage and derives the board geometry from it. A failed
   * load is ignored, and if no image results every size becomes zero.
   */
  public final void loadLevel(short level, boolean reset)
  {
    try {
      gameCanvas.loadPageImage(level); this.needsRedraw = true;
    }
    catch (Exception e)
    {
    }
    short remX;
    short remY;
    // the board is always regenerated, whatever the caller passes
    boolean flag = true;
    this.imageWidth = ((short)(gameCanvas.pageImage != null ? gameCanvas.pageImage
        .getWidth() : 0)); this.imageHeight = ((short)(gameCanvas.pageImage != null ? gameCanvas.pageImage.getHeight() : 0));
    // Trims the picture to a whole number of cells, taking the odd pixels from both edges. For
    // width 131 and 4 columns: remainder 3, remX 1, marginX 2, cells 32 wide, and width 131 - (4 -
    // 1) = 128.
    remX = (short)(this.imageWidth % cols % 2);
    remY = (short)(this.imageHeight % rows % 2);
    this.marginX = (short)(this.imageWidth % cols / 2 + remX);
    this.marginY = (short)(this.imageHeight % rows / 2 + remY);
    this.cellWidth = (short)(this.imageWidth / cols);
    this.cellHeight = (short)(this.imageHeight / rows);
    if (this.marginX != 0) this.imageWidth = ((short)(this.imageWidth - ((this.marginX << 1) - remX)));
    if (this.marginY != 0) this.imageHeight = ((short)(this.imageHeight - ((this.marginY << 1) - remY)));
    // Centres the picture horizontally and in the space under the header, whose height is
    // layout[18] + 4.
    offsetX = (short)((GameCanvas.screenWidth - this.imageWidth) / 2);
    offsetY = (short)((GameCanvas.screenHeight + (layout[18] + 4) - this.imageHeight) / 2);
    this.generateBoard(cols, rows, this.moveCount, flag);
  }

  /**
   * Returns the 1-based page number within the current band. With bands 4, 3, 3, difficulty 1 and
   * stepIndex 5, it returns 5 - 4 + 1 = 2.
   */
  public final short getStepNumber() {
    short s = 0;
    if (this.difficulty == 0) s = this.stepIndex; else {
      if (this.difficulty == 1) s = (short)(this.stepIndex - this.segmentCounts[0]); else
        if (this.difficulty == 2) s = (short)(this.stepIndex - this.segmentCounts[0] - 
            this.segmentCounts[1]); }
    return (short)(s + 1);
  }

  /**
   * The grid is square, with 4, 5 or 6 cells per side. Callers pass difficulty, and a value
   * outside 0 to 2 leaves the previous size.
   */
  private void setGridSize(short size) {
    if (size == 0) { cols = 4; rows = 4; }
    else if (this.difficulty == 1) { cols = 5; rows = 5; }
    else if (this.difficulty == 2) { cols = 6; rows = 6;
    }
  }

  /**
   * Moves to the next page of the current band and adds one digit per round up to the band's cap.
   * It returns false and leaves stepIndex unchanged when the band's last page was already reached;
   * for bands 4, 3, 3 in band 0 that page is stepIndex 3. highestStep grows by at most one per
   * call, and only while stepIndex is above it.
   */
  public final boolean advanceStep()
  {
    boolean ok = true;
    if (this.difficulty == 0) {
      if (this.moveCount < 4) this.moveCount = ((short)(this.moveCount + 1));
      if (this.stepIndex < this.segmentCounts[0] - 1) this.stepIndex = ((short)(this.stepIndex + 1)); else
        ok = false;
    }
    else if (this.difficulty == 1) {
      if (this.moveCount < 6) this.moveCount = ((short)(this.moveCount + 1));
      if (this.stepIndex < this.segmentCounts[0] + this.segmentCounts[1] - 1) this.stepIndex = ((short)(this.stepIndex + 1)); else
        ok = false;
    }
    else if (this.difficulty == 2) {
      if (this.moveCount < 9) this.moveCount = ((short)(this.moveCount + 1));
      if (this.stepIndex < this.segmentCounts[0] + this.segmentCounts[1] + 
        this.segmentCounts[2] - 1) this.stepIndex = ((short)(this.stepIndex + 1)); else
        ok = false;
    }
    if (this.highestStep < this.stepIndex) this.highestStep = ((short)(this.highestStep + 1));
    return ok;
  }

  /**
   * Marks every digit cell of the round as covered with a digit again.
   */
  public final void fillPositions()
  {
    for (int i = 0; i < this.positions.length; i++)
      this.grid[this.positions[i][0]][this.positions[i][1]] = 1;
  }

  /**
   * Checks value against the digit of the selected cell. A match stores it and uncovers the cell.
   * If no cell is then 1 or -1, the picture is complete (state 15). After the round's last cell,
   * timeStamp is reset and a new round is placed on the remaining covered cells and shown (state
   * 7). A mismatch plays one of two sounds, depending on whether more than one life remains, and
   * moves to state 14; lives are not changed here.
   */
  public final void tryPlace(short value)
  {
    if (value == this.positions[this.selectedIndex][2]) {
      this.placedFlags[this.selectedIndex] = value;
      int index = this.selectedIndex;
      this.grid[this.positions[index][0]][this.positions[index][1]] = 0;
      int solved = 1;
      // The grid is square, so cols bounds both loops.
      for (int x = 0; x < cols; x++) {
        for (int y = 0; y < cols; y++)
          if ((this.grid[y][x] == 1) || (this.grid[y][x] == -1)) {
            solved = 0;
          }
      }
      if (solved != 0) { timerRunning = false;
        gameCanvas.changeState(15);
      } else if (this.selectedIndex == this.placedFlags.length - 1) {
        timeStamp = 0L;
        generateBoard(cols, rows, this.moveCount, false);
        gameCanvas.changeState(7);
      }
    } else {
      // Under setting 2, running sounds are stopped before the error sound is requested.
      if (this.lives > 1) {
        if (hasFlag(2)) stopAllSounds();
        playSound(11);
      } else {
        if (hasFlag(2)) stopAllSounds();
        playSound(7);
      }
      gameCanvas.changeState(14);
    }
  }

  /**
   * Places count digit cells on distinct covered cells, each holding a random digit 1..9. With
   * scramble, the grid is rebuilt as all covered; otherwise the existing grid is kept and only
   * positions and answers are replaced. The random search loops until it finds a -1 cell, so at
   * least count covered cells must remain.
   */
  private void generateBoard(int width, int height, int count, boolean scramble)
  {
    this.positions = new short[count][3];
    this.placedFlags = new short[count];

    int x = 0;
    int y = 0;

    if (scramble) {
      int area = width * height;
      // Example: a 5 by 5 grid with 4 digits leaves 25 % 4 = 1 blank, so the 24 covered cells
      // split into exactly 6 rounds and later searches never run out of cells.
      int blanks = area % count;
      this.grid = new short[width][height];
      for (int j = 0; j < height; j++)
        for (int k = 0; k < width; k++) {
          this.grid[k][j] = -1;
        }
      // cells left over when the area does not divide evenly start uncovered
      for (int j = 0; j < blanks; j++) {
        do { x = randomInt(width); y = randomInt(height); } while (this.grid[x][y] 
          != -1);
        this.grid[x][y] = 0;
      }
    }

    for (int n = 0; n < count; n++) {
      this.placedFlags[n] = -1;
      int value = randomInt(9) + 1;
      do { x = randomInt(width); y = randomInt(height); } while (this.grid[x][y] 
        != -1);
      this.grid[x][y] = 1;
      this.positions[n][0] = ((short)x);
      this.positions[n][1] = ((short)y);
      this.positions[n][2] = ((short)value);
    }
  }

  /**
   * Opens a class path resource and throws NullPointerException when it is absent, so callers'
   * catch blocks handle missing and unreadable resources alike.
   */
  private static DataInputStream openResource(String name)
  {
    DataInputStream stream = null;
    try {
      InputStream resourceAsStream;
      if ((resourceAsStream = instance.getClass().getResourceAsStream(name)) != null)
        stream = new DataInputStream(resourceAsStream);
    }
    catch (Exception e) {
    }
    if (stream == null) {
      throw new NullPointerException();
    }

    return stream;
  }

  /**
   * Reads the stream to its end one byte at a time; returns null if reading fails.
   */
  private static byte[] readAll(InputStream stream)
  {
    byte[] data = null;
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      for (int read = stream.read(); read >= 0; read = stream.read())
        out.write(read);
      data = out.toByteArray();
    }
    catch (Exception e) {
    }
    return data;
  }

  /**
   * Word-wraps text to lines no wider than maxWidth in the given font. It cuts the text into
   * pieces that end at the earliest separator and measures each piece without its surrounding
   * spaces. A piece is appended to the current line while the line stays narrower than maxWidth;
   * otherwise the line is flushed into result with a newline and a new line starts. A piece wider
   * than a whole line is split by characters. lineCount counts flushed lines, and the last pass
   * cuts result at each newline into lineCount + 1 trimmed strings.
   */
  public static String[] wrapText(String text, Font font, int maxWidth, int unused)
  {
    int length = text.length();

    int lineWidth = 0;
    int charCount = 0;

    int lineCount = 0;

    String line = "";
    String result = "";

    // Each pass removes one piece from text. A piece includes its separator, so "Hi there" yields
    // "Hi " and then "there".
    while (text.length() > 0) {
      length = text.length();
      for (int k = 0; k < separators.length; k++) {
        int separatorIndex;
        if ((separatorIndex = text.indexOf(separators[k])) 
          < length) if (separatorIndex != -1) length = separatorIndex;
      }
      String part; if (length == text.length()) { part = text.substring(0, length);
        text = "";
      } else {
        part = text.substring(0, length + 1);
        text = text.substring(length + 1, text.length());
      }
      int charsWidth;
      if (part.length() <= 1) charsWidth = font
          .charsWidth(part.toCharArray(), 0, part.length()); else {
        charsWidth = font.charsWidth(part.trim().toCharArray(), 0, part
          .trim().length());
      }
      // Leading or trailing space is not part of charsWidth, but one space width is added to the
      // running width.
      int spaceWidth = 0;
      if (part.trim().length() != part.length()) {
        spaceWidth = font.charWidth(' ');
      }
      // A newline already in the line forces a flush before the next piece.
      if ((lineWidth + charsWidth >= maxWidth) || (line.indexOf('\n') != -1)) {
        charCount = 0;
        if (charsWidth > maxWidth) {
          // the word is wider than a line: break it by characters
          while (charCount < part.length()) {
            if (lineWidth + font.charWidth(part.charAt(charCount)) < maxWidth) {
              lineWidth += font.charWidth(part.charAt(charCount));
              charCount++;
              continue;
            }
            // When at least two characters fit, all but the last fitting one move to the line and
            // the rest stays in the piece.
            if (charCount > 1) {
              line = line + part.substring(0, charCount - 1);
              part = part.substring(charCount - 1, part.length());
              charsWidth = font.charsWidth(part.trim().toCharArray(), 0, 
                part.trim().length());
            }
            if (charsWidth < maxWidth) {
              if (line.indexOf('\n') == 0) {
                lineCount++;
              }
              result = result + line;
              if ((line.indexOf('\n') == -1) || 
                (line.indexOf('\n') == 0)) {
                result = result + '\n';
              }
              line = part;
              lineWidth = charsWidth + spaceWidth;
              lineCount++;
              break;
            }
            if (line.indexOf('\n') == 0) {
              lineCount++;
            }
            result = result + line;
            if ((line.indexOf("\n") == -1) || 
              (line.indexOf('\n') == 0)) {
              result = result + '\n';
            }
            line = "";
            lineCount++;
            lineWidth = 0;
            charCount = 0;
          }

        } else {
          if (line.length() > 0) {
            result = result + line;
            if ((line.indexOf('\n') == -1) && (part.indexOf('\n') != 0)) {
              result = result + '\n';
            }
            if ((part.indexOf('\n') != 0) || ((text.indexOf('\n') == 0) && (part.indexOf('\n') == 0)) || (line.indexOf('\n') != -1)) {
              lineCount++;
            }
          }
          line = part;
          lineWidth = charsWidth + spaceWidth;
        }
      } else {
        line = line + part;
        lineWidth += charsWidth + spaceWidth;
      }

      if ((text.length() == 0) && (part.length() > 0)) {
        result = result + line;
      }
    }

    // The splitting loop stops once lineCount + 1 lines are filled or no newline remains.
    String[] lines = new String[lineCount + 1];

    int newline = 0;

    int lineIndex = 0;
    while (newline != -1) { if (lineCount + 1 == lineIndex) break;
      if ((newline = result.indexOf("\n")) == -1) line = result.substring(0, result.length()); else {
        line = result.substring(0, newline);
      }
      lines[lineIndex] = line.trim();

      if ((newline < result.length()) && (newline != -1)) {
        result = result.substring(newline + 1, result.length());
      } else {
        result = "";
        break;
      }

      lineIndex++;
    }

    if ((lineCount > 0) && (result.length() > 0)) {
      lines[lineIndex] = result;
    }

    return lines;
  }

  /**
   * Masks off the sign bit so the remainder is never negative; a bound of 0 or less yields 0.
   */
  private static int randomInt(int bound)
  {
    return bound <= 0 ? 0 : (random.nextInt() & 0x7FFFFFFF) % bound;
  }

  /**
   * Reads resource c: an int count followed by that many ints, which drawing code uses as palette
   * entries. It returns null if the resource cannot be opened, and a short file leaves the
   * remaining entries zero.
   */
  private int[] readPalette()
  {
    int[] values = null;
    DataInputStream stream = null;
    try {
      stream = new DataInputStream(openResource("c"));

      this.paletteSize = stream.readInt();

      values = new int[this.paletteSize];

      for (int i = 0; i < this.paletteSize; i++)
        values[i] = stream.readInt();
    }
    catch (Exception e) {
    } finally {
      try {
        stream.close();
      }
      catch (Exception e) {
      }
    }
    return values;
  }

  /**
   * Reads resource f: a short count, then one short of style bits per font. Bit 0 selects
   * monospace, otherwise bit 2 proportional; bit 4 selects small, otherwise bit 5 large; bits 6, 7
   * and 8 add bold, italic and underline. Bits 0x50 give a small bold system font. Slots that are
   * not described keep the default font, as do all slots when the resource is missing; only three
   * slots exist.
   */
  private static Font[] loadFonts()
  {
    DataInputStream stream = null;

    Font[] fonts = new Font[3];

    for (int i = 0; i < fonts.length; i++) {
      fonts[i] = Font.getDefaultFont();
    }try
    {
      short count = (stream = new DataInputStream(openResource("f"))).readShort();

      for (int i = 0; i < count; i++) {
        short bits = stream.readShort();

        int face = Font.FACE_SYSTEM;
        int size = Font.SIZE_MEDIUM;
        int style = Font.STYLE_PLAIN;

        if ((bits & 0x1) == 1) { face = Font.FACE_MONOSPACE; }
        else if ((bits >> 2 & 0x1) == 1) face = Font.FACE_PROPORTIONAL;

        if ((bits >> 4 & 0x1) == 1) size = Font.SIZE_SMALL;
        else if ((bits >> 5 & 0x1) == 1) size = Font.SIZE_LARGE;

        if ((bits >> 6 & 0x1) == 1) style = Font.STYLE_BOLD;
        if ((bits >> 7 & 0x1) == 1) style |= Font.STYLE_ITALIC;
        if ((bits >> 8 & 0x1) == 1) style |= Font.STYLE_UNDERLINED;

        fonts[i] = Font.getFont(face, style, size);
      }
    }
    catch (Exception e) {
    } finally {
      try {
        stream.close();
      }
      catch (Exception e) {
      }
    }
    return fonts;
  }

  /**
   * Checks for store RECSTR+id by opening it without creating it; any failure counts as absent.
   */
  private static boolean recordStoreExists(int id)
  {
    RecordStore store = null;
    try
    {
      store = RecordStore.openRecordStore("RECSTR" + id, false);
    } catch (Exception e) {
      return false;
    }
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
      }
    }
    return true;
  }

  /**
   * Returns record 1 of store RECSTR+id, or null with recordStatus -1 when the store or record is
   * missing.
   */
  private static byte[] readRecord(int id)
  {
    RecordStore store = null;

    recordStatus = -1;

    byte[] record = null;
    try
    {
      record = (store = RecordStore.openRecordStore(
        "RECSTR" + id, 
        false)).getRecord(1);

      recordStatus = 0;
    } catch (Exception e) {
      record = null; recordStatus = -1;
    }

    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
      }
    }
    return record;
  }

  /**
   * Writes data as record 1 of store RECSTR+id and creates the store if needed. An empty store
   * first gets a one-byte placeholder, so record 1 exists for setRecord. The write is refused with
   * status -2 unless free space is at least twice data.length. Returns recordStatus.
   */
  private static int writeRecord(int id, byte[] data)
  {
    recordStatus = 0;

    RecordStore rs = null;

    boolean createRMS = false;
    try {
      if ((rs = RecordStore.openRecordStore(
        "RECSTR" + id, true))
        .getNumRecords() <= 0) {
        rs.addRecord(data, 0, 1);
        createRMS = true;
      }
      if (rs.getSizeAvailable() < data.length << 1) {
        recordStatus = -2;
      } else {
        rs.setRecord(1, data, 0, data.length);
        createRMS = false;
      }
    }
    catch (RecordStoreNotFoundException e) {
      recordStatus = -2;
    } catch (Exception e) {
      recordStatus = -1;
    }

    if (rs != null) {
      try {
        rs.closeRecordStore();

        // a store created for a write that did not fit is removed again
        if (createRMS) {
          if (recordStoreExists(id)) {
            try {
              RecordStore tempRS = RecordStore.openRecordStore(
                "RECSTR" + id, false);

              if (tempRS.getNumRecords() == 1) {
                tempRS.deleteRecord(1);
              }

              tempRS.closeRecordStore();

              RecordStore.deleteRecordStore("RECSTR" + id);
            }
            catch (Exception e)
            {
            }
          }
        }
      }
      catch (Exception e) {
      }
    }
    return recordStatus;
  }

  /**
   * Reads the language index /ldf: one skipped byte, the format byte and a length-prefixed default
   * language name. For format 3 it then reads a count of length-prefixed pairs mapping a key to a
   * language name. Returns 0, or -1 when the file is missing or unreadable.
   */
  public static int loadLanguageFile() {
    InputStream stream = null;
    try {
      stream = instance.getClass().getResourceAsStream("/ldf");
    } catch (Exception e) {
      return -1;
    }

    if (stream == null) {
      return -1;
    }
    int status = 0;
    try
    {
      DataInputStream in = new DataInputStream(stream);

      stream.read();

      stringFormat = (byte)stream.read();

      byte len = (byte)stream.read();
      byte[] name = new byte[len];

      in.readFully(name);

      defaultLanguage = new String(name);

      if (stringFormat == 3) {
        byte count = (byte)stream.read();
        langTable = new String[count][2];

        for (int i = 0; i < count; i++) {
          byte[] key = new byte[len = (byte)stream.read()];

          in.readFully(key);

          langTable[i][0] = new String(key);

          byte[] value = new byte[len = (byte)stream.read()];

          in.readFully(value);

          langTable[i][1] = new String(value);
        }

      }

    }
    catch (Exception e)
    {
      status = -1;
    }
    finally {
      try {
        stream.close();
      } catch (Exception e) {
        status = -1;
      }
    }
    return status;
  }

  /**
   * Chooses currentLanguage by stringFormat. Format 0 fails with -1, 1 uses the default name, 2
   * takes the argument, and 3 looks the argument up in langTable, keeping the previous language
   * when no key matches. It then loads the strings of each screen marked for eager loading and
   * drops those of screens no longer marked; a failed load returns -1 at once.
   */
  public static int selectLanguage(String language)
  {
    int result = 0;

    switch (stringFormat) {
    case 0:
      result = -1;
      break;
    case 1:
      currentLanguage = defaultLanguage;
      break;
    case 2:
      currentLanguage = language;
      break;
    case 3:
      boolean notSelected = true;

      for (int i = 0; (i < langTable.length) && (notSelected); i++) {
        if (langTable[i][0].compareTo(language) == 0) {
          currentLanguage = langTable[i][1];
          notSelected = false;
        }
      }
    }

    if (result != -1) {
      for (int i = 0; i < screenNames.length; i++) {
        if (strings[i] == null) {
          if ((loadStates[i] == 1) || ((loadStates[i] != 0) && 
            (loaded[i])))
          {
            if (loadLanguageData(i) == -1) {
              return -1;
            }
          }
        } else if ((loadStates[i] != 1) && (!loaded[i])) {
          strings[i] = null;
        }
      }
    }

    return result;
  }

  /**
   * Loads /<language>.<screen>.lng into strings[screen], for example /en.MAIN.lng. The file starts
   * with its total size as a little-endian 16-bit value, so header bytes 0x40 0x01 mean 320 bytes
   * and a 318-byte body. Body byte 0 is the text encoding, and bytes 1 and 2 hold the string
   * count, also little-endian.
   */
  private static int loadLanguageData(int screen) {
    InputStream stream = null;
    try {
      if (currentLanguage == null) {
        currentLanguage = defaultLanguage;
      }

      String path = "/" + currentLanguage + "." + screenNames[screen] + ".lng";

      if ((stream = instance.getClass().getResourceAsStream(path)) == null)
      {
        return -1;
      }
      byte[] header = new byte[2];
      new DataInputStream(stream).readFully(header, 0, 2);

      int size;
      if ((size = ((header[1] & 0xFF) << 8 | header[0] & 0xFF) - 2) < 0)
      {
        return -1;
      }byte[] body = new byte[size];

      int read = 0;
      // read may return fewer bytes than asked, so this loops until the body is full or the stream
      // ends; a short read leaves an empty array.
      for (int n; (read < size) && ((n = stream.read(body, read, size - read)) > 0); read += n);
      if (read != size) {
        strings[screen] = new String[0];
        return -1;
      }

      int count = (body[2] & 0xFF) << 8 | body[1] & 0xFF;

      stringData = body;

      strings[screen] = new String[count];

      for (int i = 0; i < count; i++)
        strings[screen][i] = getLocalizedString(i); 
    }
    catch (Exception e) {
      return -1;
    } finally {
      try {
        stream.close();
      }
      catch (Exception e) {
      }
      stringData = null;
    }
    return 0;
  }

  /**
   * Decodes string index from stringData. The count is followed by 16-bit little-endian offsets:
   * string i starts at the offset stored at byte 2i + 3 and ends at the one stored at byte 2i + 5,
   * so each string ends where the next begins. Encoding 0 means platform default bytes, 1
   * little-endian 16-bit characters, and 2 modified UTF-8 read by readUTF. Carriage returns become
   * newlines, and an out-of-range start gives an empty string.
   */
  private static String getLocalizedString(int index)
  {
    String result = "";

    if (stringFormat == 0) {
      return "null_3";
    }

    index++;

    int offset;
    if (((offset = index << 1) < 0) || (offset >= stringData.length)) {
      return "";
    }
    int begin;
    int end = (stringData[(offset + 4)] & 0xFF) << 8 | stringData[(offset + 3)] & 0xFF;

    if ((begin = (stringData[(offset + 2)] & 0xFF) << 8 | stringData[(offset + 1)] & 0xFF) >= stringData.length) {
      return "";
    }

    byte[] raw = new byte[end - begin];

    System.arraycopy(stringData, begin, raw, 0, raw.length);

    switch (stringData[0]) {
    case 1:
      StringBuffer buffer = new StringBuffer(raw.length / 2);
      for (int i = 0; i < raw.length - 1; i += 2) {
        buffer.append(
          (char)((raw[(i + 1)] & 0xFF) << 8 | 
          raw[i] & 0xFF));
      }
      result = buffer.toString().replace('\r', '\n');
      break;
    case 0:
      result = new String(raw, 0, raw.length).replace('\r', '\n');
      break;
    case 2:
      // readUTF needs a big-endian 16-bit length before the bytes, so one is prepended.
      byte[] utfdata = new byte[raw.length + 2];

      utfdata[0] = ((byte)(raw.length >>> 8));
      utfdata[1] = ((byte)raw.length);

      System.arraycopy(raw, 0, utfdata, 2, raw.length);
      try
      {
        result = new DataInputStream(new ByteArrayInputStream(utfdata))
          .readUTF()
          .replace('\r', '\n');
      } catch (Exception e) {
      }
    }
    return result;
  }

  /**
   * Looks up a text id. The low 16 bits are the index and bits 16 to 23 the screen, so 65549 is
   * index 13 of screen 1. A screen marked 4 that is not loaded yet is loaded here, and the lookup
   * is repeated once. Unknown screens, out-of-range indexes and missing strings give an empty
   * string.
   */
  public static String getText(int id)
  {
    String result = "";

    int index = id & 0xFFFF;
    int screen = id >> 16 & 0xFF;

    if ((strings != null) && (screen >= 0) && (screen < strings.length)) {
      if (strings[screen] == null) {
        if (loadStates[screen] == 4)
        {
          loadLanguageData(screen);

          if (strings[screen] != null)
            result = getText(id);
        }
      }
      else if ((index >= 0) && (index < strings[screen].length) && (strings[screen][index] != null)) {
        result = strings[screen][index];
      }

    }

    return result;
  }

  /**
   * Loads the Sound for slot i. A slot already holding a file is left as it is. A slot whose file
   * another slot holds shares that slot's Sound through soundSlots[i][2]. Otherwise the file is
   * read and a new Sound is built, with numeric format 5 for extension indexes 1 and 2 and 1 for
   * the rest. When no Sound results, every slot for that file is freed and the load retried,
   * ending once the static retryCount passes 2.
   */
  private static void loadSoundSlot(int i)
  {
    while (i >= 0) {
      int soundID = soundInfo[i][0];
      int fileID = soundInfo[i][1];
      int mime = soundInfo[i][2];

      boolean shouldLoad = true;

      if (soundSlots[i][1] != -1) shouldLoad = false;

      if (shouldLoad)
      {
        // reuse a slot that already holds the same file
        for (int k = 0; k < soundCount; k++) {
          if (soundSlots[k][1] == fileID) {
            shouldLoad = false;

            soundSlots[i][0] = soundID;
            soundSlots[i][1] = soundSlots[k][1];
            soundSlots[i][2] = k;
            break;
          }
        }

      }

      if (shouldLoad) {
        byte[] data = null;
        String prefix = "";
        if (fileID < 10) prefix = "0";
        String path = "/" + prefix + fileID + soundExtensions[mime];

        InputStream stream = null;
        try {
          data = readAll(stream = openResource(path));
        } catch (Exception e) {
        }
        try {
          stream.close();
        }
        catch (Exception e) {
        }
        try {
          Sound sound;
          int format;
          if ((mime == 1) || (mime == 2)) format = 5; else
            format = 1;
          (sound = new Sound(data, format)).init(data, format);
          soundObjects[i] = sound;
        }
        catch (Exception e)
        {
        }
        Sound sound = (Sound)soundObjects[i];
        try {
          sound.setSoundListener(instance);
        }
        catch (Exception e)
        {
        }
        soundObjects[i] = sound;

        soundSlots[i][0] = soundID;
        soundSlots[i][2] = i;
        soundSlots[i][1] = fileID;
      }

      if (soundObjects[soundSlots[i][2]] != null) {
        break;
      }
      for (int k = 0; k < soundCount; k++) {
        if (soundSlots[k][1] == soundSlots[i][1]) {
          soundSlots[k][2] = -1;
          soundSlots[k][1] = -1;
          soundSlots[k][0] = -1;
        }
      }

      retryCount++; if (retryCount > 2) {
        break;
      }
    }
  }

  /**
   * Plays a sound once, directly. It runs only if its priority is strictly above that of every
   * playing slot, so with a priority-5 sound playing, a new priority-5 sound does not play. It
   * first stops lower-priority slots that are playing, requested or in state 2. It then makes up
   * to three attempts to get a Sound whose getState is 0 or 1, loading the slot when needed and
   * stopping all sounds between attempts. Gain comes from flag bit 5.
   */
  private static void playSoundEffect(int id)
  {
    boolean tryPlay = true;

    int slot = findSoundSlot(id);

    int maxPriority = Integer.MIN_VALUE;

    if (slot >= 0) {
      for (int k = 0; k < soundCount; k++) {
        if (soundStates[k] == 0) {
          int priority = soundInfo[k][3];
          if (maxPriority < priority) maxPriority = priority;
        }
      }
      tryPlay = false;

      if (slot >= 0) {
        tryPlay = soundInfo[slot][3] > maxPriority;
      }
      Sound sound = null;

      if (tryPlay) {
        int other;
        if ((other = findSoundSlot(id)) >= 0) {
          int otherPriority = soundInfo[other][3];

          boolean otherLoop = (soundInfo[other][4] >> 3 & 0x1) == 1;

          // stop lower priority sounds that are playing or waiting
          for (int k = 0; k < soundCount; k++) {
            boolean lower = soundInfo[k][3] < otherPriority;

            if ((soundStates[k] != 0) && (soundStates[k] != 4))
              lower = false;
            if (soundStates[k] == 2) lower = true;

            if (lower) {
              int otherId = soundSlots[k][0];
              int flags;
              boolean loopFlag = ((flags = soundInfo[k][4]) >> 3 & 0x1) == 1;
              boolean exclusiveFlag = (flags >> 4 & 0x1) == 1;
              boolean match = false;

              // With flag bit 4, the other sound is stopped only when both sounds have the same
              // bit 3.
              if (exclusiveFlag) {
                if (((loopFlag) && (otherLoop)) || ((!loopFlag) && (!otherLoop)))
                  match = true;
              }
              else
                match = true;
              if (match) {
                int victim;
                if ((victim = findSoundSlot(otherId)) >= 0) {
                  soundStates[victim] = 1;
                  stopOrRelease(otherId);
                }
              }
            }
          }
        }

        int index = soundSlots[slot][2];
        tryPlay = false;

        while ((!tryPlay) && (retryAttempts < 3)) {
          if (index < 0) {
            loadSoundSlot(slot);
            index = soundSlots[slot][2];
          }
          if ((index >= 0) && (soundObjects[index] != null) && 
            (!(tryPlay = ((sound = (Sound)soundObjects[index]).getState() == 1) || 
            (sound.getState() == 0)))) {
            stopAllSounds();
          }
          retryAttempts++;
        }
        // retryAttempts is static, so it is reset for the next call.
        retryAttempts = 0;

        if (tryPlay) {
          try {
            boolean gainFlag = (soundInfo[slot][4] >> 5 & 0x1) == 1;
            if (gainFlag) sound.setGain(boostGain); else
              sound.setGain(normalGain);
          }
          catch (Exception e) {
          }
          try {
            sound.play(1);
            soundStates[slot] = 0;
          }
          catch (Exception e)
          {
          }
        }
      }
    }
  }

  /**
   * Stops the slot loaded with id. Unless flag bit 1 is set, the Sound is released and the slot
   * freed to state -1, so the next play reloads the file.
   */
  public static void stopSound(int id)
  {
    Sound sound = null;
    if (id >= 0) {
      int slot = findSoundSlot(id);
      int index;
      if ((index = soundSlots[slot][2]) >= 0)
      {
        sound = (Sound)soundObjects[index];
        soundStopTimes[slot] = -1L;

        try {
          sound.stop();
        }
        catch (Exception e)
        {
        }
        soundStates[slot] = 1;

        boolean release = (soundInfo[slot][4] >> 1 & 0x1) != 1;

        if (release)
        {
          try {
            sound.release();
          }
          catch (Exception e)
          {
          }
          soundObjects[index] = null;
          soundSlots[slot][0] = -1;
          soundSlots[slot][1] = -1;
          soundSlots[slot][2] = -1;
          soundStates[slot] = -1;
        }
      }
    }
  }

  public void soundStateChanged(Sound s, int event)
  {
  }

  /**
   * Builds the sound tables. Only entries whose resource file exists are kept, compacted into
   * soundInfo, and then every slot is cleared and sounds with flag bit 0 are preloaded. When any
   * sound uses flag bit 2, the queue thread is started. The per-slot arrays are allocated on the
   * first call only and reused afterwards.
   */
  public static void initSounds()
  {
    int count = 0;

    int[][] entries = new int[0][];

    int[] present = new int[entries.length];

    String path = null;
    InputStream stream = null;
    for (int i = 0; i < entries.length; i++) {
      if (entries[i][1] < 10)
        path = "/0" + entries[i][1] + soundExtensions[entries[i][2]];
      else {
        path = "/" + entries[i][1] + soundExtensions[entries[i][2]];
      }
      // File names follow the same two-digit rule as loadSoundSlot, so file 12 becomes /12 plus
      // its extension.
      if ((stream = "".getClass().getResourceAsStream(path)) == null)
        present[i] = 0;
      else {
        present[i] = 1;
        count++;
      }
    }

    soundInfo = new int[count][8];

    int next = 0;

    for (int i = 0; i < entries.length; i++) {
      if (present[i] == 1) {
        System.arraycopy(entries[i], 0, soundInfo[(next++)], 0, 
          entries[i].length);
      }
    }
    soundCount = soundInfo.length;

    if (soundObjects == null) {
      soundObjects = new Object[soundCount];
      soundSlots = new int[soundCount][4];
      soundStates = new byte[soundCount];
      soundPendingIds = new int[soundCount];
      soundStopTimes = new long[soundCount];
    }

    for (int i = 0; i < soundCount; i++) {
      soundSlots[i][0] = -1;
      soundSlots[i][1] = -1;
      soundSlots[i][2] = -1;
      soundStates[i] = -1;
      soundPendingIds[i] = -1;
      soundStopTimes[i] = -1L;
      soundObjects[i] = null;
    }

    System.gc();

    int anyLoop = 0;
    for (int i = 0; i < soundCount; i++) {
      int flags;
      boolean keepLoaded = ((flags = soundInfo[i][4]) >> 2 & 0x1) == 1;

      boolean eager = (flags & 0x1) == 1;

      boolean preload = (eager) && (soundObjects[i] == null);

      if (preload) {
        loadSoundSlot(i);
      }
      if (keepLoaded)
        anyLoop = 1;
    }
    if ((anyLoop != 0) && (soundThread == null)) {
      soundThread = new QueueDrainer();
      soundThread.start();
    }

    initialized = true;
  }

  /**
   * Requests a sound subject to the settings. A sound with flag bit 3 plays only under setting 1
   * or 5, any other sound under setting 2 or 5, slot 0 also under setting 1, and nothing plays
   * when all are off. A sound with a group plays a random member of that group. Flag bit 2 routes
   * it through the queue thread; otherwise it plays at once unless sounds are paused. The
   * requested slot is then marked 4 unless it is already playing.
   */
  public static void playSound(int id)
  {
    int slot;
    if ((id >= 0) && ((slot = findSoundSlot(id)) >= 0)) {
      int flags;
      if ((((flags = soundInfo[slot][4]) >> 3 & 0x1) == 1) && 
        (!hasFlag(1)) && (!hasFlag(5)) || 
        ((flags >> 3 & 0x1) != 1) && 
        (!hasFlag(2)) && (slot != 0) && 
        (!hasFlag(5)) || hasFlag(0))
        return;
      boolean queued = (flags >> 2 & 0x1) == 1;

      int target = id;
      // pick a random sound from the same group
      if (soundInfo[slot][5] >= 0) {
        Vector group = new Vector(1, 1);

        int groupId = soundInfo[slot][5];
        int size = 0;

        for (int k = 0; k < soundCount; k++) {
          if ((soundInfo[slot][5] >= 0) && ((
            (size = soundInfo[k][5]) == 
            groupId)))
            group.addElement(new Integer(soundInfo[k][0]));
        }
        if ((size = group.size()) > 1) {
          target = ((Integer)group.elementAt(randomInt(size)))
            .intValue();
        }
      }
      if (queued) {
        if (!QueueDrainer.loopActive) {
          soundThread = new QueueDrainer();
          soundThread.start();
        }

        QueueDrainer.enqueue(target);
      }
      else {
        playSoundIfEnabled(target);
      }
      if (soundStates[slot] != 0)
        soundStates[slot] = 4;
    }
  }

  /**
   * Queued sounds are stopped by signalling the queue thread, and others stop at once. Ids below
   * 0, as held by free slots, are ignored.
   */
  public static void stopOrRelease(int id) {
    if (id >= 0) {
      int slot = findSoundSlot(id);
      boolean queued = (soundInfo[slot][4] >> 2 & 0x1) == 1;

      if (queued) {
        QueueDrainer.signal(id);
      } else {
        stopSound(id);
      }
    }
  }

  /**
   * Free slots hold id -1, which stopOrRelease skips.
   */
  public static void stopAllSounds()
  {
    for (int i = 0; i < soundCount; i++) {
      stopOrRelease(soundSlots[i][0]);
    }
  }

  public static void playSoundIfEnabled(int id)
  {
    if (!soundPaused) playSoundEffect(id);
  }

  /**
   * Stops every playing or requested slot, marks it 3 and remembers its id so resumeSounds can
   * request it again. The pause start time is taken from the first of repeated calls.
   */
  public static void pauseSounds()
  {
    if (!soundPaused) pauseStartTime = System.currentTimeMillis();
    soundPaused = true;

    for (int i = 0; i < soundCount; i++)
      if ((soundStates[i] == 0) || (soundStates[i] == 4)) {
        int id;
        soundPendingIds[i] = (id = soundSlots[i][0]);

        stopOrRelease(id);

        soundStates[i] = 3;
      }
  }

  /**
   * Requests every paused slot again through playSound, so the current settings decide whether it
   * actually sounds.
   */
  public static void resumeSounds()
  {
    soundPaused = false;

    for (int i = 0; i < soundCount; i++)
      if (soundStates[i] == 3) {
        playSound(soundPendingIds[i]);
      }
  }

  /**
   * Prefers a slot currently loaded with id, otherwise the table row whose id matches; -1 when
   * there is none.
   */
  public static int findSoundSlot(int id)
  {
    int slot = -1;

    for (int k = 0; k < soundCount; k++) {
      if (soundSlots[k][0] == id) {
        slot = k;
        break;
      }
    }

    if (slot == -1) {
      for (int k = 0; k < soundCount; k++) {
        if (soundInfo[k][0] == id) {
          slot = k; break;
        }
      }
    }
    return slot;
  }

  private static int getSoundState(int id)
  {
    int slot = findSoundSlot(id);

    byte state = -1;

    if (slot >= 0)
      state = soundStates[slot];
    return state;
  }

  /**
   * Draws a check row at y and returns its height, which is the font height plus 12. With no
   * Graphics or text it only measures, which measureMenu relies on. For a 14-pixel font, the row
   * is 26 pixels high and the box is 9 pixels, inset (18 - 9) / 2 = 4 from the row top. State 1
   * fills an inner square, inset by 2 when the box is at least 8 pixels, and a selected row
   * scrolls the list to stay visible.
   */
  private static int drawCheckItem(Graphics g, String text, int y, boolean selected, int index)
  {
    Font font = GameCanvas.fonts[1];
    int titleHeight = font.getHeight() + 4;
    int totalHeight = titleHeight + 5 + 3;

    int iconSize = titleHeight >> 1;
    int iconX = listX + 5;
    int iconY = (titleHeight - iconSize >> 1) + y;
    int textX = iconX + iconSize + 10;

    if ((g == null) || (text == null)) return totalHeight;

    g.setClip(listX, listY, listWidth, listHeight);

    if (selected) {
      g.setColor(GameCanvas.palette[14]);

      g.fillRect(listX, y, listWidth, titleHeight);
      gameCanvas.setWidget(1, textX, y, listWidth - 
        textX, titleHeight, 409);
      gameCanvas.drawWrappedText(text, 1, font, g, 
        GameCanvas.palette[15], GameCanvas.palette[16]);

      clampScroll(y, totalHeight, selectedRow);
    }
    else {
      g.setClip(listX, listY, listWidth, listHeight);

      if ((y > -totalHeight) && (y <= GameCanvas.screenHeight)) {
        g.setColor(GameCanvas.palette[9]);
        g.fillRect(listX, y, listWidth, titleHeight);
        gameCanvas.setWidget(0, textX, y, listWidth - 
          textX, titleHeight, 409);
        gameCanvas.drawWrappedText(text, 0, font, g, 
          GameCanvas.palette[10], 
          GameCanvas.palette[12]);
      }
    }
    if ((y > -totalHeight) && (y <= GameCanvas.screenHeight)) {
      g.setClip(listX, listY, listWidth, listHeight);

      byte flag = checkStates[index];
      if (iconSize >= 8) {
        g.setColor(GameCanvas.palette[0]);
        g.fillRect(iconX, iconY, iconSize, iconSize);
        g.setColor(GameCanvas.palette[3]);
        g.drawRect(iconX, iconY, iconSize - 1, iconSize - 1);
      } else {
        g.setColor(GameCanvas.palette[0]);
        g.fillRect(iconX, iconY, iconSize, iconSize);
      }
      if (flag == 1) {
        g.setColor(GameCanvas.palette[3]);
        if (iconSize >= 8) {
          iconX += 2;
          iconSize -= 4;
          iconY = (titleHeight - iconSize >> 1) + y;
        }
        g.fillRect(iconX, iconY, iconSize, iconSize);
      }
    }
    return totalHeight;
  }

  /**
   * Draws a selectable row and returns its height. With null Graphics it only measures, but a
   * selected row still calls clampScroll, so measureMenu also keeps the selection in view. Screens
   * other than 0, 2 and 7 clip one row lower, below their title row.
   */
  private static int drawRowItem(Graphics g, String text, int y, int index, boolean selected)
  {
    Font font = GameCanvas.fonts[1];
    int titleHeight = font.getHeight() + 4;
    int totalHeight = titleHeight + 5 + 3;
    int textColor = 0;

    if (g != null) {
      if ((currentScreen == 0) || (currentScreen == 2) || (currentScreen == 7))
        g.setClip(0, listY - 1, GameCanvas.screenWidth, listHeight);
      else {
        g.setClip(0, listY - 1 + totalHeight, GameCanvas.screenWidth, 
          listHeight);
      }
      // entries above the unlocked level use their own colour
      if ((index > instance.unlockedDifficulty) && (currentScreen == 18)) {
        textColor = 39;
      }

      if (selected) {
        if (textColor == 0) textColor = 15;

        g.setColor(GameCanvas.palette[14]);

        g.fillRect(listX, y, listWidth, titleHeight);
        gameCanvas.setWidget(1, listX, y, listWidth, titleHeight, 412);
        gameCanvas.drawWrappedText(text, 1, font, g, 
          GameCanvas.palette[textColor], GameCanvas.palette[16]);
      }
      else {
        if (textColor == 0) textColor = 10;

        if ((y > -totalHeight) && (y <= GameCanvas.screenHeight)) {
          int shadowColor = -1;

          if ((currentScreen == 0) || (currentScreen == 7)) {
            g.setColor(GameCanvas.palette[8]);
            shadowColor = 11;
          } else {
            g.setColor(GameCanvas.palette[9]);
            shadowColor = 12;
          }

          g.fillRect(listX, y, listWidth, titleHeight);
          gameCanvas.setWidget(0, listX, y, listWidth, titleHeight, 412);
          gameCanvas.drawWrappedText(text, 0, font, g, 
            GameCanvas.palette[textColor], 
            GameCanvas.palette[shadowColor]);
        }
      }
    }
    if (selected) {
      clampScroll(y, totalHeight, selectedRow);
    }

    return totalHeight;
  }

  private static int drawIconRow(Graphics g, int imageId, int y)
  {
    Image img = null;
    int iconHeight = img.getHeight();
    int iconWidth = img.getWidth();

    if ((g != null) && (y > -iconHeight) && (y < GameCanvas.screenHeight)) {
      g.drawImage(img, listX + (listWidth - iconWidth >> 1), y, Graphics.TOP | Graphics.LEFT);
    }
    return iconHeight + 5;
  }

  /**
   * Draws wrapped lines on a box that starts one row below listY and returns lines times font
   * height plus 4. Only lines that fit wholly between listY and one row above the list bottom are
   * drawn. The kind of the screen's second row, screenMenus[currentScreen][6], picks the
   * alignment: 107 centres and other kinds align left.
   */
  private static int drawTextBlock(Graphics g, String[] lines, int y)
  {
    if (lines == null)
      return 0;
    Font font = GameCanvas.fonts[1];
    int lineHeight = font.getHeight();
    int lineCount = lines.length;
    int totalHeight = lineHeight * lineCount + 4;

    if (g == null) return totalHeight;
    int ty = y;

    g.setClip(0, listY, GameCanvas.screenWidth, listHeight);
    g.setColor(GameCanvas.palette[19]);
    g.fillRect(4, listY + (GameCanvas.fonts[1].getHeight() + 4 + 5 + 3), 
      GameCanvas.screenWidth - 8, totalHeight);

    g.setClip(0, listY, GameCanvas.screenWidth, listHeight);
    g.setColor(GameCanvas.palette[20]);
    g.setFont(font);

    int kind = screenMenus[currentScreen][6];

    for (int i = 0; i < lineCount; i++) {
      if ((ty >= listY) && (ty + lineHeight <= listY + listHeight - (
        GameCanvas.fonts[1].getHeight() + 4 + 5 + 3) - 2))
        if (kind == 107)
          drawColoredText(g, "" + lines[i], GameCanvas.screenWidth / 2, ty + (
            GameCanvas.fonts[1].getHeight() + 4 + 5 + 3) + 2, Graphics.TOP | Graphics.HCENTER);
        else {
          drawColoredText(g, "" + lines[i], listX + 4, ty + (
            GameCanvas.fonts[1].getHeight() + 4 + 5 + 3) + 2, Graphics.TOP | Graphics.LEFT);
        }
      ty += lineHeight;
    }
    return totalHeight;
  }

  /**
   * Draws a title bar that reaches five pixels past the list on both sides and returns the row
   * height; null Graphics only measures.
   */
  private static int drawTitle(Graphics g, String text, int y)
  {
    Font font = GameCanvas.fonts[1];
    int titleHeight = font.getHeight() + 4;
    int totalHeight = titleHeight + 5 + 3;

    int boxX = listX - 5;
    int boxWidth = listWidth + 10;

    if (g == null) return totalHeight;
    g.setClip(0, listY - 1, GameCanvas.screenWidth, listHeight);

    g.setColor(GameCanvas.palette[8]);

    g.fillRect(boxX, y, boxWidth, titleHeight);
    gameCanvas.setWidget(5, listX, y, listWidth, titleHeight, 412);
    gameCanvas.drawWrappedText(text, 5, font, g, 
      GameCanvas.palette[5], GameCanvas.palette[6]);

    g.setClip(0, listY, GameCanvas.screenWidth, listHeight);

    return totalHeight;
  }

  /**
   * Draws the soft key bar and returns its height, strip 5's frame height plus 6. On screens whose
   * second row is kind 1 or 103, the scroll arrows follow the content height. On other screens
   * they follow the selection, shown only when the last selectable row index is at least the
   * number of rows that fit. Arrow codes: 0 up, 1 down, 2 both.
   */
  public static int drawBottomBar(Graphics g)
  {
    int barHeight = layout[39] + 4 + 2;
    boolean canUp = false;
    boolean canDown = false;
    int barY = GameCanvas.screenHeight - barHeight;

    if (g == null) return barHeight;

    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    g.setColor(GameCanvas.palette[29]);
    g.fillRect(0, barY, GameCanvas.screenWidth, barHeight);
    g.setColor(GameCanvas.palette[30]);
    g.drawLine(0, barY, GameCanvas.screenWidth, barY);
    g.setColor(GameCanvas.palette[31]);
    g.drawLine(0, barY + 1, GameCanvas.screenWidth, barY + 1);

    g.setColor(GameCanvas.palette[0]);

    int menuSize = 0;

    menuSize = measureMenu(currentScreen);

    int kind;
    if (((kind = screenMenus[currentScreen][6]) == 1) || (kind == 103)) {
      if (menuSize > listHeight) {
        int contentBottom = menuSize - listY - listHeight;
        if (-scrollY < contentBottom) canDown = true;
        if (scrollY < listY) canUp = true;
      }
    } else {
      int itemsOnScreen = listHeight / (GameCanvas.fonts[1]
        .getHeight() + 4 + 5 + 3);
      if (itemsOnScreen <= findLastSelectable(currentScreen)) {
        if (selectedRow > findFirstSelectable(currentScreen))
          canUp = true;
        if (selectedRow < findLastSelectable(currentScreen)) {
          canDown = true;
        }
      }
    }
    short iconW = layout[38];
    int iconY = (layout[39] + 4 + 2 + layout[39] + 2) / 2 - 2;

    if ((leftSoftCommand != -1) && (leftSoftFrame != -1)) {
      drawMiscImage(g, 5, GameCanvas.screenHeight - iconY, 5, 
        leftSoftFrame);
    }
    if ((rightSoftCommand != -1) && (rightSoftFrame != -1)) {
      drawMiscImage(g, GameCanvas.screenWidth - iconW - 5, 
        GameCanvas.screenHeight - iconY, 5, rightSoftFrame);
    }

    int arrow = -1;
    if ((canDown) && (canUp)) arrow = 2; else
      if (canUp) arrow = 0; else
        if (canDown) arrow = 1;
    drawScrollArrows(g, arrow, layout[39] + 4 + 2, 2);
    return barHeight;
  }

  /**
   * Runs a packed command: the low byte selects the action and bits 8 to 15 carry its argument, as
   * screenMenus rows and soft keys supply it. The actions are: open a screen (14), leave a game
   * for the main menu (4), save or reload settings (9, 10), go back (8), and change state through
   * TimedDispatch or directly (13, 15). Then: exit (2), resume (3), restart the page (21), choose
   * a band (16), the gallery (17), best-time screens (18 to 20), continue or new game (22, 23) and
   * activate the selected row (24).
   */
  static void handleCommand(int command)
  {
    switch (command & 0xFF)
    {
    case 14:
      if (!menuReady) {
        navStack.removeAllElements();
        menuReady = true;
      }
      openScreen(command >> 8 & 0xFF);
      break;
    case 4:
      // On a band's first page, elapsedTime is cleared before the game is saved.
      if (instance.getStepNumber() <= 1) { elapsedTime = 0L; }
      instance.saveGame(3);
      instance.message = null; messageLines = null;
      if (gameCanvas.overlayShown) gameCanvas.overlayShown = false;
      instance.inGame = false; navStack.removeAllElements();
      openScreen(0);
      break;
    case 9:
      // Settings are saved first, so the hasFlag calls below read the new choice. Sounds stop
      // under setting 2. When sound is neither off nor setting 2, the main menu starts sound 1,
      // and a game starts sound 2 under setting 1; when sound is off, everything stops.
      saveSettings();
      if (hasFlag(2)) stopAllSounds();
      if ((!hasFlag(0)) && (!hasFlag(2))) {
        if (!instance.inGame) {
          if (!hasFlag(0)) playSound(1);
        }
        else if (hasFlag(1)) playSound(2);
      } else stopAllSounds();
      popMenuState();
      break;
    case 10:
      loadSettings();
      popMenuState();
      break;
    case 8:
      popMenuState();
      break;
    default:
      break;
    case 13:
      new TimedDispatch(gameCanvas, command >> 8 & 0xFF, -1);
      menuReady = false;
      break;
    case 15:
      menuReady = false;
      gameCanvas.changeState(command >> 8 & 0xFF); break;
    case 2:
      gameCanvas.changeState(3);
      instance.destroyApp(false);
      break;
    case 3:
      gameCanvas.resumeGame();
      instance.inGame = false;
      instance.dirty = true;
      break;
    case 21:
      menuReady = false; instance.message = null;
      messageLines = null;
      // Restarts the current page with the same band and move count: a new board on a fresh grid,
      // music restarted under setting 1, and state 7 to show the digits.
      instance.setGridSize(instance.difficulty);
      instance.loadLevel(instance.stepIndex, true);
      if (gameCanvas.overlayShown) gameCanvas.resumeGame();
      if (hasFlag(1)) { stopAllSounds(); playSound(2); }
      gameCanvas.changeState(7);
      break;
    case 16:
      int level;
      // The row argument, menu[(selectedRow << 2) + 3], is the band, and a locked band is ignored.
      if ((level = screenMenus[currentScreen][(selectedRow << 2) + 3]) <= 
        instance.unlockedDifficulty) {
        if (gameCanvas.overlayShown) gameCanvas.resumeGame();
        menuReady = false;
        instance.difficulty = ((byte)level);
        instance.selectedLevel = instance.difficulty;
        gameCanvas.changeState(6);
      }
      break;
    case 17:
      menuReady = false;
      if (instance.highestStep > 0) instance.galleryIndex = 0; else
        instance.galleryIndex = -1;
      GameCanvas.loader = new TimedDispatch(gameCanvas, 2, 
        4111);
      break;
    case 18:
      // A band without a recorded time opens screen 20 after its title id, screenMenus[20][4], is
      // set to the band's label id 3, 25 or 1. These are the ids the level rows use on screen 9.
      int selected = screenMenus[currentScreen][(selectedRow << 2) + 3];
      instance.selectedLevel = selected;
      navStack.push(new Integer(currentScreen));
      navStack.push(new Integer(selectedRow));
      navStack.push(new Integer(scrollY));
      if (instance.selectedLevel == 0) {
        if (instance.hasBestTime(instance.selectedLevel))
          openScreen(10);
        else {
          screenMenus[20][4] = 3;
          openScreen(20);
        }
      }
      else if (instance.selectedLevel == 1) {
        if (instance.hasBestTime(instance.selectedLevel))
          openScreen(11);
        else {
          screenMenus[20][4] = 25;
          openScreen(20);
        }
      }
      else if (instance.selectedLevel == 2) {
        if (instance.hasBestTime(instance.selectedLevel))
          openScreen(12);
        else {
          screenMenus[20][4] = 1;
          openScreen(20);
        }
      }

      break;
    case 19:
      // The reset confirmation opens only when the band has a time.
      if (instance.bestTimes[instance.selectedLevel] > 0L)
      {
        navStack.push(new Integer(currentScreen));
        navStack.push(new Integer(selectedRow));
        navStack.push(new Integer(scrollY));
        openScreen(13);
        menuReady = true;
      }
      break;
    case 20:
      if (instance.bestTimes[instance.selectedLevel] > 0L)
      {
        // Clears the band's record and saves it. Back then restores the previous state, and screen
        // 20 is shown for the now empty band.
        instance.bestScores[instance.selectedLevel] = 0;
        instance.bestTimes[instance.selectedLevel] = 0L;
        instance.saveBestTimes();
        popMenuState();
        if (instance.selectedLevel == 0) screenMenus[20][4] = 3;
        else if (instance.selectedLevel == 1) screenMenus[20][4] = 25;
        else if (instance.selectedLevel == 2) screenMenus[20][4] = 1;
        openScreen(20);

        menuReady = true; } break;
    case 22:
      // stepIndex -1 means there is nothing to continue, so the band list opens instead of screen
      // 19.
      if (instance.stepIndex != -1) {
        navStack.push(new Integer(currentScreen));
        navStack.push(new Integer(selectedRow));
        navStack.push(new Integer(scrollY));
        openScreen(19);
      } else {
        navStack.push(new Integer(currentScreen));
        navStack.push(new Integer(selectedRow));
        navStack.push(new Integer(scrollY));
        openScreen(18);
      }
      menuReady = true;
      break;
    case 23:
      instance.newRecord = false;
      // Band page counts are rebuilt first because later steps use them. A saved game with a
      // non-zero clock offers screen 1 before the band list.
      instance.buildStepCounts();
      if (recordStoreExists(3))
        instance.loadGame(3); else
        elapsedTime = 0L;
      if (elapsedTime != 0L) {
        navStack.push(new Integer(currentScreen));
        navStack.push(new Integer(selectedRow));
        navStack.push(new Integer(scrollY));
        openScreen(1);
      } else {
        openScreen(18);
      }
      menuReady = true;
      break;
    case 24:
      activateRow();
      break;
    }
  }

  /**
   * Returns the total height of the current screen's rows by calling each draw routine with null
   * Graphics, and refreshes rowCount. Header and soft key rows add nothing, and kind 50 is
   * measured but not added. Because drawRowItem scrolls for the selected row even when measuring,
   * calling this after a selection change brings that row into view.
   */
  private static int measureMenu(int screen) {
    int total = 0;
    int size = 0;
    int y = scrollY;
    int[] menu = screenMenus[screen];
    rowCount = countRows(screen);
    Font titleFont = GameCanvas.fonts[1];
    Font textFont = GameCanvas.fonts[1];
    int titleHeight = titleFont.getHeight();
    int textHeight = textFont.getHeight();

    int titleCount = 0;
    int textCount = 0;
    for (int k = 0; k < rowCount; k++) {
      int kind;
      String text = null;
      if ((rowTexts != null) && (rowTexts[k] != null)) {
        text = rowTexts[k];
      }
      int baseOffset = k << 2;
      switch (kind = menu[(baseOffset + 2)]) {
      case 1:
      case 2:
      case 3:
        break;
      case 50:
        drawTitle(null, text, 0);
        break;
      case 52:
        size = drawTitle(null, text, 0);
        total += size;
        y += size;
        break;
      case 102:
        size = drawCheckItem(null, text, y, k == 
          selectedRow, textCount);
        total += size;
        textCount++;
        y += size;
        break;
      case 103:
      case 104:
      case 107:
        String[] lines = rowLines[titleCount];
        titleCount++;
        size = drawTextBlock(null, lines, 0);
        total += size;
        y += size;
        break;
      case 105:
        size = drawIconRow(null, menu[(baseOffset + 1)], 0);
        total += size;
        y += size;
        break;
      default:
        boolean selected = k == selectedRow;
        size = drawRowItem(null, text, y, menu[(
          baseOffset + 3)], selected);
        total += size;
        y += size;
      }
    }
    return total;
  }

  /**
   * Resets the canvas scroll state for widgets 0, 1, 2 and 5 after selection or screen changes.
   */
  private static void resetScroll() {
    gameCanvas.setScroll(0, 0, 0);

    gameCanvas.setScroll(1, -1, 0);

    gameCanvas.setScroll(2, -1, 0);
    gameCanvas.setScroll(5, -1, 0);
    gameCanvas.scrollFirst = true;
  }

  /**
   * Shifts scrollY so a row spanning y to y + totalHeight lies within the list. With listY 36,
   * listHeight 130 and a 26-pixel row at 150, the bottom 176 exceeds 166, so scrollY drops by 10.
   * The first selectable row always resets scrollY to listY.
   */
  private static void clampScroll(int y, int totalHeight, int index)
  {
    int bottom = y + totalHeight;
    int limit = listY + listHeight;

    int delta = 0;
    if (bottom > limit) {
      delta = bottom - limit;
      scrollY -= delta;
      instance.dirty = true;
    } else if (y < listY) {
      delta = listY - y;
      scrollY += delta;
      instance.dirty = true;
    }
    if (index == findFirstSelectable(currentScreen))
      scrollY = listY;
  }

  /**
   * One row per four table ints; screen 8's empty table gives 0.
   */
  private static int countRows(int screen)
  {
    int count = 0; int[] menu = screenMenus[screen];

    int rows = menu.length / 4;
    for (int i = 0; i < rows; i++) {
      count++;
    }
    return count;
  }

  /**
   * Selectable rows are kinds 100 to 199.
   */
  private static int countSelectable(int screen)
  {
    int count = 0; int[] menu = screenMenus[screen];

    int rows = menu.length / 4;
    int offset = 0;
    for (int i = 0; i < rows; i++) {
      int kind = menu[(offset + 2)];
      offset += 4;
      if ((kind > 99) && (kind < 200)) {
        count++;
      }
    }
    return count;
  }

  private static String getRowText(int screen, int row)
  {
    String text = "";

    int[] menu = screenMenus[screen];

    int id;
    if ((id = menu[(row << 2)]) >= 0) {
      text = getText(id);
    }
    return text;
  }

  /**
   * Index of the first selectable row, or -1 when there is none, as on screen 8.
   */
  private static int findFirstSelectable(int screen)
  {
    int select = -1;

    int[] menu = screenMenus[screen];

    boolean done = false; for (int k = 0; !done; k++) {
      int offset;
      if ((offset = (k << 2) + 2) <= menu.length) {
        int kind;
        if ((kind = menu[offset]) > 99) if (kind < 200) {
          select = k;
          done = true;
        }
      } else {
        done = true;
      }
    }
    return select;
  }

  private static int findLastSelectable(int screen)
  {
    int select = -1;

    int[] menu = screenMenus[screen];
    int rows = menu.length / 4;

    for (int k = rows - 1; k >= 0; k--) {
      int kind;
      if ((kind = menu[(k << 2) + 2]) > 99) {
        if (kind < 200) {
          select = k;
          break;
        }
      }
    }
    return select;
  }

  /**
   * Moves the selection down one selectable row. On a text or image row it scrolls one step while
   * content remains below, a full row on list screens and one text line on others. It leaves that
   * row only when drawMenu saw a later selectable row. Otherwise it steps to the next row, passes
   * unselectable rows by recursion and stops at the last selectable row. Remeasuring at the end
   * lets clampScroll follow the new row.
   */
  static void moveSelectionDown()
  {
    int height;
    if ((currentScreen == 2) || (currentScreen == 0) || 
      (currentScreen == 18) || (currentScreen == 9) || 
      (currentScreen == 1) || (currentScreen == 7))
      height = GameCanvas.fonts[1].getHeight() + 4 + 5 + 3;
    else {
      height = GameCanvas.fonts[1].getHeight();
    }
    if (countSelectable(currentScreen) > 0) {
      int[] menu = screenMenus[currentScreen];

      int curKind = menu[((selectedRow << 2) + 2)];

      int rows = menu.length / 4;

      // text blocks scroll line by line before the selection moves on
      if ((curKind == 103) || (curKind == 104) || (curKind == 105)) {
        int contentBottom = measureMenu(currentScreen) - 
          listY - listHeight;
        if (-scrollY < contentBottom) scrollY -= height;

        if (moreBelow) {
          if (firstSelectableBelow >= 0)
            selectedRow = firstSelectableBelow;
          else
            selectedRow += 1;
        }
        return;
      }
      if (++selectedRow >= rows)
        selectedRow--;
      int nextKind;
      if (((nextKind = menu[(selectedRow << 2) + 2]) <= 99) || (nextKind >= 200)) {
        int last = findLastSelectable(currentScreen);
        if (selectedRow >= last) selectedRow = last; else {
          moveSelectionDown();
        }
      }
    }
  
    resetScroll();
    measureMenu(currentScreen);
  }

  /**
   * Mirrors moveSelectionDown. On a text row it scrolls up while scrollY is below listY and
   * otherwise steps up a row. From other rows it jumps to the row drawMenu recorded above, or
   * steps up by one. A move above the first selectable row is undone, and unselectable rows are
   * passed by recursion.
   */
  static void moveSelectionUp()
  {
    boolean hasSelectable = countSelectable(currentScreen) > 0;

    int previous = selectedRow;

    int height;
    if ((currentScreen == 2) || (currentScreen == 0) || 
      (currentScreen == 18) || (currentScreen == 9) || 
      (currentScreen == 1) || (currentScreen == 7))
      height = GameCanvas.fonts[1].getHeight() + 4 + 5 + 3;
    else {
      height = GameCanvas.fonts[1].getHeight();
    }
    if (hasSelectable) {
      int[] menu = screenMenus[currentScreen];

      int curKind = menu[((selectedRow << 2) + 2)];

      if ((curKind == 103) || (curKind == 104) || (curKind == 105))
      {
        if (scrollY < listY)
          scrollY += height;
        else {
          selectedRow--;
        }
        if ((moreAbove) && (previous == selectedRow)) {
          selectedRow--;
        }
      }
      else if ((firstSelectableAbove >= 0) && (firstSelectableAbove < selectedRow))
        selectedRow = firstSelectableAbove;
      else
        selectedRow--;
      if (selectedRow < findFirstSelectable(currentScreen)) {
        selectedRow = previous;
      }
      int nextKind;
      if (((nextKind = menu[((selectedRow << 2) + 2)]) <= 99) || (nextKind >= 200)) {
        moveSelectionUp();
      }

    }

    resetScroll();
    measureMenu(currentScreen);
  }

  /**
   * Acts on the selected row by its kind: 101 runs its target as a command, 100 pushes the back
   * state and opens the target screen, and 102 checks the item. Out-of-range selections, such as
   * -1 on a screen with no selectable rows, do nothing.
   */
  static void activateRow()
  {
    int rows = screenMenus[currentScreen].length / 4;

    if ((selectedRow < 0) || (selectedRow >= rows)) {
      return;
    }
    int[] menu = screenMenus[currentScreen];

    int base = selectedRow << 2;

    int target = menu[(base + 1)];

    int kind = menu[(base + 2)];

    int arg = menu[(base + 3)];

    switch (kind)
    {
    case 51:
      break;
    case 101:
      handleCommand(target);
      break;
    case 100:
      navStack.push(new Integer(currentScreen));
      navStack.push(new Integer(selectedRow));
      navStack.push(new Integer(scrollY));
      openScreen(target);
      break;
    case 102:
      int rowIndex = -1;

      // Converts the table row into an index among check rows, since checkStates holds check rows
      // only.
      for (int k = 0; k <= selectedRow; k++) {
        if (screenMenus[currentScreen][((k << 
          2) + 2)] == 
          102) {
          rowIndex++;
        }
      }

      int total = countRows(currentScreen);

      // entries of the same group are unchecked first
      if (arg >= 0) {
        int idx = 0;
        for (int k = 0; k < total; k++) {
          if (screenMenus[currentScreen][((k << 
            2) + 2)] == 
            102) {
            if (screenMenus[currentScreen][((k << 
              2) + 3)] == 
              arg) checkStates[idx] = 2;
            idx++;
          }

        }

      }

      checkStates[rowIndex] = 1;
      // The item's target maps to a sound mode: 0 off, 1, 2, and 7 selecting setting 5. Command 9
      // is the only place the choice is written to the record store.
      switch (target) {
      case 0:
        setFlag(0, 1);
        break;
      case 1:
        setFlag(1, 1);
        break;
      case 2:
        setFlag(2, 1);
        break;
      case 7:
        setFlag(5, 1);
      }
    }
  }

  /**
   * Draws the rows of the current screen from scrollY downwards; each row is first measured with
   * null Graphics and drawn only when it overlaps the list. It also records what was visible.
   * moreBelow and firstSelectableBelow are set when a row after the selection is visible, and
   * moreAbove and firstSelectableAbove when a text block follows a visible row before it. The move
   * methods read these on the next key press. Rows of negative kind are skipped.
   */
  static void drawMenu(Graphics g) {
    if (currentScreen == -1) return;
    int[] menu = screenMenus[currentScreen];
    int y = scrollY;
    int textIndex = 0;
    int checkIndex = 0;
    moreBelow = false;
    moreAbove = false;
    boolean anyVisible = false;
    rowSeen = false;

    firstSelectableBelow = -1;
    firstSelectableAbove = -1;

    for (int k = 0; k < rowCount; k++) {
      String text = null;
      int kind;
      if ((kind = menu[((k << 2) + 2)]) < 0) {
        continue;
      }
      int baseOffset = k << 2;

      if ((rowTexts != null) && (rowTexts[k] != null))
        text = rowTexts[k];
      else {
        text = "null";
      }
      g.setClip(listX, 
        listY, listWidth, listHeight);
      switch (kind) {
      case 1:
        Font font = GameCanvas.fonts[1];
        int titleHeight = font.getHeight() + 4;
        int boxX = listX - 5;
        int boxWidth = listWidth + 10;
        if (g != null) {
          g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
          g.setColor(GameCanvas.palette[8]);
          g.fillRect(boxX, listY, boxWidth, titleHeight);
          gameCanvas.setWidget(2, listX, listY, listWidth, titleHeight, 156);
          gameCanvas.drawWrappedText(text, 2, font, g, 
            GameCanvas.palette[5], GameCanvas.palette[6]);
        }
        break;
      case 2:
      case 3:
        break;
      case 50:
        drawTitle(g, text, listY);
        break;
      case 51:
        // The background and logo repaint only while dirty and stay in place on other frames.
        if ((instance.dirty) && (g != null)) {
          drawBackground(g, 0, layout[46] + 2 + 4);
          if (instance.miscImages[6] != null) {
            short logoWidth = layout[45];
            int logoX = GameCanvas.screenWidth - logoWidth >> 1;
            drawMiscImage(g, logoX, 2, 6, 0);
          }
        }
        break;
      case 52:
        y += drawTitle(g, text, y);
        break;
      case 103:
      case 104:
      case 107:
        String[] lines = rowLines[textIndex];
        textIndex++;
        int h = drawTextBlock(null, lines, y);
        int bottom = y + h;
        int limit = listY + listHeight;
        if ((bottom > listY) && (y < limit)) {
          drawTextBlock(g, lines, y);
          anyVisible = true;
          if ((rowSeen) && (lastRowIndex < selectedRow)) {
            moreAbove = true;
            firstSelectableAbove = k;
          }
        }
        // On screen 14, later rows start at the block's own position.
        if (currentScreen != 14) y += h;
        break;
      case 105:
        int imageId = menu[(baseOffset + 1)];
        h = drawIconRow(null, imageId, y);
        bottom = y + h;
        limit = listY + listHeight;
        if ((bottom > listY) && (y < limit)) {
          drawIconRow(g, imageId, y);
          anyVisible = true;
          if ((rowSeen) && (lastRowIndex < selectedRow)) {
            moreAbove = true;
          }
        }
        y += h;
        break;
      case 106:
        break;
      default:
        boolean selected = k == selectedRow;
        if (kind == 102)
          h = drawCheckItem(null, text, y, selected, checkIndex);
        else
          h = drawRowItem(null, text, y, menu[(baseOffset + 3)], selected);
        rowSeen = true;
        bottom = y + h;
        limit = listY + listHeight;
        if (((bottom > listY) && (y < limit)) || (selected)) {
          if (kind == 102) {
            drawCheckItem(g, text, y, selected, checkIndex);
            checkIndex++;
          } else {
            int offset = 0;
            // Rows on screens other than 0, 2 and 7 are drawn one row lower, under the title.
            if ((currentScreen != 0) && (currentScreen != 2) && 
              (currentScreen != 7))
              offset = GameCanvas.fonts[1].getHeight() + 4 + 5 + 3;
            if (y > listY - 1) {
              drawRowItem(g, text, y + offset, menu[(baseOffset + 3)], selected);
            }
          }
          if ((anyVisible) && (k > selectedRow)) {
            moreBelow = true;
            if (firstSelectableBelow < 0) firstSelectableBelow = k;
          }
          rowSeen = true;
          lastRowIndex = k;
        } else if (kind == 102) {
          checkIndex++;
        }
        y += h;
      }
    }
  }

  /**
   * Pops scroll, row and screen, the reverse of the push order callers use, and reopens the
   * screen. Row and scroll are restored afterwards because openScreen resets them.
   */
  static void popMenuState()
  {
    if (!navStack.empty()) {
      int scroll = ((Integer)navStack.pop()).intValue();
      int row = ((Integer)navStack.pop()).intValue();
      openScreen(((Integer)navStack.pop()).intValue());
      selectedRow = row;
      scrollY = scroll;
    }
  }

  /**
   * Opens screen: fixes list geometry, resets soft keys and scroll, fetches row texts, sets check
   * states from the settings, wraps text blocks, measures rows and selects the first selectable
   * row. The list height is rounded down to whole rows. For a 208-pixel screen with logo height 30
   * and bar frame 14, the space is 208 - 36 - 20 = 152, which holds five 26-pixel rows, so the
   * height is 130.
   */
  static void openScreen(int screen)
  {
    instance.dirty = true;

    rowTexts = null;
    rowLines = null;
    rowCount = 0;

    currentScreen = screen;
    listX = 10;
    listY = layout[46] + 2 + 4;
    listWidth = GameCanvas.screenWidth - 20;

    listHeight = (GameCanvas.screenHeight - (layout[46] + 2 + 4) - (
      layout[39] + 4 + 2)) / (GameCanvas.fonts[1].getHeight() + 
      4 + 5 + 3) * 
      (GameCanvas.fonts[1].getHeight() + 4 + 5 + 3);

    resetScroll();

    if ((currentScreen == 0) || (currentScreen == 2) || 
      (currentScreen == 7))
      gameCanvas.setWidgetBounds(0, listX, listY, listWidth, 
        listHeight);
    else {
      gameCanvas.setWidgetBounds(0, listX, listY + (
        GameCanvas.fonts[1].getHeight() + 4 + 5 + 3), 
        listWidth, 
        listHeight);
    }gameCanvas.setWidgetBounds(1, listX, listY, listWidth, 
      listHeight);
    gameCanvas.setWidgetBounds(5, listX, listY, listWidth, 
      listHeight);

    scrollY = listY;

    int[] menu = screenMenus[currentScreen];

    rowCount = countRows(screen);

    if ((rowTexts == null) || (rowTexts.length != rowCount)) {
      rowTexts = new String[rowCount];
    }
    int rowCounterTitle = 0;
    int rowCounterCheck = 0;
    int rowCounterText = 0;

    rightSoftCommand = -1;
    leftSoftCommand = -1;
    rightSoftFrame = -1;
    leftSoftFrame = -1;

    for (int k = 0; k < rowCount; k++) {
      int kind;
      switch (kind = menu[((k << 2) + 2)]) {
      case 2:
        getText(menu[(k << 2)]);
        leftSoftCommand = menu[((k << 2) + 1)];
        leftSoftFrame = menu[((k << 2) + 3)];
        break;
      case 3:
        getText(menu[(k << 2)]);
        rightSoftCommand = menu[((k << 2) + 1)];
        rightSoftFrame = menu[((k << 2) + 3)];
        break;
      // Falls through, so check rows also get their text.
      case 102:
        rowCounterCheck++;
      default:
        rowTexts[k] = getRowText(screen, k);
        break;
      case 103:
      case 104:
      case 107:
        rowCounterTitle++;
      }
      // Any row of kind 100 to 149 on the screen gives a default left soft key that activates the
      // selection.
      if ((kind > 99) && (kind < 200)) {
        if ((kind > 99) && (kind < 150))
          rowCounterText = 1;
      }
    }

    if (rowCounterCheck > 0) {
      if ((checkStates == null) || (checkStates.length != rowCounterCheck))
        checkStates = new byte[rowCounterCheck];
      int idx = 0;
      for (int k = 0; k < rowCount; k++) {
        if (menu[((k << 2) + 2)] == 102) {
          int target = menu[((k << 2) + 1)];
          int state = 2;
          switch (target)
          {
          case 1:
            if (hasFlag(1))
              state = 1;
            break;
          case 2:
            if (hasFlag(2))
              state = 1;
            break;
          case 0:
            if (hasFlag(0))
              state = 1;
            break;
          case 7:
            if (hasFlag(5))
              state = 1;
            break;
          }
          checkStates[idx] = (byte)state;
          idx++;
        }
      }
    }
    if (rowCounterTitle > 0) {
      rowLines = new String[rowCounterTitle][];
      int idx = 0;
      for (int k = 0; k < rowCount; k++) {
        int kind;
        if (((kind = menu[((k << 2) + 2)]) == 103) || (kind == 107))
          rowLines[(idx++)] = wrapText(getRowText(screen, k), 
            GameCanvas.fonts[1], listWidth - 4, 0);
        else if (kind == 104) {
          int target = menu[((k << 2) + 1)];
          Font font = GameCanvas.fonts[1];
          int width = listWidth - 4;
          String[] lines = null;
          switch (target) {
          case 1:
            char[] date = new String("09-11-2010").toCharArray();
            lines = wrapText("(c) 20" + date[8] + date[9]
              + ",\n" + getText(65) + "\n" + getText(0) + "\n"
              + instance.getAppProperty("MIDlet-Version"), font, width, 0);
            break;
          case 2:
            lines = wrapText(getText(9) + ": " + getText(65547)
              + "\n\n" + getText(10) + ": " + getText(62) + "\n\n"
              + getText(4) + ": " + getText(50) + "\n\n" + getText(22)
              + ": " + getText(28) + "\n\n" + getText(23) + ": "
              + getText(31) + ", " + getText(27) + "\n\n" + getText(32)
              + ": " + "\n\n" + getText(6) + ", " + getText(14)
              + ": " + getText(34) + "\n\n" + getText(7) + ", "
              + getText(16) + ": " + getText(33) + "\n\n" + getText(23)
              + ": " + getText(48) + "\n", font, width, 0);
            break;
          case 3:
            instance.loadBestTimes();
            StringBuffer buffer = new StringBuffer();
            if ((instance.bestTimes != null) && (instance.bestTimes[instance.selectedLevel] != 0L)) {
              buffer.append(getText(24) + ":");
              buffer.append("\n");
              buffer.append(" " + instance.bestScores[instance.selectedLevel]);
              buffer.append("\n\n");
              buffer.append(getText(64) + ":");
              buffer.append("\n");
              long totalSeconds;
              // Best time in minutes and seconds: 125000 ms gives 125 s, shown as " 02 : 05".
              int seconds = (int)((totalSeconds = instance.bestTimes[instance.selectedLevel] / 1000L) % 60L);
              int minutes = (int)((totalSeconds - seconds) / 60L);
              String time = " " + (minutes < 10 ? "0" : "")
                + minutes + " : " + (seconds < 10 ? "0" : "") + seconds;
              buffer.append(time);
            } else {
              buffer.append(getText(42));
            }
            lines = wrapText(buffer.toString(), font, listWidth - 10, 0);
            break;
          }
          rowLines[(idx++)] = lines;
        }
      }
    }

    measureMenu(screen);

    if ((leftSoftCommand == -1) && (rowCounterText != 0)) {
      leftSoftCommand = 24;
      leftSoftFrame = 1;
    }
    // A screen reached through the back stack gets a back key by default.
    if ((rightSoftCommand == -1) && (navStack.size() > 0)) {
      rightSoftCommand = 8;
      rightSoftFrame = 2;
    }
    selectedRow = findFirstSelectable(screen);

    // The main menu starts sound 1 unless sound is off or sound 1 or 0 is already playing.
    if ((screen == 0) && (!hasFlag(0)) && 
      (getSoundState(1) != 0) && 
      (getSoundState(0) != 0)) {
      stopAllSounds();playSound(1);
    }
  }

  /**
   * Reads the six setting bytes from record 1 and replaces a record of any other length with
   * zeros. On first run, all-zero settings, meaning sound off, are written.
   */
  private static void loadSettings()
  {
    if (recordStoreExists(1)) {
      if ((settings = readRecord(1)).length != 6)
        settings = new byte[6];
    } else {
      settings[0] = 0;
      settings[1] = 0;
      settings[2] = 0;
      settings[5] = 0;
      settings[3] = 0;
      settings[4] = 0;

      saveSettings();
    }
  }

  private static void saveSettings()
  {
    writeRecord(1, settings);
  }

  private static void setFlag(int flag, int value)
  {
    if ((flag >= -1) && (flag < settings.length)) {
      // flags 1, 2 and 5 exclude each other; 0 clears all three
      if (flag == 1) {
        settings[1] = 1;
        settings[2] = 0;
        settings[5] = 0;
        return;
      }
      if (flag == 2) {
        settings[1] = 0;
        settings[2] = 1;
        settings[5] = 0;
        return;
      }
      if (flag == 0) {
        settings[1] = 0;
        settings[2] = 0;
        settings[5] = 0;
        return;
      }
      if (flag == 5) {
        settings[1] = 0;
        settings[2] = 0;
        settings[5] = 1;
        return;
      }
      // Other in-range flags are simply set to 1; nothing is saved here.
      settings[flag] = 1;
    }
  }

  /**
   * Reports a setting. Flag 0 is derived: it is true only when settings 1, 2 and 5 are all zero.
   */
  public static boolean hasFlag(int flag)
  {
    int result = 0;
    if ((flag >= -1) && (flag < settings.length)) {
      if (flag == 0)
        result = (settings[1] == 0) && (settings[2] == 0) && (settings[5] == 0) ? 1 : 0;
      else if (settings[flag] == 1) {
        result = 1;
      }

    }

    return result != 0;
  }

  private static void drawBackground(Graphics g, int y, int height)
  {
    g.setClip(0, y, GameCanvas.screenWidth, height);
    g.setColor(GameCanvas.palette[49]);
    g.fillRect(0, y, GameCanvas.screenWidth, height);
  }

  /**
   * Draws one frame of a horizontal image strip. The clip is one frame wide and the strip is
   * shifted left by whole frames, so frame 3 of 10-pixel frames draws the strip at x - 30. A
   * missing image draws nothing, and afterwards the clip is reset to the full screen.
   */
  private static void drawMiscImage(Graphics g, int x, int y, int image, int frame)
  {
    Image img;
    if ((img = instance.miscImages[image]) != null) {
      short w = layout[(image * 7 + 3)];
      short h = layout[(image * 7 + 4)];
      g.setClip(x, y, w, h);

      g.drawImage(img, x - frame * w, y - 0 * h, Graphics.TOP | Graphics.LEFT);

      g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }
  }

  /**
   * Moves the gallery to the next unlocked page. At the last unlocked page, if locked pages
   * remain, state 17 shows a message instead.
   */
  public final void nextPicture()
  {
    if (this.galleryIndex < this.highestStep - 1) {
      this.galleryIndex += 1;
      GameCanvas.loader = new TimedDispatch(gameCanvas, 2, 4111);
    } else if (this.highestStep < gameCanvas.totalPages) {
      gameCanvas.changeState(17);
      instance.updateMessage();
    }
  }
  public final void previousPicture() {
    if (this.galleryIndex > 0) {
      this.galleryIndex -= 1;
      GameCanvas.loader = new TimedDispatch(gameCanvas, 2, 4111); 
    }
  }

  /**
   * Paints the gallery. It shows the current picture framed under the header, or a message when
   * nothing is unlocked, with left and right arrows only where browsing is possible. The header
   * shows current and total page numbers in strip 0 digits with frame 11 between them, and a tens
   * digit of 0 is not drawn.
   */
  public final void paintGallery(Graphics g)
  {
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    clearScreen(g);
    drawHeaderBar(g);
    if ((this.highestStep == 0) || (gameCanvas.pageImage == null)) {
      showMessage(getText(65536), 1);
      drawMessageBox(g);
      this.highestStep = 0;
    } else { drawBoardFrame(g);
      short w = layout[38]; short h = layout[39];
      int y = (layout[18] + 4 - h) / 2;
      if (this.highestStep != 1) {
        if (this.galleryIndex == this.highestStep - 1) {
          drawMiscImage(g, 5, y, 5, 6);
        } else if (this.galleryIndex == 0) {
          drawMiscImage(g, GameCanvas.screenWidth - w - 5, y, 5, 7);
        }
        else if ((this.galleryIndex < this.highestStep - 1) && (this.galleryIndex > 0)) {
          drawMiscImage(g, 5, y, 5, 6);
          drawMiscImage(g, GameCanvas.screenWidth - w - 5, y, 5, 7);
        }
      }
    }

    short w = layout[3]; short h = layout[4];
    int x = (GameCanvas.screenWidth - w) / 2;
    int y = (layout[18] + 4 - h) / 2;
    int[] counts;
    if (this.galleryIndex != -1)
      counts = splitDigits(this.galleryIndex + 1);
    else
      counts = splitDigits(0);
    drawMiscImage(g, x, y, 0, 11);
    drawMiscImage(g, x - w, y, 0, counts[1]);
    if (counts[0] == 0) {
      drawMiscImage(g, x - w, y, 0, counts[1]);
    } else {
      drawMiscImage(g, x - (w << 1), y, 0, counts[0]);
      drawMiscImage(g, x - w, y, 0, counts[1]);
    }
    int[] totals;
    if ((totals = splitDigits(gameCanvas.totalPages))[0] == 0) {
      drawMiscImage(g, x + w, y, 0, totals[1]);
    } else {
      drawMiscImage(g, x + w, y, 0, totals[0]);
      drawMiscImage(g, x + (w << 1), y, 0, totals[1]);
    }
    drawFooterIcons(g);

    if (gameCanvas.screenState == 17) drawMessageBox(g);
  }

  /**
   * Picks the message text for the canvas state. States 11 and 10 pick one of three texts at
   * random, and state 12 depends on whether the last band is being played. Other states give null,
   * which showMessage ignores, so the old box stays.
   */
  public final void updateMessage() {
    String text;
    if (gameCanvas.screenState == 11) {
      text = getText(randomInt(3) + 65538);
    } else if (gameCanvas.screenState == 12) {
      if (this.difficulty != 2) {
        text = getText(65546);
      } else text = getText(65542);

    }
    else if (gameCanvas.screenState == 13) { text = getText(65541);
    } else if (gameCanvas.screenState == 10) {
      text = getText(randomInt(3) + 65543);
    } else if (gameCanvas.screenState == 17) {
      text = getText(65537);
    } else text = null;

    this.message = text;
    showMessage(this.message, 1);
  }
  /**
   * Draws the lines from messageBox[6] up to messageBox[7] in a bordered box. The arrow is down
   * (1) at the top of a longer text, both (2) in the middle and up (0) at the end.
   */
  private void drawMessageBox(Graphics g) {
    int[] box = messageBox;
    String[] lines = messageLines;
    if (lines == null) { return;
    }
    int rx = box[0]; int ry = box[1]; int rw = box[2]; int rh = box[3];
    g.setFont(GameCanvas.fonts[1]);

    g.setClip(rx, ry, rw + 1, rh + 1);
    g.setColor(GameCanvas.palette[33]);
    g.fillRect(rx, ry, rw, rh);
    g.setColor(GameCanvas.palette[34]);
    g.drawRect(rx, ry, rw, rh);

    int lineHeight = GameCanvas.fonts[1].getHeight() + 2;

    int lineY = 2;
    for (int i = messageBox[6]; i < messageBox[7]; i++) {
      drawColoredText(g, "" + lines[i], messageBox[0] + 4, messageBox[1] + 
        lineY, Graphics.TOP | Graphics.LEFT);
      lineY += lineHeight;
    }
    int iconType = -1;
    if ((messageBox[6] == 0) && (messageBox[4] > messageBox[5])) iconType = 1; else
      if ((messageBox[6] != 0) && (messageBox[7] != messageBox[4])) iconType = 2; else
        if ((messageBox[7] == messageBox[4]) && (messageBox[6] != 0)) iconType = 0;
    drawScrollArrows(g, iconType, layout[39] + 4, 0);
  }

  private void clearScreen(Graphics g) {
    drawBackground(g, 0, GameCanvas.screenHeight);
  }

  public final void drawStatusBar(Graphics g)
  {
    drawBackground(g, layout[46] + 2 + 4, 
      GameCanvas.screenHeight - (layout[46] + 2 + 4));
  }

  /**
   * Draws the picture with a two-pixel frame around its trimmed size; the clip covers only the
   * picture and frame.
   */
  private void drawBoardFrame(Graphics g) {
    g.setClip(offsetX - 2, offsetY - 2, this.imageWidth + 4, this.imageHeight + 4);
    g.drawImage(gameCanvas.pageImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    g.setColor(GameCanvas.palette[24]);
    g.drawRect(offsetX - 1, offsetY - 1, this.imageWidth + 1, this.imageHeight + 1);
    g.setColor(GameCanvas.palette[25]);
    g.drawRect(offsetX - 2, offsetY - 2, this.imageWidth + 3, this.imageHeight + 3);
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
  }

  private static void drawHeaderBar(Graphics g)
  {
    g.setColor(GameCanvas.palette[21]);
    g.fillRect(0, 0, GameCanvas.screenWidth, layout[18] + 4 + 1);
    g.setColor(GameCanvas.palette[22]);
    g.drawLine(0, layout[18] + 4 + 1, GameCanvas.screenWidth, layout[18] + 4 + 1);

    g.setColor(GameCanvas.palette[23]);
    g.drawLine(0, layout[18] + 4 + 2, GameCanvas.screenWidth, layout[18] + 4 + 2);
  }

  private static void drawFooterIcons(Graphics g)
  {
    short iconWidth = layout[38];
    int x = GameCanvas.screenWidth - iconWidth - 2;
    int y = GameCanvas.screenHeight - layout[39] - 2;

    drawMiscImage(g, x, y, 5, 2);

    if ((gameCanvas.screenState == 13) || (gameCanvas.screenState == 10) || (gameCanvas.screenState == 11) || (gameCanvas.screenState == 17)
      || (gameCanvas.screenState == 12))
      drawMiscImage(g, 2, y, 5, 1);
  }

  /**
   * Paints the game screen. While dirty, it redraws the picture, the covered cells, the selected
   * cell with its digit in state 14, the grid lines in most states, and in state 7 the digits of
   * the first selectedIndex cells. Header icons, lives and clock are drawn on every call. dirty
   * stays set in state 7, so that board keeps being redrawn.
   */
  public final void paintBoard(Graphics g)
  {
    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

    if (this.dirty) {
      g.setColor(0);
      g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      clearScreen(g);

      drawBoardFrame(g);

      for (int c = 0; c < cols; c++)
        for (int r = 0; r < rows; r++)
          if (this.grid[c][r] != 0) {
            g.setColor(GameCanvas.palette[26]);
            g.fillRect(offsetX + c * this.cellWidth, 
              offsetY + r * this.cellHeight, this.cellWidth, 
              this.cellHeight);
          }
      if (gameCanvas.screenState == 14) {
        int sel = this.selectedIndex;

        int padX = (this.cellWidth - layout[10]) / 2;
        int padY = (this.cellHeight - layout[11]) / 2;
        g.setColor(GameCanvas.palette[41]);
        g.fillRect(offsetX + this.positions[sel][0] * 
          this.cellWidth, offsetY + this.positions[sel][1] * 
          this.cellHeight, this.cellWidth, 
          this.cellHeight);
        drawMiscImage(g, offsetX + this.positions[sel][0] * 
          this.cellWidth + padX, offsetY + this.positions[sel][1] * 
          this.cellHeight + padY, 1, this.positions[sel][2]);
      }

      if ((gameCanvas.screenState != 15) && (gameCanvas.screenState != 10) && 
        (gameCanvas.screenState != 12)) {

        g.setColor(GameCanvas.palette[32]);

        g.setClip(offsetX, offsetY, this.imageWidth + 1, this.imageHeight + 1);

        int px = 0;
        int py = 0;

        for (int i = 0; i < rows + 1; i++) {
          // The last line is drawn one pixel in, on the picture's last column.
          if (i == rows) px = 1;

          g.drawLine(offsetX + i * this.cellWidth - px, offsetY, 
            offsetX + i * this.cellWidth - px, offsetY + 
            this.imageHeight - 1);
        }

        for (int i = 0; i < cols + 1; i++) {
          if (i == cols) py = 1;

          g.drawLine(offsetX, offsetY + i * this.cellHeight - py, 
            offsetX + this.imageWidth - 1, offsetY + i * 
            this.cellHeight - py);
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      }

      if (gameCanvas.screenState == 7) {
        int count = this.selectedIndex;

        int padX = (this.cellWidth - layout[10]) / 2;
        int padY = (this.cellHeight - layout[11]) / 2;

        int dx = 1;
        int dy = 1;

        for (int k = 0; k < count; k++) {
          // the last placed cell is highlighted with a cross through the board
          if (k == count - 1) {
            if (this.positions[k][0] == cols - 1) {
              dx = 2;
            }
            if (this.positions[k][1] == rows - 1) {
              dy = 2;
            }
            g.setColor(GameCanvas.palette[28]);
            g.fillRect(offsetX + this.positions[k][0] * 
              this.cellWidth + 1, offsetY + this.positions[k][1] * 
              this.cellHeight + 1, this.cellWidth - dx, this.cellHeight - 
              dy);

            int py = padY;
            int px = padX;

            int last = count - 1;

            // The cross-hair lines start qx or qy in from the cell's sides and run to the picture
            // edges.
            int qx = (this.cellWidth - px) / 4;
            int qy = (this.cellHeight - py) / 4;
            int midY = this.cellHeight / 2;
            int midX = this.cellWidth / 2;

            g.setColor(GameCanvas.palette[27]);
            g.drawLine(offsetX + this.positions[last][0] * 
              this.cellWidth + qx, offsetY + this.positions[last][1] * 
              this.cellHeight + midY, offsetX + 1, 
              offsetY + this.positions[last][1] * this.cellHeight + midY);

            g.drawLine(offsetX + (this.positions[last][0] + 1) * 
              this.cellWidth - qx, offsetY + this.positions[last][1] * 
              this.cellHeight + midY, offsetX + this.imageWidth - 2, 
              offsetY + this.positions[last][1] * this.cellHeight + midY);

            g.drawLine(offsetX + this.positions[last][0] * 
              this.cellWidth + midX, offsetY + this.positions[last][1] * 
              this.cellHeight + qy, offsetX + this.positions[last][0] * 
              this.cellWidth + midX, offsetY + 1);

            g.drawLine(offsetX + this.positions[last][0] * 
              this.cellWidth + midX, offsetY + (this.positions[last][1] + 
              1) * this.cellHeight - qy, 
              offsetX + this.positions[last][0] * this.cellWidth + midX, 
              offsetY + this.imageHeight - 2);
          }

          drawMiscImage(g, offsetX + this.positions[k][0] * 
            this.cellWidth + padX, offsetY + this.positions[k][1] * 
            this.cellHeight + padY, 1, this.positions[k][2]);
        }
      }

      if (gameCanvas.screenState != 7) this.dirty = false;
    }

    drawHeaderBar(g);

    short w = layout[24]; short h = layout[25];
    int x = 5;
    int y = (layout[18] + 4 - h) / 2;
    drawMiscImage(g, x, y, 3, 0);
    x += w + 5; h = layout[4];
    y = (layout[18] + 4 - h) / 2;
    drawMiscImage(g, x, y, 0, this.lives);
    drawFooterIcons(g);

    long elapsed = getTotalTime();

    // the clock stops at 9:59
    if ((timerRunning) && (elapsed > 599000L)) {
      elapsedTime = 599000L;
      timerRunning = false;
      sessionTime = 0L;
    }
    // Minutes and seconds from milliseconds: 125000 gives 2 and 5. Only one minute digit is drawn,
    // which is enough under the cap above.
    int minutes = (int)(elapsed % 3600000L / 60000L);
    int seconds = (int)(elapsed % 3600000L % 60000L / 1000L);

    int[] secParts = splitDigits(seconds);
    w = layout[3]; h = layout[4];
    x = GameCanvas.screenWidth - w - 5;
    y = (layout[18] + 4 - h) / 2;
    drawMiscImage(g, x, y, 0, secParts[1]);

    int cx = x - w;
    drawMiscImage(g, cx, y, 0, secParts[0]);

    cx -= w;
    drawMiscImage(g, cx, y, 0, 10);

    int[] minParts = splitDigits(minutes);
    cx -= w;
    drawMiscImage(g, cx, y, 0, minParts[1]);
    w = layout[17]; h = layout[18];
    cx -= w + 5;
    drawMiscImage(g, cx, (layout[18] + 4 - h) / 2, 2, 0);

    if ((gameCanvas.screenState == 13) || (gameCanvas.screenState == 10) || (gameCanvas.screenState == 11) || (gameCanvas.screenState == 12))
      drawMessageBox(g);
  }

  /**
   * Loads strips misc_00 to misc_06 and stores each frame size as the image size divided by its
   * frame counts; a 120-pixel strip of 12 frames gives 10-pixel frames.
   */
  public final void loadMiscImages()
  {
    this.miscImages = loadImages("misc_", 7);

    for (int i = 0; i < this.miscImages.length; i++)
      if (this.miscImages[i] != null) {
        layout[(i * 7 + 3)] = ((short)(this.miscImages[i].getWidth() / 
          layout[(i * 7 + 1)]));
        layout[(i * 7 + 4)] = ((short)(this.miscImages[i]
          .getHeight() / layout[(i * 7 + 2)]));
      }
  }

  /**
   * Missing files leave null entries instead of failing.
   */
  private static Image[] loadImages(String name, int count)
  {
    Image[] images = null;

    try
    {
      images = new Image[count];

      for (int i = 0; i < count; i++)
        try
        {
          images[i] = Image
            .createImage("/" + name + (i < 10 ? "0" : "") + i + ".png");
        }
        catch (Exception e)
        {
        }
    } catch (Exception ex) {
    }
    return images;
  }

  /**
   * Tens and units for two-digit display: 37 gives {3, 7}, and values of 100 or more give a tens
   * entry above 9.
   */
  private static int[] splitDigits(int n)
  {
    int[] digits = new int[2];

    digits[0] = (n / 10);
    digits[1] = (n % 10);

    return digits;
  }

  /**
   * Clock time is the banked elapsedTime plus the running sessionTime.
   */
  private static long getTotalTime()
  {
    return elapsedTime + sessionTime;
  }

  public static void startTimer()
  {
    startTime = System.currentTimeMillis();
    sessionTime = 0L;

    timerRunning = true;
  }

  /**
   * Banks the session into elapsedTime and stops the clock.
   */
  public static void pauseTimer()
  {
    elapsedTime += sessionTime;

    sessionTime = (startTime = 0L);

    timerRunning = false;
  }

  /**
   * Stops the clock and compares this run with the band's record: more pages wins, and equal pages
   * win with a shorter time or when no time was stored. For a record of 3 pages in 90 s, a run of
   * 3 pages in 80 s replaces it. Saves and returns true when the record changed.
   */
  public final boolean checkBestTime()
  {
    boolean updated = false;

    short steps = getStepNumber();

    pauseTimer();
    loadBestTimes();

    if (this.bestScores[this.difficulty] < steps) {
      this.bestScores[this.difficulty] = steps;
      this.bestTimes[this.difficulty] = elapsedTime;
      updated = true;
    } else if ((this.bestScores[this.difficulty] == steps) && ((this.bestTimes[this.difficulty] > elapsedTime) || (this.bestTimes[this.difficulty] == 0L))) {
      this.bestTimes[this.difficulty] = elapsedTime;
      updated = true;
    }

    if (updated) saveBestTimes();

    return updated;
  }

  /**
   * Restores the saved game from record 3 in the order saveGame writes it, with the clock back in
   * whole seconds. Fields read before a failure keep their new values.
   */
  private int loadGame(int slot)
  {
    int status = 0;
    byte[] data;
    if ((data = readRecord(3)) != null) {
      ByteArrayInputStream byteStream = null;
      DataInputStream stream = null;
      try {
        byteStream = new ByteArrayInputStream(data);
        stream = new DataInputStream(byteStream);

        try
        {
          elapsedTime = (stream.readByte() * 60000) + (stream.readByte() * 1000);
          this.stepIndex = stream.readShort(); this.difficulty = stream.readByte(); this.lives = stream.readByte();
          this.highestStep = stream.readShort();
          this.unlockedDifficulty = stream.readByte(); this.moveCount = stream.readShort();
        }
        catch (Exception e)
        {
        }
      }
      catch (Exception ex) {
      }
    }
    return status;
  }

  /**
   * Writes minutes, seconds, page index, band, lives, highest step, unlocked band and move count
   * to record 3; the layout must match loadGame. Returns 0.
   */
  public final int saveGame(int slot)
  {
    int status = 0;
    ByteArrayOutputStream byteStream = null;
    DataOutputStream stream = null;
    try {
      byteStream = new ByteArrayOutputStream();
      stream = new DataOutputStream(byteStream);

      long elapsed;

      byte[] time = new byte[2];
      time[0] = ((byte)((elapsed = getTotalTime()) % 3600000L / 60000L));
      time[1] = ((byte)(elapsed % 3600000L % 60000L / 1000L));

      stream.writeByte(time[0]);
      stream.writeByte(time[1]);
      stream.writeShort(this.stepIndex);
      stream.writeByte(this.difficulty);
      stream.writeByte(this.lives);
      stream.writeShort(this.highestStep);
      stream.writeByte(this.unlockedDifficulty); stream.writeShort(this.moveCount);
      writeRecord(3, byteStream.toByteArray());
    }
    catch (Exception ex) {
    } finally {
      try {
        byteStream.close();
        stream.close();
      }
      catch (Exception e)
      {
      }
    }
    return status;
  }

  private boolean hasBestTime(int level)
  {
    boolean found = false;
    loadBestTimes();

    if (this.bestTimes[level] != 0L) found = true;

    return found;
  }

  /**
   * Resets both arrays to zero, then fills them from record 2: three little-endian longs of
   * milliseconds, then three little-endian int page counts, 36 bytes in all. A missing record
   * leaves zeros.
   */
  private void loadBestTimes()
  {
    byte[] data = null;

    this.bestTimes = new long[3];
    this.bestScores = new int[3];

    data = readRecord(2);

    try {
      if (recordStatus == 0) {
        int offset = 0;

        for (int k = 0; k < this.bestTimes.length; k++) {
          this.bestTimes[k] = ((data[(offset + 7)] & 0xFF) << 56 | (data[(offset + 6)] & 0xFF) << 48 | (data[(offset + 5)] & 0xFF) << 40 | (data[(offset + 4)] & 0xFF) << 32 | (data[(offset + 3)] & 
            0xFF) << 
            24 | (data[(offset + 2)] & 0xFF) << 
            16 | (data[(offset + 1)] & 0xFF) << 
            8 | data[offset] & 0xFF);

          offset += 8;
        }

        for (int k = 0; k < this.bestScores.length; k++) {
          this.bestScores[k] = (
            (data[(offset + 3)] & 0xFF) << 24 | (data[(offset + 2)] & 0xFF) << 16 | (data[(offset + 1)] & 0xFF) << 8 | data[offset] & 0xFF);

          offset += 4;
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Writes the same 36-byte little-endian layout that loadBestTimes reads.
   */
  private void saveBestTimes()
  {
    if ((this.bestTimes == null) || (this.bestScores == null)) {
      this.bestTimes = new long[3];
      this.bestScores = new int[3];
    }

    byte[] data = new byte[(this.bestTimes.length << 3) + (this.bestScores.length << 2)];

    int offset = 0;

    for (int k = 0; k < this.bestTimes.length; k++) {
      data[offset] = ((byte)(this.bestTimes[k] & 0xFF));
      data[(offset + 1)] = ((byte)(this.bestTimes[k] >>> 8 & 0xFF));
      data[(offset + 2)] = ((byte)(this.bestTimes[k] >>> 16 & 0xFF));
      data[(offset + 3)] = ((byte)(this.bestTimes[k] >>> 24 & 0xFF));
      data[(offset + 4)] = ((byte)(this.bestTimes[k] >>> 32 & 0xFF));
      data[(offset + 5)] = ((byte)(this.bestTimes[k] >>> 40 & 0xFF));
      data[(offset + 6)] = ((byte)(this.bestTimes[k] >>> 48 & 0xFF));
      data[(offset + 7)] = ((byte)(this.bestTimes[k] >>> 56 & 0xFF));
      offset += 8;
    }

    for (int k = 0; k < this.bestScores.length; k++) {
      data[offset] = ((byte)this.bestScores[k]);
      data[(offset + 1)] = ((byte)(this.bestScores[k] >>> 8));
      data[(offset + 2)] = ((byte)(this.bestScores[k] >>> 16));
      data[(offset + 3)] = ((byte)(this.bestScores[k] >>> 24));
      offset += 4;
    }

    writeRecord(2, data);
  }

  private static void drawColoredText(Graphics g, String text, int x, int y, int anchor)
  {
    g.setColor(GameCanvas.palette[35]);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Slides the message's visible window by one line for each check, never above the first line or
   * past the last.
   */
  public final void scrollMessage()
  {
    if (GameCanvas.isKeyActive(15)) {
      if (messageBox[6] > 0) {
        messageBox[6] -= 1; messageBox[7] -= 1;
        this.dirty = true;
      }
    } else if ((GameCanvas.isKeyActive(20)) && 
      (messageBox[7] < messageBox[4])) {
      messageBox[6] += 1;
      messageBox[7] += 1;
      this.dirty = true;
    }
  }

  /**
   * Wraps msg for a box across the screen and sizes it to its lines, capped at half the space
   * between header and bar. The box is centred on a picture taller than that half, placed at the
   * picture top otherwise, and centred below the header when no picture is loaded. With 14-pixel
   * text each line takes 16 pixels, so three lines need 50 pixels and all three fit.
   */
  private void showMessage(String msg, int type)
  {
    if (msg == null) return;
    messageBox = null;
    messageBox = new int[8];
    messageBox[2] = 
      (GameCanvas.screenWidth - 4); messageBox[0] = 2;

    messageLines = wrapText(msg, GameCanvas.fonts[1], 
      messageBox[2] - 4 - 2, 0);

    messageBox[3] = (messageLines.length * (GameCanvas.fonts[1].getHeight() + 2) + 2);

    if (messageBox[3] > (
      GameCanvas.screenHeight - (layout[18] + 4) - 
      (layout[39] + 4)) / 2) messageBox[3] = ((GameCanvas.screenHeight - (layout[18] + 4) - 
        (layout[39] + 4)) / 2);

    if (this.imageHeight > (
      GameCanvas.screenHeight - (layout[18] + 4) - 
      (layout[39] + 4)) / 2)
      messageBox[1] = (offsetY + (this.imageHeight - messageBox[3]) / 2);
    else messageBox[1] = offsetY;

    if (this.imageHeight == 0) messageBox[1] = ((GameCanvas.screenHeight + (layout[18] + 4) - messageBox[3]) / 2);

    int visibleLines = (messageBox[3] - 2) / (GameCanvas.fonts[1]
      .getHeight() + 2);

    messageBox[4] = messageLines.length;
    messageBox[5] = visibleLines;

    messageBox[6] = 0;

    if (messageBox[4] < messageBox[5]) messageBox[7] = messageBox[4]; else
      messageBox[7] = messageBox[5];
  }

  /**
   * Draws the up arrow left of centre for code 0 or 2 and the down arrow right of centre for 1 or
   * 2; -1 draws nothing.
   */
  private static void drawScrollArrows(Graphics g, int arrows, int barHeight, int offset)
  {
    if (arrows == -1) return;
    short iconSize = layout[38];
    int iconY = GameCanvas.screenHeight - (barHeight + iconSize) / 2 + offset;

    int centerX = GameCanvas.screenWidth / 2;

    if ((arrows == 0) || (arrows == 2)) {
      drawMiscImage(g, centerX - iconSize - 2, iconY, 5, 5);
    }
    if ((arrows == 1) || (arrows == 2))
      drawMiscImage(g, centerX + 2, iconY, 5, 4);
  }

  public void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }

  public void commandAction(Command command, Displayable displayable) {
  }

  protected void startApp()
  {
  }

  /**
   * System pauses are passed to the canvas toggle.
   */
  public void pauseApp() {
    if (gameCanvas != null) gameCanvas.togglePause();
  }

  /**
   * Sets instance first, since the static loaders use it to find resources. On the first
   * construction it builds the canvas and loads palette and fonts before the canvas is shown and
   * its thread started. It then loads the settings and any saved game from record 3, and switches
   * to state 1.
   */
  public GameMidlet()
  {
    instance = this;

    if (gameCanvas == null) {
      menuReady = false;

      gameCanvas = new GameCanvas(this);
      GameCanvas.palette = readPalette();
      GameCanvas.fonts = loadFonts();

      Display.getDisplay(this).setCurrent(gameCanvas);

      gameCanvas.thread = new Thread(gameCanvas);
      gameCanvas.thread.start();

      loadSettings();

      if (recordStoreExists(3)) instance.loadGame(3);

      menuReady = false;
      gameCanvas.changeState(1); }
  }
}
