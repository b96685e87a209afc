package reg;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * <p>The data cell of a value.</p>
 * <pre>
 *     0- 3: Size
 *     4- N: Data
 * </pre>
 * <p>Data over 16344 bytes may lie in a "db" record (big data):</p>
 * <pre>
 *     0- 3: Size
 *     4- 5: "db"
 *     6- 7: Number of segments
 *     8-11: Offset of a list of the segments' offsets (relative to 0x1000)
 * </pre>
 */
public class RegData extends RegCell {
   private static final int SEGMENT = 16344;
   private byte [] data;
   /** The segment list and the segments of a "db" record; null for a plain data cell. */
   private Vector <RegCell> parts;

   /**
    * <p>A new data cell, <u>not allocated yet</u>.</p>
    * @param head <i>RegHeader</i>, the hive
    * @param bytes <i>byte[]</i>, the data
    */
   public RegData(RegHeader head, byte [] bytes) {
      header = head;
      data = bytes;
      size = -Converter.round8(4 + data.length);
   }

   /**
    * <p>Reads a data cell or a "db" record.</p>
    * @param head <i>RegHeader</i>, the hive
    * @param buff <i>byte[]</i>, the hive's buffer
    * @param offset <i>int</i>, absolute offset of the cell
    * @param len <i>int</i>, length of the data
    */
   public RegData(RegHeader head, byte [] buff, int offset, int len) {
      header = head;
      read(buff, offset);
      data = new byte[len];
      if (len > Math.abs(size) - 4 && identify(buff, offset) == 8) {
         int count = Converter.byteArrayToShort(buff, offset + 6) & 0xffff;
         int list = 0x1000 + Converter.byteArrayToInt(buff, offset + 8);
         parts = new Vector <RegCell> ();
         parts.add(new RegCell(list, 0));
         for (int i = 0, pos = 0; i < count && pos < len; i++) {
            int segment = 0x1000 + Converter.byteArrayToInt(buff, list + 4 + 4 * i);
            int n = Math.min(SEGMENT, len - pos);
            System.arraycopy(buff, segment + 4, data, pos, n);
            parts.add(new RegCell(segment, 0));
            pos += n;
         }
      } else {
         System.arraycopy(buff, offset + 4, data, 0, Math.min(len, buff.length - offset - 4));
      }
   }

   /**
    * <p>Builds the data from text, as createValue and a .reg file give it.</p>
    * <ul><li>REG_DWORD: "0x…" hex or decimal; only the number before the first space counts, so
    *         that a displayed "0x0000000a (10)" works.</li>
    *     <li>REG_QWORD: the same, in 8 bytes.</li>
    *     <li>REG_LINK: UTF-16LE.</li>
    *     <li>Any other type, and a number given as a byte list: hex bytes such as "01,ff,0d".</li>
    * </ul>
    */
   public RegData(RegHeader head, Object value, int type) {
      header = head;
      String text = value.toString().trim();
      boolean byteList = text.contains(",");
      if ((type == RegVal.REG_DWORD || type == RegVal.REG_DWORD_BIG_ENDIAN) && !byteList) {
         data = new byte[4];
         Converter.intToByteArray((int) parseNumber(text), data);
      } else if (type == RegVal.REG_QWORD && !byteList) {
         data = new byte[8];
         Converter.longToByteArray(parseNumber(text), data, 0);
      } else if (type == RegVal.REG_LINK) {
         data = text.getBytes(StandardCharsets.UTF_16LE);
      } else {
         data = Converter.hexStringToByteArray(text);
      }
      size = -Converter.round8(4 + data.length);
   }

   private static long parseNumber(String text) {
      int p = text.indexOf(' ');
      String num = p == -1 ? text : text.substring(0, p);
      if (num.toLowerCase().startsWith("0x")) {
         return Long.parseUnsignedLong(num.substring(2), 16);
      }
      return Long.parseLong(num);
   }

   public byte [] getData() {
      return data;
   }

   /**
    * <p>Frees the cell, and for a "db" record its list and segments too.</p>
    */
   public void cleanup() {
      if (parts != null) {
         for (RegCell part : parts) {
            header.deallocate(part);
         }
      }
      deallocate();
   }

   /**
    * <p>Writes the data; a "db" record stays as it was read.</p>
    */
   public void commit(byte [] buffer) {
      if (parts == null) {
         write(buffer, absOffset);
         System.arraycopy(data, 0, buffer, absOffset + 4, data.length);
      }
   }
}
