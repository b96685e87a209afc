package reg;

/**
 * <p>One cell of an hbin.</p>
 * <pre>
 *     0- 3: Size (negative while allocated, counting these 4 bytes)
 *     4- N: Content, usually starting with a two-letter signature
 * </pre>
 * <p>absOffset is the position of the size field in the whole file buffer, i.e. 0x1000 plus the
 * offset the file stores.</p>
 */
public class RegCell extends RegEntity {
   protected RegHeader header;
   protected RegCell owner;
   protected int size;
   protected int absOffset;
   /** Index of the hbin in RegHeader.storage, -1 until known. */
   int binIndex = -1;
   private static final String [] SIGNATURES = {"nk", "vk", "lf", "lh", "ri", "li", "sk", "db"};

   public RegCell() {
   }

   RegCell(int offset, int size) {
      absOffset = offset;
      this.size = size;
   }

   public void read(byte [] buff, int offset) {
      absOffset = offset;
      size = Converter.byteArrayToInt(buff, offset);
   }

   public void write(byte [] buff, int offset) {
      Converter.intToByteArray(getSize(), buff, offset);
   }

   public int getOffset() {
      return absOffset;
   }

   public void setOffset(int offset) {
      absOffset = offset;
   }

   public int getSize() {
      return size;
   }

   public RegCell getOwner() {
      return owner;
   }

   /**
    * <p>Takes a free cell of this cell's size from the hive and moves this cell there.</p>
    */
   public void allocate() {
      RegCell cell = header.allocate(getSize());
      absOffset = cell.getOffset();
      binIndex = cell.binIndex;
   }

   public void deallocate() {
      header.deallocate(this);
      binIndex = -1;
   }

   /**
    * <p>For a cell whose size changed: frees the old place and takes a new one.</p>
    */
   public void reallocate() {
      deallocate();
      allocate();
   }

   /**
    * <p>Identifies the record at offset by its signature: 1 "nk", 2 "vk", 3 "lf", 4 "lh", 5 "ri",
    * 6 "li", 7 "sk", 8 "db", 0 anything else.</p>
    */
   public static int identify(byte [] buff, int offset) {
      String sig = new String(buff, offset + 4, 2, java.nio.charset.StandardCharsets.ISO_8859_1);
      for (int i = 0; i < SIGNATURES.length; i++) {
         if (SIGNATURES[i].equals(sig)) return i + 1;
      }
      return 0;
   }
}
