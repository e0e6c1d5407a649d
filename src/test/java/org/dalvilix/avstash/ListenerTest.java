/*
 * Drives the death listener, chest clicks and the overflow stash through text commands, then
 * checks what is printed. A death with drops moves them into a numbered stash and drops a
 * protected chest. Right click on the held chest claims the stash, and left click opens a
 * read-only preview. Items that do not fit in the inventory go to the player's overflow stash,
 * which /stash opens. Some steps wait because claims and overflow saves are limited by time.
 */
package org.dalvilix.avstash;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.dalvilix.avstash.manager.OverflowManager;
import org.junit.jupiter.api.Test;

class ListenerTest extends ServerTest {

    @Test
    void deathMovesDropsIntoAStashAndDropsItsChest() throws Exception {
        start("");
        run("join Steve", "item Steve DIAMOND 3", "item Steve BREAD 5", "move Steve world 10 70 -4");
        // The cause is stored and later shown as "Lava".
        assertContains(run("die Steve LAVA"), "[Steve] sound ENTITY_PLAYER_LEVELUP");
        String ground = run("ground");
        // The chest lies at the death place and carries the stash id and the protected flag as
        // data. The first stash gets id 1.
        assertContains(ground, "ground world 10.0 70.0 -4.0: CHEST x1 \"Steve's Stash\" {avstash:stash_id=1, avstash:stash_protected=1}");
        assertLacks(ground, "DIAMOND", "BREAD");
        assertContains(run("stashadmin info 1"), "Items: 2", "Death place: world 10.0, 70.0, -4.0", "Cause: Lava");
    }

    @Test
    void deathKeepingTheInventoryOrWithoutDropsMakesNoStash() throws Exception {
        start("");
        // The first death has an empty inventory, and "keep" keeps the inventory, so neither makes
        // a stash.
        run("join Steve", "die Steve", "item Steve DIAMOND", "die Steve keep");
        assertContains(run("inv Steve"), "DIAMOND x1");
        assertContains(run("stashadmin list"), "There are no stashes.");
    }

    @Test
    void rightClickClaimsTheItemsOnceAndUsesUpTheChest() throws Exception {
        start("");
        run("join Steve");
        dieAndPickUp("Steve", "DIAMOND 3", "EMERALD 2");
        // The click is cancelled, so the chest is not placed as a block.
        assertContains(run("click Steve right"), "clicked right (cancelled)", "[Steve] You claimed your stash.");
        String inv = run("inv Steve");
        assertContains(inv, "DIAMOND x3", "EMERALD x2");
        assertLacks(inv, "CHEST");
        // The claimed stash is listed as deleted with reason CLAIMED.
        assertContains(run("stashadmin deleted"), "CLAIMED");
    }

    @Test
    void secondClaimIsRefusedWithinCooldownAndOnceClaimed() throws Exception {
        // With auto-delete off, claiming leaves the stash record, so a given chest can be tried
        // again.
        start("settings:\n  auto-delete-used-stash: false\n");
        run("join Steve op");
        dieAndPickUp("Steve", "DIAMOND");
        run("stashadmin give 1 Steve");
        // Both outputs are joined: the first click claims, and the second falls inside the
        // cooldown.
        assertContains(run("click Steve right", "click Steve right"), "You claimed your stash.", "Please wait before claiming another stash.");
        assertContains(run("inv Steve"), "CHEST x1");
        // Once the cooldown has passed, the remaining chest is refused because stash 1 was already
        // claimed.
        assertContains(run("wait 2100", "click Steve right"), "[Steve] This stash no longer exists.");
    }

    @Test
    void leftClickOpensAReadOnlyPreview() throws Exception {
        start("");
        run("join Steve");
        dieAndPickUp("Steve", "DIAMOND 3");
        assertContains(run("click Steve left", "open Steve"), "[Steve] sound BLOCK_CHEST_OPEN", "\"Stash Preview\" open", "0: DIAMOND x3");
        // The preview window does not let items be taken.
        assertContains(run("take Steve 0"), "Steve can't take DIAMOND x3");
        assertContains(run("close Steve"), "[Steve] sound BLOCK_CHEST_CLOSE");
        assertContains(run("click Steve left"), "This is a preview.");
    }

    @Test
    void adminPreviewAndGiveLetAnotherPlayerClaim() throws Exception {
        start("");
        // Steve never picks up his chest; the admin works with stash 1 by its id alone.
        run("join Steve", "join Admin op", "item Steve DIAMOND 2", "die Steve");
        assertContains(run("as Admin stashadmin preview 1", "open Admin"), "0: DIAMOND x2");
        run("close Admin");
        assertContains(run("stashadmin give 1 Admin"), "Gave the chest of stash #1 to Admin.", "[Admin] An admin gave you a stash chest.");
        // The given chest lands in slot 0 of the admin's empty inventory.
        assertContains(run("hold Admin 0", "click Admin right", "inv Admin"), "[Admin] You claimed your stash.", "DIAMOND x2");
    }

    @Test
    void whatDoesNotFitGoesToTheOverflowStash() throws Exception {
        start("");
        run("join Steve");
        dieAndPickUp("Steve", "DIAMOND 3", "EMERALD 2", "BREAD 4", "APPLE 5");
        // 34 stacks of stone plus the held chest leave room only for the diamonds. As the next
        // lines check, the emeralds, bread and apples go to overflow.
        for (int i = 0; i < 34; i++) run("item Steve STONE 64");
        assertContains(run("click Steve right"), "[Steve] Your inventory is full. The rest went to your overflow stash: /stash");
        assertContains(run("as Steve stash", "open Steve"), "\"Overflow Stash\" open", "0: EMERALD x2", "BREAD x4", "APPLE x5");

        // Closing after a take saves the change; the wait passes the one-second save limit.
        run("take Steve 0", "close Steve", "wait 1100");
        String rest = run("as Steve stash", "open Steve");
        // The remaining stacks move up to slots 0 and 1.
        assertContains(rest, "0: BREAD x4", "1: APPLE x5");
        assertLacks(rest, "EMERALD");
    }

    @Test
    void overflowStashKeepsWhatIsLeftAfterClosing() throws Exception {
        start("");
        run("join Steve");
        plugin().getStashManager().getOverflowManager().addToOverflow(
                server.getServer().getPlayer("Steve").getUniqueId(),
                List.of(new ItemStack(Material.DIAMOND, 2), new ItemStack(Material.EMERALD, 4)));
        run("wait 10");
        assertContains(run("as Steve stash", "open Steve"), "\"Overflow Stash\" open", "DIAMOND x2", "EMERALD x4");
        run("take Steve 0", "close Steve");
        String rest = run("as Steve stash", "open Steve");
        assertContains(rest, "EMERALD x4");
        assertLacks(rest, "DIAMOND");
        // This close comes within a second of the last save, so it is saved a second later.
        run("take Steve 0", "close Steve", "wait 1100", "tick 20");
        assertContains(run("as Steve stash"), "[Steve] Your overflow stash is empty.");
        assertContains(run("inv Steve"), "DIAMOND x2", "EMERALD x4");
    }

    @Test
    void overflowKeepsEveryAdditionAndWhatTheWindowCannotShow() throws Exception {
        start("");
        run("join Steve");
        UUID steve = server.getServer().getPlayer("Steve").getUniqueId();
        OverflowManager overflow = plugin().getStashManager().getOverflowManager();
        // 60 stacks is more than the 54 slots of the largest chest window.
        for (int i = 0; i < 60; i++) {
            overflow.addToOverflow(steve, List.of(new ItemStack(Material.DIAMOND, 64)));
        }
        run("wait 10");
        // Each full stack of 64 is kept as its own entry, not merged.
        assertEquals(60, overflow.getOverflowItems(steve).length);
        run("as Steve stash", "close Steve", "wait 1100");
        // Opening and closing the window must not lose the 6 stacks it cannot show.
        assertEquals(60, overflow.getOverflowItems(steve).length);
    }

    @Test
    void stashChestIsProtected() throws Exception {
        start("");
        run("join Steve", "join Alex", "item Steve DIAMOND", "die Steve");
        // Only the owner may pick up the chest.
        assertContains(run("pickup Alex"), "Alex can't pick up CHEST");
        run("pickup Steve", "hold Steve 0");
        assertContains(run("place Steve"), "Steve can't place CHEST");
        assertContains(run("anvil Steve Renamed"), "[Steve] Stash chests can't be renamed or repaired.", "anvil result: none");
        // The warning comes only on the first try; later tries fail silently.
        String again = run("anvil Steve Renamed");
        assertContains(again, "anvil result: none");
        assertLacks(again, "can't be renamed");
        run("item Alex DIAMOND 2", "hold Alex 0");
        // Ordinary items can still be placed and renamed.
        assertContains(run("place Alex", "anvil Alex Shiny"), "Alex placed DIAMOND", "anvil result: DIAMOND x1 \"Shiny\"");
    }
}
