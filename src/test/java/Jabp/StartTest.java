/*
 * Tests start-up, menus, views, sorting and dialogs by driving the real program through Driver,
 * which feeds queued answers to each dialog as it opens. Each answer array gives a dialog title,
 * the button to press, then field name and value pairs. A test first makes a fresh home folder
 * with Driver.newHome, then starts Jabp, then reads the static state it leaves on Jabp, Jabp.fm
 * and the files on disk. For an action that opens a dialog, the answers are queued with
 * Driver.answer before the action is triggered, and finish is called after it.
 */
package Jabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The start, the frame and its menus.
 */
public class StartTest {

	/**
	 * Caps each test at 120 seconds, so a dialog left waiting for input fails the test instead of
	 * hanging the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	/**
	 * Casts the first child of the header panel to Label, so a panel laid out any other way throws
	 * ClassCastException.
	 */
	static String label(Component hp) {
		return ((Label) ((HeaderPanel) hp).getComponent(0)).getText();
	}

	/**
	 * Returns whichever component the frame's BorderLayout holds in a region; the tests use NORTH
	 * for the header, CENTER for the view and SOUTH for the totals.
	 */
	static Component shown(String where) {
		return ((BorderLayout) Jabp.fm.getLayout()).getLayoutComponent(where);
	}

	/**
	 * Calendar.add rolls over month and year ends, so inDays(45) is always forty-five days ahead
	 * in the dd/MM/yyyy form the dialogs take.
	 */
	static String inDays(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return new SimpleDateFormat("dd/MM/yyyy").format(c.getTime());
	}

	/**
	 * Answers are queued before "New" reaches the standing order view, because that event opens
	 * the dialog they answer.
	 */
	static void newOrder(String name, String amount, String date) throws Exception {
		Driver d = Driver.answer(new String[] {"New standing order", "OK", "Name", name, "Amount", amount,
			"Processing Date", date, "Period", "Monthly"});
		Jabp.fm.sov.processEvent("New");
		d.finish();
	}

	@Test
	public void firstRunAsksForFileCurrencyAndAccount() throws Exception {
		// Only the typed name is cut at "_" or ".", not the folders above it
		File home = new File(Driver.newHome(), "my_home.d");
		// The home folder name holds an underscore and a dot, so the asserts below show that only
		// the typed filename is trimmed.
		System.setProperty("user.home", home.getPath());
		// The empty filename makes the program show an error and ask again, so the second filename
		// answer is the one used.
		Driver.start(new String[] {"Welcome", "OK"},
			new String[] {"New Jabp file", "OK", "Enter a filename", ""},
			new String[] {"New Jabp file", "OK", "Enter a filename", "MyJabp.jabp"},
			new String[] {"Home currency", "OK", "Code", "GBP", "Description", "Pound"},
			new String[] {"New account", "OK", "Name", "Bank", "Opening balance", "1000"});
		assertTrue(Driver.shown("You must specify a filename"));
		// jabpFile holds the base path with no extension; each data file adds its own suffix, such
		// as _AccountFile.jabp.
		assertEquals(new File(home, "Jabp/MyJabp"), Jabp.jabpFile);
		assertTrue(new File(home, "Jabp/MyJabp_AccountFile.jabp").exists());
		assertEquals(1, Jabp.fm.av.getItemCount());
		assertTrue(Jabp.fm.av.getItem(0).startsWith("Bank "));
		// The label text is passed as the failure message so a wrong total is shown when the check
		// fails.
		assertTrue(label(Jabp.fm.avhp2), label(Jabp.fm.avhp2).contains("1,000.00"));
		assertTrue(Jabp.fm.av.isShowing());
		Driver.closeWindows();
	}

	@Test
	public void secondStartOpensTheSameFileWithoutDialogs() throws Exception {
		File home = Driver.newHome();
		Driver.firstStart("1000");
		Driver.close();
		// The integrity check file is present after a normal close; the next test relies on its
		// absence to mark a killed run.
		assertTrue(new File(home, "Jabp/MyJabp_IntegrityCheck.jabp").exists());
		// Any dialog here would block the start until the timeout
		Driver.start();
		assertEquals(new File(home, "Jabp/MyJabp"), Jabp.jabpFile);
		assertEquals("GBP", Jabp.homeCurrency.code);
		assertEquals(1000.0, Jabp.as.getAccount("Bank").current, 0.001);
		assertTrue(Jabp.fm.av.getItem(0).contains("1,000.00"));
		assertTrue(label(Jabp.fm.avhp2).contains("1,000.00"));
		Driver.closeWindows();
	}

	@Test
	public void killedRunIsReportedAndItsIndexesRebuilt() throws Exception {
		File home = Driver.newHome();
		Driver.firstStart("1000");
		Driver.close();
		Driver.start();
		Driver d = Driver.answer(new String[] {"New account", "OK", "Name", "Cash", "Opening balance", "50"});
		Jabp.fm.av.processEvent("New");
		d.finish();
		// Killed: nothing is closed, so the account index on disk still lacks Cash
		Driver.closeWindows();
		// Closing only the windows skips the normal close, so no integrity check file is written.
		assertFalse(new File(home, "Jabp/MyJabp_IntegrityCheck.jabp").exists());

		// The missing check makes the next start show a message, which is answered with OK before
		// the indexes are rebuilt.
		Driver.start(new String[] {"Jabp message", "OK"});
		assertEquals(2, Jabp.as.size());
		assertEquals(50.0, Jabp.as.getAccount("Cash").open, 0.001);
		assertEquals(2, Jabp.fm.av.getItemCount());
		// The total is 1000 from Bank plus 50 from Cash, which gives 1,050.00.
		assertTrue(label(Jabp.fm.avhp2).contains("1,050.00"));
		Driver.close();
		// The rebuilt index was saved: the next start needs no rebuild and finds both
		Driver.start();
		assertEquals(2, Jabp.as.size());
		Driver.closeWindows();
	}

	@Test
	public void passwordIsAskedAtStartThreadedOrNot() throws Exception {
		Driver.newHome();
		Driver.firstStart("1000");
		Driver d = Driver.answer(new String[] {"Password", "OK", "New password", "secret"});
		Driver.menu("Password");
		d.finish();
		try {
			// Runs once with the password check unthreaded (0) and once threaded (1).
			for (int thread = 0; thread < 2; thread++) {
				// The setting is saved at close and read back at the next start
				JabpProperties.passwordThread = thread;
				Driver.close();
				Driver.start(new String[] {"Password", "OK", "Password", "secret"});
				assertFalse(Driver.exited);
				assertEquals(1, Jabp.as.size());
			}
			// Unthreaded, a wrong password reaches this thread as a SecurityException, and
			// Driver.exited records the exit.
			JabpProperties.passwordThread = 0;
			Driver.close();
			try {
				Driver.start(new String[] {"Password", "OK", "Password", "wrong"});
				fail("a wrong password opened the file");
			}
			catch (SecurityException e) {}
			assertTrue(Driver.exited);

			// Threaded, the check ends the program from its own thread
			Driver.newHome();
			Driver.firstStart("1000");
			// Sets the password directly rather than through the menu, so it is saved at the close
			// below.
			Jabp.password = "secret";
			JabpProperties.passwordThread = 1;
			Driver.close();
			Driver.start(new String[] {"Password", "OK", "Password", "wrong"});
			assertTrue(Driver.exited);
		}
		finally {
			// Leaves passwordThread at 1 whether the test passes or fails, so later tests start
			// with the same setting.
			JabpProperties.passwordThread = 1;
			Driver.closeWindows();
		}
	}

	@Test
	public void viewMenuShowsEveryViewWithItsHeaderAndTotals() throws Exception {
		Driver.newHome();
		Driver.firstStart("1000");
		Driver.menu("Categories");
		assertEquals(Jabp.fm.cv, shown(BorderLayout.CENTER));
		assertTrue(label(shown(BorderLayout.NORTH)).contains("Current"));
		assertTrue(label(shown(BorderLayout.SOUTH)).startsWith("Totals"));

		Driver.menu("Standing Orders");
		assertEquals(Jabp.fm.sov, shown(BorderLayout.CENTER));
		// With no orders, the standing order view lists only its prompt row.
		assertEquals("Click here to add order", Jabp.fm.sov.getItem(0));
		assertTrue(label(shown(BorderLayout.NORTH)).contains("Account"));

		Driver.menu("Investments");
		assertEquals(Jabp.fm.iv, shown(BorderLayout.CENTER));
		assertTrue(label(shown(BorderLayout.SOUTH)).contains("Total value"));

		Driver.menu("Currencies");
		assertTrue(((CurrencyView) shown(BorderLayout.CENTER)).getItem(0).startsWith("GBP"));
		assertTrue(label(shown(BorderLayout.NORTH)).contains("Rate"));

		Driver d = Driver.answer(new String[] {"Find options", "OK", "Find type", "Unreconciled"});
		Driver.menu("Find");
		d.finish();
		assertEquals(Jabp.fm.fv, shown(BorderLayout.CENTER));
		assertTrue(label(shown(BorderLayout.SOUTH)).contains("Total"));

		d = Driver.answer(new String[] {"Help topics", "OK", "Topic", "View>Accounts"});
		Driver.menu("Help");
		d.finish();
		HelpView hv = (HelpView) shown(BorderLayout.CENTER);
		assertTrue(hv.ta.getText().startsWith("View>Accounts"));
		// Cancel on the help view brings the accounts view back to the centre.
		hv.actionPerformed(new ActionEvent(hv, ActionEvent.ACTION_PERFORMED, "Cancel"));
		assertEquals(Jabp.fm.av, shown(BorderLayout.CENTER));
		assertTrue(label(shown(BorderLayout.SOUTH)).contains("1,000.00"));
		Driver.closeWindows();
	}

	@Test
	public void compressDropsDeletedOrdersAndFutureBalanceAddsDueOrders() throws Exception {
		File home = Driver.newHome();
		Driver.firstStart("1000");
		Driver.menu("Standing Orders");
		newOrder("Rent", "100", inDays(10));
		newOrder("Gym", "30", inDays(20));
		Driver d = Driver.answer(new String[] {"Delete", "OK"});
		// Rows run in the reverse of index order; with two orders and Gym at index 1, row is 2 - 1
		// - 1 = 0.
		int row = Jabp.sos.size() - 1 - ((DateIndexPosition) Jabp.sos.ht.get("Gym")).index;
		// Both iSelected and the list selection are set, so the Delete event acts on the Gym row.
		Jabp.fm.sov.iSelected = row;
		Jabp.fm.sov.select(row);
		Jabp.fm.sov.processEvent("Delete");
		d.finish();

		Driver.menu("Compress");
		File orders = new File(home, "Jabp/MyJabp_StandingOrderFile.jabp");
		StandingOrder rent = Jabp.sos.getStandingOrder("Rent");
		// After compressing, the file length equals exactly the length of Rent, so the deleted Gym
		// record is gone.
		assertEquals(Jabp.sos.calculateStandingOrderLength(rent), orders.length());
		// The order was entered as 100, but it is stored as -100.
		assertEquals(-100.0, rent.amount, 0.001);

		// Rent falls due on day 10 and a month later, both before day 45
		Thread menu = new Thread(() -> Driver.menu("Future Balance"));
		menu.start();
		Driver.answer(new String[] {"Future balance", "OK", "Account", "Bank", "Date", inDays(45)}).finish();
		DialogManager result = Driver.waitFor("Future balance");
		// The second component of the result dialog's fields holds the computed balance.
		Label value = (Label) result.fields.getComponent(1);
		// OK is pressed on the event thread, then the menu thread is joined so its work is
		// finished before the assert.
		EventQueue.invokeAndWait(() -> result.press("OK"));
		menu.join();
		// The balance is 1000 - 100 - 100 = 800.00.
		assertEquals("800.00", value.getText());
		Driver.closeWindows();
	}

	@Test
	public void sortOrders() {
		Vector v = new Vector();
		v.add("pear");
		v.add("Apple");
		v.add("banana");
		v.add("Zebra");
		// Sorts indexes 0 to 2 inclusive, ignoring case, in ascending order; Zebra at index 3
		// stays where it is.
		Sort.sortString(v, 0, 2, false);
		assertEquals("[Apple, banana, pear, Zebra]", v.toString());
		// Passing true sorts all four entries in descending order.
		Sort.sortString(v, 0, 3, true);
		assertEquals("[Zebra, pear, banana, Apple]", v.toString());

		// Dates latest first, names moving with them
		Vector dates = new Vector();
		Vector names = new Vector();
		dates.add(new Date(1000));
		names.add("a");
		dates.add(new Date(3000));
		names.add("c");
		dates.add(new Date(1000));
		names.add("b");
		// With false, dates come latest first; a and b share a date, and b ends up before a.
		Sort.sortDateName(dates, names, 0, 2, false);
		assertEquals("[c, b, a]", names.toString());
		assertEquals(new Date(3000), dates.get(0));
	}

	@Test
	public void dialogAnswersCancelForTheCloseBoxAndEnterForTheFirstButton() throws Exception {
		Driver.newHome();
		// A DialogManager is built here on its own, without starting the program.
		DialogManager dm = new DialogManager("Test");
		TextField tf = dm.addTextField("Amount", "1,234.50");
		dm.addOKCancelButtons();
		// centerShow blocks until the dialog closes, so another thread waits for it to open and
		// then sends the close-box event.
		Thread closer = new Thread(() -> {
			try {
				Driver.waitFor("Test");
				EventQueue.invokeAndWait(() -> dm.dispatchEvent(new WindowEvent(dm, WindowEvent.WINDOW_CLOSING)));
			}
			catch (Exception e) {}
		});
		closer.start();
		dm.centerShow();
		// Closing the dialog with its close box counts as pressing Cancel.
		assertEquals("Cancel", dm.checkButtonText());
		assertFalse(dm.checkButtons());

		closer = new Thread(() -> {
			try {
				Driver.waitFor("Test");
				// An action event on the text field, as Enter sends, presses the first button, OK.
				EventQueue.invokeAndWait(() -> tf.dispatchEvent(new ActionEvent(tf, ActionEvent.ACTION_PERFORMED, "")));
			}
			catch (Exception e) {}
		});
		closer.start();
		dm.centerShow();
		dm.dispose();
		assertEquals("OK", dm.checkButtonText());
		assertTrue(dm.checkButtons());
		// The grouping comma is accepted, so "1,234.50" reads as 1234.5.
		assertEquals(1234.5, dm.getUserDouble(tf), 0.001);
		tf.setText("12x");
		// Text that does not parse reads as 0.0 rather than throwing.
		assertEquals(0.0, dm.getUserDouble(tf), 0.0);
		assertNotNull(dm.getUserText(tf));
	}
}
