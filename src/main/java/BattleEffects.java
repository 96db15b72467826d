/*
 * Keeps the battle's visual effects in fixed-size int arrays: particles and effects as ring
 * buffers filled by spawn, plus electric arcs, rising bubbles and smoke records. Each record is an
 * int row indexed by the slot constants, with positions scaled by 256 and a KIND_SLOT of -1
 * marking it free. init fills the color tables and loadSprites the sprites the draw methods need.
 * Records are created through spawn, spawnRing, spawnBurst and addArc, advanced by updateAll,
 * updateArcs and updateBubbles, and painted by the draw methods. Age is counted in Game.tick or
 * Game.frameNo depending on Game.state, and all state is static and shared by every caller.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleEffects {
    // ---- Pool dimensions ----
    public static int maxParticles = 200;
    /**
     * Every particle, effect, bubble and smoke record holds slotCount ints indexed by the slot
     * constants below; PIXEL_X_SLOT and PIXEL_Y_SLOT are recomputed from X_SLOT and Y_SLOT by
     * shifting right 8.
     */
    public static int slotCount = 11;

    // Slot indices into particle, effect, bubble and smoke records
    public static int KIND_SLOT      = 0;
    public static int PIXEL_X_SLOT   = 1;
    public static int PIXEL_Y_SLOT   = 2;
    public static int X_SLOT         = 3;
    public static int Y_SLOT         = 4;
    public static int TARGET_X_SLOT  = 5;
    public static int TARGET_Y_SLOT  = 6;
    public static int VX_SLOT        = 7;
    public static int VY_SLOT        = 8;
    public static int BORN_FRAME_SLOT   = 9;
    public static int LIFE_FRAMES_SLOT  = 10;

    // Slot indices into arc records
    public static int ARC_KIND_SLOT        = 0;
    /**
     * Arc records use their own 13-slot layout: start and end points, two wave offsets that bend
     * the one-third and two-thirds points, and a velocity for each wave coordinate.
     */
    public static int ARC_START_X_SLOT     = 1;
    public static int ARC_START_Y_SLOT     = 2;
    public static int ARC_WAVE_X_SLOT      = 3;
    public static int ARC_WAVE_Y_SLOT      = 4;
    public static int ARC_WAVE2_X_SLOT     = 5;
    public static int ARC_WAVE2_Y_SLOT     = 6;
    public static int ARC_END_X_SLOT       = 7;
    public static int ARC_END_Y_SLOT       = 8;
    public static int ARC_WAVE_VX_SLOT     = 9;
    public static int ARC_WAVE_VY_SLOT     = 10;
    public static int ARC_WAVE2_VX_SLOT    = 11;
    public static int ARC_WAVE2_VY_SLOT    = 12;

    /**
     * Particle ring buffer; spawn writes at particleCursor and wraps, so the 201st spawn
     * overwrites the oldest record whether or not it has expired.
     */
    public static  int[][] particles  = new int[maxParticles][slotCount];

    /**
     * Effects, spawned with isEffect true, use a separate 30-record ring; bubbles and smokes are
     * fixed sets seeded by spawnBubbles and init rather than by spawn.
     */
    public static int[][] effects   = new int[30][slotCount];
    public static int[][] bubbles   = new int[20][slotCount];
    public static int[][] smokes   = new int[5][slotCount];

    /**
     * Arc ring buffer; addArc overwrites records in order, so at most 40 arcs exist at once.
     */
    public static int[][] arcs      = new int[40][13];
    private static int arcCursor = 0;

    /**
     * Endpoint colors of the 64-entry gradient built in init: its first half blends from A to B
     * and its second half back from B to A.
     */
    private static int gradientColorA = 0xFFFF00;
    private static int gradientColorB = 0x0000FF;
    private static int[] gradient = new int[64];

    private static int particleCursor = 0;
    private static int effectCursor = 0;

    /**
     * Per-age color tables filled by fillGradient in init; most kinds in drawPool index them by a
     * record's age and clamp to the last entry, so a record that outlives its table keeps the
     * final color.
     */
    public static int[] ringColors = new int[15];
    public static int[] yellowColors = new int[20];
    public static int[] greenColors = new int[20];
    public static int[] whiteColors = new int[20];
    public static int[] flashColors = new int[20];
    public static int[] fadeColors = new int[31];

    public static Sprite bubbleSprite;
    public static Sprite explosionSprite;

    /**
     * Set by spawnBubbles: true places bubbles in map coordinates and draws them shifted by the
     * view offset, false keeps them in screen coordinates.
     */
    public static boolean wrapMode = false;
    
    /**
     * Sets each entry to Game.blendColor(start, end, w), where w comes from
     * Game.inversePercent(length, i), so the buffer length sets how many steps the fade takes; an
     * empty buffer is left unchanged.
     */
    public static final void fillGradient(int start, int end, int[]buffer){	
    	int length = buffer.length;
    	for(int i = 0; i<length; i++)
    	    buffer[i] = Game.blendColor(start, end, Game.inversePercent(length, i));
    }
    
    /**
     * Must run before the pools are used: besides seeding bubbles and smokes, it fills the color
     * tables and marks every particle and arc free.
     */
    public static final void init() {
    	spawnBubbles(false);
    	
    	// Each smoke gets kind 3, a random position across the canvas width and twice its height,
    	// and a VX of 100 to 299; the update and draw methods here do not visit smokes.
    	for (int i = 0; i < smokes.length; ++i) {
    		smokes[i][KIND_SLOT] = 3;
    		smokes[i][X_SLOT] = (Math.abs(Barraki.random.nextInt()) % Barraki.canvasWidth) << 8;
    		smokes[i][Y_SLOT] = (Math.abs(Barraki.random.nextInt()) % (Barraki.canvasHeight << 1)) << 8;
    		smokes[i][VX_SLOT] = 100 + Math.abs(Barraki.random.nextInt()) % 200;
    		
    		smokes[i][PIXEL_X_SLOT] = smokes[i][X_SLOT] >> 8;
    		smokes[i][PIXEL_Y_SLOT] = smokes[i][Y_SLOT] >> 8;
    		
    	}
    	
    	// Particles start free; effects are not reset here.
    	for(int i = 0; i < particles.length; ++i) particles[i][KIND_SLOT] = -1;
    	
    	fillGradient(0xFFFFFF, 0x000000, ringColors);
    	fillGradient(0xFFFFFF, 0x4E8384, fadeColors);
    	fillGradient(0xFFFFFF, 0x000000, whiteColors);
    	fillGradient(0xFFFFFF, 0x0173A6, flashColors);
    	fillGradient(0xFFFF00, 0x000000, yellowColors);
    	fillGradient(0x7FF455, 0x000000, greenColors);
        for (int i = 0; i < arcs.length; ++i) {
            arcs[i][ARC_KIND_SLOT] = -1;
        }
        // Two loops of 32 entries each build the gradient out from A to B and then back from B to
        // A.
        for (int i = 0; i < (gradient.length >> 1); i++) {
        	gradient[i] = Game.blendColor(gradientColorA, gradientColorB, Game.inversePercent((gradient.length>>1), i));
        }
        for (int i = (gradient.length >> 1), ii = 0; i < gradient.length; ++i, ++ii ) {
        	gradient[i] = Game.blendColor(gradientColorB, gradientColorA, Game.inversePercent(gradient.length>>1, ii));
        }
    }

    /**
     * Reseeds every bubble as kind 7 with a random position and a rise speed of 500 to 999 in
     * TARGET_X_SLOT, which is 256ths of a pixel per update, roughly 2 to 4 pixels. In wrap mode
     * positions span the whole map in pixels (map size shifted by tileShift); otherwise they span
     * the canvas.
     */
    public static final void spawnBubbles(boolean wrap) {
    	wrapMode = wrap;
    	for (int i = 0; i < bubbles.length; ++i) {
		    bubbles[i][KIND_SLOT] = 7;
		    if (wrap) {
			    bubbles[i][X_SLOT] = (Math.abs(Barraki.random.nextInt()) % (Game.mapWidth << Game.tileShift)) << 8;
			    bubbles[i][Y_SLOT] = (Math.abs(Barraki.random.nextInt()) % (Game.mapHeight << Game.tileShift)) << 8;
		    } else {
			    bubbles[i][X_SLOT] = (Math.abs(Barraki.random.nextInt()) % Barraki.canvasWidth) << 8;
			    bubbles[i][Y_SLOT] = (Math.abs(Barraki.random.nextInt()) % Barraki.canvasHeight) << 8;
		    }
		    bubbles[i][TARGET_X_SLOT] = 500 + Math.abs(Barraki.random.nextInt()) % 500;
		
		    // The starting pixel X is 128 left of the stored position; updateBubbles recomputes it
		    // from X_SLOT without that shift on its first pass.
		    bubbles[i][PIXEL_X_SLOT] = (bubbles[i][X_SLOT]>>8) - 128;
		    bubbles[i][PIXEL_Y_SLOT] = bubbles[i][Y_SLOT] >> 8;
	    }
    }
    
    /**
     * Marks every bubble free so updateBubbles and drawBubbles skip them until spawnBubbles runs
     * again.
     */
    public static final void clearBubbles() {
    	for (int i = 0; i < bubbles.length; ++i) 
		    bubbles[i][KIND_SLOT] = -1;
    }
    
    /**
     * Loads the particle sprite set and hands out its sprites, including those Projectiles uses;
     * it must run before drawing, and before spawn creates kind 16 or 17, which read frameCount
     * from Projectiles sprites.
     */
    public static final void loadSprites() {
        GameDataLoader.loadSprites(GameDataLoader.PARTICLES_INDEX);
    	bubbleSprite = GameDataLoader.getSprite(GameDataLoader.SET_F_0);
    	explosionSprite = GameDataLoader.getSprite(GameDataLoader.SET_F_2);
    	Projectiles.bulletSprite = GameDataLoader.getSprite(GameDataLoader.SET_F_3);
    	Projectiles.shockSprite = GameDataLoader.getSprite(GameDataLoader.SET_F_4);
    	Projectiles.sparkSprite = GameDataLoader.getSprite(GameDataLoader.SET_F_5);
    	Projectiles.flameSprite = GameDataLoader.getSprite(GameDataLoader.SET_F_6);
    	Projectiles.beamSprite = GameDataLoader.getSprite(GameDataLoader.SET_F_7);
    	Projectiles.crossSprite = GameDataLoader.getSprite(GameDataLoader.SET_F_8);
    	Projectiles.frostSprite = GameDataLoader.getSprite(GameDataLoader.SET_F_9);
    	Projectiles.pulseSprite = GameDataLoader.getSprite(GameDataLoader.SET_F_10);
    	Projectiles.glowSprite = GameDataLoader.getSprite(GameDataLoader.SET_F_11);
    }
    
    /**
     * Stores an arc in the next ring slot and returns that slot index; endpoints arrive in pixels
     * and are stored scaled by 256. Wave offsets start at -2 to 2 pixels, since nextInt() % 3
     * keeps the sign of the random int, and each wave velocity is -999 to 999.
     */
    public static final int addArc(int kind, int startX, int startY, int endX, int endY) {
    	int slot = arcCursor;
        arcs[arcCursor][ARC_KIND_SLOT] = kind;
        arcs[arcCursor][ARC_START_X_SLOT] = startX << 8;
        arcs[arcCursor][ARC_START_Y_SLOT] = startY << 8;
        
        arcs[arcCursor][ARC_WAVE_X_SLOT] = (Barraki.random.nextInt() % 3) << 8;
        arcs[arcCursor][ARC_WAVE_Y_SLOT] = (Barraki.random.nextInt() % 3) << 8;
        arcs[arcCursor][ARC_WAVE_VX_SLOT] = Barraki.random.nextInt() % 1000;
        arcs[arcCursor][ARC_WAVE_VY_SLOT] = Barraki.random.nextInt() % 1000;
        
        arcs[arcCursor][ARC_WAVE2_X_SLOT] = (Barraki.random.nextInt() % 3) << 8;
        arcs[arcCursor][ARC_WAVE2_Y_SLOT] = (Barraki.random.nextInt() % 3) << 8;
        arcs[arcCursor][ARC_WAVE2_VX_SLOT] = Barraki.random.nextInt() % 1000;
        arcs[arcCursor][ARC_WAVE2_VY_SLOT] = Barraki.random.nextInt() % 1000;
        
        arcs[arcCursor][ARC_END_X_SLOT] = endX << 8;
        arcs[arcCursor][ARC_END_Y_SLOT] = endY << 8;
        
        // Wrapping the cursor means the 41st arc replaces the first, even if it is still in use.
        ++arcCursor;
        arcCursor %= arcs.length;
        return slot;
    }
    
    public static final void clearArcs() {
        for (int i = 0; i < arcs.length; ++i) {
            arcs[i][ARC_KIND_SLOT] = -1;
        }
    }
    
    /**
     * Spawns one particle per entry of Game.directionX, passing the direction index as extra, so
     * the kind decides whether that index is read as a direction.
     */
    public static final void spawnRing(int kind, int x, int y) {
    	for(int d = 0; d<Game.directionX.length; d++) {
    		spawn(kind, x, y, d, false, -1, -1);
    	}
    }
    
    /**
     * Spreads max particles over direction indices 0, offset, 2*offset and so on: 8 particles step
     * by 4 (indices 0 to 28), while kind 21 uses 32 particles stepping by 1 (indices 0 to 31), so
     * directionX and directionY need at least 29 or 32 entries. For kind 13 each particle is
     * paired with a kind 7 bubble and the burst ends with one kind 15 flash.
     */
    public static final void spawnBurst(int kind, int x, int y) {
    	int max = 8;
    	if (kind == 21) max = 32;
    	int offset = 32 / max;
    	for (int i = 0; i < max; i++) {
    		spawn(kind, x, y, i * offset, false, -1, -1);
    		if (kind == 13) {
    			spawn(7, x, y, 400, false, -1, -1);
    		}
    	}
    	if (kind == 13) {
    		spawn(15, x, y, 0, false, -1, -1);
    	}
    }
    
    /**
     * Writes a new record at the pool cursor without checking whether it is free; isEffect picks
     * the effects pool, otherwise particles. Only kinds 14, 18 and 20 store targetX and targetY,
     * and extra means different things per kind: a velocity range, a creep index or a direction
     * index.
     */
    public static final void spawn(int kind, int x, int y, int extra, boolean isEffect, int targetX, int targetY) {

	    if (!isEffect) {
	    	// Positions are stored as 8.8 fixed point alongside the whole-pixel values
	    	particles[particleCursor][KIND_SLOT] = kind;
		    particles[particleCursor][PIXEL_X_SLOT] = x;
		    particles[particleCursor][PIXEL_Y_SLOT] = y;
		    particles[particleCursor][X_SLOT] = x << 8;
		    particles[particleCursor][Y_SLOT] = y << 8;
		    // Birth time uses Game.tick when Game.state is 100 or more and Game.frameNo otherwise;
		    // updatePool makes the same choice when expiring records, so age is measured on one
		    // clock as long as state does not cross 100 during a record's life.
		    if (Game.state >= 100) {
		        particles[particleCursor][BORN_FRAME_SLOT] = Game.tick;
		    } else {
		        particles[particleCursor][BORN_FRAME_SLOT] = Game.frameNo;
		    }
		    
		    // Per-kind setup codes
		    if (kind == 1 || kind == 12) {
		    	// Life is 11 to 19 frames, because nextInt() % 5 ranges from -4 to 4; each
		    	// velocity lies within extra - 1 either way, and an extra of 0 throws
		    	// ArithmeticException.
		    	particles[particleCursor][LIFE_FRAMES_SLOT] = 15 + Barraki.random.nextInt() % 5;
		    	particles[particleCursor][VX_SLOT] = (Barraki.random.nextInt() % (extra));
		        particles[particleCursor][VY_SLOT] = (Barraki.random.nextInt() % (extra));
		    } else if (kind == 4) {
		    	particles[particleCursor][LIFE_FRAMES_SLOT] = 15 + Barraki.random.nextInt() % 5;
		        particles[particleCursor][VX_SLOT] = (Barraki.random.nextInt() % (extra));
		        // As for kinds 1 and 12 except VY is never negative, so these move only toward
		        // increasing Y.
		        particles[particleCursor][VY_SLOT] = (Math.abs(Barraki.random.nextInt() % (extra)));
		    } else if (kind == 5) {
		    	particles[particleCursor][LIFE_FRAMES_SLOT] = 100;
		    	// extra is an index into Game.creeps; the position is an offset of -99 to 99
		    	// pixels from that creep, and the velocity is minus one sixteenth of the offset.
		    	// Example: an offset of 80 px (20480) gives VX -1280, 5 px per step, and
		    	// updatePool frees it once both offsets are under 16 px.
		    	particles[particleCursor][TARGET_X_SLOT] = extra;
			    particles[particleCursor][X_SLOT] = (Barraki.random.nextInt() % 100) << 8;
			    particles[particleCursor][Y_SLOT] = (Barraki.random.nextInt() % 100) << 8;
			    particles[particleCursor][PIXEL_X_SLOT] = particles[particleCursor][X_SLOT] >> 8;
			    particles[particleCursor][PIXEL_Y_SLOT] = particles[particleCursor][Y_SLOT] >> 8;
			    particles[particleCursor][VX_SLOT] = -(particles[particleCursor][X_SLOT] >> 4);
			    particles[particleCursor][VY_SLOT] = -(particles[particleCursor][Y_SLOT] >> 4);
		    } else if (kind == 6) {
		    	particles[particleCursor][LIFE_FRAMES_SLOT] = 30;
		        // Random velocity of up to 3999 each way, about 15 pixels a step; updatePool then
		        // steers it toward a fixed point.
		        particles[particleCursor][VX_SLOT] = (Barraki.random.nextInt() % 4000);
		        particles[particleCursor][VY_SLOT] = (Barraki.random.nextInt() % 4000);
		    } else if (kind == 7) {
			    particles[particleCursor][LIFE_FRAMES_SLOT] = 60;
		    	particles[particleCursor][X_SLOT] = x << 8;
		    	particles[particleCursor][Y_SLOT] = y << 8;
			    // Rise speed as for bubbles; this record moves like a bubble but expires after 60
			    // frames or on passing the top.
			    particles[particleCursor][TARGET_X_SLOT] = 500 + Math.abs(Barraki.random.nextInt()) % 500;
			
			    particles[particleCursor][PIXEL_X_SLOT] = (particles[particleCursor][X_SLOT] >> 8) - 128;
			    particles[particleCursor][PIXEL_Y_SLOT] = particles[particleCursor][Y_SLOT] >> 8;
		    } else if (kind == 9 || kind == 10 || kind == 11) {
		    	particles[particleCursor][LIFE_FRAMES_SLOT] = 20;
			    particles[particleCursor][X_SLOT] = x << 8;
			    particles[particleCursor][Y_SLOT] = y << 8;
		        // extra selects the Game.directionX/Y entry used as a constant velocity.
		        particles[particleCursor][VX_SLOT] = Game.directionX[extra];
		        particles[particleCursor][VY_SLOT] = Game.directionY[extra];
		    } else if (kind == 13) {
		    	particles[particleCursor][LIFE_FRAMES_SLOT] = 20;
		    	particles[particleCursor][X_SLOT] = x << 8;
		    	particles[particleCursor][Y_SLOT] = y << 8;
		    	// Direction velocity times 5 plus jitter of up to 699 each way.
		    	particles[particleCursor][VX_SLOT] = Game.directionX[extra]*5 + Barraki.random.nextInt() % 700;
		        particles[particleCursor][VY_SLOT] = Game.directionY[extra]*5 + Barraki.random.nextInt() % 700;
		    } else if (kind == 14) {
		    	// Kinds 14, 18 and 20 are lines drawn from the spawn point to (targetX, targetY).
		    	particles[particleCursor][LIFE_FRAMES_SLOT] = 6;
		    	particles[particleCursor][TARGET_X_SLOT] = targetX;
		    	particles[particleCursor][TARGET_Y_SLOT] = targetY;
		    } else if (kind == 15) {
		    	particles[particleCursor][LIFE_FRAMES_SLOT] = 4;
		    } else if (kind == 16) {
		    	// Life equals the sprite's frame count so the animation plays once.
		    	particles[particleCursor][LIFE_FRAMES_SLOT] = Projectiles.glowSprite.frameCount;
		    } else if (kind == 17) {
		    	particles[particleCursor][LIFE_FRAMES_SLOT] = Projectiles.beamSprite.frameCount;
		    } else if (kind == 18) {
		    	particles[particleCursor][LIFE_FRAMES_SLOT] = 6;
		    	particles[particleCursor][TARGET_X_SLOT] = targetX;
		    	particles[particleCursor][TARGET_Y_SLOT] = targetY;
		    } else if (kind == 19 || kind == 21) {
		    	// Life of 11 to 49 frames, since nextInt() % 20 can be negative.
		    	particles[particleCursor][LIFE_FRAMES_SLOT] = 30 + Barraki.random.nextInt() % 20;
		    	particles[particleCursor][X_SLOT] = x << 8;
		    	particles[particleCursor][Y_SLOT] = y << 8;
		    	particles[particleCursor][VX_SLOT] = Game.directionX[extra]*5 + Barraki.random.nextInt() % 700;
		        particles[particleCursor][VY_SLOT] = Game.directionY[extra]*5 + Barraki.random.nextInt() % 700;
		    } else if (kind == 20) {
		    	particles[particleCursor][LIFE_FRAMES_SLOT] = 15;
		    	particles[particleCursor][TARGET_X_SLOT] = targetX;
		    	particles[particleCursor][TARGET_Y_SLOT] = targetY;
		    }
		    
		    
		    // Advance the ring-buffer cursor
		    
		    ++particleCursor;
		    particleCursor %= particles.length;
		    
	    } else {
	    	effects[effectCursor][KIND_SLOT] = kind;
		    effects[effectCursor][PIXEL_X_SLOT] = x;
		    effects[effectCursor][PIXEL_Y_SLOT] = y;
		    effects[effectCursor][X_SLOT] = x << 8;
		    effects[effectCursor][Y_SLOT] = y << 8;
		    if (Game.state >= 100) {
		        effects[effectCursor][BORN_FRAME_SLOT] = Game.tick;
		    } else {
		        effects[effectCursor][BORN_FRAME_SLOT] = Game.frameNo;
		    }
		    
		    // Per-kind setup codes
		    if (kind == 8) {
		    	effects[effectCursor][LIFE_FRAMES_SLOT] = 30;
		    }
		    
		    
		    // Advance the ring-buffer cursor
		    
		    ++effectCursor;
		    effectCursor %= effects.length;
	    }
    }
    
    /**
     * Frees all particles and effects; bubbles and arcs are cleared by clearBubbles and clearArcs,
     * and smokes are untouched.
     */
    public static final void clearAll() {
	    for (int i = 0; i < particles.length; ++i) particles[i][KIND_SLOT] = -1;
	    for (int i = 0; i < effects.length; ++i) effects[i][KIND_SLOT] = -1;
    }
    
    /**
     * Steps effects, then particles, once each; arcs and bubbles are stepped by updateArcs and
     * updateBubbles.
     */
    public static final void updateAll() {
	    updatePool(effects);
	    updatePool(particles);
	    
    }
    
    /**
     * Moves each live record by its kind's rule, then for every record refreshes the pixel copy
     * and frees it once its age reaches LIFE_FRAMES_SLOT. Kinds without a movement branch stay put
     * and only age.
     */
    public static final void updatePool(final int[][] pool) {
	    int kind, spawnY, spawnX;
	    for (int i = 0; i < pool.length; ++i) {
		    if ((kind=pool[i][KIND_SLOT]) >= 0) {
			    if (kind == 1 || kind == 12) {
				    pool[i][X_SLOT]  += pool[i][VX_SLOT];
				    pool[i][Y_SLOT]  += pool[i][VY_SLOT];
				    // Drag keeps seven eighths of the velocity each step: 800 becomes 700, then
				    // 613.
				    pool[i][VX_SLOT] -= pool[i][VX_SLOT] >> 3;
				    pool[i][VY_SLOT] -= pool[i][VY_SLOT] >> 3;
			    } else if (kind == 4) {
			        pool[i][X_SLOT]  += pool[i][VX_SLOT];
				    pool[i][Y_SLOT]  += pool[i][VY_SLOT];
				    pool[i][VX_SLOT] -= pool[i][VX_SLOT] >> 3;
				    pool[i][VY_SLOT] -= pool[i][VY_SLOT] >> 3;
			    } else if (kind == 5) {
			        pool[i][X_SLOT]  += pool[i][VX_SLOT];
			        pool[i][Y_SLOT]  += pool[i][VY_SLOT];
			        // Kind 5 ends when within 16 pixels of its creep on both axes, even before its
			        // 100-frame life runs out.
			        if (Math.abs(pool[i][X_SLOT] >> 8) < 16 && Math.abs(pool[i][Y_SLOT] >> 8) < 16) {
			        	pool[i][KIND_SLOT] = -1;
			        }
			    } else if (kind == 6) {
			        // Subtraction binds before the shift, so the target is 10 pixels left of the
			        // canvas's right edge and 5 pixels down (1280 is 5 scaled by 256). Example:
			        // 100 px away horizontally (25600) gives accelX 3200, and with VX 0 the new VX
			        // is 1600, 6.25 px.
			        int accelX = ((Barraki.canvasWidth - 10 << 8) - pool[i][X_SLOT]) >> 3;
			        int accelY = (1280 - pool[i][Y_SLOT]) >> 3;
			        pool[i][VX_SLOT] = (pool[i][VX_SLOT] + accelX) >> 1;
			        pool[i][VY_SLOT] = (pool[i][VY_SLOT] + accelY) >> 1;
			        pool[i][X_SLOT]  += pool[i][VX_SLOT];
				    pool[i][Y_SLOT]  += pool[i][VY_SLOT];
			        //Accelerate towards target
			    } else if (kind == 9 || kind == 10 || kind == 11) {
			        pool[i][X_SLOT]  += pool[i][VX_SLOT];
				    pool[i][Y_SLOT]  += pool[i][VY_SLOT];
			    } else if (kind == 13) {
			        // The pixel position from before this move is kept so a kind 14 streak runs
			        // from the old point to the new one; the streak lands in the particles ring at
			        // particleCursor and may replace a live record, including one this loop has
			        // yet to visit.
			        spawnX = pool[i][PIXEL_X_SLOT];
			        spawnY = pool[i][PIXEL_Y_SLOT];
			        pool[i][X_SLOT]  += pool[i][VX_SLOT];
				    pool[i][Y_SLOT]  += pool[i][VY_SLOT];
				    pool[i][VX_SLOT] -= pool[i][VX_SLOT] >> 3;
				    pool[i][VY_SLOT] -= pool[i][VY_SLOT] >> 3;
				    spawn(14, spawnX, spawnY, -1, false, pool[i][X_SLOT] >> 8, pool[i][Y_SLOT] >> 8);
			    } else if (kind == 19 || kind == 21) {
			        spawnX = pool[i][PIXEL_X_SLOT];
			        spawnY = pool[i][PIXEL_Y_SLOT];
			        pool[i][X_SLOT]  += pool[i][VX_SLOT];
			        pool[i][Y_SLOT]  += pool[i][VY_SLOT];
			        // Gravity of 120 is added before drag, so the fall speed tends toward about
			        // 840 (3.3 pixels per step), where one eighth of the velocity plus 120 cancels
			        // the added 120.
			        pool[i][VY_SLOT] +=  120;
			        pool[i][VX_SLOT] -= pool[i][VX_SLOT] >> 3;
				    pool[i][VY_SLOT] -= pool[i][VY_SLOT] >> 3;
				    // Only kind 19 leaves kind 20 trail lines; kind 21 falls without them.
				    if (kind == 19) spawn(20, spawnX, spawnY, -1, false, pool[i][X_SLOT] >> 8, pool[i][Y_SLOT] >> 8);
				} else if (kind == 7) {
				    // Sways sideways by half a sinTable entry whose index advances 4 per frame
				    // from a per-record phase, and rises by its speed; unlike bubbles it is freed
				    // rather than wrapped when it passes the top.
				    pool[i][X_SLOT] += Game.sinTable[((pool[i][TARGET_X_SLOT] + Game.frameNo) << 2) % Game.sinTable.length] >> 1;
				    pool[i][Y_SLOT] -= pool[i][TARGET_X_SLOT];
				    if (pool[i][Y_SLOT] >> 8 < 0) {
				    	pool[i][KIND_SLOT] = -1;
				    }
				}
		    }
			    
		    // This runs for free records too; an already free record just gets -1 written again.
		    pool[i][PIXEL_X_SLOT] = pool[i][X_SLOT] >> 8;
		    pool[i][PIXEL_Y_SLOT] = pool[i][Y_SLOT] >> 8;
		    if (Game.state >= 100) {
		    	if (Game.tick - pool[i][BORN_FRAME_SLOT] >= pool[i][LIFE_FRAMES_SLOT]) {
		    		pool[i][KIND_SLOT] = -1;
			    }
		    } else {
			    if (Game.frameNo - pool[i][BORN_FRAME_SLOT] >= pool[i][LIFE_FRAMES_SLOT]) {
				    pool[i][KIND_SLOT] = -1;
			    }
		    }
	    }
    }
    
    /**
     * Moves both wave points of each live arc and reverses a velocity component once its offset
     * passes 2816 (11 pixels), so the bends swing back and forth around plus or minus 11 pixels,
     * going at most one step past the limit before turning.
     */
    public static final void updateArcs() {
    	int kind;
        for (int i = 0; i < arcs.length; ++i) {
            if ((kind=arcs[i][ARC_KIND_SLOT]) >= 0) {
                arcs[i][ARC_WAVE_X_SLOT] += arcs[i][ARC_WAVE_VX_SLOT];
                arcs[i][ARC_WAVE_Y_SLOT] += arcs[i][ARC_WAVE_VY_SLOT];
                arcs[i][ARC_WAVE2_X_SLOT] += arcs[i][ARC_WAVE2_VX_SLOT];
                arcs[i][ARC_WAVE2_Y_SLOT] += arcs[i][ARC_WAVE2_VY_SLOT];
                if (Math.abs(arcs[i][ARC_WAVE_X_SLOT]) > 2816) arcs[i][ARC_WAVE_VX_SLOT] *= -1;
                if (Math.abs(arcs[i][ARC_WAVE_Y_SLOT]) > 2816) arcs[i][ARC_WAVE_VY_SLOT] *= -1;
                if (Math.abs(arcs[i][ARC_WAVE2_X_SLOT]) > 2816) arcs[i][ARC_WAVE2_VX_SLOT] *= -1;
                if (Math.abs(arcs[i][ARC_WAVE2_Y_SLOT]) > 2816) arcs[i][ARC_WAVE2_VY_SLOT] *= -1;
            }
        }
    }
    
    /**
     * Draws each live arc as three segments through two bend points at one third and two thirds of
     * the way from start to end, each shifted by its wave offset and by the view offset. Example:
     * start (0,0) and end (30,0) with zero waves give difX 2560, so the bends sit at x 10 and 20.
     */
    public static final void drawArcs(final Graphics graphics) {
    	int kind;
        for (int i = 0; i < arcs.length; ++i) {
            if ((kind=arcs[i][ARC_KIND_SLOT]) >= 0) {
            	int difX = (arcs[i][ARC_END_X_SLOT] - arcs[i][ARC_START_X_SLOT]) / 3;
            	int difY = (arcs[i][ARC_END_Y_SLOT] - arcs[i][ARC_START_Y_SLOT]) / 3;
                int x1 = (arcs[i][ARC_START_X_SLOT] >> 8) + (arcs[i][ARC_WAVE_X_SLOT] >> 8) - Game.viewOffsetX + (difX >> 8);
                int y1 = (arcs[i][ARC_START_Y_SLOT] >> 8) + (arcs[i][ARC_WAVE_Y_SLOT] >> 8) - Game.viewOffsetY + (difY >> 8);
                int x2 = (arcs[i][ARC_START_X_SLOT] >> 8) + (arcs[i][ARC_WAVE2_X_SLOT] >> 8) - Game.viewOffsetX + ((difX << 1) >> 8);
                int y2 = (arcs[i][ARC_START_Y_SLOT] >> 8) + (arcs[i][ARC_WAVE2_Y_SLOT] >> 8) - Game.viewOffsetY + ((difY << 1) >> 8);
                graphics.setColor(0xFFFF00);
                // Kind 2 draws thick lines with Game.drawThickLine and an animated pulse sprite
                // centered on the start, its frame advancing with Game.tick; other kinds draw
                // plain lines.
                if (kind == 2) {
                    Game.drawThickLine(graphics, (arcs[i][ARC_START_X_SLOT] >> 8) - Game.viewOffsetX, (arcs[i][ARC_START_Y_SLOT] >> 8) - Game.viewOffsetY, x1, y1);
                    Game.drawThickLine(graphics,x1, y1, x2, y2);
                    Game.drawThickLine(graphics, x2, y2, (arcs[i][ARC_END_X_SLOT] >> 8) - Game.viewOffsetX, (arcs[i][ARC_END_Y_SLOT] >> 8) - Game.viewOffsetY);
                    Projectiles.pulseSprite.setPosition((arcs[i][ARC_START_X_SLOT] >> 8) - Game.viewOffsetX - (Projectiles.pulseSprite.frameWidth >> 1), (arcs[i][ARC_START_Y_SLOT] >> 8) - Game.viewOffsetY - (Projectiles.pulseSprite.frameHeight >> 1));
                    Projectiles.pulseSprite.frameOffset = Game.tick % Projectiles.pulseSprite.frameCount;
                    
                    Projectiles.pulseSprite.draw(graphics);
                } else {
                    graphics.drawLine((arcs[i][ARC_START_X_SLOT] >> 8) - Game.viewOffsetX, (arcs[i][ARC_START_Y_SLOT] >> 8) - Game.viewOffsetY, x1, y1);
                    graphics.drawLine(x1, y1, x2, y2);
                    graphics.drawLine(x2, y2, (arcs[i][ARC_END_X_SLOT] >> 8) - Game.viewOffsetX, (arcs[i][ARC_END_Y_SLOT] >> 8) - Game.viewOffsetY);
                }
            }
        }
        
    }
    
    public static final void drawParticles(final Graphics graphics) {
    	drawPool(graphics, particles);
    }
    
    public static final void drawEffects(final Graphics graphics) {
    	drawPool(graphics, effects);
    }
    
    /**
     * Draws each live record by kind. Positions are shifted by the view offset only when
     * Game.state is 100 or more and otherwise taken as screen coordinates. Most kinds pick a color
     * from a table by age on Game.tick, clamped to the table's last entry.
     */
    public static final void drawPool(final Graphics graphics, final int[][] pool) {
	    int j, kind, count, radius;
	    for (int i = 0; i < pool.length; ++i) {
		    if ((kind=pool[i][KIND_SLOT]) >= 0) {
		    	int x = pool[i][PIXEL_X_SLOT];
		    	int y = pool[i][PIXEL_Y_SLOT];
		    	if (Game.state >= 100) {
		    		x -= Game.viewOffsetX;
		    		y -= Game.viewOffsetY;
			    }
			    if (kind == 1) {
				    j = Game.tick - pool[i][BORN_FRAME_SLOT];
				    if (j > ringColors.length - 1) j = ringColors.length - 1;
				    graphics.setColor(ringColors[j]);
				    graphics.drawLine(x, y, x, y);
			    } else if (kind == 12) {
			    	// Frame index is age divided by ticks per frame (life / frameCount). Example:
			    	// a life of 16 with an 8-frame sprite gives 2 ticks per frame, so age 5 shows
			    	// frame 2; the clamp holds the last frame.
			    	count = (Game.tick - pool[i][BORN_FRAME_SLOT])/(pool[i][LIFE_FRAMES_SLOT]/explosionSprite.frameCount);
				    if (count > explosionSprite.frameCount - 1) count = explosionSprite.frameCount - 1;
				    explosionSprite.frameOffset = count;
				    explosionSprite.setPosition(x - (explosionSprite.frameWidth >> 1), y - (explosionSprite.frameHeight >> 1));
				    explosionSprite.draw(graphics);
			    } else if (kind == 15) {
				    // Flash circle: tileWidth wide at first, larger by a quarter and then a half
				    // of tileWidth at ages 1 and 2, and smaller by half after age 3; a darker disc
				    // 8 pixels narrower is drawn inside.
				    count = Game.tick - pool[i][BORN_FRAME_SLOT];
				    graphics.setColor(0xFFFF00);
				    radius = Game.tileWidth;
				    if (count == 1) radius += Game.tileWidth >> 2;
				    if (count == 2) radius += Game.tileWidth >> 1;
				    if (count > 3) radius -= Game.tileWidth >> 1;
				    graphics.fillArc(x - (radius>>1), y - (radius>>1), radius, radius, 0, 360);
				    graphics.setColor(0xAAAA00);
				    radius -= 8;
				    graphics.fillArc(x - (radius>>1), y - (radius>>1), radius, radius, 0, 360);
			    } else if (kind == 4) {
				    graphics.setColor(0xFFFFFF);
				    graphics.drawLine(x, y, x, y);
			    } else if (kind == 5) {
				    graphics.setColor(0xFFFFFF);
				    // Draws a short line from the particle's point near its creep to where its
				    // next step will take it; creep coordinates are read each frame, so the line
				    // follows a moving creep, and the view offset is applied in every state.
				    graphics.drawLine(Game.creeps[pool[i][TARGET_X_SLOT]].pixelX + pool[i][PIXEL_X_SLOT] - Game.viewOffsetX,
						    Game.creeps[pool[i][TARGET_X_SLOT]].pixelY + pool[i][PIXEL_Y_SLOT] - Game.viewOffsetY,
						    ((Game.creeps[pool[i][TARGET_X_SLOT]].pixelX << 8) + pool[i][VX_SLOT] >> 8)  + pool[i][PIXEL_X_SLOT] - Game.viewOffsetX,
						    ((Game.creeps[pool[i][TARGET_X_SLOT]].pixelY << 8) + pool[i][VY_SLOT] >> 8) + pool[i][PIXEL_Y_SLOT] - Game.viewOffsetY);
			    } else if (kind == 6) {
		            // Drawn at its pixel position with no view offset in any state, matching the
		            // screen-space target used in updatePool.
		            Game.coinSprite.setPosition(pool[i][PIXEL_X_SLOT] - (Game.coinSprite.frameWidth>>1), pool[i][PIXEL_Y_SLOT] - (Game.coinSprite.frameHeight>>1));
		            Game.coinSprite.draw(graphics);
			    } else if (kind == 16) {
			    	Projectiles.glowSprite.setPosition(x - (Projectiles.glowSprite.frameWidth >> 1), y - (Projectiles.glowSprite.frameHeight >> 1));
			    	// Age minus one picks the animation frame, so the first frame shows at age 1.
			    	Projectiles.glowSprite.frameOffset = Game.tick - pool[i][BORN_FRAME_SLOT] - 1;
			    	Projectiles.glowSprite.draw(graphics);
			    } else if (kind == 17) {
			    	Projectiles.beamSprite.setPosition(x - (Projectiles.beamSprite.frameWidth >> 1), y - (Projectiles.beamSprite.frameHeight >> 1));
			    	Projectiles.beamSprite.frameOffset = Game.tick - pool[i][BORN_FRAME_SLOT] - 1;
			    	Projectiles.beamSprite.draw(graphics);
			    } else if (kind == 9) {
			    	j = Game.tick - pool[i][BORN_FRAME_SLOT];
				    if (j > yellowColors.length - 1) j = yellowColors.length - 1;
				    graphics.setColor(yellowColors[j]);
				    graphics.drawLine(x, y, x, y);
			    } else if (kind == 10) {
			    	j = Game.tick - pool[i][BORN_FRAME_SLOT];
				    if (j > whiteColors.length - 1) j = whiteColors.length - 1;
				    graphics.setColor(whiteColors[j]);
				    graphics.drawLine(x, y, x, y);
			    } else if (kind == 11) {
			    	j = Game.tick - pool[i][BORN_FRAME_SLOT];
				    if (j > greenColors.length - 1) j = greenColors.length - 1;
				    graphics.setColor(greenColors[j]);
				    graphics.drawLine(x, y, x, y);
			    } else if (kind == 14) {
			    	j = Game.tick - pool[i][BORN_FRAME_SLOT];
				    if (j > whiteColors.length - 1) j = whiteColors.length - 1;
				    graphics.setColor(whiteColors[j]);
				    graphics.drawLine(x, y, pool[i][TARGET_X_SLOT] - Game.viewOffsetX, pool[i][TARGET_Y_SLOT] - Game.viewOffsetY);
			    } else if (kind == 20) {
			    	// Unlike the other line kinds, age here uses the same clock choice as spawn,
			    	// and the target end is shifted by the same view offset as x and y.
			    	j = (Game.state >= 100 ? Game.tick : Game.frameNo) - pool[i][BORN_FRAME_SLOT];
				    if (j > flashColors.length - 1) j = flashColors.length - 1;
				    graphics.setColor(flashColors[j]);
				    graphics.drawLine(x, y, pool[i][TARGET_X_SLOT] + x - pool[i][PIXEL_X_SLOT], pool[i][TARGET_Y_SLOT] + y - pool[i][PIXEL_Y_SLOT]);
			    } else if (kind == 21) {
			    	// Color comes from position rather than age: (x + y) modulo fadeColors' 31
			    	// entries, clamped to flashColors' last index, so it changes as the spark
			    	// moves.
			    	j = Math.abs((x + y) % fadeColors.length);
				    if (j > flashColors.length - 1) j = flashColors.length - 1;
				    graphics.setColor(flashColors[j]);
				    graphics.fillRect(x, y, 2, 2);
			    } else if (kind == 18) {
			    	j = Game.tick - pool[i][BORN_FRAME_SLOT];
				    if (j > whiteColors.length - 1) j = whiteColors.length - 1;
				    // The clamped age is doubled to index whiteColors, so this line fades twice as
				    // fast as kind 14.
				    graphics.setColor(whiteColors[j*2]);
				    Game.drawThickLine(graphics, x, y, pool[i][TARGET_X_SLOT] - Game.viewOffsetX, pool[i][TARGET_Y_SLOT] - Game.viewOffsetY);
			    } else if (kind == 7) {
			    	bubbleSprite.frameOffset = 0;
			    	// Rise speeds over 750 use sprite frame 1, slower ones frame 0.
			    	if (pool[i][TARGET_X_SLOT] > 750) bubbleSprite.frameOffset = 1;
			    	if (wrapMode)bubbleSprite.setPosition(pool[i][PIXEL_X_SLOT] - Game.viewOffsetX, pool[i][PIXEL_Y_SLOT] - Game.viewOffsetY);
				    else bubbleSprite.setPosition(pool[i][PIXEL_X_SLOT], pool[i][PIXEL_Y_SLOT]);
			    	bubbleSprite.draw(graphics);
			    } else if (kind == 8) {
			    	// Expanding ring whose radius equals its age and whose color comes from
			    	// fadeColors by age; the clip limits it to a box 100 pixels wide and tileWidth
			    	// tall starting 8 pixels above y, and is reset to the full canvas afterwards.
			    	count = Game.tick - pool[i][BORN_FRAME_SLOT];
				    graphics.setColor(fadeColors[count]);
				    graphics.setClip(x, y - 8, 100, Game.tileWidth);
				    graphics.drawArc(x - count, y - count, count << 1, count << 1, 0, 360);
				    graphics.setClip(0, 0, Barraki.canvasWidth, Barraki.canvasHeight);
			    }
		    }
	    }
    }
    
    /**
     * Moves each live bubble like a kind 7 particle, but a bubble that passes the top reappears at
     * the bottom edge (canvas or map, by wrapMode) at an X given by its speed modulo the width, so
     * bubbles never expire.
     */
    public static final void updateBubbles() {
        int kind;
        for (int i = 0; i < bubbles.length; ++i) {
            if ((kind=bubbles[i][KIND_SLOT]) >= 0) {
			    bubbles[i][X_SLOT] += Game.sinTable[((bubbles[i][TARGET_X_SLOT] + Game.frameNo) << 2) % Game.sinTable.length] >> 1;
			    bubbles[i][Y_SLOT] -= bubbles[i][TARGET_X_SLOT];
			    if (bubbles[i][Y_SLOT] >> 8 < 0) {
			    	if (!wrapMode) {
					    bubbles[i][Y_SLOT] = Barraki.canvasHeight << 8;
					    bubbles[i][X_SLOT] = (bubbles[i][TARGET_X_SLOT] % Barraki.canvasWidth) << 8;
				    } else {
					    bubbles[i][Y_SLOT] = (Game.mapHeight << Game.tileShift) << 8;
					    bubbles[i][X_SLOT] = (bubbles[i][TARGET_X_SLOT] % (Game.mapWidth << Game.tileShift)) << 8;
				    }
			    }
			    bubbles[i][PIXEL_X_SLOT] = bubbles[i][X_SLOT] >> 8;
			    bubbles[i][PIXEL_Y_SLOT] = bubbles[i][Y_SLOT] >> 8;
            }
        }
    }
    
    /**
     * Draws each live bubble with the shared bubble sprite, its frame chosen by speed as for kind
     * 7; the view offset applies only in wrap mode.
     */
    public static final void drawBubbles(final Graphics graphics) {
        int kind;
        for (int i = 0; i < bubbles.length; ++i) {
            if ((kind=bubbles[i][KIND_SLOT]) >= 0) {
	            bubbleSprite.frameOffset = 0;
	            if (bubbles[i][TARGET_X_SLOT] > 750) bubbleSprite.frameOffset = 1;
	            if (wrapMode)bubbleSprite.setPosition(bubbles[i][PIXEL_X_SLOT] - Game.viewOffsetX, bubbles[i][PIXEL_Y_SLOT] - Game.viewOffsetY);
	            else bubbleSprite.setPosition(bubbles[i][PIXEL_X_SLOT], bubbles[i][PIXEL_Y_SLOT]);
	            bubbleSprite.draw(graphics);
            } 
        }
    }
}
