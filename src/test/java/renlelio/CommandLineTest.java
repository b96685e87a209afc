/*
 * Drives CommandLine with argument arrays and checks the message it returns. Every run loads the
 * file anew, so a value that a later getValueString run reads back proves that the earlier run
 * committed it. The cases cover creating each value type, refusals that must leave the file
 * byte-for-byte unchanged, .reg import, fetches from a second hive and plain queries.
 */
package renlelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import reg.RegHeader;
import reg.TestHives;

/** The command-line jobs, run as RenleLio.main hands the arguments on. */
public class CommandLineTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call builds a new CommandLine, which finishes its whole job in the constructor.
     */
    private static String run(String... args) {
        return new CommandLine(args).getMessage();
    }

    /**
     * Reads the value back through a separate run, so the result comes from the file.
     */
    private static String value(File hive, String key, String name) {
        return run(hive.getPath(), "getValueString", key, name);
    }

    @Test
    public void editsAHiveAndCommits() throws Exception {
        File hive = TestHives.copy(tmp.getRoot(), "sample.hiv");
        String h = hive.getPath();
        // A success message is "Everything is ok: " followed by the call with its key quoted.
        assertEquals("Everything is ok: createKey(\"Software\\New\");", run(h, "createKey", "Software\\New"));
        // The type numbers follow the usage text: 1 string, 2 expandable string, 3 binary from
        // comma-separated hex, 4 DWORD (here "0x10", read back as 16), 7 multi-string split at ",
        // ", and 11 QWORD given in decimal.
        run(h, "createValue", "Software\\New", "s", "1", "text");
        run(h, "createValue", "Software\\New", "e", "2", "%x%\\y");
        run(h, "createValue", "Software\\New", "b", "3", "01,ff,0d");
        run(h, "createValue", "Software\\New", "d", "4", "0x10");
        run(h, "createValue", "Software\\New", "m", "7", "one, two");
        run(h, "createValue", "Software\\New", "q", "11", "12345678901");
        run(h, "modifyValue", "Software", "Str", "bye");
        // Without an index the item is appended. Index 0 then inserts "zero" first, giving "zero,
        // one, two, three, four".
        run(h, "modifyValueMulti", "Software", "Multi", "four");
        run(h, "modifyValueMulti", "Software", "Multi", "zero", "0");
        run(h, "deleteValue", "Software", "Exp");
        assertEquals("text", value(hive, "Software\\New", "s"));
        assertEquals("%x%\\y", value(hive, "Software\\New", "e"));
        assertEquals("01,ff,0d", value(hive, "Software\\New", "b"));
        assertEquals("0x00000010 (16)", value(hive, "Software\\New", "d"));
        assertEquals("one, two", value(hive, "Software\\New", "m"));
        // 12345678901 is 0x2dfdc1c35, padded to sixteen hex digits.
        assertEquals("0x00000002dfdc1c35 (12345678901)", value(hive, "Software\\New", "q"));
        assertEquals("bye", value(hive, "Software", "Str"));
        assertEquals("zero, one, two, three, four", value(hive, "Software", "Multi"));
        assertEquals("false", run(h, "existVal", "Software", "Exp"));
        run(h, "deleteKey", "Software\\New");
        assertEquals("false", run(h, "existKey", "Software\\New"));
    }

    @Test
    public void refusalsLeaveTheFileAsItWas() throws Exception {
        File hive = TestHives.copy(tmp.getRoot(), "sample.hiv");
        byte[] before = Files.readAllBytes(hive.toPath());
        // A failure reports the same call text behind its own reason.
        assertEquals("Key does not exist: deleteKey(\"Missing\");", run(hive.getPath(), "deleteKey", "Missing"));
        // An unknown name and a wrong argument count both fall to the usage text.
        assertTrue(run(hive.getPath(), "noSuchOperation", "x").startsWith("usage:"));
        assertTrue(run(hive.getPath(), "createValue", "Software").startsWith("usage:"));
        // The byte comparison shows that none of these runs changed the file, although the failed
        // deleteKey still reached commit.
        assertArrayEquals(before, Files.readAllBytes(hive.toPath()));
        // A missing hive file is reported before any operation runs.
        assertTrue(run(new File(tmp.getRoot(), "none.hiv").getPath(), "existKey", "x").startsWith("Hive does not exist"));
    }

    @Test
    public void importsARegFile() throws Exception {
        File hive = TestHives.copy(tmp.getRoot(), "sample.hiv");
        File regFile = tmp.newFile("in.reg");
        // After HKEY_LOCAL_MACHINE the path starts with the hive's file name, then the key path
        // inside it, Software\Imported.
        Files.write(regFile.toPath(), ("REGEDIT4\r\n\r\n[HKEY_LOCAL_MACHINE\\sample.hiv\\Software\\Imported]\r\n"
                + "\"v\"=\"from reg\"\r\n\"P\"=hex(2):25,53,79,73,25,00\r\n").getBytes(StandardCharsets.ISO_8859_1));
        assertTrue(run(hive.getPath(), "importReg", regFile.getPath()).startsWith("Everything is ok"));
        assertEquals("from reg", value(hive, "Software\\Imported", "v"));
        // REGEDIT4 gives hex(2) text in 8-bit characters.
        assertEquals("%Sys%", value(hive, "Software\\Imported", "P"));
        File text = tmp.newFile("not.reg");
        Files.write(text.toPath(), "just text\r\n".getBytes(StandardCharsets.ISO_8859_1));
        // Text without a .reg header line is refused.
        assertTrue(run(hive.getPath(), "importReg", text.getPath()).startsWith("Not a valid *.reg file"));
    }

    @Test
    public void fetchesFromAnotherHive() throws Exception {
        File sample = TestHives.copy(tmp.getRoot(), "sample.hiv");
        File hive = TestHives.copy(tmp.getRoot(), "hivex.hiv");
        // The arguments are OTHERHIVE, then KEY. The loop requires every sample line under
        // \Software to appear in hivex, and every other sample line to stay absent.
        run(hive.getPath(), "fetchKey", sample.getPath(), "Software");
        List<String> copied = TestHives.dump(hive);
        for (String line : TestHives.dump(sample)) {
            assertEquals(line.startsWith("\\Software"), copied.contains(line));
        }
        // The non-recursive fetch copies K05 with its values. Fetching Many later does not bring
        // Many's subkeys, so K01 stays absent.
        run(hive.getPath(), "fetchKeyNotRecursive", sample.getPath(), "Many\\K05");
        assertEquals("five", value(hive, "Many\\K05", "v"));
        run(hive.getPath(), "deleteValue", "Many\\K05", "v");
        run(hive.getPath(), "fetchValue", sample.getPath(), "Many\\K05", "v");
        assertEquals("five", value(hive, "Many\\K05", "v"));
        run(hive.getPath(), "fetchKeyNotRecursive", sample.getPath(), "Many");
        assertEquals("false", run(hive.getPath(), "existKey", "Many\\K01"));
        // The message names the hive path as it was given.
        assertEquals("Cannot open hive: none.hiv", run(hive.getPath(), "fetchKey", "none.hiv", "Old"));
        // After a fetch, the next operation reports its own outcome.
        RegHeader header = TestHives.open(hive);
        // fetchOpen must come before fetchKey, which takes only the key path because the other
        // hive is already open.
        header.fetchOpen(sample.getPath());
        header.fetchKey("Old");
        header.deleteKey("Missing");
        assertEquals("Key does not exist: deleteKey(\"Missing\");", header.getErrorText());
    }

    @Test
    public void answersQuestions() throws Exception {
        File hive = TestHives.copy(tmp.getRoot(), "sample.hiv");
        // Lower-case key and value names still match Software and Num.
        assertEquals("0x0000000a (10)", value(hive, "software", "num"));
        assertEquals("true", run(hive.getPath(), "existKey", "Software\\Gamma\\Deep"));
        assertEquals("false", run(hive.getPath(), "existVal", "Software", "Missing"));
        // A missing value yields the error text rather than an empty string, because CommandLine
        // falls back to getErrorText on null.
        assertFalse(value(hive, "Software", "Missing").isEmpty());
    }
}
