/*
 * Wraps a SpriteSheet with a position, frame and transform, and draws through the sheet's
 * drawFrame and fillTiled, which take frame numbers one higher than frameOffset.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite
{
  public SpriteSheet def; public int posX;
  public int posY; public int transform = 0; public int frameOffset = 0;
   public int frameWidth;
  public int frameHeight; public int frameCount;
  private boolean visible = true;

  public Sprite()
  {
  }

  public Sprite(SpriteSheet table)
  {
    def = table;
    frameWidth = table.frameSize[2];
    frameHeight = table.frameSize[3];
    frameCount = table.frameCount;
  }

  public final void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }

  public final void draw(Graphics gfx) {
    if (!visible) {
      return;
    }
    def.drawFrame(gfx, posX, posY, frameOffset + 1, transform);
  }

  /**
   * Splits angle into quarter turns of steps/4 frames each, so steps must be at least 4: with
   * steps 32, angle 19 gives quarter 2, frameOffset 3 and transform 3. An angle of 0 or less
   * resets both, and a quarter count of 4 or more keeps the previous transform.
   */
  public final void drawRotated(Graphics gfx, int angle, int steps) {
    if (angle > 0) {
      int count = angle / (steps >> 2);
      frameOffset = angle % (steps >> 2);
      if (count == 0) { transform = 0; }
      else if (count == 1) { transform = 6; }
      else if (count == 2) { transform = 3; }
      else if (count == 3) { transform = 5; }
    }
    else { transform = 0; frameOffset = 0; }
    draw(gfx);
  }

  public final void drawTiled(Graphics gfx, int x, int y, int frame,
                                int countX, int countY) {
    def.fillTiled(gfx, x, y, frame + 1, false, countX, countY);
  }
}
