package reg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: copies the hives of src/test/resources/hives into a folder and dumps a hive's keys
 * and values as sorted text lines.
 */
public final class TestHives {

    private TestHives() {
    }

    /** Copies hives/NAME (a file, or pe/... for the folder) to folder/NAME. */
    public static File copy(File folder, String name) throws IOException {
        File target = new File(folder, name);
        target.getParentFile().mkdirs();
        try (InputStream in = TestHives.class.getResourceAsStream("/hives/" + name)) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return target;
    }

    /** Copies the folder-mode hives to folder/pe and returns that folder. */
    public static File copyPe(File folder) throws IOException {
        for (String name : new String[] {"config/DEFAULT", "config/SOFTWARE", "config/SYSTEM", "setupreg.hiv"}) {
            copy(folder, "pe/" + name);
        }
        return new File(folder, "pe");
    }

    public static RegHeader open(File hive) {
        RegHeader header = new RegHeader(hive.getPath());
        header.open();
        return header;
    }

    /** Every key path and value (name, type, text) below the root, sorted. */
    public static List<String> dump(File hive) {
        List<String> lines = new ArrayList<>();
        dump(open(hive).getRootKey(), "", lines);
        Collections.sort(lines);
        return lines;
    }

    private static void dump(RegKey key, String path, List<String> lines) {
        if (key.getValList() != null) {
            for (RegVal val : key.getValList().getVals()) {
                lines.add(path + " : " + val.getName() + " " + val.typeString() + " " + val);
            }
        }
        if (key.getChildList() != null) {
            for (RegKey sub : key.getChildList().getSubkeys()) {
                lines.add(path + "\\" + sub.getKeyName());
                dump(sub, path + "\\" + sub.getKeyName(), lines);
            }
        }
    }
}
