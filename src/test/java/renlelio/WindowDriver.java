package renlelio;

import static org.junit.Assert.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Test helper: starts the window as main does and works it as a user would, through its
 * buttons, hot keys and dialogs. Needs a display (xvfb-run); skipped without one.
 */
public abstract class WindowDriver {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected RenleLio frame;
    protected KeyPanel tree;
    protected ValuePanel table;

    @Before
    public void needsDisplay() {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    }

    @After
    public void closeAll() throws Exception {
        onEdt(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
    }

    /** Where RenleLio keeps its settings when run from the build's classes. */
    protected static File settingsFile() throws Exception {
        String path = URLDecoder.decode(RenleLio.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
        return new File(path.replaceAll("(?i)/build/classes", ""), "RenleLio.xml");
    }

    protected static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        EventQueue.invokeLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    /** Starts an action that may open modal dialogs; wait for it with the returned task. */
    protected static FutureTask<Void> later(Runnable action) {
        FutureTask<Void> task = new FutureTask<>(action, null);
        EventQueue.invokeLater(task);
        return task;
    }

    protected static void done(FutureTask<?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        onEdt(() -> null);
    }

    protected static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    protected static AbstractButton button(Container root, String text) {
        for (AbstractButton b : find(root, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Opens the window as main does, with the settings from the last run. */
    protected void start() throws Exception {
        RenleLio.main(new String[0]);
        for (int i = 0; i < 200 && frame == null; i++) {
            Thread.sleep(50);
            frame = onEdt(() -> {
                for (Frame f : Frame.getFrames()) {
                    if (f instanceof RenleLio && f.isShowing()) {
                        return (RenleLio) f;
                    }
                }
                return null;
            });
        }
        assertNotNull(frame);
        tree = find(frame.getContentPane(), KeyPanel.class).get(0);
        table = find(frame.getContentPane(), ValuePanel.class).get(0);
    }

    /** Types a path into "Hive file" and presses Enter. */
    protected void open(File path) throws Exception {
        onEdt(() -> {
            find(frame.getContentPane(), JComboBox.class).get(0).setSelectedItem(path.getPath());
            return null;
        });
    }

    /** Closes the window as its close box does, but keeps the test's JVM. */
    protected void close() throws Exception {
        onEdt(() -> {
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        frame = null;
    }

    /** Selects the tree row reached through these names below the tree's root. */
    protected void select(String... names) throws Exception {
        onEdt(() -> {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getModel().getRoot();
            for (String name : names) {
                DefaultMutableTreeNode next = null;
                for (int i = 0; i < node.getChildCount(); i++) {
                    if (node.getChildAt(i).toString().equals(name)) {
                        next = (DefaultMutableTreeNode) node.getChildAt(i);
                    }
                }
                if (next == null) {
                    throw new AssertionError("no key " + name + " below " + node);
                }
                node = next;
            }
            tree.setSelectionPath(new TreePath(node.getPath()));
            return null;
        });
    }

    /** Names of the children of the row reached through these names. */
    protected List<String> children(String... names) throws Exception {
        select(names);
        return onEdt(() -> {
            List<String> result = new ArrayList<>();
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
            for (int i = 0; i < node.getChildCount(); i++) {
                result.add(node.getChildAt(i).toString());
            }
            return result;
        });
    }

    /** The value table as "name|type|data" rows. */
    protected List<String> rows() throws Exception {
        return onEdt(() -> {
            List<String> result = new ArrayList<>();
            for (int r = 0; r < table.getRowCount(); r++) {
                result.add(table.getValueAt(r, 0) + "|" + table.getValueAt(r, 1) + "|" + table.getValueAt(r, 2));
            }
            return result;
        });
    }

    /** Clicks a row of the value table, as the value popup's hot keys need. */
    protected void clickRow(String name) throws Exception {
        onEdt(() -> {
            for (int r = 0; r < table.getRowCount(); r++) {
                if (table.getValueAt(r, 0).equals(name)) {
                    Rectangle cell = table.getCellRect(r, 0, true);
                    table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_RELEASED, 0, 0,
                            cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
                    return null;
                }
            }
            throw new AssertionError("no value " + name);
        });
    }

    /** Presses a hot key of the window; it may open dialogs, so wait with done(). */
    protected FutureTask<Void> hotKey(String key) {
        KeyStroke stroke = KeyStroke.getKeyStroke(key);
        return later(() -> {
            JComponent pane = (JComponent) frame.getContentPane();
            Object command = pane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(stroke);
            if (command == null) {
                throw new AssertionError("no hot key " + key);
            }
            pane.getActionMap().get(command).actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, (String) command));
        });
    }

    /** Waits for the next modal dialog. */
    protected static JDialog dialog() throws Exception {
        for (int i = 0; i < 200; i++) {
            JDialog shown = onEdt(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()) {
                        return (JDialog) window;
                    }
                }
                return null;
            });
            if (shown != null) {
                return shown;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog");
    }

    /** Answers the next message dialog: types text into its field, when given, and presses OK. */
    protected static void answer(String text) throws Exception {
        JDialog shown = dialog();
        onEdt(() -> {
            if (text != null) {
                find(shown.getContentPane(), JTextField.class).get(0).setText(text);
            }
            button(shown.getContentPane(), "OK").doClick();
            return null;
        });
    }

    /** Picks a file in the next file dialog; null cancels it. Returns the file it offered. */
    protected static File choose(File file) throws Exception {
        JDialog shown = dialog();
        return onEdt(() -> {
            JFileChooser chooser = find(shown.getContentPane(), JFileChooser.class).get(0);
            File offered = chooser.getSelectedFile();
            if (file == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
            return offered;
        });
    }
}
