/*
 * Exercises the mac updater end to end against a local update server, run as a separate java
 * process on the port given by http.proxyPort. Each test writes or removes the served mac.zip and
 * starts an update. It then uses closeMessage to find and dismiss the resulting JOptionPane and
 * read its text, before checking the working directory. The static helpers are shared with the win
 * tests.
 */
package mac;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// 在应用包形状的当前目录 (target/Exam.app/Contents/Java) 中运行, 见 pom.xml
public class MutiledownloadJProgressBarTest {
    static final File BASEDIR = new File(System.getProperty("basedir"));
    // 更新服务器替身提供的目录和它的输出
    public static final File SERVED = new File(BASEDIR, "target/served");
    static final File SERVER_LOG = new File(BASEDIR, "target/server.log");
    private static Process server;

    // 按 README 的方式启动 stubs/UpdateServer.java, 端口即 pom.xml 中设置的 http.proxyPort
    @BeforeAll
    public static synchronized void startUpdateServer() throws Exception {
        // The static guard plus synchronized makes the server start only once, even when both test
        // classes call this.
        if (server != null) {
            return;
        }
        new File(SERVED, "resource").mkdirs();
        String port = System.getProperty("http.proxyPort");
        // The java launcher runs the server source directly in single-file mode, with BASEDIR as
        // its working directory and all of its output going to SERVER_LOG.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java", SERVED.getPath(), port)
                .directory(BASEDIR).redirectErrorStream(true).redirectOutput(SERVER_LOG).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // The test blocks until the server's startup message is in the log, so no request is sent
        // before it listens.
        waitFor(() -> read(SERVER_LOG).contains("UpdateServer serving"));
    }

    // 生成一个zip压缩包, 每个条目的内容都是content
    public static void zip(File zipFile, String content, String... names) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(content.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    public static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    // 等待提示框出现, 按下确定, 返回其中的文字
    public static String closeMessage() throws Exception {
        JOptionPane[] found = new JOptionPane[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // The progress dialog is skipped because its first content component is the
                // progress bar, while a JOptionPane message dialog holds the option pane itself.
                if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                    found[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    return true;
                }
            }
            return false;
        });
        // Setting the value on the event thread closes the option pane's dialog, which lets a
        // blocked showMessageDialog return.
        SwingUtilities.invokeAndWait(() -> found[0].setValue(JOptionPane.OK_OPTION));
        return (String) found[0].getMessage();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms and fails with an AssertionError after 30 seconds.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("等待超时");
            }
            Thread.sleep(100);
        }
    }

    @Test
    void updatesTheApplicationFolder() throws Exception {
        // A fresh UUID as file content means leftovers from an earlier run cannot satisfy the
        // checks.
        String stamp = UUID.randomUUID().toString();
        zip(new File(SERVED, "resource/mac.zip"), stamp, "lib/exam.txt", "Info.plist");
        File dir = new File("").getAbsoluteFile();

        DownLoad.main(new String[0]);

        assertEquals("软件更新完毕，请重启模考软件.", closeMessage());
        assertEquals(stamp, read(new File(dir, "lib/exam.txt")));
        // The two getParentFile calls mirror the two-level cut in the updater, so
        // .../Contents/Java leads to the folder holding Contents.
        assertEquals(stamp, read(new File(dir.getParentFile().getParentFile(), "Info.plist")));
        assertFalse(new File(dir, "Info.plist").exists());
        assertFalse(new File(dir, "mac.zip").exists());
    }

    @Test
    void withoutUpdateOnServerTheFolderStaysAsItIs() throws Exception {
        new File(SERVED, "resource/mac.zip").delete();
        File dir = new File("").getAbsoluteFile();
        String[] before = dir.list();
        Arrays.sort(before);

        MutiledownloadJProgressBar bar = new MutiledownloadJProgressBar();
        // The server logs each request with its status, so this waits until the 404 was actually
        // served.
        waitFor(() -> read(SERVER_LOG).contains("mac.zip 404"));
        assertEquals("下载失败", closeMessage());

        String[] after = dir.list();
        Arrays.sort(after);
        assertArrayEquals(before, after);
        assertEquals("mac.zip", bar.getFileName(MutiledownloadJProgressBar.path));
        // done() disposes the dialog after get() fails, so the test waits for the dialog to
        // disappear.
        waitFor(() -> !bar.isShowing());
    }

    @Test
    void aBrokenZipIsReportedAsFailed() throws Exception {
        // Non-zip bytes are still served with status 200, so the download completes and only the
        // unzip step fails.
        Files.write(new File(SERVED, "resource/mac.zip").toPath(), "不是zip".getBytes(StandardCharsets.UTF_8));

        DownLoad.main(new String[0]);

        assertEquals("下载失败", closeMessage());
    }
}
