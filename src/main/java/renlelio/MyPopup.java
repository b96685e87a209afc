/*
 * Popup menu that, as each item with a keyboard accelerator is added, hands the item to the frame
 * together with the owner object and that owner's actionPerformed method.
 */
package renlelio;

import java.awt.event.ActionEvent;
import java.lang.reflect.Method;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class MyPopup extends JPopupMenu {

    private final RenleLio frame;
    private final Object object;
    private final Method method;

    public MyPopup(RenleLio frame, Object object) throws NoSuchMethodException {
        this.frame = frame;
        this.object = object;
        // Throws NoSuchMethodException when the owner has no public actionPerformed(ActionEvent).
        method = object.getClass().getMethod("actionPerformed", ActionEvent.class);
    }

    @Override
    public JMenuItem add(JMenuItem item) {
        super.add(item);
        if (item.getAccelerator() != null) {
            frame.defineHotKey(object, method, item);
        }
        return item;
    }

    @Override
    public void removeAll() {
        super.removeAll();
        // Passes all nulls to the frame once the items are gone.
        frame.defineHotKey(null, null, null);
    }
}
