/*
 * Loads a key-to-value rename map and a direct map from properties files, swaps every key with its
 * value, and saves each swapped map as a new properties file. The two maps go through the same
 * load, swap and store steps one after the other.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class Test {

    public static void main(String[] args) throws IOException {
        Properties jakartaRenames = new Properties();
        try (FileInputStream in = new FileInputStream("/Users/devuser/projects/mtrm/source-code/trmlib/java/jakarta-renames.properties")) {
            jakartaRenames.load(in);
        }

        Properties javaxRenames = new Properties();
        jakartaRenames.stringPropertyNames().forEach(key -> {
                // Swapping turns an entry a=b into b=a. If two keys share one value, only one of
                // them survives, and iteration order over the key set is not defined.
                javaxRenames.setProperty(String.valueOf(jakartaRenames.get(key)), key);
        });

        try (FileOutputStream out = new FileOutputStream("/Users/devuser/projects/mtrm/source-code/trmlib/java/javax-renames.properties")) {
            // A null comment makes store write only its timestamp comment before the entries.
            javaxRenames.store(out, null);
        }

        Properties jakartaDirect = new Properties();
        try (FileInputStream in = new FileInputStream("/Users/devuser/projects/mtrm/source-code/trmlib/java/jakarta-direct.properties")) {
            jakartaDirect.load(in);
        }

        Properties javaxDirect = new Properties();
        jakartaDirect.stringPropertyNames().forEach(key -> {
            javaxDirect.setProperty(String.valueOf(jakartaDirect.get(key)), key);
        });

        try (FileOutputStream out = new FileOutputStream("/Users/devuser/projects/mtrm/source-code/trmlib/java/javax-direct.properties")) {
            javaxDirect.store(out, null);
        }
    }
}
