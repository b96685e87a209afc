package reg;

/**
 * <p>Anything of a hive that is read from and written to the file buffer: the base block
 * (RegHeader) and every cell (RegCell).</p>
 */
public abstract class RegEntity {

   public abstract void read(byte [] buff, int offset);

   public abstract void write(byte [] buff, int offset);
}
