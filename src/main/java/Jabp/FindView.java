/*
 * Searches the transaction file for records that match a set of search criteria, and lists each
 * match as a fixed-width text row. The constructor either takes a ready Find, which sets
 * categoryFlag, or builds one through the dialogs in getUserInput. It then calls
 * displayFindResults, which streams the file and formats each hit with addTransaction. Item,
 * action and key events share iSelected, iSelected2, actionLock and itemLock so that one user
 * choice opens the options only once. The options end in processEvent, which on Close returns the
 * main frame to the category view or the account view.
 */
package Jabp;

import java.awt.Choice;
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
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

class FindView extends List implements ActionListener,ItemListener,MouseListener,KeyListener {
  /**
   * Set by itemStateChanged so that the action event for the same row does not open the options a
   * second time; processEvent clears it, and itemLock works the same way in the other direction.
   */
  boolean actionLock;
  boolean itemLock;
  /**
   * True when the constructor was handed a Find, in which case Close returns to the category view
   * instead of the account view.
   */
  boolean categoryFlag;
  TimedMessage tm;
  UntimedMessage um;
  /**
   * Index of the row being acted on, or -1 for none; iSelected2 holds the row named by the last
   * deselect event, which keyReleased reuses.
   */
  int iSelected;
  int iSelected2;
  NumberFormat nf;
  RandomAccessFile raf;
  File af;
  DataInputStream dis;
  TextField text;
  TextField description;
  TextField reference;
  TextField amount;
  TextField amount2;
  double totalValue;
  /**
   * Carries the exact amount for find type 4, and also serves as the swap temporary when a range
   * is given backwards.
   */
  double exactAmount;
  double minAmount, maxAmount;
  Find find;
  Transaction t;
  SimpleDateFormat sdf;
  String string;
  Point point;
  /**
   * Twenty spaces used to pad fields; fillerSpace must not exceed 20, and each padded field is its
   * text plus these 20 spaces, so widths beyond that length fail in substring.
   */
  String spaces = "                    ";

  FindView(Find f) {
    // Zero rows lets the list pick its own height; multipleItemsFlag decides whether several rows
    // may be selected at once.
    super(0,JabpProperties.multipleItemsFlag);
    setFont(new Font(JabpProperties.fixedFontName,JabpProperties.fontWeight,JabpProperties.fontSize));
    // Only the values 0 to 3 set a format; any other dateType leaves sdf unset.
    if (JabpProperties.dateType == 0)
      sdf = new SimpleDateFormat("dd/MM");
    if (JabpProperties.dateType == 1)
      sdf = new SimpleDateFormat("MM/dd");
    if (JabpProperties.dateType == 2)
      sdf = new SimpleDateFormat("dd/MM/yy");
    if (JabpProperties.dateType == 3)
      sdf = new SimpleDateFormat("MM/dd/yy");
    // Reuses the transaction store's file, which displayFindResults reads from its start.
    raf = Jabp.ts.raf;
    af = Jabp.ts.af;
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
    // Placeholder row: displayFindResults removes index 0 before it adds any results, so this row
    // has to be present when it runs.
    add("No find results to display");
    categoryFlag = false;
    // A null Find means the user is searching directly; if any dialog is cancelled, getUserInput
    // returns null and only the placeholder stays.
    if (f == null)
      f = getUserInput();
    else
      categoryFlag = true;
    if (f == null)
      return;
    displayFindResults(f);
  }

  String addTransaction(Transaction t) {
    // Only a size estimate (date, five fillers, the fields, the flag); the buffer still grows if
    // the " (Split)" suffix or a longer date is added.
    int capacity = 3+5+JabpProperties.descriptionWidth+JabpProperties.referenceWidth+JabpProperties.numberWidth+JabpProperties.categoryWidth+(5*JabpProperties.fillerSpace)+2;
    StringBuffer buffer = new StringBuffer(capacity);
    String filler = spaces.substring(0,JabpProperties.fillerSpace);
    buffer.append(sdf.format(t.transactionDate));
    buffer.append(filler);
    // Padding and then cutting gives an exact width, e.g. "Rent" at width 10 becomes "Rent      ",
    // while longer text is truncated.
    buffer.append((t.description+spaces).substring(0,JabpProperties.descriptionWidth));
    buffer.append(filler);
    buffer.append((t.reference+spaces).substring(0,JabpProperties.referenceWidth));
    buffer.append(filler);
    // Right-aligns the amount: -12.5 formats as "-12.50", and with numberWidth 10 the last 10
    // characters are "    -12.50"; an amount wider than numberWidth loses its leading characters.
    String numberString = spaces+nf.format(t.amount);
    buffer.append(numberString.substring(numberString.length()-JabpProperties.numberWidth,numberString.length()));
    buffer.append(filler);
    buffer.append((t.category.name+spaces).substring(0,JabpProperties.categoryWidth));
    buffer.append(filler);
    // A trailing "r" marks a reconciled transaction.
    if (t.reconciled)
      buffer.append("r");
    else
      buffer.append(" ");
    return buffer.toString();
  }

  Find getUserInput() {
    // Reset so that non-amount finds pass 0 rather than an amount left over from an earlier
    // search.
    exactAmount = 0;
    DialogManager dm = new DialogManager("Find options");
    Choice c1 = dm.addChoice("Find type");
    dm.addChoiceItem(c1,"Category");
    dm.addChoiceItem(c1,"Description");
    dm.addChoiceItem(c1,"Reference");
    dm.addChoiceItem(c1,"Unreconciled");
    dm.addChoiceItem(c1,"Amount (Exact)");
    dm.addChoiceItem(c1,"Amount (Range)");
    Choice c2 = dm.addChoice("Account filter");
    dm.addChoiceItem(c2,"All accounts");
    Vector<String> v = new Vector<String>();
    Enumeration e = Jabp.as.ht.keys();
    while(e.hasMoreElements())
      v.addElement((String)e.nextElement());
    Sort.sortString(v,0,Jabp.as.size()-1,false);
    for (int i=0;i<Jabp.as.size();i++)
      dm.addChoiceItem(c2,v.elementAt(i));
    // The default range runs from the epoch up to the current moment.
    Date minDate = new Date(0);
    Date maxDate = new Date();
    DateFormat df1 = new SimpleDateFormat("dd/MM/yyyy");
    DateFormat df2 = new SimpleDateFormat("dd/MM/yyyy HH");
    TextField tfFromDate = dm.addTextField("From date",df1.format(minDate));
    TextField tfToDate = dm.addTextField("To date",df1.format(maxDate));
    dm.addOKCancelButtons();
    dm.centerShow();
    if (dm.checkButtons()) {
      int i = dm.getSelectedChoiceItem(c1);
      String accountName = dm.getSelectedChoiceString(c2);
      try {
        // Both bounds are parsed as 02:00 on the entered day. Because the comparison below uses
        // strict before/after, a record timed exactly at either bound still matches.
        String fromDate = dm.getUserText(tfFromDate) + " 02";
        String toDate = dm.getUserText(tfToDate) + " 02";
        minDate = df2.parse(fromDate);
        maxDate = df2.parse(toDate);
      }
      catch (ParseException pe) {
        minDate = new Date(0);
        maxDate = new Date();
      }
      dm.dispose();
      // The value of i follows the order of the first choice list: 0 Category, 1 Description, 2
      // Reference, 3 Unreconciled (no second dialog), 4 exact amount, 5 amount range.
      if (i == 0) {
        dm = new DialogManager("Choose category");
        Choice choice = dm.addChoice("Select");
        v = new Vector<String>();
        e = Jabp.cs.ht.keys();
        while(e.hasMoreElements())
          v.addElement((String)e.nextElement());
        Sort.sortString(v,0,Jabp.cs.size()-1,false);
        for (int j=0;j<Jabp.cs.size();j++) {
          String s = v.elementAt(j);
          dm.addChoiceItem(choice,s);
          // Preselects the "None" category when one exists.
          if (s.equals("None"))
            dm.setSelectedChoice(choice,s);
        }
        dm.addText2("or");
        text = dm.addTextField("Match","");
        dm.addOKCancelButtons();
        dm.centerShow();
        if (dm.checkButtons()) {
          // Typed text takes priority over the chosen category; the "&&" prefix tells
          // displayFindResults to do a case-insensitive substring match, so "foo" becomes "&&foo"
          // and matches any category containing "foo".
          string = dm.getUserText(text);
          if (string.equals(""))
            string = dm.getSelectedChoiceString(choice);
          else
            string = "&&"+string;
          dm.dispose();
        }
        else {
          dm.dispose();
          return null;
        }
      }
      if (i == 1) {
        dm = new DialogManager("Enter description");
        description = dm.addTextField("Description","");
        dm.addOKCancelButtons();
        dm.centerShow();
        if (dm.checkButtons()) {
          string = dm.getUserText(description);
          dm.dispose();
        }
        else {
          dm.dispose();
          return null;
        }
      }
      if (i == 2) {
        dm = new DialogManager("Enter reference");
        reference = dm.addTextField("Reference","");
        dm.addOKCancelButtons();
        dm.centerShow();
        if (dm.checkButtons()) {
          string = dm.getUserText(reference);
          dm.dispose();
        }
        else {
          dm.dispose();
          return null;
        }
      }
      if (i == 4) {
        dm = new DialogManager("Enter amount");
        amount = dm.addTextField("Amount","");
        c2 = dm.addChoice("DR/CR");
        dm.addChoiceItem(c2,"Debit");
        dm.addChoiceItem(c2,"Credit");
        dm.addOKCancelButtons();
        dm.centerShow();
        if (dm.checkButtons()) {
          // A debit is stored as a negative value, so entering 12.50 as Debit searches for -12.50.
          if (dm.getSelectedChoiceItem(c2) == 0)
            exactAmount = -dm.getUserDouble(amount);
          else
            exactAmount = dm.getUserDouble(amount);
          dm.dispose();
        }
        else {
          dm.dispose();
          return null;
        }
      }
      if (i == 5) {
        dm = new DialogManager("Enter amount range");
        amount = dm.addTextField("From amount","");
        c2 = dm.addChoice("DR/CR");
        dm.addChoiceItem(c2,"Debit");
        dm.addChoiceItem(c2,"Credit");
        amount2 = dm.addTextField("To amount","");
        Choice c3 = dm.addChoice("DR/CR");
        dm.addChoiceItem(c3,"Debit");
        dm.addChoiceItem(c3,"Credit");
        dm.addOKCancelButtons();
        dm.centerShow();
        if (dm.checkButtons()) {
          if (dm.getSelectedChoiceItem(c2) == 0)
            minAmount = -dm.getUserDouble(amount);
          else
            minAmount = dm.getUserDouble(amount);
          if (dm.getSelectedChoiceItem(c3) == 0)
            maxAmount = -dm.getUserDouble(amount2);
          else
            maxAmount = dm.getUserDouble(amount2);
          // Orders the bounds so that min does not exceed max, e.g. From 50 Credit and To 20 Debit
          // give min -20 and max 50.
          if (maxAmount < minAmount) {
            exactAmount = maxAmount;
            maxAmount = minAmount;
            minAmount = exactAmount;
          }
          dm.dispose();
        }
        else {
          dm.dispose();
          return null;
        }
      }
      // Types 0 to 4 put exactAmount in the Find's minAmount slot, which is the slot the type 4
      // test reads, and only type 5 passes a real range.
      if (i < 5)
        return (new Find(i,accountName,string,exactAmount,0,minDate,maxDate));
      else
        return (new Find(i,accountName,string,minAmount,maxAmount,minDate,maxDate));
    }
    else {
      dm.dispose();
      return null;
    }
  }

  /**
   * A deselect event only records its index for keyReleased. A select event picks the row, unless
   * actionPerformed has already handled this selection through itemLock.
   */
  public void itemStateChanged(ItemEvent ie) {
    iSelected2 = -1;
    if (ie.getStateChange() == ItemEvent.DESELECTED) {
      iSelected2 = ((Integer)ie.getItem()).intValue();
      return;
    }
    if (itemLock)
      return;
    if (((Integer)ie.getItem()).intValue() > -1)
      iSelected = ((Integer)ie.getItem()).intValue();
    if (!checkSelectedItem())
      return;
    // Stops the action event that follows this selection from triggering a second time.
    actionLock = true;
    // When optionsDisplay is 1, a dialog is used; any other value shows a popup menu and clears
    // the row highlight.
    if (JabpProperties.optionsDisplay == 1)
      processEvent("");
    else {
      displayPopupMenu();
      deselect(iSelected);
    }
  }

  public void actionPerformed(ActionEvent ae) {
    if (getSelectedIndex() > -1)
      iSelected = getSelectedIndex();
    if (!checkSelectedItem())
      return;
    // An AWT component's toString has the form "...[name,..."; the four characters after "[" are
    // "list" for this list (e.g. "list0") and "menu" for a "menuitem" entry of the popup.
    String source = ae.getSource().toString();
    int start = source.indexOf("[");
    source = source.substring(start+1,start+5);
    if (source.equals("list") && !actionLock) {
      itemLock = true;
      if (JabpProperties.optionsDisplay == 1)
        processEvent("");
      else {
        displayPopupMenu();
        deselect(iSelected);
      }
    }
    // Popup menu items pass their label, such as "Close", straight on as the command.
    if (source.equals("menu"))
      processEvent(((MenuItem)ae.getSource()).getLabel());
  }

  public void mouseClicked(MouseEvent me) {
    // Every mouse event records the pointer position, which displayPopupMenu uses to place the
    // popup near it.
    point = me.getPoint();
  }

  public void mouseEntered(MouseEvent me) {
    point = me.getPoint();
  }

  public void mouseExited(MouseEvent me) {
    point = me.getPoint();
  }

  public void mousePressed(MouseEvent me) {
    point = me.getPoint();
  }

  public void mouseReleased(MouseEvent me) {
    point = me.getPoint();
  }

  void displayPopupMenu() {
    PopupMenu pm = new PopupMenu();
    MenuItem mi1 = new MenuItem("Close");
    mi1.addActionListener(this);
    pm.add(mi1);
    // A new popup is attached to the main frame on each call. It is placed below the frame's top
    // inset and the avhp component, offset by the last recorded mouse point.
    Jabp.fm.add(pm);
    int x = Jabp.fm.getInsets().left;
    int y = Jabp.fm.getInsets().top+Jabp.fm.avhp.getBounds().height;
    if (point == null)
      pm.show(Jabp.fm,x,y);
    else
      pm.show(Jabp.fm,x+point.x,y+point.y);
  }

  void processEvent(String command) {
    // An empty command means the user is asked for one in a dialog; the label of the pressed
    // button becomes the command.
    if (command.equals("")) {
      DialogManager dm = new DialogManager("Options");
      dm.addButton("Close");
      dm.centerShow();
      command = dm.checkButtonText();
      dm.dispose();
    }
    actionLock = false;
    itemLock = false;
    if (command.equals("Close")) {
      if (categoryFlag)
        Jabp.fm.setCategoryView();
      else
        Jabp.fm.setAccountView();
      return;
    }
    // For any command other than Close, the row is simply deselected and forgotten.
    if (isIndexSelected(iSelected))
      deselect(iSelected);
    iSelected = -1;
  }

  /**
   * Reselects the remembered row if needed. getSelectedIndex returns -1 when the number of
   * selected rows is not exactly one, so in multiple mode the user is warned and every selection
   * is cleared.
   */
  boolean checkSelectedItem() {
    if (!isIndexSelected(iSelected))
      select(iSelected);
    if (getSelectedIndex() > -1)
      return true;
    tm = new TimedMessage("Multiple items selected - try again");
    int selectedIndexes[] = getSelectedIndexes();
    for (int i=0;i<selectedIndexes.length;i++)
      deselect(selectedIndexes[i]);
    return false;
  }

  void displayFindResults(Find find) {
    // Drops the placeholder row that the constructor added.
    remove(0);
    totalValue = 0.0;
    try {
      um = new UntimedMessage("Displaying found entries...");
      dis = new DataInputStream(new BufferedInputStream(new FileInputStream(af),8192));
      int matchCount = 0;
      int validCount = 0;
      // Each record is read in full, including transfer names and splits, even when it is invalid,
      // so that the stream stays aligned on the start of the next record.
      while(true) {
        t = new Transaction();
        boolean validRecord = dis.readBoolean();
        t.account = new Account();
        t.account.name = dis.readUTF();
        t.description = dis.readUTF();
        t.amount = dis.readDouble();
        t.reference = dis.readUTF();
        t.category = new Category();
        t.category.name = dis.readUTF();
        t.currency = dis.readUTF();
        t.currencyRate = dis.readDouble();
        t.transactionDate = new Date(dis.readLong());
        t.reconciled = dis.readBoolean();
        // Only records in the "Transfer" category carry the extra name of the transfer account.
        if (t.category.name.equals("Transfer")) {
          t.transferAccount = new Account();
          t.transferAccount.name = dis.readUTF();
        }
        t.uniqueID = dis.readLong();
        int splitCount = dis.readInt();
        if (splitCount > 0) {
          t.ss = new SplitStore();
          for (int j=0;j<splitCount;j++) {
            Split s = new Split();
            s.description = dis.readUTF();
            s.amount = dis.readDouble();
            s.category = new Category();
            s.category.name = dis.readUTF();
            if (s.category.name.equals("Transfer")) {
              s.transferAccount = new Account();
              s.transferAccount.name = dis.readUTF();
            }
            t.ss.addSplit(s);
          }
        }
        // Invalid records are skipped and are not counted towards the total that ends the loop.
        if (validRecord) {
          // Records dated outside the range are ignored; the empty branch makes the account test
          // apply only to records inside it.
          if ((t.transactionDate.before(find.fromDate)) || (t.transactionDate.after(find.toDate))) {}
          else if (find.accountName.equals("All accounts") || t.account.name.equals(find.accountName)) {
            if (find.findType == 0) {
              if (find.string.startsWith("&&")) {
                if (t.category.name.toLowerCase().indexOf(find.string.substring(2).toLowerCase()) > -1) {
                  // Inserting at index 0 lists the records in the reverse of file order, so later
                  // records appear above earlier ones.
                  add(addTransaction(t),0);
                  this.totalValue = this.totalValue + t.amount;
                  matchCount ++;
                }
              }
              else {
                if (t.category.name.equals(find.string)) {
                  add(addTransaction(t),0);
                  this.totalValue = this.totalValue + t.amount;
                  matchCount ++;
                }
              }
            }
            // For a split transaction, each split is also checked on its own and shown as its own
            // row with a " (Split)" suffix. It is built from a temporary Transaction that takes
            // the date and the reconciled flag from its parent.
            if (find.findType == 0 && t.category.name.equals("Split")) {
              for (int j=0;j<t.ss.size();j++) {
                Split s = t.ss.getSplit(j);
                if (find.string.startsWith("&&")) {
                  if (s.category.name.toLowerCase().indexOf(find.string.substring(2).toLowerCase()) > -1) {
                    Transaction tt = new Transaction();
                    tt.description = s.description;
                    tt.amount = s.amount;
                    tt.category = new Category();
                    tt.category.name = s.category.name;
                    tt.transactionDate = t.transactionDate;
                    tt.reconciled = t.reconciled;
                    add(addTransaction(tt)+" (Split)",0);
                    this.totalValue = this.totalValue + tt.amount;
                    matchCount ++;
                  }
                }
                else {
                  if (s.category.name.equals(find.string)) {
                    Transaction tt = new Transaction();
                    tt.description = s.description;
                    tt.amount = s.amount;
                    tt.category = new Category();
                    tt.category.name = s.category.name;
                    tt.transactionDate = t.transactionDate;
                    tt.reconciled = t.reconciled;
                    add(addTransaction(tt)+" (Split)",0);
                    this.totalValue = this.totalValue + tt.amount;
                    matchCount ++;
                  }
                }
              }
            }
            if (find.findType == 1) {
              if (t.description.toLowerCase().indexOf(find.string.toLowerCase()) > -1) {
                add(addTransaction(t),0);
                this.totalValue = this.totalValue + t.amount;
                matchCount ++;
              }
            }
            if (find.findType == 2) {
              if (t.reference.toLowerCase().indexOf(find.string.toLowerCase()) > -1) {
                add(addTransaction(t),0);
                this.totalValue = this.totalValue + t.amount;
                matchCount ++;
              }
            }
            if (find.findType == 3) {
              if (t.reconciled == false) {
                add(addTransaction(t),0);
                this.totalValue = this.totalValue + t.amount;
                matchCount ++;
              }
            }
            if (find.findType == 4) {
              // A tolerance of 0.001 stands in for equality between double amounts.
              if (Math.abs(t.amount - find.minAmount) < 0.001) {
                add(addTransaction(t),0);
                this.totalValue = this.totalValue + t.amount;
                matchCount ++;
              }
            }
            if (find.findType == 5) {
              // Both ends of the range are inclusive.
              if (t.amount >= find.minAmount && t.amount <= find.maxAmount) {
                add(addTransaction(t),0);
                this.totalValue = this.totalValue + t.amount;
                matchCount ++;
              }
            }
          }
          validCount ++;
          // The loop ends only after Jabp.ts.size() flagged records. If the file holds fewer (none
          // at all, say), readBoolean hits end of file and the catch below ends the find.
          if (validCount == Jabp.ts.size()) {
            if (matchCount == 0)
              add("No find results to display");
            dis.close();
            um.removeMessage();
            return;
          }
        }
      }
    }
    catch(IOException ioe) {
      System.out.println(ioe);
      // After remove(0) the list is empty if nothing matched, so the placeholder is added back.
      if (getItemCount() == 0)
        add("No find results to display");
      um.removeMessage();
      try {
        if (dis != null)
          dis.close();
      }
      catch(IOException ioe2) {}
    }
  }

  /**
   * Acts only after a deselect event has set iSelected2. A lowercase letter reselects that row,
   * and 'c' also closes the view.
   */
  public void keyReleased(KeyEvent ke) {
    if (this.iSelected2 == -1)
      return;
    this.iSelected = this.iSelected2;
    if ((ke.getKeyChar() >= 'a') && (ke.getKeyChar() <= 'z')) {
      if (this.getSelectedIndex() > -1)
        this.deselect(this.getSelectedIndex());
      this.select(this.iSelected);
    }
    if (ke.getKeyChar() == 'c')
      processEvent("Close");
  }

  public void keyPressed(KeyEvent ke) {
  }

  public void keyTyped(KeyEvent ke) {
  }
}
