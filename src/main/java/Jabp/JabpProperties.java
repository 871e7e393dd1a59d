/*
 * Holds the program's settings in static fields so any class can read them directly, while one
 * instance loads them from the properties file and saves them back. The constructor overwrites
 * each static from the file, keeping the current value where a key is missing or not a whole
 * number. It also rebuilds regularEntries and picks the last-used file. saveProperties builds a
 * fresh Properties from the statics and writes it out. Construct it before the font and views are
 * made, as main does, so they see the loaded values.
 */
package Jabp;

import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

/**
 * Display settings, the last-used data file and the regular entries. They are kept as a
 * properties text file in the data folder (a folder Jabp in the user's home), read when the
 * program starts and written when it closes. Settings missing from the file keep the defaults
 * below, which fit the 20, 30 and 40-space pads the views cut their columns from.
 */
class JabpProperties {

	static String fixedFontName = "Monospaced";
	static int fontWeight = Font.PLAIN;
	static int fontSize = 12;
	// 0 dd/MM, 1 MM/dd, 2 dd/MM/yy, 3 MM/dd/yy
	static int dateType = 0;
	static int descriptionWidth = 15;
	static int referenceWidth = 6;
	static int numberWidth = 10;
	static int categoryWidth = 10;
	static int accountNameWidth = 15;
	static int categoryNameWidth = 15;
	static int soNameWidth = 10;
	static int investmentNameWidth = 15;
	static int investmentPriceWidth = 8;
	static int fillerSpace = 2;
	static int headerOffset = 0;
	static int isGroupingUsed = 1;
	static int showOpeningBalance = 1;
	static int showLastEntry = 0;
	// 1 shows the options as buttons in a dialog, anything else as a popup menu
	static int optionsDisplay = 0;
	static int transactionsToShow = 20;
	// 1 asks for the password in its own thread while the files open
	static int passwordThread = 1;
	static boolean multipleItemsFlag = false;
	static boolean itemListenerFlag = true;

	static Vector regularEntries = new Vector();
	static String lastDescription = "";
	static String lastAmount = "";
	static String lastReference = "";
	static String lastCategory = "";

	/**
	 * Unlike the other settings this is per instance, so it is reached through Jabp.jp, and a
	 * missing key loads as 0.
	 */
	long reclaimSpace;

	/**
	 * Resolved from user.home when the instance is made, giving the same folder getNewFileName
	 * puts data files in.
	 */
	File propertiesFile = new File(new File(System.getProperty("user.home"), "Jabp"),
		"Jabp.properties");
	Properties p = new Properties();

	JabpProperties() {
		// With no file yet, p stays empty and every lookup below returns its default.
		if (propertiesFile.exists()) {
			try (FileInputStream in = new FileInputStream(propertiesFile)) {
				p.load(in);
			}
			catch (IOException err) {
				System.out.println(err + " loading properties");
			}
		}
		fixedFontName = p.getProperty("fixedFontName", fixedFontName);
		fontWeight = getInt("fontWeight", fontWeight);
		fontSize = getInt("fontSize", fontSize);
		dateType = getInt("dateType", dateType);
		descriptionWidth = getInt("descriptionWidth", descriptionWidth);
		referenceWidth = getInt("referenceWidth", referenceWidth);
		numberWidth = getInt("numberWidth", numberWidth);
		categoryWidth = getInt("categoryWidth", categoryWidth);
		accountNameWidth = getInt("accountNameWidth", accountNameWidth);
		categoryNameWidth = getInt("categoryNameWidth", categoryNameWidth);
		soNameWidth = getInt("soNameWidth", soNameWidth);
		investmentNameWidth = getInt("investmentNameWidth", investmentNameWidth);
		investmentPriceWidth = getInt("investmentPriceWidth", investmentPriceWidth);
		fillerSpace = getInt("fillerSpace", fillerSpace);
		headerOffset = getInt("headerOffset", headerOffset);
		isGroupingUsed = getInt("isGroupingUsed", isGroupingUsed);
		showOpeningBalance = getInt("showOpeningBalance", showOpeningBalance);
		showLastEntry = getInt("showLastEntry", showLastEntry);
		optionsDisplay = getInt("optionsDisplay", optionsDisplay);
		transactionsToShow = getInt("transactionsToShow", transactionsToShow);
		passwordThread = getInt("passwordThread", passwordThread);
		// Booleans are stored as 1 or 0, and any whole number other than 1 reads as false.
		multipleItemsFlag = getInt("multipleItemsFlag", multipleItemsFlag ? 1 : 0) == 1;
		itemListenerFlag = getInt("itemListenerFlag", itemListenerFlag ? 1 : 0) == 1;
		reclaimSpace = Long.parseLong(p.getProperty("reclaimSpace", "0"));

		// The last-used file is opened again only while its files are still there
		Jabp.jabpFile = null;
		// Only the currency file is tested. If it is gone, jabpFile stays null and main shows the
		// welcome dialog instead.
		String s = p.getProperty("jabpFile");
		if (s != null && new File(s + "_CurrencyFile.jabp").exists())
			Jabp.jabpFile = new File(s);

		regularEntries = new Vector();
		// Entries are read from index 0 up to the first index with no description, so a gap ends
		// the list. With regular0 and regular2 saved, only the first is loaded.
		for (int i = 0; p.getProperty("regular" + i + ".description") != null; i++) {
			Regular r = new Regular();
			r.description = p.getProperty("regular" + i + ".description");
			r.amount = p.getProperty("regular" + i + ".amount", "");
			r.reference = p.getProperty("regular" + i + ".reference", "");
			// An entry saved without a category comes back as None.
			r.category = p.getProperty("regular" + i + ".category", "None");
			regularEntries.addElement(r);
		}
	}

	/**
	 * A missing key parses the default's own text. A value such as abc or 12.5 falls back to the
	 * default, and surrounding spaces are trimmed first, so " 14 " gives 14.
	 */
	int getInt(String key, int defaultValue) {
		try {
			return Integer.parseInt(p.getProperty(key, String.valueOf(defaultValue)).trim());
		}
		catch (NumberFormatException err) {
			return defaultValue;
		}
	}

	void saveProperties() {
		// A new Properties drops keys no longer written. With five regular entries saved earlier
		// and three now, regular3 and regular4 disappear from the file.
		p = new Properties();
		p.setProperty("fixedFontName", fixedFontName);
		p.setProperty("fontWeight", String.valueOf(fontWeight));
		p.setProperty("fontSize", String.valueOf(fontSize));
		p.setProperty("dateType", String.valueOf(dateType));
		p.setProperty("descriptionWidth", String.valueOf(descriptionWidth));
		p.setProperty("referenceWidth", String.valueOf(referenceWidth));
		p.setProperty("numberWidth", String.valueOf(numberWidth));
		p.setProperty("categoryWidth", String.valueOf(categoryWidth));
		p.setProperty("accountNameWidth", String.valueOf(accountNameWidth));
		p.setProperty("categoryNameWidth", String.valueOf(categoryNameWidth));
		p.setProperty("soNameWidth", String.valueOf(soNameWidth));
		p.setProperty("investmentNameWidth", String.valueOf(investmentNameWidth));
		p.setProperty("investmentPriceWidth", String.valueOf(investmentPriceWidth));
		p.setProperty("fillerSpace", String.valueOf(fillerSpace));
		p.setProperty("headerOffset", String.valueOf(headerOffset));
		p.setProperty("isGroupingUsed", String.valueOf(isGroupingUsed));
		p.setProperty("showOpeningBalance", String.valueOf(showOpeningBalance));
		p.setProperty("showLastEntry", String.valueOf(showLastEntry));
		p.setProperty("optionsDisplay", String.valueOf(optionsDisplay));
		p.setProperty("transactionsToShow", String.valueOf(transactionsToShow));
		p.setProperty("passwordThread", String.valueOf(passwordThread));
		p.setProperty("multipleItemsFlag", multipleItemsFlag ? "1" : "0");
		p.setProperty("itemListenerFlag", itemListenerFlag ? "1" : "0");
		p.setProperty("reclaimSpace", String.valueOf(reclaimSpace));
		// Needs jabpFile set, as it is once startup has chosen or created a file.
		p.setProperty("jabpFile", Jabp.jabpFile.getAbsolutePath());
		for (int i = 0; i < regularEntries.size(); i++) {
			Regular r = (Regular) regularEntries.elementAt(i);
			p.setProperty("regular" + i + ".description", r.description);
			p.setProperty("regular" + i + ".amount", r.amount);
			p.setProperty("regular" + i + ".reference", r.reference);
			p.setProperty("regular" + i + ".category", r.category);
		}
		// Creates the Jabp folder when missing, so the very first close can still write the file.
		propertiesFile.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(propertiesFile)) {
			p.store(out, "Jabp settings");
		}
		catch (IOException err) {
			// The error is shown and printed but not rethrown, so closeJabp goes on to create the
			// check file and exit.
			new TimedMessage(err + " saving properties");
			System.out.println(err);
		}
	}
}
