package reg;

import java.util.Vector;

/**
 * <p>Diese Klasse repräsentiert eine "li"-Liste in einer Registrydatei.</p>
 * <pre>
 *     0- 3: KeyListSize - i-Zelle, Größe
 *     4- 5: "li" (= 0x696C), Marker
 *     6- 7: Anzahl der Einträge im Array
 *     8-11: 1. Subkey-Offset (relativ zu 0x1000)
 *          ...
 *     N-M: weitere Subkey-Offsets
 * </pre>
 *
 */
public class RegKeyListLI extends RegKeyList {
   protected Vector <Integer> localOffs;
   protected Vector <RegKey> subkeys;


      /**
       * <p>Instanziert ein neues RegKeyListLI-Objekt.</p>
       * <p>Da die einzelnen Schlüssel direkt im Vector subkeys abgelegt werden, ist die Implementation
       * sehr Speicher- und geschwindigkeitsintensiv, wenn die Indexliste sehr groß ist !</p>
       * @param head <i>RegHeader</i>, Details über die aktuelle Registrydatei
       * @param myParent <i>RegCell</i>, Diese Schlüssellisteninstanz gehört zu.
       * @param buff <i>byte[]</i>, Byte-Array
       * @param offset <i>int</i>, <u>Relativ</u>er Offset des Schlüssels in der Datei.
       */
      public RegKeyListLI(RegHeader head, RegCell myParent, byte [] buff, int offset) {
         super(buff,offset);
         header = head;
         owner = myParent;
         read(buff,offset);
         subkeys = new Vector <RegKey> (entNum);
         for (int i=0;i<entNum;i++) {
            subkeys.add(new RegKey(header, owner, buff, 0x1000+localOffs.elementAt(i)));
         }
      }

      /**
       * <p>Instanziert ein neues RegkeyListLI-Objekt.</p>
       * <p>Diese Schlüssellisten-Variante wird automatisch beim Erzeugen eines Schlüssels benutzt.</p>
       * <p>Diese Variante baut eine neue Schlüssellistenzelle auf.</p>
       * @param head <i>RegHeader</i>, Details über die aktuelle Registrydatei
       * @param key <i>RegKey</i>, Das Schlüsselobjekt, auf die sich die Schlüsselliste bezieht.
       */
      public RegKeyListLI(RegHeader head, RegKey key) {
         header = head;
         if (key==null) {
            localOffs = new Vector <Integer> ();
            subkeys = new Vector <RegKey> ();
         } else {
            localOffs = new Vector <Integer> ();
            localOffs.add(key.getOffset()-0x1000);
            subkeys = new Vector <RegKey> ();
            subkeys.add(key);
            entNum = 1;
            size = -Converter.round8(12);
         }
      }

      /**
       * <p>Gibt den Subkey mit dem Namen <i>name</i> aus der Objektinstanz zurück.</p>
       * @param name <i>String</i>, Der Schlüsselname.
       * @return <i>RegKey</i>
       */
      public RegKey getKey(String name) {
         for (int i=0;i<subkeys.size();i++) {
            if (subkeys.elementAt(i).getKeyName().equalsIgnoreCase(name)) return subkeys.elementAt(i);
         }
         return null;
      }


   /**
    * <p>Liest eine Keylist-Zelle ein und baut den Offset-Vector neu auf.</p>
    * @param buff <i>byte[]</i>, Byte-Array
    * @param offset <i>int</i>, Relativer Offset, an dem die Liste beginnt.
    */
   public void read(byte [] buff, int offset) {
      super.read(buff,offset);

      localOffs = new Vector <Integer> (entNum);
      for (int i=0;i<entNum;i++) {
         localOffs.add(Converter.byteArrayToInt(buff,offset+8+i*4));
      }
   }

   /**
    * <p>Schreibt die aktuelle Zelle in das Array buff. Dafür werden die einzelnen Offsets hintereinander
    * im Array geschrieben.</p>
    * @param buff <i>byte[]</i>, Byte-Array
    * @param offset <i>int</i>, Relativer Offset, an dem die Liste beginnen soll.
    */
   public void write(byte [] buff, int offset) {
      super.write(buff,offset);

      Converter.shortToByteArray((short) 0x696C,buff,offset+4); // "li"

      for (int i=0;i<localOffs.size();i++) {
         Converter.intToByteArray(localOffs.elementAt(i),buff,offset+8+i*4);
      }
   }

   /**
    * <p>Gibt die Schlüsselliste als Vector zurrück.</p>
    * @return <i>Vector <RegKey></i>
    */
   public Vector <RegKey> getSubkeys() {
      return subkeys;
   }

   /**
    * <p>Fügt einen RegKey in die Liste subkeys <u>sortiert</u> ein.</p>
    * @param key <i>RegKey</i>, Der hinzuzufügende RegSchlüssel.
    */
   public void addKey(RegKey key) {
      if (key==null) throw new NullPointerException();
      String cmp = key.getKeyName();
      boolean inserted = false;

      for (int j=0;j<entNum;j++) {
         if (cmp.compareToIgnoreCase(subkeys.elementAt(j).getKeyName()) < 0) {
            subkeys.insertElementAt(key,j);
            localOffs.insertElementAt(key.getOffset()-0x1000,j);
            inserted = true;
            break;
         }
      }

      if (!inserted) {
         subkeys.add(key);
         localOffs.add(key.getOffset()-0x1000);
      }
      entNum++;
      size = -Converter.round8(8+4*entNum);
   }

   /**
    * <p>Entfernt einen Schlüssel aus der Schlüsselliste.</p>
    * @param name <i>String</i>, Der Schlüsselname.
    */
   public void removeKey(String name) {
      for (int i=0;i<subkeys.size();i++) {
         if (subkeys.elementAt(i).getKeyName().equalsIgnoreCase(name)) {
            localOffs.remove(i);
            subkeys.remove(i);
            entNum--;

            size = -Converter.round8(8+4*entNum);
            return;
         }
      }
   }

   public void cleanup() {
      for (int i=0;i<subkeys.size();i++) {
         subkeys.elementAt(i).cleanup();
      }
      deallocate();
   }

   public void commit(byte[] buffer) {
      write(buffer, absOffset);
      for (int i=0;i<subkeys.size();i++) {
         subkeys.elementAt(i).commit(buffer);
      }
   }

   public void moveKey(String newKeyName) {
      RegKey tmpk = null;
      int j;

      for (j=0;j<entNum;j++) {
         if (newKeyName.compareToIgnoreCase(subkeys.elementAt(j).getKeyName()) == 0) {
            tmpk = subkeys.elementAt(j);
            localOffs.removeElementAt(j);
            subkeys.removeElementAt(j);
            break;
         }
      }

      boolean inserted=false;

      for (j=0;j<entNum-1;j++) {
         if (newKeyName.compareToIgnoreCase(subkeys.elementAt(j).getKeyName()) < 0) {
            subkeys.insertElementAt(tmpk,j);
            localOffs.insertElementAt(tmpk.getOffset()-0x1000,j);
            inserted = true;
            break;
         }
      }

      if (!inserted) {
         subkeys.add(tmpk);
         localOffs.add(tmpk.getOffset()-0x1000);
      }
   }
}
