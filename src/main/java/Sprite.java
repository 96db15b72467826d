import javax.microedition.lcdui.Graphics;

public final class Sprite
{
  public SpriteSheet def; public int posX;
  public int posY; public int frame = 0; public int frameOffset = 0;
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
    def.drawFrame(gfx, posX, posY, frameOffset + 1, frame);
  }

  public final void drawProgress(Graphics gfx, int value, int step) {
    if (value > 0) {
      int count = value / (step >> 2);
      frameOffset = value % (step >> 2);
      if (count == 0) { frame = 0; }
      else if (count == 1) { frame = 6; }
      else if (count == 2) { frame = 3; }
      else if (count == 3) { frame = 5; }
    }
    else { frame = 0; frameOffset = 0; }
    draw(gfx);
  }

  public final void drawSprite(Graphics gfx, int srcX, int srcY, int dstX,
                                int dstY, int dir) {
    def.fillTiled(gfx, srcX, srcY, dstX + 1, false, dstY, dir);
  }
}
