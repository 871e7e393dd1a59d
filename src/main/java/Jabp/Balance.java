/*
 * Keeps four running balances, opening, current, today and reconciled, and moves them by a
 * transaction's or split's amount. The add and subtract methods copy each change into the totals
 * of the frame's av view for credits and its cv view for debits and splits, when that view exists.
 * The today balance counts only amounts dated on or before today, compared by an approximate day
 * number from calculateToday.
 */
package Jabp;

import java.util.Calendar;
import java.util.Date;

class Balance {
    double open;
    double current;
    double today;
    double reconciled;
    /**
     * Signed amount of the last transaction or split applied: positive for a credit, negative for
     * a debit or a split.
     */
    double amount;
    double oldAmount;

    Balance() {
        open = 0.0;
        current = 0.0;
        today = 0.0;
        reconciled = 0.0;
    }

    /**
     * With flag true, t.amount is credited and copied into av.totals; with false it is debited and
     * the negative is copied into cv.totals. Current always changes, reconciled only for a
     * reconciled transaction, and today only when the transaction is dated no later than today.
     */
    void addTransactionToBalance(Transaction t, boolean flag) {

        // Credit if flag is true, else debit
        if (flag == true) amount = t.amount;
        else amount = -t.amount;

        // Update current balance
        current += amount;
        if (flag == true && Jabp.fm.av != null)
            Jabp.fm.av.totals.current += amount;
        if (flag == false && Jabp.fm.cv != null)
            Jabp.fm.cv.totals.current += amount;

        // Update reconciled balance
        if (t.reconciled == true) {
            reconciled += amount;
            if (flag == true && Jabp.fm.av != null)
                Jabp.fm.av.totals.reconciled += amount;
            if (flag == false && Jabp.fm.cv != null)
                Jabp.fm.cv.totals.reconciled += amount;
        }

        // Update today balance
        Calendar c = Calendar.getInstance();
        c.setTime(t.transactionDate);

        // Day number in the same scale as calculateToday, e.g. three years after 1970 at
        // day-of-year 40 gives 3*366+40 = 1138.
        int yearsSince1970 = c.get(Calendar.YEAR) - 1970;
        int day = yearsSince1970 * 366 + c.get(Calendar.DAY_OF_YEAR);
        
        if (day <= calculateToday()){
            today += amount;
            if (flag == true && Jabp.fm.av != null)
                Jabp.fm.av.totals.today += amount;
            if (flag == false && Jabp.fm.cv != null)
                Jabp.fm.cv.totals.today += amount;

        }
    }

    /**
     * Reverses addTransactionToBalance for the same transaction and flag; the reconciled and date
     * tests use the transaction's state at the time of the call.
     */
    void subtractTransactionFromBalance(Transaction t, boolean flag) {

        // Credit if flag is true, else debit
        if (flag == true) amount = t.amount;
        else amount = -t.amount;

        // Update current balance
        current -= amount;
        if (flag == true && Jabp.fm.av != null)
            Jabp.fm.av.totals.current -= amount;
        if (flag == false && Jabp.fm.cv != null)
            Jabp.fm.cv.totals.current -= amount;

        // Update reconciled balance
        if (t.reconciled == true) {
            reconciled -= amount;
            if (flag == true && Jabp.fm.av != null)
                Jabp.fm.av.totals.reconciled -= amount;
            if (flag == false && Jabp.fm.cv != null)
                Jabp.fm.cv.totals.reconciled -= amount;
        }

        // Update today balance
        Calendar c = Calendar.getInstance();
        c.setTime(t.transactionDate);

        int yearsSince1970 = c.get(Calendar.YEAR) - 1970;
        int day = yearsSince1970 * 366 + c.get(Calendar.DAY_OF_YEAR);

        if (day <= calculateToday()){
            today -= amount;
            if (flag == true && Jabp.fm.av != null)
                Jabp.fm.av.totals.today -= amount;
            if (flag == false && Jabp.fm.cv != null)
                Jabp.fm.cv.totals.today -= amount;

        }
    }

    /**
     * A split's amount is negated, so a split of 20 lowers current by 20, and the change is copied
     * only into cv.totals.
     */
    void addSplitToBalance(Split s) {

        // Credit
        amount = -s.amount;

        // Update current balance
        current += amount;
        if (Jabp.fm.cv != null)
            Jabp.fm.cv.totals.current += amount;
        // Update reconciled balance
        if (s.transaction.reconciled == true) {
            reconciled += amount;
            if (Jabp.fm.cv != null)
                Jabp.fm.cv.totals.reconciled += amount;
        }

        // Update today balance
        Calendar c = Calendar.getInstance();
        c.setTime(s.transaction.transactionDate);

        int yearsSince1970 = c.get(Calendar.YEAR) - 1970;
        int day = yearsSince1970 * 366 + c.get(Calendar.DAY_OF_YEAR);

        if (day <= calculateToday()){
            today += amount;
            if (Jabp.fm.cv != null)
                Jabp.fm.cv.totals.today += amount;
        }
    }

    /**
     * Reverses addSplitToBalance for the same split.
     */
    void subtractSplitFromBalance(Split s) {

        // Credit
        amount = -s.amount;

        // Update current balance
        current -= amount;
        if (Jabp.fm.cv != null)
            Jabp.fm.cv.totals.current -= amount;

        // Update reconciled balance
        if (s.transaction.reconciled == true) {
            reconciled -= amount;
            if (Jabp.fm.cv != null)
                Jabp.fm.cv.totals.reconciled -= amount;
        }

        // Update today balance
        Calendar c = Calendar.getInstance();
        c.setTime(s.transaction.transactionDate);

        int yearsSince1970 = c.get(Calendar.YEAR) - 1970;
        int day = yearsSince1970 * 366 + c.get(Calendar.DAY_OF_YEAR);

        if (day <= calculateToday()){
            today -= amount;
            if (Jabp.fm.cv != null)
                Jabp.fm.cv.totals.today -= amount;
        }
    }

    /**
     * Adjusts only today, with no date test and nothing copied into view totals.
     */
    void addTransactionToToday(Transaction t, boolean flag) {

        // Credit if flag is true, else debit
        if (flag == true) amount = t.amount;
        else amount = -t.amount;

        today += amount;
    }

    void addSplitToToday(Split s) {

        // Credit
        amount = -s.amount;

        today += amount;
    }

    // Approximate day number since 1970, counting 366 days per year
    long calculateToday() {
        // Counting 366 per year keeps real days in order, since day-of-year never exceeds 366, so
        // the last day of a year always numbers below the first day of the next; the results are
        // not exact day counts.
        Calendar c = Calendar.getInstance();
        c.setTime(new Date());
        int yearsSince1970 = c.get(Calendar.YEAR) - 1970;
        return yearsSince1970 * 366 + c.get(Calendar.DAY_OF_YEAR);
    }
}
