package reg;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Vector;

/**
 * <p>Stellt einen einzigen Wert (value) in einer Windows-Registry dar.</p>
 * <pre>
 *     0- 3: ValLen
 *     4- 5: "vk" (= 0x6B76)
 *     6- 7: NameLen - kleiner 3 == standard
 *     8-11: DataSize
 *    12-15: Offset (einer data-Zelle)
 *    16-19: Typ
 *    20-21: Flags (0=normal, 1=standard)
 *    22-23: unbekannt, meist 0
 *    24-N : (NameLen Bytes) Name des Schlüssels in ASCII
 * </pre>
 *
 * <p>Wenn in <strong>DataSize</strong> das Bit 0x80000000 gesetzt ist, dann ist der Wert direkt in <strong>Offset</strong>
 * gespeichert.</p>
 * <p>Sonst zeigt <strong>Offset</strong> auf einen weitere Zelle "db" oder "db-list"
 * (db - Datenblock; db-list - Datenblockvektor)
 *
 */
public class RegVal extends RegCell {
   private short nameLen, flags;
   private int dataLen,dataOff,dataType;
   private String valName;
   private RegData data;
   // Es kann auch sein, dass die Daten direkt im Array liegen. In dem Fall muss das oberste
   // Bit gesetzt sein (0x80000000):
   private byte [] rawoffset = new byte[8]; // Max 8 byte für QWORD

   public static final int REG_NONE		= 0;  // Kein wert-typ
   public static final int REG_SZ			      = 1;  // Unicode-String
   public static final int REG_EXPAND_SZ		= 2;  // Unicode-String
   public static final int REG_BINARY               = 3;  // Binärdaten unbekannten Formats
   public static final int REG_DWORD		= 4;  // 32-Bit-Integer
   public static final int REG_DWORD_LITTLE_ENDIAN	= 4;  // 32-Bit-Integer
   public static final int REG_DWORD_BIG_ENDIAN	= 5;  // 32-Bit-Integer
   public static final int REG_LINK		  = 6;  // UNICODE-String...
   public static final int REG_MULTI_SZ		= 7;  // mehrere Unicode-Strings mit 0x0000 getrennt
   public static final int REG_RESOURCE_LIST	= 8;  // Lade Gerätetreiber...
   public static final int REG_FULL_RESOURCE_DESCRIPTOR = 9; // Hardwareressouren
   public static final int REG_RESOURCE_REQUIREMENTS_LIST =10; // Ressourcen für einen Gerätetreiber
   public static final int REG_QWORD                 = 11; // 64-Bit-Integer

   /**
    * <p>Konstruiert ein neues RegVal-Objekt. Das Objekt ist <u>noch nicht allokiert</u> !</p>
    * <p>Dieser Konstruktor sollte benutzt werden, wenn man ein neues RegVal-Objekt erzeugen möchte.
    * Als Daten sollten dann die Standarddatenklassen verwendet werden.</p>
    * @param head <i>RegHeader</i>, Details über die aktuelle Registrydatei
    * @param myParent <i>RegCell</i>, Diese Werteinstanz gehört zu.
    * @param name <i>String</i>, Der Wertname.
    * @param data <i>RegData</i>, Die Datenzelle mit dem eigentlichen Wert.
    * @param type <i>int</i>, Der Wert-Typ.
    * @param len <i>int</i>, Die wahre Länge der Daten.
    */
   public RegVal(RegHeader head, RegCell myParent, String name, RegData data, int type, int len) {
      header = head;
      owner = myParent;
      if (name == null) throw new NullPointerException();
      nameLen =  (short) name.length();
      dataLen = len;
      if (data != null) dataOff = data.getOffset()-0x1000;
      dataType = type;
      flags=1; // standard
      valName = name;
      this.data = data;
      size = -Converter.round8(24+nameLen);

      // Die Klasse ist zwar generiert, aber noch nicht allokiert...
   }

   /**
    * <p>Konstruiert ein neues RegVal-Objekt. Das Objekt ist <u>noch nicht allokiert</u> !</p>
    * <p>Dieser Konstruktor sollte benutzt werden, <strong>wenn die Daten im Array rawoffset gespeichert werden sollen</strong>.</p>
    * <p><strong>Es ist wahrscheinlich, dass die Klasse fehlschlägt, wenn benötigt wird, das dataOff
    * größer als 4 Byte ist...</strong>.</p>
    * @param head <i>RegHeader</i>, Details über die aktuelle Registrydatei
    * @param myParent <i>RegCell</i>, Diese Werteinstanz gehört zu.
    * @param name <i>String</i>, Der Wertname.
    * @param type <i>int</i>, Der Wert-Typ.
    * @param newBytes <i>byte[]</i>, Die eigentlichen Daten.
    */
   public RegVal(RegHeader head, RegCell myParent, String name, int type, byte [] newBytes) {
      header = head;
      owner = myParent;
      if (name == null) throw new NullPointerException();
      nameLen =  (short) name.length();
      dataLen = (int) 0x80000000 | newBytes.length;
      System.arraycopy(newBytes,0,rawoffset,0,newBytes.length);
      dataOff = Converter.byteArrayToInt(newBytes);
      dataType = type;
      flags=1; // standard
      valName = name;
      data = null;
      getValue();
      size = -Converter.round8(24+nameLen);
   }

   /**
    * <p>Liest einen Wert-Eintrag und erzeugt dann eine neue RegVal-Objektinstanz.</p>
    * @param head <i>RegHeader</i>, Details über die aktuelle Registrydatei
    * @param myParent <i>RegCell</i>, Diese Werteinstanz gehört zu.
    * @param buff <i>byte[]</i>, Byte-Array
    * @param offset <i>int</i>, <u>Relativer</u> Offset des Wertes in der Datei.
    */
   public RegVal(RegHeader head, RegCell myParent, byte [] buff, int offset) {
      read(buff,offset);
      header = head;
      owner = myParent;
      if (dataLen <= 0) {
         data = null;
      } else {
         data = new RegData(header,buff,0x1000+dataOff,dataLen);
      }
      // Nicht allokiert !
   }

   /**
    * <p>Liest diese Wertinstanz aus dem Array ein.</p>
    * @param buff <i>byte[]</i>, Byte-Array
    * @param offset <i>int</i>, Offset des Wertes in der Datei.
    */
   public void read(byte [] buff, int offset) {
      super.read(buff,offset);

      nameLen = Converter.byteArrayToShort(buff,offset+6);
      dataLen = Converter.byteArrayToInt(buff,offset+8);
      dataOff = Converter.byteArrayToInt(buff,offset+12);
      dataType =  Converter.byteArrayToInt(buff,offset+16);
      flags = Converter.byteArrayToShort(buff,offset+20);
      valName = new String(buff,offset+24,nameLen);
      // Input der RAW-Daten:
      System.arraycopy(buff,offset+12,rawoffset,0,8);
   }

   /**
    * <p>Schreibt diesen Wert in das Array buff.</p>
    * @param buff <i>byte[]</i>, Byte-Array
    * @param offset <i>int</i>, Offset des Wertes in der Datei.
    */
   public void write(byte [] buff, int offset) {
      super.write(buff,offset);

      Converter.shortToByteArray((short) 0x6B76,buff,offset+4); // "vk"
      Converter.shortToByteArray(nameLen, buff, offset+6);
      Converter.intToByteArray(dataLen, buff, offset+8);
      Converter.intToByteArray(dataOff, buff, offset+12);
      Converter.intToByteArray(dataType, buff, offset+16);
      Converter.shortToByteArray(flags, buff, offset+20);
      // Name schreiben:
      try {
         byte [] arr = valName.getBytes("US-ASCII");
         System.arraycopy(arr,0,buff,offset+24,nameLen);
      } catch (UnsupportedEncodingException e) {
         e.printStackTrace();
      }
   }

   /**
    * <p>Gibt den Wertnamen zurück.</p>
    * @return <i>String</i>, der Wertname
    */
   public String getName() {
      return valName;
   }

   /**
    * <p>Ändert den Namen des Wertes.</p>
    * @param valName <i>String</i>, der neue Name
    */
   public void setName(String valName) {
      this.valName = valName;
      this.nameLen = (short) valName.length();
      size = -Converter.round8(24+nameLen);
   }

   /**
    * <p>Setzt den Dateioffset der Daten auf einen neuen Wert.</p>
    * <p><strong>Achtung: <i>Diese Methode setzt nicht den Datensatz, dessen Offset zu lang ist.</i></strong>.
    * Der Dateioffset der Datenzelle wird aber modifiziert (kann zu Dateischäden führen).</p>
    * @param off <i>int</i>, der neue Offset
    */
   public void setDataOffset(int off) {
      dataOff = off;
   }

   /** Gibt den Typ des Wertes zurück.
    * @return <i>int</i>, der gespeicherte Datentyp.
    */
   public int getType() {
      return dataType;
   }


   // Wichtig: Es müssen <u>2 neue Objekt erzeugt werden</u>, sonst gibt es
   // nachher Speichermanagementprobleme...
   // Achtung: Gelesen wird immer die direkte Kopie des Wertes, d.h. in diesem Fall eine
   // RegData-Klasse. Es wird eine RegVal-Klasse erzeugt, die nur eine  RegData-Klasse enthält. Nicht mehr...
   /**
    * <p><strong>Achtung: Diese Methode klont den RegVal-Eintrag! Es wird eine neue RegData-Instanz erstellt!</strong></p>
    * <p>D.h. die in der erzeugten Kopie enthaltene Datensatzklasse (und vor allem der Dateioffset) findet sich <u>nirgendwo
    * mehr in dem generierten Klon</u>.</p>
    * @return <i>RegVal</i>, der generierte Klon
    */
   public RegVal getClone() {
      byte [] bytes = getValueRaw();
      RegData actData = new RegData(header, bytes);
      actData.allocate();
      RegVal result = new RegVal(header, owner, valName, actData, getType(),bytes.length);
      result.allocate();
      return result;
   }

   /**
    * <p>Erzeugt einen String, der sich abhängig von der Datenklasse verhält:</p>
    * <ul><li>Wenn der eingelesene Wert ein String ist, dann wird einfach dieser String zurückgegeben.</li>
    *     <li>Wenn der Wert hex- oder numerischen Daten enthält, dann werden diese Zahlen als String plus
    *         der ursprünglichen Zahl zurückgegeben.</li>
    * </ul>
    * @return <i>String</i>
    */
   public String toString() {
      Object bytedata = this.getValue();
      switch (dataType) {
         case REG_NONE   : return Converter.byteArrayToHexString((byte [])bytedata, dataLen & 0x7fffffff);
         case REG_EXPAND_SZ:
         case REG_SZ     : if (bytedata != null) return bytedata.toString();
                           else return null;
         case REG_BINARY : return Converter.byteArrayToHexString((byte [])bytedata, dataLen & 0x7fffffff);
         case REG_DWORD  : Integer i = (Integer)bytedata;
                           return Converter.decimalToHexNumber(i.longValue(),dataLen)+" ("+i.toString()+")";
         case REG_DWORD_BIG_ENDIAN :
                           Integer j = (Integer)bytedata;
                           return Converter.decimalToHexNumber(j.longValue(),dataLen)+" ("+j.toString()+")";
         case REG_LINK   : if (bytedata != null) return bytedata.toString();
                           else return null;
         case REG_QWORD  : Long l = (Long) bytedata;
                           return Converter.decimalToHexNumber(l.longValue(),dataLen)+" ("+l.toString()+")";
         case REG_MULTI_SZ: String result = "";
                           Vector tmp = (Vector) bytedata;
                           for (int j2=0;j2<tmp.size();j2++) {
                              if (!result.equals("")) result +=", ";
                              result += tmp.elementAt(j2);
                           }
                           return result;
      }
      return null;
   }

   public void cleanup() {
      if (data != null) {
         data.cleanup();
      }
      deallocate();
   }

   public void commit(byte[] buffer) {
      write(buffer, absOffset);
      if (data != null) {
         data.commit(buffer);
      }
   }

   public String typeString() {
      return typeString(dataType);
   }

   /**
    * <p>Liefert einen String zurück, der das REG_Format näher Beschreibt.</p>
    * @param typ <i>int</i>, Der akuelle Typ.
    * @return <i>String</i>
    */
   public String typeString(int typ) {
      switch(typ) {
         case REG_NONE       : return "REG_NONE";
         case REG_SZ		   : return "REG_SZ";
         case REG_EXPAND_SZ	: return "REG_EXPAND_SZ";
         case REG_BINARY	   : return "REG_BINARY";
         case REG_DWORD		: return "REG_DWORD"; // = REG_DWORD_LITTLE_ENDIAN
         case REG_DWORD_BIG_ENDIAN: return "REG_DWORD_BIG_ENDIAN";
         case REG_LINK		   : return "REG_LINK";
         case REG_MULTI_SZ	: return "REG_MULTI_SZ";
         case REG_RESOURCE_LIST: return "REG_RESOURCE_LIST";
         case REG_FULL_RESOURCE_DESCRIPTOR: return "REG_FULL_RESOURCE_DESCRIPTOR";
         case REG_RESOURCE_REQUIREMENTS_LIST: return "REG_RESOURCE_REQUIREMENTS_LIST";
         case REG_QWORD: return "REG_QWORD";
         default:
      }
      return "";
   }

   /**
    * <p>Gibt den WertInhalt passend zum Typ zurück.</p>
    * <p>Der Wert wird je nach Typ wie folgt ausgewählt:</p>
    * <ul><li>Falls <i>RegVal.REG_NONE</i> oder <i>RegVal.REG_BINARY</i>, dann werden die rohen Bytes zurückgegeben.</li>
    *     <li>Falls  <i>REG_SZ</i>, <i>REG_EXPAND_SZ</i> oder <i>REG_LINK</i>,  dann wird der String zurückgegeben,
    *         der den Datensatz interpretiert (UNICODE !).</li>
    *     <li>Falls <i>REG_DWORD</i> oder <i>REG_DWORD_BIG_ENDIAN</i>, dann wird ein Integer-Objekt zurückgegeben.</li>
    *     <li>Falls <i>REG_QWORD</i>, dann wird ein Long-Objekt zurückgegeben.</li>
    *     <li>Falls <i>REG_MULTI_SZ</i>, dann wird ein Vector mit Strings zurückgegeben.</li>
    * </ul>
    * @return <i>Object</i>
    */
   public final Object getValue() {
      Object bytedata = null;
      byte [] raw;

      // Einfach den Typ auswerten:
      if (data==null) raw = rawoffset;
      else raw = data.getData();

      switch (dataType) {
            case REG_NONE   : return raw;
            case REG_EXPAND_SZ:
            case REG_SZ     :
            case REG_LINK: int len = 0;
                           // Es muss die länge des Strings ermittelt werden
                           // Eigentlich endet ein UNICODE-String mit einem
                           // 0x0000-Zeichen. Allerdings beachten einige Programmierer
                           // dieses nicht. Daher muss vor der Analyse ermittelt werden,
                           // wann das String-Ende erreicht ist:

                           // Finde '0' (unterer Teil): Ende.
                           while (!((raw[len]==0) & (raw[len+1]==0))) {
                              len += 2;
                              if (len == raw.length) break;
                           }

                           byte [] trimmed = new byte[len];
                           System.arraycopy(raw,0,trimmed,0,len);

                           try {
                              CharsetDecoder dec = Charset.forName("UTF-16LE").newDecoder();
                              bytedata = dec.decode(ByteBuffer.wrap(trimmed)).toString();
                           } catch (CharacterCodingException e) {
                              // Nicht dekodierbar: Rohdaten als QWORD liefern
                              bytedata = Converter.byteArrayToLong(raw,0);
                           }
                           return bytedata;
            case REG_DWORD  :
            case REG_DWORD_BIG_ENDIAN :
                              bytedata = Converter.byteArrayToInt(raw,0);
                              return bytedata;
            case REG_QWORD  :  bytedata = Converter.byteArrayToLong(raw,0);
                               return bytedata;
            case REG_BINARY : return raw;
            case REG_MULTI_SZ: Vector <String> lst = new Vector <String> ();
                               CharsetDecoder dec = Charset.forName("UTF-16LE").newDecoder()
                                     .onMalformedInput(CodingErrorAction.REPLACE);
                               int start=0;
                               int end=-1;
                               try {
                                  // MULTI_SZ: Die Reihen sind immer so aufgebaut, dass an jeder
                                  // Untergrenze 0x0000 steht. Allerdings kommt es auch vor, dass
                                  // das Trennzeichen einfach weggelassen wird. Damit Fehler durch das Einlesen
                                  // vermieden werden, wird dann bei Entdecken von 0x0000 ein UNICODE-String erzeugt.
                                  do {
                                     for (int i=start;i<raw.length-1;i+=2) {
                                        if (raw[i]==0 && raw[i+1]==0) {
                                           end = i;
                                           break;
                                        }
                                     }
                                     if (end==-1) end=raw.length;
                                     byte [] tmp = Arrays.copyOfRange(raw, start, end);
                                     lst.add(dec.decode(ByteBuffer.wrap(tmp)).toString());
                                     start = end+2;
                                     end = -1;
                                  } while ((start<raw.length-1) && (raw[start]!=0 || raw[start+1]!=0));
                               } catch (CharacterCodingException e) {
                                  e.printStackTrace();
                               }
                               return lst;
         default         : return null;
      }
   }

   /**
    * <p>Gibt die <u>rohen Bytes</u> des gesamten Wertes in einem Byte-Array zurück.</p>
    * @return <i>byte[]</i>
    */
   public byte [] getValueRaw() {
      if (data==null) {
         int actLen = (dataLen & 0x7fffffff);
         byte [] returnBytes = new byte[actLen];
         System.arraycopy(rawoffset,0,returnBytes,0,actLen);
         return returnBytes;
      } else {
         byte [] returnBytes = new byte[dataLen];
         System.arraycopy(data.getData(),0,returnBytes,0,dataLen);
         return returnBytes;
      }
   }
}
