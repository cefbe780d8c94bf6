/*
 * Holds one boxer's animation and damage state and draws it using shared static tables, where each
 * row of frameSequences is a state's list of sprite frame indices and the same row of
 * frameDurations gives each frame's hold time in milliseconds. loadSprites must run before paint,
 * because it fills the static sprites and fallSprites arrays that paint reads by side. updateFrame
 * is called repeatedly and moves frame forward once the time since lastFrameTime passes the
 * current duration; most states then loop or fall back to idle state 2. startStrike and
 * buildFrameTable rewrite rows 15 and 16 of the static tables, so every Fighter sees those rows.
 * takeHit lowers health and switches to reaction states 9 to 11, which also end in state 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Represents a fighter in the ring. Handles animation, hit reactions
 * and effect overlays.
 */
public final class Fighter {
    /**
     * Read by buildFrameTable and canAdvance; below 20 the canAdvance multiplier is 0, so attack
     * states 3 to 8 advance on every update.
     */
    public int energy;      // scales attack animation speed
    public int knockdowns;
    public int health;

    /**
     * Selects the row of frameSequences and frameDurations; paint and updateFrame both switch on
     * it.
     */
    public byte state;      // current animation row
    /**
     * Must stay below the length of frameSequences[state]; setState resets it to 0 whenever the
     * state actually changes.
     */
    public int frame;       // index inside current row
    /**
     * Chooses row 0 or row 1 of frameSequences as the base layer drawn under the state layer.
     */
    public byte facing;     // row used for the base layer (0 or 1)
    public int subFrame;    // index inside the base layer row
    /**
     * Set by startStrike from attack states 3 to 8 as 0 to 5; a different state leaves the
     * previous slot.
     */
    public int hitSlot;     // index into effectOffsets
    
    /**
     * updateFrame and canAdvance compare the elapsed time since this stamp against the current
     * frame's duration.
     */
    public long lastFrameTime;
    /**
     * State 17 ends 2000 ms after this stamp.
     */
    public long hitStartTime;

    /**
     * Subtracted from y for the state layer and both overlays, so the upper layer sits above the
     * base layer.
     */
    public int heightOffset;
    /**
     * Cycles 0 to 4 in state 17 and picks a 16-pixel column of hitEffectImage.
     */
    public int flashFrame;
    /**
     * Cycles 0 to 5 in state 15 as an index into swayPattern.
     */
    public int hitFrame;
    /**
     * In paint 0 picks sprite set 0 and any positive value set 1; getLevel also uses it as a
     * statsTable row.
     */
    public int side;        // sprite set index

    public Vector2 position;   // screen position

    // Animation timings and frame ordering.
    public static byte[][] frameSequences = { {0, 1, 2, 3}, {5, 6, 7}, {9, 10, 9, 8}, {11, 12, 13, 14}, {15, 16, 17, 18}, {19, 20, 21, 22}, {23, 24, 25, 26}, {27, 28, 29, 30}, {31, 32, 33, 34}, {35, 37, 38, 38, 37, 35, 9}, {35, 39, 40, 40, 39, 35, 9}, {35, 36, 35, 9}, {35}, {0, 1, 2, 3, 4}, {4, 3, 5, 6, 7}, {11}, {11}, {36} };
    /**
     * Each row must match the length of the same frameSequences row, because updateFrame indexes
     * both with frame.
     */
    public static int[][] frameDurations = { {80, 80, 80, 80}, {80, 80, 80}, {250, 250, 250, 250}, {80, 80, 80, 80}, {80, 80, 80, 80}, {30, 80, 80, 80}, {30, 80, 80, 80}, {80, 80, 80, 80}, {80, 80, 80, 80}, {60, 60, 60, 60, 60, 60, 60}, {60, 60, 60, 60, 60, 60, 60}, {60, 60, 60, 60}, {80}, {100, 100, 100, 100, 100}, {100, 150, 100, 100, 500}, {10}, {0}, {10} };
    public static final String[] names = { "TYSON", "SAIF", "MANNY", "CORRA", "BARREA", "CHRIS", "GRADO", "BEAKER", "JUDAH", "REISS" };
    /**
     * buildFrameTable joins the first 5 to 8 of these states, in this order, into row 16.
     */
    public static final byte[] sequenceOrder = new byte[]{ 6, 6, 5, 8, 7, 3, 4, 3 };

    // Stat triples for every fighter in the roster.
    public static final int[][] baseStats = { {40, 50, 30}, {30, 60, 20}, {40, 50, 40}, {50, 40, 70}, {60, 30, 60}, {70, 40, 80}, {70, 60, 40}, {80, 70, 20}, {90, 70, 60}, {100, 90, 90} };
    public static int[] order = new int[]{ 1, 2, 3, 0, 4, 5, 6, 7, 8, 9 };
    /**
     * Holds the same values as baseStats but is not final; getLevel reads column 2 and takeHit
     * reads column 1.
     */
    public static int[][] statsTable = { {40, 50, 30}, {30, 60, 20}, {40, 50, 40}, {50, 40, 70}, {60, 30, 60}, {70, 40, 80}, {70, 60, 40}, {80, 70, 20}, {90, 70, 60}, {100, 90, 90} };
    public static boolean[] locked = new boolean[]{ false, false, false, false, true, true, true, true, true, true };
    public static int[] ranking = new int[]{ 1, 2, 3, 0, 4, 5, 6, 7, 8, 9 };
    /**
     * Index 0 is the player sheet and index 1 the opponent; null until loadSprites and again after
     * unloadSprites.
     */
    public static Sprite[] sprites;
    public static Sprite[] fallSprites;
    public static Image hitEffectImage;
    public static Image blockImage;
    /**
     * Scaled by 15 in paint to pick which column of blockImage shows through the clip.
     */
    public static final int[] swayPattern = { 0, 1, 2, 2, 1, 0 };

    // Offsets used when drawing the effect overlay, per hit slot.
    public static final int[][] effectOffsets = { {29, 3}, {-3, 3}, {18, 17}, {8, 17}, {14, 11}, {14, 11} };
    public static final int[][] moveCosts = { {0, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10}, {2, 25, 2, 15, 2, 10, 2, 20, 19, 3, 5, 15}, {2, 2, 25, 15, 2, 2, 10, 20, 3, 19, 5, 15}, {2, 2, 10, 2, 15, 7, 20, 20, 19, 3, 5, 15}, {2, 2, 10, 15, 2, 2, 25, 20, 3, 19, 5, 15}, {2, 2, 10, 2, 15, 2, 15, 30, 19, 3, 5, 15}, {2, 10, 2, 2, 15, 15, 2, 30, 3, 19, 5, 15}, {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10}, {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10}, {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10}, {5, 20, 20, 5, 5, 10, 10, 15, 5, 5, 5, 15}, {5, 15, 15, 5, 5, 15, 15, 5, 5, 5, 25, 5} };
    public static byte spriteFrameBase;

/*
     * Prepares a fighter and drops it into the ready state.
     */
    public Fighter(Vector2 position, int height) {
        this.position = position;
        this.heightOffset = height;
        this.flashFrame = 0;
        // A new Fighter starts with state 0, so this call counts as a change: it zeroes frame and
        // stamps lastFrameTime.
        setState((byte)2);
    }

    /*
     * Loads sprite sheets and metadata for the selected opponent.
     */
public static void loadSprites(int set) {
        TysonCanvas.showLoading();
        TysonCanvas.unloadPunchbag();

        // Fresh arrays replace any earlier sheets for both sides.
        sprites = new Sprite[2];
        fallSprites = new Sprite[2];

        // Opponent sprite (index 1)
        short[] spriteInfo = ResourceLoader.loadShortArray("pp_opponent_spr_met.bin");
        short[] fallInfo = ResourceLoader.loadShortArray("pp_opponent_fall_met.bin");

        // Offsets step by 797 per set, for example set 3 gives 4 + 3 * 797 = 2395; any set outside
        // 0 to 8 keeps 4, the same as set 0.
        int paletteOffset = 4;
        switch (set) {
            case 0: paletteOffset = 4; break;
            case 1: paletteOffset = 801; break;
            case 2: paletteOffset = 1598; break;
            case 3: paletteOffset = 2395; break;
            case 4: paletteOffset = 3192; break;
            case 5: paletteOffset = 3989; break;
            case 6: paletteOffset = 4786; break;
            case 7: paletteOffset = 5583; break;
            case 8: paletteOffset = 6380; break;
        }

        // Both opponent sheets are read from the same file at different positions, using the
        // palette offset chosen above.
        sprites[1] = new Sprite(ResourceLoader.loadPngImage(7177, paletteOffset, "opponent.spg"), spriteInfo);
        fallSprites[1] = new Sprite(ResourceLoader.loadPngImage(13073, paletteOffset, "opponent.spg"), fallInfo);

        // Player sprite (index 0)
        sprites[0] = new Sprite(ResourceLoader.loadImage("pp_tyson.png"), ResourceLoader.loadShortArray("pp_tyson.bin"));
        fallSprites[0] = new Sprite(ResourceLoader.loadImage("pp_tyson_fall.png"), ResourceLoader.loadShortArray("pp_tyson_fall.bin"));

        // Requests a collection once the old sheets are no longer referenced.
        System.gc();
        spriteFrameBase = 0;
        TysonCanvas.hideLoading();
    }

    /*
     * Releases all cached sprite data.
     */
    public static void unloadSprites() {
        sprites = null;
        fallSprites = null;
        System.gc();
    }

/*
     * Rebuilds the combined sequence in slot 16 based on current energy.
     */
public final void buildFrameTable() {
        // Level is energy / 10 + 1, clamped to 5 to 8; energy 0 gives 5, energy 65 gives 7, and
        // energy 200 gives 8.
        int level = 0;
        if (this.energy != 0) {
            level = this.energy / 10 + 1;
        }
        if (level < 5) {
            level = 5;
        }
        if (level > 8) {
            level = 8;
        }

        // A first pass counts frames so the arrays can be sized exactly; with level 5 the states
        // 6, 6, 5, 8, 7 give 4 frames each, 20 in all.
        int totalFrames = 0;
        for (int i = 0; i < level; i++) {
            byte state = sequenceOrder[i];
            totalFrames += frameSequences[state].length;
        }

        // Row 16 is static, so this rebuild changes the combo for every Fighter.
        frameSequences[16] = new byte[totalFrames];
        frameDurations[16] = new int[totalFrames];

        int dest = 0;
        for (int seq = 0; seq < level; seq++) {
            byte state = sequenceOrder[seq];
            for (int i = 0; i < frameSequences[state].length; i++) {
                frameSequences[16][dest] = frameSequences[state][i];
                if (frameDurations[state][i] != 0) {
                    frameDurations[16][dest] = frameDurations[state][i];
                }
                dest++;
            }
        }
    }

/*
     * Draws the fighter and its combat effects.
     */
public final void paint(Graphics g) {
        // Any positive side uses sprite set [1].
        int index = side;
        // Sides above 0 map to sprite set 1, so only sets 0 and 1 exist.
        if (index > 0) {
            index = 1;
        }

        switch (state) {
            case 13:
            case 14:
                // Fall states draw only the fall sheet, with no base layer under them.
                fallSprites[index].drawFrame(g, position.x, position.y, frameSequences[state][frame]);
                break;
            case 15: // Strike pose with the slot overlay.
                sprites[index].drawFrame(g, position.x, position.y, frameSequences[facing][subFrame]);
                sprites[index].drawFrame(g, position.x, position.y - heightOffset, frameSequences[state][frame]);

                // Overlay the small block icon for sprite set [1] only.
                if (blockImage != null && index > 0) {
                    int xOffset = effectOffsets[hitSlot][0];
                    int yOffset = effectOffsets[hitSlot][1] - heightOffset;
                    // The clip opens a 15 by 15 window, and the image is shifted left by 15 times
                    // the sway value so only one column shows; hitFrame 2 gives value 2, a
                    // 30-pixel shift, the third column. Anchor 20 is TOP|LEFT.
                    g.setClip(position.x + xOffset, position.y + yOffset, 15, 15);
                    g.drawImage(blockImage, position.x - 15 * swayPattern[hitFrame] + xOffset, position.y + yOffset, 20);
                }
                break;
            case 17: // Hit flash overlay.
                sprites[index].drawFrame(g, position.x, position.y, frameSequences[facing][subFrame]);
                sprites[index].drawFrame(g, position.x, position.y - heightOffset, frameSequences[state][frame]);

                if (hitEffectImage != null) {
                    // Same column trick on a 16 by 7 window; flashFrame 3 shifts the image 48
                    // pixels to show its fourth column.
                    g.setClip(position.x + 12, position.y - 10, 16, 7);
                    g.drawImage(hitEffectImage, position.x - 16 * flashFrame + 12, position.y - 10, 20);
                }
                break;
            default: // Normal idle/attack animation.
                sprites[index].drawFrame(g, position.x, position.y, frameSequences[facing][subFrame]);
                sprites[index].drawFrame(g, position.x, position.y - heightOffset, frameSequences[state][frame]);
                break;
        }
    }

   /**
    * Returns column 2 of this side's stats divided by 10, clamped to 2 to 7; side 0 gives 30 / 10
    * = 3 and side 5 gives 80 / 10 = 8, clamped to 7.
    */
   public final int getLevel() {
        int level = 0;
        if (statsTable[side][2] != 0) {
            level = statsTable[side][2] / 10;
        }
        if (level < 2) {
            return 2;
        }
        if (level > 7) {
            return 7;
        }
        return level;
    }

    /*
     * Changes state and resets the frame timing.
     */
    public final void setState(byte newState) {
        // Requesting the current state again does not restart its animation.
        if (state != newState) {
            state = newState;
            frame = 0;
            markFrameTime();
        }
        // Re-entering 17 restamps the start time even when already in 17, which extends the 2000
        // ms hold.
        if (state == 17) {
            hitStartTime = System.currentTimeMillis();
        }
    }

/*
     * Enter the strike state and pick the effect slot.
     */
public final void startStrike(byte attackState) {
        // Copy the attack's first pose into slot 15 then switch to it.
        frameSequences[15][0] = frameSequences[attackState][0];

        // Maps attack states 3 to 8 onto effect slots 0 to 5, after row 15 has taken the attack's
        // first pose.
        switch (attackState) {
            case 3: hitSlot = 0; break;
            case 4: hitSlot = 1; break;
            case 5: hitSlot = 2; break;
            case 6: hitSlot = 3; break;
            case 7: hitSlot = 4; break;
            case 8: hitSlot = 5; break;
        }

        // Sets state directly, so lastFrameTime is not restamped; state 15 does not read it.
        frame = 0;
        state = 15;
    }

    /*
     * Advances animation frames and handles behavior per state.
     */
public final void updateFrame() {
        switch (state) {
            case 2:
                // The idle row wraps back to frame 0 and loops forever.
                if (System.currentTimeMillis() - lastFrameTime > frameDurations[2][frame]) {
                    frame++;
                    if (frame > frameSequences[2].length - 1) {
                        frame = 0;
                    }
                    markFrameTime();
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Attack frames use durations scaled by energy through canAdvance.
                if (canAdvance()) {
                    frame++;
                    if (frame > frameSequences[state].length - 1) {
                        frame = 0;
                        // After an attack's last frame the fighter returns to idle.
                        setState((byte)2);
                    }
                    markFrameTime();
                }
                break;
            case 9:
            case 10:
            case 11:
            case 16:
                // These rows use unscaled durations and return to idle when they finish.
                if (System.currentTimeMillis() - lastFrameTime > frameDurations[state][frame]) {
                    frame++;
                    if (frame > frameSequences[state].length - 1) {
                        frame = 0;
                        setState((byte)2);
                    }
                    markFrameTime();
                }
                break;
            case 12:
                // State 12 holds its single frame until another state is set.
                frame = 0;
                break;
            case 13:
            case 14:
                if (System.currentTimeMillis() - lastFrameTime > frameDurations[state][frame]) {
                    // Fall animations stop on their last frame and never return to idle on their
                    // own.
                    if (frame < frameSequences[state].length - 1) {
                        frame++;
                    }
                    markFrameTime();
                }
                break;
            case 15:
                // Advances on every call, not by time, so the sway speed follows the update rate.
                frame = 0;
                hitFrame++;
                if (hitFrame > swayPattern.length - 1) {
                    hitFrame = 0;
                }
                break;
            case 17:
                frame = 0;
                flashFrame++;
                if (flashFrame > 4) {
                    flashFrame = 0;
                }
                // The flash lasts 2000 ms from hitStartTime, then the fighter returns to idle.
                if (System.currentTimeMillis() - hitStartTime > 2000L) {
                    setState((byte)2);
                }
                break;
        }
    }

    /*
     * Decides if the current frame hold time elapsed.
     */
private boolean canAdvance() {
        // Multiplier is energy / 20; energy 60 gives 3, so an 80 ms frame holds for 240 ms.
        int multiplier = 0;
        if (energy != 0) {
            multiplier = energy / 20;
        }
        if (System.currentTimeMillis() - lastFrameTime < frameDurations[state][frame] * multiplier) {
            return false;
        }
        return true;
    }

    /*
     * Selects the base layer row and steps its frame.
     */
    public final void setFacing(boolean lookRight) {
        // Every call also steps subFrame and wraps it to the chosen row's length, so a switch from
        // row 0, which has 4 frames, to row 1, which has 3, stays in range.
        facing = lookRight ? (byte)1 : (byte)0;
        subFrame++;
        if (subFrame > frameSequences[facing].length - 1) {
            subFrame = 0;
        }
    }

    /*
     * Stamps "now" into the frame timing anchor.
     */
    public final void markFrameTime() {
        lastFrameTime = System.currentTimeMillis();
    }

/*
     * Applies damage and switches to reaction animation.
     */
public final void takeHit(int attackType, int attackPower, int level) {
        // Damage is column 1 of the level's stats times power, shifted right by 5 (divided by 32),
        // doubled if the fighter was in state 3 or 4, raised to at least 30, plus 15 per level;
        // level 2 with power 64 gives 50 * 64 >> 5 = 100, plus 30 = 130. Health may go below zero.
        if (health > 0) {
            int scaled = (statsTable[level][1] * attackPower) >> 5;
            if (state == 3 || state == 4) {
                scaled *= 2;
            }
            if (scaled < 30) {
                scaled = 30;
            }
            if (level > 0) {
                scaled += level * 15;
            }
            health -= scaled;
        }

        // A hit during combo state 16 restarts the combo at frame 0, state 17 is left alone, and
        // other states switch to a reaction row by attack type; unknown types only reset frame.
        if (state == 16) {
            frame = 0;
        } else if (state != 17) {
            frame = 0;
            if (attackType == 0) {
                setState((byte)11);
            } else if (attackType == 1) {
                setState((byte)10);
            } else if (attackType == 2) {
                setState((byte)9);
            }
        }
    }
}
