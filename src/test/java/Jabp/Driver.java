package Jabp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.awt.Choice;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

/**
 * Plays the user for the tests: answers the program's modal dialogs from another thread, starts
 * and closes the program, and reads the messages it shows. Each step is {dialog title, button,
 * field label, value, ...}; a value sets a text field or picks a choice item.
 */
class Driver implements Runnable {

	static volatile boolean exited;

	// The program ends itself with System.exit; a test sees that as a SecurityException instead
	static {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {}

			public void checkExit(int status) {
				for (StackTraceElement e : Thread.currentThread().getStackTrace())
					if (e.getClassName().startsWith("Jabp.") && !e.getClassName().startsWith("Jabp.Driver")) {
						exited = true;
						throw new SecurityException("exit");
					}
			}
		});
	}

	String[][] steps;
	Thread thread = new Thread(this);
	volatile int answered;
	volatile Throwable failure;

	static Driver answer(String[]... steps) {
		Driver d = new Driver();
		d.steps = steps;
		d.thread.setDaemon(true);
		d.thread.start();
		return d;
	}

	public void run() {
		try {
			for (String[] step : steps) {
				DialogManager dm = waitFor(step[0]);
				for (int i = 2; i < step.length; i += 2)
					set(dm, step[i], step[i + 1]);
				EventQueue.invokeAndWait(() -> dm.press(step[1]));
				answered++;
			}
		}
		catch (Throwable t) {
			failure = t;
		}
	}

	// Waits until every step has been answered
	void finish() throws Exception {
		thread.join(30000);
		if (failure != null)
			throw new AssertionError(failure);
		assertEquals("dialogs answered", steps.length, answered);
	}

	static DialogManager waitFor(String title) throws Exception {
		for (int n = 0; n < 500; n++) {
			for (Window w : Window.getWindows())
				if (w instanceof DialogManager && w.isShowing() && title.equals(((DialogManager) w).getTitle())) {
					// A dialog hidden while it is still being shown can leave its caller waiting
					Thread.sleep(100);
					return (DialogManager) w;
				}
			Thread.sleep(20);
		}
		throw new AssertionError("no dialog \"" + title + "\"");
	}

	static void set(DialogManager dm, String label, String value) {
		Component[] c = dm.fields.getComponents();
		for (int i = 0; i < c.length - 1; i++) {
			if (!(c[i] instanceof Label) || !((Label) c[i]).getText().equals(label))
				continue;
			if (c[i + 1] instanceof TextField)
				((TextField) c[i + 1]).setText(value);
			else {
				((Choice) c[i + 1]).select(value);
				assertEquals(label, value, ((Choice) c[i + 1]).getSelectedItem());
			}
			return;
		}
		fail("no field \"" + label + "\" in " + dm.getTitle());
	}

	// True when a message window with this text was shown and is not yet collected
	static boolean shown(String text) {
		for (Window w : Window.getWindows())
			if (w instanceof UntimedMessage && ((Label) w.getComponent(0)).getText().trim().equals(text))
				return true;
		return false;
	}

	interface Action {
		void run() throws Exception;
	}

	/**
	 * Runs on the event thread, as the program's listeners run. A modal dialog shown there answers
	 * a press only once its own event loop runs, so no press is lost.
	 */
	static void onEdt(Action a) throws Exception {
		Throwable[] thrown = new Throwable[1];
		EventQueue.invokeAndWait(() -> {
			try {
				a.run();
			}
			catch (Throwable t) {
				thrown[0] = t;
			}
		});
		if (thrown[0] instanceof Exception)
			throw (Exception) thrown[0];
		if (thrown[0] != null)
			throw (Error) thrown[0];
	}

	// Runs a user action on the event thread while the driver answers the dialogs it opens
	static void act(Action a, String[]... steps) throws Exception {
		Driver d = answer(steps);
		onEdt(a);
		d.finish();
	}

	// A fresh home folder; its path has no "_" or "."
	static File newHome() throws Exception {
		closeWindows();
		File home = Files.createTempDirectory("jabp").toFile();
		System.setProperty("user.home", home.getPath());
		exited = false;
		return home;
	}

	// Starts the program and answers the dialogs it shows on the way
	static void start(String[]... steps) throws Exception {
		Driver d = answer(steps);
		Jabp.main(new String[0]);
		d.finish();
	}

	// A first start that makes the file MyJabp with home currency GBP and the account Bank
	static void firstStart(String balance) throws Exception {
		start(new String[] {"Welcome", "OK"},
			new String[] {"New Jabp file", "OK", "Enter a filename", "MyJabp"},
			new String[] {"Home currency", "OK", "Code", "GBP", "Description", "Pound"},
			new String[] {"New account", "OK", "Name", "Bank", "Opening balance", balance});
	}

	// File > Close, whose exit is caught, then the windows go as the program's would
	static void close() {
		try {
			menu("Close");
			fail("Close did not end the program");
		}
		catch (SecurityException e) {}
		exited = false;
		closeWindows();
	}

	static void menu(String item) {
		Jabp.fm.actionPerformed(new ActionEvent(Jabp.fm, ActionEvent.ACTION_PERFORMED, item));
	}

	static void closeWindows() {
		for (Window w : Window.getWindows())
			w.dispose();
	}
}
