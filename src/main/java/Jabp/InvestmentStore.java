package Jabp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Investments are kept in a data file of variable-length records, each starting with a flag that
 * is true for valid and false for deleted. The hashtable maps each investment name to its display
 * row and byte position, and is saved to the index file. Names are the keys, so they must be
 * unique.
 */
class InvestmentStore {

	Investment investment;
	Hashtable ht = new Hashtable();
	File af;
	File ai;
	RandomAccessFile raf;
	DataInputStream dis;
	DataOutputStream dos;
	TimedMessage tm;
	UntimedMessage um;
	/**
	 * size counts valid records during file scans, while size() counts index entries.
	 */
	int size, length;
	boolean validRecord, EOFFlag;

	/**
	 * Both file names are the given path with a suffix appended. Opening with "rw" creates the
	 * data file if it is absent.
	 */
	InvestmentStore(File f) {
		String fs = f.getAbsolutePath();
		af = new File(fs + "_InvestmentFile.jabp");
		ai = new File(fs + "_InvestmentIndex.jabp");

		if (ai.exists() == true)
			loadIndex(ai);

		try {
			raf = new RandomAccessFile(af, "rw");
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in InvestmentStore");
			System.out.println(err);
		}
	}

	// Append investment
	void addInvestment2(Investment i) {
		// The row becomes the current count, so the investment goes last in the index and first
		// in the view (view line = size - 1 - row). Its position is the current end of file,
		// where the record is written next.
		int row = size();
		long l;
		try {
			// Add details to index
			ht.put(i.name, new Position(row, (int) raf.length()));

			// Setfile pointer to end
			l = raf.length();
			raf.seek(l);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in addInvestment2");
			System.out.println(err);
			return;
		}

		writeInvestment(raf, i);
		if (Jabp.fm.iv != null)
			Jabp.fm.iv.add(Jabp.fm.iv.addInvestment(i), 0);
	}

	// Change details of an investment. If flag is set the old record is
	// marked as deleted and the changed record is appended, otherwise the
	// record is overwritten in place
	void setInvestment(Investment i, boolean flag) {

		// Lookup index
		if (!ht.containsKey(i.name)) {
			System.out.println("Could not find " +
				i.name + " in setInvestment");
			return;
		}
		Position p = (Position) ht.get(i.name);
		int row = p.index, file_ptr = p.position;

		// Appending leaves the old bytes in place, so it suits changes that alter the record
		// length. The old record only gets its flag cleared and stays in the file until the
		// space is reclaimed.
		if (flag == true) {
			try {
				// Add investment details to index
				ht.put(i.name, new Position(row, (int) raf.length()));

				// Setfile pointer - mark the old investment as deleted
				raf.seek(file_ptr);
				markDeletedInvestment(raf);
				// Setfile pointer to end
				long l = raf.length();
				raf.seek(l);
			}
			catch (IOException err) {
				tm = new TimedMessage(err + " in setInvestment");
				System.out.println(err);
				return;
			}
			writeInvestment(raf, i);
		}
		else {
			// Overwriting in place is only sound when the new record has the same encoded length
			// as the old one (price, date, holding and value changes), otherwise it runs into the
			// next record.
			try {
				// Setfile pointer to start of record
				raf.seek(file_ptr);
			}
			catch (IOException err) {
				tm = new TimedMessage(err + " in setInvestment");
				System.out.println(err);
				return;
			}
			writeInvestment(raf, i);
		}
		if (Jabp.fm.iv != null) {
			// Both branches keep the row, so the same view line is replaced.
			Jabp.fm.iv.replaceItem(Jabp.fm.iv.addInvestment(i), size() - 1 - row);
		}
	}

	// Lookup investment from index
	Investment getInvestment(String s) {

		if (!ht.containsKey(s)) {
			return null;
		}

		// Lookup index and get file pointer and read record
		Position p = (Position) ht.get(s);

		try {
			raf.seek(p.position);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in getInvestment");
			System.out.println(err);
			return null;
		}
		return readInvestment(raf);
	}

	Investment getInvestment2() {
		Investment i = readInvestment2(dis);
		return i;
	}

	// Delete investment
	void deleteInvestment(Investment i) {

		if (!ht.containsKey(i.name))
			return;
		Position p = (Position) ht.get(i.name);
		int row = p.index;

		try {
			// Setfile pointer - mark the deleted investment as deleted
			raf.seek(p.position);
			// Only the flag byte is cleared. The record's bytes stay in the file.
			markDeletedInvestment(raf);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in deleteInvestment");
			System.out.println(err);
			return;
		}

		ht.remove(i.name);

		// Adjust indexes of other records that come after the index of the deleted investment
		for (Enumeration en = ht.keys(); en.hasMoreElements();) {
			String s2 = (String) en.nextElement();
			Position p2 = (Position) ht.get(s2);
			if (p2.index > row)
				p2.index = p2.index - 1;
		}
		if (Jabp.fm.iv != null) {
			// After removal size() is one less, so size - row is the removed investment's old
			// view line (old size - 1 - row). Example: with 3 investments, deleting row 0 removes
			// line 2.
			Jabp.fm.iv.remove(size() - row);
			if (size() == 0) {
				Jabp.fm.iv.add("Click here to add investment");
			}
		}
	}

	// Read investment from data file
	Investment readInvestment(RandomAccessFile raf) {
		boolean flag;
		Investment i = new Investment();

		try {
			// The flag is read only to step past it. Callers reach records through index
			// positions.
			flag = raf.readBoolean();
			i.name = raf.readUTF();
			i.description = raf.readUTF();
			i.type = raf.readUTF();
			i.symbol = raf.readUTF();
			i.currency = raf.readUTF();
			i.priceDate = new Date(raf.readLong());
			i.holding = raf.readDouble();
			i.price = raf.readDouble();
			i.value = raf.readDouble();
			return i;
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in readInvestment");
			System.out.println(err);
			return null;
		}
	}

	// Read next valid investment from data stream, skipping deleted records
	Investment readInvestment2(DataInputStream dis) {
		boolean flag = false;
		Investment i = new Investment();

		try {
			// Records whose flag is false are skipped, and the same Investment object is refilled
			// on each pass. At end of file the exception makes this return null.
			while (flag == false) {
				flag = dis.readBoolean();
				i.name = dis.readUTF();
				i.description = dis.readUTF();
				i.type = dis.readUTF();
				i.symbol = dis.readUTF();
				i.currency = dis.readUTF();
				i.priceDate = new Date(dis.readLong());
				i.holding = dis.readDouble();
				i.price = dis.readDouble();
				i.value = dis.readDouble();
			}
			return i;
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in readInvestment2");
			System.out.println(err);
			return null;
		}
	}

	// Write investment to data file
	void writeInvestment(RandomAccessFile raf, Investment i) {

		try {
			raf.writeBoolean(true);
			raf.writeUTF(i.name);
			raf.writeUTF(i.description);
			raf.writeUTF(i.type);
			raf.writeUTF(i.symbol);
			raf.writeUTF(i.currency);
			raf.writeLong(i.priceDate.getTime());
			raf.writeDouble(i.holding);
			raf.writeDouble(i.price);
			raf.writeDouble(i.value);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in writeInvestment");
			System.out.println(err);
		}
	}

	// Write flag marking record as deleted
	void markDeletedInvestment(RandomAccessFile raf) {

		try {
			raf.writeBoolean(false);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in markDeletedInvestment");
			System.out.println(err);
		}
	}

	// Close investment data file RandomAccessFile
	void closeRandomAccessFile() {

		try {
			raf.close();
		}
		catch (IOException err) {
			System.out.println(err);
		}
	}

	// Open investment data file as a DataInputStream
	void openDataInputStream() {

		try {
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(af),8192));
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in openDataInputStream");
			System.out.println(err);
		}
	}

	// Close DataInputStream
	void closeDataInputStream() {

		try {
			dis.close();
		}
		catch (IOException err) {
			System.out.println(err);
		}
	}

	// Open investment data file as a RandomAccessFile
	void openRandomAccessFile2() {

		try {
			raf = new RandomAccessFile(af, "rw");
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in openRandomAccessFile");
			System.out.println(err + " in openRandomAccessFile");
		}
	}

	// Close investment data file
	void closeInvestmentFiles() {

		um = new UntimedMessage("Closing investment files...");
		try {
			raf.close();
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in closeInvestmentFiles");
			System.out.println(err);
		}
		// Save Index file
		saveIndex(ai);
		um.removeMessage();
	}

	// Regenerate hash table by scanning the data file
	void recreateInvestmentIndex() {

		int new_index = 0;
		ht = new Hashtable();

		um = new UntimedMessage("Recreating investment index...");
		try {
			raf.close();
			dis = new DataInputStream(new BufferedInputStream(
				new FileInputStream(af),8192));
			size = 0;

			while (true) {
				investment = readInvestmentSerially();

				if (EOFFlag == true)
					break;

				// Calculate record length (plus boolean used for invalid/deleted)
				length = calculateInvestmentLength(investment);

				// Process only valid records. Rows follow file order, so the latest added or
				// edited investment is shown at the top.
				if (validRecord == true) {
					// Add details to index
					ht.put(investment.name, new Position(size, new_index));
					size++;
				}
				// The offset also advances past deleted records, since positions refer to the
				// unchanged data file.
				new_index = new_index + length;
			}
		}
		catch (IOException err) {
			// Index is still saved in the finally block
		}
		finally {
			try {
				dis.close();
			}
			catch (IOException err) {
				tm = new TimedMessage(err + " in recreateInvestmentIndex");
				System.out.println(err);
			}
			um.removeMessage();
			um = new UntimedMessage("Writing investment index file...");
			saveIndex(ai);
			um.removeMessage();
			// The store is left ready for random access
			openRandomAccessFile2();
		}
	}

	/**
	 * Rows are reassigned so that the view reads A to Z from the top: the first name in sorted
	 * order gets the highest row, size - 1. Positions are unchanged.
	 */
	void sortInvestmentIndex() {
		Vector vNames = new Vector();
		String s;
		Position p;

		// Put investment names into a vector
		for (Enumeration en = ht.keys(); en.hasMoreElements();) {
			vNames.addElement(en.nextElement());
		}
		// Sort by name
		Sort.sortString(vNames, 0, size() - 1, false);

		// Reassign index rows in sorted order
		for (int i = 0; i < size(); i++) {
			s = (String) vNames.elementAt(i);
			p = (Position) ht.get(s);
			p.index = size() - 1 - i;
		}
	}

	// Read data from investment data file
	Investment readInvestmentSerially() {
		// EOFFlag is set by an end of file anywhere in a record, so a truncated last record ends
		// the scan. validRecord holds the flag byte of the record just read.
		validRecord = false;
		EOFFlag = false;
		investment = new Investment();
		try {
			// Used when recreating investment index
			validRecord = dis.readBoolean();
			investment.name = dis.readUTF();
			investment.description = dis.readUTF();
			investment.type = dis.readUTF();
			investment.symbol = dis.readUTF();
			investment.currency = dis.readUTF();
			investment.priceDate = new Date(dis.readLong());
			investment.holding = dis.readDouble();
			investment.price = dis.readDouble();
			investment.value = dis.readDouble();
		}
		catch (EOFException eofErr) {
			// EOF reached
			EOFFlag = true;
		}
		catch (IOException err) {}
		return investment;
	}

	// Calculate length of investment record
	int calculateInvestmentLength(Investment i) {

		try {
			// 43 is the fixed part of a record: 1 flag byte, 8 for the price date, 3 × 8 for
			// holding, price and value, and 5 × 2 for the length prefixes writeUTF puts before
			// each string (1 + 8 + 24 + 10). Example: name "Acme", description "", type "Share",
			// symbol "ACM" and currency "GBP" give 43 + 4 + 0 + 5 + 3 + 3 = 58 bytes.
			length = 43 + i.name.getBytes("UTF8").length +
				i.description.getBytes("UTF8").length +
				i.type.getBytes("UTF8").length +
				i.symbol.getBytes("UTF8").length +
				i.currency.getBytes("UTF8").length;
		}
		catch (UnsupportedEncodingException une) {}
		return length;
	}

	// Load investment index
	void loadIndex(File indexFile) {
		String s;
		int p, i, position;

		try {
			// This reuses the dis field, so it must not run while a scan is reading through dis.
			dis = new DataInputStream(new BufferedInputStream(
				new FileInputStream(indexFile),8192));

			// Index file layout: entry count, then for each entry the name, the row and the byte
			// position as an int.
			p = dis.readInt();
			for (int x = 0; x < p; x++ ) {
				s = dis.readUTF();
				i = dis.readInt();
				position = dis.readInt();
				ht.put(s, new Position(i, position));
			}
			dis.close();
		}
		catch (IOException err) {
			System.out.println(err + " loading investment index");
			tm = new TimedMessage(err + " loading investment index");
		}
	}

	// Save investment index
	void saveIndex(File indexFile) {

		try {
			// This reuses the dos field.
			dos = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(indexFile),8192));

			dos.writeInt(ht.size());

			String s;
			Position p;
			for (Enumeration en = ht.keys(); en.hasMoreElements();) {
				s = (String) en.nextElement();
				dos.writeUTF(s);
				p = (Position) ht.get(s);
				dos.writeInt(p.index);
				dos.writeInt(p.position);
			}
			dos.close();
		}
		catch (IOException err) {
			System.out.println(err + " saving investment index");
			tm = new TimedMessage(err + " saving investment index");
		}
	}

	int size() {
		return ht.size();
	}
}
