/*
 * Splash screen driven by its own thread, which calls update and then repaint every 30 ms while
 * holding the canvas lock. In the first state, update lowers the alpha of a black full-screen
 * overlay so that each of three images fades in, and a key press skips to the next image. After
 * the last image, paint slides three frame images into place over several phases with a short
 * shake. Three seconds later, update calls showNextScreen, which stops the thread, builds the game
 * canvas and puts it on the display.
 */
package lotus;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends com.nokia.mid.ui.FullCanvas implements Runnable {

    static final int SCREEN_WIDTH = 176;
    static final int SCREEN_HEIGHT = 208;
    public static final short DEFAULT_STEP = 10;
    /*
     * 按键未按时的状态 初始状态
     */
    static final int FIRST_STATE = 1;
    /**
     *
     * 图片移入动画状态
     *
     */
    static final int SECOND_STATE = 2;
    /**
     * Movers 0 and 1 start just past the right edge and mover 2 one screen width past the left
     * edge, at heights 88, 95 and 147.
     */
    public static final short[][] START_POSITIONS = {
        {
            SCREEN_WIDTH, 88
        }, {
            SCREEN_WIDTH, 88 + 7
        }, {
            -SCREEN_WIDTH, 88 + 59
        }
    };
    private static final String[] IMAGE_PATHS = {
        "/1.png", "/2.png", "/m/5.png"
    };
    /**
     * Index of the image being faded in; once it reaches the three entries of IMAGE_PATHS, the
     * first state ends.
     */
    private byte pressCount; //用户按键出现提示计数
    /*
     * Alpha值 0-255
     */
    private int fadeAlpha = 255;
    /*
     * Alpha之间的差 alpha步长
     */
    private short fadeStep = DEFAULT_STEP;
    /*
     * 提示初始图片
     */
    private Image[] pressImages;
    /*
     * 动画图片
     */
    Image[] frameImages = new Image[5];
    /*
     * 帧计数,5帧动画
     */
    int frameCounter = 0;
    /*
     * 震动
     */
    int shakeCount = 0;
    boolean transitionPending = false;
    Rect[] movers;
    /*
     * 随机数
     */
    Random random;
    protected long lastTime;
    int state;
    int phase = 0;
    Thread thread;
    //全屏遮罩多边形
    static final int[] MASK_X = {
        0, SCREEN_WIDTH, SCREEN_WIDTH, 0
    };
    /**
     * With MASK_X, the four corners of a polygon covering the whole 176 by 208 screen, which
     * serves as the fade overlay.
     */
    static final int[] MASK_Y = {
        0, 0, SCREEN_HEIGHT, SCREEN_HEIGHT
    };

    public SplashCanvas() {
        loadImages();
        state = FIRST_STATE;
        movers = new Rect[3];
        for (int i = 0; i < movers.length; i++) {
            movers[i] = new Rect();
            movers[i].setPosition(START_POSITIONS[i][0], START_POSITIONS[i][1]);
        }
        random = new Random();
        random.setSeed(System.currentTimeMillis());
    }

    public void loadImages() {
        try {
            lastTime = 0;
            pressCount = 0;
            pressImages = new Image[IMAGE_PATHS.length];
            for (int i = 0; i < IMAGE_PATHS.length; i++) {
                pressImages[i] = Image.createImage(IMAGE_PATHS[i]);
            }
            transitionPending = false;
            for (int i = 1; i < 5; i++) {
                frameImages[i - 1] = Image.createImage("/m/" + i + ".png");
            }
            frameImages[4] = Image.createImage("/6.png");
        } catch (Exception e) {
            System.out.println(e.toString() + "in create of CWelcome");
        }

    }

    /**
     * Each key press jumps to the next image under a fully opaque overlay; the third press starts
     * the slide-in with lastTime reset to 0, so update times the final wait from scratch.
     */
    public void keyPressed(int keyCode) {
        pressCount++;
        fadeAlpha = 255;
        if (pressCount >= IMAGE_PATHS.length) {
            state = SECOND_STATE;
            lastTime = 0;
        }
    }

    /**
     * The game canvas is built only once, 176 by 208 with 40 as its third argument; the splash
     * images are dropped and the thread flag cleared first, so the run loop ends after its current
     * pass.
     */
    public void showNextScreen() {
        if (Princess.instance.gameScreen == null) {
            pressImages = null;
            stopThread();
            Princess.instance.gameScreen = new PrincessCanvas(SCREEN_WIDTH, SCREEN_HEIGHT, 40);
            Princess.instance.gameScreen.setListener(Princess.instance);
            Princess.instance.gameScreen.restartGame();
        }
        Display.getDisplay(Princess.instance).setCurrent(Princess.instance.gameScreen);
    }

    public void paint(Graphics g) {
        DirectGraphics dg;
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        switch (state) {
            case FIRST_STATE:
                if (pressImages == null) {
                    return;
                }
                // Read once: the splash thread and keyPressed may raise pressCount meanwhile.
                int shown = pressCount;
                if (shown < IMAGE_PATHS.length) {
                    g.drawImage(pressImages[shown], SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
                }
                dg = DirectUtils.getDirectGraphics(g);
                if (fadeAlpha > 0) {
                    // An ARGB value with black colour and alpha fadeAlpha: at 255 the overlay
                    // hides the image completely, and it becomes clearer as update lowers the
                    // alpha.
                    int color = (fadeAlpha << 24);
                    dg.fillPolygon(MASK_X, 0, MASK_Y, 0, 4, color);
                }
                break;
            case SECOND_STATE:
                // showNextScreen has freed the images; this paint comes before the switch.
                if (pressImages == null) {
                    return;
                }
                g.drawImage(pressImages[2], SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
                // Once mover 1 is in place, up to 30 paints shift movers 0 and 1 by -1, 0 or 1
                // pixel on each axis; the translation is undone before mover 2 is drawn.
                if (phase >= 2 && shakeCount < 30 && random != null) {
                    shakeCount++;
                    g.translate(random.nextInt() % 2, random.nextInt() % 2);
                }
                g.drawImage(frameImages[0], movers[0].x, movers[0].y, Graphics.TOP | Graphics.LEFT);
                g.drawImage(frameImages[1], movers[1].x, movers[1].y, Graphics.TOP | Graphics.LEFT);
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                g.drawImage(frameImages[2], movers[2].x, movers[2].y, Graphics.TOP | Graphics.LEFT);
                if (phase >= 3) {
                    frameCounter++;
                    // From phase 3, frame image 3 is drawn on only one paint in five, at y 104 -
                    // 19 = 85, which makes it flash.
                    if (frameCounter % 5 == 0) {
                        g.drawImage(frameImages[3], 0, SCREEN_HEIGHT / 2 - 38 / 2, Graphics.TOP | Graphics.LEFT);
                        frameCounter = 0;
                    }
                }
                if (phase == 0) {
                    // Movement happens in paint, so its speed follows the repaint rate: mover 0
                    // goes from 176 to -34 at 10 px per paint, which takes 21 paints, and then
                    // phase 1 begins.
                    if (movers[0].x > -34) {
                        movers[0].x -= 10;
                    } else {
                        movers[0].x = -34;
                        phase++;
                    }
                }
                // Mover 1 waits until mover 2 has passed x -88, then moves 5 px per paint to x 110
                // and raises phase to 2.
                if (phase == 1 && movers[2].x > -88) {
                    if (movers[1].x > 110) {
                        movers[1].x -= 5;
                    } else {
                        movers[1].x = 110;
                        phase++;
                    }
                }
                if (phase >= 1) {
                    // Mover 2 moves from the start of phase 1 at 8 px per paint; once it rests at
                    // 60, this branch raises phase on every paint, so the later checks use >=
                    // rather than ==.
                    if (movers[2].x < 60) {
                        movers[2].x += 8;
                    } else {
                        movers[2].x = 60;
                        phase++;
                    }
                }
                break;
        }
    }

    public void run() {
        try {
            Thread thisThread = Thread.currentThread();
            // stopThread clears the thread field, and the loop ends on its next check.
            while (thisThread == thread) {
                synchronized (this) {
                    update();
                    this.repaint();
                    Thread.sleep(30);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    public void stopThread() {
        thread = null;
    }

    public void update() {
        if (transitionPending) {
            showNextScreen();
        }
        switch (state) {
            case FIRST_STATE:
                // display wait changing
                if (System.currentTimeMillis() - lastTime < 10 && fadeAlpha > 50) {
                    break;
                }
                // hold the image for 2 seconds once it has faded in
                if (System.currentTimeMillis() - lastTime < 2000 && fadeAlpha <= 10) {
                    break;
                }
                lastTime = System.currentTimeMillis();
                fadeAlpha -= fadeStep;
                if (fadeAlpha <= 0) {
                    pressCount++;
                    if (pressCount >= IMAGE_PATHS.length) {
                        state = SECOND_STATE;
                        lastTime = 0;
                    } else {
                        fadeAlpha = 255;
                    }
                }
                break;
            case SECOND_STATE: {
                // lastTime is 0 on entry to the second state, so the first pass with phase 3 or
                // more starts the 3000 ms wait before the game screen appears.
                if (phase >= 3) {
                    if (lastTime == 0) {
                        lastTime = System.currentTimeMillis();
                    }
                    if (System.currentTimeMillis() - lastTime < 3000) {
                        break;
                    }
                    showNextScreen();
                }
            }
            break;
        }
    }
}
