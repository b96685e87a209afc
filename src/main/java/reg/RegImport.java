package reg;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * <p>Reads a .reg file line by line: "Windows Registry Editor Version 5.00" files (UTF-16LE with a
 * byte-order mark) and "REGEDIT4" files (8-bit, also in hex(2) and hex(7) data). Comments (;) and
 * blank lines are passed over, and a line ending in a backslash goes on in the next one.</p>
 * <p>After getNextLine, a KEY line leaves its path in actKey ("-" and the path for a key to
 * delete); a VALUE line leaves the name in actValue (empty for @), the type in actType and the
 * data: "-" in actData for a value to delete; the bytes in actRawData for hex data; the text in
 * actData otherwise (a string without its quotes, a dword as "0x" and its digits, hex data as its
 * byte list).</p>
 */
public class RegImport {

   public enum LineType {
      KEY, VALUE, OTHER
   }

   public String actKey, actValue, actData;
   public int actType;
   public byte [] actRawData;
   private final BufferedReader reader;
   private boolean valid, regedit4;
   private LineType lineType = LineType.OTHER;

   public RegImport(String fileName) throws FileNotFoundException, IOException {
      InputStream in = new BufferedInputStream(new FileInputStream(fileName));
      in.mark(2);
      Charset charset = StandardCharsets.UTF_16LE;
      if (in.read() != 0xFF || in.read() != 0xFE) {
         in.reset();
         charset = StandardCharsets.ISO_8859_1;
      }
      reader = new BufferedReader(new InputStreamReader(in, charset));
      String first = reader.readLine();
      regedit4 = first != null && first.trim().equals("REGEDIT4");
      valid = regedit4 || first != null && first.trim().equals(RegKey.REG_HEADER);
      if (!valid) {
         reader.close();
      }
   }

   public boolean isValid() {
      return valid;
   }

   public LineType getLineType() {
      return lineType;
   }

   /**
    * <p>Reads the next key or value line; at the end of the file isValid turns false.</p>
    */
   public void getNextLine() throws IOException {
      lineType = LineType.OTHER;
      String line;
      do {
         line = reader.readLine();
         if (line == null) {
            valid = false;
            reader.close();
            return;
         }
         line = line.trim();
      } while (line.equals("") || line.startsWith(";"));
      while (line.endsWith("\\") && !line.startsWith("[")) {
         String next = reader.readLine();
         line = line.substring(0, line.length() - 1) + (next == null ? "" : next.trim());
      }
      if (line.startsWith("[")) {
         actKey = line.substring(1, line.lastIndexOf(']'));
         lineType = LineType.KEY;
         return;
      }
      StringBuilder name = new StringBuilder();
      int pos;
      if (line.startsWith("@")) {
         pos = 1;
      } else if (line.startsWith("\"")) {
         pos = unquote(line, 1, name, false);
      } else {
         return;
      }
      actValue = name.toString();
      String data = line.substring(line.indexOf('=', pos) + 1).trim();
      actData = data;
      actRawData = null;
      lineType = LineType.VALUE;
      if (data.equals("-")) {
         return;
      }
      if (data.startsWith("\"")) {
         StringBuilder text = new StringBuilder();
         unquote(data, 1, text, true);
         actType = RegVal.REG_SZ;
         actData = text.toString();
      } else if (data.startsWith("dword:")) {
         actType = RegVal.REG_DWORD;
         actData = "0x" + data.substring(6);
      } else if (data.startsWith("hex")) {
         int colon = data.indexOf(':');
         actType = data.charAt(3) == '(' ? Integer.parseInt(data.substring(4, colon - 1), 16) : RegVal.REG_BINARY;
         actData = data.substring(colon + 1);
         actRawData = Converter.hexStringToByteArray(actData);
         // REGEDIT4 gives the text of hex(2) and hex(7) in 8-bit characters; a hive holds UTF-16LE.
         if (regedit4 && (actType == RegVal.REG_EXPAND_SZ || actType == RegVal.REG_MULTI_SZ)) {
            actRawData = new String(actRawData, StandardCharsets.ISO_8859_1).getBytes(StandardCharsets.UTF_16LE);
         }
      }
   }

   /**
    * <p>Reads a quoted string from start (after the opening quote) to its closing quote.
    * keepQuote leaves \" escaped, as createValue takes a string.</p>
    * @return <i>int</i>, the position after the closing quote
    */
   private static int unquote(String line, int start, StringBuilder out, boolean keepQuote) {
      int i = start;
      while (i < line.length() && line.charAt(i) != '"') {
         char c = line.charAt(i);
         if (c == '\\' && i + 1 < line.length()) {
            c = line.charAt(++i);
            if (c == '"' && keepQuote) {
               out.append('\\');
            }
         }
         out.append(c);
         i++;
      }
      return i + 1;
   }
}
