package reg;

import java.nio.charset.StandardCharsets;

/**
 * <p>Static helpers that turn the little-endian numbers and strings of a hive into Java values and
 * back.</p>
 */
public class Converter {

   /** Milliseconds between 1601-01-01 (FILETIME) and 1970-01-01 (Java). */
   private static final long EPOCH_DIFF = 11644473600000L;

   /**
    * <p>Reads up to len bytes little-endian, stopping at the end of the array.</p>
    */
   private static long readLE(byte [] buff, int offset, int len) {
      long result = 0;
      for (int i = Math.min(len, buff.length - offset) - 1; i >= 0; i--) {
         result = (result << 8) | (buff[offset + i] & 0xff);
      }
      return result;
   }

   private static void writeLE(long value, byte [] buff, int offset, int len) {
      for (int i = 0; i < len; i++) {
         buff[offset + i] = (byte) (value >> (8 * i));
      }
   }

   public static int byteArrayToInt(byte [] buff, int offset) {
      return (int) readLE(buff, offset, 4);
   }

   /**
    * <p>Also takes arrays shorter than 4 bytes, as inline data is.</p>
    */
   public static int byteArrayToInt(byte [] bytes) {
      return byteArrayToInt(bytes, 0);
   }

   public static short byteArrayToShort(byte [] buff, int offset) {
      return (short) readLE(buff, offset, 2);
   }

   public static long byteArrayToLong(byte [] buff, int offset) {
      return readLE(buff, offset, 8);
   }

   public static void intToByteArray(int value, byte [] buff, int offset) {
      writeLE(value, buff, offset, 4);
   }

   public static void intToByteArray(int value, byte [] buff) {
      intToByteArray(value, buff, 0);
   }

   public static void shortToByteArray(short value, byte [] buff, int offset) {
      writeLE(value, buff, offset, 2);
   }

   public static void longToByteArray(long value, byte [] buff, int offset) {
      writeLE(value, buff, offset, 8);
   }

   public static void strToByteArray(String str, byte [] buff, int offset) {
      byte [] arr = str.getBytes(StandardCharsets.ISO_8859_1);
      System.arraycopy(arr, 0, buff, offset, arr.length);
   }

   /** Rounds up to the next multiple of 8, the cell granularity. */
   public static int round8(int value) {
      return (value + 7) & ~7;
   }

   /**
    * <p>The first len bytes as "01,ff,0d", the form a .reg file and createValue take.</p>
    */
   public static String byteArrayToHexString(byte [] bytes, int len) {
      StringBuilder result = new StringBuilder();
      for (int i = 0; i < len && i < bytes.length; i++) {
         if (i > 0) result.append(',');
         result.append(String.format("%02x", bytes[i] & 0xff));
      }
      return result.toString();
   }

   /**
    * <p>Reads "01,ff,0d" (commas, blanks and line breaks are ignored) into bytes.</p>
    */
   public static byte [] hexStringToByteArray(String hex) {
      String cleaned = hex.replaceAll("[,\\s]", "");
      byte [] bytes = new byte[cleaned.length() / 2];
      for (int i = 0; i < bytes.length; i++) {
         bytes[i] = (byte) Integer.parseInt(cleaned.substring(2 * i, 2 * i + 2), 16);
      }
      return bytes;
   }

   /**
    * <p>"0x" and two hex digits per byte of the data length: 10 with length 4 gives
    * "0x0000000a". The inline flag of a length is ignored.</p>
    */
   public static String decimalToHexNumber(long value, int dataLen) {
      int len = dataLen & 0x7fffffff;
      long masked = len >= 8 ? value : value & ((1L << (8 * len)) - 1);
      return String.format("0x%0" + (2 * len) + "x", masked);
   }

   /** Java milliseconds to a Windows FILETIME (100 ns steps since 1601). */
   public static long systemTimeToFileTime(long millis) {
      return (millis + EPOCH_DIFF) * 10000;
   }

   /**
    * <p>Drops a leading "HKEY_..." element, as .reg files name the hive, and surrounding
    * backslashes: "HKEY_LOCAL_MACHINE\SOFTWARE\Classes\" gives "SOFTWARE\Classes".</p>
    */
   public static String preformatPath(String path) {
      String result = path;
      if (result.toUpperCase().startsWith("HKEY_")) {
         int p = result.indexOf('\\');
         result = p == -1 ? "" : result.substring(p + 1);
      }
      while (result.startsWith("\\")) result = result.substring(1);
      while (result.endsWith("\\")) result = result.substring(0, result.length() - 1);
      return result;
   }
}
