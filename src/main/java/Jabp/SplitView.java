package Jabp;

/**
 * List of one Split transaction's parts in the order they were entered: row i is split i. The
 * footer shows their total and what is left of the transaction's amount. Every change moves the
 * split categories' balances and saves the transaction at its index entry; Jabp.balancedSplitFlag
 * is false while something is left.
 */
class SplitView extends java.awt.List implements java.awt.event.ActionListener, java.awt.event.ItemListener, java.awt.event.MouseListener, java.awt.event.KeyListener {
    Transaction transaction;
    Split split, olds;
    HeaderPanel hp2;
    TimedMessage tm;
    int index, iSelected, iSelected2;
    boolean actionLock, itemLock;
    java.text.NumberFormat nf;
    java.awt.Point point;
    String spaces = "                    ";

    /**
     * index is the transaction's entry in its account's TransactionIndex. newFlag is true when the
     * transaction's amount was just set (New or Edit of a Split), so the balanced flag follows at
     * once; View Split leaves it until the first change.
     */
    SplitView(Transaction transaction, int index, boolean newFlag) {
        super(0, JabpProperties.multipleItemsFlag);
        setFont(new java.awt.Font(JabpProperties.fixedFontName, JabpProperties.fontWeight, JabpProperties.fontSize));
        nf = java.text.NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        if(JabpProperties.isGroupingUsed == 0) nf.setGroupingUsed(false); else nf.setGroupingUsed(true);
        this.transaction = transaction;
        this.index = index;
        actionLock = false;
        itemLock = false;
        iSelected = -1;
        iSelected2 = -1;
        addActionListener(this);
        if(JabpProperties.itemListenerFlag) addItemListener(this);
        addMouseListener(this);
        addKeyListener(this);
        if(transaction.ss.size() != 0) {
            for(int i = 0; i < transaction.ss.size(); i++) add(addSplit(transaction.ss.getSplit(i)));
        } else add("Click here to add split");
        // The caller adds this list and the "Split" header, then shows the frame.
        hp2 = new HeaderPanel();
        double left = setFooter();
        Jabp.fm.add("South", hp2);
        if(newFlag) Jabp.balancedSplitFlag = Math.abs(left) < 0.005;
    }

    String addSplit(Split split) {
        int totalWidth = JabpProperties.descriptionWidth + JabpProperties.numberWidth +
            JabpProperties.categoryWidth + (JabpProperties.fillerSpace * 2);
        StringBuffer sb = new StringBuffer(totalWidth);
        String fillerSpace = spaces.substring(0, JabpProperties.fillerSpace);
        sb.append((split.description + spaces).substring(0, JabpProperties.descriptionWidth));
        sb.append(fillerSpace);
        // Right-aligns the amount in numberWidth, as TransactionView does.
        String numberString = spaces + nf.format(split.amount);
        sb.append(numberString.substring(numberString.length() - JabpProperties.numberWidth, numberString.length()));
        sb.append(fillerSpace);
        sb.append(split.category.name);
        return sb.toString();
    }

    /**
     * Sets the footer to the splits' total and what is left, and the frame title to what is left,
     * and returns it. For example, -100 split as -60 and -30 leaves -10.
     */
    double setFooter() {
        double total = calculateTotal();
        double left = transaction.amount - total;
        hp2.addLabel4(total, left);
        Jabp.fm.setTitle("(" + nf.format(left) + " left) Splits for " + transaction.description);
        return left;
    }

    double calculateTotal() {
        double total = 0.0;
        for(int i = 0; i < transaction.ss.size(); i++) total += transaction.ss.getSplit(i).amount;
        return total;
    }

    public void itemStateChanged(java.awt.event.ItemEvent ev) {
        iSelected2 = -1;
        // A deselection is only kept for keyReleased.
        if(ev.getStateChange() == java.awt.event.ItemEvent.DESELECTED) {
            iSelected2 = ((Integer)ev.getItem()).intValue();
            return;
        }
        else if(itemLock) return;
        else if(((Integer)ev.getItem()).intValue() > -1) iSelected = ((Integer)ev.getItem()).intValue();
        if(!checkSelectedItem()) return;
        // Makes the list action event from the same click skip reopening the options. processEvent
        // clears both locks.
        actionLock = true;
        if(JabpProperties.optionsDisplay == 1) processEvent(""); else {
            displayPopupMenu();
            deselect(iSelected);
        }
    }

    public void actionPerformed(java.awt.event.ActionEvent ae) {
        if(getSelectedIndex() > -1) iSelected = getSelectedIndex();
        if(!checkSelectedItem()) return;
        // the source's toString() starts its component name after '[' ("list..." or "menu...")
        String source = ae.getSource().toString();
        int i = source.indexOf("[");
        source = source.substring(i + 1, i + 5);
        if(source.equals("list") && !actionLock) {
            itemLock = true;
            if(JabpProperties.optionsDisplay == 1) processEvent(""); else {
                displayPopupMenu();
                deselect(iSelected);
            }
        }
        if(source.equals("menu")) processEvent(((java.awt.MenuItem)ae.getSource()).getLabel());
    }

    /**
     * The last mouse position is where the popup menu opens.
     */
    public void mouseClicked(java.awt.event.MouseEvent me) {point = me.getPoint();}
    public void mouseEntered(java.awt.event.MouseEvent me) {point = me.getPoint();}
    public void mouseExited(java.awt.event.MouseEvent me) {point = me.getPoint();}
    public void mousePressed(java.awt.event.MouseEvent me) {point = me.getPoint();}
    public void mouseReleased(java.awt.event.MouseEvent me) {point = me.getPoint();}

    void displayPopupMenu() {
        java.awt.PopupMenu pm = new java.awt.PopupMenu();
        java.awt.MenuItem
            newPopup = new java.awt.MenuItem("New"),
            editPopup = new java.awt.MenuItem("Edit"),
            deletePopup = new java.awt.MenuItem("Delete"),
            closePopup = new java.awt.MenuItem("Close"),
            cancelPopup = new java.awt.MenuItem("Cancel");
        newPopup.addActionListener(this);
        editPopup.addActionListener(this);
        deletePopup.addActionListener(this);
        closePopup.addActionListener(this);
        cancelPopup.addActionListener(this);
        pm.add(newPopup);
        pm.add(editPopup);
        pm.add(deletePopup);
        pm.add(closePopup);
        pm.add(cancelPopup);
        Jabp.fm.add(pm);
        // Frame coordinates: the point on the list shifted by the frame's insets and a header's
        // height, as TransactionView does.
        int x = Jabp.fm.getInsets().left;
        int y = Jabp.fm.getInsets().top + Jabp.fm.avhp.getBounds().height;
        if(point == null) pm.show(Jabp.fm, x, y);
        else pm.show(Jabp.fm, x + point.x, y + point.y);
    }

    void processEvent(String command) {
        if(command.equals("")) {
            DialogManager dm = new DialogManager("Options");
            dm.addButton("New");
            dm.addButton("Edit");
            dm.addButton("Delete");
            dm.addButton("Close");
            dm.addButton("Cancel");
            dm.centerShow();
            command = dm.checkButtonText();
            dm.dispose();
        }
        actionLock = false;
        itemLock = false;
        if(command.equals("Cancel")) {
            deselect(iSelected);
            return;
        }
        if(command.equals("Close")) {
            closeSplits();
            return;
        }
        // With no splits, the only row is the placeholder, so only New has meaning.
        if(transaction.ss.size() == 0 && !command.equals("New")) {
            tm = new TimedMessage("Please enter a split");
            deselect(iSelected);
            return;
        }
        // Measured before the change: it is the old record that setTransaction leaves behind.
        int reclaim = Jabp.ts.calculateTransactionLength(transaction);
        if(command.equals("New")) {
            split = new Split().getUserInput(transaction);
            if(split == null) {
                deselect(iSelected);
                iSelected = -1;
                return;
            }
            if(transaction.ss.size() == 0) remove(0);
            transaction.ss.addSplit(split);
            addToCategory(split);
            add(addSplit(split));
            saveTransaction(reclaim);
        }
        if(command.equals("Edit")) {
            split = transaction.ss.getSplit(iSelected);
            olds = new Split();
            try {
                olds = olds.cloneSplit(split);
            } catch (CloneNotSupportedException cnse) {}
            // editSplit changes the split in place, or leaves it alone and returns null on Cancel.
            if(split.editSplit(split) == null) {
                deselect(iSelected);
                iSelected = -1;
                return;
            }
            subtractFromCategory(olds);
            addToCategory(split);
            replaceItem(addSplit(split), iSelected);
            saveTransaction(reclaim);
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
            olds = transaction.ss.getSplit(iSelected);
            subtractFromCategory(olds);
            transaction.ss.removeElementAt(iSelected);
            remove(iSelected);
            if(transaction.ss.size() == 0) add("Click here to add split");
            saveTransaction(reclaim);
        }
        if(isIndexSelected(iSelected)) deselect(iSelected);
        iSelected = -1;
    }

    // Takes the old split out of its category first, and saves the category.
    void subtractFromCategory(Split s) {
        Category c = Jabp.cs.getCategory(s.category.name);
        if(c == null) return;
        c.subtractSplitFromBalance(s);
        Jabp.cs.setCategory(c, false);
    }

    // The category is read again, so an edit within one category adds to the balance the
    // subtraction has just saved, not to a stale copy.
    void addToCategory(Split s) {
        Category c = Jabp.cs.getCategory(s.category.name);
        if(c == null) return;
        c.addSplitToBalance(s);
        Jabp.cs.setCategory(c, false);
        s.category = c;
    }

    /**
     * Saves the transaction at its index entry (setTransaction saves the index file too), counts
     * the old record as reclaimable, and redoes the footer and title.
     */
    void saveTransaction(int reclaim) {
        transaction.account.ti.setTransaction(transaction, index);
        Jabp.jp.reclaimSpace += reclaim;
        Jabp.fm.remove(hp2);
        double left = setFooter();
        Jabp.fm.add("South", hp2);
        Jabp.fm.show();
        Jabp.balancedSplitFlag = Math.abs(left) < 0.005;
    }

    // Back to the account's transaction view, as AccountView Entries shows it.
    void closeSplits() {
        Account account = transaction.account;
        Jabp.fm.hideComponents();
        if(FrameManager.screenSize.width > 320) Jabp.fm.setTitle("Jabp: Transactions for " + account.name);
        else Jabp.fm.setTitle("Jabp: " + account.name);
        // Splits leave the account balance alone, so the balances line TransactionView made holds.
        Jabp.fm.add("Center", account.tv);
        Jabp.fm.add("North", Jabp.fm.tvhp);
        Jabp.fm.add("South", Jabp.fm.tvhp2);
        Jabp.fm.show();
        account.tv.requestFocus();
        if(Math.abs(transaction.amount - calculateTotal()) >= 0.005) tm = new TimedMessage("Split does not balance");
    }

    boolean checkSelectedItem() {
        // getSelectedIndex returns -1 when none or several rows are selected, which is how several
        // selected rows are detected.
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
        // Keys act only after an item event that reported a deselection.
        if(iSelected2 == -1) return;
        iSelected = iSelected2;
        if(e.getKeyChar() >= 'a' && e.getKeyChar() <= 'z') {
            if(getSelectedIndex() > -1) deselect(getSelectedIndex());
            select(iSelected);
        }
        if(e.getKeyChar() == 'n') processEvent("New");
        if(e.getKeyChar() == 'e') processEvent("Edit");
        if(e.getKeyChar() == 'd') processEvent("Delete");
        if(e.getKeyChar() == 'c') processEvent("Close");
    }

    public void keyPressed(java.awt.event.KeyEvent e) {}

    public void keyTyped(java.awt.event.KeyEvent e) {}
}
