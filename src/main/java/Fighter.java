/**
 * Models one battle participant. It loads its stats from the Data tables, derives effective
 * stats from level growth plus equipment-backed buff slots, and plays its own frame-by-frame
 * animations. loadUnit must run first, since it sets unitIndex and unitType, which every later
 * table lookup and animation branch uses. On each tick animate picks a frame sequence and
 * per-frame movement for the current unitType and action, calls updateFrame to move x/y and derive
 * screenX/screenY, and advances frameIndex; draw then hands the sprite to GameImages. Finished
 * actions loop, hold a late frame, or return home, and several report completion through
 * battle.nextStep.
 */
public final class Fighter {

    /**
     * Action codes stored in action and matched in animate. The values are not contiguous
     * (SPRITE_WIN is 12), so code must compare against these names rather than assume an order.
     */
    public static final byte SPRITE_IDLE = 0;
    public static final byte SPRITE_WALK = 1;
    public static final byte SPRITE_ATTACK = 2;
    public static final byte SPRITE_HURT = 3;
    public static final byte SPRITE_SKILL = 4;
    public static final byte SPRITE_DIE = 5;
    public static final byte SPRITE_WIN = 12;

    public static final byte SPRITE_GUARD = 6;
    public static final byte SPRITE_CAST = 7;
    public static final byte SPRITE_RUN = 8;
    public static final byte SPRITE_BLOCK = 9;
    public static final byte SPRITE_VICTORY = 11;
    public static final byte SPRITE_MAX = 30;

    /**
     * Current action, one of the SPRITE_ codes. Change it through setAction so that frameIndex
     * restarts at zero for the new sequence.
     */
    public byte action;
    /**
     * Logical position. updateFrame adds each frame's step to x and y, so they drift during an
     * action; the actions that end at home snap them back to homeX and homeY.
     */
    public int x;
    public int y;
    /**
     * Per-frame movement. Row 0 holds x steps, which are mirrored when facing left, and row 1
     * holds y steps; both are indexed by frameIndex, so each row needs an entry for every index
     * the sequence reaches. A null value means no movement.
     */
    public short[][] frameOffsets;
    /**
     * Cleared at the start of every animate call and set only on the odd late frames of the
     * default SKILL action. draw uses it solely to force the unmirrored flip flag.
     */
    public boolean skipDraw;
    /**
     * Position within frameSequence. setAction resets it to zero, and animate increments it once
     * per call.
     */
    public int frameIndex;
    /**
     * Sprite frame numbers, one per tick. animate rebuilds this array on every call for the
     * current unitType and action.
     */
    public byte[] frameSequence;
    /**
     * When set, updateFrame negates the x steps and uses the left-facing anchor column, and draw
     * passes a flip flag of 1.
     */
    boolean facingLeft;
    /**
     * Draw position, which updateFrame derives from x and y adjusted by the current frame's
     * anchor.
     */
    int screenX;
    int screenY;
    /**
     * Resting position. Attack, cast and guard actions restore x and y to it when they end.
     */
    int homeX;
    int homeY;
    /**
     * Reference point for moves. DIE, RUN and BLOCK measure their outbound distance from home to
     * it, then overwrite it with their end point; GUARD measures the way back from it.
     */
    short targetX;
    short targetY;
    /**
     * Frame currently shown. updateFrame copies it from frameSequence[frameIndex], and draw and
     * updateFrame use it to index the row tables.
     */
    byte spriteFrame;
    /**
     * Static, so every Fighter shares it. It holds the action replaced by the most recent
     * setAction call on any instance.
     */
    public static byte previousAction;
    /**
     * escapeRate value that applyLevelUp uses when no active buff sets the EFFECT_ESCAPE flag.
     */
    static final byte DEFAULT_ESCAPE_RATE = 55;

    /**
     * Row of this unit in the Data tables, or -1 after loadUnit fails to find the id. draw and
     * initBuffs also branch on it.
     */
    public byte unitIndex;
    String unitName;
    short sprite;
    /**
     * Stays 1 until loadUnit reads column 1 of the unit's row. Growth scales with level - 1, so
     * level 1 yields exactly the base stats.
     */
    byte level = 1;

    /**
     * Current hit points. loadUnit fills it to maxHp and applyLevelUp caps it at the recomputed
     * maxHp. drawEffects and the ATTACK endings test it against 0.
     */
    int hp;
    int maxHp;
    int mp;
    int maxMp;
    /**
     * Kept within MAX_ENERGY (100), which fits in a byte. loadUnit starts it full.
     */
    byte energy;
    final byte MAX_ENERGY = 100;
    int attack;
    /**
     * Set by applyLevelUp from battle.calcExp(level).
     */
    int expToNextLevel;
    byte power;
    short spellAttack;
    short speed;
    short defense;
    short spellDefense;
    /**
     * dodgeRate, critRate and power are bytes. applyStatGain clamps dodgeRate and critRate to 0..100 and power
     * to 1..100.
     */
    byte dodgeRate;
    byte critRate;
    byte absorbRate;
    byte spellAbsorbRate;
    byte damageUp;
    byte spellDamageUp;
    boolean poisonImmune;
    boolean sleepImmune;
    boolean stunImmune;
    boolean fastEnergy;
    boolean canCombo;
    int exp;
    /**
     * Eight rows of two. drawEffects reads only column 0 of rows 2 to 5; any nonzero value there
     * keeps a recurring effect playing.
     */
    short[][] statusTimers;
    byte critChance;
    byte escapeRate;
    boolean isHidden;
    boolean isBlocked;
    int[] equipment;
    byte element;
    boolean isDead;
    /**
     * Set by BattleController for the action under way: effectValues holds one amount per value of
     * the current skill, targetable tells whether the action lands on this unit, doubleEffect marks
     * the attacker's double hit, and acted marks a unit that has had its turn this round.
     */
    int[] effectValues;
    boolean targetable;
    boolean doubleEffect;
    boolean acted;
    /**
     * Gold an enemy gives when beaten, and its action pattern for pickEnemyAction (0 to 5); loadUnit
     * reads them from columns 11 and 19.
     */
    short gold;
    byte aiPattern;
    static final byte maxLevel = 40;
    /**
     * Cleared for the first two party members when a new game starts (Game.initFighters).
     */
    int shield;
    /**
     * Static and not final, so a change here affects every Fighter.
     */
    static byte lowHp = 20;
    /**
     * Three buff slots. sumBuffBonus skips a slot whose column 0 is zero and looks up
     * battle.equips by column 2; column 1 is not read by this class.
     */
    byte[][] buffs = new byte[3][3];
    /**
     * Per-unit copy of the unit's Data.fighterSkills row. It stays null when that row is null.
     */
    byte[] skillIds;

    /**
     * Chooses the sprite image, the animation branch in animate and the anchor tables. Types 0 to
     * 2 have their own animations and adjustTables anchors; higher types share the default branch and
     * use spriteBoxes row unitType - 3.
     */
    byte unitType;
    /**
     * Range codes by name; no code reads them.
     */
    public static final byte RANGE_SELF = 0;
    public static final byte RANGE_ONE = 1;
    public static final byte RANGE_ROW = 2;
    public static final byte RANGE_COLUMN = 3;
    public static final byte RANGE_ALL = 4;
    public static final byte RANGE_RANDOM = 5;
    public static final byte RANGE_AREA = 6;
    public static final byte ELEMENT_NONE = 0;
    public static final byte ELEMENT_FIRE = 1;
    public static final byte ELEMENT_WATER = 1;
    public static final byte ELEMENT_WIND = 2;
    public static final byte ELEMENT_EARTH = 3;
    public static final byte ELEMENT_LIGHT = 4;
    public static final byte FACING_LEFT = 0;
    public static final byte FACING_RIGHT = 1;
    public static final byte FACING_DOWN = 2;
    public Game battle;
    /**
     * Effect kinds passed to sumBuffBonus. applyLevelUp maps each one to a single stat or flag.
     */
    public static final byte EFFECT_SPELL_ATTACK = 0;
    public static final byte EFFECT_SPEED = 1;
    public static final byte EFFECT_DEFENSE = 2;
    public static final byte EFFECT_SPELL_DEFENSE = 3;
    public static final byte EFFECT_MAX_HP = 4;
    public static final byte EFFECT_MAX_MP = 5;
    public static final byte EFFECT_CRIT = 6;
    public static final byte EFFECT_DODGE = 7;
    public static final byte EFFECT_ABSORB = 8;
    public static final byte EFFECT_SPELL_ABSORB = 9;
    public static final byte EFFECT_DAMAGE_UP = 10;
    public static final byte EFFECT_SPELL_DAMAGE_UP = 11;
    public static final byte EFFECT_FAST_ENERGY = 12;
    public static final byte EFFECT_COMBO = 13;
    public static final byte EFFECT_IMMUNE = 14;
    public static final byte EFFECT_ESCAPE = 15;
    /**
     * Anchor data for unitType 3 and above, in row unitType - 3. Column 0 is subtracted from x
     * when facing right and column 1 when facing left; column 2 is subtracted from y; column 3 is
     * the third argument to battle.drawShadow. The 21 rows cover unitType 3 to 23.
     */
    byte[][] spriteBoxes = {
        {14, 27, 0, 0x20},
        {0x14, 0x14, 0, 0x20},
        {0x26, 0x11, 0, 0x20},
        {0xD, 0x11, 0, 0x1E},
        {0x2C, 0x11, 0, 0x20},
        {0x20, 0x12, 0, 0x26},
        {0x1A, 0xC, 0, 0x1C},
        {0x13, 0xE, 0, 0x22},
        {0x36, 0x11, 0, 0x24},
        {0x19, 0x1C, 0, 0x34},
        {0x16, 0x16, 0, 0x1E},
        {0x15, 0x19, 0, 0x18},
        {0x14, 0x1B, 0, 0x24},
        {0x18, 0x20, 0, 0x24},
        {10, 0x11, 0, 0x18},
        {0x16, 0x14, 0, 0x2C},
        {0x13, 0xC, 0, 0x1C},
        {0xE, 0xD, 0, 0x1E},
        {0x13, 0xD, 0, 0x1A},
        {0x12, 0x12, 0, 0x28},
        {9, 9, 15, 0x18}
    };

    /**
     * Stores the owning Game. levelGap, sumBuffBonus, applyLevelUp, draw and animate all
     * dereference it, so it must not be null. Stats keep their field defaults until loadUnit runs.
     */
    public Fighter(Game battle) {
        this.battle = battle;
    }

    /**
     * Shifts power, critRate and dodgeRate by the clamped level gap, then clamps them. A positive gap
     * adds 6, 10 and 5 per level; a negative gap adds 6, 2 and 2 per level with the gap's sign.
     * Example: from power 40, critRate 30 and dodgeRate 20, a gap of 2 gives 52, 50 and 30, and a gap of
     * -3 gives 22, 24 and 14.
     */
    void applyStatGain() {
        byte gap = levelGap();
        // Power is held in 1..100, while critRate and dodgeRate may fall to 0.
        power = (byte) Math.min(power + gap * 6, 100);
        power = (byte) Math.max((int) power, 1);
        critRate = (byte) Math.min(critRate + gap * (gap > 0 ? 10 : 2), 100);
        critRate = (byte) Math.max((int) critRate, 0);
        dodgeRate = (byte) Math.min(dodgeRate + gap * (gap > 0 ? 5 : 2), 100);
        dodgeRate = (byte) Math.max((int) dodgeRate, 0);
    }

    /**
     * Returns level minus battle.avgHp(), truncated to a byte and clamped to -5..5. Example: level
     * 12 against 4 gives 8, clamped to 5; level 3 against 6 gives -3; equal values give 0.
     */
    byte levelGap() {
        byte avg = (byte) battle.avgHp();
        // Only a nonzero difference enters here; the inner test then picks which bound applies.
        if (Math.abs((int) (level - avg)) > 0) {
            if (level - avg > 0) {
                return (byte) Math.min((int) (level - avg), 5);
            }

            return (byte) Math.max((int) (level - avg), -5);
        }

        return 0;
    }

    /**
     * Looks the id up in Data.fighterTypes, copies that row of Data.fighterStats into the stat
     * fields, and resets the fighter to a fresh, full-health idle state. It must run before any
     * other stat, drawing or animation method, because those index tables with unitIndex and
     * unitType.
     */
    public void loadUnit(byte unitId) {
        unitIndex = Game.indexOf(unitId, Data.fighterTypes);
        // For an unknown id, prints a message and returns with unitIndex -1 and every other field
        // unchanged. A caller that carries on gets -1 in every later table lookup.
        if (unitIndex == -1) {
            System.out.println(new StringBuffer().append("找不到战斗人物：： ").append(unitId).toString());
            return;
        }

        unitName = Data.fighterNames[unitIndex];
        unitType = (byte) Data.fighterStats[unitIndex][0];
        // Types 22 and 23 use the named images s36 and s37. Every other type uses f followed by
        // the type number; for example, type 5 looks up f5.
        if (unitType == 22) {
            sprite = Game.findImageIndex("s36");
        } else if (unitType == 23) {
            sprite = Game.findImageIndex("s37");
        } else {
            sprite = Game.findImageIndex(new StringBuffer().append("f").append(unitType).toString());
        }

        // Columns of the unit row: 1 level, 2 maxHp, 3 maxMp, 4 attack, 5 to 8 spellAttack, speed,
        // defense and spellDefense, 9 and 10 dodgeRate and critRate, 11 gold, 12 and 13 the two bonuses, 14 to 17
        // flags (nonzero means true), 18 exp and 19 aiPattern.
        level = (byte) Data.fighterStats[unitIndex][1];
        maxHp = Data.fighterStats[unitIndex][2];
        maxMp = Data.fighterStats[unitIndex][3];
        attack = Data.fighterStats[unitIndex][4];
        spellAttack = Data.fighterStats[unitIndex][5];
        speed = Data.fighterStats[unitIndex][6];
        defense = Data.fighterStats[unitIndex][7];
        spellDefense = Data.fighterStats[unitIndex][8];
        dodgeRate = (byte) Data.fighterStats[unitIndex][9];
        critRate = (byte) Data.fighterStats[unitIndex][10];
        gold = Data.fighterStats[unitIndex][11];
        absorbRate = (byte) Data.fighterStats[unitIndex][12];
        spellAbsorbRate = (byte) Data.fighterStats[unitIndex][13];
        poisonImmune = Data.fighterStats[unitIndex][14] != 0;
        sleepImmune = Data.fighterStats[unitIndex][15] != 0;
        stunImmune = Data.fighterStats[unitIndex][16] != 0;
        canCombo = Data.fighterStats[unitIndex][17] != 0;
        exp = Data.fighterStats[unitIndex][18];
        aiPattern = (byte) Data.fighterStats[unitIndex][19];
        // Copied element by element into a new array, so later changes to skillIds leave the
        // shared table row untouched.
        if (Data.fighterSkills[unitIndex] != null) {
            skillIds = new byte[(Data.fighterSkills[unitIndex]).length];
            for (int i = 0; i < skillIds.length; i++) {
                skillIds[i] = Data.fighterSkills[unitIndex][i];
            }

        }

        frameIndex = Game.randomInt(7);
        // setAction also resets frameIndex to 0 and records the old action in the shared
        // previousAction.
        setAction(SPRITE_IDLE);
        isDead = false;
        // A fresh timer array clears any status effects left over from a previously loaded unit.
        statusTimers = new short[8][2];
        hp = maxHp;
        mp = maxMp;
        energy = MAX_ENERGY;
        // Must come after unitIndex is set, because the buff layout depends on it.
        initBuffs();
    }

    /**
     * Recomputes stats linearly from the base row and the per-level growth: stat = base + growth *
     * (level - 1). Growth entries 0 to 5 feed maxHp, maxMp, spellAttack, speed, defense and spellDefense.
     * Example: base maxHp 120, growth 15 and level 4 give 165. attack is left as it is; power,
     * dodgeRate and critRate return to their table values, and the bonuses and flags are cleared.
     */
    void applyGrowth(short[] stats, int[] growth) {
        maxHp = stats[2] + growth[0] * (level - 1);
        maxMp = stats[3] + growth[1] * (level - 1);
        spellAttack = (short) (stats[5] + growth[2] * (level - 1));
        speed = (short) (stats[6] + growth[3] * (level - 1));
        defense = (short) (stats[7] + growth[4] * (level - 1));
        spellDefense = (short) (stats[8] + growth[5] * (level - 1));
        power = (byte) stats[11];
        dodgeRate = (byte) stats[9];
        critRate = (byte) stats[10];
        // Provisional value; applyLevelUp replaces escapeRate right after this call.
        escapeRate = 60;
        spellAbsorbRate = damageUp = absorbRate = spellDamageUp = 0;
        sleepImmune = poisonImmune = fastEnergy = canCombo = stunImmune = false;
    }

    /**
     * Rebuilds every derived stat from scratch. applyGrowth first resets the stats to base plus
     * growth, and then each buff kind is added once. Doing the reset first keeps repeated calls
     * from stacking the same buff again. Finally, current values are capped at the new maxima and
     * expToNextLevel is refreshed.
     */
    public void applyLevelUp() {
        applyGrowth(Data.fighterStats[unitIndex], Data.fighterGrowth[unitIndex]);
        spellAttack += sumBuffBonus(EFFECT_SPELL_ATTACK);
        speed += sumBuffBonus(EFFECT_SPEED);
        defense += sumBuffBonus(EFFECT_DEFENSE);
        spellDefense += sumBuffBonus(EFFECT_SPELL_DEFENSE);
        maxHp += sumBuffBonus(EFFECT_MAX_HP);
        maxMp += sumBuffBonus(EFFECT_MAX_MP);
        critRate += sumBuffBonus(EFFECT_CRIT);
        dodgeRate += sumBuffBonus(EFFECT_DODGE);
        absorbRate += sumBuffBonus(EFFECT_ABSORB);
        spellAbsorbRate += sumBuffBonus(EFFECT_SPELL_ABSORB);
        damageUp += sumBuffBonus(EFFECT_DAMAGE_UP);
        spellDamageUp += sumBuffBonus(EFFECT_SPELL_DAMAGE_UP);
        // Flag kinds return exactly 1 when any active buff matches, so these comparisons read them
        // as booleans.
        fastEnergy = sumBuffBonus(EFFECT_FAST_ENERGY) == 1;
        canCombo = sumBuffBonus(EFFECT_COMBO) == 1;
        // One flag sets three states at once.
        stunImmune = sleepImmune = poisonImmune = sumBuffBonus(EFFECT_IMMUNE) == 1;
        // Replaces the 60 written by applyGrowth.
        escapeRate = sumBuffBonus(EFFECT_ESCAPE) == 1 ? (byte) 100 : DEFAULT_ESCAPE_RATE;
        // Capping only lowers values. A fighter at 80 hp with a new maxHp of 150 stays at 80,
        // while one at 200 drops to 150.
        hp = Math.min(hp, maxHp);
        mp = Math.min(mp, maxMp);
        energy = (byte) Math.min(energy, MAX_ENERGY);
        expToNextLevel = battle.calcExp(level);
    }

    // Sums the bonus of the given kind over all active buffs; kinds 12..15 are flags (0 or 1).
    short sumBuffBonus(byte kind) {
        // Kinds 0 to 3 add one equip field outright. Kinds 4 to 11 check firstEffect and
        // secondEffect separately against the code kind - 3, adding firstEffectValue for a
        // firstEffect match and secondEffectValue for a secondEffect match, so one equip can count
        // twice. Example for EFFECT_MAX_HP (code 1): firstEffect 1 with firstEffectValue 10 plus
        // secondEffect 1 with secondEffectValue 5 adds 15.
        short sum = 0;
        for (int i = 0; i < buffs.length; i++) {
            // Column 0 marks the slot active and column 2 indexes battle.equips, so an active slot
            // must hold a valid equip index.
            byte active = buffs[i][0];
            byte idx = buffs[i][2];
            if (active != 0) {
                switch (kind) {
                    case EFFECT_SPELL_ATTACK:
                        sum += battle.equips[idx].spellAttack;
                        break;

                    case EFFECT_SPEED:
                        sum += battle.equips[idx].speed;
                        break;

                    case EFFECT_DEFENSE:
                        sum += battle.equips[idx].defense;
                        break;

                    case EFFECT_SPELL_DEFENSE:
                        sum += battle.equips[idx].spellDefense;
                        break;

                    case EFFECT_MAX_HP:
                        if (battle.equips[idx].firstEffect == EquipInfo.EFFECT_NORMAL_UP) {
                            sum += battle.equips[idx].firstEffectValue;
                        }
                        if (battle.equips[idx].secondEffect == EquipInfo.EFFECT_NORMAL_UP) {
                            sum += battle.equips[idx].secondEffectValue;
                        }
                        break;

                    case EFFECT_MAX_MP:
                        if (battle.equips[idx].firstEffect == EquipInfo.EFFECT_FAIRY_UP) {
                            sum += battle.equips[idx].firstEffectValue;
                        }
                        if (battle.equips[idx].secondEffect == EquipInfo.EFFECT_FAIRY_UP) {
                            sum += battle.equips[idx].secondEffectValue;
                        }
                        break;

                    case EFFECT_CRIT:
                        if (battle.equips[idx].firstEffect == EquipInfo.EFFECT_CRIT) {
                            sum += battle.equips[idx].firstEffectValue;
                        }
                        if (battle.equips[idx].secondEffect == EquipInfo.EFFECT_CRIT) {
                            sum += battle.equips[idx].secondEffectValue;
                        }
                        break;

                    case EFFECT_DODGE:
                        if (battle.equips[idx].firstEffect == EquipInfo.EFFECT_DODGE) {
                            sum += battle.equips[idx].firstEffectValue;
                        }
                        if (battle.equips[idx].secondEffect == EquipInfo.EFFECT_DODGE) {
                            sum += battle.equips[idx].secondEffectValue;
                        }
                        break;

                    case EFFECT_ABSORB:
                        if (battle.equips[idx].firstEffect == EquipInfo.EFFECT_NORMAL_DRAIN) {
                            sum += battle.equips[idx].firstEffectValue;
                        }
                        if (battle.equips[idx].secondEffect == EquipInfo.EFFECT_NORMAL_DRAIN) {
                            sum += battle.equips[idx].secondEffectValue;
                        }
                        break;

                    case EFFECT_SPELL_ABSORB:
                        if (battle.equips[idx].firstEffect == EquipInfo.EFFECT_FAIRY_DRAIN) {
                            sum += battle.equips[idx].firstEffectValue;
                        }
                        if (battle.equips[idx].secondEffect == EquipInfo.EFFECT_FAIRY_DRAIN) {
                            sum += battle.equips[idx].secondEffectValue;
                        }
                        break;

                    case EFFECT_DAMAGE_UP:
                        if (battle.equips[idx].firstEffect == EquipInfo.EFFECT_NORMAL_DAMAGE_UP) {
                            sum += battle.equips[idx].firstEffectValue;
                        }
                        if (battle.equips[idx].secondEffect == EquipInfo.EFFECT_NORMAL_DAMAGE_UP) {
                            sum += battle.equips[idx].secondEffectValue;
                        }
                        break;

                    case EFFECT_SPELL_DAMAGE_UP:
                        if (battle.equips[idx].firstEffect == EquipInfo.EFFECT_FAIRY_DAMAGE_UP) {
                            sum += battle.equips[idx].firstEffectValue;
                        }
                        if (battle.equips[idx].secondEffect == EquipInfo.EFFECT_FAIRY_DAMAGE_UP) {
                            sum += battle.equips[idx].secondEffectValue;
                        }
                        break;

                    case EFFECT_FAST_ENERGY:
                        if (battle.equips[idx].firstEffect == EquipInfo.EFFECT_SPEED_STACK
                                || battle.equips[idx].secondEffect == EquipInfo.EFFECT_SPEED_STACK) {
                            // Assigns rather than adds, so any number of matching buffs still
                            // yields exactly 1.
                            sum = 1;
                        }
                        break;

                    case EFFECT_COMBO:
                        if (battle.equips[idx].firstEffect == EquipInfo.EFFECT_COMBO
                                || battle.equips[idx].secondEffect == EquipInfo.EFFECT_COMBO) {
                            sum = 1;
                        }
                        break;

                    case EFFECT_IMMUNE:
                        if (battle.equips[idx].firstEffect == EquipInfo.EFFECT_IMMUNE
                                || battle.equips[idx].secondEffect == EquipInfo.EFFECT_IMMUNE) {
                            sum = 1;
                        }
                        break;

                    case EFFECT_ESCAPE:
                        if (battle.equips[idx].firstEffect == EquipInfo.EFFECT_ESCAPE
                                || battle.equips[idx].secondEffect == EquipInfo.EFFECT_ESCAPE) {
                            sum = 1;
                        }
                        break;
                }
            }
        }

        return sum;
    }

    /**
     * Queues this fighter's sprite, mirrored when facing left, and then its icon through
     * battle.drawShadow. Nothing is drawn when sprite is -1, or when a unit with unitIndex 3 or more
     * is in SPRITE_SKILL on its last frame. frameSequence is read only in that second case, so it
     * may still be null for other actions.
     */
    public void draw() {
        if (sprite == -1
                || unitIndex >= 3 && action == SPRITE_SKILL
                && frameIndex >= frameSequence.length - 1) {
            return;
        }

        // Status effects are spawned on every call, before the sprite is queued.
        drawEffects();
        // Depth passed to the renderer: y + 30, less 5 when facing left. For example, y = 100
        // gives 130 facing right and 125 facing left.
        int depth = y + 30;
        if (facingLeft) {
            depth -= 5;
        }

        // There are three draw paths, chosen by which tables exist. With no fighterBodies entry the
        // image is drawn whole; with a fighterBodies entry but no fighterFrames entry a frame is picked by
        // spriteFrame; with both, the frame is drawn from parts.
        if (Data.fighterBodies[unitType] == null) {
            GameImages.queueImageSize(sprite, screenX,
                    screenY, 36, facingLeft && !skipDraw ? (byte) 1 : (byte) 0,
                    depth);
        } else if (Data.fighterFrames[unitType] == null) {
            GameImages.queueImageBytes(sprite, screenX, screenY,
                    Data.fighterBodies[unitType][spriteFrame], 36,
                    facingLeft && !skipDraw ? (byte) 1 : (byte) 0, depth);
        } else {
            GameImages.drawByteFrameParts(sprite, Data.fighterFrames[unitType],
                    Data.fighterBodies[unitType], screenX, screenY, spriteFrame, facingLeft && !skipDraw, depth);
        }

        // Types below 3 pass a fixed 28 as the third argument; other types take column 3 of their
        // spriteBoxes row.
        if (unitType < 3) {
            battle.drawShadow(x, y, 28, 8, 0x1f1f1f, 30);
        } else {
            battle.drawShadow(x, y, spriteBoxes[unitType - 3][3], 8, 0x1f1f1f, 30);
        }
    }

    /**
     * Spawns recurring effects for active status timers, each on its own interval of
     * MainCanvas.frameCounter: row 2 every 15 frames, row 3 every 4, row 4 every 6 and row 5 every
     * 8. Nothing spawns once hp is 0 or less. Only rows 2 and 3 pass the facing, and row 5 is
     * raised 15 pixels. statusTimers must already exist, which loadUnit ensures.
     */
    void drawEffects() {
        if (hp <= 0) {
            return;
        }
        if (statusTimers[2][0] != 0 && MainCanvas.frameCounter % 15 == 0) {
            Effects.addEffect(x, y, 34, facingLeft ? 1 : 0, y + 31);
        }
        if (statusTimers[3][0] != 0 && MainCanvas.frameCounter % 4 == 0) {
            Effects.addEffect(x, y, 35, facingLeft ? 1 : 0, y + 31);
        }
        if (statusTimers[4][0] != 0 && MainCanvas.frameCounter % 6 == 0) {
            Effects.addEffect(x, y, 36, 0, y + 31);
        }

        if (statusTimers[5][0] != 0 && MainCanvas.frameCounter % 8 == 0) {
            Effects.addEffect(x, y - 15, 37, 0, y + 29);
        }
    }

    /**
     * Applies the current frame. It picks spriteFrame, moves x and y by this frame's step, and
     * derives the draw position from the anchor tables. Steps accumulate in x and y, which is why
     * actions that end at home reset them. Callers must keep frameIndex within frameSequence and
     * within both offset rows.
     */
    void updateFrame() {
        spriteFrame = frameSequence[frameIndex];
        // x steps are negated when facing left, so a step of 5 changes x by -5; y steps are never
        // mirrored.
        x += frameOffsets == null ? 0 : frameOffsets[0][frameIndex] * (facingLeft ? -1 : 1);

        y += frameOffsets == null ? 0 : frameOffsets[1][frameIndex];
        // Types 0 to 2 read the anchor from adjustTables by frame, taking column 0 or 1 by facing and
        // adding column 3 to y. Other types use a fixed spriteBoxes row, so their anchor does not
        // change with the frame.
        if (unitType < 3) {
            screenX = x - Data.adjustTables[unitType][spriteFrame][facingLeft ? 1 : 0];
            screenY = y + Data.adjustTables[unitType][spriteFrame][3];
        } else {
            screenX = x - spriteBoxes[unitType - 3][facingLeft ? 1 : 0];
            screenY = y - spriteBoxes[unitType - 3][2];
        }
    }

    /**
     * Runs one animation tick for the current unitType and action. It builds the frame sequence
     * and offsets, calls updateFrame, and then advances frameIndex. At the end of a sequence an
     * action loops, parks on a late frame, or switches to SPRITE_IDLE. A parked action that calls
     * battle.nextStep reaches that call again on later ticks until the action changes.
     */
    public void animate() {
        // Reset on every tick; only the default SKILL branch sets it again.
        skipDraw = false;
        switch (unitType) {
            case 0:
                switch (action) {
                    case SPRITE_IDLE:
                        // Idle cycle of 10 ticks: five on frame 0 and five on frame 1, then it
                        // wraps.
                        frameSequence = (new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1});
                        frameOffsets = null;
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = 0;
                        }
                        break;

                    case SPRITE_WALK:
                    case SPRITE_WIN:
                        frameSequence = (new byte[]{10, 10, 10, 10, 10, 10, 10, 10});
                        frameOffsets = null;
                        updateFrame();

                        // Spawns on the first tick only. WALK wraps to index 1 rather than 0, so
                        // the effect does not repeat while walking.
                        if (frameIndex == 0) {
                            Effects.addEffect(x, y - 25, 1, 0, y + 30);
                        }

                        if (++frameIndex >= frameSequence.length) {
                            if (action == SPRITE_WIN) {
                                // WIN parks on its last frame. The next tick pushes the index past
                                // the end again, so battle.nextStep runs on every tick while the
                                // action stays SPRITE_WIN.
                                frameIndex = frameSequence.length - 1;
                                battle.nextStep();
                            } else {
                                frameIndex = 1;
                            }
                        }
                        break;

                    case SPRITE_ATTACK:
                        // The x steps 0, 5, -2, 4, 0, -5, -2 sum to 0, so the lunge ends where it
                        // began; the home reset below makes that exact.
                        frameSequence = (new byte[]{13, 13, 14, 14, 0, 0, 0});
                        frameOffsets = (new short[][]{{0, 5, -2, 4, 0, -5, -2},
                        {0, 0, 0, 0, 0, 0, 0}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            // A fighter at 0 hp or below moves into SPRITE_SKILL, whose single
                            // frame then holds, instead of returning to idle.
                            if (hp <= 0) {
                                setAction(SPRITE_SKILL);
                            } else {
                                setAction(SPRITE_IDLE);
                            }
                            x = homeX;
                            y = homeY;
                        }
                        break;

                    case SPRITE_HURT:
                        // A shake of 2, 0, -2, 0 nets to zero and loops until the action changes.
                        frameSequence = (new byte[]{13, 13, 14, 14});
                        frameOffsets = (new short[][]{{2, 0, -2, 0},
                        {0, 0, 0, 0}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = 0;
                        }
                        break;

                    case SPRITE_SKILL:
                        // Single-frame pose that never advances frameIndex, so it holds until
                        // another action is set.
                        frameSequence = (new byte[]{15});
                        frameOffsets = null;
                        updateFrame();
                        break;

                    case SPRITE_DIE:
                        frameSequence = (new byte[]{0, 0, 0, 2, 2, 2, 2, 2,
                            3, 4, 5, 5, 5, 5});
                        // Outbound move of three ticks covering dx. The x steps are -(dx - 8), -5
                        // and -3, mirrored by facing, and the y steps add up to dy with its sign.
                        // Example: homeX 200 and targetX 60 give dx 140 and x steps -132, -5, -3;
                        // dy 20 gives y steps 12, 5, 3. The move assumes x and y start at home.
                        short dx = (short) Math.abs(targetX - homeX);
                        short dy = (short) (targetY - homeY);
                        frameOffsets = (new short[][]{{(short) -(dx - 8), -5,
                            -3, 0, 0, 0, 0, 0, -10, 1, 1, 1, 0, 0, 0},
                        {(short) (dy == 0 ? 0 : (Math.abs(
                                (int) dy) - 8) * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1)), 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            battle.nextStep();
                            // Records where the move ended, so a following SPRITE_GUARD measures
                            // the way back from here to homeX.
                            setTarget(x, y);
                        }
                        break;

                    case SPRITE_GUARD: {
                        frameSequence = (new byte[]{0, 0, 0, 0, 1});
                        // Return move of five ticks. The x steps 3, 5, dx - 16, 5, 3 add up to dx;
                        // for example, dx 140 gives 3, 5, 124, 5, 3, and dx 10 gives 3, 5, -6, 5,
                        // 3. The y steps do the same for dy, and the snap to home afterwards makes
                        // the end point exact.
                        dx = (short) Math.abs(homeX - targetX);
                        dy = (short) (homeY - targetY);
                        frameOffsets = (new short[][]{{3, 5,
                            (short) (dx - 16), 5, 3},
                        {(short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : (Math.abs((int) dy) - 16) * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1))}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            x = homeX;
                            y = homeY;
                            // Returns to idle before calling battle.nextStep, so the fighter is
                            // already resting when that call runs.
                            setAction(SPRITE_IDLE);
                            battle.nextStep();
                        }
                        break;
                    }
                    case SPRITE_CAST:
                        // Steps forward 23, 2, 1 and back -23, -2, -1, netting zero over 14 ticks.
                        frameSequence = (new byte[]{1, 1, 1, 1, 1, 1, 1,
                            1, 1, 1, 1, 1, 1, 1});
                        frameOffsets = (new short[][]{{0, 0, 0, 0, 23, 2, 1, 0, 0,
                            0, -23, -2, -1, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            setAction(SPRITE_IDLE);
                            x = homeX;
                            y = homeY;
                        }
                        break;

                    case SPRITE_RUN: {
                        frameSequence = (new byte[]{1, 1, 1, 1, 10, 10, 10,
                            10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10,
                            10, 10, 10, 10, 10, 10, 10});
                        // Uses the same three-tick approach as SPRITE_DIE, followed by 25 ticks in
                        // place.
                        dx = (short) Math.abs(targetX - homeX);
                        dy = (short) (targetY - homeY);
                        frameOffsets = (new short[][]{{(short) -(dx - 8), -5,
                            -3,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0,
                            0},
                        {(short) (dy == 0 ? 0 : (Math.abs((int) dy) - 8) * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1)), 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}});
                        updateFrame();
                        // Frame 23 alone draws the background with its own color argument and sets
                        // battle.shakeTicks to 4.
                        if (frameIndex == 23) {
                            battle.drawBattleBg(0xff0000, 20);
                            battle.shakeTicks = 4;
                        }

                        // Each drawEffectAtFrame call fires only on the tick whose frameIndex
                        // matches its first argument, so these calls form a timeline of effects
                        // through the action.
                        drawEffectAtFrame(4, x - 24, y, 5, 0, y + 30 - 1);
                        drawEffectAtFrame(4, x - 13, y - 28, 7, 0, y + 30 + 1);
                        drawEffectAtFrame(21, x - 24, y - 44, 4, 0, y + 30 + 1);
                        drawEffectAtFrame(22, x - 40, y - 30, 4, 0, y + 30 + 1);
                        drawEffectAtFrame(23, x - 32, y - 14, 4, 0, y + 30 + 1);
                        drawEffectAtFrame(24, x - 16, y - 14, 4, 0, y + 30 + 1);
                        drawEffectAtFrame(25, x - 8, y - 30, 4, 0, y + 30 + 1);
                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            battle.nextStep();
                            setTarget(x, y);
                        }
                        break;
                    }
                    case SPRITE_BLOCK: {
                        frameSequence = (new byte[]{1, 1, 1, 1, 6, 6, 6, 6,
                            6, 6, 6, 6, 7, 8, 9, 9, 9, 9, 9, 9, 1, 1, 1, 1, 1, 1, 1, 1});
                        dx = (short) Math.abs(targetX - homeX);
                        dy = (short) (targetY - homeY);
                        frameOffsets = (new short[][]{{0, 0, 0, 0, -12, -6, -3, -2, 0, -3,
                            -4, -3, -6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}});
                        // Lifts only the drawn position. The value is added to screenY after
                        // updateFrame, so logical y is unchanged; on frame 7 the sprite is drawn
                        // 53 pixels higher.
                        byte y_offset[] = {0, 0, 0, 0, -38, -48, -51, -53,
                            -53, -51, -48, -38, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0
                        };
                        updateFrame();
                        screenY += y_offset[frameIndex];

                        // frameIndex is never negative, so this runs on every tick of the action.
                        if (frameIndex >= 0) {
                            battle.drawBattleBg(0, 20);
                        }
                        // Frame 14 sets battle.shakeTicks to 8.
                        if (frameIndex == 14) {
                            battle.shakeTicks = 8;
                        }

                        drawEffectAtFrame(4, x, y - 38, 3, 0, 20 + y);
                        drawEffectAtFrame(13, x, y, 15, 0, 21);
                        // These effects use fixed offsets from the view origin instead of the
                        // fighter's position.
                        drawEffectAtFrame(16, 64, 170, 12, 0, 170 + 180);
                        drawEffectAtFrame(18, 40, 170, 12, 0, 170 + 180);
                        drawEffectAtFrame(20, 16, 170, 12, 0, 170 + 180);
                        drawEffectAtFrame(18, 89, 140, 12, 0, 170 + 180);
                        drawEffectAtFrame(20, 65, 140, 12, 0, 170 + 180);
                        drawEffectAtFrame(22, 41, 140, 12, 0, 170 + 180);
                        drawEffectAtFrame(18, 89, 210, 12, 0, 170 + 180);
                        drawEffectAtFrame(20, 65, 210, 12, 0, 170 + 180);
                        drawEffectAtFrame(22, 41, 210, 12, 0, 170 + 180);

                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            battle.nextStep();
                            setTarget(x, y);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;

            case 1:
                switch (action) {
                    case SPRITE_IDLE:
                        frameSequence = (new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1});
                        frameOffsets = null;
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = 0;
                        }
                        break;

                    case SPRITE_WALK:
                        // Plays frames 11, 11, then 12, and parks on the last frame instead of
                        // looping.
                        frameSequence = (new byte[]{11, 11, 12, 12, 12, 12, 12, 12});
                        frameOffsets = null;
                        updateFrame();

                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                        }
                        break;

                    case SPRITE_ATTACK:
                        frameSequence = (new byte[]{13, 13, 14, 15, 13, 0, 0});
                        frameOffsets = (new short[][]{{0, 5, -2, 4, 0, -5, -2},
                        {0, 0, 0, 0, 0, 0, 0}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            if (hp <= 0) {
                                setAction(SPRITE_SKILL);
                            } else {
                                setAction(SPRITE_IDLE);
                            }
                            x = homeX;
                            y = homeY;
                        }
                        break;

                    case SPRITE_HURT:
                        // Alternates frames 14 and 15 while shaking, looping until the action
                        // changes.
                        frameSequence = (new byte[]{14, 15, 14, 15});
                        frameOffsets = (new short[][]{{2, 0, -2, 0},
                        {0, 0, 0, 0}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = 0;
                        }
                        break;

                    case SPRITE_SKILL:
                        frameSequence = (new byte[]{16});
                        frameOffsets = null;
                        updateFrame();
                        break;

                    case SPRITE_DIE:
                        frameSequence = (new byte[]{1, 1, 1, 1, 2, 2, 2, 6,
                            6, 7, 7, 8, 9, 9, 9, 9});
                        short dx = (short) Math.abs(targetX - homeX);
                        short dy = (short) (targetY - homeY);
                        // Uses the same approach as type 0; after the pause, a further step of
                        // -20, -3, -2, -1 moves 26 pixels more, mirrored by facing.
                        frameOffsets = (new short[][]{{(short) -(dx - 8), -5,
                            -3,
                            0, 0, 0, 0, 0, 0, -20, -3, -2, -1, 0, 0, 0},
                        {(short) (dy == 0 ? 0 : (Math.abs((int) dy) - 8) * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1)), 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            battle.nextStep();
                            setTarget(x, y);
                        }
                        break;

                    case SPRITE_GUARD: {
                        frameSequence = (new byte[]{2, 2, 2, 2, 0});
                        dx = (short) Math.abs(homeX - targetX);
                        dy = (short) (homeY - targetY);
                        frameOffsets = (new short[][]{{3, 5,
                            (short) (dx - 16), 5, 3},
                        {(short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : (Math.abs((int) dy) - 16) * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1))}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            x = homeX;
                            y = homeY;
                            setAction(SPRITE_IDLE);
                            battle.nextStep();
                        }
                        break;
                    }
                    case SPRITE_CAST:
                        frameSequence = (new byte[]{0, 0, 0, 0, 2, 2, 2, 2,
                            2, 2, 0, 0, 0, 0});
                        frameOffsets = (new short[][]{{0, 0, 0, 0, 23, 2, 1,
                            0, 0, 0, -23, -2, -1, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            setAction(SPRITE_IDLE);
                            x = homeX;
                            y = homeY;
                        }
                        break;

                    case SPRITE_RUN: {
                        // Lasts 44 ticks: the three-tick approach, then several short dashes in
                        // the x steps that net -103 after the approach. setTarget then records the
                        // end point.
                        frameSequence = (new byte[]{1, 1, 1, 1, 2, 2, 2, 2, 6, 7, 8, 9, 6,
                            7, 8, 9, 2, 6, 7, 7, 8, 9, 9, 9, 9, 9, 2, 2
                            , 2, 2, 2, 2, 2, 2, 3, 4, 4, 5, 5, 5, 5, 5, 5, 5});
                        dx = (short) Math.abs(targetX - homeX);
                        dy = (short) (targetY - homeY);
                        frameOffsets = (new short[][]{{(short) -(dx - 8), -5,
                            -3,
                            0, 0, 0, 0, 0, 0, -14, -2, -1, 0, -16, -2,
                            -1, 0, 0, -18, -3, -2, -1, 0, 0, 0, 0, 37, 3,
                            2, 1, 0, 0, 0, 0, 0, -80, -3, -2, -1, 0, 0,
                            0, 0, 0},
                        {(short) (dy == 0 ? 0 : (Math.abs((int) dy) - 8) * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1)), 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0}});
                        updateFrame();
                        // The background is drawn only on frames 30 to 34.
                        if (frameIndex >= 30 && frameIndex <= 34) {
                            battle.drawBattleBg(0, 20);
                        }

                        drawEffectAtFrame(30, 0, y - 25, 8, 0, 21);
                        drawEffectAtFrame(30, 120, y - 25, 8, 0, 21);
                        drawEffectAtFrame(35, x, y, 2, 0, y + 20);
                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            battle.nextStep();
                            setTarget(x, y);
                        }
                        break;
                    }
                    case SPRITE_BLOCK: {
                        frameSequence = (new byte[]{1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2,
                            2, 2, 2, 2, 2, 2, 2, 2, 6, 6, 6, 6,
                            9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
                            9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9});
                        dx = (short) Math.abs(targetX - homeX);
                        dy = (short) (targetY - homeY);
                        frameOffsets = (new short[][]{{(short) -(dx - 8), -5,
                            -3, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                        {(short) (dy == 0 ? 0 : (Math.abs((int) dy) - 8) * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : 5 * (dy > 0 ? 1 : -1)),
                            (short) (dy == 0 ? 0 : 3 * (dy > 0 ? 1 : -1)), 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0, 0, 0, 0}});
                        updateFrame();

                        // From frame 4 on, the background and the battle's lines are drawn every
                        // tick. Lines are added on frames 25 to 38: two on frame 29 and three on
                        // frame 38.
                        if (frameIndex >= 4) {
                            battle.drawBattleBg(0, 20);
                            battle.drawLines();
                        }

                        if (frameIndex == 25) {
                            battle.addLine(150, 220, 20, 190, 0);
                        }
                        if (frameIndex == 26) {
                            battle.addLine(21, 135, 140, 135, 1);
                        }
                        if (frameIndex == 29) {
                            battle.addLine(30, 190, 120, 130, 1);
                        }
                        if (frameIndex == 29) {
                            battle.addLine(145, 130, 0, 180, 0);
                        }
                        if (frameIndex == 30) {
                            battle.addLine(120, 170, 16, 200, 0);
                        }
                        if (frameIndex == 31) {
                            battle.addLine(16, 150, 145, 210, 1);
                        }
                        if (frameIndex == 38) {
                            battle.addLine(144, 130, 10, 170, 0);
                        }
                        if (frameIndex == 38) {
                            battle.addLine(110, 170, 10, 170, 0);
                        }
                        if (frameIndex == 38) {
                            battle.addLine(144, 210, 10, 170, 0);
                        }

                        drawEffectAtFrame(4, x, y - 25, 1, 0, y + 30);

                        drawEffectAtFrame(12, x, y - 100, 9, 0, y + 31);
                        drawEffectAtFrame(20, 0, y - 21, 8, 0, 21);
                        drawEffectAtFrame(20, 120, y - 21, 8, 0, 21);
                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            battle.nextStep();
                            setTarget(x, y);
                        }
                        break;
                    }
                    case SPRITE_WIN:
                        frameSequence = (new byte[]{10, 10, 10, 10, 10, 10, 10, 10});
                        frameOffsets = null;
                        updateFrame();
                        if (frameIndex == 0) {
                            Effects.addEffect(x, y - 25, 1, 0, y + 30);
                        }
                        // Calls battle.nextStep before parking on the last frame; as with type 0,
                        // the call repeats on every later tick.
                        if (++frameIndex >= frameSequence.length) {
                            battle.nextStep();
                            frameIndex = frameSequence.length - 1;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 2:
                switch (action) {
                    case SPRITE_IDLE:
                        frameSequence = (new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1});
                        frameOffsets = null;
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = 0;
                        }
                        break;

                    case SPRITE_WALK:
                        frameSequence = (new byte[]{4, 5, 5, 6, 6, 5, 5, 6});
                        frameOffsets = null;
                        updateFrame();

                        if (++frameIndex >= frameSequence.length) {
                            // Wraps to index 4, so after the first pass only frames 6, 5, 5, 6
                            // repeat.
                            frameIndex = 4;
                        }
                        break;

                    case SPRITE_ATTACK:
                        frameSequence = (new byte[]{9, 9, 10, 10, 0, 0, 0});
                        frameOffsets = (new short[][]{{0, 5, -2, 4, 0, -5, -2},
                        {0, 0, 0, 0, 0, 0, 0}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            if (hp <= 0) {
                                setAction(SPRITE_SKILL);
                            } else {
                                setAction(SPRITE_IDLE);
                            }
                            x = homeX;
                            y = homeY;
                        }
                        break;

                    case SPRITE_HURT:
                        frameSequence = (new byte[]{9, 9, 10, 10});
                        frameOffsets = (new short[][]{{2, 0, -2, 0},
                        {0, 0, 0, 0}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = 0;
                        }
                        break;

                    case SPRITE_SKILL:
                        frameSequence = (new byte[]{11});
                        frameOffsets = null;
                        updateFrame();
                        break;

                    case SPRITE_DIE:
                        // Plays in place with no offsets, then parks, calling battle.nextStep on
                        // each further tick.
                        frameSequence = (new byte[]{2, 2, 3, 3, 7, 7, 8, 8, 7, 7});
                        frameOffsets = null;
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            battle.nextStep();
                        }
                        break;

                    case SPRITE_GUARD:
                        // Unlike types 0 and 1, this guard has no movement and no reset to home.
                        frameSequence = (new byte[]{0, 0, 1, 1});
                        frameOffsets = null;
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            setAction(SPRITE_IDLE);
                            battle.nextStep();
                        }
                        break;

                    case SPRITE_CAST:
                        frameSequence = (new byte[]{0, 0, 0, 0, 0, 0, 0,
                            0, 0, 0, 0, 0, 0, 0});
                        frameOffsets = (new short[][]{{0, 0, 0, 0, 23, 2, 1, 0, 0,
                            0, -23, -2, -1, 0}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            setAction(SPRITE_IDLE);
                            x = homeX;
                            y = homeY;
                        }
                        break;

                    case SPRITE_RUN:
                        // Lasts 48 ticks. The effect, arrow and background checks below read
                        // frameIndex before updateFrame and the increment, so they act on the
                        // frame about to be shown.
                        frameSequence = (new byte[]{2, 2, 2, 2, 2, 2, 2, 2, 2
                            , 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
                            4, 4, 5, 5, 6, 6, 5, 5, 6, 6, 5, 5, 6, 6, 5, 5, 6, 6, 5, 5, 6, 6, 4, 1});

                        if (frameIndex == 0) {
                            Effects.addEffect(x, y - 25, 1, 0, y + 30);
                        }

                        // Arrows are drawn from frame 7 on and the background from frame 25; six
                        // arrows are added over frames 8, 10 and 11.
                        if (frameIndex >= 7) {
                            battle.drawArrows();
                        }

                        if (frameIndex >= 25) {
                            battle.drawBattleBg(0, 20);
                        }

                        if (frameIndex == 8) {
                            battle.addArrow(170, 160, 250, 200, 55, 170, 12, 0);
                            battle.addArrow(165, 124, 240, 96, 46, 140, 13, 0);
                            battle.addArrow(200, 110, 245, 60, 65, 110, 15, 0);
                        }
                        if (frameIndex == 10) {
                            battle.addArrow(175, 87, 236, 40, 60, 136, 15, 0);
                            battle.addArrow(216, 76, 240, 144, 84, 175, 16, 0);
                        }
                        if (frameIndex == 11) {
                            battle.addArrow(224, 124, 265, 96, 84, 128, 17, 0);
                        }

                        frameOffsets = null;
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            battle.nextStep();
                        }
                        break;

                    case SPRITE_WIN:
                        frameSequence = (new byte[]{2, 2, 2, 2, 2, 2, 2, 2});
                        frameOffsets = null;
                        updateFrame();
                        if (frameIndex == 0) {
                            Effects.addEffect(x, y - 25, 1, 0, y + 30);
                        }
                        if (++frameIndex >= frameSequence.length) {
                            // Parks one frame early. The next tick shows the last frame without
                            // calling nextStep, and the tick after calls it again, so
                            // battle.nextStep runs every second tick while the action stays.
                            frameIndex = frameSequence.length - 2;
                            battle.nextStep();
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                switch (action) {
                    case SPRITE_IDLE:
                        // Default-branch sequences are zero-filled, so only their length matters:
                        // every tick shows frame 0, and the length sets the timing. Idle never
                        // advances frameIndex.
                        frameSequence = (new byte[8]);
                        frameOffsets = null;
                        updateFrame();
                        break;

                    case SPRITE_WALK:
                        frameSequence = (new byte[8]);
                        frameOffsets = null;
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = 0;
                        }
                        break;

                    case SPRITE_ATTACK:
                        frameSequence = (new byte[6]);
                        // Six steps that sum to 0, then the fighter idles at home.
                        frameOffsets = (new short[][]{{5, -2, 4, 0, -5, -2},
                        {0, 0, 0, 0, 0, 0}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            setAction(SPRITE_IDLE);
                            x = homeX;
                            y = homeY;
                        }
                        break;

                    case SPRITE_HURT:
                        frameSequence = (new byte[4]);
                        frameOffsets = (new short[][]{{2, 0, -2, 0},
                        {0, 0, 0, 0}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = 0;
                        }
                        break;

                    case SPRITE_SKILL:
                        frameSequence = (new byte[17]);
                        // There are 18 x and y entries for 17 frames. The first five ticks make a
                        // 16-pixel step, mirrored by facing, and each later tick moves by targetX
                        // and targetY again.
                        frameOffsets = (new short[][]{{10, 3, 2, 1, 0,
                            targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, targetX, 0},
                        {0, 0, 0, 0, 0,
                            targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, targetY, 0}});

                        // Odd frames from 5 on set skipDraw, which in draw only drops the
                        // mirroring. Once the last frame is reached, draw stops showing units with
                        // unitIndex 3 or more.
                        if (frameIndex >= 5 && frameIndex % 2 == 1) {
                            skipDraw = true;
                        }
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            // Parks without calling battle.nextStep.
                            frameIndex = frameSequence.length - 1;
                        }
                        break;

                    case SPRITE_DIE:
                        frameSequence = (new byte[12]);
                        // Slides -15, -4, -3, -2, -1, 25 pixels in all and mirrored by facing,
                        // then holds, calling battle.nextStep on every later tick.
                        frameOffsets = (new short[][]{{-15,
                            -4,
                            -3,
                            -2, -1, 0, 0, 0, 0, 0, 0, 0},
                        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            battle.nextStep();
                        }
                        break;

                    case SPRITE_GUARD:
                        frameSequence = (new byte[4]);
                        // Moves 20, 3, 2, then snaps home and returns to idle before
                        // battle.nextStep.
                        frameOffsets = (new short[][]{{20, 3, 2, 0},
                        {0, 0, 0, 0}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            setAction(SPRITE_IDLE);
                            x = homeX;
                            y = homeY;
                            battle.nextStep();
                        }
                        break;

                    case SPRITE_CAST:
                        frameSequence = (new byte[19]);
                        // Goes out 18, 2, 1, pauses, then comes back -18, -2, -1 over 19 ticks,
                        // netting zero.
                        frameOffsets = (new short[][]{{0, 0, 0, 0, 18, 2, 1, 0, 0,
                            0, 0, 0, 0, 0, 0, -18, -2, -1, 0},
                        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}});
                        updateFrame();
                        if (++frameIndex >= frameSequence.length) {
                            setAction(SPRITE_IDLE);
                            x = homeX;
                            y = homeY;
                        }
                        break;

                    case SPRITE_WIN:
                        frameSequence = (new byte[13]);
                        // The same 25-pixel slide as the default SPRITE_DIE, one tick longer, with
                        // an effect on frame 5.
                        frameOffsets = (new short[][]{{-15,
                            -4,
                            -3,
                            -2, -1, 0, 0, 0, 0, 0, 0, 0, 0},
                        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}});
                        updateFrame();
                        if (frameIndex == 5) {
                            Effects.addEffect(x, y - 25, 1, 0, y + 30);
                        }
                        if (++frameIndex >= frameSequence.length) {
                            frameIndex = frameSequence.length - 1;
                            battle.nextStep();
                        }
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Restarting at frame 0 keeps frameIndex inside the new sequence. For example, leaving a
     * 28-frame action at index 27 for the 10-frame idle would otherwise index past its end in
     * updateFrame. The old action goes to the shared static previousAction.
     */
    public void setAction(byte newAction) {
        frameIndex = 0;
        previousAction = action;
        action = newAction;
    }

    /**
     * Spawns the effect only on the tick whose frameIndex equals frame, at the given offsets from
     * GameMap.viewX and GameMap.viewY. Callers invoke it before the increment, so it fires once
     * per pass through the sequence.
     */
    void drawEffectAtFrame(int frame, int offX, int offY, int effectId, int arg1, int arg2) {
        if (frameIndex == frame) {
            Effects.addEffect(GameMap.viewX + offX,
                    GameMap.viewY + offY, effectId, arg1,
                    arg2);
        }
    }

    /**
     * Narrows both coordinates to short.
     */
    void setTarget(int tx, int ty) {
        targetX = (short) tx;
        targetY = (short) ty;
    }

    /**
     * Unit rows 0 and 1 start with three inactive slots, and row 2 starts with all three slots
     * active, pointing at equip indices 14, 28 and 34. Any other unitIndex keeps its current
     * slots.
     */
    void initBuffs() {
        switch (unitIndex) {
            case 0:
            case 1:
                buffs = new byte[][]{{0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
                break;

            case 2:
                buffs = new byte[][]{{1, 0, 14}, {1, 0, 28}, {1, 0, 34}};
                break;
        }
    }

}
