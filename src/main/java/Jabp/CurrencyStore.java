/*
 * Keeps the program's currency list in memory as a Vector of Currency objects and saves it as a
 * binary file whose name is a base file's absolute path plus "_CurrencyFile.jabp".
 * openCurrencyFiles reads the password, the home currency code and then one record per currency;
 * closeCurrencyFiles writes the same layout back, so the two must change together. On first run,
 * with no file, the user is asked for a home currency and the file is written at once.
 * processFXAdjustment posts balancing transactions and revalues investments after a rate change,
 * then clears the cached views so they rebuild.
 */
package Jabp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class CurrencyStore extends Vector {
	
	File cf;
	DataInputStream dis;
	DataOutputStream dos;
	TimedMessage tm;
	UntimedMessage um;
		
	CurrencyStore(File f) {
		
		String basePath = f.getAbsolutePath();
		cf = new File(basePath + "_CurrencyFile.jabp");

	} //end constructor
	
	void addCurrency(Currency newCCY) {
		addElement(newCCY);
	}
	
	/**
	 * The returned index counts from the end, e.g. with 5 currencies and the new code sorted to
	 * position 1 it returns 5-1-1 = 3; -1 comes back only if no entry has the new code.
	 */
	int addCurrency2(Currency newCCY) {
		addElement(newCCY);
		Sort.sortCurrency(Jabp.ccys, 0, Jabp.ccys.size()-1, true);
		
		for (int i=0; i<size(); i++) {
			if (((Currency)elementAt(i)).code.equals(newCCY.code)) {
				return size()-i-1;
			}
		}
		return -1;
	} //end addCurrency2
	
	void setCurrency (Currency newCCY, int i) {
		setElementAt(newCCY, i);
	}
	
	Currency getCurrency(int i) {
		return (Currency) elementAt(i);
	}
	
	/**
	 * Linear search that returns the first match, or null when no entry has this code; code itself
	 * must not be null since equals is called on it.
	 */
	Currency getCurrency(String code) {
		for (int i=0; i<size(); i++) {
			if (code.equals(getCurrency(i).code)) {
				return getCurrency(i);
			}
		}
		return null;
	}
	
	void deleteCurrency (int i) {
		removeElementAt(i);
	}

	void openCurrencyFiles(File f) {
		// Loops until the user gives a non-null home currency, then saves straight away so the
		// file exists on the next start.
		if(!cf.exists()) { //new file
			for(;;) {
				Currency hcy = new Currency(); //used to get home currency from user
				tm = new TimedMessage("Please enter your home currency"); //short timed message
				hcy = hcy.getHomeCurrencyUserInput(); //user input
				if (hcy != null) {
					Jabp.ccys.addCurrency(hcy);
					Jabp.homeCurrency = hcy;
					closeCurrencyFiles(f, false);
					break;
				}
				tm = new TimedMessage("You must enter a home currency"); //short timed message
			}
			return;
		}		
		try {
			dis =new DataInputStream(new BufferedInputStream(
					new FileInputStream(cf), 8192));
			// Read order must match the write order in closeCurrencyFiles: password, home code,
			// then code, description and rate for each currency.
			Jabp.password = dis.readUTF(); //read password
			// Sets the code on the existing home currency object, so Jabp.homeCurrency must
			// already be created.
			Jabp.homeCurrency.code = dis.readUTF(); //read home currency code
			// The loop ends only by an exception; a record cut short by end of file is dropped,
			// since EOFException is treated as the normal end.
			for (;;) {
				Currency ccy = new Currency();
				ccy.code = dis.readUTF(); //read code
				ccy.description = dis.readUTF(); //read description
				ccy.rate = dis.readDouble(); //read rate
				Jabp.ccys.addCurrency(ccy); //add to currency file
			}
		} catch (EOFException eofe) { //eof is expected
		} catch (IOException ioe) {
			tm = new TimedMessage(ioe + " in openCurrencyFiles");
			System.out.println(ioe);
    	} finally {
	    	try {
				dis.close();
			} catch (IOException ioe) {
				tm = new TimedMessage(ioe + " in openCurrencyFiles");
				System.out.println(ioe);
			}
    	}
	} //end openCurrencyFiles
	
	void closeCurrencyFiles(File bf, boolean showProgress) {
		
		UntimedMessage um = null;
		String basePath = bf.getAbsolutePath();
		// Rebuilds the file name from the given base file, so the save can target a different base
		// path than the constructor used.
		cf = new File(basePath + "_CurrencyFile.jabp");
		if (showProgress) um = new UntimedMessage("Closing currency files..."); //long untimed message
		try {
			dos = new DataOutputStream(new BufferedOutputStream(new
					FileOutputStream(cf),  8192));
			dos.writeUTF(Jabp.password);
			dos.writeUTF(Jabp.homeCurrency.code);
			for (int i=0; i<Jabp.ccys.size(); i++) {
				Currency ccy = getCurrency(i);
				dos.writeUTF(ccy.code);
				dos.writeUTF(ccy.description);
				dos.writeDouble(ccy.rate);
			}
			// Closing flushes the 8192-byte buffer; without it the last records would not reach
			// the file.
			dos.close();
		} catch (IOException ioe) {
			tm = new TimedMessage(ioe + " in closeCurrencyFiles");
			System.out.println(ioe);
			try {
				if (dos != null) dos.close();
			} catch (IOException ioe2) {}
		}
		if (showProgress) um.removeMessage();
	} //end closeCurrencyFiles
		
	void processFXAdjustment(Currency newCCY, Currency oldCCY) {
		um = new UntimedMessage("Processing FX adjustments..."); //long untimed message
		//first process the accounts
		Enumeration ek = Jabp.as.ht.keys();
		while (ek.hasMoreElements()) {
			String name = (String) ek.nextElement();
			Account account = Jabp.as.getAccount(name);
			if (account.currency.equals(newCCY.code)) {
				account.ti = new TransactionIndex(account);
				Transaction t = new Transaction();
				t.account = account;
				t.description = "FX Adjustment";
				// With a balance of 100, old rate 1.0 and new rate 1.25, this gives
				// 100/1.25*1.0-100 = -20, bringing the balance to 80.
				t.amount = account.current/newCCY.rate*oldCCY.rate-account.current;
				Category fact = new Category();
				// Reuses the "FX Adjustment" category if it exists, otherwise creates and
				// registers it.
				fact = Jabp.cs.getCategory("FX Adjustment");
				if (fact == null) {
					fact = new Category();
					fact.name = "FX Adjustment";
					Jabp.cs.addCategory(fact);
				}
				t.category = fact;
				t.reconciled = true;
				t.uniqueID = System.currentTimeMillis();
				account.ti.addTransaction(t);
				account.addTransactionToBalance(t, true);
				Jabp.as.setAccount(account, false);
				account.ti.updateIndexFile(account);
				t.category.addTransactionToBalance(t, false);
				Jabp.cs.setCategory(t.category, false);
			}
		}//end for each account
		//now process investments
		ek = Jabp.is.ht.keys();
		while (ek.hasMoreElements()) {
			String name = (String) ek.nextElement();
			Investment investment = Jabp.is.getInvestment(name);
			if (investment.currency.equals(newCCY.code)) {
				// Value is recomputed from holding and price at the new rate, e.g. 10 × 5 / 2 =
				// 25.
				investment.value = investment.holding * investment.price / newCCY.rate;
				Jabp.is.setInvestment(investment, false);
			}
		}//end for each investment
		//cause the AccountView and InvestmentView to recalculate
		Jabp.fm.av = null;
		Jabp.fm.iv =null;
		//and the transaction view
		Jabp.fm.tv = null;		
		um.removeMessage();
	} //end processFXAdjustment
	
	//convert from byte[] to Currency
	Currency currencyFromByteArray(byte[] ba) {
		Currency ccy = new Currency();
		try {
			DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream(ba));
			ccy.code = dis.readUTF();
			ccy.description = dis.readUTF();
			// The rate is stored as an int scaled by 100000, so 125000 becomes 1.25 on the next
			// line.
			ccy.rate = dis.readInt();
			ccy.rate = ccy.rate/100000.0;
			// A trailing int is read and discarded so the whole record is consumed.
			dis.readInt(); //unused field
			//a rate of one indicates home currency
			//so we replace the code with the one from the global variable homeCurrency
			if (Math.abs(ccy.rate -1)<0.0001) ccy.code = Jabp.homeCurrency.code;
		} catch (IOException ioe) {
			// On a read error the partly filled currency is still returned.
			System.err.println(ioe + " ccy4a");
		}
		return ccy;
	} //end currencyFromByteArray

} //end class CurrencyStore
