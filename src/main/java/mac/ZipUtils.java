/*
 * Unpacks every entry of a zip file beneath a destination directory, creating directories as
 * needed and overwriting files already there.
 */
package mac;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {

    // 将zip压缩包中的所有条目解压到destDir目录下, 并创建条目所需的子目录
    public static void unZip(String zipFile, String destDir) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // The entry name is appended to destDir as text, so destDir must end with a
                // separator: "out/" plus "lib/a.txt" gives out/lib/a.txt.
                File target = new File(destDir + entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent directories are created even when the archive has no directory entries
                // for them.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
