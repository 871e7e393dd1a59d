/*
 * Shows every stored account as one fixed-width row of an AWT List and keeps running totals of the
 * four balances across all accounts. The constructor streams the accounts from Jabp.as and puts
 * each one at row size-1-index of its Position, and processEvent turns a row back into an index
 * with the same formula to find the account's name in Jabp.as.ht. Item, action and key events all
 * lead to processEvent, either with a command label, through the options dialog or through a popup
 * menu whose items report back to actionPerformed. The two lock flags stop an item event and the
 * action event that follows it from both opening the options.
 */
package Jabp;

import java.awt.Font;
import java.awt.List;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.NumberFormat;
import java.util.Enumeration;

class AccountView extends List implements ActionListener, ItemListener, MouseListener, KeyListener {
    Account account;
    Balance totals;
    TimedMessage timedMessage;
    UntimedMessage untimedMessage;
    /**
     * Row of the account being worked on, kept between the event that picks it and processEvent;
     * -1 means no row.
     */
    int selected;
    /**
     * Row reported by the latest DESELECTED item event, read by keyReleased; every item event
     * resets it to -1, so it stays set only when a deselect was the most recent item event.
     */
    int pendingIndex;
    /**
     * Set while an item event is being handled so the action event for the same row does not open
     * the options a second time; processEvent clears both locks.
     */
    boolean actionLock;
    /**
     * Set while an action event is being handled so that itemStateChanged returns early.
     */
    boolean itemLock;
    NumberFormat nf;
    /**
     * Thirty spaces used as padding by addAccount; accountNameWidth, numberWidth and fillerSpace
     * must stay at most 30 so that every substring call there stays in range.
     */
    String spaces = "                              ";
    /**
     * Last mouse position over the list, used to place the popup menu; null until the first mouse
     * event.
     */
    Point point;

    AccountView() {
        // A row count of 0 lets the list size itself; the properties flag decides whether several
        // rows may be selected at once.
        super(0, JabpProperties.multipleItemsFlag);

        setFont(new Font(JabpProperties.fixedFontName, JabpProperties.fontWeight, JabpProperties.fontSize));

        nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        // Two fraction digits always, so 12.5 is shown as 12.50; grouping separators appear only
        // when the property is nonzero.
        if (JabpProperties.isGroupingUsed == 0) nf.setGroupingUsed(false);
        else nf.setGroupingUsed(true);

        actionLock = false;
        itemLock = false;
        selected = -1;
        pendingIndex = -1;

        addActionListener(this);
        // Item events are optional; without them a row is acted on only through action events and
        // keys.
        if (JabpProperties.itemListenerFlag == true)
            addItemListener(this);
        addMouseListener(this);
        addKeyListener(this);

        totals = new Balance();
        if (Jabp.as.size() != 0) {
            untimedMessage = new UntimedMessage("Getting accounts...");

            // Set up accounts in display
            Jabp.as.closeRandomAccessFile();
            Jabp.as.openDataInputStream();
            // Blank rows are added first so that replaceItem can fill the rows in whatever order
            // the accounts are read.
            for (int i = 0; i < Jabp.as.size(); i++)
                add(" ");
            for (int i = 0; i < Jabp.as.size(); i++) {
                Account a = Jabp.as.getAccount2();
                if (a == null) break;
                // The account at Position index i goes to row size-1-i, e.g. with 3 accounts index
                // 0 lands on row 2 and index 2 on row 0; a null account ends reading early and
                // leaves the remaining rows blank.
                replaceItem(addAccount(a), Jabp.as.size() - 1 -
                    ((Position) Jabp.as.ht.get(a.name)).index);
                // totals starts at zero and sums each account's balances as it is read.
                totals.open += a.open;
                totals.current += a.current;
                totals.today += a.today;
                totals.reconciled += a.reconciled;
            }
            Jabp.as.closeDataInputStream();
            Jabp.as.openRandomAccessFile2();

            untimedMessage.removeMessage();
        }
        else add("Click here to add account");
    }

    /**
     * Forces the user to create an account when the store is empty: the input dialog repeats until
     * it returns an account, and the placeholder row added by the constructor is removed before
     * the account is stored.
     */
    void checkFirstAccount() {
        if (Jabp.as.size() > 0) return;
        do {
            // Get user account input
            timedMessage = new TimedMessage("Please set up your first account");
            account = new Account();
            account = account.getUserInput();
        } while (account == null);
        remove(0);
        Jabp.as.addAccount(account);
        timedMessage = new TimedMessage("Account " + account.name + " added");
    }

    /**
     * Builds the display row and does not add it: the name padded or cut to accountNameWidth, then
     * right-aligned balance columns of numberWidth each, separated by fillerSpace spaces.
     */
    String addAccount(Account a) {
        // Only the initial buffer capacity; the row is shorter when columns are left out.
        int length = JabpProperties.accountNameWidth + 4*JabpProperties.numberWidth +
            4*JabpProperties.fillerSpace;

        StringBuffer sb = new StringBuffer(length);
        String field;
        String spaceString = spaces.substring(0, JabpProperties.fillerSpace);

        // Insert account name with right-padded spaces
        sb.append((a.name + spaces).substring(0, JabpProperties.accountNameWidth));
        sb.append(spaceString);

        // Insert open number with "numberWidth" width
        if (JabpProperties.showOpeningBalance == 1) {
            // Spaces are put in front and the last numberWidth characters kept, which right-aligns
            // the number; e.g. with numberWidth 10, "1,234.50" gets two leading spaces, and a
            // number wider than numberWidth loses its leftmost characters.
            field = spaces + nf.format(a.open);
            sb.append(field.substring(field.length() - JabpProperties.numberWidth, field.length()));
            sb.append(spaceString);
        }

        // Insert current number with "numberWidth" width
        if (FrameManager.screenSize.width > 320) {
            field = spaces + nf.format(a.current);
            sb.append(field.substring(field.length() - JabpProperties.numberWidth, field.length()));
            sb.append(spaceString);
        }

        // Insert today number with "numberWidth" width
        field = spaces + nf.format(a.today);
        sb.append(field.substring(field.length() - JabpProperties.numberWidth, field.length()));
        sb.append(spaceString);

        // Insert reconciled number with "numberWidth" width
        field = spaces + nf.format(a.reconciled);
        sb.append(field.substring(field.length() - JabpProperties.numberWidth, field.length()));

        return sb.toString();
    }

    public void itemStateChanged(ItemEvent e) {
        // Handle unselect
        pendingIndex = -1;
        // A deselect only records its row for keyReleased; the reset just above clears any earlier
        // record.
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
        // With optionsDisplay 1 the options dialog opens; otherwise the popup menu is shown and
        // the row is deselected at once, its number staying in selected until a menu item arrives.
        if (JabpProperties.optionsDisplay == 1) processEvent("");
        else {
            displayPopupMenu();
            deselect(selected);
        }
    }

    /**
     * Handles both a list action and a click on a popup menu item, since each menu item registers
     * this view as its listener.
     */
    public void actionPerformed(ActionEvent e) {

        // Selected is overwritten only when a row is highlighted; a menu click arrives after the
        // row was deselected, so the stored row is kept.
        if (getSelectedIndex() > -1) selected = getSelectedIndex();

        // Check if we can work on this selection
        if (checkSelectedItem() == false) return;

        // The four characters after the first '[' in the source's toString tell the two sources
        // apart; only "list" and "menu" lead to any handling.
        String key = e.getSource().toString();
        int index = key.indexOf('[');
        key = key.substring(index + 1, index + 5);

        // Handle list "action" unless an item "select" is being processed
        if (key.equals("list") && actionLock == false) {
            // itemLock stops an item event raised during this handling from opening the options
            // again.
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

    /**
     * Every mouse event updates point, so the popup opens where the pointer last was.
     */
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
     * Builds a new popup menu each time, attaches it to the frame and shows it; the item labels
     * must match the strings that processEvent compares.
     */
    void displayPopupMenu() {
        // Set up menu items and listeners
        PopupMenu popup = new PopupMenu();
        MenuItem entries = new MenuItem("Entries");
        MenuItem addAccount = new MenuItem("New");
        MenuItem editAccount = new MenuItem("Edit");
        MenuItem deleteAccount = new MenuItem("Delete");
        MenuItem sort = new MenuItem("Sort");
        MenuItem cancel = new MenuItem("Cancel");

        entries.addActionListener(this);
        addAccount.addActionListener(this);
        editAccount.addActionListener(this);
        deleteAccount.addActionListener(this);
        sort.addActionListener(this);
        cancel.addActionListener(this);

        // Add menu items and display popup menu
        popup.add(entries);
        popup.add(addAccount);
        popup.add(editAccount);
        popup.add(deleteAccount);
        popup.add(sort);
        popup.add(cancel);
        Jabp.fm.add(popup);
        int x = Jabp.fm.getInsets().left;
        // The popup is placed relative to the frame, so the frame's left and top insets and the
        // height of the header panel avhp above the list are added to the mouse position.
        int y = Jabp.fm.getInsets().top + Jabp.fm.avhp.getBounds().height;
        if (point == null) popup.show(Jabp.fm, x, y);
        else popup.show(Jabp.fm, point.x + x, point.y + y);
    }

    /**
     * Runs one command on the row in selected; an empty string first shows the options dialog and
     * uses the pressed button's text as the command. Most paths end by clearing the highlight and
     * setting selected to -1, whether they finish or return early.
     */
    void processEvent(String s) {
        // Set up the options dialog
        if (s.equals("")) {
            DialogManager d = new DialogManager("Options");
            d.addButton("Entries");
            d.addButton("New");
            d.addButton("Edit");
            d.addButton("Delete");
            d.addButton("Sort");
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

        // Return if there are no accounts
        if (Jabp.as.size() == 0 && !s.equals("New")) {
            timedMessage = new TimedMessage("Please enter an account");
            deselect(selected);
            selected = -1;
            return;
        }

        // If the user selected the entries button
        if (s.equals("Entries")) {

            // Get the account name
            String key = "";
            Enumeration e = Jabp.as.ht.keys();
            // Reverses the row mapping: row r has index size-1-r, and the loop stops at the first
            // name whose Position has that index.
            int index = Jabp.as.size() - 1 - selected;
            while (e.hasMoreElements()) {
                key = (String) e.nextElement();
                if (index == ((Position) Jabp.as.ht.get(key)).index) break;
            }
            account = Jabp.as.getAccount(key);
            if (account == null) {
                deselect(selected);
                selected = -1;
                return;
            }

            // Swap the screen
            Jabp.fm.hideComponents();
            if (FrameManager.screenSize.width > 320)
                Jabp.fm.setTitle("Jabp: Transactions for " + account.name);
            else Jabp.fm.setTitle("Jabp: " + account.name);

            // Set up the transaction display
            account.tv = new TransactionView(account);
            Jabp.fm.tvhp = new HeaderPanel();
            Jabp.fm.tvhp2 = new HeaderPanel();
            Jabp.fm.tvhp.addLabel("Transaction");
            Jabp.fm.tvhp2.addLabel2(account);
            Jabp.fm.add("Center", account.tv);
            Jabp.fm.add("North", Jabp.fm.tvhp);
            Jabp.fm.add("South", Jabp.fm.tvhp2);
            Jabp.fm.tvhp.setVisible(true);
            Jabp.fm.tvhp2.setVisible(true);
            account.tv.setVisible(true);
            Jabp.fm.show();
            account.tv.requestFocus();
        }

        // If the user selected the new button
        if (s.equals("New")) {

            // Get user input
            account = new Account();
            account = account.getUserInput();
            if (account == null) {
                deselect(selected);
                selected = -1;
                return;
            }
            // Deselecting before the duplicate check means the early return below only has to
            // reset selected.
            deselect(selected);

            // Return if a duplicate
            if (Jabp.as.ht.containsKey(account.name)) {
                timedMessage = new TimedMessage("Account " + account.name +
                    " already exists");
                selected = -1;
                return;
            }

            // Remove first element if the account display is empty
            if (Jabp.as.size() == 0) remove(0);

            // Add the account
            Jabp.as.addAccount2(account);
            timedMessage = new TimedMessage("Account " + account.name + " added");

            // Update all accounts balance
            totals.open += account.open;
            totals.current += account.current;
            totals.today += account.today;
            totals.reconciled += account.reconciled;

            // Re-do the header
            Jabp.fm.remove(Jabp.fm.avhp2);
            Jabp.fm.avhp2.addLabel3("Account");
            Jabp.fm.add("South", Jabp.fm.avhp2);
            Jabp.fm.show();
        }

        // If the user selected the edit button
        if (s.equals("Edit")) {

            // Get the account object
            String key = "";
            Enumeration e = Jabp.as.ht.keys();
            int index = Jabp.as.size() - 1 - selected;
            while (e.hasMoreElements()) {
                key = (String) e.nextElement();
                if (index == ((Position) Jabp.as.ht.get(key)).index) break;
            }
            account = Jabp.as.getAccount(key);
            if (account == null) {
                deselect(selected);
                selected = -1;
                return;
            }

            // Get length of current account (bytes)
            int length = Jabp.as.calculateAccountLength(account);

            // Save the balance
            Balance b = new Balance();
            b.open = account.open;
            b.current = account.current;
            b.today = account.today;
            b.reconciled = account.reconciled;

            // Edit account
            account = account.editAccount(account);
            if (account == null) {
                deselect(selected);
                selected = -1;
                return;
            }
            
            deselect(selected);
            // If the account name has been changed, check for duplicates
            if (account.name.equals(key) == false) {

                // Check for a duplicate
                if (Jabp.as.ht.containsKey(account.name)) {
                    timedMessage = new TimedMessage("Account " + account.name +
                        " already exists");
                    selected = -1;
                    return;
                }

                // Change the account name in the transaction and standing order files
                Jabp.ts.updateTransactionFile(key, account.name, true);
                Jabp.ts = new TransactionStore(Jabp.jabpFile);
                Jabp.sos.updateStandingOrderFile(key, account.name, true);
                Jabp.sos = new StandingOrderStore(Jabp.jabpFile);
                Jabp.sos.sortStandingOrderIndex();
                Jabp.fm.sov = null;

                // Change the account name in the index
                Position p = (Position) Jabp.as.ht.get(key);
                Jabp.as.ht.remove(key);
                Jabp.as.ht.put(account.name, p);
            }

            // Update the account
            Jabp.as.setAccount(account, true);
            Jabp.jp.reclaimSpace += length;

            // Update all accounts balances
            totals.open += account.open - b.open;
            totals.current += account.current - b.current;
            totals.today += account.today - b.today;
            totals.reconciled += account.reconciled - b.reconciled;

            // Re-do the header
            Jabp.fm.remove(Jabp.fm.avhp2);
            Jabp.fm.avhp2.addLabel3("Account");
            Jabp.fm.add("South", Jabp.fm.avhp2);
            Jabp.fm.show();

            // Refresh the display
            select(selected);
        }

        // If the user selected the delete button
        if (s.equals("Delete")) {

            // Are you sure?
            DialogManager d = new DialogManager("Delete");
            // Confirmation dialog; any answer other than Cancel goes ahead with the delete.
            d.addText2("Are you sure?");
            d.addOKCancelButtons();
            d.centerShow();
            d.dispose();
            if (d.checkButtonText().equals("Cancel")) {
                deselect(selected);
                selected = -1;
                return;
            }

            // Get the account object
            String key = "";
            Enumeration e = Jabp.as.ht.keys();
            int index = Jabp.as.size() - 1 - selected;
            while (e.hasMoreElements()) {
                key = (String) e.nextElement();
                if (index == ((Position) Jabp.as.ht.get(key)).index) break;
            }

            account = Jabp.as.getAccount(key);
            if (account == null) {
                deselect(selected);
                selected = -1;
                return;
            }

            // Get length of current account (bytes)
            int length = Jabp.as.calculateAccountLength(account);

            // Read the account's transaction file and make sure there are no transactions
            account.ti = new TransactionIndex(account);
            untimedMessage = new UntimedMessage("Checking...");
            if (account.ti.size() > 0) {
                untimedMessage.removeMessage();
                timedMessage = new TimedMessage("Cannot delete - there are transactions");
                deselect(selected);
                selected = -1;
                return;
            }

            // Read standing order file and make sure there are no orders
            Enumeration keys = Jabp.sos.ht.keys();
            while (keys.hasMoreElements()) {
                key = (String) keys.nextElement();
                StandingOrder so = Jabp.sos.getStandingOrder(key);
                if (so.account.name.equals(account.name)) {
                    untimedMessage.removeMessage();
                    timedMessage = new TimedMessage("Cannot delete - there are orders");
                    deselect(selected);
                    selected = -1;
                    return;
                }
            }

            // Delete the account
            untimedMessage.removeMessage();
            // Totals are reduced by the account's balances before it is removed, and the index
            // file of its transactions is deleted last.
            totals.open -= account.open;
            totals.current -= account.current;
            totals.today -= account.today;
            totals.reconciled -= account.reconciled;
            Jabp.as.deleteAccount(account);
            Jabp.jp.reclaimSpace += length;
            account.ti.deleteIndexFile(account);

            // Re-do the header
            Jabp.fm.remove(Jabp.fm.avhp2);
            Jabp.fm.avhp2.addLabel3("Account");
            Jabp.fm.add("South", Jabp.fm.avhp2);
            Jabp.fm.show();

            // Update the display
            if (selected < Jabp.as.size()) select(selected);
        }

        // Sort reorders the index, then rereads every account in sequence and rewrites each row at
        // size-1-index for the new positions, so row text moves without rows being added or
        // removed. If reading stops early, the streams are restored and the method returns at
        // once.
        if (s.equals("Sort")) {

            // Sort and refresh the account display
            untimedMessage = new UntimedMessage("Sorting...");
            Jabp.as.sortAccountIndex();

            untimedMessage.removeMessage();
            untimedMessage = new UntimedMessage("Refreshing display...");
            Jabp.as.closeRandomAccessFile();
            Jabp.as.openDataInputStream();
            for (int i = 0; i < Jabp.as.size(); i++) {
                Account a = Jabp.as.getAccount2();
                if (a == null) {
                    Jabp.as.closeDataInputStream();
                    Jabp.as.openRandomAccessFile2();
                    untimedMessage.removeMessage();
                    return;
                }
                replaceItem(addAccount(a), Jabp.as.size() - 1 -
                    ((Position) Jabp.as.ht.get(a.name)).index);
            }
            Jabp.as.closeDataInputStream();
            Jabp.as.openRandomAccessFile2();
            untimedMessage.removeMessage();

            // Selecting and then deselecting row 0 leaves no row highlighted after the refresh.
            select(0);
            deselect(0);
        }

        // Unselect
        if (isIndexSelected(selected)) deselect(selected);
        selected = -1;
    }

    /**
     * True only when exactly one row is highlighted: the stored row is highlighted first if
     * needed, and getSelectedIndex gives -1 when no row or several rows are selected. On failure
     * every highlighted row is cleared so the user can start again.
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

     /**
      * Completes keyboard handling after a row was deselected: any lowercase letter highlights the
      * row in pendingIndex again, and '1', 'n', 'e', 'd' and 's' then run Entries, New, Edit,
      * Delete and Sort on it.
      */
     public void keyReleased(KeyEvent e){

        // Nothing to do unless an item was deselected by keyboard navigation
        if (pendingIndex==-1) return;

        selected=pendingIndex;

        // E.g. pressing e clears whatever row is highlighted, highlights pendingIndex, then runs
        // Edit below.
        if (e.getKeyChar()>= 'a' && e.getKeyChar()<= 'z'){
            if (getSelectedIndex()>-1) deselect(getSelectedIndex());
            select(selected);
        }
            if (e.getKeyChar()== '1'){

            // Select so that processEvent sees a selected item
            select(selected);
            processEvent("Entries");
            }
            if (e.getKeyChar()== 'n'){
            processEvent("New");
            }
            if (e.getKeyChar()== 'e'){
            processEvent("Edit");
            }
            if (e.getKeyChar()== 'd'){
            processEvent("Delete");
            }
            if (e.getKeyChar()== 's'){
            processEvent("Sort");
            }
        }

     /**
      * Only key releases are acted on.
      */
     public void keyPressed (KeyEvent e){}
     public void keyTyped(KeyEvent e){}
}
