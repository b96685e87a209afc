/*
 * Implements the left-hand registry key tree, which drives the value table and the edit commands
 * on keys and values. When the selection changes, the listener works out the hive from the path's
 * second row and builds a backslash-joined key path. It pushes hive, path, node and key into the
 * value panel, refills its table with sorted rows, and rebuilds the context menu for that node.
 * Menu commands in actionPerformed then act on the hive through the fields that the last selection
 * left behind, so a row must be selected before any command runs. After a change, the tree model
 * is refreshed and the affected path is reselected.
 */
package renlelio;

import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import reg.RegHeader;
import reg.RegKey;
import reg.RegVal;
import reg.RegValList;

public final class KeyPanel extends JTree implements ActionListener {

    private static final long serialVersionUID = 3L;
    /**
     * Context menu, emptied on every selection change and refilled by buildPopup; when the top
     * root row is selected it stays empty.
     */
    MyPopup popup;
    JMenuItem mi;
    ValuePanel valueMap;
    RegKey actKey;
    /**
     * Hives indexed in step with nameList; findHeaderIndex maps a path's hive row text to an index
     * here.
     */
    RegHeader[] hiveList;
    /**
     * Display names of the hives, compared case-insensitively against the first row below the tree
     * root; at least four entries are read.
     */
    String[] nameList;
    DefaultMutableTreeNode actTreeNode;
    DefaultTreeModel actTreeModel;
    RegHeader actHive;
    /**
     * Index of the selected node's hive, reused by Import to ask the frame to reload that hive.
     */
    int actHiveIndex;
    TreePath treePath;
    TreePath actTreePath;
    /**
     * Key path of the last selection, built from path components 1 onward, so it starts with the
     * hive row text and never includes the tree root.
     */
    String actTreePathString;
    Settings settings;
    RenleLio frame;
    /**
     * True when the selected node sits directly under the tree root, that is, the hive's own top
     * row.
     */
    boolean isRootNode = true;
    final RegSearch searchDialog = new RegSearch(null);
    MyChooser chooser;
    /**
     * Child index recorded by "Define range begin"; -1 means no range is pending and hides "Remove
     * key range".
     */
    int startIndex = -1;
    /**
     * Parent of the range-begin node; a range removal is only allowed among that parent's
     * children.
     */
    DefaultMutableTreeNode rangeParent;
    /**
     * Node the current command acts on, read from treePath at the start of each actionPerformed
     * call.
     */
    DefaultMutableTreeNode actNode;

    /**
     * Rebuilds the menu for the current selection. Every node gets key creation, value creation,
     * export, diff and search. Rename, remove and range begin are omitted for a hive's top row,
     * and range removal appears only once a begin index is set. Import appears only for a hive's
     * top row. Each item reports its action command to actionPerformed.
     */
    void buildPopup(boolean isRootNode) {
        popup.removeAll();
        mi = new JMenuItem("Create key");  //create new key
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
        mi.addActionListener(this);
        mi.setActionCommand("insert");
        popup.add(mi);
        if (!isRootNode) {
            mi = new JMenuItem("Rename key");  // rename key -> rename command
            mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));
            mi.addActionListener(this);
            mi.setActionCommand("rename");
            popup.add(mi);
            mi = new JMenuItem("Remove key");  // remove key -> remove command
            mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
            mi.addActionListener(this);
            mi.setActionCommand("remove");
            popup.add(mi);
            mi = new JMenuItem("Define range begin");  // define range begin -> range command
            mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_MASK));
            mi.addActionListener(this);
            mi.setActionCommand("range");
            popup.add(mi);
            // startIndex stays set across selections, so the range item appears on any non-top
            // node until a removal succeeds or fails on a parent mismatch.
            if (startIndex != -1) {
                mi = new JMenuItem("Remove key range");  // remove key range -> remove_r command
                mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK));
                mi.addActionListener(this);
                mi.setActionCommand("remove_r");
                popup.add(mi);
            }
        }
        popup.addSeparator();
        mi = new JMenuItem("Create string value");  // new string
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_MASK));
        mi.addActionListener(this);
        // The suffix after "add0x" is read back as a hex registry type number in actionPerformed,
        // so these command strings must keep that exact shape.
        mi.setActionCommand("add0x1");
        popup.add(mi);
        mi = new JMenuItem("Create expandable string value");  // new expandable string
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.CTRL_MASK));
        mi.addActionListener(this);
        mi.setActionCommand("add0x2");
        popup.add(mi);
        mi = new JMenuItem("Create multiple string value");  // multi string
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_7, InputEvent.CTRL_MASK));
        mi.addActionListener(this);
        mi.setActionCommand("add0x7");
        popup.add(mi);

        mi = new JMenuItem("Create DWORD value");  // new DWORD
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.CTRL_MASK));
        mi.addActionListener(this);
        mi.setActionCommand("add0x4");
        popup.add(mi);
        mi = new JMenuItem("Create binary value");  // new binary
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_MASK));
        mi.addActionListener(this);
        mi.setActionCommand("add0x3");
        popup.add(mi);
        popup.addSeparator();
        mi = new JMenuItem("Export *.reg file");
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK));
        mi.addActionListener(this);
        mi.setActionCommand("Export");
        popup.add(mi);
        popup.addSeparator();
        mi = new JMenuItem("Diff");
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, InputEvent.CTRL_MASK));
        mi.addActionListener(this);
        mi.setActionCommand("compare");
        popup.add(mi);
        mi = new JMenuItem("Diff(no deletes)");
        mi.addActionListener(this);
        mi.setActionCommand("comparenodel");
        popup.add(mi);
        mi = new JMenuItem("Diff(deletes only)");
        mi.addActionListener(this);
        mi.setActionCommand("compareadd");
        popup.add(mi);

        if (isRootNode) {
            popup.addSeparator();
            mi = new JMenuItem("Import *.reg file");
            mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK));
            mi.addActionListener(this);
            mi.setActionCommand("Import");
            popup.add(mi);
        }
        popup.addSeparator();
        mi = new JMenuItem("Search");
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK));
        mi.addActionListener(this);
        mi.setActionCommand("search");
        popup.add(mi);

        mi = new JMenuItem("Search next");
        mi.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        mi.addActionListener(this);
        mi.setActionCommand("searchnext");
        popup.add(mi);
    }

    /**
     * Collects the names of all values in the list and sorts them case-insensitively; names that
     * differ only in case keep their relative order, since Collections.sort is stable.
     */
    private ArrayList<String> sortVals(RegValList list) {
        ArrayList<String> valList = new ArrayList<>();
        Vector<RegVal> subVals;
        // sort values
        subVals = list.getVals();
        for (RegVal actVal : subVals) {
            String valName = actVal.getName();
            valList.add(valName);
        }
        Collections.sort(valList, String.CASE_INSENSITIVE_ORDER);
        return valList;
    }

    /**
     * Wires the context menu and two listeners. The value panel, hive list and name list are
     * supplied later through setters and must be set before the first selection event, which reads
     * all three.
     */
    public KeyPanel(RenleLio frame) throws NoSuchMethodException {
        super();
        this.frame = frame;
        popup = new MyPopup(frame, this);

        popup.setOpaque(true);
        popup.setLightWeightPopupEnabled(true);
        // The tree's default model is assumed to be a DefaultTreeModel; node changes below are
        // announced through it.
        actTreeModel = (DefaultTreeModel) getModel();
        addMouseListener(new MouseAdapter() {
            // Some platforms give the popup trigger with the press, others with the release.
            @Override
            public void mousePressed(MouseEvent e) {
                mouseReleased(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    // The clicked row becomes the selection before the menu shows, so the
                    // selection listener has already rebuilt the menu and the command fields by
                    // the time the menu appears.
                    TreePath selPath = getPathForLocation(e.getX(), e.getY());
                    setSelectionPath(selPath);
                    popup.show((JComponent) e.getSource(), e.getX(), e.getY());
                }
            }
        });

        addTreeSelectionListener(new TreeSelectionListener() {

            @Override
            public void valueChanged(TreeSelectionEvent e) {
                int i;
                // Clearing the menu first means a click on the root row, which returns early
                // below, shows an empty menu.
                popup.removeAll();
                String actName, tp, dspl, standardString = "(Standard)", notSetString = "(Value not set)";
                DefaultTableModel tableModel;
                String[] newRow;
                treePath = getSelectionPath();
                if (treePath == null) {
                    return;
                }
                // bail out if it's the root row
                if (treePath.getPathCount() == 1) {
                    return;
                }
                actTreeNode = (DefaultMutableTreeNode) getLastSelectedPathComponent();
                if (actTreeNode == null) {
                    return;
                }
                actTreePath = treePath;
                // The first row below the root (the chosen path) names the hive.
                String comp = treePath.getPathComponent(1).toString();
                actHiveIndex = findHeaderIndex(comp);
                actHive = hiveList[actHiveIndex];
                actTreePathString = "";
                // Joins rows 1..n with backslashes; for rows "A", "B", "C" below the root this
                // yields "A\B\C".
                for (i = 1; i < treePath.getPathCount(); i++) {
                    if (!actTreePathString.equals("")) {
                        actTreePathString += "\\";
                    }
                    actTreePathString += treePath.getPathComponent(i);
                }
                valueMap.setHive(actHive);
                valueMap.setTreePath(treePath);
                valueMap.setKeyPath(actTreePathString);
                valueMap.setNode(actTreeNode);
                tableModel = (DefaultTableModel) valueMap.getModel();
                // Empties the table before it is refilled, so rows from the previous key never
                // linger.
                tableModel.setNumRows(0);

                if (actTreeNode.getParent() != null) {
                    actKey = (RegKey) actTreeNode.getUserObject();
                    valueMap.setKey(actKey);
                    // A key with no value list still shows one placeholder row: the unnamed
                    // default value with type REG_SZ and no data.
                    if (actKey.getValList() == null) {
                        newRow = new String[3];
                        // in registry name empty means standard string
                        newRow[0] = standardString;
                        newRow[1] = "REG_SZ";
                        newRow[2] = notSetString;
                        tableModel.addRow(newRow);
                    } else {
                        RegValList oriVals = actKey.getValList();
                        if (oriVals != null) {
                            ArrayList<String> vallst = sortVals(oriVals);
                            RegVal val;
                            // write sorted values to model
                            for (String valName : vallst) {
                                // Each value is fetched again by its sorted name, so the table
                                // follows the case-insensitive order rather than the list's stored
                                // order.
                                val = actKey.getVal(valName);
                                actName = val.getName();
                                tp = val.typeString();
                                dspl = val.toString();
                                // An empty name is the default value; its empty data is shown as
                                // the not-set text, while non-empty default data is shown as it
                                // is.
                                if (actName.equals("")) {
                                    actName = standardString; // standard String
                                    if (dspl.equals("")) {
                                        dspl = notSetString;
                                    }
                                }
                                newRow = new String[3];
                                newRow[0] = actName;
                                newRow[1] = tp;
                                newRow[2] = dspl;
                                tableModel.addRow(newRow);
                            }
                        }
                    }
                }
                if (actTreeNode.getParent() != null) {
                    // The node's parent is the tree root exactly when the node is a hive's top
                    // row.
                    isRootNode = actTreeNode.getParent().getParent() == null;
                    buildPopup(isRootNode);
                }
                frame.setStatus(actTreePathString);
            }
        });
    }

    /**
     * Inserts child into parent's children, keeping them in case-insensitive name order. A child
     * whose name equals an existing one, ignoring case, is silently dropped. An empty parent just
     * gets the child appended. The search first tests both ends, which handles insertion before
     * the first or after the last child. After that the loop keeps the rule that the name at low
     * sorts before the new name and the name at high sorts after it.
     */
    void insertNode(DefaultMutableTreeNode parent, DefaultMutableTreeNode child) {
        String childName = child.toString();
        if (parent.getChildCount() == 0) {
            parent.add(child);
            return;
        }
// bsearch
        int cmp, low = 0, middle, high = parent.getChildCount() - 1;
        String actName = parent.getChildAt(low).toString();
        cmp = actName.compareToIgnoreCase(childName);
        if (cmp == 0) {
            return;
        }

        if (cmp > 0) {
            parent.insert(child, low);
            return;
        }
        actName = parent.getChildAt(high).toString();
        cmp = actName.compareToIgnoreCase(childName);
        if (cmp == 0) {
            return;
        }

        if (cmp < 0) {
            parent.add(child);
            return;
        }

        // Worked case: children a,c,e,g, inserting f. The end tests give low=0 and high=3. Middle
        // 1 (c) gives low=1, middle 2 (e) gives low=2, and the loop stops at low=2, high=3, so f
        // goes in at 3.
        while (high > low + 1) {
            middle = low + (high - low) / 2;
            actName = parent.getChildAt(middle).toString();
            cmp = actName.compareToIgnoreCase(childName);
            if (cmp == 0) {
                return;
            }

            if (cmp > 0) {
                high = middle;
            } else {
                // Same value as middle, so low moves to the midpoint whenever the middle name
                // sorts before the new name.
                low = low + (high - low) / 2;
            }
        }
        parent.insert(child, high);
    }

    public void setHiveList(RegHeader[] list) {
        hiveList = list;
    }

    public void setSettings(Settings config) {
        settings = config;
    }

    public void setNameList(String[] list) {
        nameList = list;
    }

    public void setValueMap(ValuePanel valuePanel) {
        valueMap = valuePanel;
    }

    public ValuePanel getValueMap() {
        return valueMap;
    }

    /**
     * Returns the first of the first four names that equals the given text, ignoring case, or 0
     * when none does, so an unknown hive row is treated as hive 0.
     */
    int findHeaderIndex(String name) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            if (nameList[i].equalsIgnoreCase(name)) {
                result = i;
                break;
            }
        }
        return result;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        String actionCommand = ae.getActionCommand();
        // Commands act on the last selected path; for a menu opened by right click, that is the
        // clicked row.
        actNode = (DefaultMutableTreeNode) treePath.getLastPathComponent();
        // The tree root carries no key, so commands on it do nothing, and they return before the
        // wait cursor is set.
        if (actNode.getParent() == null) {
            return;
        }
        // The wait cursor is reset at the end of this method, and the add branch's early returns
        // reset it themselves.
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        if (actionCommand.equals("insert")) {

            String newKeyName = JOptionPane.showInputDialog(null, "Enter key name", "RenleLio",
                    JOptionPane.PLAIN_MESSAGE);
            if (newKeyName != null) {
                DefaultMutableTreeNode node = new DefaultMutableTreeNode(newKeyName);

                int index = -1;
                // Key names are unique per parent, ignoring case; a clash sets index to -2, which
                // makes the branch below beep and skip creation.
                for (int i = 0; i < actNode.getChildCount(); i++) {
                    TreeNode child = actNode.getChildAt(i);
                    if (newKeyName.compareToIgnoreCase(child.toString()) == 0) {
                        Toolkit.getDefaultToolkit().beep();
                        index = -2;
                        break;
                    }
                }
                if (index != -2) {
                    String newPath = actTreePathString + "\\" + newKeyName;
                    // The new node's user object is taken from the hive right after createKey, so
                    // these two calls must stay together and in this order.
                    actHive.createKey(newPath);
                    node.setUserObject(actHive.getNewKey());
                    insertNode(actNode, node);
                    // The model is told the parent's children changed before the new path is
                    // selected, so the tree shows the node in its sorted place.
                    actTreeModel.nodeStructureChanged(actNode);
                    TreePath path = new TreePath(node.getPath());
                    setSelectionPath(path);
                    scrollPathToVisible(path);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            }
        } else if (actionCommand.equals("compare")) {
            // The three diff commands differ only in the mode number passed to HiveCompare: 3 for
            // Diff, 2 for no deletes, 1 for deletes only.
            doTheCompare(actKey, 3);
        } else if (actionCommand.equals("comparenodel")) {
            doTheCompare(actKey, 2);
        } else if (actionCommand.equals("compareadd")) {
            doTheCompare(actKey, 1);
        } else if (actionCommand.equals("Export")) {
            frame.chooser.setType("Export");
            // Suggests the key's own name with a .reg suffix as the export file name; a cancelled
            // chooser exports nothing.
            File selected = frame.chooser.choose(actKey.getKeyName() + ".reg", true, false);
            if (selected != null) {
                actKey.regExport(selected);
            }
        } else if (actionCommand.equals("range")) {
            // Only records where a range starts; nothing is deleted until "Remove key range" is
            // run on a sibling.
            rangeParent = (DefaultMutableTreeNode) actNode.getParent();
            startIndex = rangeParent.getIndex(actNode);
        } else if (actionCommand.equals("rename")) {
            String actKeyName = actKey.getKeyName();
            String newKeyName = (String) JOptionPane.showInputDialog(null, "Enter new name", "RenleLio",
                    JOptionPane.PLAIN_MESSAGE, null, null, actKeyName);
            if ((newKeyName != null) && (!newKeyName.equals(actKeyName))) {
                DefaultTreeModel model = (DefaultTreeModel) getModel();
                DefaultMutableTreeNode theNode = null;
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) actNode.getParent();

                // The renamed key is returned by rename, and its node is then found among the
                // siblings by the new name, ignoring case. It is taken out and inserted again so
                // that the children stay sorted by name.
                actKey = actKey.rename(actKeyName, newKeyName);
                for (int i = 0; i < node.getChildCount(); i++) {
                    DefaultMutableTreeNode theChild = (DefaultMutableTreeNode) node.getChildAt(i);
                    RegKey testKey = (RegKey) theChild.getUserObject();

                    if (testKey.getKeyName().equalsIgnoreCase(newKeyName)) {
                        theNode = theChild;
                        model.removeNodeFromParent(theChild);
                        break;
                    }
                }
                insertNode(node, theNode);
                // The structure change is announced on the parent first, so expanding and
                // selecting the moved node's path works on the refreshed tree.
                actTreeModel.nodeStructureChanged(node);
                TreeNode[] parPath = theNode.getPath();
                TreePath newPath = new TreePath(parPath);
                expandPath(newPath);
                scrollPathToVisible(newPath);
                setSelectionPath(newPath);
            }
        } else if (actionCommand.equals("remove")) {
            int confirm = JOptionPane.showConfirmDialog(null,
                    "Confirm key remove", "RenleLio",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE);
            if (confirm == JOptionPane.OK_OPTION) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) actNode.getParent();
                int nodeIndex = node.getIndex(actNode);

                // The hive key is deleted by the stored path string before the node and its
                // subtree leave the tree; the parent is then expanded so the remaining siblings
                // stay visible.
                actHive.deleteKey(actTreePathString);
                actNode.removeAllChildren();
                node.remove(nodeIndex);
                actTreeModel.nodeStructureChanged(node);
                TreeNode[] parPath = node.getPath();
                TreePath newPath = new TreePath(parPath);
                expandPath(newPath);
            }
        } else if (actionCommand.equals("remove_r")) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) actNode.getParent();
            // The end node must share the begin node's parent; otherwise the command beeps and
            // clears the pending range, so the begin must be defined again.
            if (!node.equals(rangeParent)) {
                Toolkit.getDefaultToolkit().beep();
                startIndex = -1;
            } else {

                int confirm = JOptionPane.showConfirmDialog(null,
                        "Confirm key range remove", "RenleLio",
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE);
                if (confirm == JOptionPane.OK_OPTION) {
                    int endIndex, nodeIndex;
                    String currentPath;
                    endIndex = node.getIndex(actNode);
                    nodeIndex = endIndex;
                    // Deletes from the end index down to the begin index, both included, so
                    // removing a child never shifts the indices still to visit. For begin 2 and
                    // end 4, children 4, 3 and 2 are removed. An end before the begin removes
                    // nothing but still clears the range.
                    while (nodeIndex >= startIndex) {
                        actNode = (DefaultMutableTreeNode) node.getChildAt(nodeIndex);
                        // Each key's own stored path is used here instead of actTreePathString,
                        // which names only the selected end node.
                        currentPath = ((RegKey) actNode.getUserObject()).getPath();
                        actHive.deleteKey(currentPath);
                        actNode.removeAllChildren();
                        node.remove(nodeIndex);
                        nodeIndex--;
                    }

                    actTreeModel.nodeStructureChanged(node);
                    TreeNode[] parPath = node.getPath();
                    TreePath newPath = new TreePath(parPath);
                    expandPath(newPath);
                    startIndex = -1;
                }
            }
        } else if (actionCommand.equals("commit")) {
            try {
                // A failing commit is logged and reported through the frame; the tree is left
                // unchanged.
                actHive.commit();
            } catch (IOException ex) {
                Logger.getLogger(KeyPanel.class.getName()).log(Level.SEVERE, null, ex);
                frame.commitFailed(ex);
            }
        } else if (actionCommand.startsWith("search")) {

            if (actionCommand.equals("search")) {
                // The dialog is seeded with the current node; "searchnext" continues from the
                // dialog's previous state without reopening it.
                searchDialog.setActNode(actNode);
                searchDialog.setVisible(true);
            } else {
                if (actionCommand.equals("searchnext")) {
                    searchDialog.nextSearch();
                }
            }
            if (searchDialog.foundMatch()) {
                DefaultMutableTreeNode found = (DefaultMutableTreeNode) searchDialog.getMatchNode();

                TreeNode[] nodes = ((DefaultTreeModel) getModel()).getPathToRoot(found);
                TreePath tpath = new TreePath(nodes);

                scrollPathToVisible(tpath);
                // Selecting the found node fires the selection listener, which refills the value
                // table; only after that can the matching value row be highlighted.
                setSelectionPath(tpath);
                int v = searchDialog.getValIndex();
                if (v != -1) {
                    valueMap.setRowSelectionInterval(v, v);
                }
            }

        } else if (actionCommand.startsWith("add")) {
            String newValData;
            byte[] bytes;
            Object newData;
            String cleanedData;

            String newValName = JOptionPane.showInputDialog(null, "Enter value name", "RenleLio",
                    JOptionPane.PLAIN_MESSAGE);
            if (newValName != null) {
                String enter = "Enter data ";
                // registry type is the hex number after "add0x"
                String tp = actionCommand.substring(5);
                int regType = Integer.parseInt(tp, 16);
                // Only binary and multi-string prompts get a format hint; other types show the
                // bare "Enter data " prompt.
                switch (regType) {
                    case RegVal.REG_BINARY:
                        enter += "03,ff,0D,00,b2,...";
                        break;
                    case RegVal.REG_MULTI_SZ:
                        enter += "\"one, two, three, ...\"";
                        break;

                }
                newValData = JOptionPane.showInputDialog(null, enter, "RenleLio",
                        JOptionPane.PLAIN_MESSAGE);
                if (newValData != null) {
                    switch (regType) {
                        case RegVal.REG_SZ:
                        case RegVal.REG_EXPAND_SZ:
                            newData = newValData;
                            break;
                        case RegVal.REG_BINARY:
                            // Strips commas, quotes and spaces, so "03,ff,0D" becomes "03ff0D" and
                            // then the bytes 0x03, 0xFF, 0x0D.
                            cleanedData = newValData.replaceAll(",", "");
                            cleanedData = cleanedData.replaceAll("\"", "");
                            cleanedData = cleanedData.replaceAll(" ", "");
                            try {
                                // Bad hex digits or an odd count beep and abandon the new value.
                                bytes = hexStringToByteArray(cleanedData);
                            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                                Toolkit.getDefaultToolkit().beep();
                                frame.setCursor(Cursor.getDefaultCursor());
                                return;
                            }
                            newData = bytes;
                            break;
                        case RegVal.REG_DWORD:
                            try {
                                // Accepts decimal, or hex with a lowercase "0x" prefix; text
                                // outside the signed int range, such as "0xFFFFFFFF", throws,
                                // which beeps and drops the value.
                                newData = string2Int(newValData);
                            } catch (NumberFormatException e) {
                                Toolkit.getDefaultToolkit().beep();
                                frame.setCursor(Cursor.getDefaultCursor());
                                return;
                            }
                            break;
                        case RegVal.REG_MULTI_SZ:
                            newData = newValData;
                            break;
                        // Any other type number is stored as REG_NONE with empty data.
                        default:
                            regType = RegVal.REG_NONE;
                            newData = new byte[0];
                            break;
                    }
                    // The value is stored under the selected key's path string, and a name or data
                    // dialog cancelled earlier creates nothing.
                    actHive.createValue(actTreePathString, newValName, regType, newData);
                    actTreeModel.nodeStructureChanged(actNode);
                    TreePath save = treePath;
                    // Selecting the parent and then the saved path again forces a fresh selection
                    // event, so the listener rebuilds the value table with the new value. Setting
                    // the same path once would fire no event.
                    setSelectionPath(treePath.getParentPath());
                    setSelectionPath(save);
                }
            }

        } else if (actionCommand.equals("Import")) {
            frame.chooser.setType("Import");
            File selected = frame.chooser.choose("", false, true);
            if (selected != null) {
                try {
                    // Importing is followed at once by a commit and a frame reload of that hive
                    // index; after the reload, the first hive row under the root is selected,
                    // expanded and scrolled into view.
                    actHive.importReg(selected.getAbsolutePath());
                    actHive.commit();
                    frame.reloadHive(actHiveIndex);
                    actTreeModel.reload(actNode);
                    TreeNode rootNode = (TreeNode) actTreeModel.getRoot();
                    actTreePath = new TreePath(actTreeModel.getPathToRoot(rootNode.getChildAt(0)));
                    setSelectionPath(actTreePath);
                    expandPath(actTreePath);
                    scrollPathToVisible(actTreePath);
                } catch (IOException ex) {
                    Logger.getLogger(KeyPanel.class.getName()).log(Level.SEVERE, null, ex);
                    frame.commitFailed(ex);
                }
            }
        }
        frame.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Opens a second hive file and runs a HiveCompare against the current hive in the given mode.
     * A key with no owner is passed as a null start key. Cancelling the second chooser leaves the
     * export file unset, but the comparison still runs.
     */
    void doTheCompare(RegKey actKey, int flag) {
        frame.chooser.setType("Compare");
        File selected = frame.chooser.choose("", false, true);
        if (selected != null) {
            RegKey startKey = actKey;
            if (startKey.getOwner() == null) {
                startKey = null;
            }
            RegHeader cmpHive = new RegHeader(selected.getAbsolutePath());
            HiveCompare compare = new HiveCompare(startKey, actHive, cmpHive);
            String diffName = compare.getDiffName();
            frame.chooser.setType("CompareResult");
            selected = frame.chooser.choose(diffName, true, false);
            if (selected != null) {
                compare.setExportFile(selected);
            }
            compare.setMode(flag);
            compare.doCompare();
        }
    }

    /**
     * Reads bytes little-endian into an int: bytes {0x01, 0x02} give 0x0201, which is 513. With
     * more than four bytes, the bytes read first are shifted out of the result.
     */
    int byteArray2Int(byte[] bytes) {
        int result = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            result <<= 8;
            result += bytes[i] & 0xff;
        }
        return result;
    }

    /**
     * Plain text is parsed as decimal, and a lowercase "0x" prefix switches to hex: "42" gives 42
     * and "0x1F" gives 31. Anything else, including an uppercase "0X" prefix, throws
     * NumberFormatException.
     */
    int string2Int(String inp) throws NumberFormatException {
        int radix = 10;
        String num = inp;

        if (inp.startsWith("0x")) {
            num = inp.substring(2);
            radix = 16;
        }
        return Integer.parseInt(num, radix);
    }

    /**
     * Turns each pair of hex digits into one byte, so the input length should be even; "ff10"
     * gives {0xFF, 0x10}, and an empty string gives an empty array.
     */
    byte[] hexStringToByteArray(String hexString) {
        int numberChars = hexString.length();
        byte[] bytes = new byte[numberChars / 2];
        for (int i = 0; i < numberChars; i += 2) {
            bytes[i / 2] = (byte) Integer.parseInt(hexString.substring(i, i + 2), 16);
        }
        return bytes;
    }

}
