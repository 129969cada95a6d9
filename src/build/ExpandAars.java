import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

// Build step: expands each AAR's classes.jar and libs/*.jar of folder args[0] into the class folder args[1].
public class ExpandAars {
    public static void main(String[] args) throws IOException {
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) return;
        Path out = Paths.get(args[1]);
        for (File aar : aars) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        expand(new ZipInputStream(zip.getInputStream(e)), out);
                    }
                }
            }
        }
    }

    static void expand(ZipInputStream jar, Path out) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            // Directories come from the file paths. The manifest and signature files are dropped
            // because every jar carries its own at the same paths, and signatures of one jar do
            // not describe the merged tree.
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/.*\\.(SF|RSA|DSA|EC)")) continue;
            Path p = out.resolve(n).normalize();
            // An entry name such as ../x that normalises to a path outside the output folder is
            // skipped.
            if (!p.startsWith(out)) continue;
            Files.createDirectories(p.getParent());
            // A later jar overwrites a file of the same name from an earlier one. The copy stops
            // at the end of the current entry.
            Files.copy(jar, p, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
