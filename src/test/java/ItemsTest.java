import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Taking items and stars, and the inventory.
public class ItemsTest {
    // The key card is taken with fire, shows its name, and is not in the corridor again once the
    // player has left it and come back.
    @Test
    public void aTakenItemStaysGone() throws Exception {
        // An empty inventory puts the key card in slot 0.
        Phone.clearItems(Phone.menu());
        GameController game = Phone.warp(1);
        Phone.walkTo(game, 96, 72);
        Phone.walkTo(game, 96, 108);
        // The card must be what fire acts on before fire is pressed.
        assertEquals(20, Sprite2.getInteractTarget().actorIndex);
        Phone.tap(game, Phone.FIRE);
        Phone.waitFor(() -> game.state == 3, 3000);
        assertEquals("You take: Key card", Phone.text(game));
        Phone.answer(game);
        // A taken item sits in the secondary slots at first. Leaving the room moves it to the
        // primary ones.
        assertEquals(20, game.secondarySlots[0]);
        Phone.walkTo(game, 96, 72);
        Phone.walkTo(game, 16, 72);
        // Out to the hall and back, so the corridor is loaded again.
        Phone.through(game, Phone.LEFT, 0);
        Phone.through(game, Phone.RIGHT, 1);
        assertEquals(20, game.primarySlots[0]);
        assertNull(Phone.actor(20));
    }

    // A star counts in the statistics instead of the inventory and stays gone.
    @Test
    public void aStarCountsAndStaysGone() throws Exception {
        GameController game = Phone.warp(0);
        // If an earlier run took the star, clearing the hall's event 8 and warping again brings it
        // back.
        if (Phone.actor(75) == null) {
            game.clearEvent(8);
            Phone.warp(0);
        }
        int stars = game.starCount;
        Phone.walkTo(game, 170, 110);
        Phone.talk(game);
        assertEquals(stars + 1, game.starCount);
        // The star goes to the count, not to an item slot.
        assertFalse(game.hasItem(75));
        Phone.warp(0);
        assertNull(Phone.actor(75));
    }

    // Thirteen items: the grid shows three rows of four, the fourth row scrolls into view; back
    // closes it.
    @Test
    public void theInventoryPagesBeyondTwelveItems() throws Exception {
        GameController game = Phone.warp(0);
        // Thirteen items, one more than the twelve the grid shows at once.
        int[] items = {20, 21, 22, 23, 28, 74, 76, 77, 78, 80, 83, 84, 85};
        Phone.clearItems(game);
        System.arraycopy(items, 0, game.primarySlots, 0, items.length);
        // Lets the loop see the filled slots before fire opens the inventory.
        Thread.sleep(300);
        Phone.tap(game, Phone.FIRE);
        assertEquals(1, game.state);
        // The cursor starts on slot 0, the key card.
        assertEquals("A plastic card with a magnetic stripe.", Phone.text(game));
        for (int i = 0; i < 3; i++) {
            Phone.tap(game, Phone.DOWN);
        }
        // Four to a row, three presses down go 0 to 4 to 8 to 12, the thirteenth item, in row
        // four.
        assertEquals(12, game.selectedSlot);
        // A page start above zero means the grid has scrolled.
        assertTrue((Integer) Phone.field(GameScreen.class, "pageStart").get(game) > 0);
        assertEquals("A blue tile for a board.", Phone.text(game));
        Phone.tap(game, Phone.LEFT_SOFT);
        assertEquals(0, game.state);
    }
}
