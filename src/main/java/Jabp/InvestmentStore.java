/*
 * Adapts the shared name-keyed store to investments. Most methods here pass straight through to
 * the NameStore base under investment-named entry points. The remaining ones tell the base how to
 * name, read, write and display one Investment.
 */
package Jabp;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The investments, in B_InvestmentFile.jabp and B_InvestmentIndex.jabp. A record after its flag is
 * the name, description, type, symbol, currency, price date, holding, price and value. Rows are
 * kept in step with the investment view.
 */
class InvestmentStore extends NameStore {

	InvestmentStore(File f) {
		super(f, "Investment");
	}

	void addInvestment2(Investment i) {
		add(i);
	}

	void setInvestment(Investment i, boolean flag) {
		set(i, flag);
	}

	Investment getInvestment(String s) {
		return (Investment) get(s);
	}

	Investment getInvestment2() {
		return (Investment) get2();
	}

	void deleteInvestment(Investment i) {
		delete(i);
	}

	int calculateInvestmentLength(Investment i) {
		return calculateLength(i);
	}

	void sortInvestmentIndex() {
		sortIndex();
	}

	void closeInvestmentFiles() {
		closeFiles();
	}

	void recreateInvestmentIndex() {
		recreateIndex();
	}

	String nameOf(Object o) {
		return ((Investment) o).name;
	}

	/**
	 * Fields are read in exactly the order writeRecord writes them, so changing one method without
	 * the other misreads every later field of the record.
	 */
	Object readRecord(DataInput in) throws IOException {
		Investment i = new Investment();
		i.name = in.readUTF();
		i.description = in.readUTF();
		i.type = in.readUTF();
		i.symbol = in.readUTF();
		i.currency = in.readUTF();
		// The price date is stored as milliseconds since the epoch, matching the writeLong in
		// writeRecord.
		i.priceDate = new Date(in.readLong());
		i.holding = in.readDouble();
		i.price = in.readDouble();
		i.value = in.readDouble();
		return i;
	}

	void writeRecord(DataOutput out, Object o) throws IOException {
		Investment i = (Investment) o;
		out.writeUTF(i.name);
		out.writeUTF(i.description);
		out.writeUTF(i.type);
		out.writeUTF(i.symbol);
		out.writeUTF(i.currency);
		out.writeLong(i.priceDate.getTime());
		out.writeDouble(i.holding);
		out.writeDouble(i.price);
		out.writeDouble(i.value);
	}

	/**
	 * Returns the investment view held by the main frame, which stays null until the Investments
	 * menu first builds it.
	 */
	java.awt.List view() {
		return Jabp.fm.iv;
	}

	/**
	 * The view's own addInvestment adds the line, and its returned string is passed back to the
	 * caller.
	 */
	String row(Object o) {
		return Jabp.fm.iv.addInvestment((Investment) o);
	}
}
