/*
 * Samples a monitored site's status pages a fixed number of times and then reports on what it
 * gathered. Each sample sleeps intPauseTime milliseconds and may record CPU. It then fetches the
 * cache page, the memory page and the thread page, which is fetched twice when a copy is written
 * to ParserLogs. Parsed numbers are appended to static lists and running maxima on yfmonitor.
 * After sampling, each yfmonitor.LOG_DATA entry opens its own window, is scanned for database
 * connection messages and becomes a dbarray row; charts follow and, if the customer directory
 * exists, that directory is zipped.
 */
package Norvivik;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jfree.ui.RefineryUtilities;

/**
 * Holds only constructor arguments; everything it measures is written to static fields on
 * yfmonitor rather than kept here or returned, and the labels and button belong to the caller's
 * window.
 */
class AnalysisWorker implements Runnable {
	 private final JLabel label;
	 private final JLabel secCounter;
	 /**
	  * Number of samples the loop in run takes; a few specific values also choose
	  * yfmonitor.graph_calc below.
	  */
	 private final int intIterationTime;
	 /**
	  * Milliseconds passed straight to Thread.sleep before each sample.
	  */
	 private final int intPauseTime;
	 /**
	  * The three page addresses fetched in every sample: cache statistics, memory figures and
	  * thread states, in that order.
	  */
	 private final String theUrlCache;
	 private final String theUrl;
	 private final String theUrlThread;
	 private final JButton dialogButton;
	 /**
	  * Used only as the title of the failure dialog and in the console message when the cache page
	  * cannot be opened.
	  */
	 private final String customerUrl;
	 /**
	  * Folder handed to DeleteFiles, used as the root for thread page copies, given to every chart
	  * and finally zipped.
	  */
	 private final String customerDir;

	 /**
	  * Stores its arguments unchanged, with no checks, so null labels or URLs only fail later
	  * inside run.
	  */
	 AnalysisWorker(final String customerDir, final JLabel label, final JLabel secCounter, final int intIterationTime, final int intPauseTime, final String theUrlCache, final JButton dialogButton, final String customerUrl, final String theUrl, final String theUrlThread) {
		 this.customerDir = customerDir;
         this.label = label;
         this.secCounter = secCounter;
	     this.intIterationTime = intIterationTime;
 	 	 this.intPauseTime = intPauseTime;
	 	 this.theUrlCache = theUrlCache;
	 	 this.dialogButton = dialogButton;
	 	 this.customerUrl = customerUrl;
	 	 this.theUrl = theUrl;
	 	 this.theUrlThread = theUrlThread;
	 }

	 /**
	  * Runs sampling, log windows, charts and archiving in one pass; the only early exit is when
	  * the cache page cannot be opened.
	  */
	 @Override
	 public void run() {
		  // Deletes the thread page copies in ParserLogs before sampling starts, so the copies
		  // written later are the only ones from this run.
		  if( yfmonitor.CREATE_CACHE_FILES == 1 )
		  {
		  	yfmonitor.DeleteFiles(customerDir);
		  }

		  // Both labels may start hidden, so they are shown before any text is written to them.
		  label.setVisible(true);
          secCounter.setVisible(true);
      	  label.setText("Running Analysis");

          // Sample number, starting at 1, so the loop runs exactly intIterationTime times and the
          // first sample shows "( 1 )".
          int x = 1;

     	  // graph_calc defaults to the sample count, and only the nine listed counts override it;
     	  // for example 301 gives 5 and 4801 gives 80, while a count such as 100 leaves graph_calc
     	  // at 100.
     	  yfmonitor.graph_calc = intIterationTime;

	      if ( intIterationTime == 31  ){ yfmonitor.graph_calc = 1; }
	      if ( intIterationTime == 61  ){ yfmonitor.graph_calc = 1; }
	      if ( intIterationTime == 121 ){ yfmonitor.graph_calc = 1; }
	      if ( intIterationTime == 181 ){ yfmonitor.graph_calc = 2; }
	      if ( intIterationTime == 301 ){ yfmonitor.graph_calc = 5; }
	      if ( intIterationTime == 601 ){ yfmonitor.graph_calc = 10; }
	      if ( intIterationTime == 1201){ yfmonitor.graph_calc = 20; }
	      if ( intIterationTime == 2401){ yfmonitor.graph_calc = 40; }
	      if ( intIterationTime == 4801){ yfmonitor.graph_calc = 80; }

		  while (x <= intIterationTime )
		  {
 	 	     	// The counter text shows the current sample number before the pause, so "( 1 )" is
 	 	     	// on screen during the first sleep.
 	 	     	secCounter.setText("( " + x +" )");
 	 	     	secCounter.updateUI();
			    try
			    {
		        	// Wait for the pause time between samples.
				    Thread.sleep(intPauseTime);
			    } catch(InterruptedException ex)
			    {
					// An interrupted sleep only prints the trace; that sample is then taken at
					// once and the loop carries on rather than stopping.
					ex.printStackTrace();
			    }

			    // Iterate the seconds
			    x++;

			    // Grab the CPU statistics
			    if ( yfmonitor.CHECK_CPU == 1 )
			    {
				    // CPU is recorded once per sample, before any page is fetched, so the CPU
				    // series has one point per loop pass.
				    yfmonitor.GrabCPU();
				}

			    // We now open the URL and start grabbing the data for the cache stats.
				// Determine the details of all caches available on the customers site.
				BufferedReader readercache = null;
				{

                    // Per-cache state, reset each sample: 0 means the heading is not yet seen, 1
                    // means the heading is seen, and 2 means a value has been taken. Because a
                    // block only acts on state 1, each cache adds at most one value per sample.
                    int LINECACHEDATC  = 0; int LINECACHEDEFC  = 0; int LINECACHEDDCC  = 0; int LINECACHEDOCC = 0;
			        int LINECACHEPERC  = 0; int LINECACHECFCC  = 0; int LINECACHECEFC  = 0;

				try
				{
					// The cache page is opened afresh on every sample; MalformedURLException is an
					// IOException, so a bad address lands in the same handler.
					URL url = new URL(theUrlCache);

					// read text returned by server
					readercache = new BufferedReader(new InputStreamReader(url.openStream()));

				} catch (IOException e) {
					// A failed cache fetch ends run at once: the button is re-enabled, a dialog is
					// shown and LOG_DATA is replaced by an empty list. Samples already taken stay
					// in the lists, but no log windows, charts or zip are produced.
					dialogButton.setEnabled(true);
					label.setText("Cannot Connect to URL");
					
					System.out.println("Cannot Connect to URL : " + customerUrl);
					dialogButton.setEnabled(true);
						
					JOptionPane.showMessageDialog(null, "Critical. Cannot connect to URL - Exiting", customerUrl, JOptionPane.INFORMATION_MESSAGE);
					
					yfmonitor.LOG_DATA = new ArrayList<String>();

					return;
				}

				try
				{
					String linecache;
					// Every line is tested against all seven cache blocks in turn; a block that
					// reads ahead replaces linecache, so the blocks after it test the newly read
					// line.
					while ((linecache = readercache.readLine()) != null)
					{
                        Pattern patternrdatc = Pattern.compile("Report Data Cache");
						Matcher matcherrdatc = patternrdatc.matcher(linecache);

						Pattern patterncfdat = Pattern.compile("Cache Full");
						Matcher matchercfdat = patterncfdat.matcher(linecache);

						if (matcherrdatc.find()) { LINECACHEDATC = 1; }
						// "Cache Full" is only acted on after that cache's heading has been seen.
						// The percentage sits on the following line, for example "<td>anything
						// (45%)</td>" yields "45" and adds 45.0.
						if (matchercfdat.find() && LINECACHEDATC == 1) 
						{
							linecache = readercache.readLine();

							Pattern patternrdc1 = Pattern.compile("<td>.*\\((\\d+)%\\)</td>");
							Matcher matcherrdc1 = patternrdc1.matcher(linecache);

							if (matcherrdc1.find ()) {
								String passedvalue = matcherrdc1.group(1);
								Float passedvalue2 = Float.valueOf(passedvalue);
								yfmonitor.LINECACHEDATCARRAY.add(passedvalue2);
								LINECACHEDATC = 2;
								
								// Keep the highest value seen so far.
								if( passedvalue2 > yfmonitor.MAXDAT )  { yfmonitor.MAXDAT = passedvalue2; }
								
							}
					    }

						// Same heading, "Cache Full" and next-line percentage pattern as the data
						// cache, feeding LINECACHEDEFCARRAY and MAXDEF.
						Pattern patternrdefc = Pattern.compile("Report Definition Cache");
						Matcher matcherrdefc = patternrdefc.matcher(linecache);

						Pattern patterncfdef = Pattern.compile("Cache Full");
						Matcher matchercfdef = patterncfdef.matcher(linecache);

						if (matcherrdefc.find()) { LINECACHEDEFC = 1; }
						if (matchercfdef.find() && LINECACHEDEFC == 1)
						{
							linecache = readercache.readLine();

							Pattern patternrdefc1 = Pattern.compile("<td>.*\\((\\d+)%\\)</td>");
							Matcher matcherrdefc1 = patternrdefc1.matcher(linecache);

							if (matcherrdefc1.find ()) {
								String passedvalue = matcherrdefc1.group(1);
								Float passedvalue2 = Float.valueOf(passedvalue);
								yfmonitor.LINECACHEDEFCARRAY.add(passedvalue2);

                                LINECACHEDEFC = 2;
		
								// Keep the highest value seen so far.
								
								if( passedvalue2 > yfmonitor.MAXDEF )  { yfmonitor.MAXDEF = passedvalue2; }
								
							}
					    }

						// Same pattern again for the dashboard definition cache, into
						// LINECACHEDDCCARRAY and MAXDCC.
						Pattern patternrddcc = Pattern.compile("Dashboard Definition Cache");
						Matcher matcherrddcc = patternrddcc.matcher(linecache);

						Pattern patterncfddc = Pattern.compile("Cache Full");
						Matcher matchercfddc = patterncfddc.matcher(linecache);

						if (matcherrddcc.find()) { LINECACHEDDCC = 1; }
						if (matchercfddc.find() && LINECACHEDDCC == 1) 
						{
							linecache = readercache.readLine();

							Pattern patternrddcc1 = Pattern.compile("<td>.*\\((\\d+)%\\)</td>");
							Matcher matcherrddcc1 = patternrddcc1.matcher(linecache);

							if (matcherrddcc1.find ()) {
								String passedvalue = matcherrddcc1.group(1);

								Float passedvalue2 = Float.valueOf(passedvalue);
								yfmonitor.LINECACHEDDCCARRAY.add(passedvalue2);	
								LINECACHEDDCC = 2;								

								// Keep the highest value seen so far.
								if( passedvalue2 > yfmonitor.MAXDCC )  { yfmonitor.MAXDCC = passedvalue2; }
								
							}
					    }

						// Same pattern for the document cache, into LINECACHEDOCCARRAY and MAXOCC.
						Pattern patternrdocc = Pattern.compile("Document Cache");
						Matcher matcherrdocc = patternrdocc.matcher(linecache);

						Pattern patterncfdoc = Pattern.compile("Cache Full");
						Matcher matchercfdoc = patterncfdoc.matcher(linecache);

						if (matcherrdocc.find()) { LINECACHEDOCC = 1; }
						if (matchercfdoc.find() && LINECACHEDOCC == 1) 
						{
							linecache = readercache.readLine();

							Pattern patternrdocc1 = Pattern.compile("<td>.*\\((\\d+)%\\)</td>");
							Matcher matcherrdocc1 = patternrdocc1.matcher(linecache);

							if (matcherrdocc1.find ()) {
								String passedvalue = matcherrdocc1.group(1);

								Float passedvalue2 = Float.valueOf(passedvalue);
								yfmonitor.LINECACHEDOCCARRAY.add(passedvalue2);
								LINECACHEDOCC = 2;
	
								// Keep the highest value seen so far.
								
								if( passedvalue2 > yfmonitor.MAXOCC )  { yfmonitor.MAXOCC = passedvalue2; }
								
							}
					    }

						// Same pattern for the person cache, into LINECACHEPERCARRAY and MAXPER.
						Pattern patternrperc = Pattern.compile("Person Cache");
						Matcher matcherrperc = patternrperc.matcher(linecache);

						Pattern patterncfper = Pattern.compile("Cache Full");
						Matcher matchercfper = patterncfper.matcher(linecache);

						if (matcherrperc.find()) { LINECACHEPERC = 1; }
						if (matchercfper.find() && LINECACHEPERC == 1) 
						{
							linecache = readercache.readLine();

							Pattern patternrperc1 = Pattern.compile("<td>.*\\((\\d+)%\\)</td>");
							Matcher matcherrperc1 = patternrperc1.matcher(linecache);

							if (matcherrperc1.find ()) {
								String passedvalue = matcherrperc1.group(1);
								Float passedvalue2 = Float.valueOf(passedvalue);
								yfmonitor.LINECACHEPERCARRAY.add(passedvalue2);
								LINECACHEPERC = 2;
								
								// Keep the highest value seen so far.
								
								if( passedvalue2 > yfmonitor.MAXPER )  { yfmonitor.MAXPER = passedvalue2; }
								
							}
					    }

						// Same pattern for the cached filter cache, into LINECACHECFCCARRAY and
						// MAXCFC.
						Pattern patternrcfcc = Pattern.compile("Cached Filter Cache");
						Matcher matcherrcfcc = patternrcfcc.matcher(linecache);

						Pattern patterncfcfc = Pattern.compile("Cache Full");
						Matcher matchercfcfc = patterncfcfc.matcher(linecache);

						if (matcherrcfcc.find()) { LINECACHECFCC = 1; }
						if (matchercfcfc.find() && LINECACHECFCC == 1) 
						{
							linecache = readercache.readLine();

							Pattern patternrcfcc1 = Pattern.compile("<td>.*\\((\\d+)%\\)</td>");
							Matcher matcherrcfcc1 = patternrcfcc1.matcher(linecache);

							if (matcherrcfcc1.find ()) {
								String passedvalue = matcherrcfcc1.group(1);
								Float passedvalue2 = Float.valueOf(passedvalue);
								yfmonitor.LINECACHECFCCARRAY.add(passedvalue2);
								LINECACHECFCC = 2;
								
								// Keep the highest value seen so far.
								
								if( passedvalue2 > yfmonitor.MAXCFC )  { yfmonitor.MAXCFC = passedvalue2; }
								
							}
					    }

						// The event cache differs from the others: its trigger is "Events cached"
						// and the percentage is four lines further down rather than on the next
						// line.
						Pattern patternrcefc = Pattern.compile("Event Cache");
						Matcher matcherrcefc = patternrcefc.matcher(linecache);

						Pattern patterncfefc = Pattern.compile("Events cached");
						Matcher matchercfefc = patterncfefc.matcher(linecache);

						if (matcherrcefc.find()) { LINECACHECEFC = 1; }
						if (matchercfefc.find() && LINECACHECEFC == 1) 
						{
							linecache = readercache.readLine();
							linecache = readercache.readLine();
							linecache = readercache.readLine();
							linecache = readercache.readLine();
							
							// This pattern takes anything inside the brackets, so decimals are
							// kept; "(12.5%)" gives 12.5, whereas the other caches accept only
							// whole numbers.
							Pattern patternrcefc1 = Pattern.compile("\\((.*?)%\\)");
							Matcher matcherrcefc1 = patternrcefc1.matcher(linecache);

							if (matcherrcefc1.find ()) {
								String passedvalue = matcherrcefc1.group(1);
								Float passedvalue2 = Float.valueOf(passedvalue);
								yfmonitor.LINECACHECEFCARRAY.add(passedvalue2);

				                LINECACHECEFC = 2;
				                
								// Keep the highest value seen so far.
								if( passedvalue2 > yfmonitor.MAXEFC )  { yfmonitor.MAXEFC = passedvalue2; }
								
							}
					    }

					}
				} catch (IOException e) {
					// A read error ends parsing of this page for the sample, but values already
					// added stay in the lists.
					e.printStackTrace();
				}

        		try {
					// readercache cannot be null here, because a failed open returns from run
					// before this point.
					readercache.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
					
				}

				// Second fetch in each sample: the memory page. If opening it fails, reader stays
				// null and this sample records no memory figures.
				BufferedReader reader = null;

				try {
					// Unlike the cache page, a failure here only updates the label; the sample
					// continues with no memory figures.
					URL url = new URL(theUrl);

					// read text returned by server
					reader = new BufferedReader(new InputStreamReader(url.openStream()));

				} catch (MalformedURLException e) {
					label.setText("Cannot Connect to URL");
					e.printStackTrace();
				} catch (IOException e) {
					label.setText("Cannot Connect to URL");
					e.printStackTrace();
				}

				try {
					String line;
					// The null check lets the loop be skipped when the open failed, without a
					// separate branch.
					while (reader != null && (line = reader.readLine()) != null) {

						Pattern patterna = Pattern.compile("Memory in Use:");
						Matcher matchera = patterna.matcher(line);

						Pattern patternb = Pattern.compile("JVM current total memory:");
						Matcher matcherb = patternb.matcher(line);

						Pattern patternc = Pattern.compile("Free memory");
						Matcher matcherc = patternc.matcher(line);

						Pattern patternd = Pattern.compile("JVM max memory:");
						Matcher matcherd = patternd.matcher(line);

						// The else-if chain means each line feeds at most one of the four memory
						// lists, checked in the order in use, total, free, max.
						if (matchera.find()){

							// The figure is on the line after its label, in either MB or GB form.
							line = reader.readLine();

							Pattern patternmb1 = Pattern.compile("<td>(.+?) MB</td>");
							Matcher matchermb1 = patternmb1.matcher(line);

							Pattern patterngb1 = Pattern.compile("<td>(.+?) GB</td>");
							Matcher matchergb1 = patterngb1.matcher(line);

							// MB values lose their fraction through the split on the decimal
							// point, so "512.75" is stored as 512.0.
							if (matchermb1.find()) {

								String passedvalue = matchermb1.group(1);

								String tmpStr[] = passedvalue.split("\\.");
								String withoutDecStr = tmpStr[0];

								Float passedvalue2 = Float.valueOf(withoutDecStr);
								yfmonitor.JVMinusearray.add(passedvalue2);

							} else if (matchergb1.find()) {

								// GB values are split on a space instead, so decimals survive. For
								// example "1.5" becomes 1.5, and times 1024 that gives 1536.0 MB,
								// keeping all four lists in MB.
								String passedvalue = matchergb1.group(1);

								String tmpStr[] = passedvalue.split("\\ ");
								String withoutDecStr = tmpStr[0];

								Float passedvalue2 = Float.valueOf(withoutDecStr);
								
								// Convert the GB value to MB
								Float passedvalue3 = passedvalue2 * 1024;
								yfmonitor.JVMinusearray.add(passedvalue3);

						    }

                         }                        

					     else if (matcherb.find()){

							// Same MB or GB parse as for memory in use, stored in JVMcurrentarray.
							line = reader.readLine();

							Pattern patternmb2 = Pattern.compile("<td>(.+?) MB</td>");
							Matcher matchermb2 = patternmb2.matcher(line);

							Pattern patterngb2 = Pattern.compile("<td>(.+?) GB</td>");
							Matcher matchergb2 = patterngb2.matcher(line);

							if (matchermb2.find()) {

									String passedvalue = matchermb2.group(1);

									String tmpStr[] = passedvalue.split("\\.");
									String withoutDecStr = tmpStr[0];

									Float passedvalue2 = Float.valueOf(withoutDecStr);
									yfmonitor.JVMcurrentarray.add(passedvalue2);

							} else if (matchergb2.find()) {

									String passedvalue = matchergb2.group(1);

									String tmpStr[] = passedvalue.split("\\ ");
									String withoutDecStr = tmpStr[0];

									Float passedvalue2 = Float.valueOf(withoutDecStr);
								
									// Convert the GB value to MB
									Float passedvalue3 = passedvalue2 * 1024;
									yfmonitor.JVMcurrentarray.add(passedvalue3);

							}

                        }                        

		            else if (matcherc.find()){

							// Same parse for free memory, stored in JVMfreearray.
							line = reader.readLine();

							Pattern patternmb3 = Pattern.compile("<td>(.+?) MB</td>");
							Matcher matchermb3 = patternmb3.matcher(line);

							Pattern patterngb3 = Pattern.compile("<td>(.+?) GB</td>");
							Matcher matchergb3 = patterngb3.matcher(line);

							if (matchermb3.find()) {

									String passedvalue = matchermb3.group(1);

									String tmpStr[] = passedvalue.split("\\.");
									String withoutDecStr = tmpStr[0];

									Float passedvalue2 = Float.valueOf(withoutDecStr);
									yfmonitor.JVMfreearray.add(passedvalue2);

						    } else if (matchergb3.find()) {

									String passedvalue = matchergb3.group(1);

									String tmpStr[] = passedvalue.split("\\ ");
									String withoutDecStr = tmpStr[0];

									Float passedvalue2 = Float.valueOf(withoutDecStr);
								
									// Convert the GB value to MB
									Float passedvalue3 = passedvalue2 * 1024;
									yfmonitor.JVMfreearray.add(passedvalue3);

						    }
                        }
                        else if (matcherd.find()){

							// Same parse for maximum memory, stored in JVMmaxarray.
							line = reader.readLine();

							Pattern patternmb4 = Pattern.compile("<td>(.+?) MB</td>");
							Matcher matchermb4 = patternmb4.matcher(line);

							Pattern patterngb4 = Pattern.compile("<td>(.+?) GB</td>");
							Matcher matchergb4 = patterngb4.matcher(line);

							if (matchermb4.find()) {

								String passedvalue = matchermb4.group(1);

								String tmpStr[] = passedvalue.split("\\.");
								String withoutDecStr = tmpStr[0];

								Float passedvalue2 = Float.valueOf(withoutDecStr);
								yfmonitor.JVMmaxarray.add(passedvalue2);

							} else if (matchergb4.find()) {

									String passedvalue = matchergb4.group(1);

									String tmpStr[] = passedvalue.split("\\ ");
									String withoutDecStr = tmpStr[0];

									Float passedvalue2 = Float.valueOf(withoutDecStr);
									// Convert the GB value to MB
									Float passedvalue3 = passedvalue2 * 1024;
									yfmonitor.JVMmaxarray.add(passedvalue3);

							}
						}
				      }
				} catch (IOException ex) {
					ex.printStackTrace();
				}

        		try {
					// reader is null when the open failed, and that case is skipped here.
					if (reader != null) { reader.close(); }
				} catch (IOException ex) {
					ex.printStackTrace();
				}

				
				// Third fetch: the thread page. When CREATE_CACHE_FILES is 1 and
				// DoesNorvivikFolder is true, it is only copied to a file. It is then fetched
				// again as reader3 for parsing, because the copy consumes the stream.
				BufferedReader reader2 = null;

				try {
					// First of two fetches of the thread page; this one is read only when a copy
					// is being written.
					URL url2 = new URL(theUrlThread);

					// read text returned by server
					reader2 = new BufferedReader(new InputStreamReader(url2.openStream()));

				} catch (MalformedURLException e) {
					label.setText("Cannot Connect to URL");
					e.printStackTrace();
				} catch (IOException e) {
					label.setText("Cannot Connect to URL");
					e.printStackTrace();
				}

             	// Track to see if there are any current blocks.
             	// If not add a 0 value for each second of analysis.
             	int BLOCKED_FOUND = 0;

			    //
			    // If the option to write all files out has been enabled run this code.
			    //
	            yfmonitor.CACHE_PAGE_COUNT++;
	
			    // The copy needs the option flag, the folder flag and an open stream. The file
			    // name uses CACHE_PAGE_COUNT, which rises every sample even without a copy, so a
			    // count of 3 writes YF_INFO_THREADS.3.html under customerDir's ParserLogs.
			    if( yfmonitor.CREATE_CACHE_FILES == 1 && yfmonitor.DoesNorvivikFolder && reader2 != null ) {
				    try {
			             // PrintWriter with a charset name creates the file, replacing any file of
			             // the same name, and writes UTF-8.
			             PrintWriter writer = new PrintWriter(customerDir+File.separator+"ParserLogs//YF_INFO_THREADS."+yfmonitor.CACHE_PAGE_COUNT+".html", "UTF-8");
                         
                            
						 String line;
				         while ((line = reader2.readLine()) != null) {
					       writer.println(line);
				         }
				         // Closing flushes the copied lines to the file.
				         writer.close();
				    }
				    catch (IOException e) {
					   e.printStackTrace();
				    }
		         }

        		try {
					// reader2 is closed even when no copy was made. A failed fetch leaves it null.
					if (reader2 != null) { reader2.close(); }
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				
				// Now read through the stream again, doing the calculations for the app.
				
				BufferedReader reader3 = null;

				try {
					// Second fetch of the same page, made whether or not a copy was written,
					// because the first stream may already have been read to its end.
					URL url2 = new URL(theUrlThread);

					// read text returned by server
					reader3 = new BufferedReader(new InputStreamReader(url2.openStream()));

				} catch (MalformedURLException e) {
					label.setText("Cannot Connect to URL");
					e.printStackTrace();
				} catch (IOException e) {
					label.setText("Cannot Connect to URL");
					e.printStackTrace();
				}

				try {
					String line;
					while (reader3 != null && (line = reader3.readLine()) != null) {

						  // Each row holds the state in one cell and its count in the next; for
						  // example "<td>RUNNABLE</td><td>42</td>" adds 42 to THREAD_RUNNABLE.
						  Pattern pattern1 = Pattern.compile("<td>TIMED_WAITING</td><td>(.+?)</td>");
						  Matcher matcher1 = pattern1.matcher(line);

					      Pattern pattern2 = Pattern.compile("<td>WAITING</td><td>(.+?)</td>");
						  Matcher matcher2 = pattern2.matcher(line);

					      Pattern pattern3 = Pattern.compile("<td>RUNNABLE</td><td>(.+?)</td>");
						  Matcher matcher3 = pattern3.matcher(line);

					      Pattern pattern4 = Pattern.compile("<td>BLOCKED</td><td>(.+?)</td>");
						  Matcher matcher4 = pattern4.matcher(line);

						// The else-if order means a line feeds only the first state it matches.
						if (matcher1.find()) {

								String passedvalue = matcher1.group(1);

								// Text after a decimal point is dropped before parsing, so "42.0"
								// becomes 42.
								String tmpStr[] = passedvalue.split("\\.");
								String withoutDecStr = tmpStr[0];

								Integer passedvalue2 = Integer.valueOf(withoutDecStr);
								yfmonitor.THREAD_TIMED_WAITING.add(passedvalue2);

						} else if (matcher2.find()) {

								String passedvalue = matcher2.group(1);

								String tmpStr[] = passedvalue.split("\\.");
								String withoutDecStr = tmpStr[0];

								Integer passedvalue2 = Integer.valueOf(withoutDecStr);
								yfmonitor.THREAD_WAITING.add(passedvalue2);

						}  else if (matcher3.find()) {

								String passedvalue = matcher3.group(1);

								String tmpStr[] = passedvalue.split("\\.");
								String withoutDecStr = tmpStr[0];

								Integer passedvalue2 = Integer.valueOf(withoutDecStr);
								yfmonitor.THREAD_RUNNABLE.add(passedvalue2);

						} else if (matcher4.find()) {

								if (!matcher4.group(1).isEmpty()) {

									String passedvalue = matcher4.group(1);

									String tmpStr[] = passedvalue.split("\\.");
									String withoutDecStr = tmpStr[0];

									Integer passedvalue2 = Integer.valueOf(withoutDecStr);
								    // Marks that this sample produced a blocked figure, so the
								    // zero below is not added as well.
								    BLOCKED_FOUND = 1;
									yfmonitor.THREAD_BLOCKED.add(passedvalue2);
								}
						}                        
						
					}
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				
				// If no blocked value was recorded for a page that was read, record a 0.
				if( BLOCKED_FOUND == 0 && reader3 != null )
				{
					yfmonitor.THREAD_BLOCKED.add(0);
				}
						
				
        		try {
					if (reader3 != null) { reader3.close(); }
				} catch (IOException ex) {
					ex.printStackTrace();
				}
	
				
	      } // X Time 

             // The closing label depends on LOG_DIR_EXISTS, which also decides below whether any
             // log windows are opened.
             if(yfmonitor.LOG_DIR_EXISTS == 1)
             {
             	label.setText("Analysis Complete");
             }
             else
             {
             	label.setText("Analysis Complete - Log Dir Not Found");
             }

             // Reset the counter for the dbarray.
             yfmonitor.z = 0;
             // Starting at -1 lets the increment at the top of each pass make the first row 0, so
             // LOG_DATA entry z always fills dbarray row z.
             yfmonitor.dbarraycounter = -1;

		     // One window per LOG_DATA entry. Each entry becomes a row of
		     // dbarray, so that array needs at least LOG_DATA.size() rows of
		     // five columns.
		     while ( yfmonitor.LOG_DIR_EXISTS == 1 && yfmonitor.z < yfmonitor.LOG_DATA.size() )
		     {
            
          	    yfmonitor.dbarraycounter++;
                
			    // Print out the Log Source data onto a new jframe for review.
				String Data = yfmonitor.LOG_DATA.get( yfmonitor.z );
				// DISPOSE_ON_CLOSE closes only this window, not the application, since one window
				// opens per log entry.
				final JFrame  f = new JFrame( "Source Log Extract" );
                f.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );				

				JPanel panel = new JPanel();
				
				// Sized in rows and columns, 40 by 100; the scroll pane's preferred size follows
				// from this.
				JTextArea ta = new JTextArea( 40, 100 );
				
        	    JScrollPane scr = new JScrollPane( ta );
		        scr.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
				
				ta.setLineWrap(true);
				ta.setWrapStyleWord(true);

				// Divert the logs into the new screen - ASSuming they meet the DB connection critera
				// and key words.
				
				f.add(panel, BorderLayout.NORTH);
		        f.add(scr, BorderLayout.CENTER);
		        // pack lays out the frame first; the explicit size set next then replaces the
		        // packed size with the scroll pane's preferred size.
		        f.pack();

                // Size the frame to the preferred size of the scroll area
			    Dimension d = scr.getPreferredSize();
			    f.setSize(d.width, d.height);

                // set location of frame on console
			    f.setLocationByPlatform(true);
				
				// Display the JFrame.
				f.setVisible( true );
				
				// Search for specific text in the array and append into the textarea.
                int DBNCA_COUNT = 0; int SOURCENAME_FOUND = 0; int DBCRC_COUNT = 0; int DBTCC_COUNT = 0;
				int DBCTE_COUNT = 0; int DBDATE_COUNT = 0;

			    String SourceName = "";
                     
                // Reads the entry one line at a time; the text itself is one string in LOG_DATA.
                Scanner scanner  = new Scanner(Data);
                    
				while (scanner.hasNextLine()) {

						String line = scanner.nextLine();

						// All patterns are compiled again for every line; each matcher is used at
						// most once per line.
						Pattern patternstart = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
						Matcher matcherstart = patternstart.matcher(line);

 					    Pattern pattern = Pattern.compile("WARN");
						Matcher matcher = pattern.matcher(line);

					    Pattern pattern2 = Pattern.compile("ERROR");
						Matcher matcher2 = pattern2.matcher(line);

 					    Pattern patterndb = Pattern.compile("sourceName");
						Matcher matcherdb = patterndb.matcher(line);

 					    Pattern patterndbb = Pattern.compile("sourceName");
						Matcher matcherdbb = patterndbb.matcher(line);

					    Pattern patterndb2 = Pattern.compile("min connections");
						Matcher matcherdb2 = patterndb2.matcher(line);

					    Pattern patterndb3 = Pattern.compile("max connections");
						Matcher matcherdb3 = patterndb3.matcher(line);

					    Pattern patterndb4 = Pattern.compile("maxCheckoutTime");
						Matcher matcherdb4 = patterndb4.matcher(line);

					    Pattern patterndb5 = Pattern.compile("maxOpenTime");
						Matcher matcherdb5 = patterndb5.matcher(line);
						
						// When Norvivik cannot get a connection, these messages are counted:
						// 1. No connection available.
						// 2. Connection refused.
						// 3. The connection is closed.
						// 4. Checkout Timeout Exceeded.

					    Pattern patterndbnca = Pattern.compile("No connections available");
						Matcher matcherdbnca = patterndbnca.matcher(line);

					    Pattern patterndbcrc = Pattern.compile("Connection refused:");
						Matcher matcherdbcrc = patterndbcrc.matcher(line);
						
					    Pattern patterndbtcc = Pattern.compile("The connection is closed");
						Matcher matcherdbtcc = patterndbtcc.matcher(line);
						
					    Pattern patterndbcte = Pattern.compile("checkout timeout exceeded");
						Matcher matcherdbcte = patterndbcte.matcher(line);

						// Only the first dated line in each entry is used. DateExtract takes the
						// text before its first space and is overwritten by each entry, so the
						// last entry that has a dated line decides it.
						if( matcherstart.find() && DBDATE_COUNT == 0 ) {
					    	 DBDATE_COUNT = 1;

					    	 String[] parts = line.split(" ");
					    	 yfmonitor.DateExtract = parts[0];
	
					    }


						// A line is appended once if it has any of the seven key words; the ||
						// stops testing at the first match.
						if( matcher.find() == true || matcher2.find() == true ||
							matcherdb.find() == true || matcherdb2.find() == true ||
							matcherdb3.find() == true || matcherdb4.find() == true ||
							matcherdb5.find() == true ) {
                                 ta.append(line + "\n");
						}

						// Take the source name from the first line that names it.
						if( matcherdbb.find() == true && SOURCENAME_FOUND == 0 ) {
					    	 // The name is the text after the first "sourceName:", trimmed, so
					    	 // "... sourceName: Sales " gives "Sales".
					    	 String[] parts = line.split("sourceName:");
					    	 SourceName = parts[1].trim();

					    	 SOURCENAME_FOUND = 1;
					    }	
						
						// The running count is added before it is incremented, so three "No
						// connections available" lines add 0, 1 and 2 and leave the count at 3.
						// The other three messages below add their own counts to the same DBNCA
						// list.
						if( matcherdbnca.find() == true ) {
						     
						     yfmonitor.DBNCA.add(DBNCA_COUNT);
						     DBNCA_COUNT++;
						}

						if( matcherdbcrc.find() == true ) {
						     
						     yfmonitor.DBNCA.add(DBCRC_COUNT);
						     DBCRC_COUNT++;
						}
						if( matcherdbtcc.find() == true ) {
						     
						     yfmonitor.DBNCA.add(DBTCC_COUNT);
						     DBTCC_COUNT++;
						}

						if( matcherdbcte.find() == true ) {
						     
						     yfmonitor.DBNCA.add(DBCTE_COUNT);
						     DBCTE_COUNT++;
						}
						
				}
						
				// The title is set after scanning because the source name is only known once a
				// matching line has been read; it stays empty otherwise.
				f.setTitle("Source Log Extract : " + SourceName);
				// Output at the bottom of the frame the NoConnection Total for each DB connection

				ta.append("-----------------------------------------------------------------------------------\n");
				// Totals are appended after every matching log line, so they sit at the end of the
				// text area.
				ta.append("Found a total of " + DBNCA_COUNT + " times Norvivik was waiting for a DB connection to the " + SourceName + " DB.\n");
				ta.append("Found a total of " + DBCRC_COUNT + " times Norvivik was refued a connection to the " + SourceName + " DB.\n");
				ta.append("Found a total of " + DBTCC_COUNT + " times Norvivik attempted to use a DB connection to the " + SourceName + " DB, but it was alread closed.\n");
				ta.append("Found a total of " + DBCTE_COUNT + " times Norvivik timed out using a DB connection to the " + SourceName + " DB.\n");
				ta.append("-----------------------------------------------------------------------------------\n");
                
				scanner.close();
					
				// dbarray holds strings, so the four counts are converted before storing.
				String DBNCA_STRING = new Integer(DBNCA_COUNT).toString();
				String DBCRC_STRING = new Integer(DBCRC_COUNT).toString();
				String DBTCC_STRING = new Integer(DBTCC_COUNT).toString();
				String DBCTE_STRING = new Integer(DBCTE_COUNT).toString();

				// Row layout: column 0 is the source name and columns 1 to 4 are the
				// no-connection, refused, closed and timeout counts, in that order.
				yfmonitor.dbarray[yfmonitor.dbarraycounter][0] = SourceName;
				yfmonitor.dbarray[yfmonitor.dbarraycounter][1] = DBNCA_STRING;
				yfmonitor.dbarray[yfmonitor.dbarraycounter][2] = DBCRC_STRING;
				yfmonitor.dbarray[yfmonitor.dbarraycounter][3] = DBTCC_STRING;
				yfmonitor.dbarray[yfmonitor.dbarraycounter][4] = DBCTE_STRING;

				// Now increment the Z counter for looking into the Source_Data Array for more sources seen.
				yfmonitor.z++;
				
	    } // While Z < LOG_DATA.size
			
	    // The CPU chart is built only when CPU was sampled, matching the GrabCPU condition in the
	    // loop.
	    if ( yfmonitor.CHECK_CPU == 1 )
	    {	
	    	// Chart constructors get only a title, a series label and customerDir, so the data
	    	// they plot comes from yfmonitor's static fields.
	    	yfmonitor.LineChart_CPU cpuchart = new yfmonitor.LineChart_CPU("CPU Load Chart", "CPU_Load", customerDir );
         	 cpuchart.pack();
		     // Each chart is placed at a larger fraction of the screen, 0.10, 0.25, 0.40, 0.55 and
		     // 0.70, so the windows cascade instead of stacking.
		     RefineryUtilities.positionFrameOnScreen( cpuchart, 0.10, 0.10 );
		     cpuchart.setVisible( true );
		}

 	    // The cache chart is drawn only when DoesNorvivikLogExist is true, even though the cache
 	    // lists are filled on every sample.
 	    if ( yfmonitor.DoesNorvivikLogExist == true )
 	    {
	    	yfmonitor.LineChart_Cache cachechart = new yfmonitor.LineChart_Cache("Cache Usage Chart", "Utilisation_of_Caches_in_percentage", customerDir );
			cachechart.pack();
		    RefineryUtilities.positionFrameOnScreen( cachechart, 0.25, 0.25 );
		    cachechart.setVisible( true );
        }
			
		// The JVM and thread charts are always shown, even when every memory or thread fetch
		// failed.
		yfmonitor.LineChart_JVM jvmchart = new yfmonitor.LineChart_JVM("JVM Heap Chart", "JVM_Heap_Usage", customerDir );
		jvmchart.pack();
		RefineryUtilities.positionFrameOnScreen( jvmchart, 0.40, 0.40 );
		jvmchart.setVisible( true );

		yfmonitor.LineChart_Threads threadchart = new yfmonitor.LineChart_Threads("JVM Thread Chart", "Thread_Usage", customerDir );
		threadchart.pack();
		RefineryUtilities.positionFrameOnScreen( threadchart, 0.55, 0.55 );
		threadchart.setVisible( true );
			
		// Whether customerDir exists decides both the database chart and the archive.
		File f1 = new File(customerDir);
		
		String Extra_Message = "";

			/*
				This only needs to be done if the customer directory exists.
			*/
			if(f1.exists())
			{
				yfmonitor.Database3dChart DBChart = new yfmonitor.Database3dChart("DB_Connection_Analysis", customerDir);
				DBChart.pack();
				RefineryUtilities.positionFrameOnScreen(DBChart, 0.70, 0.70 );
				DBChart.setVisible( true );
			
				// Now we zip up the files for compression.
				Date date = new Date();
				// The timestamp in the name makes each run's archive separate from earlier ones.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
				String dformat = formatter.format(date);
		
				yfmonitor.SOURCE_FOLDER = customerDir;
				// The archive is written inside the same folder it is built from.
				String OUTPUT_ZIP_FILE = yfmonitor.SOURCE_FOLDER + File.separator + "YF_Logfiles_" + dformat + ".zip";              
				Extra_Message = " Compiled Log File located in " + OUTPUT_ZIP_FILE + ".";
		
				// fileList is emptied, rebuilt by walking SOURCE_FOLDER, then passed to zipIt;
				// this order must be kept.
				yfmonitor.fileList.clear();
				yfmonitor.generateFileList(new File(yfmonitor.SOURCE_FOLDER));
				yfmonitor.zipIt( OUTPUT_ZIP_FILE );
			}
			else
			{
				// With no customer directory the only report is on the console; Extra_Message
				// stays empty.
				System.out.println("==================================================================");
				System.out.println("Log Directory Does not exist. Ignoring Compression for Support.");
				System.out.println("Database Analysis chart will not populate due to no Log Directory.");
				System.out.println("==================================================================");
			}
			
			
			System.out.println("Anaylsis Complete");
			// The button is re-enabled here, as on the early cache failure exit, so both ways out
			// of run restore it.
			dialogButton.setEnabled(true);			
			
			// The dialog names the archive only when one was created, because Extra_Message is set
			// in the zip branch alone.
			JOptionPane.showMessageDialog(null, "Analysis Completed - " + Extra_Message, "Information", JOptionPane.INFORMATION_MESSAGE);			
		}
	}
