/*
 * Checks the campaign's numeric rules against the game's own classes, using one shared Phone
 * parked at the main menu and a Campaign helper that reaches fields and methods by name. start
 * builds the phone once for the whole class and stop shuts it down. Before each test, level1
 * resets the tick, reloads the first level's map and empties the creep array, so tests do not see
 * each other's creeps, zones or towers. Small helpers place a creep at a tile centre, measure the
 * hp one hit takes and read a tile's counter byte. Each test then drives one rule (damage, slowing
 * and doors, splash, hp growth, kill bonuses, building, placement, firing, loaded tables) and
 * asserts exact numbers.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the campaign rests on, run on the game's own classes while the
 * phone waits at the main menu (no level loop touches these tables there).
 */
public class CampaignRulesTest
{
    /**
     * Shared by every test in the class, so each test depends on level1 to put the tables back
     * into a known state.
     */
    static Phone phone;
    static Campaign c;

    @BeforeClass
    public static void start()
    {
        // The phone is started once, at the main menu, and reused by every test.
        phone = new Phone().menu(true);
        c = new Campaign(phone);
    }

    @AfterClass
    public static void stop()
    {
        phone.stop();
    }

    @Before
    public void level1()
    {
        // A fixed tick of 1000 gives the timed effects a known start; the tests move it on to
        // 1001-1030 where ticks matter.
        phone.set("Game", "tick", 1000);
        // Every test starts from level 1's freshly loaded tables, which the placement and overlay
        // assertions depend on.
        c.call("GameDataLoader", "loadExpLevel", 0);     // level 1's map: rock row 0, path row 3
        // Emptying the creep array keeps creeps from an earlier test out of splash and targeting.
        Arrays.fill((Object[]) phone.get("Game", "creeps"), null);
    }

    /** A creep standing in the middle of a tile. */
    Object at(Object creep, int x, int y)
    {
        // Fixed-point coordinates are pixels shifted left by 8, and a tile is 16 pixels, so tile
        // (5, 3) gives pixel (88, 56) and fixed (22528, 14336).
        Campaign.set(creep, "fixedX", ((x << 4) + 8) << 8);
        Campaign.set(creep, "fixedY", ((y << 4) + 8) << 8);
        Campaign.set(creep, "pixelX", (x << 4) + 8);
        Campaign.set(creep, "pixelY", (y << 4) + 8);
        // Every creep is put on path 0 of the loaded level, which move and the progress-based kill
        // bonus read.
        Campaign.set(creep, "path", ((Vector[]) phone.get("Game", "paths"))[0]);
        return creep;
    }

    /**
     * Returns the hp lost to one takeDamage call after setting the creep's tileType to the zone
     * id; the tests pass -1 where no zone applies.
     */
    int hit(Object creep, int amount, int element, int zone)
    {
        // Damage reads the zone from tileType, so setting it here stands in for the creep walking
        // onto that tile.
        Campaign.set(creep, "tileType", zone);
        int hp = Campaign.get(creep, "hp");
        c.on(creep, "takeDamage", amount, element);
        return hp - Campaign.get(creep, "hp");
    }

    int counter(int x, int y)
    {
        // The map is 20 tiles wide and the counter sits in bits 16 to 23 of the tile word, so a
        // freshly placed door reads 255.
        return (((int[]) phone.get("Game", "tiles"))[y * 20 + x] & 0xffffff) >> 16;
    }

    void waitToVibrate()
    {
        // Waits up to 5 s until more than 8 frames separate frameNo from lastVibrateTime, so a new
        // vibration can be told apart by a larger lastVibrateTime.
        Phone.waitFor(() -> phone.getInt("Game", "frameNo") - phone.getInt("GameDataLoader", "lastVibrateTime") > 8, 5000, "vibration free");
    }

    @Test
    public void damageDependsOnTheElementTheZoneTileAndSlowOrStun()
    {
        Object giant = c.creep(1, 1, 0);             // giant: ground 80%, air 110%, ice 100%, lightning 120%
        // Enough hp that no hit kills the giant, so each hit's loss is the full damage.
        Campaign.set(giant, "hp", 100000);
        // Element 10 with no zone gives the plain ground rate: 100 at 80% is 80.
        assertEquals(80, hit(giant, 100, 10, -1));
        assertEquals(91, hit(giant, 100, 10, 2));    // an armour zone: +15% for any element
        assertEquals(142, hit(giant, 100, 3, 3));    // air on an air zone: +30%
        assertEquals(100, hit(giant, 100, 4, 3));    // ice on an air zone
        assertEquals(155, hit(giant, 100, 5, 5));    // lightning on its zone; this one also slows
        assertEquals(95, hit(giant, 100, 10, -1));   // slowed: +20%
        phone.set("Game", "tick", 1010);
        assertEquals(120, hit(giant, 100, 6, -1));   // the stunning lightning
        assertEquals(111, hit(giant, 100, 10, -1));  // stunned: +40%
    }

    @Test
    public void slowZonesHalveTheSpeedAtMostAndDoorsHoldCreepsUntilTheirCounterRunsOut()
    {
        Object creep = at(c.creep(4, 1, 0), 4, 3);
        Campaign.set(creep, "pathIndex", 1);
        c.call("Game", "placeZone", 4, 3, 1, false);   // a slow zone
        c.on(creep, "move");
        assertEquals(2560 - 639, Campaign.get(creep, "speed"));
        // Five more 25% reductions cannot take the speed below half of 2560, which is 1280.
        for (int i = 0; i < 5; i++) c.on(creep, "reduceSpeed", 25);
        assertEquals(2560 / 2, Campaign.get(creep, "speed"));

        c.call("Game", "placeZone", 6, 3, 6, false);   // a door
        // A newly placed door's counter starts at 255.
        assertEquals(255, counter(6, 3));
        // Two creeps stand on the door tile: a type 4 one and a type 3 one, which take the counter
        // down at different rates.
        Object basic = at(c.creep(4, 1, 1), 6, 3), brute = at(c.creep(3, 1, 2), 6, 3);
        for (int t = 1001; t <= 1010; t++) {
            phone.set("Game", "tick", t);
            c.on(basic, "breakDoor");                     // every other tick
        }
        // Ten ticks with the basic creep take 5 off the counter, one every other tick.
        assertEquals(250, counter(6, 3));
        // While the door stands, the basic creep's speed is held at 0.
        assertEquals(0, Campaign.get(basic, "speed"));  // held
        for (int t = 1011; t <= 1020; t++) {
            phone.set("Game", "tick", t);
            c.on(brute, "breakDoor");                     // a brute every tick
        }
        // Ten ticks with the brute take 10 more, one each tick: 250 to 240.
        assertEquals(240, counter(6, 3));
        // Waiting first lets the vibration when the door breaks show as a newer lastVibrateTime.
        waitToVibrate();
        int vibrated = phone.getInt("GameDataLoader", "lastVibrateTime");
        // The brute's calls need no tick change: 239 of them take the counter from 240 to 1, with
        // the door still up.
        for (int i = 0; i < 239; i++) c.on(brute, "breakDoor");
        assertEquals(6, c.overlay(6, 3));
        c.on(brute, "breakDoor");
        assertEquals(0, c.overlay(6, 3));            // broken
        assertTrue(phone.getInt("GameDataLoader", "lastVibrateTime") > vibrated);
        phone.set("Game", "tick", 1030);
        // Once the door is gone, the held basic creep gets speed 256 back on its next move.
        c.on(basic, "move");
        assertEquals(256, Campaign.get(basic, "speed"));   // on its way again
    }

    @Test
    public void splashHitsItsTargetFullyAndAtMostThreeOthersByHalf()
    {
        Object[] creeps = (Object[]) phone.get("Game", "creeps");
        // Six creeps share tile (5, 3), and a seventh on (9, 3) stands four tiles from the splash
        // at pixel (88, 56), the centre of (5, 3).
        for (int i = 0; i < 6; i++) creeps[i] = at(c.creep(4, 1, i), 5, 3);
        creeps[6] = at(c.creep(4, 1, 6), 9, 3);
        c.call("Projectiles", "splashDamage", 88, 56, 34, 40, 4, 2, true);
        // Lost hp is read against a starting 100, and a creep counts as slowed once its speed
        // falls below the full 2560.
        int[] lost = new int[7], slowed = new int[7];
        for (int i = 0; i < 7; i++) {
            lost[i] = 100 - Campaign.get(creeps[i], "hp");
            slowed[i] = Campaign.get(creeps[i], "speed") < 2560 ? 1 : 0;
        }
        // Creep 2 takes the full hit and creeps 0, 1 and 3 half; creeps 4 and 5 on the same tile
        // get nothing, as does creep 6 farther away.
        assertArrayEquals(new int[] {19, 19, 39, 19, 0, 0, 0}, lost);        // 20 and 40 at 100%, rounded down
        // Creep 3 is hit by half but not slowed; only creeps 0, 1 and 2 lose speed.
        assertArrayEquals(new int[] {1, 1, 1, 0, 0, 0, 0}, slowed);
    }

    @Test
    public void easyCreepsStartWithTheSameHpAndGainItMoreSlowly()
    {
        int[] easy = new int[3], normal = new int[3];
        for (int level = 1; level <= 3; level++) {
            // Each pair is built at the same creep level, once per difficulty, so only the
            // difficulty setting differs.
            phone.set("GameScreen", "difficulty", 0);
            easy[level - 1] = Campaign.get(c.creep(4, level, 0), "maxHp");
            phone.set("GameScreen", "difficulty", 1);
            normal[level - 1] = Campaign.get(c.creep(4, level, 0), "maxHp");
        }
        // 125 x 1.25 = 156.25, kept as 156; on easy, 115 x 1.15 = 132.25, kept as 132.
        assertArrayEquals(new int[] {100, 125, 156}, normal);    // +25% a level
        assertArrayEquals(new int[] {100, 115, 132}, easy);      // +15% a level, from the same 100
    }

    @Test
    public void killsEarnARatingBonusByHowEarlyAndAGroupPaysItsValueInTwoParts()
    {
        // One active group of four creeps is built in waveLists[0], with the counters zeroed, so
        // each kill's effect on killBonusTotal and budget shows alone.
        Vector group = ((Vector[]) phone.get("Game", "waveLists"))[0];
        group.removeAllElements();
        int[] progress = {0, 4, 5, 7};               // path points passed, of 8
        for (int i = 0; i < 4; i++) {
            // All four stand on (1, 3); only their pathIndex differs, so only progress sets each
            // bonus.
            Object creep = at(c.creep(4, 1, i), 1, 3);
            Campaign.set(creep, "pathIndex", progress[i]);
            group.addElement(creep);
        }
        // One wave entry in the (type, count, creep level) layout the level tables use: type 4,
        // four creeps, level 1.
        phone.set("Game", "currentWave", new byte[][] {{4, 4, 1}});
        phone.set("Game", "groupCount", 1);
        ((boolean[]) phone.get("Game", "groupActive"))[0] = true;
        phone.set("Game", "activeGroups", 1);
        phone.set("Game", "creepCount", 4);
        phone.set("Game", "creepsKilled", 0);
        phone.set("Game", "killBonusTotal", 0);
        phone.set("Game", "budget", 0);
        phone.set("Game", "deathCounts", new short[5]);
        // Per kill, the bonus adds 100, 51, 35 and 11, shrinking as pathIndex rises from 0 to 7;
        // the budget moves twice, by 9 at the second kill and by 31 at the last.
        int[] bonus = {100, 151, 186, 197}, budget = {0, 9, 9, 40};  // 25% of 4 x 10 at half, the rest at the end
        for (int i = 0; i < 4; i++) {
            // Only the last kill is checked for vibration, so the wait comes just before it.
            if (i == 3) waitToVibrate();
            int vibrated = phone.getInt("GameDataLoader", "lastVibrateTime");
            // Taking elementAt(0) each round relies on the killed creep leaving the group vector,
            // so the next creep moves to the front.
            c.on(group.elementAt(0), "takeDamage", 1000, 10);
            assertEquals(bonus[i], phone.getInt("Game", "killBonusTotal"));
            assertEquals(budget[i], phone.getInt("Game", "budget"));
            if (i == 3) assertTrue(phone.getInt("GameDataLoader", "lastVibrateTime") > vibrated);   // the last kill
        }
        assertEquals(4, phone.getInt("Game", "creepsKilled"));
        // Four kills are counted in deathCounts under creep type 4.
        assertEquals(4, ((short[]) phone.get("Game", "deathCounts"))[4]);
        // After the fourth kill the group is finished, so no group is left active.
        assertEquals(0, phone.getInt("Game", "activeGroups"));
        assertFalse(((boolean[]) phone.get("Game", "groupActive"))[0]);
    }

    @Test
    public void buildingPaysTheCostAndSellingRefundsHalf()
    {
        Object game = phone.get("Barraki", "stage");
        // resetEntities empties the tower list, so each tower built here is at index 0 when
        // sellSelected runs.
        c.call("GameEntities", "resetEntities");
        // Every tower kind is made buildable, so only the budget and the tiles limit the builds.
        Arrays.fill((boolean[]) phone.get("Game", "towerBuildable"), true);
        phone.set("Game", "budget", 1000);
        // Tower 105 on (5, 4) costs 100: 1000 becomes 900.
        c.on(game, "tryBuild", 105, 5, 4);
        assertEquals(900, phone.getInt("Game", "budget"));
        phone.set("GameEntities", "selectedIndex", 0);
        // Selling refunds half of 100: 50 back, 950.
        c.call("Game", "sellSelected");
        assertEquals(950, phone.getInt("Game", "budget"));
        assertEquals(0, c.overlay(5, 4));
        // Tower 107 costs 300, leaving 650, and as a large tower it covers the 2x2 block from (5,
        // 4).
        c.on(game, "tryBuild", 107, 5, 4);
        assertEquals(650, phone.getInt("Game", "budget"));
        for (int[] t : new int[][] {{5, 4}, {6, 4}, {5, 5}, {6, 5}}) assertEquals(107, c.overlay(t[0], t[1]));
        // towerBuildable is indexed by tower type minus 101, and building a 107 clears its flag.
        assertFalse(((boolean[]) phone.get("Game", "towerBuildable"))[107 - 101]);   // one of its kind
        phone.set("GameEntities", "selectedIndex", 0);
        c.call("Game", "sellSelected");
        // Selling the 107 refunds 150, clears its far corner and sets the flag again.
        assertEquals(800, phone.getInt("Game", "budget"));
        assertEquals(0, c.overlay(6, 5));
        assertTrue(((boolean[]) phone.get("Game", "towerBuildable"))[107 - 101]);
    }

    @Test
    public void towersNeedFreeBuildableTilesAndLargeOnesTwoByTwoInsideTheMap()
    {
        assertTrue(canBuild(5, 4, false));
        assertFalse(canBuild(5, 3, false));          // path
        assertFalse(canBuild(5, 0, false));          // rock
        // A large tower at (x, y) also takes (x+1, y), (x, y+1) and (x+1, y+1), so (5, 1) fits
        // between rock row 0 and path row 3.
        assertTrue(canBuild(5, 1, true));
        assertFalse(canBuild(5, 2, true));           // half on the path
        assertFalse(canBuild(18, 1, true));          // half on rock
        assertTrue(canBuild(19, 15, false));
        // Column 19 is the map's last, so a 2x2 block from there crosses x = 20.
        assertFalse(canBuild(19, 15, true));         // half off the map
        // Marking (5, 4) with 105 blocks that tile and the large block from (4, 4), which covers
        // it.
        c.call("Game", "markTile", 105, 5, 4);
        assertFalse(canBuild(5, 4, false));          // taken
        assertFalse(canBuild(4, 4, true));
    }

    boolean canBuild(int x, int y, boolean large)
    {
        // canBuildAt's result comes back boxed through reflection, hence the cast to Boolean.
        return (Boolean) c.call("Game", "canBuildAt", x, y, large);
    }

    @Test
    public void eachTowerFiresItsShot()
    {
        // types and kinds are parallel arrays: each tower type with the shot kind its projectile
        // slot must carry in column 0.
        int[] types = {102, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115};
        int[] kinds = {1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};   // held 102, beams 105-107, bullet 108, splash 109, arcs 110-111, ...
        Object[] creeps = (Object[]) phone.get("Game", "creeps");
        for (int n = 0; n < types.length; n++) {
            int type = types[n];
            // Clearing entities and projectile slots each round leaves only the shot of this
            // round's tower.
            c.call("GameEntities", "resetEntities");
            c.call("Projectiles", "clearSlots");
            // One tough creep on path tile (5, 3), next to the tower at (5, 4).
            Object creep = creeps[0] = at(c.creep(4, 1, 0), 5, 3);
            Campaign.set(creep, "hp", 100000);
            c.call("GameEntities", "spawnEntity", type, 5, 4);
            c.call("GameEntities", "updateEntities");
            int slot = -1;
            int[][] slots = (int[][]) phone.get("Projectiles", "slots");
            // A matching slot carries the expected kind in column 0 and 0 in column 5; if several
            // match, the last one is kept.
            for (int s = 0; s < slots.length; s++) if (slots[s][0] == kinds[n] && slots[s][5] == 0) slot = s;
            assertTrue("shot of " + type, slot >= 0);
            // Column 12 is kept as the index into BattleEffects.arcs that the arc towers are
            // checked against.
            int effect = slots[slot][12];
            // Eight projectile updates give the shot time to reach the creep.
            for (int i = 0; i < 8; i++) c.call("Projectiles", "updateSlots");
            assertTrue("hit by " + type, Campaign.get(creep, "hp") < 100000);
            // Types 114 and 115 must also slow the creep below 2560.
            if (type >= 114) assertTrue("slowed by " + type, Campaign.get(creep, "speed") < 2560);
            // For 110 and 111, the arc entry the shot names must be in use, with its first value
            // not negative.
            if (type == 110 || type == 111) assertTrue("arc of " + type, ((int[][]) phone.get("BattleEffects", "arcs"))[effect][0] >= 0);
        }
    }

    @Test
    public void levelAndTowerConfigsAndMapsFillTheGameTables()
    {
        int[][] towers = (int[][]) phone.get("GameEntities", "templates");
        // Template rows are indexed by tower type minus 101.
        assertArrayEquals(new int[] {40, 6, 3, 100}, Arrays.copyOf(towers[105 - 101], 4));    // range, latency, damage, cost
        assertArrayEquals(new int[] {64, 6, 24, 500}, Arrays.copyOf(towers[115 - 101], 4));
        // Row 1's last four values match the 80, 110, 100 and 120 percentages the damage test
        // relies on for the giant.
        assertArrayEquals(new int[] {7, 300, 20, 80, 110, 100, 120}, ((int[][]) phone.get("Creep", "unitStats"))[1]);
        assertEquals(25, phone.getInt("Creep", "growthBase"));
        assertEquals(10, phone.getInt("Creep", "rewardStep"));

        // levelBudgets is 0-based: level 1 has 500 and level 16 has 2300.
        assertEquals(500, ((int[]) phone.get("Game", "levelBudgets"))[0]);
        assertEquals(2300, ((int[]) phone.get("Game", "levelBudgets"))[15]);
        int[][] towerIds = (int[][]) phone.get("Game", "towerIds"), zoneIds = (int[][]) phone.get("Game", "zoneIds");
        assertArrayEquals(new int[] {105, 107, 106}, towerIds[1]);                // unlocks add up
        // By the last level, 11 tower types are available.
        assertEquals(11, towerIds[15].length);
        assertArrayEquals(new int[] {1}, zoneIds[1]);
        assertArrayEquals(new int[] {1, 6, 2, 5, 3, 4}, zoneIds[15]);
        assertEquals(2, ((int[][]) phone.get("Game", "levelCounts"))[1][1]);   // level 2: two slow zones
        // levelData is indexed by level, wave and group, and each group is three bytes.
        byte[][][][] waves = (byte[][][][]) phone.get("Game", "levelData");
        assertEquals(4, waves[0].length);
        assertArrayEquals(new byte[] {4, 6, 1}, waves[0][0][0]);                   // type, count, creep level
        // Level 2's fourth wave has two groups of six, both at creep level 2.
        assertArrayEquals(new byte[] {3, 6, 2}, waves[1][3][0]);
        assertArrayEquals(new byte[] {4, 6, 2}, waves[1][3][1]);
        assertEquals(0x0A3D62, ((int[]) phone.get("Game", "topColorA"))[0]);
        assertArrayEquals(new int[] {1, 1, 2}, ((int[][]) phone.get("Game", "dialogEntries"))[3]);   // level 2 outro: bionicle 2
        // Each level's intro must show at least one new item; levelIndex is set back to 0
        // afterwards.
        for (int level = 0; level < 16; level++) {
            phone.set("Game", "levelIndex", level);
            c.call("GameScreen", "layoutLevelIntro", false);
            assertTrue("something new in level " + (level + 1), phone.getInt("GameScreen", "slotCount") > 0);
        }
        phone.set("Game", "levelIndex", 0);

        int[] tiles = (int[]) phone.get("Game", "tiles");
        assertEquals(20, phone.getInt("Game", "mapWidth"));
        // The low byte of a tile word is its terrain: these checks put path at 9 or below,
        // buildable at 10 to 26 and rock at 27 or above.
        assertTrue((tiles[3 * 20] & 0xff) <= 9);                                   // path
        assertTrue((tiles[4 * 20 + 5] & 0xff) >= 10 && (tiles[4 * 20 + 5] & 0xff) <= 26);   // buildable
        assertTrue((tiles[0] & 0xff) >= 27);                                        // rock
        Vector path = ((Vector[]) phone.get("Game", "paths"))[0];
        assertArrayEquals(new int[] {0, 3}, (int[]) path.lastElement());              // walked from the end
        // The first point, (20, 17), lies one column past the last tile column, since the map is
        // 20 wide.
        assertArrayEquals(new int[] {20, 17}, (int[]) path.firstElement());
        // Index 2 loads level 3 over level 1's tables; level1 reloads them before the next test.
        c.call("GameDataLoader", "loadExpLevel", 2);
        assertEquals(6, c.overlay(10, 8));                                           // level 3's door
        // A door loaded from the map starts at the same 255 counter as a placed one.
        assertEquals(255, counter(10, 8));
    }
}
