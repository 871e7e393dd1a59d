package Jabp;

/**
 * A message that removes itself after two seconds.
 */
class TimedMessage extends UntimedMessage {

	TimedMessage(String s) {
		super(s);
		new Thread() {
			public void run() {
				try {
					sleep(2000);
				}
				catch (InterruptedException e) {}
				removeMessage();
			}
		}.start();
	}
}
