/*
 * Tests the DatabaseManager both directly and through the stashadmin commands. They cover create,
 * read, archive on delete and restore, plus Base64 round trips with meta and null slots. They also
 * cover the cleanup timer for stashes, overflow and archive rows, and list paging with confirmed
 * bulk deletion.
 */
package org.dalvilix.avstash;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.dalvilix.avstash.database.DatabaseManager;
import org.dalvilix.avstash.utils.Base64Util;
import org.junit.jupiter.api.Test;

class DatabaseTest extends ServerTest {

    @Test
    void stashRoundTripArchivesOnDeleteAndRestoresUnderNewId() throws Exception {
        start("");
        DatabaseManager db = plugin().getDatabaseManager();
        ItemStack[] items = {new ItemStack(Material.DIAMOND, 3), null, new ItemStack(Material.BREAD, 5)};
        int id = db.createStash(UUID.randomUUID(), "Steve", items, "world", 1.5, 64, -3, "FALL");

        assertArrayEquals(items, db.getStash(id));
        Map<String, Object> info = db.getStashInfo(id);
        assertEquals("Steve", info.get("owner"));
        assertEquals(3, info.get("item_count"));
        // The z coordinate comes back as a double, -3.0, although -3 was passed in.
        assertEquals(-3.0, info.get("death_z"));

        assertTrue(db.deleteStashAtomic(id, "ADMIN_DELETE"));
        // After the delete, the live row is gone and the archive row keeps the original id and the
        // reason.
        assertNull(db.getStash(id));
        Map<String, Object> archived = db.getDeletedStashes().get(0);
        assertEquals(id, archived.get("original_id"));
        assertEquals("ADMIN_DELETE", archived.get("reason"));

        assertTrue(db.restoreStash((Integer) archived.get("archive_id")));
        List<Map<String, Object>> live = db.getAllStashes();
        assertEquals(1, live.size());
        // Restoring gives the stash a new id rather than its old one.
        assertNotEquals(id, live.get(0).get("id"));
        assertArrayEquals(items, db.getStash((Integer) live.get(0).get("id")));
        assertTrue(db.getDeletedStashes().isEmpty());
    }

    @Test
    void base64KeepsMetaAndNullSlots() throws Exception {
        start("");
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("§6Blade");
        meta.setLore(List.of("first", "second"));
        meta.getPersistentDataContainer().set(new NamespacedKey(plugin(), "stash_id"), PersistentDataType.INTEGER, 7);
        sword.setItemMeta(meta);
        ItemStack[] items = {null, sword, new ItemStack(Material.DIRT, 64), null};

        // The array has null slots at both ends and meta with name, lore and a persistent-data
        // entry, all of which must survive the round trip.
        ItemStack[] back = Base64Util.fromBase64(Base64Util.toBase64(items));

        assertArrayEquals(items, back);
        assertEquals(List.of("first", "second"), back[1].getItemMeta().getLore());
        assertEquals(7, back[1].getItemMeta().getPersistentDataContainer()
                .get(new NamespacedKey(plugin(), "stash_id"), PersistentDataType.INTEGER));
    }

    @Test
    void cleanupTimerArchivesExpiredStashes() throws Exception {
        // A lifetime of 0 expires the stash at the first cleanup pass. The asserts show that pass
        // runs at tick 36000: the stash is still there after 35999 ticks and gone one tick later.
        start("expiration:\n  stash-lifetime-hours: 0\n");
        run("join Steve", "item Steve DIAMOND", "die Steve");
        assertContains(run("tick 35999", "stashadmin list"), "#1 Steve");
        assertContains(run("tick 1", "stashadmin list"), "There are no stashes.");
        assertContains(run("stashadmin deleted"), "#1 (was #1) Steve - EXPIRED");
        // An id with no live stash is looked up in the archive.
        assertContains(run("stashadmin info 1"), "Deleted stash #1", "Reason: EXPIRED");
    }

    @Test
    void overflowAndArchiveRowsExpireOnTheirOwnLifetimes() throws Exception {
        // Overflow and archive lifetimes of 0 expire those rows, while -1 for stashes keeps the
        // live stash, as the last assert checks.
        start("expiration:\n  overflow-lifetime-hours: 0\n  deleted-stash-cleanup-hours: 0\n  stash-lifetime-hours: -1\n");
        DatabaseManager db = plugin().getDatabaseManager();
        UUID owner = UUID.randomUUID();
        db.saveOverflow(owner, new ItemStack[] {new ItemStack(Material.STONE)});
        int id = db.createStash(owner, "Steve", new ItemStack[] {new ItemStack(Material.STONE)}, "world", 0, 0, 0, null);
        int kept = db.createStash(owner, "Steve", new ItemStack[] {new ItemStack(Material.STONE)}, "world", 0, 0, 0, null);
        db.deleteStashAtomic(id, "CLAIMED");
        // Leaves time between writing the rows and the cleanup, so their age is above zero when
        // measured against a zero lifetime.
        Thread.sleep(5);

        run("tick 36000");

        assertNull(db.getOverflow(owner));
        assertTrue(db.getDeletedStashes().isEmpty());
        assertTrue(db.verifyStashExists(kept));
    }

    @Test
    void adminListPagesAndDeleteAllNeedsConfirmation() throws Exception {
        start("");
        run("join Steve");
        // Eleven deaths make stashes #1 to #11, which the list shows newest first in pages of ten:
        // #11 to #2 on page 1 and #1 on page 2.
        for (int i = 0; i < 11; i++) run("item Steve DIAMOND", "die Steve");

        assertContains(run("stashadmin list"), "(page 1/2)", "#11 Steve", "#2 Steve");
        String page2 = run("stashadmin list 2");
        assertContains(page2, "(page 2/2)", "#1 Steve");
        assertLacks(page2, "#2 Steve");
        // Page 9 is past the last page, so the reply names the valid range.
        assertContains(run("stashadmin list 9"), "Invalid page. Pages: 1-2");
        assertContains(run("stashadmin delete abc"), "Invalid stash id.");
        assertContains(run("stashadmin confirm"), "Nothing is waiting for confirmation.");
        // deny drops the pending bulk delete, so all stashes are still listed.
        assertContains(run("stashadmin delete all", "stashadmin deny", "stashadmin list"), "Deletion cancelled.", "#11 Steve");
        assertContains(run("stashadmin delete all", "stashadmin confirm"), "Deleted 11 stashes.");
        // All eleven archive rows carry ADMIN_DELETE; with ten per page they fill two pages.
        assertContains(run("stashadmin deleted 2"), "(page 2/2)", "ADMIN_DELETE");
    }
}
