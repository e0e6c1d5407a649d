/*
 * Both tests set up a server with start(config YAML) and drive it through run(commands), asserting
 * on the returned output. The first test covers a manual backup, deleting a stash, restoring the
 * backup and the command errors. The second checks that the one-hour timer fires at tick 72000 and
 * that listBackups puts newest first.
 */
package org.dalvilix.avstash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.dalvilix.avstash.manager.BackupManager;
import org.junit.jupiter.api.Test;

class BackupTest extends ServerTest {

    @Test
    void restoreBringsBackADeletedStash() throws Exception {
        start("");
        run("join Steve", "item Steve DIAMOND 3", "die Steve");
        String created = run("stashadmin backup create");
        assertContains(created, "[console] Backup created: manual_");
        // Cuts the file name out of the log line, from "manual_" through the end of ".sql" (+4 is
        // the length of ".sql").
        String file = created.substring(created.indexOf("manual_"), created.indexOf(".sql") + 4);
        assertContains(run("stashadmin backup list"), "1. " + file + " (");

        assertContains(run("stashadmin delete 1", "stashadmin list"), "There are no stashes.");
        assertContains(run("stashadmin backup restore nosuch.sql"), "No backup named nosuch.sql.");
        assertContains(run("stashadmin backup restore " + file), "Restoring " + file, "Backup restored.");
        assertContains(run("stashadmin list"), "#1 Steve - 1 items");
        // The archive is empty again because the backup held avstash_deleted as it was before the
        // delete, and the restore replaces that table too.
        assertContains(run("stashadmin deleted"), "There are no deleted stashes.");
        assertContains(run("stashadmin backup", "stashadmin backup nonsense"), "Usage: /stashadmin backup");
    }

    @Test
    void automaticBackupsRunOnTheTimerAndListNewestFirst() throws Exception {
        start("backup:\n  auto-backup:\n    enabled: true\n    interval-hours: 1\n");
        BackupManager backups = plugin().getBackupManager();
        assertTrue(backups.createBackup(false).get());
        // One tick short of the 72000-tick interval for one hour, so only the manual backup
        // exists.
        run("tick 71999");
        assertEquals(1, backups.listBackups().size());
        run("wait 20", "tick 1");
        // After the interval, the automatic backup is newer, so it sorts before the manual one.
        List<BackupManager.BackupInfo> list = backups.listBackups();
        assertEquals(2, list.size());
        assertTrue(list.get(0).getFilename().startsWith("auto_"), list.get(0).getFilename());
        assertTrue(list.get(1).getFilename().startsWith("manual_"));
    }
}
