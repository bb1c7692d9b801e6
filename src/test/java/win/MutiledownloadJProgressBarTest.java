/*
 * Runs the win updater into a fresh JUnit temporary folder, reusing the mac test's server and
 * helpers, and checks what lands in that folder.
 */
package win;

import static mac.MutiledownloadJProgressBarTest.SERVED;
import static mac.MutiledownloadJProgressBarTest.closeMessage;
import static mac.MutiledownloadJProgressBarTest.read;
import static mac.MutiledownloadJProgressBarTest.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MutiledownloadJProgressBarTest {
    @TempDir
    File folder;

    @BeforeAll
    static void startUpdateServer() throws Exception {
        // Delegating makes sure the shared server is up when this class runs alone or first.
        mac.MutiledownloadJProgressBarTest.startUpdateServer();
    }

    @Test
    void updatesTheGivenFolder() throws Exception {
        String stamp = UUID.randomUUID().toString();
        zip(new File(SERVED, "resource/win.zip"), stamp, "lib/exam.txt", "exam.txt");

        DownLoad.main(new String[] {folder.getPath()});

        assertEquals("软件更新完毕，请重启模考软件.", closeMessage());
        assertEquals(stamp, read(new File(folder, "lib/exam.txt")));
        // Both the nested entry and the top-level entry must come out relative to the given
        // folder.
        assertEquals(stamp, read(new File(folder, "exam.txt")));
        assertFalse(new File(folder, "win.zip").exists());
    }

    @Test
    void withoutUpdateOnServerTheFailureIsShown() throws Exception {
        new File(SERVED, "resource/win.zip").delete();

        DownLoad.main(new String[] {folder.getPath()});

        assertEquals("下载失败", closeMessage());
        // An empty folder shows that the 404 path created no file at all.
        assertEquals(0, folder.list().length);
    }
}
