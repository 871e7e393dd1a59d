package Jabp;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

/**
 * The accounts, in B_AccountFile.jabp and B_AccountIndex.jabp. A record after its flag is the
 * name, the currency code and the four balances, which are in the home currency. Rows are kept in
 * step with the account view.
 */
class AccountStore extends NameStore {

	AccountStore(File f) {
		super(f, "Account");
	}

	// Append account and add its balances to the account totals
	void addAccount(Account a) {

		add(a);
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

	// Append account; AccountView New does its own totals
	void addAccount2(Account a) {
		add(a);
	}

	void setAccount(Account a, boolean flag) {
		set(a, flag);
	}

	Account getAccount(String s) {
		return (Account) get(s);
	}

	Account getAccount2() {
		return (Account) get2();
	}

	void deleteAccount(Account a) {
		delete(a);
	}

	int calculateAccountLength(Account a) {
		return calculateLength(a);
	}

	void sortAccountIndex() {
		sortIndex();
	}

	void closeAccountFiles() {
		closeFiles();
	}

	void recreateAccountIndex() {
		recreateIndex();
	}

	String nameOf(Object o) {
		return ((Account) o).name;
	}

	Object readRecord(DataInput in) throws IOException {
		Account a = new Account();
		a.name = in.readUTF();
		a.currency = in.readUTF();
		a.open = in.readDouble();
		a.current = in.readDouble();
		a.today = in.readDouble();
		a.reconciled = in.readDouble();
		return a;
	}

	void writeRecord(DataOutput out, Object o) throws IOException {
		Account a = (Account) o;
		out.writeUTF(a.name);
		out.writeUTF(a.currency);
		out.writeDouble(a.open);
		out.writeDouble(a.current);
		out.writeDouble(a.today);
		out.writeDouble(a.reconciled);
	}

	java.awt.List view() {
		return Jabp.fm.av;
	}

	String row(Object o) {
		return Jabp.fm.av.addAccount((Account) o);
	}
}
