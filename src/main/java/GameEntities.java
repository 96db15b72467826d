/*
 * Keeps placed towers and the rally marker in one fixed integer table, one row per slot, and runs
 * their per-tick aiming and firing. Per-type lookups use the type id minus 101, so ids 101 to 116
 * map to rows 0 to 15 of templates, sizes and projectileKinds. initTables and resetEntities
 * prepare the tables, spawnEntity appends rows, updateEntities scans them each tick and calls
 * Projectiles.addSlot and BattleEffects.spawn, and removeSelected deletes the row under the
 * cursor. The rally position and FIELD_BOOSTED are kept in step by updateBoost, and selectedIndex
 * links the update, draw and remove steps.
 */
import javax.microedition.lcdui.Graphics;

public final class GameEntities {
    // Entity table dimensions: number of slots and fields per slot.
    public static int startCount = 100;
    public static int entityFieldCount = 14;

    // Live entity count.
    public static int entityCount = 0;

    // Field-index layout of the `entities` table.
    public static int FIELD_TYPE = 0;        // type id, or -1 when slot is empty
    /**
     * Pixel coordinates are the tile coordinates shifted left by Game.tileShiftAlt, set once in
     * spawnEntity.
     */
    public static int FIELD_PIXEL_X = 1;
    public static int FIELD_PIXEL_Y = 2;
    public static int FIELD_TILE_X = 3;
    public static int FIELD_TILE_Y = 4;
    public static int FIELD_RANGE = 5;
    /**
     * Holds the Game.tick of the last shot; firing is allowed once Game.tick minus this value
     * reaches FIELD_COOLDOWN.
     */
    public static int FIELD_LAST_SHOT = 6;
    public static int FIELD_COOLDOWN = 7;
    public static int FIELD_POWER = 8;
    public static int FIELD_PROJECTILE = 9;       // projectile slot held by the entity, or -1
    public static int FIELD_DAMAGE_TYPE = 10;
    public static int FIELD_ANGLE = 11;       // facing/angle index when tracking a target
    /**
     * Creep index the held projectile was created for, -1 when none; updateEntities rewrites it on
     * every tick the entity is off cooldown.
     */
    public static int FIELD_LOCKED_TARGET = 12;
    public static int FIELD_BOOSTED = 13;      // 1 while boosted by the type 116 marker

    // Per-type config template. Indexed by (type id - 101).
    public static int TEMPLATE_RANGE = 0;
    public static int TEMPLATE_COOLDOWN = 1;
    public static int TEMPLATE_POWER = 2;
    public static int TEMPLATE_COST = 3;
    public static int[][] templates = new int[16][5];

    // Per-type tables, also indexed by (type id - 101).
    public static int[] sizes = new int[16];        // footprint in pixels (SIZE_SMALL or SIZE_LARGE)
    public static int[] projectileKinds = new int[16]; // projectile kind passed to Projectiles.addSlot
    public static int[] animationFrames = new int[16];
    public static int[][] costTexts = new int[16][]; // encoded from templates[][TEMPLATE_COST]
    public static int[][] rangeTexts = new int[16][]; // encoded from templates[][TEMPLATE_RANGE]

    /**
     * Allocated once during class initialisation from startCount and entityFieldCount, so changing
     * those fields later does not resize the table; spawnEntity checks capacity against
     * entities.length.
     */
    public static int[][] entities = new int[startCount][entityFieldCount];

    // Footprint sizes in pixels. Large towers occupy a 2x2 tile area.
    public static int SIZE_SMALL = 16;
    public static int SIZE_LARGE = 32;

    // Index of the tower currently under the cursor, or -1 if none.
    public static int selectedIndex = -1;

    // Tile coordinates of the type 116 marker, or -1/-1 when none is
    // placed. Entities within its reach get FIELD_BOOSTED set, which
    // doubles the power of their shots.
    public static int rallyX = -1;
    public static int rallyY = -1;

    // Fill the per-type footprint, projectile and animation tables.
    public static final void initTables() {
        // Row order follows type id minus 101, so sizes[0] is type 101 and sizes[15] is type 116,
        // the marker, whose size also places the boost effect end point in updateEntities.
        sizes[0] = SIZE_SMALL;
        sizes[1] = SIZE_LARGE;
        sizes[2] = SIZE_SMALL;
        sizes[3] = SIZE_SMALL;
        sizes[4] = SIZE_SMALL;
        sizes[5] = SIZE_SMALL;
        sizes[6] = SIZE_LARGE;
        sizes[7] = SIZE_SMALL;
        sizes[8] = SIZE_LARGE;
        sizes[9] = SIZE_SMALL;
        sizes[10] = SIZE_LARGE;
        sizes[11] = SIZE_SMALL;
        sizes[12] = SIZE_LARGE;
        sizes[13] = SIZE_SMALL;
        sizes[14] = SIZE_LARGE;
        sizes[15] = SIZE_LARGE;

        // Type 116 has kind -1; it takes no firing branch in updateEntities, so this entry is
        // never passed to addSlot there.
        projectileKinds[0] = 0;
        projectileKinds[1] = 1;
        projectileKinds[2] = 2;
        projectileKinds[3] = 0;
        projectileKinds[4] = 3;
        projectileKinds[5] = 4;
        projectileKinds[6] = 5;
        projectileKinds[7] = 6;
        projectileKinds[8] = 7;
        projectileKinds[9] = 8;
        projectileKinds[10] = 9;
        projectileKinds[11] = 10;
        projectileKinds[12] = 11;
        projectileKinds[13] = 12;
        projectileKinds[14] = 13;
        projectileKinds[15] = -1;

        // Entries 0 to 3 are not assigned and keep Java's default of 0.
        animationFrames[4] = 1;
        animationFrames[5] = 1;
        animationFrames[6] = 2;
        animationFrames[7] = 2;
        animationFrames[8] = 4;
        animationFrames[9] = 3;
        animationFrames[10] = 5;
        animationFrames[11] = 4;
        animationFrames[12] = 5;
        animationFrames[13] = 4;
        animationFrames[14] = 5;
        animationFrames[15] = 5;
    }

    // Wipe every entity slot, encode the per-type template values as
    // text arrays and clear the marker position.
    public static final void resetEntities() {
        // Only FIELD_TYPE is reset to -1; the other fields keep old values until spawnEntity
        // overwrites them.
        for (int i = 0; i < entities.length; i++) {
            entities[i][FIELD_TYPE] = -1;
        }
        selectedIndex = -1;
        entityCount = 0;

        // Reads templates, so the template values must be filled before this runs, or the default
        // 0 is encoded for every type.
        for (int i = 0; i < costTexts.length; i++) {
            costTexts[i] = GameDataLoader.encodeText("" + templates[i][TEMPLATE_COST], true);
        }
        for (int i = 0; i < rangeTexts.length; i++) {
            rangeTexts[i] = GameDataLoader.encodeText("" + templates[i][TEMPLATE_RANGE], true);
        }

        rallyX = -1;
        rallyY = -1;
    }

    // Per-tick update for every placed entity: updates the selection,
    // re-targets and fires projectiles when off cooldown.
    public static final void updateEntities() {
        // Cleared first so that a tick with the cursor over no tower leaves -1; when several
        // entities match, the one scanned last wins.
        selectedIndex = -1;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i][FIELD_TYPE] < 0) {
                continue;
            }

            // Selection check — large towers (size > small) light up
            // when the cursor is on any of the 2x2 footprint.
            if (sizes[entities[i][FIELD_TYPE] - 101] > SIZE_SMALL
                    && Game.playerPos[0] - entities[i][FIELD_TILE_X] >= 0
                    && Game.playerPos[1] - entities[i][FIELD_TILE_Y] >= 0) {
                // Offsets 0 or 1 on both axes cover the 2x2 footprint; for example a tower at tile
                // (4,6) is selected with the cursor on (5,7) but not on (6,7).
                if (Game.playerPos[0] - entities[i][FIELD_TILE_X] < 2
                        && Game.playerPos[1] - entities[i][FIELD_TILE_Y] < 2) {
                    selectedIndex = i;
                }
            } else if (Game.playerPos[0] == entities[i][FIELD_TILE_X]
                    && Game.playerPos[1] == entities[i][FIELD_TILE_Y]) {
                // Small towers, and large towers whose origin lies right of or below the cursor,
                // fall through to this exact tile match.
                selectedIndex = i;
            }

            int entityType = entities[i][FIELD_TYPE];
            // target is shared by the tracking block below and the held-projectile branch; for
            // those types the branch uses the creep found here rather than searching again.
            int target = -1;

            // The search centre is the pixel origin plus half the footprint; a small tower at
            // pixel (32,48) searches from (40,56), a large one from (48,64).
            if (entityType == 115 || entityType == 114 || entityType == 107
                    || entityType == 105 || entityType == 106
                    || entityType == 111 || entityType == 110
                    || entityType == 102) {
                // These types keep facing a target in range, also
                // between shots.
                target = Game.findCreepAt(
                        entities[i][FIELD_PIXEL_X] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1),
                        entities[i][FIELD_PIXEL_Y] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1),
                        entities[i][FIELD_RANGE]);
                if (target != -1) {
                    // Game.directionIndex receives the creep offset from that same centre;
                    // FIELD_ANGLE later picks the turret frame in drawEntity and barrel offsets
                    // for types 109, 111 and 113.
                    entities[i][FIELD_ANGLE] = Game.directionIndex(
                            Game.creeps[target].pixelX - (entities[i][FIELD_PIXEL_X] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1)),
                            Game.creeps[target].pixelY - (entities[i][FIELD_PIXEL_Y] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1)));
                }
            }

            // Cooldown check.
            if (Game.tick - entities[i][FIELD_LAST_SHOT]
                    >= entities[i][FIELD_COOLDOWN]) {
                // Firing runs when Game.tick minus FIELD_LAST_SHOT reaches FIELD_COOLDOWN; with
                // last shot 40 and cooldown 15 the first chance is tick 55. Types 101 and 108 fire
                // a fresh projectile per shot and keep no handle to it.
                if (entityType == 101 || entityType == 108) {
                    target = Game.findCreepAt(
                            entities[i][FIELD_PIXEL_X] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1),
                            entities[i][FIELD_PIXEL_Y] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1),
                            entities[i][FIELD_RANGE]);
                    if (target >= 0) {
                        // Power is multiplied by FIELD_BOOSTED + 1, so a boosted entity with power
                        // 12 fires 24 and an unboosted one fires 12.
                        Projectiles.addSlot(
                                projectileKinds[entities[i][FIELD_TYPE] - 101],
                                entities[i][FIELD_PIXEL_X] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1),
                                entities[i][FIELD_PIXEL_Y] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1),
                                target,
                                entities[i][FIELD_POWER] * (entities[i][FIELD_BOOSTED] + 1),
                                entities[i][FIELD_DAMAGE_TYPE],
                                5, 0, i);
                        // Only stamped when a creep was found, so a tower with no target stays
                        // ready and fires on the first tick one comes in range.
                        entities[i][FIELD_LAST_SHOT] = Game.tick;
                    }
                } else if (entityType == 102 || entityType == 105
                        || entityType == 106 || entityType == 107
                        || entityType == 114 || entityType == 110
                        || entityType == 111 || entityType == 115) {
                    // Hold one projectile on the target until it's
                    // popped. Switching target tears down the old one
                    // and stamps a new one.
                    if ((entities[i][FIELD_LOCKED_TARGET] != -1
                            && (target != entities[i][FIELD_LOCKED_TARGET]
                                    || Game.creeps[entities[i][FIELD_LOCKED_TARGET]].dead))
                            || target == -1) {
                        // Reached when the locked creep differs from the current target, the
                        // locked creep is dead, or no target exists; for example locked 3 with
                        // target 5 releases, while locked -1 with target 5 skips straight to
                        // creating a projectile.
                        if (entities[i][FIELD_PROJECTILE] != -1) {
                            if (entities[i][FIELD_TYPE] == 110
                                    || entities[i][FIELD_TYPE] == 111) {
                                clearArc(i);
                            }
                            // Writing -1 into the type column of the projectile slot frees it;
                            // FIELD_PROJECTILE is reset so the next step may create a new one.
                            Projectiles.slots[entities[i][FIELD_PROJECTILE]][Projectiles.typeIndex] = -1;
                            entities[i][FIELD_PROJECTILE] = -1;
                        }
                    }
                    // At most one projectile per entity is held at a time, and FIELD_LAST_SHOT
                    // moves only when a new one is created.
                    if (entities[i][FIELD_PROJECTILE] == -1 && target != -1) {
                        // Type 111 starts its projectile at the barrel
                        // offset for its current facing.
                        int angle = entities[i][FIELD_ANGLE];
                        short[] offset;
                        if (entityType == 111) {
                            // framePairs is indexed directly by FIELD_ANGLE here, one offset pair
                            // per facing, added to the pixel origin rather than the footprint
                            // centre.
                            offset = Game.tower111Sprite.def.framePairs[angle];
                            entities[i][FIELD_PROJECTILE] = Projectiles.addSlot(
                                    projectileKinds[entities[i][FIELD_TYPE] - 101],
                                    entities[i][FIELD_PIXEL_X] + offset[0],
                                    entities[i][FIELD_PIXEL_Y] + offset[1],
                                    target,
                                    entities[i][FIELD_POWER] * (entities[i][FIELD_BOOSTED] + 1),
                                    entities[i][FIELD_DAMAGE_TYPE],
                                    5, 34, i);
                        } else if (entityType == 110) {
                            entities[i][FIELD_PROJECTILE] = Projectiles.addSlot(
                                    projectileKinds[entities[i][FIELD_TYPE] - 101],
                                    entities[i][FIELD_PIXEL_X] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1),
                                    entities[i][FIELD_PIXEL_Y] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1),
                                    target,
                                    entities[i][FIELD_POWER] * (entities[i][FIELD_BOOSTED] + 1),
                                    entities[i][FIELD_DAMAGE_TYPE],
                                    5, 34, i);
                        } else {
                            entities[i][FIELD_PROJECTILE] = Projectiles.addSlot(
                                    projectileKinds[entities[i][FIELD_TYPE] - 101],
                                    entities[i][FIELD_PIXEL_X] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1),
                                    entities[i][FIELD_PIXEL_Y] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1),
                                    target,
                                    entities[i][FIELD_POWER] * (entities[i][FIELD_BOOSTED] + 1),
                                    entities[i][FIELD_DAMAGE_TYPE],
                                    5, 34, i);
                        }
                        // Only creating a projectile counts as a shot, so a held projectile that
                        // stays on its target does not restart the cooldown.
                        entities[i][FIELD_LAST_SHOT] = Game.tick;
                    }
                    // Stored even when target is -1, which leaves the entity with no lock for the
                    // next tick.
                    entities[i][FIELD_LOCKED_TARGET] = target;
                } else if (entityType == 103 || entityType == 112
                        || entityType == 109 || entityType == 113) {
                    // These types search afresh only when off cooldown and then turn to face the
                    // creep before firing, so their facing updates only on shot ticks.
                    target = Game.findCreepAt(
                            entities[i][FIELD_PIXEL_X] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1),
                            entities[i][FIELD_PIXEL_Y] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1),
                            entities[i][FIELD_RANGE]);
                    if (target >= 0) {
                        entities[i][FIELD_ANGLE] = Game.directionIndex(
                                Game.creeps[target].pixelX - (entities[i][FIELD_PIXEL_X] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1)),
                                Game.creeps[target].pixelY - (entities[i][FIELD_PIXEL_Y] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1)));
                        switch (entityType) {
                        case 109: {
                            // Two barrel offsets per facing: framePairs index is FIELD_ANGLE * 2 +
                            // tick parity, so facing 3 uses pair 6 on even ticks and pair 7 on odd
                            // ticks.
                            int offsetIndex = (Game.tick % 2);
                            short[] offset = Game.tower109Sprite.def.framePairs[
                                    ((entities[i][FIELD_ANGLE] << 1) + offsetIndex)];
                            Projectiles.addSlot(projectileKinds[entities[i][FIELD_TYPE] - 101],
                                    entities[i][FIELD_PIXEL_X] + offset[0],
                                    entities[i][FIELD_PIXEL_Y] + offset[1],
                                    target,
                                    entities[i][FIELD_POWER] * (entities[i][FIELD_BOOSTED] + 1),
                                    entities[i][FIELD_DAMAGE_TYPE],
                                    5, 34, i);
                            BattleEffects.spawn(16,
                                    entities[i][FIELD_PIXEL_X] + offset[0],
                                    entities[i][FIELD_PIXEL_Y] + offset[1],
                                    0, false, -1, -1);
                            break;
                        }
                        case 112:
                            Projectiles.addSlot(projectileKinds[entities[i][FIELD_TYPE] - 101],
                                    entities[i][FIELD_PIXEL_X] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1),
                                    entities[i][FIELD_PIXEL_Y] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1),
                                    target,
                                    entities[i][FIELD_POWER] * (entities[i][FIELD_BOOSTED] + 1),
                                    entities[i][FIELD_DAMAGE_TYPE],
                                    5, 17, i);
                            break;
                        case 113: {
                            int offsetIndex = (Game.tick % 2);
                            short[] offset = Game.tower113Sprite.def.framePairs[
                                    ((entities[i][FIELD_ANGLE] << 1) + offsetIndex)];
                            Projectiles.addSlot(projectileKinds[entities[i][FIELD_TYPE] - 101],
                                    entities[i][FIELD_PIXEL_X] + offset[0],
                                    entities[i][FIELD_PIXEL_Y] + offset[1],
                                    target,
                                    entities[i][FIELD_POWER] * (entities[i][FIELD_BOOSTED] + 1),
                                    entities[i][FIELD_DAMAGE_TYPE],
                                    5, 34, i);
                            BattleEffects.spawn(17,
                                    entities[i][FIELD_PIXEL_X] + offset[0],
                                    entities[i][FIELD_PIXEL_Y] + offset[1],
                                    0, false, -1, -1);
                            break;
                        }
                        default:
                            break;
                        }
                        // Stamped for any of the four types once a target was found; the default
                        // case is not reached because entityType is always one of them here.
                        entities[i][FIELD_LAST_SHOT] = Game.tick;
                    }
                }
                // A boosted entity that fired this tick shows an effect
                // reaching to the marker tile.
                if (entities[i][FIELD_BOOSTED] > 0
                        && entities[i][FIELD_LAST_SHOT] == Game.tick) {
                    // Fires only if FIELD_LAST_SHOT was stamped this tick; the end point is the
                    // marker tile converted to pixels plus half the marker's own size from
                    // sizes[15].
                    BattleEffects.spawn(18,
                            entities[i][FIELD_PIXEL_X] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1),
                            entities[i][FIELD_PIXEL_Y] + (sizes[entities[i][FIELD_TYPE] - 101] >> 1),
                            0, false,
                            (rallyX << Game.tileShiftAlt) + (sizes[15] >> 1),
                            (rallyY << Game.tileShiftAlt) + (sizes[15] >> 1));
                }
            }
        }
    }

    // Clear the effect linked to the projectile held by this entity.
    public static final void clearArc(int entityIndex) {
        // Follows the held projectile's effectIndex to its arc row and marks it unused;
        // FIELD_PROJECTILE must not be -1, or the -1 index throws ArrayIndexOutOfBoundsException.
        BattleEffects.arcs[Projectiles.slots[entities[entityIndex][FIELD_PROJECTILE]][Projectiles.effectIndex]][BattleEffects.ARC_KIND_SLOT] = -1;
    }

    // Set or clear the FIELD_BOOSTED flag on a single entity depending on
    // its tile offset from the marker tile (ax, ay). The offsets that
    // count as in reach differ between small and large footprints.
    public static final void updateBoost(int entityIndex, int ax, int ay,
            boolean boosted) {
        // Callers pass rallyX, rallyY; -1 means no marker, so nothing changes.
        if (ax == -1) {
            return; // no marker placed
        }
        // Offsets are measured from the marker's origin tile, which for the large marker is its
        // top-left tile.
        int dx = entities[entityIndex][FIELD_TILE_X] - ax;
        int dy = entities[entityIndex][FIELD_TILE_Y] - ay;
        int boostValue = 1;
        if (!boosted) {
            boostValue = 0;
        }
        // Offsets outside a 5x5 window, or matching no pattern below, leave FIELD_BOOSTED as it
        // was instead of clearing it.
        if (Math.abs(dx) <= 2 && Math.abs(dy) <= 2) {
            if (sizes[entities[entityIndex][FIELD_TYPE] - 101] == SIZE_SMALL) {
                // Small entities: within one tile on both axes with dx != dy, so (1,0) and (-1,1)
                // match but (1,1) does not; or both offsets in 0..2 with dx != dy, so (2,0) and
                // (2,1) match but (2,2) does not.
                if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1 && dx != dy) {
                    entities[entityIndex][FIELD_BOOSTED] = boostValue;
                } else if (dx <= 2 && dy <= 2 && dx >= 0 && dy >= 0 && dx != dy) {
                    entities[entityIndex][FIELD_BOOSTED] = boostValue;
                }
            } else if (Math.abs(dx) == 2 && (dy == -1 || dy == 0 || dy == 1)
                    && dx != dy) {
                // Large entities match two tiles away on one axis with the other offset in -1..1,
                // for example (2,-1) or (0,-2); the dx != dy test is then always true.
                entities[entityIndex][FIELD_BOOSTED] = boostValue;
            } else if (Math.abs(dy) == 2 && (dx == -1 || dx == 0 || dx == 1)
                    && dx != dy) {
                entities[entityIndex][FIELD_BOOSTED] = boostValue;
            }
        }
    }

    /**
     * Applies updateBoost to every row below entityCount with the same marker tile, used to clear
     * boosts when the marker is removed.
     */
    public static final void updateAllBoosts(int ax, int ay, boolean boosted) {
        for (int i = 0; i < entityCount; i++) {
            updateBoost(i, ax, ay, boosted);
        }
    }

    // Place a fresh tower of `type` at tile (x,y) — records the tower's
    // tile + pixel position, populates the per-instance stats from
    // templates, and bumps entityCount. Returns false if the entity
    // array is full.
    public static final boolean spawnEntity(int type, int tileX, int tileY) {
        // A full table rejects the placement without touching any state.
        if (entityCount >= entities.length) {
            return false;
        }
        entities[entityCount][FIELD_TYPE] = type;
        // Positions come from the tile grid, so pixel origins are always tile-aligned.
        entities[entityCount][FIELD_PIXEL_X] = tileX << Game.tileShiftAlt;
        entities[entityCount][FIELD_PIXEL_Y] = tileY << Game.tileShiftAlt;
        entities[entityCount][FIELD_TILE_X] = tileX;
        entities[entityCount][FIELD_TILE_Y] = tileY;
        // Range, cooldown and power are copied from the type's template, so later template edits
        // do not affect towers already placed.
        entities[entityCount][FIELD_RANGE] = templates[type - 101][TEMPLATE_RANGE];
        // With cooldown 30 at tick 0, 0 minus -100 is 100, which already meets the cooldown.
        entities[entityCount][FIELD_LAST_SHOT] = -100; // first shot available immediately
        entities[entityCount][FIELD_COOLDOWN] = templates[type - 101][TEMPLATE_COOLDOWN];
        entities[entityCount][FIELD_POWER] = templates[type - 101][TEMPLATE_POWER];
        entities[entityCount][FIELD_PROJECTILE] = -1; // no projectile in flight
        entities[entityCount][FIELD_LOCKED_TARGET] = -1;
        entities[entityCount][FIELD_BOOSTED] = 0;

        // Types not listed here, 101 to 104 and 116, leave FIELD_DAMAGE_TYPE as the slot last held
        // it.
        switch (type) {
        case 105:
        case 106:
        case 107:
        case 108:
        case 109:
            entities[entityCount][FIELD_DAMAGE_TYPE] = 10;
            break;
        case 110:
            entities[entityCount][FIELD_DAMAGE_TYPE] = 5;
            break;
        case 111:
            entities[entityCount][FIELD_DAMAGE_TYPE] = 6;
            break;
        case 112:
        case 113:
            entities[entityCount][FIELD_DAMAGE_TYPE] = 3;
            break;
        case 114:
        case 115:
            entities[entityCount][FIELD_DAMAGE_TYPE] = 4;
            break;
        case 116: { // marker — moves the boost centre to this tile
            // The marker sets rallyX, rallyY before the boost check below, and the check then runs
            // only for the new marker row, not for towers already placed; with zero offsets and a
            // large footprint the marker does not boost itself.
            rallyX = tileX;
            rallyY = tileY;
            break;
        }
        default:
            break;
        }

        // Apply the marker boost if the new entity is within its reach.
        updateBoost(entityCount, rallyX, rallyY, true);
        // entityCount moves only after the row is complete, so the update and draw loops never see
        // a half-filled row.
        entityCount++;
        return true;
    }

    // Draws a single entity's footprint. With x,y == -1 the position
    // and type are taken from the entity at fieldIndex; otherwise the
    // given type is drawn at (x, y), and fieldIndex may be -1.
    public static final void drawEntity(Graphics g, int fieldIndex, int x, int y,
            int type) {
        // Table positions are turned into screen coordinates by subtracting the view offset;
        // explicit x, y are used as given, already in screen space.
        if (x == -1 && y == -1) {
            int px = entities[fieldIndex][FIELD_PIXEL_X];
            int py = entities[fieldIndex][FIELD_PIXEL_Y];
            x = px - Game.viewOffsetX;
            y = py - Game.viewOffsetY;
            type = entities[fieldIndex][FIELD_TYPE];
        }
        // Slots freed by resetEntities or removeSelected hold -1 and draw nothing.
        if (type < 0) {
            return;
        }
        // Pick the body sprite per tower type. Some towers are
        // composite (base plate + turret layer drawn separately).
        if (type == 105) {
            // Single-sprite types share smallTowerSprite and differ only by frameOffset, which is
            // set before every draw because the sprite is shared.
            Game.smallTowerSprite.frameOffset = 0;
            Game.smallTowerSprite.setPosition(x, y);
            Game.smallTowerSprite.draw(g);
        } else if (type == 106) {
            Game.smallTowerSprite.frameOffset = 1;
            Game.smallTowerSprite.setPosition(x, y);
            Game.smallTowerSprite.draw(g);
        } else if (type == 107) {
            // Composite types draw the shared base, then the turret rotated by the stored facing,
            // or facing 0 when previewing with fieldIndex -1.
            Game.towerBaseSprite.setPosition(x, y);
            Game.towerBaseSprite.draw(g);
            Game.tower107Sprite.setPosition(x, y);
            Game.tower107Sprite.drawRotated(g,
                    (fieldIndex != -1 ? entities[fieldIndex][FIELD_ANGLE] : 0),
                    32);
        } else if (type == 108) {
            Game.smallTowerSprite.frameOffset = 2;
            Game.smallTowerSprite.setPosition(x, y);
            Game.smallTowerSprite.draw(g);
        } else if (type == 110) {
            Game.smallTowerSprite.frameOffset = 3;
            Game.smallTowerSprite.setPosition(x, y);
            Game.smallTowerSprite.draw(g);
        } else if (type == 112) {
            Game.smallTowerSprite.frameOffset = 4;
            Game.smallTowerSprite.setPosition(x, y);
            Game.smallTowerSprite.draw(g);
        } else if (type == 114) {
            Game.smallTowerSprite.frameOffset = 5;
            Game.smallTowerSprite.setPosition(x, y);
            Game.smallTowerSprite.draw(g);
        } else if (type == 109) {
            Game.towerBaseSprite.setPosition(x, y);
            Game.towerBaseSprite.draw(g);
            Game.tower109Sprite.setPosition(x, y);
            Game.tower109Sprite.drawRotated(g,
                    (fieldIndex != -1 ? entities[fieldIndex][FIELD_ANGLE] : 0),
                    32);
        } else if (type == 115) {
            Game.towerBaseSprite.setPosition(x, y);
            Game.towerBaseSprite.draw(g);
            Game.tower115Sprite.setPosition(x, y);
            Game.tower115Sprite.drawRotated(g,
                    (fieldIndex != -1 ? entities[fieldIndex][FIELD_ANGLE] : 0),
                    32);
        } else if (type == 113) {
            Game.towerBaseSprite.setPosition(x, y);
            Game.towerBaseSprite.draw(g);
            Game.tower113Sprite.setPosition(x, y);
            Game.tower113Sprite.drawRotated(g,
                    (fieldIndex != -1 ? entities[fieldIndex][FIELD_ANGLE] : 0),
                    32);
        } else if (type == 111) {
            Game.towerBaseSprite.setPosition(x, y);
            Game.towerBaseSprite.draw(g);
            Game.tower111Sprite.setPosition(x, y);
            Game.tower111Sprite.drawRotated(g,
                    (fieldIndex != -1 ? entities[fieldIndex][FIELD_ANGLE] : 0),
                    32);
        } else if (type == 116) {
            // The marker draws its sprite over the base without rotation.
            Game.towerBaseSprite.setPosition(x, y);
            Game.towerBaseSprite.draw(g);
            Game.tower116Sprite.setPosition(x, y);
            Game.tower116Sprite.draw(g);
        }

        // Boost indicator — animated outline while FIELD_BOOSTED is set.
        if (fieldIndex >= 0 && entities[fieldIndex][FIELD_BOOSTED] > 0) {
            // The palette index advances by 32 each tick and wraps by the palette length;
            // drawSelection uses a step of 16, so the two shimmer at different rates.
            short shimmer = GameScreen.shimmerColors[((Game.tick << 5) % GameScreen.shimmerColors.length)];
            g.setColor(shimmer, shimmer, shimmer);
            // The outline size comes from the stored entity's type, not the type parameter; types
            // 101 to 104 have no body branch above but still get this outline when boosted.
            g.drawRect(x, y,
                    sizes[entities[fieldIndex][FIELD_TYPE] - 101],
                    sizes[entities[fieldIndex][FIELD_TYPE] - 101]);
        }
    }

    // Draws every placed entity plus the range circle around the
    // selected one.
    public static final void drawAll(Graphics g) {
        // Rows below entityCount are scanned in order, so later entities draw over earlier ones.
        for (int i = 0; i < entityCount; i++) {
            if (entities[i][FIELD_TYPE] == -1) {
                continue;
            }
            // Passing -1, -1 makes drawEntity read position and type from row i.
            drawEntity(g, i, -1, -1, -1);
        }
        // Drawn after all bodies so the circle stays on top; selectedIndex was set by the last
        // updateEntities call.
        if (selectedIndex != -1) {
            drawSelection(g, false);
        }
    }

    // Draws the animated range circle — either around the currently
    // selected tower (useRally == false) or, for the tower type chosen
    // for building, around the tile under the cursor (useRally == true).
    public static final void drawSelection(Graphics g, boolean useRally) {
        // Both branches draw a full 0 to 360 arc in a square box of side range * 2, centred on the
        // footprint centre.
        short shimmer = GameScreen.shimmerColors[(Game.tick << 4) % GameScreen.shimmerColors.length];
        g.setColor(shimmer, shimmer, shimmer);

        if (!useRally) {
            // For a tower at pixel 64 with size 16 and range 40, the centre is 72, so the box
            // starts at 32 minus the view offset and is 80 wide.
            g.drawArc(
                    entities[selectedIndex][FIELD_PIXEL_X] + (sizes[entities[selectedIndex][FIELD_TYPE] - 101] >> 1) - entities[selectedIndex][FIELD_RANGE] - Game.viewOffsetX,
                    entities[selectedIndex][FIELD_PIXEL_Y] + (sizes[entities[selectedIndex][FIELD_TYPE] - 101] >> 1) - entities[selectedIndex][FIELD_RANGE] - Game.viewOffsetY,
                    entities[selectedIndex][FIELD_RANGE] << 1,
                    entities[selectedIndex][FIELD_RANGE] << 1, 0, 360);
        } else {
            // No entity exists yet, so the type comes from the current menu entry and the range
            // from its template; the tile shift here is Game.tileShift.
            final int type = Game.menuOptions[Game.selectedOption] - 101;
            g.drawArc(
                    (Game.playerPos[0] << Game.tileShift) + (sizes[type] >> 1) - templates[type][TEMPLATE_RANGE] - Game.viewOffsetX,
                    (Game.playerPos[1] << Game.tileShift) + (sizes[type] >> 1) - templates[type][TEMPLATE_RANGE] - Game.viewOffsetY,
                    templates[type][TEMPLATE_RANGE] << 1,
                    templates[type][TEMPLATE_RANGE] << 1, 0, 360);
        }
    }

    // Remove the tower currently selected by the cursor and return its
    // type. Large towers also free their second/third/fourth tiles. The
    // freed slot is filled by copying in the last entity.
    public static final int removeSelected() {
        // selectedIndex must be a live row; with -1 the reads below throw
        // ArrayIndexOutOfBoundsException.
        int tileX = entities[selectedIndex][FIELD_TILE_X];
        int tileY = entities[selectedIndex][FIELD_TILE_Y];
        int type = entities[selectedIndex][FIELD_TYPE];
        int size = sizes[type - 101];

        // Map tiles carry the type in bits 8 and up; subtracting type << 8 undoes what placement
        // added, leaving the low byte.
        Game.tiles[(tileY * Game.mapWidth) + tileX] -= type << 8;
        // Large towers cover the 2x2 block right and below the origin, and removing one sets its
        // type buildable again in Game.towerBuildable.
        if (size == SIZE_LARGE) {
            Game.tiles[(tileY * Game.mapWidth) + tileX + 1] -= type << 8;
            Game.tiles[((tileY + 1) * Game.mapWidth) + tileX] -= type << 8;
            Game.tiles[((tileY + 1) * Game.mapWidth) + tileX + 1] -= type << 8;
            Game.towerBuildable[type - 101] = true;
        }
        // A held projectile is freed with the tower; when its type column holds 8 or 9, its linked
        // arc is cleared first, as clearArc does.
        if (entities[selectedIndex][FIELD_PROJECTILE] != -1) {
            int targetType = Projectiles.slots[entities[selectedIndex][FIELD_PROJECTILE]][Projectiles.typeIndex];
            if (targetType == 9 || targetType == 8) {
                BattleEffects.arcs[Projectiles.slots[entities[selectedIndex][FIELD_PROJECTILE]][Projectiles.effectIndex]][BattleEffects.ARC_KIND_SLOT] = -1;
            }
            Projectiles.slots[entities[selectedIndex][FIELD_PROJECTILE]][Projectiles.typeIndex] = -1;
        }

        // Removing the marker clears the boost from all entities in
        // its reach.
        if (entities[selectedIndex][FIELD_TYPE] == 116) {
            // Passing the marker's tile with boosted false sets FIELD_BOOSTED to 0 on every entity
            // in reach before the marker position is forgotten.
            updateAllBoosts(entities[selectedIndex][FIELD_TILE_X],
                    entities[selectedIndex][FIELD_TILE_Y], false);
            rallyX = -1;
            rallyY = -1;
        }

        // Swap-remove: the last row is copied into the freed slot and its old row is marked empty,
        // so live rows stay packed below entityCount and the last entity gets selectedIndex as its
        // new index.
        entities[selectedIndex][FIELD_TYPE] = -1;
        if (selectedIndex != entityCount - 1) {
            for (int i = 0; i < entityFieldCount; i++) {
                entities[selectedIndex][i] = entities[entityCount - 1][i];
            }
            entities[entityCount - 1][FIELD_TYPE] = -1;
        }
        // selectedIndex is cleared because the slot now holds a different entity, or none.
        entityCount--;
        selectedIndex = -1;
        return type;
    }
}
