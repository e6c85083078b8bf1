/**
 * Holds one scene character's position, facing and animation state, fills it from scene text
 * lines, then advances and draws it once per frame. Position is kept twice: posX/posY is the drawn
 * pixel position and anchorX/anchorY is the cell being entered. The character is settled when posY
 * equals anchorY + 1 and posX equals anchorX. Scripts and input only set pending values through
 * setPendingAction and setDirection, and update copies them into the live fields only while
 * settled, so a step never changes course midway. Scripted moves, waits, effects and queued
 * actions end in fireCallback, which jumps the registered ScriptRunner to its label.
 */
public class Npc {
	Game game;
	/**
	 * speed divides the tile width into pixels per step and frequency counts updates per animation
	 * tick, both taken from the tables below; direction is the live facing and requestedDirection
	 * the one update applies at the next settled frame.
	 */
	int frequency, frameCounter, speed, baseSpeed, moveStep, direction, requestedDirection;
	public static final byte NO_KEY = 0;
	public static final byte KEY_RIGHT = -4;
	/**
	 * initialDirection sets the step vector in update and nextDirection is its pending copy; sumX,
	 * sumY and tick are cleared at the top of every update.
	 */
	int posX, posY, initialDirection, nextDirection, sumX, sumY, tick;

	short spriteWidth = 16, spriteHeight = 16;
	int dirX = 0, dirY = 0;
	byte action, pendingAction,
	spriteIndex;
	int animFrame;
	/**
	 * Six ints per attrib entry; parseLine rewrites column 2 as column 2 minus column 4 plus 16,
	 * then reads columns 0, 1, 2 and 5 of the row at attribIndex.
	 */
	int[][] attribs;
	int[] levelBuffer, tempBuffer;
	byte motionType;
	/**
	 * Row of GameState.spawnTable that reset may use to override the start position; -1 means no
	 * row.
	 */
	int scriptVarIndex = -1;
	byte frameCount;
	short imageIndex;
	boolean passable;
	int npcIndex;
	String name;
	int spriteType;
	int attribIndex;
	boolean visible = true, shadow;
	byte offsetX, offsetY, frameDuration = 0, flip;
	/**
	 * Points for MOVE_ONCE, each row x then y in pixels; reset clears it, so it has to be assigned
	 * again before that motion type runs.
	 */
	short[][] patrolPoints;
	boolean paused;
	public static final byte ACTION_IDLE = -1;
	public static final byte ACTION_WALK = -2;
	public static final byte ACTION_STAND = 0;
	public static final byte ACTION_STEP = 1;
	public static final byte ACTION_SWING = 2;
	public static final byte ACTION_GUARD = 3;
	public static final byte ACTION_CAST = 4;
	public static final byte ACTION_HIT = 5;
	public static final byte ACTION_FALL = 6;
	public static final byte ACTION_RISE = 7;
	public static final byte ACTION_TURN = 8;
	public static final byte ACTION_WAIT = 9;
	public static final byte ACTION_LOOK = 10;
	public static final byte ACTION_BOW = 11;
	public static final byte ACTION_RUN = 12;
	public static final byte ACTION_DIE = 13;
	public static final byte DIR_UP = 0;
	public static final byte DIR_RIGHT = 1;
	public static final byte DIR_DOWN = 2;
	public static final byte DIR_LEFT = 3;
	public static final byte STEP_MODE_A = 4;
	public static final byte STEP_MODE_B = 5;
	public static final byte STEP_MODE_C = 6;
	public static final byte MOVE_NONE = 0;
	public static final byte MOVE_ONCE = 1;
	public static final byte MOVE_LOOP = 2;
	public static final byte MOVE_PATROL = 3;
	/**
	 * Direction words indexed by the DIR_ constants, so parseDirection can return the index
	 * directly.
	 */
	public static final String[] DIRECTION_NAMES = { "up", "right", "down", "left" };

	/**
	 * Maps a direction word to its index, e.g. "left" gives 3; any other text goes to
	 * ScriptRunner.parseInt, so scripts can also give the number.
	 */
	public static int parseDirection(String s) {
		for (int i = 0; i < DIRECTION_NAMES.length; i++) {
			if (s.equals(DIRECTION_NAMES[i])) {
				return i;
			}
		}
		return ScriptRunner.parseInt(s);
	}

	int effectId = -1, effectFrame = 0;
	static final int UNIT = 1;
	boolean moving;
	int targetX, targetY, anchorX, anchorY;
	boolean atAnchor;
	/**
	 * Entries 0 to 4 are levels; a bigger speed entry gives a smaller step, e.g. a tile width of
	 * 16 gives 1 pixel per step at speed 16 and 16 pixels at speed 1, and a bigger frequency entry
	 * means more updates per animation tick.
	 */
	static byte[] SPEED_TABLE = { 16, 8, 4, 2, 1 }, FREQUENCY_TABLE = { 5, 4, 3, 2, 1 };
	/**
	 * Countdown of animation cycles that MOVE_NONE wandering waits before it picks again.
	 */
	byte waitTicks;
	static byte DEFAULT_WAIT = 3;
	byte patrolIndex;
	boolean interactPending;
	int pauseTimer;
	boolean waiting;
	boolean actionRequested;
	boolean moved;
	ScriptRunner owner;
	String eventKey;

	public Npc(Game game, int i) {
		npcIndex = (byte) i;
		this.game = game;
	}

	public void parseLine(String rawLine) {
		String[] parts = ScriptRunner.split(rawLine, " ");
		if (parts[0].equals("name")) {
			name = parts[1];
		} else if (parts[0].equals("isMotion")) {
			motionType = (byte) ScriptRunner.parseInt(parts[1]);
		} else if (parts[0].equals("shadow")) {
			// A value of 0 turns the ground shadow on and any other number turns it off.
			shadow = ScriptRunner.parseInt(parts[1]) == 0;
		} else if (parts[0].equals("scriptVar")) {
			// The text "null" gives no spawn row; otherwise element 1 of splitArrayRef, the index
			// inside the array reference, is used.
			scriptVarIndex = parts[1].equals("null") ? -1
					: ScriptRunner.parseInt(ScriptRunner.splitArrayRef(parts[1])[1]);
		} else {
			if (parts[0].equals("attrib")) {
				// Entries are separated by ^ and each holds six comma-separated numbers.
				String[] attribStrings = ScriptRunner.splitArgs(parts[1], "^");
				int len = attribStrings.length;
				attribs = new int[len][6];
				for (int i = 0; i < len; i++) {
					String[] tmp = ScriptRunner.splitArgs(attribStrings[i], ",");
					attribs[i][0] = ScriptRunner.parseInt(tmp[0]);
					attribs[i][1] = ScriptRunner.parseInt(tmp[1]);
					attribs[i][2] = ScriptRunner.parseInt(tmp[2]);
					attribs[i][3] = ScriptRunner.parseInt(tmp[3]);
					attribs[i][4] = ScriptRunner.parseInt(tmp[4]);
					attribs[i][5] = ScriptRunner.parseInt(tmp[5]);
					// e.g. a y of 100 with a column 4 of 20 is stored as 96.
					attribs[i][2] = (attribs[i][2] - attribs[i][4]) + 16;
				}
				// The sprite key is looked up in Data.spriteIds; if it is missing, the method
				// returns before image, position and facing are set.
				byte s_index = (byte) attribs[attribIndex][0];
				spriteType = Game.indexOf(s_index, Data.spriteIds);
				if (spriteType == -1) {
					System.out.println("not find the Sprtie`s type!!   :: " + s_index);
					return;
				}
				// The image name is "s" followed by the key; -1 makes draw skip this character
				// entirely.
				imageIndex = Game.findImageIndex("s" + s_index);
				if (imageIndex == -1) {
					System.out.println("not find the Sprite`s imageIndex!!");
				}
				posX = attribs[attribIndex][1];
				posY = attribs[attribIndex][2];
				initialDirection = nextDirection = attribs[attribIndex][5];
				return;
			} else if (parts[0].equals("defaultPos")) {
				attribIndex = ScriptRunner.parseInt(parts[1]);
			} else if (parts[0].equals("visible")) {
				visible = ScriptRunner.evalCondition(parts[1]);
			} else if (parts[0].equals("isPass")) {
				passable = ScriptRunner.evalCondition(parts[1]);
			} else if (parts[0].equals("speed")) {
				// Both are set because update restores speed from baseSpeed on every settled
				// frame.
				baseSpeed = speed = SPEED_TABLE[ScriptRunner.parseInt(parts[1])];
			} else if (parts[0].equals("frequency")) {
				frequency = FREQUENCY_TABLE[ScriptRunner.parseInt(parts[1])];
			}
		}
	}

	/**
	 * Returns the character to idle at its start cell with a random first frame and re-anchors it.
	 * A spawnTable row replaces position and facing only when its x or y is nonzero.
	 */
	public void reset() {
		action = ACTION_IDLE;
		pendingAction = action;
		animFrame = Game.randomInt(1);
		// Walk cycles have four frames; update wraps animFrame to 0 on reaching this count.
		frameCount = 4;
		frameDuration = 0;
		frameCounter = 0;
		patrolIndex = 0;
		patrolPoints = null;
		paused = false;
		if (scriptVarIndex != -1
				&& (GameState.spawnTable[scriptVarIndex][0] != 0 || GameState.spawnTable[scriptVarIndex][1] != 0)) {
			posX = GameState.spawnTable[scriptVarIndex][0];
			posY = GameState.spawnTable[scriptVarIndex][1];
			initialDirection = nextDirection = (byte) GameState.spawnTable[scriptVarIndex][2];
		}
		requestedDirection = direction = initialDirection;
		resetAnchor();
	}

	/**
	 * Restarts from frame 0; drawEffect advances one frame per call.
	 */
	public void setEffectId(int id) {
		effectId = id;
		effectFrame = 0;
	}

	/**
	 * Draws the current frame of effectId from set 33 of the effect tables, centred on the sprite
	 * width with the frame's offsets negated, and steps one frame per call.
	 */
	public void drawEffect(int x, int y, int layer) {
		if (effectId == -1)
			return;
		int frameOffsetX = Data.effectMeta[33][effectId][effectFrame][3] * -1;
		int frameOffsetY = Data.effectMeta[33][effectId][effectFrame][5] * -1;
		byte frame = Data.effectMeta[33][effectId][effectFrame][0];
		GameImages.drawByteFrameParts((short) 49, Data.effectFrames[33], Data.effectBodies[33], x
				+ spriteWidth / 2 + frameOffsetX + 2, y + frameOffsetY, frame, false, layer);
		// the effect plays once, then hands control back to the waiting script
		if (++effectFrame >= Data.effectMeta[33][effectId].length) {
			effectFrame = 0;
			effectId = -1;
			fireCallback();
		}
	}

	/**
	 * The anchor sits one row above posY, so posY == anchorY + 1 is the settled test shared by
	 * update, updateBehavior and getFootY.
	 */
	public void resetAnchor() {
		anchorX = posX;
		anchorY = posY - 1;
	}

	/**
	 * Reads one value of the current frame from Data.spriteMeta; gives 0 when the sprite type has
	 * no table and frame 0 of row 0 when the requested row is absent.
	 */
	private byte lookupFrameValue(byte cubeOffset, byte valueOffset) {
		if (Data.spriteMeta[spriteType] == null)
			return 0;
		if (Data.spriteMeta[spriteType][cubeOffset] == null) {
			return Data.spriteMeta[spriteType][0][0][valueOffset];
		}
		return Data.spriteMeta[spriteType][cubeOffset][animFrame][valueOffset];
	}

	/**
	 * Fills spriteIndex, flip and draw offsets from the frame data. With flag set the flip bit is
	 * inverted and slot 4 replaces slot 3 for the x offset, mirroring the frame. frameDuration is
	 * reloaded only once it has run out, so a frame keeps its remaining time across calls.
	 */
	private void loadFrameData(byte cubeOffset, boolean flag) {
		
		spriteIndex = lookupFrameValue(cubeOffset, (byte) 0);
		flip = (byte) (flag ? lookupFrameValue(cubeOffset, (byte) 1) ^ 1 : lookupFrameValue(cubeOffset, (byte) 1));
		offsetX = (byte) (lookupFrameValue(cubeOffset, flag ? (byte) 4 : (byte) 3) * -1);
		offsetY = (byte) (lookupFrameValue(cubeOffset, (byte) 5) * -1);
		if (frameDuration <= 0) {
			frameDuration = lookupFrameValue(cubeOffset, (byte) 2);
		}
	}

	/**
	 * Advances one frame: when settled it first promotes the pending action, directions and base
	 * speed, then loads the frame for the action and facing, moves and animates, and finally runs
	 * updateMotion.
	 */
	public void update() {
		if (paused)
			return;
		tick = 0;
		sumX = 0;
		sumY = 0;
		atAnchor = posX == anchorX && posY == anchorY + 1;
		if (atAnchor) {
			// An interact request during a walk stops the walk at the next cell and restarts the
			// idle animation.
			if (action == ACTION_WALK && interactPending && !moving && !waiting) {
				setPendingAction(ACTION_IDLE);
				interactPending = false;
				animFrame = 0;
			}
			action = pendingAction;
			initialDirection = nextDirection;
			direction = requestedDirection;
			speed = baseSpeed;
		}
		// e.g. a tile width of 16 and speed 4 give 4 pixels, so four steps cross one tile.
		moveStep = GameMap.tileWidth / speed;
		switch (action) {
		case ACTION_WALK:
			// Walk rows: 4 for up, 3 for down, 5 for both sides with right mirrored.
			switch (direction) {
			case 0:
				loadFrameData(STEP_MODE_A, false);
				break;
			case 1:
				loadFrameData(STEP_MODE_B, true);
				break;
			case 2:
				loadFrameData((byte) 3, false);
				break;
			case 3:
				loadFrameData(STEP_MODE_B, false);
				break;
			default:
				break;
			}
			// The step vector follows initialDirection, e.g. 1 gives (1, 0) and 0 gives (0, -1).
			dirX = initialDirection == 1 ? 1 : (initialDirection == 3 ? -1 : 0);
			dirY = initialDirection == 2 ? 1 : (initialDirection == 0 ? -1 : 0);
			// Steps of 8 or more pixels add an effect at the feet on odd frames.
			if (moveStep >= 8 && animFrame % 2 == 1) {
				Effects.addEffect(posX + 8, posY - 4, 21, 0, 31);
			}
			// A new cell is claimed only on arrival at the current one; if it is blocked, moved
			// stays false and the character walks on the spot without moving.
			if (atAnchor) {
				tryMove(dirX * GameMap.tileWidth, dirY * GameMap.tileWidth);
				// pauseTimer drops by one per settled cell; updateBehavior ends a wait when it
				// reaches 0.
				if (pauseTimer > 0)
					pauseTimer--;
			}
			if (moved) {
				// Position advances only on the first update of each tick, so frequency slows the
				// walk too: frequency 2 with a step of 4 moves 4 pixels every 2 updates.
				if (frameCounter == 0) {
					posX += dirX * moveStep;
					posY += dirY * moveStep;
				}
			}
			// Every frequency updates the frame time drops by one; when it runs out the next frame
			// shows, wrapping to 0 after frameCount.
			if (++frameCounter >= frequency) {
				frameCounter = 0;
				frameDuration--;
				if (frameDuration <= 0)
					animFrame++;
				if (animFrame == frameCount) {
					animFrame = 0;
					frameDuration = 0;
				}
			}
			break;
		case ACTION_IDLE:
			// Idle rows: 1 for up, 0 for down, 2 for both sides with right mirrored.
			switch (direction) {
			case 0:
				loadFrameData((byte) 1, false);
				break;
			case 1:
				loadFrameData((byte) 2, true);
				break;
			case 2:
				loadFrameData(ACTION_STAND, false);
				break;
			case 3:
				loadFrameData((byte) 2, false);
				break;
			default:
				break;
			}
			interactPending = false;
			// Idle animates on every update regardless of frequency and wraps by the length of row
			// 0.
			frameDuration--;
			if (frameDuration <= 0) {
				animFrame++;
			}
			if (animFrame == (Data.spriteMeta[spriteType] == null ? 0 : Data.spriteMeta[spriteType][0].length)) {
				animFrame = 0;
				frameDuration = 0;
			}
			break;
		default:
			// Other actions use the row numbered by the action itself, mirrored when facing right.
			loadFrameData(action, direction == 1);
			// For type 6 in action 8, each of the eight waterFrames offsets lifts the position
			// above the anchor, which stays; the last frame puts it back on the anchor.
			if (spriteType == 6 && action == 8) {
				int[] waterFrames = { -6, -5, -3, -2, -2, -3, -5, -6 };
				posY = anchorY + 1 + waterFrames[animFrame];
			}
			// These actions play their row once; after the last frame they rewind and, if started
			// through queueAction, fire the script callback.
			if (++animFrame >= (Data.spriteMeta[spriteType] == null ? 0 : Data.spriteMeta[spriteType][action].length)) {
				switch (action) {
				case ACTION_TURN:
					// Type 6 snaps back onto its anchor and returns to idle after TURN.
					if (spriteType == 6) {
						posX = anchorX;
						posY = anchorY + 1;
						setPendingAction(ACTION_IDLE);
					}
					animFrame = 0;
					break;
				default:
					animFrame = 0;
					break;
				}
				if (actionRequested)
					fireCallback();
				actionRequested = false;
			}
			break;
		}
		sumX += posX;
		sumY += posY;
		updateMotion();
	}

	/**
	 * Tests the cell at the given offset from the anchor for walkable map and no other character;
	 * unlike tryMove it does not check objects or events.
	 */
	public boolean canMoveTo(int x, int y) {
		return Game.camera.isWalkable(anchorX + x, anchorY + y) && game.findNpcIndex(anchorX + x, anchorY + y) == -1;
	}

	/**
	 * Drives scripted waits and moves before the frame update. A move fixes one axis at a time, x
	 * first, e.g. from (0,0) to (32,16) it walks right until x matches, then down, and fires the
	 * callback once both match.
	 */
	public void updateBehavior() {
		if (waiting) {
			if (pauseTimer == 0 && posX == anchorX && posY == anchorY + 1) {
				setPendingAction(ACTION_IDLE);
				waiting = false;
				// Keeps the facing it ended with instead of the turned direction set by startWait.
				nextDirection = direction;
				fireCallback();
			}
		} else if (moving) {
			if (posX < targetX) {
				setDirection(DIR_RIGHT);
			} else if (posX > targetX) {
				setDirection(DIR_LEFT);
			} else if (posY < targetY) {
				setDirection(DIR_DOWN);
			} else if (posY > targetY) {
				setDirection(DIR_UP);
			} else {
				setPendingAction(ACTION_IDLE);
				moving = false;
				fireCallback();
			}
		}
		update();
	}

	/**
	 * Draws through one of four paths chosen by which frame tables exist for the sprite type: a
	 * whole image centred in 16 pixels, a whole image with frame offsets, a single row cell, or a
	 * multi-part frame. Each queue call gets posY+30 as its last argument, and the extra effects
	 * use one more or one less.
	 */
	public void draw() {
		if (!visible || imageIndex == -1)
			return;
		int widthOffset = 0, heightOffset = 4;
		if (shadow)
			game.drawShadow(posX + widthOffset + 8, posY - heightOffset - 4 + 4, 16, 8, 0, posY+30);
		if (Data.spriteBodies[spriteType] == null) {
			if (Data.spriteMeta[spriteType] == null) {
				GameImages.queueImageSize(imageIndex,
						posX + (16 - GameImages.getImage((int) imageIndex).getWidth()) / 2 + widthOffset, posY
								- heightOffset + 4, 36, (byte) 0, posY+30);
			} else {
				GameImages.queueImageSize(imageIndex, posX + widthOffset + offsetX + 8, posY - heightOffset + offsetY
						- 4 + 4, 36, (byte) 0, posY+30);
			}
		} else {
			if (Data.spriteFrames[spriteType] == null) {
				GameImages.queueImageBytes(imageIndex, posX + widthOffset + offsetX + 8, posY - heightOffset + offsetY
						- 4 + 4, Data.spriteBodies[spriteType][spriteIndex], 36, flip == 0 ? (byte) 0 : (byte) 1,
						posY+30);
			} else {
				GameImages.drawByteFrameParts(imageIndex, Data.spriteFrames[spriteType], Data.spriteBodies[spriteType],
						posX + widthOffset + offsetX + 8, posY - heightOffset + offsetY - 4 + 4, spriteIndex,
						flip != 0, posY+30);
			}
		}
		// The effect is drawn 40 pixels above the position.
		drawEffect(posX, posY - 40, posY+30);
		// These sprite types add an effect on every third frame.
		if (spriteType == 40 || spriteType == 41 || spriteType == 31 || spriteType == 35 || spriteType == 34) {
			if (MainCanvas.frameCounter % 3 == 0) {
				Effects.addEffect(posX + 8, posY - 16, 32, 0, posY+30+1);
			}
		}
		if (spriteType == 36 && MainCanvas.frameCounter % 3 == 0) {
			Effects.addEffect(posX, posY - 4, 31, 0, posY+30-1);
		}
		// Crops a 42-pixel strip at 42 times the frame counter modulo 4, e.g. counter 6 gives x
		// offset 84.
		if (spriteType == 11 && action == 10) {
			int width = 42;
			GameImages.queueImageCrop(182, posX + widthOffset + 8 - width / 2, posY - heightOffset - 6, width
					* (MainCanvas.frameCounter % 4), 0, width, 67, 36, (byte) 0, posY+30-1);
		}
		if (spriteType == 37) {
			game.updateRain(this);
		}
	}

	/**
	 * Out-of-range levels are ignored; the new base speed applies at the next settled update.
	 */
	public void setSpeedLevel(int spd) {
		if (spd >= SPEED_TABLE.length)
			return;
		baseSpeed = SPEED_TABLE[spd];
	}

	public void setFrequencyLevel(int freq) {
		if (freq >= FREQUENCY_TABLE.length)
			return;
		frequency = FREQUENCY_TABLE[freq];
	}

	/**
	 * Picks a random direction and a random pending action; the action list repeats entries, so
	 * each action's chance follows how often it appears.
	 */
	void chooseRandomWander() {
		byte[] possibleDirections = { DIR_UP, DIR_DOWN, DIR_LEFT, DIR_RIGHT };
		byte[] possibleActions = { ACTION_IDLE, ACTION_IDLE, ACTION_IDLE, ACTION_WALK, ACTION_WALK };
		setDirection(possibleDirections[Game.randomInt(possibleDirections.length - 1)]);
		setPendingAction(possibleActions[Game.randomInt(possibleActions.length - 1)]);
	}

	/**
	 * Runs the autonomous motion on every update: -1 disables it, MOVE_NONE wanders, MOVE_ONCE
	 * walks through patrolPoints and the other types do nothing.
	 */
	void updateMotion() {
		if (motionType == -1) {
			return;
		}
		switch (motionType) {
		case MOVE_NONE:
			// Choices are made only at the start of an animation cycle.
			if (animFrame == 0) {
				switch (action) {
				case ACTION_WALK:
					if (waitTicks > 0) {
						waitTicks--;
						setPendingAction(ACTION_WALK);
					} else {
						setPendingAction(ACTION_IDLE);
						waitTicks = DEFAULT_WAIT;
					}
					break;
				case ACTION_IDLE:
					if (waitTicks > 0) {
						waitTicks--;
					} else {
						chooseRandomWander();
						// A chosen walk gets one more cycle before turning idle; a chosen idle
						// waits DEFAULT_WAIT cycles.
						waitTicks = pendingAction == ACTION_WALK ? (byte) 1 : DEFAULT_WAIT;
					}
					break;
				}
			}
			break;
		case MOVE_ONCE:
			targetX = patrolPoints[patrolIndex][0];
			targetY = patrolPoints[patrolIndex][1];
			if (posX < targetX) {
				setDirection(DIR_RIGHT);
			} else if (posX > targetX) {
				setDirection(DIR_LEFT);
			} else if (posY < targetY) {
				setDirection(DIR_DOWN);
			} else if (posY > targetY) {
				setDirection(DIR_UP);
			} else {
				setPendingAction(ACTION_IDLE);
				// Reaching a point moves to the next, wrapping to the first after the last.
				patrolIndex = (byte) ((patrolIndex + 1) % patrolPoints.length);
			}
			if (action != ACTION_WALK) {
				setPendingAction(ACTION_WALK);
			}
			break;
		case MOVE_LOOP:
			break;
		case MOVE_PATROL:
		default:
			return;
		}
	}

	/**
	 * Turns a movement key into a pending walk and direction; ignored during a scripted move,
	 * queued action or wait, or while input is off. Each direction takes two codes, e.g. -4, the
	 * KEY_RIGHT value, and 54 both walk right.
	 */
	public void handleKey(int key) {
		if (moving || actionRequested || waiting)
			return;
		if (GameState.inputEnabled == false) {
			return;
		}
		switch (key) {
		case -4:
		case 54:
			setPendingAction(ACTION_WALK);
			setDirection(DIR_RIGHT);
			clearInteract();
			break;
		case -3:
		case 52:
			setPendingAction(ACTION_WALK);
			setDirection(DIR_LEFT);
			clearInteract();
			break;
		case -2:
		case 56:
			setPendingAction(ACTION_WALK);
			setDirection(DIR_DOWN);
			clearInteract();
			break;
		case -1:
		case 50:
			setPendingAction(ACTION_WALK);
			setDirection(DIR_UP);
			clearInteract();
			break;
		}
	}

	/**
	 * An idle character also restarts its animation.
	 */
	public void clearInteract() {
		interactPending = false;
		if (action == ACTION_IDLE) {
			animFrame = 0;
		}
	}

	public void requestInteract() {
		if (GameState.inputEnabled == false) {
			return;
		}
		interactPending = true;
	}

	/**
	 * Every change restarts the animation at frame 0 with fresh frame time; the action itself
	 * starts at the next settled update.
	 */
	public void setPendingAction(int action) {
		pendingAction = (byte) action;
		frameDuration = 0;
		animFrame = 0;
	}

	/**
	 * Sets both the step direction and the facing; update adopts them only when settled.
	 */
	public void setDirection(int direction) {
		nextDirection = direction;
		requestedDirection = direction;
	}

	/**
	 * Target is in pixels and compared with posX/posY in updateBehavior; arrival calls
	 * fireCallback, which uses the owner given to setCallback.
	 */
	public void startMoveTo(int x, int y) {
		targetX = x;
		targetY = y;
		setPendingAction(ACTION_WALK);
		moving = true;
	}

	/**
	 * With reset the character turns around, e.g. left 3 becomes (3 + 2) % 4 = 1, right, and walks
	 * that way until updateBehavior sees pauseTimer at 0 while settled.
	 */
	public void startWait(boolean reset, int time) {
		if (reset) {
			nextDirection = (initialDirection + 2) % 4;
		}
		pauseTimer = time;
		setPendingAction(ACTION_WALK);
		waiting = true;
	}

	/**
	 * Marks the action as script-driven so its last frame fires the callback and handleKey stays
	 * blocked until then.
	 */
	public void queueAction(int action) {
		actionRequested = true;
		setPendingAction(action);
	}

	/**
	 * Places and faces the character at once, bypassing the pending fields, then re-anchors.
	 */
	public void placeAt(int x, int y, int dir) {
		visible = true;
		posX = x;
		posY = y;
		initialDirection = dir;
		requestedDirection = dir;
		nextDirection = dir;
		direction = dir;
		resetAnchor();
	}

	public void hide() {
		visible = false;
		GameImages.releaseImage(imageIndex);
	}

	// moves the anchor by the given offset when the target cell is free
	public void tryMove(int x, int y) {
		GameMap camera = Game.camera;
		int newX = anchorX + x;
		int newY = anchorY + y;
		// Objects and event cells block here as well; moved tells update whether posX/posY should
		// walk toward the new anchor.
		if (camera.isWalkable(newX, newY) && game.findNpcIndex(newX, newY) == -1 && camera.findObjectAt(newX, newY) == -1
				&& camera.findEventAt(newX, newY) == -1) {
			anchorX += x;
			anchorY += y;
			moved = true;
		} else {
			moved = false;
		}
	}

	/**
	 * One callback is held at a time; a later call replaces an earlier one.
	 */
	public void setCallback(ScriptRunner actor, String eventKey) {
		this.owner = actor;
		this.eventKey = eventKey;
	}

	/**
	 * Jumps the owner script to its label and then forgets both, so each registration fires once.
	 */
	public void fireCallback() {
		owner.gotoLabel(eventKey);
		owner = null;
		eventKey = null;
	}

	public int getAnchorX() {
		return anchorX;
	}

	/**
	 * One row below the anchor, matching posY when settled.
	 */
	public int getFootY() {
		return anchorY + 1;
	}
}
