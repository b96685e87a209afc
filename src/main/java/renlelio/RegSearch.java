/*
 * Modal dialog that searches a tree of registry keys depth-first, from the node given to
 * setActNode, for text in key names, value names or value data, without regard to case. Go copies
 * the checkbox settings and text, resets the match position and searches; nextSearch reruns the
 * same search and continues after the previous match. Each run numbers key and value positions in
 * visit order, and foundIndex keeps the number of the last match so earlier positions are skipped.
 * Callers read foundMatch, getMatchNode and getValIndex after the dialog closes.
 */
package renlelio;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import reg.RegKey;
import reg.RegVal;
import reg.RegValList;

public class RegSearch extends JDialog {

    private final JPanel mainPanel = new JPanel();
    private final JTextField txtSearch = new JTextField();
    private final JButton btnGo = new JButton("Go");
    private final JButton btnCancel = new JButton("Cancel");
    private final JCheckBox chkWhole = new JCheckBox("Complete string");
    private final JCheckBox chkKey = new JCheckBox("Keys");
    private final JCheckBox chkValue = new JCheckBox("Values");
    private final JCheckBox chkData = new JCheckBox("Data");
    /**
     * Lowercased when Go is pressed; doCheck compares lowercased candidates against it.
     */
    private String searchText;
    private DefaultMutableTreeNode startNode;
    private DefaultMutableTreeNode matchNode;
    /**
     * Position number of the last match; -1 after Go, so the first position, numbered 1, is
     * checked.
     */
    private int foundIndex;
    private int searched;
    /**
     * Index of the matching value in the key's value list, or -1 when the key name matched or
     * nothing did.
     */
    private int valIndex;
    private boolean foundMatch;
    private boolean checkKeys = false;
    private boolean checkValues = false;
    private boolean searchValues = false;
    private boolean checkData = false;

    public void setActNode(DefaultMutableTreeNode actNode) {
        startNode = actNode;
    }

    public boolean foundMatch() {
        return foundMatch;
    }

    public TreeNode getMatchNode() {
        return matchNode;
    }

    public int getValIndex() {
        return valIndex;
    }

    public RegSearch(Frame frame) {
        super(frame, "Registry Search", true);
        getContentPane().setLayout(new BorderLayout());
        setLocation(300, 300);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        mainPanel.setLayout(new GridLayout(3, 4, 10, 10));
        mainPanel.add(new JLabel("Search:"));
        mainPanel.add(txtSearch);
        mainPanel.add(chkWhole);
        mainPanel.add(chkKey);
        mainPanel.add(chkValue);
        mainPanel.add(chkData);
        mainPanel.add(btnGo);
        mainPanel.add(btnCancel);
        mainPanel.add(new JLabel(" "));
        SearchListener listener = new SearchListener();
        btnGo.addActionListener(listener);
        btnCancel.addActionListener(listener);
        // Enter presses Go; Escape, mapped below, hides the dialog without searching, like Cancel.
        getRootPane().setDefaultButton(btnGo);
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
                put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "ESCAPE");
        getRootPane().getActionMap().put("ESCAPE",new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
            }
        });
        pack();
    }

    /**
     * Needs a prior Go, which sets the text and flags. foundIndex is kept, so positions are
     * numbered as before and checking resumes after the last match: a match at position 5 makes
     * positions 1 to 5 be skipped and checking start at 6. Returns false when nothing follows it.
     */
    public boolean nextSearch() {
        searched = 0;
        valIndex = -1;
        foundMatch = doSearch(startNode);
        return foundMatch;
    }

    /**
     * Complete string needs the whole lowercased candidate to equal the text; otherwise containing
     * it is enough, so an empty search text matches every candidate.
     */
    boolean doCheck(String candidate) {
        String cand = candidate.toLowerCase();
        if (chkWhole.isSelected()) {
            return cand.equals(searchText);
        } else {
            return cand.contains(searchText);
        }
    }

    /**
     * Checks the node before its children and stops at the first match, so matchNode is the first
     * match in pre-order after foundIndex.
     */
    private boolean doSearch(DefaultMutableTreeNode currentNode) {
        RegKey theKey;
        RegValList theVals;
        RegVal theVal;
        int count = currentNode.getChildCount();
        boolean found = false;
        String name = currentNode.toString();
        // Keys get a position number only when key names are searched, so numbering depends on the
        // flags fixed at Go.
        if (checkKeys) {
            searched++;
            if (searched > foundIndex) { // don't search nodes you found last time
                found = doCheck(name);
                if (found) {
                    foundIndex = searched;
                    matchNode = currentNode;
                }
            }
        }
        if (!found && searchValues) {
            // When values are searched, every visited node's user object must be a RegKey; a key
            // with no value list adds no positions.
            theKey = (RegKey)currentNode.getUserObject();
            theVals = theKey.getValList();
            if (theVals != null) {
                for (int v = 0; v < theVals.getNumEntries(); v++) {
                    theVal = theVals.getVal(v);
                    // Incremented before the comparison, as for keys, so every position is
                    // numbered once and the same on every run.
                    searched++;
                    if (searched > foundIndex) { // don't search nodes you found last time
                        if (checkValues) {
                            // found is still false here; the name and data checks for one value
                            // are or-ed, so either matching counts.
                            found = doCheck(theVal.getName());
                        }
                        if (checkData) {
                            Object data = theVal.getValue();
                            if (data != null) {
                                found |= doCheck(data.toString());
                            }
                        }
                        if (found) {
                            foundIndex = searched;
                            matchNode = currentNode;
                            valIndex = v;
                            break;
                        }
                    }
                }
            }
        }
        // Children are searched in order only when this node matched nothing.
        if (!found) {
            for (int i = 0; i < count; i++) {
                DefaultMutableTreeNode cand =
                        (DefaultMutableTreeNode) currentNode.getChildAt(i);
                found = doSearch(cand);
                if (found) {
                    return found;
                }
            }
        }
        return found;
    }

    class SearchListener implements ActionListener {

        public void actionPerformed(ActionEvent evt) {
            String command = evt.getActionCommand();
            if (command.equals("Go")) {
                checkKeys = chkKey.isSelected();
                checkValues = chkValue.isSelected();
                checkData = chkData.isSelected();
                searchValues = checkValues || checkData;
                searchText = txtSearch.getText().toLowerCase();
                foundIndex = -1; // used to find next match
                searched = 0;
                valIndex = -1;
                foundMatch = doSearch(startNode);
            }
            // Cancel reaches here too, hiding the dialog without searching, so foundMatch keeps
            // its previous result.
            setVisible(false);
        }
    }
}
