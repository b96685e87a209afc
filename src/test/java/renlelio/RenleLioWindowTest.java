/*
 * Drives the RenleLio window end to end through the WindowDriver helpers. Each test starts the
 * window, opens a hive copied into the temporary folder, selects tree rows and uses hot keys or
 * buttons as a user would. An action that opens dialogs runs through later or hotKey, which return
 * at once. The test then answers each dialog in turn with answer or choose, and only after that
 * waits with done, because the action blocks on its modal dialogs. Results are checked in the
 * window through rows, children and status, and on disk by dumping the hive file.
 */
package renlelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Assume;
import org.junit.Test;

import reg.TestHives;

/** The window's jobs, worked through its buttons, hot keys and dialogs. */
public class RenleLioWindowTest extends WindowDriver {

    /**
     * The values of Software as the table shows them: the default first, as (Standard), then the
     * rest by name. Big's data is longer than shown here, so the test trims that row before
     * comparing.
     */
    private static final List<String> SOFTWARE_ROWS = Arrays.asList("(Standard)|REG_SZ|default text",
            "Big|REG_BINARY|00,07,0e,15,1c", "Bin|REG_BINARY|01,02,ff,0d,00,b2", "Exp|REG_EXPAND_SZ|%SystemRoot%\\x",
            "Multi|REG_MULTI_SZ|one, two, three", "None|REG_NONE|", "Num|REG_DWORD|0x0000000a (10)",
            "Q|REG_QWORD|0x0000011f71fb04cb (1234567890123)", "Str|REG_SZ|hello world", "Tiny|REG_BINARY|aa");

    /**
     * Fresh copy of sample.hiv for the current test, set by startWithSample or by the test itself.
     */
    private File sample;

    /**
     * Copies sample.hiv again on each call, so a test starts from its unchanged content.
     */
    private void startWithSample() throws Exception {
        sample = TestHives.copy(tmp.getRoot(), "sample.hiv");
        start();
        open(sample);
    }

    /**
     * The click runs inside onEdt, so the commit's work is done when this returns, as long as the
     * commit opens no dialog. Commits that ask something go through later instead.
     */
    private void commitNow() throws Exception {
        onEdt(() -> {
            button(frame.getContentPane(), "Commit now").doClick();
            return null;
        });
    }

    /**
     * Takes the first label with a border as the status line, and returns null if there is none.
     */
    private String status() throws Exception {
        return onEdt(() -> {
            for (JLabel label : find(frame.getContentPane(), JLabel.class)) {
                if (label.getBorder() != null) {
                    return label.getText();
                }
            }
            return null;
        });
    }

    @Test
    public void startsAndRemembersTheHiveList() throws Exception {
        // The settings file sits next to the build's classes, and the test is skipped when that
        // folder is missing. Deleting the file makes the first start remember no hive.
        File settings = settingsFile();
        Assume.assumeTrue(settings.getParentFile().isDirectory());
        settings.delete();
        startWithSample();
        assertNotNull(frame.getIconImage());
        assertEquals(Arrays.asList("sample.hiv"), children());
        onEdt(() -> {
            button(frame.getContentPane(), "Automatically commit on program exit").doClick();
            return null;
        });
        close();
        // Closing writes the settings, and the second start reads them back: the last hive path,
        // its loaded tree and the ticked auto-commit box.
        assertTrue(settings.exists());
        start();
        assertEquals(sample.getPath(), onEdt(() -> find(frame.getContentPane(), JComboBox.class).get(0).getSelectedItem()));
        assertEquals(Arrays.asList("Many", "Old", "Software"), children("sample.hiv"));
        assertTrue(onEdt(() -> ((JCheckBox) button(frame.getContentPane(), "Automatically commit on program exit")).isSelected()));
    }

    @Test
    public void opensAHiveAndShowsItsKeysAndValues() throws Exception {
        sample = TestHives.copy(tmp.getRoot(), "sample.hiv");
        start();
        // Browse opens a modal file chooser, so it runs through later, and the chooser is answered
        // before done.
        FutureTask<Void> browse = later(() -> button(frame.getContentPane(), "Browse ...").doClick());
        choose(sample);
        done(browse);
        // Keys are sorted ignoring case, which places beta between Alpha and Gamma. children also
        // selects Software, so the rows and status that follow are Software's.
        assertEquals(Arrays.asList("Alpha", "beta", "Gamma"), children("sample.hiv", "Software"));
        List<String> shown = rows();
        // Keeps the first 29 characters of the Big row: its name, type and first five bytes.
        shown.set(1, shown.get(1).substring(0, 29));
        assertEquals(SOFTWARE_ROWS, shown);
        // The status shows the selected key's path, starting with the hive's name.
        assertEquals("sample.hiv\\Software", status());
        select("sample.hiv", "Software", "Alpha");
        // A key with no default value still shows a (Standard) row reading (Value not set).
        assertEquals(Arrays.asList("(Standard)|REG_SZ|(Value not set)"), rows());
        onEdt(() -> {
            // A right-button press flagged as a popup trigger near the tree's corner must open the
            // key popup.
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true, MouseEvent.BUTTON3));
            return null;
        });
        assertTrue(onEdt(() -> tree.popup.isVisible()));
    }

    @Test
    public void editsKeysOfEachHiveInFolderMode() throws Exception {
        // copyPe gives a folder whose config subfolder holds the hives. SYSTEM's bytes are kept so
        // the test can later show that an untouched hive is not rewritten.
        File pe = TestHives.copyPe(tmp.getRoot());
        byte[] system = Files.readAllBytes(new File(pe, "config/SYSTEM").toPath());
        start();
        open(pe);
        assertEquals(Arrays.asList("DEFAULT", "SOFTWARE", "SYSTEM", "setupreg.hiv"), children());
        select("SOFTWARE", "Microsoft");
        // INSERT asks for a new key name, ctrl 1 asks first for the value name and then for its
        // text, and ctrl N asks for the new key name. DELETE asks for confirmation, which
        // answer(null) gives by pressing OK.
        FutureTask<Void> insert = hotKey("INSERT");
        answer("Added");
        done(insert);
        select("SOFTWARE", "Microsoft");
        FutureTask<Void> value = hotKey("ctrl 1");
        answer("s");
        answer("in software");
        done(value);
        select("SOFTWARE", "Classes", ".txt");
        FutureTask<Void> rename = hotKey("ctrl N");
        answer("Text");
        done(rename);
        select("SOFTWARE", "Microsoft", "Windows NT");
        FutureTask<Void> remove = hotKey("DELETE");
        answer(null);
        done(remove);
        // The commit writes only the changed hive: SOFTWARE holds the edits, SYSTEM keeps the same
        // bytes and DEFAULT dumps like a fresh copy.
        commitNow();
        List<String> software = TestHives.dump(new File(pe, "config/SOFTWARE"));
        assertTrue(software.contains("\\Microsoft\\Added"));
        assertTrue(software.contains("\\Microsoft : s REG_SZ in software"));
        // The default value has an empty name, so its dump line has two spaces after the colon, as
        // in \Classes\Text :  REG_SZ txtfile. The renamed key kept its value.
        assertTrue(software.contains("\\Classes\\Text : (empty) REG_SZ txtfile".replace("(empty) ", " ")));
        assertFalse(software.contains("\\Microsoft\\Windows NT"));
        assertArrayEquals(system, Files.readAllBytes(new File(pe, "config/SYSTEM").toPath()));
        assertEquals(TestHives.dump(TestHives.copy(tmp.newFolder(), "pe/config/DEFAULT")),
                TestHives.dump(new File(pe, "config/DEFAULT")));
        // Opening a single hive drops the folder's hives, with their uncommitted changes.
        select("SYSTEM");
        // A key added to SYSTEM and left uncommitted when the single hive is opened.
        FutureTask<Void> dropped = hotKey("INSERT");
        answer("Dropped");
        done(dropped);
        open(TestHives.copy(tmp.getRoot(), "sample.hiv"));
        commitNow();
        // The commit after opening sample.hiv leaves SYSTEM's bytes as before, so the added key
        // was never written.
        assertArrayEquals(system, Files.readAllBytes(new File(pe, "config/SYSTEM").toPath()));
    }

    @Test
    public void removesAKeyRangeAndCreatesEachValueType() throws Exception {
        startWithSample();
        select("sample.hiv", "Many", "K02");
        // ctrl B marks K02 without a dialog, so its task is awaited at once. ctrl R then removes
        // everything from the mark to the selected K04 after confirmation, both ends included,
        // which leaves K01 and K05.
        done(hotKey("ctrl B"));
        select("sample.hiv", "Many", "K04");
        FutureTask<Void> range = hotKey("ctrl R");
        answer(null);
        done(range);
        assertEquals(Arrays.asList("K01", "K05"), children("sample.hiv", "Many"));
        // Hot key, value name and data for each type: ctrl 1 REG_SZ, ctrl 2 REG_EXPAND_SZ, ctrl 3
        // REG_BINARY, ctrl 4 REG_DWORD and ctrl 7 REG_MULTI_SZ, as the expected rows confirm.
        String[][] values = {{"ctrl 1", "s", "text"}, {"ctrl 2", "e", "%a%"}, {"ctrl 3", "b", "03,ff,0D"},
            {"ctrl 4", "d", "0x1f"}, {"ctrl 7", "m", "one, two"}};
        for (String[] v : values) {
            select("sample.hiv", "Software", "Alpha");
            FutureTask<Void> create = hotKey(v[0]);
            answer(v[1]);
            answer(v[2]);
            done(create);
        }
        // Data that does not parse beeps, creates nothing and leaves the normal cursor.
        for (String[] bad : new String[][] {{"ctrl 3", "0g"}, {"ctrl 3", "012"}, {"ctrl 4", "ten"}}) {
            select("sample.hiv", "Software", "Alpha");
            FutureTask<Void> create = hotKey(bad[0]);
            answer("bad");
            answer(bad[1]);
            done(create);
            assertEquals(Cursor.DEFAULT_CURSOR, (int) onEdt(() -> frame.getCursor().getType()));
        }
        // Binary data is shown in lowercase, so 0D reads 0d, and 0x1f is stored as 31. No value
        // named bad exists, so each bad entry was refused.
        List<String> expected = Arrays.asList("b|REG_BINARY|03,ff,0d", "d|REG_DWORD|0x0000001f (31)",
                "e|REG_EXPAND_SZ|%a%", "m|REG_MULTI_SZ|one, two", "s|REG_SZ|text");
        assertEquals(expected, rows());
        commitNow();
        // After the commit, K03 from the middle of the range is gone from the file too.
        assertFalse(TestHives.dump(sample).contains("\\Many\\K03"));
        assertTrue(TestHives.dump(sample).contains("\\Software\\Alpha : d REG_DWORD 0x0000001f (31)"));
    }

    @Test
    public void theValuePopupEditsRenamesRemovesAndCopies() throws Exception {
        startWithSample();
        select("sample.hiv", "Software");
        // The value hot keys act on the clicked row, so each one is preceded by clickRow.
        clickRow("(Standard)");
        FutureTask<Void> edit = hotKey("alt E");
        answer("edited default");
        done(edit);
        // The first edit gives text that is not a number. The next edit, with 0x20, sets the DWORD
        // that the rows then show as 0x00000020 (32).
        clickRow("Num");
        edit = hotKey("alt E");
        answer("ten");
        done(edit);
        clickRow("Num");
        edit = hotKey("alt E");
        answer("0x20");
        done(edit);
        clickRow("Str");
        FutureTask<Void> rename = hotKey("alt N");
        answer("Renamed");
        done(rename);
        clickRow("Tiny");
        // alt DELETE asks for confirmation before removing, and it is answered with OK.
        FutureTask<Void> remove = hotKey("alt DELETE");
        answer(null);
        done(remove);
        clickRow("Bin");
        // A tooltip over another row leaves the clicked one to the hot keys.
        onEdt(() -> table.getToolTipText(new MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0, 2, 2, 0, false)));
        // alt C puts the clicked value's data on the system clipboard as the hex text the table
        // shows.
        done(hotKey("alt C"));
        assertEquals("01,02,ff,0d,00,b2", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        List<String> shown = rows();
        assertTrue(shown.contains("(Standard)|REG_SZ|edited default"));
        assertTrue(shown.contains("Num|REG_DWORD|0x00000020 (32)"));
        assertTrue(shown.contains("Renamed|REG_SZ|hello world"));
        assertFalse(shown.toString().contains("Tiny"));
        commitNow();
        // Renaming keeps the type and data, and the commit writes them under the new name.
        assertTrue(TestHives.dump(sample).contains("\\Software : Renamed REG_SZ hello world"));
    }

    @Test
    public void exportsAndImportsRegFilesInTheFoldersLastUsed() throws Exception {
        startWithSample();
        List<String> original = TestHives.dump(sample);
        File regFile = new File(tmp.newFolder(), "software.reg");
        select("sample.hiv", "Software");
        // The export chooser offers the key's name with .reg. choose returns that offer and then
        // picks the test's own file.
        FutureTask<Void> export = hotKey("ctrl E");
        assertEquals("Software.reg", choose(regFile).getName());
        done(export);
        // Decoded as UTF-16LE, the export includes the deepest subkey, so the whole subtree was
        // written.
        assertTrue(new String(Files.readAllBytes(regFile.toPath()), StandardCharsets.UTF_16LE)
                .contains("[HKEY_LOCAL_MACHINE\\sample.hiv\\Software\\Gamma\\Deep]"));
        // Software is still selected, so DELETE removes the exported key itself.
        FutureTask<Void> remove = hotKey("DELETE");
        answer(null);
        done(remove);
        commitNow();
        select("sample.hiv");
        // Imported at the hive's root row. The dump is taken without Commit now, so the import
        // alone brings the file back to its original content.
        FutureTask<Void> importing = hotKey("ctrl I");
        choose(regFile);
        done(importing);
        assertEquals(original, TestHives.dump(sample));
        // A new value under beta shows that the imported keys can still be edited and committed.
        select("sample.hiv", "Software", "beta");
        FutureTask<Void> value = hotKey("ctrl 1");
        answer("after");
        answer("import");
        done(value);
        assertTrue(rows().contains("after|REG_SZ|import"));
        commitNow();
        assertTrue(TestHives.dump(sample).contains("\\Software\\beta : after REG_SZ import"));
        select("sample.hiv");
        importing = hotKey("ctrl I");
        // A second import offers the file used last, and the dialog is then cancelled.
        assertEquals(regFile, choose(null));
        done(importing);
    }

    @Test
    public void diffsAKeyAgainstAnotherHive() throws Exception {
        startWithSample();
        File changed = TestHives.copy(tmp.getRoot(), "changed.hiv");
        File diffFile = new File(tmp.getRoot(), "diff.reg");
        // Diffing from Gamma: the first chooser picks the hive to compare with, and the second
        // offers a name joining both file names and takes the output file.
        select("sample.hiv", "Software", "Gamma");
        FutureTask<Void> diff = hotKey("ctrl D");
        choose(changed);
        assertEquals("sample.hiv_changed.hiv.reg", choose(diffFile).getName());
        done(diff);
        assertEquals("Windows Registry Editor Version 5.00\r\n\r\n[HKEY_LOCAL_MACHINE\\sample.hiv\\Software\\Gamma\\Deep]\r\n"
                + "\"d\"=dword:00000002\r\n", new String(Files.readAllBytes(diffFile.toPath()), StandardCharsets.UTF_16LE).substring(1));
    }

    /** Searches from the selected key for text, clicking these option boxes first. */
    private void search(String text, String... boxes) throws Exception {
        // The search dialog is modal, so the hot key runs through later, and done waits until Go
        // has been clicked.
        FutureTask<Void> search = hotKey("ctrl F");
        javax.swing.JDialog dialog = dialog();
        onEdt(() -> {
            find(dialog.getContentPane(), JTextField.class).get(0).setText(text);
            for (String box : boxes) {
                button(dialog.getContentPane(), box).doClick();
            }
            button(dialog.getContentPane(), "Go").doClick();
            return null;
        });
        done(search);
    }

    @Test
    public void searchesNamesAndData() throws Exception {
        startWithSample();
        select("sample.hiv");
        // HELLO finds hello world in Str's data, so matching ignores case, and the hit selects
        // both the key and the value's row.
        search("HELLO", "Data");
        assertEquals("sample.hiv\\Software", status());
        assertEquals("Str", onEdt(() -> table.getValueAt(table.getSelectedRow(), 0)));
        select("sample.hiv", "Many");
        // With Keys ticked, the key name K01 matches k0, and F3 moves on to the next match, K02.
        search("k0", "Data", "Keys");
        assertEquals("sample.hiv\\Many\\K01", status());
        done(hotKey("F3"));
        assertEquals("sample.hiv\\Many\\K02", status());
        select("sample.hiv", "Many", "K05");
        // Adds a value named zold to K05. The search of value names for old then finds it before
        // the key Old, which comes later in the walk from the root.
        FutureTask<Void> value = hotKey("ctrl 1");
        answer("zold");
        answer("z");
        done(value);
        select("sample.hiv");
        search("old", "Values");
        assertEquals("sample.hiv\\Many\\K05", status());
        // The key that follows a matching last value is the next match.
        done(hotKey("F3"));
        assertEquals("sample.hiv\\Old", status());
    }

    @Test
    public void commitsNowAsAnotherFileAndOnExit() throws Exception {
        startWithSample();
        // Kept to show that Commit as leaves the opened hive's own file unchanged.
        byte[] before = Files.readAllBytes(sample.toPath());
        File other = new File(tmp.getRoot(), "other.hiv");
        select("sample.hiv", "Software");
        FutureTask<Void> insert = hotKey("INSERT");
        answer("Saved");
        done(insert);
        // A commit that cannot write says so.
        FutureTask<Void> failing = later(() -> button(frame.getContentPane(), "Commit as ...").doClick());
        // The folder gone does not exist, so the write fails, and the message dialog is dismissed
        // with OK.
        choose(new File(tmp.getRoot(), "gone/other.hiv"));
        answer(null);
        done(failing);
        FutureTask<Void> saveAs = later(() -> button(frame.getContentPane(), "Commit as ...").doClick());
        choose(other);
        done(saveAs);
        assertArrayEquals(before, Files.readAllBytes(sample.toPath()));
        assertTrue(TestHives.dump(other).contains("\\Software\\Saved"));
        // A zero timestamp shows whether a commit rewrites the file. Commit now, right after
        // Commit as, leaves it at 0, while ticking Force commit makes the next Commit now write
        // again.
        assertTrue(sample.setLastModified(0));
        commitNow();
        assertEquals(0, sample.lastModified());
        onEdt(() -> {
            button(frame.getContentPane(), "Force commit").doClick();
            button(frame.getContentPane(), "Commit now").doClick();
            return null;
        });
        assertTrue(sample.lastModified() > 0);
        assertTrue(TestHives.dump(sample).contains("\\Software\\Saved"));
        select("sample.hiv", "Old");
        insert = hotKey("INSERT");
        answer("OnExit");
        done(insert);
        onEdt(() -> {
            // Clicked only when clear, so the box ends up ticked whatever state the window started
            // in.
            JCheckBox auto = (JCheckBox) button(frame.getContentPane(), "Automatically commit on program exit");
            if (!auto.isSelected()) {
                auto.doClick();
            }
            return null;
        });
        // Closing the window with auto-commit ticked writes the uncommitted OnExit key.
        close();
        assertTrue(TestHives.dump(sample).contains("\\Old\\OnExit"));
    }
}
