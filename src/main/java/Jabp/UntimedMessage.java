package Jabp;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Window;

/**
 * A small window in the middle of the screen that stays until removeMessage is called. It never
 * takes the focus from the window being used. It is shown and removed on the event thread, in the
 * order asked, so that a message from another thread never races a dialog being shown.
 */
class UntimedMessage extends Window {

	UntimedMessage(String s) {
		super(Jabp.fm);
		add(new Label(" " + s + " "));
		setFocusableWindowState(false);
		// A dialog does not block a message, so hiding a message never touches a dialog's blocking
		setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		EventQueue.invokeLater(() -> {
			pack();
			Dimension d = getToolkit().getScreenSize();
			setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
			setVisible(true);
		});
	}

	void removeMessage() {
		EventQueue.invokeLater(this::dispose);
	}
}
