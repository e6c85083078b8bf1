/*
 * Holds the shared state of a tile-map RPG and drives it: the party, a 48-slot inventory, the NPC
 * list, map monsters that roam and chase, staged scene loading, battle effect schedules and two
 * full-screen minigames. Nearly every field is static, so the canvas, battle controller and script
 * runner read and write it directly, and the constructor registers the one Game as instance and
 * builds its map, battle controller and effects. The load and read methods parse binary resources
 * into static tables before play. Each tick, update() moves monsters, NPCs and the camera, and
 * paint() queues draw commands with depths through GameImages. A scene load is runLoadStep()
 * called again and again until it returns the result of GameState.finishLoading().
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Game {
    /**
     * Canvas taken from MainCanvas.mainCanvas at construction; used for frames, hand icons, soft
     * keys, paged lists, dialogs and screen changes.
     */
    MainCanvas canvas;
    /**
     * Static, but assigned through this in the constructor, so each new Game replaces the battle
     * controller, map and effects that every static method sees.
     */
    static BattleController battle;
    /**
     * Set by the constructor to the most recently built Game.
     */
    public static Game instance;
    /**
     * Indexed by equipment id and filled by loadEquips; awardEquip reads displayText from it.
     */
    public static EquipInfo[] equips;
    /**
     * Indexed by item id and filled by loadItems; awardItem reads the name from it.
     */
    public static Item[] items;
    /**
     * Filled by loadSkills in file order.
     */
    static Skill[] skills;
    static Effects effects;
    /**
     * The scene's NPCs, replaced as a whole by loadNpcs. It is null after a load with no NPC data;
     * updateNpcs and paintNpcs allow that, but the methods that index currentNpc need it set.
     */
    static Npc[] npcs;
    /**
     * Map view built in the constructor with a 240 by 320 viewport; it also supplies the scene's
     * enemy pool, background music and map id.
     */
    public static GameMap camera;
    /**
     * Shared by randomInt and randomRange, so monsters, minigames and effects all draw from one
     * sequence.
     */
    static Random random = new Random();
    /**
     * Index into npcs of the character the player controls; movement, interaction, the camera,
     * monster sensing and battle entry all read this entry.
     */
    public static byte currentNpc;
    /**
     * Scene that load stage 20 loads while pendingScene is set; gotoScene and initGame overwrite
     * it.
     */
    static byte sceneId = 5;
    public static boolean paused = false;
    /**
     * Starts at 200 when the class loads, but initGame sets it to 0; addMoney changes it with no
     * floor.
     */
    public static int gold = 200;
    // item storage
    static byte maxSlots = 48;
    /**
     * Matches the stack cap of 99 that addReward writes as a literal.
     */
    static final byte MAX_ITEM_COUNT = 99;
    /**
     * A row whose count is 0 counts as empty for findEmptySlot, countEmptySlots and addReward;
     * removeRow keeps the used rows packed at the front.
     */
    public static byte[][] slots = new byte[48][3]; // [0]=count, [1]=category(0=equip,1=item), [2]=itemId
    /**
     * Three entries built by initFighterArray and indexed by the values in partyMembers;
     * initFighters, syncFighters, updateFighters and anyFighterLow walk all three, not just active
     * members.
     */
    public static Fighter[] fighters;
    public static final byte slotCount = 3;
    /**
     * Its length sets the enemy count in randomEnemyCount, and avgHp divides by it, so it must not
     * be empty.
     */
    public static byte[] partyMembers = {0}; // active party indices
    /**
     * Enemy ids for the next battle, filled by rollEnemies from the map's pool or by setBattle
     * from pendingEnemies, then handed to battle.setupUnits in enterBattle.
     */
    public static byte[] enemyIds ;
    public static byte dummyBi = 0;
    static int digitIndex;
    static boolean gameOver;
    static boolean showMap = true;
    public static final byte unusedAa = 0;
    public static final byte unusedChar = 1;
    public static final byte unusedAm = 2;
    public static final byte unusedAr = 0;
    public static final byte unusedU = 1;
    /**
     * -1 means no stored position. applyNpcPosition moves the player's NPC only when x, y and
     * direction are all set, and only initGame clears them, so a stored target is applied again on
     * each later load until it is replaced.
     */
    static short targetX = -1;
    static short targetY = -1;
    static short targetDirection = -1;
    static boolean targetVisible;
    /**
     * While true, updateMonsters moves nothing and drawMonsters draws nothing; initGame and load
     * stage 10 clear it.
     */
    static boolean frozen;
    /**
     * Set by gotoScene. Load stage 20 loads sceneId only while it is true, and stage 35 clears it
     * again.
     */
    static boolean pendingScene;
    /**
     * While true, paint asks the canvas to fade out on every frame; no method in this class resets
     * it.
     */
    static boolean fadeOutPending;
    /**
     * Remaining flash ticks, twice the requested duration; updateEffect draws the overlay on
     * alternate ticks.
     */
    static byte flashTime = 0;
    static int flashColor = 0;
    /**
     * Point the map scrolls to each tick; updateCamera rewrites it from the player's NPC unless
     * cameraFixed is true.
     */
    public static int cameraX;
    public static int cameraY;
    static boolean cameraFixed = false;
    /**
     * Ticks of vertical shake left. shakeScreen counts positive values down to 0; a negative value
     * is never counted down and keeps shaking. shakeAt sets it during battle animations.
     */
    static int shakeTicks;
    static int shakeStep = 2;
    /**
     * Index into drawBubble's slide table; bubbleVisible keeps the map-name banner showing until
     * that table has played once.
     */
    byte bubbleFrame;
    boolean bubbleVisible;
    /**
     * Progress counter for runLoadStep; 0 means idle or just finished.
     */
    int loadStage = 0;
    public static final byte dummyC = 1;
    public static final byte typeB = 2;
    public static final byte animCount = 3;
    public static final byte animHold = 4;
    public static final byte animFrame = 5;
    public static final byte animSpeed = 6;
    public static final byte animLoop = 7;
    public static final byte unusedAq = 8;
    public static final byte unusedAo = 9;
    public static final byte unusedGoto = 10;
    public static final byte unusedBl = 11;
    public static final byte unusedCase = 12;
    public static final byte unusedBp = 13;
    public static final byte unusedAl = 14;
    public static final byte unusedA5 = 15;
    public static final byte unusedAb = 16;
    public static final byte unusedA8 = 17;
    public static final byte unusedByte = 18;
    /**
     * Shared by drawFighterScene and drawFighterAnim: frameAnim is the length of the running
     * animation, set by its case on each call, and frame is the tick within it. Both return to 0
     * when frame reaches frameAnim, which also advances BattleController.stepCount.
     */
    byte frameAnim;
    byte frame;
    /**
     * Point captured on frame 1 of animation types 4 and 5 and reused for a later spawn, so that
     * spawn lands where it was recorded; with several party members the last member's point wins.
     */
    short npcX2;
    short npcY2;
    /**
     * Forty fire particles as [x, y, rect index], the index 0 to 2 into fireRects.
     */
    short[][] particles = new short[40][3];
    /**
     * Source rectangles {x, y, w, h} in image 246 for the three particle shapes.
     */
    byte[][] fireRects = {{0, 0, 19, 19}, {19, 0, 13, 13}, {19, 13, 5, 5}};
    /**
     * Ten flakes as [x, y, animation cell 0 to 7], built by initSnow for skill scene type 2.
     */
    short[][] snows;
    /**
     * Twenty drops as [x, y, rect index 0 to 3, rise per tick], built by initRain around one NPC
     * and set to null at load stage 10.
     */
    short[][] rains;
    /**
     * Source rectangles {x, y, w, h} in image 3, chosen by rains[i][2].
     */
    byte[][] rainRects = {{0, 0, 7, 11}, {7, 0, 5, 11}, {12, 0, 5, 11}, {17, 0, 5, 11}};
    /**
     * Moving sprites as {x1, y1, x2, y2, kind, step}; drawLines advances each one step per call
     * and drops it after eight.
     */
    public static Vector lines = new Vector();
    /**
     * Arrow animations as {x, y, targetX, targetY, aimX, aimY, hold, (index 7 not read), step,
     * phase, tick}; drawArrows runs them.
     */
    public static Vector arrows = new Vector();
    /**
     * Enemy ids queued by addEnemy, each as a one-byte array, until setBattle drains them into
     * enemyIds.
     */
    private static Vector pendingEnemies = new Vector();
    /**
     * Divisor for skill costs; canUseSkill and applySkill set it to 1 before use, so costs apply
     * in full.
     */
    byte speed = 1;
    /**
     * One row of eight shorts per map monster: 0 x, 1 y, 2 direction (0 +x, 1 -x, 2 +y, 3 -y), 3
     * state (0 waiting, 1 patrolling, 2 chasing, 3 caught, 4 gone), 4 patrol step count, 5 sprite
     * cell 0 to 2, 6 chase divisor; index 7 is not used here.
     */
    short[][] monsters;
    public static final int mapTileW = 12;
    public static final int npcX = 31;
    public static final int dummyAh = 4;
    public static final byte frameLimit = 10;
    public static final byte stateIdle = 0;
    public static final byte stateWalk = 1;
    public static final byte unusedVoid = 2;
    public static final byte stateSkill = 3;
    public static final byte stateItem = 4;
    public static final byte stateRest = 5;
    public static final byte stateDefend = 6;
    public static final byte dirBase = 0;
    public static final byte dirBase2 = 1;
    public static final byte dirAlt = 2;
    public static final byte dirAlt1 = 3;
    public static final byte dirAlt2 = 4;
    public static final byte dirRightAlt = 0;
    public static final byte dirDownAlt = 1;
    public static final byte dirLeftAlt = 2;
    public static final byte stateStop = 3;
    static final byte frameCount = 4;
    /**
     * When true, patrolling monsters no longer start a chase and resetGame restores the player's
     * sprite; waiting monsters still react.
     */
    static boolean hideMonsters;
    /**
     * Secret for the guessing game; -1 marks an unfilled digit, so pickDigit's duplicate test
     * ignores it while shuffleDigits fills the array.
     */
    static byte[] correctDigits = {-1, -1, -1, -1};
    /**
     * The player's current four digits, edited in place by handleGuessKey.
     */
    static byte[] guessDigits = {0, 1, 2, 3};
    byte guessCursor;
    /**
     * Guesses made so far, counted from 0; guessing ends when this reaches maxRound.
     */
    byte guessRound;
    byte maxRound = 7;
    static boolean guessWon;
    /**
     * One int[7] per guess: round, the four digits, matching digits, matching positions.
     */
    Vector guessHistory = new Vector();
    public static final byte dirDown = 0;
    public static final byte dirLeft = 1;
    public static final byte dirRight = 2;
    public static final byte dirUp = 3;
    public static final byte unusedBb = 4;
    /**
     * 0 entering digits, 1 won, 2 lost, 3 help page, 4 needs a reset; starting at 4 makes the
     * first runGuess set up a fresh game.
     */
    static byte guessState = 4;
    final byte boardSize;
    final byte boardSizeCopy;
    /**
     * Board cells indexed [x][y]: 0 empty, 1 pig, 2 sheep, 3 a pig turning into a sheep, 4 a sheep
     * turning into a pig; drawChess settles 3 and 4 to their final values when the flip animation
     * ends.
     */
    byte[][] chessBoard;
    /**
     * Per-cell step of the flip animation, 0 to 5, reset to 0 when a flip finishes.
     */
    byte[][] mapRows;
    /**
     * True while the pig side, the player's, is to move; hasFlankLine, flipPiece, drawCursor and
     * checkPass all depend on it.
     */
    public static boolean isPigTurn = true;
    /**
     * Board cursor in cells 0 to 7; after a move it also holds the cell just played, which the
     * flip stage reads.
     */
    int cursorX, cursorY;
    public static final byte dirBase5Alt = 0;
    public static final byte dirBase6Alt = 1;
    public static final byte playerDirAlt = 2;
    public static final byte dirBase4Alt = 3;
    public static final byte dirBase3Alt = 4;
    /**
     * Outcome read after the board game closes: -1 after resigning, otherwise pig count minus
     * sheep count.
     */
    static byte chessResult;
    /**
     * Board game stage: 0 set up, 1 player input, 2 computer move, 3 flip animation, 4 turn
     * change, 5 finished, 6 help page.
     */
    static byte chessState;
    public static final byte typeA = 0;
    public static final byte dummyBs = 1;
    public static final byte typeC = 2;
    public static final byte stateFight = 3;
    public static final byte stateWin = 4;
    public static final byte stateLose = 5;
    public static final byte stateRun = 6;
    /**
     * Ticks spent in the flip stage.
     */
    byte chessTimer;
    final byte spriteSize;
    /**
     * Six 20 by 20 cells of image 20: 0 to 2 on the top row, 3 to 5 on the second; cell 0 draws a
     * settled pig and cell 3 a settled sheep, and the flip sequences in drawChess step between
     * them.
     */
    byte[][] spriteRects;
    /**
     * Piece counts {pig, sheep}; cells still flipping are not counted.
     */
    int[] chessScore;
    public static byte unitSpeed = 1;
    /**
     * Legal cells {x, y} for the side that isPigTurn names, or null when that side has none.
     */
    byte[][] chessMoves;
    public static byte turn;
    public static byte curTurn;
    public static byte[] types = new byte[20];
    /**
     * While true, updateCamera runs updateChase and paint draws the chase meter.
     */
    static boolean chasing;
    /**
     * Chase meter from 0 to 60, which is also the pixel width of its bar in drawTimer.
     */
    int fightTime;
    /**
     * Failures in the current chase; the second one ends it.
     */
    byte failCount;

    /**
     * Fixes the board and sprite sizes, then registers this as instance and builds the map, battle
     * controller and effects, each given this Game.
     */
    public Game() {
        this.boardSize = (byte)8;
        this.boardSizeCopy = (byte)8;
        this.chessBoard = new byte[8][8];
        this.mapRows = new byte[(byte)8][(byte)8];
        this.spriteSize = (byte)20;
        this.spriteRects = new byte[][]{{0, 0, 20, 20}, {20, 0, 20, 20}, {40, 0, 20, 20}, {0, 20, 20, 20}, {20, 20, 20, 20}, {40, 20, 20, 20}};
        this.fightTime = 60;
        instance = this;
        this.canvas = MainCanvas.mainCanvas;
        this.camera = new GameMap(this, 240, 320);
        this.battle = new BattleController(this);
        this.effects = new Effects(this);
    }

    public static void resetTry() {
    }

    /**
     * Uses canvas state 15, the one gotoScene also enters, and marks the world paused; load stage
     * 10 and initGame clear the flag.
     */
    public static void pause() {
        MainCanvas.setState((byte) 15);
        paused = true;
    }

    /**
     * act is ignored; the controlled NPC decides what it interacts with.
     */
    public void playerAct(int act) {
        this.npcs[this.currentNpc].requestInteract();
    }

    /**
     * Forwards the key to the controlled NPC, which handles its own movement.
     */
    public void playerMove(int key) {
        this.npcs[this.currentNpc].handleKey(key);
    }

    /**
     * Looks for another visible NPC whose anchor tile equals (x, y), skipping the player's own NPC
     * so it never finds itself. Returns -1 when there is no such NPC, when the scene has at most
     * one NPC, or while GameState is not ready.
     */
    public int findNpcIndex(int x, int y) {
        if (this.npcs.length > 1 && GameState.ready) {
            for(int i = 0; i < this.npcs.length; ++i) {
                if (i != this.currentNpc && this.npcs[i].visible && x == this.npcs[i].anchorX && y == this.npcs[i].anchorY) {
                    return i;
                }
            }

            return -1;
        } else {
            return -1;
        }
    }

    /**
     * Puts the player's NPC at the stored target; load stage 25 calls it after the scene's NPCs
     * exist. enterBattle stores the pre-battle spot, so a later load can return the player there.
     */
    public void applyNpcPosition() {
        if (this.targetX != -1 && this.targetY != -1 && this.targetDirection != -1) {
            this.npcs[this.currentNpc].placeAt(this.targetX, this.targetY, this.targetDirection);
            this.npcs[this.currentNpc].visible = this.targetVisible;
        }
    }
    /**
     * Values are narrowed to short; -1 in x, y or direction leaves the target unset.
     */
    public static void setTarget(int x, int y, int direction, boolean visible) {
        targetX = (short) x;
        targetY = (short) y;
        targetDirection = (short) direction;
        targetVisible = visible;
    }
    /**
     * On an empty vector npcs stays null and a message is printed; otherwise the vector's order
     * becomes the index order that currentNpc refers to.
     */
    public static void loadNpcs(Vector npcData) {
        npcs = null;
        if (npcData.size() == 0) {
            System.out.println("Load npc Data Fail");
        } else {
            npcs = new Npc[npcData.size()];
            npcData.copyInto(npcs);
        }
    }
    /**
     * Each NPC's behaviour runs once per tick; updateCamera calls this before following the
     * player.
     */
    public void updateNpcs() {
        if (this.npcs != null) {
            for(int i = 0; i < this.npcs.length; ++i) {
                this.npcs[i].updateBehavior();
            }

        }
    }
    /**
     * graphics is not used; each NPC queues its own drawing.
     */
    public void paintNpcs(Graphics graphics) {
        if (this.npcs != null) {
            for(int i = 0; i < this.npcs.length; ++i) {
                this.npcs[i].draw();
            }

        }
    }


    /**
     * Starts a random encounter: picks enemies from the map's pool, clears the player's pending
     * action, sets the battle flags to escapable, no retreat, no event and unpaused, then enters
     * battle state 23 with music track 4.
     */
    public void gotoBattle() {
        rollEnemies();
        this.npcs[currentNpc].setPendingAction(-1);
        BattleController.canEscape = true;
        BattleController.allowRetreat = false;
        BattleController.battleEventId = -1;
        BattleController.paused = false;
        MainCanvas.setState((byte) 23);
        MidiPlayer.playMidi(4, -1);
    }
    /**
     * Each enemy is drawn with replacement from camera.enemyIds; randomInt(length - 1) yields 0 to
     * length - 1, so the pool must hold at least one id.
     */
    void rollEnemies() {
        this.enemyIds = null;
        this.enemyIds = new byte[this.randomEnemyCount()];

        for(int i = 0; i < this.enemyIds.length; ++i) {
            this.enemyIds[i] = this.camera.enemyIds[this.randomInt(this.camera.enemyIds.length - 1)];
        }

    }
    /**
     * A party of one meets 1 or 2 enemies; any other size, 0, 2, 3 or more, meets 2 or 3.
     */
    int randomEnemyCount() {
        switch(this.partyMembers.length) {
            case 1:
                return this.randomRange(1, 2);
            case 2:
            case 3:
            default:
                return this.randomRange(2, 3);
        }
    }
    /**
     * Queues the world: NPCs, then the map or, when showMap is off, a black backdrop at depth 10,
     * the HUD at the view corner and the monsters; a pending fade and the chase meter come last.
     */
    public void paint(Graphics graphics) {
        this.paintNpcs(graphics);
        if (showMap) {
            this.camera.paint(graphics);
        } else {
            drawBattleBg(0,10);
        }

        this.drawHud(graphics, camera.viewX, camera.viewY);

        this.drawMonsters();
        if (fadeOutPending) {
            MainCanvas.fadeOut();
        }

        if (chasing) {
            drawTimer();
        }


    }

    /**
     * Adds one piece of equipment with id reward as a category 0 row and shows its name with a
     * count of 1.
     */
    public static void awardEquip(int reward) {
        addReward(new byte[]{1, 0, (byte)reward}, slots);
        MainCanvas.showDialogNext(new String[]{"得到" + equips[reward].displayText + "X1"});
    }

    /**
     * Item id 17 is stored and named as item 1. addReward stacks the units, and the dialog shows
     * count as given.
     */
    public static void awardItem(int reward, int count) {
        int j = reward;
        if (reward == 17) {
            j = 1;
        }

        addReward(new byte[]{(byte)count, 1, (byte)j}, slots);
        MainCanvas.showDialogNext(new String[]{"得到" + items[j].name + "X" + count});
    }

    /**
     * Appends skillId to the fighter's list only if it is not already there; a null list becomes a
     * one-entry list.
     */
    public static void learnSkill(Fighter target, int skillId) {
        if (canLearnSkill(target, skillId)) {
            target.skillIds = appendByte(target.skillIds, (byte)skillId);
        }

    }

    /**
     * True for a null list or when no entry equals skillId.
     */
    public static boolean canLearnSkill(Fighter target, int skillId) {
        if (target.skillIds == null) {
            return true;
        } else {
            for(int i = 0; i < target.skillIds.length; ++i) {
                if (target.skillIds[i] == skillId) {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * amount may be negative: the sign picks the gain or loss word and the absolute value is
     * shown, so -50 shows 50 and lowers gold by 50. gold can go below 0.
     */
    public static void addMoney(int amount) {
        gold += amount;
        MainCanvas.showDialogNext(new String[]{(amount >= 0 ? "得到" : "失去") + "金钱" + Math.abs(amount) + "两"});
    }

    /**
     * Requests a scene change: state 15, pendingScene for load stage 20, and the script flag
     * cleared, which also lets monsters move again.
     */
    public static void gotoScene(int sceneId) {
        MainCanvas.setState((byte) 15);
        pendingScene = true;
        Game.sceneId = (byte)sceneId;
        ScriptRunner.running = false;
    }
    // an area or sprite event has started; monsters keep still until its "complete"
    static void onEventTriggered() {
        ScriptRunner.running = true;
    }
    /**
     * Lets updateMonsters run again.
     */
    static void finishEvent() {
        ScriptRunner.running = false;
    }
    // the script's gameOver: the game over screen, whose key leads to a new start
    public static void startGame() {
        MainCanvas.setState((byte) 43);
    }
    /**
     * flashTime counts down one per tick and the full-screen overlay is queued on odd values only.
     * Example: startFlash(3, c) sets 6, the ticks leave 5 down to 0, and the overlay shows at 5, 3
     * and 1, three flashes.
     */
    public void updateEffect() {
         if(this.flashTime != 0) {
             this.flashTime = (byte)(this.flashTime - 1);
             if(this.flashTime % 2 != 0) {
                 GameImages.queueFilledRect((byte) 1,GameMap.viewX, GameMap.viewY, GameMap.screenWidth, GameMap.screenHeight,true, 20,flashColor,9000);
             }
         }
    }
    /**
     * Stored as a byte, so durations above 63 overflow.
     */
    static void startFlash(int duration, int color) {
        flashTime = (byte)(duration * 2);
        flashColor = color;
    }
    /**
     * Integer percent of whole plus an offset, truncated: scaleValue(50, 31, 2) is 15 + 2 = 17.
     */
    int scaleValue(int percent, int whole, int plus) {
        return percent * whole / 100 + plus;
    }

    /**
     * One world tick: GameState ticks only when no reset is pending, then monsters, then NPCs and
     * camera. lowHp, the threshold anyFighterLow uses, becomes 40 or 20 depending on
     * PayPointSender.statuses[1].
     */
    public void update() {
        if (MainCanvas.pendingReset == 0) {
            GameState.tick();
        }
        this.updateMonsters();
        this.updateCamera();
        Fighter.lowHp = (byte)(PayPointSender.statuses[1] == 0 ? 40 : 20);
    }
    /**
     * NPCs update first so the camera follows this tick's position, offset half a tile right and
     * up. The shake is applied after scrolling, so it moves the view that was just set.
     */
    public void updateCamera() {
        this.updateNpcs();
        if (!cameraFixed) {
            cameraX = this.npcs[this.currentNpc].posX + GameMap.tileWidth / 2;
            cameraY = this.npcs[this.currentNpc].posY - GameMap.tileWidth / 2;
        }

        this.camera.scrollTo(cameraX, cameraY);
        if (chasing) {
            this.updateChase();
        }

        this.shakeScreen();
    }
    /**
     * Fills the canvas dialog fields with the first button selected, then enters state 50;
     * cancellable is set after the state switch.
     */
    static void showDialog(String text, String[] buttons, boolean cancellable) {
        MainCanvas.dialogTitle = text;
        MainCanvas.dialogOptions = buttons;
        MainCanvas.dialogSelected = 0;
        MainCanvas.setState((byte) 50);
        MainCanvas.dialogCancelable = cancellable;
    }

    /**
     * Sets currentScreen to 63 directly rather than through setState, and resets waitTicks.
     */
    public static void showTitle(String text) {
        MainCanvas.waitTicks = 0;
        MainCanvas.currentScreen = 63;
        MainCanvas.dialogText = text;
    }

    /**
     * Moves the view shakeStep pixels down on even frames and up on odd ones, relative to the
     * current view.
     */
    public static void shakeScreen() {
        if (shakeTicks != 0) {
            if (shakeTicks > 0) {
                shakeTicks--;
            }
            camera.viewY = (MainCanvas.frameCounter % 2 == 0 ? camera.viewY + shakeStep : camera.viewY - shakeStep);
        }
    }
    /**
     * Returns 0 to max inclusive; max must be at least 0, since -1 makes the modulus zero.
     */
    public static int randomInt(int max) {
        return Math.abs(random.nextInt()) % (max + 1);
    }
    /**
     * Inclusive at both ends and accepts either order: randomRange(7, 4) swaps to 4..7 and returns
     * 4 + r % 4.
     */
    public static int randomRange(int min, int max) {
        if (min == max) {
            return min;
        } else if (min > max) {
            int i = min;
            min = max;
            max = i;
        }

        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }
    /**
     * One step of the map-name banner: the offset table slides it down to its resting spot, holds
     * it, then slides it back up, and after the last entry the banner hides and the index resets.
     * The width is 20 px per character plus 16, with the text centred in it.
     */
    void drawBubble(int X, int Y) {
        byte[] offsets = new byte[]{-30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, -8, -12, -16, -20, -24, -30};
        byte length = (byte)this.camera.mapName.length();
        this.canvas.drawFrame((short)251, this.canvas.frameTiles, X + 2, Y + 2 + offsets[this.bubbleFrame], length * 20 + 16, 24, 15062383, 9000,false);
        GameImages.queueText((byte) 4, this.camera.mapName, X + 2 + (length * 20 + 16)/2, Y + 4 + 10 + offsets[this.bubbleFrame], 33, 51967, 9000);
        ++this.bubbleFrame;
        if (this.bubbleFrame >= offsets.length) {
            this.bubbleFrame = 0;
            this.bubbleVisible = false;
        }

    }
    /**
     * Draws only on screen 7 while GameState is ready: two corner pieces of image 267 along the
     * bottom edge, plus a centred piece of image 275 when flag 30 is 1. A visible map-name banner
     * is drawn first whatever the screen.
     */
    final void drawHud(Graphics g, int viewX, int viewY) {
        if (this.bubbleVisible) {
            this.drawBubble(viewX, viewY);
        }

        if (MainCanvas.currentScreen == 7 && GameState.ready) {
            if (GameState.flags[30] == 1) {
                GameImages.queueImageCrop(275, viewX + GameMap.screenWidth / 2 - 23, viewY + GameMap.screenHeight - 2, 0, 0, 46, 14, 36, (byte)0, 9000);
            }

            GameImages.queueImageCrop(267, viewX + 2, viewY + GameMap.screenHeight - 2, 0, 0, 29, 15, 36, (byte)0, 9000);
            GameImages.queueImageCrop(267, viewX + GameMap.screenWidth - 31, viewY + GameMap.screenHeight - 2, 29, 0, 29, 15, 36, (byte)0, 9000);
        }

    }
    /**
     * Drops the scene: NPCs, every cached image and bank (the empty keep-lists keep nothing),
     * enemy ids, battle units, the map, GameState flags and running effects.
     */
    void clearWorld() {
        this.npcs = null;
        GameImages.releaseImagesExcept(new int[0]);
        GameImages.releaseBankExcept(new int[0]);
        this.enemyIds = null;
        battle.release();
        this.camera.release();
        GameState.clearFlags();
        Effects.effects.removeAllElements();
    }


    /**
     * Runs one loading step per call and returns false until done. loadStage rises by one each
     * call and only stages 1, 10, 15, 20, 25, 30, 35 and 40 do work, so a load spans 41 calls;
     * stage 40 resets the counter and returns GameState.finishLoading().
     */
    public boolean runLoadStep() {
        switch(this.loadStage) {
            // Stage 1 frees the previous scene before anything new is loaded.
            case 1:
                this.clearWorld();
                System.gc();
                break;
            // Stage 10 resets per-scene state: pause, chase, meter, fail count, map view, camera
            // hold, battle flags, scroll step, frame counter, controlled NPC back to 0, game-over
            // and freeze flags, map display and the rain array.
            case 10:
                this.paused = false;
                this.chasing= false;
                this.failCount= (byte)0;
                this.fightTime = 60;
                this.camera.setViewport(0, 0);
                this.dummyBi = (byte)0;
                this.cameraFixed = false;
                BattleController.allowRetreat = false;
                GameMap.scrollStep = 10;
                BattleController.canEscape = true;
                MainCanvas.frameCounter = 0;
                this.currentNpc = (byte)0;
                this.gameOver= false;
                this.frozen= false;
                BattleController.paused = false;
                showMap = true;
                this.rains = null;
                System.gc();
                break;
            case 15:
                System.gc();
                break;
            // Stage 20 loads the requested scene; that must come before stage 25 places the
            // player's NPC and stage 35 scans the NPCs.
            case 20:
                if (pendingScene) {
                    GameState.loadScene(sceneId);
                    pendingScene = false;
                }

                System.gc();
                break;
            case 25:
                this.updateFighters();
                this.applyNpcPosition();
                System.gc();
                break;
            // Stage 30 prepares the map and starts its music.
            case 30:
                this.camera.initialize();
                MidiPlayer.playMidi(this.camera.bgmId, -1);
                System.gc();
                break;
            // Stage 35 builds the map's monsters from camera.mapId and starts rain for NPCs with
            // sprite type 37; each initRain replaces the array, so only the last such NPC keeps
            // rain. The loop needs npcs to be non-null.
            case 35:
                this.loadMonsters();
                this.updateFighterState();
                pendingScene = false;

                for(int i = 0; i < this.npcs.length; ++i) {
                    if (this.npcs[i].spriteType == 37) {
                        this.initRain(this.npcs[i]);
                    }
                }
                break;
            case 40:
                this.loadStage = 0;
                return GameState.finishLoading();
            default:
        }
        ++this.loadStage;
        return false;
    }

    /**
     * Starts a new game. Slots are replaced before awardItem(0, 2), so the two starting units go
     * into an empty inventory, and gold is zeroed after. fighters must already exist from
     * initFighterArray, since initFighters writes into them.
     */
    public void initGame() {
        this.targetX = -1;
        this.targetY = -1;
        this.targetDirection = -1;
        this.sceneId = this.canvas.firstScene;
        this.paused = false;
        this.frozen = false;
        this.slots = new byte[48][3];
        this.maxSlots = 48;
        awardItem(0, 2);
        this.initFighters();
        GameState.flags = new byte[300];
        GameState.spawnTable = new short[10][3];
        types = new byte[20]; // the scripts' type[n], saved with the flags: a new game starts them afresh
        this.gold = 0;
        this.partyMembers = new byte[]{0};
        this.currentNpc = this.partyMembers[0];
        BattleController.paused = false;
    }
    /**
     * Filled ellipse centred on (x, y); its box starts half the width left and half the height up.
     */
    public void drawShadow(int x, int y, int width, int height, int color, int depth) {
        GameImages.queueRoundRect((byte) 2, x - width / 2, y - height / 2, width, height, 0, 360, true, 20, color, depth);
    }
    /**
     * Levels up all three fighters, not only party members.
     */
    void updateFighters() {
        for(int i = 0; i < 3; ++i) {
            this.fighters[i].applyLevelUp();
        }

    }
    /**
     * Experience for level base: f = 3(base+1) + 4(base-1)base, scaled by 7/4 from 4, 9/4 from 10
     * and 5/2 from 20. Example base 10: f = 33 + 360 = 393, times 9 over 4 gives 884. The result
     * is cast to short, which holds it up to base 57 (32355).
     */
    public short calcExp(int base) {
        if (base >= 20) {
            return (short)((3 * (base + 1) + 4 * (base - 1) * base) * 5 / 2);
        } else if (base >= 10) {
            return (short)((3 * (base + 1) + 4 * (base - 1) * base) * 9 / 4);
        } else {
            return base >= 4 ? (short)((3 * (base + 1) + 4 * (base - 1) * base) * 7 / 4) : (short)(3 * (base + 1) + 4 * (base - 1) * base);
        }
    }

    /**
     * Saves the player's NPC position, facing and visibility as the target for applyNpcPosition on
     * the next load, frees cached images, loads the battle background and sets up units from
     * partyMembers and enemyIds, which must be filled first.
     */
    public void enterBattle() {
        this.setTarget(this.npcs[this.currentNpc].posX, this.npcs[this.currentNpc].posY, this.npcs[this.currentNpc].direction, this.npcs[this.currentNpc].visible);
        GameImages.releaseImagesExcept(new int[0]);
        this.camera.loadBattleBg();
        battle.setupUnits(this.partyMembers, this.enemyIds);
        BattleController.phase = 0;
        BattleController.stepCount = 0;
        battle.setMode((byte) -1);
    }

    /**
     * Returns the first row whose count is 0, or slots.length when none is free.
     */
    public static byte findEmptySlot(byte[][] slots){ //get empty slot in slots
        for(int i = 0; i < slots.length; ++i) {
            if (slots[i][0] == 0) {
                return (byte)i;
            }
        }
        return (byte)slots.length;
    }

    /**
     * Sets fighters 0 and 1 to 1 hp and no shield, then refills mp and energy for all three;
     * fighter 2 keeps its loaded hp.
     */
    void initFighters() {
        this.fighters[0].hp = 1;
        this.fighters[1].hp = 1;
        this.fighters[0].shield = 0;
        this.fighters[1].shield = 0;
        syncFighters();
    }
    /**
     * Removes a row by moving every later row up one and zeroing the last, so indexes above index
     * drop by one. The inner bounds read array[j].length, so rows must all be the same length.
     */
    public static void removeRow(int index, byte[][] array) {
        if (index == array.length - 1) {
            for(int j = 0; j < array[j].length; ++j) {
                array[array.length - 1][j] = 0;
            }

        } else {
            for(int i = index; i < array.length - 1; ++i) {
                for(int j = 0; j < array[i].length; ++j) {
                    array[i][j] = array[i + 1][j];
                }
            }

            for(int j = 0; j < array[j].length; ++j) {
                array[array.length - 1][j] = 0;
            }

        }
    }
    /**
     * Zeroes one row in place; the other rows keep their indexes.
     */
    public static void clearRow(int rowIndex, byte[][] array) {
        for(int i = 0; i < array[rowIndex].length; ++i) {
            array[rowIndex][i] = 0;
        }

    }
    /**
     * Swaps one row's contents element by element, within one array or between two; the length
     * comes from the current row, so the target row must be at least as long.
     */
    public static void swapRow(byte[][] currentArray, byte[][] targetArray, int currentRow, int targetRow) {
        byte[] temp = new byte[currentArray[currentRow].length];

        for(int i = 0; i < temp.length; ++i) {
            temp[i] = currentArray[currentRow][i];
            currentArray[currentRow][i] = targetArray[targetRow][i];
            targetArray[targetRow][i] = temp[i];
        }

    }
    /**
     * Copies data into the first empty row when that row is below maxSlots; a full array is left
     * unchanged. data must hold at least as many bytes as a row.
     */
    public static void appendRow(byte[] data, byte[][] array) {
        byte index = findEmptySlot(array);
        if (index != array.length && (int)index < maxSlots) {
            for(int i = 0; i < array[0].length; ++i) {
                array[index][i] = data[i];
            }

        }
    }
     /**
      * Only while flag 0 is 0: levels up the first fighter and refills everyone's mp and energy.
      */
     void updateFighterState() {
        if (GameState.flags[0] == 0) {
            this.fighters[0].applyLevelUp();
            syncFighters();
        }

    }

    // stacks items (category 1) one by one, other rewards take an empty slot
    public static void addReward(byte[] reward, byte[][] slots) {
        // A count of 0 adds nothing, and equipment (category 0) needs a free slot below maxSlots.
        if (reward[0] != 0) {
            if (reward[1] == 0 && findEmptySlot(slots) == maxSlots) {
                return;
            }

            // Items go in one unit at a time. Each unit takes the first row that is either the
            // same item below 99 or empty, since || binds looser than &&. Example: 120 units of a
            // new item with rows 5 and 6 free fill row 5 to 99 and row 6 to 21. A unit with no
            // such row is dropped.
            if (reward[1] != 0) {
                for(int i = 0; i < reward[0]; ++i) {
                    for(int j = 0; j < slots.length; ++j) {
                        if (reward[1] == slots[j][1] && reward[2] == slots[j][2] && slots[j][0] < 99 || slots[j][0] == 0) {
                            ++slots[j][0];
                            slots[j][1] = reward[1];
                            slots[j][2] = reward[2];
                            break;
                        }
                    }
                }

            } else {
                // Equipment takes a whole row with the count, category and id as given.
                appendRow(reward, slots);
            }
        }
    }
    //add row
    public static byte[][] addRow(byte[][] matrix, byte[] values) {
        // Returns a new outer array one longer with values as the last row; the existing rows are
        // shared, not copied, and a null matrix gives a one-row result.
        byte[][] result;
        if (matrix != null) {
            result = new byte[matrix.length + 1][values.length];

            for(int i = 0; i < result.length; ++i) {
                if (i < matrix.length) {
                    result[i] = matrix[i];
                } else {
                    result[i] = values;
                }
            }

            return result;
        } else {
            result = new byte[1][values.length];
            result[0] = values;
            return result;
        }
    }
    public static byte[] appendByte(byte[] array, byte value) {
        // Same growth as addRow for a flat array: a copy one longer that ends in value; null gives
        // {value}.
        byte[] result;
        if (array != null) {
            result = new byte[array.length + 1];

            for(int i = 0; i < result.length; ++i) {
                if (i < array.length) {
                    result[i] = array[i];
                } else {
                    result[i] = value;
                }
            }

            return result;
        } else {
            result = new byte[1];
            result[0] = value;
            return result;
        }
    }
    /**
     * Compares with maxSlots rather than slots.length; for the 48-row inventory both are 48.
     */
    public boolean hasEmptySlot(byte[][] slots) {
        return findEmptySlot(slots) == maxSlots ? false : true;
    }
    /**
     * Takes count units from slot index. At 0 or below the row is removed, later slots move up
     * one, and with leaveWhenGone the canvas switches to nextScreen.
     */
    public void consumeItem(int index, int count, byte nextScreen, boolean leaveWhenGone) {
        this.slots[index][0] = (byte) (this.slots[index][0] - count);
        if (this.slots[index][0] <= 0) {
            removeRow(index, this.slots);
            if (leaveWhenGone) {
                this.canvas.setState(nextScreen);
            }
        }
    }
    // copies the collected enemies into enemyIds and starts the battle
     public static void setBattle(boolean noEscape, boolean allowRetreat){
        // Enemies come only from pendingEnemies, not from rollEnemies; noEscape is stored inverted
        // as canEscape. Unlike gotoBattle this leaves battleEventId, the battle pause flag and the
        // music alone.
        byte len = (byte)pendingEnemies.size();
        enemyIds = new byte[len];
        for(int i = 0; i < len; i = (byte) (i + 1)) {
            byte[] entry = (byte[])pendingEnemies.elementAt(i);
            enemyIds[i] = entry[0];
        }
        pendingEnemies.removeAllElements();

        BattleController.canEscape = !noEscape;
        BattleController.allowRetreat = allowRetreat;
        MainCanvas.setState((byte) 23);
    }
    //initialize fighters
    public void initFighterArray(){
        // Builds three fighters, each loading unit data for its index 0 to 2; this must run before
        // initGame or anything else that reads fighters.
        this.fighters = new Fighter[3];

        for(int i = 0; i < 3; ++i) {
            this.fighters[i] = new Fighter(this);
            this.fighters[i].loadUnit((byte)i);
        }
    }
    /**
     * Fills a rectangle that reaches 20 px past the screen at top and bottom.
     */
    void drawBattleBg(int color, int depth){
        GameImages.queueFilledRect((byte)1,GameMap.viewX, GameMap.viewY - 20, GameMap.screenWidth, GameMap.screenHeight + 40,true,20,color,depth);
    }
    //a skill animation over the whole battle scene
    public void drawFighterScene(int animType, int direction) {
        // Each call is one frame. Every drawFrame line is a scheduled spawn that fires only on the
        // frame equal to its first argument, and direction 1 mirrors x from the right screen edge.
        // A type with no case leaves frameAnim unchanged, normally 0, so it ends after one call.
        switch(animType) {
            // Type 1 lasts 42 frames; the first call passes this.frame as its moment, so it fires
            // on frames 1, 5, 9 and so on up to 29.
            case 1:
                this.frameAnim = 42;
                drawBattleBg(0,20);
                if(this.frame % 4 == 1 && this.frame < 30) {
                    this.drawFrame(this.frame, direction == 1 ? GameMap.screenWidth - 55 : 55, 170, 10, 0, 21);
                }

                this.drawFrame(17, direction == 1 ? GameMap.screenWidth - 40 : 40, 150, 6, 0, 350);
                this.drawFrame(21, direction == 1 ? GameMap.screenWidth - 70 : 70, 195, 6, 0, 350);
                this.drawFrame(23, direction == 1 ? GameMap.screenWidth - 55 : 55, 175, 6, 0, 350);
                this.drawFrame(24, direction == 1 ? GameMap.screenWidth - 20 : 20, 200, 6, 0, 350);
                this.drawFrame(26, direction == 1 ? GameMap.screenWidth - 60 : 60, 215, 6, 0, 350);
                this.drawFrame(30, direction == 1 ? GameMap.screenWidth - 35 : 35, 105, 4, 0, 350);
                this.drawFrame(31, direction == 1 ? GameMap.screenWidth - 50 : 50, 130, 4, 0, 350);
                this.drawFrame(32, direction == 1 ? GameMap.screenWidth - 65 : 65, 165, 4, 0, 350);
                this.drawFrame(33, direction == 1 ? GameMap.screenWidth - 38 : 38, 175, 4, 0, 350);
                this.drawFrame(34, direction == 1 ? GameMap.screenWidth - 55 : 55, 198, 4, 0, 350);
                this.drawFrame(35, direction == 1 ? GameMap.screenWidth - 25 : 25, 205, 4, 0, 350);
                break;
            // Type 2 lasts 43 frames: snow is seeded on frame 0, falls on frames 1 to 27, and a
            // black backdrop covers the scene from frame 26.
            case 2:
                this.frameAnim = 43;
                if(this.frame == 0) {
                    this.initSnow(direction == 1);
                }

                if(this.frame >= 1 && this.frame <= 27) {
                    this.updateSnow(direction == 1);
                }

                if(this.frame >= 26) {
                    drawBattleBg(0,20);
                }

                this.drawFrame(26, direction == 1 ? GameMap.screenWidth - 80 : 80, 200, 18, 0, 350);
                this.drawFrame(26, direction == 1 ? GameMap.screenWidth - 80 : 80, 170, 20, 0, 350);
                this.drawFrame(27, direction == 1 ? GameMap.screenWidth - 40 : 40, 155, 18, 0, 350);
                this.drawFrame(27, direction == 1 ? GameMap.screenWidth - 40 : 40, 125, 20, 0, 350);
                this.drawFrame(28, direction == 1 ? GameMap.screenWidth - 60 : 60, 220, 18, 0, 350);
                this.drawFrame(28, direction == 1 ? GameMap.screenWidth - 60 : 60, 190, 20, 0, 350);
                this.drawFrame(29, direction == 1 ? GameMap.screenWidth - 20 : 20, 185, 18, 0, 350);
                this.drawFrame(29, direction == 1 ? GameMap.screenWidth - 20 : 20, 155, 20, 0, 350);
                break;
            // Type 6 lasts 30 frames: particles are seeded on frame 0 and fall behind a backdrop
            // from frame 1, with a 12-tick shake on frame 13. Each spawn's depth is its y plus 81.
            case 6:
                this.frameAnim = 30;
                if(this.frame == 0) {
                    this.initParticles();
                } else {
                    drawBattleBg(0,20);
                    this.updateParticles();
                }

                this.drawFrame(10, direction == 1 ? GameMap.screenWidth - 100 : 100, 152, 23, direction, 233);
                this.drawFrame(11, direction == 1 ? GameMap.screenWidth - 80 : 80, 90, 23, direction, 171);
                this.drawFrame(11, direction == 1 ? GameMap.screenWidth - 130 : 130, 120, 23, direction, 201);
                this.drawFrame(12, direction == 1 ? GameMap.screenWidth - 155 : 155, 160, 23, direction, 241);
                this.drawFrame(13, direction == 1 ? GameMap.screenWidth - 80 : 80, 135, 23, direction, 216);
                this.drawFrame(13, direction == 1 ? GameMap.screenWidth - 115 : 115, 110, 23, direction, 191);
                this.drawFrame(14, direction == 1 ? GameMap.screenWidth - 160 : 160, 78, 23, direction, 159);
                this.drawFrame(14, direction == 1 ? GameMap.screenWidth - 100 : 100, 78, 23, direction, 159);
                this.drawFrame(15, direction == 1 ? GameMap.screenWidth - 155 : 155, 128, 23, direction, 209);
                this.drawFrame(15, direction == 1 ? GameMap.screenWidth - 100 : 100, 135, 23, direction, 216);
                this.drawFrame(16, direction == 1 ? GameMap.screenWidth - 100 : 100, 152, 23, direction, 233);
                this.drawFrame(17, direction == 1 ? GameMap.screenWidth - 80 : 80, 90, 23, direction, 171);
                this.drawFrame(17, direction == 1 ? GameMap.screenWidth - 130 : 130, 120, 23, direction, 201);
                this.drawFrame(18, direction == 1 ? GameMap.screenWidth - 155 : 155, 160, 23, direction, 241);
                this.drawFrame(19, direction == 1 ? GameMap.screenWidth - 80 : 80, 135, 23, direction, 216);
                this.drawFrame(19, direction == 1 ? GameMap.screenWidth - 115 : 115, 110, 23, direction, 191);
                this.drawFrame(20, direction == 1 ? GameMap.screenWidth - 160 : 160, 78, 23, direction, 159);
                this.drawFrame(20, direction == 1 ? GameMap.screenWidth - 100 : 100, 78, 23, direction, 159);
                this.drawFrame(21, direction == 1 ? GameMap.screenWidth - 155 : 155, 128, 23, direction, 209);
                this.drawFrame(21, direction == 1 ? GameMap.screenWidth - 100 : 100, 135, 23, direction, 216);
                this.shakeAt(13, 12);
                break;
            // Type 18 lasts 23 frames over a black backdrop; all five effect-29 spawns fire on
            // frame 16.
            case 18:
                this.frameAnim = 23;
                drawBattleBg(0,20);
                this.drawFrame(1, direction == 1 ? GameMap.screenWidth - 80 : 80, 150, 27, direction, 350);
                this.drawFrame(6, direction == 1 ? GameMap.screenWidth - 16 : 16, 200, 27, direction, 350);
                this.drawFrame(11, direction == 1 ? GameMap.screenWidth - 90 : 90, 220, 27, direction, 350);
                this.drawFrame(16, direction == 1 ? GameMap.screenWidth - 25 : 25, 150, 29, 0, 180);
                this.drawFrame(16, direction == 1 ? GameMap.screenWidth - 90 : 90, 150, 29, 0, 180);
                this.drawFrame(16, direction == 1 ? GameMap.screenWidth - 25 : 25, 220, 29, 0, 250);
                this.drawFrame(16, direction == 1 ? GameMap.screenWidth - 90 : 90, 220, 29, 0, 250);
                this.drawFrame(16, direction == 1 ? GameMap.screenWidth - 58 : 58, 180, 29, 0, 210);
        }

        // Advances after the spawns, so frame 0 is the first moment that can fire; reaching
        // frameAnim resets both counters and bumps BattleController.stepCount.
        ++this.frame;
        if(this.frame >= this.frameAnim) {
            this.frameAnim = 0;
            this.frame = 0;
            this.nextStep();
        }

    }
    /**
     * Per-unit skill effects: the same schedule runs for every fighter in party at that unit's
     * spot, and frame advances once per call after the loop, so all units share one timeline. Most
     * spawns use depth y + 31 to sort with their unit; facing 1 places forward offsets to the
     * left.
     */
    public void drawFighterAnim(int type,Fighter[] party,  int facing){
        for (int i = 0; i < party.length; i++) {
            switch(type) {
                case 3:
                    this.frameAnim = 21;
                    this.drawFrame(1, party[i].x + (facing == 1 ? -70 : 70), party[i].y, 28, facing, party[i].y + 30 + 1);
                    this.drawFrame(7, party[i].x, party[i].y, 17, facing, party[i].y + 30 + 1);
                    this.drawFrame(11, party[i].x, party[i].y, 17, facing, party[i].y + 30 + 1);
                    this.drawFrame(15, party[i].x, party[i].y, 17, facing, party[i].y + 30 + 1);
                    break;
                case 4:
                    this.frameAnim = 65;
                    if(this.frame >= 1) {
                        drawBattleBg(0, 20);
                    }

                    // Type 4 records its point on frame 1, 55 px ahead of the unit and 22 px up,
                    // and spawns effect 22 there on frame 54.
                    if(this.frame == 1) {
                        this.npcX2 = (short)(party[i].x + (facing == 1 ? -55 : 55));
                        this.npcY2 = (short)(party[i].y - 22);
                    }

                    this.shakeAt(28, 10);
                    this.drawFrame(1, party[i].x + (facing == 1 ? -55 : 55), party[i].y, 24, facing, party[i].y + 30 + 1);
                    this.drawFrame(28, party[i].x - 5, party[i].y - 40, 22, 0, party[i].y + 30 + 1);
                    this.drawFrame(30, party[i].x + 10, party[i].y - 30, 22, 0, party[i].y + 30 + 1);
                    this.drawFrame(32, party[i].x - 15, party[i].y - 20, 22, 0, party[i].y + 30 + 1);
                    this.drawFrame(34, party[i].x + 5, party[i].y - 10, 22, 0, party[i].y + 30 + 1);
                    this.drawFrame(34, party[i].x, party[i].y, 22, 0, party[i].y + 30 + 1);
                    this.drawFrame(54, this.npcX2, this.npcY2, 22, 0, 350);
                    break;
                case 5:
                    this.frameAnim = 24;
                    this.shakeAt(4, 6);
                    // Type 5 records the unit's spot on frame 1 for the spawn on frame 18.
                    if(this.frame == 1) {
                        this.npcX2 = (short)party[i].x;
                        this.npcY2 = (short)(party[i].y + 2);
                    }

                    this.drawFrame(1, party[i].x, party[i].y - 118, 25, 0, party[i].y + 30 + 1);
                    this.drawFrame(3, party[i].x, party[i].y, 15, 0, party[i].y + 30);
                    this.drawFrame(4, party[i].x, party[i].y, 27, 0, 20);
                    this.drawFrame(18, this.npcX2, this.npcY2, 26, 0, 350);
                    break;
                case 7:
                    this.frameAnim = 15;
                    this.drawFrame(1, party[i].x, party[i].y, 16, 0,  party[i].y + 30 + 1);
                    break;
                case 8:
                    this.frameAnim = 10;
                    this.drawFrame(1, party[i].x - 10, party[i].y - 25, 22, 0,  party[i].y + 30 + 1);
                    this.drawFrame(1, party[i].x - 10, party[i].y - 25, 17, 1,  party[i].y + 30 + 1);
                    this.drawFrame(4, party[i].x + 5, party[i].y - 15, 22, 0,  party[i].y + 30 + 1);
                    this.drawFrame(4, party[i].x + 5, party[i].y - 15, 17, 1,  party[i].y + 30 + 1);
                    this.drawFrame(6, party[i].x - 3, party[i].y - 5, 22, 0,  party[i].y + 30 + 1);
                    this.drawFrame(6, party[i].x - 3, party[i].y - 5, 17, 1,  party[i].y + 30 + 1);
                    break;
                case 9:
                    this.frameAnim = 26;
                    drawBattleBg(0,20);
                    this.drawFrame(1, 0, party[i].y - 17, 8, 0, party[i].y + 31);
                    this.drawFrame(1, 120, party[i].y - 17, 8, 0, party[i].y + 31);
                    this.drawFrame(1, party[i].x, party[i].y, 30, 0, party[i].y + 31);
                    this.drawFrame(4, party[i].x, party[i].y - 10, 17, 1,  party[i].y + 30 + 1);
                    this.drawFrame(7, party[i].x, party[i].y - 10, 17, 1,  party[i].y + 30 + 1);
                    this.drawFrame(10, party[i].x, party[i].y - 10, 17, 1,  party[i].y + 30 + 1);
                    this.drawFrame(13, party[i].x, party[i].y - 10, 17, 1,  party[i].y + 30 + 1);
                    this.drawFrame(16, party[i].x, party[i].y - 10, 17, 1,  party[i].y + 30 + 1);
                    this.drawFrame(19, party[i].x, party[i].y - 10, 17, 1,  party[i].y + 30 + 1);
                    this.drawFrame(22, party[i].x, party[i].y - 20, 22, 0,  party[i].y + 30 + 1);
                    break;
                case 10:
                    this.frameAnim = 19;
                    this.drawFrame(1, party[i].x - 5, party[i].y - 12, 30, 0,   party[i].y + 31);
                    this.drawFrame(2, party[i].x, party[i].y, 30, 0,  party[i].y + 31);
                    this.drawFrame(3, party[i].x + 5, party[i].y + 12, 30, 0,   party[i].y + 31);
                    this.drawFrame(3, party[i].x, party[i].y - 10, 17, 1,  party[i].y + 30 + 1);
                    this.drawFrame(7, party[i].x + 5, party[i].y - 12, 30, 1,   party[i].y + 31);
                    this.drawFrame(8, party[i].x, party[i].y, 30, 1,  party[i].y + 31);
                    this.drawFrame(9, party[i].x - 5, party[i].y + 12, 30, 1,   party[i].y + 31);
                    this.drawFrame(9, party[i].x, party[i].y - 10, 17, 1,  party[i].y + 30 + 1);
                    this.drawFrame(14, party[i].x, party[i].y - 12, 30, 0,   party[i].y + 31);
                    this.drawFrame(14, party[i].x, party[i].y, 30, 0,  party[i].y + 31);
                    this.drawFrame(14, party[i].x, party[i].y + 12, 30, 0,   party[i].y + 31);
                    this.drawFrame(14, party[i].x, party[i].y - 12, 30, 1,   party[i].y + 31);
                    this.drawFrame(14, party[i].x, party[i].y, 30, 1,  party[i].y + 31);
                    this.drawFrame(14, party[i].x, party[i].y + 12, 30, 1,   party[i].y + 31);
                    this.drawFrame(14, party[i].x, party[i].y - 10, 17, 1,  party[i].y + 30 + 1);
                    break;
                case 11:
                    this.frameAnim = 13;
                    this.drawFrame(1, party[i].x, party[i].y, 27, facing, 30);
                    this.drawFrame(5, party[i].x, party[i].y, 27, facing, 30);
                    this.drawFrame(4, party[i].x, party[i].y, 29, facing,  party[i].y + 30 + 1);
                    this.drawFrame(9, party[i].x, party[i].y, 27, facing, 30);
                    this.shakeAt(4, 5);
                    break;
                case 12:
                    this.frameAnim = 40;
                    drawBattleBg(0,20);
                    this.drawFrame(1, party[i].x - 70, party[i].y, 28, 1,  party[i].y + 30 + 1);
                    this.drawFrame(21, party[i].x, party[i].y, 6, 0,  party[i].y + 30 + 1);
                    this.drawFrame(27, party[i].x - 65 - 15, party[i].y - 40 + 8, 23, 1,  party[i].y + 30 + 1);
                    this.drawFrame(28, party[i].x - 65, party[i].y - 40, 23, 1,  party[i].y + 30 + 1);
                    this.drawFrame(29, party[i].x - 65 + 10, party[i].y - 40 - 5, 23, 1,  party[i].y + 30 + 1);
                    this.drawFrame(33, party[i].x - 8, party[i].y - 30, 4, 0, party[i].y + 30 + 1);
                    this.drawFrame(34, party[i].x + 10, party[i].y - 20, 4, 0,  party[i].y + 30 + 1);
                    this.drawFrame(35, party[i].x - 15, party[i].y - 10, 4, 0, party[i].y + 30 + 1);
                    break;
                case 13:
                    this.frameAnim = 10;
                    this.drawFrame(1, party[i].x, party[i].y, 6, 0, party[i].y + 30 + 1);
                    this.drawFrame(6, party[i].x, party[i].y - 25, 4, 0, party[i].y + 30 + 1);
                    break;
                case 14:
                    this.frameAnim = 10;
                    this.drawFrame(1, party[i].x - 24, party[i].y, 12, 1, party[i].y + 30 + 1);
                    this.drawFrame(3, party[i].x, party[i].y, 12, 1, party[i].y + 30 + 1);
                    this.drawFrame(5, party[i].x + 24, party[i].y, 12, 1, party[i].y + 30 + 1);
                    this.shakeAt(1, 8);
                    break;
                case 15:
                    this.frameAnim = 11;
                    this.drawFrame(1, party[i].x - 15, party[i].y - 10, 14, 0,  party[i].y + 30 + 1);
                    this.drawFrame(4, party[i].x + 5, party[i].y - 5, 14, 0,  party[i].y + 30 + 1);
                    this.drawFrame(6, party[i].x - 3, party[i].y + 2, 14, 0,  party[i].y + 30 + 1);
                    break;
                case 16:
                    this.frameAnim = 6;
                    this.drawFrame(1, party[i].x, party[i].y, 37, 0,  party[i].y + 30 + 1);
                    break;
                case 17:
                    this.frameAnim = 9;
                    this.drawFrame(1, party[i].x, party[i].y - 15, 11, 0, party[i].y + 30 + 1);
                    break;
            }
        }
        ++this.frame;
        if(this.frame >= this.frameAnim) {
            this.frameAnim = 0;
            this.frame = 0;
            this.nextStep();
        }
    }
    /**
     * Spawns the effect only when the shared frame counter equals moment, so each call is a
     * one-shot entry in a schedule.
     */
    void drawFrame(int moment, int x, int y, int effectId, int facing, int depth) {
    if(this.frame == moment) {  //when animation framenum == this.frame, spawn effect
        Effects.addEffect(x, y, effectId, facing, depth);
    }
    }
    /**
     * Starts a shake of the given length only on the given frame.
     */
    void shakeAt(int moment, int ticks) {
        if(this.frame == moment) {
            this.shakeTicks = ticks;
        }
    }
    /**
     * Seeds each particle anywhere in the view, randomInt being inclusive of the screen size, with
     * one of three shapes.
     */
    public void initParticles() {
        for(int particle = 0; particle < this.particles.length; ++particle) {
            this.particles[particle][0] = (short)((int)((long)camera.viewX + this.randomInt(camera.screenWidth)));
            this.particles[particle][1] = (short)((int)((long)camera.viewY + this.randomInt(camera.screenHeight)));
            this.particles[particle][2] = (short)this.randomInt(2);
        }

    }
    /**
     * Moves each particle 6 px left and 12 px down per call and reseeds it inside the view once it
     * is 10 px past the left edge or 20 px below the bottom; each is drawn from image 246 at depth
     * 600.
     */
    public void updateParticles(){
        for(int i = 0; i < this.particles.length; ++i) {
               this.particles[i][0] -= 6;
               this.particles[i][1] += 12;
               if(this.particles[i][0] <= camera.viewX - 10 || this.particles[i][1] >= camera.viewY + camera.screenHeight + 20) {
                  this.particles[i][0] = (short)(camera.viewX + this.randomInt(camera.screenWidth));
                  this.particles[i][1] = (short)(camera.viewY + this.randomInt(camera.screenHeight));
                  this.particles[i][2] = (short)this.randomInt(2);
               }

               GameImages.queueImageBytes(246, this.particles[i][0], this.particles[i][1], this.fireRects[this.particles[i][2]], 36, (byte)0, 600);
            }
    }
    /**
     * Ten flakes start at x 8, or half the screen plus 8 when alignRight, spaced 10 to 14 px times
     * their index, with y from -40 to 10 and a random cell.
     */
    void initSnow(boolean alignRight) {
        this.snows = new short[10][3];

        for(int i = 0; i < this.snows.length; ++i) {
            this.snows[i][0] = (short)((alignRight ? camera.screenWidth / 2 + 8 : 8) + i * this.randomRange(10, 14));
            this.snows[i][1] = (short)(10 - this.randomInt(50));
            this.snows[i][2] = (short)this.randomInt(7);
        }
    }

    /**
     * Each call jitters a flake -2 to 2 px sideways, drops it 4 to 7 px, draws the 13 px wide cell
     * it is on from image 33, and cycles the cell 0 to 7. Flakes are never reseeded.
     */
    void updateSnow(boolean alignRight) {
        for(int i = 0; i < this.snows.length; ++i) {
            this.snows[i][0] = (short) (this.snows[i][0] + this.randomInt(2) * (this.randomInt(1) == 0 ? -1 : 1));
            this.snows[i][1] = (short) (this.snows[i][1] + this.randomRange(4, 7));
            GameImages.queueImageCrop(33, this.snows[i][0] - 6, this.snows[i][1] + 6, this.snows[i][2] * 13, 0, 13, 12, 36, (byte)0, 350);
            if (++this.snows[i][2] >= 8) {
                this.snows[i][2] = (short)0;
            }
        }
    }
    /**
     * Twenty drops spread 80 px either side of the NPC, from 100 px above it to 20 px below, each
     * with a random shape and a speed of 2 to 6.
     */
    public void initRain(Npc npc) {
        this.rains = new short[20][4];
        for(int i = 0; i < this.rains.length; ++i) {
            this.rains[i][0] = (short)this.randomRange(npc.posX - 80, npc.posX + 80);
            this.rains[i][1] = (short)this.randomRange(npc.posY - 100, npc.posY + 20);
            this.rains[i][2] = (short)this.randomInt(3);
            this.rains[i][3] = (short)this.randomRange(2, 6);
        }
    }
    /**
     * Only for sprite type 37, and rains must already be built by initRain. Drops rise by their
     * speed, y shrinking, and reseed with speed 4 to 6 once at or above 100 px over the NPC; depth
     * is the NPC's y plus 31.
     */
    public void updateRain(Npc npc) {
        if(npc.spriteType == 37) {
            for(int i = 0; i < this.rains.length; ++i) {
                this.rains[i][1] = (short)(this.rains[i][1] - this.rains[i][3]);
                if(this.rains[i][1] <= npc.posY - 100) {
                    this.rains[i][0] = (short)this.randomRange(npc.posX - 80, npc.posX + 80);
                    this.rains[i][1] = (short)this.randomRange(npc.posY - 100, npc.posY + 20);
                    this.rains[i][2] = (short)this.randomInt(3);
                    this.rains[i][3] = (short)this.randomRange(4, 6);
                }

                GameImages.queueImageBytes(3, this.rains[i][0], this.rains[i][1], this.rainRects[this.rains[i][2]], 36, (byte)0, npc.posY + 31);            }
        }
    }
    /**
     * Queues a sprite moving from (x1, y1) to (x2, y2); kind 0 or any other value picks the x
     * offset and flip in drawLines.
     */
    void addLine(int x1, int y1, int x2, int y2, int index) {
        lines.addElement(new int[]{x1, y1, x2, y2, index, 0});
    }

    /**
     * Each line has eight positions: three steps of 4 px (3 px in y) out from the start, three
     * steps short of the end, then the end. Example (0,0) to (100,0): x is 0, 4, 8, 12, 88, 92,
     * 96, 100. After the eighth the line is removed, and --i keeps the loop from skipping the next
     * one.
     */
    void drawLines() {
        for(int i = 0; i < lines.size(); ++i) {
            int[] line = (int[])lines.elementAt(i);
            int ix = line[2] - line[0] > 0 ? 4 : -4;
            int iy = line[3] - line[1] > 0 ? 3 : (line[3] - line[1] == 0 ? 0 : -3);
            int[][] steps = new int[][]{{0, ix, ix * 2, ix * 3, line[2] - line[0] - ix * 3, line[2] - line[0] - ix * 2, line[2] - line[0] - ix, line[2] - line[0]}, {0, iy, iy * 2, iy * 3, line[3] - line[1] - iy * 3, line[3] - line[1] - iy * 2, line[3] - line[1] - iy, line[3] - line[1]}};
            GameImages.queueImageSize(34, line[0] + steps[0][line[5]] + (line[4] == 0 ? -49 : -20), line[1] + steps[1][line[5]], 36, (byte)(line[4] == 0 ? 0 : 1), line[1] + steps[1][line[5]] + 30);
            ++line[5];
            if(line[5] >= steps[0].length) {
                lines.removeElementAt(i);
                --i;
            }
        }
    }
    /**
     * midX2 is read back as the hold time, and midY2 is not read.
     */
    void addArrow(int sourceX, int sourceY, int targetX, int targetY, int midX1, int midY1, int midX2, int midY2) {
        arrows.addElement(new int[]{sourceX, sourceY, targetX, targetY, midX1, midY1, midX2, midY2, 0, 0, 0});
    }
    /**
     * Three phases per arrow. Phase 0 flies from the target back to the source in five
     * quarter-steps, truncated, so a gap of 10 starts 8 px out. Phase 1 holds at the source for
     * arrow[6] frames, at least one. Phase 2 flies toward (arrow[4], arrow[5]) in seven
     * quarter-steps, reaching it on step 4 where effect 30 spawns, and ends half as far again past
     * it. arrow[10] counts every frame and picks the sprite cell and offset, cycling 0 to 2.
     */
    void drawArrows() {
         byte[][] offsets = new byte[][]{{-18, 14}, {-18, 13}, {-18, 15}};

         for(int i = 0; i < arrows.size(); ++i) {
             int[] arrow = (int[])arrows.elementAt(i);
             int index = arrow[6];
             int[][] path = new int[0][];
             if(arrow[9] == 0) {
                 int deltaX = (arrow[2] - arrow[0]) / 4;
                 int deltaY = (arrow[3] - arrow[1]) / 4;
                 path = new int[][]{{deltaX * 4, deltaX * 3, deltaX * 2, deltaX, 0}, {deltaY * 4, deltaY * 3, deltaY * 2, deltaY, 0}};

                 GameImages.drawByteFrameParts((short) 27, Data.effectFrames[13], Data.effectBodies[13], arrow[0] + path[0][arrow[8]] + offsets[arrow[10] % 3][0], arrow[1] + path[1][arrow[8]] + offsets[arrow[10] % 3][1], arrow[10] % 3, false, 350);
                 ++arrow[8];
                 if(arrow[8] >= path[0].length) {
                     arrow[8] = 0;
                     arrow[9] = 1;
                 }
             } else if(arrow[9] == 1) {

                 GameImages.drawByteFrameParts((short)27,Data.effectFrames[13],Data.effectBodies[13], arrow[0] + offsets[arrow[10] % 3][0], arrow[1] + offsets[arrow[10] % 3][1],arrow[10] % 3, false, 350);
                 ++arrow[8];
                 if(arrow[8] >= index) {
                     arrow[8] = 0;
                     arrow[9] = 2;
                 }
                 } else if(arrow[9] == 2) {
                 int ix = (arrow[4] - arrow[0]) / 4;
                 int iy = (arrow[5] - arrow[1]) / 4;
                 int[][] path2 = new int[][]{{0, ix, ix * 2, ix * 3, ix * 4, ix * 5, ix * 6}, {0, iy, iy * 2, iy * 3, iy * 4, iy * 5, iy * 6}};

                 if(arrow[8] == 4) {
                     Effects.addEffect(arrow[0] + path2[0][arrow[8]] - 20, arrow[1] + path2[1][arrow[8]] + 30, 30, arrow[10] % 2 == 0 ? 0 : 1, 349);
                 }
                 GameImages.drawByteFrameParts((short) 27, Data.effectFrames[13], Data.effectBodies[13], arrow[0] + path2[0][arrow[8]] + offsets[arrow[10] % 3][0], arrow[1] + path2[1][arrow[8]] + offsets[arrow[10] % 3][1], arrow[10] % 3, false, 350);
                 ++arrow[8];
                 if(arrow[8] >= path2[0].length) {
                     arrows.removeElementAt(i);
                     --i;
                 }
             }

             ++arrow[10];
         }
     }
     //next step
     void nextStep() {
        // Signals the battle controller that the current animation has finished by bumping its
        // step counter.
        ++BattleController.stepCount;
     }
      /**
       * Queues one enemy for setBattle; the id is narrowed to a byte.
       */
      public static void addEnemy(int enemyId) {
         pendingEnemies.addElement(new byte[]{(byte)enemyId});
     }
    /**
     * Integer average hp of active members; partyMembers must not be empty, and the running sum is
     * kept in a short.
     */
    short avgHp() {
         short sum = 0;
         for (int i = 0; i < partyMembers.length; i++) {
             sum += fighters[partyMembers[i]].hp;
         }
         return (short) (sum / partyMembers.length);
     }
     // refill mp and rage
     static void syncFighters() {
        // Covers all three fighters, in the party or not.
        for(int i = 0; i < fighters.length; i++) {
            fighters[i].mp = fighters[i].maxMp;
            fighters[i].energy = fighters[i].MAX_ENERGY;
        }
    }

    /**
     * First index holding target, or -1.
     */
    public static byte indexOf(byte target, byte[] array) {
        for(int temp = 0; temp < array.length; ++temp) {
            if(target == array[temp]) {
                return (byte)temp;
            }
        }

        return -1;
    }

    /**
     * Linear search by exact name; -1 when absent.
     */
    public static short findImageIndex(String image) {
        for(int i = 0; i < GameImages.imageNames.length; ++i) {
            if(image.equals(GameImages.imageNames[i])) {
                return (short)i;
            }
        }

        return -1;
    }

    /**
     * Loads three families of animation data by id: sprites from /data/s<id>, fighters from
     * /data/f<id>, effects from /data/e<id>. Each gets a _c cell table (readFrames), an _f frame
     * table (readBytes) and, for sprites and effects, an _m group table (readSpriteFrames), stored
     * by position in the id list. A missing file leaves null there; the four adjust tables load
     * only with the fighter data.
     */
    public void loadSprites() {
        int i;
        byte index;
        if(Data.spriteIds != null) {
            i = Data.spriteIds.length;
            Data.spriteBodies = new byte[i][][];
            Data.spriteFrames = new byte[i][][];
            Data.spriteMeta = new byte[i][][][];

            for(index = 0; index < i; ++index) {
                byte id =  Data.spriteIds[index];
                Data.spriteBodies[index] = this.readFrames("/data/s" +id+ "_c.bin");
                Data.spriteFrames[index] = this.readBytes("/data/s" +id+ "_f.bin");
                Data.spriteMeta[index] = this.readSpriteFrames("/data/s" +id+ "_m.bin");
            }
        } else {
            System.out.println("nothing sprite!!!");
        }

        if(Data.fighterIds != null) {
            i = Data.fighterIds.length;
            Data.fighterBodies = new byte[i][][];
            Data.fighterFrames = new byte[i][][];
            Data.adjustTables = new byte[4][][];

            for(index = 0; index < i; ++index) {
                byte id = Data.fighterIds[index];
                Data.fighterBodies[index] = this.readFrames("/data/f" +id + "_c.bin");
                Data.fighterFrames[index] = this.readBytes("/data/f" +id + "_f.bin");
            }

            for(i = 0; i < Data.adjustTables.length; ++i) {
                Data.adjustTables[i] = this.readFrames("/data/adjust" + i + ".bin");
            }
        } else {
            System.out.println("nothing fighter!!!");
        }

        if(Data.effectIds != null) {
            i = Data.effectIds.length;
            Data.effectBodies = new byte[i][][];
            Data.effectFrames = new byte[i][][];
            Data.effectMeta = new byte[i][][][];

            for(index = 0; index < i; ++index) {
                byte id = Data.effectIds[index];
                Data.effectBodies[index] = this.readFrames("/data/e" + id+ "_c.bin");
                Data.effectFrames[index] = this.readBytes("/data/e" + id+ "_f.bin");
                Data.effectMeta[index] = this.readSpriteFrames("/data/e" + id+ "_m.bin");
            }
        } else {
            System.out.println("nothing effect!!!");
        }

    }
    //read equipment data

    public void loadEquips() {
        // Reads equip.dat: a short count, then per record a short id, a UTF-8 name with a short
        // length prefix, kind and tier bytes, four shorts, four effect bytes, a short cost and a
        // level byte. A read error prints a message and stops, leaving later entries null. Ids 6,
        // 13, 25 and 32 load disabled.
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("equip.dat"));

        try {
            short equipCount = input.readShort();
            equips = new EquipInfo[equipCount];

            for(int i = 0; i < equips.length; ++i) {
                equips[i] = new EquipInfo(this);
                equips[i].bonusValue = input.readShort();
                byte[] data = new byte[input.readShort()];
                input.readFully(data);
                equips[i].displayText = new String(data, "UTF-8");
                equips[i].kind = input.readByte();
                equips[i].tier = input.readByte();
                equips[i].spellAttack = input.readShort();
                equips[i].speed = input.readShort();
                equips[i].defense = input.readShort();
                equips[i].spellDefense = input.readShort();
                equips[i].firstEffect = input.readByte();
                equips[i].secondEffect = input.readByte();
                equips[i].firstEffectValue = input.readByte();
                equips[i].secondEffectValue = input.readByte();
                equips[i].cost = input.readShort();
                equips[i].level = input.readByte();
                equips[i].category = 0;
                equips[i].enabled = !this.isSpecialEquip(equips[i].bonusValue);
            }

            input.close();
        } catch (Exception e) {
            System.out.println("equipment data error!");
        }
    }
    boolean isSpecialEquip(int id) {
        return id == 6 || id == 13 || id == 25 || id == 32;
    }
    //read item data
    public void loadItems() {
        // Reads item.dat: a short count, then per record a type byte, a name and a description as
        // length-prefixed UTF-8, then bytes and shorts in the order below. Every loaded item is
        // marked found.
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("item.dat"));

        try {
            short count = input.readShort();
            byte[] data = null;
            items = new Item[count];

            for(int i = 0; i < items.length; ++i) {
                items[i] = new Item(this);
                items[i].type = input.readByte();
                data = new byte[input.readShort()];
                input.readFully(data);
                items[i].name = new String(data, "UTF-8");
                data = new byte[input.readShort()];
                input.readFully(data);
                items[i].description = new String(data, "UTF-8");
                items[i].rarity = input.readByte();
                items[i].useType = input.readByte();
                items[i].value = input.readByte();
                items[i].stack = input.readByte();
                items[i].price = input.readShort();
                items[i].hpAmount = input.readShort();
                items[i].amountA = (short)input.readByte();
                items[i].actionType = input.readByte();
                items[i].passiveCode = input.readByte();
                items[i].hpFactor = input.readByte();
                items[i].factorA = input.readByte();
                items[i].atkBonus = input.readByte();
                items[i].defBonus = input.readByte();
                items[i].speedBonus = input.readByte();
                items[i].luckBonus = input.readByte();
                items[i].factorB = input.readByte();
                items[i].sellPrice = input.readShort();
                items[i].level = input.readByte();
                items[i].found = true;
            }

            input.close();
        } catch (Exception e) {
            System.out.println("item data error!");
        }
    }
    //read fighter data
    public void loadFighters() {
        // Reads fighter.dat into parallel Data arrays by index: type, name, skill list and twenty
        // stats. The file stores stats 0, 1, 9 to 17 and 19 as bytes and the rest as shorts, so
        // the read order must match the file exactly.
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("fighter.dat"));

        try {
            short count = input.readShort();
            byte[] data = null;
            Data.fighterNames = new String[count];
            Data.fighterSkills = new byte[count][];
            Data.fighterStats = new short[count][20];
            Data.fighterTypes = new byte[count];

            for(int i = 0; i < count; ++i) {
                Data.fighterTypes[i] = input.readByte();
                data = new byte[input.readShort()];
                input.readFully(data);
                Data.fighterNames[i] = new String(data, "UTF-8");
                data = new byte[input.readShort()];
                input.readFully(data);
                String raw = new String(data, "UTF-8");
                // The literal NULL means no skills; otherwise a comma list such as 3,7,12 becomes
                // {3, 7, 12}.
                if(!raw.equals("NULL")) {
                    String[] parts = ScriptRunner.split(raw, ",");
                    Data.fighterSkills[i] = new byte[parts.length];

                    for(int j = 0; j < parts.length; ++j) {
                        Data.fighterSkills[i][j] = (byte)ScriptRunner.parseInt(parts[j]);
                    }
                } else {
                    Data.fighterSkills[i] = null;
                }

                Data.fighterStats[i][0] = (short)input.readByte();
                Data.fighterStats[i][1] = (short) input.readByte();
                Data.fighterStats[i][2] = input.readShort();
                Data.fighterStats[i][3] = input.readShort();
                Data.fighterStats[i][4] = input.readShort();
                Data.fighterStats[i][5] = input.readShort();
                Data.fighterStats[i][6] = input.readShort();
                Data.fighterStats[i][7] = input.readShort();
                Data.fighterStats[i][8] = input.readShort();
                Data.fighterStats[i][9] = (short)input.readByte();
                Data.fighterStats[i][10] = (short)input.readByte();
                Data.fighterStats[i][11] = (short)input.readByte();
                Data.fighterStats[i][12] = (short)input.readByte();
                Data.fighterStats[i][13] = (short)input.readByte();
                Data.fighterStats[i][14] = (short)input.readByte();
                Data.fighterStats[i][15] = (short)input.readByte();
                Data.fighterStats[i][16] = (short)input.readByte();
                Data.fighterStats[i][17] = (short)input.readByte();
                Data.fighterStats[i][18] = input.readShort();
                Data.fighterStats[i][19] = (short)input.readByte();
            }

            input.close();
        } catch (Exception e) {
            System.out.println("fighter data error!");
        }
    }
    /**
     * Resets speed to 1, so costs count in full. targetType 0 is never usable; 3 works on anyone,
     * 2 only on self, 1 only on others. mp must cover costMp, and energy must cover costRage and
     * costEnergy each on its own, so energy 50 passes costs of 30 and 30.
     */
    public boolean canUseSkill(Fighter f, Skill skill, boolean isSelf) {
        this.speed = 1;
        if (skill.targetType != 0 && f.mp>= skill.costMp / this.speed && f.energy >= skill.costRage / this.speed && f.energy >= skill.costEnergy / this.speed) {
            if (skill.targetType == 3) {
                return true;
            }
            else return isSelf ? skill.targetType == 2 : skill.targetType == 1;
        }
        else return false;
    }


    /**
     * Takes the costs, then keeps mp at least 1 and energy at least 0; energy 50 with costs 30 and
     * 30 ends at 0.
     */
    void applySkill(Fighter attacker, Skill skill) {
        this.speed = 1;
        attacker.mp -= skill.costMp / this.speed;
        attacker.energy-=skill.costRage / this.speed;
        attacker.energy -= skill.costEnergy / this.speed;
        attacker.mp = Math.max(1, attacker.mp);
        attacker.energy = (byte)Math.max(0, attacker.energy);
    }

    /**
     * Type 1 sets the target's action to 0; 2, 3 and 4 give that status a fresh two-short timer; 6
     * does all three; other types do nothing.
     */
    void applyPassive(byte passiveType, Fighter target) {
        switch (passiveType) {
            case 1:
                target.setAction((byte)0);
                break;
                case 2:
                    target.statusTimers[2] = new short[2];
                    break;
                case 3:
                    target.statusTimers[3] = new short[2];
                    break;
                case 4:
                    target.statusTimers[4] = new short[2];
                    break;
                case 6:
                    target.statusTimers[4] = new short[2];
                    target.statusTimers[2] = new short[2];
                    target.statusTimers[3] = new short[2];
        }

    }
    /**
     * Counts rows with count 0 across the whole array, without the maxSlots bound.
     */
    byte countEmptySlots() {
        byte count = 0;

        for(int i = 0; i < this.slots.length; ++i) {
            if(this.slots[i][0] == 0) {
                ++count;
            }
        }

        return count;
    }
    //read skill data
    public void loadSkills() {
        // Reads skill.dat: a short count, then per skill a short id, message and description
        // strings, seven bytes, a short, a level byte, two comma lists (frame ticks, then values,
        // NULL for none), a cue byte, three short costs and two bytes.
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("skill.dat"));

        try {
            short count = input.readShort();
            byte[] data = null;
            skills = new Skill[count];

            for(int i = 0; i < skills.length; ++i) {
                skills[i] = new Skill(this);
                skills[i].id = input.readShort();
                data = new byte[input.readShort()];
                input.readFully(data);
                skills[i].message = new String(data, "UTF-8");
                data = new byte[input.readShort()];
                input.readFully(data);
                skills[i].description = new String(data, "UTF-8");
                skills[i].effectType = input.readByte();
                skills[i].targetType = input.readByte();
                skills[i].animId = input.readByte();
                skills[i].statusKind = input.readByte();
                skills[i].statusDuration = input.readByte();
                skills[i].typeCode = input.readByte();
                skills[i].chance = input.readByte();
                skills[i].statusValue = input.readShort();
                skills[i].level = input.readByte();
                data = new byte[input.readShort()];
                input.readFully(data);
                String raw = new String(data, "UTF-8");
                if(!raw.equals("NULL")) {
                    String[] parts = ScriptRunner.split(raw, ",");
                    skills[i].frameTicks = new byte[parts.length];

                    for(int j = 0; j < parts.length; ++j) {
                        skills[i].frameTicks[j] = (byte)ScriptRunner.parseInt(parts[j]);
                    }
                } else {
                    skills[i].frameTicks = null;
                }

                data = new byte[input.readShort()];
                input.readFully(data);
                String vals = new String(data, "UTF-8");
                if(!vals.equals("NULL")) {
                    String[] parts = ScriptRunner.split(vals, ",");
                    skills[i].values = new int[parts.length];

                    for(int j = 0; j < parts.length; ++j) {
                        skills[i].values[j] = ScriptRunner.parseInt(parts[j]);
                    }
                } else {
                    skills[i].values = null;
                }

                skills[i].cueFrame = input.readByte();
                skills[i].costMp = input.readShort();
                skills[i].costRage = input.readShort();
                skills[i].costEnergy = input.readShort();
                skills[i].skillTrigger = input.readByte();
                skills[i].extra = input.readByte();
            }

            input.close();
        } catch (Exception e) {
            System.out.println("skill data error!");
        }
    }
    /**
     * Builds monsters from /data/b<mapId>.bin and leaves them null when the file is missing.
     * Columns 1 and 2 give the position and column 3 the direction, -1 meaning a monster that
     * waits in place.
     */
    public void loadMonsters() {
        this.monsters = null;
        short[][] mapData = this.readShortTable("/data/b" + this.camera.mapId + ".bin");
        if (mapData == null) {
            return;
        }
        this.monsters = new short[mapData.length][8];
        for (int i = 0; i < this.monsters.length; ++i) {
            this.monsters[i][0] = mapData[i][1];
            this.monsters[i][1] = mapData[i][2];
            if (mapData[i][3] == -1) {
                this.monsters[i][2] = 0;
                this.monsters[i][3] = 0;
            } else {
                this.monsters[i][2] = mapData[i][3];
                // The file's direction codes map 0 to 3, 1 to 0 and 3 to 1, with 2 unchanged, into
                // the +x, -x, +y, -y order that updateMonsters uses.
                switch(this.monsters[i][2]) {
                    case 0:
                        this.monsters[i][2] = 3;
                        break;
                    case 1:
                        this.monsters[i][2] = 0;
                        break;
                    case 3:
                        this.monsters[i][2] = 1;
                }

                // Patrollers start at a random step 0 to 12 of their walk; for +x and +y the start
                // moves 4 px per step along the path, so step 5 shifts 20 px, while -x and -y
                // starts stay put.
                this.monsters[i][3] = 1;
                this.monsters[i][4] = (short)this.randomInt(12);
                switch(this.monsters[i][2]) {
                    case 0:
                        this.monsters[i][0] += this.monsters[i][4] * 4;
                        break;
                    case 2:
                        this.monsters[i][1] += this.monsters[i][4] * 4;
                        break;
                    default:
                        break;
                }
            }

            // Random first sprite cell, 0 to 2.
            this.monsters[i][5] = (short)this.randomInt(2);
        }
    }

    /**
     * Per-tick step covering 1/d of the gap, truncated toward zero; when both parts truncate to 0
     * it returns (1, 1) so the monster still moves.
     */
    public static short[] calcStep(int sx, int sy, int tx, int ty, int d) {
        short[] step = new short[2];
        step[0] = (short)((tx - sx) / d);
        step[1] = (short)((ty - sy) / d);
        if(step[0] == 0 && step[1] == 0) {
            step[0] = 1;
            step[1] = 1;
        }

        return step;
    }

    /**
     * Runs only with monsters loaded, GameState ready, the world not frozen and no script running.
     * The player's point is 8 px right of and 8 px above the NPC's position, and sensing is a
     * square test, within 30 px on both axes.
     */
    public void updateMonsters() {
        if (monsters != null) {
            if (GameState.ready) {
                if (!frozen && !ScriptRunner.running) {
                    int mx = this.npcs[this.currentNpc].posX + 8;
                    int my = this.npcs[this.currentNpc].posY - 8;

                    for(int i = 0; i < this.monsters.length; ++i) {
                        if(this.monsters[i][3] != 4) {
                            switch(this.monsters[i][3]) {
                                case 0:
                                    // A waiting monster that senses the player starts chasing with
                                    // divisor 10.
                                    if(Math.abs(this.monsters[i][0] - mx) < 31 && Math.abs(this.monsters[i][1] - my) < 31) {
                                        this.monsters[i][3] = 2;
                                        this.monsters[i][6] = 10;
                                    }
                                    break;
                                // Patrol moves 4 px per tick and flips to the opposite direction
                                // (0 with 1, 2 with 3, via ^ 1) after 13 moves; while hideMonsters
                                // is set it does not notice the player.
                                case 1:
                                    int moveX = this.monsters[i][2] == 0 ? 1 : (this.monsters[i][2] == 1 ? -1 : 0);
                                    int moveY = this.monsters[i][2] == 2 ? 1 : (this.monsters[i][2] == 3 ? -1 : 0);
                                    this.monsters[i][0] += 4 * moveX;
                                    this.monsters[i][1] += 4 * moveY;
                                    ++this.monsters[i][4];
                                    if(this.monsters[i][4] > 12) {
                                        this.monsters[i][4] = 0;
                                        this.monsters[i][2] ^= 1;
                                    }

                                    if(Math.abs(this.monsters[i][0] - mx) < 31 && Math.abs(this.monsters[i][1] - my) < 31 && !hideMonsters) {
                                        this.monsters[i][3] = 2;
                                        this.monsters[i][6] = 10;
                                    }
                                    break;
                                // Chase: the divisor drops from 10 toward 1, so the monster closes
                                // a growing share of the shrinking gap. From 30 px it moves 3,
                                // then 27/9 = 3, then 24/8 = 3, a steady 3 px per tick. Losing the
                                // player sends it to waiting, not back to patrol.
                                case 2:
                                    if(Math.abs(this.monsters[i][0] - mx) < 31 && Math.abs(this.monsters[i][1] - my) < 31) {
                                        short[] step = calcStep(this.monsters[i][0], this.monsters[i][1], mx, my, this.monsters[i][6]);
                                        if(this.monsters[i][6] > 1) {
                                            --this.monsters[i][6];
                                        }

                                        this.monsters[i][0] += step[0];
                                        this.monsters[i][1] += step[1];
                                        // A battle starts only within 4 px on both axes, on screen
                                        // 7, and with the NPC at its anchor x and one below its
                                        // anchor y; the monster is then marked caught.
                                        if(Math.abs(this.monsters[i][0] - mx) < 5 && Math.abs(this.monsters[i][1] - my) < 5 && MainCanvas.currentScreen == 7 && this.npcs[this.currentNpc].posX == this.npcs[this.currentNpc].anchorX && this.npcs[this.currentNpc].posY == this.npcs[this.currentNpc].anchorY + 1) {
                                            this.monsters[i][3] = 3;
                                            this.gotoBattle();
                                        }
                                    } else {
                                        this.monsters[i][3] = 0;
                                    }
                                    break;
                                // A caught monster is removed on its next update.
                                case 3:
                                    this.monsters[i][3] = 4;
                            }

                            // The sprite cell cycles 0, 1, 2 for every monster not yet removed.
                            ++this.monsters[i][5];
                            if(this.monsters[i][5] >= 3) {
                                this.monsters[i][5] = 0;
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * Skipped while frozen; each live monster gets a shadow, then a 20 by 41 cell of image 4 at
     * depth y + 30.
     */
    public void drawMonsters() {
        if (this.monsters != null) {
            if (!this.frozen) {
                for (int i = 0; i < this.monsters.length; ++i) {
                    if (this.monsters[i][3] != 4) {
                        this.drawShadow(this.monsters[i][0], this.monsters[i][1], 14, 6, 0, 30);
                        GameImages.queueImageCrop(4, this.monsters[i][0] - 8, this.monsters[i][1] - 4, 20 * this.monsters[i][5], 0, 20, 41, 36, (byte) 0, this.monsters[i][1] + 30);
                    }
                }
            }
        }
    }
    /**
     * Layout: a short row count, then per row a length byte and that many shorts, so rows may
     * differ in length. Returns null for a missing file and the rows read so far when parsing
     * fails.
     */
    public short[][] readShortTable(String fileName) {
        InputStream is = this.getClass().getResourceAsStream(fileName);
        if (is == null) {
            return null;
        } else {
            DataInputStream dis = new DataInputStream(is);
            short[][] data = (short[][])null;

            try {
                short rows = dis.readShort();
                data = new short[rows][];

                for(int r = 0; r < rows; ++r) {
                    int limit = dis.readByte();
                    data[r] = new short[limit];

                    for(int c = 0; c < limit; ++c) {
                        data[r][c] = dis.readShort();
                    }
                }

                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return data;
        }
    }

    /**
     * Layout: a group count byte, then per group its slot 0 to 14, a record count byte and seven
     * bytes per record; slots the file skips stay null.
     */
    public byte[][][] readSpriteFrames(String fileName) {
        InputStream is = this.getClass().getResourceAsStream(fileName);
        if (is == null) {
            return null;
        } else {
            DataInputStream dis = new DataInputStream(is);
            byte[][][] frames = (byte[][][])null;
            try {
                byte groups = dis.readByte();
                frames = new byte[15][][];

                for(int i = 0; i < groups; ++i) {
                    byte groupIndex = dis.readByte();
                    byte limit = dis.readByte();
                    frames[groupIndex] = new byte[limit][7];

                    for(int j = 0; j < limit; ++j) {
                        frames[groupIndex][j][0] = dis.readByte();
                        frames[groupIndex][j][1] = dis.readByte();
                        frames[groupIndex][j][2] = dis.readByte();
                        frames[groupIndex][j][3] = dis.readByte();
                        frames[groupIndex][j][4] = dis.readByte();
                        frames[groupIndex][j][5] = dis.readByte();
                        frames[groupIndex][j][6] = dis.readByte();
                    }
                }

                dis.close();
            } catch (Exception e) {
                System.out.println("not find file:" + fileName);
                e.printStackTrace();
            }

            return frames;
        }
    }

    /**
     * Layout: a short count, then four bytes per entry.
     */
    public byte[][] readFrames(String fileName) {
        InputStream is = this.getClass().getResourceAsStream(fileName);
        if (is == null) {
            return null;
        }
        DataInputStream dis = new DataInputStream(is);
        byte[][] frames = (byte[][])null;
        try {
            short count = dis.readShort();
            frames = new byte[count][4];
            for(int i = 0; i < count; ++i) {
                frames[i][0] = dis.readByte();
                frames[i][1] = dis.readByte();
                frames[i][2] = dis.readByte();
                frames[i][3] = dis.readByte();
            }

            dis.close();
        } catch (Exception e) {
            System.out.println("not find file:" + fileName);
            e.printStackTrace();
        }

        return frames;
    }
    /**
     * Layout: a count byte, then per frame a byte n followed by 5n bytes, stored flat.
     */
    public byte[][] readBytes(String fileName) {
        InputStream is = this.getClass().getResourceAsStream(fileName);
        if (is == null) {
            return null;
        } else {
            DataInputStream dis = new DataInputStream(is);
            byte[][] data = (byte[][])null;

            try {
                byte count = dis.readByte();
                data = new byte[count][];

                for(int i = 0; i < count; ++i) {
                    int limit = dis.readByte() * 5;
                    data[i] = new byte[limit];

                    for(int j = 0; j < limit; ++j) {
                        data[i][j] = dis.readByte();
                    }
                }

                dis.close();
            } catch (Exception e) {
                System.out.println("not find file:" + fileName);
                e.printStackTrace();
            }

            return data;
        }
    }
    /**
     * Checks all three fighters against Fighter.lowHp, which update sets to 40 or 20.
     */
    boolean anyFighterLow() {
        for(int i = 0; i < this.fighters.length; ++i) {
            if(this.fighters[i].hp < Fighter.lowHp) {
                return true;
            }
        }
        return false;
    }
    /**
     * Only while hideMonsters is set: gives NPC 0 sprite type 0 with image s0 and a four-frame
     * animation from its start, and plays effect 26 on it.
     */
    public static void resetGame() {
        if(hideMonsters) {
            npcs[0].spriteType = 0;
            npcs[0].imageIndex = findImageIndex("s0");
            npcs[0].frameCount = 4;
            npcs[0].frequency = 4;
            npcs[0].animFrame = npcs[0].frameDuration = 0;
            Effects.addEffect(npcs[0].posX + 8, npcs[0].posY, 26, 0, npcs[0].posY + 30 + 5);
        }
    }
    /**
     * Switches NPC 0 to sprite type 16 with image s16 and a two-frame animation from its start,
     * with effect 26 at the NPC.
     */
    public static void resetFight() {
        npcs[0].spriteType = 16;
        npcs[0].imageIndex = findImageIndex("s16");
        npcs[0].frameCount = 2;
        npcs[0].frequency = 2;
        npcs[0].animFrame = npcs[0].frameDuration = 0;
        Effects.addEffect(npcs[0].posX + 8, npcs[0].posY, 26, 0, npcs[0].posY + 30 + 5);
    }
    /**
     * Starts from all -1 so each pick only has to avoid digits already chosen, giving four
     * distinct digits 0 to 9.
     */
    public void shuffleDigits() {
        correctDigits = new byte[]{-1, -1, -1, -1};
        for(int i = 0; i < correctDigits.length; ++i) {
            correctDigits[i] = pickDigit();
        }
    }

    /**
     * Rerolls until the digit is unused; with at most three digits taken, a free digit exists.
     */
    private byte pickDigit() {
        byte digit;
        for(digit = (byte)randomRange(0, 9); containsDigit(correctDigits, digit); digit = (byte)randomRange(0, 9)) {
        }
        return digit;
    }

    private boolean containsDigit(byte[] values, int target) {
        for(int i = 0; i < values.length; ++i) {
            if(values[i] == target) {
                return true;
            }
        }
        return false;
    }
    /**
     * True when any two of the four guess digits match; checked before a guess is accepted.
     */
    private boolean hasDuplicate() {
        for(int i = 0; i < guessDigits.length; ++i) {
            for(int j = 0; j < guessDigits.length; ++j) {
                if(i != j && guessDigits[i] == guessDigits[j]) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Counts guess digits that appear anywhere in the secret. Both hold distinct digits when a
     * guess is submitted, so the result is 0 to 4; secret 1234 with guess 4321 gives 4.
     */
    byte countRightDigits() {
        byte count = 0;
        for(int i = 0; i < 4; ++i) {
            for(int j = 0; j < 4; ++j) {
                if(guessDigits[i] == correctDigits[j]) {
                    ++count;
                }
            }
        }
        return count;
    }
    /**
     * Counts exact position matches: secret 1234 with guess 4321 gives 0, with 1243 gives 2.
     */
    byte countRightPos() {
        byte count = 0;
        for(int i = 0; i < 4; ++i) {
            if(guessDigits[i] == correctDigits[i]) {
                ++count;
            }
        }
        return count;
    }
    /**
     * Records [round, four digits, right digits, right positions], advances the round and resets
     * the cursor, then sets won on four positions or lost once the round count reaches maxRound.
     */
    void submitGuess() {
        byte rightDigits = this.countRightDigits();
        byte rightPos = this.countRightPos();
        this.guessHistory.addElement(new int[]{this.guessRound, this.guessDigits[0], this.guessDigits[1], this.guessDigits[2], this.guessDigits[3], rightDigits, rightPos});
        ++this.guessRound;
        this.guessCursor = 0;
        if(this.countRightPos() == 4) {
            this.guessState = 1;
        } else if(this.guessRound >= this.maxRound) {
            this.guessState = 2;
        }
    }
    /**
     * New secret, guess back to 0 1 2 3, history emptied.
     */
    void resetGuess() {
        this.guessState = 0;
        this.guessRound = 0;
        this.guessCursor = 0;
        this.shuffleDigits();
        this.guessDigits = new byte[]{0, 1, 2, 3};
        this.guessHistory.removeAllElements();
        this.guessHistory = new Vector();
        guessWon = false;
    }
    /**
     * Draws the four digits from 14 px cells of image 13, 33 px apart from x + 64, hand icons
     * above and below the cursor, the rounds made and left, then the history.
     */
    void drawGuessMenu(int x, int y) {
        drawBattleBg(0,10);
        int startX = 64;
        GameImages.queueText((byte) 4, "猜猜我有多少钱", x + 120, y + 20, 33, 3178239, 10);
        for(int i = 0; i < this.guessDigits.length; ++i) {
            GameImages.queueImageCrop(13, x + startX + i * 33, y + 70, this.guessDigits[i] * 14, 0, 14, 19, 36, (byte)0, 10);
        }
        this.canvas.drawHandIcon(x + startX + this.guessCursor * 33 + 6, y + 70 - 27, 0, 10);
        this.canvas.drawHandIcon(x + startX + this.guessCursor * 33 + 6, y + 70 + 11, 2, 10);
        GameImages.queueText((byte) 4, "目前猜第" + this.guessRound + "次，你还可以猜" + (this.maxRound - this.guessRound) + "次", x + 120, y + 100, 33, 16777215, 10);
        this.drawGuessHistory(x, y + 120);
        this.canvas.drawSoftKeys("帮助", "");
    }
    /**
     * One line per guess, 20 px apart: the round shown from 1, the four digits, then matching
     * digits and matching positions.
     */
    void drawGuessHistory(int x, int y) {
        GameImages.queueImageSize(89, x + 33, y + 6, 36, (byte)0, 10);

        for(int i = 0; i < this.guessHistory.size(); ++i) {
            int[] row = (int[])this.guessHistory.elementAt(i);
            GameImages.drawNumber(row[0] + 1, 268, 0, x + 33 + 8, y + 20 + i * 20, 8, 10, 0, 3, 10);
            GameImages.drawNumber(row[1], 268, 0, x + 33 + 35, y + 20 + i * 20, 8, 10, 0, 3, 10);
            GameImages.drawNumber(row[2], 268, 0, x + 33 + 43, y + 20 + i * 20, 8, 10, 0, 3, 10);
            GameImages.drawNumber(row[3], 268, 0, x + 33 + 51, y + 20 + i * 20, 8, 10, 0, 3, 10);
            GameImages.drawNumber(row[4], 268, 0, x + 33 + 59, y + 20 + i * 20, 8, 10, 0, 3, 10);
            GameImages.drawNumber(row[5], 268, 0, x + 33 + 93, y + 20 + i * 20, 8, 10, 0, 3, 10);
            GameImages.drawNumber(row[6], 268, 0, x + 33 + 147, y + 20 + i * 20, 8, 10, 0, 3, 10);
        }
    }
    /**
     * Shows win or loss text from guessState and reveals the secret.
     */
    void drawGuessResult(int x, int y) {
        drawBattleBg(0,0);
        GameImages.queueText((byte) 4, this.guessState == 1 ? "成功！" : "失败！", x + 120, y + 20, 33, 16711680, 1);
        GameImages.queueText((byte) 4, this.guessState == 1 ? "不错，你还有点潜力" : "你行不行啊？", x + 120, y + 40, 33, 16711680, 1);
        GameImages.queueText((byte) 4, "正确数字:" + this.correctDigits[0] + this.correctDigits[1] + this.correctDigits[2] + this.correctDigits[3], x + 120, y + 60, 33, 16777215, 1);
        this.drawGuessHistory(x, y + 80);
        this.canvas.drawSoftKeys("任意键退出", "");
    }
    /**
     * The help list is paged by MainCanvas.waitTicks, which handleGuessKey moves.
     */
    void drawGuessHelp(int x, int y) {
        drawBattleBg(0,0);
        String[] help = new String[]{"1.系统会随机给出4", "个数字，出现的数字", "只会在0~9之间，并", "且不重复。", "", "2.你只有7次猜的机会", "", "3.每次猜完后，会有", "与正确数字的对比", "记录。", "", "4.【正确个数】记录", "的是你本次所猜的数", "字中包含多少个正确", "数字。", "", "5.【正确位置】记录", "的是你本次所猜的数", "字中包含多少个位置", "正确的数字。", "", "6.当【正确个数】和", "【正确位置】都为4时", "成功！"};
        GameImages.queueText((byte) 4, "【猜数字】游戏帮助", x + 120, y + 20, 33, 4520533, 1);
        this.canvas.drawPagedList(x + 4, y + 50, help, 13, 16777215, 1);
        this.canvas.drawSoftKeys("", "返回");
    }

    /**
     * Drawing leaves guessState alone; only state 4 changes it here, by building a new game.
     */
    public void runGuess() {
        switch(this.guessState) {
            case 0:
                this.drawGuessMenu(this.camera.viewX, this.camera.viewY);
                break;
            case 1:
            case 2:
                this.drawGuessResult(this.camera.viewX, this.camera.viewY);
                break;
            case 3:
                this.drawGuessHelp(this.camera.viewX, this.camera.viewY);
                break;
            case 4:
                this.resetGuess();
                this.guessState = 0;
        }

    }

    /**
     * Each action takes a device key code or a keypad code (50 is 2, 52 is 4, 53 is 5, 54 is 6, 56
     * is 8). While entering digits, -6 opens help, -5 or 5 submits unless digits repeat, -4/6 and
     * -3/4 move the cursor with wrap over 0 to 3, -1/2 lowers the digit and -2/8 raises it,
     * wrapping over 0 to 9.
     */
    public void handleGuessKey(int key) {
        switch(this.guessState) {
            case 0:
                switch(key) {
                    case -6:
                        MainCanvas.waitTicks = 0;
                        this.guessState = 3;
                        break;
                    case -5:
                    case 53:
                        if (!this.hasDuplicate()) {
                            this.submitGuess();
                            break;
                        } else {
                            this.canvas.showDialog(new String[]{"有重复的数字！"});
                        }
                        break;
                    case -4:
                    case 54:
                        this.guessCursor = (byte)(this.guessCursor == 3 ? 0 : this.guessCursor + 1);
                        break;
                    case -3:
                    case 52:
                        this.guessCursor = (byte)(this.guessCursor == 0 ? 3 : this.guessCursor - 1);
                        break;
                    case -2:
                    case 56:
                        this.guessDigits[this.guessCursor] = (byte)(this.guessDigits[this.guessCursor] == 9 ? 0 : this.guessDigits[this.guessCursor] + 1);
                        break;
                    case -1:
                    case 50:
                        this.guessDigits[this.guessCursor] = (byte)(this.guessDigits[this.guessCursor] == 0 ? 9 : this.guessDigits[this.guessCursor] - 1);
                }
                break;
            // On the result screen any key records the outcome in guessWon and returns to screen
            // 7.
            case 1:
            case 2:
                if (this.guessState == 1) {
                    this.guessWon = true;
                } else {
                    this.guessWon = false;
                }

                MainCanvas.setState((byte)7);
                break;
            // Help page: -7 returns to the digits, -4/6 and -3/4 page within the list's length.
            case 3:
                switch(key) {
                    case -7:
                        this.guessState = 0;
                        break;
                    case -6:
                    case -5:
                    case -2:
                    case -1:
                    case 50:
                    case 51:
                    case 53:
                    case 55:
                    case 56:
                    default:
                        break;
                    case -4:
                    case 54:
                        if (MainCanvas.waitTicks < this.canvas.listSize - 1) {
                            ++MainCanvas.waitTicks;
                        }

                        return;
                    case -3:
                    case 52:
                        if(MainCanvas.waitTicks > 0) {
                            --MainCanvas.waitTicks;
                        }
                }
        }
    }
    /**
     * True when the next cell along (deltaX, deltaY) holds an opposing piece and, walking on, an
     * own piece comes before an empty cell or the edge. Cells still flipping (3 or 4) count as
     * opposing. On the opening board with pig to move, from (2,3) going +x: (3,3) is a sheep and
     * (4,3) a pig, so true.
     */
    boolean hasFlankLine(int startX, int startY, int deltaX, int deltaY) {
        int checkX = startX + deltaX;
        int checkY = startY + deltaY;
        int pigPiece = isPigTurn ? 1 : 2;
        if(checkX >= 0 && checkX <= 7 && checkY >= 0 && checkY <= 7 && this.chessBoard[checkX][checkY] != pigPiece && this.chessBoard[checkX][checkY] != 0) {
            for(int dx = checkX + deltaX; dx >= 0 && dx <= 7 && checkY + deltaY >= 0 && checkY + deltaY <= 7; checkY += deltaY) {
                if(this.chessBoard[dx][checkY + deltaY] == 0) {
                    return false;
                }

                if(this.chessBoard[dx][checkY + deltaY] == pigPiece) {
                    return true;
                }

                dx += deltaX;
            }

            return false;
        } else {
            return false;
        }
    }
    /**
     * Legal on an empty cell that flanks in at least one of eight directions; the || chain stops
     * after the first hit.
     */
    boolean canPlace(int x, int y) {
        if(this.chessBoard[x][y] != 0) {
            return false;
        } else {
            boolean flips = false;
            flips = flips || this.hasFlankLine(x, y, -1, 0);
            flips = flips || this.hasFlankLine(x, y, 1, 0);
            flips = flips || this.hasFlankLine(x, y, 0, -1);
            flips = flips || this.hasFlankLine(x, y, 0, 1);
            flips = flips || this.hasFlankLine(x, y, -1, 1);
            flips = flips || this.hasFlankLine(x, y, 1, -1);
            flips = flips || this.hasFlankLine(x, y, 1, 1);
            flips = flips || this.hasFlankLine(x, y, -1, -1);
            return flips;
        }
    }
    /**
     * Flips opposing pieces along one direction when it flanks, stopping at the first own piece.
     * Flipped cells get the mover's animating value, 4 for pig and 3 for sheep.
     */
    void tryMove(int startX, int startY, int deltaX, int deltaY) {
        int myColor = isPigTurn ? 1 : 2;
        if(this.hasFlankLine(startX, startY, deltaX, deltaY)) {
            for(int x = startX + deltaX; x >= 0 && x <= 7 && startY + deltaY >= 0 && startY + deltaY <= 7; startY += deltaY) {
                if(this.chessBoard[x][startY + deltaY] == myColor) {
                    return;
                }

                if(this.chessBoard[x][startY + deltaY] != myColor) {
                    this.flipPiece(x, startY + deltaY);
                }
                x += deltaX;
            }

        }
    }
    /**
     * Pig's turn writes 4 and sheep's turn writes 3; drawChess settles them to 1 or 2.
     */
    void flipPiece(int x, int y) {
        this.chessBoard[x][y] = isPigTurn ? (byte)4 : (byte)3;
    }

    /**
     * Flips in all eight directions around a placed piece; isPigTurn must still name the mover.
     */
    void flipAround(int x, int y) {
        this.tryMove(x, y, -1, 0);
        this.tryMove(x, y, 1, 0);
        this.tryMove(x, y, 0, -1);
        this.tryMove(x, y, 0, 1);
        this.tryMove(x, y, -1, 1);
        this.tryMove(x, y, -1, -1);
        this.tryMove(x, y, 1, 1);
        this.tryMove(x, y, 1, -1);
    }

    /**
     * State 1 input: -7 resigns with result -1, -6 opens help, -5 or 5 places a piece when legal
     * and starts the flip stage, and the other keys move the cursor, clamped to 0 to 7. State 5
     * leaves on any key with the score difference as result; state 6 pages the help list.
     */
    void handleChessKey(int key) {
        switch(this.chessState) {
            case 1:
                switch(key) {
                    case -7:
                        this.chessResult = -1;
                        MainCanvas.setState((byte)7);
                        break;
                    case -6:
                        MainCanvas.waitTicks = 0;
                        this.chessState = 6;
                        break;
                    case -5:
                    case 53:
                        if(this.canPlace(this.cursorX, this.cursorY)) {
                            this.chessBoard[this.cursorX][this.cursorY] = isPigTurn ? (byte)1 : (byte)2;
                            this.chessState = 3;
                            this.chessTimer = 0;
                        }
                        break;
                    case -4:
                    case 54:
                        this.cursorX = (byte)(this.cursorX < 7 ? this.cursorX + 1 : 7);
                        break;
                    case -3:
                    case 52:
                        this.cursorX = (byte)(this.cursorX > 0 ? this.cursorX - 1 : 0);
                        break;
                    case -2:
                    case 56:
                        this.cursorY = (byte)(this.cursorY < 7 ? this.cursorY + 1 : 7);
                        break;
                    case -1:
                    case 50:
                        this.cursorY = (byte)(this.cursorY > 0 ? this.cursorY - 1 : 0);
                }
                break;
            case 5:
                this.chessResult = (byte) (this.chessScore[0] - this.chessScore[1]);
                MainCanvas.setState((byte)7);
                break;
            case 6:
                switch(key) {
                    case -7:
                        MainCanvas.waitTicks = 0;
                        this.chessState = 1;
                        break;
                    case -6:
                    case -5:
                    case -2:
                    case -1:
                    case 50:
                    case 51:
                    case 53:
                    case 55:
                    case 56:
                    default:
                        break;
                    case -4:
                    case 54:
                        if(MainCanvas.waitTicks < this.canvas.listSize - 1) {
                            ++MainCanvas.waitTicks;
                        }
                        break;
                    case -3:
                    case 52:
                        if(MainCanvas.waitTicks > 0) {
                            --MainCanvas.waitTicks;
                        }
                }
        }
    }
    /**
     * drawChess calls this each frame. Stage 3 flips on its first tick and waits ten ticks; the
     * flip animation takes six frames, so the board has settled before stage 4 counts it.
     */
    void updateChess() {
        switch(this.chessState) {
            case 0:
                this.initChess();
                break;
            case 2:
                this.computerMove();
                break;
            case 3:
                if(this.chessTimer == 0) {
                    this.flipAround(this.cursorX, this.cursorY);
                }

                ++this.chessTimer;
                if(this.chessTimer >= 10) {
                    this.chessState = 4;
                    this.chessTimer = 0;
                }
                break;
            // checkPass switches isPigTurn to the other side as a side effect, and the game ends
            // only when neither side can move. If the new side has no move, the turn switches back
            // so the mover plays again; chessMoves is then null, which drawHints skips and
            // computerMove recomputes.
            case 4:
                if(this.checkPass()) {
                    this.countChessScore();
                    this.chessState = 5;
                } else {
                    this.findMoves();

                    if(this.chessMoves == null) {
                        isPigTurn = !isPigTurn;
                    }

                    this.countChessScore();
                    this.chessState = isPigTurn ? (byte)1 : (byte)2;
                }

                this.chessTimer = 0;
                break;
            default:
                break;
        }
    }
    /**
     * Opening position with two pieces each on the centre diagonals, pig to move and the cursor at
     * (3,3); moves are found at once so hints show.
     */
    void initChess() {
        this.chessBoard = new byte[8][8];
        this.chessBoard[3][3] = 2;
        this.chessBoard[3][4] = 1;
        this.chessBoard[4][3] = 1;
        this.chessBoard[4][4] = 2;
        this.cursorX = 3;
        this.cursorY = 3;
        isPigTurn = true;
        this.chessState = 1;
        this.chessTimer = 0;
        this.countChessScore();
        this.findMoves();
        this.chessResult = 0;
    }
    void drawChessHelp(int x, int y) {
        drawBattleBg(0,1);
        String[] help = new String[]{"1.必须把棋下在与", "对方棋子相邻的空", "位上，要求所下的", "棋子和原有的已方", "棋子夹住对方的至", "少一个棋子(横竖", "斜夹均可)。被夹住", "的棋子会变成己方", "的棋子。", "", "2.任何棋子既不会从", "棋盘上拿走，也不", "会从一个格子移到", "另一个格子。", "", "3.当双方都无棋可下", "或者64个方格全部占", "满后，棋局结束，棋", "子多的一方胜。", "", "4.你控制的是猪棋", "对手是羊棋。", "", "5.游戏结束后会根据", "你赢的棋子数量来决", "定奖励哦！"};
        GameImages.queueText((byte) 4, "【猪羊棋】游戏帮助", x + 120, y + 20, 33, 4520533, 1);
        this.canvas.drawPagedList(x + 4, y + 50, help, 13, 16777215, 1);
        this.canvas.drawSoftKeys("", "返回");
    }
    /**
     * Draws the board and also runs its logic through updateChess, so the game only advances while
     * drawn. Cells valued 3 or 4 play a six-cell sprite sequence, one step per call, then become 2
     * or 1.
     */
    void drawChess(int x, int y, int alpha) {
        this.drawBoard(x, y, alpha);
        this.updateChess();

        for(int i = 0; i < 8; ++i) {
            for(int j = 0; j < 8; ++j) {
                switch(this.chessBoard[i][j]) {
                    case 1:
                        GameImages.queueImageBytes(20,x + i * 20, y + j * 20, this.spriteRects[0], 20, (byte)0, alpha);
                        break;
                    case 2:
                        GameImages.queueImageBytes(20,x + i * 20, y + j * 20, this.spriteRects[3], 20, (byte)0, alpha);
                        break;
                    case 3:
                        // pig turning into sheep
                        byte[] sequence = new byte[]{0, 1, 2, 5, 4, 3};
                        GameImages.queueImageBytes(20,x + i * 20, y + j * 20, this.spriteRects[sequence[this.mapRows[i][j]]], 20, (byte)0, alpha);
                        ++this.mapRows[i][j];
                        if(this.mapRows[i][j] >= sequence.length ) {
                            this.mapRows[i][j] = 0;
                            this.chessBoard[i][j] = 2;
                        }
                        break;
                    case 4:
                        // sheep turning into pig
                        sequence = new byte[]{3, 4, 5, 2, 1, 0};
                        GameImages.queueImageBytes(20,x + i * 20, y + j * 20, this.spriteRects[sequence[this.mapRows[i][j]]], 20, (byte)0, alpha);
                        ++this.mapRows[i][j];
                        if(this.mapRows[i][j] >= sequence.length) {
                            this.mapRows[i][j] = 0;
                            this.chessBoard[i][j] = 1;
                        }
                }
            }
        }

        this.drawCursor(x + this.cursorX * 20, y + this.cursorY * 20, alpha);
        this.drawChessScore(x + 80, y);
        if(this.chessState == 5) {
            // A tie counts as a pig win.
            boolean win = this.chessScore[0] >= this.chessScore[1];
            GameImages.queueText((byte) 4, (win ? 1 : 0) == 1 ? " 猪棋胜利" : "羊棋胜利", x + 80, y + GameMap.screenHeight - 60, 33, 16777215, 1);
            this.canvas.drawSoftKeys("任意键退出", "");
        } else if(this.chessState == 6) {
            this.drawChessHelp(GameMap.viewX, GameMap.viewY);
        } else {
            GameImages.queueText((byte)4,""+ (isPigTurn ? "猪棋行动中" : "羊棋行动中"),  x + 80, y + GameMap.screenHeight - 60, 33, 16777215, 1);
            if(this.chessState == 1) {
                this.drawHints(x, y);
                this.canvas.drawSoftKeys("帮助", "认输放弃");
            }
        }

    }
    /**
     * Nothing is drawn before the first count.
     */
    private void drawChessScore(int x, int y) {
        if(this.chessScore == null) {
            return;
        }
        GameImages.queueText((byte)4, "猪棋：" + this.chessScore[0] + "    羊棋：" + this.chessScore[1], x, y + GameMap.screenHeight - 80, 33, 16777215, 1);
    }
    /**
     * Outlines each legal cell for the player; null moves draw nothing.
     */
    private void drawHints(int x, int y) {
        if(this.chessMoves == null) {
            return;
        }
        for(int i = 0; i < this.chessMoves.length; ++i) {
            GameImages.queueFilledRect((byte) 1, x + this.chessMoves[i][0] * 20, y + this.chessMoves[i][1] * 20,20, 20, false, 20, 16711680,1);
        }

    }
    /**
     * The cursor shows only on the player's turn.
     */
    void drawCursor(int x, int y, int alpha) {
        if(!isPigTurn) {
            return;
        }

        canvas.drawCell(x, y, 20, 20, alpha,true);
    }
    /**
     * Black backdrop, a filled 160 px square, then unfilled 20 px strips for each column and row
     * that together form the grid lines.
     */
    void drawBoard(int x, int y, int alpha) {
       drawBattleBg(0,alpha);
        GameImages.queueFilledRect((byte) 1, x, y, 160, 160,true, 20, 6395049,alpha);

        for(int i = 0; i < 8; ++i) {
            GameImages.queueFilledRect((byte) 1, x + i * 20, y, 20, 160,false, 20,0,alpha);
        }

        for(int i = 0; i < 8; ++i) {
            GameImages.queueFilledRect((byte) 1, x, y + i * 20, 160, 20,false, 20,0,alpha);
        }

    }
    /**
     * Counts settled pieces only; values 3 and 4 are skipped.
     */
    void countChessScore() {
        this.chessScore = new int[2];

        for(int i = 0; i < this.chessBoard.length; ++i) {
            for(int j = 0; j < this.chessBoard[i].length; ++j) {
                if(this.chessBoard[i][j] == 1) {
                    ++this.chessScore[0];
                }

                if(this.chessBoard[i][j] == 2) {
                    ++this.chessScore[1];
                }
            }
        }

    }
    /**
     * Picks a uniformly random legal cell, places a sheep and starts the flip stage. Stage 2 is
     * set only when the sheep has a move, so the list is not empty here.
     */
    public void computerMove() {
        int i = 0;
        this.findMoves();
        i = randomInt(this.chessMoves.length - 1);
        this.cursorX = this.chessMoves[i][0];
        this.cursorY = this.chessMoves[i][1];
        this.chessBoard[this.cursorX][this.cursorY] = 2;
        this.chessState = 3;
        this.chessTimer = 0;
    }
    /**
     * Scans x, then y, and stores each legal cell for the current side as {x, y}, or null when
     * there are none.
     */
    void findMoves() {
        Vector moves = new Vector();
        for(int i = 0; i < this.chessBoard.length; ++i) {
            for(int j = 0; j < this.chessBoard[i].length; ++j) {
                if(this.canPlace(i, j)) {
                    moves.addElement(new byte[]{(byte)i, (byte)j});
                }
            }
        }
        if(moves.size() == 0) {
            this.chessMoves = null;
        } else {
            this.chessMoves = new byte[moves.size()][];
            for(int i = 0; i < moves.size(); ++i) {
                this.chessMoves[i] = (byte[])moves.elementAt(i);
            }
        }

    }
    /**
     * Checks the current side, switches isPigTurn, then checks the other; both lists empty means
     * the game is over. The switch is kept, and chessMoves ends holding the new side's moves.
     */
    boolean checkPass() {
        this.findMoves();
        boolean noPlay1 = this.chessMoves == null;
        isPigTurn = !isPigTurn;
        this.findMoves();
        boolean noPlay2 = this.chessMoves == null;
        return noPlay1 && noPlay2;
    }
    /**
     * Squared distance in pixels, so callers compare it with squared thresholds.
     */
    int npcDistance(int id1, int id2) {
        int x1 = this.npcs[id1].posX;
        int y1 = this.npcs[id1].posY;
        int x2 = this.npcs[id2].posX;
        int y2 = this.npcs[id2].posY;
        return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2);
    }

    /**
     * A 64 by 9 frame from image 255 with a fill whose width is fightTime, 0 to 60 px.
     */
    void drawTimer() {
        GameImages.queueImageCrop(255, GameMap.viewX + GameMap.screenWidth - 70, GameMap.viewY + 5, 0, 0, 64, 9, 20, (byte)0, 2000);
        GameImages.queueImageCrop(255, GameMap.viewX + GameMap.screenWidth - 68, GameMap.viewY + 7, 0, 9, this.fightTime, 5, 20, (byte)0, 2000);
    }
    /**
     * 20736 is 144 squared, so the meter drains one per tick while NPCs 0 and 1 are more than 144
     * px apart and refills toward 60 when closer.
     */
    void updateChase() {
        int distance = this.npcDistance(0, 1);
        int MaxDis = 20736;
        if (distance > MaxDis && this.fightTime > 0) {
            --this.fightTime;
        } else if (distance <= MaxDis && this.fightTime < 60) {
            ++this.fightTime;
        }

        // Being caught in NPC 1's view box, or the meter sitting at 0, counts a failure; a meter
        // left at 0 fails again on the next tick, and the second failure ends the chase.
        if(checkHit(1, 0)) {
                    this.npcs[this.currentNpc].paused = true;
                    this.npcs[this.currentNpc].setPendingAction(-1);
                    MainCanvas.showText(6, 0, "洪霸天","小子，你在这做什么，找死啊！",false);
                ++this.failCount;
        } else if (this.fightTime <= 0) {
            MainCanvas.showDialogNext(MainCanvas.wrapText("跟丢了...", 11));
            ++this.failCount;
        }

        if (this.failCount > 1) {
            this.endChase();
        }

    }
    /**
     * Stores (448, 256) facing 3 as the target that load stage 25 applies, requests scene 52 and
     * resets the meter; load stage 10 resets failCount.
     */
    void endChase() {
        ScriptRunner.running = true;
        setTarget(448, 256, 3, true);
        gotoScene(52);
        chasing = false;
        this.fightTime = 60;
    }
    /**
     * Tests whether target's 16 px square overlaps a box laid out from the attacker by its facing:
     * 80 by 144 for 0 and 2, 144 by 80 for 1 and 3. Any other facing leaves a zero box at the
     * origin. The box is also queued as an outline at depth 2000.
     */
    static boolean checkHit(int attacker, int target) {
        int side1X = 0;
        int side1Y = 0;
        int side1W = 0;
        int side1H = 0;
        int side2X = npcs[target].posX;
        int side2Y = npcs[target].posY;
        int side2W = 16;
        int side2H = 16;
        switch (npcs[attacker].direction) {
            case 0:
                side1X = npcs[attacker].posX - 32;
                side1Y = npcs[attacker].posY + 32;
                side1W = 80;
                side1H = 144;
                break;
            case 1:
                side1X = npcs[attacker].posX - 32;
                side1Y = npcs[attacker].posY + 32;
                side1W = 144;
                side1H = 80;
                break;
            case 2:
                side1X = npcs[attacker].posX - 32;
                side1Y = npcs[attacker].posY + 80;
                side1W = 80;
                side1H = 144;
                break;
            case 3:
                side1X = npcs[attacker].posX - 80;
                side1Y = npcs[attacker].posY + 32;
                side1W = 144;
                side1H = 80;
        }

        GameImages.queueFilledRect((byte) 1, side1X, side1Y, side1W, side1H,false, 36, 16711680,2000);
        return GameImages.rectsOverlap(side1X, side1Y, side1W, side1H, side2X, side2Y, side2W, side2H);
    }
    /**
     * Hides every NPC, the player's included.
     */
    static void clearHide() {
        for (int i = 0; i < npcs.length; i++) {
            npcs[i].visible = false;
        }
    }
}
