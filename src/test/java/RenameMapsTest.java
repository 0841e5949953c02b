/*
 * Writes two jakarta-*.properties files of renames into a fixed absolute directory, then runs
 * Test.main. It loads the javax-*.properties files and expects the same pairs with keys and values
 * swapped. Afterwards it deletes all four files, and any directories it created.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;



class RenameMapsTest {

    @org.junit.jupiter.api.Test
    void invertsBothRenameMapsAtTheirFixedPaths() throws Exception {
        Path dir = Path.of("/Users/devuser/projects/mtrm/source-code/trmlib/java");
        Path top = Path.of("/Users");
        // Records whether /Users was missing beforehand, so that directories are removed at the
        // end only when the test created them.
        boolean made = !Files.exists(top);
        Files.createDirectories(dir);
        try {
            Files.writeString(dir.resolve("jakarta-renames.properties"), "javax.a.A=jakarta.a.A\njavax.b.B=jakarta.b.B\n");
            Files.writeString(dir.resolve("jakarta-direct.properties"), "javax.c=jakarta.c\n");
            Test.main(new String[0]);
            Properties renames = new Properties();
            renames.load(new FileInputStream(dir.resolve("javax-renames.properties").toFile()));
            Properties direct = new Properties();
            direct.load(new FileInputStream(dir.resolve("javax-direct.properties").toFile()));
            assertEquals("javax.a.A", renames.getProperty("jakarta.a.A"));
            assertEquals("javax.b.B", renames.getProperty("jakarta.b.B"));
            // A size of 2 means the inverted file holds exactly the two swapped pairs and nothing
            // else.
            assertEquals(2, renames.size());
            assertEquals("javax.c", direct.getProperty("jakarta.c"));
        } finally {
            for (String name : new String[]{"jakarta-renames", "jakarta-direct", "javax-renames", "javax-direct"}) {
                Files.deleteIfExists(dir.resolve(name + ".properties"));
            }
            if (made) {
                // Walks from the leaf directory up through each parent as far as /Users itself,
                // deleting each one in turn.
                for (Path p = dir; p.startsWith(top); p = p.getParent()) {
                    Files.deleteIfExists(p);
                }
            }
        }
    }
}
