/**
 * Holds the stat fields of one equipment item and turns an effect id and value into a display
 * label. describeEffect is static and uses none of the instance fields. It appends the value, with
 * a percent sign for rate effects, while the fixed-text effects ignore the value.
 */
public final class EquipInfo {
	Game game;
	short bonusValue;
	String displayText;
	byte kind, tier;
	short spellAttack, speed, defense, spellDefense;
	byte firstEffect, secondEffect, firstEffectValue, secondEffectValue;
	short cost;
	byte level;
	String shortText, detailText;
	byte category;
	boolean enabled;
	public static final byte KIND_NONE = 0;
	public static final byte KIND_NORMAL_UP = 1;
	public static final byte KIND_FAIRY_UP = 2;
	public static final byte KIND_CRIT = 3;
	public static final byte KIND_DODGE = 4;
	public static final byte KIND_DRAIN = 5;
	/**
	 * Effect ids 1 to 12 handled by describeEffect; ids 1 to 5 share their numbers with the KIND
	 * constants.
	 */
	public static final byte EFFECT_NORMAL_UP = 1, EFFECT_FAIRY_UP = 2, EFFECT_CRIT = 3, EFFECT_DODGE = 4,
			EFFECT_NORMAL_DRAIN = 5, EFFECT_FAIRY_DRAIN = 6, EFFECT_NORMAL_DAMAGE_UP = 7, EFFECT_FAIRY_DAMAGE_UP = 8,
			EFFECT_SPEED_STACK = 9, EFFECT_COMBO = 10, EFFECT_IMMUNE = 11, EFFECT_ESCAPE = 12;

	public EquipInfo(Game game) {
		this.game = game;
	}

	/**
	 * Unknown ids, including 0, give an empty string; e.g. id 3 with value 5 gives a label ending
	 * in "+5%".
	 */
	public static String describeEffect(int id, int value) {
		switch (id) {
		case EFFECT_NORMAL_UP:
			return "精上限+" + value;
		case EFFECT_FAIRY_UP:
			return "神上限+" + value;
		case EFFECT_CRIT:
			return "爆击+" + value + "%";
		case EFFECT_DODGE:
			return "躲避+" + value + "%";
		case EFFECT_NORMAL_DRAIN:
			return "普通伤害吸收" + value + "%";
		case EFFECT_FAIRY_DRAIN:
			return "仙术伤害吸收" + value + "%";
		case EFFECT_NORMAL_DAMAGE_UP:
			return "普通伤害+" + value + "%";
		case EFFECT_FAIRY_DAMAGE_UP:
			return "仙术伤害+" + value + "%";
		case EFFECT_SPEED_STACK:
			return "加快怒积攒速度";
		case EFFECT_COMBO:
			return "30%几率连击";
		case EFFECT_IMMUNE:
			return "不良状态免疫";
		case EFFECT_ESCAPE:
			return "逃跑100%成功";
		}
		return "";
	}
}
