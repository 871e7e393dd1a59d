/*
 * Shows the standing orders held in the shared Jabp.sos store as rows of an AWT list, and lets the
 * user create, edit, delete, sort and process them. Rows are built by streaming every order from
 * the store and placing each at the row given by its index in Jabp.sos.ht, counted from the
 * bottom. Item, action and key events all lead to processEvent, which gets its command label from
 * a popup menu, an options dialog or a key. The actionLock and itemLock flags stop the item and
 * action events of a single gesture from opening the options twice. Every full read switches the
 * store from its random-access file to a sequential stream and back again.
 */
package Jabp;

import java.awt.Font;
import java.awt.List;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

class StandingOrderView extends List
    implements ActionListener, ItemListener, MouseListener, KeyListener
    {
    /**
     * Order being created or edited; so1 is the paired order that a Transfer creates on the other
     * account.
     */
    StandingOrder so;
    StandingOrder so1;
    /**
     * actionLock is set when an item event has already offered the options, so the following
     * action event is ignored. itemLock is the same guard in the other direction. processEvent
     * clears both.
     */
    boolean actionLock, itemLock;
    TimedMessage tm;
    UntimedMessage um;
    /**
     * iSelected is the row the next command acts on, or -1 for none. iSelected2 is the row most
     * recently deselected, which keyReleased uses as its target.
     */
    int iSelected, iSelected2;
    NumberFormat nf; 
    SimpleDateFormat sdf;
    /**
     * Last mouse position within the list, used to place the popup menu.
     */
    Point point;
    PopupMenu popup;
    /**
     * Thirty blanks used for padding, so every column width and fillerSpace must be at most 30 or
     * substring throws.
     */
    String spaces =  "                              ";

    StandingOrderView()
        {
        super(0, JabpProperties.multipleItemsFlag);
        setFont(new Font(JabpProperties.fixedFontName, JabpProperties.fontWeight,
            JabpProperties.fontSize));
        // A dateType outside 0 to 3 leaves sdf null.
        if (JabpProperties.dateType == 0)
            sdf = new SimpleDateFormat("dd/MM");
        if (JabpProperties.dateType == 1)
            sdf = new SimpleDateFormat("MM/dd");
        if (JabpProperties.dateType == 2)
            sdf = new SimpleDateFormat("dd/MM/yy");
        if (JabpProperties.dateType == 3)
            sdf = new SimpleDateFormat("MM/dd/yy");
        nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        if (JabpProperties.isGroupingUsed == 0)
            nf.setGroupingUsed(false);
        else
            nf.setGroupingUsed(true);
        actionLock = false;
        itemLock = false;
        iSelected = -1;
        iSelected2 = -1;
        addActionListener(this);
        if (JabpProperties.itemListenerFlag)
            addItemListener(this);
        addMouseListener(this);
        addKeyListener(this);
        // An empty store gets a single clickable placeholder row instead.
        if (Jabp.sos.size() != 0)
            {
            um = new UntimedMessage("Getting standing orders...");
            // The whole file is read in order through a data stream, and the random-access file is
            // reopened after the loop.
            Jabp.sos.closeRandomAccessFile();
            Jabp.sos.openDataInputStream();
            // Blank rows are added first so that replaceItem can fill rows out of order as the
            // orders arrive.
            for (int i = 0; i < Jabp.sos.size(); i++)
                add(" ");
            for (int i = 0; i < Jabp.sos.size(); i++)
                {
                StandingOrder nextOrder = Jabp.sos.getStandingOrder2();
                if (nextOrder == null) break;
                // An order's row is size-1-index. With 3 orders, index 0 goes to row 2 and index 2
                // goes to row 0, so the highest index is shown at the top.
                replaceItem(addStandingOrder(nextOrder),
                    Jabp.sos.size() -1 - ((DateIndexPosition)
                    Jabp.sos.ht.get(nextOrder.name)).index);
                }
            Jabp.sos.closeDataInputStream();
            Jabp.sos.openRandomAccessFile2();
            um.removeMessage();
            }
        else add("Click here to add order");
        }

    /**
     * Builds one fixed-width display row in this order: date, name, amount, category, period
     * letter, interval, account. Names are cut or padded to their widths. length is only the
     * StringBuffer's initial capacity.
     */
    String addStandingOrder(StandingOrder order)
        {
        int length = JabpProperties.soNameWidth +
            JabpProperties.accountNameWidth + JabpProperties.numberWidth +
            JabpProperties.categoryWidth + JabpProperties.fillerSpace*4 + 8 + 2;
        StringBuffer buffer = new StringBuffer(length);
        String space = spaces.substring(0, JabpProperties.fillerSpace);
        buffer.append(sdf.format(order.processingDate));
        buffer.append(space);
        buffer.append((order.name + spaces).substring(0, JabpProperties.soNameWidth));
        buffer.append(space);
        // Right-aligns the amount by keeping the last numberWidth characters. With numberWidth 10,
        // 1234.5 with grouping becomes "1,234.50" and gets two leading blanks. Any text longer
        // than the width loses its leftmost characters.
        String st = spaces + nf.format(order.amount);
        buffer.append(st.substring(st.length() - JabpProperties.numberWidth, st.length()));
        buffer.append(space);
        buffer.append((order.category.name + spaces).substring(0, JabpProperties.categoryWidth));
        buffer.append(space);
        // Periods 0 to 3 become Y, M, W or D. Any other value adds neither a letter nor its
        // separator, which shifts the later columns left.
        if (order.period == 0)
            {
            buffer.append("Y");
            buffer.append(space);
            }
        if (order.period == 1)
            {
            buffer.append("M");
            buffer.append(space);
            }
        if (order.period == 2)
            {
            buffer.append("W");
            buffer.append(space);
            }
        if (order.period == 3)
            {
            buffer.append("D");
            buffer.append(space);
            }
        buffer.append(order.interval);
        buffer.append(space);
        buffer.append((order.account.name + spaces).substring(0, JabpProperties.accountNameWidth));
        return buffer.toString();
        }

    /**
     * A deselect only records the row for keyboard handling. A select sets actionLock and offers
     * the options, either as a dialog or as a popup menu.
     */
    public void itemStateChanged(ItemEvent evt)
        {
        iSelected2 = -1;
        if (evt.getStateChange() == ItemEvent.DESELECTED)
            {
            iSelected2 = (Integer) evt.getItem();
            return;
            }
        // Skipped while an action event from the same gesture is already being handled.
        if (itemLock) return;
        if ((Integer) evt.getItem() > -1)
            iSelected = (Integer) evt.getItem();
        if (!checkSelectedItem()) return;
        actionLock = true;
        if (JabpProperties.optionsDisplay == 1) processEvent("");
        else {
            displayPopupMenu();
            // The row is deselected straight away, so the popup's own action event arrives with
            // nothing selected.
            deselect(iSelected);
            }
        }

    /**
     * Handles both a double-click or Enter on the list and a click on a popup menu item. The two
     * are told apart by the four characters after the first "[" in the source's toString, where
     * AWT's default component names begin with "list" or "menu".
     */
    @Override
    public void actionPerformed(ActionEvent evt)
        {
        if (getSelectedIndex() > -1) iSelected = getSelectedIndex();
        if (!checkSelectedItem()) return;
        String s = evt.getSource().toString();
        String which = s.substring(s.indexOf("[") + 1, s.indexOf("[") + 5);
        if (which.equals( "list" ) && !actionLock)
            {
            itemLock = true;
            if (JabpProperties.optionsDisplay == 1) processEvent("");
            else {
                displayPopupMenu();
                deselect(iSelected);
                }
            }
        if (which.equals("menu"))
            processEvent(((MenuItem) evt.getSource()).getLabel());
        }

    /**
     * Each mouse event only records the pointer position for displayPopupMenu.
     */
    public void mouseClicked(MouseEvent evt)
        {
        point = evt.getPoint();
        }

    public void mouseEntered(MouseEvent evt)
        {
        point = evt.getPoint();
        }

    public void mouseExited(MouseEvent evt)
        {
        point = evt.getPoint();
        }

    public void mousePressed(MouseEvent evt)
        {
        point = evt.getPoint();
        }

    public void mouseReleased(MouseEvent evt)
        {
        point = evt.getPoint();
        }

    void displayPopupMenu()
        {
        // The last menu, chosen from or not, goes before a new one is added
        if (popup != null) Jabp.fm.remove(popup);
        popup = new PopupMenu();
        MenuItem mi0 = new MenuItem("New");
        MenuItem mi1 = new MenuItem("Edit");
        MenuItem mi2 = new MenuItem("Delete");
        MenuItem mi3 = new MenuItem("Sort");
        MenuItem mi4 = new MenuItem("Process");
        MenuItem mi5 = new MenuItem("Cancel");
        mi0.addActionListener(this);
        mi1.addActionListener(this);
        mi2.addActionListener(this);
        mi3.addActionListener(this);
        mi4.addActionListener(this);
        mi5.addActionListener(this);
        popup.add(mi0);
        popup.add(mi1);
        popup.add(mi2);
        popup.add(mi3);
        popup.add(mi4);
        popup.add(mi5);
        // The popup must belong to the frame it is shown on.
        Jabp.fm.add(popup);
        // The list's coordinates are moved into the frame's coordinates by adding the frame insets
        // and the height of the avhp component. With no mouse position yet, the popup opens at
        // that corner.
        int x = Jabp.fm.getInsets().left;
        int y = Jabp.fm.getInsets().top + Jabp.fm.avhp.getBounds().height;
        if (point == null) popup.show(Jabp.fm, x, y);
        else popup.show(Jabp.fm, x + point.x, y + point.y);
        }

    /**
     * Runs one command named by s. An empty s first asks for the command in a modal dialog. Every
     * branch that finishes normally ends by clearing the selection and resetting iSelected to -1.
     */
    void processEvent(String s)
        {
        if (s.equals(""))
           {
           DialogManager dm = new DialogManager("Options");
           dm.addButton("New");
           dm.addButton("Edit");
           dm.addButton("Delete");
           dm.addButton("Sort");
           dm.addButton("Process");
           dm.addButton("Cancel");
           dm.centerShow();
           s = dm.checkButtonText();
           dm.dispose();
           }
        actionLock = false;
        itemLock = false;
        if (s.equals("Cancel"))
            {
            deselect(iSelected);
            return;
            }
        // Only New makes sense while the store is empty.
        if (Jabp.sos.size() == 0 && !s.equals("New"))
            {
            tm = new TimedMessage("Please enter a standing order");
            return;
            }
        if (s.equals("New"))
            {
            so = new StandingOrder();
            so = so.getUserInput();
            if (so == null)
                {
                deselect(iSelected);
                iSelected = -1;
                return;
                }
            if (so.category.name.equals("Split"))
                {
                tm = new TimedMessage("Cannot use Split category");
                deselect(iSelected);
                iSelected = -1;
                return;
                }
            deselect(iSelected);
            if (Jabp.sos.ht.containsKey(so.name))
                {
                tm = new TimedMessage("Standing Order " + so.name +
                    " already exists");
                iSelected = -1;
                return;
                }
            // A Transfer is stored as two orders: so1 on the second account is added first, then
            // so.
            if (so.category.name.equals("Transfer"))
                {
                if (Jabp.as.size() == 1)
                    {
                    tm = new TimedMessage(
                        "Cannot create transfer - only one account");
                    iSelected = -1;
                    return;
                    }
                // Repeats until the user names an account other than the first order's. A null
                // result (Cancel or no name) drops the new order.
                while (true)
                    {
                    so1 = so.getTransferStandingOrder(so);
                    if (so1 == null)
                        {
                        tm = new TimedMessage("Please enter an account");
                        iSelected = -1;
                        return;
                        }
                    if (so1.account.name.equals(so.account.name))
                        tm = new TimedMessage("Choose another account");
                    else break;
                    }
                if (Jabp.sos.ht.containsKey(so1.name))
                    {
                    tm = new TimedMessage("Standing Order " + so1.name +
                        " already exists");
                    iSelected = -1;
                    return;
                    }
                // Removes the placeholder row while the store is still empty. Once so1 has been
                // added the size is 1, so the later check does not remove a real row.
                if (Jabp.sos.size() == 0) remove(0);
                Jabp.sos.addStandingOrder2(so1);
                }
            if (Jabp.sos.size() == 0) remove(0);
            Jabp.sos.addStandingOrder2(so);
            tm = new TimedMessage("Standing Order " + so.name + " added");
            }
        if (s.equals("Edit"))
            {
            String name = "";
            Enumeration e = Jabp.sos.ht.keys();
            // Reverses the row mapping to find an index. Row 0 of 3 gives index 2, and the name
            // whose DateIndexPosition has that index is the one to edit.
            int j = Jabp.sos.size() - 1 - iSelected;
            while (e.hasMoreElements())
                {
                name = (String) e.nextElement();
                if (j == ((DateIndexPosition) Jabp.sos.ht.get(name)).index)
                    break;
                }
            so = Jabp.sos.getStandingOrder(name);
            if (so == null)
                {
                deselect(iSelected);
                iSelected = -1;
                return;
                }
            // The stored length of the order before the edit is added to reclaimSpace after the
            // order is rewritten.
            int increment = Jabp.sos.calculateStandingOrderLength(so);
            so = so.editStandingOrder(so);
            if (so == null)
                {
                deselect(iSelected);
                iSelected = -1;
                return;
                }
            if (so.category.name.equals("Split"))
                {
                tm = new TimedMessage("Cannot use Split category");
                deselect(iSelected);
                iSelected = -1;
                return;
                }
            deselect(iSelected);
            // On a rename, the existing DateIndexPosition moves to the new key, so the order keeps
            // its place and its row.
            if (!so.name.equals(name))
                {
                if (Jabp.sos.ht.containsKey(so.name))
                    {
                    tm = new TimedMessage("Standing Order " + so.name +
                        " already exists");
                    iSelected = -1;
                    return;
                    }
                DateIndexPosition dip = (DateIndexPosition)
                    Jabp.sos.ht.get(name);
                Jabp.sos.ht.remove(name);
                Jabp.sos.ht.put(so.name, dip);
                }
            Jabp.sos.setStandingOrder(so, true);
            Jabp.jp.reclaimSpace += increment;
            select(iSelected);
            }
        if (s.equals("Delete"))
            {
            DialogManager dm = new DialogManager("Delete");
            dm.addText2("Are you sure?");
            dm.addOKCancelButtons();
            dm.centerShow();
            if (dm.checkButtonText().equals("Cancel"))
                {
                deselect(iSelected);
                iSelected = -1;
                return;
                }
            String name = "";
            Enumeration e = Jabp.sos.ht.keys();
            // The same row-to-index lookup as Edit.
            int j = Jabp.sos.size() - 1 - iSelected;
            while (e.hasMoreElements())
                {
                name = (String) e.nextElement();
                if (j == ((DateIndexPosition) Jabp.sos.ht.get(name)).index)
                    break;
                }
            so = Jabp.sos.getStandingOrder(name);
            if (so == null)
                {
                deselect(iSelected);
                iSelected = -1;
                return;
                }
            int increment = Jabp.sos.calculateStandingOrderLength(so);
            Jabp.sos.deleteStandingOrder(so);
            Jabp.jp.reclaimSpace += increment;
            // The same row is selected again only if it still exists after the deletion, for
            // example not when the last row was removed.
            if (iSelected < Jabp.sos.size()) select(iSelected);
            }
        if (s.equals("Sort"))
            {
            um = new UntimedMessage("Sorting...");
            // Only the index is reordered. The row count is unchanged, so the existing rows are
            // overwritten in place without removeAll.
            Jabp.sos.sortStandingOrderIndex();
            um.removeMessage();
            um = new UntimedMessage("Refreshing display...");
            Jabp.sos.closeRandomAccessFile();
            Jabp.sos.openDataInputStream();
            for (int i = 0; i < Jabp.sos.size(); i++)
                {
                StandingOrder nextOrder = Jabp.sos.getStandingOrder2();
                if (nextOrder == null) break;
                replaceItem(addStandingOrder(nextOrder),
                    Jabp.sos.size() - 1 -
                    ((DateIndexPosition)
                    Jabp.sos.ht.get(nextOrder.name)).index);
                }
            Jabp.sos.closeDataInputStream();
            Jabp.sos.openRandomAccessFile2();
            um.removeMessage();
            // Selecting and then deselecting row 0 leaves nothing selected.
            select(0);
            deselect(0);
            }
        if (s.equals("Process"))
            {
            DialogManager dm = new DialogManager("Specify date");
            Date d = new Date();
            Date d0;
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
            DateFormat df0 = new SimpleDateFormat("dd/MM/yyyy HH");
            TextField tf0 = dm.addTextField("Date", df.format(d), 10);
            dm.addOKCancelButtons();
            dm.centerShow();
            if (dm.checkButtons())
                {
                boolean flag = true;
                try
                    {
                    // The user types a date only, and " 02" fixes the hour, so the cut-off is
                    // 02:00 on that day. Input that does not parse shows a message and changes
                    // nothing.
                    d0 = df0.parse(dm.getUserText(tf0) + " 02");
                    }
                catch (ParseException x)
                    {
                    tm = new TimedMessage("Date error");
                    return;
                    }
                if (flag)
                    {
                    // The frame's av reference is cleared before the orders are processed.
                    if (Jabp.fm.av != null) Jabp.fm.av = null;
                    Jabp.sos.processStandingOrders(d0, false);
                    // Processing can change dates and amounts, so all rows are rebuilt.
                    refreshDisplay();
                    }
                }
            }
        if (isIndexSelected(iSelected)) deselect(iSelected);
        iSelected = -1;
        }

    /**
     * Rebuilds every row from scratch using the same stream-and-place steps as the constructor. An
     * empty store gets a different placeholder text from the constructor's.
     */
    void refreshDisplay()
        {
        removeAll();
        if (Jabp.sos.size() != 0)
            {
            um = new UntimedMessage("Refreshing display");
            Jabp.sos.closeRandomAccessFile();
            Jabp.sos.openDataInputStream();
            for (int i = 0; i < Jabp.sos.size(); i++)
                add(" ");
            for (int i = 0; i < Jabp.sos.size(); i++)
                {
                StandingOrder nextOrder = Jabp.sos.getStandingOrder2();
                if (nextOrder == null) break;
                replaceItem(addStandingOrder(nextOrder),
                    Jabp.sos.size() -1 - ((DateIndexPosition)
                    Jabp.sos.ht.get(nextOrder.name)).index);
                }
            Jabp.sos.closeDataInputStream();
            Jabp.sos.openRandomAccessFile2();
            um.removeMessage();
            }
        else add("No standing orders set up");
        }

    /**
     * AWT's List.getSelectedIndex returns -1 when more than one row is selected. In that case this
     * shows a message, clears every selection and returns false, and callers drop the event.
     */
    boolean checkSelectedItem()
        {
        // Re-selects iSelected in case an earlier handler already deselected it.
        if (!isIndexSelected(iSelected)) select(iSelected);
        if (getSelectedIndex() > -1) return true;
        tm = new TimedMessage("Multiple items selected - try again");
        int[] sels = getSelectedIndexes();
        for (int j = 0; j < sels.length; j++) deselect(sels[j]);
        return false;
        }

    public void keyPressed(KeyEvent evt)
        {
        }

    /**
     * Acts only after a deselect has recorded a row in iSelected2.
     */
    public void keyReleased(KeyEvent evt)
        {
        if (iSelected2 == -1) return;
        iSelected = iSelected2;
        // Any lower-case letter a to z makes the recorded row the only selection.
        if ((evt.getKeyChar() >= 97 && evt.getKeyChar() <= 122))
            {
            if (getSelectedIndex() > -1) deselect(getSelectedIndex());
            select(iSelected);
            }
        // The keys n, e, d, s and p run New, Edit, Delete, Sort and Process.
        if (evt.getKeyChar() == 110) processEvent("New");
        if (evt.getKeyChar() == 101) processEvent("Edit");
        if (evt.getKeyChar() == 100) processEvent("Delete");
        if (evt.getKeyChar() == 115) processEvent("Sort");
        if (evt.getKeyChar() == 112) processEvent("Process");
        }

    public void keyTyped(KeyEvent evt)
        {
        }
    }
