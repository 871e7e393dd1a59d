package Jabp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The transactions of every account are kept in one data file of variable-length records, each
 * starting with a flag that is true for valid and false for deleted. Each account finds its own
 * records through its TransactionIndex file. This store's index file holds only the count of
 * valid records, which FindView reads that many of.
 *
 * Record layout: boolean flag, UTF account name, UTF description, double amount, UTF reference,
 * UTF category name, UTF currency, double currencyRate, long date, boolean reconciled, UTF transfer
 * account name (only when the category is "Transfer"), long uniqueID, int split count, then for
 * each split: UTF description, double amount, UTF category name, UTF transfer account name (only
 * when its category is "Transfer").
 */
class TransactionStore {

	Transaction t;
	File af;
	File af2;
	File ai;
	RandomAccessFile raf;
	DataInputStream dis;
	DataOutputStream dos;
	TimedMessage tm;
	UntimedMessage um;
	/**
	 * count is the number of valid records in the data file. TransactionIndex keeps it in step as
	 * it adds and deletes records.
	 */
	int count, length;
	boolean validRecord, EOFFlag;

	/**
	 * Both file names are the given path with a suffix appended. Opening with "rw" creates the
	 * data file if it is absent.
	 */
	TransactionStore(File f) {
		String fs = f.getAbsolutePath();
		af = new File(fs + "_TransactionFile.jabp");
		ai = new File(fs + "_TransactionIndex.jabp");

		if (ai.exists() == true)
			loadIndex(ai);

		try {
			raf = new RandomAccessFile(af, "rw");
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in TransactionStore");
			System.out.println(err);
		}
	}

	// Read transaction at a file position: full resolves its categories through the category
	// store, otherwise they carry names only
	Transaction getTransaction(int position, boolean full) {

		try {
			raf.seek(position);
			return readTransaction(raf, full);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in getTransaction");
			System.out.println(err);
			return null;
		}
	}

	// Append transaction to data file and return its position
	int appendTransaction(Transaction t) {
		int position = -1;

		try {
			position = (int) raf.length();
			raf.seek(position);
			writeTransaction(raf, t);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in appendTransaction");
			System.out.println(err);
		}
		return position;
	}

	// Write flag marking record as deleted
	void markDeletedTransaction(int position) {

		try {
			raf.seek(position);
			raf.writeBoolean(false);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in markDeletedTransaction");
			System.out.println(err);
		}
	}

	/**
	 * Reads one record from the random access file or a stream and sets validRecord from its flag.
	 * With full set the categories are the category store's own objects; otherwise, and for a name
	 * the store does not know, they are new categories holding the name only. Accounts are always
	 * names only.
	 */
	Transaction readTransaction(DataInput in, boolean full) throws IOException {
		Transaction t = new Transaction();

		validRecord = in.readBoolean();
		t.account = new Account();
		t.account.name = in.readUTF();
		t.description = in.readUTF();
		t.amount = in.readDouble();
		t.reference = in.readUTF();
		t.category = readCategory(in.readUTF(), full);
		t.currency = in.readUTF();
		t.currencyRate = in.readDouble();
		t.transactionDate = new Date(in.readLong());
		t.reconciled = in.readBoolean();
		if (t.category.name.equals("Transfer")) {
			t.transferAccount = new Account();
			t.transferAccount.name = in.readUTF();
		}
		t.uniqueID = in.readLong();
		int splitCount = in.readInt();
		for (int j = 0; j < splitCount; j++) {
			Split s = new Split();
			s.description = in.readUTF();
			s.amount = in.readDouble();
			s.category = readCategory(in.readUTF(), full);
			if (s.category.name.equals("Transfer")) {
				s.transferAccount = new Account();
				s.transferAccount.name = in.readUTF();
			}
			// Balance.addSplitToBalance reads the date and reconciled flag through the parent
			s.transaction = t;
			t.ss.addSplit(s);
		}
		return t;
	}

	Category readCategory(String name, boolean full) {
		Category c = null;

		if (full == true)
			c = Jabp.cs.getCategory(name);
		if (c == null) {
			c = new Category();
			c.name = name;
		}
		return c;
	}

	/**
	 * Writes one valid record to the random access file or a stream. A Transfer with no transfer
	 * account (a split, which Split.getUserInput gives none) writes an empty name, so the record
	 * still has the layout FindView reads.
	 */
	void writeTransaction(DataOutput out, Transaction t) throws IOException {

		out.writeBoolean(true);
		out.writeUTF(t.account.name);
		out.writeUTF(t.description);
		out.writeDouble(t.amount);
		out.writeUTF(t.reference);
		out.writeUTF(t.category.name);
		out.writeUTF(t.currency);
		out.writeDouble(t.currencyRate);
		out.writeLong(t.transactionDate.getTime());
		out.writeBoolean(t.reconciled);
		if (t.category.name.equals("Transfer"))
			out.writeUTF(transferName(t.transferAccount));
		out.writeLong(t.uniqueID);
		out.writeInt(t.ss.size());
		for (int j = 0; j < t.ss.size(); j++) {
			Split s = t.ss.getSplit(j);
			out.writeUTF(s.description);
			out.writeDouble(s.amount);
			out.writeUTF(s.category.name);
			if (s.category.name.equals("Transfer"))
				out.writeUTF(transferName(s.transferAccount));
		}
	}

	String transferName(Account a) {
		if (a == null)
			return "";
		return a.name;
	}

	// Read next record from data stream; EOFFlag is set at end of file
	Transaction readTransactionSerially() throws IOException {
		// An end of file anywhere in a record ends the scan, so a truncated last record is
		// dropped. Any other read error is left to the caller.
		validRecord = false;
		EOFFlag = false;
		try {
			t = readTransaction(dis, false);
		}
		catch (EOFException eofErr) {
			EOFFlag = true;
		}
		return t;
	}

	// Length of a transaction record: what writeTransaction writes for it
	int calculateTransactionLength(Transaction t) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			writeTransaction(new DataOutputStream(bytes), t);
		}
		catch (IOException err) {}
		return bytes.size();
	}

	/**
	 * Recomputes every account's and category's today balance from its opening balance and the
	 * valid records dated today or earlier, by Balance's day number. Called once the account
	 * view is shown, so balances saved on an earlier day catch up with transactions that have
	 * fallen due since.
	 */
	void checkTodayBalances() {
		Hashtable<String, Account> accounts = new Hashtable<String, Account>();
		Hashtable<String, Category> categories = new Hashtable<String, Category>();
		Account a;
		Category c;
		String name;

		um = new UntimedMessage("Checking today balances...");
		for (Enumeration en = Jabp.as.ht.keys(); en.hasMoreElements();) {
			name = (String) en.nextElement();
			a = Jabp.as.getAccount(name);
			if (a == null)
				continue;
			// The old balance leaves the totals here and the new one joins them when saved
			if (Jabp.fm.av != null)
				Jabp.fm.av.totals.today -= a.today;
			a.today = a.open;
			accounts.put(name, a);
		}
		for (Enumeration en = Jabp.cs.ht.keys(); en.hasMoreElements();) {
			name = (String) en.nextElement();
			c = Jabp.cs.getCategory(name);
			if (c == null)
				continue;
			c.today = c.open;
			categories.put(name, c);
		}

		long today = new Balance().calculateToday();
		try {
			dis = new DataInputStream(new BufferedInputStream(
				new FileInputStream(af),8192));
			while (true) {
				t = readTransactionSerially();

				if (EOFFlag == true)
					break;

				if (validRecord == false || TransactionIndex.calculateDay(t.transactionDate) > today)
					continue;
				a = accounts.get(t.account.name);
				if (a != null)
					a.addTransactionToToday(t, true);
				// A Split's amount sits in its splits' categories, not in the Split category
				if (t.category.name.equals("Split")) {
					for (int j = 0; j < t.ss.size(); j++) {
						Split sp = t.ss.getSplit(j);
						c = categories.get(sp.category.name);
						if (c != null)
							c.addSplitToToday(sp);
					}
				}
				else {
					c = categories.get(t.category.name);
					if (c != null)
						c.addTransactionToToday(t, false);
				}
			}
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in checkTodayBalances");
			System.out.println(err);
		}
		finally {
			closeDataInputStream();
		}

		// Only balances changed, so the records are overwritten in place
		for (Enumeration<Account> en = accounts.elements(); en.hasMoreElements();) {
			a = en.nextElement();
			Jabp.as.setAccount(a, false);
			if (Jabp.fm.av != null)
				Jabp.fm.av.totals.today += a.today;
		}
		for (Enumeration<Category> en = categories.elements(); en.hasMoreElements();) {
			c = en.nextElement();
			Jabp.cs.setCategory(c, false);
		}
		um.removeMessage();
	}

	// If account/category name was changed, scan through transaction file
	// and change the account/category name
	void updateTransactionFile(String oldName, String newName, boolean flag) {

		int p, oldPosition = 0;
		boolean copied = false;
		String s;
		Hashtable<String, TransactionIndex> indexes = new Hashtable<String, TransactionIndex>();
		Hashtable<Integer, Integer> positions = new Hashtable<Integer, Integer>();

		um = new UntimedMessage("Updating transactions...");
		// Every account's entries are loaded before the rewrite and then pointed at the new
		// positions. Jabp.as still holds the old name when an account is being renamed.
		for (Enumeration en = Jabp.as.ht.keys(); en.hasMoreElements();) {
			Account a = new Account();
			a.name = (String) en.nextElement();
			indexes.put(a.name, new TransactionIndex(a));
		}

		// The temp file name is the path before its last underscore plus a fixed suffix.
		s = af.getAbsolutePath();
		p = s.lastIndexOf("_");
		s = s.substring(0,p);
		af2 = new File(s + "_TransactionTemp.jabp");
		try {
			raf.close();
			dis = new DataInputStream(new BufferedInputStream(
				new FileInputStream(af),8192));
			dos = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(af2),8192));
			count = 0;

			while (true) {
				t = readTransactionSerially();

				if (EOFFlag == true)
					break;

				// Measured before any name changes, to step past the record in the old file
				length = calculateTransactionLength(t);
				if (validRecord == true) {
					// Update account/category name if necessary
					if (flag == true) {
						if (t.account.name.equals(oldName))
							t.account.name = newName;
						if (t.transferAccount != null && t.transferAccount.name.equals(oldName))
							t.transferAccount.name = newName;
						for (int j = 0; j < t.ss.size(); j++) {
							Split sp = t.ss.getSplit(j);
							if (sp.transferAccount != null && sp.transferAccount.name.equals(oldName))
								sp.transferAccount.name = newName;
						}
					}
					else {
						if (t.category.name.equals(oldName))
							t.category.name = newName;
						for (int j = 0; j < t.ss.size(); j++) {
							Split sp = t.ss.getSplit(j);
							if (sp.category.name.equals(oldName))
								sp.category.name = newName;
						}
					}
					// The new file holds what has been written so far
					positions.put(Integer.valueOf(oldPosition), Integer.valueOf(dos.size()));
					writeTransaction(dos, t);
					count++;
				}
				// Deleted records are left out of the new file but still take room in the old one
				oldPosition = oldPosition + length;
			}
			copied = true;
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in updateTransactionFile");
			System.out.println(err);
		}
		finally {
			try {
				if (dis != null)
					dis.close();
				if (dos != null)
					dos.close();
			}
			catch (IOException err) {
				copied = false;
				System.out.println(err);
			}
		}

		// As in updateStandingOrderFile, the data file is replaced only by a complete copy, here
		// in one step, since the transactions are the user's only record of them. Otherwise the
		// data file and indexes stay as they were.
		if (copied == true) {
			try {
				Files.move(af2.toPath(), af.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			catch (IOException err) {
				copied = false;
				tm = new TimedMessage("Could not rename TransactionFile");
				System.out.println(err);
			}
		}
		if (copied == true) {
			um.removeMessage();
			um = new UntimedMessage("Writing transaction index files...");
			for (Enumeration<String> en = indexes.keys(); en.hasMoreElements();) {
				Account a = new Account();
				a.name = en.nextElement();
				TransactionIndex ti = indexes.get(a.name);
				ti.movePositions(positions);
				// A renamed account's entries move to a file under its new name
				if (flag == true && a.name.equals(oldName)) {
					ti.deleteIndexFile(a);
					a.name = newName;
				}
				ti.updateIndexFile(a);
			}
			saveIndex(ai);
		}
		else
			af2.delete();
		// raf stays closed: the callers (AccountView, CategoryView Edit) replace this store
		um.removeMessage();
	}

	// Regenerate every account's index by scanning the data file
	void recreateTransactionIndex() {

		int position = 0;
		Hashtable<String, Vector<DateIndexPosition>> entries =
			new Hashtable<String, Vector<DateIndexPosition>>();

		um = new UntimedMessage("Recreating transaction index...");
		try {
			raf.close();
			dis = new DataInputStream(new BufferedInputStream(
				new FileInputStream(af),8192));
			count = 0;

			while (true) {
				t = readTransactionSerially();

				if (EOFFlag == true)
					break;

				length = calculateTransactionLength(t);
				// Process only valid records
				if (validRecord == true) {
					Vector<DateIndexPosition> v = entries.get(t.account.name);
					if (v == null) {
						v = new Vector<DateIndexPosition>();
						entries.put(t.account.name, v);
					}
					v.addElement(new DateIndexPosition(t.transactionDate, v.size(), position));
					count++;
				}
				// Positions refer to the unchanged data file, so deleted records count too
				position = position + length;
			}
		}
		catch (IOException err) {
			// The indexes are still made from the records read so far
			tm = new TimedMessage(err + " in recreateTransactionIndex");
			System.out.println(err);
		}
		finally {
			closeDataInputStream();
		}

		um.removeMessage();
		um = new UntimedMessage("Writing transaction index files...");
		// Every account gets a new index file, an empty one when it has no records
		for (Enumeration en = Jabp.as.ht.keys(); en.hasMoreElements();) {
			Account a = new Account();
			a.name = (String) en.nextElement();
			// Deleted first, so a damaged old file is not read
			TransactionIndex.getIndexFile(a.name).delete();
			TransactionIndex ti = new TransactionIndex(a);
			if (entries.containsKey(a.name))
				ti.entries = entries.get(a.name);
			// Sorted by date, records of one day staying in file order, and saved
			ti.sortTransactions(a);
		}
		saveIndex(ai);
		openRandomAccessFile2();
		um.removeMessage();
	}

	void openRandomAccessFile2() {

		try {
			raf = new RandomAccessFile(af, "rw");
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in openRandomAccessFile");
			System.out.println(err + " in openRandomAccessFile");
		}
	}

	// Close DataInputStream
	void closeDataInputStream() {

		try {
			if (dis != null)
				dis.close();
		}
		catch (IOException err) {
			System.out.println(err);
		}
	}

	// Close transaction data file
	void closeTransactionFiles() {

		um = new UntimedMessage("Closing transaction files...");
		try {
			raf.close();
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in closeTransactionFiles");
			System.out.println(err);
		}
		// Save Index file
		saveIndex(ai);
		um.removeMessage();
	}

	// Load transaction count
	void loadIndex(File indexFile) {

		try {
			dis = new DataInputStream(new BufferedInputStream(
				new FileInputStream(indexFile),8192));
			// Index file layout: the count of valid records as an int.
			count = dis.readInt();
			dis.close();
		}
		catch (IOException err) {
			System.out.println(err + " loading transaction index");
			tm = new TimedMessage(err + " loading transaction index");
		}
	}

	// Save transaction count
	void saveIndex(File indexFile) {

		try {
			dos = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(indexFile),8192));
			dos.writeInt(count);
			dos.close();
		}
		catch (IOException err) {
			System.out.println(err + " saving transaction index");
			tm = new TimedMessage(err + " saving transaction index");
		}
	}

	int size() {
		return count;
	}
}
