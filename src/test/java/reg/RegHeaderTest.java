/*
 * Checks reading, editing and committing hives. Each test copies a fixture hive into a temporary
 * folder through TestHives and edits it through RegHeader. Most tests then commit and reopen the
 * file, so the checks see what was written to disk rather than what was held in memory. The cases
 * cover value formatting, every kind of subkey list, renames, keys created by value edits, a hive
 * that must grow, the root cell and large data.
 */
package reg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Reading, editing and committing hives through RegHeader and the cell classes. */
public class RegHeaderTest {

    /**
     * A fresh folder for each test keeps one test's edits away from the fixtures and from the
     * other tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsEveryValueType() throws Exception {
        // The expected strings show the text formats. Multi-strings are joined with ", ". A DWORD
        // is shown as eight hex digits and a QWORD as sixteen, each followed by the decimal value,
        // e.g. 10 gives "0x0000000a (10)". Binary is shown as comma-separated hex bytes.
        RegHeader hive = TestHives.open(TestHives.copy(tmp.getRoot(), "sample.hiv"));
        assertEquals("default text", hive.getValueString("Software", ""));
        assertEquals("%SystemRoot%\\x", hive.getValueString("Software", "Exp"));
        assertEquals("one, two, three", hive.getValueString("Software", "Multi"));
        assertEquals("0x0000000a (10)", hive.getValueString("Software", "Num"));
        assertEquals("0x0000011f71fb04cb (1234567890123)", hive.getValueString("Software", "Q"));
        assertEquals("01,02,ff,0d,00,b2", hive.getValueString("Software", "Bin"));
        assertEquals("aa", hive.getValueString("Software", "Tiny"));
        assertEquals("", hive.getValueString("Software", "None"));
        byte[] big = hive.getValueRaw("Software", "Big");
        assertEquals(20000, big.length);
        // Only the last byte is checked: 19999 * 7 = 139993, cut to a byte that is 217, or -39 as
        // a signed byte.
        assertEquals((byte) (19999 * 7), big[19999]);
        assertEquals("five", hive.getValueString("Many\\K05", "v"));
        RegHeader hivex = TestHives.open(TestHives.copy(tmp.getRoot(), "hivex.hiv"));
        assertEquals(30, hivex.readKey("Apps").getChildList().getSubkeys().size());
    }

    @Test
    public void keysComeAndGoInEveryListKind() throws Exception {
        File file = TestHives.copy(tmp.getRoot(), "sample.hiv");
        RegHeader hive = TestHives.open(file);
        // The empty parent gives the path "\Added", a key directly under the root, which the dump
        // below lists as "\Added".
        for (String parent : new String[] {"Many", "Old", "Software", ""}) {
            assertTrue(hive.createKey(parent + "\\Added"));
        }
        // Deletions before and after the creation of Z mix both kinds of edit in one session that
        // commits only once.
        hive.deleteKey("Many\\K04");
        hive.deleteKey("Many\\K05");
        assertTrue(hive.createKey("Many\\Z"));
        hive.deleteKey("Many\\K02");
        hive.deleteKey("Old\\A");
        hive.deleteKey("Old\\B");
        // Nothing reaches the file before commit. dump reopens the file, so it sees only what
        // commit stored.
        hive.commit();
        List<String> keys = TestHives.dump(file);
        for (String key : new String[] {"\\Many\\Added", "\\Old\\Added", "\\Software\\Added", "\\Added", "\\Many\\Z"}) {
            assertTrue(key, keys.contains(key));
        }
        assertTrue(!keys.contains("\\Many\\K02") && !keys.contains("\\Many\\K05") && !keys.contains("\\Old\\A"));
        RegHeader again = TestHives.open(file);
        again.deleteKey("Old\\Added");
        again.commit();
        // Old lost A and B in the first session and Added in the second. With no subkeys left it
        // has no child list at all, and getChildList returns null rather than an empty list.
        assertNull(TestHives.open(file).readKey("Old").getChildList());
    }

    @Test
    public void renamedKeysAndValuesKeepTheirContent() throws Exception {
        File file = TestHives.copy(tmp.getRoot(), "sample.hiv");
        RegHeader hive = TestHives.open(file);
        List<String> before = TestHives.dump(file);
        // The new name is longer than the old one. The key's subkey Deep and its value d must
        // still be found under the new name afterward.
        hive.readKey("Software\\Gamma").rename("Gamma", "AGammaWithALongerName");
        // Renaming the last key of an "ri" list, after its other keys are gone:
        for (String gone : new String[] {"K01", "K02", "K03", "K04"}) {
            hive.deleteKey("Many\\" + gone);
        }
        hive.readKey("Many\\K05").rename("K05", "K06");
        hive.readKey("Software").renameValue("Str", "AStringWithALongerName");
        hive.commit();
        RegHeader again = TestHives.open(file);
        assertEquals("0x00000001 (1)", again.getValueString("Software\\AGammaWithALongerName\\Deep", "d"));
        assertEquals("five", again.getValueString("Many\\K06", "v"));
        assertEquals("hello world", again.getValueString("Software", "AStringWithALongerName"));
        // Renames keep the line count. The drop of exactly four therefore matches the four deleted
        // keys, each dumped as a single line.
        assertEquals(before.size() - 4, TestHives.dump(file).size());
    }

    @Test
    public void modifyingAValueOfAMissingKeyCreatesOnlyTheKey() throws Exception {
        RegHeader hive = TestHives.open(TestHives.copy(tmp.getRoot(), "sample.hiv"));
        // With auto-create on, modifying a value under a missing key creates the key but not the
        // value. The call still returns false with NoVal.
        hive.setAutoCreateKey(true);
        assertFalse(hive.modifyValue("Software\\New", "v", "x"));
        assertEquals(RegHeader.HiveError.NoVal, hive.getErrorCode());
        assertFalse(hive.modifyValueRaw("Software\\New2", "v", new byte[] {1}));
        assertFalse(hive.modifyValueMulti("Software\\New3", "v", "x", -1));
        assertTrue(hive.existKey("Software\\New3") && !hive.existVal("Software\\New2", "v"));
    }

    @Test
    public void commitGrowsAFullHive() throws Exception {
        File file = TestHives.copy(tmp.getRoot(), "hivex.hiv");
        long size = file.length();
        RegHeader hive = TestHives.open(file);
        // new char[200] holds 200 '\0' characters, which become 200 'x'. With 300 such values the
        // test expects commit to enlarge the file.
        String text = new String(new char[200]).replace('\0', 'x');
        for (int i = 0; i < 300; i++) {
            hive.createValue("Apps\\App07", "v" + i, 1, text + i);
        }
        hive.commit();
        assertTrue(file.length() > size);
        RegHeader again = TestHives.open(file);
        assertEquals(text + 299, again.getValueString("Apps\\App07", "v299"));
        // 303 is the 300 new values plus the three the key held before.
        assertEquals(303, again.readKey("Apps\\App07").getValList().getNumEntries());
    }

    @Test
    public void theRootKeepsItsCellAndName() throws Exception {
        File file = TestHives.copy(tmp.getRoot(), "hivex.hiv");
        RegHeader hive = TestHives.open(file);
        // This is the root cell's absolute offset. The header stores it less 0x1000, so the check
        // below adds 0x1000 back.
        int rootOffset = hive.getRootKey().getOffset();
        hive.getRootKey().setKeyName("A display name far longer than the root's own");
        hive.createKey("Added");
        hive.commit();
        // The object is built without open, and its raw buffer is read directly from the same
        // package. Bytes 36-39 of the base block hold the root cell offset.
        RegHeader again = new RegHeader(file.getPath());
        assertEquals(rootOffset, 0x1000 + Converter.byteArrayToInt(again.buffer, 36));
        // Offset 80 into the root cell is where its stored name begins. It still reads ROOT, so
        // setKeyName did not rewrite the stored name.
        assertEquals("ROOT", new String(again.buffer, rootOffset + 80, 4, "US-ASCII"));
        again.open();
        assertNotNull(again.readKey("Added"));
    }

    @Test
    public void bigDataSurvivesCommitsAndDeletion() throws Exception {
        File file = TestHives.copy(tmp.getRoot(), "sample.hiv");
        RegHeader hive = TestHives.open(file);
        byte[] big = hive.getValueRaw("Software", "Big");
        hive.modifyValue("Software", "Str", "changed");
        hive.commit();
        // ISO-8859-1 maps each byte to one char, so equal strings mean equal bytes.
        assertEquals(new String(big, "ISO-8859-1"),
                new String(TestHives.open(file).getValueRaw("Software", "Big"), "ISO-8859-1"));
        RegHeader again = TestHives.open(file);
        again.deleteValue("Software", "Big");
        // Type 3 is REG_BINARY. The 20000 bytes read earlier are written back under a new name
        // after the old value is gone.
        again.createValueRaw("Software", "Big2", 3, big);
        again.commit();
        assertEquals(20000, TestHives.open(file).getValueRaw("Software", "Big2").length);
    }
}
