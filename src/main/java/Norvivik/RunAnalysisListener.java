/*
 * Runs one analysis when the start button is clicked. It first checks that the base URL answers
 * and that the chosen folder exists, then saves three pages from that URL as snapshot files in the
 * folder. After that it starts an AnalysisWorker thread and loads the folder's matching log files
 * into yfmonitor.LOG_DATA. Settings and results are passed through static fields of yfmonitor
 * (CHECK_CPU, CREATE_CACHE_FILES, LOG_DATA and the folder and log flags). The button is disabled
 * at the start, re-enabled on the failure paths here, and handed to the worker on success.
 */
package Norvivik;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.commons.io.FileUtils;

/**
 * Holds the form widgets and reads their current values again on every click, so one listener
 * instance serves repeated runs.
 */
class RunAnalysisListener implements ActionListener {

   RunAnalysisListener(JButton dialogButton, JTextField customerUrl, JTextField customerDir, JCheckBox checkCpu, JLabel label, JCheckBox createCacheFiles, JComboBox pauseCombo, JComboBox iterationCombo, JLabel secCounter) {
      this.dialogButton = dialogButton;
      this.customerUrl = customerUrl;
      this.customerDir = customerDir;
      this.checkCpu = checkCpu;
      this.label = label;
      this.createCacheFiles = createCacheFiles;
      this.pauseCombo = pauseCombo;
      this.iterationCombo = iterationCombo;
      this.secCounter = secCounter;
   }

   /**
    * Later steps run only if earlier checks pass: reachability, then folder existence, then
    * snapshots, worker start and log loading.
    */
   public void actionPerformed(ActionEvent _actionEvent) {
      System.out.println("Starting Analysis");
      this.dialogButton.setEnabled(false);
      String Getcustomerurl = this.customerUrl.getText();
      String GetcustomerDir = this.customerDir.getText();
      // The CPU choice is stored before any network check, so it is set even when the run stops
      // early.
      if(this.checkCpu.isSelected()) {
         yfmonitor.CHECK_CPU = 1;
      } else {
         yfmonitor.CHECK_CPU = 0;
      }

      // Page URLs are the base text with a page name appended, so a base "X" gives "X/info.jsp"; a
      // trailing slash in the base would produce a double slash.
      String theurl = Getcustomerurl + "/info.jsp";
      String theurlthread = Getcustomerurl + "/info_threads.jsp";
      String theurlcache = Getcustomerurl + "/info_cache.jsp";
      BufferedReader probeReader = null;

      try {
         // This probe opens the bare base URL only to test reachability; the reader is never read.
         URL url = new URL(Getcustomerurl);
         probeReader = new BufferedReader(new InputStreamReader(url.openStream()));
         probeReader.close();
      } catch (IOException connectError) {
         // Malformed URL text also lands here, because MalformedURLException is an IOException;
         // LOG_DATA is reset to an empty list and nothing is written to disk.
         this.dialogButton.setEnabled(true);
         this.label.setText("Cannot Connect to URL");
         System.out.println("Critical : Cannot Connect to URL : " + Getcustomerurl);
         this.dialogButton.setEnabled(true);
         JOptionPane.showMessageDialog(null, "Critical. Cannot connect to URL - Please Check", Getcustomerurl, JOptionPane.INFORMATION_MESSAGE);
         yfmonitor.LOG_DATA = new ArrayList<>();
         return;
      }

      // A missing folder stops the run with an empty LOG_DATA, before any snapshots are saved or
      // the worker is started.
      File yfolder = new File(GetcustomerDir);
      if(!yfolder.exists()) {
         System.out.println("CRITICAL : Folder specified does not exist. Program exiting.");
         this.dialogButton.setEnabled(true);
         JOptionPane.showMessageDialog(null, "Critical. Folder specified does not exist. Please Check.", GetcustomerDir, JOptionPane.INFORMATION_MESSAGE);
         yfmonitor.LOG_DATA = new ArrayList<>();
      } else {
         // A missing norvivik.log only prints a warning; the run continues with
         // DoesNorvivikLogExist left unchanged.
         yfmonitor.DoesNorvivikFolder = true;
         File yf = new File(GetcustomerDir + File.separator + "norvivik.log");
         if(yf.exists()) {
            yfmonitor.DoesNorvivikLogExist = true;
         } else {
            System.out.println("WARNING : Norvivik Log File does not exist");
         }

         // Each snapshot block swallows its own IOException, so one unreachable page does not
         // prevent the other snapshots or the worker start.
         try {
            File cacheFile = new File(GetcustomerDir + "//YF_info_cache.jsp.html");
            System.out.println("Customer Dir is  : " + GetcustomerDir);
            System.out.println("file is : " + cacheFile);
            if(!cacheFile.exists()) {
               cacheFile.createNewFile();
            }

            URL cacheUrl = new URL(theurlcache);
            String line;
            BufferedReader cacheReader = new BufferedReader(new InputStreamReader(cacheUrl.openStream()));
            // FileWriter truncates the file, so each run overwrites the previous snapshot.
            BufferedWriter cacheWriter = new BufferedWriter(new FileWriter(cacheFile));

            // Copying line by line writes the platform line separator after every line, so the
            // saved file's line endings can differ from the server's.
            while((line = cacheReader.readLine()) != null) {
               cacheWriter.write(line);
               cacheWriter.newLine();
            }

            cacheWriter.flush();
            cacheWriter.close();
            cacheReader.close();
         } catch (IOException ignored) {
         }

         // The CREATE_CACHE_FILES flag is set either way; mkdir returns false when ParserLogs
         // already exists, which is only printed, not treated as a failure.
         if(this.createCacheFiles.isSelected()) {
            yfmonitor.CREATE_CACHE_FILES = 1;
            File parserDir = null;
            boolean created = false;

            try {
               parserDir = new File(GetcustomerDir + File.separator + "ParserLogs");
               created = parserDir.mkdir();
               System.out.println("Directory created? " + created);
            } catch (Exception ex) {
               ex.printStackTrace();
            }
         } else {
            yfmonitor.CREATE_CACHE_FILES = 0;
         }

         try {
            File threadFile = new File(GetcustomerDir + "//YF_info_threads.jsp.html");
            if(!threadFile.exists()) {
               threadFile.createNewFile();
            }

            URL threadUrl = new URL(theurlthread);
            String threadLine;
            BufferedReader threadReader = new BufferedReader(new InputStreamReader(threadUrl.openStream()));
            BufferedWriter threadWriter = new BufferedWriter(new FileWriter(threadFile));

            while((threadLine = threadReader.readLine()) != null) {
               threadWriter.write(threadLine);
               threadWriter.newLine();
            }

            threadWriter.flush();
            threadWriter.close();
            threadReader.close();
         } catch (IOException ignored) {
         }

         try {
            File infoFile = new File(GetcustomerDir + "//YF_info.jsp.html");
            if(!infoFile.exists()) {
               infoFile.createNewFile();
            }

            URL infoUrl = new URL(theurl);
            String infoLine;
            BufferedReader infoReader = new BufferedReader(new InputStreamReader(infoUrl.openStream()));
            BufferedWriter infoWriter = new BufferedWriter(new FileWriter(infoFile));

            while((infoLine = infoReader.readLine()) != null) {
               infoWriter.write(infoLine);
               infoWriter.newLine();
            }

            infoWriter.flush();
            infoWriter.close();
            infoReader.close();
         } catch (IOException ignored) {
         }

         // The pause passed to the worker is the selection minus 300, and the iteration count is
         // the selection plus one: selecting 1000 and 5 gives 700 and 6. A non-integer selection
         // throws NumberFormatException, which is not caught here.
         String PauseTime = String.valueOf(this.pauseCombo.getSelectedItem());
         int parsedPauseTime = Integer.parseInt(PauseTime);
         int intPauseTime = parsedPauseTime - 300;
         String IterationTime = String.valueOf(this.iterationCombo.getSelectedItem());
         int intIterationTime = Integer.parseInt(IterationTime);
         // LOG_DATA gets a fresh list before the worker starts; the log files below are loaded on
         // this thread after the worker is already running.
         yfmonitor.LOG_DATA = new ArrayList<>();
         Thread loggerThread = new Thread(new AnalysisWorker(GetcustomerDir, this.label, this.secCounter, intIterationTime + 1, intPauseTime, theurlcache, this.dialogButton, Getcustomerurl, theurl, theurlthread));
         loggerThread.start();
         // Only files whose names start with "source" or "jdbc" and end with "log" are kept; each
         // is read whole in the default charset, and a file that fails to read is printed and
         // skipped.
         FilenameFilter filter = new LogFileFilter();
         File folder = new File(GetcustomerDir);
         if(folder.exists() && folder.isDirectory()) {
            File[] listOfFiles = folder.listFiles(filter);

            for(int i = 0; i < listOfFiles.length; ++i) {
               File file = listOfFiles[i];

               try {
                  String content = FileUtils.readFileToString(file);
                  yfmonitor.LOG_DATA.add(content);
               } catch (IOException ex) {
                  ex.printStackTrace();
               }
            }

            // This is reached when the path exists and is a directory. The line below runs only
            // when the path exists but is not a directory, which sets LOG_DIR_EXISTS to 0.
            return;
         }

         yfmonitor.LOG_DIR_EXISTS = 0;
      }

   }

   /**
    * These widget references are set once in the constructor and are shared with the worker thread
    * through the constructor arguments above.
    */
   private final javax.swing.JButton dialogButton;
   private final javax.swing.JTextField customerUrl;
   private final javax.swing.JTextField customerDir;
   private final javax.swing.JCheckBox checkCpu;
   private final javax.swing.JLabel label;
   private final javax.swing.JCheckBox createCacheFiles;
   private final javax.swing.JComboBox pauseCombo;
   private final javax.swing.JComboBox iterationCombo;
   private final javax.swing.JLabel secCounter;
}
