package lotus;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Base canvas for Nokia devices with a frame loop and key state handling.
 */
public abstract class GameCanvasBase extends FullCanvas implements Runnable {

	protected final static int CENTER_ANCHOR = Graphics.HCENTER | Graphics.VCENTER;
	protected final static int KEY_NONE = 0;

	/** Key state flags */
	public static final int ACTION_FLAG_1 = 1 << 1;
	/**
	 * Bit order does not follow slot order: slot 4 sets bit 5 and slot 8 sets bit 4.
	 * setKeyMapping() takes the flag, not the slot index.
	 */
	public static final int ACTION_FLAG_8 = 1 << 4;
	public static final int ACTION_FLAG_4 = 1 << 5;
	public static final int ACTION_FLAG_5 = 1 << 6;
	public static final int ACTION_FLAG_6 = 1 << 7;
	public static final int ACTION_FLAG_7 = 1 << 8;

	public static final int ACTION_FLAG_2 = 1 << 2;
	public static final int KEYPAD_FLAG = 1 << 9;
	public static final int ACTION_FLAG_3 = 1 << 3;
	public static final int ACTION_FLAG_0 = 1 << 0;

	/** Frame height */
	protected final int height;

	protected final static int TOP_LEFT_ANCHOR = Graphics.TOP | Graphics.LEFT;
	/** Delay between frames in milli seconds */
	public final int frameDelay;

	protected final static int COLOR_BLUE = 0x0000FF,

	COLOR_BROWN = 0x773300, COLOR_DARK_GRAY = 0x404040, COLOR_GRAY = 0x808080, COLOR_GREEN = 0x00FF00, COLOR_SLATE = 0x87CEFA, COLOR_SILVER = 0xC0C0C0, COLOR_ORANGE = 0xFFA200, COLOR_RED = 0xFF0000, COLOR_SAGE = 0x8CDAFC,

	COLOR_YELLOW = 0xFFFF00;

	public final static int COLOR_WHITE = 0xFFFFFF;

	protected final static int HCENTER_TOP_ANCHOR = Graphics.HCENTER | Graphics.TOP;

	/** Shared widths/heights, filled in by the constructor. */
	public final static int[] widths = { 0, 0, 0, 0 }, heights = { 0, 0, 0, 0 };

	private static final short SINE_TABLE[] = { 0, 6, 12, 18, 25, 31, 37, 43, 49, 56, 62, 68, 74, 80, 86, 92, 97, 103, 109, 115, 120, 126, 131, 136, 142, 147,
			152, 157, 162, 167, 171, 176, 181, 185, 189, 193, 197, 201, 205, 209, 212, 216, 219, 222, 225, 228, 231, 234, 236, 238, 241, 243, 244, 246, 248,
			249, 251, 252, 253, 254, 254, 255, 255, 255, 256 };

	protected final int width;

	/** State used to save codes of key events. */
	public volatile int keyState = 0;

	/** Actual font used to draw character/string. */
	public Font font;

	/** Height of current font used to draw string. */
	public int fontHeight;

	/** Glyph width of Chinese character in the current font. */
	public int glyphWidth;

	public int state = 0;

	Thread spareThread = null;

	/** Indicator whether this GameCanvas is updating. */
	volatile boolean updating = false;

	/** Callback listener */
	public Princess listener;

	int counter;

	/** Key state at the last dispatch. */
	public volatile int prevKeyState = 0;

	private Thread loopThread;

	/** Indicator for loop thread status. */
	private volatile boolean running = false;

	/** Local key code mapping. */
	private int[] keyActionCodes;

	/** Start clock used in obtaining the elapsed time. */
	private long startTime = 0l;

	/** Default font face. */
	public int fontFace = Font.FACE_SYSTEM;

	/** Default font style. */
	public int fontStyle = Font.STYLE_PLAIN;

	/** Default font size. */
	public int fontSize = Font.SIZE_SMALL;

	/**
	 * Constructs a new instance of GameCanvas with the specified values for width, height, and frameDelay.
	 * 
	 * @param width
	 *            witdh of screen
	 * @param height
	 *            height of screen
	 * @param frameDelay
	 *            time delay between frames in milli seconds
	 */
	public GameCanvasBase(int width, int height, int frameDelay) {
		font = Font.getFont(fontFace, fontStyle, fontSize);
		fontHeight = font.getHeight();
		// Measured on one fixed character, so it holds only for glyphs of that width.
		glyphWidth = font.charWidth('\u786e');

		this.width = width;
		this.height = height;

		this.frameDelay = frameDelay;
		keyActionCodes = new int[9];

		// Default key mapping.
		initKeyMap();

		// These arrays are static, so the most recently constructed canvas overwrites them.
		// widths[0], widths[3], heights[0] and heights[1] stay 0.
		widths[1] = width;
		widths[2] = width;
		heights[2] = height;
		heights[3] = height;
	}

	public void setListener(Princess eventListener) {
		listener = eventListener;
	}

	public void fillScreen(int color, Graphics g) {
		g.setColor(color);
		g.fillRect(0, 0, width, height);
	}

	/**
	 * Close a record store. Return a boolean value.
	 */
	public static boolean closeStore(RecordStore recordStore) {
		try {
			recordStore.closeRecordStore();
			return true;
		} catch (RecordStoreNotOpenException rsnoex) {
			rsnoex.printStackTrace();
		} catch (RecordStoreException rsex) {
			rsex.printStackTrace();
		}
		return false;
	}

	/**
	 * Calculate cosine of a degree, scaled by 256.
	 * 
	 * @param degree
	 *            degree
	 * @return cosine
	 */
	public static short cosine(final int degree) {
		// Mirrors sine(): index 64 holds 256, so cosine(0) is 256; cosine(60) gives index 64 - 42
		// = 22, which is 131.
		return SINE_TABLE[64 - (Math.abs(degree) % 91 * 64 / 90)];
	}

	/**
	 * Draws a region of an image at the given anchor.
	 * 
	 * @param src
	 *            source image
	 * @param x_src
	 *            image x offset
	 * @param y_src
	 *            image y offset
	 * @param width_src
	 *            image width
	 * @param height_src
	 *            image height
	 * @param anchor
	 *            anchor
	 * @param x_dest
	 *            x position to anchor
	 * @param y_dest
	 *            y position to anchor
	 */
	public void drawAnchored(final Image src, final int x_dest, final int y_dest, final int x_src, final int y_src, final int width_src, final int height_src,
			int anchor, final Graphics grf) {
		if (src == null) {
			return;
		}

		// The caller's clip is saved, because clipRect() below only narrows it and setClip()
		// restores it afterwards.
		final int x_clip = grf.getClipX();
		final int y_clip = grf.getClipY();
		final int width_clip = grf.getClipWidth();
		final int height_clip = grf.getClipHeight();

		int x_true;
		int y_true;
		// Only these exact anchor values are recognised; any other value is drawn as top-left.
		switch (anchor) {
		case CENTER_ANCHOR:
			// Example: x_dest 100, width_src 20, x_src 40 clips to x 90..110 and draws the image
			// at 100-40-10 = 50, so source column 40 lands at 90.
			x_true = x_dest - x_src - width_src / 2;
			y_true = y_dest - y_src - height_src / 2;
			grf.clipRect(x_dest - width_src / 2, y_dest - height_src / 2, width_src, height_src);
			break;

		case HCENTER_TOP_ANCHOR:
			x_true = x_dest - x_src - width_src / 2;
			y_true = y_dest - y_src;
			grf.clipRect(x_dest - width_src / 2, y_dest, width_src, height_src);
			break;

		default:
			x_true = x_dest - x_src;
			y_true = y_dest - y_src;
			grf.clipRect(x_dest, y_dest, width_src, height_src);
			break;
		}

		grf.drawImage(src, x_true, y_true, TOP_LEFT_ANCHOR);
		grf.setClip(x_clip, y_clip, width_clip, height_clip);
		return;
	}

	public static Image cropImage(Image sourceImage, int x, int y, int width, int height) {
		// The mutable scratch image is drawn with a negative offset, so source pixel (x, y) lands
		// at (0, 0); the returned copy is immutable.
		final Image _temp_image = Image.createImage(width, height);
		_temp_image.getGraphics().drawImage(sourceImage, -x, -y, TOP_LEFT_ANCHOR);
		return Image.createImage(_temp_image);
	}

	/**
	 * Returns the key bitmask state for this GameCanvas object.
	 * 
	 * @return A bitmask representing the key state.
	 */
	public int getKeyState() {
		return keyState;
	}

	/**
	 * Returns elapsed time, current clock minus start clock.
	 * 
	 * @return System clock minus start clock.
	 */
	public long getElapsedTime() {
		// Before resetStartTime() has been called, startTime is 0, so this returns the raw clock.
		return System.currentTimeMillis() - startTime;
	}

	public void hideNotify() {
		// Clearing both states means keys held while hidden get no release callback and do not
		// stay set afterwards.
		prevKeyState = keyState = 0;
		// release() is called only when the loop was running.
		if (running) {
			stopLoop();
			release();
		}
	}

	/**
	 * Local callback for pressed keys.
	 * 
	 * @param key
	 *            pressed key code.
	 */
	public void onKeysPressed(int key) {
	}

	/**
	 * Example: prev 0110 and now 0011 give held 0010, changed 0101, pressed 0001, and released
	 * 0100.
	 */
	private final void dispatchKeyChanges() {

		// Triggers all the hold events
		int _polls = prevKeyState & keyState;
		if (_polls != 0) {
			onKeysHeld(_polls);
		}

		// Triggers all the press events
		_polls = prevKeyState ^ keyState;
		final int btnPressed = _polls & keyState;
		if (btnPressed != 0) {
			onKeysPressed(btnPressed);
		}

		// All the release events
		_polls ^= btnPressed;
		if (_polls != 0) {
			onKeysReleased(_polls);
		}

		// Updates the last key state merge.
		prevKeyState = keyState;
	}

	public final void keyPressed(int code) {
		int _code = code;

		// Soft keys stay raw because slots 4 and 5 hold raw soft key codes, not game actions.
		// Slots 6 and 7 hold raw codes too (star, pound or key 5), so they match the raw _code.
		if (code != FullCanvas.KEY_SOFTKEY1 && code != FullCanvas.KEY_SOFTKEY2) {
			code = getGameAction(code);
		}

		// Transforms to actual key value.
		if (code == keyActionCodes[0]) {
			keyState |= ACTION_FLAG_0;
		} else if (code == keyActionCodes[1]) {
			keyState |= ACTION_FLAG_1;
		} else if (code == keyActionCodes[2]) {
			keyState |= ACTION_FLAG_2;
		} else if (code == keyActionCodes[3]) {
			keyState |= ACTION_FLAG_3;
		} else if (code == keyActionCodes[4]) {
			keyState |= ACTION_FLAG_4;
		} else if (code == keyActionCodes[5]) {
			keyState |= ACTION_FLAG_5;
		} else if (_code == keyActionCodes[6]) {
			keyState |= ACTION_FLAG_6;
		} else if (_code == keyActionCodes[7]) {
			keyState |= ACTION_FLAG_7;
		} else if (code == keyActionCodes[8]) {
			keyState |= ACTION_FLAG_8;
		} else if (_code == Canvas.KEY_NUM1 || _code == Canvas.KEY_NUM3 || _code == Canvas.KEY_NUM7 || _code == Canvas.KEY_NUM9 || _code == Canvas.KEY_NUM0
				|| _code == Canvas.KEY_STAR || _code == Canvas.KEY_POUND) {
			keyState |= KEYPAD_FLAG;
		}

		dispatchKeyChanges();
	}

	public final void keyReleased(int code) {
		int _code = code;
		if (code != FullCanvas.KEY_SOFTKEY1 && code != FullCanvas.KEY_SOFTKEY2) {
			code = getGameAction(code);
		}

		// Transforms to key value.
		if (code == keyActionCodes[0]) {
			keyState &= ~ACTION_FLAG_0;
		} else if (code == keyActionCodes[1]) {
			keyState &= ~ACTION_FLAG_1;
		} else if (code == keyActionCodes[2]) {
			keyState &= ~ACTION_FLAG_2;
		} else if (code == keyActionCodes[3]) {
			keyState &= ~ACTION_FLAG_3;
		} else if (code == keyActionCodes[4]) {
			keyState &= ~ACTION_FLAG_4;
		} else if (code == keyActionCodes[5]) {
			keyState &= ~ACTION_FLAG_5;
		} else if (code == keyActionCodes[5]) {
			keyState &= ~ACTION_FLAG_4;
		} else if (code == keyActionCodes[4]) {
			keyState &= ~ACTION_FLAG_5;
		} else if (_code == keyActionCodes[6]) {
			keyState &= ~ACTION_FLAG_6;
		} else if (_code == keyActionCodes[7]) {
			keyState &= ~ACTION_FLAG_7;
		} else if (code == keyActionCodes[8]) {
			keyState &= ~ACTION_FLAG_8;
		} else if (_code == Canvas.KEY_NUM1 || _code == Canvas.KEY_NUM3 || _code == Canvas.KEY_NUM7 || _code == Canvas.KEY_NUM9 || _code == Canvas.KEY_NUM0
				|| _code == Canvas.KEY_STAR || _code == Canvas.KEY_POUND) {
			keyState &= ~KEYPAD_FLAG;
		}

		dispatchKeyChanges();
	}

	/**
	 * Local callback for held keys.
	 * 
	 * @param key
	 *            held key code.
	 */
	public void onKeysHeld(int key) {
	}

	/**
	 * Callback for repeated keys.
	 * 
	 * @param code
	 *            repeated key code.
	 */
	public final void keyRepeated(int code) {
		// Dispatch all the repeated events.
		dispatchKeyChanges();
	}

	/**
	 * Local callback for released keys.
	 * 
	 * @param key
	 *            released key code.
	 */
	public void onKeysReleased(int key) {
	}

	/**
	 * Called by the loop thread once per frame.
	 */
	public abstract void update();

	/**
	 * Called when the canvas is hidden while the loop is running.
	 */
	public abstract void release();

	public void initKeyMap() {
		keyActionCodes[0] = UP;
		keyActionCodes[1] = DOWN;
		keyActionCodes[2] = LEFT;
		keyActionCodes[3] = RIGHT;
		keyActionCodes[4] = FullCanvas.KEY_SOFTKEY1;
		keyActionCodes[5] = FullCanvas.KEY_SOFTKEY2;
		keyActionCodes[6] = KEY_STAR;
		keyActionCodes[7] = KEY_POUND;
		keyActionCodes[8] = FIRE;
	}

	/**
	 * Sets the start time clock.
	 * 
	 */
	public void resetStartTime() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * Loop that calls update() and sleeps between frames.
	 * 
	 */
	public final void run() {
		try {
			final Thread thisThread = Thread.currentThread();
			// stopLoop() nulls loopThread, which ends this loop; running only gates update().
			while (thisThread == loopThread) {
				if (updating && running) {
					update();
					// The canvas monitor is held during the sleep, so other synchronized(this)
					// code waits up to frameDelay.
					synchronized (this) {
						Thread.sleep(frameDelay);
					}
				}
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Sets the direct ARGB color of graphics.
	 * 
	 * @param color
	 *            color to set
	 * @param dg
	 *            graphics
	 */
	public static void setDirectColor(int color, Graphics dg) {
		DirectUtils.getDirectGraphics(dg).setARGBColor(color);
	}

	/**
	 * Sets the key map for customized key.
	 * 
	 * @param code
	 *            raw key code.
	 * @param px
	 *            key state flag.
	 * @return true when mapping succedded.
	 */
	public boolean setKeyMapping(final int code, final int px) {
		boolean result = true;
		// px must be exactly one of the nine action flags. KEYPAD_FLAG or a combination of flags
		// returns false and leaves the map unchanged.
		switch (px) {
		case ACTION_FLAG_0:
			keyActionCodes[0] = code;
			break;
		case ACTION_FLAG_1:
			keyActionCodes[1] = code;
			break;
		case ACTION_FLAG_2:
			keyActionCodes[2] = code;
			break;
		case ACTION_FLAG_3:
			keyActionCodes[3] = code;
			break;
		case ACTION_FLAG_4:
			keyActionCodes[4] = code;
			break;
		case ACTION_FLAG_5:
			keyActionCodes[5] = code;
			break;
		case ACTION_FLAG_6:
			keyActionCodes[6] = code;
			break;
		case ACTION_FLAG_7:
			keyActionCodes[7] = code;
			break;
		case ACTION_FLAG_8:
			keyActionCodes[8] = code;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/**
	 * Sets the backlight.
	 * 
	 * @param setOn
	 *            true to turn on backlight.
	 */
	public static void setBacklight(boolean setOn) {
		if (setOn) {
			// Light 0 is set to level 100 when on and to level 0 when off.
			DeviceControl.setLights(0, 100);
		} else {
			DeviceControl.setLights(0, 0);
		}
	}

	public void showNotify() {
		if (!running) {
			startLoop();
		}
	}

	/**
	 * Calculate sine of a degree, scaled by 256.
	 * 
	 * @param degree
	 *            degree
	 * @return sine
	 */
	public static short sine(final int degree) {
		// The sign is dropped and the degree taken modulo 91, so only 0..90 spans the 65-entry
		// table; 30 maps to index 30*64/90 = 21, which is 126 (about 0.49 * 256).
		return SINE_TABLE[Math.abs(degree) % 91 * 64 / 90];
	}

	/**
	 * Sleeps current thread in milli seconds.
	 * 
	 * @param milliseconds
	 *            time to this thread in milli seconds
	 */
	public void sleepMs(final int milliseconds) {
		try {
			Thread.sleep(milliseconds);
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts the loop thread.
	 */
	public final void startLoop() {
		// A new thread is created only when none exists; after stopLoop() the next call starts a
		// fresh one.
		if (loopThread == null) {
			loopThread = new Thread(this);
			running = true;
			loopThread.start();
		} else {
			running = true;
		}
	}

	/**
	 * Vibrates the vibrator.
	 * 
	 * @param interval
	 *            vibration frequency
	 * @param duration
	 *            duration of vibrator
	 */
	public static void vibrate(final int interval, final long duration) {
		DeviceControl.startVibra(interval, duration);
	}

	/**
	 * Stops the loop thread.
	 */
	public final void stopLoop() {
		if (loopThread != null) {
			// running is cleared first so update() stops before the thread sees loopThread change.
			running = false;
			loopThread = null;
		}
	}

	/**
	 * Stops the vibrator.
	 * 
	 */
	public static void stopVibrate() {
		DeviceControl.stopVibra();
	}

}
