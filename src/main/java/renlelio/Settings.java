package renlelio;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * String pairs kept in an XML properties file (RenleLio.xml). Each write saves the file at once,
 * so every value survives the program's exit.
 */
public class Settings {

    private final File file;
    private final String comment;
    private final Properties properties = new Properties();

    public Settings(File file, String comment) {
        this.file = file;
        this.comment = comment;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.loadFromXML(in);
            } catch (IOException ex) {
                Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * @return the stored value, or null when the key is missing
     */
    public String read(String key) {
        return properties.getProperty(key);
    }

    public String read(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public void write(String key, String value) {
        properties.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(file)) {
            properties.storeToXML(out, comment);
        } catch (IOException ex) {
            Logger.getLogger(Settings.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
