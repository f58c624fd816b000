/*
 * Application entry point that stores itself in a static instance so other classes can reach the
 * display and the game screen. On first start it shows a splash canvas, and that canvas's thread
 * later creates the game canvas. loadImage reads a numbered image out of one of four packed
 * resources. Each resource starts with an entry count, then a table of two-byte lengths, then the
 * image bytes. pauseApp forwards only to a game screen that already exists, and destroyApp clears
 * the static instance.
 */
package lotus;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class Princess extends javax.microedition.midlet.MIDlet {

    /**
     * Set by the constructor and read by SplashCanvas to reach the display and the game screen; it
     * is null again after destroyApp.
     */
    public static Princess instance;
    public PrincessCanvas gameScreen = null;
    public SplashCanvas welcomeScreen = null;

    /**
     * 构造器，为了初始化实例而使用
     */
    public Princess() {
        // 创建实例
        instance = this;
    }

    /**
     * 加载图片
     *
     * @param source 要加载的图片
     * @return 加载的图片
     */
    public final Image loadImage(short source) {
        //表项0
        DataInputStream in = null;
        //长度
        short length = 0;
        //偏移
        int offset = 0;
        //图片数据
        byte[] dst = null;
        //如果需要读取的资源是9或者11
        try {
            // Images 9 and 11 are first tried as loose files, so 9 loads "/10.png" and 11 loads
            // "/12.png"; if that throws, the exception is ignored and the packed lookup below
            // runs.
            if ((source == 9) || (source == 11)) {
                // 读取资源
                return Image.createImage("/" + (source + 1) + ".png");
            }
        } catch (Exception e) {
        }
        // 从打包的资源文件中读取
        //图片路径
        String sourcePath = null;
        // 获取分离后的图片文件索引
        if (source <= 9) {
            //如果需要读取的图片为0-9的时候，读取all_1
            sourcePath = "/all_1";
            //如果需要读取的图片为10-19的时候，读取all_2
        } else if (source >= 10 && source <= 19) {
            // Each archive uses a local index, so image 25, for example, becomes entry 5 of all_3.
            sourcePath = "/all_2";
            source -= 10;
            //如果需要读取的图片为20-39的时候，读取all_3
        } else if (source >= 20 && source <= 39) {
            sourcePath = "/all_3";
            source -= 20;
            //如果需要读取的图片为40及以上的时候，读取all_4
        } else {
            sourcePath = "/all_4";
            source -= 40;
        }
        // 读取分离后的图片
        //资源长度
        int resourceLength = 0;
        //读取图片
        try {
            try {
                //导入文件
                in = new DataInputStream(this.getClass().getResourceAsStream(sourcePath));
                //资源长度
                resourceLength = in.readUnsignedByte();
                // 判断要取得的资源是否超出总量
                //如果需要读取的图片索引大于或等于图片的数量，
                if (source >= resourceLength) {
                    // Caught by the catch below, so an index past the entry count yields a null
                    // image.
                    throw new IllegalStateException("Index Error " + resourceLength);
                } else {
                    //获取图片
                    for (int inx = 0; inx < resourceLength; inx++) {
                        // Lengths are read up to the wanted entry, and the earlier ones are summed
                        // into offset; the stream then sits just after the wanted entry's length.
                        short tLength = in.readShort();
                        if (inx == source) {
                            length = tLength;
                            break;
                        } else {
                            offset += tLength;
                        }
                    }
                }
                // 读取指定的图片数据
                dst = new byte[length + 1];
                // Skips the unread length entries and then the earlier images: with 3 entries,
                // source 1 and lengths 100, 200, 50, offset is 100, so 100 + 1*2 = 102 bytes are
                // skipped before the 200 image bytes are read.
                in.skipBytes(offset + (resourceLength - source - 1) * 2);
                in.readFully(dst, 0, length);
                in.close();
                in = null;
                System.gc();
            } catch (Exception e) {
                System.out.println("LoadImage: " + e.toString());
                dst = null;
                try {
                    in.close();
                } catch (Exception ce) {
                }
            }
        } finally {
            // 创建图片并返回
            return dst == null ? null : Image.createImage(dst, 0, length);
        }
    }

    /**
     * 程序结束
     */
    // 销毁应用
    protected void destroyApp(boolean unconditional) {
        instance = null;
    }

    /**
     * 程序暂停
     */
    // 暂停应用
    protected void pauseApp() {
        if (gameScreen != null) {
            gameScreen.release();
        }
    }

    /**
     * 程序开始
     */
    // 开始应用
    protected void startApp() {
        // 获取当前显示对象
        Display d = Display.getDisplay(this);

        // 判断游戏是否已经开始
        if (d.getCurrent() == null) {
            // Runs only when nothing is displayed yet, so resuming after a pause keeps the current
            // screen instead of building a new splash.
            try {
                // 欢迎界面
                if (welcomeScreen == null) {
                    welcomeScreen = new SplashCanvas();
                    welcomeScreen.startThread();
                    d.setCurrent(welcomeScreen);
                }
            } catch (Exception e) {
                System.out.println("midlet:" + e);
            }
        }
    }
}
