package Jabp;

import java.util.Date;

/**
 * What FindView searches for. findType is 0 category, 1 description, 2 reference, 3 unreconciled,
 * 4 exact amount (minAmount) or 5 amount range.
 */
class Find {
	int findType;
	String accountName;
	String string;
	double minAmount;
	double maxAmount;
	Date fromDate;
	Date toDate;

	Find(int findType, String accountName, String string, double minAmount, double maxAmount,
			Date fromDate, Date toDate) {
		this.findType = findType;
		this.accountName = accountName;
		this.string = string;
		this.minAmount = minAmount;
		this.maxAmount = maxAmount;
		this.fromDate = fromDate;
		this.toDate = toDate;
	}
}
