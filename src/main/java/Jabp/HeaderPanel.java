/*
 * Builds one line of fixed-width text (a column header, an account balance line or a totals row)
 * and shows it as the only Label in a BorderLayout panel. Every addLabel method first clears the
 * panel, then pads each column to a width read from JabpProperties. Left-aligned text is cut from
 * the label followed by spaces, and right-aligned text from spaces followed by the label. Amounts
 * go through one NumberFormat, set up in the constructor with two fixed decimals. The header and
 * totals methods repeat the same offsets, fillers and date-type padding so that totals fall under
 * their headings, and FrameManager.screenSize decides which optional columns and prefix forms
 * appear.
 */
package Jabp;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.text.NumberFormat;

//=============================  HeaderPanel  =================================
// The HeaderPanel displays a header (e.g., Account, Transaction etc)
// or footer (e.g., Total:, Left:) describing the values shown below it.

class HeaderPanel extends Panel
{
    /**
     * Shared by addLabel2, addLabel3 and addLabel4, and always formats with exactly two decimals,
     * so 1234.5 shows as 1,234.50 in an English locale with grouping on.
     */
    NumberFormat nf;

    /**
     * Padding source of 40 spaces. Every column width, and both fs and ho, are cut from it, so a
     * width above 40 plus the length of the text being padded makes substring throw
     * StringIndexOutOfBoundsException.
     */
    String spaces = "                                        ";
    /**
     * Holds the Label currently shown, and is replaced by each addLabel call.
     */
    Label lab;
    /**
     * fs is the gap placed between columns and ho is the indent before the first column, both
     * fixed at construction; temp is scratch space reused by each padding step.
     */
    String sb, fs, ho, temp;

    HeaderPanel()
    {
        // BorderLayout lets the single Label added at Center span the whole panel width.
        setLayout(new BorderLayout());
        // Columns line up by character count, which only holds when every character has the same
        // width in the configured font.
        setFont(new Font(JabpProperties.fixedFontName, JabpProperties.fontWeight, JabpProperties.fontSize));
        // Both strings are computed once here, so later changes to fillerSpace or headerOffset do
        // not reach a panel that already exists.
        fs = spaces.substring(0, JabpProperties.fillerSpace);
        ho = spaces.substring(0, JabpProperties.headerOffset);

        nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);

        // Any value other than 0 turns grouping on.
        if (JabpProperties.isGroupingUsed == 0)
        {
            // NumberFormat initially sets isGroupingUsed true.
            
            nf.setGroupingUsed(false);
        }
        else
        {
            nf.setGroupingUsed(true);
        }
    }
    
    // The 'which' parameter selects the column headings and is one of:
    //
    //  Account, Category, Transaction, Find, Split, Standing Order,
    //  Investment, Currency
    
    void addLabel(String which)
    {
        int total, transactionRow, standingOrderRow, accountRow, categoryRow;

        // Clears the previous Label; without this, each call would leave the old Label in the
        // panel alongside the new one.
        removeAll();
        
        // The *Row values are row widths for the views. The largest one, plus headerOffset, is
        // only the initial capacity of the buffer, which still grows if needed.
        transactionRow = 8 + JabpProperties.descriptionWidth + JabpProperties.referenceWidth + JabpProperties.numberWidth + JabpProperties.categoryWidth + (JabpProperties.fillerSpace * 5) + 2;
        standingOrderRow = 8 + JabpProperties.soNameWidth + JabpProperties.accountNameWidth + JabpProperties.numberWidth + JabpProperties.categoryWidth + (JabpProperties.fillerSpace * 6) + 2;
        accountRow = JabpProperties.accountNameWidth + (JabpProperties.numberWidth * 4) + (JabpProperties.fillerSpace * 4);
        categoryRow = JabpProperties.categoryNameWidth + (JabpProperties.numberWidth * 4) + (JabpProperties.fillerSpace * 4);
        // With headerOffset 2, accountNameWidth 15, numberWidth 10 and fillerSpace 1, accountRow is
        // 15 + 40 + 4 = 59, so total is 61 if accountRow is the largest.
        total = JabpProperties.headerOffset + Math.max(Math.max(Math.max(accountRow,categoryRow),transactionRow),standingOrderRow);

        StringBuffer sb = new StringBuffer(total);

        // Account and Category share the Name, Open and Current columns, with Name padded to the
        // width that belongs to each view.
        if (which.equals("Account") || which.equals("Category"))
        {
            sb.append(ho);
            if (which.equals("Account"))
            {
                temp = "Name" + spaces;
                sb.append(temp.substring(0, JabpProperties.accountNameWidth));
            }
            else
            {
                temp = "Name" + spaces;
                sb.append(temp.substring(0, JabpProperties.categoryNameWidth));
            }

            sb.append(fs);
            
            // Open appears only when showOpeningBalance is 1, the same test addLabel3 uses, so the
            // header and the totals line keep the same column count.
            if (JabpProperties.showOpeningBalance == 1)
            {
                temp = spaces + "Open";
                // Right-aligns the heading: with numberWidth 10, temp is 44 characters long and
                // substring(34, 44) keeps six spaces followed by Open.
                sb.append(temp.substring(temp.length() - JabpProperties.numberWidth, temp.length()));
                sb.append(fs);
            }

            // Category always has Current, but Account has it only when the screen is wider than
            // 320, the same test the Account totals line uses in addLabel3.
            if (which.equals("Category") || FrameManager.screenSize.width > 320)
            {
                temp = spaces + "Current";
                sb.append(temp.substring(temp.length() - JabpProperties.numberWidth, temp.length()));
                sb.append(fs);
            }
        }

        // Runs after the shared block above, so Account rows append Today and Reconciled after
        // Current.
        if (which.equals("Account"))
        {
            temp = spaces + "Today";
            sb.append(temp.substring(temp.length() - JabpProperties.numberWidth, temp.length()));
            sb.append(fs);
            // Reconciled is ten characters long, so the full word is used only when numberWidth is
            // at least 10; otherwise the shorter Recon. is right-aligned instead.
            if (JabpProperties.numberWidth >= 10)
            {
                temp = spaces + "Reconciled";
            }
            else
            {
                temp = spaces + "Recon.";
            }
            sb.append(temp.substring(temp.length() - JabpProperties.numberWidth, temp.length()));
        }

        if (which.equals("Transaction") || (which.equals("Find")))
        {
            sb.append(ho);
            sb.append("Date ");
            sb.append(fs);

            // For dateType 2 or 3, three spaces widen the Date column; addLabel3 adds the same
            // three for Find so that the total still sits under Amount.
            if (JabpProperties.dateType == 2 || JabpProperties.dateType == 3)
            {
                sb.append("   ");
            }

            temp = "Desc" + spaces;
            sb.append(temp.substring(0, JabpProperties.descriptionWidth));
            sb.append(fs);
            temp = "Ref" + spaces;
            sb.append(temp.substring(0, JabpProperties.referenceWidth));
            sb.append(fs);
            temp = spaces + "Amount";
            sb.append(temp.substring(temp.length() - JabpProperties.numberWidth, temp.length()));
            sb.append(fs);
            // Categ is the last column and is left unpadded.
            sb.append("Categ");
        }

        // Split rows have no date or reference column, so Amount follows the description directly.
        if (which.equals("Split"))
        {
            sb.append(ho);
            temp = "Desc" + spaces;
            sb.append(temp.substring(0, JabpProperties.descriptionWidth));
            sb.append(fs);
            temp = spaces + "Amount";
            sb.append(temp.substring(temp.length() - JabpProperties.numberWidth, temp.length()));
            sb.append(fs);
            sb.append("Categ");
        }

        if (which.equals("Standing Order"))
        {
            sb.append(ho);
            sb.append("Date ");
            sb.append(fs);

            if (JabpProperties.dateType == 2 || JabpProperties.dateType == 3)
            {
                sb.append("   ");
            }

            temp = "Name" + spaces;
            sb.append(temp.substring(0, JabpProperties.soNameWidth));
            sb.append(fs);
            temp = spaces + "Amount";
            sb.append(temp.substring(temp.length() - JabpProperties.numberWidth, temp.length()));
            sb.append(fs);
            temp = "Categ" + spaces;
            sb.append(temp.substring(0, JabpProperties.categoryWidth));
            sb.append(fs);
            sb.append("P");
            sb.append(fs);
            sb.append("I");
            sb.append(fs);
            sb.append("Account");
        }

        if (which.equals("Investment"))
        {
            sb.append(ho);
            temp = "Name" + spaces;
            sb.append(temp.substring(0,JabpProperties.investmentNameWidth));
            sb.append(fs);
            if (FrameManager.screenSize.width > 320)
            {
                temp = spaces + "Holding";
            }
            else
            {
                temp = spaces + "Hold";
            }
            // Holding is cut to numberWidth - 3 characters. With numberWidth 10 it keeps 7, which
            // exactly fits Holding; screens of width 320 or less use Hold instead.
            sb.append(temp.substring(temp.length() - JabpProperties.numberWidth + 3, temp.length()));
            sb.append(fs);
            temp = spaces + "Price";
            // Price is right-aligned to its own width, investmentPriceWidth, rather than to
            // numberWidth.
            sb.append(temp.substring(temp.length() - JabpProperties.investmentPriceWidth, temp.length()));
            sb.append(fs);
            temp = spaces + "Value";
            sb.append(temp.substring(temp.length() - JabpProperties.numberWidth, temp.length()));
        }

        if (which.equals("Currency"))
        {
            sb.append(ho);
            sb.append("Curr   ");
            temp = spaces + "Rate";
            // The rate heading is right-aligned in a fixed 15 characters, whatever the configured
            // widths are.
            sb.append(temp.substring(temp.length() - 15, temp.length()));
        }

        lab = new Label(sb.toString());
        add("Center", lab);
    }

    /**
     * Shows one account's current, today and reconciled balances on a single line, each multiplied
     * by the rate of the account's currency.
     */
    void addLabel2(Account acct)
    {
        Account a;
        Currency c;

        removeAll();
        
        // 51 is only an initial capacity; the buffer grows if the formatted balances are longer.
        StringBuffer sb = new StringBuffer(51);

        // The balances are read from the account that Jabp.as returns for acct.name, not from the
        // fields of acct itself.
        a = Jabp.as.getAccount(acct.name);
        c = Jabp.ccys.getCurrency(a.currency);

        // At width 320 or more the line starts with the indent and a Balances label, and each
        // value gets a colon prefix such as C:; narrower screens get just C, T and R.
        if (FrameManager.screenSize.width >= 320)
        {
            sb.append(ho);
            sb.append("Balances");
            sb.append(fs);
        }

        if (FrameManager.screenSize.width >= 320)
        {
            sb.append("C: ");
        }
        else
        {
            sb.append("C ");
        }

        // Each balance is multiplied by c.rate before formatting, so a current balance of 100 with
        // rate 1.5 shows as 150.00.
        sb.append(nf.format(a.current * c.rate));
        sb.append(fs);

        if (FrameManager.screenSize.width >= 320)
        {
            sb.append("T: ");
        }
        else
        {
            sb.append("T ");
        }

        sb.append(nf.format(a.today * c.rate));

        sb.append(fs);

        if (FrameManager.screenSize.width >= 320)
        {
            sb.append("R: ");
        }
        else
        {
            sb.append("R ");
        }
        sb.append(nf.format(a.reconciled * c.rate));

        // When the account is not in the home currency, its currency code is appended in
        // parentheses after the reconciled figure.
        if (!(a.currency.equals(Jabp.homeCurrency.code)))
        {
            sb.append(" (" + a.currency + ")");
        }

        lab = new Label(sb.toString());
        add("Center", lab);
    }

    // The 'which' parameter selects the totals line and is one of:
    //
    //  Account    : account totals
    //  Category   : category totals
    //  Investment : total investment value
    //  Find       : total of found items

    void addLabel3(String which)
    {
        int total, labelWidth;

        removeAll();

        // Capacity is sized for four number columns only; the buffer grows for longer lines.
        total = JabpProperties.headerOffset + (JabpProperties.numberWidth * 4) + (JabpProperties.fillerSpace * 4);
        StringBuffer sb = new StringBuffer(total);

        // Every totals layout starts with the same indent that each header begins with.
        sb.append(ho);

        if (which.equals("Account"))
        {
            temp = "Totals" + spaces;
            sb.append(temp.substring(0, JabpProperties.accountNameWidth));
            sb.append(fs);
            
            if (JabpProperties.showOpeningBalance == 1)
            {
                // Account totals come from Jabp.fm.av.totals. Each value is right-aligned by
                // keeping the rightmost numberWidth characters of spaces plus the formatted
                // number.
                temp = spaces + nf.format(Jabp.fm.av.totals.open);
                sb.append(temp.substring(temp.length() - JabpProperties.numberWidth, temp.length()));
                sb.append(fs);
            }

            // Uses the same greater-than-320 test as the Account header, so Current appears in
            // both lines or in neither.
            if (FrameManager.screenSize.width > 320)
            {
                temp = spaces + nf.format(Jabp.fm.av.totals.current);
                sb.append(temp.substring(temp.length() - JabpProperties.numberWidth, temp.length()));
                sb.append(fs);
            }

            temp = spaces + nf.format(Jabp.fm.av.totals.today);
            sb.append(temp.substring(temp.length() - JabpProperties.numberWidth, temp.length()));
            sb.append(fs);
            temp = spaces + nf.format(Jabp.fm.av.totals.reconciled);
            sb.append(temp.substring(temp.length() - JabpProperties.numberWidth, temp.length()));
        }

        if (which.equals("Category"))
        {
            // Category totals read Jabp.fm.cv.totals and always include Current, as the Category
            // header does.
            temp = "Totals" + spaces;
            sb.append(temp.substring(0, JabpProperties.categoryNameWidth));
            sb.append(fs);
            
            if (JabpProperties.showOpeningBalance == 1)
            {
                temp = spaces + nf.format(Jabp.fm.cv.totals.open);
                sb.append(temp.substring(temp.length() - JabpProperties.numberWidth, temp.length()));
                sb.append(fs);
            }

            temp = spaces + nf.format(Jabp.fm.cv.totals.current);
            sb.append(temp.substring(temp.length() - JabpProperties.numberWidth, temp.length()));
        }

        if (which.equals("Investment"))
        {
            temp = "Total value" + spaces;
            // The label spans name, holding, price and two fillers minus 6. Header width is INW +
            // (NW - 3) + IPW + NW + 3 fillers, and this label plus a filler plus NW + 3 gives the
            // same sum, so Value's right edge lines up.
            labelWidth = JabpProperties.investmentNameWidth + JabpProperties.numberWidth + (JabpProperties.fillerSpace * 2) + JabpProperties.investmentPriceWidth - 6;
            sb.append(temp.substring(0, labelWidth));
            sb.append(fs);
            temp = spaces + nf.format(Jabp.fm.iv.totalValue);
            // The value takes numberWidth + 3 characters, which together with the label width
            // above matches the header's total width.
            sb.append(temp.substring(temp.length() - JabpProperties.numberWidth - 3, temp.length()));
        }

        if (which.equals("Find"))
        {
            // Total plus a filler takes the same five characters and gap as Date in the Find
            // header, and the blank description and reference widths that follow push the sum
            // under Amount.
            sb.append("Total");
            sb.append(fs);

            if (JabpProperties.dateType == 2 || JabpProperties.dateType == 3)
            {
                sb.append("   ");
            }

            sb.append(spaces.substring(0, JabpProperties.descriptionWidth));
            sb.append(fs);
            sb.append(spaces.substring(0, JabpProperties.referenceWidth));
            sb.append(fs);

            temp = spaces + nf.format(Jabp.fm.fv.totalValue);
            sb.append(temp.substring(temp.length() - JabpProperties.numberWidth, temp.length()));
        }

        lab = new Label(sb.toString());
        add("Center", lab);
    }

    /**
     * Shows a total and a remaining amount, both formatted with two decimals; at screen widths
     * below 320 only Left is shown.
     */
    void addLabel4(double total, double left)
    {
        removeAll();
        StringBuffer sb = new StringBuffer(40);
        sb.append(ho);

        if(FrameManager.screenSize.width >= 320)
        {
            sb.append("Total: ");
            sb.append(nf.format(total));
            sb.append(fs);
        }

        sb.append("Left: ");
        sb.append(nf.format(left));
        lab = new Label(sb.toString());
        add("Center", lab);
    }

    /**
     * A width of 0 leaves the width to the enclosing layout. The height is fontSize plus 12, for
     * example 22 for a 10-point font, which includes the 5-pixel top and bottom insets.
     */
    public Dimension getPreferredSize()
    {
        return new Dimension(0, JabpProperties.fontSize + 12);
    }

    /**
     * Keeps a 5-pixel margin between the Label and every edge of the panel.
     */
    public Insets getInsets()
    {
        return new Insets(5, 5, 5, 5);
    }
}
