package Jabp;

import java.awt.TextField;
import java.text.NumberFormat;

/**
 * A currency and its rate: the number of foreign units for one unit of the home currency, so the
 * home currency has rate 1. Amounts typed in a currency are divided by its rate to give home
 * amounts; balances are multiplied by it to show them in the currency again.
 */
class Currency {

	String code = "";
	String description = "";
	double rate = 1.0;
	TimedMessage tm;

	// getHomeCurrencyUserInput is called for a new data file, which needs a home currency first
	Currency getHomeCurrencyUserInput() {
		DialogManager dm = new DialogManager("Home currency");
		TextField tfCo = dm.addTextField("Code", "", 5);
		TextField tfDe = dm.addTextField("Description", "");
		dm.addOKCancelButtons();
		dm.centerShow();
		if (!dm.checkButtons()) {
			dm.dispose();
			return null;
		}
		Currency c = new Currency(); //rate 1
		c.code = dm.getUserText(tfCo);
		c.description = dm.getUserText(tfDe);
		dm.dispose();
		if (!checkCode(c.code)) return null;
		return c;
	} //end getHomeCurrencyUserInput

	// getUserInput is called when the user wants to create a new (foreign) currency
	Currency getUserInput() {
		DialogManager dm = new DialogManager("New currency");
		TextField tfCo = dm.addTextField("Code", "", 5);
		TextField tfDe = dm.addTextField("Description", "");
		TextField tfFo = dm.addTextField("Foreign amount", "");
		TextField tfHo = dm.addTextField("Home amount (" + Jabp.homeCurrency.code + ")", "1");
		dm.addOKCancelButtons();
		dm.centerShow();
		if (!dm.checkButtons()) {
			dm.dispose();
			return null;
		}
		Currency c = new Currency();
		c.code = dm.getUserText(tfCo);
		c.description = dm.getUserText(tfDe);
		double foreign = dm.getUserDouble(tfFo);
		double home = dm.getUserDouble(tfHo);
		dm.dispose();
		if (!checkCode(c.code)) return null;
		if (!checkAmounts(foreign, home)) return null;
		//for example 150 foreign units for 1 home unit give a rate of 150
		c.rate = foreign / home;
		return c;
	} //end getUserInput

	// editCurrency returns a new object, so the caller can compare the old and new rates
	Currency editCurrency(Currency c) {
		boolean isHome = c.code.equals(Jabp.homeCurrency.code);
		DialogManager dm = new DialogManager("Edit currency");
		TextField tfCo = dm.addTextField("Code", c.code, 5);
		TextField tfDe = dm.addTextField("Description", c.description);
		TextField tfFo = null;
		TextField tfHo = null;
		String shown = "";
		if (!isHome) { //the home currency keeps its rate of 1
			//shown in the user's number format, so getUserDouble reads it back in any locale
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(10);
			nf.setGroupingUsed(false);
			shown = nf.format(c.rate);
			tfFo = dm.addTextField("Foreign amount", shown);
			tfHo = dm.addTextField("Home amount (" + Jabp.homeCurrency.code + ")", "1");
		}
		dm.addOKCancelButtons();
		dm.centerShow();
		if (!dm.checkButtons()) {
			dm.dispose();
			return null;
		}
		Currency c2 = new Currency();
		c2.code = dm.getUserText(tfCo);
		c2.description = dm.getUserText(tfDe);
		c2.rate = c.rate;
		double foreign = 1, home = 1;
		boolean unchanged = true;
		if (!isHome) {
			foreign = dm.getUserDouble(tfFo);
			home = dm.getUserDouble(tfHo);
			unchanged = dm.getUserText(tfFo).equals(shown) && home == 1;
		}
		dm.dispose();
		if (!checkCode(c2.code)) return null;
		//an untouched rate is kept exactly, not as read back from its rounded text
		if (!unchanged) {
			if (!checkAmounts(foreign, home)) return null;
			c2.rate = foreign / home;
		}
		return c2;
	} //end editCurrency

	// A code must be given and fit the 5 characters CurrencyView.addCurrency pads it to
	boolean checkCode(String code) {
		if (code.equals("")) {
			tm = new TimedMessage("No code supplied");
			return false;
		}
		if (code.length() > 5) {
			tm = new TimedMessage("Code cannot be longer than 5 characters");
			return false;
		}
		return true;
	} //end checkCode

	// Both amounts must be above zero to give a rate
	boolean checkAmounts(double foreign, double home) {
		if (foreign <= 0 || home <= 0) {
			tm = new TimedMessage("Amounts must be greater than zero");
			return false;
		}
		return true;
	} //end checkAmounts

} //end class Currency
