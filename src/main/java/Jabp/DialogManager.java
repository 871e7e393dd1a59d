package Jabp;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Collection;
import java.util.Vector;

/**
 * A modal dialog owned by the main frame: rows of a label and a field, then a row of buttons.
 * centerShow blocks until a button is pressed or the dialog is closed, which counts as Cancel.
 * Enter in a text field presses the first button, and Enter on a button presses that button. The
 * answers can still be read after dispose.
 */
class DialogManager extends Dialog implements ActionListener {

	Panel fields = new Panel(new GridBagLayout());
	Panel buttons = new Panel(new FlowLayout());
	Button defaultButton;
	String buttonText = "Cancel";
	int rows = 0;

	DialogManager(String title) {
		super(Jabp.fm, title, true);
		setLayout(new BorderLayout());
		add("Center", fields);
		add("South", buttons);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				press("Cancel");
			}
		});
	}

	void addRow(Component left, Component right) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = rows++;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new java.awt.Insets(2, 5, 2, 5);
		if (right == null) {
			c.gridwidth = 2;
			c.anchor = left instanceof Label && ((Label) left).getAlignment() == Label.CENTER
				? GridBagConstraints.CENTER : GridBagConstraints.WEST;
			fields.add(left, c);
			return;
		}
		fields.add(left, c);
		c.gridx = 1;
		fields.add(right, c);
	}

	void addText(String s) {
		addRow(new Label(s), null);
	}

	void addText(String label, String value) {
		addRow(new Label(label), new Label(value));
	}

	void addText2(String s) {
		addRow(new Label(s, Label.CENTER), null);
	}

	TextField addTextField(String label, String value) {
		return addTextField(label, value, 20);
	}

	TextField addTextField(String label, String value, int columns) {
		TextField tf = new TextField(value, columns);
		tf.addActionListener(this);
		addRow(new Label(label), tf);
		return tf;
	}

	Choice addChoice(String label) {
		Choice c = new Choice();
		addRow(new Label(label), c);
		return c;
	}

	// The names A to Z, the given one selected (the first when it is not among them)
	Choice addChoice(String label, Collection names, String selected) {
		Vector v = new Vector(names);
		Sort.sortString(v, 0, v.size() - 1, false);
		Choice c = addChoice(label);
		for (int i = 0; i < v.size(); i++)
			c.add((String) v.elementAt(i));
		c.select(selected);
		return c;
	}

	Choice addCurrencyChoice(String selected) {
		Vector codes = new Vector();
		for (int i = 0; i < Jabp.ccys.size(); i++)
			codes.addElement(Jabp.ccys.getCurrency(i).code);
		return addChoice("Currency", codes, selected);
	}

	// Debit is item 0, so a debit amount is the typed one negated
	Choice addDebitCredit(boolean credit) {
		Choice c = addChoice("DR/CR");
		c.add("Debit");
		c.add("Credit");
		c.select(credit ? 1 : 0);
		return c;
	}

	void addChoiceItem(Choice c, String s) {
		c.add(s);
	}

	void setSelectedChoice(Choice c, String s) {
		c.select(s);
	}

	void setSelectedChoice(Choice c, int i) {
		c.select(i);
	}

	void addButton(String label) {
		final Button b = new Button(label);
		b.addActionListener(this);
		b.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					press(b.getLabel());
			}
		});
		if (defaultButton == null)
			defaultButton = b;
		buttons.add(b);
	}

	void addOKCancelButtons() {
		addButton("OK");
		addButton("Cancel");
	}

	void centerShow() {
		pack();
		Dimension d = getToolkit().getScreenSize();
		setLocation((d.width - getWidth()) / 2, (d.height - getHeight()) / 2);
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() instanceof Button)
			press(((Button) e.getSource()).getLabel());
		else if (defaultButton != null)
			press(defaultButton.getLabel());
	}

	void press(String label) {
		buttonText = label;
		setVisible(false);
	}

	String checkButtonText() {
		return buttonText;
	}

	boolean checkButtons() {
		return !buttonText.equals("Cancel");
	}

	String getUserText(TextField tf) {
		return tf.getText().trim();
	}

	// Read as the views format amounts, so "1,234.50" is 1234.5; anything else gives 0
	double getUserDouble(TextField tf) {
		String s = getUserText(tf);
		ParsePosition pp = new ParsePosition(0);
		Number n = NumberFormat.getInstance().parse(s, pp);
		if (n == null || pp.getIndex() != s.length())
			return 0;
		return n.doubleValue();
	}

	int getSelectedChoiceItem(Choice c) {
		return c.getSelectedIndex();
	}

	String getSelectedChoiceString(Choice c) {
		return c.getSelectedItem();
	}
}
