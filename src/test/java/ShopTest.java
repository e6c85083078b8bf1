import static org.junit.Assert.*;

import org.junit.Test;

public class ShopTest extends GameTestBase {
    /**
     * Job 12: the shopkeeper's buyItem / buyEquip / sellItem screens. Buying takes gold and fills
     * the bag at the setPricePro percentage, at most shopMax at a time; it is refused when gold is
     * short or the bag is full; selling gives the selling price and takes one from the bag.
     */
    @Test
    public void buyAndSellOnTheMap() throws Exception {
        newGameIdle();
        Game.gold = 500;
        MainCanvas.priceScale = 50; // the script's setPricePro 100 must replace it
        MainCanvas.shopMax = 2;      // as the script command shopMax 2 sets it
        placePlayer(13, 6, 0);
        talkAndChoose(0); // 买药品: buyItem 0,1,3,4,5,13
        assertEquals(38, MainCanvas.currentScreen);
        assertEquals(100, MainCanvas.priceScale);
        key(-2);                        // 金创药 (item 1, 60)
        key(-5);                        // quantity
        for (int i = 0; i < 4; i++) key(-1); // up raises it, up to shopMax
        key(-5);
        String text = readBoxesUntilScreen(38, 20);
        assertEquals(500 - 2 * Game.items[1].price, Game.gold);
        assertEquals(2, countInBag(1, 1));
        assertTrue(text, text.indexOf(Game.items[1].name) >= 0);

        Game.gold = Game.items[1].price - 1; // short of gold: refused, nothing changes
        key(-5);
        key(-5);
        text = readBoxesUntilScreen(38, 20);
        assertTrue(text, text.indexOf("金钱不足") >= 0);
        assertEquals(Game.items[1].price - 1, Game.gold);
        assertEquals(2, countInBag(1, 1));

        key(-7); // back to the map, the script ends
        readBoxesUntilScreen(7, 100);
        Game.gold = 1000;
        talkAndChoose(1); // 买装备: buyEquip 0,4,7,10,11,19
        assertEquals(36, MainCanvas.currentScreen);
        key(-5);
        key(-5); // one 木剑 (equip 0)
        readBoxesUntilScreen(36, 20);
        assertEquals(1000 - Game.equips[0].cost, Game.gold);
        assertEquals(1, countInBag(0, 0));
        byte[][] bag = Game.slots;
        Game.slots = new byte[48][3]; // a full bag: refused
        for (int i = 0; i < 48; i++) Game.slots[i] = new byte[]{1, 0, 7};
        key(-5);
        key(-5);
        text = readBoxesUntilScreen(36, 20);
        assertTrue(text, text.indexOf("背包已满") >= 0);
        assertEquals(1000 - Game.equips[0].cost, Game.gold);
        Game.slots = bag;
        key(-7);
        readBoxesUntilScreen(7, 100);

        int gold = Game.gold;
        talkAndChoose(2); // 卖东西: the bag's rows, 止血草 X2 first
        assertEquals(34, MainCanvas.currentScreen);
        key(-2); // 金创药 X2
        key(-5);
        readBoxesUntilScreen(34, 20);
        assertEquals(gold + Game.items[1].sellPrice, Game.gold);
        assertEquals(1, countInBag(1, 1));
        key(-2); // the 木剑, at half its price: its row goes
        key(-5);
        readBoxesUntilScreen(34, 20);
        assertEquals(gold + Game.items[1].sellPrice + Game.equips[0].cost / 2, Game.gold);
        assertEquals(0, countInBag(0, 0));
        key(-7);
        readBoxesUntilScreen(7, 100);
    }
}
