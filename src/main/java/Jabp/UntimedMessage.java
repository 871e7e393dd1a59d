package Jabp;

import java.awt.Dimension;
import java.awt.Label;
import java.awt.Window;

/**
 * A small window in the middle of the screen that stays until removeMessage is called. It never
 * takes the focus from the window being used.
 */
class UntimedMessage extends Window {

	UntimedMessage(String s) {
		super(Jabp.fm);
		add(new Label(" " + s + " "));
		pack();
		Dimension d = getToolkit().getScreenSize();
		setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
		setFocusableWindowState(false);
		setVisible(true);
	}

	void removeMessage() {
		dispose();
	}
}
