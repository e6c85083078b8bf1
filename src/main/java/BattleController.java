/*
 * Runs one turn-based battle between a party and an enemy group as a frame-driven state machine:
 * setupUnits builds and places both Fighter arrays, update advances the current mode once per
 * frame, onKeyPressed moves cursors and switches modes, and draw renders the scene plus whatever
 * the mode shows. Control state is shared through mode, previousMode and the static phase and
 * stepCount counters, and setMode zeroes phase on every switch, so code that needs a cursor value
 * sets it after calling setMode. Each turn, pickNextActor picks the fastest living unit that
 * hasn't acted and start-of-turn statuses run. Then the action menu or the enemy AI chooses a
 * skill, selectTargets and castSkill fix the targets and their hit values, and runSkillAnimation
 * or runHealSequence applies them frame by frame before endTurn returns to actor selection. Once a
 * side is wiped out, the result mode pays rewards, levels units up and teaches skills.
 */
import java.util.Vector;

/**
 * Battle state is split: units, selections and timers of the current battle are instance fields,
 * while the cursor and step counters, round, auto and pause flags are static, so every instance
 * shares them and they keep their values after release().
 */
public final class BattleController {

    // <editor-fold defaultstate="collapsed" desc="Statics">
    static Game game;

    // </editor-fold>
    MainCanvas view;

    /**
     * Indexed by activeIndex values below 10. Entries for party ids 0–2 are the very Game.fighters
     * objects, so HP, MP, EXP, level and energy changes made during battle stay on them
     * afterwards.
     */
    Fighter players[]; //玩家队伍

    /**
     * Addressed as enemies[activeIndex - 10] when an enemy acts; setupUnits creates a fresh
     * Fighter for every entry, loaded by type id.
     */
    Fighter enemies[]; //敌人队伍

    /**
     * Holds the Game.skills entry itself, as selectActionType stores the array element. castSkill,
     * applyDamage, gainRage, runSkillAnimation, tryCombo and applyBuffs all read it, so it has to
     * be set before castSkill runs.
     */
    private Skill currentSkill; //当前激活的技能

    private Item currentItem; //当前使用的物品

    /**
     * Static and reused by several modes: the action-bar cursor (0–5) in the top menu, the target
     * cursor index during target selection, a frame counter during the opening wait and the defeat
     * message, and the stage of the result screen (0 victory, 1–49 level-ups, 50–99 skill
     * learning, 100 and up done). setMode resets it to 0.
     */
    static int phase = 0; // 菜单光标/阶段计数

    /**
     * Target category of the current skill or item. It decides which cursor moves are allowed, how
     * selectTargets builds the target list and where getActiveIndex puts the first cursor.
     */
    byte actionType; //目标类型

    static final byte MAX_SLOTS = 10;

    /**
     * Shared step counter for the timed sequences (status processing, skill animation, item
     * healing, result pages). Each sequence compares it with fixed step numbers, and most mode
     * switches reset it to 0.
     */
    static int stepCount = 0;

    /**
     * Holds one of the STATE_ values. It is only written through setMode, which also records
     * previousMode and clears phase.
     */
    byte mode = 0; //战斗模式

    /**
     * Tells target selection whether it was entered from the action menu, the skill list or the
     * item bag, both to choose the confirm path and to return there on cancel.
     */
    byte previousMode = 0; //上一战斗模式

    /**
     * Written by showBattleResult right before MainCanvas is switched to state 15.
     */
    public static int battleResult; // 0=全灭 1=胜利

    private boolean inputReady = true; //是否接受输入

    /**
     * When false, choosing escape only shows a dialog, and drawActionBar covers the escape icon
     * with image 181.
     */
    static boolean canEscape = true;

    /**
     * Decides where a wiped-out party leads: when false, update jumps straight to MainCanvas state
     * 43; when true, the result screen with its defeat message is shown instead.
     */
    static boolean allowRetreat = false;

    static boolean autoMode; //自动

    /**
     * Counts completed rounds from 0. advanceRound increments it, and the AI patterns in
     * pickEnemyAction key their skill choice on it modulo 3, 4, 6 or 8.
     */
    static int round; //回合数

    /**
     * While set, unit animations still tick in update but no mode logic runs, and draw dims the
     * screen and hides the auto label, the party cards and the opening message.
     */
    static boolean paused; //暂停

    /**
     * Outcome of the escape roll made during the escape animation. It is cleared at battle start
     * and again whenever escape is chosen.
     */
    static boolean escaped = false; //逃脱成功

    static byte battleEventId = -1;

    /**
     * Mode values as the handlers actually use them: IDLE is the opening wait, SELECT_ACTION picks
     * the next actor, SELECT_TARGET is the top action menu, SKILL_CAST is target selection, MOVE
     * the item bag, ATTACK_ANIM the skill list, DEFEND the shop list, SPECIAL the buy-quantity
     * dialog, RESULT the paid-item menu, ITEM_USE start-of-turn status processing, CONFIRM the
     * enemy decision, ANIMATE the skill animation, ENEMY_TURN the item-heal animation and
     * ROUND_END the end-of-battle screen.
     */
    protected static final byte STATE_NONE = -1;
    protected static final byte STATE_IDLE = 0;
    protected static final byte STATE_SELECT_ACTION = 1;
    protected static final byte STATE_SELECT_TARGET = 2;
    protected static final byte STATE_CONFIRM = 3;
    protected static final byte STATE_SKILL_CAST = 4;
    protected static final byte STATE_ANIMATE = 5;
    protected static final byte STATE_ITEM_USE = 6;
    protected static final byte STATE_MOVE = 7;
    protected static final byte STATE_ENEMY_TURN = 9;
    protected static final byte STATE_ATTACK_ANIM = 10;
    protected static final byte STATE_ROUND_END = 11;
    protected static final byte STATE_DEFEND = 12;
    protected static final byte STATE_SPECIAL = 13;
    protected static final byte STATE_RESULT = 14;

    // 战斗槽位坐标
    public static final short POS_40 = 40;
    public static final short POS_65 = 65;
    public static final short POS_140 = 140;
    public static final short POS_170 = 170;
    public static final short POS_210 = 210;

    /**
     * Lines for the result panel. showVictory, showLevelUp and showLearnSkill fill it at step 0;
     * null at a later step means there is nothing more of that kind, which moves the result stage
     * on.
     */
    String[] messages; //提示信息

    /**
     * Counts showMessageList calls, clamped to the last slide index (3), and cleared when a key
     * advances a result page.
     */
    int messageTimer; //显示多行提示

    /**
     * Recomputed from PayPointSender.smsRemaining on every showVictory call, as is goldMultiplier,
     * so the initial 1 only holds until the first victory frame.
     */
    byte expMultiplier = 1; //经验倍数

    byte goldMultiplier = 1; //金钱倍数

    /**
     * Static, so it accumulates across battles; showVictory adds each victory's multiplied
     * experience to it under the condition it checks there.
     */
    static short bonusExp = 0; //额外经验

    public static final byte SPEED_LIMIT = 40;

    /**
     * Index into players or enemies; which array it refers to depends on actionType and on which
     * side acts (see selectTargets). It is set from phase on a manual confirm, or by
     * pickRandomEnemy and pickTargetByType.
     */
    byte selectedTarget; //玩家选择的目标

    static final byte TARGET_LIMIT = 5;

    static final byte TARGET_LIMIT_BASE = 3;

    /**
     * Set by endTurn and cleared at the start of every runSkillAnimation frame.
     */
    boolean turnEnded; //当前回合结束

    /**
     * Advanced once per applyEffectFrame call and matched against the skill's cueFrame and
     * frameTicks to time the hits. endTurn and tryCombo reset it, so each swing counts from 0.
     */
    private int frameCounter;//帧计数器 每动画加1

    /**
     * Row 0 is the x shift and row 1 the y shift for a popup of a given age. With 9 columns a
     * popup lives for 9 updatePopups calls; e.g. at age 4 a number is drawn 30 px above the point
     * where it was added.
     */
    byte OFFSETS[][] = {{0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, -12, -18, -26, -30, -32, -35, -35, -35}}; //数值跳动位移

    /**
     * Each element is int[5] {value, kind (0 damage, 1 heal, 2 combo icon), x, y, age}. addPopup
     * creates them, and updatePopups draws, ages and removes them.
     */
    Vector popups = new Vector(); //数值弹窗列表

    /**
     * Indexed by Game.camera.battleBgId to get the image id that drawBackgroundLayer draws.
     */
    public static final short BG_IMAGES[] = {0, 2, 1, 2}; //背景图

    /**
     * Rebuilt by selectTargets for every action. castSkill, applyEffectFrame, applyBuffs and
     * runHealSequence iterate it, and passives are applied to targets[0].
     */
    private Fighter targets[]; //当前技能影响到的目标

    /**
     * Party members use their array index and enemies their index plus 10, so 11 means enemies[1].
     * It is set by pickNextActor.
     */
    byte activeIndex = 0; //当前行动单位索引

    /**
     * 构造函数
     */
    public BattleController(Game game) {
        // Game is kept in a static field, so constructing another controller replaces the
        // reference that every instance uses.
        BattleController.game = game;
        // Taken once from the static MainCanvas.mainCanvas, so that canvas must already exist when
        // the controller is built.
        view = MainCanvas.mainCanvas;
    }

    /**
     * drawMenu
     */
    void drawMenu() {
        // Draws the paid-item offer panel shown in STATE_RESULT: a framed box centred
        // horizontally, six lines of text 20 px apart with the last line in a different colour,
        // and two soft-key labels below.
        String message[] = {"禁招：邪皇碧磷阵", "威力巨大，玉石俱焚", "只需2元", "即可秒杀一切敌人", "还可赠送您8000金币", "推荐BOSS战使用"};
        int gap = 4587368;
        int textRows[] = {16460587, 16460587, 16460587, 16460587, 16460587, gap};
        short menuWidth = 168;
        short menuHeight = 140;
        // Horizontal centring subtracts the real width, but vertical centring uses 120 instead of
        // menuHeight, so the box sits 10 px lower than exact centre; e.g. a 320-high screen gives
        // y 100 rather than 90.
        short x = (short) ((GameMap.screenWidth - menuWidth) / 2);
        short y = (short) ((GameMap.screenHeight - 120) / 2);
        view.drawFrame((short) 251, view.frameTiles, GameMap.viewX + x, GameMap.viewY + y, menuWidth, menuHeight, 15062383, 1000, false);
        for (int i = 0; i < message.length; i++) {
            GameImages.queueTextOutline((byte) 4, message[i], GameMap.viewX + x + menuWidth / 2, GameMap.viewY + y + 10 + i * 20, 33, 2828842, textRows[i], 1000);
        }

        // Left and right soft-key labels. In STATE_RESULT, key -6 calls
        // PayPointSender.openPayment(9) and key -7 returns to the action menu.
        GameImages.queueTextOutline((byte) 4, "确定", GameMap.viewX + x + 3, GameMap.viewY + y + 120 - 2 + 20, 36, 2828842, 16775337, 1000);
        GameImages.queueTextOutline((byte) 4, "取消", GameMap.viewX + x + menuWidth - 2, GameMap.viewY + y + 120 - 2 + 20, 40, 2828842, 16775337, 1000);
    }

    /**
     * setupUnits
     */
    public void setupUnits(byte party[], byte enemyTypes[]) {
        // Builds both sides for a new battle: fighters are created or fetched, placed and reset,
        // and the per-battle flags are cleared. mode and phase are not touched here.
        int i;
        players = new Fighter[party.length];
        for (i = 0; i < party.length; i++) {
            // Ids 0–2 reuse the persistent Game.fighters objects, so their progress stays after
            // the battle; higher ids get a temporary Fighter filled by loadUnit.
            if (party[i] >= 3) {
                players[i] = new Fighter(game);
                players[i].loadUnit(party[i]);
            } else {
                players[i] = Game.fighters[party[i]];
            }
        }
        enemies = new Fighter[enemyTypes.length];
        for (i = 0; i < enemyTypes.length; i++) {
            enemies[i] = new Fighter(game);
            enemies[i].loadUnit(enemyTypes[i]);
        }
        // resetUnits has to run after both arrays are filled, since it places units by array
        // length and reads every entry.
        resetUnits();
        resetTurnFlags();
        autoMode = false;
        escaped = false;
        Game.gameOver = true;
        // Rounds are numbered from 0, the first value the enemy AI patterns see.
        round = 0;
        turnEnded = false;
    }

    public void release() {
        // Only the arrays and selections are dropped. Static state such as phase, round and
        // autoMode keeps its values, and update or draw would fail on the null arrays until
        // setupUnits runs again.
        players = null;
        enemies = null;
        currentSkill = null;
        currentItem = null;
    }

    /**
     * resetUnits
     */
    private void resetUnits() {
        // The party stands on the right at screenWidth - 65 and the enemies on the left at x 65,
        // in rows at y 140, 170 and 210. With three units, the middle one stands 25 px closer to
        // its own screen edge (screenWidth - 40 or x 40). Side sizes other than 1–3 leave
        // positions unchanged.
        switch (players.length) {
            case 1: // Single: center vertical
                players[0].x = GameMap.screenWidth - POS_65;
                players[0].y = POS_170;
                break;
            case 2: // Two: stacked pair
                players[0].x = GameMap.screenWidth - POS_65;
                players[0].y = POS_140;
                players[1].x = GameMap.screenWidth - POS_65;
                players[1].y = POS_210;
                break;
            case 3: // Three: diamond
                players[0].x = GameMap.screenWidth - POS_65;
                players[0].y = POS_140;
                players[1].x = GameMap.screenWidth - POS_40;
                players[1].y = POS_170;
                players[2].x = GameMap.screenWidth - POS_65;
                players[2].y = POS_210;
                break;
        }
        switch (enemies.length) {
            case 1: // Single: center vertical
                enemies[0].x = POS_65;
                enemies[0].y = POS_170;
                break;
            case 2: // Two: stacked pair
                enemies[0].x = POS_65;
                enemies[0].y = POS_140;
                enemies[1].x = POS_65;
                enemies[1].y = POS_210;
                break;
            case 3: // Three: up wedge
                enemies[0].x = POS_65;
                enemies[0].y = POS_140;
                enemies[1].x = POS_40;
                enemies[1].y = POS_170;
                enemies[2].x = POS_65;
                enemies[2].y = POS_210;
                break;
        }
        // homeX and homeY are where a failed escape puts the unit back.
        for (int i = 0; i < players.length; i++) {
            players[i].homeX = players[i].x;
            players[i].homeY = players[i].y;
            players[i].doubleEffect = false;
            players[i].targetable = false;
            players[i].effectValues = null;
            // facingLeft also marks the side: false for the party here and true for enemies below.
            // updateStatusEffects, runSkillAnimation and the drawing offsets all rely on it.
            players[i].facingLeft = false;
            players[i].acted = false;
            players[i].setAction((byte) 0);
            players[i].frameIndex = Game.randomInt(7); // reset animation offset
            resetStatusEffects(players[i]); // clear active buffs/debuffs from prior battle
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].homeX = enemies[i].x;
            enemies[i].homeY = enemies[i].y;
            enemies[i].doubleEffect = false;
            enemies[i].targetable = false;
            enemies[i].effectValues = null;
            enemies[i].facingLeft = true;
            enemies[i].acted = false;
            enemies[i].setAction((byte) 0);
            resetStatusEffects(enemies[i]); // clear active buffs/debuffs from prior battle
        }
    }               // initialize unit positions, animations, and status effects for both sides

    /**
     * Clears the per-action hit results (crit flag, hit flag, computed values) on every unit. It
     * is called at setup and by endTurn, so each action starts from clean flags.
     */
    private void resetTurnFlags() {
        int i;
        for (i = 0; i < players.length; i++) {
            players[i].doubleEffect = false;
            players[i].targetable = false;
            players[i].effectValues = null;
        }
        for (i = 0; i < enemies.length; i++) {
            enemies[i].doubleEffect = false;
            enemies[i].targetable = false;
            enemies[i].effectValues = null;
        }
    }

    /**
     * onKeyPressed
     *
     * @param key 按键（数字键：左=52 上=50 右=54 下=56 设备键：左=-3 上=-1 右=-4 下=-2 选择=-5 或-6）
     */
    public void onKeyPressed(int key) {
        // Key 48 first turns auto mode off in any mode. In the action menu, the case below then
        // toggles it, so pressing 48 there ends with auto on whatever the prior value was
        // (false→true, or true→false→true).
        if (key == 48) {
            // 停止自动战斗
            autoMode = false;
        }
        switch (mode) {
            // 顶层行动菜单
            case STATE_SELECT_TARGET:
                if (inputReady) {
                    switch (key) {
                        case -6:
                        case -5:
                        case 53: // 选择
                            switch (phase) {
                                // 普通攻击
                                case 0:
                                    // The normal attack is the class's base skill id from
                                    // getUnitKind, loaded like any other skill so that its
                                    // typeCode sets actionType.
                                    selectActionType(getUnitKind(players[activeIndex]));
                                    setMode(STATE_SKILL_CAST);
                                    // This has to come after setMode, which zeroes phase.
                                    // getActiveIndex then puts the target cursor on the actor's
                                    // own slot for ally-side types, or on the first living enemy
                                    // for enemy-side types.
                                    phase = getActiveIndex();
                                    break;
                                // 技能列表
                                case 1:
                                    setMode(STATE_ATTACK_ANIM);
                                    view.actionCursor = 0;
                                    break;
                                // 物品
                                case 2:
                                    view.selectedSlot = 0;
                                    view.refreshBagSlots();
                                    setMode(STATE_MOVE);
                                    break;
                                // 商店
                                case 3:
                                    view.setShopItems(new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14});
                                    view.selectedSlot = 0;
                                    MainCanvas.priceScale = 150;
                                    setMode(STATE_DEFEND);
                                    break;
                                // 逃跑
                                case 4:
                                    if (canEscape) {
                                        // Escape loads skill 19 and goes straight to the animation
                                        // with no target step. stepCount and escaped are cleared
                                        // so that runSkillAnimation starts a fresh escape roll.
                                        selectActionType(19);
                                        setMode(STATE_ANIMATE);
                                        stepCount = 0;
                                        escaped = false;
                                    } else {
                                        MainCanvas.showDialog(new String[]{"不能逃跑！"});
                                    }
                                    break;
                                // 付费菜单
                                case 5:
                                    setMode(STATE_RESULT);
                                    break;
                            }
                            break;
                        case -4:
                        case 54: // 右
                            // The cursor stops at both ends instead of wrapping: right from 5
                            // stays at 5, and left from 0 stays at 0.
                            phase = phase == 5 ? 5 : phase + 1;
                            break;
                        case -3:
                        case 52: // 左
                            phase = phase == 0 ? 0 : phase - 1;
                            break;
                        // 开启/关闭自动战斗
                        case 48:
                            autoMode = !autoMode;
                            break;
                    }
                }
                break;
            // 选择目标
            case STATE_SKILL_CAST:
                switch (key) {
                    case -11:
                    case -7: // 取消 - 返回上一菜单
                        // Returns to the menu that opened target selection, because setMode
                        // recorded that menu as previousMode on entry.
                        setMode(previousMode);
                        break;
                    case -6:
                    case -5:
                    case 53: // 选择
                        // previousMode tells which menu chose the action: attacks and skills go
                        // through castSkill and the skill animation, while items go through
                        // consumeItem and the heal sequence.
                        switch (previousMode) {
                            // 攻击或技能
                            case STATE_SELECT_TARGET:
                            case STATE_ATTACK_ANIM:
                                if (isValidTarget(actionType, phase)) {
                                    selectedTarget = (byte) phase;
                                    // Order matters: the target index is stored first,
                                    // selectTargets turns it into the targets array, and castSkill
                                    // then rolls hits and fills effectValues on those targets
                                    // before the animation reads them.
                                    selectTargets(actionType);
                                    castSkill(players[activeIndex]);
                                    setMode(STATE_ANIMATE);
                                    stepCount = 0;
                                    game.applySkill(players[activeIndex], currentSkill);
                                } else {
                                    MainCanvas.showDialog(new String[]{"目标不符合"});
                                }
                                break;
                            // 物品
                            case STATE_MOVE:
                                if (isValidTarget(actionType, phase)) {
                                    selectedTarget = (byte) phase;
                                    selectTargets(actionType);
                                    stepCount = 0;
                                    // One unit of the selected bag slot is used up at confirm
                                    // time, before the heal animation plays.
                                    game.consumeItem(view.slotIds[view.selectedSlot], 1, (byte) 0, false);
                                    setMode(STATE_ENEMY_TURN);
                                } else {
                                    MainCanvas.showDialog(new String[]{"目标不符合"});
                                }
                                break;
                        }
                        break;
                    case -2:
                    case 56: // 下 - 下一个目标
                        // Tries the next slot, then the one after, so the cursor can hop over one
                        // invalid unit. E.g. with enemy 1 dead and the cursor on 0,
                        // canUseAction(3, 1) fails and (3, 2) succeeds, so phase becomes 2. For
                        // group types canUseAction is false, so the cursor stays put.
                        if (canUseAction(actionType, phase + 1)) {
                            phase++;
                        } else if (canUseAction(actionType, phase + 2)) {
                            phase += 2;
                        }
                        break;
                    case -1:
                    case 50: // 上 - 上一个目标
                        if (canUseAction(actionType, phase - 1)) {
                            phase--;
                        } else if (canUseAction(actionType, phase - 2)) {
                            phase -= 2;
                        }
                        break;
                }
                break;
            // 物品栏
            case STATE_MOVE:
                switch (key) {
                    case -11:
                    case -7: // 取消
                        setMode(STATE_SELECT_TARGET);
                        break;
                    case -6:
                    case -5:
                    case 53: // 选择
                        // view.canSelect is refreshed every frame by drawHeader from the
                        // highlighted bag cell, so an empty cell can't be chosen.
                        if (view.canSelect) {
                            // Game.slots[id][2] supplies the item type. selectItem sets
                            // currentItem and actionType before target selection opens.
                            selectItem(Game.slots[view.slotIds[view.selectedSlot]][2]);
                            setMode(STATE_SKILL_CAST);
                        }
                        break;
                    case -4:
                    case 54: // 右
                        // Left and right move one cell; up and down move one row of view.slotStep
                        // cells. A move that would leave 0..Game.maxSlots-1 is ignored; e.g. with
                        // a slotStep of 5 and 15 slots, down from 12 stays at 12.
                        view.selectedSlot = (byte) (view.selectedSlot + 1 < Game.maxSlots ? view.selectedSlot + 1 : view.selectedSlot);
                        break;
                    case -3:
                    case 52: // 左
                        view.selectedSlot = (byte) (view.selectedSlot - 1 >= 0 ? view.selectedSlot - 1 : view.selectedSlot);
                        break;
                    // 下 - 向下移动一格
                    case -2:
                    case 56:
                        view.selectedSlot = (byte) (view.selectedSlot + view.slotStep < Game.maxSlots ? view.selectedSlot + view.slotStep : view.selectedSlot);
                        break;
                    // 上 - 向上移动一格
                    case -1:
                    case 50:
                        view.selectedSlot = (byte) (view.selectedSlot - view.slotStep >= 0 ? view.selectedSlot - view.slotStep : view.selectedSlot);
                        break;
                }
                break;
            // 技能列表
            case STATE_ATTACK_ANIM:
                switch (key) {
                    case -11:
                    case -7: // 取消 - 返回行动菜单
                        setMode(STATE_SELECT_TARGET);
                        break;
                    case -6:
                    case -5:
                    case 53: // 选择
                        // Needs both a skill list and a selectable entry. The chosen id comes from
                        // the actor's skillIds at the list cursor.
                        if (players[activeIndex].skillIds != null && view.canSelect) {
                            selectActionType(players[activeIndex].skillIds[view.actionCursor]);
                            setMode(STATE_SKILL_CAST);
                            phase = getActiveIndex();
                        }
                        break;
                    case -2:
                    case 56: // 下
                        // The list cursor is clamped to 0..listLength-1 instead of wrapping.
                        view.actionCursor = (byte) (view.actionCursor == view.listLength - 1 ? view.listLength - 1 : view.actionCursor + 1);
                        break;
                    case -1:
                    case 50: // 上
                        view.actionCursor = (byte) (view.actionCursor == 0 ? 0 : view.actionCursor - 1);
                        break;
                }
                break;
            // 战斗结算：提示显示完毕后推进
            case STATE_ROUND_END:
                // A key only advances a result page once stepCount reaches 3, when the panel has
                // slid fully in. Incrementing phase and zeroing stepCount makes the current stage
                // recompute its page (the next level-up or skill) on the following frame.
                if (stepCount >= 3) {
                    phase += 1;
                    stepCount = 0;
                    messageTimer = 0;
                }
                break;
            // 商店物品列表
            case STATE_DEFEND:
                switch (key) {
                    case -11:
                    case -7: // 取消
                        setMode(STATE_SELECT_TARGET);
                        break;
                    case -6:
                    case -5:
                    case 53: // 选择
                        // Only cells with a nonzero count can be bought, and the quantity dialog
                        // opens at 1.
                        if (view.bagCounts[view.selectedSlot][0] != 0) {
                            view.cursorRow = 1;
                            setMode(STATE_SPECIAL);
                        }
                        break;
                    case -4:
                    case 54: // 右
                        view.selectedSlot = (byte) (view.selectedSlot + 1 < Game.maxSlots ? view.selectedSlot + 1 : view.selectedSlot);
                        break;
                    case -3:
                    case 52: // 左
                        view.selectedSlot = (byte) (view.selectedSlot - 1 >= 0 ? view.selectedSlot - 1 : view.selectedSlot);
                        break;
                    // 下 - 向下移动一格
                    case -2:
                    case 56:
                        view.selectedSlot = (byte) (view.selectedSlot + view.slotStep < Game.maxSlots ? view.selectedSlot + view.slotStep : view.selectedSlot);
                        break;
                    // 上 - 向上移动一格
                    case -1:
                    case 50:
                        view.selectedSlot = (byte) (view.selectedSlot - view.slotStep >= 0 ? view.selectedSlot - view.slotStep : view.selectedSlot);
                        break;
                }
                break;
            // 购买确认（数量 1-9）
            case STATE_SPECIAL:
                switch (key) {
                    case -7: // 取消
                        setMode(STATE_DEFEND);
                        break;
                    case -6:
                    case -5:
                    case 53: // 选择
                        // Option 0 only sets view.confirmed; this method does not carry out the
                        // purchase itself.
                        switch (view.option) {
                            // 确认
                            case 0:
                                view.confirmed = true;
                                break;
                            // 取消
                            case 1:
                                setMode(STATE_DEFEND);
                                break;
                        }
                        break;
                    // 左/右 - 切换确认与取消
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        view.option = (byte) (view.option == 0 ? 1 : 0);
                        break;
                    case -2:
                    case 56: // 下 - 数量减一（循环）
                        // The quantity wraps within 1..9: down from 1 gives 9, and up from 9 gives
                        // 1.
                        view.cursorRow = (byte) (view.cursorRow == 1 ? 9 : view.cursorRow - 1);
                        break;
                    case -1:
                    case 50: // 上 - 数量加一（循环）
                        view.cursorRow = (byte) (view.cursorRow == 9 ? 1 : view.cursorRow + 1);
                        break;
                }
                break;
            // 付费菜单
            case STATE_RESULT:
                switch (key) {
                    case -7:
                        setMode(STATE_SELECT_TARGET);
                        break;
                    case -6:
                        // Key -6 opens payment point 9 and key -7 goes back to the action menu;
                        // other keys do nothing here.
                        PayPointSender.openPayment(9);
                        break;
                }
                break;
        }
    }

    /**
     * getUnitKind 方法
     * <p>
     * 根据单位职业获取普通攻击技能编号
     */
    private byte getUnitKind(final Fighter fighter) {
        // Both the manual attack and autoAttack use the returned id directly as an index into
        // Game.skills.
        switch (fighter.unitType) {
            case 0: {
                return 0;
            }
            case 1: {
                return 5;
            }
            case 2: {
                return 10;
            }
            default: {
                return 0;
            }
        }
    }

    /**
     * update
     */
    public void update() {
        // Runs once per frame. Screen shake and every unit's animation advance first, even while
        // paused; only after that does the current mode's logic run.
        Game.shakeScreen();
        // 每帧推进单位动画定时器
        for (int i = 0; i < players.length; i++) {
            players[i].animate();
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].animate();
        }
        if (paused) {
            return;
        }
        switch (mode) {
            case STATE_IDLE:
                // 开场等待
                phase += 1;
                // The opening wait lasts ten update calls, counted in phase.
                if (phase >= 10) {
                    setMode(STATE_SELECT_ACTION);
                }
                break;
            case STATE_SELECT_ACTION:
                // The end check runs before any actor is picked. A wiped-out party without
                // allowRetreat skips the result screen and goes straight to MainCanvas state 43.
                if (allPartyDown() || allEnemiesDead()) {
                    if (allPartyDown() && !allowRetreat) {
                        MainCanvas.setState((byte) 43);
                    } else {
                        setMode(STATE_ROUND_END);
                        stepCount = 0;
                    }
                } else {
                    // 检查是否所有角色都已行动完毕 → 新回合
                    if (advanceRound()) {
                        // 重置所有回合行动标记
                        resetActedFlags();
                    }
                    // 选择下一个行动角色
                    activeIndex = pickNextActor();
                    // Each turn starts in ITEM_USE, the start-of-turn status step, which later
                    // hands over to the action menu or the enemy AI.
                    setMode(STATE_ITEM_USE);
                    stepCount = 0;
                }
                stepCount = 0;
                break;
            case STATE_SELECT_TARGET:
                if (autoMode) {
                    autoAttack();
                }
                break;
            case STATE_CONFIRM:
                // 敌方行动
                enemyTurn();
                break;
            case STATE_ANIMATE:
                // activeIndex below 10 is a party index; otherwise the actor is
                // enemies[activeIndex - 10], e.g. 12 selects enemies[2].
                runSkillAnimation(activeIndex < 10 ? players[activeIndex] : enemies[activeIndex - 10]);
                break;
            case STATE_ITEM_USE:
                updateStatusEffects(activeIndex < 10 ? players[activeIndex] : enemies[activeIndex - 10]);
                break;
            case STATE_ENEMY_TURN:
                // Only the item path enters this mode, and only party members use items, so the
                // actor is read from players.
                runHealSequence(players[activeIndex]);
                break;
        }
    }               // main battle loop - dispatches to turn/action handlers based on mode

    /**
     * autoAttack 方法
     */
    private void autoAttack() {
        // Same sequence as a manual normal attack, except that the target is a random living
        // enemy. It is reached from update and also from showActionMenu during draw; whichever
        // runs first switches mode to STATE_ANIMATE, so it doesn't repeat in the same frame.
        selectActionType(getUnitKind(players[activeIndex]));
        selectedTarget = pickRandomEnemy();
        selectTargets(actionType);
        castSkill(players[activeIndex]);
        setMode(STATE_ANIMATE);
        stepCount = 0;
    } // 普通攻击随机一个存活的敌人

    /**
     * allPlayersDead 方法
     */
    boolean allPlayersDead() {
        // Returns true for an empty array, because no living member is found.
        for (int i = 0; i < players.length; i++) {
            if (players[i].hp > 0) {
                return false;
            }
        }
        return true;
    } // 检查所有玩家是否死亡

    /**
     * resetStatusEffects 方法
     * <p>
     * 重置状态效果
     */
    void resetStatusEffects(Fighter fighter) {
        // Each row is one status kind. Column 0 is the remaining-turn counter that the turn logic
        // decrements; column 1 is the strength, read as a percentage by poison damage and
        // getAttackPower.
        fighter.statusTimers = new short[8][2];
    } // 初始化状态效果管理器

    /**
     * showBattleResult
     */
    private void showBattleResult() {
        // Called from draw on every frame of the result mode, so statuses are cleared repeatedly
        // and the defeat counter advances once per drawn frame.
        for (int i = 0; i < enemies.length; i++) {
            resetStatusEffects(enemies[i]);
        }
        for (int i = 0; i < players.length; i++) {
            resetStatusEffects(players[i]);
        }
        // Defeat shows its message for ten frames (counted in phase), then sets battleResult and
        // switches MainCanvas to state 15.
        if (allPartyDown()) {
            view.drawMessageBox("战斗失败！");
            phase += 1;
            if (phase >= 10) {
                phase = 0;
                if (allPlayersDead()) {
                    battleResult = 0;
                } else {
                    battleResult = 2;
                }
                MainCanvas.setState((byte) 15);
            }
        } else {
            view.drawMessageBox("战斗胜利！");
            // Victory stages are chosen by phase: 0 rewards, 1–49 level-ups, 50–99 skill learning.
            // Each stage moves phase on by itself once it has nothing left to show.
            if (phase == 0) {
                showVictory();
            } else if (phase >= 1 && phase < 50) {
                showLevelUp();
            } else if (phase >= 50) {
                showLearnSkill();
            }
        }
        // Reached after showLearnSkill sets phase to 100 because no further skill can be learned.
        if (phase >= 100) {
            stepCount = 0;
            battleResult = 1;
            MainCanvas.setState((byte) 15);
        }
    }

    /**
     * showMessageList
     */
    private void showMessageList() {
        // Draws the current messages in a box that slides in from the right. The x offset is half,
        // a quarter, then an eighth of the distance, then 0, picked by stepCount capped at 3. E.g.
        // a screen width of 240 gives menuX 36 and offsets 102, 51, 25 and 0; three lines make the
        // box 64 px high.
        if (messages == null) {
            return;
        }
        int messageCount = messages.length;
        short menuWidth = 168;
        int menuHeight = messageCount * 20 + 4;
        short menuX = (short) ((GameMap.screenWidth - menuWidth) / 2);
        short menuY = (short) ((GameMap.screenHeight - menuHeight) / 2);
        int deltaX[] = {(GameMap.screenWidth - menuX) / 2, (GameMap.screenWidth - menuX) / 4,
                        (GameMap.screenWidth - menuX) / 8, 0};
        view.drawFrame((short) 251, view.frameTiles, GameMap.viewX + menuX + deltaX[Math.min(stepCount, 3)], GameMap.viewY + menuY, menuWidth, menuHeight, 15062383, 9999, false);
        for (int i = 0; i < messageCount; i++) {
            GameImages.queueText((byte) 4, messages[i], GameMap.viewX + menuX + menuWidth / 2 + deltaX[Math.min(stepCount, 3)], GameMap.viewY + menuY + 12 + i * 20, 33, 7208956, 9999);
        }
        messageTimer++;
        if (messageTimer >= deltaX.length) {
            messageTimer = deltaX.length - 1;
        }
    }

    /**
     * showLevelUp
     */
    private void showLevelUp() {
        // Step 0 takes the first party member with enough exp who is below maxLevel, raises them
        // one level, refills HP and MP and builds the message; later steps show it. Each page
        // covers one level only: when a key advances phase and resets stepCount the scan runs
        // again, so the same or another member can produce the next page.
        if (stepCount == 0) {
            messages = null;
            Fighter fighter;
            for (int i = 0; i < players.length; i++) {
                fighter = players[i];
                // E.g. exp 150 with expToNextLevel 100 leaves exp 50 and level plus 1; Math.min
                // keeps the level at maxLevel.
                if (fighter.exp >= fighter.expToNextLevel && fighter.level < Fighter.maxLevel) {
                    fighter.exp -= fighter.expToNextLevel;
                    fighter.level++;
                    fighter.level = (byte) Math.min(fighter.level, Fighter.maxLevel);
                    fighter.applyLevelUp();
                    fighter.hp = fighter.maxHp;
                    fighter.mp = fighter.maxMp;
                    messages = new String[]{fighter.unitName + "升到" + fighter.level + "级"};
                    break;
                }
            }
        } else {
            // Nobody levelled up on this scan, so the result jumps to the skill-learning stage.
            if (messages == null) {
                phase = 50;
                stepCount = 0;
                return;
            }
            showMessageList();
        }
        stepCount++;
    }

    /**
     * showLearnSkill
     */
    private void showLearnSkill() {
        // Same page pattern as showLevelUp: step 0 teaches the first learnable skill found and
        // shows the unit's name with the skill's message. When none is left, phase 100 ends the
        // result screen.
        if (stepCount == 0) {
            messages = null;
            for (int i = 0; i < players.length; i++) {
                if (getLearnableSkill(players[i]) != -1) {
                    byte skillId = getLearnableSkill(players[i]);
                    Game.learnSkill(players[i], skillId);
                    messages = new String[]{players[i].unitName + "学会", Game.skills[skillId].message};
                    break;
                }
            }
        } else {
            if (messages == null) {
                phase = 100;
                stepCount = 0;
                return;
            }
            showMessageList();
        }
        stepCount++;
    }

    /**
     * showVictory
     */
    private void showVictory() {
        // The multipliers are recomputed on every call, and later checks override earlier ones, so
        // the highest satisfied tier wins; e.g. smsRemaining[2] and smsRemaining[4] both 0 gives
        // experience x3.
        this.expMultiplier = (byte) (PayPointSender.smsRemaining[2] == 0 ? 2 : 1); //经验倍数
        this.goldMultiplier = (byte) (PayPointSender.smsRemaining[3] == 0 ? 2 : 1);
        if (PayPointSender.smsRemaining[4] == 0) {
            this.expMultiplier = 3;
        }
        if (PayPointSender.smsRemaining[5] == 0) {
            this.goldMultiplier = 3;
        }
        if (PayPointSender.smsRemaining[6] == 0) {
            this.expMultiplier = 4;
        }
        if (PayPointSender.smsRemaining[7] == 0) {
            this.goldMultiplier = 4;
        }

        // Rewards are paid only at step 0 of stage 0. This happens once, because a key can't leave
        // the stage before step 3 and stepCount only grows within stage 0.
        if (stepCount == 0) {
            Game.gold += sumEnemyGold() * goldMultiplier;
            for (int i = 0; i < players.length; i++) {
                // Only living members below level 40 gain experience, and each of them gets the
                // full multiplied total of all enemies rather than a share.
                if (players[i].hp > 0 && players[i].level < 40) {
                    players[i].exp += sumEnemyExp() * expMultiplier;
                    System.out.println("MyGameCanvas.chargeData[MyGameCanvas.CHARGE_两倍经验] ");
                }
            }
            messages = new String[]{"战斗胜利", "获得历练" + (sumEnemyExp() * expMultiplier) + "点", "获得金钱" + (sumEnemyGold() * goldMultiplier) + "两"};

            // bonusExp collects the multiplied experience while Game.fighters[0] is at maxLevel
            // and smsRemaining[1] is nonzero.
            if (PayPointSender.smsRemaining[1] != 0 && Game.fighters[0].level >= Fighter.maxLevel) {
                bonusExp += sumEnemyExp() * expMultiplier;
            }
        } else {
            showMessageList();
        }
        stepCount++;
    }

    /**
     * getLearnableSkill 方法
     */
    byte getLearnableSkill(Fighter fighter) {
        // Returns the first skill id, in the listed order, whose level threshold is met and that
        // Game.canLearnSkill allows; it returns -1 when there is none, which ends the learning
        // stage. E.g. a type-0 unit at level 10 for which skill 1 is still allowed gets 1 before
        // 3.
        switch (fighter.unitType) {
            case 0: {
                if (fighter.level >= 2 && Game.canLearnSkill(fighter, 1)) {
                    return (byte) 1;
                }
                if (fighter.level >= 8 && Game.canLearnSkill(fighter, 3)) {
                    return (byte) 3;
                }
                if (fighter.level >= 20 && Game.canLearnSkill(fighter, 2)) {
                    return (byte) 2;
                }
                break;
            }
            case 1: {
                if (fighter.level >= 15 && Game.canLearnSkill(fighter, 9)) {
                    return (byte) 9;
                }
                if (fighter.level >= 20 && Game.canLearnSkill(fighter, 7)) {
                    return (byte) 7;
                }
                break;
            }
            case 2: {
                if (fighter.level >= 15 && Game.canLearnSkill(fighter, 12)) {
                    return (byte) 12;
                }
                if (fighter.level >= 20 && Game.canLearnSkill(fighter, 14)) {
                    return (byte) 14;
                }
                break;
            }
        }
        return -1;
    }

    /**
     * drawUnit 方法
     * <p>
     * 绘制角色
     *
     * @param fighter 角色
     * @param x       X坐标
     * @param y       Y坐标
     * @param layer   深度排序
     */
    private void drawUnit(Fighter fighter, int x, int y, int layer) {
        // Used by the skill-list mode. The 32/58 offset is the same one drawHeader applies, so
        // both panels share an origin.
        int offsetX = 32;
        int offsetY = 58;

        view.drawShadow(x + offsetX, y + offsetY, layer);
        view.drawFighter(fighter, x + offsetX, y + offsetY, layer, true);
    }

    /**
     * drawActionInfo 方法
     * <p>
     * 绘制目标选择信息
     */
    private void drawActionInfo(int actionType) {
        // Draws the active member's cursor plus markers for whatever the current actionType would
        // hit. Party markers sit 30 px left of the unit and enemy markers 30 px right of it, with
        // the side flag passed on.
        drawCursor(players[activeIndex].x, players[activeIndex].y);
        switch (actionType) {
            case 0:
                view.drawMessageBox(players[activeIndex].unitName);
                drawSelectMarker((players[activeIndex].x - 30), (players[activeIndex].y - 15), true);
                break;
            case 1:
            case 5: {
                // For single-ally types, phase is the party index under the cursor.
                view.drawMessageBox(players[phase].unitName);
                drawSelectMarker((players[phase].x - 30), (players[phase].y - 15), true);
                break;
            }
            case 2: {
                view.drawMessageBox("我方全体");
                for (int i = 0; i < players.length; i++) {
                    if (players[i].hp > 0) {
                        // 单个阵亡不显示
                        drawSelectMarker((players[i].x - 30), (players[i].y - 15), true);
                    }
                }
                break;
            }
            case 3: {
                // Enemy levels above 99 are shown as "??".
                view.drawMessageBox(enemies[phase].unitName + " " + ((enemies[phase].level > 99) ? "??" : (enemies[phase].level + "")) + "级");
                drawSelectMarker((enemies[phase].x + 30), (enemies[phase].y - 15), false);
                break;
            }
            case 4:
                view.drawMessageBox("敌方全体");
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].hp > 0) {
                        // 单个阵亡不显示
                        drawSelectMarker((enemies[i].x + 30), (enemies[i].y - 15), false);
                    }
                }
                break;
            case 6: {
                view.drawMessageBox("全部");
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].hp > 0) {
                        // 单个阵亡不显示
                        drawSelectMarker((enemies[i].x + 30), (enemies[i].y - 15), false);
                    }
                }
                for (int i = 0; i < players.length; i++) {
                    if (players[i].hp > 0) {
                        // 单个阵亡不显示
                        drawSelectMarker((players[i].x - 30), (players[i].y - 15), true);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * drawHeader 方法
     * <p>
     * 绘制物品栏
     *
     * @param x     X坐标
     * @param y     Y坐标
     * @param layer 深度排序
     */
    private void drawHeader(int x, int y, int layer) {
        int offsetX = 32;
        int offsetY = 58;

        view.drawBagPage(x + offsetX, y + offsetY, view.bagGrid, layer);
        view.drawMarker(y + offsetY + 3, 1, layer);
        // Refreshes view.canSelect every frame from the highlighted cell, which the bag's confirm
        // key depends on.
        view.canSelect = view.bagGrid[view.selectedSlot][0] != 0;
    }

    /**
     * updateStatusEffects 方法
     * <p>
     * 更新状态效果（2=中毒 3=睡眠 4=昏迷 5=攻击加成）
     */
    private void updateStatusEffects(final Fighter fighter) {
        // Start-of-turn status handling keyed on stepCount: steps 0–14 are poison (damage at step
        // 4, skipped to 15 when not poisoned), steps 15–21 show the stun or sleep message (skipped
        // to 22 when neither applies), and step 22 decides the turn. A fatal poison tick calls
        // endTurn, so the unit loses its action.
        if (stepCount < 15) {
            if (fighter.statusTimers[2][0] == 0) {
                stepCount = 15;
            } else {
                view.drawMessageBox(fighter.unitName + "毒发");
                if (stepCount == 1) {
                }
                if (stepCount == 4) {
                    applyPoisonTick(fighter);
                }
            }
        }
        // Stun is checked before sleep, so a unit with both shows and spends the stun first.
        if (stepCount >= 15) {
            if (fighter.statusTimers[4][0] > 0) {
                view.drawMessageBox(fighter.unitName + "昏迷中");
            } else if (fighter.statusTimers[3][0] > 0) {
                view.drawMessageBox(fighter.unitName + "睡眠中");
            } else {
                stepCount = 22;
            }
        }
        // Stun or sleep uses up the turn: its counter drops by one and endTurn runs without an
        // action. Otherwise the attack-bonus counter ticks down, and facingLeft (true for enemies)
        // picks either the AI step or the player menu.
        if (stepCount >= 22) {
            if (fighter.statusTimers[4][0] > 0) {
                fighter.statusTimers[4][0]--;
                clearStatusArrays(fighter);
                endTurn(fighter);
                return;
            } else if (fighter.statusTimers[3][0] > 0) {
                fighter.statusTimers[3][0]--;
                clearStatusArrays(fighter);
                endTurn(fighter);
                return;
            } else {
                if (fighter.statusTimers[5][0] > 0) {
                    fighter.statusTimers[5][0]--;
                }
                clearStatusArrays(fighter);
                setMode(fighter.facingLeft ? STATE_CONFIRM : STATE_SELECT_TARGET);
                stepCount = 0;
            }
        }
        stepCount++;
    }

    /**
     * Zeroes the whole row of any status whose counter has reached 0, so its strength value (e.g.
     * the attack-bonus percent read by getAttackPower) stops applying as well.
     */
    void clearStatusArrays(Fighter fighter) {
        for (int i = 0; i < fighter.statusTimers.length; i++) {
            if (fighter.statusTimers[i][0] == 0) {
                fighter.statusTimers[i] = new short[2];
            }
        }
    }

    /**
     * enemyTurn 方法
     * <p>
     * 敌方选择行动与目标，然后进入动画
     */
    private void enemyTurn() {
        // The AI path: choose a skill and target, build targets, roll hits, then animate, the same
        // steps as a manual confirm.
        byte cIndex = (byte) (activeIndex - 10);
        prepareSkill(enemies[cIndex]);
        selectTargets(actionType);
        castSkill(enemies[cIndex]);
        stepCount = 0;
        setMode(STATE_ANIMATE);
    }

    /**
     * prepareSkill 方法
     */
    private void prepareSkill(Fighter fighter) {
        byte skillType = pickEnemyAction(fighter.aiPattern, fighter);
        // An AI slot beyond the unit's skill list falls back to slot 0 after it is logged.
        if (skillType > fighter.skillIds.length - 1) {
            System.out.println(fighter.unitName + " skillType: " + skillType + "   出错！！！");
            skillType = 0;
        }
        selectActionType(fighter.skillIds[skillType]);
        selectedTarget = pickTargetByType(actionType);
    }

    /**
     * pickEnemyAction 方法
     */
    byte pickEnemyAction(int aiPattern, Fighter fighter) {
        // Returns a slot index into fighter.skillIds, not a skill id. Pattern 0 takes slot 0 with
        // 40% chance, otherwise Game.randomInt over the list. The others cycle on round: 1 and 3
        // take slot 1 when round % 3 is 2; 2 repeats 0, 0, 1, 2; 4 takes slot 1 at round % 6 == 2
        // and slot 2 at 5; 5 takes slots 2, 3, 1 at round % 8 of 0, 3, 6. E.g. pattern 5 at round
        // 11 gives 11 % 8 = 3, slot 3.
        int skillType = 1;
        switch (aiPattern) {
            case 0: {
                if (GameImages.rollPercent(40)) {
                    skillType = 0;
                } else {
                    skillType = Game.randomInt(fighter.skillIds.length - 1);
                }
                break;
            }
            case 1: {
                skillType = round % 3 == 2 ? 1 : 0;
                break;
            }
            case 2: {
                if (round % 4 == 0 || round % 4 == 1) {
                    skillType = 0;
                } else if (round % 4 == 2) {
                    skillType = 1;
                } else {
                    skillType = 2;
                }
                break;
            }
            case 3: {
                skillType = round % 3 == 2 ? 1 : 0;
                break;
            }
            case 4: {
                if (round % 6 == 2) {
                    skillType = 1;
                } else if (round % 6 == 5) {
                    skillType = 2;
                } else {
                    skillType = 0;
                }
                break;
            }
            case 5: {
                if (round % 8 == 0) {
                    skillType = 2;
                } else if (round % 8 == 3) {
                    skillType = 3;
                } else if (round % 8 == 6) {
                    skillType = 1;
                } else {
                    skillType = 0;
                }
                break;
            }
            default: {
                skillType = 0;
                break;
            }
        }
        return (byte) skillType;
    }                     // 根据AI行为模式确定敌人行动

    /**
     * 计算攻击伤害
     * calcDamage 方法
     */
    private int calcDamage(int attack, int defense, int resistance, int baseDamage, boolean isCritical) {
        // Half the defence is subtracted, the result is scaled by the skill's percent, reduced by
        // the resistance percent and doubled on a crit. E.g. attack 100, defence 40, base 120,
        // resistance 25: 80*120/100 = 96, 96*75/100 = 72, or 144 on a crit. Defence above twice
        // the attack gives a negative amount, which applyEffect raises to 1 for nonzero skill
        // values.
        int amount = (attack - (defense / 2)) * baseDamage / 100;
        amount = amount * (100 - resistance) / 100;
        return amount * (isCritical ? 2 : 1);
    }

    /**
     * 计算治疗量
     * calcHeal 方法
     */
    private int calcHeal(int ratio, int base, boolean isCritical) {
        // A percent of the given base: e.g. maxHp 500 with a value of 30 heals 150, or 300 on a
        // crit.
        int amount = (ratio * base) / 100;
        return amount * (isCritical ? 2 : 1);
    }

    /**
     * 获取攻击力
     * getAttackPower 方法
     */
    short getAttackPower(final Fighter fighter) {
        // Attack raised by the attack-bonus status percent plus damageUp; e.g. attack 80 with a
        // bonus of 25 and damageUp 0 gives 100.
        return (short) ((fighter.attack * (100 + fighter.statusTimers[5][1] + fighter.damageUp)) / 100);
    }

    /**
     * getSpellAttack 方法
     */
    short getSpellAttack(final Fighter fighter) {
        // Works like getAttackPower, but no status bonus applies to spell attack.
        return (short) ((fighter.spellAttack * (100 + fighter.spellDamageUp)) / 100);
    }

    /**
     * applyEffect 方法
     */
    private void applyEffect(final Fighter attacker, final Fighter target, final Skill skill) {
        // Fills one value per hit in skill.values; applyEffectFrame pairs each with a frameTicks
        // entry. Type 0 copies the raw value, types 1 and 2 use physical attack against defence
        // and absorbRate, type 3 uses the spell stats, and type 4 heals a percent of the target's
        // max HP. A missed target gets 0, except that physical and spell values are raised to 1;
        // applyDamage ignores those because the target is not targetable.
        for (int i = 0; i < skill.values.length; i++) {
            if (skill.effectType == 0) {
                target.effectValues[i] = target.targetable ? skill.values[i] * (attacker.doubleEffect ? 2 : 1) : 0;
            } else {
                switch (skill.effectType) {
                    case 1:
                    case 2: {
                        // 技能数值不为0时最小为1
                        target.effectValues[i] = Math.max(skill.values[i] == 0 ? 0 : 1,
                                target.targetable ? calcDamage(getAttackPower(attacker), target.defense, target.absorbRate, skill.values[i], attacker.doubleEffect) : 0);
                        break;
                    }
                    case 3: {
                        // 技能数值不为0时最小为1
                        target.effectValues[i] = Math.max(skill.values[i] == 0 ? 0 : 1,
                                target.targetable ? calcDamage(getSpellAttack(attacker), target.spellDefense, target.spellAbsorbRate, skill.values[i], attacker.doubleEffect) : 0);
                        break;
                    }
                    case 4: {
                        target.effectValues[i] = target.targetable ? calcHeal(target.maxHp, skill.values[i], attacker.doubleEffect) : 0;
                        break;
                    }
                    default: {
                        target.effectValues[i] = 0;
                        break;
                    }
                }
            }
        }
    }

    /**
     * castSkill 方法
     * <p>
     * 判定各目标是否命中并计算效果值
     */
    void castSkill(Fighter attacker) {
        // Decides hit and crit for each target and precomputes its per-hit values. Only effectType
        // 1 rolls dodge and crit; other types hit any living target, and revive actions (type 5)
        // also hit the dead.
        for (int i = 0; i < targets.length; i++) {
            targets[i].effectValues = new int[currentSkill.values.length];
            if (currentSkill.effectType != 1) {
                targets[i].targetable = targets[i].hp > 0 || actionType == 5;
                attacker.doubleEffect = false;
            } else {
                // A stunned or sleeping target can't dodge, and a dead one is never hit. The crit
                // roll is made per target and only for hits, and it is rewritten just before
                // applyEffect reads it.
                targets[i].targetable = ((!GameImages.rollPercent(targets[i].dodgeRate) || targets[i].statusTimers[4][0] != 0 || targets[i].statusTimers[3][0] != 0) && targets[i].hp > 0);
                attacker.doubleEffect = GameImages.rollPercent(attacker.critRate) && targets[i].targetable;
            }
            applyEffect(attacker, targets[i], currentSkill);
        }
    }

    /**
     * applyDamage 方法
     */
    private void applyDamage(Fighter fighter, int amount, boolean isCritical, boolean isLast) {
        // Effects of one damage tick: the target wakes from sleep, physical crits flash, and the
        // skill's hit animation plays on the target unless targetType is 4 or 5, which play one
        // animation for the whole group in runSkillAnimation.
        if (!fighter.targetable) {
            return;
        }
        fighter.hp -= amount;
        clearSleep(fighter, amount);
        if (isCritical && currentSkill.effectType == 1) {
            Effects.addEffect(fighter.x, fighter.y, 17, fighter.facingLeft ? 0 : 1, fighter.y + 30);
            game.drawBattleBg(0xff0000, 350);
        }
        if (currentSkill.animId != 0 && currentSkill.targetType != 4 && currentSkill.targetType != 5) {
            Effects.addEffect(fighter.x, fighter.y, currentSkill.animId, fighter.facingLeft ? 0 : 1, fighter.y + 30 + 1);
        }
        // Death is resolved only on the skill's last hit; earlier hits can leave HP negative and
        // still play the hurt action. E.g. a three-hit skill that empties HP on hit 2 clamps HP to
        // 0 and plays the down action only on hit 3. The action-4 check stops a unit already down
        // from getting a second popup and knock-back.
        if (fighter.hp <= 0 && isLast) {
            fighter.hp = 0;
            if (fighter.action != 4) {
                addPopup(Math.abs(amount), 0, fighter.x, fighter.y);
                fighter.setTarget(Game.randomRange(10, 12), Game.randomInt(20) * (Game.randomInt(1) == 0 ? -1 : 1));
                fighter.setAction((byte) 4);
            }
        } else {
            fighter.setAction((byte) 2);
            addPopup(Math.abs(amount), 0, fighter.x, fighter.y);
        }
    }          // 对目标造成伤害 - 根据技能类型应用命中效果、命中闪光和数字弹出

    /**
     * gainRage 方法
     */
    void gainRage(Fighter fighter, boolean isAlive) {
        // Attacker energy gain for physical skills only. It is called once per target on the first
        // hit tick, so a physical hit on three targets gives 15 (24 with fastEnergy), capped at
        // 100.
        if (currentSkill.effectType != 1) {
            return;
        }
        if (isAlive) {
            fighter.energy += 5 + (fighter.fastEnergy ? 3 : 0);
            fighter.energy = (byte) Math.min(100, fighter.energy);
        }
    }               // 攻击累积怒气值

    /**
     * gainEnergy 方法
     */
    void gainEnergy(Fighter fighter) {
        // Target energy gain for being hit, skipped on a miss or for targetType 4 skills: +3, or
        // +5 with fastEnergy, capped at 100.
        if (!fighter.targetable || currentSkill.targetType == 4) {
            return;
        }
        fighter.energy += 3 + (fighter.fastEnergy ? 2 : 0);
        fighter.energy = (byte) Math.min(100, fighter.energy);
    }               // 被攻击时累积怒气值

    /**
     * heal 方法
     */
    private void heal(Fighter fighter, int amount) {
        // A miss heals nothing. Healing is capped at maxHp, and the skill's passive is applied to
        // each healed target.
        if (!fighter.targetable) {
            return;
        }
        fighter.hp += amount;
        fighter.hp = Math.min(fighter.hp, fighter.maxHp);
        addPopup(Math.abs(amount), 1, fighter.x, fighter.y);
        game.applyPassive(currentSkill.skillTrigger, fighter);
    }          // 恢复HP - 在治疗技能效果帧应用

    /**
     * endTurn 方法
     */
    private void endTurn(final Fighter fighter) {
        // acted keeps pickNextActor from choosing this unit again in the round; frameCounter and
        // the hit flags are cleared for the next action, and SELECT_ACTION picks the next actor on
        // the next update.
        this.turnEnded = true;
        fighter.acted = true;
        setMode(STATE_SELECT_ACTION);
        frameCounter = 0;
        resetTurnFlags();
        stepCount = 0;
    }                 // 标记行动者行动完毕，推进到下一回合

    /**
     * applyPoisonTick 方法
     */
    private void applyPoisonTick(Fighter fighter) {
        // Poison damage is the column-1 percent of max HP, at least 1: e.g. maxHp 300 at 10 gives
        // 30, and maxHp 50 at 1 gives 0, which is raised to 1.
        short damage = (short) Math.max(1, ((fighter.maxHp * fighter.statusTimers[2][1]) / 100));
        fighter.hp -= damage;
        addPopup(damage, 0, fighter.x, fighter.y);
        setState(fighter, (byte) 2);
        clearSleep(fighter, damage);
        // Each tick uses up one poison turn.
        fighter.statusTimers[2][0]--;
        // A fatal tick sets the down action and ends the turn at once.
        if (fighter.hp <= 0) {
            fighter.setTarget(Game.randomRange(10, 12), Game.randomInt(20) * (Game.randomInt(1) == 0 ? -1 : 1));
            setState(fighter, (byte) 4);
            fighter.hp = 0;
            endTurn(fighter);
        } else {
            setState(fighter, (byte) 2);
        }
    }

    /**
     * clearSleep 方法
     */
    private void clearSleep(Fighter fighter, int amount) {
        // Any nonzero damage wakes the unit by clearing the whole sleep row.
        if (amount != 0 && fighter.statusTimers[3][0] != 0) {
            fighter.statusTimers[3] = new short[2];
        }
    }

    /**
     * runSkillAnimation 方法
     * <p>
     * 按技能的施放形态播放动作，stepCount 推进帧；第 8 帧后结束行动（或触发连击）。
     */
    private void runSkillAnimation(Fighter fighter) {
        // Plays the current skill for its user. While stepCount is 0 the approach branch runs
        // every frame and calls applyEffectFrame each time, so hits land on the skill's
        // frameTicks. This method itself only counts stepCount up from 2, apart from escape
        // setting it to 3: step 2 applies status effects and the skill passive once, and at step 8
        // the turn ends unless a combo restarts it.
        turnEnded = false;
        switch (currentSkill.targetType) {
            case 0:
                // Melee approach: the user stops 40 px in front of the target, on the side it
                // faces, and a physical miss plays action 7 on the target.
                if (stepCount == 0) {
                    // 移动至目标身前
                    fighter.setTarget(targets[0].x + (targets[0].facingLeft ? 40 : -40), targets[0].y);
                    setState(fighter, (byte) 5);
                    if (currentSkill.effectType == 1 && !targets[0].targetable) {
                        setState(targets[0], (byte) 7);
                    }
                    applyEffectFrame(fighter);
                    view.drawMessageBox(currentSkill.message);
                } else if (stepCount == 1) {
                    setState(fighter, (byte) 6);
                }
                break;
            // Like targetType 0, but the user stops 70 px away, or 24 px for unitType 0.
            case 1:
                if (stepCount == 0) {
                    fighter.setTarget(targets[0].x + (targets[0].facingLeft ? 70 : -70), targets[0].y);
                    if (fighter.unitType == 0) {
                        fighter.setTarget(targets[0].x + (targets[0].facingLeft ? 24 : -24), targets[0].y);
                    }
                    setState(fighter, (byte) 8);
                    applyEffectFrame(fighter);
                    view.drawMessageBox(currentSkill.message);
                } else if (stepCount == 1) {
                    setState(fighter, (byte) 6);
                }
                break;
            // The user moves to the screen centre at y 170, or to the party column (screenWidth -
            // 65) for unitType 0.
            case 2:
                if (stepCount == 0) {
                    fighter.setTarget(GameMap.screenWidth / 2, 170);
                    if (fighter.unitType == 0) {
                        fighter.setTarget(GameMap.screenWidth - 65, 170);
                    }
                    setState(fighter, (byte) 9);
                    applyEffectFrame(fighter);
                    view.drawMessageBox(currentSkill.message);
                } else if (stepCount == 1) {
                    setState(fighter, (byte) 6);
                }
                break;
            // Cast in place: the skill animation plays on the targets at step 1, and only enemies
            // (facingLeft) switch to action 6 at step 3.
            case 3:
                if (stepCount == 0) {
                    setState(fighter, (byte) 12);
                    view.drawMessageBox(currentSkill.message);
                } else if (stepCount == 1) {
                    setState(fighter, (byte) 0);
                    if (currentSkill.animId != 0) {
                        game.drawFighterAnim(currentSkill.animId, targets, fighter.facingLeft ? 1 : 0);
                    }
                    applyEffectFrame(fighter);
                    view.drawMessageBox(currentSkill.message);
                } else if (stepCount == 3 && fighter.facingLeft) {
                    setState(fighter, (byte) 6);
                }
                break;
            case 4:
            case 5:
                if (stepCount == 0) {
                    setState(fighter, (byte) 12);
                    view.drawMessageBox(currentSkill.message);
                } else if (stepCount == 1) {
                    setState(fighter, (byte) 1);
                    if (currentSkill.animId != 0) {
                        // Type 4 plays the animation on the targets; type 5 plays one scene
                        // animation for the side the user faces.
                        if (currentSkill.targetType == 4) {
                            game.drawFighterAnim(currentSkill.animId, targets, fighter.facingLeft ? 1 : 0);
                        } else {
                            game.drawFighterScene(currentSkill.animId, fighter.facingLeft ? 1 : 0);
                        }
                    }
                    applyEffectFrame(fighter);
                    view.drawMessageBox(currentSkill.message);
                } else if (stepCount >= 2) {
                    if (fighter.facingLeft) {
                        if (stepCount == 3) {
                            setState(fighter, (byte) 6);
                        }
                    } else {
                        setState(fighter, (byte) 0);
                    }
                }
                break;
            // Escape: the roll against escapeRate is made once, at animation frame 1. From frame
            // 9, a success switches MainCanvas to state 15; a failure shows a dialog once, then at
            // the sequence's last frame puts the unit back home and sets stepCount to 3, so the
            // counter below runs to 8 and ends the turn.
            case 6:
                // 逃跑
                if (stepCount == 0) {
                    setState(fighter, (byte) 7);
                    view.drawMessageBox(currentSkill.message);
                    if (fighter.frameIndex == 1) {
                        escaped = GameImages.rollPercent(fighter.escapeRate);
                    }
                    if (fighter.frameIndex >= 9) {
                        if (escaped) {
                            fighter.setAction((byte) 0);
                            MainCanvas.setState((byte) 15);
                        } else {
                            if (fighter.frameIndex == 9) {
                                MainCanvas.showDialog(new String[]{"逃跑失败！"});
                            }
                            if (fighter.frameIndex >= fighter.frameSequence.length - 1) {
                                fighter.setAction((byte) 0);
                                fighter.x = fighter.homeX;
                                fighter.y = fighter.homeY;
                                stepCount = 3;
                            }
                        }
                    }
                }
                break;
        }
        // Step 2 happens once per swing, so statuses and the passive apply once even for multi-hit
        // skills.
        if (stepCount >= 2) {
            if (stepCount == 2) {
                applyBuffs(targets);
                game.applyPassive(currentSkill.skillTrigger, targets[0]);
            }
            stepCount++;
        }
        // A combo resets stepCount to 0, so the animation restarts instead of ending the turn.
        if (stepCount >= 8 && !tryCombo(fighter)) {
            endTurn(fighter);
        }
    }

    /**
     * tryCombo 方法
     */
    boolean tryCombo(Fighter fighter) {
        // Only physical skills of units with canCombo can chain, and only against a first target
        // that is still alive and was hit. The 30% roll is repeated after every swing, so chains
        // can repeat.
        if (currentSkill.effectType != 1 || !fighter.canCombo || targets[0].hp <= 0 || !targets[0].targetable || !GameImages.rollPercent(30)) {
            return false;
        }
        // Hits and values are re-rolled on the same targets array before the replay.
        castSkill(fighter);
        stepCount = 0;
        frameCounter = 0;
        // The combo-icon popup carries the value 1 because addPopup drops zero values.
        addPopup(1, 2, fighter.x, fighter.y);
        return true;
    }

    /**
     * applyEffectFrame 方法
     */
    private void applyEffectFrame(Fighter fighter) {
        int i;
        int j;
        // When frameCounter reaches the skill's nonzero cueFrame, every target switches to action
        // 3.
        if (currentSkill.cueFrame != 0 && currentSkill.cueFrame == frameCounter) {
            for (i = 0; i < targets.length; i++) {
                setState(targets[i], (byte) 3);
            }
        }
        // frameTicks[i] is the frame on which hit i lands, using effectValues[i]. The last tick is
        // flagged so that applyDamage can resolve deaths.
        for (i = 0; i < currentSkill.frameTicks.length; i++) {
            if (frameCounter == currentSkill.frameTicks[i]) {
                for (j = 0; j < targets.length; j++) {
                    if (currentSkill.effectType == 4) {
                        heal(targets[j], targets[j].effectValues[i]);
                    } else {
                        applyDamage(targets[j], targets[j].effectValues[i], fighter.doubleEffect, i == currentSkill.frameTicks.length - 1);
                    }
                    // Energy is gained only on the first hit tick of a skill.
                    if (i == 0) {
                        gainRage(fighter, targets[j].targetable);
                        gainEnergy(targets[j]);
                    }
                }
            }
        }
        frameCounter++;
    }

    /**
     * applyBuffs 方法
     */
    private void applyBuffs(final Fighter[] fighters) {
        for (int i = 0; i < fighters.length; i++) {
            if (!canApplyEffect(fighters[i], currentSkill)) {
                continue;
            }
            // Column 0 gets statusValue and column 1 gets statusDuration, which the turn logic
            // then counts down and reads as strength respectively.
            fighters[i].statusTimers[currentSkill.statusKind][0] = (short) currentSkill.statusValue;
            fighters[i].statusTimers[currentSkill.statusKind][1] = currentSkill.statusDuration;
        }
    }

    /**
     * canApplyEffect 方法
     */
    private boolean canApplyEffect(final Fighter target, final Skill skill) {
        // statusKind 0 means the skill applies no status, and misses are excluded.
        if (skill.statusKind == 0 || !target.targetable) {
            return false;
        }
        // Each target rolls the skill's chance. An active status whose column-1 value exceeds the
        // new statusDuration is kept, dead targets are skipped, and immunities are checked last.
        if (!GameImages.rollPercent(currentSkill.chance) || (target.statusTimers[currentSkill.statusKind][0] != 0 && target.statusTimers[currentSkill.statusKind][1] > currentSkill.statusDuration) || target.hp <= 0) {
            return false;
        }
        switch (skill.statusKind) {
            case 2:
                return !target.poisonImmune;
            case 3:
                return !target.sleepImmune;
            case 4:
                return !target.stunImmune;
            default:
                return true;
        }
    }

    /**
     * runHealSequence 方法
     * <p>
     * 运行物品恢复动画序列
     */
    private void runHealSequence(Fighter fighter) {
        // Item-use timeline keyed on stepCount: step 0 is the cast pose, step 9 plays an effect on
        // each target, steps 14, 18 and 22 apply HP, MP and energy, and step 26 runs the item's
        // passive on targets[0] and ends the turn.
        if (stepCount == 0) {
            setState(fighter, (byte) 12);
        }
        if (stepCount == 9) {
            setState(fighter, (byte) 0);
            for (int i = 0; i < targets.length; i++) {
                Effects.addEffect(targets[i].x, targets[i].y, 16, 0, targets[i].y + 31);
            }
        }
        if (stepCount >= 14) {
            for (int i = 0; i < targets.length; i++) {
                short v;
                if (stepCount == 14) {
                    v = (short) (game.scaleValue(currentItem.hpAmount, targets[i].maxHp, currentItem.hpFactor));
                    if (v != 0) {
                        addPopup(v, 1, targets[i].x, targets[i].y);
                        targets[i].hp += v;
                        targets[i].hp = Math.min(targets[i].hp, targets[i].maxHp);
                    } else {
                        // A zero HP amount jumps to 17; with the increment below, the next frame
                        // is step 18, so the MP part follows at once. The same holds for MP (21
                        // then 22) and energy (25 then 26).
                        stepCount = 17;
                    }
                }
                if (stepCount == 18) {
                    v = (short) (game.scaleValue(currentItem.amountA, targets[i].maxMp, currentItem.factorA));
                    if (v != 0) {
                        addPopup(v, 1, targets[i].x, targets[i].y);
                        targets[i].mp += v;
                        targets[i].mp = Math.min(targets[i].mp, targets[i].maxMp);
                    } else {
                        stepCount = 21;
                    }
                }
                if (stepCount == 22) {
                    v = (short) (game.scaleValue(currentItem.amountA, 100, currentItem.factorB));
                    if (v != 0) {
                        addPopup(v, 1, targets[i].x, targets[i].y);
                        targets[i].energy += v;
                        targets[i].energy = (byte) (Math.min(targets[i].energy, 100));
                    } else {
                        stepCount = 25;
                    }
                }
            }
        }
        stepCount++;
        if (stepCount >= 26) {
            game.applyPassive(currentItem.passiveCode, targets[0]);
            endTurn(fighter);
        }
    }

    /**
     * setState 方法
     */
    private void setState(Fighter fighter, byte currentFighterStateIndex) {
        // setAction is only called on a change, so per-frame calls don't restart an action that is
        // already playing.
        if (fighter.action != currentFighterStateIndex) {
            fighter.setAction(currentFighterStateIndex);
        }
    }

    /**
     * updatePopups 方法
     * <p>
     * 更新战斗数字弹窗
     */
    private void updatePopups() {
        // Draws each popup and ages it by one; after a removal the index steps back so the next
        // element isn't skipped.
        for (int i = 0; i < popups.size(); i++) {
            int[] popup = (int[]) popups.elementAt(i);
            int cellWidth = 14;
            int cellHeight = 19;
            int imageId = 0;
            switch (popup[1]) {
                // 伤害（HP减少）
                case 0:
                    imageId = 13;
                    cellWidth = 14;
                    cellHeight = 19;
                    break;
                // 治疗（HP恢复）
                case 1:
                    imageId = 14;
                    cellWidth = 14;
                    cellHeight = 19;
                    break;
                // 连击图标
                case 2:
                    imageId = 168;
                    cellWidth = 36;
                    cellHeight = 18;
                    break;
            }
            if (popup[1] != 2) {
                // Numbers are capped at 99999 and centred on the stored x. The width is digits
                // times cellWidth plus one pixel between digits, e.g. 3 digits give 3*14+2 = 44,
                // drawn from x - 22.
                popup[0] = Math.min(99999, popup[0]);
                byte digits = (byte) GameImages.digitCount(popup[0]);
                int totalWidth = digits * cellWidth + (digits - 1);
                GameImages.drawNumber(popup[0], imageId, 0, popup[2] - totalWidth / 2 + OFFSETS[0][popup[4]], popup[3] + OFFSETS[1][popup[4]], cellWidth, cellHeight, 1, 3, popup[3] + 31);
            } else {
                GameImages.queueImageSize(imageId, popup[2] - cellWidth / 2, popup[3] + OFFSETS[1][popup[4]], 36, (byte) 0, popup[3] + 31);
            }
            if (++popup[4] >= OFFSETS[0].length) {
                popups.removeElementAt(i);
                i--;
            }
        }
    }

    /**
     * addPopup 方法
     */
    private void addPopup(int v1, int v2, int v3, int v4) {
        // Zero amounts create no popup.
        if (v1 == 0) {
            return;
        }
        popups.addElement(new int[]{v1, v2, v3, v4, 0});
    }

    /**
     * setMode 方法
     */
    public void setMode(byte mode) {
        // phase is zeroed on every switch, so callers that need a specific cursor set phase after
        // calling this.
        phase = 0;
        previousMode = this.mode;
        this.mode = mode;
        inputReady = true;
    }

    /**
     * drawBackground 方法
     * 绘制背景、底部台阶、自动战斗提示和我方角色卡片
     */
    private void drawBackground() {
        // Draws the background image for the battle id and two halves of image 11 along the
        // bottom; unless paused, it then adds the blinking auto label and the party cards.
        drawBackgroundLayer(BG_IMAGES[Game.camera.battleBgId]);
        GameImages.queueImageSize(11, GameMap.viewX, GameMap.viewY + GameMap.screenHeight, 36, (byte) 0, 620);
        GameImages.queueImageSize(11, GameMap.viewX + GameMap.screenWidth / 2, GameMap.viewY + GameMap.screenHeight, 36, (byte) 1, 620);

        if (paused) {
            return;
        }
        // Blinks 3 frames on, 3 frames off.
        if (autoMode && MainCanvas.frameCounter % 6 < 3) {
            GameImages.queueTextOutline((byte) 4, "自动", GameMap.viewX + 120, GameMap.viewY + 50, 33, 0, 16711680, 9999);
        }
        drawPlayers(GameMap.viewX, GameMap.viewY + GameMap.screenHeight - 66);
    }

    private void drawBackgroundLayer(short imageID) {
        game.drawBattleBg(0x000000, 10);
        GameImages.queueImageSize(imageID, GameMap.viewX, GameMap.viewY, 20, (byte) 0, 10);
    }

    /**
     * draw 方法
     */
    public void draw() {
        // 绘制背景层
        drawBackground();
        // 绘制数值弹窗
        updatePopups();
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].draw();
        }
        for (int i = 0; i < players.length; i++) {
            players[i].draw();
        }
        if (paused) {
            game.drawBattleBg(0x000000, 1);
        }
        // Several overlays also run logic (showActionMenu may launch an auto attack, and
        // showBattleResult advances the result stages), so draw has to keep being called in those
        // modes.
        switch (mode) {
            case STATE_IDLE:
                showBattleStart();
                break;
            case STATE_SELECT_TARGET:
                showActionMenu();
                break;
            case STATE_SKILL_CAST:
                // During target selection, markers only show when one of the target-choosing menus
                // opened it.
                switch (previousMode) {
                    case STATE_SELECT_TARGET:
                    case STATE_MOVE:
                    case STATE_ATTACK_ANIM:
                        drawActionInfo(actionType);
                        return;
                    default:
                        return;
                }
            case STATE_MOVE:
                drawHeader(GameMap.viewX, GameMap.viewY, 800);
                break;
            case STATE_ATTACK_ANIM:
                drawUnit(players[activeIndex], GameMap.viewX, GameMap.viewY, 800);
                break;
            case STATE_ROUND_END:
                showBattleResult();
                break;
            case STATE_DEFEND:
                view.drawBattleFrame(GameMap.viewX, GameMap.viewY, view.bagCounts, 800);
                break;
            case STATE_SPECIAL:
                view.drawBattleFrame(GameMap.viewX, GameMap.viewY, view.bagCounts, 800);
                view.drawShopBuyList(GameMap.viewX, GameMap.viewY, 810);
                break;
            case STATE_RESULT:
                drawMenu();
                break;
        }
    }

    /**
     * getActiveIndex 方法
     * <p>
     * 根据目标类型获取初始光标位置
     */
    private int getActiveIndex() {
        // Initial target cursor: the active member's own index for self and ally types, and the
        // first living enemy for enemy types.
        switch (actionType) {
            case 0:
            case 1:
            case 5:
            case 2:
            case 6:
                return activeIndex;
            case 3:
            case 4:
                return findFirstAlive(true);
            default:
                return 0;
        }
    }

    /**
     * findFirstAlive 方法
     */
    private byte findFirstAlive(boolean isEnemy) {
        // Returns 0 when no unit on the side is alive.
        if (isEnemy) { //敌阵营
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].hp > 0) {
                    return (byte) i;
                }
            }
            return 0;
        } else { // 我方阵营
            for (int i = 0; i < players.length; i++) {
                if (players[i].hp > 0) {
                    return (byte) i;
                }
            }
            return 0;
        }
    }

    /**
     * selectActionType 方法
     * <p>
     * 选择技能并取得目标类型
     */
    void selectActionType(int cmd) {
        // actionType：0=自身，1=我方单体，2=我方全体，3=敌方单体，4=敌方全体，5=我方（死亡），6=全体
        currentSkill = null;
        // The Game.skills entry replaces the new Skill, so currentSkill points at the shared table
        // entry.
        currentSkill = new Skill(game);
        currentSkill = Game.skills[cmd];
        actionType = currentSkill.typeCode;
    }

    /**
     * selectItem 方法
     * <p>
     * 选取道具
     */
    private void selectItem(byte type) {
        currentItem = null;
        currentItem = new Item(game);
        // The same applies here: currentItem ends up as the Game.items entry.
        currentItem = Game.items[type];
        actionType = currentItem.actionType;
    }

    /**
     * canUseAction 方法
     * <p>
     * 判断光标能否移动到指定目标
     */
    private boolean canUseAction(byte action, int charIndex) {
        // Same rules as isValidTarget, except that group types return false, so the cursor can't
        // move for them while confirming still works.
        switch (action) {
            case 0:
            case 2:
            case 4:
            case 6:
                return false;
            case 1:
                if (charIndex >= 0 && charIndex <= players.length - 1) {
                    return players[charIndex].hp > 0;
                }
                return false;
            case 3:
                if (charIndex >= 0 && charIndex <= enemies.length - 1) {
                    return enemies[charIndex].hp > 0;
                }
                return false;
            case 5:
                if (charIndex >= 0 && charIndex <= players.length - 1) {
                    return players[charIndex].hp <= 0;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * isValidTarget 方法
     */
    private boolean isValidTarget(byte action, int charIndex) {
        // Group types are accepted wherever the cursor is. Single types need a unit in range that
        // is alive, or dead for revive (type 5).
        switch (action) {
            case 0:
            case 2:
            case 4:
            case 6:
                return true;
            case 1:
                if (charIndex >= 0 && charIndex <= players.length - 1) {
                    return players[charIndex].hp > 0;
                }
                return false;
            case 3:
                if (charIndex >= 0 && charIndex <= enemies.length - 1) {
                    return enemies[charIndex].hp > 0;
                }
                return false;
            case 5:
                if (charIndex >= 0 && charIndex <= players.length - 1) {
                    return players[charIndex].hp <= 0;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * selectTargets 方法
     * <p>
     * 选择目标
     */
    void selectTargets(int parameter) {
        // Sides are relative to the actor: for an enemy (activeIndex 10 or above) the own-side
        // types pick from enemies and type 3 picks from players. E.g. an enemy using a self skill
        // gets its own index from pickTargetByType, so targets[0] is that enemy.
        targets = null;
        switch (parameter) {
            case 0:
            case 1:
            case 5: //复活

                targets = new Fighter[1];
                targets[0] = activeIndex < 10 ? players[selectedTarget] : enemies[selectedTarget];
                break;
            case 2: {
                // Group types are sized by countAlive and filled with living units in array order.
                // emptyOffset counts the dead units skipped so far, so each pass resumes after the
                // last unit taken.
                targets = new Fighter[countAlive(activeIndex < 10 ? players : enemies)];
                int i;
                int emptyOffset = 0;
                if (activeIndex < 10) {
                    for (i = 0; i < targets.length; i++) {
                        for (int j = i + emptyOffset; j < players.length; j++) {
                            if (players[j].hp > 0) {
                                targets[i] = players[j];
                                break;
                            }
                            emptyOffset++;
                        }
                    }
                } else {
                    for (i = 0; i < targets.length; i++) {
                        for (int j = i + emptyOffset; j < enemies.length; j++) {
                            if (enemies[j].hp > 0) {
                                targets[i] = enemies[j];
                                break;
                            }
                            emptyOffset++;
                        }
                    }
                }
                break;
            }
            case 3:
                targets = new Fighter[1];
                targets[0] = activeIndex < 10 ? enemies[selectedTarget] : players[selectedTarget];
                break;
            case 4: {
                targets = new Fighter[countAlive(activeIndex < 10 ? enemies : players)];
                int i;
                int emptyOffset = 0;
                if (activeIndex < 10) {
                    for (i = 0; i < targets.length; i++) {
                        for (int j = i + emptyOffset; j < enemies.length; j++) {
                            if (enemies[j].hp > 0) {
                                targets[i] = enemies[j];
                                break;
                            }
                            emptyOffset++;
                        }
                    }
                } else {
                    for (i = 0; i < targets.length; i++) {
                        for (int j = i + emptyOffset; j < players.length; j++) {
                            if (players[j].hp > 0) {
                                targets[i] = players[j];
                                break;
                            }
                            emptyOffset++;
                        }
                    }
                }
                break;
            }
            case 6: {
                // Type 6 takes every unit of both sides, the dead included, party first.
                targets = new Fighter[players.length + enemies.length];
                int i;
                for (i = 0; i < players.length; i++) {
                    targets[i] = players[i];
                }
                for (i = players.length; i < targets.length; i++) {
                    targets[i] = enemies[i - players.length];
                }
                break;
            }
        }
    }

    /**
     * countAlive 方法
     * <p>
     * 获取存活单位数量
     */
    byte countAlive(final Fighter[] fighters) {
        // A byte counter, used to size the group target arrays.
        byte cnt = 0;
        for (int i = 0; i < fighters.length; i++) {
            if (fighters[i].hp > 0) {
                cnt++;
            }
        }
        return cnt;
    }

    /**
     * showBattleStart 方法
     * <p>
     * 显示战斗开始提示
     */
    private void showBattleStart() {
        if (paused) {
            return;
        }
        view.drawMessageBox("战斗即将开始！");
    }

    /**
     * showActionMenu 方法
     * <p>
     * 自动战斗时直接攻击，否则绘制光标、行动栏和提示框
     */
    private void showActionMenu() {
        // In auto mode the menu is not drawn; autoAttack runs here, from draw, instead.
        if (autoMode) {
            autoAttack();
        } else {
            drawCursor(players[activeIndex].x, players[activeIndex].y);
            drawActionBar(GameMap.viewX, GameMap.viewY + GameMap.screenHeight - 66);
            view.drawMessageBox(players[activeIndex].unitName + "行动中");
        }
    }

    /**
     * 绘制我方队伍角色卡片
     */
    private void drawPlayers(int baseX, int baseY) {
        for (int i = 0; i < players.length; i++) {
            // Cards are 57 px apart, starting 38 px from baseX, in party order.
            view.drawPartyCard(players[i], baseX + 38 + i * 57, baseY, i, 620);
        }
    } // 并排绘制我方队伍角色卡片

    /**
     * 检查指定角色是否为当前行动角色
     */
    boolean isCurrentUnit(int charIndex) {
        // True only when charIndex equals activeIndex, outside STATE_IDLE and for activeIndex up
        // to 10.
        if (mode == 0 || activeIndex > 10) {
            return false;
        }
        if (activeIndex == charIndex) {
            return true;
        }
        return false;
    }

    /**
     * 绘制行动栏：底框、选中框、行动图标及逃跑图标
     */
    private void drawActionBar(int baseX, int baseY) {
        //底框
        GameImages.queueImageSize(5, baseX, baseY, 36, (byte) 0, 620);
        //选中框
        GameImages.queueFilledRect((byte) 1, baseX + 17 + phase * 35, baseY - 1, 30, 16, true, 36, 2278141, 620);
        // The five command icons are cut from image 12 in 26 px columns, using the second 13 px
        // row for the icon under phase; the highlight box moves 35 px per slot starting 17 px from
        // baseX. The blinking sixth icon comes from image 177.
        for (int i = 0; i < 5; i++) {
            GameImages.queueImageCrop(12, baseX + 19 + i * 35, baseY - 3, 26 * i, i == phase ? 13 : 0, 26, 13, 36, (byte) 0, 620);
        }
        //第六个图标（闪烁）
        GameImages.queueImageCrop(177, baseX + 19 + 175, baseY - 3, 0, (MainCanvas.frameCounter % 4 < 2) ? 0 : 13, 26, 13, 36, (byte) 0, 620);

        // The overlay lands on the fifth icon (19 + 4*35), the escape command.
        if (!canEscape) {
            GameImages.queueImageSize(181, baseX + 19 + 140, baseY - 3, 36, (byte) 0, 620);
        }
    }

    /**
     * 绘制光标
     *
     * @param x 光标中央X坐标
     * @param y 光标Y坐标
     */
    public void drawCursor(int x, int y) {
        final byte[] cursorFrames = {0, 1, 2, 1};
        // Cycles frames 0, 1, 2, 1 from 14 px rows of image 7, centred on x.
        GameImages.queueImageCrop(7, x - 38 / 2, y + 14 / 2, 0, cursorFrames[(MainCanvas.frameCounter % cursorFrames.length)] * 14, 38, 14, 36, (byte) 0, 31);
    }

    /**
     * 绘制选择标记（playerSide: true=己方 false=敌方）
     */
    public void drawSelectMarker(int x, int y, boolean playerSide) {
        final byte[] cursorFrames = {0, 1, 2, 1};
        // Same ping-pong on 13 px rows of image 6, with the side flag passed as 1 for the party
        // and a depth taken from y.
        GameImages.queueImageCrop(6, x - 12, y + 12 / 2, 0,
                cursorFrames[(MainCanvas.frameCounter % cursorFrames.length)] * 13, 23, 13, 36, playerSide ? (byte) 1 : (byte) 0, y + 30 + 16
        );
    }

    // 数据统计方法
    private short sumEnemyExp() {
        // The total is accumulated in a short.
        short total = 0;
        for (int i = 0; i < enemies.length; i++) {
            total += enemies[i].exp;
        }
        return total;
    }                 // 统计所有敌人提供的总经验

    private short sumEnemyGold() {
        short total = 0;
        for (int i = 0; i < enemies.length; i++) {
            total += enemies[i].gold;
        }
        return total;
    }                   // 统计所有敌人提供的总金币

    private boolean allPartyDown() {
        for (int i = 0; i < players.length; i++) {
            if (players[i].hp > 0) {
                return false;
            }
        }
        return true;
    }                  // 检查我方角色是否全部阵亡

    private boolean allEnemiesDead() {
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i].hp > 0) {
                return false;
            }
        }
        return true;
    }                    // 检查所有敌人是否全部阵亡

    /**
     * 推进回合计数
     * <p>
     * 仅当所有存活单位行动完毕后才递增
     *
     * @return 若开启新一回合返回true
     */
    private boolean advanceRound() {
        // 检查是否所有存活单位都已行动
        for (int i = 0; i < players.length; i++) {
            // Dead units don't count, so a round ends once every living unit has acted. The first
            // call of a battle finds everyone unacted and leaves round at 0.
            if (!players[i].acted && players[i].hp > 0) {
                return false;
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].acted && enemies[i].hp > 0) {
                return false;
            }
        }
        // 所有存活单位行动完毕 — 推进至下一回合
        round++;
        return true;
    }

    /**
     * 重置所有acted标记为下一回合
     */
    private void resetActedFlags() {
        for (int i = 0; i < players.length; i++) {
            players[i].acted = false;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].acted = false;
        }
    }

    /**
     * pickRandomEnemy 方法
     */
    private byte pickRandomEnemy() {
        // Redraws Game.randomInt(enemies.length - 1) until it names a living enemy. It needs at
        // least one enemy alive, which the end-of-battle check in update ensures before any turn
        // starts.
        int i = 0;
        i = Game.randomInt(enemies.length - 1);
        while (enemies[i].hp <= 0) {
            i = Game.randomInt(enemies.length - 1);
        }

        return (byte) i;
    }

    /**
     * pickTargetByType 方法
     */
    private byte pickTargetByType(byte parameter) {
        // AI target choice seen from the enemy: type 1 is a random living enemy (its own side),
        // type 0 is itself via activeIndex - 10, and type 3 is a random living party member. Group
        // types use 0, since selectTargets ignores the index for them.
        byte i = 0;
        switch (parameter) {
            case 2:
            case 4:
            case 6: {
                i = 0;
                break;
            }
            case 0: {
                i = (byte) (activeIndex - 10);
                break;
            }
            case 1: {
                i = (byte) Game.randomInt(enemies.length - 1);
                while (enemies[i].hp <= 0) {
                    i = (byte) Game.randomInt(enemies.length - 1);
                }
                break;
            }
            case 3: {
                i = (byte) Game.randomInt(players.length - 1);
                while (players[i].hp <= 0) {
                    i = (byte) Game.randomInt(players.length - 1);
                }
                break;
            }
        }
        return i;
    }

    /**
     * 按先攻值选择下一个行动的单位，跳过已行动和已死亡单位。
     * 敌方索引加 10。
     */
    public byte pickNextActor() {
        // Highest speed among living units that haven't acted. The strict comparison lets the
        // first one found win ties, party before enemies and lower indexes first; e.g. party
        // speeds 12 and 20 against enemy speeds 20 and 15 pick party member 1. The map viewport is
        // also reset to 0,0 on every pick.
        byte highestCount = 0;
        int highest = -1;
        for (int i = 0; i < players.length; i++) {
            if (!players[i].acted && players[i].hp > 0 && getInitiative(players[i]) > highest) {
                highest = getInitiative(players[i]);
                highestCount = (byte) i;
            }
        }
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].acted && enemies[i].hp > 0 && getInitiative(enemies[i]) > highest) {
                highest = getInitiative(enemies[i]);
                highestCount = (byte) (i + 10);
            }
        }
        GameMap.setViewport(0, 0);
        return highestCount;
    }

    /**
     * 获取角色先攻值
     */
    private int getInitiative(final Fighter fighter) {
        // Initiative is plain speed, with no modifiers and no randomness.
        return fighter.speed;
    }
}
