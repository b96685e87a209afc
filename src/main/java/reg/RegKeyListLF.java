package reg;

import java.nio.charset.StandardCharsets;

/**
 * <p>An "lf" list: like "li", but each entry holds a hint after the key's offset.</p>
 * <pre>
 *     0- 3: Size
 *     4- 5: "lf" (= 0x666C)
 *     6- 7: Number of entries
 *     8-11: 1st subkey offset (relative to 0x1000)
 *    12-15: 1st hint: the first four characters of the name
 *          ...
 * </pre>
 */
public class RegKeyListLF extends RegKeyListLI {

   public RegKeyListLF(RegHeader head, RegCell myParent, byte [] buff, int offset) {
      super(head, myParent, buff, offset);
   }

   /**
    * <p>The hint stored beside a key's offset.</p>
    */
   protected int hint(String name) {
      return Converter.byteArrayToInt(name.getBytes(StandardCharsets.ISO_8859_1));
   }

   public void read(byte [] buff, int offset) {
      super.read(buff, offset);
      for (int i = 0; i < entNum; i++) {
         localOffs.set(i, Converter.byteArrayToInt(buff, offset + 8 + i * 8));
      }
   }

   public void write(byte [] buff, int offset) {
      super.write(buff, offset);
      Converter.shortToByteArray((short) 0x666C, buff, offset + 4); // "lf"
      for (int i = 0; i < localOffs.size(); i++) {
         Converter.intToByteArray(localOffs.elementAt(i), buff, offset + 8 + i * 8);
         Converter.intToByteArray(hint(subkeys.elementAt(i).getKeyName()), buff, offset + 12 + i * 8);
      }
   }

   /**
    * <p>Eight bytes an entry, whatever size the "li" code last set.</p>
    */
   public int getSize() {
      return -Converter.round8(8 + 8 * entNum);
   }
}
