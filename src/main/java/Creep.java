/*
 * Models one enemy walking a waypoint path across a tile map. initTables fills the shared trig and
 * HP-per-level tables, setup (re)arms an instance for a unit type and level, move is called each
 * tick to steer, step and react to the tile underneath, and draw renders it. Position is kept in
 * 8.8 fixed point in fixedX/fixedY, and pixelX/pixelY are derived after every step. takeDamage
 * applies status, tile and resistance modifiers, and on the killing hit updates shared Game
 * counters, wave-group lists and payouts. breakDoor wears doors down through a counter packed into
 * the tile word, holding the creep at speed 0 until the door type is cleared.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Creep {
    /**
     * fixed* are 8.8 fixed point (pixels << 8); prev* hold the position before the latest step,
     * and saved* hold the position just before the creep first touched a door tile.
     */
    public int fixedX=0,fixedY=0,prevFixedX=0,prevFixedY=0,savedFixedX=0,savedFixedY=0,pixelX=0,pixelY=0,drawX=0,drawY=0,baseSpeed=5,slot=-1;
    /**
     * 40 entries, one per 9 degrees, filled by initTables; the index is angle / 9.
     */
    public static short cosTable[]=new short[360/9], sinTable[]=new short[360/9];
    /**
     * Heading vector copied from the trig tables in advance; move uses it as the second point of
     * the heading line.
     */
    public int offset[] = new int[2];
    /**
     * speed and maxSpeed are in 8.8 units, because setup shifts the unit speed stat left by 8.
     */
    public int stepX,stepY,
        speed=200,
        maxSpeed=200;
    /**
     * Indexed by level - 1, so levels run from 1 to 30; entry 0 is 100, the multiplier applied to
     * the unit HP stat.
     */
    public static int hpTableEasy[]=new int[30],
        hpTableNormal[]=new int[30];
    /**
     * Start ticks of the windows opened by hits of type 5 and 6; -1 means inactive, and takeDamage
     * resets a window to -1 once it has lasted its duration in ticks.
     */
    public int slowStartTick=-1,stunStartTick=-1,slowDuration=4,stunDuration=4;
    /**
     * growthBase and minGrowth set the per-level growth of the HP tables; rewardStep is added to
     * the reward scale for each level above 1.
     */
    public static int growthBase=35,rewardStep=15,minGrowth=15;
    public static int growthDecayPercent=25;
    public int angle=0;
    public int maxHp=5000,hp=maxHp,reward=0,level=0;
    public boolean dead=false;
    public Vector path;
    public int pathIndex=0,typeId;
    /**
     * Column indices into each unitStats row.
     */
    public static int speedColumn=0,hpColumn=1,rewardColumn=2,poisonColumn=3,airColumn=4,iceColumn=5,lightningColumn=6;
    /**
     * One row per creep type (5) and one column per stat index above.
     */
    public static int unitStats[][]=new int[5][7];
    public int tileType=-1;
    /**
     * Random per-creep offset added to the animation frame counter in draw.
     */
    public int animPhase=Math.abs(Barraki.random.nextInt());
    /**
     * Tick of first contact with the current door, or -1 when not at a door; move resets it off
     * door tiles.
     */
    public int doorTick=-1;
    /**
     * Door counter spacing between door damage effects, set in initTables from the door sprite
     * frame count.
     */
    public static int groupStep=0;
    public boolean useAltSprites=false;

    /**
     * Must run after the door sprite is loaded and before any creep is set up, because setup reads
     * the HP tables and breakDoor reads groupStep.
     */
    public static final void initTables() {

        // cos/sin tables in 9-degree steps
        int angleDeg = 0;

        for(int idx = 0; idx < cosTable.length; ++idx) {

            // Each entry stores the two components returned by Game.rotatePoint for (0,100) at
            // idx*9 degrees.
            final int[] point = Game.rotatePoint(0, 0, 0, 100, angleDeg);

            cosTable[idx] = (short)point[0];
            sinTable[idx] = (short)point[1];
            angleDeg = angleDeg + 9;
        }

        // HP per creep level, normal difficulty
        hpTableNormal[0] = 100;
        hpTableNormal[1] = 100 + growthBase;
        // Growth for later levels is tracked in tenths, starting at 350 for growthBase 35, so that
        // repeated decay keeps some precision.
        int lastCalculatedValue = growthBase * 10;

        for(int idx = 2; idx < hpTableNormal.length; ++idx) {
            if (idx > 1) {
                if (idx < 10) {
                    // Indices 2..9 grow by the full growthBase on top of the previous level.
                    hpTableNormal[idx] = hpTableNormal[idx - 1] + Game.scaleByPercent(hpTableNormal[idx - 1], growthBase);
                } else {
                    // the growth shrinks with each level, but not below minGrowth
                    int decayed = Game.scaleByPercent(lastCalculatedValue, 100 - growthDecayPercent);
                    lastCalculatedValue = decayed;
                    // Clamp to minGrowth*10 (150 with the defaults) so the per-level growth stops
                    // shrinking.
                    if (decayed < minGrowth * 10) {
                        lastCalculatedValue = minGrowth * 10;
                    }
                    // Divide by 10 to turn the tenths back into the whole value passed to
                    // scaleByPercent.
                    hpTableNormal[idx] = hpTableNormal[idx - 1] + Game.scaleByPercent(hpTableNormal[idx - 1], lastCalculatedValue / 10);
                }
            }
        }

        // HP per creep level, easy difficulty
        int easyGrowth = Game.scaleByPercent(growthBase, 60);
        hpTableEasy[0] = 100;
        hpTableEasy[1] = 100 + easyGrowth;

        // Bounded by hpTableNormal.length, which is the same as hpTableEasy.length (30).
        for(int idx = 2; idx < hpTableNormal.length; ++idx) {

            if (idx > 1) {

                hpTableEasy[idx] = hpTableEasy[idx - 1] + Game.scaleByPercent(hpTableEasy[idx - 1], easyGrowth);
            }
        }

        // Integer division: 5 frames would give 51, so door effects fire at counter values 0, 51,
        // 102, 153 and 204.
        groupStep = 255 / Game.doorSprite.frameCount;
    }

    public Creep(int typeIndex, int levelNum, int slot) {
        setup(typeIndex, levelNum, slot);
    }

    /**
     * Resets every per-life field so a Creep object can be reused for a new spawn; position and
     * path are not touched here, so move relies on the caller having set them.
     */
    public final void setup(int typeIndex, int levelNum, int slot) {
        this.slowStartTick = -1;
        this.stunStartTick = -1;
        this.tileType = -1;
        this.dead = false;
        this.doorTick = -1;
        this.pathIndex = 0;
        this.useAltSprites = false;
        // Shift into 8.8 units to match fixedX/fixedY stepping.
        this.speed = unitStats[typeIndex][speedColumn] << 8;
        this.maxSpeed = this.speed;
        // 270 selects trig table index 30 as the starting heading.
        this.angle = 270;
        int[] hpTable = hpTableNormal;
        // The easy table is used only when Game.mode is 0 and difficulty is 0; every other
        // combination uses the normal table.
        if (Game.mode == 0) {
            switch(GameScreen.difficulty) {
                case 0:
                    hpTable = hpTableEasy;
                    break;
                default:

            }
        }

        // levelNum is 1-based; at level 1, hpTable[0] is 100, so maxHp equals the unit's HP stat.
        this.maxHp = (int)((long)(unitStats[typeIndex][hpColumn] * hpTable[levelNum - 1]) / 100L);
        this.hp = this.maxHp;
        // The reward adds (levelNum - 1) * rewardStep of scaling on top of the base stat, and the
        // result is also added to Game.totalReward.
        this.reward = unitStats[typeIndex][rewardColumn] + Game.scaleByPercent(unitStats[typeIndex][rewardColumn], (levelNum - 1) * rewardStep);
        Game.totalReward += this.reward;
        this.level = levelNum;
        this.typeId = typeIndex;
        this.slot = slot;
    }

    /**
     * Integer square root of dx*dx + dy*dy; (3,4) gives 5. The squares are summed in int before
     * widening.
     */
    public static final int distance(int dx, int dy) {
        return (int)Game.isqrtLong((long)(dx * dx + dy * dy));
    }

    /**
     * One tick: steer toward the current waypoint, step, then react to the tile under the new
     * position. Does nothing once dead.
     */
    public final void move() {
        if (this.dead) {
            return;
        }
        // The path is walked from its end: pathIndex 0 is the last element, so the Vector holds
        // waypoints in reverse travel order.
        int[] waypoint = (int[])this.path.elementAt(this.path.size() - (this.pathIndex + 1));
        int dx;
        // which side of the heading the next waypoint lies on (8.8 fixed point)
        int cross = Game.perpDistance((waypoint[0] << Game.tileShift) + (Game.tileWidth >> 1) << 8,
                (waypoint[1] << Game.tileShift) + (Game.tileWidth >> 1) << 8,
                this.pixelX << 8,
                this.pixelY << 8,
                this.pixelX + this.offset[0] << 8,
                this.pixelY + this.offset[1] << 8);

        // Waypoints are tile coordinates, so aim at the tile centre.
        dx = (waypoint[0] << Game.tileShift) + (Game.tileWidth >> 1);
        int dy = (waypoint[1] << Game.tileShift) + (Game.tileWidth >> 1);
        dx = this.pixelX - dx;
        dy = this.pixelY - dy;
        // Compared in 8.8 units: move on to the next waypoint once closer than half the speed, but
        // never past the final one.
        if (distance(dx, dy) << 8 < this.speed >> 1 && this.pathIndex < this.path.size() - 1) {
            ++this.pathIndex;
        }

        // When the step points away from the target on both axes (step and offset signs agree),
        // turn by -18 degrees each tick until it no longer does.
        if (this.stepX * dx >= 0 && this.stepY * dy >= 0) {
            this.turn(-1);
        } else {
            // Otherwise steer by the side the waypoint lies on, ignoring offsets of one pixel or
            // less.
            if (Math.abs(cross) >> 8 > 1) {
                if (cross > 0) {
                    this.turn(-1);
                } else if (cross < 0) {
                    this.turn(1);
                }
            }
        }

        this.advance();
        this.pixelX = this.fixedX >> 8;
        this.pixelY = this.fixedY >> 8;
        this.drawX = this.pixelX;
        this.drawY = this.pixelY;
        this.tileType = -1;
        // The type is read only when the position is at or right of column 0, at or below row 0,
        // and left of mapWidth; otherwise tileVal stays 0.
        int tileIndex = (this.pixelY >> Game.tileShift) * Game.mapWidth + (this.pixelX >> Game.tileShift);
        int tileVal = 0;
        if (this.pixelX >= 0 && this.pixelY >= 0 && this.pixelX >> Game.tileShift < Game.mapWidth) {
            tileVal = (Game.tiles[tileIndex] & 65535) >> 8;
        }

        if (tileVal > 0) {
            this.tileType = tileVal;
            // Type 1 tiles slow the creep by 25 each tick, but reduceSpeed never takes it below
            // half of maxSpeed.
            if (this.tileType == 1) {
                this.reduceSpeed(25);
            }

            // Type 6 is a door: breakDoor stops the creep and wears the door down, and the tile
            // type used for damage modifiers is taken from where the creep stood before touching
            // the door.
            if (this.tileType == 6) {
                this.breakDoor();

                int savedX = this.savedFixedX >> 8;
                int savedY;
                int savedIndex = ((savedY = this.savedFixedY >> 8) >> Game.tileShift) * Game.mapWidth + (savedX >> Game.tileShift);
                int savedTile;
                if ((savedTile = (Game.tiles[savedIndex] & 65535) >> 8) > 0) {
                    this.tileType = savedTile;
                }
            } else {
                this.doorTick = -1;
            }
        } else if (this.speed == 0 && Game.canPassDoor(tileIndex)) {
            this.speed = 256;
        }
        if (tileVal == 0) {
            this.doorTick = -1;
        }

        // Moving past the last map column switches the game state to 103, records the escape
        // position and clears projectile slots.
        if (this.pixelX >> Game.tileShift > Game.mapWidth - 1) {
            Game.setState(103);
            Game.escapePos[0] = this.drawX;
            Game.escapePos[1] = this.drawY;
            Projectiles.clearSlots();
        }
    }

    /**
     * Speed recovers by 1/16 of itself per tick up to maxSpeed, so a speed of 0 never recovers
     * here; move and setup restore it.
     */
    private void advance() {
        if (this.speed < this.maxSpeed) {
            this.speed += this.speed >> 4;
        }

        if (this.speed > this.maxSpeed) {
            this.speed = this.maxSpeed;
        }

        // angle is always a multiple of 18 in 0..342, so the index stays in 0..38.
        int tableIndex = this.angle / 9;

        this.offset[0] = cosTable[tableIndex];
        this.offset[1] = sinTable[tableIndex];
        // The step is speed scaled by the table component, then divided by 10, giving the 8.8
        // delta added to fixedX/fixedY; prev* keeps the pre-step position for breakDoor.
        this.stepX = Game.scaleByPercent(this.speed, this.offset[0]);
        this.stepY = Game.scaleByPercent(this.speed, this.offset[1]);
        this.stepX /= 10;
        this.stepY /= 10;
        this.prevFixedX = this.fixedX;
        this.prevFixedY = this.fixedY;
        this.fixedX += this.stepX;
        this.fixedY += this.stepY;
    }

    /**
     * Sprites are shared per type, so position, frame and transform are set on every call before
     * drawing.
     */
    public final void draw(Graphics graphics) {
        if (this.dead) {
            return;
        }
        Sprite sprite;
        if (!this.useAltSprites) {
            sprite = Game.creepSprites[this.typeId];
        } else {
            sprite = Game.creepAltSprites[this.typeId];
        }
        sprite.setPosition(this.drawX - (sprite.frameWidth >> 1) - Game.viewOffsetX, this.drawY - (sprite.frameHeight >> 1) - Game.viewOffsetY);
        // The frame advances once every 3 ticks, offset by animPhase.
        sprite.frameOffset = (Game.tick / 3 + this.animPhase) % sprite.frameCount;
        sprite.transform = 0;
        // Transform 2 is used while stepX is negative, and 0 otherwise.
        if (this.stepX < 0) {
            sprite.transform = 2;
        }

        sprite.draw(graphics);
        // 10x3 HP bar, centred horizontally and 8 pixels above the creep's position.
        Game.drawProgressBar(graphics, this.drawX - Game.viewOffsetX - 5, this.drawY - Game.viewOffsetY - 8, 10, 3, this.hp, this.maxHp, 0, 65280);
    }

    /**
     * Rotates the heading by 18 degrees (two table steps). dir -1 decreases it, wrapping 0 to 342;
     * dir 1 increases it, wrapping 342 to 0; any other value does nothing.
     */
    public final void turn(int dir) {
        if (dir == -1) {
            this.angle -= 18;
            this.angle = (this.angle + 360) % 360;
        }

        if (dir == 1) {
            this.angle += 18;
            this.angle %= 360;
        }
    }

    /**
     * Cuts speed by the given amount only while it is above half of maxSpeed, and never lets it
     * end below half. A creep held at speed 0 by a door stays at 0.
     */
    public final void reduceSpeed(int percent) {

        if (this.speed == 0) {
            return;
        }
        if (this.speed > this.maxSpeed >> 1) {
            this.speed -= Game.scaleByPercent(this.speed, percent);
        }
        if (this.speed < this.maxSpeed >> 1) {
            this.speed = this.maxSpeed >> 1;
        }
    }

    /**
     * Called each tick while on a door tile. The first call records the tick and the pre-step
     * position, and every call stops the creep.
     */
    public final void breakDoor() {
        if (this.doorTick == -1) {
            this.doorTick = Game.tick;
            this.savedFixedX = this.prevFixedX;
            this.savedFixedY = this.prevFixedY;
        }

        this.speed = 0;
        // Type 3 creeps wear the door every tick; other types only on odd ticks.
        if (this.typeId != 3 && Game.tick % 2 == 0) {
            return;
        }

        int tileX = this.pixelX >> Game.tileShift;
        int tileY;
        int tileIndex = (tileY = this.pixelY >> Game.tileShift) * Game.mapWidth + tileX;
        // bits 16..23 of the tile hold the remaining door counter
        int doorCounter = (Game.tiles[tileIndex] & 16777215) >> 16;
        // Clear the counter bits and decrement, then either write the new counter back or remove
        // the door.
        Game.tiles[tileIndex] -= doorCounter << 16;
        doorCounter--;

        for(int i = 0; i < Game.doorSprite.frameCount; ++i) {
            // Sound and 10 effects fire each time the counter lands on a multiple of groupStep,
            // including 0.
            if (doorCounter == i * groupStep) {
                Sound.play(4);

                for(int j = 0; j < 10; ++j) {
                    BattleEffects.spawn(12, (tileX << Game.tileShift) + (Game.tileWidth >> 1), (tileY << Game.tileShift) + (Game.tileHeight >> 1), 1000, false, -1, -1);
                }
            }
        }

        if (doorCounter <= 0) {
            // Subtracting 1536 (6 << 8) removes type 6 from bits 8..15, turning the door into a
            // type 0 tile; the counter bits stay cleared.
            Game.tiles[tileIndex] -= 1536;

            GameDataLoader.vibrate(200);
            return;
        }
        Game.tiles[tileIndex] += doorCounter << 16;

    }

    /**
     * Modifiers apply in a fixed order: status windows, then tile bonuses, then the per-type
     * resistance stat, so resistance scales the already boosted amount.
     */
    public final void takeDamage(int amount, int type) {
        if (this.dead) {
            return;
        }


        // A type 5 hit within the last slowDuration ticks adds 20%; an expired window is reset to
        // -1.
        if (Game.tick - this.slowStartTick < this.slowDuration) {
            amount += Game.scaleByPercent(amount, 20);
        } else {
            this.slowStartTick = -1;
        }

        // A type 6 window adds 40%.
        if (Game.tick - this.stunStartTick < this.stunDuration) {
            amount += Game.scaleByPercent(amount, 40);
        } else {
            this.stunStartTick = -1;
        }
        // On a type 2 tile, any mismatched damage type gets 15%; on tiles 3, 4 or 5, a matching
        // damage type gets 30%.
        if (tileType != -1) {
            if (type != tileType) {
                switch (this.tileType) {
                    case 2:
                        amount += Game.scaleByPercent(amount, 15);
                        break;
                }
            } else {
                switch (this.tileType) {
                    case 3:
                        amount += Game.scaleByPercent(amount, 30);
                        break;
                    case 4:
                        amount += Game.scaleByPercent(amount, 30);
                        break;
                    case 5:
                        amount += Game.scaleByPercent(amount, 30);
                        break;
                }
            }
        }
        // Each listed damage type is scaled by its unitStats column; types not listed pass through
        // unchanged.
        switch(type) {
            case 3:
                amount = Game.scaleByPercent(amount, unitStats[this.typeId][airColumn]);
                break;
            case 4:
                amount = Game.scaleByPercent(amount, unitStats[this.typeId][iceColumn]);
                break;
            case 5:
            case 6:
                amount = Game.scaleByPercent(amount, unitStats[this.typeId][lightningColumn]);
                break;
            case 10:
                amount = Game.scaleByPercent(amount, unitStats[this.typeId][poisonColumn]);
                break;
            default:
        }


        this.hp -= amount;
        if (this.hp <= 0) {
            // dead is set once, so the counters below run only for the killing hit.
            if (!this.dead) {
                this.dead = true;
                Game.creepCount--;
                Game.creepsKilled++;
                if (Game.mode == 1) {
                    // In mode 1 the score part grows by reward times level.
                    Game.scoreParts[this.typeId] += this.reward * this.level;
                }

                Game.deathCounts[this.typeId]++;
                // Bonus depends on how far along the path the creep got; 90 becomes 108, then is
                // capped at 100, and 30 becomes 27.
                int bonus = Game.inversePercent(this.path.size(), this.path.size() - this.pathIndex);


                        if (bonus < 50 && bonus > 10) {
                            bonus -= bonus / 10;
                        }

                if (bonus > 80) {
                    bonus += bonus / 5;
                    if (bonus >= 100) {
                        bonus = 100;
                    }
                }

                Game.killBonusTotal += bonus;

                int share;
                // Remove the creep from each wave group holding it; the removal result drives the
                // payouts and sprite switches below.
                for(int group = 0; group < Game.groupCount; ++group) {
                    boolean removed = Game.waveLists[group].removeElement(this);
                    // With exactly half the group size (currentWave[group][1] >> 1) left, pay a 25
                    // share of size times this creep's reward; size 10 pays when 5 remain.
                    if (removed && Game.waveLists[group].size() == Game.currentWave[group][1] >> 1) {
                        Game.setGroupAltSprites(group, false);
                        bonus = Game.currentWave[group][1];
                        bonus *= this.reward;
                        share = Game.scaleByPercent(bonus, 25);
                        Game.addBudget(share);
                        for(int j = 0; j < 3; ++j) {
                            BattleEffects.spawn(6, this.pixelX - Game.viewOffsetX, this.pixelY - Game.viewOffsetY, -1, false, -1, -1);
                        }
                        Game.lastBonusTick = Game.tick;
                    }

                    // With one more than half left, the group switches to alternate sprites.
                    if (removed && Game.waveLists[group].size() == (Game.currentWave[group][1] >> 1) + 1) {
                        Game.setGroupAltSprites(group, true);
                    }

                    if (removed && Game.waveLists[group].size() == 1) {
                        // Focus the last creep when it is the only one left in play and no wave is
                        // still spawning.
                        if (Game.creepCount == 1 && !Game.waveSpawning) {
                            Game.focusCreep = ((Creep)Game.waveLists[group].elementAt(0)).slot;
                        }
                        Game.setGroupAltSprites(group, true);
                    } else if (removed && Game.waveLists[group].size() == 0 && Game.groupActive[group]) {
                        Game.setGroupAltSprites(group, false);
                        bonus = Game.currentWave[group][1];
                        bonus *= this.reward;
                        share = Game.scaleByPercent(bonus, 25);
                        bonus = Game.currentWave[group][1] * this.reward - share;
                        Game.addBudget(bonus);
                        for(int j = 0; j < 6; ++j) {
                            BattleEffects.spawn(6, this.pixelX - Game.viewOffsetX, this.pixelY - Game.viewOffsetY, -1, false, -1, -1);
                        }

                        Game.groupActive[group] = false;
                        --Game.activeGroups;
                        Game.focusCreep = -1;
                        Game.lastBonusTick = Game.tick;
                        System.out.println("cureGroup: "+group+" length: "+Game.currentWave.length);
                        //level complete
                        if (Game.creepCount == 0 && group == Game.currentWave.length-1) {
                            GameDataLoader.vibrate(200);
                            Game.stageStartTick = Game.tick;
                            BattleEffects.spawnBurst(13, this.pixelX, this.pixelY);
                            for(int j = 0; j < 6; ++j) {
                                BattleEffects.spawn(6, this.pixelX - Game.viewOffsetX, this.pixelY - Game.viewOffsetY, -1, false, -1, -1);
                            }
                        }

                    }
                }
            }

            // Death particles use world coordinates, unlike the bonus effects above, which
            // subtract the view offset.
            for(int i = 0; i < 15; ++i) {
                BattleEffects.spawn(1, this.pixelX, this.pixelY, 1000, false, -1, -1);
            }
        }
        // The window starts after this hit's damage, so only later hits get the 20% or 40%.
        if (type == 5) {
            this.slowStartTick = Game.tick;
        }
        if (type == 6) {
            this.stunStartTick = Game.tick;
        }

    }
}
