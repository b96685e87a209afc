package reg;

import java.util.Vector;

/**
 * <p>Fasst verschiedene Values zu einer Liste zusammen.</p>
 * <p>Ein <strong>RegValList</strong>-Objekt kann keine anderen RegCell-Objekte enthalten. Hier sind es
 * immer RegVal-Objekte !</p>
 * <pre>
 *     0- 3: ValLen
 *     4- N: Offsets der Werte (relativ zu 0x1000)
 * </pre>
 *
 *
 */
public class RegValList extends RegCell {

   private Vector <Integer> localOffs;
   private int entNum;
   private Vector <RegVal> values;

   /**
    * <p>Instanziert eine neue RegValList-Objektinstanz.
    * @param head <i>RegHeader</i>, Details über die aktuelle Registrydatei
    * @param theParent <i>RegCell</i>, Diese Schlüsselinstanz gehört zu.
    * @param buff <i>byte[]</i>, Byte-Array
    * @param offset <i>int</i>, <u>Relativer</u> Offset des Schlüssels in der Datei.
    * @param num <i>int</i>, Der Offset kann aus einem RegKey genommen werden: dort kann die Länge der
    *        Liste genommen werden. Diese muss dann als Attribut übergeben werden.
    */
   public RegValList(RegHeader head, RegCell theParent, byte [] buff, int offset, int num) {
      header = head;
      owner = theParent;
      if (header==null) { // allokiert nicht eingelesen !
         entNum = 1;
      }
      entNum = num;
      read(buff,offset);

      values = new Vector <RegVal> (entNum);
      for (int i=0;i<entNum;i++) {
         values.add(new RegVal(header,owner,buff,0x1000+localOffs.elementAt(i)));
      }
      sort();
      // Nicht allokiert !
   }

   /**
    * <p>Konstruiert eine neue RegValList-Instanz. Diese enthält nur ein Element und ist <u>noch nicht allokiert</u>.</p>
    * @param head <i>RegHeader</i>, Details über die aktuelle Registrydatei
    * @param theParent <i>RegCell</i>, Diese Liste gehört zu.
    * @param val <i>RegVal</i>, Das den Wert enthaltene Objekt.
    */
   public RegValList(RegHeader head, RegCell theParent, RegVal val) {
      header = head;
      owner = theParent;
      if (header==null) { // allokiert nicht eingelesen !
         entNum = 1;
      }
      entNum = 1;
      values = new Vector <RegVal> ();
      values.add(val);
      localOffs = new Vector <Integer> ();
      localOffs.add(val.getOffset()-0x1000);
      size = -8;
   }

   public void read(byte [] buff, int offset) {
      super.read(buff,offset);

      localOffs = new Vector <Integer> (entNum);
      for (int i=0;i<entNum;i++) {
         localOffs.add(Converter.byteArrayToInt(buff,offset+4+i*4));
      }
   }

   public void write(byte [] buff, int offset) {
      super.write(buff,offset);

      for (int i=0;i<localOffs.size();i++) {
         Converter.intToByteArray(localOffs.elementAt(i),buff,offset+4+i*4);
      }
   }

   public RegVal getVal(String name) {
      for (int i=0;i<values.size();i++) {
         if (values.elementAt(i).getName().equals(name)) return values.elementAt(i);
      }
      return null;
   }

   public Vector <RegVal> getVals() {
      return values;
   }

   public void addValue(RegVal val) {
      if (val==null) throw new NullPointerException();
      String cmp = val.getName();
      boolean inserted = false;

      for (int j=0;j<entNum;j++) {
         if (cmp.compareToIgnoreCase(values.elementAt(j).getName()) < 0) {
            values.insertElementAt(val,j);
            localOffs.insertElementAt(val.getOffset()-0x1000,j);
            inserted = true;
            break;
         }
      }

      if (!inserted) {
         values.add(val);
         localOffs.add(val.getOffset()-0x1000);
      }
      entNum++;
      size = -Converter.round8(4+4*entNum);
   }

   public void removeValue(String name) {
      for (int i=0;i<values.size();i++) {
         if (values.elementAt(i).getName().equals(name)) {
            localOffs.remove(i);
            values.remove(i);
            entNum--;
            size = -Converter.round8(4+4*entNum);
            return;
         }
      }
   }

   /**
    * <p>Gibt alle Werte (und sich selber) frei.</p>
    */
   public void cleanup() {
      for (int i=0;i<values.size(); i++) {
         values.elementAt(i).cleanup();
      }
      deallocate();
   }

   public void commit(byte[] buffer) {
      write(buffer, absOffset);
      for (int i=0;i<values.size();i++) {
         values.elementAt(i).commit(buffer);
      }
   }

   /**
    * <p>Extrahiert einen Wert an der Position <i>index</i> aus der Liste.</p>
    * @param index <i>int</i>, Der gesuchte Index.
    * @return <i>RegVal</i>
    */
   public RegVal getVal(int index) {
      if (index<0 || index>=values.size()) return null;
      else return values.elementAt(index);
   }

   /**
    * <p>Gebt die Anzahl der Elemente zurück, die in der Liste enthalten sind.</p>
    * @return <i>int</i>
    */
   public int getNumEntries() {
      return entNum;
   }

   /**
    * <p>Sortiert die values-Liste neu.</p>
    */
   public void sort() {
      // Selection-Sort nach Namen (ohne Groß-/Kleinschreibung):

      for (int i=0;i<values.size()-1;i++) {
         int min = i;
         // Den kleinsten finden:
         for (int j=min+1;j<values.size();j++) {
            // wenn values.elementAt(min) > values.elementAt(j):
            if (values.elementAt(min).getName().compareToIgnoreCase(
                                         values.elementAt(j).getName()) > 0) {
               min = j;
            }
         }
         // In beiden Listen an Position i verschieben:
         if (min != i) {
            RegVal tmpv = values.elementAt(min);
            int tmpi = localOffs.elementAt(min);

            localOffs.removeElementAt(min);
            values.removeElementAt(min);
            localOffs.insertElementAt(tmpi,i);
            values.insertElementAt(tmpv,i);
         }
      }
   }
}
