/*
 * Tests for the account and category views. Each test starts from an empty home folder with the
 * file MyJabp, whose one account, Bank, opens at 1000. Each test then issues view commands on the
 * event thread through Driver.act, and a driver thread answers every modal dialog from the step
 * arrays. Row-based helpers put the list selection on a row before the command runs. The tests
 * compare list rows and header footers after runs of spaces are collapsed to one, and some also
 * read the stores' hash indexes and data files directly. Saving and restoring the last-entry
 * statics around each test keeps one test's new transactions out of the next.
 */
package Jabp;

import static Jabp.Driver.act;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Label;
import java.awt.List;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Accounts and categories: the account and category views' commands from the program's
 * start, and the store rules they rest on.
 */
public class AccountsTest {

	/**
	 * Caps each test at 120 seconds, so a blocked event thread fails one test instead of hanging
	 * the whole run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	/**
	 * Holds the four last-entry values in a fixed order: description, amount, reference, category.
	 * restoreLastEntry reads them back by the same indices.
	 */
	String[] last;

	// New transactions set the last entry, which a later test's start does not reset
	@Before
	public void keepLastEntry() {
		last = new String[] {JabpProperties.lastDescription, JabpProperties.lastAmount,
			JabpProperties.lastReference, JabpProperties.lastCategory};
	}

	@After
	public void restoreLastEntry() {
		// @After also runs when the test fails, so a failed test still puts back the values it may
		// have changed.
		JabpProperties.lastDescription = last[0];
		JabpProperties.lastAmount = last[1];
		JabpProperties.lastReference = last[2];
		JabpProperties.lastCategory = last[3];
	}

	/**
	 * newHome disposes every window and points user.home at a new temporary folder. The first
	 * start then runs on the event thread, so its dialogs block there as they would when opened by
	 * a listener.
	 */
	static void firstStart() throws Exception {
		Driver.newHome();
		Driver.onEdt(() -> Driver.firstStart("1000"));
	}

	/**
	 * Reopens the same home folder and file. The steps answer any dialogs shown during start; with
	 * no steps, the run expects no dialog at all.
	 */
	static void restart(String[]... steps) throws Exception {
		Driver.onEdt(() -> Driver.start(steps));
	}

	/**
	 * Only turns its arguments into one step array, so a call reads as {title, button, label,
	 * value, ...}.
	 */
	static String[] step(String... s) {
		return s;
	}

	// Selects a row as the listeners do, then runs the command
	static void onAccount(int row, String command, String[]... steps) throws Exception {
		// Both the view's own selected field and the list selection are set, because a command may
		// read either. With no steps, the command must open no dialog.
		AccountView av = Jabp.fm.av;
		av.selected = row;
		av.select(row);
		act(() -> av.processEvent(command), steps);
	}

	static void onCategory(int row, String command, String[]... steps) throws Exception {
		CategoryView cv = Jabp.fm.cv;
		cv.selected = row;
		cv.select(row);
		act(() -> cv.processEvent(command), steps);
	}

	/**
	 * DR/CR is a choice field, so Driver.set selects the item and asserts that the selection took.
	 */
	static void newAccount(String name, String open, String drcr) throws Exception {
		act(() -> Jabp.fm.av.processEvent("New"),
			step("New account", "OK", "Name", name, "Opening balance", open, "DR/CR", drcr));
	}

	static void newCategory(String name) throws Exception {
		act(() -> Jabp.fm.cv.processEvent("New"), step("New category", "OK", "Name", name));
	}

	/**
	 * The confirmation is answered with OK; when the delete is refused, a message window is shown
	 * instead and the test checks it with Driver.shown.
	 */
	static void delete(int row) throws Exception {
		onAccount(row, "Delete", step("Delete", "OK"));
	}

	// Adds a transaction dated in the past through the entries of the account on this row
	static void transaction(int row, String desc, String amount, String drcr, String category)
			throws Exception {
		// Entries opens the row's transaction view. tv is read only after that, and the Accounts
		// menu then brings the account list back so that the next row-based helper acts on it.
		onAccount(row, "Entries");
		TransactionView tv = Jabp.fm.av.account.tv;
		act(() -> tv.processEvent("New"), step("New transaction", "OK", "Description", desc,
			"Amount", amount, "DR/CR", drcr, "Category", category, "Date", "01/01/2020"));
		Driver.menu("Accounts");
	}

	/**
	 * The processing date lies far in the future, so the order is never due during a test and a
	 * restart shows no prompt for it.
	 */
	static void standingOrder(String name, String account, String category) throws Exception {
		Driver.menu("Standing Orders");
		act(() -> Jabp.fm.sov.processEvent("New"), step("New standing order", "OK", "Name", name,
			"Amount", "300", "Account", account, "Category", category,
			"Processing Date", "01/01/2090"));
		Driver.menu("Accounts");
	}

	static String footer(HeaderPanel hp) {
		// The header's first component is a Label. Splitting on runs of spaces turns "Totals
		// 1,000.00" into "Totals 1,000.00".
		return String.join(" ", ((Label) hp.getComponent(0)).getText().trim().split(" +"));
	}

	// The rows as the user reads them, columns joined by one space
	static java.util.List<String> rows(List l) {
		// getItems returns an array that is rewritten in place, and that array is what the
		// returned list wraps.
		String[] r = l.getItems();
		for (int i = 0; i < r.length; i++)
			r[i] = String.join(" ", r[i].trim().split(" +"));
		return Arrays.asList(r);
	}

	// The first column of the rows
	static java.util.List<String> names(List l) {
		String[] r = l.getItems();
		for (int i = 0; i < r.length; i++)
			r[i] = r[i].trim().split(" +")[0];
		return Arrays.asList(r);
	}

	// name=row@position for every entry, in name order
	static String index(java.util.Hashtable ht) {
		// A TreeMap keeps the keys sorted, so the same index gives the same string before and
		// after a restart, for example {Bank=0@12}.
		java.util.TreeMap<Object, String> m = new java.util.TreeMap<>();
		ht.forEach((k, v) -> m.put(k, ((Position) v).index + "@" + ((Position) v).position));
		return m.toString();
	}

	static void key(AccountView av, int row, char c) {
		// pendingIndex gives the row the key acts on. The key code is VK_UNDEFINED, so only the
		// key character selects the command.
		av.pendingIndex = row;
		av.keyReleased(new KeyEvent(av, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, c));
	}

	@Test
	public void firstAccountAndNewAccountsGoOnTopAndIntoTheTotals() throws Exception {
		firstStart();
		assertEquals("Totals 1,000.00 1,000.00 1,000.00 1,000.00", footer(Jabp.fm.avhp2));

		newAccount("Cash", "50", "Credit");
		newAccount("Card", "20", "Debit");
		assertEquals(Arrays.asList("Card -20.00 -20.00 -20.00 -20.00",
			"Cash 50.00 50.00 50.00 50.00", "Bank 1,000.00 1,000.00 1,000.00 1,000.00"),
			rows(Jabp.fm.av));
		assertEquals("Totals 1,030.00 1,030.00 1,030.00 1,030.00", footer(Jabp.fm.avhp2));

		newAccount("Cash", "5", "Credit");
		assertTrue(Driver.shown("Account Cash already exists"));
		newAccount("", "5", "Credit");
		assertTrue(Driver.shown("No name supplied"));
		assertEquals(3, Jabp.fm.av.getItemCount());
		assertEquals(3, Jabp.as.size());
		assertEquals("Totals 1,030.00 1,030.00 1,030.00 1,030.00", footer(Jabp.fm.avhp2));
		Driver.closeWindows();
	}

	@Test
	public void editMovesBalancesAndTotalsAndRenameCarriesToEntriesAndOrders() throws Exception {
		firstStart();
		newAccount("Cash", "50", "Credit");
		transaction(1, "Rent", "100", "Debit", "None");
		standingOrder("Salary", "Bank", "None");

		onAccount(1, "Edit", step("Edit account", "OK", "Name", "Current", "Opening balance", "1200"));
		assertEquals("Current 1,200.00 1,100.00 1,100.00 1,200.00", rows(Jabp.fm.av).get(1));
		assertEquals("Totals 1,250.00 1,150.00 1,150.00 1,250.00", footer(Jabp.fm.avhp2));
		assertNull(Jabp.as.getAccount("Bank"));
		Account a = Jabp.as.getAccount("Current");
		TransactionIndex ti = new TransactionIndex(a);
		assertEquals(1, ti.size());
		assertEquals("Rent", ti.getTransaction(a, 0).description);
		assertEquals("Current", Jabp.sos.getStandingOrder("Salary").account.name);

		onAccount(0, "Edit", step("Edit account", "OK", "Name", "Current"));
		assertTrue(Driver.shown("Account Current already exists"));
		assertEquals("Cash 50.00 50.00 50.00 50.00", rows(Jabp.fm.av).get(0));
		Driver.closeWindows();
	}

	@Test
	public void deleteIsRefusedWithEntriesOrOrdersElseRowAndTotalsGo() throws Exception {
		firstStart();
		newAccount("Cash", "50", "Credit");
		newAccount("Card", "20", "Credit");
		transaction(1, "Pay", "10", "Credit", "None");
		standingOrder("Rent", "Card", "None");

		delete(1);
		assertTrue(Driver.shown("Cannot delete - there are transactions"));
		delete(0);
		assertTrue(Driver.shown("Cannot delete - there are orders"));
		assertEquals(3, Jabp.fm.av.getItemCount());

		delete(2);
		assertEquals(Arrays.asList("Card 20.00 20.00 20.00 20.00", "Cash 50.00 60.00 60.00 50.00"),
			rows(Jabp.fm.av));
		assertEquals("Totals 70.00 80.00 80.00 70.00", footer(Jabp.fm.avhp2));
		assertNull(Jabp.as.getAccount("Bank"));
		Driver.closeWindows();
	}

	@Test
	public void sortPutsAccountsAToZFromTheTop() throws Exception {
		firstStart();
		newAccount("cash", "50", "Credit");
		newAccount("Zebra", "1", "Credit");
		newAccount("Abbey", "2", "Credit");
		onAccount(0, "Sort");
		assertEquals(Arrays.asList("Abbey", "Bank", "cash", "Zebra"), names(Jabp.fm.av));
		// The rows and the index agree: the top row edits Abbey
		onAccount(0, "Edit", step("Edit account", "OK", "Opening balance", "3"));
		assertEquals("Abbey 3.00 3.00 3.00 3.00", rows(Jabp.fm.av).get(0));
		Driver.close();
		restart();
		assertEquals(Arrays.asList("Abbey", "Bank", "cash", "Zebra"), names(Jabp.fm.av));
		Driver.closeWindows();
	}

	@Test
	public void entriesOpenTheAccountsTransactionsWithItsBalances() throws Exception {
		firstStart();
		newAccount("Cash", "50", "Credit");
		transaction(1, "Rent", "100", "Debit", "None");
		onAccount(1, "Entries");
		TransactionView tv = Jabp.fm.av.account.tv;
		assertEquals("Bank", tv.account.name);
		assertEquals("Jabp: Transactions for Bank", Jabp.fm.getTitle());
		assertSame(tv, Jabp.fm.getComponent(0));
		assertEquals(1, tv.getItemCount());
		assertTrue(tv.getItem(0), tv.getItem(0).contains("Rent"));
		assertEquals("Balances C: 900.00 T: 900.00 R: 1,000.00", footer(Jabp.fm.tvhp2));
		Driver.closeWindows();
	}

	@Test
	public void keysRunTheCommands() throws Exception {
		firstStart();
		AccountView av = Jabp.fm.av;
		act(() -> key(av, 0, 'n'), step("New account", "OK", "Name", "Zed", "Opening balance", "50"));
		assertEquals(Arrays.asList("Zed", "Bank"), names(av));
		act(() -> key(av, 1, 'e'), step("Edit account", "OK", "Opening balance", "900"));
		assertEquals("Bank 900.00 900.00 900.00 900.00", rows(av).get(1));
		key(av, 0, 's');
		assertEquals(Arrays.asList("Bank", "Zed"), names(av));
		key(av, 1, '1');
		assertEquals("Jabp: Transactions for Zed", Jabp.fm.getTitle());
		Driver.menu("Accounts");
		act(() -> key(av, 1, 'd'), step("Delete", "OK"));
		assertEquals(Arrays.asList("Bank"), names(av));
		assertEquals("Totals 900.00 900.00 900.00 900.00", footer(Jabp.fm.avhp2));
		Driver.closeWindows();
	}

	@Test
	public void categoriesListTheSpecialOnesAndNewOnesOnTop() throws Exception {
		firstStart();
		Driver.menu("Categories");
		assertEquals("Jabp: Categories", Jabp.fm.getTitle());
		assertEquals(Arrays.asList("None 0.00 0.00", "Split 0.00 0.00", "Transfer 0.00 0.00"),
			rows(Jabp.fm.cv));
		newCategory("Food");
		assertEquals("Food 0.00 0.00", rows(Jabp.fm.cv).get(0));
		newCategory("Food");
		assertTrue(Driver.shown("Category Food already exists"));
		newCategory("");
		assertTrue(Driver.shown("No name supplied"));
		onCategory(0, "Cancel");
		assertEquals(-1, Jabp.fm.cv.getSelectedIndex());
		assertEquals(4, Jabp.fm.cv.getItemCount());
		assertEquals(4, Jabp.cs.size());
		assertEquals("Totals 0.00 0.00", footer(Jabp.fm.cvhp2));
		Driver.closeWindows();
	}

	@Test
	public void categoryRenameCarriesToEntriesAndOrdersButNotForSpecialOnes() throws Exception {
		firstStart();
		Driver.menu("Categories");
		newCategory("Food");
		transaction(0, "Shop", "30", "Debit", "Food");
		standingOrder("Weekly", "Bank", "Food");
		Driver.menu("Categories");
		onCategory(0, "Edit", step("Edit category", "OK", "Name", "Groceries"));
		assertEquals("Groceries 0.00 30.00", rows(Jabp.fm.cv).get(0));
		assertNull(Jabp.cs.getCategory("Food"));
		Account a = Jabp.as.getAccount("Bank");
		assertEquals("Groceries", new TransactionIndex(a).getTransaction(a, 0).category.name);
		assertEquals("Groceries", Jabp.sos.getStandingOrder("Weekly").category.name);

		onCategory(1, "Edit");
		assertTrue(Driver.shown("Cannot rename category None"));
		Driver.closeWindows();
	}

	@Test
	public void categoryDeleteIsRefusedWhileTheBalanceIsNotZero() throws Exception {
		firstStart();
		Driver.menu("Categories");
		newCategory("Food");
		newCategory("Fuel");
		transaction(0, "Shop", "30", "Debit", "Food");
		Driver.menu("Categories");
		onCategory(1, "Delete", step("Delete", "OK"));
		assertTrue(Driver.shown("Cannot delete - balance is not zero"));
		onCategory(0, "Delete", step("Delete", "OK"));
		assertEquals(Arrays.asList("Food 0.00 30.00", "None 0.00 0.00", "Split 0.00 0.00",
			"Transfer 0.00 0.00"), rows(Jabp.fm.cv));
		assertNull(Jabp.cs.getCategory("Fuel"));
		assertEquals("Totals 0.00 30.00", footer(Jabp.fm.cvhp2));
		Driver.closeWindows();
	}

	@Test
	public void categorySortPutsThemAToZFromTheTop() throws Exception {
		firstStart();
		Driver.menu("Categories");
		newCategory("food");
		newCategory("Zoo");
		newCategory("Art");
		onCategory(0, "Sort");
		assertEquals(Arrays.asList("Art", "food", "None", "Split", "Transfer", "Zoo"),
			names(Jabp.fm.cv));
		Driver.close();
		restart();
		Driver.menu("Categories");
		assertEquals(Arrays.asList("Art", "food", "None", "Split", "Transfer", "Zoo"),
			names(Jabp.fm.cv));
		Driver.closeWindows();
	}

	@Test
	public void categoryFindShowsItsEntriesAndCloseComesBack() throws Exception {
		firstStart();
		newAccount("Cash", "50", "Credit");
		Driver.menu("Categories");
		newCategory("Food");
		transaction(0, "Lunch", "5", "Debit", "Food");
		transaction(1, "Shop", "30", "Debit", "Food");
		transaction(1, "Pay", "10", "Credit", "None");
		Driver.menu("Categories");
		onCategory(0, "Find");
		assertEquals("Jabp: Find", Jabp.fm.getTitle());
		assertEquals(2, Jabp.fm.fv.getItemCount());
		assertEquals(-35.0, Jabp.fm.fv.totalValue, 0.001);
		Jabp.fm.fv.processEvent("Close");
		assertEquals("Jabp: Categories", Jabp.fm.getTitle());
		assertSame(Jabp.fm.cv, Jabp.fm.getComponent(1));
		Driver.closeWindows();
	}

	@Test
	public void balancesMovedByEntriesShowInBothViewsAndSurviveARestart() throws Exception {
		firstStart();
		newAccount("Cash", "50", "Credit");
		Driver.menu("Categories");
		newCategory("Food");
		transaction(1, "Shop", "30", "Debit", "Food");
		transaction(0, "Pay", "20", "Credit", "None");
		java.util.List<String> accounts = Arrays.asList("Cash 50.00 70.00 70.00 50.00",
			"Bank 1,000.00 970.00 970.00 1,000.00");
		java.util.List<String> categories = Arrays.asList("Food 0.00 30.00", "None 0.00 -20.00",
			"Split 0.00 0.00", "Transfer 0.00 0.00");
		for (int run = 0; run < 2; run++) {
			assertEquals(accounts, rows(Jabp.fm.av));
			assertEquals("Totals 1,050.00 1,040.00 1,040.00 1,050.00", footer(Jabp.fm.avhp2));
			Driver.menu("Categories");
			assertEquals(categories, rows(Jabp.fm.cv));
			assertEquals("Totals 0.00 10.00", footer(Jabp.fm.cvhp2));
			Driver.close();
			restart();
		}
		Driver.closeWindows();
	}

	@Test
	public void setOverwritesInPlaceOrMarksTheOldRecordAndAppends() throws Exception {
		firstStart();
		Account a = Jabp.as.getAccount("Bank");
		long end = Jabp.as.raf.length();
		int at = ((Position) Jabp.as.ht.get("Bank")).position;
		a.current = 5;
		Jabp.as.setAccount(a, false);
		assertEquals(end, Jabp.as.raf.length());
		assertEquals(5, Jabp.as.getAccount("Bank").current, 0);
		a.name = "Bank2";
		Jabp.as.ht.put("Bank2", Jabp.as.ht.remove("Bank"));
		Jabp.as.setAccount(a, true);
		assertEquals(end + Jabp.as.calculateAccountLength(a), Jabp.as.raf.length());
		assertEquals("{Bank2=0@" + end + "}", index(Jabp.as.ht));
		Jabp.as.raf.seek(at);
		assertFalse(Jabp.as.raf.readBoolean());
		assertEquals("Bank2 1,000.00 5.00 1,000.00 1,000.00", rows(Jabp.fm.av).get(0));

		Category c = Jabp.cs.getCategory("Split");
		end = Jabp.cs.raf.length();
		at = ((Position) Jabp.cs.ht.get("Split")).position;
		c.current = 7;
		Jabp.cs.setCategory(c, false);
		assertEquals(end, Jabp.cs.raf.length());
		assertEquals(7, Jabp.cs.getCategory("Split").current, 0);
		Jabp.cs.setCategory(c, true);
		assertEquals(end + Jabp.cs.calculateCategoryLength(c), Jabp.cs.raf.length());
		Jabp.cs.raf.seek(at);
		assertFalse(Jabp.cs.raf.readBoolean());
		assertEquals(7, Jabp.cs.getCategory("Split").current, 0);
		Driver.closeWindows();
	}

	@Test
	public void deleteMovesLaterRowsDownAndTheIndexSurvivesCloseAndKill() throws Exception {
		// writeUTF takes 6 bytes for an emoji that UTF-8 writes in 4
		String pot = "Pot\uD83D\uDCB0", pizza = "Pizza\uD83C\uDF55";
		firstStart();
		newAccount(pot, "50", "Credit");
		newAccount("Card", "20", "Credit");
		Jabp.as.deleteAccount(Jabp.as.getAccount("Bank"));
		Driver.menu("Categories");
		newCategory(pizza);
		newCategory("Fuel");
		Jabp.cs.deleteCategory(Jabp.cs.getCategory("Split"));
		assertEquals(0, ((Position) Jabp.as.ht.get(pot)).index);
		assertEquals(1, ((Position) Jabp.as.ht.get("Card")).index);
		assertEquals(Arrays.asList("Card", pot), names(Jabp.fm.av));
		assertEquals(Arrays.asList("Fuel", pizza, "None", "Transfer"), names(Jabp.fm.cv));
		// The index strings are kept so that each way of starting again can be compared against
		// them.
		String accounts = index(Jabp.as.ht), categories = index(Jabp.cs.ht);

		Driver.close();
		restart();
		assertEquals(accounts, index(Jabp.as.ht));
		assertEquals(categories, index(Jabp.cs.ht));
		assertEquals(Arrays.asList("Card 20.00 20.00 20.00 20.00", pot + " 50.00 50.00 50.00 50.00"),
			rows(Jabp.fm.av));

		// Killed: no close, so the next start rebuilds the indexes from the data files
		Driver.closeWindows();
		// Without a Close, the start shows a message, answered with OK, and the indexes it
		// rebuilds must equal the ones saved before.
		restart(step("Jabp message", "OK"));
		assertEquals(accounts, index(Jabp.as.ht));
		assertEquals(categories, index(Jabp.cs.ht));
		assertEquals(20, Jabp.as.getAccount("Card").open, 0);
		assertEquals("Fuel", Jabp.cs.getCategory("Fuel").name);
		Driver.closeWindows();
	}
}
