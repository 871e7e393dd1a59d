/*
 * Starts the program and opens a data file. main builds the frame and properties, runs the
 * first-run welcome when no file is set, then calls openExistingFile. That method loads the
 * stores, rebuilds indexes when the last run did not end cleanly, shows the account views, and
 * applies today's balance check and standing orders. A marker file, named after the data file with
 * "_IntegrityCheck.jabp" appended, records a clean close; it is deleted on opening, so it stays
 * absent while the program runs. When passwordThread is 1, the first password check runs in its
 * own thread, and openExistingFile waits for it before showing the views.
 */
package Jabp;

import java.awt.Font;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

class Jabp
{
   static FrameManager fm;

   static AccountStore as;
   static CategoryStore cs;
   static StandingOrderStore sos;
   static TransactionStore ts;

   static CurrencyStore ccys;
   static InvestmentStore is;

   static File jabpFile;
   static File icFile;

   static JabpProperties jp;

   static Currency homeCurrency;

   static boolean balancedSplitFlag;

   static String password;

   static PasswordCheck pc;
   /**
    * True only during the call from main, so any later open checks the password directly.
    */
   static boolean firstPasswordCheck;

   static String version;

   static Font font;

   public static void main(String[] args)
   {
      firstPasswordCheck = true;

      password = "";
      balancedSplitFlag = true;
      version = "1.12";

      fm = new FrameManager("Jabp version " + version);

      jp = new JabpProperties();

      font = new Font("sansserif",
       JabpProperties.fontWeight,
       JabpProperties.fontSize);
      fm.setFont(font);

      // When no file is set at this point, the welcome dialogs choose and create one.
      if (jabpFile == null)  welcomeToJabp();

      openExistingFile(jabpFile);

      firstPasswordCheck = false;
   }

   static void welcomeToJabp()
   {
      DialogManager dialogManager = new DialogManager("Welcome");
      dialogManager.addText2("Jabp needs some information");
      dialogManager.addText2("to get started");
      dialogManager.addText2("Step 1: enter a filename");
      dialogManager.addText2("Step 2: enter a home currency");
      dialogManager.addText2("Step 3: enter an account");
      dialogManager.addText2("The program will prompt");
      dialogManager.addText2("you at each stage");
      dialogManager.addButton("OK");
      dialogManager.centerShow();

      // The loop ends only once a file name has been given.
      while (true)
      {
         File file = fm.getNewFileName("New Jabp file",
          "Enter a filename", "eg. MyJabp");
         if (file != null) {
            jabpFile = file;
            break;
         }
         new TimedMessage("You must specify a filename");
            // repeat loop
      }

      // file assigned; strip any extension or suffix and dispose of welcome dialog
      String path = jabpFile.getAbsolutePath();
      // Both cuts look only at the file name in the full original path, so a cut at "_" wins over
      // a cut at ".". For example, "/home/x_y/MyJabp_IC.jabp" becomes "/home/x_y/MyJabp".
      int nameStart = path.lastIndexOf(File.separator) + 1;
      int cut = path.indexOf(".", nameStart);
      if (cut > -1) jabpFile = new File(path.substring(0, cut));
      cut = path.indexOf("_", nameStart);
      if (cut > -1) jabpFile = new File(path.substring(0, cut));

      dialogManager.dispose();

      // Writing the marker now lets the first open of the new file pass integrityCheck instead of
      // being reported as an unclean close.
      createIntegrityCheckFile(jabpFile);
   }

   static void openExistingFile(File file)
   {
      String path = file.getAbsolutePath()
       + "_IntegrityCheck.jabp";
      icFile = new File(path);
      setJabpFiles(file, true);
      // This is checked before the marker is deleted: a missing marker means the last run did not
      // close cleanly, and it triggers fm.reIndex.
      if (! integrityCheck()) fm.reIndex();
      deleteIntegrityCheckFile();

      fm.setAccountView2();
      // The threaded password check started in setJabpFiles must finish before any view is made
      // visible; an interrupt only ends the wait.
      if (firstPasswordCheck && JabpProperties.passwordThread == 1) {
         try {
            pc.join(); // wait for the password check thread
         }
         catch (InterruptedException e) {}
      }
      fm.avhp.setVisible(true);
      fm.avhp2.setVisible(true);
      fm.av.setVisible(true);
      fm.show();

      // These run after the frame is shown, in this order: today's balance check, then the
      // standing orders for the current date.
      ts.checkTodayBalances();

      sos.processStandingOrders(new Date(), true);

      // Both have moved the balances whose totals show under the accounts
      fm.setAccountView();

      fm.av.requestFocus();

      fm.av.checkFirstAccount();

   }

   static void setJabpFiles(File file, boolean checkPassword)
   {
       UntimedMessage untimedMessage
       = new UntimedMessage("Opening files...");

      homeCurrency = new Currency();

      ccys = new CurrencyStore(file);
      ccys.openCurrencyFiles(file);

      // The currency store is opened before the password check; the other stores are created only
      // after it, and a failed direct check exits the program before they exist.
      if (checkPassword)
      {
         if (firstPasswordCheck && JabpProperties.passwordThread == 1) {
            pc = new PasswordCheck();  // starts thread but returns without waiting
         }
         else if (! fm.checkPassword()) {
            System.exit(0);
         }
      }

      as = new AccountStore(file);

      cs = new CategoryStore(file);

      sos = new StandingOrderStore(file);

      ts = new TransactionStore(file);

      is = new InvestmentStore(file);

      untimedMessage.removeMessage();
   }

   static boolean integrityCheck()
   {
      if (icFile.exists()) { // if true, good operation last time
         return true;
      }

      DialogManager dialogManager = new DialogManager("Jabp message");
      dialogManager.addText("Jabp did not properly close last time");
      dialogManager.addText("Press Enter to recreate index files");
      dialogManager.addButton("OK");
      dialogManager.centerShow();

      return false;
   }

   /**
    * Writes an empty marker file; a failure only shows a message and prints the exception, so the
    * next start reports an unclean close and rebuilds the indexes.
    */
   static void createIntegrityCheckFile(File file)
   {
      String path =  file.getAbsolutePath() + "_IntegrityCheck.jabp";
      File integrityCheckFile = new File(path);
      try
      {
         FileWriter fw = new FileWriter(integrityCheckFile);

          fw.close();
      }
      catch(IOException e)
      {
         new TimedMessage("Could not create Integrity Check File");
         System.out.println(e);
      }
   }

   static void deleteIntegrityCheckFile()
   {
      // Builds the same path from jabpFile that openExistingFile builds from its argument.
      String path =  jabpFile.getAbsolutePath() + "_IntegrityCheck.jabp";
      new File(path).delete();
   }

}
