/*
 * Shows every stored investment as one fixed-width text row (name, holding, price, value) in an
 * AWT list, and runs the Price, New, Edit, Delete and Sort commands on the chosen row. A single
 * click reaches itemStateChanged and a double click reaches actionPerformed. Both pick a row,
 * confirm that only one row is selected, then either open the Options dialog through
 * processEvent("") or show a popup whose items come back to actionPerformed with their label.
 * Letter keys go through keyReleased straight to processEvent. Rows map to the store's sort index
 * in reverse, and totalValue is a running sum that each change adjusts.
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

class InvestmentView extends List implements ActionListener, ItemListener, MouseListener, KeyListener
{
   /**
    * Built while loading rows, then shifted by the difference on each price update or edit, raised
    * on New, lowered on Delete and left unchanged by Sort.
    */
   double totalValue;  // total market value
   Investment currentInvestment;
   TimedMessage timedMessage;
   UntimedMessage untimedMessage;
   /**
    * Row the next command acts on; -1 means none is remembered.
    */
   int iSelected;
   /**
    * Row most recently deselected, taken from a DESELECTED item event; every other item event
    * clears it to -1, and keyReleased acts only while it holds a row.
    */
   int iSelected2;

   /**
    * Together the two locks stop one double click being handled twice: the single-click path sets
    * actionLock, the double-click path sets itemLock, and processEvent clears both.
    */
   boolean actionLock;  // when true no itemStateChanged allowed
   boolean itemLock;  // when true no actionPerformed allowed

   NumberFormat priceFormat;
   NumberFormat holdingFormat;

   /**
    * Thirty blanks serve as right padding for the name and left padding for numbers, so any field
    * width up to 30 always fits.
    */
   String spaces;

   /**
    * Last mouse position over the list, updated by every mouse event; while it is null the popup
    * opens at the top of the list.
    */
   Point point;

   InvestmentView()
   {
      // The second argument is AWT's multiple-selection mode, taken from
      // JabpProperties.multipleItemsFlag.
      super(0, JabpProperties.multipleItemsFlag);

      spaces = "                              ";

      setFont(new Font(
         JabpProperties.fixedFontName,
         JabpProperties.fontWeight,
         JabpProperties.fontSize));

      priceFormat = NumberFormat.getInstance();
      priceFormat.setMinimumFractionDigits(2);
      priceFormat.setMaximumFractionDigits(2);

      holdingFormat = NumberFormat.getInstance();
      holdingFormat.setMinimumFractionDigits(0);
      holdingFormat.setMaximumFractionDigits(0);

      // A value of 0 turns thousands separators off and any other value turns them on, e.g. 1234.5
      // prints as "1234.50" or, in a locale using commas, "1,234.50".
      if (JabpProperties.isGroupingUsed == 0)
      {
         priceFormat.setGroupingUsed(false);
         holdingFormat.setGroupingUsed(false);
      }
      else
      {
         priceFormat.setGroupingUsed(true);
         holdingFormat.setGroupingUsed(true);
      }

      actionLock = false;
      itemLock = false;
      iSelected = -1;
      iSelected2 = -1;

      // add listeners
      addActionListener(this);
      // Single clicks are handled only when itemListenerFlag is set; otherwise only double clicks
      // and keys open commands.
      if (JabpProperties.itemListenerFlag) addItemListener(this);
      addMouseListener(this);
      addKeyListener(this);

      // get investments
      totalValue = 0;
      if (Jabp.is.size() != 0)
      {
         untimedMessage = new UntimedMessage("Getting investments...");

         // The store is switched to sequential reading for this pass and back to random access
         // afterwards; Sort uses the same pairing.
         Jabp.is.closeRandomAccessFile();
         Jabp.is.openDataInputStream();

         // add blank lines first
         for (int i = 0; i < Jabp.is.size(); i++)
         {
            add(" ");
         }

         // replace blank lines with investment lines
         for (int i = 0; i < Jabp.is.size(); i++)
         {
            Investment investment = Jabp.is.getInvestment2();
            // A null record ends the pass early, leaving the remaining rows blank and their values
            // out of totalValue.
            if (investment == null) break;
            // Row = size - 1 - sort index, so the highest index shows at the top: with 5
            // investments, index 4 goes to row 0 and index 0 to row 4.
            replaceItem(
             addInvestment(investment),
             Jabp.is.size() - 1 -
             ((Position)(Jabp.is.ht.get(investment.name)))
             .index);

            totalValue = totalValue + investment.value;
         }

         Jabp.is.closeDataInputStream();
         Jabp.is.openRandomAccessFile2();

         untimedMessage.removeMessage();
      }
      else {
         // Placeholder row for an empty store; clicking it opens the commands, and New removes it
         // before the first investment is added.
         add("Click here to add investment");
      }
   }

   /**
    * Builds one display row: the name, padded or cut to investmentNameWidth, then holding, price
    * and value, each right-aligned after fillerSpace blanks. Each number is right-aligned by
    * prefixing the 30 blanks and keeping the last characters, so a formatted number longer than
    * its width loses its leading characters. Holding keeps numberWidth - 3 characters, price keeps
    * investmentPriceWidth and value keeps numberWidth.
    */
   String addInvestment(Investment investment)
   {
      StringBuffer displayLine = new StringBuffer(
       JabpProperties.investmentNameWidth
       + JabpProperties.numberWidth * 3
       + JabpProperties.fillerSpace * 3);
      String field;

      // insert investment name
      String filler = spaces.substring(0, JabpProperties.fillerSpace);
      // For example, with a width of 8, "Gold" becomes "Gold    " and "Government" becomes
      // "Governme".
      displayLine.append((investment.name + spaces)
       .substring(0, JabpProperties.investmentNameWidth));

      // insert holdings
      displayLine.append(filler);
      field = (spaces
       + holdingFormat.format(investment.holding)); // holdings string
      // For example, with numberWidth 10 and grouping on, holding 1500 formats as "1,500", and the
      // last 7 characters, "  1,500", are kept.
      displayLine.append(field.substring(field.length()
       - JabpProperties.numberWidth + 3, field.length()));

      // insert price
      displayLine.append(filler);
      field = (spaces
       + priceFormat.format(investment.price)); // price string
      displayLine.append(field.substring(field.length()
       - JabpProperties.investmentPriceWidth, field.length()));

      // insert value
      displayLine.append(filler);
      field = (spaces
       + priceFormat.format(investment.value)); // value string
      displayLine.append(field.substring(field.length()
       - JabpProperties.numberWidth, field.length()));

      return displayLine.toString();
  }

   //implement ItemListener
   //only called for single click
   public void itemStateChanged(ItemEvent evt)
   {
      // Each item event first forgets the previously deselected row; a DESELECTED event then
      // records the row just deselected for keyReleased and stops, so only selections go on to
      // open a command.
      iSelected2 = -1;
      if (evt.getStateChange() == ItemEvent.DESELECTED) {
         iSelected2 = ((Integer)evt.getItem()).intValue();
         return;
      }

      // Double-click handling has already begun (itemLock is set in actionPerformed), so this
      // selection is left to it.
      if (itemLock) return;  // do not allow as actionPerformed used

      // A negative item index keeps the previously remembered row.
      if (((Integer)evt.getItem()).intValue() > -1) iSelected = ((Integer)evt.getItem()).intValue();

      if (! checkSelectedItem()) return;

      // Marks this click as handled, so the actionPerformed of a following double click does not
      // process the same row again; processEvent clears the lock.
      actionLock = true;
      if (JabpProperties.optionsDisplay == 1)
         processEvent("");
      else {
         displayPopupMenu();
         // The row is deselected once the popup is up; the chosen menu item still works on
         // iSelected.
         deselect(iSelected);
      }
   }

   //implement ActionListener
   //only called for double click
   public void actionPerformed(ActionEvent evt)
   {
      // getSelectedIndex returns -1 when no row or several rows are selected, and in that case the
      // remembered row is kept.
      if (getSelectedIndex() > -1) iSelected = getSelectedIndex();

      if (! checkSelectedItem()) return;

      // AWT's toString gives the class name, then "[" and the component name, and default names
      // begin with "list" for a list and "menuitem" for a menu item. The four characters after "["
      // therefore tell whether the event came from this list or from a popup item.
      String sourceString = evt.getSource().toString();
      int index = sourceString.indexOf("[");
      String component = sourceString.substring(index + 1, index + 5);

      // A list double click is ignored while actionLock is set, that is, when the single-click
      // path has already opened the command.
      if (component.equals("list") && ! actionLock)
      {
         itemLock = true;
         if (JabpProperties.optionsDisplay == 1)
            processEvent("");
         else
         {
            displayPopupMenu();
            deselect(iSelected);
         }
      }
      if (component.equals("menu")) {
         // A popup choice runs the command named by the item's label.
         processEvent(((MenuItem)evt.getSource()).getLabel());
      }
   }

   // implement MouseListener
   public void mouseClicked(MouseEvent evt) {
      // Every mouse event records its position, so displayPopupMenu can open the popup where the
      // user clicked.
      point = evt.getPoint();
   }

   // implement MouseListener
   public void mouseEntered(MouseEvent evt) {
      point = evt.getPoint();
   }

   // implement MouseListener
   public void mouseExited(MouseEvent evt) {
      point = evt.getPoint();
   }

   // implement MouseListener
   public void mousePressed(MouseEvent evt) {
      point = evt.getPoint();
   }

   // implement MouseListener
   public void mouseReleased(MouseEvent evt) {
      point = evt.getPoint();
   }

   /**
    * Builds a fresh popup with the six command items, each reporting back to actionPerformed, and
    * attaches it to the frame fm. It shows the popup at the last mouse position, offset by the
    * frame's left and top insets and the height of fm.avhp, or at that offset alone when no
    * position is known.
    */
   void displayPopupMenu()
   {
      PopupMenu pm =  new PopupMenu();

      MenuItem price = new MenuItem("Price");
      MenuItem enter = new MenuItem("New");
      MenuItem edit = new MenuItem("Edit");
      MenuItem delete = new MenuItem("Delete");
      MenuItem sort = new MenuItem("Sort");
      MenuItem cancel = new MenuItem("Cancel");

      price.addActionListener(this);
      enter.addActionListener(this);
      edit.addActionListener(this);
      delete.addActionListener(this);
      sort.addActionListener(this);
      cancel.addActionListener(this);

      pm.add(price);
      pm.add(enter);
      pm.add(edit);
      pm.add(delete);
      pm.add(sort);
      pm.add(cancel);

      // AWT requires a popup to be added to a component before it can be shown relative to that
      // component.
      Jabp.fm.add(pm);

      int xPos =  Jabp.fm.getInsets().left;
      int yPos =  Jabp.fm.getInsets().top + Jabp.fm.avhp.getBounds().height;

      // displays at top of list if mouse point not available
      if (point == null) {
         pm.show(Jabp.fm, xPos, yPos);
      }
      else {
         pm.show(Jabp.fm, xPos + point.x, yPos + point.y);
      }
   }

   /**
    * Runs one command on iSelected; an empty name first asks for the command in the Options
    * dialog. Each command that changes data updates totalValue, refreshes the south panel, and
    * then reselects or clears the row.
    */
   void processEvent(String buttonName)
   {
      if (buttonName.equals(""))
      {
         DialogManager dialogManager = new DialogManager("Options");

         dialogManager.addButton("Price");
         dialogManager.addButton("New");
         dialogManager.addButton("Edit");
         dialogManager.addButton("Delete");
         dialogManager.addButton("Sort");
         dialogManager.addButton("Cancel");

         dialogManager.centerShow();
         buttonName = dialogManager.checkButtonText();
         dialogManager.dispose();
      }

      // Both locks are cleared before any command runs, so the next click is handled normally
      // whatever the command does.
      actionLock = false;
      itemLock = false;

      if (buttonName.equals("Cancel"))
      {
         deselect(iSelected);
         iSelected = -1;
         return;
      }

      // check investments set up
      if (Jabp.is.size() == 0 && ! buttonName.equals("New"))
      {
         timedMessage = new TimedMessage("Please enter an investment");
         deselect(iSelected);
         iSelected = -1;
         return;
      }

      if (buttonName.equals("Price"))
      {
         String key = "";
         Enumeration enu = Jabp.is.ht.keys();
         // This reverses the row mapping used when loading: with 5 investments, row 1 means sort
         // index 3, and the keys are scanned until one holding that index is found.
         int index = Jabp.is.size() - 1 - iSelected;

         while (enu.hasMoreElements())
         {
            key = (String)enu.nextElement();
            if (index == ((Position)(Jabp.is.ht.get(key)))
             .index) break;
         }
         currentInvestment = Jabp.is.getInvestment(key);
         double oldValue = currentInvestment.value;

         // A null result leaves the stored record unchanged and clears the selection.
         currentInvestment = currentInvestment.updatePrice(currentInvestment);

         if (currentInvestment == null) {
            deselect(iSelected);
            iSelected = -1;
            return;
         }

         deselect(iSelected);

         Jabp.is.setInvestment(currentInvestment, false);

         // For example, an old value of 200 and a new value of 250 raise the total by 50.
         totalValue = totalValue + currentInvestment.value - oldValue;

         // The panel at the frame's south edge is taken out, updated through addLabel3 and put
         // back, then the frame is shown again; the same step follows each command that changes an
         // investment.
         Jabp.fm.remove(Jabp.fm.ivhp2);
         Jabp.fm.ivhp2.addLabel3("Investment");
         Jabp.fm.add("South", Jabp.fm.ivhp2);
         Jabp.fm.show();

         select(iSelected);
      }

      if (buttonName.equals("New"))
      {
         currentInvestment = new Investment();

         currentInvestment = currentInvestment.getUserInput();

         if (currentInvestment == null) {
            deselect(iSelected);
            iSelected = -1;
            return;
         }

         deselect(iSelected);

         // Names are hashtable keys, so a duplicate is refused before anything is written.
         if (Jabp.is.ht.containsKey(currentInvestment.name))
         {
            timedMessage = new TimedMessage("Investment "
             + currentInvestment.name + " already exists");
            iSelected = -1;
            return;
         }

         // The first real investment replaces the placeholder row.
         if (Jabp.is.size() == 0) remove(0);

         Jabp.is.addInvestment2(currentInvestment);

         timedMessage = new TimedMessage("Investment "
          + currentInvestment.name + " added");

         totalValue = totalValue + currentInvestment.value;

         Jabp.fm.remove(Jabp.fm.ivhp2);
         Jabp.fm.ivhp2.addLabel3("Investment");
         Jabp.fm.add("South", Jabp.fm.ivhp2);
         Jabp.fm.show();
      }

      if (buttonName.equals("Edit"))
      {
         String key = "";
         Enumeration enu = Jabp.is.ht.keys();
         int index = Jabp.is.size() - 1 - iSelected;

         while (enu.hasMoreElements())
         {
            key = (String)enu.nextElement();
            if (index == ((Position)(Jabp.is.ht.get(key)))
             .index) break;
         }
         currentInvestment = Jabp.is.getInvestment(key);

         if (currentInvestment == null) {
            deselect(iSelected);
            iSelected = -1;
            return;
         }

         // The length is measured before editing because it is the old record's length that is
         // added to reclaimSpace after the rewrite.
         int recordLength = Jabp.is.calculateInvestmentLength(
          currentInvestment); // for assessing reclaimSpace
         double oldValue = currentInvestment.value;

         currentInvestment = currentInvestment.editInvestment(currentInvestment);

         if (currentInvestment == null) {
            deselect(iSelected);
            iSelected = -1;
            return;
         }

         deselect(iSelected);

         // if name changed, check for duplicates & update investment hashtable
         if (! currentInvestment.name.equals(key))
         {
            // Renaming keeps the same Position object, so the investment keeps its place in the
            // sort order under its new key.
            if (Jabp.is.ht.containsKey(currentInvestment.name))
            {
               timedMessage = new TimedMessage("Investment "
                + currentInvestment.name + " already exists");
               iSelected = -1;
               return;
            }

            // replace old Investment sort index with new in hash table
            Position p
             = (Position)(Jabp.is.ht.get(key));
            Jabp.is.ht.remove(key);
            Jabp.is.ht.put(currentInvestment.name, p);
         }

         Jabp.is.setInvestment(currentInvestment, true);

         Jabp.jp.reclaimSpace += recordLength;

         totalValue = totalValue + currentInvestment.value - oldValue;

         Jabp.fm.remove(Jabp.fm.ivhp2);
         Jabp.fm.ivhp2.addLabel3("Investment");
         Jabp.fm.add("South", Jabp.fm.ivhp2);
         Jabp.fm.show();

         select(iSelected);
      }

      if (buttonName.equals("Delete"))  // where only one line is selected
      {
         DialogManager dialogManager = new DialogManager("Delete");
         dialogManager.addText2("Are you sure?");
         dialogManager.addOKCancelButtons();
         dialogManager.centerShow();
         dialogManager.dispose();

         // Any button other than Cancel goes on to the deletion.
         if (dialogManager.checkButtonText().equals("Cancel")) {
            deselect(iSelected);
            iSelected = -1;
            return;
         }

         String key = "";
         Enumeration enu = Jabp.is.ht.keys();
         int index = Jabp.is.size() - 1 - iSelected;

         while (enu.hasMoreElements())
         {
            key = (String)enu.nextElement();
            if (index == ((Position)(Jabp.is.ht.get(key)))
             .index) break;
         }
         currentInvestment = Jabp.is.getInvestment(key);

         if (currentInvestment == null) {
            deselect(iSelected);
            iSelected = -1;
            return;
         }

         int recordLength = Jabp.is.calculateInvestmentLength(
          currentInvestment); // for assessing reclaimSpace

         // The value is taken out of the total while the record is still at hand, before it is
         // deleted.
         totalValue = totalValue - currentInvestment.value;

         Jabp.is.deleteInvestment(currentInvestment);

         Jabp.jp.reclaimSpace += recordLength;

         Jabp.fm.remove(Jabp.fm.ivhp2);
         Jabp.fm.ivhp2.addLabel3("Investment");
         Jabp.fm.add("South", Jabp.fm.ivhp2);
         Jabp.fm.show();

         if (iSelected < Jabp.is.size()) select(iSelected);
            // select the line now at index iSelected
      }

      if (buttonName.equals("Sort"))
      {
         // Sorting rewrites the sort indexes, and every row is then rebuilt from a sequential read
         // so that each line moves to size - 1 - its new index.
         untimedMessage = new UntimedMessage("Sorting...");

         Jabp.is.sortInvestmentIndex();

         untimedMessage.removeMessage();

         untimedMessage = new UntimedMessage("Refreshing display...");

         Jabp.is.closeRandomAccessFile();
         Jabp.is.openDataInputStream();

         // refresh contents
         for (int i = 0; i < Jabp.is.size(); i++)
         {
            Investment investment = Jabp.is.getInvestment2();
            // A short read restores random access mode and removes the message before leaving.
            if (investment == null) {
               Jabp.is.closeDataInputStream();
               Jabp.is.openRandomAccessFile2();
               untimedMessage.removeMessage();
               return;
            }
            replaceItem(
             addInvestment(investment),
              Jabp.is.size() - 1
             - ((Position)(Jabp.is.ht.get(investment.name)))
             .index);
         }

         Jabp.is.closeDataInputStream();
         Jabp.is.openRandomAccessFile2();

         untimedMessage.removeMessage();

         select(0);
         deselect(0);
      }

      // Common clean-up for commands that reach the end: the row is unselected if it is still
      // selected, and no row is remembered.
      if (isIndexSelected(iSelected)) deselect(iSelected);
      iSelected = -1;
   }


   /**
    * Makes sure the remembered row is selected and is the only selected row. getSelectedIndex
    * returns -1 when zero or several rows are selected; in that case it shows a message, deselects
    * every row and returns false, so the caller drops the event.
    */
   boolean checkSelectedItem()
   {
      if (! isIndexSelected(iSelected)) select(iSelected);

      if (getSelectedIndex() > -1) return true;

      // only one item can be selected to access actionPerformed
      timedMessage = new TimedMessage("Multiple items selected - try again");
      int[] selectedIndexes = getSelectedIndexes();
      for (int i = 0; i < selectedIndexes.length; i++)
      {
         deselect(selectedIndexes[i]);
      }

      return false;
   }

   // implement KeyListener
   public void keyPressed(KeyEvent evt) {}

   // implement KeyListener
   public void keyReleased(KeyEvent evt)
   {
      // Keys act only on a row remembered from a DESELECTED item event.
      if (iSelected2 == -1) return;
      iSelected = iSelected2;

      // 97 to 122 are the key characters 'a' to 'z'; any lower-case letter moves the selection to
      // the remembered row.
      if (evt.getKeyChar() >= 97 && evt.getKeyChar() <= 122)
      {
         // keep only the remembered line selected
         if (getSelectedIndex() > -1) deselect(getSelectedIndex());
         select(iSelected);
      }

      // 'p' runs Price, 'n' New, 'e' Edit, 'd' Delete and 's' Sort; other letters only change the
      // selection.
      if (evt.getKeyChar() == 112) processEvent("Price");

      if (evt.getKeyChar() == 110) processEvent("New");

      if (evt.getKeyChar() == 101) processEvent("Edit");

      if (evt.getKeyChar() == 100) processEvent("Delete");

      if (evt.getKeyChar() == 115) processEvent("Sort");
   }

   // implement KeyListener
   public void keyTyped(KeyEvent evt) {}
}
