package Jabp;

import java.util.Date;

/**
 * An index entry that also carries a date, for stores kept in date order.
 */
class DateIndexPosition {
	Date date;
	int index;
	int position;

	DateIndexPosition(Date date, int index, int position) {
		this.date = date;
		this.index = index;
		this.position = position;
	}
}
