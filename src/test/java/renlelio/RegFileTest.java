/*
 * Checks the .reg text that RegHeader exports and imports and that HiveCompare writes as a diff,
 * working on fresh copies of sample.hiv and changed.hiv in a temporary folder. Each test compares
 * either the exact text, read back by read, or TestHives.dump of a hive, so a round trip must
 * leave the hive as it was. Changes are committed and the hive is reopened before checking, so the
 * asserts see what reached the file.
 */
package renlelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import reg.Converter;
import reg.RegHeader;
import reg.TestHives;

/** .reg files: export, import and the diff, and the rules they rest on. */
public class RegFileTest {

    /**
     * Gives each test its own folder, so hives copied into it start unchanged.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Requires the file to start with the UTF-16LE byte order mark FF FE and decodes only the
     * bytes after it, so the returned text holds no mark.
     */
    private static String read(File regFile) throws Exception {
        byte[] bytes = Files.readAllBytes(regFile.toPath());
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xFE, bytes[1]);
        return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
    }

    /**
     * Compares the key of sample.hiv named by key, or the whole hive when key is null, against a
     * fresh copy of changed.hiv and writes the result to diff<mode>.reg. As the tests show, mode 1
     * writes only removals, mode 2 only additions and changes, and mode 3 both.
     */
    private File diff(File hive, String key, int mode) throws Exception {
        RegHeader act = TestHives.open(hive);
        HiveCompare compare = new HiveCompare(key == null ? null : act.readKey(key), act,
                new RegHeader(TestHives.copy(tmp.getRoot(), "changed.hiv").getPath()));
        // The suggested name joins both hive file names with an underscore and ends in .reg.
        assertEquals("sample.hiv_changed.hiv.reg", compare.getDiffName());
        File out = new File(tmp.getRoot(), "diff" + mode + ".reg");
        compare.setExportFile(out);
        compare.setMode(mode);
        compare.doCompare();
        return out;
    }

    @Test
    public void anExportedKeyImportsBack() throws Exception {
        File hive = TestHives.copy(tmp.getRoot(), "sample.hiv");
        List<String> before = TestHives.dump(hive);
        File regFile = new File(tmp.getRoot(), "Software.reg");
        // Export paths start at HKEY_LOCAL_MACHINE and the hive's file name. DWORDs are written as
        // dword:, the QWORD as hex(b) with its low byte first, and a value with no data as an
        // empty hex(0):.
        TestHives.open(hive).readKey("Software").regExport(regFile);
        String text = read(regFile);
        assertTrue(text.startsWith("Windows Registry Editor Version 5.00\r\n\r\n[HKEY_LOCAL_MACHINE\\sample.hiv\\Software]\r\n"
                + "@=\"default text\"\r\n\"Big\"=hex:00,07,0e,"));
        assertTrue(text.contains("\r\n\"Exp\"=hex(2):25,00,53,00,"));
        assertTrue(text.contains("\r\n\"None\"=hex(0):\r\n\"Num\"=dword:0000000a\r\n\"Q\"=hex(b):cb,04,fb,71,1f,01,00,00\r\n"));
        assertTrue(text.endsWith("[HKEY_LOCAL_MACHINE\\sample.hiv\\Software\\Gamma\\Deep]\r\n\"d\"=dword:00000001\r\n"));
        // The delete and the import each run on a newly opened header and are each committed, so
        // the import works on a file that no longer has the key.
        RegHeader emptied = TestHives.open(hive);
        emptied.deleteKey("Software");
        emptied.commit();
        RegHeader restored = TestHives.open(hive);
        assertTrue(restored.importReg(regFile.getPath()));
        restored.commit();
        // Equal dumps mean every key and value of Software came back with its type and data.
        assertEquals(before, TestHives.dump(hive));
    }

    @Test
    public void aHandWrittenRegAppliesEachLine() throws Exception {
        File hive = TestHives.copy(tmp.getRoot(), "sample.hiv");
        File regFile = tmp.newFile("hand.reg");
        // Covers a comment line, a key deletion, a value deletion with =-, the default value
        // written as @, escaped quotes and backslashes, and a hex line continued after a trailing
        // backslash. It also covers hex(n) data of several types, among them hex(1) for REG_SZ and
        // hex(4) for REG_DWORD.
        String text = "Windows Registry Editor Version 5.00\r\n\r\n; a comment\r\n"
                + "[-HKEY_LOCAL_MACHINE\\sample.hiv\\Software\\Alpha]\r\n\r\n"
                + "[HKEY_LOCAL_MACHINE\\sample.hiv\\Software]\r\n"
                + "\"Num\"=-\r\n@=\"new default\"\r\n\"Str\"=\"say \\\"hi\\\" in C:\\\\dir\\\\\"\r\n"
                + "\"Wrapped\"=hex:01,02,\\\r\n  03\r\n\"Q\"=hex(b):01,00,00,00,00,00,00,00\r\n"
                + "\"L\"=hex(6):5c,00,52,00\r\n\"H1\"=hex(1):41,00,00,00\r\n"
                + "\r\n[HKEY_LOCAL_MACHINE\\sample.hiv\\Software\\Gamma\\Deep]\r\n\"d\"=hex(4):20,00,00,00\r\n"
                + "\r\n[HKEY_LOCAL_MACHINE\\sample.hiv]\r\n\"AtRoot\"=\"r\"\r\n";
        // Encoding U+FEFF as UTF-16LE yields the bytes FF FE, the same mark that exports start
        // with.
        Files.write(regFile.toPath(), ("\uFEFF" + text).getBytes(StandardCharsets.UTF_16LE));
        RegHeader header = TestHives.open(hive);
        assertTrue(header.importReg(regFile.getPath()));
        header.commit();
        RegHeader again = TestHives.open(hive);
        assertFalse(again.existKey("Software\\Alpha"));
        assertFalse(again.existVal("Software", "Num"));
        assertEquals("new default", again.getValueString("Software", ""));
        // In the file, \" stands for a quote and \\ for one backslash, so the closing \\ ends the
        // string with a single backslash.
        assertEquals("say \"hi\" in C:\\dir\\", again.getValueString("Software", "Str"));
        // The continued line's leading spaces are skipped, joining the bytes to 01,02,03.
        assertEquals("01,02,03", again.getValueString("Software", "Wrapped"));
        // hex(b) bytes are read low byte first, so 01 followed by seven zero bytes gives 1.
        assertEquals("0x0000000000000001 (1)", again.getValueString("Software", "Q"));
        // REG_LINK data given as hex(6) is stored as the raw bytes from the file.
        assertEquals("5c,00,52,00", Converter.byteArrayToHexString(again.getValueRaw("Software", "L"), 4));
        // hex(1) bytes are read as UTF-16LE text: 41,00 is A, and the zero pair after it adds no
        // character.
        assertEquals("A", again.getValueString("Software", "H1"));
        // Likewise, hex(4):20,00,00,00 is the DWORD 0x20, which is 32.
        assertEquals("0x00000020 (32)", again.getValueString("Software\\Gamma\\Deep", "d"));
        // The line naming only the root sets its values on the root, creating no key.
        List<String> dump = TestHives.dump(hive);
        assertTrue(dump.contains(" : AtRoot REG_SZ r"));
        assertFalse(dump.contains("\\sample.hiv"));
    }

    @Test
    public void aFileThatIsNoRegChangesNothing() throws Exception {
        File hive = TestHives.copy(tmp.getRoot(), "sample.hiv");
        File regFile = tmp.newFile("no.reg");
        // Written in ISO-8859-1, with neither a byte order mark nor the editor header line.
        Files.write(regFile.toPath(), "[HKEY_LOCAL_MACHINE\\sample.hiv\\X]\r\n\"a\"=\"b\"\r\n".getBytes(StandardCharsets.ISO_8859_1));
        RegHeader header = TestHives.open(hive);
        assertFalse(header.importReg(regFile.getPath()));
        // The failure shows as a false result plus the header's error code, and the file's key X
        // is not created.
        assertEquals(RegHeader.HiveError.InvalidReg, header.getErrorCode());
        assertNull(header.readKey("X"));
    }

    @Test
    public void theDiffTurnsOneHiveIntoTheOther() throws Exception {
        File hive = TestHives.copy(tmp.getRoot(), "sample.hiv");
        File out = diff(hive, null, 3);
        // Mode 3 over the whole hive lists changed and added values under their key, removed
        // values as =-, a removed key as [-...], and a new key with all its values.
        assertEquals("Windows Registry Editor Version 5.00\r\n"
                + "\r\n[HKEY_LOCAL_MACHINE\\sample.hiv\\Software]\r\n"
                + "\"Added\"=dword:0000004d\r\n\"Num\"=-\r\n\"Str\"=\"changed text\"\r\n"
                + "\r\n[-HKEY_LOCAL_MACHINE\\sample.hiv\\Software\\Alpha]\r\n"
                + "\r\n[HKEY_LOCAL_MACHINE\\sample.hiv\\Software\\Gamma\\Deep]\r\n\"d\"=dword:00000002\r\n"
                + "\r\n[HKEY_LOCAL_MACHINE\\sample.hiv\\Software\\New]\r\n\"n\"=\"new\"\r\n", read(out));
        RegHeader header = TestHives.open(hive);
        // Importing the diff into sample.hiv must yield exactly the content of changed.hiv.
        header.importReg(out.getPath());
        header.commit();
        assertEquals(TestHives.dump(new File(tmp.getRoot(), "changed.hiv")), TestHives.dump(hive));
    }

    @Test
    public void eachDiffModeWritesItsHalf() throws Exception {
        File hive = TestHives.copy(tmp.getRoot(), "sample.hiv");
        // Value names match ignoring case, as key names do: Str, named STR here, is not deleted.
        RegHeader act = TestHives.open(hive);
        // Committed before the diffs, since each diff reopens the hive from its file.
        act.readKey("Software").renameValue("Str", "STR");
        act.commit();
        // Mode 2 lists Str as changed, because only its data differs, and writes no deletion
        // lines.
        String additions = read(diff(hive, null, 2));
        assertTrue(additions.contains("\"Added\"=dword:0000004d\r\n\"Str\"=\"changed text\"\r\n"));
        assertTrue(additions.contains("\\Software\\New]") && !additions.contains("=-") && !additions.contains("[-"));
        // Mode 1 keeps only the deletions, and STR is not among them.
        assertEquals("Windows Registry Editor Version 5.00\r\n"
                + "\r\n[HKEY_LOCAL_MACHINE\\sample.hiv\\Software]\r\n\"Num\"=-\r\n"
                + "\r\n[-HKEY_LOCAL_MACHINE\\sample.hiv\\Software\\Alpha]\r\n", read(diff(hive, null, 1)));
        // Giving a key limits the diff to its subtree, here Gamma with its changed Deep value.
        assertEquals("Windows Registry Editor Version 5.00\r\n"
                + "\r\n[HKEY_LOCAL_MACHINE\\sample.hiv\\Software\\Gamma\\Deep]\r\n\"d\"=dword:00000002\r\n",
                read(diff(hive, "Software\\Gamma", 3)));
    }
}
