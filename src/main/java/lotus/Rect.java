/*
 * Mutable rectangle with a short top-left position and a short size; SplashCanvas moves only its x
 * and y to slide its animation images.
 */
package lotus;

public class Rect {

    // top left co-ordinates
    public short x;
    public short y;
    // dimensions
    public short width;
    public short height;

    // c'tor with position and size
    public Rect(short x, short y, short width, short height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    // default c'tor
    public Rect() {
    }

    public void setBounds(short x, short y, short width, short height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Leaves width and height untouched.
     */
    public void setPosition(short x, short y) {
        this.x = x;
        this.y = y;
    }
}
