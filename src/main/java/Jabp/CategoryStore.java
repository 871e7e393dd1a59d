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
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Categories are kept in a data file of variable-length records, each starting with a flag that
 * is true for valid and false for deleted. The hashtable maps each category name to its display
 * row and byte position, and is saved to the index file. Names are the keys, so they must be
 * unique.
 */
class CategoryStore {

	Category c;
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
	 * data file if it is absent, and a new data file gets the categories None, Split and Transfer.
	 */
	CategoryStore(File f) {
		String fs = f.getAbsolutePath();
	    af = new File(fs + "_CategoryFile.jabp");  
	    ai = new File(fs + "_CategoryIndex.jabp");  
	    
	    if (ai.exists() == true)
	    	loadIndex(ai);
	    
	    try {
	    	raf = new RandomAccessFile(af, "rw");
	    	if (raf.length() == 0) {
	    		// The special categories the transactions rely on, written last row first so that
	    		// the view reads None, Split, Transfer from the top. Rows follow file order, as
	    		// recreateCategoryIndex gives them. An empty data file holds nothing, whatever a
	    		// stale index says.
	    		ht.clear();
	    		String[] names = {"Transfer", "Split", "None"};
	    		for (int i = 0; i < names.length; i++) {
	    			c = new Category();
	    			c.name = names[i];
	    			ht.put(c.name, new Position(i, (int) raf.length()));
	    			raf.seek(raf.length());
	    			writeCategory(raf, c);
	    		}
	    	}
	    }
	    catch (IOException err) {
	    	tm = new TimedMessage(err + " in CategoryStore");
	    	System.out.println(err);
	    }
	}

	// Append category
	void addCategory(Category c) {
		// The row becomes the current count, so the category goes last in the index and first in
		// the view (view line = size - 1 - row). Its position is the current end of file, where the
		// record is written next. The category view's totals are not touched: a new category's
		// balances come from later transactions.
		int row = size();
		long l;
		try {
			// Add details to index
	        ht.put(c.name,new Position(row,(int) raf.length()));

			// Setfile pointer to end
	        l = raf.length();
	        raf.seek(l);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in addCategory");
			System.out.println(err);
			return;
		}
		
		writeCategory(raf, c);
		if (Jabp.fm.cv != null)
			Jabp.fm.cv.add(Jabp.fm.cv.addCategory(c), 0);
	}

	// Append a category made by Regular's "New category"
	void addCategory2(Category c) {
		addCategory(c);
	}

	// Change details of a category. If flag is set the old record is
	// marked as deleted and the changed record is appended, otherwise the
	// record is overwritten in place
	void setCategory(Category c, boolean flag) {
		
		// Lookup index
		if (!ht.containsKey(c.name)) {
			System.out.println("Could not find " +
				c.name + " in setCategory");
			return;
		}
	    Position p = (Position) ht.get(c.name);
		int row = p.index, file_ptr = p.position;
	
		// Appending leaves the old bytes in place, so it suits changes that alter the record
		// length (a new name). The old record only gets its flag cleared.
		if (flag == true) {
			ht.remove(c.name);
			try {	
		    	// Add category details to index
		        ht.put(c.name, new Position(row,(int) raf.length()));
				
				// Setfile pointer - mark the old category as deleted
				raf.seek(p.position);
				markDeletedCategory(raf);
				// Setfile pointer to end
		        long l = raf.length();
		        raf.seek(l);
			}
			catch (IOException err) {
				tm = new TimedMessage(err + " in setCategory");
				System.out.println(err);
				return;
			}
			writeCategory(raf,c);
		}
		else {
			// Overwriting in place is only sound when the new record has the same encoded length
			// as the old one, which holds when only balances change.
			try {	
		        // Setfile pointer to start of record
		        raf.seek(file_ptr);				
			}
			catch (IOException err) {
				tm = new TimedMessage(err + " in setCategory");
				System.out.println(err);
				return;
			}
			
		    writeCategory(raf,c);
		} 
		if (Jabp.fm.cv != null) {
			// Both branches keep the row, so the same view line is replaced.
			Jabp.fm.cv.replaceItem(Jabp.fm.cv.addCategory(c), size() - 1 - row);
		}
	}
	
	// Lookup category from index
    Category getCategory(String s) {
    	
     	if (!ht.containsKey(s)) {
     		return null;
     	}

     	// Lookup index and get file pointer and read record 
        Position p = (Position) ht.get(s);
         	
    	try {
    		raf.seek(p.position);
    	}
		catch (IOException err) {
			tm = new TimedMessage(err + " in getCategory");
			System.out.println(err);
			return null;
		}
		return readCategory(raf);
    }
    
	Category getCategory2() {
		Category c = readCategory2(dis);
		return c;
	}
	
    // Delete category
	void deleteCategory(Category c) {
		
		if (!ht.containsKey(c.name))
			return;
     	Position p = (Position) ht.get(c.name);
		int row = p.index;
		
		try {
			// Setfile pointer - mark the deleted category as deleted
			raf.seek(p.position);
			markDeletedCategory(raf);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in deleteCategory");
			System.out.println(err);
			return;
		}
		
		ht.remove(c.name);
		
		// Adjust indexes of other records that come after the index of the deleted category
		for (Enumeration en = ht.keys(); en.hasMoreElements();) {
			Position p2 = (Position) ht.get(en.nextElement());
			if (p2.index > row)
				p2.index = p2.index - 1;
		}
		if (Jabp.fm.cv != null) {
			// After removal size() is one less, so size - row is the removed category's old view
			// line (old size - 1 - row).
			Jabp.fm.cv.remove(size() - row);
			if (size() == 0) {
				Jabp.fm.cv.add("Click here to add category");
			}
		}
	}
		
	// Read category from data file
	Category readCategory(RandomAccessFile raf) {
		boolean flag;
		Category c = new Category();
		
		try {
			// The flag is read only to step past it. Callers reach records through index
			// positions.
			flag = raf.readBoolean();
			c.name = raf.readUTF();
			c.open = raf.readDouble();
			c.current = raf.readDouble();
			c.today = raf.readDouble();
			c.reconciled = raf.readDouble();
			return c;
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in readCategory");
			System.out.println(err);
			return null;
		}
	}
	
	// Read next valid category from data stream, skipping deleted records
	Category readCategory2(DataInputStream dis) {
		boolean flag = false;
		Category c = new Category();
		
		try {
			// Records whose flag is false are skipped, and the same Category object is refilled
			// on each pass. At end of file the exception makes this return null.
			while (flag == false) {
				flag = dis.readBoolean();
				c.name = dis.readUTF();
				c.open = dis.readDouble();
				c.current = dis.readDouble();
				c.today = dis.readDouble();
				c.reconciled = dis.readDouble();
			}
			return c;
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in readCategory2");
			System.out.println(err);
			return null;
		}
	}
	
	// Write category to data file
	void writeCategory(RandomAccessFile raf, Category c) {
		
		try {
			raf.writeBoolean(true);
			raf.writeUTF(c.name);
			raf.writeDouble(c.open);
			raf.writeDouble(c.current);
			raf.writeDouble(c.today);
			raf.writeDouble(c.reconciled);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in writeCategory");
			System.out.println(err);
		}
	}

	// Write flag marking record as deleted
	void markDeletedCategory(RandomAccessFile raf) {
		
		try {
			raf.writeBoolean(false);
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in markDeletedCategory");
			System.out.println(err);
		}
	}

	// Close category data file RandomAccessFile
	void closeRandomAccessFile() {
		
		try {
		    raf.close();
		}
		catch (IOException err) {
			System.out.println(err);
		} 
	}

	// Open category data file as a DataInputStream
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

	// Open category data file as a RandomAccessFile
	void openRandomAccessFile2() {
		
		try {
			raf = new RandomAccessFile(af, "rw");
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in openRandomAccessFile");
			System.out.println(err + " in openRandomAccessFile");
		}
	}

	// Close category data file
	void closeCategoryFiles() {
		
		um = new UntimedMessage("Closing category files...");		
		try {
		    raf.close();
		}
		catch (IOException err) {
			tm = new TimedMessage(err + " in closeCategoryFiles");
			System.out.println(err);
		}
		// Save Index file
		saveIndex(ai);
		um.removeMessage();
	}
                
    // Regenerate hash table by scanning the data file
    void recreateCategoryIndex() {

    	int new_index = 0;
		ht = new Hashtable();

    	try {
    		raf.close();
    		um = new UntimedMessage("Recreating category index...");
    		dis = new DataInputStream(new BufferedInputStream(
    			new FileInputStream(af),8192));
			size = 0;
			
			while (true) {
				c = readCategorySerially();
				
				if (EOFFlag == true)
					break;
				
				// Calculate record length (plus boolean used for invalid/deleted)
				length = calculateCategoryLength(c);
				 				
				// Process only valid records
				if (validRecord == true) {
					// Rows are assigned in file order, so the latest category shows first
					ht.put(c.name,new Position(size,new_index));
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
		 		tm = new TimedMessage(err + " in recreateCategoryIndex");
		 		System.out.println(err);
		 	}
			um.removeMessage();
			// Leave the store ready for random access
			openRandomAccessFile2();
			um = new UntimedMessage("Writing category index file...");
	    	saveIndex(ai);
	    	um.removeMessage();
		}
    }

	/**
	 * The view shows index size-1-row, so the first name in alphabetical order takes the highest
	 * index and the view reads A to Z from the top. Positions are unchanged.
	 */
	void sortCategoryIndex() {
		Vector vNames = new Vector();
		Position p;

		// Put category names into a vector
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
	
	// Read data from category data file
	Category readCategorySerially() {
		// EOFFlag is set by an end of file anywhere in a record, so a truncated last record ends
		// the scan. validRecord holds the flag byte of the record just read.
		validRecord = false;
		EOFFlag = false;	
		c = new Category();
		try {
			// Used when recreating category index
			validRecord = dis.readBoolean();
			c.name = dis.readUTF();
			c.open = dis.readDouble();
			c.current = dis.readDouble();
			c.today = dis.readDouble();
			c.reconciled = dis.readDouble();
		}
		catch (EOFException eofErr) {
			// EOF reached
			EOFFlag = true;
		}
		catch (IOException err) {}
		return c;
	}

	// Calculate length of category record
	int calculateCategoryLength(Category c) {
		
		// 35 is the fixed part of a record: 1 flag byte, 4 × 8 for the balances and 2 for the
		// length prefix writeUTF puts before the name (1 + 32 + 2). Example: name "Food" gives
		// 35 + 4 = 39 bytes.
		length = 35 + AccountStore.utfLength(c.name);
		return length;
	}

    // Load category index 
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
			System.out.println(err + " loading category index");
			tm = new TimedMessage(err + " loading category index");
		}
    }

    // Save category index 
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
			System.out.println(err + " saving category index");
			tm = new TimedMessage(err + " saving category index");
		}
    }

	int size() {
		return ht.size();
	}
}
