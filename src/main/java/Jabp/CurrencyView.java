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

class CurrencyView extends List implements ActionListener, ItemListener,
		MouseListener, KeyListener {

	Currency ccy;
	Currency oldccy;
	TimedMessage tm;
	UntimedMessage um;
	boolean actionLock; //prevents double display of popup menu
	boolean itemLock; //prevents double handling of item events
	int iSelected, iSelected2;
	NumberFormat nf;
	Point point;
	PopupMenu p;
	String spaces = "                    ";

	CurrencyView() {

		//set up currency view
		super(0,JabpProperties.multipleItemsFlag);
		String fn = JabpProperties.fixedFontName;
		int fw = JabpProperties.fontWeight;
		int fs = JabpProperties.fontSize;
		setFont(new Font(fn, fw, fs));
		nf=NumberFormat.getInstance();
		nf.setMinimumFractionDigits(4);
		nf.setMaximumFractionDigits(4);
		//to prevent re-entrancy problems
		actionLock = false;
		itemLock = false;
		iSelected = -1;
		iSelected2 = -1;
		//establish listeners
		addActionListener(this);
		if (JabpProperties.itemListenerFlag) addItemListener(this);
		addMouseListener(this);
		addKeyListener(this);
		//populate list
		if (Jabp.ccys.size() == 0) { //no currencies yet
			add("Click here to add currency");
			return;
		}
		for (int i=0; i<Jabp.ccys.size(); i++) {
			add(addCurrency(Jabp.ccys.getCurrency(i)), 0);
		}
	} //end constructor

	String addCurrency(Currency ccy) {
		StringBuffer sb = new StringBuffer(25);
		sb.append(ccy.code);
		sb.append(spaces.substring(1, 6-ccy.code.length()));
		sb.append("  ");
		String s = spaces + nf.format(ccy.rate);
		sb.append(s.substring(s.length()-15, s.length()));
		return sb.toString();
	} //end addCurrency
	
	public void itemStateChanged (ItemEvent ie) {
		iSelected2 = -1; 
		if (ie.getStateChange() == ItemEvent.DESELECTED) {
			iSelected2 = (Integer) ie.getItem();
			return;
		}
		if (itemLock) return; 
		if ((Integer)ie.getItem() > -1) iSelected = (Integer)ie.getItem();
		if (! checkSelectedItem()) return;
		actionLock = true;
		if (JabpProperties.optionsDisplay == 1) {
			processEvent(""); //optionsDisplay == 1
			return;
		}
		displayPopupMenu();
		deselect(iSelected);
	} //end itemStateChanged
		
	public void actionPerformed(ActionEvent ae) {
		if (getSelectedIndex() > -1) iSelected = getSelectedIndex();
		if (! checkSelectedItem()) return;
		String source = ae.getSource().toString();
		int x = source.indexOf("[");
		String which = source.substring(x+1, x+5);
		if (which.equals("list") && !actionLock) {
			itemLock = true;
			if (JabpProperties.optionsDisplay == 1) {
				processEvent(""); //optionsDisplay == 1
			} else {
				displayPopupMenu();
				deselect(iSelected);
			}
		}
		if (which.equals("menu")) {
			processEvent(((MenuItem)ae.getSource()).getLabel());
		}
	} //end actionPerformed
	
	public void mouseClicked(MouseEvent me) {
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
		//SET UP THE POPUP MENU, REMOVING THE LAST ONE
		if (p != null) Jabp.fm.remove(p);
		p = new PopupMenu();

		//SET UP THE MENU ITEMS
		MenuItem newItem = new MenuItem("New");
		MenuItem editItem = new MenuItem("Edit");
		MenuItem deleteItem = new MenuItem("Delete");
		MenuItem sortItem = new MenuItem("Sort");
		MenuItem cancelItem = new MenuItem("Cancel");

		//ADD THE ACTIONLISTENERS
		newItem.addActionListener(this);
		editItem.addActionListener(this);
		deleteItem.addActionListener(this);
		sortItem.addActionListener(this);
		cancelItem.addActionListener(this);

		//ASSEMBLE THE MENU AND DISPLAY IT
		p.add(newItem);
		p.add(editItem);
		p.add(deleteItem);
		p.add(sortItem);
		p.add(cancelItem);
		Jabp.fm.add(p);
		int x = Jabp.fm.getInsets().left;
		int y = Jabp.fm.getInsets().top + Jabp.fm.avhp.getBounds().height;
		if (point == null) {
			p.show(Jabp.fm,x ,y);
			return;
		}
		p.show(Jabp.fm, x + point.x, y + point.y);
	} //end displayPopupMenu
	
	void processEvent(String command) {
		
		if (command.equals("")) { //show the options as a dialog
			DialogManager om = new DialogManager("Options");
			om.addButton("New");
			om.addButton("Edit");
			om.addButton("Delete");
			om.addButton("Sort");
			om.addButton("Cancel");
			om.centerShow();
			command = om.checkButtonText();
			om.dispose();
		}
		
		//resets so that double actions can be recalled
		actionLock = false;
		itemLock = false;
		//CANCEL
		if (command.equals("Cancel")) {
			deselect(iSelected);
			return;
		}
		//NEW
		if (command.equals("New")) {
			ccy = new Currency();
			ccy = ccy.getUserInput();
			if (ccy == null) {
				deselect(iSelected);
				iSelected = -1;
				return;
			}
			//check for duplicates
			for (int i=0; i<Jabp.ccys.size(); i++) {
				if (Jabp.ccys.getCurrency(i).code.equals(ccy.code)) {
					tm = new TimedMessage("Currency "+ccy.code+" already exists");
					deselect(iSelected);
					iSelected = -1;
					return;
				}
			}
			//must be ok, so add to list and currency file
			deselect(iSelected);
			//adding sorts the whole store, so every row is redone, not just the new one
			Jabp.ccys.addCurrency2(ccy);
			removeAll();
			for (int i=0; i<Jabp.ccys.size(); i++) add(addCurrency(Jabp.ccys.getCurrency(i)), 0);
			tm = new TimedMessage("Currency "+ccy.code+" added");
		} //end NEW
		//EDIT
		if (command.equals("Edit")) {
			String oldCode = getSelectedItem().substring(0, 6).trim();
			oldccy = new Currency();
			oldccy = Jabp.ccys.getCurrency(Jabp.ccys.size()-1-iSelected);
			ccy = new Currency();
			ccy = ccy.editCurrency(oldccy);
			if (ccy == null) {
				deselect(iSelected);
				iSelected = -1;
				return;
			}
			//check for duplicates
			if (!ccy.code.equals(oldCode)) {
				for (int i=0; i<Jabp.ccys.size(); i++) {
					if (Jabp.ccys.getCurrency(i).code.equals(ccy.code)) {
						tm = new TimedMessage("Currency "+ccy.code+" already exists");
						return;
					}
				}
			}
			//currency must be ok, so change list and currency file
			if (oldCode.equals(Jabp.homeCurrency.code)) Jabp.homeCurrency.code = ccy.code;
			replaceItem(addCurrency(ccy), iSelected);
			Jabp.ccys.setCurrency(ccy, Jabp.ccys.size()-1-iSelected);
			//change currency code in accounts
			um = new UntimedMessage("Updating accounts"); //long untimed message
			Enumeration ek = Jabp.as.ht.keys();
			String name;
			while (ek.hasMoreElements()) {
				name = (String)ek.nextElement();
				Account account = Jabp.as.getAccount(name);
				if (account.currency.equals(oldccy.code)) {
					account.currency = ccy.code;
					Jabp.as.setAccount(account, true);
				}
			}
			um.removeMessage();
			if (Math.abs(ccy.rate - oldccy.rate) > 0.0001) {
				Jabp.ccys.processFXAdjustment(ccy, oldccy);
			}
			select(iSelected);
		} //end EDIT
		//DELETE
		if (command.equals("Delete")) {
			DialogManager dm = new DialogManager("Delete");
			dm.addText2("Are you sure?");
			dm.addOKCancelButtons();
			dm.centerShow();
			if (dm.checkButtonText().equals("Cancel")) {
				deselect(iSelected);
				iSelected = -1;
				return;
			}
			String code = Jabp.ccys.getCurrency(Jabp.ccys.size()-1-iSelected).code;
			//cannot delete home currency
			if (code.equals(Jabp.homeCurrency.code)) {
				tm = new TimedMessage("Cannot delete home currency");
				deselect(iSelected);
				iSelected = -1;
				return;
			}
			//not home currency, so check account currencies
			for (Enumeration ek = Jabp.as.ht.keys(); ek.hasMoreElements(); ) {
				String name = (String) ek.nextElement();
				if (code.equals(Jabp.as.getAccount(name).currency)) {
					tm = new TimedMessage("Currency used by account");
					deselect(iSelected);
					iSelected = -1;
					return;
				}
			}
			//not used by an account, so check investment currencies
			for (Enumeration ek = Jabp.is.ht.keys(); ek.hasMoreElements(); ) {
				String name = (String) ek.nextElement();
				if (code.equals(Jabp.is.getInvestment(name).currency)) {
					tm = new TimedMessage("Currency used by investment");
					deselect(iSelected);
					iSelected = -1;
					return;
				}
			}
			//not in use, so delete currency from list and file
			remove(iSelected);
			Jabp.ccys.deleteCurrency(Jabp.ccys.size()-1-iSelected);
			if (Jabp.ccys.size() == 0) add("No currencies set up");
			if (iSelected < Jabp.ccys.size()) select(iSelected); 
		} //end DELETE
		//SORT
		if (command.equals("Sort")) {
			um = new UntimedMessage("Sorting..."); //long untimed message
			Sort.sortCurrency(Jabp.ccys, 0, Jabp.ccys.size()-1, true);
			removeAll();
			for (int i=0; i<Jabp.ccys.size(); i++) {
				add(addCurrency(Jabp.ccys.getCurrency(i)), 0);
			}
			um.removeMessage();
			select(0);
			deselect(0);
		} //end SORT
		if (isIndexSelected(iSelected)) deselect(iSelected);
		select(0);
		deselect(0);
		iSelected = -1;
	} //end processEvent
	
	boolean checkSelectedItem() {
		if (!isIndexSelected(iSelected))select(iSelected);
		if (getSelectedIndex() > -1) return true;
		tm = new TimedMessage("Multiple items selected - try again");
		int[] sels = getSelectedIndexes();
		for (int i=0; i<sels.length; i++) {
			deselect(sels[i]);
		}
		return false;
	}
	
	public void keyReleased(KeyEvent ke) {
		if (iSelected2 == -1) return;
		iSelected = iSelected2; //to consume DESELECTED event
		//see if we have keyboard alphabetical navigation
		//and reverse the list selection if so
		if (ke.getKeyChar() >= 'a' && ke.getKeyChar() <= 'z') {
			if (getSelectedIndex() > -1) deselect(getSelectedIndex());
			select(iSelected);
		}
		//process shortcut keys
		if (ke.getKeyChar() == 'n') processEvent("New");
		if (ke.getKeyChar() == 'e') processEvent("Edit");
		if (ke.getKeyChar() == 'd') processEvent("Delete");
		if (ke.getKeyChar() == 's') processEvent("Sort");
	} //end keyReleased
	
	public void keyPressed(KeyEvent ke) {} //for KeyListener interface
	public void keyTyped(KeyEvent ke) {} //for KeyListener interface

} //end class CurrencyView
