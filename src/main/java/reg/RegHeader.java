package reg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Stack;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds a whole hive file in memory. It parses the base block, keeps the list of hbins used for
 * cell allocation and the key tree under root, and reports the outcome of each operation through
 * errorCode and functionText instead of exceptions.
 */
public class RegHeader extends RegEntity {

    public enum HiveError {

        Success, NoKey, NoVal, KeyExists, ValExists, NoHive, HiveInUse, InvalidData, IOError, NoMulti, MultiExists, NoMultiType, OverWroteDiff, HiveCorrupted, InvalidReg
    };
    public enum AllowOverwrite {

        TRUE, FALSE
    };
    protected boolean keyExists, valExists, lockFunctionText = false;
    protected String infoValName, completeKeyPath, partKeyPath, functionText, hiveWinName;
    protected RegKey valParentKey, newKey;
    protected HiveError errorCode = HiveError.Success;
    protected boolean isDirty = false;
    protected RegHeader otherHive;
    private int seq1, seq2;
    private long time;
    private int majorV, minorV;
    private int rootOff;
    private int lastHbinOff;
    private String name;
    private int checksum;

    /**
     * Resolves keyPath against the tree using the stored case and fills keyExists, valExists,
     * infoValName, valParentKey, completeKeyPath and partKeyPath for the caller. The text and the
     * Success reset happen only while unlocked, and this method always leaves the lock set. Each
     * public operation therefore saves lockFunctionText first and restores it, so nested calls
     * keep the outermost call's text.
     */
    protected void buildInfo(final String function, final String keyPath, String valName, Object arguments) {
        String outKey = keyPath,
                outVal = valName,
                outArgs = null;
        if (arguments != null) {
            if (arguments instanceof String) {
                outArgs = "\"" + arguments + "\"";
            } else if (arguments instanceof Integer) {
                outArgs = String.valueOf(arguments);
            } else {
                // Just raw data (byte[])
                outArgs = "<Raw Data>";
            }
        }

        // checkRoot guarantees a leading root name and so at least one backslash. With root "HIVE"
        // and input "foo\\Bar" resolved to "Foo\\Bar", completeKeyPath is "HIVE\\Foo\\Bar" and
        // partKeyPath is "Foo\\Bar".
        completeKeyPath = checkRoot(findKeyCaseIndependent(keyPath));
        int p = completeKeyPath.indexOf('\\');
        partKeyPath = completeKeyPath.substring(p + 1);
        // An exact lookup works here because every element that exists now carries its stored
        // case.
        keyExists = root.getKey(completeKeyPath) != null;
        valExists = false;
        infoValName = null;
        valParentKey = null;
        if (keyExists) {
            outKey = partKeyPath;
            if (valName != null) {
                // Try to search the value directly
                valParentKey = root.getKey(completeKeyPath);
                infoValName = findValCaseIndependent(valParentKey, valName);
                if (infoValName != null) {
                    valExists = true;
                    outVal = infoValName;
                }
            }
        }

        // While locked, errorCode is not reset, so an error set by an inner call survives to the
        // outer caller.
        if (!lockFunctionText) {
            errorCode = HiveError.Success;
            functionText = function + "(\"" + outKey + "\"";
            if (outVal != null) {
                functionText += ",\"" + outVal + "\"";
                if (outArgs != null) {
                    functionText += "," + outArgs;
                }
            }
            functionText += ");";
        }
        lockFunctionText = true;
    }

    protected void buildInfo(final String function, String keyPath) {
        buildInfo(function, keyPath, null, null);
    }

    protected void buildInfo(final String function, String keyPath, String valName) {
        buildInfo(function, keyPath, valName, null);
    }

    public boolean hasError() {
        return errorCode != HiveError.Success;
    }

    public HiveError getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        String text = "";
        switch (errorCode) {
            case Success:
                text = "Everything is ok: " + functionText;
                break;
            case NoKey:
                text = "Key does not exist: " + functionText;
                break;
            case NoVal:
                text = "Value does not exist: " + functionText;
                break;
            case NoMulti:
                text = "Multi-string does not exist: " + functionText;
                break;
            case KeyExists:
                text = "Key already exists: " + functionText;
                break;
            case ValExists:
                text = "Value already exists: " + functionText;
                break;
            case OverWroteDiff:
                text = "Overwrote existing value with different data: " + functionText;
                break;
            case MultiExists:
                text = "Multi-string partial value already exists: " + functionText;
                break;
            case NoMultiType:
                text = "Value is not of type MultiString: " + functionText;
                break;
            // The constructor can fail before any operation text exists, so the file name is
            // reported instead.
            case NoHive:
                text = "Hive does not exist: " + filename;
                break;
            case HiveInUse:
                text = "Hive in use: " + filename;
                break;
            case InvalidData:
                text = "Invalid data format: " + functionText;
                break;
            case IOError:
                text = "Unknown IO error: " + functionText;
                break;
            case HiveCorrupted:
                text = "Illegal state of hive: " + functionText;
                break;
            case InvalidReg:
                text = "Not a valid *.reg file: " + functionText;
                break;
        }
        return text;
    }
    byte[] buffer = null;
    RegKey root = null;
    /**
     * Information about heap.
     */
    Vector<RegBin> storage = null;
    int mark;
    boolean isEnlarged = false;
    protected String filename;//Name of the source file (hive)
    protected String savename;//Name of the target file (probably a copy)
    private AllowOverwrite allowOverwrite = AllowOverwrite.FALSE;
    private boolean autoCreateKey = false;

    public void setSaveName(String filePath) {
        savename = filePath;
    }

    public String getSaveName() {
        return savename;
    }

    /**
     * Only reads and checks the file; open() must run before keys or values can be used. Any
     * failure returns early with errorCode set and the header fields unparsed.
     */
    public RegHeader(String filePath) {
        errorCode = HiveError.Success;
        functionText = filePath;
        filename = filePath;
        savename = filename;
        File hive;
        hive = new File(filePath);
        if (!hive.exists()) {
            errorCode = HiveError.NoHive;
            return;
        }
        hiveWinName = hive.getName();

        long len = hive.length();
        // The whole file is read at once and its length is cast to int, so the file must stay
        // below 2 GiB.
        buffer = new byte[(int) len];
        try {
            FileInputStream stream = new FileInputStream(hive);
            try {
                stream.read(buffer);
                String start = new String(Arrays.copyOfRange(buffer, 0, 4));
                // Any file not starting with the signature "regf" is rejected before parsing.
                if (!start.equals("regf")) {
                    errorCode = HiveError.InvalidData;
                    stream.close();
                    return;
                }
            } catch (IOException ex) {
                errorCode = HiveError.IOError;
                return;
            }
            try {
                stream.close();
            } catch (IOException ex) {
                errorCode = HiveError.IOError;
                return;
            }
        } catch (FileNotFoundException ex) {
            errorCode = HiveError.HiveInUse;
            return;
        }
        read(buffer, 0);
    }

    public void setAllowValOverwrite(AllowOverwrite val) {
        allowOverwrite = val;
    }

    public void setAutoCreateKey(boolean val) {
        autoCreateKey = val;
    }

    public RegKey buildTree() {
        if (buffer == null) {
            throw new NullPointerException();
        }
        // Cell offsets count from the first hbin, which starts 0x1000 bytes into the file.
        root = new RegKey(this, buffer, 0x1000 + rootOff);
        // The root takes the file name, so every complete path starts with that name; checkRoot
        // relies on this.
        root.setKeyName(hiveWinName);
        return root;
    }

    public void buildStorage() {
        if (buffer == null) {
            throw new NullPointerException();
        }
        // Hbins follow one another from 0x1000. mark ends at the end of the last one, which is
        // where enlargeBuffer appends.
        mark = 0x1000;
        storage = new Vector<>(buffer.length / 0x1000 + 15);
        while (mark < buffer.length) {
            RegBin tmp = new RegBin(buffer, mark);
            // A zero size would never advance mark, so the walk stops there.
            if (tmp.getSize() == 0) {
                break;
            }
            storage.add(tmp);
            mark += tmp.getSize();
        }
    }

    /**
     * Only drops the byte buffers; commit reads the file again when buffer is null.
     */
    public void release() {
        buffer = null;
        if (otherHive != null) {
            otherHive.release();
        }
        System.gc();
    }

    public void makeDirty() {
        isDirty = true;
    }

    /**
     * Passing false turns the call into a no-op; passing true forces a write.
     */
    public void commit(boolean setDirty) throws IOException {
        isDirty = setDirty;
        commit();
    }

    /**
     * Writes nothing unless something marked the hive dirty.
     */
    public void commit() throws IOException {
        if (!isDirty) {
            return;
        }

        File save = new File(savename);

        if (buffer == null) {
            File hive;
            hive = new File(filename);
            if (!hive.exists()) {
                throw new FileNotFoundException(filename);
            }

            long len = hive.length();
            buffer = new byte[(int) len];
            FileInputStream stream = new FileInputStream(hive);
            stream.read(buffer); //Get data
            stream.close();
        }

        if (root == null) {
            throw new IllegalStateException();
        }
        // The base block goes first, then the key records, then the hbins, all into the same
        // buffer, which is then written whole to savename.
        write(buffer, 0);
        root.commit(buffer);
        for (int i = 0; i < storage.size(); i++) {
            storage.elementAt(i).commit(buffer);
        }
        try (FileOutputStream stream = new FileOutputStream(save)) {
            stream.write(buffer);
        }
        // savename falls back to filename, so setSaveName applies only to the next commit.
        savename = filename;
        isDirty = false;
    }

    @Override
    public void read(byte[] buff, int offset) {
        // All offsets are relative to offset. The checksum is the last int of the first 512 bytes,
        // at 508.
        seq1 = Converter.byteArrayToInt(buff, offset + 4);
        seq2 = Converter.byteArrayToInt(buff, offset + 8);
        time = Converter.byteArrayToLong(buff, offset + 12); //Time stamp
        majorV = Converter.byteArrayToInt(buff, offset + 20); //Major version
        minorV = Converter.byteArrayToInt(buff, offset + 24); //Minor version
        rootOff = Converter.byteArrayToInt(buff, offset + 36); //Offset to root key
        lastHbinOff = Converter.byteArrayToInt(buff, offset + 40);
        // Takes 64 bytes, so trailing zero bytes stay in name and are written back by write.
        name = new String(buff, offset + 48, 64); //Starts with filename
        checksum = Converter.byteArrayToInt(buff, offset + 512 - 4);
    }

    @Override
    public void write(byte[] buff, int offset) {
        Converter.intToByteArray(seq1, buff, offset + 4);
        Converter.intToByteArray(seq2, buff, offset + 8);
        Converter.longToByteArray(time, buff, offset + 12);
        Converter.intToByteArray(majorV, buff, offset + 20);
        Converter.intToByteArray(minorV, buff, offset + 24);
        Converter.intToByteArray(rootOff, buff, offset + 36);
        Converter.intToByteArray(lastHbinOff, buff, offset + 40);
        try {
            // A name shorter than 64 bytes leaves the rest of the field untouched.
            byte[] arr = name.getBytes("US-ASCII");
            System.arraycopy(arr, 0, buff, offset + 48, arr.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The stored checksum is written back unchanged unless an hbin was appended. In that case
        // it becomes the XOR of the 127 ints at 0..504 of buffer. It is computed after the fields
        // above, so when buff is buffer, as in commit, it covers their new values.
        if (isEnlarged) {
            checksum = Converter.byteArrayToInt(buffer, 0);
            for (int i = 4; i < 512 - 4; i += 4) {
                checksum = checksum ^ Converter.byteArrayToInt(buffer, i);
            }
        }
        Converter.intToByteArray(checksum, buff, offset + 512 - 4);
    }

    /**
     * The cell is allocated before the key is linked into parent. Returns false, with newKey null,
     * only when parent is null.
     */
    public boolean createSingleKey(String name, RegKey parent) {
        newKey = null;
        if (parent == null) {
            return false;
        }
        newKey = new RegKey(this, parent, name, null);
        newKey.setOffset(allocate(newKey.getSize()).getOffset());
        parent.addKey(newKey); //May create a new list
        return true;
    }

    public RegKey getNewKey() {
        return newKey;
    }

    public boolean createKey(String parentKey, String newKey) {
        boolean wasLocked = lockFunctionText;
        buildInfo("createKey", parentKey);
        // The parent must exist unless autoCreateKey is set. The lock keeps the text naming
        // parentKey while the full path is created.
        if (!keyExists && !autoCreateKey) {
            lockFunctionText = wasLocked;
            errorCode = HiveError.NoKey;
            return false;
        }
        lockFunctionText = true;
        boolean res = createKey(parentKey + "\\" + newKey);
        lockFunctionText = wasLocked;
        return res;
    }

    public boolean createKey(String keyPath) {
        boolean wasLocked = lockFunctionText;
        buildInfo("createKey", keyPath);
        if (keyExists) {
            lockFunctionText = wasLocked;
            errorCode = HiveError.KeyExists;
            return false;
        }
        // Creates every missing element of keyPath, not just the last one. The upward walk stops
        // at the root name, which has no backslash, so the root itself is never created.
        String parentPath = completeKeyPath;
        Stack<String> nameStack = new Stack<>();

        // Walk up until an existing ancestor is found, remembering the missing names
        while (parentPath.indexOf('\\') != -1 && root.getKey(parentPath) == null) {
            nameStack.push(parentPath.substring(parentPath.lastIndexOf('\\') + 1));
            parentPath = parentPath.substring(0, parentPath.lastIndexOf('\\'));
        }
        RegKey parent = null;
        lockFunctionText = true;  // Temporary
        // Names come off the stack top-down, so each parent exists before its child is created.
        while (!nameStack.isEmpty()) {
            parent = root.getKey(parentPath); //search the key by parent path
            String name = nameStack.pop();
            // An empty element, as from a doubled backslash, creates nothing but still extends
            // parentPath.
            if (!name.equals("")) {
                createSingleKey(name, parent);
            }
            parentPath = parentPath + "\\" + name; //add to subkey
        }
        lockFunctionText = wasLocked;
        isDirty = true;
        return true;
    }

    /**
     * Deletes a specified key (and its subkeys) including its values.
     *
     * @param keyPath Path to the key that will be deleted
     * @return true on success, false otherwise
     */
    public boolean deleteKey(String keyPath) {
        boolean wasLocked = lockFunctionText;
        buildInfo("deleteKey", keyPath);
        // The root, named alone, cannot be deleted.
        if (!keyExists || completeKeyPath.indexOf('\\') == -1) {
            lockFunctionText = wasLocked;
            errorCode = HiveError.NoKey;
            return false;
        }

        // The parent path is completeKeyPath with its last element cut off, and removeKey's result
        // is returned as the outcome.
        String name = completeKeyPath.substring(completeKeyPath.lastIndexOf('\\') + 1);
        String parentPath = completeKeyPath.substring(0, completeKeyPath.lastIndexOf('\\'));
        RegKey parent = root.getKey(parentPath);
        boolean res = parent.removeKey(name);
        lockFunctionText = wasLocked;
        isDirty = true;
        return res;
    }

    /**
     * Reads a key.
     *
     * @param keyPath Path to the key
     * @return the key, or null if it does not exist
     */
    public RegKey readKey(String keyPath) {
        // A missing key is not an error here: null is returned and errorCode is left as it was.
        boolean wasLocked = lockFunctionText;
        buildInfo("readKey", keyPath);
        lockFunctionText = wasLocked;
        return root.getKey(completeKeyPath);
    }

    public boolean createValue(String keyPath, String valName, int type, Object value) {
        boolean wasLocked = lockFunctionText;
        buildInfo("createValue", keyPath, valName, value);
        if (!keyExists) {
            if (!autoCreateKey) {
                lockFunctionText = wasLocked;
                errorCode = HiveError.NoKey;
                return false;
            } else {
                // pass the parent key string path to create a key 
                createKey(keyPath);
                // Resolves again after the keys were created so that valParentKey points at the
                // new key; without this, addValue below would run on null.
                buildInfo("createValue", keyPath, valName);
            }
        } else if (infoValName != null) {
            if (allowOverwrite.equals(AllowOverwrite.FALSE)) {
                lockFunctionText = wasLocked;
                errorCode = HiveError.ValExists;
                return false;
            } else {
                byte[] oldVal = getValueRaw(keyPath, valName);
                boolean res = modifyValue(keyPath, valName, value);
                byte[] newVal = getValueRaw(keyPath, valName);
                // The overwrite still succeeds; OverWroteDiff only records that the stored bytes
                // changed.
                if (!Arrays.equals(oldVal, newVal)) {
                    errorCode = HiveError.OverWroteDiff;
                }
                lockFunctionText = wasLocked;
                return res;
            }
        }
        RegVal newVal = null;
        byte[] newBytes = null;
        int dataLen = -1;
        if (value instanceof java.lang.String) {
            switch (type) {
                case RegVal.REG_SZ:
                case RegVal.REG_EXPAND_SZ:
                    String srcStr = (String) value;
                    // Turns an escaped quote \" back into a plain quote before encoding.
                    srcStr = srcStr.replaceAll("\\\\\"", "\"");
                    byte[] tmpStr = {0, 0};
                    try {
                        tmpStr = srcStr.getBytes("UTF-16LE");
                    } catch (UnsupportedEncodingException e) {
                        errorCode = HiveError.InvalidData;
                        return false;
                    }
                    // One extra zero UTF-16 unit terminates the string: "ab" gives 4 bytes plus 2,
                    // so dataLen is 6.
                    newBytes = new byte[tmpStr.length + 2];
                    System.arraycopy(tmpStr, 0, newBytes, 0, tmpStr.length);
                    dataLen = newBytes.length;
                    break;
                case RegVal.REG_BINARY:
                    // Accepts text such as hex(03):01,ff and yields the bytes 0x01 0xFF. An odd
                    // number of hex digits makes substring throw.
                    String cleanedData = ((String) value).replaceAll(",", "");
                    cleanedData = cleanedData.replaceAll("\"", "");
                    cleanedData = cleanedData.replaceAll(" ", "");
                    cleanedData = cleanedData.replace("hex(03):", "");
                    int numberChars = cleanedData.length();
                    newBytes = new byte[numberChars / 2];
                    for (int i = 0; i < numberChars; i += 2) {
                        newBytes[i / 2] = (byte) Integer.parseInt(cleanedData.substring(i, i + 2), 16);
                    }
                    dataLen = newBytes.length;
                    break;
                case RegVal.REG_MULTI_SZ:
                    // Items must be separated by exactly ", ", which is how modifyValueMulti
                    // writes them.
                    String[] srcMul = ((String) value).split(", ");
                    int total = 0;
                    int curr = 0;
                    for (int i = 0; i < srcMul.length; i++) {
                        total += 2 * (srcMul[i].length() + 1); //Each char 2 bytes, plus zero
                    }
                    // The list ends with one more zero unit after the last item. For "a, bc" the
                    // total is (2+2)+(4+2)+2 = 12 bytes; an empty string still splits into one
                    // empty item and gives 4 bytes.
                    if (total > 0) {
                        total += 2; //Empty string
                    }
                    newBytes = new byte[total];
                    try {
                        for (int i = 0; i < srcMul.length; i++) {
                            byte[] tmp = srcMul[i].getBytes("UTF-16LE");
                            System.arraycopy(tmp, 0, newBytes, curr, tmp.length);
                            // The 2 bytes skipped after each item stay zero from the new array.
                            curr += tmp.length + 2;
                        }
                    } catch (UnsupportedEncodingException e) {
                        errorCode = HiveError.InvalidData;
                        return false;
                    }
                    dataLen = newBytes.length;
                    break;
            }
        } else {
            switch (type) {
                case RegVal.REG_NONE:
                    newBytes = new byte[0];
                    dataLen = 0;
                    break;
                case RegVal.REG_DWORD:
                    newBytes = new byte[4];
                    // A DWORD takes any object whose text parses as an int; anything else throws
                    // NumberFormatException.
                    Converter.intToByteArray(Integer.parseInt(value.toString()), newBytes);
                    dataLen = newBytes.length;
                    break;
                default:
                    // Any other type must arrive as a byte[], or the cast throws.
                    newBytes = (byte[]) value;
                    dataLen = newBytes.length;
                    break;
            }
        }
        // A String given for any type other than REG_SZ, REG_EXPAND_SZ, REG_BINARY or REG_MULTI_SZ
        // leaves dataLen at -1, and RegData then builds the data from the object and the type.
        if (dataLen == -1) {
            RegData dt = new RegData(this, value, type);
            dt.setOffset(allocate(dt.getSize()).getOffset());
            newVal = new RegVal(this, valParentKey, valName, dt, type, dt.getData().length);
        } else if (dataLen <= 4) {
            newVal = new RegVal(this, valParentKey, valName, type, newBytes);
        } else {
            RegData dt = new RegData(this, newBytes);
            dt.setOffset(allocate(dt.getSize()).getOffset());
            newVal = new RegVal(this, valParentKey, valName, dt, type, dt.getData().length);
        }
        // Both cells are allocated before addValue links the value into the key.
        newVal.setOffset(allocate(newVal.getSize()).getOffset());
        valParentKey.addValue(newVal);
        lockFunctionText = wasLocked;
        isDirty = true;
        return true;
    }

    /**
     * Creates a new value of given type from raw bytes. To change data, use modifyValueRaw.
     *
     * @param keyPath path to the key of the value
     * @param valName name of the value
     * @param type value type
     * @param newBytes raw data
     * @return true on success, false otherwise
     */
    public boolean createValueRaw(String keyPath, String valName, int type, byte[] newBytes) {
        // Follows the same flow as createValue but stores newBytes as given. On overwrite,
        // OverWroteDiff compares the old bytes directly with the input.
        boolean wasLocked = lockFunctionText;
        buildInfo("createValueRaw", keyPath, valName, newBytes);
        if (!keyExists) {
            if (!autoCreateKey) {
                lockFunctionText = wasLocked;
                errorCode = HiveError.NoKey;
                return false;
            } else {
                createKey(keyPath);
                buildInfo("createValueRaw", keyPath, valName);
            }
        } else if (infoValName != null) {
            if (allowOverwrite.equals(AllowOverwrite.FALSE)) {
                lockFunctionText = wasLocked;
                errorCode = HiveError.ValExists;
                return false;
            } else {
                byte[] oldVal = getValueRaw(keyPath, valName);
                boolean res = modifyValueRaw(keyPath, valName, newBytes);
                if (!Arrays.equals(oldVal, newBytes)) {
                    errorCode = HiveError.OverWroteDiff;
                }
                lockFunctionText = wasLocked;
                return res;
            }
        }
        RegVal newVal = null;
        int dataLen = newBytes.length;
        //This is consistent with createValue:
        if (dataLen <= 4) {
            newVal = new RegVal(this, valParentKey, valName, type, newBytes);
        } else {
            RegData dt = new RegData(this, newBytes);
            dt.setOffset(allocate(dt.getSize()).getOffset());
            newVal = new RegVal(this, valParentKey, valName, dt, type, dt.getData().length);
        }
        //Allocation again...
        newVal.setOffset(allocate(newVal.getSize()).getOffset());
        valParentKey.addValue(newVal);

        lockFunctionText = wasLocked;
        isDirty = true;
        return true;
    }

    /**
     * Modifies the raw data of an existing value.
     */
    public boolean modifyValueRaw(String keyPath, String valName, byte[] newBytes) {
        boolean wasLocked = lockFunctionText;
        buildInfo("modifyValueRaw", keyPath, valName, newBytes);
        if (!keyExists) {
            if (!autoCreateKey) {
                errorCode = HiveError.NoKey;
                lockFunctionText = wasLocked;
                return false;
            } else {
                createKey(keyPath);
                buildInfo("modifyValueRaw", keyPath, valName);
            }
        }
        if (!valExists) {
            lockFunctionText = wasLocked;
            errorCode = HiveError.NoVal;
            return false;
        }

        // The type is read before deleteValue removes the record; the value is then created again
        // with that type from newBytes.
        RegVal actVal = valParentKey.getVal(infoValName);

        int actValType = actVal.getType();

        deleteValue(completeKeyPath, valName);
        createValueRaw(completeKeyPath, valName, actValType, newBytes);
        lockFunctionText = wasLocked;
        isDirty = true;
        return true;
    }

    /**
     * Only infoValName is checked, so a missing key is also reported as NoVal.
     */
    public boolean deleteValue(String keyPath, String valName) {
        boolean wasLocked = lockFunctionText;

        buildInfo("deleteValue", keyPath, valName);
        if (infoValName == null) {
            lockFunctionText = wasLocked;
            errorCode = HiveError.NoVal;
            return false;
        }

        valParentKey.removeValue(infoValName);
        lockFunctionText = wasLocked;
        isDirty = true;
        return true;
    }

    public boolean modifyValue(String keyPath, String valName, Object value) {
        boolean wasLocked = lockFunctionText;
        buildInfo("modifyValue", keyPath, valName, value);
        if (!keyExists) {
            if (!autoCreateKey) {
                lockFunctionText = wasLocked;
                errorCode = HiveError.NoKey;
                return false;
            } else {
                createKey(keyPath);
                buildInfo("modifyValue", keyPath, valName);
            }
        }
        if (!valExists) {
            lockFunctionText = wasLocked;
            errorCode = HiveError.NoVal;
            return false;
        }

        // The existing type is taken before the record is deleted, so the new data keeps it.
        RegVal actVal = valParentKey.getVal(infoValName);

        int actValType = actVal.getType();
        // infoValName is used for both steps so the stored spelling of the name survives.
        deleteValue(completeKeyPath, infoValName);
        boolean res = createValue(completeKeyPath, infoValName, actValType, value);
        lockFunctionText = wasLocked;
        isDirty = true;
        return res;
    }

    /**
     * Adds one item to an existing multi-string value. Items are compared case-insensitively after
     * trimming, and an insertIndex of -1 appends. Any other index outside 0..size makes
     * ArrayList.add throw.
     */
    public boolean modifyValueMulti(String keyPath, String valName, String value, int insertIndex) {
        boolean wasLocked = lockFunctionText;
        buildInfo("modifyValueMulti", keyPath, valName, value);
        if (!keyExists) {
            if (!autoCreateKey) {
                lockFunctionText = wasLocked;
                errorCode = HiveError.NoKey;
                return false;
            } else {
                createKey(keyPath);
                buildInfo("modifyValueMulti", keyPath, valName);
            }
        }
        if (!valExists) {
            lockFunctionText = wasLocked;
            errorCode = HiveError.NoMulti;
            return false;
        }

        RegVal actVal = valParentKey.getVal(infoValName);

        int actValType = actVal.getType();
        if (actValType != RegVal.REG_MULTI_SZ) {
            errorCode = HiveError.NoMultiType;
            lockFunctionText = wasLocked;
            return false;
        }

        String actString = getValueString(completeKeyPath, infoValName);
        // Items are trimmed below, so spaces after the commas do not matter here.
        ArrayList<String> items = new ArrayList<>(Arrays.asList(actString.split(",")));//Arrays.asList returns a fixed-size list
        for (int i = 0; i < items.size(); i++) {
            if (value.equalsIgnoreCase(items.get(i).trim())) {
                errorCode = HiveError.MultiExists;
                lockFunctionText = wasLocked;
                return false;
            }
        }
        int index = insertIndex;
        if (index == -1) {
            index = items.size();
        }
        items.add(index, value);
        String newVal = "";
        // Rejoins the items with ", ", the separator createValue splits REG_MULTI_SZ text on. For
        // example, "a, b" with value "c" at index 1 becomes "a, c, b".
        for (int i = 0; i < items.size(); i++) {
            if (!newVal.equals("")) {
                newVal += ", ";
            }
            newVal += items.get(i).trim();
        }
        deleteValue(completeKeyPath, infoValName);
        boolean res = createValue(completeKeyPath, infoValName, actValType, newVal);
        lockFunctionText = wasLocked;
        isDirty = true;
        return res;
    }

    /**
     * Enlarges the hive buffer at the end (mark) by a given size. If the buffer is too small, the file is extended on disk and reloaded. The new RegBin (hbin) will be returned.
     *
     * @param delta size in bytes
     * @return the appended hbin, i.e. a storage cell
     * @throws FileNotFoundException the source file for the buffer could not be opened
     * @throws IOException it was not possible to save the hive
     */
    public RegBin enlargeBuffer(int delta) throws FileNotFoundException, IOException {
        // When the new hbin does not fit, the current buffer plus 0x40000 zero bytes is written to
        // filename at once and read back. The source file therefore grows on disk before any
        // commit.
        if (mark + delta > buffer.length) {
            int block = 0x40000;
            FileOutputStream fos = new FileOutputStream(new File(filename));
            fos.write(buffer);
            byte[] addOn = new byte[block];
            fos.write(addOn);
            fos.close();
            buffer = new byte[buffer.length + block];
            FileInputStream fis = new FileInputStream(new File(filename));
            fis.read(buffer);
            fis.close();
        }

        // Writes the header of the new hbin at mark. With mark 0x5000 and delta 0x1000, the offset
        // field holds 0x4000 and the first cell spans 0xFE0 bytes after the 32-byte header.
        Converter.strToByteArray("hbin", buffer, mark);//Ident of hbin
        Converter.intToByteArray(mark - 0x1000, buffer, mark + 4);//Originator offset
        Converter.intToByteArray(delta, buffer, mark + 8);//Size of hbin
        Converter.intToByteArray(delta, buffer, mark + 28); //Size of hbin (twice)
        Converter.intToByteArray(delta - 32, buffer, mark + 32); //Set length of this cell
        RegBin tmp = new RegBin(buffer, mark);
        storage.add(tmp);
        mark += delta;
        // lastHbinOff is kept both in the field and at byte 40 of buffer, so write and the file
        // agree. isEnlarged makes write recompute the checksum.
        lastHbinOff += delta;
        Converter.intToByteArray(lastHbinOff, buffer, 40);
        isEnlarged = true;
        return tmp;
    }

//CellAllocation
    public RegCell resAllocate(int desiredSize) {
        return comAllocate(desiredSize, true);
    }

    public RegCell allocate(int desiredSize) {
        return comAllocate(desiredSize, false);
    }

    /**
     * Picks the best fit over all hbins: an exact size match stops the search, otherwise the
     * smallest free cell that fits wins. A negative size is treated as its magnitude.
     */
    private RegCell comAllocate(int desiredSize, boolean reserve) {
        if (storage == null) {
            return null;
        }//Error

        desiredSize = Math.abs(desiredSize);
        int optimal = 0;
        int minSiz = Integer.MAX_VALUE;
        RegCell min = null;
        for (int i = 0; i < storage.size(); i++) {
            RegCell tmp = storage.elementAt(i).findFree(desiredSize);
            if (tmp == null) {
                continue;
            }
            int tmpSiz = tmp.getSize();
            if (tmpSiz == desiredSize) {
                min = tmp;
                optimal = i;
                break; //Instant
            }
            if (tmpSiz < minSiz) {
                min = tmp;
                optimal = i;
                minSiz = tmpSiz;
            }
        }
        if (min == null) {//No free slot found
            // If nothing fits, a new hbin is appended. Its size is rounded up to a multiple of
            // 0x1000 while leaving 32 bytes for the header: 100 bytes gives 0x1000, and 0x1000
            // bytes gives 0x2000.
            int delta = 0x1000;
            while (delta < desiredSize + 32) {
                delta += 0x1000;
            }

            try {
                RegBin newBin = enlargeBuffer(delta);
                min = newBin.findFree(desiredSize);
                optimal = storage.size() - 1;
            } catch (IOException ex) {
                Logger.getLogger(RegHeader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        RegBin bin = storage.elementAt(optimal);
        min = bin.allocate(min.getOffset(), desiredSize);
        // Recording binIndex lets deallocation skip the search by offset.
        min.binIndex = optimal;

        // In reserve mode, a bin left with exactly one free and one taken block gets a reserve.
        if (reserve && (bin.getFreeBlocks() == 1 & bin.getTakenBlocks() == 1)) {
            bin.createReserve();
        }

        return min;
    }

    public void resDeallocate(RegCell ref) {
        comDeallocate(ref, true);
    }

    public void deallocate(RegCell ref) {
        comDeallocate(ref, false);
    }

    /**
     * A null ref or missing storage is ignored. A ref without binIndex goes to the bin whose range
     * strictly contains its offset; one that lies in no bin is left alone.
     */
    private void comDeallocate(RegCell ref, boolean reserve) {
        if (storage == null || ref == null) {
            return;
        } //Error

        if (ref.binIndex == -1) {
            for (int i = 0; i < storage.size(); i++) {
                if (ref.getOffset() > 0x1000 + storage.elementAt(i).getOffFromFirst()
                        && ref.getOffset() < 0x1000 + storage.elementAt(i).getOffFromFirst() + storage.elementAt(i).getSize()) {
                    doDeallocate(i, ref, reserve);
                    return;
                }
            }
        } else {
            doDeallocate(ref.binIndex, ref, reserve);
        }
    }

    private void doDeallocate(int index, RegCell ref, boolean reserve) {
        RegBin bin = storage.elementAt(index);
        // The reserve is freed first, while the bin still counts no free and two taken blocks.
        if (reserve && (bin.getFreeBlocks() == 0 & bin.getTakenBlocks() == 2)) {
            bin.freeReserve();
        }

        bin.deallocate(ref.getOffset());
    }

    /**
     * Prefixes the root name unless the first element already equals it exactly, case included.
     * With root "HIVE", "Foo" becomes "HIVE\\Foo", while "HIVE\\Foo" and "HIVE", the root itself,
     * stay as they are.
     */
    private String checkRoot(String parentPath) {
        String result = parentPath;
        String rootKey = root.getKeyName();
        int p = result.indexOf('\\');
        if (!(p == -1 ? result : result.substring(0, p)).equals(rootKey)) {
            result = rootKey + "\\" + result;
        }
        return result;
    }

    /**
     * Sets the stored time to current.
     */
    private void updateTime() {
        time = Converter.systemTimeToFileTime(Calendar.getInstance().getTimeInMillis());
    }

    public boolean existKey(String keyPath) {
        boolean wasLocked = lockFunctionText;
        // Locking first keeps functionText and errorCode as the previous operation left them.
        lockFunctionText = true;
        buildInfo("existKey", keyPath);
        lockFunctionText = wasLocked;
        return keyExists;
    }

    /**
     * Checks whether a value exists.
     *
     * @param keyPath complete path to the key of value
     * @param valName name of the value
     * @return true if and only if the value exists
     */
    public boolean existVal(String keyPath, String valName) {
        boolean wasLocked = lockFunctionText;
        // Locked as in existKey, so the last operation's text and error are kept.
        lockFunctionText = true;
        buildInfo("existKey", keyPath, valName);
        lockFunctionText = wasLocked;
        return valExists;
    }

    public byte[] getValueRaw(String keyPath, String valName) {
        boolean wasLocked = lockFunctionText;
        buildInfo("getValueRaw", keyPath, valName);
        // A missing key or value returns null with NoKey or NoVal set.
        if (!keyExists) {
            lockFunctionText = wasLocked;
            errorCode = HiveError.NoKey;
            return null;
        }
        if (!valExists) {
            lockFunctionText = wasLocked;
            errorCode = HiveError.NoVal;
            return null;
        }
        RegVal actVal = valParentKey.getVal(infoValName);
        byte[] rawVal = actVal.getValueRaw();
        lockFunctionText = wasLocked;
        return rawVal;
    }

    public int getValueType(String keyPath, String valName) {
        boolean wasLocked = lockFunctionText;
        buildInfo("getValueType", keyPath, valName);
        // -1 signals a missing key or value, with errorCode set accordingly.
        if (!keyExists) {
            lockFunctionText = wasLocked;
            errorCode = HiveError.NoKey;
            return -1;
        }
        if (!valExists) {
            lockFunctionText = wasLocked;
            errorCode = HiveError.NoVal;
            return -1;
        }
        RegVal actVal = valParentKey.getVal(infoValName);
        int res = actVal.getType();
        lockFunctionText = wasLocked;
        return res;
    }

    public String getValueString(String keyPath, String valName) {
        boolean wasLocked = lockFunctionText;
        buildInfo("getValueString", keyPath, valName);
        // A missing key or value returns null with NoKey or NoVal set.
        if (!keyExists) {
            lockFunctionText = wasLocked;
            errorCode = HiveError.NoKey;
            return null;
        }
        if (!valExists) {
            lockFunctionText = wasLocked;
            errorCode = HiveError.NoVal;
            return null;
        }
        RegVal actVal = valParentKey.getVal(infoValName);
        String res = actVal.toString();
        lockFunctionText = wasLocked;
        return res;
    }

    /**
     * Gets a case independent path to a key, starting at the root node. Left the root node, no matching is done
     *
     * @param keyPath the search path
     * @return a full path that matches the root key an case independent
     */
    private String findKeyCaseIndependent(String keyPath) {
        // The matched prefix carries the stored case, and the unmatched rest of the input is
        // appended unchanged. equalsIgnoreCase only matches names of equal length, so the prefix
        // is as long as the input it replaces. With a child "Foo" that lacks "bar", "foo\\bar"
        // gives "Foo\\bar".
        String parentPath = Converter.preformatPath(keyPath);
        String caseFree = findKeyCaseIndependent(root, parentPath);
        // A matched key without a child list yields its name plus a trailing backslash, which is
        // stripped here.
        if (caseFree.endsWith("\\")) {
            caseFree = caseFree.substring(0, caseFree.length() - 1);
        }
        parentPath = caseFree + parentPath.substring(caseFree.length());
        return parentPath;
    }

    /**
     * This is a helper function, which does the actual recursive search for keys. Use findKeyCaseIndependent() to find the first path element and then this function for childen.
     *
     * @param key starting key
     * @param path rest of the path
     * @return case-free correct subpath
     */
    private String findKeyCaseIndependent(RegKey key, String path) {
        // Matches one element per level among the children of key. The search starts at the
        // children of root, so the path is relative to root.
        String actPath = path;
        String result = "";
        String found = "";
        RegKey actKey = key;

        int p = actPath.indexOf("\\");
        String actTest;
        if (p == -1) {
            actTest = actPath;
            actPath = "";
        } else {
            actTest = actPath.substring(0, p); // Separate first token
            actPath = actPath.substring(p + 1);
        }

        RegKeyList keys = key.getChildList();
        if (keys == null) {
            return result;
        }

        Vector<RegKey> list = keys.getSubkeys();
        for (RegKey current : list) {
            actKey = current;
            found = current.getKeyName();
            if (!actTest.equalsIgnoreCase(found)) {
                continue;
            }
            if (!result.equals("")) {
                result += "\\";
            }
            result += found;
            if (!actPath.equals("")) {
                result += "\\" + findKeyCaseIndependent(actKey, actPath);
            }
            found = "";
            break;
        }
        // found is cleared on a match, so a non-empty value means the last child compared did not
        // match, and the rest of the path is returned as given. An empty child list leaves found
        // empty and returns "".
        if (!found.equals("")) {
            // Nothing found
            if (!result.equals("")) {
                result += "\\"; //Later, it will be removed
            }
            result += actTest + "\\" + actPath;
        }
        return result;
    }

    /**
     * Returns -if possible- a value name from the hive which matches case-independent a given search name.
     *
     * @param parent parent key containing the value of question
     * @param valName a case-independent version of a value name
     * @return null if not found, correct value name otherwise
     */
    public static String findValCaseIndependent(RegKey parent, String valName) {
        // The first value in list order whose name matches wins.
        RegValList list = parent.getValList();
        if (list == null) {
            return null;
        }

        Vector<RegVal> vt = list.getVals();
        for (RegVal val : vt) {
            if (val.getName().equalsIgnoreCase(valName)) {
                return val.getName();
            }
        }
        return null;
    }

    /**
     * Copies a key (from another hive) and its values, optionally with all subkeys.
     *
     * @param startKey in the other hive
     * @param targetPath path of the key in this hive
     * @param recursiv true means: all subkeys will be copied
     */
    private void copyKey(RegKey startKey, String targetPath, boolean recursiv) {
        // An existing target key only sets KeyExists; its values are still copied, and overwriting
        // them follows allowOverwrite.
        createKey(targetPath);
        RegValList childVals = startKey.getValList();
        if (childVals != null) {
            Vector<RegVal> values = childVals.getVals();
            for (RegVal value : values) {
                createValueRaw(targetPath, value.getName(), value.getType(), value.getValueRaw());
            }
        }
        if (recursiv) {
            RegKeyList childKeys = startKey.getChildList();
            if (childKeys != null) {
                Vector<RegKey> subkeys = childKeys.getSubkeys();
                for (RegKey subKey : subkeys) {
                    copyKey(subKey, targetPath + "\\" + subKey.getKeyName(), recursiv);
                }
            }
        }
    }

    /**
     * Closes the other loaded hive.
     */
    public void fetchRelease() {
        // otherHive must have been opened with fetchOpen.
        otherHive.release();
        otherHive = null;
    }

    /**
     * Loads a registry hive and memorizes it for later copy operations. You can call this function as often as you need.
     *
     * @param otherHivePath long name of the hive file
     * @return true on success, false otherwise
     */
    public boolean fetchOpen(String otherHivePath) {
        // A previously fetched hive is released before the new one replaces it.
        if (otherHive != null) {
            otherHive.release();
        }
        otherHive = new RegHeader(otherHivePath);
        if (otherHive.hasError()) {
            return false;
        }
        // open() is needed so that readKey can resolve paths in the other hive.
        otherHive.open();
        return true;

    }

    /**
     * Gets a value from the other hive.
     *
     * @param key location of the value (key path)
     * @param value value name
     */
    public boolean fetchValue(String key, String value) {
        RegKey otherKey = otherHive.readKey(key);
        String otherKeyPath = otherKey.getPath();
        byte[] raw = otherHive.getValueRaw(otherKeyPath, value);
        int type = otherHive.getValueType(otherKeyPath, value);
        createValueRaw(key, value, type, raw);
        return true;
    }

    /**
     * Gets a whole key including all subkeys from the other hive, replacing an existing key.
     *
     * @param key root key
     */
    public boolean fetchKey(String key) {
        return fetchKey(key, true, true);
    }

    /**
     * Gets a whole key including all subkeys from the other hive and overwrites (recursively) existent values. New values will be created.
     *
     * @param key root key
     */
    public boolean fetchKeyPreserve(String key) {
        return fetchKey(key, false, true);
    }

    /**
     * Gets a key without its subkeys from the other hive and overwrites existent values.
     *
     * @param key root key
     */
    public boolean fetchKeyNotRecursive(String key) {
        return fetchKey(key, false, false);
    }

    /**
     * Gets a key from the other hive and copies it with its values into this hive.
     *
     * @param key root key
     * @param deletePrevious true means: delete the existing key
     * @param recursiv true means: all subkeys will be copied
     */
    public boolean fetchKey(String key, boolean deletePrevious, boolean recursiv) {
        boolean wasLocked = lockFunctionText;
        buildInfo("fetchKey", key);
        // With deletePrevious, the existing key is removed and KeyExists stays in errorCode to
        // report this.
        if (deletePrevious && keyExists) {
            errorCode = HiveError.KeyExists;
            deleteKey(key);
        }
        RegKey otherKey = otherHive.readKey(key);
        if (otherKey == null) {
            lockFunctionText = wasLocked;
            return false;
        }
        // partKeyPath is the path without the root name; the calls made by copyKey add this hive's
        // root name again.
        String targetPath = partKeyPath;
        copyKey(otherKey, targetPath, recursiv);
        lockFunctionText = wasLocked;
        isDirty = true;
        return true;
    }

    /**
     * Imports values and keys from a *.reg file.
     *
     * @param regName long filename of the imported file
     * @return true on success, false otherwise
     */
    public boolean importReg(String regName) {
        // Key creation and value overwriting are forced on for the import and restored afterwards,
        // also when reading the file fails.
        boolean savCreate = autoCreateKey;
        AllowOverwrite savOverwrite = allowOverwrite;
        setAutoCreateKey(true);

        setAllowValOverwrite(AllowOverwrite.TRUE);
        boolean result = false;
        try {
            RegImport regImport = new RegImport(regName);
            if (!regImport.isValid()) {
                result = false;
                errorCode = HiveError.InvalidReg;
            } else {
                result = true;
            }

            while (regImport.isValid()) {
                regImport.getNextLine();
                RegImport.LineType lineType = regImport.getLineType();
                if (lineType == RegImport.LineType.KEY) {
                    // A key line starting with "-" deletes that key; any other creates it, so that
                    // keys without values are imported too.
                    if (regImport.actKey.startsWith("-")) {
                        deleteKey(regImport.actKey.substring(1));
                    } else if (!existKey(regImport.actKey)) {
                        createKey(regImport.actKey);
                    }
                } else if (lineType == RegImport.LineType.VALUE) {
                    // A value whose data is "-" is deleted instead of set.
                    if ("-".equals(regImport.actData)) {
                        // result is OR-ed, so it ends up true if the file was valid or if any
                        // single change succeeded.
                        result |= deleteValue(regImport.actKey, regImport.actValue);
                        continue;
                    }

                    // Hex data of any type arrive as bytes already parsed by RegImport and are
                    // stored raw; strings and dwords pass their text to createValue for conversion.
                    if (regImport.actRawData != null) {
                        result |= createValueRaw(regImport.actKey, regImport.actValue, regImport.actType, regImport.actRawData);
                    } else {
                        result |= createValue(regImport.actKey, regImport.actValue, regImport.actType, regImport.actData);
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            Logger.getLogger(RegHeader.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(RegHeader.class.getName()).log(Level.SEVERE, null, ex);
        }
        autoCreateKey = savCreate;
        allowOverwrite = savOverwrite;
        return result;
    }

    /**
     * Storage must exist before anything allocates, since allocate returns null without it, and
     * the tree must exist before any path is resolved.
     */
    public void open() {
        buildStorage();
        buildTree();
    }

    /**
     * @return the root
     */
    public RegKey getRootKey() {
        return root;
    }

    public String getFilePath() {
        return filename;
    }

    public String getHiveName() {
        return hiveWinName;
    }
}
