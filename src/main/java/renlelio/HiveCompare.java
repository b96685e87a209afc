package renlelio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import reg.RegHeader;
import reg.RegKey;
import reg.RegKeyList;
import reg.RegVal;
import reg.RegValList;

/**
 * Compares a key's subtree in one hive with the key at the same path in another and writes a .reg
 * file that, imported into the first hive, makes that subtree equal to the other's. The mode is a
 * bit set: 2 writes additions and changes, 1 writes deletions, 3 both.
 */
public class HiveCompare {

    private final RegKey startKey;
    private final RegHeader actHive;
    private final RegHeader cmpHive;
    private File exportFile;
    private int mode = 3;

    /**
     * @param startKey the key to compare, or null for the whole hive
     * @param actHive the hive the key belongs to
     * @param cmpHive the hive to compare with, not opened yet
     */
    public HiveCompare(RegKey startKey, RegHeader actHive, RegHeader cmpHive) {
        this.startKey = startKey;
        this.actHive = actHive;
        this.cmpHive = cmpHive;
    }

    public String getDiffName() {
        return actHive.getHiveName() + "_" + cmpHive.getHiveName() + ".reg";
    }

    public void setExportFile(File file) {
        exportFile = file;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void doCompare() {
        if (exportFile == null || cmpHive.hasError()) {
            return;
        }
        cmpHive.open();
        RegKey actRoot = actHive.getRootKey();
        RegKey actKey = startKey == null ? actRoot : startKey;
        String path = actKey.getPath();
        RegKey cmpKey = path.equals("") ? cmpHive.getRootKey() : cmpHive.readKey(path);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(exportFile), StandardCharsets.UTF_16LE)) {
            out.write("\uFEFF" + RegKey.REG_HEADER + "\r\n");
            compare(out, actKey, cmpKey, path.equals("") ? actRoot.getKeyName() : actRoot.getKeyName() + "\\" + path);
        } catch (IOException ex) {
            Logger.getLogger(HiveCompare.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Writes what turns act into cmp; either may be null.
     */
    private void compare(Writer out, RegKey act, RegKey cmp, String path) throws IOException {
        if (cmp == null) {
            if ((mode & 1) != 0) {
                out.write("\r\n[-HKEY_LOCAL_MACHINE\\" + path + "]\r\n");
            }
            return;
        }
        if (act == null) {
            if ((mode & 2) != 0) {
                cmp.regExport(out, path);
            }
            return;
        }
        ArrayList<String> lines = new ArrayList<>();
        for (RegVal val : values(cmp)) {
            RegVal old = act.getVal(RegHeader.findValCaseIndependent(act, val.getName()));
            if ((mode & 2) != 0 && (old == null || old.getType() != val.getType()
                    || !Arrays.equals(old.getValueRaw(), val.getValueRaw()))) {
                lines.add(RegKey.regLine(val));
            }
        }
        for (RegVal val : values(act)) {
            if ((mode & 1) != 0 && RegHeader.findValCaseIndependent(cmp, val.getName()) == null) {
                lines.add(RegKey.regName(val.getName()) + "=-");
            }
        }
        Collections.sort(lines, String.CASE_INSENSITIVE_ORDER);
        if (!lines.isEmpty()) {
            out.write("\r\n[HKEY_LOCAL_MACHINE\\" + path + "]\r\n");
            for (String line : lines) {
                out.write(line + "\r\n");
            }
        }
        ArrayList<String> names = new ArrayList<>();
        for (RegKey key : subkeys(act)) {
            names.add(key.getKeyName());
        }
        for (RegKey key : subkeys(cmp)) {
            if (child(act, key.getKeyName()) == null) {
                names.add(key.getKeyName());
            }
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        for (String name : names) {
            compare(out, child(act, name), child(cmp, name), path + "\\" + name);
        }
    }

    private static Vector<RegVal> values(RegKey key) {
        RegValList list = key.getValList();
        return list == null ? new Vector<RegVal>() : list.getVals();
    }

    private static Vector<RegKey> subkeys(RegKey key) {
        RegKeyList list = key.getChildList();
        return list == null ? new Vector<RegKey>() : list.getSubkeys();
    }

    /**
     * The subkey of that name, ignoring case as the registry does.
     */
    private static RegKey child(RegKey key, String name) {
        for (RegKey sub : subkeys(key)) {
            if (sub.getKeyName().equalsIgnoreCase(name)) {
                return sub;
            }
        }
        return null;
    }
}
