/*
 * Desktop window that opens registry hive files through the reg package, shows their keys as a
 * tree and writes changes back. Choosing a path in the combo box loads one hive file into slot 0,
 * or the standard hives of a folder into slots 0 to 3. Each loaded hive is parsed, its root key is
 * renamed for display, and it is turned into a sorted node tree shown by KeyPanel, next to
 * ValuePanel, a Name/Type/Value table. The static four-slot arrays are shared by loading,
 * reloading and committing; committing puts each root's original name back while writing. Recent
 * paths and the auto-commit choice are kept in RenleLio.xml beside the program: they are read when
 * the window opens and written when it closes, and auto-commit also writes every loaded hive at
 * that point. Any command-line argument goes to CommandLine instead of opening the window.
 */
package renlelio;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.SpringLayout;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

import reg.RegHeader;
import reg.RegKey;
import reg.RegKeyList;

public class RenleLio extends JFrame {
    private static final long serialVersionUID = 2L;
    /**
     * Chooser for the Browse button, built with the shared settings; Commit as builds its own
     * instance instead.
     */
    protected MyChooser chooser;
    /**
     * Parsed hive per slot: 0 DEFAULT, 1 SOFTWARE, 2 SYSTEM, 3 setupreg.hiv, or slot 0 alone when
     * a single file is opened; null means nothing is loaded there.
     */
    private static final RegHeader[]       hives       = {null, null, null, null};
    /**
     * Root key built from the hive in the same slot; its name is replaced by the display name
     * while the hive is loaded.
     */
    private static final RegKey[]          roots       = {null, null, null, null};
    /**
     * Display name per slot, either the standard file name or the opened file's own name; KeyPanel
     * receives this array.
     */
    private static final String[]          hiveNames   = {null, null, null, null};
    /**
     * Tree node built from each slot's root, added under treeRoot.
     */
    private static final DefaultMutableTreeNode[]
                                           childs      = {null, null, null, null};
    /**
     * Top node of the tree, labelled with the selected path; it is replaced each time the combo
     * box selection changes.
     */
    private static        DefaultMutableTreeNode
                                           treeRoot;
    private static KeyPanel                keyMap;
    private static ValuePanel              valueMap;
    private static RenleLio               frame;
    private static DefaultTreeModel        treeModel;
    private static Settings                settings;
    /**
     * Mirrors the check box and the AutoCommit setting; when true, closing the window runs a
     * non-forced commit.
     */
    private static boolean                 autoCommit = false;
    /**
     * File names looked up for slots 0 to 3, in slot order.
     */
    private static final String[]          hiveStandardNames = {"DEFAULT", "SOFTWARE",
                                               "SYSTEM", "setupreg.hiv"};
    /**
     * Root key name read from each hive before it is renamed, so doCommit can write the hive under
     * the name it had on disk.
     */
    private static final String[]          originalHiveNames = {
    null, null, null, null
};

    /**
     * The title is built from program, version and level.
     */
    private final String program = "RenleLio", version = "2015.02.18", level = "";
    
    private JButton btnBrowse;
    private JButton btnCommit;
    private JButton btnSaveAs;
    private JComboBox cbConfigPath;
    private JCheckBox chkAutoCommit;
    private JCheckBox chkForce;
    private JLabel lblHive;
    private JLabel lblStatus;
    private JLabel picExec;
    private JScrollPane resultPane;
    private JScrollPane scrollPane;

    /**
     * RenleLio.xml in the folder derived from the code-source location in the constructor.
     */
    private static File settingsFile;

    /**
     * Creates new form RenleLio
     */
    public RenleLio() throws NoSuchMethodException {
        // Must run first, because it creates resultPane, scrollPane, chkAutoCommit and the other
        // controls used below.
        initComponents();
        this.setTitle(program + " " + version + " " + level);

        // The value table gets a reference back to this frame.
        valueMap = new ValuePanel(this);
        this.resultPane.setViewportView(valueMap);

        // Empty model with three columns and zero rows; the table starts blank until a key is
        // picked.
        String[] col_names = {"Name", "Type", "Value"};
        DefaultTableModel model = new DefaultTableModel(col_names,0);
        this.resultPane.getViewport().setBackground(Color.WHITE);
        valueMap.setBackground(Color.WHITE);
        valueMap.setGridColor(Color.WHITE);
        valueMap.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        valueMap.setModel(model);

        // The key tree and the value table are linked both ways: the tree holds the table via
        // setValueMap and the table holds the tree via setTree.
        keyMap = new KeyPanel(this);
        keyMap.setBackground(Color.WHITE);
        keyMap.setValueMap(valueMap);

        // The key tree's model is kept statically so setRoot can later swap the whole tree.
        treeModel = (DefaultTreeModel) keyMap.getModel();
        scrollPane.add(keyMap);
        scrollPane.setViewportView(keyMap);
        valueMap.setTree(keyMap);
        // With a null root the tree stays empty until a path is selected.
        treeModel.setRoot(null);
        ClassLoader loader = this.getClass().getClassLoader();
        // Resolved from the classpath; it is used for the window icon further down.
        URL theIcon = loader.getResource("renlelio/pictures/registry.png");

        // RenleLio.xml is created in the folder RenleLio resides in
        String path = this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath();
        try {
            // Code-source paths keep URL escapes, so decoding turns %20 into spaces; on failure
            // the path stays encoded and the settings file may be sought in a wrong folder.
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(RenleLio.class.getName()).log(Level.SEVERE, null, ex);
        }
        // The decoded code-source path ends in the build output folder when run from an IDE, and
        // in the jar name when run from the jar. Stripping either suffix, in any letter case,
        // leaves the folder that holds the settings file.
        path = path.replaceAll("(?i)/build/classes", "");
        // Example: "/C:/My%20Tools/renlelio.jar" decodes to "/C:/My Tools/renlelio.jar" and
        // becomes "/C:/My Tools", so the settings file is "/C:/My Tools/RenleLio.xml".
        path = path.replaceAll("(?i)/renlelio\\.jar", "");
        settingsFile = new File(new File(path), "RenleLio.xml");
        settings = new Settings(settingsFile, "RenleLio settings");
        keyMap.setSettings(settings);
        chooser = new MyChooser(settings);

        // Only "true", in any letter case, turns auto-commit on; a missing key or any other text
        // gives false.
        String check = settings.read("AutoCommit", "False");
        if (check.equalsIgnoreCase("true")) {
            autoCommit = true;
        } else
            autoCommit = false;
        // setSelected fires no ActionEvent, so the setting is not written back here.
        this.chkAutoCommit.setSelected(autoCommit);

        ImageIcon image = new ImageIcon(theIcon);
        this.setIconImage(image.getImage());
        // Replaces the GroupLayout that initComponents installed, because JFrame.setLayout
        // forwards to the content pane. The constraints below are pixel offsets from the content
        // pane's edges; negative offsets from SOUTH or EAST pin a side to the bottom or right, so
        // those parts grow with the window.
        SpringLayout springLayout = new SpringLayout();
        setLayout(springLayout);
        // The value table starts 60 px from the top and 270 px from the left, and ends 65 px above
        // the bottom and 5 px from the right. It therefore takes all extra width and height.
        springLayout.putConstraint(SpringLayout.NORTH, resultPane, 60, SpringLayout.NORTH, getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, resultPane, 270, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.SOUTH, resultPane, -65, SpringLayout.SOUTH, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, resultPane, -5, SpringLayout.EAST, getContentPane());
        // The picture is 129 px wide (from 134 to 5 px off the right edge) and 30 px tall (from y
        // 25 to 55).
        springLayout.putConstraint(SpringLayout.NORTH, picExec, 25, SpringLayout.NORTH, getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, picExec, -134, SpringLayout.EAST, getContentPane());
        springLayout.putConstraint(SpringLayout.SOUTH, picExec, 55, SpringLayout.NORTH, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, picExec, -5, SpringLayout.EAST, getContentPane());
        // The Browse button is 100 px wide, from 260 to 160 px off the right edge, and 22 px tall,
        // from y 29 to 51.
        springLayout.putConstraint(SpringLayout.NORTH, btnBrowse, 29, SpringLayout.NORTH, getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, btnBrowse, -260, SpringLayout.EAST, getContentPane());
        springLayout.putConstraint(SpringLayout.SOUTH, btnBrowse, 51, SpringLayout.NORTH, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, btnBrowse, -160, SpringLayout.EAST, getContentPane());
        // The path box stretches from x 60 to 280 px off the right edge, leaving room for the
        // Browse button.
        springLayout.putConstraint(SpringLayout.NORTH, cbConfigPath, 29, SpringLayout.NORTH, getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, cbConfigPath, 60, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.SOUTH, cbConfigPath, 51, SpringLayout.NORTH, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, cbConfigPath, -280, SpringLayout.EAST, getContentPane());
        springLayout.putConstraint(SpringLayout.NORTH, lblHive, 29, SpringLayout.NORTH, getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, lblHive, 5, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.SOUTH, lblHive, 51, SpringLayout.NORTH, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, lblHive, 55, SpringLayout.WEST, getContentPane());
        // The key tree has a fixed width, from x 5 to 266 (261 px), just left of the value table
        // at x 270, and grows only in height.
        springLayout.putConstraint(SpringLayout.NORTH, scrollPane, 60, SpringLayout.NORTH, getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, scrollPane, 5, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.SOUTH, scrollPane, -65, SpringLayout.SOUTH, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, scrollPane, 266, SpringLayout.WEST, getContentPane());
        // The bottom row is 22 px tall, ending 5 px above the bottom. Its x spans are: check box 5
        // to 220, Commit 245 to 345, Commit as 360 to 460, Force 475 to 575.
        springLayout.putConstraint(SpringLayout.NORTH, chkAutoCommit, -27, SpringLayout.SOUTH, getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, chkAutoCommit, 5, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.SOUTH, chkAutoCommit, -5, SpringLayout.SOUTH, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, chkAutoCommit, 220, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.NORTH, btnCommit, -27, SpringLayout.SOUTH, getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, btnCommit, 245, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.SOUTH, btnCommit, -5, SpringLayout.SOUTH, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, btnCommit, 345, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.NORTH, btnSaveAs, -27, SpringLayout.SOUTH, getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, btnSaveAs, 360, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.SOUTH, btnSaveAs, -5, SpringLayout.SOUTH, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, btnSaveAs, 460, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.NORTH, chkForce, -27, SpringLayout.SOUTH, getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, chkForce, 475, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.SOUTH, chkForce, -5, SpringLayout.SOUTH, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, chkForce, 575, SpringLayout.WEST, getContentPane());
        // The status line is 22 px tall, from 57 to 35 px above the bottom, and sits directly
        // above the button row.
        springLayout.putConstraint(SpringLayout.NORTH, lblStatus, -57, SpringLayout.SOUTH, getContentPane());
        springLayout.putConstraint(SpringLayout.WEST, lblStatus, 5, SpringLayout.WEST, getContentPane());
        springLayout.putConstraint(SpringLayout.SOUTH, lblStatus, -35, SpringLayout.SOUTH, getContentPane());
        springLayout.putConstraint(SpringLayout.EAST, lblStatus, -5, SpringLayout.EAST, getContentPane());
        Border border = new BevelBorder(BevelBorder.LOWERED);
        lblStatus.setBorder(border);
    }

    /**
     * Binds a menu item's accelerator to a reflective call, active whenever the window has focus.
     * A null item instead clears every binding and action in both maps.
     */
    public void defineHotKey(final Object object,
       final Method method, final JMenuItem item) {
        final JComponent theComponent = (JComponent) getContentPane();
        ActionMap am = theComponent.getActionMap();
        InputMap im = theComponent.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        if (item == null) {
            am.clear();
            im.clear();
            return;
        }
        // The action command is the key into both maps, so a second item with the same command
        // replaces the first binding's action.
        final String command = item.getActionCommand();
        KeyStroke key = item.getAccelerator();
        im.put(key, command);
        AbstractAction theAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The handler gets a fresh event whose source is the content pane rather than the
                // menu item; reflective failures are logged and swallowed.
                ActionEvent ne = new ActionEvent(theComponent,
                   ActionEvent.ACTION_PERFORMED, command);
                try {
                    method.invoke(object, ne);
                } catch (IllegalAccessException ex) {
                    Logger.getLogger(RenleLio.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IllegalArgumentException ex) {
                    Logger.getLogger(RenleLio.class.getName()).log(Level.SEVERE, null, ex);
                } catch (InvocationTargetException ex) {
                    Logger.getLogger(RenleLio.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        };
        am.put(command, theAction);
    }

    /**
     * Collects the subkey names of one key list and sorts them case-insensitively. For example,
     * "beta", "Alpha" and "alpha2" come out as Alpha, alpha2, beta. Duplicates are kept.
     */
    private ArrayList<String> sortNames(RegKeyList list) {
        ArrayList<String> keyList = new ArrayList<String>();
        Vector<RegKey> subKeys = list.getSubkeys();
        String keyPath;
        for (RegKey actKey : subKeys) {
            keyPath = actKey.getKeyName();
            keyList.add(keyPath);
        }
        Collections.sort(keyList, String.CASE_INSENSITIVE_ORDER);
        return keyList;
    }

    /**
     * Builds the node tree depth first, with children in sorted name order. Each child is looked
     * up by its full path, parent name plus a backslash plus the child name, from the key passed
     * in. A key with no child list becomes a leaf. Recursion depth equals the key nesting depth.
     */
    public DefaultMutableTreeNode getTreeNode(RegKey key) {
        RegKey actKey;
        DefaultMutableTreeNode retval = new DefaultMutableTreeNode(key);
        RegKeyList actList = key.getChildList();
        if (actList != null) {
            ArrayList <String>keyList = sortNames(actList);
            String parent = key.getKeyName() + "\\";
            for (String keyPath : keyList) {
                actKey = key.getKey(parent + keyPath);
                retval.add(getTreeNode(actKey));
            }
        }
        return retval;
    }

    /**
     * Loads the standard hive for a slot when its file exists; a missing file is skipped without
     * notice and the slot stays as the caller left it.
     */
    private void openHive(File config, int index, DefaultMutableTreeNode treeRoot) {
        File test = new File(config, hiveStandardNames[index]);

        if (test.exists()) {
            String pth = test.getAbsolutePath();
            hives[index] = new RegHeader(pth);
            if (hives[index].getErrorCode() == RegHeader.HiveError.Success) {
                // Storage must be built before the key tree can be built from it.
                hives[index].buildStorage();
                roots[index] = hives[index].buildTree();
                // Saved before the rename below, so doCommit can restore it.
                originalHiveNames[index] = roots[index].getKeyName();
                hiveNames[index] = hiveStandardNames[index];
                roots[index].setKeyName(hiveStandardNames[index]);
                childs[index] = getTreeNode(roots[index]);
                treeRoot.add(childs[index]);
            }
            else {
                // A hive that fails to parse only beeps, and its slot is not added to the tree.
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }

    /**
     * Opens one named file, always into slot 0, and allows value overwrite and automatic key
     * creation for it. Unlike the slot variant, a parse failure also shows the hive's error text.
     */
    private void openHive(File config, String name, DefaultMutableTreeNode treeRoot) {
        File test = new File(config, name);
        int index = 0;
        
        if (test.exists()) {
            String pth = test.getAbsolutePath();
            hives[index] = new RegHeader(pth);
            // Both options are set before the error code is checked, so they are applied even to a
            // hive that failed to parse.
            hives[index].setAllowValOverwrite(RegHeader.AllowOverwrite.TRUE);
            hives[index].setAutoCreateKey(true);
            if (hives[index].getErrorCode() == RegHeader.HiveError.Success) {
                hives[index].buildStorage();
                roots[index] = hives[index].buildTree();
                originalHiveNames[index] = roots[index].getKeyName();
                hiveNames[index] = name;
                roots[index].setKeyName(name);
                childs[index] = getTreeNode(roots[index]);
                treeRoot.add(childs[index]);
            }
            else {
                Toolkit.getDefaultToolkit().beep();
                JOptionPane.showMessageDialog(null, hives[index].getErrorText(),
                   program, JOptionPane.QUESTION_MESSAGE);
            }
        }
    }

    /**
     * Rebuilds one slot's key tree from its already-parsed hive and puts the display name back.
     * Every child of treeRoot is removed first, so afterwards the tree holds only this slot's
     * node. The tree model is not notified here.
     */
    public void reloadHive(int index) {
        roots[index] = hives[index].buildTree();
        roots[index].setKeyName(hiveNames[index]);
        treeRoot.removeAllChildren();
        childs[index] = getTreeNode(roots[index]);
        treeRoot.add(childs[index]);
    }

    public void setStatus(String status) {
        lblStatus.setText(status);
    }

    /**
     * Leaf keys get the closed-folder icon, so keys without subkeys still look like keys rather
     * than documents.
     */
    public void setRoot(DefaultMutableTreeNode root) {
        treeModel.setRoot(root);
        DefaultTreeCellRenderer renderer = (DefaultTreeCellRenderer) keyMap.getCellRenderer();
        renderer.setLeafIcon(renderer.getDefaultClosedIcon());
    }

    /** Tells the user that a commit could not write its file. */
    void commitFailed(IOException ex) {
        JOptionPane.showMessageDialog(null, "Commit failed: " + ex.getMessage(), program,
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Writes every loaded slot in index order. force selects commit(true). An IOException on one
     * hive is shown and the remaining hives are still committed.
     */
    void doCommit(boolean force) {
        for(int i = 0; i < 4; i++) {
            if (hives[i] != null) {
                try {
                    // commit under the hive's original root name, then restore the displayed one
                    String actName = roots[i].getKeyName();
                    roots[i].setKeyName(originalHiveNames[i]);
                    if (force)
                        hives[i].commit(true);
                    else
                        hives[i].commit();
                    roots[i].setKeyName(actName);
                } catch (IOException ex) {
                    Logger.getLogger(RenleLio.class.getName()).log(Level.SEVERE, null, ex);
                    commitFailed(ex);
               }
            }
        }
    }
        
    /**
     * This method is called from within the constructor to initialize the form.
     */
     @SuppressWarnings({"unchecked", "rawtypes"})
     private void initComponents() {
        scrollPane = new JScrollPane();
        resultPane = new JScrollPane();
        btnBrowse = new JButton();
        picExec = new JLabel();
        chkAutoCommit = new JCheckBox();
        btnCommit = new JButton();
        lblHive = new JLabel();
        cbConfigPath = new JComboBox<String>();
        btnSaveAs = new JButton();
        lblStatus = new JLabel();
        chkForce = new JCheckBox();

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setTitle("RenleLio");
        // pack below resizes the window to its preferred size, so only the position 100,100 from
        // these bounds takes effect.
        setBounds(new Rectangle(100, 100, 800, 600));
        setName("RenleLio"); // NOI18N
        // Closing saves the path list and may auto-commit; opening refills the path list from the
        // settings.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                formWindowClosing(evt);
            }
            @Override
            public void windowOpened(WindowEvent evt) {
                formWindowOpened(evt);
            }
        });

        resultPane.setBackground(new Color(255, 255, 255));

        btnBrowse.setText("Browse ...");
        btnBrowse.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnBrowseActionPerformed(evt);
            }
        });

        // The leading slash makes the resource path absolute on the classpath.
        picExec.setIcon(new ImageIcon(getClass().getResource("/renlelio/pictures/exec.gif"))); 
        picExec.setToolTipText("<html>\n<b>RenleLio</b> program\n<br>\nCopyright &copy; Alex Example\n<br>\nUnauthorized distribution prohibited\n<br>\nCredits to WinBuilder development team for the <b>reg</b> package\n</html>");

        chkAutoCommit.setText("Automatically commit on program exit");
        chkAutoCommit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                chkAutoCommitActionPerformed(evt);
            }
        });

        btnCommit.setText("Commit now");
        btnCommit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnCommitActionPerformed(evt);
            }
        });

        // Style 1 is Font.BOLD.
        lblHive.setFont(new Font("Microsoft Sans Serif", 1, 11)); // NOI18N
        lblHive.setText("Hive file");

        // Editable, so a typed path also produces item events and gets loaded.
        cbConfigPath.setEditable(true);
        cbConfigPath.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                cbConfigPathItemStateChanged(evt);
            }
        });

        btnSaveAs.setText("Commit as ...");
        btnSaveAs.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                btnSaveAsActionPerformed(evt);
            }
        });

        chkForce.setText("Force commit");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(lblHive)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(cbConfigPath, GroupLayout.PREFERRED_SIZE, 450, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnBrowse)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                                .addComponent(picExec)
                                .addGap(29, 29, 29))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 330, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(resultPane)))
                        .addGap(18, 18, 18))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(chkAutoCommit)
                                .addGap(18, 18, 18)
                                .addComponent(btnCommit)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(btnSaveAs)
                                .addGap(18, 18, 18)
                                .addComponent(chkForce))
                            .addComponent(lblStatus, GroupLayout.PREFERRED_SIZE, 648, GroupLayout.PREFERRED_SIZE))
                        .addContainerGap(-1, Short.MAX_VALUE))))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(picExec)
                        .addGap(18, 18, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(btnBrowse, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(lblHive)
                            .addComponent(cbConfigPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGap(25, 25, 25)))
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 26, Short.MAX_VALUE)
                    .addComponent(resultPane))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 311, Short.MAX_VALUE)
                .addComponent(lblStatus, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(chkAutoCommit)
                    .addComponent(btnCommit)
                    .addComponent(btnSaveAs)
                    .addComponent(chkForce))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Adds a chosen path to the combo box and selects it; the selection change fires the item
     * listener, which loads the hives. A path already listed, compared by its path string, changes
     * nothing, not even the selection.
     */
    private void btnBrowseActionPerformed(ActionEvent evt) {
        chooser.setType("Open");
        File selected = chooser.choose("", false, true);
        
        if (selected != null) {
            boolean found = false;
            DefaultComboBoxModel model = (DefaultComboBoxModel) cbConfigPath.getModel();
            for(int i = 0; i < model.getSize(); i++) {
                if (model.getElementAt(i).toString().equals(selected.getPath())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // The File object itself is stored; its toString path is what gets compared, shown
                // and saved.
                cbConfigPath.addItem(selected);
                model.setSelectedItem(selected);
            }
        }
    }

    /**
     * Saves the path list so the selected path becomes ConfigPath1. With items A, B, C and B
     * selected, the result is ConfigPath1=B, ConfigPath2=A, ConfigPath3=C and Entries=3. A typed
     * path X that is not in the list gives X, A, B, C and Entries=4. When nothing is selected, the
     * stored list is left unchanged.
     */
    private void formWindowClosing(WindowEvent evt) {
        DefaultComboBoxModel model = (DefaultComboBoxModel) cbConfigPath.getModel();
        // the selected path is stored first, followed by the remaining entries
        if (model.getSelectedItem() != null) {
            String select = model.getSelectedItem().toString();
            int count = model.getSize();
            int index = 1;
            settings.write("ConfigPath" + String.valueOf(index++), select);
            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    Object obj = model.getElementAt(i);
                    if ((obj != null) && !model.getElementAt(i).toString().equals(select)) {
                        settings.write("ConfigPath" + String.valueOf(index++), model.getElementAt(i).toString());
                    }
                }
            }
            // index started at 1 and was incremented after each write, so index - 1 is the number
            // of paths written.
            settings.write("Entries", String.valueOf(index - 1));
        }
        // Runs after the settings writes, as the window closes.
        if (autoCommit)
            doCommit(false);
    }

    private void formWindowOpened(WindowEvent evt) {
        String count = settings.read("Entries", "0");
        // A non-numeric Entries value throws NumberFormatException here.
        int entries = Integer.parseInt(count);
        String select = "";
        if (entries != 0) {
            DefaultComboBoxModel model = (DefaultComboBoxModel) cbConfigPath.getModel();
            for(int i = 0; i < entries; i++) {
                String item = settings.read("ConfigPath" + String.valueOf(i + 1));
                // Adding to an empty model makes the first element the selection, so the combo box
                // reports a change and ConfigPath1 is loaded at this point. setSelectedItem with
                // the same item afterwards fires nothing new.
                model.addElement(item);
                if (i == 0)
                    select = item;
            }
            model.setSelectedItem(select);
        }
    }

    private void chkAutoCommitActionPerformed(ActionEvent evt) {
        JCheckBox box = (JCheckBox) evt.getSource();
        // Saved at once, so the choice survives even if the window is not closed normally.
        autoCommit = box.isSelected();
        String s = Boolean.toString(autoCommit);
        settings.write("AutoCommit", s);
    }

    private void btnCommitActionPerformed(ActionEvent evt) {
        doCommit(chkForce.isSelected());
    }

    /**
     * Loads the hives for the selected path. frame is assigned only after the constructor returns
     * in main, so item events before that are ignored. The state change of the event is not
     * checked, so each run loads whatever item is selected at that moment.
     */
    private void cbConfigPathItemStateChanged(ItemEvent evt) {
        if (frame != null) {
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            String configPE = cbConfigPath.getSelectedItem().toString();
            // Stored under the single ConfigPath key, separate from the numbered list written on
            // close.
            settings.write("ConfigPath", configPE);
            treeRoot = new DefaultMutableTreeNode(configPE);
            // The hives of the previous path are dropped, so only the ones loaded now are used.
            Arrays.fill(hives, null);
            File config = new File(configPE);
            // A folder, or a path that does not exist, is treated as a folder to search. An
            // existing file is opened as one hive.
            if (!config.exists() || config.isDirectory()){
                // a folder containing a "config" subfolder with the standard hives
                config = new File(configPE, "config");
                if (config.exists() & config.isDirectory()) {
                    // For folder C:\PE, the hives come from C:\PE\config\DEFAULT, SOFTWARE and
                    // SYSTEM, plus C:\PE\setupreg.hiv from the folder itself. Without a config
                    // subfolder nothing loads and the tree shows only its root.
                    openHive(config, 0, treeRoot);
                    openHive(config, 1, treeRoot);
                    openHive(config, 2, treeRoot);
                    openHive(config.getParentFile(), 3, treeRoot);
                }
            }
            else {
                String hive = config.getName();
                File parentFile = config.getParentFile();
                // The file's own name becomes its display name in slot 0.
                openHive(parentFile, hive, treeRoot);
            }
            frame.setRoot(treeRoot);
            // The panel gets the freshly filled arrays, so its edits act on the hives loaded now.
            keyMap.setHiveList(hives);
            keyMap.setNameList(hiveNames);
            frame.setCursor(Cursor.getDefaultCursor());
        }
    }

    /**
     * Points the first loaded slot at a new target file, then commits every loaded slot. For
     * example, with only SOFTWARE and SYSTEM loaded, slot 1 gets the new name and both are
     * written.
     */
    private void btnSaveAsActionPerformed(ActionEvent evt) {
        int index = 0;

        for(int i = 0; i < 4; i++) {
            if (hives[i] != null) {
                index = i;
                break;
            }
        }
        // Nothing to commit before a hive is loaded.
        if (hives[index] == null) {
            return;
        }
        // A local chooser of type Save, separate from the Open chooser in the chooser field.
        MyChooser chooser = new MyChooser(settings);
        chooser.setType("Save");
        // The dialog starts with the hive's current save name.
        File selected = chooser.choose(hives[index].getSaveName(), true, false);
        if (selected != null) {
            hives[index].setSaveName(selected.getAbsolutePath());
            doCommit(chkForce.isSelected());
        }
    }

    public static void main(String args[]) {
        // Any argument selects command-line mode: CommandLine processes the arguments, its message
        // is printed if it has one, and no window is shown.
        if (args.length != 0) {
            CommandLine cmd = new CommandLine(args);

            String msg = cmd.getMessage();
            if (msg != null)
                System.out.println(msg);
            return;
        }
        /* Use the Windows look and feel if it is available */
        try {
            // If no look and feel is named Windows, the default one stays; failures are logged and
            // startup continues.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Windows".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(RenleLio.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(RenleLio.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(RenleLio.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(RenleLio.class.getName()).log(Level.SEVERE, null, ex);
        }

        /* Create and display the form */
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {
                    frame = new RenleLio();
                } catch (NoSuchMethodException ex) {
                    Logger.getLogger(RenleLio.class.getName()).log(Level.SEVERE, null, ex);
                }
                frame.setVisible(true);
            }
        });
    }
}
