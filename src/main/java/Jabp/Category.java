package Jabp;

import java.awt.TextField;

//==================================  Category  =================================
// Model class for each category.
//
// Note the following:
//
// (a) The balances hold transaction amounts negated, so spending shows as a
//     positive category balance (Balance.addTransactionToBalance(t, false)).
//
// (b) None, Split and Transfer are special categories that always exist.

class Category extends Balance {

    String name = "";
    TimedMessage tm;

    // getUserInput is called when the user wants to create a new category.
    // It prompts user for the name; the balances start at zero.

    Category getUserInput() {
        // A fresh object is filled and returned, and the receiver is left unchanged. The method
        // returns null on Cancel or an empty name.
        Category c = new Category();

        DialogManager dm = new DialogManager("New category");
        TextField tfNa = dm.addTextField("Name", "", 10);

        dm.addOKCancelButtons();
        dm.centerShow();

        if(!dm.checkButtons()) {
            dm.dispose();
            return null;
        }

        // User has clicked on OK button

        if(dm.getUserText(tfNa).equals("")) {
            tm = new TimedMessage("No name supplied");
            dm.dispose();
            return null;
        }

        c.name = dm.getUserText(tfNa);
        dm.dispose();
        return c;
    }
}
