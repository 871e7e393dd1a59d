/*
 * Shows one account's transactions as fixed-width text rows in an AWT list, newest first, and
 * applies the user's commands to the account's transaction index and to the account and category
 * balances. Row r stands for index position size - r - 1, and only positions from currentmin up to
 * size - 1 are loaded. Commands arrive in three ways: list selection or action events, which open
 * an options dialog or a popup menu; popup items, which come back through actionPerformed; and
 * one-letter keys in keyReleased. Every path ends in processEvent. The actionLock and itemLock
 * flags stop one click from opening options twice, and processEvent clears both.
 */
package Jabp;

class TransactionView extends java.awt.List implements java.awt.event.ActionListener, java.awt.event.ItemListener, java.awt.event.MouseListener, java.awt.event.KeyListener {   
    /**
     * account is the account shown; otherAccount receives the counter entry when New or Edit
     * creates a Transfer.
     */
    Account account, otherAccount;
    SplitStore ss;
    SplitView sv;
    /**
     * olds is the split being taken off its category balance when a Split entry is edited into
     * another category or deleted.
     */
    Split split, olds;
    /**
     * oldt holds the transaction as it was before Edit, Reconcile or Delete, so its amounts can be
     * taken off the balances.
     */
    Transaction transaction, transferTransaction, oldt;
    TransactionIndex ti;
    TimedMessage tm;
    UntimedMessage um;
    /**
     * iSelected is the row the current command acts on, or -1. iSelected2 is the row of the last
     * deselection item event, used by keyReleased. currentmin is the lowest index position loaded
     * into the list. newmin is the lowest position Get More will load.
     */
    int iSelected, iSelected2, currentmin, newmin, newmax;
    /**
     * actionLock is set when an item event has opened the options, so the list action event from
     * the same gesture does not open them again. itemLock works the other way round. processEvent
     * clears both.
     */
    boolean actionLock, itemLock;
    java.text.NumberFormat nf;
    java.text.SimpleDateFormat sdf;
    java.awt.Point point;
    /**
     * Columns are padded and cut with this string, so fillerSpace and every column width must not
     * exceed its length, or substring throws.
     */
    String spaces = "                    ";
    
    TransactionView(Account account) { 
        // A row count of 0 lets the layout decide the height; the properties decide whether
        // several rows may be selected at once.
        super(0, JabpProperties.multipleItemsFlag);
        setFont(new java.awt.Font(JabpProperties.fixedFontName, JabpProperties.fontWeight, JabpProperties.fontSize));
        // Only dateType 0 to 3 creates a formatter. These four set day/month order and whether the
        // year is shown, and addTransaction needs sdf to build any row.
        if(JabpProperties.dateType == 0) sdf = new java.text.SimpleDateFormat("dd/MM");
        if(JabpProperties.dateType == 1) sdf = new java.text.SimpleDateFormat("MM/dd");
        if(JabpProperties.dateType == 2) sdf = new java.text.SimpleDateFormat("dd/MM/yy");
        if(JabpProperties.dateType == 3) sdf = new java.text.SimpleDateFormat("MM/dd/yy");
        nf = java.text.NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        // Thousands separators are used unless isGroupingUsed is 0.
        if(JabpProperties.isGroupingUsed == 0) nf.setGroupingUsed(false); else nf.setGroupingUsed(true);
        this.account = account;
        um = new UntimedMessage("Opening account " + account.name + "...");
        actionLock = false;
        itemLock = false;
        iSelected = -1;
        iSelected2 = -1;      
        addActionListener(this);
        if(JabpProperties.itemListenerFlag) addItemListener(this);
        addMouseListener(this);
    	addKeyListener(this);
        // The index is rebuilt and stored on the account, so processEvent and other code reading
        // account.ti work on this copy.
        account.ti = new TransactionIndex(account);
        if(account.ti.size() != 0) {
            // Example: 250 transactions and transactionsToShow 100 give currentmin 150. The loop
            // adds positions 249 down to 150, so row 0 holds position 249.
            currentmin = Math.max(0, account.ti.size() - JabpProperties.transactionsToShow);
            for(int i = account.ti.size() - 1; i >= currentmin; i--) {
                transaction = account.ti.getTransaction2(account, i);
                // A failed read stops loading, keeping the rows already added.
                if(transaction == null) {    
                    um.removeMessage();
                    return;
                }
                add(addTransaction(transaction));
            }
        } else add("Click here to add transaction");
        um.removeMessage();
    }
    
    /**
     * Builds one row from date, description, reference, right-aligned amount and category,
     * separated by fillerSpace, with "r" at the end when reconciled. totalWidth only presizes the
     * buffer.
     */
    String addTransaction(Transaction transaction) {
        int totalWidth = 4 + 4 + JabpProperties.descriptionWidth + JabpProperties.referenceWidth + 
            JabpProperties.numberWidth + JabpProperties.categoryWidth + (JabpProperties.fillerSpace * 5) + 2; 
        StringBuffer sb = new StringBuffer(totalWidth);
        String fillerSpace = spaces.substring(0, JabpProperties.fillerSpace);
        sb.append(sdf.format(transaction.transactionDate));
        sb.append(fillerSpace);
        // Appending spaces and then cutting pads short text and truncates long text. Example: with
        // descriptionWidth 10, "Rent" becomes "Rent" followed by six spaces.
        sb.append((transaction.description + spaces).substring(0, JabpProperties.descriptionWidth));
        sb.append(fillerSpace);
        sb.append((transaction.reference + spaces).substring(0, JabpProperties.referenceWidth));
        sb.append(fillerSpace);
        // Padding on the left and keeping the last numberWidth characters right-aligns the amount.
        // With width 10, "1,234.50" gets two leading spaces. An amount wider than the column loses
        // its leading characters.
        String numberString = spaces + nf.format(transaction.amount);
        sb.append(numberString.substring(numberString.length() - JabpProperties.numberWidth, numberString.length()));
        sb.append(fillerSpace);
        sb.append((transaction.category.name + spaces).substring(0, JabpProperties.categoryWidth));
        sb.append(fillerSpace);
        // Reconcile relies on this "r" being the last character of the row when it adds or trims
        // the flag in place.
        if(transaction.reconciled) sb.append("r");
        return sb.toString();
    }
    
    public void itemStateChanged(java.awt.event.ItemEvent ev) {
        iSelected2 = -1;
        // State 2 is ItemEvent.DESELECTED. The row is only remembered for keyReleased, and no
        // options open.
        if(ev.getStateChange() == 2) {
            iSelected2 = ((Integer)ev.getItem()).intValue();
            return;
        }
        else if(itemLock) return;
        else if(((Integer)ev.getItem()).intValue() > -1) iSelected = ((Integer)ev.getItem()).intValue();
        if(!checkSelectedItem()) return;
        // Set so that the list's action event for the same gesture does not open the options
        // again.
        actionLock = true; 
        // optionsDisplay 1 opens the options dialog. Otherwise the popup menu is shown and the row
        // is deselected straight away, so the menu command reads iSelected instead.
        if(JabpProperties.optionsDisplay == 1) processEvent(""); else {
            displayPopupMenu();
            deselect(iSelected);
        }
    }
    
    public void actionPerformed(java.awt.event.ActionEvent ae) {
        // A popup item event keeps the iSelected stored earlier, because the list may have no row
        // selected by then.
        if(getSelectedIndex() > -1) iSelected = getSelectedIndex();
        if(!checkSelectedItem()) return;
        // the source's toString() starts its component name after '[' ("list..." or "menu...")
        String source = ae.getSource().toString();
        int i = source.indexOf("[");
        // Keeps the four characters after '['. For example, a list whose string begins
        // "java.awt.List[list0,…" gives "list".
        source = source.substring(i + 1, i + 5);
        // Skipped when an item event has already opened the options for this gesture.
        if(source.equals("list") && !actionLock) {
            itemLock = true;
            if(JabpProperties.optionsDisplay == 1) processEvent(""); else {
                displayPopupMenu();
                deselect(iSelected);
            }
        }
        // The menu item's label is the command name processEvent expects.
        if(source.equals("menu")) processEvent(((java.awt.MenuItem)ae.getSource()).getLabel());
    }
    
    /**
     * Every mouse event records the pointer position, so the popup menu opens where the user last
     * clicked.
     */
    public void mouseClicked(java.awt.event.MouseEvent me) {point = me.getPoint();}
    public void mouseEntered(java.awt.event.MouseEvent me) {point = me.getPoint();}
    public void mouseExited(java.awt.event.MouseEvent me) {point = me.getPoint();}
    public void mousePressed(java.awt.event.MouseEvent me) {point = me.getPoint();}
    public void mouseReleased(java.awt.event.MouseEvent me) {point = me.getPoint();}

    /**
     * Builds a new menu on each call. It has every command, including Regular, which the options
     * dialog lacks, and each item reports back to actionPerformed.
     */
    void displayPopupMenu() {
        java.awt.PopupMenu pm = new java.awt.PopupMenu();
        java.awt.MenuItem 
            newPopup = new java.awt.MenuItem("New"),
            editPopup = new java.awt.MenuItem("Edit"),
            regularPopup = new java.awt.MenuItem("Regular"),
            deletePopup = new java.awt.MenuItem("Delete"),            
            reconcilePopup = new java.awt.MenuItem("Reconcile"),
            sortPopup = new java.awt.MenuItem("Sort"),
            moreEntriesPopup = new java.awt.MenuItem("Get More"),
            viewSplitPopup = new java.awt.MenuItem("View Split"),
            cancelPopup = new java.awt.MenuItem("Cancel");
        newPopup.addActionListener(this);
        editPopup.addActionListener(this);
        regularPopup.addActionListener(this);
        deletePopup.addActionListener(this);
        reconcilePopup.addActionListener(this);
        sortPopup.addActionListener(this);
        moreEntriesPopup.addActionListener(this);
        viewSplitPopup.addActionListener(this);
        cancelPopup.addActionListener(this);
        pm.add(newPopup);
        pm.add(editPopup);
        pm.add(regularPopup);
        pm.add(deletePopup);
        pm.add(reconcilePopup);
        pm.add(sortPopup);
        pm.add(moreEntriesPopup);
        pm.add(viewSplitPopup);
        pm.add(cancelPopup);
        // An AWT popup must belong to a component before it can be shown, so each menu is added to
        // the main frame.
        Jabp.fm.add(pm);
        // show() is given frame coordinates, so the point on the list is shifted by the frame's
        // insets and by the height of Jabp.fm.avhp.
        int x = Jabp.fm.getInsets().left;
        int y = Jabp.fm.getInsets().top + Jabp.fm.avhp.getBounds().height;
        // Until a mouse event has been seen, the menu opens at the top-left corner of the list
        // area.
        if(point == null) pm.show(Jabp.fm, x, y);    
        else pm.show(Jabp.fm, x + point.x, y + point.y);
    }
        
    /**
     * Runs one command on iSelected. An empty command first asks for one through a dialog. The
     * command blocks are separate ifs, but each name matches only one block. Every command that
     * does not return early ends in the shared tail at the bottom.
     */
    void processEvent(String command) {
        if(command.equals("")) {
            DialogManager dm = new DialogManager("Options");
            dm.addButton("New");
            dm.addButton("Edit");
            dm.addButton("Delete");
            dm.addButton("Reconcile");
            dm.addButton("Sort");
            dm.addButton("Get More");
            dm.addButton("View Split");
            dm.addButton("Cancel");
            dm.centerShow();
            command = dm.checkButtonText();
            dm.dispose();
        }
        // The locks are cleared here so the next selection can open the options again.
        actionLock = false;
        itemLock = false;
        if(command.equals("Cancel")) {
            deselect(iSelected);
            return;
        }
        // An empty account shows only the placeholder, so only the commands that create an entry
        // can run.
        if(account.ti.size() == 0 && !command.equals("New") && !command.equals("Regular")) {
            tm = new TimedMessage("Please enter a transaction");
            deselect(iSelected);
            return;
        }
        // Regular first fills the new transaction through processRegular and then opens the input
        // with 1 as its second argument. New passes showLastEntry instead. A null result means the
        // user cancelled.
        if(command.equals("New") || command.equals("Regular")) {
            transaction = new Transaction();
            if(command.equals("New")) transaction = transaction.getUserInput(account, JabpProperties.showLastEntry);
            else {
                new Regular().processRegular(transaction);
                transaction = transaction.getUserInput(account, 1);
            }
            if(transaction == null) {
                deselect(iSelected);
                iSelected = -1;
                return;
            } else
                deselect(iSelected);
            // A Transfer also needs an entry in another account. The loop asks again until the
            // chosen account differs by name from this one.
            if(transaction.category.name.equals("Transfer")) {
                // With only one account, a transfer cannot be created, and the method returns
                // before the new transaction is stored.
                if(Jabp.as.size() == 1) {
                    tm = new TimedMessage("Cannot create transfer - only one account");
                    return;
                }
                else while(true) {
                    // Cancel drops the new transaction
                    transferTransaction = transaction.getTransferTransaction(transaction);
                    if(transferTransaction == null) {
                        tm = new TimedMessage("Please enter an account");
                        iSelected = -1;
                        return;
                    }
                    if(transferTransaction.account.name.equals(account.name)) {
                        tm = new TimedMessage("Choose another account");
                        continue;
                    }
                    break;
                }
                otherAccount = transferTransaction.account;
                transaction.transferAccount = otherAccount;
                // The other account's index is reread from storage, the counter entry is inserted,
                // and the index file is written. Then both that account's balance and the counter
                // entry's category balance are updated and stored.
                otherAccount.ti = new TransactionIndex(otherAccount);
                otherAccount.ti.addTransaction2(transferTransaction, 0);
                otherAccount.ti.updateIndexFile(otherAccount);
                otherAccount.addTransactionToBalance(transferTransaction, true);
                Jabp.as.setAccount(otherAccount, false);
                transferTransaction.category.addTransactionToBalance(transferTransaction, false);   
                Jabp.cs.setCategory(transferTransaction.category, false);   
                tm = new TimedMessage("Also created entry in account " + otherAccount.name);
            }
            if(account.ti.size() == 0) remove(0);
            // The returned position is used as the list row for the new item. For a Split it is
            // turned back into an index position for SplitView.
            int index = account.ti.addTransaction2(transaction, currentmin);
            account.ti.updateIndexFile(account);
            account.addTransactionToBalance(transaction, true);
            Jabp.as.setAccount(account, false);
            add(addTransaction(transaction), index);
            // A Split entry puts nothing on a category balance here. SplitView takes over the
            // frame to enter the splits, and the title starts with the full amount still to
            // allocate.
            if(transaction.category.name.equals("Split")) {                
                Jabp.fm.hideComponents();
                HeaderPanel hp = new HeaderPanel();
                hp.addLabel("Split");
                Jabp.fm.setTitle("(" + nf.format(transaction.amount) + " left) Splits for " + transaction.description);
                sv = new SplitView(transaction, account.ti.size() - index - 1, true);
                Jabp.fm.add("Center", sv);
                Jabp.fm.add("North", hp);
                Jabp.fm.show();
                sv.requestFocus();          
            } else {
                transaction.category.addTransactionToBalance(transaction, false);
                Jabp.cs.setCategory(transaction.category, false);            
            }
        }
        if(command.equals("Edit")) {
            // the list shows the newest transaction first, the index stores it last
            int index = account.ti.size() - iSelected - 1;
            transaction = account.ti.getTransaction(account, index);
            if(transaction != null) {
                // The stored length before the edit is added to Jabp.jp.reclaimSpace once the
                // edited entry is written back.
                int reclaim = Jabp.ts.calculateTransactionLength(transaction);
                transaction.account = account;
                // oldt keeps the values from before the edit, so their effect can be taken off the
                // balances later.
                oldt = new Transaction();
                try {
                    oldt = oldt.cloneTransaction(transaction);
                } catch (CloneNotSupportedException cnse) {}
                transaction = transaction.editTransaction(transaction);
                if(transaction != null) {
                    // A counter entry is created only when the edit changes the category into
                    // Transfer. An entry that was already a Transfer gets no second one.
                    if(transaction.category.name.equals("Transfer") && !oldt.category.name.equals("Transfer")) {
                        if(Jabp.as.size() == 1) {
                            tm = new TimedMessage("Cannot create transfer - only one account");
                            deselect(iSelected);
                            return;
                        }
                        else while(true) {
                            // Cancel leaves the transaction as it was
                            transferTransaction = transaction.getTransferTransaction(transaction);
                            if(transferTransaction == null) {
                                tm = new TimedMessage("Please enter an account");
                                deselect(iSelected);
                                return;
                            }
                            if(transferTransaction.account.name.equals(account.name)) {
                                tm = new TimedMessage("Choose another account");
                                continue;
                            }
                            break;
                        }
                        otherAccount = transferTransaction.account;
                        transaction.transferAccount = otherAccount;
                        otherAccount.ti = new TransactionIndex(otherAccount);
                        otherAccount.ti.addTransaction(transferTransaction);
                        otherAccount.ti.updateIndexFile(otherAccount);
                        otherAccount.addTransactionToBalance(transferTransaction, true);
                        Jabp.as.setAccount(otherAccount, false);
                        transferTransaction.category.addTransactionToBalance(transferTransaction, false);
                        Jabp.cs.setCategory(transferTransaction.category, false);
                        tm = new TimedMessage("Also created entry in account " + otherAccount.name);
                    }
                    // A Split edited into another category: its splits come off their categories at
                    // their old date, as Delete takes them off, and leave the record.
                    if(oldt.category.name.equals("Split") && !transaction.category.name.equals("Split")) {
                        for(int j = 0; j < oldt.ss.size(); j++) {
                            olds = oldt.ss.getSplit(j);
                            olds.transaction = oldt;
                            olds.category = Jabp.cs.getCategory(olds.category.name);
                            // A deleted category has no balance left to change
                            if(olds.category == null) continue;
                            olds.category.subtractSplitFromBalance(olds);
                            Jabp.cs.setCategory(olds.category, false);
                        }
                        transaction.ss = new SplitStore();
                    }
                    // The edited entry replaces the old one at the same index position.
                    account.ti.setTransaction(transaction, index);
                    Jabp.jp.reclaimSpace += reclaim;
                    account.ti.updateIndexFile(account);
                    // New amount added and old one subtracted: with an old amount of 50 and a new
                    // one of 80, the account balance rises by 30.
                    account.addTransactionToBalance(transaction, true);
                    account.subtractTransactionFromBalance(oldt, true);
                    Jabp.as.setAccount(account, false);
                    // The row text is rebuilt in place, so the row keeps its position.
                    replaceItem(addTransaction(transaction), iSelected);
                    // The Split category itself holds no total; an old Split's splits came off above.
                    if(!oldt.category.name.equals("Split")) {
                        // Looked up by name so the stored category object is the one updated. A
                        // deleted category has no balance left to change.
                        Category c = Jabp.cs.getCategory(oldt.category.name);
                        if(c != null) {
                            oldt.category = c;
                            oldt.category.subtractTransactionFromBalance(oldt, false);
                            Jabp.cs.setCategory(oldt.category, false);
                        }
                        // Only this account changes; the other side of the transfer keeps its old
                        // amount.
                        if(oldt.category.name.equals("Transfer")) tm = new TimedMessage("Did not update Transfer in other account");
                    }
                    if(transaction.category.name.equals("Split")) {                        
                        Jabp.fm.hideComponents();
                        HeaderPanel hp = new HeaderPanel();
                        hp.addLabel("Split");
                        sv = new SplitView(transaction, index, true);
                        Jabp.fm.add("Center", sv);
                        Jabp.fm.add("North", hp);
                        Jabp.fm.show();
                        sv.requestFocus();
                    } else {
                        // Looked up by name so the stored category object is the one updated. If
                        // the category is gone, the method returns early and skips the shared
                        // tail.
                        transaction.category = Jabp.cs.getCategory(transaction.category.name);
                        if(transaction.category == null) return;
                        transaction.category.addTransactionToBalance(transaction, false);
                        Jabp.cs.setCategory(transaction.category, false);
                    }
                }
                // The edited row is reselected, but the shared tail then clears the selection.
                select(iSelected);
            } else {
                deselect(iSelected);
                iSelected = -1;
            }
        }
        if(command.equals("Delete")) {
            DialogManager dm = new DialogManager("Delete");
            dm.addText2("Are you sure?");
            dm.addOKCancelButtons();
            dm.centerShow();
            if(dm.checkButtonText().equals("Cancel")) {
                deselect(iSelected);
                iSelected = -1;
                dm.dispose();
                return;
            }
            dm.dispose();
            // The row is converted to an index position the same way as in Edit.
            int index = account.ti.size() - iSelected - 1;
            oldt = account.ti.getTransaction(account, index);
            if(oldt == null) {
                deselect(iSelected);
                iSelected = -1;
                return;
            }
            int reclaim = Jabp.ts.calculateTransactionLength(oldt);            
            // The account balance is reduced before the entry is removed. A Split entry takes each
            // split off its own category, while any other entry comes off its single category.
            account.subtractTransactionFromBalance(oldt, true);
            Jabp.as.setAccount(account, false);
            if(oldt.category.name.equals("Split")) {
                for(int j = 0; j < oldt.ss.size(); j++) {
                    olds = oldt.ss.getSplit(j);
                    olds.category = Jabp.cs.getCategory(olds.category.name);
                    // A deleted category has no balance left to change, and the entry still goes
                    if(olds.category == null) continue;
                    olds.category.subtractSplitFromBalance(olds);
                    Jabp.cs.setCategory(olds.category, false);
                }
            } else {
                Category c = Jabp.cs.getCategory(oldt.category.name);
                if(c != null) {
                    oldt.category = c;
                    oldt.category.subtractTransactionFromBalance(oldt, false);
                    Jabp.cs.setCategory(oldt.category, false);
                }
            }
            // The entry is removed from the index, its space is counted as reclaimable, the index
            // file is written, and the row is dropped from the list.
            account.ti.deleteTransaction(index);
            Jabp.jp.reclaimSpace += reclaim;
            account.ti.updateIndexFile(account);
            remove(iSelected);
            // Rows loaded equal size - currentmin. Example: delete row 3 of 10 with currentmin 0,
            // leaving size 9; since 3 < 9, the row that moved up into place 3 is selected.
            // Deleting the last row selects nothing.
            if(iSelected < account.ti.size() - currentmin) select(iSelected);
            if(oldt.category.name.equals("Transfer")) tm = new TimedMessage("Other side of transfer not deleted");
            if(account.ti.size() == 0) add("Click here to add transaction");
        }
        if(command.equals("Reconcile")) {
            um = new UntimedMessage("Reconciling...");
            int index = account.ti.size() - iSelected - 1;
            transaction = account.ti.getTransaction(account, index);
            if(transaction == null) {
                deselect(iSelected);
                iSelected = -1;
                um.removeMessage();
                return;
            }
            oldt = new Transaction();
            try {
                oldt = oldt.cloneTransaction(transaction);
            } catch (CloneNotSupportedException cnse) {}
            // Toggles the reconciled flag and stores the entry. The balances are taken off with
            // the copy from before the toggle and added back with the toggled entry.
            if(!transaction.reconciled) transaction.reconciled = true;
            else transaction.reconciled = false;
            account.ti.setTransaction(transaction, index);
            account.subtractTransactionFromBalance(oldt, true);
            account.addTransactionToBalance(transaction, true);
            Jabp.as.setAccount(account, false);            
            transaction.category.subtractTransactionFromBalance(oldt, false);
            transaction.category.addTransactionToBalance(transaction, false);
            Jabp.cs.setCategory(transaction.category, false);
            String itemText;
            // Only the trailing "r" is added or trimmed, so the row must still be selected for
            // getSelectedItem to return its text.
            if(transaction.reconciled) itemText = getSelectedItem() + "r";
            else {
                String s = getSelectedItem();
                itemText = s.substring(0, s.length() - 1);
            }
            replaceItem(itemText, iSelected);
            select(iSelected);
            um.removeMessage();
        }
        if(command.equals("Sort")) {
            um = new UntimedMessage("Sorting...");
            // Sorts the stored entries, rereads the index, and rebuilds the rows from the newest
            // down to currentmin, so the same number of rows stays loaded.
            account.ti.sortTransactions(account);
            um.removeMessage();
            um = new UntimedMessage("Refreshing display...");
            removeAll();
            account.ti = new TransactionIndex(account);
            for(int i = account.ti.size() - 1; i >= currentmin; i--) {
                transaction = account.ti.getTransaction2(account, i);
                if(transaction == null) {    
                    um.removeMessage();
                    deselect(iSelected);
                    iSelected = -1;
                    return;
                }
                add(addTransaction(transaction));
            }  
            um.removeMessage();
            select(0);
            deselect(0);
        }
        if(command.equals("Get More")) {
            DialogManager dm = new DialogManager("Get more entries");
            dm.addText2("'Get All' option can take");
            dm.addText2("some time for large");
            dm.addText2("accounts on slow machines");
            dm.addButton("Cancel");
            dm.addButton("Next " + JabpProperties.transactionsToShow);
            dm.addButton("Get All");
            dm.centerShow();
            if(dm.checkButtonText().equals("Cancel")) {
                deselect(iSelected);
                iSelected = -1;
                dm.dispose();
                return;
            }
            um = new UntimedMessage("Getting transactions...");
            if(dm.checkButtonText().equals("Get All")) newmin = 0;
            else newmin = Math.max(0, currentmin - JabpProperties.transactionsToShow);
            dm.dispose();
            // When everything is already loaded (currentmin 0), nothing is added and currentmin
            // stays the same.
            if(newmin < currentmin) {
                for(int i = currentmin - 1; i >= newmin; i--) {
                    transaction = account.ti.getTransaction2(account, i);
                    if(transaction == null) {    
                        um.removeMessage();
                        deselect(iSelected);
                        iSelected = -1;
                        return;
                    }
                    add(addTransaction(transaction));
                }
                currentmin = newmin;
            }
            um.removeMessage();
        }
        if(command.equals("View Split")) {
            int index = account.ti.size() - iSelected - 1;
            transaction = account.ti.getTransaction(account, index);
            if(transaction == null) {
                deselect(iSelected);
                iSelected = -1;
                return;
            }
            if(!transaction.category.name.equals("Split")) {                
                tm = new TimedMessage("This is not a split transaction");
                deselect(iSelected);
                iSelected = -1;
                return;
            }
            Jabp.fm.hideComponents();
            HeaderPanel hp = new HeaderPanel();
            hp.addLabel("Split");
            // Opens SplitView with false as its third argument, where New and Edit pass true, and
            // with the stored index position, not the row.
            sv = new SplitView(transaction, index, false);
            Jabp.fm.add("Center", sv);
            Jabp.fm.add("North", hp);
            Jabp.fm.show();
            sv.requestFocus();
        }
        // Every command that gets this far ends with no row selected, and the balances line is
        // redone for what it changed.
        if(isIndexSelected(iSelected)) deselect(iSelected);
        iSelected = -1;
        // The account's balance label is redrawn and the frame laid out again to reflect any
        // change.
        Jabp.fm.tvhp2.addLabel2(account);
        Jabp.fm.validate();
    }
    
    /**
     * Returns true only when exactly one row is selected; AWT's getSelectedIndex returns -1 when
     * no row or several rows are selected. It first reselects iSelected if that row was cleared.
     * Otherwise it clears every selected row and returns false.
     */
    boolean checkSelectedItem() {
        if(!isIndexSelected(iSelected)) select(iSelected);
        if(getSelectedIndex() > -1) return true;
        tm = new TimedMessage("Multiple items selected - try again");
        int[] itemArray = getSelectedIndexes();
        for(int i = 0; i < itemArray.length; i++) {
            deselect(itemArray[i]);
        }
        return false;
    }
    
    public void keyReleased(java.awt.event.KeyEvent e) {
        // Acts only after an item event has recorded a deselected row in iSelected2.
        if(iSelected2 == -1) return;
        iSelected = iSelected2;
        // Any lowercase letter first makes that row the only selected one. The keys listed below
        // then run their command directly, without the options dialog.
        if(e.getKeyChar() >= 'a' && e.getKeyChar() <= 'z') {
            if(getSelectedIndex() > -1) deselect(getSelectedIndex());
            select(iSelected);
        }
        if(e.getKeyChar() == 'n') processEvent("New");
        if(e.getKeyChar() == 'e') processEvent("Edit");
        if(e.getKeyChar() == 'd') processEvent("Delete");
        if(e.getKeyChar() == 'r') processEvent("Reconcile");
        if(e.getKeyChar() == 's') processEvent("Sort");
        if(e.getKeyChar() == 'g') processEvent("Get More");
        if(e.getKeyChar() == 'v') processEvent("View Split");
    }
    
    /**
     * Key presses and typed characters are not used; commands run on key release only.
     */
    public void keyPressed(java.awt.event.KeyEvent e) {}
    
    public void keyTyped(java.awt.event.KeyEvent e) {}
}
