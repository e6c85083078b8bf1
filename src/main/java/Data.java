/**
 * Static tables shared by the loaders, Npc, Effects and Fighter. Game.loadSprites fills the
 * animation tables for every id in spriteIds, fighterIds and effectIds, and Game.loadFighters fills
 * the fighter tables from fighter.dat. Npc indexes the sprite tables by sprite key, Fighter the
 * fighter tables by unitType, and Npc and Game use effect rows 33 and 13 directly, so each id list
 * holds its own index at that index.
 */
public final class Data {
	static byte[] spriteIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
			21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45 };
	static byte[][][][] spriteMeta;
	static byte[][][] spriteBodies;
	static byte[][][] spriteFrames;
	static byte[] effectIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
			21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37 };
	static byte[][][][] effectMeta;
	static byte[][][] effectBodies;
	static byte[][][] effectFrames;
	static byte[] fighterIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
			21, 22, 23 };
	static byte[][][] fighterBodies;
	static byte[][][] fighterFrames;
	static byte[][][] adjustTables;
	/**
	 * One entry per fighter.dat record: the unit id, its name, its 20 stat columns and its skill
	 * ids (null for "NULL").
	 */
	static byte[] fighterTypes;
	static String[] fighterNames;
	static short[][] fighterStats;
	static byte[][] fighterSkills;
	/**
	 * Gain per level for each fighter.dat row, in the order maxHp, maxMp, spellAttack, speed, defense,
	 * spellDefense. Rows 0 to 2 are the party; enemies do not level.
	 */
	static int[][] fighterGrowth = {
		{ 16, 3, 1, 1, 2, 1 },
		{ 11, 6, 3, 1, 1, 2 },
		{ 13, 3, 1, 2, 2, 1 },
		{ 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0 },
		{ 0, 0, 0, 0, 0, 0 }
	};
}
