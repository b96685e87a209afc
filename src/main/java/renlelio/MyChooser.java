/*
 * Shows an open or save dialog whose starting folder, suggested name and filter depend on the
 * action type, and remembers the chosen folder and name per action in settings. setType must come
 * before choose, because choose calls actionType.equals and builds the keys "Last<type>Dir" and
 * "Last<type>File" from it. choose returns the approved file, with an extension added when needed,
 * or null when the dialog is cancelled or an overwrite is declined.
 */
package renlelio;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

public class MyChooser extends JFileChooser {

    private final Settings settings;
    private String actionType;
    private final FileNameExtensionFilter regFilter = new FileNameExtensionFilter("Reg Files (*.reg)", "reg");

    public MyChooser(Settings theSettings) {
        settings = theSettings;
    }

    public void setType(String type) {
        actionType = type;
    }

    /**
     * Returns the chosen file, appending the filter's first extension unless the name already ends
     * in one of its extensions, compared without case. With the .reg filter, "backup" becomes
     * "backup.reg" while "Backup.REG" is kept. Without an extension filter the file is returned
     * unchanged.
     */
    private File getSelectedFileWithExtension() {
        File file = getSelectedFile();
        if (getFileFilter() instanceof FileNameExtensionFilter) {
            String[] exts = ((FileNameExtensionFilter)getFileFilter()).getExtensions();
            String nameLower = file.getName().toLowerCase();
            for (String ext : exts) { // check if it already has a valid extension
                if (nameLower.endsWith('.' + ext.toLowerCase())) {
                    return file; // if yes, return as is
                }
            }
            // if not, return with default extension
            file = new File(file.toString() + '.' + exts[0]);
        }
        return file;
    }

    public File choose(String fileName, boolean dontOverwrite, boolean isOpen) {
        int result;
        String lastActionDir = settings.read("Last" + actionType + "Dir", "");
        String lastActionFile = settings.read("Last" + actionType + "File", "");
        FileNameExtensionFilter actFilter = null;

        // Only these three actions get the .reg filter; every other action sets a null filter.
        if (actionType.equals("Export") || actionType.equals("Import")
                || actionType.equals("CompareResult")) {
            actFilter = regFilter;
        }
        File actionDir = getCurrentDirectory();
        // The remembered folder is used only when one was saved; otherwise the chooser keeps its
        // current folder.
        if (!"".equals(lastActionDir)) {
            actionDir = new File(lastActionDir);
            setCurrentDirectory(actionDir);
        }
        // An empty fileName means suggest the name remembered for this action, placed in the
        // chosen folder.
        if (fileName.equals("")) {
            setSelectedFile(new File(actionDir, lastActionFile));
        } else {
            setSelectedFile(new File(actionDir, fileName));
        }
        setFileFilter(actFilter);
        if (isOpen) {
            result = showOpenDialog(null);
        } else {
            result = showSaveDialog(null);
        }
        if (result == JFileChooser.APPROVE_OPTION) {
            File file = getSelectedFileWithExtension();
            if (dontOverwrite && file.exists()) {
                int confirm = JOptionPane.showConfirmDialog(null, "File exists! Overwrite?",
                        "RenleLio", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (confirm != JOptionPane.YES_OPTION) {
                    return null;
                }
            }
            // Settings are written only after approval and any overwrite confirmation, so a
            // cancelled dialog keeps the earlier folder and name.
            settings.write("Last" + actionType + "Dir", file.getParent());
            settings.write("Last" + actionType + "File", file.getName());
            return file;
        } else {
            return null;
        }
    }
}
