/*
 * Keeps global script state (flags, spawn rows, the input switch) and the event runners of the
 * current scene, loads a scene from its text resource and runs those events each frame. loadScene
 * splits the resource into scene, npc and event sections. Scene lines go to the camera, npc lines
 * build Npc objects handed to Game.loadNpcs, and events are sorted by type into common, battle and
 * init arrays. runCommonEvents and runBattleEvents share the ScriptRunner.waitFrames delay, and
 * readLine keeps its buffer in static fields across calls.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class GameState {

	static final int SLOT_COUNT = 300;

	static byte[] flags = new byte[SLOT_COUNT];
	/**
	 * One row per script variable: x, y and facing, read by Npc.reset when x or y is nonzero.
	 */
	static short[][] spawnTable = new short[5][3];
	static byte[] scratch = new byte[30];
	static int lastSceneId;
	static ScriptRunner[] commonEvents;
	static ScriptRunner[] battleEvents;
	static boolean inputEnabled = true;
	static ScriptRunner[] initEvents;
	public static int[] activeBattleEvents;
	/**
	 * False from the end of loading until the scene's init event has run; the map's blocking, HUD
	 * and monsters wait for it.
	 */
	static boolean ready;
	/**
	 * The init runner being stepped, or null once it has ended.
	 */
	static ScriptRunner activeScript;
	/**
	 * The scripts' scratch variable "temp".
	 */
	static int temp;

	public static void clearEvents() {
		commonEvents = null;
		battleEvents = null;
	}

	public static void clearFlags() {
		for (int i = 0; i < flags.length; i++) {
			flags[i] = 0;
		}
		for (int i = 0; i < spawnTable.length; i++) {
			for (int j = 0; j < spawnTable[i].length; j++) {
				spawnTable[i][j] = 0;
			}
		}
	}

	/**
	 * While a wait is pending the whole frame is skipped. Otherwise the first runner whose
	 * condition is met runs alone; if none is met, every runner updates.
	 */
	public static void runCommonEvents() {
		if (ScriptRunner.waitFrames > 0) {
			ScriptRunner.waitFrames--;
			return;
		}
		int matchIndex = -1;
		for (int j = 0; j < commonEvents.length; j++) {
			if (commonEvents[j].conditionMet) {
				matchIndex = j;
				break;
			}
		}
		if (matchIndex == -1) {
			for (int j = 0; j < commonEvents.length; j++) {
				commonEvents[j].update();
			}
			return;
		}
		commonEvents[matchIndex].update();
	}

	/**
	 * The wait counter drops even when no battle events exist; otherwise only runners whose index
	 * is in activeBattleEvents advance.
	 */
	public static void runBattleEvents() {
		if (ScriptRunner.waitFrames > 0) {
			ScriptRunner.waitFrames--;
			return;
		}
		if (battleEvents == null || (activeBattleEvents == null)) {
			return;
		}
		for (int j = 0; j < battleEvents.length; j++) {
			if (isActiveBattleEvent(j)) {
				battleEvents[j].advance();
			}
		}
	}

	public static boolean isActiveBattleEvent(int i) {
		for (int j = 0; j < activeBattleEvents.length; j++) {
			if (i == activeBattleEvents[j])
				return true;
		}
		return false;
	}

	/**
	 * null clears the list, which stops runBattleEvents; each string is parsed as an index into
	 * battleEvents.
	 */
	public static void setActiveBattleEvents(String[] activeStrings) {
		if (activeStrings == null) {
			activeBattleEvents = null;
			return;
		}
		activeBattleEvents = new int[activeStrings.length];
		for (int i = 0; i < activeStrings.length; i++) {
			activeBattleEvents[i] = ScriptRunner.parseInt(activeStrings[i]);
		}
	}

	/**
	 * With no init events the scene counts as ready; otherwise only the first init runner is
	 * stepped and checked.
	 */
	public static boolean areInitEventsDone() {
		if (initEvents == null) {
			return true;
		}
		return initEvents[0].stepAndCheckEnd();
	}

	/**
	 * Called every map frame: steps the init event until it ends, then runs the common events.
	 */
	public static void tick() {
		if (!ready) {
			ready = areInitEventsDone();
			return;
		}
		if (commonEvents != null) {
			runCommonEvents();
		}
	}

	/**
	 * Ends the loading sequence; a scene with an init event becomes ready once tick has run it.
	 */
	public static boolean finishLoading() {
		activeScript = initEvents == null ? null : initEvents[0];
		ready = activeScript == null;
		return true;
	}

	/**
	 * Section markers must stand alone on a trimmed line, and lines outside any section are
	 * ignored. Each npc takes its index from a running count and is reset only at endNpc, after
	 * all its lines are parsed.
	 */
	public static void loadScene(int sceneId) {
		inputEnabled = true;
		String rawScene = null;
		String[] lines;
		int infoSection, npcSection, eventSection;
		infoSection = 0;
		npcSection = 0;
		eventSection = 0;
		Vector npcs = new Vector();
		Vector defers = new Vector();
		Vector effects = new Vector();
		Vector initEvents = new Vector();
		Npc npc = null;
		ScriptRunner eventRunner = null;
		int npcIndex = 0;
		int i;
		rawScene = readResource("/scene/" + sceneId + ".txt");
		lines = ScriptRunner.split(rawScene, "\n");
		for (i = 0; i < lines.length; i++) {
			String trimmedLine = lines[i].trim();
			if (trimmedLine.equals("scene")) {
				infoSection = 1;
				continue;
			}
			if (infoSection != 0) {
				if (trimmedLine.equals("endScene")) {
					infoSection = 0;
					continue;
				}
				Game.camera.parseProperty(trimmedLine);
				continue;
			}
			if (trimmedLine.equals("npc")) {
				npcSection = 1;
				npc = new Npc(Game.instance, npcIndex);
				continue;
			}
			if (npcSection != 0) {
				if (trimmedLine.equals("endNpc")) {
					npcSection = 0;
					npc.reset();
					npcs.addElement(npc);
					npcIndex++;
					continue;
				}
				npc.parseLine(trimmedLine);
				continue;
			}
			if (trimmedLine.equals("event")) {
				eventSection = 1;
				eventRunner = new ScriptRunner();
				continue;
			}
			if (eventSection != 0) {
				if (trimmedLine.equals("endEvent")) {
					eventSection = 0;
					// The script is built before its type is read; types other than the three
					// known ones are not kept.
					eventRunner.buildScript();
					if (eventRunner.eventType.equals("commonEvent")) {
						defers.addElement(eventRunner);
					} else if (eventRunner.eventType.equals("battleEvent")) {
						effects.addElement(eventRunner);
					} else if (eventRunner.eventType.equals("initEvent")) {
						initEvents.addElement(eventRunner);
					}
					continue;
				} else {
					eventRunner.parseLine(trimmedLine);
					continue;
				}
			}
		}
		// Drops the readLine buffer so the next readLine starts from an empty window.
		readBuffer = null;
		commonEvents = new ScriptRunner[defers.size()];
		defers.copyInto(commonEvents);
		defers.removeAllElements();
		defers = null;
		// battleEvents is left unchanged when the scene has none; clearEvents resets it.
		if (effects.size() > 0) {
			battleEvents = new ScriptRunner[effects.size()];
			effects.copyInto(battleEvents);
			effects.removeAllElements();
		}
		effects = null;
		GameState.initEvents = null;
		if (initEvents.size() > 0) {
			GameState.initEvents = new ScriptRunner[initEvents.size()];
			initEvents.copyInto(GameState.initEvents);
			initEvents.removeAllElements();
		}
		initEvents = null;
		Game.loadNpcs(npcs);
		System.out.println("load complete");
	}

	static int BUFFER_SIZE = 2048;
	static byte[] readBuffer;
	static int readPos;
	static boolean endOfStream;
	static int bytesRead = 0;

	/**
	 * Returns the next line from a 2048-byte window, decoded as UTF-8 without its newline. When
	 * the line ends in the upper half, that half is shifted down and refilled, e.g. a line ending
	 * at 1500 leaves readPos at 477 after the shift. Returns null for a null stream, a read error,
	 * or when no newline remains in the buffered bytes.
	 */
	public static String readLine(InputStream stream) {
		if (stream == null) {
			return null;
		}
		String result = null;
		try {
			if (readBuffer == null) {
				endOfStream = false;
				readPos = 0;
				readBuffer = new byte[BUFFER_SIZE];
				bytesRead = fill(stream, 0);
			}
			for (int i = readPos; i < bytesRead; i++) {
				if (readBuffer[i] == '\n') {
					result = new String(readBuffer, readPos, i - readPos, "UTF-8");
					readPos = i + 1;
					// once the upper half is reached, shift it down and refill it from the stream
					if (!endOfStream && i >= BUFFER_SIZE / 2) {
						System.arraycopy(readBuffer, BUFFER_SIZE / 2, readBuffer, 0, BUFFER_SIZE / 2);
						readPos -= BUFFER_SIZE / 2;
						bytesRead = fill(stream, BUFFER_SIZE / 2);
						// A short refill marks the stream as ended, so no further reads are made.
						if (bytesRead < BUFFER_SIZE) {
							endOfStream = true;
						}
						return result;
					}
					return result;
				}
			}
		} catch (IOException e) {
		}
		return result;
	}

	// reads into readBuffer from offset until it is full or the stream ends; returns the end
	static int fill(InputStream stream, int offset) throws IOException {
		for (int n; offset < BUFFER_SIZE && (n = stream.read(readBuffer, offset, BUFFER_SIZE - offset)) > 0;) {
			offset += n;
		}
		return offset;
	}

	/**
	 * Reads a whole classpath resource into one UTF-8 string; on any exception the trace is
	 * printed and null is returned.
	 */
	static String readResource(String path) {
		InputStream in = "".getClass().getResourceAsStream(path);
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(byteArrayOutputStream);
		String rs = null;
		byte[] buf = new byte[2048];
		try {
			for (int l; (l = in.read(buf)) > 0;) {
				dos.write(buf, 0, l);
			}
			rs = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
			in.close();
			dos.close();
			byteArrayOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rs;
	}
}
