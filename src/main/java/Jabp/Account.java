package Jabp;

import java.awt.Choice;
import java.awt.TextField;
import java.text.NumberFormat;

//==================================  Account  ==================================
// Model class for each account.
//
// Note the following:
//
// (a) The balances are kept in the home currency. An amount typed in the
//     account's currency is divided by that currency's rate.
//
// (b) ti holds the account's transaction index and tv its transaction view,
//     both set only while the account's entries are in use.

class Account extends Balance {

    String name = "";
    /**
     * Jabp.homeCurrency must already be set when any Account is constructed.
     */
    String currency = Jabp.homeCurrency.code;
    TransactionIndex ti;
    TransactionView tv;
    TimedMessage tm;

    // getUserInput is called when the user wants to create a new account.
    // It prompts user for required information.

    Account getUserInput() {
        // A fresh object is filled and returned, and the receiver is left unchanged. The method
        // returns null on Cancel or an empty name.
        Account a = new Account();

        DialogManager dm = new DialogManager("New account");
        TextField tfNa = dm.addTextField("Name", "", 10);
        TextField tfOb = dm.addTextField("Opening balance", "");
        Choice cDc = dm.addDebitCredit(true);
        Choice cCu = dm.addCurrencyChoice(Jabp.homeCurrency.code);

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

        a.name = dm.getUserText(tfNa);
        Currency c = Jabp.ccys.getCurrency(dm.getSelectedChoiceString(cCu));
        a.currency = c.code;
        // For example, a debit of 150 typed with a rate of 1.5 opens the account at -100.
        a.open = getSignedAmount(dm, tfOb, cDc) / c.rate;
        a.current = a.open;
        a.today = a.open;
        a.reconciled = a.open;
        dm.dispose();
        return a;
    }

    // editAccount is called when the user wants to edit the information
    // for an existing account.

    Account editAccount(Account a) {
        Currency c = Jabp.ccys.getCurrency(a.currency);
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);

        DialogManager dm = new DialogManager("Edit account");
        TextField tfNa = dm.addTextField("Name", a.name, 10);
        // Only the size is shown, in the account's own currency; the DR/CR choice carries the sign.
        TextField tfOb = dm.addTextField("Opening balance", nf.format(Math.abs(a.open * c.rate)));
        Choice cDc = dm.addDebitCredit(a.open >= 0);
        Choice cCu = dm.addCurrencyChoice(a.currency);

        dm.addOKCancelButtons();
        dm.centerShow();

        if(!dm.checkButtons()) {
            dm.dispose();
            return null;
        }

        if(dm.getUserText(tfNa).equals("")) {
            tm = new TimedMessage("No name supplied");
            dm.dispose();
            return null;
        }

        a.name = dm.getUserText(tfNa);
        c = Jabp.ccys.getCurrency(dm.getSelectedChoiceString(cCu));
        a.currency = c.code;
        double open = getSignedAmount(dm, tfOb, cDc) / c.rate;
        // The field showed the balance rounded to two decimals. A difference below half a cent in
        // the chosen currency is that rounding, so the stored balance is kept.
        if(Math.abs(open - a.open) * c.rate >= 0.005) {
            // The other balances started from the opening balance, so they move by the same
            // difference.
            a.current += open - a.open;
            a.today += open - a.open;
            a.reconciled += open - a.open;
            a.open = open;
        }
        dm.dispose();
        return a;
    }

    // The typed amount, negative when Debit is chosen.
    double getSignedAmount(DialogManager dm, TextField tf, Choice cDc) {
        if(dm.getSelectedChoiceItem(cDc) == 0)
            return -dm.getUserDouble(tf);
        return dm.getUserDouble(tf);
    }
}
