/*
 * Holds one part of a split transaction, with a signed amount that is negative for a debit, a
 * category and the owning transaction, and builds or changes it through dialogs. getUserInput
 * creates a new Split, while editSplit writes into the given one and returns it. Both read the
 * amount as a plain number, negate it for Debit and divide it by the rate of the chosen currency.
 * Both return null when the dialog is not confirmed, and getUserInput also returns null when the
 * description is empty.
 */
package Jabp;

import java.awt.Choice;
import java.awt.TextField;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Cloneable lets cloneSplit call Object.clone, which copies fields shallowly, so category,
 * transaction and transferAccount are shared with the copy.
 */
class Split implements Cloneable
{
	//----------------------------------------------------------------
	Split()
	//----------------------------------------------------------------
	{
		description = "";
		amount = 0.0;
		category = null;
		transferAccount = null;
	}

	//----------------------------------------------------------------
	String description;
	/**
	 * Signed amount, negative for a debit, already divided by the rate of the currency chosen in
	 * the dialog.
	 */
	double amount;
	String textAmount;
	String debitOrCredit;
	Category category;
	//----------------------------------------------------------------
	Transaction transaction = null;
	//----------------------------------------------------------------
	Account transferAccount;
	TimedMessage tm;
	//----------------------------------------------------------------
	boolean flag;
	String string;
	//----------------------------------------------------------------

	//----------------------------------------------------------------
	Split getUserInput(Transaction transaction)
	//----------------------------------------------------------------
	{
		Split split = new Split();

		DialogManager d;

		d = new DialogManager("New split");

		// The description is prefilled from the owning transaction; the amount starts blank.
		TextField tfDescription = d.addTextField("Description", transaction.description);
		TextField tfAmount = d.addTextField("Amount", "");

		Choice choiceDebitOrCredit = d.addChoice("DR/CR");
		d.addChoiceItem(choiceDebitOrCredit, "Debit");
		d.addChoiceItem(choiceDebitOrCredit, "Credit");

		Choice choiceCategory = d.addChoice("Category");
		Vector<String> v = new Vector<String>();
		@SuppressWarnings("rawtypes")
		Enumeration e = Jabp.cs.ht.keys();
		while (e.hasMoreElements())
		{
			v.addElement((String) e.nextElement());
		}
		// Sorted category names fill the list, and "None" is preselected.
		Sort.sortString(v, 0, Jabp.cs.size() - 1, false);
		for (int i = 0; i < Jabp.cs.size(); ++i)
		{
			String name = v.elementAt(i);
			d.addChoiceItem(choiceCategory, name);
			if (name.equals("None"))
			{
				d.setSelectedChoice(choiceCategory, name);
			}
		}

		Choice choiceCurrency = d.addChoice("Currency");
		Vector<String> v2 = new Vector<String>();
		for (int i = 0; i < Jabp.ccys.size(); ++i)
		{
			Currency ccy = Jabp.ccys.getCurrency(i);
			v2.addElement(ccy.code);
		}
		// Codes are sorted before being added, so the index i passed to setSelectedChoice is also
		// the item's position in the Choice.
		Sort.sortString(v2, 0, Jabp.ccys.size() - 1, false);
		for (int i = 0; i < Jabp.ccys.size(); ++i)
		{
			String code = v2.elementAt(i);
			d.addChoiceItem(choiceCurrency, code);
			if (code.equals(transaction.account.currency))
			{
				d.setSelectedChoice(choiceCurrency, i);
			}
		}

		d.addOKCancelButtons();

		d.centerShow();

		if (d.checkButtons())
		{
			split.description = d.getUserText(tfDescription);
			// A Debit of 10 in a currency with rate 2 becomes -10 here and -5 after the division
			// below.
			if (d.getSelectedChoiceItem(choiceDebitOrCredit) == 0) // Debit
				split.amount = -d.getUserDouble(tfAmount); // make it negative
			else
				split.amount = d.getUserDouble(tfAmount);

			String choice = d.getSelectedChoiceString(choiceCategory);
			// The category is looked up by its selected name.
			split.category = Jabp.cs.getCategory(choice);

			choice = d.getSelectedChoiceString(choiceCurrency);
			Currency ccy = Jabp.ccys.getCurrency(choice);
			if (ccy != null)
				split.amount /= ccy.rate;

			// Links the split to its owning transaction.
			split.transaction = transaction;

			// An empty description rejects the whole split after the dialog, and the values
			// already read are dropped.
			if (split.description.equals(""))
			{
				tm = new TimedMessage("No description supplied");
				d.dispose();
				return (null);
			}

			d.dispose();
			return (split);
		} else
		{
			d.dispose();
			return (null);
		}
	} // End getUserInput

	//----------------------------------------------------------------
	Split editSplit(Split split)
	//----------------------------------------------------------------
	{
		DialogManager d;

		d = new DialogManager("Edit split");

		TextField tfDescription = d.addTextField("Description", split.description);

		textAmount = "";
		// The amount is shown without its sign, which the DR/CR choice carries; an amount of zero
		// presets Credit.
		TextField tfAmount = d.addTextField("Amount", String.valueOf(Math.abs(split.amount)));

		Choice choiceDebitOrCredit = d.addChoice("DR/CR");
		d.addChoiceItem(choiceDebitOrCredit, "Debit");
		d.addChoiceItem(choiceDebitOrCredit, "Credit");
		if (split.amount < 0.0)
			d.setSelectedChoice(choiceDebitOrCredit, 0); // Debit
		else
			d.setSelectedChoice(choiceDebitOrCredit, 1);

		Choice choiceCategory = d.addChoice("Category");
		Vector<String> v = new Vector<String>();
		@SuppressWarnings("rawtypes")
		Enumeration e = Jabp.cs.ht.keys();
		while (e.hasMoreElements())
		{
			v.addElement((String) e.nextElement());
		}
		Sort.sortString(v, 0, Jabp.cs.size() - 1, false);
		for (int i = 0; i < Jabp.cs.size(); ++i)
		{
			String name = v.elementAt(i);
			d.addChoiceItem(choiceCategory, name);
			// split.category must be set, because its name is read here.
			if (name.equals(split.category.name))
			{
				d.setSelectedChoice(choiceCategory, name);
			}
		}

		Choice choiceCurrency = d.addChoice("Currency");
		Vector<String> v2 = new Vector<String>();
		for (int i = 0; i < Jabp.ccys.size(); ++i)
		{
			Currency ccy = Jabp.ccys.getCurrency(i);
			v2.addElement(ccy.code);
		}
		Sort.sortString(v2, 0, Jabp.ccys.size() - 1, false);
		for (int i = 0; i < Jabp.ccys.size(); ++i)
		{
			String code = v2.elementAt(i);
			d.addChoiceItem(choiceCurrency, code);
			// The home currency is preselected, not the account's currency as in getUserInput.
			if (code.equals(Jabp.homeCurrency.code))
			{
				d.setSelectedChoice(choiceCurrency, i);
			}
		}

		d.addOKCancelButtons();

		d.centerShow();

		if (d.checkButtons())
		{
			// Changes go into the caller's object, which is returned; on cancel the split is left
			// as it was and null is returned.
			split.description = d.getUserText(tfDescription);
			if (d.getSelectedChoiceItem(choiceDebitOrCredit) == 0) // Debit
				split.amount = -d.getUserDouble(tfAmount); // make it negative
			else
				split.amount = d.getUserDouble(tfAmount);

			String choice = d.getSelectedChoiceString(choiceCategory);
			split.category = Jabp.cs.getCategory(choice);

			choice = d.getSelectedChoiceString(choiceCurrency);
			Currency ccy = Jabp.ccys.getCurrency(choice);
			if (ccy != null)
				split.amount /= ccy.rate;
			d.dispose();
			return (split);
		} else
		{
			d.dispose();
			return (null);
		}
	} // End editSplit

	//----------------------------------------------------------------
	Split cloneSplit(Split split) throws CloneNotSupportedException
	//----------------------------------------------------------------

	{
		return ((Split) split.clone());
	} // End cloneSplit

	//----------------------------------------------------------------
	public String toString()
	//----------------------------------------------------------------
	{
		// Gives description, amount and category name, each followed by a newline; category must
		// be non-null.
		return (new StringBuffer(String.valueOf(description)).append("\n")
				.append(amount).append("\n").append(category.name).append("\n")
				.toString());
	}

	//----------------------------------------------------------------
} // end Split
