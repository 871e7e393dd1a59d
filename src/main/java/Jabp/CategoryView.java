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
import java.text.NumberFormat;
import java.util.Date;
import java.util.Enumeration;

/**
 * List of categories with opening and current balances, plus running totals across all
 * categories. Row r shows the category whose stored position index is size - 1 - r, so the newest
 * index appears first. The special categories None, Split and Transfer can be neither renamed nor
 * deleted.
 */
class CategoryView extends List implements ActionListener, ItemListener, MouseListener, KeyListener {
    Category category;
    Balance totals;
    TimedMessage timedMessage;
    UntimedMessage untimedMessage;
    int selected;
    int pendingIndex;
    /**
     * actionLock is set while an item select is being handled, and itemLock while a list action is
     * being handled. Each stops the other listener from handling the same selection twice;
     * processEvent clears both.
     */
    boolean actionLock;
    boolean itemLock;
    NumberFormat nf;
    String spaces = "                              ";
    Point point;

    CategoryView() {
        super(0, JabpProperties.multipleItemsFlag);

        setFont(new Font(JabpProperties.fixedFontName, JabpProperties.fontWeight, JabpProperties.fontSize));

        nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        // Always two decimal places. Grouping separators are off only when isGroupingUsed is 0.
        if (JabpProperties.isGroupingUsed == 0) nf.setGroupingUsed(false);
        else nf.setGroupingUsed(true);

        actionLock = false;
        itemLock = false;
        selected = -1;
        pendingIndex = -1;

        addActionListener(this);
        if (JabpProperties.itemListenerFlag == true)
            addItemListener(this);
        addMouseListener(this);
        addKeyListener(this);

        // All four totals are kept, since Balance updates today and reconciled here too, though
        // only open and current are shown.
        totals = new Balance();
        if (Jabp.cs.size() != 0) {
            untimedMessage = new UntimedMessage("Getting categories...");

            // Set up categories in display
            Jabp.cs.closeRandomAccessFile();
            // Categories are read one after another from a stream, not by random access. The
            // random-access file is reopened once reading ends.
            Jabp.cs.openDataInputStream();
            // Fill every row with a blank first, so replaceItem can drop each category into its
            // reversed slot in whatever order categories are read.
            for (int i = 0; i < Jabp.cs.size(); i++)
                add(" ");
            for (int i = 0; i < Jabp.cs.size(); i++) {
                Category c = Jabp.cs.getCategory2();
                // A failed read stops loading. Rows not yet filled stay blank and the totals are
                // partial.
                if (c == null) {
                    untimedMessage.removeMessage();
                    return;
                }
                replaceItem(addCategory(c), Jabp.cs.size() - 1 -
                    ((Position) Jabp.cs.ht.get(c.name)).index);
                totals.open += c.open;
                totals.current += c.current;
                totals.today += c.today;
                totals.reconciled += c.reconciled;
            }
            Jabp.cs.closeDataInputStream();
            Jabp.cs.openRandomAccessFile2();

            untimedMessage.removeMessage();
        }
        else add("Click here to add category");
    }

    /**
     * Builds one fixed-width row. The name is padded or cut to categoryNameWidth, and each number
     * is right-aligned in numberWidth columns, matching HeaderPanel's Category heading and totals.
     * Widths come from the 30-character spaces string, so no field can be wider than 30.
     */
    String addCategory(Category c) {
        int length = JabpProperties.categoryNameWidth + 2*JabpProperties.numberWidth +
            2*JabpProperties.fillerSpace;

        StringBuffer sb = new StringBuffer(length);
        String field;
        String spaceString = spaces.substring(0, JabpProperties.fillerSpace);

        // Insert category name with right-padded spaces
        sb.append((c.name + spaces).substring(0, JabpProperties.categoryNameWidth));
        sb.append(spaceString);

        // Insert open number with "numberWidth" width
        if (JabpProperties.showOpeningBalance == 1) {
            field = spaces + nf.format(c.open);
            sb.append(field.substring(field.length() - JabpProperties.numberWidth, field.length()));
            sb.append(spaceString);
        }

        // Insert current number with "numberWidth" width
        field = spaces + nf.format(c.current);
        sb.append(field.substring(field.length() - JabpProperties.numberWidth, field.length()));

        return sb.toString();
    }

    /**
     * A DESELECTED event only records the row in pendingIndex. keyReleased uses it to act on
     * keyboard navigation.
     */
    public void itemStateChanged(ItemEvent e) {
        // Handle unselect
        pendingIndex = -1;
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            pendingIndex = ((Integer) e.getItem()).intValue();
            return;
        }

        // Return if processing an action
        if (itemLock == true) return;

        // Save index of selected item
        if (((Integer) e.getItem()).intValue() > -1)
            selected = ((Integer) e.getItem()).intValue();

        // Check if we can work on this selection
        if (checkSelectedItem() == false) return;

        // Process item "selected"
        actionLock = true;
        // optionsDisplay 1 shows a button dialog; any other value shows a popup menu.
        if (JabpProperties.optionsDisplay == 1) processEvent("");
        else {
            displayPopupMenu();
            deselect(selected);
        }
    }

    public void actionPerformed(ActionEvent e) {

        if (getSelectedIndex() > -1) selected = getSelectedIndex();

        // Check if we can work on this selection
        if (checkSelectedItem() == false) return;

        // The four characters after '[' in the source's toString tell the list ("list") apart from
        // a popup menu item ("menu").
        String key = e.getSource().toString();
        int index = key.indexOf('[');
        key = key.substring(index + 1, index + 5);

        // Handle list "action" unless an item "select" is being processed
        if (key.equals("list") && actionLock == false) {
            itemLock = true;
            if (JabpProperties.optionsDisplay == 1) processEvent("");
            else {
                displayPopupMenu();
                deselect(selected);
            }
        }

        // Handle pop-up menu "select"
        if (key.equals("menu"))
            processEvent(((MenuItem) e.getSource()).getLabel());
    }

    public void mouseClicked(MouseEvent e) {
        point = e.getPoint();
    }
    public void mouseEntered(MouseEvent e) {
        point = e.getPoint();
    }
    public void mouseExited(MouseEvent e) {
        point = e.getPoint();
    }
    public void mousePressed(MouseEvent e) {
        point = e.getPoint();
    }
    public void mouseReleased(MouseEvent e) {
        point = e.getPoint();
    }

    /**
     * Places the popup at the last mouse position, shifted past the frame insets and the header
     * panel height. Before any mouse event it appears at the top-left of the list area.
     */
    void displayPopupMenu() {
        // Set up menu items and listeners
        PopupMenu popup = new PopupMenu();
        MenuItem addCategory = new MenuItem("New");
        MenuItem editCategory = new MenuItem("Edit");
        MenuItem deleteCategory = new MenuItem("Delete");
        MenuItem sort = new MenuItem("Sort");
        MenuItem find = new MenuItem("Find");
        MenuItem cancel = new MenuItem("Cancel");

        addCategory.addActionListener(this);
        editCategory.addActionListener(this);
        deleteCategory.addActionListener(this);
        sort.addActionListener(this);
        find.addActionListener(this);
        cancel.addActionListener(this);

        // Add menu items and display popup menu
        popup.add(addCategory);
        popup.add(editCategory);
        popup.add(deleteCategory);
        popup.add(sort);
        popup.add(find);
        popup.add(cancel);
        Jabp.fm.add(popup);
        int x = Jabp.fm.getInsets().left;
        int y = Jabp.fm.getInsets().top + Jabp.fm.avhp.getBounds().height;
        if (point == null) popup.show(Jabp.fm, x, y);
        else popup.show(Jabp.fm, point.x + x, point.y + y);
    }

    /**
     * An empty string opens the options dialog and uses the button chosen. Otherwise s is the menu
     * label or key command to run.
     */
    void processEvent(String s) {
        // Set up the options dialog
        if (s.equals("")) {
            DialogManager d = new DialogManager("Options");
            d.addButton("New");
            d.addButton("Edit");
            d.addButton("Delete");
            d.addButton("Sort");
            d.addButton("Find");
            d.addButton("Cancel");

            d.centerShow();
            s = d.checkButtonText();
            d.dispose();
        }

        // Re-enable listeners
        actionLock = false;
        itemLock = false;

        // Return if user wants to cancel
        if (s.equals("Cancel")) {
            deselect(selected);
            selected = -1;
            return;
        }

        // Return if there are no categories
        if (Jabp.cs.size() == 0 && !s.equals("New")) {
            timedMessage = new TimedMessage("Please enter a category");
            deselect(selected);
            selected = -1;
            return;
        }

        // If the user selected the new button
        if (s.equals("New")) {

            // Get user input
            category = new Category();
            category = category.getUserInput();
            if (category == null) {
                deselect(selected);
                selected = -1;
                return;
            }
            deselect(selected);

            // Return if a duplicate
            if (Jabp.cs.ht.containsKey(category.name)) {
                timedMessage = new TimedMessage("Category " + category.name +
                    " already exists");
                selected = -1;
                return;
            }

            // Remove first element if the category display is empty
            if (Jabp.cs.size() == 0) remove(0);

            // Add the category
            Jabp.cs.addCategory(category);
            // A new category's balances are zero, so the totals stay as they are
            timedMessage = new TimedMessage("Category " + category.name + " added");
        }

        // If the user selected the edit button
        if (s.equals("Edit")) {

            // Get the category object
            String key = getSelectedName();
            category = Jabp.cs.getCategory(key);
            if (category == null) {
                deselect(selected);
                selected = -1;
                return;
            }

            // Editing only renames, which the special categories refuse
            if (isSpecial(key)) {
                timedMessage = new TimedMessage("Cannot rename category " + key);
                deselect(selected);
                selected = -1;
                return;
            }

            // Get length of current category (bytes)
            int length = Jabp.cs.calculateCategoryLength(category);

            // Edit category
            DialogManager d = new DialogManager("Edit category");
            TextField tfName = d.addTextField("Name", category.name, 10);
            d.addOKCancelButtons();
            d.centerShow();
            if (!d.checkButtons()) {
                d.dispose();
                deselect(selected);
                selected = -1;
                return;
            }
            String name = d.getUserText(tfName);
            d.dispose();
            if (name.equals("")) {
                timedMessage = new TimedMessage("No name supplied");
                deselect(selected);
                selected = -1;
                return;
            }

            deselect(selected);
            // If the category name has been changed, check for duplicates
            if (name.equals(key) == false) {

                // Check for a duplicate
                if (Jabp.cs.ht.containsKey(name)) {
                    timedMessage = new TimedMessage("Category " + name +
                        " already exists");
                    selected = -1;
                    return;
                }

                // Change the category name in the transaction and standing order files
                Jabp.ts.updateTransactionFile(key, name, false);
                Jabp.ts = new TransactionStore(Jabp.jabpFile);
                Jabp.sos.updateStandingOrderFile(key, name, false);
                Jabp.sos = new StandingOrderStore(Jabp.jabpFile);
                Jabp.sos.sortStandingOrderIndex();
                Jabp.fm.sov = null;

                // Change the category name in the index
                Position p = (Position) Jabp.cs.ht.get(key);
                Jabp.cs.ht.remove(key);
                Jabp.cs.ht.put(name, p);

                // Update the category
                category.name = name;
                Jabp.cs.setCategory(category, true);
                // The old record's bytes are counted in reclaimSpace.
                Jabp.jp.reclaimSpace += length;
            }

            // Refresh the display
            select(selected);
        }

        // If the user selected the delete button
        if (s.equals("Delete")) {

            // Are you sure?
            DialogManager d = new DialogManager("Delete");
            d.addText2("Are you sure?");
            d.addOKCancelButtons();
            d.centerShow();
            d.dispose();
            if (d.checkButtonText().equals("Cancel")) {
                deselect(selected);
                selected = -1;
                return;
            }

            // Get the category object
            String key = getSelectedName();
            category = Jabp.cs.getCategory(key);
            if (category == null) {
                deselect(selected);
                selected = -1;
                return;
            }

            // The special categories always stay
            if (isSpecial(key)) {
                timedMessage = new TimedMessage("Cannot delete category " + key);
                deselect(selected);
                selected = -1;
                return;
            }

            // Amounts show with two decimals, so a balance that shows as 0.00 counts as zero
            if (Math.abs(category.current) >= 0.005) {
                timedMessage = new TimedMessage("Cannot delete - balance is not zero");
                deselect(selected);
                selected = -1;
                return;
            }

            // Read standing order file and make sure there are no orders, since processing an
            // order looks its category up by name
            untimedMessage = new UntimedMessage("Checking...");
            Enumeration keys = Jabp.sos.ht.keys();
            while (keys.hasMoreElements()) {
                StandingOrder so = Jabp.sos.getStandingOrder((String) keys.nextElement());
                if (so != null && so.category != null && so.category.name.equals(category.name)) {
                    untimedMessage.removeMessage();
                    timedMessage = new TimedMessage("Cannot delete - there are orders");
                    deselect(selected);
                    selected = -1;
                    return;
                }
            }
            untimedMessage.removeMessage();

            // Get length of current category (bytes)
            int length = Jabp.cs.calculateCategoryLength(category);

            // Delete the category
            totals.open -= category.open;
            totals.current -= category.current;
            totals.today -= category.today;
            totals.reconciled -= category.reconciled;
            Jabp.cs.deleteCategory(category);
            Jabp.jp.reclaimSpace += length;

            // Re-do the footer
            Jabp.fm.remove(Jabp.fm.cvhp2);
            Jabp.fm.cvhp2.addLabel3("Category");
            Jabp.fm.add("South", Jabp.fm.cvhp2);
            Jabp.fm.show();

            // Update the display
            if (selected < Jabp.cs.size()) select(selected);
        }

        if (s.equals("Sort")) {

            // Sort and refresh the category display
            untimedMessage = new UntimedMessage("Sorting...");
            Jabp.cs.sortCategoryIndex();

            untimedMessage.removeMessage();
            untimedMessage = new UntimedMessage("Refreshing display...");
            Jabp.cs.closeRandomAccessFile();
            Jabp.cs.openDataInputStream();
            for (int i = 0; i < Jabp.cs.size(); i++) {
                Category c = Jabp.cs.getCategory2();
                if (c == null) {
                    untimedMessage.removeMessage();
                    return;
                }
                // The index is now sorted, so every row is rewritten from a fresh sequential read.
                // The row count is unchanged.
                replaceItem(addCategory(c), Jabp.cs.size() - 1 -
                    ((Position) Jabp.cs.ht.get(c.name)).index);
            }
            Jabp.cs.closeDataInputStream();
            Jabp.cs.openRandomAccessFile2();
            untimedMessage.removeMessage();

            select(0);
            deselect(0);
        }

        if (s.equals("Find")) {

            // Show every entry of this category in any account, at any date. FindView knows from
            // the given Find that it came from here, so its Close comes back to this view.
            String key = getSelectedName();
            deselect(selected);
            selected = -1;
            Jabp.fm.setFindView(new Find(0, "All accounts", key, 0, 0, new Date(0), new Date()));
            return;
        }

        // Unselect
        if (isIndexSelected(selected)) deselect(selected);
        selected = -1;
    }

    /**
     * Turns the display row back into a stored index, e.g. 5 categories and row 0 gives index 4,
     * then scans the hashtable for the name with that index.
     */
    String getSelectedName() {
        String key = "";
        Enumeration e = Jabp.cs.ht.keys();
        int index = Jabp.cs.size() - 1 - selected;
        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            if (index == ((Position) Jabp.cs.ht.get(key)).index) break;
        }
        return key;
    }

    // None, Split and Transfer are used by the transactions themselves
    boolean isSpecial(String name) {
        return name.equals("None") || name.equals("Split") || name.equals("Transfer");
    }

    /**
     * Returns true only when exactly one row is highlighted. getSelectedIndex gives -1 for none or
     * several. In that case every highlight is cleared and the user is told to retry.
     */
    boolean checkSelectedItem() {

        // Check if anything is highlighted
        if (isIndexSelected(selected) == false) select(selected);
        if (getSelectedIndex() > -1) return true;

        timedMessage = new TimedMessage("Multiple items selected - try again");

        // Deselect all selected items
        int[] indices = getSelectedIndexes();
        for (int i = 0; i < indices.length; i++)
            deselect(indices[i]);
        
        return false;
    }

    public void keyReleased(KeyEvent e) {

        // Nothing to do unless an item was deselected by keyboard navigation
        if (pendingIndex == -1) return;

        selected = pendingIndex;

        // A letter key moves the highlight to the row left by navigation. The same key may also
        // trigger a command below.
        if (e.getKeyChar() >= 'a' && e.getKeyChar() <= 'z') {
            if (getSelectedIndex() > -1) deselect(getSelectedIndex());
            select(selected);
        }
        if (e.getKeyChar() == 'n') processEvent("New");
        if (e.getKeyChar() == 'e') processEvent("Edit");
        if (e.getKeyChar() == 'd') processEvent("Delete");
        if (e.getKeyChar() == 's') processEvent("Sort");
        if (e.getKeyChar() == 'f') processEvent("Find");
    }

    public void keyPressed(KeyEvent e) {}
    public void keyTyped(KeyEvent e) {}
}
