package Jabp;

/**
 * Asks for the password in its own thread while the files open. The program ends when the check
 * fails; Jabp.openExistingFile waits for this thread before showing the accounts.
 */
class PasswordCheck extends Thread {

	PasswordCheck() {
		start();
	}

	public void run() {
		if (!Jabp.fm.checkPassword())
			System.exit(0);
	}
}
