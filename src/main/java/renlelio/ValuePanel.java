/*
 * Table of a key's values with a right-click menu to remove, rename, edit or copy a value. A mouse
 * press or release records the clicked row, maps the shown name to the stored value name and
 * rebuilds the menu, whose items call actionPerformed with their command. Changes go to the hive
 * through actKeyPath and actValName, after which the tree is refreshed by reselecting the key's
 * path. The setters for key, node, hive, tree path, key path and tree must be called before the
 * menu is used, since the actions read those fields.
 */
package renlelio;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import reg.RegHeader;
import reg.RegKey;
import reg.RegVal;

/**
 * Table of the selected key's values, where column 0 is the name. Menu actions apply to rowIndex,
 * the row last clicked.
 */
public class ValuePanel extends JTable implements ActionListener {

    private static final long serialVersionUID = 1L;
    /**
     * Created with this table as owner, so accelerated items are handed to the frame with this
     * table's actionPerformed.
     */
    private MyPopup popup;
    private JMenuItem mi;
    private int rowIndex;
    private int colIndex;
    private RegKey actKey;
    private RegHeader actHive;
    private TreePath treePath;
    private KeyPanel keyMap;
    /**
     * Path of the selected key in the hive, passed to deleteValue and createValue.
     */
    private String actKeyPath;
    private String actValName;
    private DefaultMutableTreeNode actNode;

    public void setKey(RegKey key) {
        actKey = key;
    }

    public void setNode(DefaultMutableTreeNode node) {
        actNode = node;
    }

    public void setHive(RegHeader hive) {
        actHive = hive;
    }

    public void setTreePath(TreePath path) {
        treePath = path;
    }

    public void setKeyPath(String path) {
        actKeyPath = path;
    }

    public void setTree(KeyPanel tree) {
        keyMap = tree;
    }

    /**
     * Empties the menu first, so rebuilding on every press and release does not pile up items;
     * each accelerated item is handed to the frame again through MyPopup.add.
     */
    public void buildPopup() {
        popup.removeAll();
        mi = new JMenuItem("Remove value");
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.ALT_MASK));
        mi.addActionListener(this);
        mi.setActionCommand("remove");
        popup.add(mi);
        mi = new JMenuItem("Rename value");
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.ALT_MASK));
        mi.addActionListener(this);
        mi.setActionCommand("rename");
        popup.add(mi);
        mi = new JMenuItem("Edit value");
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.ALT_MASK));
        mi.addActionListener(this);
        mi.setActionCommand("edit");
        popup.add(mi);
        popup.addSeparator();
        mi = new JMenuItem("Copy value to clipboard");
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK));
        mi.addActionListener(this);
        mi.setActionCommand("copy");
        popup.add(mi);
    }

    public ValuePanel(RenleLio frame) throws NoSuchMethodException {
        popup = new MyPopup(frame, this);
        popup.setOpaque(true);
        popup.setLightWeightPopupEnabled(true);
        addMouseListener(new MouseAdapter() {

            // Some platforms give the popup trigger with the press, others with the release.
            @Override
            public void mousePressed(MouseEvent e) {
                mouseReleased(e);
            }

            public void mouseReleased(MouseEvent e) {
                Point p = e.getPoint();
                rowIndex = rowAtPoint(p);
                colIndex = columnAtPoint(p);
                actValName = getValueAt(rowIndex, 0).toString();
                // The default value (name "") is shown as "(Standard)".
                if (actValName.equals("(Standard)") && actKey.getVal("") != null) {
                    // Mapped to "" only when the key has a value with an empty name; otherwise a
                    // value really named "(Standard)" keeps its name.
                    actValName = "";
                }
                // Selecting the row shows which value the menu will act on.
                setRowSelectionInterval(rowIndex, rowIndex);
                buildPopup();
                // The popup opens only when this press or release is the platform's popup trigger.
                if (e.isPopupTrigger()) {
                    popup.show((JComponent) e.getSource(), e.getX(), e.getY());
                }
            }
        });
    }

    /**
     * Shows the full text of the hovered cell; the clicked row stays the one menu actions use.
     */
    @Override
    public String getToolTipText(MouseEvent e) {
        Point p = e.getPoint();
        return getValueAt(rowAtPoint(p), columnAtPoint(p)).toString();
    }

    @Override
    public void doLayout() {
        // When no column is being dragged, the last column becomes the resizing column, so
        // JTable's layout gives width changes to it instead of spreading them over all columns.
        if (getTableHeader().getResizingColumn() == null &&
                getAutoResizeMode() == AUTO_RESIZE_LAST_COLUMN) {
            getTableHeader().setResizingColumn(getColumnModel().getColumn(getColumnModel().getColumnCount() - 1));
        }
        super.doLayout();
    }

    public void actionPerformed(ActionEvent ae) {
        String actionCommand = ae.getActionCommand();
        if (actionCommand.equals("copy")) {
            // Column 2 of the clicked row is copied; the selection serves as both contents and
            // clipboard owner.
            String cellContent = getValueAt(rowIndex, 2).toString();
            StringSelection selection = new StringSelection(cellContent);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            clipboard.setContents(selection, selection);
        } else if (actionCommand.equals("remove")) {
            int confirm = JOptionPane.showConfirmDialog(null, "Confirm value remove",
                    "RenleLio", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm == JOptionPane.OK_OPTION) {
                // Uses the stored name, which is "" for the default value.
                actHive.deleteValue(actKeyPath, actValName);
                ((DefaultTreeModel) keyMap.getModel()).nodeStructureChanged(actNode);
                // Selecting the parent and then the saved path changes the selection twice, so the
                // tree fires selection events for this key even though its path is unchanged. The
                // path is held in a local in case selection handling replaces treePath.
                TreePath save = treePath;
                keyMap.setSelectionPath(treePath.getParentPath());
                keyMap.setSelectionPath(save);
            }
        } else if (actionCommand.equals("rename")) {
            String newValName = (String) JOptionPane.showInputDialog(
                    null, "Enter new name", "RenleLio",
                    JOptionPane.PLAIN_MESSAGE, null, null, actValName);
            // Cancel gives null and an unchanged name does nothing; the new name becomes
            // actValName so later actions use it.
            if (newValName != null && !newValName.equals(actValName)) {
                actKey.renameValue(actValName, newValName);
                actValName = newValName;
                TreePath save = treePath;
                keyMap.setSelectionPath(treePath.getParentPath());
                keyMap.setSelectionPath(save);
            }
        } else if (actionCommand.equals("edit")) {
            RegVal actVal = actKey.getVal(actValName);
            String actValContent = actVal.toString();
            int actValType = actVal.getType();
            // DWORD values display as a number followed by text after a space; only the leading
            // number is offered for editing.
            if (actValType == RegVal.REG_DWORD) {
                // keep only the leading number of the displayed value
                int p = actValContent.indexOf(" ");
                actValContent = actValContent.substring(0, p);
            }
            String newValContent = (String) JOptionPane.showInputDialog(
                    null, "Enter new value", "RenleLio",
                    JOptionPane.PLAIN_MESSAGE, null, null, actValContent);
            if (newValContent != null) {
                // Editing replaces the value by deleting it and recreating it with the same name
                // and type. Text that does not convert to the type beeps and puts the old data
                // back.
                byte[] oldData = actVal.getValueRaw();
                actHive.deleteValue(actKeyPath, actValName);
                try {
                    if (actValType == RegVal.REG_DWORD) {
                        // DWORD input goes through string2Int, so it may be decimal or "0x" hex.
                        actHive.createValue(actKeyPath, actValName, actValType, string2Int(newValContent));
                    } else {
                        actHive.createValue(actKeyPath, actValName, actValType, newValContent);
                    }
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    // Both exceptions are caught after the delete, so the value is recreated with
                    // the old data rather than left missing.
                    Toolkit.getDefaultToolkit().beep();
                    actHive.createValueRaw(actKeyPath, actValName, actValType, oldData);
                }
                ((DefaultTreeModel) keyMap.getModel()).nodeStructureChanged(actNode);
                TreePath save = treePath;
                keyMap.setSelectionPath(treePath.getParentPath());
                keyMap.setSelectionPath(save);
            }
        }
    }

    /**
     * Strips a lowercase "0x" prefix and parses the rest as hex, else parses decimal: "0x1A" gives
     * 26 and "26" gives 26. "0X1A", a bare "0x" or a number above 2147483647 such as "0xFFFFFFFF"
     * throws NumberFormatException, which the edit action answers with a beep and the old data.
     */
    int string2Int(String inp) {
        int radix = 10;
        String num = inp;
        if (inp.startsWith("0x")) {
            num = inp.substring(2);
            radix = 16;
        }
        return Integer.parseInt(num, radix);
    }
}
