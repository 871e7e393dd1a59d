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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The accounts, categories and investments are each kept, as the standing orders are, in a data
 * file of variable-length records, each starting with a flag that is true for valid and false for
 * deleted. The hashtable maps each name to its display row and byte position, and is saved to the
 * index file. Names are the keys, so they must be unique. A subclass gives the fields of its
 * record after the flag, and the view that shows row size - 1 - index for index.
 */
abstract class NameStore {

	Hashtable ht = new Hashtable();
	File af;
	File ai;
	RandomAccessFile raf;
	DataInputStream dis;
	DataOutputStream dos;
	TimedMessage tm;
	UntimedMessage um;
	// "account", "category" or "investment", for the messages
	String kind;
	boolean validRecord, EOFFlag;

	/**
	 * Both file names are the given path with a suffix such as "_AccountFile.jabp" appended.
	 * Opening with "rw" creates the data file if it is absent.
	 */
	NameStore(File f, String name) {
		kind = name.toLowerCase();
		String fs = f.getAbsolutePath();
		af = new File(fs + "_" + name + "File.jabp");
		ai = new File(fs + "_" + name + "Index.jabp");

		if (ai.exists() == true)
			loadIndex(ai);

		openRandomAccessFile2();
	}

	abstract String nameOf(Object o);

	// The record's fields after its flag
	abstract Object readRecord(DataInput in) throws IOException;

	abstract void writeRecord(DataOutput out, Object o) throws IOException;

	// The view in Jabp.fm that shows this store, or null when it is not built
	abstract java.awt.List view();

	// The view's row for a record
	abstract String row(Object o);

	// Append record
	void add(Object o) {
		// The row becomes the current count, so the record goes last in the index and first in
		// the view (view line = size - 1 - row). Its position is the current end of file, where
		// the record is written next.
		try {
			ht.put(nameOf(o), new Position(size(), (int) raf.length()));
			raf.seek(raf.length());
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " adding " + kind);
			System.out.println(err);
			return;
		}

		write(o);
		if (view() != null)
			view().add(row(o), 0);
	}

	// Change details of a record. If flag is set the old record is marked as deleted and the
	// changed record is appended, otherwise the record is overwritten in place
	void set(Object o, boolean flag) {

		// Lookup index
		if (!ht.containsKey(nameOf(o))) {
			System.out.println("Could not find " + nameOf(o) + " setting " + kind);
			return;
		}
		Position p = (Position) ht.get(nameOf(o));

		try {
			raf.seek(p.position);
			// Appending leaves the old bytes in place, so it suits changes that alter the record
			// length (a name, say). The old record only gets its flag cleared.
			if (flag == true) {
				raf.writeBoolean(false);
				p.position = (int) raf.length();
				raf.seek(p.position);
			}
			// Otherwise the new record must have the same encoded length as the old one, which
			// holds when only numbers change.
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " setting " + kind);
			System.out.println(err);
			return;
		}
		write(o);
		// Both branches keep the row, so the same view line is replaced.
		if (view() != null)
			view().replaceItem(row(o), size() - 1 - p.index);
	}

	// Lookup record from index
	Object get(String s) {

		if (!ht.containsKey(s))
			return null;

		// Lookup index and get file pointer and read record
		try {
			raf.seek(((Position) ht.get(s)).position);
			// The flag is read only to step past it
			raf.readBoolean();
			return readRecord(raf);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " reading " + kind);
			System.out.println(err);
			return null;
		}
	}

	// Read next valid record from data stream, skipping deleted records. At end of file the
	// exception makes this return null.
	Object get2() {
		try {
			while (true) {
				boolean flag = dis.readBoolean();
				Object o = readRecord(dis);
				if (flag)
					return o;
			}
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " reading " + kind);
			System.out.println(err);
			return null;
		}
	}

	// Delete record
	void delete(Object o) {

		if (!ht.containsKey(nameOf(o)))
			return;
		Position p = (Position) ht.get(nameOf(o));

		try {
			// Only the flag byte is cleared. The record's bytes stay in the file.
			raf.seek(p.position);
			raf.writeBoolean(false);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " deleting " + kind);
			System.out.println(err);
			return;
		}

		ht.remove(nameOf(o));

		// Adjust indexes of other records that come after the index of the deleted record
		for (Enumeration en = ht.elements(); en.hasMoreElements();) {
			Position p2 = (Position) en.nextElement();
			if (p2.index > p.index)
				p2.index = p2.index - 1;
		}
		if (view() != null) {
			// After removal size() is one less, so size - row is the removed record's old view
			// line (old size - 1 - row).
			view().remove(size() - p.index);
			if (size() == 0)
				view().add("Click here to add " + kind);
		}
	}

	// Write record to data file at the file pointer
	void write(Object o) {
		try {
			raf.writeBoolean(true);
			writeRecord(raf, o);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " writing " + kind);
			System.out.println(err);
		}
	}

	// Length of a record: its flag and what writeRecord writes
	int calculateLength(Object o) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			writeRecord(new DataOutputStream(bytes), o);
		}
		catch (IOException err) {}
		return 1 + bytes.size();
	}

	// Close data file RandomAccessFile
	void closeRandomAccessFile() {

		try {
			raf.close();
		}
		catch (IOException err) {
			System.out.println(err);
		}
	}

	// Open data file as a DataInputStream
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

	// Open data file as a RandomAccessFile
	void openRandomAccessFile2() {

		try {
			raf = new RandomAccessFile(af, "rw");
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in openRandomAccessFile");
			System.out.println(err + " in openRandomAccessFile");
		}
	}

	// Close data file and save the index
	void closeFiles() {

		um = new UntimedMessage("Closing " + kind + " files...");
		closeRandomAccessFile();
		saveIndex(ai);
		um.removeMessage();
	}

	// Regenerate hash table by scanning the data file
	void recreateIndex() {

		int position = 0, size = 0;
		ht = new Hashtable();

		closeRandomAccessFile();
		um = new UntimedMessage("Recreating " + kind + " index...");
		openDataInputStream();
		while (true) {
			// EOFFlag is set by an end of file anywhere in a record, so a truncated last record
			// ends the scan
			Object o = readSerially();
			if (EOFFlag == true)
				break;
			// Process only valid records. Rows are assigned in file order, so the latest record
			// shows first.
			if (validRecord == true) {
				ht.put(nameOf(o), new Position(size, position));
				size++;
			}
			// Positions refer to the unchanged data file, so the offset also advances past deleted
			// records.
			position = position + calculateLength(o);
		}
		closeDataInputStream();
		um.removeMessage();
		// Leave the store ready for random access
		openRandomAccessFile2();
		um = new UntimedMessage("Writing " + kind + " index file...");
		saveIndex(ai);
		um.removeMessage();
	}

	// Read data from data file, noting the flag in validRecord
	Object readSerially() {
		validRecord = false;
		EOFFlag = false;
		try {
			validRecord = dis.readBoolean();
			return readRecord(dis);
		}
		catch (EOFException eofErr) {
			EOFFlag = true;
		}
		catch (IOException err) {
			EOFFlag = true;
			System.out.println(err);
		}
		return null;
	}

	/**
	 * The view shows index size-1-row, so the first name in alphabetical order takes the highest
	 * index and the view reads A to Z from the top. Positions are unchanged.
	 */
	void sortIndex() {
		Vector vNames = new Vector(ht.keySet());
		Sort.sortString(vNames, 0, size() - 1, false);
		for (int i = 0; i < size(); i++)
			((Position) ht.get(vNames.elementAt(i))).index = size() - 1 - i;
	}

	// Load index: entry count, then for each entry the name, the row and the byte position
	void loadIndex(File indexFile) {

		try {
			// This reuses the dis field, so it must not run while a scan is reading through dis.
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(indexFile),8192));
			int count = dis.readInt();
			for (int x = 0; x < count; x++) {
				String s = dis.readUTF();
				int index = dis.readInt();
				ht.put(s, new Position(index, dis.readInt()));
			}
			dis.close();
		}
		catch (IOException err) {
			System.out.println(err + " loading " + kind + " index");
			tm = new TimedMessage(err + " loading " + kind + " index");
		}
	}

	// Save index
	void saveIndex(File indexFile) {

		try {
			dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(indexFile),8192));
			dos.writeInt(ht.size());
			for (Enumeration en = ht.keys(); en.hasMoreElements();) {
				String s = (String) en.nextElement();
				Position p = (Position) ht.get(s);
				dos.writeUTF(s);
				dos.writeInt(p.index);
				dos.writeInt(p.position);
			}
			dos.close();
		}
		catch (IOException err) {
			System.out.println(err + " saving " + kind + " index");
			tm = new TimedMessage(err + " saving " + kind + " index");
		}
	}

	int size() {
		return ht.size();
	}
}
