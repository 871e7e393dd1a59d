package Jabp;

import java.util.Comparator;
import java.util.Date;
import java.util.Vector;

/**
 * Sorts the elements lo to hi of a vector in place. With reverse false, names, codes and
 * descriptions go A to Z (ignoring case) and dates latest first; reverse true turns the order round.
 * The views show the last index at the top, so the stores give index 0 to the entry that belongs at
 * the bottom.
 */
class Sort {

	static void sortString(Vector v, int lo, int hi, boolean reverse) {
		sort(v, lo, hi, (a, b) -> ((String) a).compareToIgnoreCase((String) b), reverse);
	}

	static void sortCurrency(CurrencyStore ccys, int lo, int hi, boolean reverse) {
		sort(ccys, lo, hi, (a, b) -> ((Currency) a).code.compareToIgnoreCase(((Currency) b).code),
			reverse);
	}

	static void sortRegular(Vector v, int lo, int hi, boolean reverse) {
		sort(v, lo, hi, (a, b) -> ((Regular) a).description.compareToIgnoreCase(
			((Regular) b).description), reverse);
	}

	// Latest date first, and on the same date names Z to A, so that a view reading the indexes
	// backwards shows the earliest date first and names A to Z. Both vectors move together.
	static void sortDateName(Vector dates, Vector names, int lo, int hi, boolean reverse) {
		Vector pairs = new Vector();
		for (int i = 0; i < dates.size(); i++)
			pairs.addElement(new Object[] {dates.elementAt(i), names.elementAt(i)});
		sort(pairs, lo, hi, (a, b) -> {
			Object[] p = (Object[]) a, q = (Object[]) b;
			int c = ((Date) q[0]).compareTo((Date) p[0]);
			return c != 0 ? c : ((String) q[1]).compareToIgnoreCase((String) p[1]);
		}, reverse);
		for (int i = 0; i < pairs.size(); i++) {
			Object[] p = (Object[]) pairs.elementAt(i);
			dates.setElementAt(p[0], i);
			names.setElementAt(p[1], i);
		}
	}

	// Insertion sort: stable, and short lists are all it sees
	static void sort(Vector v, int lo, int hi, Comparator c, boolean reverse) {
		if (reverse)
			c = c.reversed();
		for (int i = lo + 1; i <= hi; i++) {
			Object o = v.elementAt(i);
			int j = i - 1;
			while (j >= lo && c.compare(v.elementAt(j), o) > 0) {
				v.setElementAt(v.elementAt(j), j + 1);
				j--;
			}
			v.setElementAt(o, j + 1);
		}
	}
}
