package reg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>One key record ("nk").</p>
 * <pre>
 *     0- 3: Size
 *     4- 5: "nk" (= 0x6B6E)
 *     6- 7: Flags (0x20 = name in ASCII, 0x04 = root)
 *     8-15: Time stamp (FILETIME)
 *    16-19: Spare
 *    20-23: Offset of the parent key (relative to 0x1000)
 *    24-27: Number of subkeys
 *    28-31: Number of volatile subkeys
 *    32-35: Offset of the subkey list
 *    36-39: Offset of the volatile subkey list
 *    40-43: Number of values
 *    44-47: Offset of the value list
 *    48-51: Offset of the security record ("sk")
 *    52-55: Offset of the class name
 *    56-59: Largest subkey name (bytes, UTF-16)
 *    60-63: Largest class name
 *    64-67: Largest value name (bytes, UTF-16)
 *    68-71: Largest value data
 *    72-75: Work var
 *    76-77: Name length
 *    78-79: Class name length
 *    80- N: Name in ASCII
 * </pre>
 * <p>The root key (no owner) keeps its name in the file whatever name it is given for display, so
 * that it never outgrows its cell.</p>
 */
public class RegKey extends RegCell {
   /** The first line of a .reg file as the Windows registry editor writes it. */
   public static final String REG_HEADER = "Windows Registry Editor Version 5.00";
   private short flags, nameLen, classLen;
   private long timeStamp;
   private int spare, parentOff, volSubkeyNum, volSubkeyOff, secOff, classOff;
   private int maxSubkeyName, maxClassName, maxValName, maxValData, workVar;
   private String keyName;
   private RegKeyList childList;
   private RegValList valList;

   /**
    * <p>Reads the root key.</p>
    */
   public RegKey(RegHeader head, byte [] buff, int offset) {
      this(head, null, buff, offset);
   }

   /**
    * <p>Reads a key, its subkey list (and so its whole subtree) and its values.</p>
    * @param head <i>RegHeader</i>, the hive
    * @param myParent <i>RegCell</i>, the parent key, or the "ri" list it is listed in
    * @param buff <i>byte[]</i>, the hive's buffer
    * @param offset <i>int</i>, absolute offset of the key
    */
   public RegKey(RegHeader head, RegCell myParent, byte [] buff, int offset) {
      header = head;
      owner = myParent;
      read(buff, offset);
      int subkeyNum = Converter.byteArrayToInt(buff, offset + 24);
      int subkeyOff = 0x1000 + Converter.byteArrayToInt(buff, offset + 32);
      if (subkeyNum > 0) {
         switch (identify(buff, subkeyOff)) {
            case 3 : childList = new RegKeyListLF(header, this, buff, subkeyOff);
                     break;
            case 4 : childList = new RegKeyListLH(header, this, buff, subkeyOff);
                     break;
            case 5 : childList = new RegKeyListRI(header, this, buff, subkeyOff);
                     break;
            case 6 : childList = new RegKeyListLI(header, this, buff, subkeyOff);
                     break;
         }
      }
      int valNum = Converter.byteArrayToInt(buff, offset + 40);
      if (valNum > 0) {
         valList = new RegValList(header, this, buff, 0x1000 + Converter.byteArrayToInt(buff, offset + 44), valNum);
      }
   }

   /**
    * <p>A new key, <u>not allocated yet</u>. It takes its parent's security record.</p>
    * @param head <i>RegHeader</i>, the hive
    * @param parent <i>RegKey</i>, the parent key
    * @param name <i>String</i>, the key's name
    * @param subkeys <i>RegKeyList</i>, its subkeys, or null
    */
   public RegKey(RegHeader head, RegKey parent, String name, RegKeyList subkeys) {
      header = head;
      owner = parent;
      flags = 0x20;
      timeStamp = Converter.systemTimeToFileTime(System.currentTimeMillis());
      volSubkeyOff = -1;
      secOff = parent.secOff;
      classOff = -1;
      childList = subkeys;
      setKeyName(name);
      addSecurityRef(1);
   }

   public void read(byte [] buff, int offset) {
      super.read(buff, offset);
      flags = Converter.byteArrayToShort(buff, offset + 6);
      timeStamp = Converter.byteArrayToLong(buff, offset + 8);
      spare = Converter.byteArrayToInt(buff, offset + 16);
      parentOff = Converter.byteArrayToInt(buff, offset + 20);
      volSubkeyNum = Converter.byteArrayToInt(buff, offset + 28);
      volSubkeyOff = Converter.byteArrayToInt(buff, offset + 36);
      secOff = Converter.byteArrayToInt(buff, offset + 48);
      classOff = Converter.byteArrayToInt(buff, offset + 52);
      maxSubkeyName = Converter.byteArrayToInt(buff, offset + 56);
      maxClassName = Converter.byteArrayToInt(buff, offset + 60);
      maxValName = Converter.byteArrayToInt(buff, offset + 64);
      maxValData = Converter.byteArrayToInt(buff, offset + 68);
      workVar = Converter.byteArrayToInt(buff, offset + 72);
      nameLen = Converter.byteArrayToShort(buff, offset + 76);
      classLen = Converter.byteArrayToShort(buff, offset + 78);
      keyName = new String(buff, offset + 80, nameLen, StandardCharsets.ISO_8859_1);
   }

   /**
    * <p>Writes the record with its present counts, list offsets and largest lengths.</p>
    */
   public void write(byte [] buff, int offset) {
      super.write(buff, offset);
      int subkeyNum = 0, valNum = 0, longest = 0;
      if (childList != null) {
         Vector <RegKey> subkeys = childList.getSubkeys();
         subkeyNum = subkeys.size();
         for (RegKey key : subkeys) {
            longest = Math.max(longest, 2 * key.nameLen);
         }
      }
      maxSubkeyName = (maxSubkeyName & 0xFFFF0000) | longest; // the upper half holds flags
      maxValName = 0;
      maxValData = 0;
      if (valList != null) {
         valNum = valList.getNumEntries();
         for (RegVal val : valList.getVals()) {
            maxValName = Math.max(maxValName, 2 * val.getName().length());
            maxValData = Math.max(maxValData, val.getValueRaw().length);
         }
      }
      RegKey parent = getParentKey();
      Converter.shortToByteArray((short) 0x6B6E, buff, offset + 4); // "nk"
      Converter.shortToByteArray(flags, buff, offset + 6);
      Converter.longToByteArray(timeStamp, buff, offset + 8);
      Converter.intToByteArray(spare, buff, offset + 16);
      Converter.intToByteArray(parent == null ? parentOff : parent.getOffset() - 0x1000, buff, offset + 20);
      Converter.intToByteArray(subkeyNum, buff, offset + 24);
      Converter.intToByteArray(volSubkeyNum, buff, offset + 28);
      Converter.intToByteArray(childList == null ? -1 : childList.getOffset() - 0x1000, buff, offset + 32);
      Converter.intToByteArray(volSubkeyOff, buff, offset + 36);
      Converter.intToByteArray(valNum, buff, offset + 40);
      Converter.intToByteArray(valList == null ? -1 : valList.getOffset() - 0x1000, buff, offset + 44);
      Converter.intToByteArray(secOff, buff, offset + 48);
      Converter.intToByteArray(classOff, buff, offset + 52);
      Converter.intToByteArray(maxSubkeyName, buff, offset + 56);
      Converter.intToByteArray(maxClassName, buff, offset + 60);
      Converter.intToByteArray(maxValName, buff, offset + 64);
      Converter.intToByteArray(maxValData, buff, offset + 68);
      Converter.intToByteArray(workVar, buff, offset + 72);
      Converter.shortToByteArray(nameLen, buff, offset + 76);
      Converter.shortToByteArray(classLen, buff, offset + 78);
      if (owner != null) {
         Converter.strToByteArray(keyName, buff, offset + 80);
      }
   }

   public String getKeyName() {
      return keyName;
   }

   /**
    * <p>Renames the key in memory only. A key other than the root gets the size for the new name;
    * rename moves it there.</p>
    */
   public void setKeyName(String name) {
      keyName = name;
      if (owner != null) {
         nameLen = (short) name.length();
         size = -Converter.round8(80 + nameLen);
      }
   }

   public String toString() {
      return keyName;
   }

   /**
    * <p>The parent key: the owner, or the owner of the "ri" list that lists this key.</p>
    */
   private RegKey getParentKey() {
      RegCell cell = owner;
      while (cell != null && !(cell instanceof RegKey)) {
         cell = cell.getOwner();
      }
      return (RegKey) cell;
   }

   /**
    * <p>Finds a key by path. The path starts with this key's own name, exact case, e.g.
    * "SOFTWARE\Classes" on the key named SOFTWARE.</p>
    * @return <i>RegKey</i>, or null
    */
   public RegKey getKey(String path) {
      int p = path.indexOf('\\');
      if (!(p == -1 ? path : path.substring(0, p)).equals(keyName)) return null;
      if (p == -1) return this;
      if (childList == null) return null;
      String rest = path.substring(p + 1);
      int q = rest.indexOf('\\');
      RegKey child = childList.getKey(q == -1 ? rest : rest.substring(0, q));
      return child == null ? null : child.getKey(rest);
   }

   public RegKeyList getChildList() {
      return childList;
   }

   public RegValList getValList() {
      return valList;
   }

   public RegVal getVal(String name) {
      return valList == null ? null : valList.getVal(name);
   }

   /**
    * <p>Lists an allocated key as a subkey; a key without subkeys gets a new "li" list.</p>
    */
   public void addKey(RegKey key) {
      if (childList == null) {
         childList = new RegKeyListLI(header, key);
         childList.owner = this;
         childList.allocate();
      } else {
         childList.addKey(key);
         childList.reallocate();
      }
   }

   /**
    * <p>Removes a subkey and frees its whole subtree.</p>
    * @return <i>boolean</i>, false if there is no such subkey
    */
   public boolean removeKey(String name) {
      RegKey key = childList == null ? null : childList.getKey(name);
      if (key == null) return false;
      unlistKey(name);
      key.cleanup();
      return true;
   }

   /**
    * <p>Takes a subkey off the list; an emptied list is freed, so that the next addKey starts a
    * new one.</p>
    */
   private void unlistKey(String name) {
      childList.removeKey(name);
      if (childList.getSubkeys().isEmpty()) {
         childList.cleanup();
         childList = null;
      }
   }

   /**
    * <p>Lists an allocated value; a key without values gets a new value list.</p>
    */
   public void addValue(RegVal val) {
      if (valList == null) {
         valList = new RegValList(header, this, val);
         valList.allocate();
      } else {
         valList.addValue(val);
         valList.reallocate();
      }
   }

   public void removeValue(String name) {
      RegVal val = getVal(name);
      if (val == null) return;
      valList.removeValue(name);
      val.cleanup();
      if (valList.getNumEntries() == 0) {
         valList.cleanup();
         valList = null;
      }
   }

   public void renameValue(String oldName, String newName) {
      RegVal val = getVal(oldName);
      if (val == null) return;
      valList.removeValue(oldName);
      val.setName(newName);
      val.reallocate();
      addValue(val);
      header.makeDirty();
   }

   /**
    * <p>Renames this key (its name is oldName) and moves it to its sorted place.</p>
    * @return <i>RegKey</i>, this key
    */
   public RegKey rename(String oldName, String newName) {
      RegKey parent = getParentKey();
      parent.unlistKey(oldName);
      setKeyName(newName);
      reallocate();
      parent.addKey(this);
      header.makeDirty();
      return this;
   }

   /**
    * <p>The path below the root, e.g. "Classes\.txt"; "" for the root.</p>
    */
   public String getPath() {
      RegKey parent = getParentKey();
      if (parent == null) return "";
      String parentPath = parent.getPath();
      return parentPath.equals("") ? keyName : parentPath + "\\" + keyName;
   }

   /**
    * <p>Writes this key, its values and all its subkeys to a .reg file, as the Windows registry
    * editor does: UTF-16LE with a byte-order mark, the key named from the hive's root.</p>
    */
   public void regExport(File file) {
      RegKey root = this;
      while (root.getParentKey() != null) {
         root = root.getParentKey();
      }
      String path = root == this ? keyName : root.keyName + "\\" + getPath();
      try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_16LE)) {
         out.write("\uFEFF" + REG_HEADER + "\r\n");
         regExport(out, path);
      } catch (IOException ex) {
         Logger.getLogger(RegKey.class.getName()).log(Level.SEVERE, null, ex);
      }
   }

   /**
    * <p>Writes this key as [HKEY_LOCAL_MACHINE\path], its values and its subkeys, sorted as the
    * tree shows them.</p>
    */
   public void regExport(Writer out, String path) throws IOException {
      out.write("\r\n[HKEY_LOCAL_MACHINE\\" + path + "]\r\n");
      if (valList != null) {
         for (RegVal val : valList.getVals()) {
            out.write(regLine(val) + "\r\n");
         }
      }
      if (childList != null) {
         ArrayList <String> names = new ArrayList <String> ();
         for (RegKey key : childList.getSubkeys()) {
            names.add(key.getKeyName());
         }
         Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
         for (String name : names) {
            childList.getKey(name).regExport(out, path + "\\" + name);
         }
      }
   }

   /**
    * <p>One value as a .reg line: @ or "name", then "text", dword:0000000a, hex:01,ff or
    * hex(N):...</p>
    */
   public static String regLine(RegVal val) {
      String name = regName(val.getName());
      byte [] raw = val.getValueRaw();
      switch (val.getType()) {
         case RegVal.REG_SZ:    return name + "=\"" + regEscape(val.toString()) + "\"";
         case RegVal.REG_DWORD: return name + "=dword:" + String.format("%08x", Converter.byteArrayToInt(raw));
         case RegVal.REG_BINARY: return name + "=hex:" + Converter.byteArrayToHexString(raw, raw.length);
         default: return name + "=hex(" + Integer.toHexString(val.getType()) + "):"
                         + Converter.byteArrayToHexString(raw, raw.length);
      }
   }

   /**
    * <p>A value name as a .reg line starts with it: @ for the default value, else "name".</p>
    */
   public static String regName(String name) {
      return name.equals("") ? "@" : "\"" + regEscape(name) + "\"";
   }

   private static String regEscape(String text) {
      return text.replace("\\", "\\\\").replace("\"", "\\\"");
   }

   /**
    * <p>Counts a user of the security record up or down.</p>
    */
   private void addSecurityRef(int delta) {
      if (secOff != -1 && header.buffer != null) {
         int refs = 0x1000 + secOff + 16;
         Converter.intToByteArray(Converter.byteArrayToInt(header.buffer, refs) + delta, header.buffer, refs);
      }
   }

   /**
    * <p>Frees the key with its subkeys and values.</p>
    */
   public void cleanup() {
      if (childList != null) {
         childList.cleanup();
      }
      if (valList != null) {
         valList.cleanup();
      }
      addSecurityRef(-1);
      deallocate();
   }

   /**
    * <p>Writes the key, its lists, values and subkeys into the buffer.</p>
    */
   public void commit(byte [] buffer) {
      write(buffer, absOffset);
      if (childList != null) {
         childList.commit(buffer);
      }
      if (valList != null) {
         valList.commit(buffer);
      }
   }
}
