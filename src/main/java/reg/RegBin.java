package reg;

import java.util.Map;
import java.util.TreeMap;

/**
 * <p>One hbin: a block of the hive that holds cells.</p>
 * <pre>
 *     0- 3: "hbin"
 *     4- 7: Offset of this hbin from the first one
 *     8-11: Size of this hbin
 *    12-31: Reserved, time stamp
 *    32- N: Cells
 * </pre>
 * <p>It keeps the signed size of every cell by absolute offset (negative: taken, positive:
 * free), so free space of the file is used again.</p>
 */
public class RegBin {
   private final int offFromFirst, size;
   private final TreeMap <Integer, Integer> cells = new TreeMap <Integer, Integer> ();
   private int reserve = -1;

   /**
    * @param buffer <i>byte[]</i>, the whole hive
    * @param offset <i>int</i>, absolute offset of the hbin
    */
   public RegBin(byte [] buffer, int offset) {
      offFromFirst = Converter.byteArrayToInt(buffer, offset + 4);
      size = Converter.byteArrayToInt(buffer, offset + 8);
      int pos = offset + 32;
      while (pos < offset + size) {
         int cellSize = Converter.byteArrayToInt(buffer, pos);
         if (cellSize == 0) break;
         cells.put(pos, cellSize);
         pos += Math.abs(cellSize);
      }
   }

   public int getSize() {
      return size;
   }

   public int getOffFromFirst() {
      return offFromFirst;
   }

   /**
    * <p>The smallest free cell that holds size bytes, or null.</p>
    */
   public RegCell findFree(int size) {
      RegCell best = null;
      for (Map.Entry <Integer, Integer> cell : cells.entrySet()) {
         int free = cell.getValue();
         if (free >= size && (best == null || free < best.getSize())) {
            best = new RegCell(cell.getKey(), free);
            if (free == size) break;
         }
      }
      return best;
   }

   /**
    * <p>Takes the front of the free cell at offset; the rest stays free.</p>
    */
   public RegCell allocate(int offset, int size) {
      int free = cells.get(offset);
      cells.put(offset, -size);
      if (free > size) {
         cells.put(offset + size, free - size);
      }
      return new RegCell(offset, -size);
   }

   /**
    * <p>Frees the cell at offset and joins it with free neighbours.</p>
    */
   public void deallocate(int offset) {
      Integer cellSize = cells.get(offset);
      if (cellSize == null) return;
      int start = offset;
      int len = Math.abs(cellSize);
      Integer next = cells.get(offset + len);
      if (next != null && next > 0) {
         cells.remove(offset + len);
         len += next;
      }
      Map.Entry <Integer, Integer> prev = cells.lowerEntry(offset);
      if (prev != null && prev.getValue() > 0 && prev.getKey() + prev.getValue() == offset) {
         start = prev.getKey();
         len += prev.getValue();
         cells.remove(offset);
      }
      cells.put(start, len);
   }

   public int getFreeBlocks() {
      int count = 0;
      for (int cellSize : cells.values()) {
         if (cellSize > 0) count++;
      }
      return count;
   }

   public int getTakenBlocks() {
      return cells.size() - getFreeBlocks();
   }

   /**
    * <p>Takes the free cell of the hbin as a reserve, so that nothing else is placed there.</p>
    */
   public void createReserve() {
      for (Map.Entry <Integer, Integer> cell : cells.entrySet()) {
         if (cell.getValue() > 0) {
            reserve = cell.getKey();
            cell.setValue(-cell.getValue());
            return;
         }
      }
   }

   public void freeReserve() {
      if (reserve != -1) {
         deallocate(reserve);
         reserve = -1;
      }
   }

   /**
    * <p>Writes the hbin header and the size field of every cell.</p>
    */
   public void commit(byte [] buffer) {
      int start = 0x1000 + offFromFirst;
      Converter.strToByteArray("hbin", buffer, start);
      Converter.intToByteArray(offFromFirst, buffer, start + 4);
      Converter.intToByteArray(size, buffer, start + 8);
      for (Map.Entry <Integer, Integer> cell : cells.entrySet()) {
         Converter.intToByteArray(cell.getValue(), buffer, cell.getKey());
      }
   }
}
