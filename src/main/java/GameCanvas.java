/*
 * Drives a game screen on a MIDP canvas: a loop on its own thread reads keys, advances a numbered
 * screen state and repaints about ten times a second. Raw key codes from keyPressed and
 * keyReleased go into per-key press and hold arrays. updateKeys folds those into per-action states
 * through keyTable, and isKeyActive queries those states. The run loop handles actions by state,
 * either menu navigation through GameMidlet or in-game, gallery and message handling, then runs
 * timed transitions for splash, countdown, step-through and end-of-step states. paint draws
 * whichever state is current, with a pause overlay on top. loadStep and loadPageImage read
 * localisation, sound setup and page images from packaged resources while a progress bar is shown.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// GameCanvas: Renders the game on screen and handles keyboard input.
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set when the pause overlay is up. While set, paint draws the overlay instead of the game,
     * the run loop skips its timed state transitions, and digit keys are collected into
     * keySequence.
     */
    boolean overlayShown;
    private GameMidlet midlet;
    /**
     * Loop condition of run; nothing shown here clears it, so the loop runs for the life of the
     * thread.
     */
    private boolean running = true;
    /**
     * Set when a pause arrives while the menu is up; resumeGame then restores the menu instead of
     * restarting the timer.
     */
    private boolean paused = false;
    /**
     * Time at the end of the previous run iteration, used to pad each iteration to at least 100
     * ms.
     */
    private long lastFrameTime;
    Thread thread = null;
    /**
     * Set in the constructor and in sizeChanged; every layout calculation in paint uses these two
     * values.
     */
    static int screenWidth = 0;
    static int screenHeight = 0;

    static int[] palette;
    static Font[] fonts;
    /**
     * Time of the last splash step in states 1 and 2. Zero means the next step is due at once,
     * which is why changeState and key presses in those states reset it.
     */
    static long lastStepTime;
    private static Image splashImage;
    /**
     * Number of the next splash image to load. It also offsets the background colour taken from
     * palette in paint.
     */
    private static int splashIndex;
    private static boolean splashVisible;
    /**
     * Digits typed while the overlay is up, appended one per press. It is emptied only when
     * resumeGame resumes from an unpaused overlay.
     */
    private static String keySequence = "";
    /**
     * A pause asked for during loading (state 5 or 2). run applies it once the state leaves 5 and
     * no overlay is shown.
     */
    private static boolean pausePending;
    /**
     * True while loadStep case 2 runs. While it is set, run does no key handling and only keeps
     * the key arrays moving.
     */
    private static boolean loading = false;
    /**
     * Read by paint and togglePause; its index field picks the loading-screen layout and whether a
     * pause is deferred.
     */
    static TimedDispatch loader;
    /**
     * Current screen state, starting at -1. changeState sets it, and paint, run and the key
     * handlers all switch on it.
     */
    int screenState;

    /**
     * Every call marks the midlet dirty so the next paint redraws. States 10 and 12 may stop all
     * sounds before playing their cue. State 10 falls through into the message refresh of states
     * 11 and 13. State 7 resets selectedIndex to -1, so the 500 ms step-through in run starts from
     * the first entry.
     */
    public final void changeState(int newState) {
        midlet.dirty = true;
        this.screenState = newState;
        switch (this.screenState) {
        case 1:
            GameMidlet.menuReady = false;
            splashImage = null;
            lastStepTime = 0L;
            break;
        case 2:
            splashImage = null;
            GameMidlet.menuReady = false;
            break;
        case 4:
            break;
        case 10:
            if (GameMidlet.hasFlag(2)) {
                GameMidlet.stopAllSounds();
            }
            GameMidlet.playSound(8);
            /* fall through */
        case 11:
        case 13:
            this.midlet.updateMessage();
            break;
        case 12:
            if (GameMidlet.hasFlag(2)) {
                GameMidlet.stopAllSounds();
            }
            if (this.midlet.difficulty == 2) {
                GameMidlet.playSound(6);
            } else {
                GameMidlet.playSound(5);
            }
            this.midlet.updateMessage();
            break;
        case 16:
            this.overlayShown = false;
            break;
        case 9:
            if (this.midlet.needsRedraw) {
                this.midlet.needsRedraw = false;
            }
            break;
        case 5:
            break;
        case 6:
            this.midlet.startLevel();
            break;
        case 7:
            if (this.midlet.needsRedraw && GameMidlet.hasFlag(2)) {
                GameMidlet.playSound(12);
            }
            GameMidlet.pauseTimer();
            this.midlet.selectedIndex = -1;
            break;
        }
    }

    /**
     * Only one key is tracked at a time. Every release event is set to 10 first, so the updateKeys
     * call marks all keys released before the new one is recorded. The clear happens before the
     * lookup, so even an unmapped key code releases the others.
     */
    protected final void keyPressed(int keyCode) {
        for (int k = 0; k < 20; k++) {
            keyEvents[k] = 10;
        }
        updateKeys();
        int keyIndex = -1;
        // Maps device codes to key indices 0 to 18: -1 to -5 are the arrows and select, -6 and -7
        // are indices 18 and 17, '0' to '9' are 5 to 14, '#' is 15 and '*' is 16.
        switch (keyCode) {
        case -7:
            keyIndex = 17;
            break;
        case -6:
            keyIndex = 18;
            break;
        case -5: // "Select"
            keyIndex = 4;
            break;
        case -4: // "Right"
            keyIndex = 2;
            break;
        case -3: // "Left"
            keyIndex = 1;
            break;
        case -2: // "Down"
            keyIndex = 3;
            break;
        case -1: // "Up"
            keyIndex = 0;
            break;
        case '#':
            keyIndex = 15;
            break;
        case '*':
            keyIndex = 16;
            break;
        case '1':
            keyIndex = 6;
            break;
        case '2':
            keyIndex = 7;
            break;
        case '3':
            keyIndex = 8;
            break;
        case '4':
            keyIndex = 9;
            break;
        case '5':
            keyIndex = 10;
            break;
        case '6':
            keyIndex = 11;
            break;
        case '7':
            keyIndex = 12;
            break;
        case '8':
            keyIndex = 13;
            break;
        case '9':
            keyIndex = 14;
            break;
        case '0':
            keyIndex = 5;
            break;
        }
        if (keyIndex < 0) {
            return;
        }
        // In the splash states a key press is not recorded. It only zeroes lastStepTime so the
        // next run iteration shows the next splash image at once.
        if (this.screenState == 2 || this.screenState == 1) {
            lastStepTime = 0L;
        } else {
            // 20 means just pressed. The next updateKeys turns it into action state 5 and the key
            // state into 30 (held). Clearing the event keeps the release from the earlier clear
            // from cancelling this press.
            keyHeld[keyIndex] = 20;
            keyEvents[keyIndex] = 0;
        }
    }
    
    protected final void keyRepeated(int keyCode) {
    }
       
    /**
     * Only queues a release. keyHeld is cleared by the next updateKeys after that call has
     * computed action states, so a tap released before the next update still counts as one press.
     * The KEY_NUM0 to KEY_NUM9, KEY_STAR and KEY_POUND constants equal the character codes matched
     * in keyPressed.
     */
    protected final void keyReleased(int keyCode)
    {
		switch(keyCode)
		{
		default:
			break;

		case -1: // Up
			keyEvents[0] = 10;
			return;

		case -2: // Down
			keyEvents[3] = 10;
			return;

		case -3: // Left
			keyEvents[1] = 10;
			return;

		case -4: // Right
			keyEvents[2] = 10;
			return;

		case -5: // Select
			keyEvents[4] = 10;
			return;

		case -6:
			keyEvents[18] = 10;
			return;

		case -7:
			keyEvents[17] = 10;
			return;

		case KEY_NUM0:
			keyEvents[5] = 10;
			return;

		case KEY_NUM1:
			keyEvents[6] = 10;
			return;

		case KEY_NUM2:
			keyEvents[7] = 10;
			return;

		case KEY_NUM3:
			keyEvents[8] = 10;
			return;

		case KEY_NUM4:
			keyEvents[9] = 10;
			return;

		case KEY_NUM5:
			keyEvents[10] = 10;
			return;

		case KEY_NUM6:
			keyEvents[11] = 10;
			return;

		case KEY_NUM7:
			keyEvents[12] = 10;
			return;

		case KEY_NUM8:
			keyEvents[13] = 10;
			return;

		case KEY_NUM9:
			keyEvents[14] = 10;
			return;

		case KEY_STAR:
			keyEvents[16] = 10;
			return;

		case KEY_POUND:
			keyEvents[15] = 10;
			return;

		}
	}
    
	/** Recalculate next item state from presses, holds, and releases */
	private static void updateKeys()
	{
        // Each row of keyTable gives one action state. It is 5 if any of its keys (from the third
        // byte on) is at 20, just pressed, otherwise 10 if any is at 30, held, otherwise 0.
        // Because 20 takes priority, a row whose keys are one fresh and one held reports a press.
        for (int i = 0; i < keyTableLength; i++)
        {
            byte[] keys = keyTable[i];
            int action = findKeyIndex(keys[0]);
            boolean held = false;
            boolean pressed = false;
            int j = 2;
            for (int n = keys.length; j < n; j++)
            {
                int k = keys[j];
                if (keyHeld[k] == 20)
                	pressed = true;
                else
                if (keyHeld[k] == 30)
                	held = true;
            }

            if (pressed)
            	keyStates[action] = 5;
            else
            if (held)
            	keyStates[action] = 10;
            else
            	keyStates[action] = 0;
        }
        
		// Moves keys on after the states above are computed: a fresh press (20) becomes held (30).
		// A queued release (10 or 40) sets the key to 10 and clears the event. If both apply in
		// one call, the release wins, so a press-release pair between updates yields exactly one
		// state-5 report.
		for (int i = 0; i < 20; i++)
		{
			if (keyHeld[i] == 20)
				keyHeld[i] = 30;
			if (keyEvents[i] == 10 || keyEvents[i] == 40)
			{
				keyHeld[i] = 10;
				keyEvents[i] = 0;
			}
		}
	}

	/**
	 * Searches from the last row back and returns -1 when no row has the given action id. The
	 * action ids in keyTable are all different, so the result is that id's row.
	 */
	private static int findKeyIndex(int key)
	{
		int result = -1;
        for (int i = keyTableLength - 1; i >= 0; i--)
        	if ( key == keyTable[i][0])
            {
                result = i;
                break;
            }

        return result;
    }

	/**
	 * Check whether an action is triggered
	 * @param key Action id from the key table
	 * @return true if one of its keys was just pressed, or is held and the action repeats while held
	 */
    static boolean isKeyActive(int key)
    {
        // Actions with no row always give false. Example: action 25 (repeat byte 15) is true in
        // state 5 and in state 10. Action 55 (repeat byte 0) is true only in state 5, so holding
        // Up moves a menu selection once.
        boolean result = false;
        int index;
        if ((index = findKeyIndex(key)) >= 0)
        
        if (!(result = keyStates[index] == 5))
        {
	        // result is set to whether the state is 10, then replaced by the repeat test, so a
	        // held key counts only on rows whose second byte is 15.
	        byte row[] = keyTable[index];
	        if(result = keyStates[index] == 10)           
	            result = row[1] == 15;
        }
            
        return result;
    }

	/** Each row: action id, repeat flag (15 = repeats while held), then the physical key indices */
    private static byte[][] keyTable;
    /**
     * Assigned in the static block below. That block comes before the keyStates initializer in the
     * source, so keyStates gets one entry per row; reordering them would give keyStates length 0.
     */
    private static int keyTableLength;
    /**
     * Key indices are the ones keyPressed assigns. For example, action 121 fires on select (4),
     * '5' (10) or code -6 (18), and action 90 only on '0' (5). Index 17 (code -7) appears in three
     * rows, so one press can make actions 40, 50 and 85 active together.
     */
    static
    {
    	keyTable = (new byte [][] 
          {
            new byte [] {110,  0,  6},
            new byte [] {111,  0,  7},
            new byte [] {112,  0,  8},
            new byte [] {113,  0,  9},
            new byte [] {114,  0, 10},
            new byte [] {115,  0, 11},
            new byte [] {116,  0, 12},
            new byte [] {117,  0, 13},
            new byte [] {118,  0, 14},
            new byte [] {119,  0, 11,  2},
            new byte [] {120,  0,  9,  1},
            new byte [] {121,  0,  4, 10, 18},
            new byte [] { 15,  0,  0,  7},
            new byte [] { 20,  0,  3, 13},
            new byte [] { 25, 15,  1, 10},
            new byte [] { 30, 15,  2, 11},
            new byte [] { 35, 15,  4, 10, 18},
            new byte [] { 50,  0, 17    },
            new byte [] { 45,  0, 18    },
            new byte [] { 40,  0, 17    },
            new byte [] { 55,  0,  0,  7},
            new byte [] { 60,  0,  3, 13},
            new byte [] { 65,  0,  1,  9},
            new byte [] { 70,  0,  2, 11},
            new byte [] { 75,  0,  4, 10},
            new byte [] { 85,  0, 17    },
            new byte [] { 80,  0, 18    },
            new byte [] { 90,  0,  5    },
        }
      );
       keyTableLength = keyTable.length;
    }
    
    /**
     * Per-row action state from updateKeys: 0 idle, 5 just pressed, 10 held.
     */
    private static byte[]  keyStates = new byte[keyTableLength];
    /**
     * Per-key state by key index: 10 released, 20 just pressed, 30 held. The Java default 0 counts
     * as neither pressed nor held.
     */
    private static byte[] keyHeld = new byte[20];
    /**
     * Per-key pending release flag: 10 means a release waits for the next updateKeys, which resets
     * it to 0.
     */
    private static byte[] keyEvents = new byte[20];

    /**
     * Ten shorts per widget, so room for ten widgets: 0 to 3 are x, y, width and height; 4 is the
     * flag bits; 5 is 1 once setWidget has run; 6 to 9 are the clip rectangle from
     * setWidgetBounds.
     */
    private short[] widgetData;
    /**
     * Four shorts per widget: horizontal speed, vertical speed, current scroll offset and start
     * delay in frames.
     */
    private short[] scrollData;
    /**
     * Per widget, written by drawWrappedText in loop-scroll mode: 1 when the offset was clamped at
     * the bottom limit, 2 at the top limit, 0 otherwise.
     */
    private short[] scrollDirection;
    /**
     * One-slot array reused for unwrapped text, so each call overwrites the previous line.
     */
    private String[] lineBuffer;
    /**
     * Frames left before auto-scrolling starts. It counts down to -1, and scrolling runs only
     * while it is below zero.
     */
    private int scrollCounter;
    /**
     * While true, the next auto-scroll call loads scrollCounter from the widget delay; it is then
     * cleared so the delay applies once.
     */
    public boolean scrollFirst;
    public short totalPages;
    private boolean encrypted;
    private boolean packed;
    public Image pageImage;
    private String resourceBase;
    
    /**
     * Draws text inside the widget's rectangle by setting the Graphics clip, then drawing an
     * optional shadow and the text.
     */
    private void drawLabel(String text, int x, int y, int widget, Graphics g, int color, int shadowColor)
    {
    	short flags = widgetData[widget * 10 + 4];
    	short wx = widgetData[widget * 10];
    	short wy = widgetData[widget * 10 + 1];
    	int ww = widgetData[widget * 10 + 2];
    	int wh = widgetData[widget * 10 + 3];
    	boolean clipped = (flags & 0x100) == 256;
    	boolean shadowed = (flags & 0x200) == 512;
    	// With flag 0x100, the widget rectangle is fitted into the clip rectangle from
    	// setWidgetBounds. Left and top are raised to the clip origin, and width and height are
    	// cut by how far the right and bottom edges pass the clip. Example: widget x 10 width 100
    	// with clip x 0 width 80 gives width 100 - (110 - 80) = 70, covering 10 to 80.
    	if(clipped)
    	{
    		short cx = widgetData[widget * 10 + 6];
    		short cy = widgetData[widget * 10 + 7];
    		int x2 = cx + widgetData[widget * 10 + 8];
    		int y2 = cy + widgetData[widget * 10 + 9];
    		int x1 = wx + ww;
    		int y1 = wy + wh;
    		if(wx < cx)
    			wx = cx;
    		if(wy < cy)
    			wy = cy;
    		if(x1 > x2)
    			ww -= x1 - x2;
    		if(y1 > y2)
    			wh -= y1 - y2;
    	}
    	g.setClip(wx, wy, ww, wh);
    	// Flag 0x200 draws the same text first in shadowColor one pixel right and down, so the
    	// main colour lands on top.
    	if(shadowed)
    	{
    		g.setColor(shadowColor);
    		g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    	}
    	g.setColor(color);
    	g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Stores the clip rectangle in slots 6 to 9. drawLabel uses it only for widgets whose flags
     * include 0x100.
     */
    public final void setWidgetBounds(int widget, int x, int y, int width, int height)
    {
    	widgetData[widget * 10 + 6] = (short)x;
    	widgetData[widget * 10 + 7] = (short)y;
    	widgetData[widget * 10 + 8] = (short)width;
    	widgetData[widget * 10 + 9] = (short)height;
    }
    
    /**
     * Slot 5 set to 1 marks the widget as defined; drawWrappedText draws nothing for a widget
     * without it.
     */
    public final void setWidget(int widget, int x, int y, int width, int height, int flags)
    {
    	widgetData[widget * 10] = (short)x;
    	widgetData[widget * 10 + 1] = (short)y;
    	widgetData[widget * 10 + 2] = (short)width;
    	widgetData[widget * 10 + 3] = (short)height;
    	widgetData[widget * 10 + 4] = (short)flags;
    	widgetData[widget * 10 + 5] = 1;
    }

    /**
     * Also resets vertical speed and the current offset to 0, so calling it restarts any scroll. A
     * non-zero speed puts drawWrappedText in horizontal mode.
     */
    public final void setScroll(int widget, int speed, int delay)
    {
    	scrollData[widget << 2] = (short)speed;
    	scrollData[(widget << 2) + 1] = 0;
    	scrollData[(widget << 2) + 2] = 0;
    	scrollData[(widget << 2) + 3] = (short)delay;
    }

    /**
     * Draws a widget's text once per frame and advances its scroll offset as a side effect, so it
     * must be called once per widget per repaint. Flags: 1, 2 and 4 align left, right or centre; 8
     * centres vertically; 0x10 auto-scroll; 0x20 wrap to width; 0x40 loop scroll.
     */
    public final void drawWrappedText(String text, int widget, Font font, Graphics g, int color, int shadowColor)
    {
    	String lines[] = null;
    	if(widgetData[widget * 10 + 5] == 1)
    	{
    		short flags = widgetData[widget * 10 + 4];
    		boolean wrap = (flags & 0x20) == 32;
    		// With wrap, lines come from GameMidlet.wrapText at the widget width; otherwise the
    		// whole text is one line in lineBuffer.
    		if(wrap)
    			lines = GameMidlet.wrapText(text, font, widgetData[widget * 10 + 2], 0);
    		else
    		{
    			lines = lineBuffer;
    			lines[0] = text;
    		}
    		if(widgetData[widget * 10 + 5] == 1)
    		{
    			short cflags = widgetData[widget * 10 + 4];
    			short x = widgetData[widget * 10];
    			int y = widgetData[widget * 10 + 1];
    			short w = widgetData[widget * 10 + 2];
    			short h = widgetData[widget * 10 + 3];
    			int fh = font.getHeight();
    			// Vertical centring only centres one line height in the box. Example: h 30 and
    			// font height 12 moves y down 9 whatever the line count.
    			if((cflags & 8) == 8)
    				y += (h - fh) / 2;
    			
    			// Overflow tests below compare this against h and the first line's width against
    			// w.
    			int totalTextHeight = lines.length * fh;
    			int dx = 0;
    			int dy = 0;
    			int textWidth = font.stringWidth(lines[0]);
    			boolean alignLeft = (cflags & 1) == 1;
    			boolean alignRight = (cflags & 2) == 2;
    			boolean alignCenter = (cflags & 4) == 4;
    			boolean autoScroll = (cflags & 0x10) == 16;
    			boolean loopScroll = (cflags & 0x40) == 64;
    			boolean multiLine = (cflags & 0x20) == 32;
    			// A non-zero horizontal speed selects horizontal mode. The offset in slot 2 is
    			// then added to x; with a zero horizontal speed it is added to y instead.
    			boolean scrollEnabled = scrollData[widget << 2] != 0;
    			short speedX = scrollData[widget << 2];
    			short speedY = scrollData[(widget << 2) + 1];
    			short delay = scrollData[(widget << 2) + 3];
    			boolean scrolling = false;
    			int repeatX = -1;
    			// In loop mode, overflow only decides whether to clamp; this method never advances
    			// the offset for loop widgets.
    			if(loopScroll)
    			{
    				if(autoScroll)
    				{
    					if(textWidth > w)
    						scrolling = true;
    					else
    					if(speedY == 0)
    						scrollData[(widget << 2) + 2] = 0;
    					if(totalTextHeight > h)
    						scrolling = true;
    					else
    					if(speedX == 0)
    						scrollData[(widget << 2) + 2] = 0;
    				}
    			} else
    			if(autoScroll)
    			{
    				// The first call on a widget with a delay starts the countdown; later calls
    				// decrement scrollCounter until it reaches -1.
    				if(scrollFirst)
    				{
    					if(delay > 0)
    					{
    						scrollFirst = false;
    						scrollCounter = delay;
    					}
    				} else
    				if(scrollCounter >= 0)
    					scrollCounter--;
    				// Horizontal wrap point: once the offset's magnitude reaches overflow, a
    				// second copy is drawn repeatX pixels right of the first. Example: w 100, text
    				// 150, speed -2 gives overflow 70, so the copy appears after 35 frames at x -
    				// 70 + 170 = x + 100.
    				int overflow = textWidth - w;
    				overflow += 20;
    				int scrolled = scrollData[(widget << 2) + 2];
    				if(scrolled < 0)
    					scrolled = -scrolled;
    				if(textWidth > w && scrollCounter < 0)
    				{
    					scrolling = true;
    					if(scrolled >= overflow)
    						repeatX = textWidth + 20;
    				} else
    				if(speedY == 0)
    					scrollData[(widget << 2) + 2] = 0;
    				// Vertical scrolling restarts from h, one box height below the top, once the
    				// offset's magnitude reaches the text height.
    				if(totalTextHeight > h && scrollCounter < 0)
    				{
    					scrolling = true;
    					if(totalTextHeight <= scrolled)
    						scrollData[(widget << 2) + 2] = (short)h;
    				} else
    				if(speedX == 0)
    					scrollData[(widget << 2) + 2] = 0;
    			}
    			// Keeps the offset between h - totalTextHeight and 0 and records which limit was
    			// hit. Example: h 30 with three 12-pixel lines allows -6 to 0.
    			if(loopScroll && scrolling)
    			{
    				int offset = scrollData[(widget << 2) + 2];
    				int minOffset = h - totalTextHeight;
    				scrollDirection[widget] = 0;
    				if(offset < minOffset)
    				{
    					scrollData[(widget << 2) + 2] = (short)minOffset;
    					scrollDirection[widget] = 1;
    				}
    				if(offset > 0)
    				{
    					scrollData[(widget << 2) + 2] = 0;
    					scrollDirection[widget] = 2;
    				}
    			}
    			g.setFont(font);
    			for(int line = 0; line < lines.length; line++)
    			{
    				textWidth = font.stringWidth(lines[line]);
    				if(alignLeft)
    					dx = x;
    				else
    				if(alignRight)
    					dx = x + (w - textWidth);
    				else
    				if(alignCenter)
    				{
    					// Subtraction binds tighter than the shift, so this is half of w -
    					// textWidth. Text wider than the box would start left of x, so it is
    					// pinned to the widget's left edge.
    					dx = x + (w - textWidth >> 1);
    					if(dx < widgetData[widget * 10])
    						dx = widgetData[widget * 10];
    				}
    				dy = y;
    				if(scrollEnabled)
    				{
    					speedX = scrollData[widget << 2];
    					if(speedX != 0)
    					{
    						dx += scrollData[(widget << 2) + 2];
    						// Continuing the example, when the offset reaches -170 the copy sits
    						// exactly at x. The offset is reset to 0 so the original takes its
    						// place, and the frame draws the same picture either way.
    						if(textWidth > w && dx + repeatX <= widgetData[widget * 10] && repeatX != -1)
    							scrollData[(widget << 2) + 2] = 0;
    					}
    				} else
    				{
    					dy += scrollData[(widget << 2) + 2];
    				}
    				boolean visible = true;
    				if(multiLine)
    				{
    					int lineTop = dy + line * fh;
    					if(lineTop < y)
    						visible = false;
    					int lineBottom = lineTop + fh;
    					if(lineBottom > y + h)
    						visible = false;
    				}
    				if(visible)
    				{
    					drawLabel(lines[line], dx, dy + line * fh, widget, g, color, shadowColor);
    					if(repeatX > 0)
    						drawLabel(lines[line], dx + repeatX, dy + line * fh, widget, g, color, shadowColor);
    				}
    			}

    			// Advances by horizontal speed in horizontal mode, otherwise by vertical speed;
    			// loop-mode widgets are left alone.
    			if(scrolling)
    			{
    				repeatX = font.stringWidth(lines[0]);
    				if(!loopScroll)
    				{
    					if(speedX != 0)
    					{
    						scrollData[(widget << 2) + 2] += speedX;
    						return;
    					}
    					scrollData[(widget << 2) + 2] += speedY;
    				}
    			}
    		}
    	}
    }

    /**
     * Sized for ten widgets: ten shorts each in widgetData, four each in scrollData.
     */
    public GameCanvas(GameMidlet midlet)
    {
        overlayShown = false;
        lastFrameTime = 0L;
        screenState = -1;
        widgetData = new short[100];
        scrollData = new short[40];
        scrollDirection = new short[10];
        lineBuffer = new String[1];
        scrollCounter = -1;
        scrollFirst = true;
        totalPages = -1;
        encrypted = false;
        packed = false;
        pageImage = null;
        resourceBase = null;
        this.midlet = midlet;
        // Full-screen mode is set before the size is read, so screenWidth and screenHeight are the
        // full-screen dimensions.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    // Paint the canvas
    public final void paint(Graphics g) {
        // When the menu is up, this whole block is skipped and only the menu path at the end
        // draws. Otherwise the state decides the content, and the pause overlay, if due, replaces
        // it and returns.
        if (!GameMidlet.menuReady) {
            switch (this.screenState) {
            case 2: 
            case 1: 
                if (splashVisible) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    try {
                        // The background colour depends on splashIndex. An index past the end of
                        // palette, or a missing palette, throws and falls back to white.
                        g.setColor(palette[42 + splashIndex]);
                    } catch (Exception e) {
                        g.setColor(0xffffff);
                    }
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    if (splashImage != null) {
                        g.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
                break;
            case 6: 
            case 7:
            case 9:
            case 10: 
            case 11: 
            case 12: 
            case 13: 
            case 14: 
            case 15: 
                this.midlet.paintBoard(g);
                break;
            case 5: 
            	TimedDispatch dispatch;
            	// Loading screen: layout 0 is white with an image and caption, layout 2 is black
            	// with a caption only; both end with a progress bar.
            	if((dispatch = loader) != null)
            {
	                int halfWidth = screenWidth >> 1;
	                int halfHeight = screenHeight >> 1;
	                switch (dispatch.index)
	                {
	                case 0: 
	                {
	                	int textHeight = fonts[1].getHeight();
	                	 g.setColor(0xffffff);
	                	 g.fillRect(0, 0, screenWidth, screenHeight);
	                     g.setColor(0x6989af);
		                     try
		                     {
		                         if (splashImage == null)
		                        	 splashImage = Image.createImage("/s03.png");
		                     }
		                     catch (Exception exception) { }
		                     if (splashImage != null)
		                     {
		                         g.drawImage(splashImage, halfWidth, halfHeight, Graphics.VCENTER | Graphics.HCENTER);
		                         // Moving halfHeight below the image puts the caption and progress
		                         // bar beneath it.
		                         halfHeight += splashImage.getHeight();
		                     }
		                     g.setColor(0);
		                     String text = GameMidlet.getText(47);
		                     try
		                     {
		                         g.drawString(text, halfWidth, halfHeight - textHeight, Graphics.TOP | Graphics.HCENTER);
		                     }
		                     catch (Exception exception) { }
		                     break;
			    }
                case 2: 
                	int textHeight = fonts[1].getHeight();
                	g.setClip(0, 0, screenWidth, screenHeight);
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    g.setColor(0xffffff);
                     String text = GameMidlet.getText(47);
                     try
                     {
                         g.drawString(text, halfWidth, halfHeight - textHeight, Graphics.TOP | Graphics.HCENTER);
                         break;
                     }
                     catch (Exception exception) { }
                     break;
               }
	                // Progress is capped at 100 so the fill never overruns the frame.
	                int percent = dispatch != null ?TimedDispatch.progress : 0;
	                if (percent > 100)
	                    percent = 100;
	                // Bar frame is half the screen wide and a sixteenth high, centred
	                // horizontally. Example: 240 by 320 gives a frame at x 60, 120 by 20. At 50
	                // percent the fill is (120 - 3) * 50 / 100 = 58 pixels wide, inset 2 pixels.
	                g.drawRect(halfWidth - (screenWidth >> 1) / 2, halfHeight, screenWidth >> 1, screenHeight >> 4);
	                g.fillRect(halfWidth + 2 - (screenWidth >> 1) / 2, halfHeight + 2, ((screenWidth >> 1) - 3) * percent / 100,
		                    (screenHeight >> 4) - 3);
		        }
                break;
                
            case 16:
            case 17:
            	// The gallery is redrawn only when dirty and then marked clean; most run-loop
            	// handlers set dirty.
            	if (this.midlet.dirty) {
           		this.midlet.paintGallery(g);
           		this.midlet.dirty = false;
               }
           	break; 
                
            default:
                break;
            }
            
            // The overlay fills the screen with palette[37]. Outside the gallery, when not paused,
            // it also shows text 24 with ": " and the step number. Texts 62, 63 and 10 go on three
            // rows spaced font height plus 5.
            if (paused || overlayShown) {
            	
                Font font = fonts[1];
                g.setFont(font);
                int xc = screenWidth >> 1;
                int yc = screenHeight >> 1;
                int h = font.getHeight() + 5;
                g.setClip(0, 0, screenWidth, screenHeight);
                String text = "";
                if (!paused && screenState != 16 && screenState != 17) {
                    text = ": " + midlet.getStepNumber();
                }
                g.setColor(palette[37]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(palette[38]);
                if (overlayShown && !paused && screenState != 16 && screenState != 17) {
                    g.drawString(GameMidlet.getText(24) + text, xc, yc - (h << 1),
                            Graphics.TOP | Graphics.HCENTER);
                }
                
                g.drawString(GameMidlet.getText(62), xc, yc - h, Graphics.TOP | Graphics.HCENTER);
                g.drawString(GameMidlet.getText(63), xc, yc, Graphics.TOP | Graphics.HCENTER);
                g.drawString(GameMidlet.getText(10), xc, yc + h, Graphics.TOP | Graphics.HCENTER);
                return;
            }
        }
        // Menu mode: the status bar is drawn only when dirty, but the menu and bottom bar are
        // drawn every paint.
        if (GameMidlet.menuReady) {
        	
           if (this.midlet.dirty) {
        	   this.midlet.drawStatusBar(g);
           }
           GameMidlet.drawMenu(g);
           GameMidlet.drawBottomBar(g);
        }
    }

    /**
     * Called when the canvas leaves the screen; pauses the timer and the game as if pause had been
     * pressed.
     */
    public final void hideNotify() {
    	GameMidlet.pauseTimer();
        togglePause();
    }

    /**
     * Called when the canvas is shown again; restarts the timer only in state 7.
     */
    public final void showNotify() {
        if (screenState == 7) {
        	GameMidlet.startTimer();
        }
    }

    /**
     * Undoes togglePause. After a pause taken over the menu, the menu comes back, and in screen 7
     * the overlay stays set. Otherwise the timer restarts, the menu is hidden and collected digits
     * are dropped.
     */
    public final void resumeGame() {
        overlayShown = false;
        midlet.dirty = true;
        
        GameMidlet.resumeSounds();
        if (paused) {
            GameMidlet.menuReady = true;
            if (GameMidlet.currentScreen == 7)
            {
                overlayShown = true;
            }
        } else {
        	GameMidlet.startTimer();
            GameMidlet.menuReady = false;
            keySequence = "";
        }
        paused = false;
    }

    public final void togglePause() {
        // During loading only a deferred pause is recorded, and only once a loader exists with a
        // non-zero index; sounds are paused at once.
        if (screenState == 5 || screenState == 2) {
            if (loader != null && loader.index != 0) {
                pausePending = true;
                GameMidlet.pauseSounds();
            }
            return;
        }
        // Over the menu, the menu is hidden and paused is set so resumeGame brings it back; in
        // play, the game timer is paused instead.
        overlayShown = true;
        if (GameMidlet.menuReady || paused) {
            GameMidlet.menuReady = false;
            paused = true;
        } else {
        	GameMidlet.pauseTimer();
        }
        // Sounds are paused, so they can be resumed later, when flag 1 is set or a pause was
        // deferred; otherwise they are stopped.
        if (GameMidlet.hasFlag(1) || pausePending) {
        	GameMidlet.pauseSounds();
        } else {
        	GameMidlet.stopAllSounds();
        }
    }

    /**
     * Each iteration handles exactly one of the key branches and calls updateKeys exactly once. It
     * then runs timed transitions unless the overlay is up, repaints, and sleeps so iterations are
     * at least 100 ms apart.
     */
    public final void run() {
        while (running) {
        	// The flag is cleared before togglePause, so that call takes its sound choice from
        	// flag 1 alone.
        	if (pausePending && screenState != 5 && !overlayShown) {
                pausePending = false;
                this.togglePause();
            }

            // Loading and state 5 skip all key handling, but updateKeys still runs below so
            // presses and releases don't pile up.
            if (!loading && screenState != 5) 
            {
                // The '0' key toggles between pause and resume. A second updateKeys runs here, so
                // that key's state moves from pressed to held before the next iteration.
                if (isKeyActive(90)) {
                    midlet.dirty = true;
                    if (overlayShown && (paused || !GameMidlet.menuReady)) {
                        resumeGame();
                    } else {
                        togglePause();
                    }
                    updateKeys();
                } else {
                    // Menu navigation. Only actions 25, 30 and 35 repeat while held, so each menu
                    // action here fires once per press.
                    if (GameMidlet.menuReady) {
                        if (isKeyActive(60)) {
                            midlet.dirty = true;
                            GameMidlet.moveSelectionDown();
                        }
                        if (isKeyActive(55)) {
                            midlet.dirty = true;
                            GameMidlet.moveSelectionUp();
                        }
                        if (isKeyActive(80)) {
                            midlet.dirty = true;
                            if (GameMidlet.leftSoftCommand >= 0) {
                                GameMidlet.handleCommand(GameMidlet.leftSoftCommand);
                            } else {
                            	GameMidlet.activateRow();
                            }
                        }
                        if (isKeyActive(75)) {
                            midlet.dirty = true;
                            GameMidlet.activateRow();
                        }
                        if (isKeyActive(85)) {
                            midlet.dirty = true;
                            if (GameMidlet.rightSoftCommand >= 0) {
                                GameMidlet.handleCommand(GameMidlet.rightSoftCommand);
                            } else {
                            	GameMidlet.popMenuState();

                            }
                        }
                    } else {
                        if (!paused) {
                            if (overlayShown) {
                                // Reads raw key states instead of actions, so only a fresh press
                                // counts. '*' adds 0 and '1' to '9' add 1 to 9; '0' adds nothing.
                                int k = -1;
                                if (keyHeld[16] == 20) {
                                    k = 0;
                                } else if (keyHeld[6] == 20) {
                                    k = 1;
                                } else if (keyHeld[7] == 20) {
                                    k = 2;
                                } else if (keyHeld[8] == 20) {
                                    k = 3;
                                } else if (keyHeld[9] == 20) {
                                    k = 4;
                                } else if (keyHeld[10] == 20) {
                                    k = 5;
                                } else if (keyHeld[11] == 20) {
                                    k = 6;
                                } else if (keyHeld[12] == 20) {
                                    k = 7;
                                } else if (keyHeld[13] == 20) {
                                    k = 8;
                                } else if (keyHeld[14] == 20) {
                                    k = 9;
                                }
                                if (k >= 0) {
                                    keySequence = keySequence + k;
                                    if (keySequence.equals("4463984475")) {
                                    	changeState(15);
                                    }
                                    // A second fixed sequence moves stepIndex to the last step of
                                    // the current difficulty's block and raises the unlocked
                                    // difficulty by one where it applies. It then checks the best
                                    // time and ends the step through state 15.
                                    if (keySequence.equals("4444757487")) {
                                        switch (midlet.difficulty) {
                                        case 0: 
                                            if (midlet.unlockedDifficulty == 0) {
                                                midlet.unlockedDifficulty = 1;
                                            }
                                            // Blocks follow each other: with segment counts 10,
                                            // 20, 30, difficulty 0 ends at 9, difficulty 1 at 29
                                            // and difficulty 2 at 59.
                                            midlet.stepIndex = (short) (midlet.segmentCounts[0] - 1);
                                            midlet.highestStep = midlet.stepIndex;
                                            break;
                                        case 1:
                                            midlet.stepIndex = (short) (midlet.segmentCounts[0] + midlet.segmentCounts[1] - 1);
                                            if (midlet.unlockedDifficulty == 1) {
                                                midlet.unlockedDifficulty = 2;
                                            }
                                            midlet.highestStep = midlet.stepIndex;
                                            break;
                                        case 2:
                                            midlet.stepIndex = (short) (midlet.segmentCounts[0] + midlet.segmentCounts[1] + midlet.segmentCounts[2] - 1);
                                            midlet.highestStep = midlet.stepIndex;
                                            break;
                                        }
                                        midlet.newRecord = midlet.checkBestTime();
                                        changeState(15);
                                    }
                                }
                            } else {
                                // In-game, unpaused and without overlay, each state handles only
                                // its own actions.
                                switch (screenState) {
                                case 9:
                                    int digit = -1;
                                    if (isKeyActive(110)) {
                                        digit = 1;
                                    } else if (isKeyActive(111)) {
                                        digit = 2;
                                    } else if (isKeyActive(112)) {
                                        digit = 3;
                                    } else if (isKeyActive(113)) {
                                        digit = 4;
                                    } else if (isKeyActive(114)) {
                                        digit = 5;
                                    } else if (isKeyActive(115)) {
                                        digit = 6;
                                    } else if (isKeyActive(116)) {
                                        digit = 7;
                                    } else if (isKeyActive(117)) {
                                        digit = 8;
                                    } else if (isKeyActive(118)) {
                                        digit = 9;
                                    }
                                    // Digits 1 to 9 from actions 110 to 118. selectedIndex is
                                    // incremented before tryPlace is called.
                                    if (digit != -1) {
                                        midlet.dirty = true;
                                        midlet.selectedIndex++;
                                        midlet.tryPlace((short) digit);
                                    }
                                    break;
                                // Message states: action 121 dismisses the message; otherwise the
                                // message scrolls. State 10 reloads the level at stepIndex before
                                // replaying state 7; state 11 goes straight to 7.
                                case 10: 
                                    if (isKeyActive(121)) {
                                        midlet.message = null;
                                        GameMidlet.messageLines = null;
                                        midlet.loadLevel(midlet.stepIndex, true);
                                        GameMidlet.gameCanvas.changeState(7);
                                        break;
                                    }
                                    midlet.scrollMessage();
                                    break;
                                case 11: 
                                    if (isKeyActive(121)) {
                                        midlet.message = null;
                                        GameMidlet.messageLines = null;
                                        GameMidlet.gameCanvas.changeState(7);
                                        break;
                                    }
                                    midlet.scrollMessage();
                                    break;
                                // End-of-game states: the elapsed time is cleared and the game
                                // saved in slot 3. A new record opens screen 14 on an emptied
                                // navigation stack; otherwise screen 0 opens.
                                case 12: 
                                case 13: 
                                    if (isKeyActive(121)) {
                                    	GameMidlet.elapsedTime = 0L;
                                        midlet.saveGame(3);
                                        midlet.message = null;
                                        GameMidlet.messageLines = null;
                                        if (midlet.newRecord) {
                                        	GameMidlet.navStack.removeAllElements();
                                        	GameMidlet.openScreen(14);
                                        } else {
                                        	GameMidlet.openScreen(0);
                                        }
                                        GameMidlet.menuReady = true;
                                        break;
                                    }
                                    midlet.scrollMessage();
                                    break;
                                // Gallery (16) and its text view (17). Picture paging needs a
                                // non-zero highestStep; exit returns to the menu and resets
                                // galleryIndex. Action 35 goes from 17 back to 16.
                                case 16: 
                                case 17: 
                                    if (screenState == 16) {
                                        if (midlet.highestStep != 0) {
                                            if (isKeyActive(119)) {
                                                midlet.nextPicture();
                                                midlet.dirty = true;
                                            }
                                            if (isKeyActive(120)) {
                                                midlet.previousPicture();
                                                midlet.dirty = true;
                                            }
                                        } else {
                                            midlet.dirty = true;
                                            midlet.scrollMessage();
                                        }
                                    } else {
                                        midlet.scrollMessage();
                                    }
                                    if (isKeyActive(50)) {
                                        midlet.message = null;
                                        GameMidlet.messageLines = null;
                                        midlet.galleryIndex = 0;
                                        GameMidlet.menuReady = true;
                                        midlet.dirty = true;
                                    }
                                    if (isKeyActive(35) && screenState == 17) {
                                    	GameMidlet.gameCanvas.changeState(16);
                                        midlet.dirty = true;
                                    }
                                    break;
                                }
                            }
                            // The in-game menu opens only outside loading and the gallery, and
                            // only when neither menu nor overlay is already up. The navigation
                            // stack is emptied so screen 7 is its root.
                            if (screenState != 16 && screenState != 17 && screenState != 5 && isKeyActive(40) && !GameMidlet.menuReady && !overlayShown) {
                                overlayShown = true;
                                GameMidlet.pauseTimer();
                                GameMidlet.navStack.removeAllElements();
                                GameMidlet.openScreen(7);
                                GameMidlet.menuReady = true;
                                midlet.inGame = true;
                            }
                        }
                    }
                    updateKeys();
                }
            } else {
                updateKeys();
            }
            // Timed transitions use GameMidlet.timeStamp as a shared stopwatch. Zero means not
            // started: the first iteration stamps it, and a later one acts once the delay has
            // passed.
            if (!overlayShown) {
                switch (screenState)
                {
                // With iterations about 100 ms apart, the first pass stamps the time and the next,
                // arriving within a second, moves to state 7.
                case 6: 
                    long currentTime;
					if((currentTime = System.currentTimeMillis()) < GameMidlet.timeStamp + 1000L && GameMidlet.timeStamp != 0L) {
                        if (GameMidlet.hasFlag(1))
                        {
                        	GameMidlet.stopAllSounds();
                            GameMidlet.playSound(2);
                        }
                        GameMidlet.timeStamp = 0L;
                        changeState(7);
                    }
                    else
                        GameMidlet.timeStamp = currentTime;
                    break;                

                // Steps selectedIndex up by one every 500 ms or so until it reaches moveCount,
                // then starts the timer and play in state 9. Example: moveCount 3 steps -1 to 0,
                // 1, 2, 3, and the next tick switches.
                case 7: 
                    if (GameMidlet.timeStamp == 0L) {
                    	GameMidlet.timeStamp = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() >= GameMidlet.timeStamp + 500L) {
                        if (midlet.selectedIndex < midlet.moveCount) {
                            midlet.selectedIndex++;
                            GameMidlet.timeStamp = 0L;
                        } else {
                        	GameMidlet.startTimer();
                            changeState(9);
                            midlet.selectedIndex = -1;
                            GameMidlet.timeStamp = 0L;
                            GameMidlet.timerRunning = true;
                        }
                    }
                    break;

                case 9:
                    if (GameMidlet.timerRunning) {
                    	GameMidlet.sessionTime = System.currentTimeMillis() - GameMidlet.startTime;
                    }
                    break;
                    
                // After a second, a life is lost. With lives left, positions are refilled and
                // state 11 shows the message; the last life goes to 13 with the timer paused.
                case 14: 
                    if (GameMidlet.timeStamp == 0L) {
                    	GameMidlet.timeStamp = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() >= GameMidlet.timeStamp + 1000L) {
                        if (midlet.lives > 1) {
                            midlet.lives--;
                            midlet.fillPositions();
                            GameMidlet.timeStamp = 0L;
                            changeState(11);
                        } else {
                            midlet.lives--;
                            GameMidlet.pauseTimer();
                            changeState(13);
                        }
                        GameMidlet.timeStamp = 0L;
                    }
                    break;
                    
                // After 500 ms, a further step goes to state 10 after saving. With no further
                // step, the game goes to state 12 and unlocks the next difficulty, up to 2, when
                // the current one is at or above the unlocked level.
                case 15: 
                    if (GameMidlet.timeStamp == 0L) {
                    	GameMidlet.timeStamp = System.currentTimeMillis();
                    } else if (System.currentTimeMillis() >= GameMidlet.timeStamp + 500L) {
                        midlet.newRecord = this.midlet.checkBestTime();
                        if (midlet.advanceStep()) {
                            midlet.saveGame(3);
                            changeState(10);
                        } else {
                        	// Example: playing difficulty 1 with 1 unlocked raises it to 2, while
                        	// playing 0 with 1 unlocked leaves it.
                        	if(midlet.unlockedDifficulty < 2 && (midlet.difficulty + 1 > midlet.unlockedDifficulty)) {
                                midlet.unlockedDifficulty++;
                        	}
                            if (midlet.highestStep < midlet.stepIndex + 1) {
                                midlet.highestStep++;
                            }
                            changeState(12);
                        }
                        GameMidlet.timeStamp = 0L;
                    }
                    break;


                // Splash sequence: one image every 3 seconds; a zero lastStepTime makes the first
                // one immediate.
                case 1: 
                    long now;
					if((now = System.currentTimeMillis()) < lastStepTime + 3000L && lastStepTime != 0L)
                        break;
                    lastStepTime = System.currentTimeMillis();
                    try {
                        // On reaching index 3 a TimedDispatch is created on every due step while
                        // the state stays 1; splashIndex stops advancing there.
                        if (splashIndex == 3) {
                            new TimedDispatch(GameMidlet.gameCanvas, 0, 527);
                            break;
                        }
                        if (splashIndex < 3) {
                            splashImage = Image.createImage("/s0" + splashIndex + ".png");
                            splashVisible = true;
                        } else {
                            splashImage = Image.createImage("/s" + splashIndex + ".png");
                            splashVisible = true;
                        }
                        splashIndex++;
                    } catch (Exception e) {
                        splashImage = null;
                        splashVisible = false;
                        splashIndex = 4;
                        new TimedDispatch(GameMidlet.gameCanvas, 0, 527);
                    }
                    break;

                // Shows numbered images every 3 seconds until one fails to load, then opens menu
                // screen 0. Names are zero-padded to two digits, so 9 gives "/s09.png" and 10
                // gives "/s10.png".
                case 2: 
                    if ((now = System.currentTimeMillis()) < lastStepTime + 3000L && lastStepTime != 0L)
                        break;
                    lastStepTime = System.currentTimeMillis();
                    try {
                        if (splashIndex < 10) {
                            splashImage = Image.createImage("/s0" + splashIndex + ".png");
                        } else {
                            splashImage = Image.createImage("/s" + splashIndex + ".png");
                        }
                        splashIndex++;
                    } catch (Exception e) {
                        splashImage = null;
                        changeState(4);
                        GameMidlet.openScreen(0);
                        GameMidlet.menuReady = true;
                    }
                    break;

                // Calls destroyApp(false) on the GameMidlet instance.
                case 3: 
             	   GameMidlet.instance.destroyApp(false);
             	   break;
                }
             }
            // Failures in repaint are ignored so the loop keeps running.
            try {
                repaint();
                serviceRepaints();
            } catch (Exception exception) { }
            long now;
            // Pads each iteration to 100 ms: work taking 30 ms sleeps 70.
            if ((now = System.currentTimeMillis() - lastFrameTime) < 100L)
                try {
                    Thread.sleep(100L - now);
                } catch (Exception e) {}
            lastFrameTime = System.currentTimeMillis();
        }
    }

    /**
     * Only the stored size changes; paint reads it on the next frame.
     */
    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * Step 0 loads language, page index and sounds, raising TimedDispatch.progress from 10 to 75.
     * Step 2 loads the gallery picture at galleryIndex and sets its on-screen offset, ending at
     * 100. Other values do nothing.
     */
    public final void loadStep(int loadingIndex)
    {
        if (loadingIndex == 0) {
        	GameMidlet.loadLanguageFile();
            String s = null;
            // The locale is upper-cased when present; selectLanguage receives null when the
            // property is absent.
            if ((s = System.getProperty("microedition.locale")) != null) {
                s = s.toUpperCase();
            }
            
            GameMidlet.selectLanguage(s);

            TimedDispatch.progress = 10;
            Thread.yield();

            // Reads the four-byte page index header: page count, whether image bytes are inline,
            // and whether they are scrambled. On IOException resourceBase stays null and the
            // earlier values stay in place.
            try {
            	String base = "/ss";
            	
            	// The absolute path is resolved from the resource root, so the class used to look
            	// it up doesn't matter.
            	DataInputStream dis = new DataInputStream(Thread.currentThread().getClass().getResourceAsStream(base));
                this.totalPages = dis.readShort();
                this.packed = dis.readBoolean();
                this.encrypted = dis.readBoolean();
                dis.close();
                this.resourceBase = base;
                this.pageImage = null;
            } catch (IOException e)
            {
            }
            midlet.loadMiscImages();
            TimedDispatch.progress = 15;
            Thread.yield();
        }

        switch (loadingIndex) {
        case 0: 		 
        	lastStepTime = System.currentTimeMillis();
            
            GameMidlet.initSounds();
            TimedDispatch.progress = 35;
            Thread.yield();

            try {
                Thread.sleep(1000L);
            } catch (Exception e) {
            }
            TimedDispatch.progress = 75;
            Thread.yield();
            break; 
            
        // loading blocks key handling in run until the image is ready. Only indices from 0 up to
        // but not including highestStep are loaded.
        case 2: 		 
        	loading = true;
            TimedDispatch.progress = 0;
            if (midlet.galleryIndex < midlet.highestStep && midlet.galleryIndex >= 0)
            {
                try
                {
                    GameMidlet.gameCanvas.loadPageImage(midlet.galleryIndex);
                }
                catch (Exception ex) {}
            }
            if (pageImage != null)
            {
                midlet.imageWidth = (short)pageImage.getWidth();
                midlet.imageHeight = (short)pageImage.getHeight();
                // Centres the image horizontally, and vertically in the space below layout[18] +
                // 4. Example: height 320, layout[18] 20 and image 200 give offsetY (320 + 24 -
                // 200) / 2 = 72.
                GameMidlet.offsetX = (short)((screenWidth - midlet.imageWidth) / 2);
                GameMidlet.offsetY = (short)((screenHeight + (GameMidlet.layout[18] + 4) - midlet.imageHeight) / 2);
            }
            TimedDispatch.progress = 100;
            loading = false;
            break; 
        }
    }

	// Load the image of the given page from the page resource
	public final void loadPageImage(int page) throws IOException
	{
        // Re-reads the index from the start and skips its header, so pages can be loaded in any
        // order. pageImage is cleared first, so a failed load leaves it null.
        DataInputStream dis = new DataInputStream(Thread.currentThread().getClass().getResourceAsStream(resourceBase));
        pageImage = null;
        dis.readShort();
        dis.readBoolean();
        dis.readBoolean();
        // Each entry is an int size and two unused ints, followed either by size image bytes
        // (inline mode) or by a short part number. Skipping page 2 in inline mode passes entries 0
        // and 1 with their data.
        for(int i = 0; i < page; i++)
        {
            int skip = dis.readInt();
            dis.readInt();
            dis.readInt();
            if(packed)
                dis.skipBytes(skip);
            else
                dis.readShort();
        }

        int size = dis.readInt();
        dis.readInt();
        dis.readInt();
        byte data[] = new byte[size];
        // In non-inline mode the bytes come from a separate resource named base, a dot and the
        // part number, such as "/ss.3" for part 3.
        if(packed)
            dis.readFully(data);
        else
        {
            short part = dis.readShort();
            InputStream pack = Thread.currentThread().getClass().getResourceAsStream(resourceBase + '.' + part);
            new DataInputStream(pack).readFully(data);
            pack.close();
        }
        // Unscrambling happens before decoding, on the whole byte array at once.
        if(encrypted)
            decrypt(data);
        pageImage = Image.createImage(data, 0, data.length);
        dis.close();
	}

    /**
     * XORs each byte with a mask that depends only on the array length and position, so applying
     * it twice restores the input.
     */
    private static void decrypt(byte data[])
    {
        for(int i = 0; i < data.length; i++)
        {
            // Only the low 8 bits of the product are kept. Example: length 4 gives mask 4 at index
            // 0 and (4 ^ 1) * 2 = 10 at index 1.
            byte mask = (byte)((data.length ^ i) * (i + 1));
            data[i] ^= mask;
        }
    }

}
