package Jabp;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

/**
 * The main window. It keeps the views with their header (North) and footer (South) panels, shows
 * one view at a time, and has the menus that start the views nothing else starts. A view field set
 * to null is built again the next time that view is shown.
 */
class FrameManager extends Frame implements ActionListener {

	static Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	// Hours added to dates read from an imported file
	long hoursOffset;

	AccountView av;
	HeaderPanel avhp, avhp2;
	TransactionView tv;
	HeaderPanel tvhp, tvhp2;
	CategoryView cv;
	HeaderPanel cvhp, cvhp2;
	InvestmentView iv;
	HeaderPanel ivhp, ivhp2;
	FindView fv;
	HeaderPanel fvhp, fvhp2;
	StandingOrderView sov;
	HeaderPanel sovhp;
	TimedMessage tm;

	FrameManager(String title) {
		super(title);
		setLayout(new BorderLayout());
		setSize(Math.min(screenSize.width, 800), Math.min(screenSize.height, 600));
		setLocationRelativeTo(null);

		MenuBar mb = new MenuBar();
		mb.add(addMenu("File", new String[] {"Close"}));
		mb.add(addMenu("View", new String[] {"Accounts", "Categories", "Standing Orders",
			"Investments", "Currencies", "Find"}));
		mb.add(addMenu("Tools", new String[] {"Compress", "Future Balance", "Password"}));
		mb.add(addMenu("Help", new String[] {"Help"}));
		setMenuBar(mb);

		// The close box closes the files as File > Close does
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeJabp();
			}
		});
	}

	Menu addMenu(String name, String[] items) {
		Menu menu = new Menu(name);
		for (int i = 0; i < items.length; i++) {
			MenuItem mi = new MenuItem(items[i]);
			mi.addActionListener(this);
			menu.add(mi);
		}
		return menu;
	}

	public void actionPerformed(ActionEvent e) {
		String s = e.getActionCommand();
		if (s.equals("Close"))
			closeJabp();
		if (s.equals("Accounts"))
			setAccountView();
		if (s.equals("Categories"))
			setCategoryView();
		if (s.equals("Standing Orders")) {
			if (sov == null) {
				sov = new StandingOrderView();
				sovhp = new HeaderPanel();
				sovhp.addLabel("Standing Order");
			}
			showView("Jabp: Standing Orders", sovhp, sov, null);
		}
		if (s.equals("Investments")) {
			if (iv == null) {
				iv = new InvestmentView();
				ivhp = new HeaderPanel();
				ivhp.addLabel("Investment");
				ivhp2 = new HeaderPanel();
			}
			ivhp2.addLabel3("Investment");
			showView("Jabp: Investments", ivhp, iv, ivhp2);
		}
		if (s.equals("Currencies")) {
			HeaderPanel hp = new HeaderPanel();
			hp.addLabel("Currency");
			showView("Jabp: Currencies", hp, new CurrencyView(), null);
		}
		if (s.equals("Find"))
			setFindView(null);
		if (s.equals("Help")) {
			HelpView hv = new HelpView();
			showView("Jabp: Help", null, hv, null);
			hv.chooseHelpTopic();
		}
		if (s.equals("Compress")) {
			// Compressing leaves the data file closed
			Jabp.sos.compressStandingOrderFiles();
			Jabp.sos.openRandomAccessFile2();
		}
		if (s.equals("Future Balance"))
			futureBalance();
		if (s.equals("Password")) {
			DialogManager dm = new DialogManager("Password");
			TextField tf = dm.addTextField("New password", "");
			tf.setEchoChar('*');
			dm.addText2("An empty password turns the check off");
			dm.addOKCancelButtons();
			dm.centerShow();
			dm.dispose();
			// Saved with the currency file when the program closes
			if (dm.checkButtons()) {
				Jabp.password = dm.getUserText(tf);
				tm = new TimedMessage("Password set");
			}
		}
	}

	/**
	 * Builds the account view and its panels at start, hidden until the password check is over.
	 */
	void setAccountView2() {
		av = new AccountView();
		avhp = new HeaderPanel();
		avhp.addLabel("Account");
		avhp2 = new HeaderPanel();
		avhp2.addLabel3("Account");
		av.setVisible(false);
		avhp.setVisible(false);
		avhp2.setVisible(false);
		add("North", avhp);
		add("Center", av);
		add("South", avhp2);
	}

	void setAccountView() {
		if (av == null)
			av = new AccountView();
		avhp2.addLabel3("Account");
		showView("Jabp version " + Jabp.version, avhp, av, avhp2);
	}

	void setCategoryView() {
		if (cv == null) {
			cv = new CategoryView();
			cvhp = new HeaderPanel();
			cvhp.addLabel("Category");
			cvhp2 = new HeaderPanel();
		}
		cvhp2.addLabel3("Category");
		showView("Jabp: Categories", cvhp, cv, cvhp2);
	}

	// A null find asks the user what to find
	void setFindView(Find f) {
		fv = new FindView(f);
		fvhp = new HeaderPanel();
		fvhp.addLabel("Find");
		fvhp2 = new HeaderPanel();
		fvhp2.addLabel3("Find");
		showView("Jabp: Find", fvhp, fv, fvhp2);
	}

	void showView(String title, Component header, Component view, Component footer) {
		hideComponents();
		setTitle(title);
		if (header != null)
			add("North", header);
		add("Center", view);
		if (footer != null)
			add("South", footer);
		show();
		view.requestFocus();
		if (!Jabp.balancedSplitFlag)
			tm = new TimedMessage("Split does not balance");
	}

	void hideComponents() {
		removeAll();
	}

	/**
	 * Returns a file of the typed name in the data folder, a folder Jabp in the user's home, or
	 * null on Cancel or an empty name.
	 */
	File getNewFileName(String title, String prompt, String example) {
		File folder = new File(System.getProperty("user.home"), "Jabp");
		folder.mkdirs();
		DialogManager dm = new DialogManager(title);
		TextField tf = dm.addTextField(prompt, "");
		dm.addText2(example);
		dm.addOKCancelButtons();
		dm.centerShow();
		dm.dispose();
		if (!dm.checkButtons() || dm.getUserText(tf).equals(""))
			return null;
		return new File(folder, dm.getUserText(tf));
	}

	boolean checkPassword() {
		if (Jabp.password.equals(""))
			return true;
		DialogManager dm = new DialogManager("Password");
		TextField tf = dm.addTextField("Password", "");
		tf.setEchoChar('*');
		dm.addOKCancelButtons();
		dm.centerShow();
		dm.dispose();
		return dm.checkButtons() && dm.getUserText(tf).equals(Jabp.password);
	}

	// Each store rebuilds its index file from its data file
	void reIndex() {
		Jabp.as.recreateAccountIndex();
		Jabp.cs.recreateCategoryIndex();
		Jabp.is.recreateInvestmentIndex();
		Jabp.ts.recreateTransactionIndex();
		Jabp.sos.recreateStandingOrderIndex();
		Jabp.sos.openRandomAccessFile2();
	}

	/**
	 * The current balance of one account, or of all, plus the standing orders due up to a date.
	 * One account is shown in its own currency.
	 */
	void futureBalance() {
		DialogManager dm = new DialogManager("Future balance");
		Choice choice = dm.addChoice("Account", Jabp.as.ht.keySet(), null);
		choice.insert("All accounts", 0);
		choice.select(0);
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
		TextField tf = dm.addTextField("Date", df.format(new Date()), 10);
		dm.addOKCancelButtons();
		dm.centerShow();
		dm.dispose();
		if (!dm.checkButtons())
			return;
		Date d;
		try {
			d = new SimpleDateFormat("dd/MM/yyyy HH").parse(dm.getUserText(tf) + " 02");
		}
		catch (ParseException err) {
			tm = new TimedMessage("Date error");
			return;
		}
		String name = dm.getSelectedChoiceString(choice);
		String code = "";
		double total;
		if (name.equals("All accounts")) {
			total = Jabp.sos.futureStandingOrders(d, null, true);
			for (Enumeration en = Jabp.as.ht.keys(); en.hasMoreElements();)
				total += Jabp.as.getAccount((String) en.nextElement()).current;
		}
		else {
			Account a = Jabp.as.getAccount(name);
			Currency c = Jabp.ccys.getCurrency(a.currency);
			total = (a.current + Jabp.sos.futureStandingOrders(d, a, false)) * c.rate;
			if (!a.currency.equals(Jabp.homeCurrency.code))
				code = " (" + a.currency + ")";
		}
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		dm = new DialogManager("Future balance");
		dm.addText(name + " at " + df.format(d), nf.format(total) + code);
		dm.addButton("OK");
		dm.centerShow();
		dm.dispose();
	}

	/**
	 * Saves every store, the currency file and the settings, leaves the integrity check file that
	 * tells the next start all was closed, and ends the program.
	 */
	void closeJabp() {
		Jabp.as.closeAccountFiles();
		Jabp.cs.closeCategoryFiles();
		Jabp.sos.closeStandingOrderFiles();
		Jabp.ts.closeTransactionFiles();
		Jabp.is.closeInvestmentFiles();
		Jabp.ccys.closeCurrencyFiles(Jabp.jabpFile, true);
		Jabp.jp.saveProperties();
		Jabp.createIntegrityCheckFile(Jabp.jabpFile);
		System.exit(0);
	}
}
