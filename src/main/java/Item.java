/**
 * One record of item.dat, filled by Game.loadItems in file order. Using an item restores
 * hpAmount percent of maxHp plus hpFactor, amountA percent of maxMp plus factorA, and amountA
 * percent of 100 rage plus factorB, then applies passiveCode.
 */
public final class Item {
	Game game;
	byte type;
	String name;
	String description;
	byte rarity, useType, value, stack;
	short price;
	short hpAmount;
	short amountA;
	/**
	 * Targets, as Skill.typeCode: 1 one ally, 2 all allies, 5 one fallen ally.
	 */
	byte actionType;
	/**
	 * Code for Game.applyPassive, as Skill.skillTrigger.
	 */
	byte passiveCode;
	byte hpFactor;
	byte factorA;
	byte atkBonus, defBonus, speedBonus, luckBonus;
	byte factorB;
	short sellPrice;
	byte level;
	boolean found;

	public Item(Game game) {
		this.game = game;
	}
}
