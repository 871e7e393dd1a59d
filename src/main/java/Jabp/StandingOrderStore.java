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
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Standing orders are kept in a data file of variable-length records, each starting with a flag
 * that is true for valid and false for deleted. The hashtable maps each order name to its date,
 * display row and byte position, and is saved to the index file. Names are the keys, so they must
 * be unique.
 */
class StandingOrderStore {

	StandingOrder so;
	Hashtable ht = new Hashtable();
	File af;
	File af2;
	File ai;
	RandomAccessFile raf;
	RandomAccessFile raf2;
	DataInputStream dis;
	DataOutputStream dos; 
	SimpleDateFormat sdf;
	TimedMessage tm;
	UntimedMessage um;
	NumberFormat nf;
	/**
	 * size counts valid records during file scans, while size() counts index entries.
	 */
	int size, length;
	boolean validRecord, EOFFlag, transferFlag;
	String transferAccount;
	
	/**
	 * Both file names are the given path with a suffix appended. Opening with "rw" creates the
	 * data file if it is absent.
	 */
	StandingOrderStore(File f) {
		String fs = f.getAbsolutePath();
	    af = new File(fs + "_StandingOrderFile.jabp");  
	    ai = new File(fs + "_StandingOrderIndex.jabp");  
	    
	    if (ai.exists() == true)
	    	loadIndex(ai);
	    
	    try {
	    	raf = new RandomAccessFile(af, "rw");
	    }
	    catch (IOException err) {
	    	tm = new TimedMessage(err + " in StandingOrderStore");
	    	System.out.println(err);
	    }
	}
		
	// Append standing order
	void addStandingOrder(StandingOrder so) {
		// The row becomes the current count, so the order goes last in the index and first in the
		// view (view line = size - 1 - row). Its position is the current end of file, where the
		// record is written next.
		int row = size() - 1;
		row++;
		try {
			// Add details to index
	        ht.put(so.name,new DateIndexPosition(so.processingDate,row,(int) raf.length()));

			// Setfile pointer to end
	        raf.seek(raf.length());
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in addStandingOrder");
			System.out.println(err);
			return;
		}
		
		writeStandingOrder(raf, so);
		if (Jabp.fm.sov != null)
			Jabp.fm.sov.add(Jabp.fm.sov.addStandingOrder(so), 0);
	}

	// Insert standing order at the index row matching its processing date
	void addStandingOrder2(StandingOrder so) {
		int row = size();
		Enumeration en;
		String s;
		DateIndexPosition dip;
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		
		// Calculate new standing order date
		c1.setTime(so.processingDate);
		// Day key = (year - 1970) * 366 + day of year. No year has more than 366 days, so a later
		// date always has a larger key. Keys are only for comparing, not day counts: 2 Jan 1971
		// gives 368 and 31 Dec 1970 gives 365.
		long newDate = (c1.get(Calendar.YEAR) - 1970) * 366 + c1.get(Calendar.DAY_OF_YEAR);
		
		try { 
			// Adjust index rows of matching records
			en = Jabp.sos.ht.keys();		
			while (en.hasMoreElements()) {
				s = (String) en.nextElement();
				// Keys come from Jabp.sos but entries come from this table, so this store must
				// be Jabp.sos. The new order takes the lowest row among the orders dated strictly
				// before it. If there are none, it takes the current count as its row.
				dip = (DateIndexPosition) ht.get(s);
				c2.setTime(dip.date);
				long date2 = (c2.get(Calendar.YEAR) - 1970) * 366 + c2.get(Calendar.DAY_OF_YEAR);
				if (newDate > date2 && dip.index < row)
					row = dip.index;
			}
			// Every row from there up moves up one. An edited date leaves rows out of date order
			// until Sort, so moving only the earlier-dated orders could give two orders one row.
			for (en = ht.elements(); en.hasMoreElements();) {
				dip = (DateIndexPosition) en.nextElement();
				if (dip.index >= row)
					dip.index++;
			}
			ht.put(so.name, new DateIndexPosition(so.processingDate,row,(int) raf.length()));
			// Setfile pointer to end
	        raf.seek(raf.length());
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in addStandingOrder2");
			System.out.println(err);
			return;
		}
		
		writeStandingOrder(raf,so);
		if (Jabp.fm.sov != null)
			Jabp.fm.sov.add(Jabp.fm.sov.addStandingOrder(so), size() - row - 1);
	}

	// Change details of a standing order. If flag is set the old record is
	// marked as deleted and the changed record is appended, otherwise the
	// record is overwritten in place
	void setStandingOrder(StandingOrder so, boolean flag) {
		
		// Lookup index
		if (!ht.containsKey(so.name)) {
			System.out.println("Could not find " +
				so.name + " in setStandingOrder");
			return;
		}
	    DateIndexPosition dip = (DateIndexPosition) ht.get(so.name);
		int row = dip.index, file_ptr = dip.position;
	
		// Appending leaves the old bytes in place, so it suits changes that alter the record
		// length. The old record only gets its flag cleared and stays in the file until
		// compression.
		if (flag == true) {
			ht.remove(so.name);
			try {	
		    	// Add standing order details to index
		        ht.put(so.name, new DateIndexPosition(so.processingDate,row,(int) raf.length()));
				
				// Setfile pointer - mark the old standing order as deleted
				raf.seek(dip.position);
				markDeletedStandingOrder(raf);
				// Setfile pointer to end
		        raf.seek(raf.length());
			}
			catch (IOException err) {
				tm = new TimedMessage(err + " in setStandingOrder");
				System.out.println(err);
				return;
			}
			writeStandingOrder(raf,so);
		}
		else {
			// Overwriting in place is only sound when the new record has the same encoded length
			// as the old one, otherwise it runs into the next record.
			ht.remove(so.name);
			try {	
		        ht.put(so.name, new DateIndexPosition(so.processingDate,row,file_ptr));
		        
		        // Setfile pointer to start of record
		        raf.seek(dip.position);				
			}
			catch (IOException err) {
				tm = new TimedMessage(err + " in setStandingOrder");
				System.out.println(err);
				return;
			}
			
		    writeStandingOrder(raf,so);
		} 
		if (Jabp.fm.sov != null) {
			// Both branches keep the row, so the same view line is replaced.
			Jabp.fm.sov.replaceItem(Jabp.fm.sov.addStandingOrder(so), Jabp.sos.size() - 1 - dip.index);
		}
	}
	
	// Lookup standing order from index
    StandingOrder getStandingOrder(String s) {
    	
     	if (!ht.containsKey(s)) {
     		return null;
     	}

     	// Lookup index and get file pointer and read record 
        DateIndexPosition dip = (DateIndexPosition) ht.get(s);
         	
    	try {
    		raf.seek(dip.position);
    	}
		catch (IOException err) {
			tm = new TimedMessage(err + " in getStandingOrder");
			System.out.println(err);
			return null;
		}
		return readStandingOrder(raf);
    }
    
	StandingOrder getStandingOrder2() {
		return readStandingOrder2(dis);
	}
	
    // Delete standing order
	void deleteStandingOrder(StandingOrder so) {
		
		if (!ht.containsKey(so.name))
			return;
     	DateIndexPosition dip = (DateIndexPosition) ht.get(so.name);
		int p = dip.position, row = dip.index;
		
		try {
			// Setfile pointer - mark the deleted standing order as deleted
			raf.seek(p);
			// Only the flag byte is cleared. The record's bytes stay until
			// compressStandingOrderFiles.
			markDeletedStandingOrder(raf);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in deleteStandingOrder");
			System.out.println(err);
			return;
		}
		
		row = dip.index;
		ht.remove(so.name);
		
		// Adjust indexes of other records that come after the index of the deleted standing order
		for (Enumeration en = ht.keys(); en.hasMoreElements();) {
			String s = (String) en.nextElement();
			DateIndexPosition other = (DateIndexPosition) ht.get(s);
			if (other.index > row) {
				other.index = other.index - 1;
				ht.put(s,other);
			}
		}
		if (Jabp.fm.sov != null) {
			// After removal size() is one less, so size - row is the removed order's old view line
			// (old size - 1 - row). Example: with 3 orders, deleting row 0 removes line 2.
			Jabp.fm.sov.remove(Jabp.sos.size() - row);
			if (Jabp.sos.size() == 0) {
				Jabp.fm.sov.add("Click here to add order");
			}
		}
	}
		
	// Read standing order from data file
	StandingOrder readStandingOrder(RandomAccessFile raf) {
		boolean flag;
		StandingOrder so = new StandingOrder();
		
		try {
			// The flag is read only to step past it. Callers reach records through index
			// positions.
			flag = raf.readBoolean();
			so.name = raf.readUTF();
			so.amount = raf.readDouble();
			so.reference = raf.readUTF();
			String s = raf.readUTF();
			so.account = Jabp.as.getAccount(s);
			s = raf.readUTF();
			so.category = Jabp.cs.getCategory(s);
			so.startDate = new Date(raf.readLong());
			so.processingDate = new Date(raf.readLong());
			so.endDate = new Date(raf.readLong());
			so.currency = raf.readUTF();
			so.period = raf.readInt();
			so.interval = raf.readInt();
			return so;
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in readStandingOrder");
			System.out.println(err);
			return null;
		}
	}
	
	// Read next valid standing order from data stream, skipping deleted records
	StandingOrder readStandingOrder2(DataInputStream dis) {
		boolean flag = false;
		StandingOrder so = new StandingOrder();
		
		try {
			// Records whose flag is false are skipped, and the same StandingOrder object is
			// refilled on each pass. At end of file the exception makes this return null.
			while (flag == false) {
				flag = dis.readBoolean();
				so.name = dis.readUTF();
				so.amount = dis.readDouble();
				so.reference = dis.readUTF();
				so.account = new Account();
				so.account.name = dis.readUTF();
				so.category = new Category();
				so.category.name = dis.readUTF();
				so.startDate = new Date(dis.readLong());
				so.processingDate = new Date(dis.readLong());
				so.endDate = new Date(dis.readLong());
				so.currency = dis.readUTF();
				so.period = dis.readInt();
				so.interval = dis.readInt();
			}
			return so;
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in readStandingOrder2");
			System.out.println(err);
			return null;
		}
	}
	
	// Write standing order to data file
	void writeStandingOrder(RandomAccessFile raf, StandingOrder so) {
		
		try {
			raf.writeBoolean(true);
			raf.writeUTF(so.name);
			raf.writeDouble(so.amount);
			raf.writeUTF(so.reference);
			raf.writeUTF(so.account.name);
			raf.writeUTF(so.category.name);
			raf.writeLong(so.startDate.getTime());
			raf.writeLong(so.processingDate.getTime());
			raf.writeLong(so.endDate.getTime());
			raf.writeUTF(so.currency);
			raf.writeInt(so.period);
			raf.writeInt(so.interval);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in writeStandingOrder");
			System.out.println(err);
		}
	}

	// Write flag marking record as deleted
	void markDeletedStandingOrder(RandomAccessFile raf) {
		
		try {
			raf.writeBoolean(false);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in markDeletedStandingOrder");
			System.out.println(err);
		}
	}


	// Close standing order data file RandomAccessFile
	void closeRandomAccessFile() {
		
		try {
		    raf.close();
		}
		catch (IOException err) {
			System.out.println(err);
		} 
	}

	// Open standing order data file as a DataInputStream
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

	// Open standing order data file as a RandomAccessFile
	void openRandomAccessFile() {
		
		openRandomAccessFile2();
		if (ai.exists() == true)
			loadIndex(ai);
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

	// Close standing orders data file
	void closeStandingOrderFiles() {
		
		um = new UntimedMessage("Closing standing order files...");		
		try {
		    raf.close();
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in closeStandingOrderFiles");
			System.out.println(err);
		}
		// Save Index file
		saveIndex(ai);
		um.removeMessage();
	}

	// Compress data file
    void compressStandingOrderFiles() {

    	int position = 0;
    	size = 0;
    	boolean copied = false;
    	// The index keeps its old positions unless every record is copied
    	Hashtable old = (Hashtable) ht.clone();
    	String s = af.getAbsolutePath();
    	// The temp file name is the path before its last underscore plus a fixed suffix.
    	int p = s.lastIndexOf("_");
    	String temp = s.substring(0,p);
    	af2 = new File(temp + "_StandingOrderTemp.jabp");  
    	if (af2.exists() == true)
    		af2.delete();
    	
    	try {
    		raf.close();
    		um = new UntimedMessage("Compressing standing orders...");
    		dis = new DataInputStream(new BufferedInputStream(
    			new FileInputStream(af),8192));
			dos = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(af2),8192));		
			
			while (true) {
				so = readStandingOrderSerially();
				
				if (EOFFlag == true)
					break;
				
		    	// Calculate record length (plus boolean used for valid/deleted)
				length = calculateStandingOrderLength(so);
				 				
				// Process only valid records
				if (validRecord == true) {
					writeStandingOrderSerially(so);
					// Add details to index
					DateIndexPosition dip = (DateIndexPosition) ht.get(so.name);
					ht.put(so.name,new DateIndexPosition(
						so.processingDate,dip.index,position));
					// Positions count only the records written to the temp file, so they are
					// offsets in the compressed file. Index rows are kept.
					position = position + length;
					size++;
				}
			}
			copied = true;
    	}	
		catch (IOException err) {
			um.removeMessage();
			tm = new TimedMessage(err + " in compressStandingOrderFiles");
			System.out.println(err);
			return;
		}
		finally {
			// The finally block also runs after the catch returns. The data file is replaced by the
			// temp file only when every record was copied; otherwise both it and the index stay.
			try {
				dis.close();
				dos.close();
				if (!copied) {
					ht = old;
					af2.delete();
					um.removeMessage();
					return;
				}
				af.delete();
				um.removeMessage();
		    	if (!af2.renameTo(af)) {
		    		tm = new TimedMessage("Could not rename StandingOrderFile");
		    		System.out.println("Could not rename StandingOrderFile");
		    		return;
		    	}
    			um = new UntimedMessage("Writing standing order index file...");
		    	saveIndex(ai);
			}
			catch (IOException err) {
				um.removeMessage();
				tm = new TimedMessage(err + " in compressStandingOrderFiles");
				System.out.println(err);
			}
			um.removeMessage();
		}
    }
                
    // Regenerate hash table by scanning the data file
    void recreateStandingOrderIndex() {

    	int position = 0;
		ht = new Hashtable();

    	try {
    		raf.close();
    		um = new UntimedMessage("Recreating standing order index...");
    		dis = new DataInputStream(new BufferedInputStream(
    			new FileInputStream(af),8192));
			size = 0;
			
			while (true) {
				so = readStandingOrderSerially();
				
				if (EOFFlag == true)
					break;
				
				// Calculate record length (plus boolean used for invalid/deleted)
				length = calculateStandingOrderLength(so);
				 				
				// Process only valid records
				if (validRecord == true) {
					// Add details to index
					ht.put(so.name,new DateIndexPosition(
						so.processingDate,size,position));
					size++;
				}
				// Unlike compression, the offset also advances past deleted records, since
				// positions refer to the unchanged data file.
				position = position + length;
			}
    	}
		catch (IOException err) {
			// Index is still sorted and saved in the finally block
		}
		finally {
			try {
				dis.close();				
		    }
		 	catch (IOException err) {
		 		tm = new TimedMessage(err + " in recreateStandingOrderIndex");
		 		System.out.println(err);
		 	}
			um.removeMessage();
			um = new UntimedMessage("Sorting...");
			sortStandingOrderIndex();
			um.removeMessage();
			um = new UntimedMessage("Writing standing order index file...");
	    	saveIndex(ai);
	    	um.removeMessage();
		}
    }

	/**
	 * This works on Jabp.sos, so it sorts this store only when this store is that instance. Rows
	 * become 0..size-1 in sorted order, while dates and positions are unchanged.
	 */
	void sortStandingOrderIndex() {
		Vector vNames = new Vector();
		Vector vDates = new Vector();
		String s;
		DateIndexPosition dip;

		// Put standing order names and dates into two vectors
		for (Enumeration en = Jabp.sos.ht.keys(); en.hasMoreElements();) {
			s = (String) en.nextElement();
			vNames.addElement(s);
			dip = (DateIndexPosition) Jabp.sos.ht.get(s);
			vDates.addElement(dip.date);
		}
		// Sort by date and name
		Sort.sortDateName(vDates, vNames, 0, Jabp.sos.size() - 1, false);

		// Reassign index rows in sorted order
		for (int i = 0; i < Jabp.sos.size(); i++) {
			s = (String) vNames.elementAt(i);
			dip = (DateIndexPosition) Jabp.sos.ht.get(s);
			dip.index = i;
			Jabp.sos.ht.remove(s);
			Jabp.sos.ht.put(s, dip);
		}
	}	
	
	// If account/category name was changed, scan through standing order file
	// and change the account/category name
    void updateStandingOrderFile(String oldName, String newName, boolean flag) {

    	int p, position = 0; 
    	String s;
    	boolean copied = false;
    	
    	if (size() == 0)
    		return;
    	
    	// The index keeps its old positions unless every record is copied
    	Hashtable old = (Hashtable) ht.clone();
    	try {
    		raf.close();
    		s = af.getAbsolutePath();
        	p = s.lastIndexOf("_");
        	s = s.substring(0,p);
        	af2 = new File(s + "_StandingOrderTemp.jabp");  
	    	um = new UntimedMessage("Updating standing orders...");
	    	dis = new DataInputStream(new BufferedInputStream(
	    		new FileInputStream(af),8192));
			dos = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(af2),8192));
			size = 0;
			
			while (true) {
				so = readStandingOrderSerially();
				
				if (EOFFlag == true)
					break;
								
				if (validRecord == true) {
	   				// Update account/category name if necessary
	   				if (flag == true) {
						if (so.account.name.equals(oldName)) {
							so.account.name = newName;
						}
					}
					else {
						if (so.category.name.equals(oldName))
							so.category.name = newName;
					}
					writeStandingOrderSerially(so);
					length = calculateStandingOrderLength(so);
					// Rows are assigned in file order and are not re-sorted here.
					ht.put(so.name,new DateIndexPosition(so.processingDate,size,position));
					size++;
					position = position + length;
				}
			} 
			copied = true;
    	}	
		catch (IOException err) {
			um.removeMessage();
			tm = new TimedMessage(err + " in updateStandingOrderFile");
			System.out.println(err);
		}
		finally {
			try {
				dis.close();
				dos.close();
				// Only a complete copy replaces the data file. Otherwise the old index is saved for
				// the callers, which reload this store from its files.
				if (!copied) {
					ht = old;
					af2.delete();
					saveIndex(ai);
					um.removeMessage();
					return;
				}
				af.delete();
		    	if (!af2.renameTo(af)) {
		    		tm = new TimedMessage("Could not rename StandingOrderFile");
		    		System.out.println("Could not rename StandingOrderFile");
		    		return;
		    	}
				um.removeMessage();
				um = new UntimedMessage("Writing standing order index file...");
		    	saveIndex(ai);
			}
			catch (IOException err) {
				tm = new TimedMessage(err + " in updateStandingOrderFile");
				System.out.println(err);
			}
			um.removeMessage();
		}
    }

	// Process standing orders
	void processStandingOrders(Date date, boolean flag) {
		Account a;
		Category c;
		Calendar c1, c3;
		DialogManager dm;
		int min, count, dayOfMonth, month, x;
		long longDate, longDate2, longDate3, longDate4, orderLength;
		StandingOrder so;
		String s;
		Transaction t;
		
		nf = NumberFormat.getInstance();	
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		if (JabpProperties.isGroupingUsed == 0)
			nf.setGroupingUsed(false);
		else
			nf.setGroupingUsed(true);
		
	    c1 = Calendar.getInstance();
		c1.setTime(date);			
		longDate = (c1.get(Calendar.YEAR) - 1970) * 366 + 
			c1.get(Calendar.DAY_OF_YEAR);
		count = 0;
		
		um = new UntimedMessage("Checking standing orders...");
		// Process standing orders
		    
		for (Enumeration en = Jabp.sos.ht.keys(); en.hasMoreElements();) {
			s = (String) en.nextElement();
			so = Jabp.sos.getStandingOrder(s);
			
			if (so == null) {
				um.removeMessage();
				return;
			}
			
			// An order may fall due several times. One transaction is posted per occurrence until
			// the processing date passes the given date.
			while (true) {
				c1 = Calendar.getInstance();
				c1.setTime(so.processingDate);
				c3 = Calendar.getInstance();
				c3.setTime(so.startDate);
				longDate2 = (c1.get(Calendar.YEAR) - 1970) * 366 + 
					c1.get(Calendar.DAY_OF_YEAR);
				if (longDate2 > longDate)
					break;
				// The prompt appears at most once per call, before anything is posted, and only
				// when flag is set. Defer or Cancel returns with nothing posted.
				if (count == 0 && flag == true) {
					dm = new DialogManager("Jabp message");
					dm.addText2("Standing orders are due");
					dm.addButton("Defer");
					dm.addButton("Process");
			    	dm.centerShow();
	    			s = dm.checkButtonText();	
			    	if (s.equals("Cancel")) {
			    		dm.dispose();
		    			um.removeMessage();	
			    		return;
			    	}
			    	if (s.equals("Defer")) {
			    		dm.dispose();
		    			um.removeMessage();	
			    		return;
			    	}
					count++;
				}
				t = new Transaction();
				t.description = so.name;
				t.amount = so.amount;
				t.reference = so.reference;
				t.account = so.account;
				t.category = so.category;
				// Orders in the "Transfer" category set the transfer account to the order's own
				// account.
				if (so.category.name.equals("Transfer"))
					t.transferAccount = so.account;
				t.transactionDate = so.processingDate;
				// Add to transaction file
				a = t.account;
				a = Jabp.as.getAccount(a.name);
				if (a == null) {
					um.removeMessage();
					return;
				}
				a.ti = new TransactionIndex(a);
				a.ti.addTransaction2(t, 0);
				a.ti.updateIndexFile(a);
				// Update account balance
				a.addTransactionToBalance(t, true);
				// Store updated account
				Jabp.as.setAccount(a, false);
				
				// Update category
				t.category = Jabp.cs.getCategory(t.category.name);
				c = t.category;
				if (c == null) {
					um.removeMessage();
					return;
				}
				// Update category balance
				c.addTransactionToBalance(t,false);
				// Store updated category
				Jabp.cs.setCategory(c, false);

				// sdf is only set for dateType 0 to 3.
				if (JabpProperties.dateType == 0)
					sdf = new SimpleDateFormat("dd/MM");
				if (JabpProperties.dateType == 1)
					sdf = new SimpleDateFormat("MM/dd");
				if (JabpProperties.dateType == 2)
					sdf = new SimpleDateFormat("dd/MM/yy");
				if (JabpProperties.dateType == 3)
					sdf = new SimpleDateFormat("MM/dd/yy");
				um.removeMessage();
				tm = new TimedMessage(sdf.format(t.transactionDate) +
					" " + t.description + " " + nf.format(t.amount));

				// Update processing date
				if (so.period == 0) 	// Year
					c1.add(Calendar.YEAR, so.interval);
				if (so.period == 1) {  	// Month
					c1.add(Calendar.MONTH, so.interval);
					// Month handling
					dayOfMonth = c3.get(Calendar.DAY_OF_MONTH);
					x = c1.get(Calendar.DAY_OF_MONTH);
					month = c1.get(Calendar.MONTH);
					// Months with 31 days
					if (month == 0 || month == 2 || month == 4 || 
					    month == 6 || month == 7 || month == 9 ||
						month == 11) {
						if (dayOfMonth > x) {
							c1.add(Calendar.DAY_OF_MONTH, dayOfMonth - x);
						}  
					}
					// April, June, September, November
					if (month == 3 || month == 5 || month == 8 || month == 10) {
						min = Math.min(dayOfMonth, 30);
						if (min > x) {
							c1.add(Calendar.DAY_OF_MONTH, min - x);
						}
					}
				}
				if (so.period == 2) 	// Week
					c1.add(Calendar.WEEK_OF_YEAR, so.interval);
				if (so.period == 3) 	// Day
					c1.add(Calendar.DATE, so.interval);
				longDate3 = (c1.get(Calendar.YEAR) - 1970) * 366 + 
					c1.get(Calendar.DAY_OF_YEAR);
				c3.setTime(so.endDate);
				longDate4 = (c3.get(Calendar.YEAR) - 1970) * 366 + 
					c3.get(Calendar.DAY_OF_YEAR);
				// The next date is past the end date, so the order is removed after its last
				// occurrence was posted. Its record length is counted as space for compression to
				// reclaim.
				if (longDate3 > longDate4) {
					orderLength = calculateStandingOrderLength(so);
					deleteStandingOrder(so);
					Jabp.jp.reclaimSpace += orderLength;
					break;
				}
				so.processingDate = c1.getTime();
				// Only the date changed, so the record length is the same and the in-place write
				// fits.
				setStandingOrder(so, false);
			}
		}
		// Processing dates moved, so rows are re-sorted.
		sortStandingOrderIndex();
		um.removeMessage();
	}
	
	// Add up future standing orders for specified account, or for all accounts if flag is set
	double futureStandingOrders(Date date, Account a, boolean flag) {
		Calendar c1, c3;
		int min, dayOfMonth, month, x;
		double total;
		long longDate, longDate2, longDate3, longDate4;
		StandingOrder so;
		String s;
		
	    total = 0;
        c1 = Calendar.getInstance();
		c1.setTime(date);			
		longDate = (c1.get(Calendar.YEAR) - 1970) * 366 + 
			c1.get(Calendar.DAY_OF_YEAR);
		um = new UntimedMessage("Checking standing orders...");

		// Loop through index
		for (Enumeration en = Jabp.sos.ht.keys(); en.hasMoreElements();) {
			s = (String) en.nextElement();
			so = Jabp.sos.getStandingOrder(s);
			if (so == null) {
				um.removeMessage();
				return 0;
			}
			// This steps a copy read from the file. Dates are never written back, so the stored
			// orders stay as they were.
			while (true) {
				c1 = Calendar.getInstance();
				c1.setTime(so.processingDate);
				c3 = Calendar.getInstance();
				c3.setTime(so.startDate);
				longDate2 = (c1.get(Calendar.YEAR) - 1970) * 366 + 
					c1.get(Calendar.DAY_OF_YEAR);
				if (longDate2 > longDate)
					break;
				
				// Accumulate total from each standing order
				if (flag == true)
					total = total + so.amount;
				else {
					if (so.account.name.equals(a.name)) {
						total = total + so.amount;
					}
				}
				
				// Update processing date
				if (so.period == 0) 	// Year
					c1.add(Calendar.YEAR, so.interval);
				if (so.period == 1) {  	// Month
					c1.add(Calendar.MONTH, so.interval);
					// Month handling
					dayOfMonth = c3.get(Calendar.DAY_OF_MONTH);
					x = c1.get(Calendar.DAY_OF_MONTH);
					month = c1.get(Calendar.MONTH);
					// Months with 31 days
					if (month == 0 || month == 2 || month == 4 || 
					    month == 6 || month == 7 || month == 9 ||
						month == 11) {
						if (dayOfMonth > x)
							c1.add(Calendar.DAY_OF_MONTH, dayOfMonth - x);  
					}
					// April, June, September, November
					if (month == 3 || month == 5 || month == 8 || month == 10) {
						min = Math.min(dayOfMonth, 30);
						if (min > x)
							c1.add(Calendar.DAY_OF_MONTH, min - x);
					}
				}
				if (so.period == 2) 	// Week
					c1.add(Calendar.WEEK_OF_YEAR, so.interval);
				if (so.period == 3) 	// Day
					c1.add(Calendar.DATE, so.interval);
				longDate3 = (c1.get(Calendar.YEAR) - 1970) * 366 + 
					c1.get(Calendar.DAY_OF_YEAR);
				c3.setTime(so.endDate);
				longDate4 = (c3.get(Calendar.YEAR) - 1970) * 366 + 
					c3.get(Calendar.DAY_OF_YEAR);
				if (longDate3 > longDate4) {
					break;
				}
				so.processingDate = c1.getTime();
			}
		}
		um.removeMessage();
		return total;
	}	
	
	// Read data from standing order data file
	StandingOrder readStandingOrderSerially() throws IOException {
		// EOFFlag is set by an end of file anywhere in a record, so a truncated last record ends
		// the scan; any other read error ends it through the caller's catch. validRecord holds the
		// flag byte of the record just read.
		validRecord = false;
		EOFFlag = false;	
		so = new StandingOrder();
		try {
			// Used when recreating standing order file
			validRecord = dis.readBoolean();
			so.name = dis.readUTF();
			so.amount = dis.readDouble();
			so.reference = dis.readUTF();
			so.account = new Account();
			so.account.name = dis.readUTF();
			so.category = new Category();
			so.category.name = dis.readUTF();
			so.startDate = new Date(dis.readLong());
			so.processingDate = new Date(dis.readLong());
			so.endDate = new Date(dis.readLong());
			so.currency = dis.readUTF();
			so.period = dis.readInt();
			so.interval = dis.readInt();
		}
		catch (EOFException eofErr) {
			// EOF reached
			EOFFlag = true;
		}
		return so;
	}

	// Write standing order data to temporary standing order data file
	// A write error goes to the caller, which then keeps the data file as it was
	void writeStandingOrderSerially(StandingOrder so) throws IOException {

		try {
			// Used when recreating standing order file
			dos.writeBoolean(true);
			dos.writeUTF(so.name);
			dos.writeDouble(so.amount);
			dos.writeUTF(so.reference);
			dos.writeUTF(so.account.name);
			dos.writeUTF(so.category.name);
			dos.writeLong(so.startDate.getTime());
			dos.writeLong(so.processingDate.getTime());
			dos.writeLong(so.endDate.getTime());
			dos.writeUTF(so.currency);
			dos.writeInt(so.period);
			dos.writeInt(so.interval);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in writeStandingOrderSerially");
			System.out.println(err);
			throw err;
		}
	}

	// Read byte array and convert to standing order
	StandingOrder standingOrderFromByteArray(byte[] b) {
	
		DataInputStream dis;
		String s;
		int n;
		StandingOrder so = new StandingOrder();
		try {
			dis = new DataInputStream(new ByteArrayInputStream(b));
			// This layout differs from the data file. Dates get Jabp.fm.hoursOffset added, and
			// the transfer details go to this store's fields, not to the order.
			so.processingDate = new Date(dis.readLong() + Jabp.fm.hoursOffset);
			so.name = dis.readUTF();
			so.startDate = new Date(dis.readLong() + Jabp.fm.hoursOffset);
			so.endDate = new Date(dis.readLong() + Jabp.fm.hoursOffset);
			s = dis.readUTF();
			so.account = Jabp.as.getAccount(s);
			n = dis.readInt();
			// Amounts are stored as whole hundredths: 12345 reads as 123.45.
			so.amount = (double) n / 100;
			so.reference = dis.readUTF();
			s = dis.readUTF();
			so.category = Jabp.cs.getCategory(s);
			so.period = dis.readInt();
			so.interval = dis.readInt();
			transferFlag = dis.readBoolean();
			transferAccount = dis.readUTF();
		}	
		catch (IOException err) {
        	System.err.println(err + " sos4a");
       	}
		return so;
	}
    
	// Calculate length of standing order record
	int calculateStandingOrderLength(StandingOrder so) {
		
		try {
			// 51 is the fixed part of a record: 1 flag byte, 8 for the amount, 3 × 8 for the
			// dates, 2 × 4 for period and interval, and 5 × 2 for the length prefixes writeUTF
			// puts before each string (1 + 8 + 24 + 8 + 10). Example: name "Rent", reference "",
			// account "Bank", category "Home" and currency "GBP" give 51 + 4 + 0 + 4 + 4 + 3 = 66
			// bytes.
			length = 51 + so.name.getBytes("UTF8").length +
				so.reference.getBytes("UTF8").length +
				so.account.name.getBytes("UTF8").length +	
				so.category.name.getBytes("UTF8").length +
				so.currency.getBytes("UTF8").length; 
		}
		catch (UnsupportedEncodingException une) {}
		return length;
	}

    // Load standing order index 
    void loadIndex(File indexFile) {
    	String s;
    	Date date;
    	int count, i, position;

    	try {
    		// This reuses the dis field, so it must not run while a scan is reading through dis.
    		dis = new DataInputStream(new BufferedInputStream(
    			new FileInputStream(indexFile),8192));		
			
			// Index file layout: entry count, then for each entry the name, the date in
			// milliseconds, the row and the byte position as an int.
			count = dis.readInt();
			for (int x = 0; x < count; x++ ) {
				s = dis.readUTF();
				date = new Date(dis.readLong());
				i = dis.readInt();
				position = dis.readInt();
				// Entries are added to the existing table and replace any with the same name.
				ht.put(s,new DateIndexPosition(date,i,position));
			}
			dis.close();
    	}
		catch (IOException err) {
			System.out.println(err + " loading standing order index");
			tm = new TimedMessage(err + " loading standing order index");
			if (dis != null)
				closeDataInputStream();
		}
    }

    // Save standing order index 
    void saveIndex(File indexFile) {

        try {
    		// This reuses the dos field, so it must not run while a copy of the data file is still
    		// being written through dos.
    		dos = new DataOutputStream(new BufferedOutputStream(
    			new FileOutputStream(indexFile),8192));		
			
			dos.writeInt(ht.size());

			String s;
	        DateIndexPosition dip;
			for (Enumeration en = ht.keys(); en.hasMoreElements();) {
		 		s = (String) en.nextElement();
				dos.writeUTF(s);
				dip = (DateIndexPosition) ht.get(s);
				dos.writeLong(dip.date.getTime());
				dos.writeInt(dip.index);
				dos.writeInt(dip.position);
			}
			dos.close();
    	}
		catch (IOException err) {
			System.out.println(err + " saving standing order index");
			tm = new TimedMessage(err + " saving standing order index");
			try {
				if (dos != null)
					dos.close();
			}
			catch (IOException err2) {}
		}
    }

	int size() {
		return ht.size();
	}
}
