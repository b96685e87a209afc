package reg;

import java.util.Vector;

/**
 * <p>Diese Klasse repräsentiert eine "ri"-Liste in einer Registrydatei.</p>
 * <pre>
 *     0- 3: KeyListSize - i-Zelle, Größe
 *     4- 5: "ri" (= 0x6972), Marker
 *     6- 7: Anzahl der Einträge im Array
 *     8-11: 1. Offset einer Unterliste (relativ zu 0x1000)
 *          ...
 *     N-M: weitere Offsets
 * </pre>
 *
 * <p>Die "ri"-Zelle ist quasi die Wurzel-Subkey-Liste, die auf die einzelnen Keylisten verweist.</p>
 *
 */
public class RegKeyListRI extends RegKeyList {
   private Vector <Integer> localOffs;
   private Vector <RegKeyList> childList;

   /**
    * <p>Instanziert ein neues RegKeyListRI-Objekt.</p>
    * <p>Diese Variante baut eine neue aus dem Byte-Array ausgelesene Indexliste auf.</p>
    * @param head <i>RegHeader</i>, Details über die aktuelle Registrydatei
    * @param myParent <i>RegKey</i>, Diese Schlüsselinstanz gehört zu.
    * @param buff <i>byte[]</i>, Byte-Array
    * @param offset <i>int</i>, <u>Relativer</u> Offset des Schlüssels in der Datei.
    */
   public RegKeyListRI(RegHeader head, RegKey myParent, byte [] buff, int offset) {
      super(buff,offset);

      header = head;
      owner = myParent;

      read(buff, offset);

      childList = new Vector <RegKeyList> (entNum);
      for (int i=0;i<entNum;i++) {
         // Typ der verwiesenen Unterliste ermitteln:
         int theOffset = 0x1000+localOffs.elementAt(i);
         int sklType = RegCell.identify(buff,theOffset);
         switch (sklType) {
            case 3 : childList.add(new RegKeyListLF(header,this,buff,theOffset)); // "lf"
                     break;
            case 4 : childList.add(new RegKeyListLH(header,this,buff,theOffset)); // "lh"
                     break;
            case 6 : childList.add(new RegKeyListLI(header,this,buff,theOffset)); // "li"
                     break;
         }
      }
   }

   /**
    * <p>Gibt den Subkey mit dem Namen <i>name</i> aus der Objektinstanz zurück.</p>
    * @param name <i>String</i>, Der Schlüsselname.
    * @return <i>RegKey</i>
    */
   public RegKey getKey(String name) {
      for (int i=0;i<childList.size();i++) {
         RegKey tmp = childList.elementAt(i).getKey(name);
         if (tmp != null) return tmp;
      }
      return null;
   }

   public void read(byte [] buff, int offset) {
      super.read(buff,offset);

      localOffs = new Vector <Integer> (entNum);
      for (int i=0;i<entNum;i++) {
         localOffs.add(Converter.byteArrayToInt(buff,offset+8+i*4));
      }
   }

   public void write(byte [] buff, int offset) {
      super.write(buff,offset);

      Converter.shortToByteArray((short) 0x6972,buff,offset+4); // "ri"

      for (int i=0;i<localOffs.size();i++) {
         Converter.intToByteArray(localOffs.elementAt(i),buff,offset+8+i*4);
      }
   }

   /**
    * <p>Gibt die Schlüsselliste als Vector zurrück.</p>
    * @return <i>Vector <RegKey></i>
    */
   public Vector <RegKey> getSubkeys() {
      Vector <RegKey> retval = new Vector <RegKey> (childList.size()*5);
      for (int i=0;i<childList.size();i++) {
         retval.addAll(childList.elementAt(i).getSubkeys());
      }
      return retval;
   }

   /**
    * <p>Fügt einen RegKey in die passende Unterliste ein.</p>
    * @param key <i>RegKey</i>, Der hinzuzufügende RegSchlüssel.
    */
   public void addKey(RegKey key) {
      String keyName = key.getKeyName().toUpperCase();
      RegKeyList theItem = null;
      String actName;
      int i,idx;
      boolean unset;
      // Zuerst muss die passende Liste gefunden werden (sonst die letzte):
      i = 0;
      unset = true;
      idx = childList.size()-1;
      while ((i<childList.size()) && (unset) ) {
         theItem = childList.elementAt(i);
         Vector <RegKey> act = theItem.getSubkeys();
         actName = act.elementAt(act.size()-1).getKeyName();
         if (actName.toUpperCase().compareTo(keyName) > 0) {
            unset=false;
            idx = i;
         }
         i++;
      }

      if (theItem != null) {
         theItem.addKey(key);
         theItem.reallocate();
         localOffs.setElementAt(theItem.getOffset()-0x1000,idx);
      }
   }

   /**
    * <p>Entfernt einen Schlüssel aus der Schlüsselliste.</p>
    * @param name <i>String</i>, Der Schlüsselname.
    */
   public void removeKey(String name) {
      RegKeyList theItem = null;
      String actName;
      int i,idx;
      // Zuerst muss die Liste gefunden werden, die diesen Schlüssel enthält:
      idx = 0;
      boolean found = false;
      while ((idx<childList.size())) {
         theItem = childList.elementAt(idx);
         Vector <RegKey> act = theItem.getSubkeys();
         for (i=0;i<act.size();i++) {
            actName = act.elementAt(i).getKeyName();
            if (actName.equalsIgnoreCase(name)) {
               found = true;
               break;
            }
         }
         if (found) {
            break;
         }
         idx++;
      }

      if (theItem != null && found) {
         theItem.removeKey(name);
         // Eine leere Unterliste fällt weg, denn addKey braucht in jeder einen letzten Schlüssel:
         if (theItem.getSubkeys().isEmpty()) {
            theItem.cleanup();
            childList.removeElementAt(idx);
            localOffs.removeElementAt(idx);
            entNum--;
            return;
         }
         theItem.reallocate();
         localOffs.setElementAt(theItem.getOffset()-0x1000,idx);
      }
   }

   public void cleanup() {
      for (int i=0;i<childList.size();i++) {
         childList.elementAt(i).cleanup();
      }
      deallocate();
   }

   public void commit(byte[] buffer) {
      write(buffer, absOffset);
      for (int i=0;i<childList.size();i++) {
         childList.elementAt(i).commit(buffer);
      }
   }

   public void moveKey(String newKeyName) {
   }
}
