/*
 * Holds one scripted map event and plays it out one step per update call while gameCanvas.busy
 * stays true. The add and set methods fill the fixed-size tables before play: conditions, flags,
 * messages, rewards, tile edits, warp and spells. meetsConditions decides whether the event may
 * start. Phase 5 writes the event's results into the GameCanvas arrays: flag values, item counts,
 * stats, unit commands and tiles. Phase 6 warps, may chain into another event, and can hand the
 * canvas back to its phase 1. applyTileEdits redraws the same tiles later, once the flags hold the
 * values phase 5 wrote.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Step-driven stage event: each update call advances one step of a phase machine that runs 0, 1
 * and 2 (repeated per message), then 3, 5, 4, 6 and back to 0. idx, subIdx, repeatCount and statIdx
 * are scratch counters shared by all methods, so a nested call overwrites them.
 */
public final class StageEvent
{
    /**
     * Matched against another event's triggerId in phase 6; -1 matches no trigger other than -1,
     * and triggerId -1 starts no chain.
     */
    public int npcId = -1;
    public byte kind = 0;
    public int counter = 0;
    public int slot = 0;
    public int idx, subIdx, repeatCount, statIdx;
    /**
     * Rows are {code, value}; a row whose code is 0 counts as empty and is skipped by every
     * reader.
     */
    public short[][] conditions;
    /**
     * Rows are {flagId, value}: meetsFlags tests them, phase 5 writes them into gameCanvas.flags,
     * and flagId 0 marks an empty row.
     */
    public short[][] flags;
    public String[] messages;
    public byte[] messageTypes;
    /**
     * Parallel to effectValues; a slot counts as used only while its value is nonzero.
     */
    public short[] effectCodes;
    public short[] effectValues;
    /**
     * Only values above 0 warp in phase 6, so both -1 and 0 mean no warp.
     */
    public byte warpTarget = -1;
    public byte warpX;
    public byte warpY;
    /**
     * Each row is {baseTile, row, col, decorTile, blockFlag}; only the first tileEditCount rows
     * are applied.
     */
    public byte[][] tileEdits;
    public byte tileEditCount = 0;
    public int triggerId = -1;
    public byte[] spellIds = new byte[3];
    /**
     * Set by effect code 1069 with value 10, 11 or 12 and read in phase 4; only 12 leads to
     * exitCode 65.
     */
    public byte variant = 0;
    /**
     * Values above 64 make phase 6 release resources and set gameCanvas.phase to 1.
     */
    public byte exitCode = 0;
    /**
     * Next messages slot to show; it survives across calls, so message display resumes after each
     * phase-2 wait.
     */
    public byte msgIndex = 0;
    public byte phase = 0;
    /**
     * Set to 1 once the reward line is shown, so the return from phase 2 to phase 1 does not show
     * it again.
     */
    public byte rewardShown = 0;

    /**
     * A spell id of -1, like any value below 3, means no spell; all three below 3 skips the round
     * in phase 1.
     */
    public StageEvent() {
        this.spellIds[0] = -1;
        this.spellIds[1] = -1;
        this.spellIds[2] = -1;
    }
    
    /**
     * Stores into the first row whose code is 0; when every row is taken the call does nothing. A
     * code of 0 is never stored, because it would read as an empty row.
     */
    public final void addCondition(final int code, final int value) {
        for (this.idx = 0; this.idx < this.conditions.length; ++this.idx) {
            if (this.conditions[this.idx][0] == 0) {
                this.conditions[this.idx][0] = (short)code;
                this.conditions[this.idx][1] = (short)value;
                return;
            }
        }
    }
    
    public final void addFlag(final int flagId, final int value) {
        for (this.idx = 0; this.idx < this.flags.length; ++this.idx) {
            if (this.flags[this.idx][0] == 0) {
                this.flags[this.idx][0] = (short)flagId;
                this.flags[this.idx][1] = (short)value;
                return;
            }
        }
    }
    
    /**
     * All non-empty rows must equal the game flags exactly; null or empty tables give false,
     * unlike meetsConditions, which gives true for null.
     */
    private boolean meetsFlags(final GameCanvas gameCanvas) {
        if (this.flags == null || this.flags.length == 0) {
            return false;
        }
        for (this.idx = 0; this.idx < this.flags.length; ++this.idx) {
            if (this.flags[this.idx][0] != 0 && gameCanvas.flags[this.flags[this.idx][0]] != this.flags[this.idx][1]) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Stores in the first null slot, or drops the text when all slots are filled; type is shown
     * alongside the text in phase 1.
     */
    public final void addMessage(final String text, final int type) {
        for (this.idx = 0; this.idx < this.messages.length; ++this.idx) {
            if (this.messages[this.idx] == null) {
                this.messages[this.idx] = text;
                this.messageTypes[this.idx] = (byte)type;
                return;
            }
        }
    }
    
    /**
     * The free-slot test uses the value and not the code, so a reward with value 0 leaves its slot
     * free and a later call overwrites it.
     */
    public final void addReward(final int code, final int value) {
        for (this.idx = 0; this.idx < this.effectCodes.length; ++this.idx) {
            if (this.effectValues[this.idx] == 0) {
                this.effectCodes[this.idx] = (short)code;
                this.effectValues[this.idx] = (short)value;
                return;
            }
        }
    }
    
    public final void setWarp(final int target, final int x, final int y) {
        this.warpTarget = (byte)target;
        this.warpX = (byte)x;
        this.warpY = (byte)y;
    }
    
    /**
     * Has no free-slot search: it writes row tileEditCount, so one call more than tileEdits has
     * rows throws ArrayIndexOutOfBoundsException.
     */
    public final void addTileEdit(final int baseTile, final int row, final int col, final int decorTile, final int blockFlag) {
        this.tileEdits[this.tileEditCount][0] = (byte)baseTile;
        this.tileEdits[this.tileEditCount][1] = (byte)row;
        this.tileEdits[this.tileEditCount][2] = (byte)col;
        this.tileEdits[this.tileEditCount][3] = (byte)decorTile;
        this.tileEdits[this.tileEditCount][4] = (byte)blockFlag;
        this.tileEditCount++;
    }
    
    /**
     * Values are cast to byte; ids below 3 count as no spell in phase 1.
     */
    public final void setSpellIds(final int first, final int second, final int third) {
        this.spellIds[0] = (byte)first;
        this.spellIds[1] = (byte)second;
        this.spellIds[2] = (byte)third;
    }
    
    // Codes below 1000 test a flag value, codes 1xxx require a minimum item count.
    public final boolean meetsConditions(final GameCanvas gameCanvas) {
        if (this.conditions == null) {
            return true;
        }
        for (this.idx = 0; this.idx < this.conditions.length; ++this.idx) {
            if (this.conditions[this.idx][0] != 0) {
                switch (this.conditions[this.idx][0] / 1000) {
                    case 0: {
                        if (gameCanvas.flags[this.conditions[this.idx][0]] != this.conditions[this.idx][1]) {
                            return false;
                        }
                        continue;
                    }
                    case 1: {
                        if (gameCanvas.itemCounts[this.conditions[this.idx][0] - 1000][0] < this.conditions[this.idx][1]) {
                            return false;
                        }
                        continue;
                    }
                }
            }
        }
        return true;
    }
    
    // Runs the event step by step: messages, rewards, effects, tile edits, then warp and follow-up trigger.
    public final void update(final GameCanvas gameCanvas, final Graphics graphics) {
        // Each call handles one phase and returns, except phase 1, which passes over null messages
        // within a single call.
        switch (this.phase) {
            default: {
                return;
            }
            case 0: {
                // busy stays true from here until phase 6 clears it.
                gameCanvas.busy = true;
                this.msgIndex = 0;
                this.rewardShown = 0;
                this.phase = 1;
                gameCanvas.backupValue = 8888;
                return;
            }
            case 1: {
                while (this.msgIndex < this.messages.length) {
                    // Phase 2 is set before showing text, so the next calls wait there until
                    // gameCanvas.paused is false and then return to phase 1 for the next message.
                    this.phase = 2;
                    if (this.messages[this.msgIndex] != null) {
                        gameCanvas.appendMessage(this.messages[this.msgIndex], this.messageTypes[this.msgIndex]);
                        ++this.msgIndex;
                        return;
                    }
                    ++this.msgIndex;
                }
                if (this.rewardShown == 0) {
                    String s = "\u5f97\u5230";
                    for (this.idx = 0; this.idx < this.effectValues.length; ++this.idx) {
                        // Only codes 1000 to 1059 with a positive amount go into the line, looked
                        // up as itemInfo[code - 1000][0]. Example: {1003, 2} appends item 3's
                        // text, then X2 and a closing mark.
                        if (this.effectValues[this.idx] > 0 && this.effectCodes[this.idx] - 1000 >= 0 && this.effectCodes[this.idx] - 1000 < 60) {
                            s = s + gameCanvas.itemInfo[this.effectCodes[this.idx] - 1000][0] + 'X' + this.effectValues[this.idx] + "\u3002";
                        }
                    }
                    // The prefix is two characters, so a length above 2 means at least one item
                    // was appended; otherwise no reward line is shown.
                    if (s.length() > 2) {
                        this.phase = 2;
                        gameCanvas.appendMessage(s, -1);
                        this.rewardShown = 1;
                        return;
                    }
                }
                // Any spell id of 3 or more resets state and adds that spell before the round
                // starts; phase 3 then waits for the round.
                if (this.spellIds[0] < 3 && this.spellIds[1] < 3 && this.spellIds[2] < 3) {
                    this.phase = 3;
                    return;
                }
                gameCanvas.resetState();
                for (this.idx = 0; this.idx < 3; ++this.idx) {
                    if (this.spellIds[this.idx] < 3) {
                        continue;
                    }
                    gameCanvas.addSpell(this.spellIds[this.idx]);
                }
                gameCanvas.beginRound();
                this.phase = 3;
                return;
            }
            case 2: {
                if (!gameCanvas.paused) {
                    this.phase = 1;
                }
                return;
            }
            case 3: {
                // Phase 3 waits while gameCanvas.phase is 3; the step after the round ends moves
                // on to phase 5.
                if (gameCanvas.phase == 3) {
                    return;
                }
                this.phase = 5;
                return;
            }
            case 4: {
                // Only the clip is reset; every variant goes on to phase 6, and only variant 12
                // sets exitCode to 65, which is above the 64 threshold checked in phase 6.
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                switch (this.variant) {
                    case 10:
                    case 11: {
                        this.phase = 6;
                        return;
                    }
                    case 12: {
                        this.phase = 6;
                        this.exitCode = 65;
                        return;
                    }
                    default: {
                        this.phase = 6;
                        return;
                    }
                }
            }
            case 5: {
                // Phase 5 runs in one call: flag writes, then effects, then tile edits, then on to
                // phase 4.
                for (this.idx = 0; this.idx < this.flags.length; ++this.idx) {
                    if (this.flags[this.idx][0] != 0) {
                        gameCanvas.flags[this.flags[this.idx][0]] = (byte)this.flags[this.idx][1];
                    }
                }
                for (this.idx = 0; this.idx < this.effectCodes.length; ++this.idx) {
                    if (this.effectValues[this.idx] == 0) {
                        continue;
                    }
                    int special = 0;
                    // Unit-command handling below is reached only for code 1069, which sets
                    // special; every other code skips it.
                    switch (this.effectCodes[this.idx] / 1000) {
                        case 1: {
                            // Code 1069 carries a party/scene command instead of an item amount.
                            if (this.effectCodes[this.idx] - 1000 == 69) {
                                special = 1;
                                break;
                            }
                            // Adds to the count and does not overwrite it; a negative value lowers
                            // it.
                            gameCanvas.itemCounts[this.effectCodes[this.idx] - 1000][0] += this.effectValues[this.idx];
                            break;
                        }
                        case 2: {
                            switch (this.effectCodes[this.idx] - 2000) {
                                case 0:
                                case 1:
                                case 2: {
                                    // Codes 2000 to 2002 overwrite heroStats[0..2]; the continue
                                    // skips the special check directly.
                                    gameCanvas.heroStats[this.effectCodes[this.idx] - 2000] = (byte)this.effectValues[this.idx];
                                    continue;
                                }
                                case 10: {
                                    gameCanvas.playerStartX = (byte)this.effectValues[this.idx];
                                    continue;
                                }
                                case 11: {
                                    // Stored as ten times the value: a value of 3 gives a level of
                                    // 30.
                                    gameCanvas.level = (short)(10 * this.effectValues[this.idx]);
                                    continue;
                                }
                            }
                            // Other 2xxx codes, and codes outside 1xxx and 2xxx, change nothing.
                            break;
                        }
                    }
                    if (special == 0) {
                        continue;
                    }
                    switch (this.effectValues[this.idx]) {
                        case 10:
                        case 11:
                        case 12: {
                            this.variant = (byte)this.effectValues[this.idx];
                            this.exitCode = 0;
                            break;
                        }
                        case 3: {
                            // Clears column 0 of unit 1, the column that values 1 and 2 set to 1.
                            gameCanvas.unitStats[1][0] = 0;
                            break;
                        }
                        case 1:
                        case 2: {
                            // Joins the unit.
                            gameCanvas.unitStats[this.effectValues[this.idx]][0] = 1;
                            // Levels the unit to one below unit 0. Example: unit 0 at level 5 and
                            // the joining unit at level 1 give repeatCount 3, so it ends at level
                            // 4. Each level adds columns 10..15 to columns 4..9. A unit already at
                            // that level or higher is left as it is.
                            for (this.repeatCount = gameCanvas.unitStats[0][1] - gameCanvas.unitStats[this.effectValues[this.idx]][1] - 1, this.subIdx = 0; this.subIdx < this.repeatCount; ++this.subIdx) {
                                gameCanvas.unitStats[this.effectValues[this.idx]][1]++;
                                for (this.statIdx = 4; this.statIdx < 10; ++this.statIdx) {
                                    gameCanvas.unitStats[this.effectValues[this.idx]][this.statIdx] += gameCanvas.unitStats[this.effectValues[this.idx]][this.statIdx + 6];
                                }
                            }
                            // Level 4 reads levelExpTable[2]; units below level 2 keep their
                            // expTable entry.
                            if (gameCanvas.unitStats[this.effectValues[this.idx]][1] - 2 >= 0) {
                                gameCanvas.expTable[this.effectValues[this.idx]] = gameCanvas.levelExpTable[gameCanvas.unitStats[this.effectValues[this.idx]][1] - 2];
                            }
                            // Columns 2 and 3 are refilled from columns 4 and 5 after leveling, so
                            // they pick up the grown maximums.
                            gameCanvas.unitStats[this.effectValues[this.idx]][2] = gameCanvas.unitStats[this.effectValues[this.idx]][4];
                            gameCanvas.unitStats[this.effectValues[this.idx]][3] = gameCanvas.unitStats[this.effectValues[this.idx]][5];
                            break;
                        }
                        case 88: {
                            for (this.subIdx = 0; this.subIdx < 3; ++this.subIdx) {
                                // Refills columns 2 and 3 from columns 4 and 5 for units 0 to 2.
                                gameCanvas.unitStats[this.subIdx][2] = gameCanvas.unitStats[this.subIdx][4];
                                gameCanvas.unitStats[this.subIdx][3] = gameCanvas.unitStats[this.subIdx][5];
                            }
                            break;
                        }
                    }
                }
                for (this.idx = 0; this.idx < this.tileEditCount; ++this.idx) {
                    // Same writes as applyTileEdits, but without the flag check.
                    gameCanvas.baseTiles[this.tileEdits[this.idx][1]][this.tileEdits[this.idx][2]] = this.tileEdits[this.idx][0];
                    gameCanvas.decorTiles[this.tileEdits[this.idx][1]][this.tileEdits[this.idx][2]] = this.tileEdits[this.idx][3];
                    gameCanvas.blockFlags[this.tileEdits[this.idx][1]][this.tileEdits[this.idx][2]] = this.tileEdits[this.idx][4];
                }
                this.phase = 4;
                return;
            }
            case 6: {
                if (this.warpTarget > 0) {
                    // Position is set before enterLevel, which is then called with the target.
                    gameCanvas.playerX = this.warpX;
                    gameCanvas.playerY = this.warpY;
                    gameCanvas.enterLevel(this.warpTarget);
                }
                // Phase and busy are reset before the chained event runs, so that event can claim
                // busy for itself in its own phase 0.
                this.phase = 0;
                gameCanvas.busy = false;
                if (this.triggerId >= 0) {
                    // Only the first event with a matching npcId runs, and activeEvent is set to its
                    // index.
                    for (this.idx = 0; this.idx < gameCanvas.eventCount; ++this.idx) {
                        if (gameCanvas.events[this.idx].npcId == this.triggerId) {
                            gameCanvas.activeEvent = (byte)this.idx;
                            gameCanvas.events[this.idx].update(gameCanvas, graphics);
                            break;
                        }
                    }
                }
                // This runs after any chained event's first step, so exitCode 65 still sends the
                // canvas to phase 1.
                if (this.exitCode > 64) {
                    gameCanvas.releaseResources();
                    gameCanvas.phase = 1;
                    gameCanvas.subState = 0;
                    return;
                }
            }
        }
    }
    
    public final void applyTileEdits(final GameCanvas gameCanvas) {
        // Since phase 5 writes these same flag values, this reproduces that phase's tile changes.
        // Events with no flags never reapply.
        if (!this.meetsFlags(gameCanvas)) {
            return;
        }
        for (this.idx = 0; this.idx < this.tileEditCount; ++this.idx) {
            gameCanvas.baseTiles[this.tileEdits[this.idx][1]][this.tileEdits[this.idx][2]] = this.tileEdits[this.idx][0];
            gameCanvas.decorTiles[this.tileEdits[this.idx][1]][this.tileEdits[this.idx][2]] = this.tileEdits[this.idx][3];
            gameCanvas.blockFlags[this.tileEdits[this.idx][1]][this.tileEdits[this.idx][2]] = this.tileEdits[this.idx][4];
        }
    }
}
