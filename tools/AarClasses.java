/*
 * Unpacks every AAR in one folder into a class folder: main lists the top-level .aar files, opens
 * each as a zip and hands its classes.jar stream to unpack, which writes each .class entry under
 * the output root at its entry path.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven resolves AARs but puts none on a class path. This copies the classes of each
 * AAR's classes.jar into the output folder, where javac and Surefire find them.
 * Usage: java tools/AarClasses.java AAR_FOLDER CLASSES_FOLDER
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        Path out = Paths.get(args[1]);
        Path aars = Paths.get(args[0]);
        // A missing AAR folder is not an error: nothing is copied and the build goes on.
        if (!Files.isDirectory(aars)) {
            return;
        }
        try (Stream<Path> list = Files.list(aars)) {
            // The cast makes the stream's iterator an Iterable so a for-each loop can throw
            // IOException, which a forEach lambda could not.
            for (Path aar : (Iterable<Path>) list.filter(p -> p.toString().endsWith(".aar"))::iterator) {
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    ZipEntry jar = zip.getEntry("classes.jar");
                    if (jar != null) {
                        unpack(zip.getInputStream(jar), out);
                    }
                }
            }
        }
    }

    private static void unpack(InputStream jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !e.getName().endsWith(".class")) {
                    continue;
                }
                Path dst = out.resolve(e.getName()).normalize();
                Files.createDirectories(dst.getParent());
                // Copies only the current entry, because the zip stream ends at that entry's end;
                // REPLACE_EXISTING lets a rerun, or a class found in two AARs, overwrite the
                // earlier copy.
                Files.copy(in, dst, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
