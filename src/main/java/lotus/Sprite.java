package lotus;

/**
 * Position is stored as top-left x/y; the center setters and getters convert using width and
 * height.
 */
public class Sprite {

    //动画帧（爆炸、闪烁），复位和激活时清零
    public int animStep;
    //宽度
    public int width;
    //高度
    public int height;
    //动画
    public int frame;
    //位置
    public int x;
    public int y;
    //移动计数，每次放置时清零
    public int tick;
    //延迟
    public int delay;
    public int layer;
    public int imageIndex;
    public int speed;
    public int timer;
    public boolean active;
    public boolean end;
    public boolean alive;
    public int damage = 0;
    //生命
    public int health;
    //分数
    public int score;
    //无敌闪烁中
    public boolean hidden;

    public Sprite(int width, int height) {

        setSize(width, height);
    }

    public Sprite() {
        reset(); //为了清空临时数据
    }

    public void activate() {
        alive = false;
        active = true;
        animStep = 0;
    }

    public void setCenter(int cx, int cy) {
        alive = true;
        // Integer halving means odd sizes lean left. For example, width 17 and cx 40 give x 32.
        x = cx - width / 2;
        y = cy - height / 2;
        tick = 0; //清空
    }

    public void setFrame(int cx, int cy, int frame, int damage) {
        alive = true;
        imageIndex = frame;
        x = cx - width / 2;
        y = cy - height / 2;
        this.damage = damage;
        tick = 0; //清空
    }

    public int getCenterX() {
        return x + width / 2;
    }

    public int getCenterY() {
        return y + height / 2;
    }

    public void setSize(int width, int height) {
        reset();
        this.width = width;
        this.height = height;
    }

    public void reset() {
        // Every reset also clears the canvas-wide lifeLost flag, so constructing a sprite or
        // calling setSize does this too.
        PrincessCanvas.lifeLost = false;
        alive = false;
        active = false;
        animStep = 0;
    }

    /**
     * The comparisons are strict, so rectangles whose edges only touch still count as
     * intersecting.
     */
    public static boolean intersects(Sprite sprite1, Sprite sprite2) {
        // check for none-intersection
        if (sprite2.x + sprite2.width < sprite1.x //left
                || sprite2.y + sprite2.height < sprite1.y //top
                || sprite2.x > sprite1.x + sprite1.width //right
                || sprite2.y > sprite1.y + sprite1.height) { //bottom
            // there is no intersection
            return false;
        } else {
            // there must be an intersection
            return true;
        }
    }
}
