package Jabp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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
 * Accounts are kept in a data file of variable-length records, each starting with a flag that is
 * true for valid and false for deleted. The hashtable maps each account name to its display row
 * and byte position, and is saved to the index file. Names are the keys, so they must be unique.
 * Balances are in the home currency.
 */
class AccountStore {

	Account a;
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
	AccountStore(File f) {
		String fs = f.getAbsolutePath();
	    af = new File(fs + "_AccountFile.jabp");  
	    ai = new File(fs + "_AccountIndex.jabp");  
	    
	    if (ai.exists() == true)
	    	loadIndex(ai);
	    
	    try {
	    	raf = new RandomAccessFile(af, "rw");
	    }
	    catch (IOException err) {
	    	tm = new TimedMessage(err + " in AccountStore");
	    	System.out.println(err);
	    }
	}

	// Append account and add its balances to the account totals
	void addAccount(Account a) {
		
		addAccount2(a);
		// AccountView.checkFirstAccount only swaps the placeholder row, so the totals and their
		// footer are brought up to date here.
		if (Jabp.fm.av != null) {
			Jabp.fm.av.totals.open += a.open;
			Jabp.fm.av.totals.current += a.current;
			Jabp.fm.av.totals.today += a.today;
			Jabp.fm.av.totals.reconciled += a.reconciled;
			Jabp.fm.remove(Jabp.fm.avhp2);
			Jabp.fm.avhp2.addLabel3("Account");
			Jabp.fm.add("South", Jabp.fm.avhp2);
			Jabp.fm.show();
		}
	}
		
	// Append account
	void addAccount2(Account a) {
		// The row becomes the current count, so the account goes last in the index and first in
		// the view (view line = size - 1 - row). Its position is the current end of file, where the
		// record is written next.
		int row = size();
		long l;
		try {
			// Add details to index
	        ht.put(a.name,new Position(row,(int) raf.length()));

			// Setfile pointer to end
	        l = raf.length();
	        raf.seek(l);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in addAccount2");
			System.out.println(err);
			return;
		}
		
		writeAccount(raf, a);
		if (Jabp.fm.av != null)
			Jabp.fm.av.add(Jabp.fm.av.addAccount(a), 0);
	}

	// Change details of an account. If flag is set the old record is
	// marked as deleted and the changed record is appended, otherwise the
	// record is overwritten in place
	void setAccount(Account a, boolean flag) {
		
		// Lookup index
		if (!ht.containsKey(a.name)) {
			System.out.println("Could not find " +
				a.name + " in setAccount");
			return;
		}
	    Position p = (Position) ht.get(a.name);
		int row = p.index, file_ptr = p.position;
	
		// Appending leaves the old bytes in place, so it suits changes that alter the record
		// length (name or currency). The old record only gets its flag cleared.
		if (flag == true) {
			ht.remove(a.name);
			try {	
		    	// Add account details to index
		        ht.put(a.name, new Position(row,(int) raf.length()));
				
				// Setfile pointer - mark the old account as deleted
				raf.seek(p.position);
				markDeletedAccount(raf);
				// Setfile pointer to end
		        long l = raf.length();
		        raf.seek(l);
			}
			catch (IOException err) {
				tm = new TimedMessage(err + " in setAccount");
				System.out.println(err);
				return;
			}
			writeAccount(raf,a);
		}
		else {
			// Overwriting in place is only sound when the new record has the same encoded length
			// as the old one, which holds when only balances change.
			try {	
		        // Setfile pointer to start of record
		        raf.seek(file_ptr);				
			}
			catch (IOException err) {
				tm = new TimedMessage(err + " in setAccount");
				System.out.println(err);
				return;
			}
			
		    writeAccount(raf,a);
		} 
		if (Jabp.fm.av != null) {
			// Both branches keep the row, so the same view line is replaced.
			Jabp.fm.av.replaceItem(Jabp.fm.av.addAccount(a), size() - 1 - row);
		}
	}
	
	// Lookup account from index
    Account getAccount(String s) {
    	
     	if (!ht.containsKey(s)) {
     		return null;
     	}

     	// Lookup index and get file pointer and read record 
        Position p = (Position) ht.get(s);
         	
    	try {
    		raf.seek(p.position);
    	}
		catch (IOException err) {
			tm = new TimedMessage(err + " in getAccount");
			System.out.println(err);
			return null;
		}
		return readAccount(raf);
    }
    
	Account getAccount2() {
		Account a = readAccount2(dis);
		return a;
	}
	
    // Delete account
	void deleteAccount(Account a) {
		
		if (!ht.containsKey(a.name))
			return;
     	Position p = (Position) ht.get(a.name);
		int row = p.index;
		
		try {
			// Setfile pointer - mark the deleted account as deleted
			raf.seek(p.position);
			markDeletedAccount(raf);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in deleteAccount");
			System.out.println(err);
			return;
		}
		
		ht.remove(a.name);
		
		// Adjust indexes of other records that come after the index of the deleted account
		for (Enumeration en = ht.keys(); en.hasMoreElements();) {
			Position p2 = (Position) ht.get(en.nextElement());
			if (p2.index > row)
				p2.index = p2.index - 1;
		}
		if (Jabp.fm.av != null) {
			// After removal size() is one less, so size - row is the removed account's old view
			// line (old size - 1 - row).
			Jabp.fm.av.remove(size() - row);
			if (size() == 0) {
				Jabp.fm.av.add("Click here to add account");
			}
		}
	}
		
	// Read account from data file
	Account readAccount(RandomAccessFile raf) {
		boolean flag;
		Account a = new Account();
		
		try {
			// The flag is read only to step past it. Callers reach records through index
			// positions.
			flag = raf.readBoolean();
			a.name = raf.readUTF();
			a.currency = raf.readUTF();
			a.open = raf.readDouble();
			a.current = raf.readDouble();
			a.today = raf.readDouble();
			a.reconciled = raf.readDouble();
			return a;
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in readAccount");
			System.out.println(err);
			return null;
		}
	}
	
	// Read next valid account from data stream, skipping deleted records
	Account readAccount2(DataInputStream dis) {
		boolean flag = false;
		Account a = new Account();
		
		try {
			// Records whose flag is false are skipped, and the same Account object is refilled on
			// each pass. At end of file the exception makes this return null.
			while (flag == false) {
				flag = dis.readBoolean();
				a.name = dis.readUTF();
				a.currency = dis.readUTF();
				a.open = dis.readDouble();
				a.current = dis.readDouble();
				a.today = dis.readDouble();
				a.reconciled = dis.readDouble();
			}
			return a;
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in readAccount2");
			System.out.println(err);
			return null;
		}
	}
	
	// Write account to data file
	void writeAccount(RandomAccessFile raf, Account a) {
		
		try {
			raf.writeBoolean(true);
			raf.writeUTF(a.name);
			raf.writeUTF(a.currency);
			raf.writeDouble(a.open);
			raf.writeDouble(a.current);
			raf.writeDouble(a.today);
			raf.writeDouble(a.reconciled);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in writeAccount");
			System.out.println(err);
		}
	}

	// Write flag marking record as deleted
	void markDeletedAccount(RandomAccessFile raf) {
		
		try {
			raf.writeBoolean(false);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in markDeletedAccount");
			System.out.println(err);
		}
	}

	// Close account data file RandomAccessFile
	void closeRandomAccessFile() {
		
		try {
		    raf.close();
		}
		catch (IOException err) {
			System.out.println(err);
		} 
	}

	// Open account data file as a DataInputStream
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

	// Open account data file as a RandomAccessFile
	void openRandomAccessFile2() {
		
		try {
			raf = new RandomAccessFile(af, "rw");
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in openRandomAccessFile");
			System.out.println(err + " in openRandomAccessFile");
		}
	}

	// Close account data file
	void closeAccountFiles() {
		
		um = new UntimedMessage("Closing account files...");		
		try {
		    raf.close();
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in closeAccountFiles");
			System.out.println(err);
		}
		// Save Index file
		saveIndex(ai);
		um.removeMessage();
	}
                
    // Regenerate hash table by scanning the data file
    void recreateAccountIndex() {

    	int new_index = 0;
		ht = new Hashtable();

    	try {
    		raf.close();
    		um = new UntimedMessage("Recreating account index...");
    		dis = new DataInputStream(new BufferedInputStream(
    			new FileInputStream(af),8192));
			size = 0;
			
			while (true) {
				a = readAccountSerially();
				
				if (EOFFlag == true)
					break;
				
				// Calculate record length (plus boolean used for invalid/deleted)
				length = calculateAccountLength(a);
				 				
				// Process only valid records
				if (validRecord == true) {
					// Rows are assigned in file order, so the latest account shows first
					ht.put(a.name,new Position(size,new_index));
					size++;
				}
				// Positions refer to the unchanged data file, so the offset also advances past
				// deleted records.
				new_index = new_index + length;
			}
    	}
		catch (IOException err) {
			// Whatever was read is still saved in the finally block
		}
		finally {
			try {
				dis.close();				
		    }
		 	catch (IOException err) {
		 		tm = new TimedMessage(err + " in recreateAccountIndex");
		 		System.out.println(err);
		 	}
			um.removeMessage();
			// Leave the store ready for random access
			openRandomAccessFile2();
			um = new UntimedMessage("Writing account index file...");
	    	saveIndex(ai);
	    	um.removeMessage();
		}
    }

	/**
	 * The view shows index size-1-row, so the first name in alphabetical order takes the highest
	 * index and the view reads A to Z from the top. Positions are unchanged.
	 */
	void sortAccountIndex() {
		Vector vNames = new Vector();
		Position p;

		// Put account names into a vector
		for (Enumeration en = ht.keys(); en.hasMoreElements();)
			vNames.addElement(en.nextElement());
		// Sort by name
		Sort.sortString(vNames, 0, size() - 1, false);

		// Reassign index rows in sorted order
		for (int i = 0; i < size(); i++) {
			p = (Position) ht.get(vNames.elementAt(i));
			p.index = size() - 1 - i;
		}
	}	
	
	// Read data from account data file
	Account readAccountSerially() {
		// EOFFlag is set by an end of file anywhere in a record, so a truncated last record ends
		// the scan. validRecord holds the flag byte of the record just read.
		validRecord = false;
		EOFFlag = false;	
		a = new Account();
		try {
			// Used when recreating account index
			validRecord = dis.readBoolean();
			a.name = dis.readUTF();
			a.currency = dis.readUTF();
			a.open = dis.readDouble();
			a.current = dis.readDouble();
			a.today = dis.readDouble();
			a.reconciled = dis.readDouble();
		}
		catch (EOFException eofErr) {
			// EOF reached
			EOFFlag = true;
		}
		catch (IOException err) {}
		return a;
	}

	// Calculate length of account record
	int calculateAccountLength(Account a) {
		
		// 37 is the fixed part of a record: 1 flag byte, 4 × 8 for the balances and 2 × 2 for
		// the length prefixes writeUTF puts before each string (1 + 32 + 4). Example: name
		// "Bank" and currency "GBP" give 37 + 4 + 3 = 44 bytes.
		length = 37 + utfLength(a.name) + utfLength(a.currency);
		return length;
	}

	/**
	 * Bytes writeUTF writes for s after its 2-byte length: modified UTF-8, in which NUL and each
	 * half of a surrogate pair take more bytes than getBytes("UTF8") counts.
	 */
	static int utfLength(String s) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			new DataOutputStream(bytes).writeUTF(s);
		}
		catch (IOException err) {}
		return bytes.size() - 2;
	}

    // Load account index 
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
				ht.put(s,new Position(i,position));
			}
			dis.close();
    	}
		catch (IOException err) {
			System.out.println(err + " loading account index");
			tm = new TimedMessage(err + " loading account index");
		}
    }

    // Save account index 
    void saveIndex(File indexFile) {

        try {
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
			System.out.println(err + " saving account index");
			tm = new TimedMessage(err + " saving account index");
		}
    }

	int size() {
		return ht.size();
	}
}
