/*
 * Drives the program's account, transaction, split, regular-entry and find screens end to end with
 * JUnit 4, checking the rows shown, the header labels and the stored balances. Each test starts
 * from a new home and a first start with a 1000 opening balance, then calls open to cache an
 * account's TransactionView in the shared static tv, which tvDo, svDo and key act on. Dialog
 * answers are passed to Driver.answer before a command runs, and finish is called after it
 * returns. Most tests restart and check again, so what reached the files is confirmed, not just
 * the in-memory state.
 */
package Jabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.List;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Transactions, splits, transfers, regular entries and find.
 */
public class TransactionsTest {

	/**
	 * Fails any test still running after 120 seconds instead of letting it block the suite.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	/**
	 * The view last opened by open; tvDo, svDo and key act on it and its split view sv, so open
	 * must run again after a restart.
	 */
	static TransactionView tv;

	/**
	 * Now moved by a number of days, negative for the past, keeping the time of day; date(-2) is
	 * two days ago at this moment.
	 */
	static Date date(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return c.getTime();
	}

	/**
	 * Formats date(days) as dd/MM/yyyy, the form the Date fields are typed in.
	 */
	static String day(int days) {
		return new SimpleDateFormat("dd/MM/yyyy").format(date(days));
	}

	/**
	 * Answers the New transaction dialog: its title, the OK button, then field and value pairs;
	 * tx(..., -2) is dated two days ago.
	 */
	static String[] tx(String desc, String amount, String drcr, String category, int days) {
		return new String[] {"New transaction", "OK", "Description", desc, "Amount", amount, "DR/CR", drcr,
			"Category", category, "Date", day(days)};
	}

	/**
	 * Same shape as tx for a split, always a Debit and with no Date field.
	 */
	static String[] split(String desc, String amount, String category) {
		return new String[] {"New split", "OK", "Description", desc, "Amount", amount, "DR/CR", "Debit",
			"Category", category};
	}

	/**
	 * Reads a header panel's text from the Label at its component 0.
	 */
	static String label(HeaderPanel hp) {
		return ((Label) hp.getComponent(0)).getText();
	}

	/**
	 * Whatever the main frame shows in its BorderLayout CENTER slot; assertSame against it tells
	 * which view is on screen.
	 */
	static Component center() {
		return ((BorderLayout) Jabp.fm.getLayout()).getLayoutComponent(BorderLayout.CENTER);
	}

	// The account's transaction view, opened as AccountView Entries does
	static void open(String name) {
		Driver.menu("Accounts");
		AccountView av = Jabp.fm.av;
		// Matching on the name plus a space keeps a name that only begins another from being
		// taken.
		for (int i = 0; i < av.getItemCount(); i++)
			if (av.getItem(i).startsWith(name + " ")) {
				av.selected = i;
				av.select(i);
				av.processEvent("Entries");
				// tv is cached only after Entries has opened the view; fail is reached only when
				// no row matches.
				tv = av.account.tv;
				assertSame(tv, center());
				return;
			}
		fail("no account " + name);
	}

	/**
	 * Rows count from the top, newest date first; both the iSelected field and the list selection
	 * point at the row before the command runs.
	 */
	static void tvDo(int row, String command, String[]... steps) throws Exception {
		Driver d = Driver.answer(steps);
		tv.iSelected = row;
		tv.select(row);
		tv.processEvent(command);
		d.finish();
	}

	/**
	 * As tvDo, but on the split view of the transaction whose splits are open.
	 */
	static void svDo(int row, String command, String[]... steps) throws Exception {
		Driver d = Driver.answer(steps);
		tv.sv.iSelected = row;
		tv.sv.select(row);
		tv.sv.processEvent(command);
		d.finish();
	}

	// A key released after a deselect, as the item listener leaves it
	static void key(List view, char c, String[]... steps) throws Exception {
		// The view is cast to KeyListener, so it must implement it; the event carries the
		// character's extended key code and the character, with no modifiers and a zero timestamp.
		Driver d = Driver.answer(steps);
		((KeyListener) view).keyReleased(new KeyEvent(view, KeyEvent.KEY_RELEASED, 0, 0,
			KeyEvent.getExtendedKeyCodeForChar(c), c));
		d.finish();
	}

	static void addCategory(String name) throws Exception {
		Driver.menu("Categories");
		Driver d = Driver.answer(new String[] {"New category", "OK", "Name", name});
		Jabp.fm.cv.processEvent("New");
		d.finish();
	}

	/**
	 * The opening balance also becomes the reconciled figure, as Cash's 50 shows in the transfer
	 * test.
	 */
	static void addAccount(String name, String open) throws Exception {
		Driver.menu("Accounts");
		Driver d = Driver.answer(new String[] {"New account", "OK", "Name", name, "Opening balance", open});
		Jabp.fm.av.processEvent("New");
		d.finish();
	}

	// A transaction row's columns from the description on, with an empty reference
	static String row(String desc, String amount, String category) {
		// Description padded to 15, ten spaces for the reference, amount right-aligned in 10:
		// row("Shop", "-20.00", "Food") gives Shop, 21 spaces, four more, -20.00, two spaces,
		// Food.
		return String.format("%-15s          %10s  %s", desc, amount, category);
	}

	// Row i of the view holds parts[i]
	static void rows(List view, String... parts) {
		// The count is checked first, so extra or missing rows fail before any contains check.
		assertEquals(parts.length, view.getItemCount());
		for (int i = 0; i < parts.length; i++)
			assertTrue(view.getItem(i), view.getItem(i).contains(parts[i]));
	}

	// current, today and reconciled of an account or category, and its row in step with the store
	static void balances(String name, double current, double today, double reconciled) {
		// Tries accounts before categories, so a shared name would check the account.
		Balance b = Jabp.as.getAccount(name);
		if (b == null)
			b = Jabp.cs.getCategory(name);
		assertEquals(name + " current", current, b.current, 0.001);
		assertEquals(name + " today", today, b.today, 0.001);
		assertEquals(name + " reconciled", reconciled, b.reconciled, 0.001);
		if (b instanceof Account) {
			AccountView av = Jabp.fm.av;
			// Account rows run opposite to the store's index: with two accounts, Bank at index 0
			// is row 1 and Cash at index 1 is row 0.
			int row = Jabp.as.size() - 1 - ((Position) Jabp.as.ht.get(name)).index;
			// The row must equal what addAccount formats from the stored balances now, so a view
			// left stale after a change fails here.
			assertEquals(av.addAccount((Account) b), av.getItem(row));
		}
	}

	static void restart() throws Exception {
		// Closes and starts again so later checks read what was written; tv keeps the old
		// session's view until open runs.
		Driver.close();
		Driver.start();
	}

	@Test
	public void newGoesInDateOrderAndMovesBalancesButNotTodayForLaterDays() throws Exception {
		Driver.newHome();
		Driver.firstStart("1000");
		addCategory("Food");
		open("Bank");
		tvDo(0, "New", tx("Shop", "20", "Debit", "Food", -2));
		tvDo(0, "New", tx("Wage", "500", "Credit", "None", -5));
		tvDo(0, "New", tx("Bill", "30", "Debit", "Food", -3));
		tvDo(0, "New", tx("Later", "100", "Debit", "Food", 3));
		// Newest first: Later (in 3 days), Shop (-2), Bill (-3), Wage (-5).
		rows(tv, "Later", row("Shop", "-20.00", "Food"), "Bill", "Wage");
		// C counts every entry, 1000 - 20 + 500 - 30 - 100 = 1350; T leaves out the one dated
		// after today, 1450; R stays at the opening 1000.
		assertEquals("Balances  C: 1,350.00  T: 1,450.00  R: 1,000.00", label(Jabp.fm.tvhp2));
		balances("Bank", 1350, 1450, 1000);
		// Debits add to the category: Food 20 + 30 + 100 = 150, of which 50 is due by today.
		balances("Food", 150, 50, 0);
		Driver.menu("Accounts");
		assertTrue(label(Jabp.fm.avhp2), label(Jabp.fm.avhp2).endsWith(
			String.format("%10s  %10s  %10s  %10s", "1,000.00", "1,350.00", "1,450.00", "1,000.00")));
		Driver.menu("Categories");
		assertEquals(Jabp.fm.cv.addCategory(Jabp.cs.getCategory("Food")), Jabp.fm.cv.getItem(0));

		// The later day comes: its record now falls due, and the next start counts it in Today
		DateIndexPosition dip = tv.account.ti.entries.lastElement();
		// Rewrites the record at the index's last entry with yesterday's date, seeking to its
		// position so it is overwritten in place, bypassing the view.
		Transaction t = Jabp.ts.getTransaction(dip.position, true);
		t.transactionDate = date(-1);
		Jabp.ts.raf.seek(dip.position);
		Jabp.ts.writeTransaction(Jabp.ts.raf, t);
		// On the new start Today includes it: Bank's T falls from 1450 to 1350 and Food's rises
		// from 50 to 150.
		restart();
		balances("Bank", 1350, 1350, 1000);
		balances("Food", 150, 150, 0);
		assertTrue(label(Jabp.fm.avhp2), label(Jabp.fm.avhp2).endsWith(
			String.format("%10s  %10s  %10s  %10s", "1,000.00", "1,350.00", "1,350.00", "1,000.00")));
		open("Bank");
		// Dated yesterday, Later is still newer than Shop, so the order holds.
		rows(tv, "Later", "Shop", "Bill", "Wage");
	}

	@Test
	public void transferMakesTheOtherSideAndRefusesOneOrTheSameAccount() throws Exception {
		Driver.newHome();
		Driver.firstStart("1000");
		open("Bank");
		// With only Bank there is no other side, so nothing is made and the placeholder row stays.
		tvDo(0, "New", tx("Move", "100", "Debit", "Transfer", 0));
		assertTrue(Driver.shown("Cannot create transfer - only one account"));
		assertEquals(0, tv.account.ti.size());
		rows(tv, "Click here to add transaction");

		addAccount("Cash", "50");
		open("Bank");
		tvDo(0, "New", tx("Move", "100", "Debit", "Transfer", 0), new String[] {"Transfer", "Cancel"});
		assertEquals(0, tv.account.ti.size());
		// Choosing Bank itself is refused and the account dialog is answered again, this time with
		// Cash.
		tvDo(0, "New", tx("Move", "100", "Debit", "Transfer", 0),
			new String[] {"Transfer", "OK", "Account", "Bank"}, new String[] {"Transfer", "OK", "Account", "Cash"});
		assertTrue(Driver.shown("Choose another account"));
		assertTrue(Driver.shown("Also created entry in account Cash"));
		rows(tv, "Move");
		// The debit of 100 takes Bank to 900 and credits Cash, 50 + 100 = 150; Transfer nets to
		// zero and reconciled figures stay at the opening balances.
		balances("Bank", 900, 900, 1000);
		balances("Cash", 150, 150, 50);
		balances("Transfer", 0, 0, 0);
		restart();
		balances("Cash", 150, 150, 50);
		open("Cash");
		rows(tv, row("Move", "100.00", "Transfer"));
		// Each side's transferAccount names the other, read back after the restart.
		Transaction t = tv.account.ti.getTransaction(tv.account, 0);
		assertEquals("Bank", t.transferAccount.name);
		open("Bank");
		assertEquals("Cash", tv.account.ti.getTransaction(tv.account, 0).transferAccount.name);
	}

	@Test
	public void splitScreenAddsEditsDeletesAndWarnsWhenUnbalanced() throws Exception {
		Driver.newHome();
		Driver.firstStart("1000");
		addCategory("Food");
		addCategory("Fuel");
		open("Bank");
		tvDo(0, "New", tx("Shop", "100", "Debit", "Split", 0));
		// Choosing Split opens the split view; the title shows the whole 100 still to allocate.
		assertSame(tv.sv, center());
		assertEquals("(-100.00 left) Splits for Shop", Jabp.fm.getTitle());
		assertFalse(Jabp.balancedSplitFlag);
		svDo(0, "New", split("Bread", "60", "Food"));
		svDo(0, "New", split("Petrol", "30", "Fuel"));
		rows(tv.sv, "Bread", "Petrol");
		// Total sums the splits, 60 + 30 = 90; Left is the transaction's -100 less that, -10.
		assertEquals("Total: -90.00  Left: -10.00", label(tv.sv.hp2));
		// Each split moves its category as it is made, before the split view closes.
		balances("Food", 60, 60, 0);
		// Petrol, row 1, raised to 40 brings the total to 100 and Left to 0, which sets the flag.
		svDo(1, "Edit", new String[] {"Edit split", "OK", "Amount", "40"});
		assertEquals("Total: -100.00  Left: 0.00", label(tv.sv.hp2));
		assertTrue(Jabp.balancedSplitFlag);
		balances("Fuel", 40, 40, 0);
		svDo(0, "Delete", new String[] {"Delete", "OK"});
		balances("Food", 0, 0, 0);
		svDo(0, "New", split("Milk", "60", "Food"));
		// Milk is added after Petrol though row 0 was selected.
		rows(tv.sv, "Petrol", "Milk");
		svDo(0, "Close");
		assertSame(tv, center());
		// Only the transaction's 100 reaches Bank; the Split category stays at zero.
		assertTrue(label(Jabp.fm.tvhp2), label(Jabp.fm.tvhp2).contains("C: 900.00"));
		balances("Bank", 900, 900, 1000);
		balances("Split", 0, 0, 0);

		restart();
		balances("Food", 60, 60, 0);
		open("Bank");
		tv.iSelected2 = 0;
		// v on row 0 reopens Shop's splits from the stored record.
		key(tv, 'v');
		rows(tv.sv, "Petrol", "Milk");
		assertEquals("Total: -100.00  Left: 0.00", label(tv.sv.hp2));
		svDo(1, "Edit", new String[] {"Edit split", "OK", "Amount", "50"});
		// Milk at 50 leaves Left at -10; closing with c warns yet still closes and keeps the 50 in
		// Food.
		assertFalse(Jabp.balancedSplitFlag);
		tv.sv.iSelected2 = 0;
		key(tv.sv, 'c');
		assertSame(tv, center());
		assertTrue(Driver.shown("Split does not balance"));
		balances("Food", 50, 50, 0);
	}

	@Test
	public void editAndDeleteMoveTheirCategoriesAndASplitsParts() throws Exception {
		Driver.newHome();
		Driver.firstStart("1000");
		addAccount("Cash", "50");
		addCategory("Food");
		addCategory("Fuel");
		open("Bank");
		tvDo(0, "New", tx("Bill", "30", "Debit", "Food", -1));
		tvDo(0, "New", tx("Shop", "100", "Debit", "Split", 0));
		svDo(0, "New", split("Bread", "60", "Food"));
		svDo(0, "New", split("Petrol", "40", "Fuel"));
		svDo(0, "Close");
		// Bill is row 1 under the later Shop; moved from Food 30 to Fuel 45: Food 60, Fuel 40 + 45
		// = 85, Bank 1000 - 45 - 100 = 855.
		tvDo(1, "Edit", new String[] {"Edit transaction", "OK", "Amount", "45", "Category", "Fuel"});
		rows(tv, "Shop", row("Bill", "-45.00", "Fuel"));
		balances("Food", 60, 60, 0);
		balances("Fuel", 85, 85, 0);
		balances("Bank", 855, 855, 1000);
		// Edited into a transfer: Cancel on the other account leaves it, OK makes the other side in Cash
		tvDo(1, "Edit", new String[] {"Edit transaction", "OK", "Category", "Transfer"},
			new String[] {"Transfer", "Cancel"});
		rows(tv, "Shop", row("Bill", "-45.00", "Fuel"));
		balances("Fuel", 85, 85, 0);
		tv.iSelected2 = 1;
		// The e key makes the same edit, moving Bill's 45 out of Fuel and into Cash, 50 + 45 = 95.
		key(tv, 'e', new String[] {"Edit transaction", "OK", "Category", "Transfer"},
			new String[] {"Transfer", "OK", "Account", "Cash"});
		balances("Fuel", 40, 40, 0);
		balances("Transfer", 0, 0, 0);
		balances("Cash", 95, 95, 50);
		// A Split edited into Food and back: its parts leave Fuel and Food, and new ones can be made
		tvDo(0, "Edit", new String[] {"Edit transaction", "OK", "Category", "Food"});
		// As a plain Food entry Shop puts its whole 100 there and empties Fuel's 40.
		balances("Food", 100, 100, 0);
		balances("Fuel", 0, 0, 0);
		// Back to Split starts an empty list and takes Food's 100 out until a split is made.
		tvDo(0, "Edit", new String[] {"Edit transaction", "OK", "Category", "Split"});
		rows(tv.sv, "Click here to add split");
		balances("Food", 0, 0, 0);
		svDo(0, "New", split("Bread", "100", "Food"));
		svDo(0, "Close");
		balances("Food", 100, 100, 0);
		// Deleting the split Shop takes its 100 from Food and returns it to Bank, 855 + 100 = 955.
		tvDo(0, "Delete", new String[] {"Delete", "OK"});
		rows(tv, row("Bill", "-45.00", "Transfer"));
		balances("Food", 0, 0, 0);
		balances("Fuel", 0, 0, 0);
		balances("Bank", 955, 955, 1000);
		restart();
		balances("Bank", 955, 955, 1000);
		balances("Cash", 95, 95, 50);
		open("Bank");
		rows(tv, row("Bill", "-45.00", "Transfer"));
		open("Cash");
		// Cash holds Bill's credit side, positive.
		rows(tv, row("Bill", "45.00", "Transfer"));

		// Entries whose category was deleted once they netted to zero are still edited and deleted
		addCategory("Gift");
		open("Bank");
		tvDo(0, "New", tx("Give", "20", "Debit", "Gift", 0));
		// Back is dated tomorrow, so it is row 0 above Give; together they net Gift to zero before
		// the delete.
		tvDo(0, "New", tx("Back", "20", "Credit", "Gift", 1));
		Driver.menu("Categories");
		Driver d = Driver.answer(new String[] {"Delete", "OK"});
		Jabp.fm.cv.selected = 0;
		Jabp.fm.cv.select(0);
		Jabp.fm.cv.processEvent("Delete");
		d.finish();
		assertEquals(null, Jabp.cs.getCategory("Gift"));
		open("Bank");
		// Give, row 1, goes to Food at 25 and Back is deleted: Food 25, Bank 955 - 25 = 930.
		tvDo(1, "Edit", new String[] {"Edit transaction", "OK", "Amount", "25", "Category", "Food"});
		tvDo(0, "Delete", new String[] {"Delete", "OK"});
		rows(tv, row("Give", "-25.00", "Food"), "Bill");
		balances("Food", 25, 25, 0);
		balances("Bank", 930, 930, 1000);
	}

	@Test
	public void reconcileSortGetMoreAndKeys() throws Exception {
		Driver.newHome();
		Driver.firstStart("1000");
		// transactionsToShow is static, so finally restores it for later tests.
		JabpProperties.transactionsToShow = 3;
		try {
			open("Bank");
			for (int i = 0; i < 5; i++)
				tvDo(0, "New", tx("E" + i, "1" + i, "Debit", "None", i - 5));
			open("Bank");
			rows(tv, "E4", "E3", "E2");
			// E3 (13) is reconciled by command and E2 (12) by r, making reconciled 1000 - 25 = 975
			// and None's 25.
			tvDo(1, "Reconcile");
			tv.iSelected2 = 2;
			key(tv, 'r');
			assertTrue(tv.getItem(1).endsWith("r"));
			balances("Bank", 940, 940, 975);
			balances("None", 60, 60, 25);
			tv.iSelected2 = 1;
			// r on a reconciled row clears it and its trailing r, leaving only E2's 12: 988.
			key(tv, 'r');
			assertFalse(tv.getItem(1).endsWith("r"));
			balances("Bank", 940, 940, 988);
			open("Bank");
			assertFalse(tv.getItem(1).endsWith("r"));
			assertTrue(tv.getItem(2).endsWith("r"));

			// An edited date keeps the row until Sort
			tvDo(0, "Edit", new String[] {"Edit transaction", "OK", "Date", day(-9)});
			rows(tv, "E4", "E3", "E2");
			tv.iSelected2 = 0;
			// s re-sorts: E4, now nine days back, drops below the three shown and E1 comes in.
			key(tv, 's');
			rows(tv, "E3", "E2", "E1");
			// Next 3 appends the two left, E0 then E4.
			tvDo(0, "Get More", new String[] {"Get more entries", "Next 3"});
			rows(tv, "E3", "E2", "E1", "E0", "E4");
			open("Bank");
			tv.iSelected2 = 0;
			key(tv, 'g', new String[] {"Get more entries", "Get All"});
			rows(tv, "E3", "E2", "E1", "E0", "E4");
			tv.iSelected2 = 4;
			// Deleting E4 (14) and adding E5, a credit of 5: 940 + 14 + 5 = 959; reconciled stays
			// 988.
			key(tv, 'd', new String[] {"Delete", "OK"});
			tv.iSelected2 = 0;
			key(tv, 'n', tx("E5", "5", "Credit", "None", 0));
			rows(tv, "E5", "E3", "E2", "E1", "E0");
			balances("Bank", 959, 959, 988);
			restart();
			balances("Bank", 959, 959, 988);
			open("Bank");
			// After restart the limit of 3 applies again and E2 keeps its mark.
			rows(tv, "E5", "E3", "E2");
			assertTrue(tv.getItem(2).endsWith("r"));
		}
		finally {
			JabpProperties.transactionsToShow = 20;
		}
	}

	@Test
	public void regularEntriesAreStoredUsedEditedSortedDeletedAndAddACategory() throws Exception {
		Driver.newHome();
		Driver.firstStart("1000");
		open("Bank");
		// New category in the regular dialog makes Housing, and the New transaction answer makes
		// the first Rent entry from the new regular.
		tvDo(0, "Regular", new String[] {"New regular", "New category", "Description", "Rent", "Amount", "400"},
			new String[] {"New category", "OK", "Name", "Housing"},
			new String[] {"New transaction", "OK"});
		assertTrue(Jabp.cs.ht.containsKey("Housing"));
		tvDo(0, "Regular", new String[] {"Regular transactions", "New"},
			new String[] {"New regular", "OK", "Description", "Gym", "Amount", "25", "DR/CR", "Debit"},
			new String[] {"New transaction", "OK"});
		// Use on Rent dated yesterday: Housing 400 + 400 = 800, Bank 1000 - 400 - 25 - 400 = 175.
		tvDo(0, "Regular", new String[] {"Regular transactions", "Use", "Select", "Rent"},
			new String[] {"New transaction", "OK", "Date", day(-1)});
		// Of entries on the same day, the one added last is on top.
		rows(tv, row("Gym", "-25.00", "None"), row("Rent", "-400.00", "Housing"), "Rent");
		balances("Housing", 800, 800, 0);
		balances("Bank", 175, 175, 1000);

		// cancel closes the regular list and none declines the transaction offered after it, so
		// Edit, Sort and Delete add no entries.
		String[] cancel = {"Regular transactions", "Cancel"}, none = {"New transaction", "Cancel"};
		tvDo(0, "Regular", new String[] {"Regular transactions", "Edit", "Select", "Rent"},
			new String[] {"Edit regular", "OK", "Amount", "450"},
			new String[] {"Regular transactions", "Sort"}, cancel, none);
		assertEquals("Gym", ((Regular) JabpProperties.regularEntries.elementAt(0)).description);
		tvDo(0, "Regular", new String[] {"Regular transactions", "Delete", "Select", "Gym"},
			new String[] {"Delete", "OK"}, cancel, none);
		assertEquals(3, tv.account.ti.size());
		restart();
		assertEquals(1, JabpProperties.regularEntries.size());
		Regular r = (Regular) JabpProperties.regularEntries.elementAt(0);
		// Only Rent survives, stored with the edited 450 as a negative debit amount.
		assertEquals("Rent -450 Housing", r.description + " " + r.amount + " " + r.category);
		open("Bank");
		tvDo(0, "Regular", new String[] {"Regular transactions", "Use"}, new String[] {"New transaction", "OK"});
		rows(tv, row("Rent", "-450.00", "Housing"), "Gym", "Rent", "Rent");
	}

	// Runs View > Find with these answers; the rows hold these descriptions, the last found first
	static void find(double total, String[] answers, String[] more, String... found) throws Exception {
		// The options dialog is answered first; more answers the chosen type's own dialog, and
		// Unreconciled needs none.
		Driver d = more == null ? Driver.answer(answers) : Driver.answer(answers, more);
		Driver.menu("Find");
		d.finish();
		assertSame(Jabp.fm.fv, center());
		assertEquals(found.length, Jabp.fm.fv.getItemCount());
		for (int i = 0; i < found.length; i++)
			assertTrue(Jabp.fm.fv.getItem(i), Jabp.fm.fv.getItem(i).contains(found[i]));
		// totalValue is the signed sum of the rows, debits negative, and the header must end with
		// it as formatted by nf.
		assertEquals(total, Jabp.fm.fv.totalValue, 0.001);
		assertTrue(label(Jabp.fm.fvhp2), label(Jabp.fm.fvhp2).endsWith(" " + Jabp.fm.fv.nf.format(total)));
	}

	/**
	 * From 0 means 01/01/1970, else that day offset; To is always today, so later-dated entries
	 * are never found.
	 */
	static String[] options(String type, String account, int from) {
		return new String[] {"Find options", "OK", "Find type", type, "Account filter", account,
			"From date", from == 0 ? "01/01/1970" : day(from), "To date", day(0)};
	}

	/**
	 * True only while a shown UntimedMessage's first component, a Label, reads text once trimmed.
	 */
	static boolean showing(String text) {
		for (Window w : Window.getWindows())
			if (w instanceof UntimedMessage && w.isShowing() && ((Label) w.getComponent(0)).getText().trim().equals(text))
				return true;
		return false;
	}

	@Test
	public void findEachTypeWithAccountAndDateFilters() throws Exception {
		Driver.newHome();
		Driver.firstStart("1000");
		// Before any transaction: nothing found, and the message goes
		find(0, options("Description", "All accounts", 0), new String[] {"Enter description", "OK", "Description", "x"},
			"No find results to display");
		// Messages go on the event thread
		EventQueue.invokeAndWait(() -> {});
		assertFalse(showing("Displaying found entries..."));
		addAccount("Cash", "50");
		addCategory("Food");
		addCategory("Seafood");
		open("Bank");
		// Tesco and Snack carry references T1 and T2, Fishmonger F1, for the reference search.
		tvDo(0, "New", new String[] {"New transaction", "OK", "Description", "Tesco", "Amount", "20",
			"Reference", "T1", "Category", "Food", "Date", day(-10)});
		tvDo(0, "New", new String[] {"New transaction", "OK", "Description", "Fishmonger", "Amount", "35",
			"Reference", "F1", "Category", "Seafood", "Date", day(-5)});
		tvDo(0, "New", tx("Shop", "50", "Debit", "Split", -3));
		svDo(0, "New", split("Bread", "30", "Food"));
		svDo(0, "New", split("Misc", "20", "None"));
		svDo(0, "Close");
		tvDo(0, "New", tx("Wage", "500", "Credit", "None", -1));
		// Row 3 is Tesco, below Wage, Shop and Fishmonger, so it is the only reconciled Bank
		// entry.
		tvDo(3, "Reconcile");
		tvDo(0, "New", tx("Later", "10", "Debit", "Food", 2));
		open("Cash");
		tvDo(0, "New", new String[] {"New transaction", "OK", "Description", "Snack", "Amount", "20",
			"Reference", "T2", "Category", "Food", "Date", day(-2)});
		restart();

		// Tesco 20 and the Bread split 30, -50; Later is after today.
		find(-50, options("Category", "Bank", 0), new String[] {"Choose category", "OK", "Select", "Food"},
			"Tesco", "Bread");
		// From seven days back, Tesco, ten days old, drops out.
		find(-30, options("Category", "Bank", -7), new String[] {"Choose category", "OK", "Select", "Food"},
			"Bread");
		// Match FOOD finds Food and Seafood whatever the case: Bread 30 + Fishmonger 35.
		find(-65, options("Category", "Bank", -7), new String[] {"Choose category", "OK", "Match", "FOOD"},
			"Bread", "Fishmonger");
		// sh matches Shop and Fishmonger whatever the case: -50 - 35 = -85.
		find(-85, options("Description", "Bank", 0), new String[] {"Enter description", "OK", "Description", "sh"},
			"Shop", "Fishmonger");
		// t matches T1 and T2 across both accounts but not F1.
		find(-40, options("Reference", "All accounts", 0), new String[] {"Enter reference", "OK", "Reference", "t"},
			"Snack", "Tesco");
		// Unreconciled Bank entries up to today: 500 - 50 - 35 = 415.
		find(415, options("Unreconciled", "Bank", 0), null, "Wage", "Shop", "Fishmonger");
		// Exactly a 20 debit within seven days finds only Snack; Tesco is older.
		find(-20, options("Amount (Exact)", "All accounts", -7),
			new String[] {"Enter amount", "OK", "Amount", "20", "DR/CR", "Debit"}, "Snack");
		// Tesco 20 and Fishmonger 35 are found, -55.
		find(-55, options("Amount (Range)", "Bank", 0), new String[] {"Enter amount range", "OK",
			"From amount", "10", "DR/CR", "Credit", "To amount", "40"}, "Tesco", "Fishmonger");
		Jabp.fm.fv.processEvent("Close");
		assertSame(Jabp.fm.av, center());
	}

	@Test
	public void dateOrderInsertReturnsItsRowAndStaysAboveTheOldestShown() throws Exception {
		Driver.newHome();
		Driver.firstStart("1000");
		JabpProperties.transactionsToShow = 2;
		try {
			open("Bank");
			tvDo(0, "New", tx("A", "1", "Debit", "None", -4));
			tvDo(0, "New", tx("B", "2", "Debit", "None", -3));
			tvDo(0, "New", tx("C", "3", "Debit", "None", -2));
			tvDo(0, "New", tx("B2", "4", "Debit", "None", -3));
			// B2 shares B's date but was added later, so it sits above B.
			rows(tv, "C", "B2", "B", "A");
			open("Bank");
			// With the limit at 2 a reopened view shows two rows and currentmin is 2.
			assertEquals(2, tv.currentmin);
			rows(tv, "C", "B2");
			// Older than all shown: it goes at the oldest row shown, not out of sight
			tvDo(0, "New", tx("Old", "5", "Debit", "None", -9));
			rows(tv, "C", "B2", "Old");
			// Get All appends the unshown B and A after Old.
			tvDo(0, "Get More", new String[] {"Get more entries", "Get All"});
			rows(tv, "C", "B2", "Old", "B", "A");
			// 1 + 2 + 3 + 4 + 5 = 15 taken from 1000.
			balances("Bank", 985, 985, 1000);
			restart();
			open("Bank");
			// After restart Old falls back into date order among the unshown rows.
			rows(tv, "C", "B2");
		}
		finally {
			JabpProperties.transactionsToShow = 20;
		}
	}

	@Test
	public void recordLengthsLetAKilledRunBeReindexed() throws Exception {
		Driver.newHome();
		Driver.firstStart("1000");
		addAccount("Cash", "50");
		addCategory("Café");
		restart();
		open("Bank");
		// Accented letters and currency signs go into descriptions, references and category names.
		tvDo(0, "New", new String[] {"New transaction", "OK", "Description", "Crème brûlée €5", "Amount", "5",
			"Reference", "ü", "Category", "Café", "Date", day(-2)});
		tvDo(0, "New", tx("Move £", "100", "Debit", "Transfer", -1), new String[] {"Transfer", "OK", "Account", "Cash"});
		tvDo(0, "New", tx("Shop", "30", "Debit", "Split", 0));
		svDo(0, "New", split("Thé", "30", "Café"));
		svDo(0, "Close");
		// Row 2 is the oldest, the Crème entry; its amount goes from 5 to 6.
		tvDo(2, "Edit", new String[] {"Edit transaction", "OK", "Amount", "6"});
		// The edited record was written last
		Transaction t = tv.account.ti.getTransaction(tv.account, 0);
		// The record's start plus its calculated length reaches exactly the end of the file.
		assertEquals(Jabp.ts.raf.length() - tv.account.ti.entries.elementAt(0).position, Jabp.ts.calculateTransactionLength(t));
		// Closes the windows rather than calling Driver.close as restart does; the next start's
		// message is answered OK, then Bank is 1000 - 6 - 100 - 30 = 864 and Café 6 + 30 = 36.
		Driver.closeWindows();
		Driver.start(new String[] {"Jabp message", "OK"});
		balances("Bank", 864, 864, 1000);
		balances("Café", 36, 36, 0);
		open("Bank");
		rows(tv, "Shop", "Move £", "Crème brûlée €");
		assertEquals("Thé", tv.account.ti.getTransaction(tv.account, 2).ss.getSplit(0).description);
		open("Cash");
		rows(tv, row("Move £", "100.00", "Transfer"));
		// Finds the Crème entry and the Thé split, 6 + 30.
		find(-36, options("Category", "All accounts", 0), new String[] {"Choose category", "OK", "Select", "Café"},
			"Crème", "Thé");
	}

	@Test
	public void renamesRewriteTheFileAndTheIndexes() throws Exception {
		Driver.newHome();
		Driver.firstStart("1000");
		addAccount("Cash", "50");
		addCategory("Food");
		open("Bank");
		// Deleted is made and removed first, and the final search finds no trace of it.
		tvDo(0, "New", tx("Deleted", "7", "Debit", "Food", -3));
		tvDo(0, "Delete", new String[] {"Delete", "OK"});
		tvDo(0, "New", tx("Move", "100", "Debit", "Transfer", -2), new String[] {"Transfer", "OK", "Account", "Cash"});
		tvDo(0, "New", tx("Shop", "30", "Debit", "Split", -1));
		svDo(0, "New", split("Bread", "30", "Food"));
		svDo(0, "Close");
		open("Cash");
		tvDo(0, "New", tx("Snack", "4", "Debit", "Food", 0));

		Driver.menu("Accounts");
		Driver d = Driver.answer(new String[] {"Edit account", "OK", "Name", "Wallet"});
		// Row 0 of the accounts list is Cash, the account added last, which becomes Wallet.
		Jabp.fm.av.selected = 0;
		Jabp.fm.av.select(0);
		Jabp.fm.av.processEvent("Edit");
		d.finish();
		Driver.menu("Categories");
		for (int i = 0; i < Jabp.fm.cv.getItemCount(); i++)
			if (Jabp.fm.cv.getItem(i).startsWith("Food ")) {
				d = Driver.answer(new String[] {"Edit category", "OK", "Name", "Groceries"});
				Jabp.fm.cv.selected = i;
				Jabp.fm.cv.select(i);
				Jabp.fm.cv.processEvent("Edit");
				d.finish();
			}
		// Runs the checks right after the renames and again after a restart.
		for (int n = 0; n < 2; n++) {
			open("Wallet");
			rows(tv, row("Snack", "-4.00", "Groceries"), "Move");
			assertEquals("Bank", tv.account.ti.getTransaction(tv.account, 0).transferAccount.name);
			open("Bank");
			rows(tv, "Shop", "Move");
			assertEquals("Wallet", tv.account.ti.getTransaction(tv.account, 0).transferAccount.name);
			assertEquals("Groceries", tv.account.ti.getTransaction(tv.account, 1).ss.getSplit(0).category.name);
			// No index file remains under the old name Cash.
			assertFalse(TransactionIndex.getIndexFile("Cash").exists());
			// An empty description matches all four entries: -4 - 30 - 100 + 100 = -34.
			find(-34, options("Description", "All accounts", 0),
				new String[] {"Enter description", "OK", "Description", ""}, "Snack", "Shop", "Move", "Move");
			restart();
		}
	}
}
