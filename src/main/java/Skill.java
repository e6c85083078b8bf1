/**
 * One record of skill.dat, filled by Game.loadSkills in file order. BattleController reads the
 * battle fields (typeCode picks the targets, targetType the cast form, frameTicks and values the
 * hits), Game.canUseSkill and Game.applySkill read targetType and the three costs.
 */
public final class Skill {
	Game game;
	short id;
	/**
	 * The skill's name; shown in the battle caption and in "X学会" after a victory.
	 */
	String message;
	String description;
	/**
	 * How a value becomes an amount: 0 the raw value, 1 physical (can miss, crit, builds rage and
	 * may combo), 2 physical sure hit, 3 magic, 4 heal by percent of the target's maxHp.
	 */
	byte effectType;
	/**
	 * Cast form in battle: 0 melee, 1 dash, 2 centre, 3 in place, 4 full screen on the targets,
	 * 5 full screen scene, 6 escape. Outside battle 0 means not usable, 1 another, 2 self, 3 any.
	 */
	byte targetType;
	/**
	 * Effect spawned on each hit for forms 0 to 2; for forms 3, 4 and 5 the full-screen animation
	 * type of Game.drawFighterAnim or Game.drawFighterScene.
	 */
	byte animId;
	/**
	 * Status row it inflicts (2 poison, 3 sleep, 4 stun, 5 attack up, 0 none), its strength
	 * (percent), the number of turns, and the percent chance to land.
	 */
	byte statusKind;
	byte statusDuration;
	/**
	 * Targets: 0 self, 1 one ally, 2 all allies, 3 one enemy, 4 all enemies, 5 one fallen ally,
	 * 6 everyone.
	 */
	byte typeCode;
	byte chance;
	short statusValue;
	byte level;
	/**
	 * Frames of the cast at which each hit lands, parallel to values.
	 */
	byte[] frameTicks;
	int[] values;
	/**
	 * Frame at which the targets start to flinch, 0 for none.
	 */
	byte cueFrame;
	short costMp;
	short costRage;
	short costEnergy;
	/**
	 * Code for Game.applyPassive after the skill lands: 1 stand up, 2 to 4 cure poison, sleep or
	 * stun, 6 cure all three, 0 none.
	 */
	byte skillTrigger;
	byte extra;

	public Skill(Game game) {
		this.game = game;
	}
}
