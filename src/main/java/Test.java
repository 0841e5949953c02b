import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class Test {

    public static void main(String[] args) throws IOException {
        Properties ulcLibJakFQNProps = new Properties();
        try (FileInputStream in = new FileInputStream("/Users/devuser/projects/mtrm/source-code/trmlib/java/jakarta-renames.properties")) {
            ulcLibJakFQNProps.load(in);
        }

        Properties ulcLibJakFQNBackwardProps = new Properties();
        // Inverts the mapping so each value becomes a key. If two keys share a value, only one
        // survives, and which one depends on set iteration order.
        ulcLibJakFQNProps.stringPropertyNames().forEach(key -> {
                ulcLibJakFQNBackwardProps.setProperty(String.valueOf(ulcLibJakFQNProps.get(key)), key);
        });

        // A null comment omits the comment line, but store still writes a timestamp line before
        // the entries.
        try (FileOutputStream out = new FileOutputStream("/Users/devuser/projects/mtrm/source-code/trmlib/java/javax-renames.properties")) {
            ulcLibJakFQNBackwardProps.store(out, null);
        }

        Properties ulcLibJakFQNProps2 = new Properties();
        try (FileInputStream in = new FileInputStream("/Users/devuser/projects/mtrm/source-code/trmlib/java/jakarta-direct.properties")) {
            ulcLibJakFQNProps2.load(in);
        }

        Properties ulcLibJakFQNBackwardProps2 = new Properties();
        ulcLibJakFQNProps2.stringPropertyNames().forEach(key -> {
            ulcLibJakFQNBackwardProps2.setProperty(String.valueOf(ulcLibJakFQNProps2.get(key)), key);
        });

        try (FileOutputStream out = new FileOutputStream("/Users/devuser/projects/mtrm/source-code/trmlib/java/javax-direct.properties")) {
            ulcLibJakFQNBackwardProps2.store(out, null);
        }
    }
}
