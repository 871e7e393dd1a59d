/*
 * Holds one investment: name, description, type, symbol, holding, last price with its date, and a
 * value kept in step with those fields. Three dialog methods build a DialogManager form and show
 * it. Each returns null if checkButtons reports false, or after creating a TimedMessage when input
 * is invalid. Otherwise it copies the entered fields and recomputes value as holding times price
 * divided by the chosen currency's rate. getUserInput fills a new object, while editInvestment and
 * updatePrice change the Investment passed in and return that same object.
 */
package Jabp;

import java.awt.Choice;
import java.awt.TextField;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

//==================================  Investment  ===============================
// Model class for each Investment item.
//
// Note the following:
//
// (a) The price is the last known price in the currency specified.
//
// (b) The priceDate is the date the price was updated.
//
// (c) The value is holding * price divided by the rate of the currency
//     specified.

class Investment {

    String name = "";
    String description = "";
    /**
     * Reads Jabp.homeCurrency when each object is constructed, so the home currency must already
     * be set before any Investment is created.
     */
    String currency = Jabp.homeCurrency.code;
    String type = "Share";
    String symbol = "";
    Date priceDate;
    /**
     * value is derived: each dialog method recomputes it from holding, price and the currency
     * rate.
     */
    double holding = 0.0, price = 0.0, value = 0.0;
    /**
     * Holds the most recent validation message created by a dialog method.
     */
    TimedMessage tm;

    Investment() {
        // priceDate starts as the creation time until a dialog supplies one.
        priceDate = new Date();
    }

    // getUserInput is called when the user wants to create a new investment.
    // It prompts user for required information.

    Investment getUserInput() {
        // The new Investment is filled in and returned; the object this method is called on
        // changes only in tm.
        Investment i = new Investment();

        DialogManager dm = new DialogManager("New investment");
        TextField tfNa = dm.addTextField("Name", "", 10);
        TextField tfDe = dm.addTextField("Description", "");
        TextField tfTy = dm.addTextField("Type", i.type);
        TextField tfSy = dm.addTextField("Symbol", "");
        TextField tfHo = dm.addTextField("Holding", "");
        TextField tfPr = dm.addTextField("Price", "");
        Date today = new Date();
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat ndf = new SimpleDateFormat("dd/MM/yyyy HH");
        TextField tfPd = dm.addTextField("Date", df.format(today));
        Choice cCu = dm.addChoice("Currency");
        Currency c;
        // Codes are gathered into a separate Vector so they can be sorted without changing the
        // order of Jabp.ccys.
        Vector <String> ccys = new Vector();
        String s;

        for(int j = 0;j <  Jabp.ccys.size();j++) {
            c = Jabp.ccys.getCurrency(j);
            ccys.addElement(c.code);
        }

        // Sort currencies into alphabetical order

        Sort.sortString(ccys, 0, Jabp.ccys.size() - 1, false);

        // j indexes the sorted list, which is also the order in which items are added to the
        // Choice, so setSelectedChoice(cCu, j) picks the home currency's own entry.
        for(int j = 0;j <  Jabp.ccys.size();j++) {
            s = ccys.elementAt(j);
            dm.addChoiceItem(cCu, s);
            if(s.equals(Jabp.homeCurrency.code)) {
                dm.setSelectedChoice(cCu, j);
            }}

        dm.addOKCancelButtons();
        dm.centerShow();

        if(!dm.checkButtons()) {
            dm.dispose();
            return null;
        }

        // User has clicked on OK button

        if(dm.getUserText(tfNa).equals("")) {
            // An empty name rejects the whole entry and nothing is returned.
            tm = new TimedMessage("No name supplied");
            dm.dispose();
            return null;
        }

        i.name = dm.getUserText(tfNa);
        i.description = dm.getUserText(tfDe);
        i.type = dm.getUserText(tfTy);
        i.symbol = dm.getUserText(tfSy);

        // Holding and price may be zero but not negative; the field is read again after the check
        // to store it.
        if(dm.getUserDouble(tfHo) < 0) {
            tm = new TimedMessage("Holding cannot be negative");
            dm.dispose();
            return null;
        }

        i.holding = dm.getUserDouble(tfHo);

        if(dm.getUserDouble(tfPr) < 0) {
            tm = new TimedMessage("Price cannot be negative");
            dm.dispose();
            return null;
        }

        i.price = dm.getUserDouble(tfPr);

        try {
            // " 02" is appended so the text matches the dd/MM/yyyy HH pattern, giving 02:00 on the
            // entered day. Text that does not parse leaves priceDate at today, the time the dialog
            // was built.
            i.priceDate = ndf.parse(dm.getUserText(tfPd) + " 02");
        } catch(ParseException e) {
            i.priceDate = today;
        }

        c = Jabp.ccys.getCurrency(dm.getSelectedChoiceString(cCu));
        i.currency = c.code;
        // For example, holding 100, price 2.5 and rate 1.25 give 250 / 1.25 = 200.
        i.value = (i.holding * i.price) / c.rate;
        dm.dispose();
        return i;
    }

    // editInvestment is called when the user wants to edit the information
    // for an existing investment.

    Investment editInvestment(Investment i) {
        DialogManager dm = new DialogManager("Edit investment");
        TextField tfNa = dm.addTextField("Name", i.name, 10);
        TextField tfDe = dm.addTextField("Description", i.description);
        TextField tfTy = dm.addTextField("Type", i.type);
        TextField tfSy = dm.addTextField("Symbol", i.symbol);
        // Current values are the fields' starting text, so fields the user leaves alone are
        // written back unchanged.
        TextField tfHo = dm.addTextField("Holding", String.valueOf(i.holding));
        TextField tfPr = dm.addTextField("Price", String.valueOf(i.price));

        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat ndf = new SimpleDateFormat("dd/MM/yyyy HH");
        TextField tfPd = dm.addTextField("Date", df.format(i.priceDate));
        Choice cCu = dm.addChoice("Currency");
        Currency c;
        String s;
        Vector <String> ccys = new Vector();

        for(int j = 0;j <  Jabp.ccys.size();j++) {
            c = Jabp.ccys.getCurrency(j);
            ccys.addElement(c.code);
        }

        // Sort currencies into alphabetical order

        Sort.sortString(ccys, 0, Jabp.ccys.size() - 1, false);

        for(int j = 0;j <  Jabp.ccys.size();j++) {
            s = ccys.elementAt(j);
            dm.addChoiceItem(cCu, s);
            if(s.equals(i.currency)) {
                // Preselects the investment's existing currency at its position in the sorted
                // list.
                dm.setSelectedChoice(cCu, j);
            }}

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

        // These four fields are written before holding and price are checked, so a later null
        // return still leaves them changed in i.
        i.name = dm.getUserText(tfNa);
        i.description = dm.getUserText(tfDe);
        i.type = dm.getUserText(tfTy);
        i.symbol = dm.getUserText(tfSy);

        if(dm.getUserDouble(tfHo) < 0) {
            tm = new TimedMessage("Holding cannot be negative");
            dm.dispose();
            return null;
        }

        i.holding = dm.getUserDouble(tfHo);

        if(dm.getUserDouble(tfPr) < 0) {
            tm = new TimedMessage("Price cannot be negative");
            dm.dispose();
            return null;
        }

        i.price = dm.getUserDouble(tfPr);

        try {
            i.priceDate = ndf.parse(dm.getUserText(tfPd) + " 02");
        } catch(ParseException e) {
            // Unlike getUserInput, the fallback date here is the moment of parsing.
            i.priceDate = new Date();
        }

        c = Jabp.ccys.getCurrency(dm.getSelectedChoiceString(cCu));
        i.currency = c.code;
        // Value is recomputed with the rate of the currency now selected, which may differ from
        // before.
        i.value = (i.holding * i.price) / c.rate;
        dm.dispose();
        return i;
    }

    // updatePrice is called when the user wants to update the price of an
    // existing investment.

    Investment updatePrice(Investment i) {
        DialogManager dm = new DialogManager("Update price");
        // Only price and date can change here; name, last price and last date are shown with
        // addText for reference.
        TextField tfPr = dm.addTextField("New Price", "", 10);
        DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        DateFormat ndf = new SimpleDateFormat("dd/MM/yyyy HH");
        TextField tfPd = dm.addTextField("New Date", df.format(new Date()));

        dm.addText("Name", i.name);
        dm.addText("Last Price", String.valueOf(i.price));
        dm.addText("Last Date", df.format(i.priceDate));

        dm.addOKCancelButtons();
        dm.centerShow();

        if(!dm.checkButtons()) {
            dm.dispose();
            return null;
        }

        if(dm.getUserDouble(tfPr) < 0) {
            tm = new TimedMessage("Price cannot be negative");
            dm.dispose();
            return null;
        }

        i.price = dm.getUserDouble(tfPr);

        try {
            // Same parsing as the other dialogs: the entered day at 02:00, or the current time if
            // the text does not parse.
            i.priceDate = ndf.parse(dm.getUserText(tfPd) + " 02");
        } catch(ParseException e) {
            i.priceDate = new Date();
        }

        // The currency is not edited here, so its rate is looked up by the stored code.
        Currency c = Jabp.ccys.getCurrency(i.currency);
        i.value = (i.holding * i.price) / c.rate;
        dm.dispose();
        return i;
    }
}
