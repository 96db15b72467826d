/*
 * Keeps every live projectile and beam in a fixed pool of integer rows, moves them, applies their
 * damage to Game.creeps and draws them. Each row is read through the static column constants, and
 * a type of -1 marks a free row. addSlot fills rows round-robin, updateSlots advances homing shots
 * and applies beam damage once per call, splashDamage spreads area damage, and drawAll renders
 * each row by type with the view offset subtracted. Positions are held twice, in whole pixels and
 * in 8-bit fixed point, and the pixel columns are rebuilt from the fixed ones after each update.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectiles
{

  /**
   * Pool capacity and row width; slotSize must stay one more than the largest column index, which
   * is 12.
   */
  public static int maxSlots = 120;
  public static int slotSize = 13; private static int nextSlot = 0;
   public static int typeIndex = 0;
  public static int xIndex = 1; public static int yIndex = 2;
  public static int xFixed = 3; public static int yFixed = 4;
  public static int targetIndex = 5;
  public static int speedIndex = 6;
  public static int damageIndex = 7; public static int damageTypeIndex = 8;
   public static int radiusIndex = 9;
  public static int spawnTimeIndex = 10; public static int ownerIndex = 11;
   public static int effectIndex = 12;
  /**
   * Endpoint colours for the two shimmer tables that randomizeColors fills.
   */
  private static int colorWhite = 16777215; private static int colorGray = 7829367;
  private static int colorTint = 11711221; private static int colorBlue = 255;
  /**
   * 64 shades each, indexed by tick plus owner, so beams from different towers cycle out of step.
   */
  private static int[] trailColors = new int[64];
  private static int[] laserColors = new int[64];
  public static int[][] slots = new int[maxSlots][slotSize];
  /**
   * Scratch values shared by updateSlots and splashDamage; splashDamage overwrites deltaX and
   * deltaY, so their earlier values are gone after a call to it.
   */
  public static int scratchSpeed; public static int deltaX;

  public static int deltaY; private static int muzzleAngle;
  private static int muzzleX; private static int muzzleY;
    public static Sprite bulletSprite;
  public static Sprite shockSprite; public static Sprite sparkSprite;
  public static Sprite flameSprite; public static Sprite beamSprite;
  public static Sprite crossSprite; public static Sprite frostSprite;
  public static Sprite pulseSprite; public static Sprite glowSprite;

  /**
   * Each entry blends the two endpoint colours with a weight that Game.inversePercent derives from
   * the table length and a random index, giving a random spread of shades between them.
   */
  public static final void randomizeColors() {
    for (int iter = 0; iter < trailColors.length; iter++) {
      trailColors[iter] = Game.blendColor(colorWhite, colorGray,
          Game.inversePercent(trailColors.length,
              Math.abs(Barraki.random.nextInt()) % trailColors.length));
    }
    for (int iter = 0; iter < laserColors.length; iter++) {
      laserColors[iter] = Game.blendColor(colorTint, colorBlue,
          Game.inversePercent(laserColors.length,
              Math.abs(Barraki.random.nextInt()) % laserColors.length));
    }
  }

  /**
   * Frees every row; nextSlot is not reset, so allocation resumes where it stopped.
   */
  public static final void clearSlots() {
    for (int idx = 0; idx < slots.length; idx++) {
      slots[idx][typeIndex] = -1;
    }
  }

  /**
   * Takes the row at nextSlot whether or not it is free, so with all 120 rows live the oldest one
   * is overwritten. For types 8 and 9 target must index a live creep, because the arc end is read
   * from it. Returns the row index; row 119 is handed out and nextSlot then wraps to 0.
   */
  public static final int addSlot(int type, int x, int y, int target,
                                   int damage, int damageType, int speed, int radius,
                                   int owner) {
    int slot = nextSlot;
    // A reused row that still holds an arc beam is released first: its arc is freed and the owning
    // entity's projectile link is cleared, so neither keeps pointing at the row.
    if ( (slots[slot][typeIndex] == 9) || (slots[slot][typeIndex] == 8)) {
      int previousOwner = slots[slot][ownerIndex];
      int arc = slots[slot][effectIndex];
      BattleEffects.arcs[arc][BattleEffects.ARC_KIND_SLOT] = -1;
      slots[slot][typeIndex] = -1;
      GameEntities.entities[previousOwner][GameEntities.FIELD_PROJECTILE] = -1;
    }
    slots[slot][typeIndex] = type;
    slots[slot][xIndex] = x;
    slots[slot][yIndex] = y;
    // Fixed point with 8 fraction bits: x = 10 is stored as 2560.
    slots[slot][xFixed] = x << 8;
    slots[slot][yFixed] = y << 8;
    slots[slot][targetIndex] = target;
    slots[slot][damageIndex] = damage;
    slots[slot][damageTypeIndex] = damageType;
    slots[slot][speedIndex] = speed;
    slots[slot][radiusIndex] = radius;
    // drawSlot measures Game.tick against this to size the expanding ring of type 2.
    slots[slot][spawnTimeIndex] = 0;
    slots[slot][ownerIndex] = owner;
    if (type == 8) {
      slots[slot][effectIndex] = BattleEffects.addArc(1, x, y,
          Game.creeps[target].pixelX,
          Game.creeps[target].pixelY);
    }
    if (type == 9) {
      slots[slot][effectIndex] = BattleEffects.addArc(2, x, y,
          Game.creeps[target].pixelX,
          Game.creeps[target].pixelY);
    }
    nextSlot++;
    nextSlot%=maxSlots;
    return slot;
  }

  /**
   * Handles every live row once per call. Homing types move toward the target and hit within 3
   * pixels, beam types deal their damage on every call, and splash types explode on arrival.
   * Afterwards any row whose target is gone or dead is freed, and the pixel position is rebuilt
   * from the fixed-point one.
   */
  public static final void updateSlots() {
    int kind;
    for (int idx = 0; idx < slots.length; idx++) {
      if ( (kind = slots[idx][typeIndex]) < 0) {
        continue;
      }
      // Single-target homing shots. The hit test uses the distance measured before this call's
      // move, and a hit deals full damage and frees the row.
      if ( (kind == 0) || (kind == 6)) {
        if (Game.creeps[slots[idx][targetIndex]] == null) {
          slots[idx][typeIndex] = -1;
        }
        else {
          scratchSpeed = 5;
          deltaX = Game.creeps[slots[idx][targetIndex]].pixelX -
              slots[idx][xIndex];
          deltaY = Game.creeps[slots[idx][targetIndex]].pixelY -
              slots[idx][yIndex];
          // Adds normalizeVector's direction, scaled by scratchSpeed, to the fixed-point position;
          // the pixel columns catch up at the end of the loop.
          int[] hit = Game.normalizeVector(deltaX, deltaY);
          slots[idx][xFixed] += hit[0] * scratchSpeed;
          slots[idx][yFixed] += hit[1] * scratchSpeed;
          if ( (deltaX < 3) && (deltaY < 3) && (deltaX > -3) && (deltaY > -3)) {
            Game.creeps[slots[idx][targetIndex]].takeDamage(
                slots[idx][damageIndex], slots[idx][damageTypeIndex]);
            slots[idx][typeIndex] = -1;
          }
        }
      }
      else if ( (kind == 1) || (kind == 3) || (kind == 4) || (kind == 12) ||
               (kind == 13) || (kind == 8) || (kind == 9) || (kind == 5)) {
        // Beam types do not travel: they damage the target on every call until the closing check
        // frees them. Type 12 also slows the target. Type 13 deals splash around the target at a
        // quarter of its damage instead, so damage 40 gives 10 to the target and 5 to each of up
        // to three others.
        if (kind == 12) {
          Game.creeps[slots[idx][targetIndex]].
              reduceSpeed(8);
        }
        if (kind == 13) {
          splashDamage(Game.creeps[slots[idx][targetIndex]].pixelX,
                       Game.creeps[slots[idx][targetIndex]].pixelY,
                       slots[idx][radiusIndex], (slots[idx][damageIndex] >> 2),
                       slots[idx][damageTypeIndex], slots[idx][targetIndex], true);
        }
        else {
          Game.creeps[slots[idx][targetIndex]].takeDamage(
              slots[idx][damageIndex], slots[idx][damageTypeIndex]);
        }
        // Arc beams keep their arc end on the moving target; type 9 also moves the arc start to
        // the owner's muzzle for its current angle.
        if ( (slots[idx][typeIndex] == 8) || (slots[idx][typeIndex] == 9)) {
          BattleEffects.
              arcs[slots[idx][effectIndex]][
              BattleEffects.
              ARC_END_X_SLOT] =
              Game.creeps[slots[idx][targetIndex]].pixelX << 8;
          BattleEffects.arcs[slots[idx][effectIndex]][
            BattleEffects.ARC_END_Y_SLOT] = Game.creeps[
                slots[idx][targetIndex]].pixelY << 8;
          if (slots[idx][typeIndex] == 9) {
            int angle = GameEntities.entities[slots[idx][ownerIndex]][
                GameEntities.
                FIELD_ANGLE];
            short[] spot = Game.tower111Sprite.def.framePairs[angle];
            // Addition binds tighter than the shift, so the start becomes (pixel + offset) << 8,
            // in the arcs' fixed-point units.
            BattleEffects.
                arcs[slots[idx][effectIndex]][
                BattleEffects.
                ARC_START_X_SLOT] =
                GameEntities.entities[slots[idx][ownerIndex]][GameEntities.
                FIELD_PIXEL_X] +
                spot[0] << 8;
            BattleEffects.
                arcs[slots[idx][effectIndex]][
                BattleEffects.
                ARC_START_Y_SLOT] =
                GameEntities.entities[slots[idx][ownerIndex]][GameEntities.
                FIELD_PIXEL_Y] +
                spot[1] << 8;
          }
        }
      }
      else if ( (kind == 2) || (kind == 7) || (kind == 10) || (kind == 11)) {
        // Splash shells home like type 0 but explode on arrival: splash at the shell's own
        // position, 15 particles and, for types 7, 10 and 11, a ring.
        if (Game.creeps[slots[idx][targetIndex]] == null) {
          slots[idx][typeIndex] = -1;
        }
        else {
          if (slots[idx][spawnTimeIndex] == 0) {
            scratchSpeed = 5;
            deltaX = Game.creeps[slots[idx][targetIndex]].pixelX -
                slots[idx][xIndex];
            deltaY = Game.creeps[slots[idx][targetIndex]].pixelY -
                slots[idx][yIndex];
            int[] pos = Game.normalizeVector(deltaX, deltaY);
            slots[idx][xFixed] += pos[0] * scratchSpeed;
            slots[idx][yFixed] += pos[1] * scratchSpeed;
            if ( (Math.abs(deltaX) < 3) && (Math.abs(deltaY) < 3)) {
              Sound.play(2);
              splashDamage(slots[idx][xIndex], slots[idx][yIndex],
                           slots[idx][radiusIndex],
                           slots[idx][damageIndex],
                           slots[idx][damageTypeIndex],
                           slots[idx][targetIndex], false);
              for (int particle = 0; particle < 15; particle++) {
                BattleEffects.spawn(1, slots[idx][xIndex],
                                    slots[idx][yIndex], 1000, false, -1,
                                    -1);
              }
              if (kind == 7) {
                BattleEffects.spawnRing(10, slots[idx][xIndex],
                                        slots[idx][yIndex]);
              }
              else if ( (kind == 10) || (kind == 11)) {
                BattleEffects.spawnRing(11, slots[idx][xIndex],
                                        slots[idx][yIndex]);
              }
              slots[idx][typeIndex] = -1;
            }
            else if (slots[idx][typeIndex] == 7) {
              // While in flight, type 7 leaves a three-particle trail at its fixed-point position.
              for (int fx = 0; fx < 3; fx++) {
                BattleEffects.spawn(1, slots[idx][xFixed] >> 8,
                                    slots[idx][yFixed] >> 8, 300,
                                    false, -1, -1);
              }
            }
          }
        }
      }
      // Frees beams and arcs once their target is removed or dead, since those branches never free
      // themselves.
      if (Game.creeps[slots[idx][targetIndex]] == null ||
          Game.creeps[slots[idx][targetIndex]].dead) {
        slots[idx][typeIndex] = -1;
      }
      // Truncates the 8 fraction bits: 2600 >> 8 is 10.
      slots[idx][xIndex] = (slots[idx][xFixed] >> 8);
      slots[idx][yIndex] = (slots[idx][yFixed] >> 8);
    }
  }

  /**
   * Hits only live creeps within radius: a square test first, then Game.vectorLength, and a creep
   * at exactly radius on either axis is left out. The target takes full damage and at most three
   * other creeps take half, so damage 40 gives 40 and 20. With slow set, the first three creeps in
   * range in array order, target included, lose speed.
   */
  public static final void splashDamage(int x, int y, int radius, int damage,
                                        int damageType, int target,
                                        boolean slow) {
    int directHits = 0; int slowApplied = 0;
    for (int enemy = 0; enemy < Game.creeps.length; enemy++) {
      if ( (Game.creeps[enemy] == null) || (Game.creeps[enemy].dead)) {
        continue;
      }
      deltaX = Game.creeps[enemy].pixelX - x;
      deltaY = Game.creeps[enemy].pixelY - y;
      if ( (Math.abs(deltaX) >= radius) || (Math.abs(deltaY) >= radius) ||
          (Game.vectorLength(deltaX, deltaY) > radius)) {
        continue;
      }
      if (enemy == target) {
        Game.creeps[enemy].takeDamage(damage, damageType);
      }
      else if (directHits < 3) {
        Game.creeps[enemy].takeDamage(damage >> 1, damageType);
        directHits++;
      }
      if (slow) {
        if (slowApplied < 3) {
          Game.creeps[enemy].reduceSpeed(8);
          slowApplied++;
        }
      }
    }
  }

  /**
   * Draws in row order, so later rows paint over earlier ones.
   */
  public static final void drawAll(Graphics gfx) {
    for (int idx = 0; idx < slots.length; idx++) {
      drawSlot(gfx, idx);
    }
  }

  /**
   * Picks a drawing by type, and every branch returns. Types 8 and 9 draw nothing here. Line beams
   * end at the target's draw position, while damage and arcs use its pixel position.
   */
  public static final void drawSlot(Graphics gfx, int idx) {
    int kind = slots[idx][typeIndex];
    int x = slots[idx][xIndex]; int y = slots[idx][yIndex];
    int target = slots[idx][targetIndex];
     if (kind < 0) {
      return;
    }
    if (kind == 0) {
      gfx.setColor(0);
      gfx.fillRect(x - Game.viewOffsetX, y - Game.viewOffsetY, 4, 4);
      return;
    }
    if (kind == 1) {
      gfx.setColor(16711680);
      gfx.drawLine(x - Game.viewOffsetX, y - Game.viewOffsetY,
                   Game.creeps[target].drawX - Game.viewOffsetX,
                   Game.creeps[target].drawY - Game.viewOffsetY);
      return;
    }
    if (kind == 3) {
      // The colour index advances each tick, offset by owner.
      gfx.setColor(trailColors[ (Game.tick + slots[idx][ownerIndex]) %
                             trailColors.length]);
      gfx.drawLine(x - Game.viewOffsetX, y - Game.viewOffsetY,
                   Game.creeps[target].drawX - Game.viewOffsetX,
                   Game.creeps[target].drawY - Game.viewOffsetY);
      return;
    }
    if (kind == 6) {
      flameSprite.frameOffset = Game.tick % flameSprite.frameCount;
      flameSprite.setPosition(x - Game.viewOffsetX -
                              (flameSprite.frameWidth >> 1),
                              y - Game.viewOffsetY -
                              (flameSprite.frameHeight >> 1));
      flameSprite.draw(gfx);
      return;
    }
    if (kind == 4) {
      gfx.setColor(trailColors[ (Game.tick + slots[idx][ownerIndex]) %
                             trailColors.length]);
      gfx.drawLine(x - Game.viewOffsetX, y - Game.viewOffsetY,
                   Game.creeps[target].drawX - Game.viewOffsetX,
                   Game.creeps[target].drawY - Game.viewOffsetY);
      return;
    }
    if (kind == 12) {
      gfx.setColor(laserColors[ (Game.tick + slots[idx][ownerIndex]) %
                             laserColors.length]);
      Game.drawThickLine(gfx, x - Game.viewOffsetX, y - Game.viewOffsetY,
                    Game.creeps[target].
                    drawX - Game.viewOffsetX,
                    Game.creeps[target].drawY - Game.viewOffsetY);
      return;
    }
    if (kind == 5) {
      gfx.setColor(trailColors[ (Game.tick + slots[idx][ownerIndex]) %
                             trailColors.length]);
      // The beam starts at the owner entity's columns xIndex and yIndex plus the tower107Sprite
      // frame-pair offset for the owner's angle, and the frost sprite is centred there.
      muzzleAngle = GameEntities.entities[slots[idx][ownerIndex]][GameEntities.
          FIELD_ANGLE];
      muzzleX = GameEntities.entities[slots[idx][ownerIndex]][xIndex] +
          Game.tower107Sprite.def.framePairs[muzzleAngle][0];
      muzzleY = GameEntities.entities[slots[idx][ownerIndex]][yIndex] +
          Game.tower107Sprite.def.framePairs[muzzleAngle][1];
      Game.drawThickLine(gfx, muzzleX - Game.viewOffsetX, muzzleY - Game.viewOffsetY,
                    Game.creeps[target].
                    drawX - Game.viewOffsetX,
                    Game.creeps[target].drawY - Game.viewOffsetY);
      frostSprite.setPosition(muzzleX - Game.viewOffsetX -
                              (frostSprite.frameWidth >> 1),
                              muzzleY - Game.viewOffsetY -
                              (frostSprite.frameHeight >> 1));
      frostSprite.frameOffset = Game.tick % frostSprite.frameCount;
      frostSprite.draw(gfx);
      return;
    }
    if (kind == 13) {
      gfx.setColor(laserColors[ (Game.tick + slots[idx][ownerIndex]) %
                             laserColors.length]);
      muzzleAngle = GameEntities.entities[slots[idx][ownerIndex]][GameEntities.
          FIELD_ANGLE];
      muzzleX = GameEntities.entities[slots[idx][ownerIndex]][xIndex] +
          Game.tower107Sprite.def.framePairs[muzzleAngle][0];
      muzzleY = GameEntities.entities[slots[idx][ownerIndex]][yIndex] +
          Game.tower107Sprite.def.framePairs[muzzleAngle][1];
      Game.drawThickLine(gfx, muzzleX - Game.viewOffsetX,
                    muzzleY - Game.viewOffsetY,
                    Game.creeps[target].drawX - Game.viewOffsetX,
                    Game.creeps[target].drawY - Game.viewOffsetY);
      crossSprite.setPosition(muzzleX - Game.viewOffsetX -
                              (crossSprite.frameWidth >> 1),
                              muzzleY - Game.viewOffsetY -
                              (crossSprite.frameHeight >> 1));
      crossSprite.frameOffset = Game.tick % crossSprite.frameCount;
      crossSprite.draw(gfx);
      return;
    }
    if (kind == 2) {
      // For 11 ticks after spawnTimeIndex, the shell is a ring whose radius is twice the elapsed
      // ticks: 5 ticks give radius 10 in a 20 by 20 box. After that it is a 4 by 4 square.
      if ( (Game.tick - slots[idx][spawnTimeIndex]) < 11) {
        int radius = (Game.tick - slots[idx][spawnTimeIndex]) << 1;
        gfx.setColor(16776960);
        gfx.drawArc(x - radius - Game.viewOffsetX,
                    y - radius - Game.viewOffsetY, radius << 1, radius << 1, 0,
                    360);
        return;
      }
      gfx.setColor(16776960);
      gfx.fillRect(x - Game.viewOffsetX, y - Game.viewOffsetY, 4, 4);
      return;
    }
    if (kind == 10) {
      // Halving the tick plays the animation at half speed.
      sparkSprite.frameOffset = (Game.tick >> 1) % sparkSprite.frameCount;
      sparkSprite.setPosition(x - Game.viewOffsetX - (sparkSprite.frameWidth >> 1),
                              y - Game.viewOffsetY -
                              (sparkSprite.frameHeight >> 1));
      sparkSprite.draw(gfx);
      return;
    }
    if (kind == 7) {
      shockSprite.frameOffset = Game.tick % shockSprite.frameCount;
      shockSprite.setPosition(x - Game.viewOffsetX -
                              (shockSprite.frameWidth >> 1),
                              y - Game.viewOffsetY -
                              (shockSprite.frameHeight >> 1));
      shockSprite.draw(gfx);
      return;
    }
    if (kind == 11) {
      bulletSprite.frameOffset = (Game.tick >> 1) % bulletSprite.frameCount;
      bulletSprite.setPosition(x - Game.viewOffsetX - (bulletSprite.frameWidth >> 1),
                             y - Game.viewOffsetY -
                             (bulletSprite.frameHeight >> 1));
      bulletSprite.draw(gfx);
      return;
    }
  }

}
