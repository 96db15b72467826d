/**
 * Holds an integer x/y position; the four-argument constructor ignores its first two arguments.
 */
public final class Point {
    public int posX;
    public int posY;

    public Point() {
        this(0,0,0,0);
    }
    public Point(int _t, int _l, int _posX, int _posY) {
        posX = _posX;
        posY = _posY;
    }
    public Point(int _posX, int _posY) {
        this(0,0,_posX,_posY);
    }

}
