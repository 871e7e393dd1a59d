package Jabp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One account's transactions: for each, its date and the byte position of its record in the
 * transaction data file (Jabp.ts). Entry 0 is the oldest, and TransactionView shows entry i at row
 * size - 1 - i. Each entry's index is its place in the Vector. The entries are saved in a file of
 * the account's own, so the store's count of valid records is kept in Jabp.ts.
 */
class TransactionIndex {

	Vector<DateIndexPosition> entries = new Vector<DateIndexPosition>();
	File indexFile;
	DataInputStream dis;
	DataOutputStream dos;
	TimedMessage tm;

	// Load the account's index file; no file gives no entries
	TransactionIndex(Account a) {
		indexFile = getIndexFile(a.name);
		if (indexFile.exists() == true)
			loadIndex(indexFile);
	}

	int size() {
		return entries.size();
	}

	// Read entry i with categories from the category store
	Transaction getTransaction(Account account, int i) {
		Transaction t = Jabp.ts.getTransaction(entries.elementAt(i).position, true);
		// The caller's own account object, so SplitView can reach account.ti and account.tv
		if (t != null)
			t.account = account;
		return t;
	}

	// Read entry i with names only
	Transaction getTransaction2(Account account, int i) {
		Transaction t = Jabp.ts.getTransaction(entries.elementAt(i).position, false);
		if (t != null)
			t.account = account;
		return t;
	}

	// Append transaction as the newest entry, whatever its date
	void addTransaction(Transaction t) {
		int position = Jabp.ts.appendTransaction(t);
		entries.addElement(new DateIndexPosition(t.transactionDate, size(), position));
		Jabp.ts.count++;
	}

	/**
	 * Inserts the transaction after every entry dated on or before its day, but never below entry
	 * currentmin, the oldest one TransactionView has loaded, so that it has a row there. Returns
	 * that row, size - 1 - entry.
	 */
	int addTransaction2(Transaction t, int currentmin) {
		long day = calculateDay(t.transactionDate);
		int entry = size();

		// Walks down from the newest entry past every later-dated one
		while (entry > currentmin && calculateDay(entries.elementAt(entry - 1).date) > day)
			entry--;
		int position = Jabp.ts.appendTransaction(t);
		entries.insertElementAt(new DateIndexPosition(t.transactionDate, entry, position), entry);
		renumberEntries(entry + 1);
		Jabp.ts.count++;
		return size() - 1 - entry;
	}

	/**
	 * The old record is marked deleted and the changed one appended. The entry keeps its place,
	 * even when the date changed, so the view's row for it does not move; the count of valid
	 * records is unchanged. The index is saved at once, since TransactionView's Reconcile does not
	 * save it and the entry would otherwise still point at the old record.
	 */
	void setTransaction(Transaction t, int i) {
		Jabp.ts.markDeletedTransaction(entries.elementAt(i).position);
		int position = Jabp.ts.appendTransaction(t);
		entries.setElementAt(new DateIndexPosition(t.transactionDate, i, position), i);
		saveIndex(indexFile);
	}

	// Delete transaction; later entries move down one
	void deleteTransaction(int i) {
		Jabp.ts.markDeletedTransaction(entries.elementAt(i).position);
		entries.removeElementAt(i);
		renumberEntries(i);
		Jabp.ts.count--;
	}

	/**
	 * Sorts the entries by day, oldest first, and saves them. Collections.sort is stable, so the
	 * entries of one day keep their order.
	 */
	void sortTransactions(Account account) {
		Collections.sort(entries, (a, b) -> Long.compare(calculateDay(a.date), calculateDay(b.date)));
		renumberEntries(0);
		updateIndexFile(account);
	}

	/**
	 * Points each entry at its record's new position after the data file is rewritten
	 * (old position to new). An entry whose record is not in the new file is dropped.
	 */
	void movePositions(Hashtable<Integer, Integer> positions) {
		for (int i = size() - 1; i >= 0; i--) {
			DateIndexPosition dip = entries.elementAt(i);
			Integer position = positions.get(Integer.valueOf(dip.position));
			if (position == null)
				entries.removeElementAt(i);
			else
				dip.position = position.intValue();
		}
		renumberEntries(0);
	}

	void renumberEntries(int from) {
		for (int i = from; i < size(); i++)
			entries.elementAt(i).index = i;
	}

	// Save index
	void updateIndexFile(Account account) {
		saveIndex(getIndexFile(account.name));
	}

	void deleteIndexFile(Account account) {
		getIndexFile(account.name).delete();
	}

	/**
	 * Day number as Balance counts it: (year - 1970) * 366 + day of year. It only orders days, so
	 * transactions on one day compare equal whatever their time.
	 */
	static long calculateDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return (c.get(Calendar.YEAR) - 1970) * 366 + c.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * B_TransactionIndex_<name>.jabp, with B = Jabp.jabpFile's path. The name is URL-encoded so
	 * any account name gives one legal file name; "*", which URLEncoder leaves, is not legal on
	 * Windows.
	 */
	static File getIndexFile(String name) {
		String s = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("*", "%2A");
		return new File(Jabp.jabpFile.getAbsolutePath() + "_TransactionIndex_" + s + ".jabp");
	}

	// Load transaction index
	void loadIndex(File indexFile) {
		int entryCount;

		try {
			dis = new DataInputStream(new BufferedInputStream(
				new FileInputStream(indexFile),8192));
			// Index file layout: entry count, then for each entry from the oldest the date in
			// milliseconds and the byte position as an int.
			entryCount = dis.readInt();
			for (int x = 0; x < entryCount; x++) {
				Date date = new Date(dis.readLong());
				entries.addElement(new DateIndexPosition(date, x, dis.readInt()));
			}
			dis.close();
		}
		catch (IOException err) {
			System.out.println(err + " loading transaction index");
			tm = new TimedMessage(err + " loading transaction index");
		}
	}

	// Save transaction index
	void saveIndex(File indexFile) {

		try {
			dos = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(indexFile),8192));
			dos.writeInt(size());
			for (int x = 0; x < size(); x++) {
				DateIndexPosition dip = entries.elementAt(x);
				dos.writeLong(dip.date.getTime());
				dos.writeInt(dip.position);
			}
			dos.close();
		}
		catch (IOException err) {
			System.out.println(err + " saving transaction index");
			tm = new TimedMessage(err + " saving transaction index");
		}
	}
}
