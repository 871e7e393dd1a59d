package Jabp;

import java.awt.Choice;
import java.awt.TextField;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One entry in an account. The amount is in the home currency and negative for a debit; currency
 * and currencyRate record what the user typed it in. A Split transaction keeps its parts in ss, and
 * a Transfer names the account holding the other side in transferAccount.
 */
class Transaction implements Cloneable {
    Account account;
    String description;
    double amount;
    String reference;
    Category category;
    String currency;
    double currencyRate;
    Date transactionDate;
    boolean reconciled;
    Account transferAccount;
    long uniqueID;
    SplitStore ss;
    TimedMessage tm;

    /**
     * Callers such as CurrencyStore.processFXAdjustment and StandingOrderStore.processStandingOrders
     * fill only some fields, so the others start with values that can be written as they are.
     * category stays null: Regular reads a null category as None.
     */
    Transaction() {
        description = "";
        amount = 0.0;
        reference = "";
        category = null;
        currency = Jabp.homeCurrency.code;
        currencyRate = 1.0;
        transactionDate = new Date();
        reconciled = false;
        transferAccount = null;
        uniqueID = 0;
        ss = new SplitStore();
    }

    /**
     * Asks for a new transaction in the given account. With showLastEntry 1 the fields open with
     * the last entry (JabpProperties.last*, which TransactionView's Regular also sets). Returns a
     * new object, or null on Cancel or an empty description.
     */
    Transaction getUserInput(Account account, int showLastEntry) {
        Transaction t = new Transaction();
        String desc = "", amt = "", ref = "", ctg = "None";
        boolean credit = false;

        if(showLastEntry == 1) {
            desc = JabpProperties.lastDescription;
            amt = JabpProperties.lastAmount;
            ref = JabpProperties.lastReference;
            // A debit is stored with a leading "-", for example "-1,234.50". The field shows the
            // size and DR/CR carries the sign; an empty amount stays Debit.
            if(amt.startsWith("-")) amt = amt.substring(1);
            else if(amt.length() > 0) credit = true;
            if(Jabp.cs.ht.containsKey(JabpProperties.lastCategory)) ctg = JabpProperties.lastCategory;
        }

        DialogManager dm = new DialogManager("New transaction");
        TextField tfDescription = dm.addTextField("Description", desc);
        TextField tfAmount = dm.addTextField("Amount", amt);
        Choice cDrCr = dm.addDebitCredit(credit);
        TextField tfReference = dm.addTextField("Reference", ref);
        Choice cCategory = dm.addChoice("Category", Jabp.cs.ht.keySet(), ctg);
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        TextField tfDate = dm.addTextField("Date", df.format(new Date()));
        Choice cCurrency = dm.addCurrencyChoice(account.currency);
        dm.addOKCancelButtons();
        dm.centerShow();

        if(!dm.checkButtons()) {
            dm.dispose();
            return null;
        }
        if(dm.getUserText(tfDescription).equals("")) {
            tm = new TimedMessage("No description supplied");
            dm.dispose();
            return null;
        }
        t.account = account;
        readFields(dm, t, tfDescription, tfAmount, cDrCr, tfReference, cCategory, tfDate, cCurrency);
        t.uniqueID = System.currentTimeMillis();

        // Kept as Regular keeps its entries, so showLastEntry can offer them next time.
        JabpProperties.lastDescription = t.description;
        if(dm.getSelectedChoiceItem(cDrCr) == 0) JabpProperties.lastAmount = "-" + dm.getUserText(tfAmount);
        else JabpProperties.lastAmount = dm.getUserText(tfAmount);
        JabpProperties.lastReference = t.reference;
        JabpProperties.lastCategory = t.category.name;
        dm.dispose();
        return t;
    }

    /**
     * Asks for changes to t with its fields filled in, the amount shown in t's own currency.
     * Returns t changed in place, or null (t unchanged) on Cancel or an empty description.
     */
    Transaction editTransaction(Transaction t) {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        DialogManager dm = new DialogManager("Edit transaction");
        TextField tfDescription = dm.addTextField("Description", t.description);
        // For example, -50 stored at rate 1.25 shows "62.50" with Debit.
        TextField tfAmount = dm.addTextField("Amount", nf.format(Math.abs(t.amount * t.currencyRate)));
        Choice cDrCr = dm.addDebitCredit(t.amount >= 0);
        TextField tfReference = dm.addTextField("Reference", t.reference);
        Choice cCategory = dm.addChoice("Category", Jabp.cs.ht.keySet(), t.category.name);
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        TextField tfDate = dm.addTextField("Date", df.format(t.transactionDate));
        Choice cCurrency = dm.addCurrencyChoice(t.currency);
        dm.addOKCancelButtons();
        dm.centerShow();

        if(!dm.checkButtons()) {
            dm.dispose();
            return null;
        }
        if(dm.getUserText(tfDescription).equals("")) {
            tm = new TimedMessage("No description supplied");
            dm.dispose();
            return null;
        }
        readFields(dm, t, tfDescription, tfAmount, cDrCr, tfReference, cCategory, tfDate, cCurrency);
        dm.dispose();
        return t;
    }

    /**
     * Asks for the other account of a transfer and returns its side: the same details with the
     * amount negated and the same category object, so both sides' balance changes land on one
     * Transfer category. Returns null on Cancel.
     */
    Transaction getTransferTransaction(Transaction t) {
        DialogManager dm = new DialogManager("Transfer");
        dm.addText2("Transfer to/from account");
        Choice cAccount = dm.addChoice("Account", Jabp.as.ht.keySet(), null);
        // Preselects the first account that is not t's own.
        if(cAccount.getSelectedItem().equals(t.account.name) && cAccount.getItemCount() > 1) cAccount.select(1);
        dm.addOKCancelButtons();
        dm.centerShow();

        if(!dm.checkButtons()) {
            dm.dispose();
            return null;
        }
        Transaction tt = new Transaction();
        tt.account = Jabp.as.getAccount(dm.getSelectedChoiceString(cAccount));
        dm.dispose();
        if(tt.account == null) return null;
        tt.description = t.description;
        tt.amount = -t.amount;
        tt.reference = t.reference;
        tt.category = t.category;
        tt.currency = t.currency;
        tt.currencyRate = t.currencyRate;
        tt.transactionDate = t.transactionDate;
        tt.transferAccount = t.account;
        tt.uniqueID = System.currentTimeMillis();
        return tt;
    }

    Transaction cloneTransaction(Transaction t) throws CloneNotSupportedException {
        // Object.clone copies fields shallowly, so account, category and ss stay shared with the
        // original. Callers only read the old values from the copy.
        return (Transaction) t.clone();
    }

    /**
     * Copies the dialog's answers into t. The typed amount is divided by the chosen currency's
     * rate, so 50 typed at rate 1.25 is stored as 40.
     */
    void readFields(DialogManager dm, Transaction t, TextField tfDescription, TextField tfAmount, Choice cDrCr,
            TextField tfReference, Choice cCategory, TextField tfDate, Choice cCurrency) {
        t.description = dm.getUserText(tfDescription);
        if(dm.getSelectedChoiceItem(cDrCr) == 0) t.amount = -dm.getUserDouble(tfAmount);
        else t.amount = dm.getUserDouble(tfAmount);
        t.reference = dm.getUserText(tfReference);
        t.category = Jabp.cs.getCategory(dm.getSelectedChoiceString(cCategory));
        DateFormat ndf = new SimpleDateFormat("dd/MM/yyyy HH");
        try {
            // Fixed at 02:00 on the typed day; text that does not parse gives today.
            t.transactionDate = ndf.parse(dm.getUserText(tfDate) + " 02");
        } catch(ParseException pe) {
            t.transactionDate = new Date();
        }
        Currency c = Jabp.ccys.getCurrency(dm.getSelectedChoiceString(cCurrency));
        // With no matching currency the amount is kept as typed, in the home currency.
        if(c != null) {
            t.amount /= c.rate;
            t.currency = c.code;
            t.currencyRate = c.rate;
        }
    }
}
