package Jabp;

import java.awt.Choice;
import java.awt.TextField;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

//================================  StandingOrder  ==============================
// Model class for each standing order.
//
// Note the following:
//
// (a) The amount is held in the home currency; currency is the code the
//     user typed it in. A debit is negative.
//
// (b) The processingDate is the next date the order is due. The startDate
//     keeps the day of month that monthly orders return to after a short
//     month (see StandingOrderStore.processStandingOrders).
//
// (c) period is 0 Yearly, 1 Monthly, 2 Weekly or 3 Daily; the order is due
//     once every interval periods.

class StandingOrder {

    String name = "";
    double amount = 0.0;
    String reference = "";
    Account account;
    Category category;
    Date startDate, processingDate, endDate;
    /**
     * Jabp.homeCurrency must already be set when any StandingOrder is constructed.
     */
    String currency = Jabp.homeCurrency.code;
    int period = 1;
    int interval = 1;
    TimedMessage tm;

    private static final String[] PERIODS = {"Yearly", "Monthly", "Weekly", "Daily"};

    // StandingOrderStore fills its records field by field, so every field
    // starts with a usable value.
    StandingOrder() {
        startDate = new Date();
        processingDate = new Date();
        endDate = new Date();
    }

    // getUserInput is called when the user wants to create a new standing
    // order. It prompts user for required information.

    StandingOrder getUserInput() {
        // A fresh object is filled and returned, and the receiver is left
        // unchanged. The method returns null on Cancel, an empty name, a bad
        // date or an interval below 1.
        StandingOrder so = new StandingOrder();

        // Without accounts the Account choice would be empty
        if(Jabp.as.size() == 0) {
            tm = new TimedMessage("Please enter an account");
            return null;
        }

        DialogManager dm = new DialogManager("New standing order");
        TextField tfNa = dm.addTextField("Name", "", 10);
        TextField tfAm = dm.addTextField("Amount", "");
        Choice cDC = dm.addDebitCredit(false);
        TextField tfRe = dm.addTextField("Reference", "");
        Choice cAc = dm.addChoice("Account", Jabp.as.ht.keySet(), "");
        Choice cCa = dm.addChoice("Category", Jabp.cs.ht.keySet(), "None");
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        TextField tfPd = dm.addTextField("Processing Date", df.format(new Date()));
        TextField tfEd = dm.addTextField("End Date", "31/12/2099");
        Choice cCu = dm.addCurrencyChoice(Jabp.homeCurrency.code);
        Choice cPe = addPeriodChoice(dm, so.period);
        TextField tfIn = dm.addTextField("Interval", "1");

        dm.addOKCancelButtons();
        dm.centerShow();

        if(!dm.checkButtons()) {
            dm.dispose();
            return null;
        }

        // User has clicked on OK button

        if(!readDialog(dm, so, tfNa, tfAm, cDC, tfRe, cAc, cCa, tfPd, tfEd, cCu, cPe, tfIn)) {
            dm.dispose();
            return null;
        }

        // A new order starts on its first processing date
        so.startDate = so.processingDate;
        dm.dispose();
        return so;
    }

    // editStandingOrder is called when the user wants to edit an existing
    // standing order. The order is changed in place and returned.

    StandingOrder editStandingOrder(StandingOrder so) {
        DialogManager dm = new DialogManager("Edit standing order");
        TextField tfNa = dm.addTextField("Name", so.name, 10);

        // The amount is shown in the order's own currency and without its
        // sign, which DR/CR restores. An unknown code (the currency was
        // deleted or renamed since) counts as the home currency.
        Currency c = Jabp.ccys.getCurrency(so.currency);
        double rate = (c == null) ? 1.0 : c.rate;
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(4);
        nf.setGroupingUsed(false);
        TextField tfAm = dm.addTextField("Amount", nf.format(Math.abs(so.amount * rate)));

        // Zero and positive amounts select Credit.
        Choice cDC = dm.addDebitCredit(so.amount >= 0);

        TextField tfRe = dm.addTextField("Reference", so.reference);
        // readStandingOrder leaves an account or category null when its name
        // is no longer in the store; the first item is then preselected.
        Choice cAc = dm.addChoice("Account", Jabp.as.ht.keySet(), (so.account == null) ? "" : so.account.name);
        Choice cCa = dm.addChoice("Category", Jabp.cs.ht.keySet(), (so.category == null) ? "None" : so.category.name);
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        String oldDate = df.format(so.processingDate);
        TextField tfPd = dm.addTextField("Processing Date", oldDate);
        TextField tfEd = dm.addTextField("End Date", df.format(so.endDate));
        Choice cCu = dm.addCurrencyChoice((c == null) ? Jabp.homeCurrency.code : so.currency);
        Choice cPe = addPeriodChoice(dm, so.period);
        TextField tfIn = dm.addTextField("Interval", String.valueOf(so.interval));

        dm.addOKCancelButtons();
        dm.centerShow();

        if(!dm.checkButtons()) {
            dm.dispose();
            return null;
        }

        // The answers go to a copy first, so a rejected edit leaves so as it
        // was.
        StandingOrder so2 = new StandingOrder();
        if(!readDialog(dm, so2, tfNa, tfAm, cDC, tfRe, cAc, cCa, tfPd, tfEd, cCu, cPe, tfIn)) {
            dm.dispose();
            return null;
        }

        so.name = so2.name;
        so.amount = so2.amount;
        so.reference = so2.reference;
        so.account = so2.account;
        so.category = so2.category;
        so.endDate = so2.endDate;
        so.currency = so2.currency;
        so.period = so2.period;
        so.interval = so2.interval;

        // A new processing date restarts the order, so the month-end rule
        // reads its day. An unchanged date keeps the stored one.
        if(!dm.getUserText(tfPd).equals(oldDate)) {
            so.processingDate = so2.processingDate;
            so.startDate = so2.processingDate;
        }
        dm.dispose();
        return so;
    }

    // getTransferStandingOrder is called after a new order in the Transfer
    // category. It asks for the other account and returns that account's side.

    StandingOrder getTransferStandingOrder(StandingOrder so) {
        DialogManager dm = new DialogManager("Transfer standing order");
        dm.addText("From", so.account.name);
        // The first account other than so's is preselected.
        Choice cAc = dm.addChoice("Account", Jabp.as.ht.keySet(), null);
        if(cAc.getSelectedItem().equals(so.account.name) && cAc.getItemCount() > 1) {
            cAc.select(1);
        }
        TextField tfNa = dm.addTextField("Name", so.name + " (transfer)");

        dm.addOKCancelButtons();
        dm.centerShow();

        // StandingOrderView shows its own message on null, so none is shown
        // here.
        if(!dm.checkButtons() || dm.getUserText(tfNa).equals("")) {
            dm.dispose();
            return null;
        }

        StandingOrder so1 = new StandingOrder();
        so1.name = dm.getUserText(tfNa);
        so1.amount = -so.amount;
        so1.reference = so.reference;
        so1.account = Jabp.as.getAccount(dm.getSelectedChoiceString(cAc));
        so1.category = Jabp.cs.getCategory("Transfer");
        so1.startDate = new Date(so.startDate.getTime());
        so1.processingDate = new Date(so.processingDate.getTime());
        so1.endDate = new Date(so.endDate.getTime());
        so1.currency = so.currency;
        so1.period = so.period;
        so1.interval = so.interval;
        dm.dispose();
        return so1;
    }

    // Check the dialog answers and copy them to so. Returns false, with a
    // message, when an answer is rejected.
    private boolean readDialog(DialogManager dm, StandingOrder so, TextField tfNa,
        TextField tfAm, Choice cDC, TextField tfRe, Choice cAc, Choice cCa,
        TextField tfPd, TextField tfEd, Choice cCu, Choice cPe, TextField tfIn) {

        if(dm.getUserText(tfNa).equals("")) {
            tm = new TimedMessage("No name supplied");
            return false;
        }

        // The time is fixed at 02:00 on the entered day, as elsewhere.
        DateFormat ndf = new SimpleDateFormat("dd/MM/yyyy HH");
        try {
            so.processingDate = ndf.parse(dm.getUserText(tfPd) + " 02");
            so.endDate = ndf.parse(dm.getUserText(tfEd) + " 02");
        } catch(ParseException e) {
            tm = new TimedMessage("Date error");
            return false;
        }

        // Bad or empty text reads as 0, so it is refused here too.
        int interval = (int) dm.getUserDouble(tfIn);
        if(interval < 1) {
            tm = new TimedMessage("Interval must be at least 1");
            return false;
        }

        so.name = dm.getUserText(tfNa);
        if(dm.getSelectedChoiceItem(cDC) == 0) {
            so.amount = -dm.getUserDouble(tfAm);
        } else {
            so.amount = dm.getUserDouble(tfAm);
        }
        so.reference = dm.getUserText(tfRe);
        so.account = Jabp.as.getAccount(dm.getSelectedChoiceString(cAc));
        so.category = Jabp.cs.getCategory(dm.getSelectedChoiceString(cCa));

        // The amount is typed in the chosen currency and kept in the home
        // currency: 50 at a rate of 2.0 is stored as 25.
        Currency c = Jabp.ccys.getCurrency(dm.getSelectedChoiceString(cCu));
        so.currency = c.code;
        so.amount = so.amount / c.rate;

        so.period = dm.getSelectedChoiceItem(cPe);
        so.interval = interval;
        return true;
    }

    // The choice index is the period code.
    private Choice addPeriodChoice(DialogManager dm, int selected) {
        Choice cPe = dm.addChoice("Period");
        for(int j = 0;j < PERIODS.length;j++) {
            dm.addChoiceItem(cPe, PERIODS[j]);
        }
        dm.setSelectedChoice(cPe, selected);
        return cPe;
    }
}
