package reg;

/**
 * <p>An "lh" list: like "lf", but the hint is a hash of the upper-case name.</p>
 * <pre>
 *     4- 5: "lh" (= 0x686C)
 *    12-15: 1st hint: hash = hash * 37 + each upper-case character
 * </pre>
 */
public class RegKeyListLH extends RegKeyListLF {

   public RegKeyListLH(RegHeader head, RegCell myParent, byte [] buff, int offset) {
      super(head, myParent, buff, offset);
   }

   protected int hint(String name) {
      int hash = 0;
      for (char c : name.toUpperCase().toCharArray()) {
         hash = hash * 37 + c;
      }
      return hash;
   }

   public void write(byte [] buff, int offset) {
      super.write(buff, offset);
      Converter.shortToByteArray((short) 0x686C, buff, offset + 4); // "lh"
   }
}
