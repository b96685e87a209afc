/*
 * Holds the entry count that every subkey-list cell shares. read and write handle the base cell's
 * fields first and then the count at bytes 6-7. Subclasses supply the entries and the lookup,
 * editing and commit of keys.
 */
package reg;

import java.util.Vector;

/**
 * <p>Base of the subkey lists "li", "lf", "lh" and "ri".</p>
 * <pre>
 *     0- 3: Size
 *     4- 5: Marker
 *     6- 7: Number of entries
 *     8- N: Entries
 * </pre>
 */
public abstract class RegKeyList extends RegCell {
   protected int entNum;

   public RegKeyList() {
   }

   public RegKeyList(byte [] buff, int offset) {
      // The count is an unsigned 16-bit field. Masking with 0xffff turns a stored 0xFFFF into
      // 65535 rather than -1.
      entNum = Converter.byteArrayToShort(buff, offset + 6) & 0xffff;
   }

   public void read(byte [] buff, int offset) {
      super.read(buff, offset);
      entNum = Converter.byteArrayToShort(buff, offset + 6) & 0xffff;
   }

   public void write(byte [] buff, int offset) {
      super.write(buff, offset);
      Converter.shortToByteArray((short) entNum, buff, offset + 6);
   }

   public abstract RegKey getKey(String name);

   public abstract Vector <RegKey> getSubkeys();

   public abstract void addKey(RegKey key);

   public abstract void removeKey(String name);

   public abstract void moveKey(String newKeyName);

   public abstract void cleanup();

   public abstract void commit(byte [] buffer);
}
