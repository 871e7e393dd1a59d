/*
 * Keeps stored regular transactions as description, amount, reference and category strings in
 * JabpProperties.regularEntries, and lets the user pick, create, edit, delete or sort them through
 * processRegular. The entry that is used or saved is published through the JabpProperties.last*
 * fields, which are reset to empty strings when the user cancels or types a duplicate description.
 * A debit is stored by putting a minus sign in front of the amount text. The loop shows the
 * selection list again after Delete, Sort or an edit, and ends once an entry is used or a new one
 * is saved.
 */
package Jabp;

import java.awt.Choice;
import java.awt.TextField;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Vector;

class Regular
{
	//----------------------------------------------------------------
	String description = "";
	/**
	 * Amount kept as text: a leading minus marks a debit, any other non-empty text a credit, as
	 * the DR/CR preset below reads it.
	 */
	String amount = "";
	String reference = "";
	String category = "";
	//----------------------------------------------------------------
	TimedMessage tm;
	//----------------------------------------------------------------

	//----------------------------------------------------------------
	void processRegular(Transaction transaction)
	//----------------------------------------------------------------
	{
		/*
		Display a window which allows the user to select a regular entry
		or create a new one.
		*/

		DialogManager d;
		// Each pass builds a fresh Regular; Delete, Sort and edits of existing entries come back
		// here to the selection list.
		while (true)
		{

			Regular r = new Regular();

			// Check whether a regular entry is selected.
			int entry = -1;
			String desc = "";
			String amt = "";
			String ref = "";
			String ctg = "None";

			// entry stays -1 for a new entry; the form below uses that to pick its title, its
			// DR/CR default and whether to add or replace.
			Choice choice = new Choice();

			if (JabpProperties.regularEntries.size() > 0)
			{
				// Display existing entries
				d = new DialogManager("Regular transactions");
				choice = d.addChoice("Select");
				for (int i = 0; i < JabpProperties.regularEntries.size(); ++i)
				{
					Regular rr = (Regular) JabpProperties.regularEntries.elementAt(i);
					d.addChoiceItem(choice, rr.description);
				}

				d.addButton("Use");
				d.addButton("New");
				d.addButton("Edit");
				d.addButton("Delete");
				d.addButton("Sort");
				d.addButton("Cancel");

				d.centerShow();
				// The choice and the button are still read once the list has gone
				d.dispose();
				if (d.checkButtonText().equals("Cancel"))
				{
					JabpProperties.lastDescription = "";
					JabpProperties.lastAmount = "";
					JabpProperties.lastReference = "";
					JabpProperties.lastCategory = "";
					d.dispose();
					return;
				}

				// Use, Edit and Delete all act on the selected index, which matches the vector
				// position because items were added in vector order.
				if (!d.checkButtonText().equals("New"))
				{
					entry = d.getSelectedChoiceItem(choice);
				}

				if (d.checkButtonText().equals("Use"))
				{
					r = (Regular) JabpProperties.regularEntries.elementAt(entry);
					JabpProperties.lastDescription = r.description;
					JabpProperties.lastAmount = r.amount;
					JabpProperties.lastReference = r.reference;
					JabpProperties.lastCategory = r.category;
					return;
				} else
				{
					if (d.checkButtonText().equals("New"))
					{
						desc = transaction.description;
						NumberFormat n = NumberFormat.getInstance();
						n.setMinimumFractionDigits(2);
						n.setMaximumFractionDigits(2);
						// The sign is dropped here and carried by the DR/CR choice instead; in a
						// locale using a point, a transaction amount of -12.5 shows as "12.50".
						amt = n.format(Math.abs(transaction.amount));
						if (amt.startsWith("-"))
						{
							amt = amt.substring(1);
						}

						ref = transaction.reference;
						if (transaction.category == null)
						{
							ctg = "None";
						} else
						{
							ctg = transaction.category.name;
						}

					}
				}
				if (d.checkButtonText().equals("Edit"))
				{
					r = (Regular) JabpProperties.regularEntries.elementAt(entry);
					desc = r.description;
					amt = r.amount;
					// A stored debit "-12.50" is shown as "12.50", and the DR/CR preset below
					// keeps it as Debit.
					if (amt.startsWith("-"))
					{
						amt = amt.substring(1);
					}

					ref = r.reference;
					ctg = r.category;
				}
				if (d.checkButtonText().equals("Delete"))
				{
					// Both answers return to the selection list; only OK removes the entry.
					DialogManager conf = new DialogManager("Delete");
					conf.addText2("Are you sure?");
					conf.addOKCancelButtons();
					conf.centerShow();
					if (conf.checkButtonText().equals("Cancel"))
					{
						conf.dispose();
						continue;
					}
					conf.dispose();
					JabpProperties.regularEntries.removeElementAt(entry);
					continue;
				}

				if (d.checkButtonText().equals("Sort"))
				{
					// Sorts the whole vector in place, from index 0 to size - 1, and then shows
					// the list again.
					Sort.sortRegular(
							JabpProperties.regularEntries,
							0,
							JabpProperties.regularEntries.size() - 1,
							false);
					continue;
				}

			} else
			{
				// With no stored entries the list is skipped and the form is prefilled from the
				// transaction, as for New.
				desc = transaction.description;
				NumberFormat n = NumberFormat.getInstance();
				n.setMinimumFractionDigits(2);
				n.setMaximumFractionDigits(2);
				amt = n.format(Math.abs(transaction.amount));

				ref = transaction.reference;
				if (transaction.category == null)
				{
					ctg = "None";
				} else
				{
					ctg = transaction.category.name;
				}

			}

			String dialogName = "New regular";
			if (entry > -1)
				dialogName = "Edit regular";
			d = new DialogManager(dialogName);

			TextField tfDescription = d.addTextField("Description", desc);
			TextField tfAmount = d.addTextField("Amount", amt);

			Choice choiceDebitOrCredit = d.addChoice("DR/CR");
			d.addChoiceItem(choiceDebitOrCredit, "Debit");
			d.addChoiceItem(choiceDebitOrCredit, "Credit");

			if (entry == -1) // A new regular entry
			{
				// New entries default to Debit, the first item, unless the transaction amount is
				// positive; an amount of zero stays Debit.
				if (transaction.amount > 0)
				{
					d.setSelectedChoice(choiceDebitOrCredit, "Credit");
				}
			} else // switch the default
			{
				// An empty stored amount stays Debit; any other amount without a leading minus is
				// Credit.
				if (r.amount.length() > 0 && !r.amount.startsWith("-"))
				{
					d.setSelectedChoice(choiceDebitOrCredit, "Credit");
				}
			}

			TextField tfReference = d.addTextField("Reference", ref);

			// --- User category selection ---
			Choice choiceCategory = d.addChoice("Category");
			Vector<String> v = new Vector<String>();
			// Category names come from the keys of Jabp.cs.ht and are sorted; the name equal to
			// ctg is preselected.
			Enumeration<String> e = Jabp.cs.ht.keys();
			while (e.hasMoreElements())
			{
				v.addElement(e.nextElement());
			}
			Sort.sortString(v, 0, Jabp.cs.size() - 1, false);
			for (int i = 0; i < Jabp.cs.size(); ++i)
			{
				String name = v.elementAt(i);
				d.addChoiceItem(choiceCategory, name);
				if (name.equals(ctg))
				{
					d.setSelectedChoice(choiceCategory, name);
				}

			}
			// The category button is offered only for new entries, with a shorter label on screens
			// 320 pixels wide or less.
			if (entry == -1)
			{
				if (FrameManager.screenSize.width > 320)
				{
					d.addButton("New category");
				} else
				{
					d.addButton("Cat");
				}
			}
			// --- End user category selection ---

			d.addOKCancelButtons();

			// display the dialog
			d.centerShow();

			if (!d.checkButtons())
			{
				JabpProperties.lastDescription = "";
				JabpProperties.lastAmount = "";
				JabpProperties.lastReference = "";
				JabpProperties.lastCategory = "";
				d.dispose();
				return;
			}

			r.description = d.getUserText(tfDescription);

			// The duplicate check applies only to new entries and compares descriptions exactly;
			// on a match nothing is saved.
			if (entry == -1 && JabpProperties.regularEntries.size() > 0)
			{
				for (int i = 0; i < JabpProperties.regularEntries.size(); ++i)
				{
					Regular rr = (Regular) JabpProperties.regularEntries.elementAt(i);
					if (rr.description.equals(r.description))
					{
						tm = new TimedMessage("This entry already exists");
						JabpProperties.lastDescription = "";
						JabpProperties.lastAmount = "";
						JabpProperties.lastReference = "";
						JabpProperties.lastCategory = "";
						d.dispose();
						return;
					}
				}
			}

			// Item 0 is Debit, so "12.50" is stored as "-12.50"; the amount text is not parsed
			// here.
			if (d.getSelectedChoiceItem(choiceDebitOrCredit) == 0) // Debit
			{
				r.amount = "-" + d.getUserText(tfAmount); // make it negative
			} else
			{
				r.amount = d.getUserText(tfAmount);
			}

			r.reference = d.getUserText(tfReference);
			r.category = d.getSelectedChoiceString(choiceCategory);
			// An edit replaces the entry at its own index; a new entry is appended.
			if (entry > -1)
			{
				JabpProperties.regularEntries.setElementAt(r, entry);
			} else
			{
				JabpProperties.regularEntries.addElement(r);
			}

			// r is already in the vector, so setting r.category below also changes the stored
			// entry, even when the category already existed.
			if (d.checkButtonText().equals("New category")
					|| d.checkButtonText().equals("Cat"))
			{

				Category c = new Category();
				c = c.getUserInput();
				if (c != null)
				{
					if (Jabp.cs.ht.containsKey(c.name))
					{
						tm =
								new TimedMessage("Category " + c.name + " already exists");
					} else
					{
						Jabp.cs.addCategory2(c);
						tm = new TimedMessage("Category " + c.name + " added");
					}
					r.category = c.name;
				}
			}

			JabpProperties.lastDescription = r.description;
			JabpProperties.lastAmount = r.amount;
			JabpProperties.lastReference = r.reference;
			JabpProperties.lastCategory = r.category;

			d.dispose();

			// Only a new entry ends the loop; after an edit the list is shown again so the entry
			// can be used.
			if (entry == -1)
				break; // If an existing transaction is chosen, allow user to use it again
		} // end while (true)
	}
}
