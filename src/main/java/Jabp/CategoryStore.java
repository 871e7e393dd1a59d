package Jabp;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;

/**
 * The categories, in B_CategoryFile.jabp and B_CategoryIndex.jabp. A record after its flag is the
 * name and the four balances. Rows are kept in step with the category view.
 */
class CategoryStore extends NameStore {

	/**
	 * A new data file gets the categories None, Split and Transfer, which the transactions rely
	 * on. They are written last row first, so the view reads None, Split, Transfer from the top
	 * and rows follow file order, as recreateCategoryIndex gives them. An empty data file holds
	 * nothing, whatever a stale index says.
	 */
	CategoryStore(File f) {
		super(f, "Category");
		if (af.length() == 0) {
			ht.clear();
			String[] names = {"Transfer", "Split", "None"};
			for (int i = 0; i < names.length; i++) {
				Category c = new Category();
				c.name = names[i];
				addCategory(c);
			}
		}
	}

	// Append category. Its balances are zero, so the totals do not move.
	void addCategory(Category c) {
		add(c);
	}

	// Append a category made by Regular's "New category"
	void addCategory2(Category c) {
		add(c);
	}

	void setCategory(Category c, boolean flag) {
		set(c, flag);
	}

	Category getCategory(String s) {
		return (Category) get(s);
	}

	Category getCategory2() {
		return (Category) get2();
	}

	void deleteCategory(Category c) {
		delete(c);
	}

	int calculateCategoryLength(Category c) {
		return calculateLength(c);
	}

	void sortCategoryIndex() {
		sortIndex();
	}

	void closeCategoryFiles() {
		closeFiles();
	}

	void recreateCategoryIndex() {
		recreateIndex();
	}

	String nameOf(Object o) {
		return ((Category) o).name;
	}

	Object readRecord(DataInput in) throws IOException {
		Category c = new Category();
		c.name = in.readUTF();
		c.open = in.readDouble();
		c.current = in.readDouble();
		c.today = in.readDouble();
		c.reconciled = in.readDouble();
		return c;
	}

	void writeRecord(DataOutput out, Object o) throws IOException {
		Category c = (Category) o;
		out.writeUTF(c.name);
		out.writeDouble(c.open);
		out.writeDouble(c.current);
		out.writeDouble(c.today);
		out.writeDouble(c.reconciled);
	}

	java.awt.List view() {
		return Jabp.fm.cv;
	}

	String row(Object o) {
		return Jabp.fm.cv.addCategory((Category) o);
	}
}
