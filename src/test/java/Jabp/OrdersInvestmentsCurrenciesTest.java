/*
 * Tests for standing orders, investments and currencies, each run through its view on the event
 * thread with the dialogs answered by Driver. Every test starts from a new home folder whose file
 * holds the account Bank, opening at 1000 GBP. Helpers build the dialog step arrays, put the
 * view's selection on a row inside the same event-thread action as the command, and flatten a list
 * into rows joined by '|' with runs of spaces collapsed. restart goes through File > Close first.
 * A killed run is instead simulated by disposing the windows, so the next start has to rebuild the
 * indexes.
 */
package Jabp;

import static Jabp.Driver.act;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Label;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * Standing orders, investments and currencies, driven through their views.
 */
public class OrdersInvestmentsCurrenciesTest {

	/**
	 * Caps each test at 120 seconds, so a dialog that is never answered fails one test.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	/**
	 * Dates use the same dd/MM/yyyy form that is typed into the dialogs' date fields.
	 */
	static final SimpleDateFormat DF = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Starts on the event thread, as the program's own listeners would, with a first start whose
	 * Bank opening balance is 1000.
	 */
	static void start() throws Exception {
		Driver.newHome();
		Driver.onEdt(() -> Driver.firstStart("1000"));
	}

	static void restart(String[]... steps) throws Exception {
		// Close ends the run cleanly. Its exit is caught, and every window is disposed before the
		// new start.
		Driver.close();
		Driver.onEdt(() -> Driver.start(steps));
	}

	// A debit from Bank in category None, ending far ahead, unless the extra fields say otherwise
	static String[] order(String name, String amount, String date, String period, String... more) {
		// The extra label/value pairs are appended after the base ones, and Driver sets the fields
		// in that order. A later pair with a base label, such as "Period", would override the
		// earlier value.
		String[] s = {"New standing order", "OK", "Name", name, "Amount", amount, "Processing Date", date,
			"Period", period};
		// The copy keeps every step in one flat array, so more may hold any even number of
		// entries.
		String[] all = new String[s.length + more.length];
		System.arraycopy(s, 0, all, 0, s.length);
		System.arraycopy(more, 0, all, s.length, more.length);
		return all;
	}

	static StandingOrderView sov() {
		// The menu makes the order list the visible view before it is returned.
		Driver.menu("Standing Orders");
		return Jabp.fm.sov;
	}

	static void newOrder(String[]... steps) throws Exception {
		act(() -> Jabp.fm.sov.processEvent("New"), steps);
	}

	static void onOrderRow(int row, String command, String[]... steps) throws Exception {
		// The row is selected inside the action, so the selection and the command run in one
		// event-thread task.
		act(() -> {
			Jabp.fm.sov.iSelected = row;
			Jabp.fm.sov.select(row);
			Jabp.fm.sov.processEvent(command);
		}, steps);
	}

	static void process(String date) throws Exception {
		// Process always opens a date dialog. Orders due on or before the typed date are posted,
		// as the process tests show.
		onOrderRow(0, "Process", new String[] {"Specify date", "OK", "Date", date});
	}

	static void newAccount(String name, String balance, String currency) throws Exception {
		// Currency is a choice field, so the account's currency must already exist.
		act(() -> Jabp.fm.av.processEvent("New"), new String[] {"New account", "OK", "Name", name,
			"Opening balance", balance, "Currency", currency});
	}

	static InvestmentView iv() {
		Driver.menu("Investments");
		return Jabp.fm.iv;
	}

	static String[] investment(String name, String holding, String price, String currency) {
		return new String[] {"New investment", "OK", "Name", name, "Holding", holding, "Price", price,
			"Currency", currency};
	}

	static void onInvestment(int row, String command, String[]... steps) throws Exception {
		act(() -> {
			Jabp.fm.iv.iSelected = row;
			Jabp.fm.iv.select(row);
			Jabp.fm.iv.processEvent(command);
		}, steps);
	}

	static String total() {
		// This is the raw label text, spaces not collapsed, so the tests use endsWith or matches
		// on it.
		return ((Label) Jabp.fm.ivhp2.getComponent(0)).getText();
	}

	static CurrencyView ccv() {
		Driver.menu("Currencies");
		// The currency view is not held in a frame field, so it is taken from the centre of the
		// frame's BorderLayout after the menu puts it there.
		return (CurrencyView) ((BorderLayout) Jabp.fm.getLayout()).getLayoutComponent(BorderLayout.CENTER);
	}

	static void onCurrency(CurrencyView v, int row, String command, String[]... steps) throws Exception {
		act(() -> {
			v.iSelected = row;
			v.select(row);
			v.processEvent(command);
		}, steps);
	}

	static String[] currency(String code, String foreign) {
		// Foreign amount is the rate in units per one home unit: with USD at 2, an order of 40 USD
		// is held as an amount of -20.
		return new String[] {"New currency", "OK", "Code", code, "Foreign amount", foreign};
	}

	static String date(StandingOrder so) {
		// Orders keep a processingDate, and it is formatted in the same form the dialogs take.
		return DF.format(so.processingDate);
	}

	static String rows(java.awt.List v) {
		// Each row ends with '|', so a single placeholder row reads "Click here to add order|".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.getItemCount(); i++)
			sb.append(v.getItem(i).trim().replaceAll(" +", " ")).append('|');
		return sb.toString();
	}

	static Transaction entry(String account, int i) {
		// A new TransactionIndex is built for each read, so it reflects the transactions currently
		// on file.
		Account a = Jabp.as.getAccount(account);
		return new TransactionIndex(a).getTransaction(a, i);
	}

	// ---- Standing orders

	@Test
	public void newOrdersOfEachPeriodListInDateOrder() throws Exception {
		start();
		StandingOrderView v = sov();
		assertEquals("Click here to add order", v.getItem(0));
		newOrder(order("Rent", "500", "01/03/2041", "Monthly"));
		newOrder(order("Milk", "3", "08/01/2041", "Weekly"));
		newOrder(order("Insurance", "240", "15/11/2041", "Yearly"));
		newOrder(order("Paper", "1.5", "02/01/2041", "Daily", "Interval", "2"));
		assertEquals("02/01 Paper -1.50 None D 2 Bank|08/01 Milk -3.00 None W 1 Bank|"
			+ "01/03 Rent -500.00 None M 1 Bank|15/11 Insurance -240.00 None Y 1 Bank|", rows(v));
		StandingOrder so = Jabp.sos.getStandingOrder("Insurance");
		assertEquals(0, so.period);
		assertEquals("15/11/2041", DF.format(so.startDate));
		assertEquals("31/12/2099", DF.format(so.endDate));
	}

	@Test
	public void transferOrderMakesThePair() throws Exception {
		start();
		sov();
		newOrder(order("Move", "100", "01/03/2041", "Monthly", "Category", "Transfer"));
		assertTrue(Driver.shown("Cannot create transfer - only one account"));
		assertEquals(0, Jabp.sos.size());
		newAccount("Savings", "0", "GBP");
		newOrder(order("Move", "100", "01/03/2041", "Monthly", "Category", "Transfer"),
			new String[] {"Transfer standing order", "Cancel"});
		assertEquals(0, Jabp.sos.size());
		newOrder(order("Move", "100", "01/03/2041", "Monthly", "Category", "Transfer"),
			new String[] {"Transfer standing order", "OK", "Account", "Savings"});
		StandingOrder so = Jabp.sos.getStandingOrder("Move (transfer)");
		assertEquals("Savings", so.account.name);
		assertEquals(100, so.amount, 1e-9);
		assertEquals("Transfer", so.category.name);
		assertEquals("01/03/2041", date(so));
		assertEquals(-100, Jabp.sos.getStandingOrder("Move").amount, 1e-9);
		assertEquals(2, Jabp.fm.sov.getItemCount());
		process("01/03/2041");
		assertEquals(900, Jabp.as.getAccount("Bank").current, 1e-9);
		assertEquals(100, Jabp.as.getAccount("Savings").current, 1e-9);
		assertEquals(0, Jabp.cs.getCategory("Transfer").current, 1e-9);
	}

	@Test
	public void aRecordThatCannotBeReadLeavesTheOrderFileAsItWas() throws Exception {
		start();
		sov();
		newOrder(order("Rent", "500", "01/03/2041", "Monthly"));
		newOrder(order("Gas", "40", "05/03/2041", "Monthly"));
		// Gas's name now starts with a byte that begins no UTF-8 character
		Jabp.sos.raf.seek(((DateIndexPosition) Jabp.sos.ht.get("Gas")).position + 3);
		Jabp.sos.raf.write(0x80);
		byte[] orders = Files.readAllBytes(Jabp.sos.af.toPath());
		// Compress runs on the event thread, like the menu command it stands for.
		Driver.onEdt(() -> Driver.menu("Compress"));
		assertArrayEquals(orders, Files.readAllBytes(Jabp.sos.af.toPath()));
		assertEquals(-500, Jabp.sos.getStandingOrder("Rent").amount, 1e-9);
		// An account rename rewrites the file the same way
		Driver.menu("Accounts");
		act(() -> {
			Jabp.fm.av.selected = 0;
			Jabp.fm.av.select(0);
			Jabp.fm.av.processEvent("Edit");
		}, new String[] {"Edit account", "OK", "Name", "Main"});
		assertArrayEquals(orders, Files.readAllBytes(Jabp.sos.af.toPath()));
		assertEquals(-500, Jabp.sos.getStandingOrder("Rent").amount, 1e-9);
	}

	@Test
	public void splitCategoryAndDuplicateNameAreRefused() throws Exception {
		start();
		StandingOrderView v = sov();
		newOrder(order("Rent", "500", "01/03/2041", "Monthly"));
		newOrder(order("Rent", "20", "01/04/2041", "Monthly"));
		assertTrue(Driver.shown("Standing Order Rent already exists"));
		newOrder(order("Shop", "20", "01/04/2041", "Monthly", "Category", "Split"));
		assertTrue(Driver.shown("Cannot use Split category"));
		assertEquals(1, Jabp.sos.size());
		assertEquals("01/03 Rent -500.00 None M 1 Bank|", rows(v));
	}

	@Test
	public void editChangesTheOrderOnItsRow() throws Exception {
		start();
		act(() -> ccv().processEvent("New"), currency("USD", "2"));
		StandingOrderView v = sov();
		newOrder(order("Rent", "500", "01/03/2041", "Monthly"));
		newOrder(order("Gas", "40", "05/03/2041", "Monthly", "Currency", "USD"));
		assertEquals(-20, Jabp.sos.getStandingOrder("Gas").amount, 1e-9);
		onOrderRow(0, "Edit", new String[] {"Edit standing order", "OK", "Name", "Home", "Amount", "550",
			"Period", "Weekly"});
		onOrderRow(1, "Edit", new String[] {"Edit standing order", "OK", "Reference", "gas"});
		assertEquals("01/03 Home -550.00 None W 1 Bank|05/03 Gas -20.00 None M 1 Bank|", rows(v));
		assertNull(Jabp.sos.getStandingOrder("Rent"));
		StandingOrder so = Jabp.sos.getStandingOrder("Home");
		assertEquals(-550, so.amount, 1e-9);
		assertEquals(2, so.period);
		so = Jabp.sos.getStandingOrder("Gas");
		assertEquals(-20, so.amount, 1e-9);
		assertEquals("USD", so.currency);
		assertEquals("gas", so.reference);
	}

	@Test
	public void deleteRemovesTheOrder() throws Exception {
		start();
		StandingOrderView v = sov();
		newOrder(order("Rent", "500", "01/03/2041", "Monthly"));
		newOrder(order("Gas", "40", "05/03/2041", "Monthly"));
		onOrderRow(0, "Delete", new String[] {"Delete", "OK"});
		assertNull(Jabp.sos.getStandingOrder("Rent"));
		assertEquals("05/03 Gas -40.00 None M 1 Bank|", rows(v));
		onOrderRow(0, "Delete", new String[] {"Delete", "OK"});
		assertEquals(0, Jabp.sos.size());
		assertEquals("Click here to add order|", rows(v));
	}

	@Test
	public void sortPutsOrdersInDateOrder() throws Exception {
		start();
		StandingOrderView v = sov();
		newOrder(order("Rent", "500", "01/03/2041", "Monthly"));
		newOrder(order("Gas", "40", "05/03/2041", "Monthly"));
		newOrder(order("Tax", "90", "09/03/2041", "Monthly"));
		onOrderRow(0, "Edit", new String[] {"Edit standing order", "OK", "Processing Date", "07/03/2041"});
		assertTrue(rows(v), rows(v).startsWith("07/03 Rent"));
		onOrderRow(0, "Sort");
		assertEquals("05/03 Gas -40.00 None M 1 Bank|07/03 Rent -500.00 None M 1 Bank|"
			+ "09/03 Tax -90.00 None M 1 Bank|", rows(v));
	}

	@Test
	public void rowsKeepTheirOrdersWhenANewOrderFollowsADateEdit() throws Exception {
		start();
		StandingOrderView v = sov();
		newOrder(order("Rent", "500", "01/03/2041", "Monthly"));
		newOrder(order("Gas", "40", "05/03/2041", "Monthly"));
		onOrderRow(0, "Edit", new String[] {"Edit standing order", "OK", "Processing Date", "10/03/2041"});
		newOrder(order("Tax", "90", "07/03/2041", "Monthly"));
		assertEquals("10/03 Rent -500.00 None M 1 Bank|05/03 Gas -40.00 None M 1 Bank|"
			+ "07/03 Tax -90.00 None M 1 Bank|", rows(v));
		onOrderRow(0, "Delete", new String[] {"Delete", "OK"});
		assertNull(Jabp.sos.getStandingOrder("Rent"));
		assertEquals("05/03 Gas -40.00 None M 1 Bank|07/03 Tax -90.00 None M 1 Bank|", rows(v));
		restart();
		assertEquals("05/03 Gas -40.00 None M 1 Bank|07/03 Tax -90.00 None M 1 Bank|", rows(sov()));
	}

	@Test
	public void processPostsDueEntriesMovesDatesAndDropsEndedOrders() throws Exception {
		start();
		StandingOrderView v = sov();
		newOrder(order("Rent", "100", "15/01/2041", "Monthly"));
		newOrder(order("Gym", "10", "01/02/2041", "Weekly", "End Date", "14/02/2041"));
		newOrder(order("Pay", "2000", "25/02/2041", "Monthly", "DR/CR", "Credit"));
		process("28/02/2041");
		assertEquals("15/03 Rent -100.00 None M 1 Bank|25/03 Pay 2,000.00 None M 1 Bank|", rows(v));
		assertEquals("15/03/2041", date(Jabp.sos.getStandingOrder("Rent")));
		assertNull(Jabp.sos.getStandingOrder("Gym"));
		assertEquals(2780, Jabp.as.getAccount("Bank").current, 1e-9);
		assertEquals(-1780, Jabp.cs.getCategory("None").current, 1e-9);
		assertEquals(5, new TransactionIndex(Jabp.as.getAccount("Bank")).size());
		Transaction t = entry("Bank", 3);
		assertEquals("Rent", t.description);
		assertEquals("15/02/2041", DF.format(t.transactionDate));
		Driver.menu("Accounts");
		assertTrue(Jabp.fm.av.getItem(0), Jabp.fm.av.getItem(0).contains("2,780.00"));
	}

	@Test
	public void dueOrdersAtStartAreDeferredOrProcessed() throws Exception {
		start();
		sov();
		String due = DF.format(new Date(System.currentTimeMillis() - 3 * 86400000L));
		newOrder(order("Rent", "100", due, "Monthly"));
		restart(new String[] {"Jabp message", "Defer"});
		assertEquals(1000, Jabp.as.getAccount("Bank").current, 1e-9);
		assertEquals(due, date(Jabp.sos.getStandingOrder("Rent")));
		restart(new String[] {"Jabp message", "Process"});
		assertEquals(900, Jabp.as.getAccount("Bank").current, 1e-9);
		assertEquals(100, Jabp.cs.getCategory("None").current, 1e-9);
		assertTrue(Jabp.sos.getStandingOrder("Rent").processingDate.after(new Date()));
		assertTrue(Jabp.fm.av.getItem(0), Jabp.fm.av.getItem(0).contains("900.00"));
		String totals = ((Label) Jabp.fm.avhp2.getComponent(0)).getText();
		assertTrue(totals, totals.contains("900.00"));
	}

	@Test
	public void monthlyOrdersReturnToTheirDayAfterShortMonths() throws Exception {
		start();
		sov();
		newOrder(order("Rent", "100", "31/01/2041", "Monthly"));
		newOrder(order("Fee", "1", "31/12/2040", "Monthly", "Interval", "2"));
		process("01/05/2041");
		assertEquals("31/05/2041", date(Jabp.sos.getStandingOrder("Rent")));
		assertEquals("30/06/2041", date(Jabp.sos.getStandingOrder("Fee")));
		StringBuilder posted = new StringBuilder();
		for (int i = 0; i < 7; i++)
			posted.append(DF.format(entry("Bank", i).transactionDate)).append(' ');
		assertEquals("31/12/2040 31/01/2041 28/02/2041 28/02/2041 31/03/2041 30/04/2041 30/04/2041 ",
			posted.toString());
	}

	@Test
	public void anOrderGoesOnlyWhenItsNextDateIsPastItsEnd() throws Exception {
		start();
		sov();
		newOrder(order("Ends", "10", "15/01/2041", "Monthly", "End Date", "15/03/2041"));
		newOrder(order("Stays", "1", "15/01/2041", "Monthly", "End Date", "15/04/2041"));
		int length = Jabp.sos.calculateStandingOrderLength(Jabp.sos.getStandingOrder("Ends"));
		long reclaim = Jabp.jp.reclaimSpace;
		process("20/03/2041");
		assertNull(Jabp.sos.getStandingOrder("Ends"));
		assertEquals(reclaim + length, Jabp.jp.reclaimSpace);
		assertEquals("15/04/2041", date(Jabp.sos.getStandingOrder("Stays")));
		assertEquals(1000 - 33, Jabp.as.getAccount("Bank").current, 1e-9);
	}

	// ---- Investments

	@Test
	public void newInvestmentShowsWithTotalAndNegativesAreRefused() throws Exception {
		start();
		InvestmentView v = iv();
		assertEquals("Click here to add investment", v.getItem(0));
		act(() -> v.processEvent("New"), investment("Acme", "100", "2.50", "GBP"));
		act(() -> v.processEvent("New"), investment("Bolt", "-1", "2", "GBP"));
		assertTrue(Driver.shown("Holding cannot be negative"));
		act(() -> v.processEvent("New"), investment("Bolt", "1", "-2", "GBP"));
		assertTrue(Driver.shown("Price cannot be negative"));
		assertEquals("Acme 100 2.50 250.00|", rows(v));
		assertTrue(total(), total().matches("Total value +250.00"));
		assertEquals(1, Jabp.is.size());
	}

	@Test
	public void priceMovesValueAndTotal() throws Exception {
		start();
		InvestmentView v = iv();
		act(() -> v.processEvent("New"), investment("Acme", "100", "2.50", "GBP"));
		act(() -> v.processEvent("New"), investment("Bolt", "10", "1", "GBP"));
		onInvestment(1, "Price", new String[] {"Update price", "OK", "New Price", "3", "New Date", "01/02/2041"});
		assertEquals("Bolt 10 1.00 10.00|Acme 100 3.00 300.00|", rows(v));
		assertTrue(total(), total().endsWith(" 310.00"));
		assertEquals("01/02/2041", DF.format(Jabp.is.getInvestment("Acme").priceDate));
	}

	@Test
	public void editChangesInvestmentAndTotal() throws Exception {
		start();
		InvestmentView v = iv();
		act(() -> v.processEvent("New"), investment("Acme", "100", "2.50", "GBP"));
		onInvestment(0, "Edit", new String[] {"Edit investment", "OK", "Name", "Acme plc", "Holding", "40"});
		assertEquals("Acme plc 40 2.50 100.00|", rows(v));
		assertTrue(total(), total().endsWith(" 100.00"));
		assertNull(Jabp.is.getInvestment("Acme"));
		assertEquals(40, Jabp.is.getInvestment("Acme plc").holding, 1e-9);
	}

	@Test
	public void deleteRemovesInvestmentAndItsValue() throws Exception {
		start();
		InvestmentView v = iv();
		act(() -> v.processEvent("New"), investment("Acme", "100", "2.50", "GBP"));
		act(() -> v.processEvent("New"), investment("Bolt", "10", "1", "GBP"));
		onInvestment(1, "Delete", new String[] {"Delete", "OK"});
		assertEquals("Bolt 10 1.00 10.00|", rows(v));
		assertTrue(total(), total().endsWith(" 10.00"));
		onInvestment(0, "Delete", new String[] {"Delete", "OK"});
		assertEquals("Click here to add investment|", rows(v));
		assertTrue(total(), total().endsWith(" 0.00"));
	}

	@Test
	public void sortListsInvestmentsAToZ() throws Exception {
		start();
		InvestmentView v = iv();
		for (String name : new String[] {"Bolt", "acme", "Cog"})
			act(() -> v.processEvent("New"), investment(name, "1", "1", "GBP"));
		onInvestment(0, "Sort");
		assertEquals("acme 1 1.00 1.00|Bolt 1 1.00 1.00|Cog 1 1.00 1.00|", rows(v));
		assertTrue(total(), total().endsWith(" 3.00"));
	}

	@Test
	public void investmentValueIsHoldingTimesPriceOverRate() throws Exception {
		start();
		act(() -> ccv().processEvent("New"), currency("USD", "2"));
		InvestmentView v = iv();
		act(() -> v.processEvent("New"), investment("Acme", "100", "3", "USD"));
		assertEquals(150, Jabp.is.getInvestment("Acme").value, 1e-9);
		onInvestment(0, "Price", new String[] {"Update price", "OK", "New Price", "4"});
		assertEquals(200, Jabp.is.getInvestment("Acme").value, 1e-9);
		onInvestment(0, "Edit", new String[] {"Edit investment", "OK", "Holding", "50"});
		assertEquals(100, Jabp.is.getInvestment("Acme").value, 1e-9);
		CurrencyView c = ccv();
		onCurrency(c, 1, "Edit", new String[] {"Edit currency", "OK", "Foreign amount", "4"});
		assertEquals(50, Jabp.is.getInvestment("Acme").value, 1e-9);
		assertTrue(total(), iv().getItem(0).endsWith(" 50.00") && total().endsWith(" 50.00"));
	}

	// ---- Currencies

	@Test
	public void newCurrencyListsAToZAndDuplicateIsRefused() throws Exception {
		start();
		CurrencyView v = ccv();
		act(() -> v.processEvent("New"), currency("USD", "1.5"));
		act(() -> v.processEvent("New"), currency("EUR", "2"));
		act(() -> v.processEvent("New"), currency("USD", "9"));
		assertTrue(Driver.shown("Currency USD already exists"));
		assertEquals("EUR 2.0000|GBP 1.0000|USD 1.5000|", rows(v));
		assertEquals(1.5, Jabp.ccys.getCurrency("USD").rate, 1e-9);
	}

	@Test
	public void editCarriesTheCodeToAccountsAndAdjustsEachAccountInIt() throws Exception {
		start();
		act(() -> ccv().processEvent("New"), currency("USD", "2"));
		newAccount("Dollars", "100", "USD");
		newAccount("Cash", "30", "USD");
		CurrencyView v = ccv();
		onCurrency(v, 1, "Edit", new String[] {"Edit currency", "OK", "Code", "USX", "Foreign amount", "2.5"});
		assertEquals("GBP 1.0000|USX 2.5000|", rows(v));
		for (String name : new String[] {"Dollars", "Cash"}) {
			assertEquals("USX", Jabp.as.getAccount(name).currency);
			assertEquals("FX Adjustment", entry(name, 0).description);
		}
		assertEquals(0, new TransactionIndex(Jabp.as.getAccount("Bank")).size());
	}

	@Test
	public void fxAdjustmentKeepsTheForeignBalanceAtTheNewRate() throws Exception {
		start();
		act(() -> ccv().processEvent("New"), currency("USD", "2"));
		newAccount("Dollars", "100", "USD");
		assertEquals(50, Jabp.as.getAccount("Dollars").current, 1e-9);
		onCurrency(ccv(), 1, "Edit", new String[] {"Edit currency", "OK", "Foreign amount", "2.5"});
		Transaction t = entry("Dollars", 0);
		assertEquals(-10, t.amount, 1e-9);
		assertTrue(t.reconciled);
		Account a = Jabp.as.getAccount("Dollars");
		assertEquals(40, a.current, 1e-9);
		assertEquals(40, a.reconciled, 1e-9);
		assertEquals(10, Jabp.cs.getCategory("FX Adjustment").current, 1e-9);
		assertEquals(1000, Jabp.as.getAccount("Bank").current, 1e-9);
	}

	@Test
	public void deleteIsRefusedForHomeAndCurrenciesInUse() throws Exception {
		start();
		CurrencyView v = ccv();
		for (String code : new String[] {"USD", "EUR", "CHF"})
			act(() -> v.processEvent("New"), currency(code, "2"));
		newAccount("Dollars", "100", "USD");
		act(() -> iv().processEvent("New"), investment("Acme", "1", "1", "EUR"));
		CurrencyView w = ccv();
		String[] sure = {"Delete", "OK"};
		onCurrency(w, 2, "Delete", sure);
		assertTrue(Driver.shown("Cannot delete home currency"));
		onCurrency(w, 3, "Delete", sure);
		assertTrue(Driver.shown("Currency used by account"));
		onCurrency(w, 1, "Delete", sure);
		assertTrue(Driver.shown("Currency used by investment"));
		onCurrency(w, 0, "Delete", sure);
		assertEquals("EUR 2.0000|GBP 1.0000|USD 2.0000|", rows(w));
		assertNull(Jabp.ccys.getCurrency("CHF"));
	}

	@Test
	public void sortListsCurrenciesAToZ() throws Exception {
		start();
		CurrencyView v = ccv();
		act(() -> v.processEvent("New"), currency("USD", "2"));
		onCurrency(v, 1, "Edit", new String[] {"Edit currency", "OK", "Code", "AUD"});
		assertEquals("GBP 1.0000|AUD 2.0000|", rows(v));
		onCurrency(v, 0, "Sort");
		assertEquals("AUD 2.0000|GBP 1.0000|", rows(v));
		// New sorts the store, so all the rows follow it, also after a rename left them unsorted
		onCurrency(v, 0, "Edit", new String[] {"Edit currency", "OK", "Code", "ZAR"});
		act(() -> v.processEvent("New"), currency("EUR", "3"));
		assertEquals("EUR 3.0000|GBP 1.0000|ZAR 2.0000|", rows(v));
		onCurrency(v, 2, "Delete", new String[] {"Delete", "OK"});
		assertNull(Jabp.ccys.getCurrency("ZAR"));
		assertEquals("EUR 3.0000|GBP 1.0000|", rows(v));
	}

	// ---- Close and restart

	@Test
	public void allOfItSurvivesACloseAndRestart() throws Exception {
		start();
		act(() -> ccv().processEvent("New"), currency("USD", "2"));
		newAccount("Dollars", "100", "USD");
		sov();
		newOrder(order("Rent", "500", "01/03/2041", "Monthly"));
		newOrder(order("Gym", "10", "01/02/2041", "Weekly"));
		newOrder(order("Tax", "90", "01/01/2041", "Yearly"));
		onOrderRow(0, "Delete", new String[] {"Delete", "OK"});
		onOrderRow(0, "Edit", new String[] {"Edit standing order", "OK", "Name", "Gym club"});
		process("20/02/2041");
		InvestmentView v = iv();
		act(() -> v.processEvent("New"), investment("Acme", "100", "3", "USD"));
		act(() -> v.processEvent("New"), investment("Bolt", "10", "1", "GBP"));
		act(() -> v.processEvent("New"), investment("Cog", "1", "1", "GBP"));
		onInvestment(2, "Price", new String[] {"Update price", "OK", "New Price", "4"});
		onInvestment(1, "Edit", new String[] {"Edit investment", "OK", "Holding", "20"});
		onInvestment(0, "Delete", new String[] {"Delete", "OK"});
		onCurrency(ccv(), 1, "Edit", new String[] {"Edit currency", "OK", "Foreign amount", "4"});
		restart();
		assertEquals("22/02 Gym club -10.00 None W 1 Bank|01/03 Rent -500.00 None M 1 Bank|", rows(sov()));
		assertEquals("Bolt 20 1.00 20.00|Acme 100 4.00 100.00|", rows(iv()));
		assertTrue(total(), total().endsWith(" 120.00"));
		assertEquals("GBP 1.0000|USD 4.0000|", rows(ccv()));
		assertEquals("GBP", Jabp.homeCurrency.code);
		assertEquals("USD", Jabp.as.getAccount("Dollars").currency);
		assertEquals(25, Jabp.as.getAccount("Dollars").current, 1e-9);
		assertEquals(1000 - 30, Jabp.as.getAccount("Bank").current, 1e-9);
	}

	@Test
	public void aKilledRunRebuildsOrderAndInvestmentIndexes() throws Exception {
		start();
		restart();
		sov();
		newOrder(order("Rent", "500", "01/03/2041", "Monthly"));
		newOrder(order("Gym", "10", "01/02/2041", "Weekly"));
		onOrderRow(1, "Edit", new String[] {"Edit standing order", "OK", "Amount", "600"});
		InvestmentView v = iv();
		act(() -> v.processEvent("New"), investment("Acme", "100", "3", "GBP"));
		act(() -> v.processEvent("New"), investment("Bolt", "10", "1", "GBP"));
		onInvestment(1, "Edit", new String[] {"Edit investment", "OK", "Holding", "50"});
		Driver.closeWindows();
		Driver.onEdt(() -> Driver.start(new String[] {"Jabp message", "OK"}));
		assertEquals("01/02 Gym -10.00 None W 1 Bank|01/03 Rent -600.00 None M 1 Bank|", rows(sov()));
		assertEquals("Acme 50 3.00 150.00|Bolt 10 1.00 10.00|", rows(iv()));
		assertTrue(total(), total().endsWith(" 160.00"));
	}
}
