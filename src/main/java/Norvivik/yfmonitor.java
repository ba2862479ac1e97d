/*
 * Samples system load into shared static lists, turns those lists into JFreeChart images, and
 * packs selected log and report files into a zip. GrabCPU appends one CPU percentage per call.
 * Each chart class reads the static lists once, inside its constructor, plots a thinned subset,
 * and writes a JPEG or PNG into the directory it is given. generateFileList fills fileList with
 * paths relative to SOURCE_FOLDER, and zipIt then copies the matching files from that list, so
 * SOURCE_FOLDER must be set and the list filled before zipIt runs. main builds the Swing form and
 * passes its controls to RunAnalysisListener.
 */
package Norvivik;

import com.sun.management.OperatingSystemMXBean;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.ApplicationFrame;

public class yfmonitor {
	
	public static long globalData = 0;
	/**
	 * Holds one whole-number CPU percentage per GrabCPU call and is read only by LineChart_CPU.
	 * The capacity of 1201 only presizes the list; it grows past that.
	 */
	public static ArrayList<Integer> CPU_USAGE 		= new ArrayList<Integer>(1201);
	/**
	 * The JVM lists are parallel: index z in each one must describe the same sample, because
	 * LineChart_JVM reads all of them at the same index.
	 */
	public static ArrayList<Float> JVMfreearray 		= new ArrayList<Float>(1201);
	public static ArrayList<Float> JVMcurrentarray 	= new ArrayList<Float>(1201);
	public static ArrayList<Float> JVMmaxarray  		= new ArrayList<Float>(1201);
	public static ArrayList<Float> JVMinusearray 		= new ArrayList<Float>(1201);
	/**
	 * The four thread lists are parallel. LineChart_Threads loops to the size of THREAD_WAITING
	 * and reads the other three at the same index, so all four must grow together or a get throws
	 * IndexOutOfBoundsException.
	 */
	public static ArrayList<Integer> THREAD_TIMED_WAITING 	= new ArrayList<Integer>(1201);
	public static ArrayList<Integer> THREAD_WAITING 	= new ArrayList<Integer>(1201);
	public static ArrayList<Integer> THREAD_BLOCKED 	= new ArrayList<Integer>(1201);
	public static ArrayList<Integer> THREAD_RUNNABLE 	= new ArrayList<Integer>(1201);
	/**
	 * Seven parallel cache lists. LineChart_Cache loops to the size of LINECACHEDATCARRAY and
	 * reads the other six at each index, so none may be shorter than that list.
	 */
	public static ArrayList<Float> LINECACHEDATCARRAY 		= new ArrayList<Float>(1201);
	public static ArrayList<Float> LINECACHEDEFCARRAY 		= new ArrayList<Float>(1201);
	public static ArrayList<Float> LINECACHEDDCCARRAY 		= new ArrayList<Float>(1201);
	public static ArrayList<Float> LINECACHEDOCCARRAY 		= new ArrayList<Float>(1201);
	public static ArrayList<Float> LINECACHEPERCARRAY 		= new ArrayList<Float>(1201);
	public static ArrayList<Float> LINECACHECFCCARRAY 		= new ArrayList<Float>(1201);
	public static ArrayList<Float> LINECACHECEFCARRAY 		= new ArrayList<Float>(1201);
	/**
	 * Each MAX value is appended to its series name in the cache chart legend when the dataset is
	 * built, e.g. MAXPER 12.5 gives the series key "Person :12.5".
	 */
	public static float MAXDAT = 0;
	public static float MAXDEF = 0;
	public static float MAXDCC = 0;
	public static float MAXOCC = 0;
	public static float MAXPER = 0;
	public static float MAXCFC = 0;
	public static float MAXEFC = 0;
	public static ArrayList<Integer> DBNCA = new ArrayList<Integer>(1201);
	/**
	 * A 20 by 5 grid of strings read by Database3dChart; cells left null are skipped, and any
	 * non-null count cell must parse as a decimal int.
	 */
	public static String [][] dbarray = new String[20][5];

	public static ArrayList<Integer> list = new ArrayList<Integer>();
	public static ArrayList<String> LOG_DATA = new ArrayList<String>();
	/**
	 * Set to 1 at the end of LineChart_JVM.createDataset, before that chart's image is saved;
	 * nothing in this class sets it back to 0.
	 */
	public static int COMPLETED = 0;
	public static int z = 0;

	public static String threadinfo;
	public static String fileToWatch1;
	public static String fileToWatch2;
	public static int LOG_DIR_EXISTS = 1;
	/**
	 * SOURCE_FOLDER must be set before generateFileList runs, since generateZipEntry cuts its
	 * length plus one off every absolute path. fileList is never cleared here, so a second walk
	 * adds to the entries left by the first.
	 */
	public static String OUTPUT_ZIP_FILE = "";
	public static String SOURCE_FOLDER = "";
	public static ArrayList<String> fileList = new ArrayList<String>();
	final static boolean DEBUG = true;		// Debug switch
	public String SourceName ;
	public static int dbarraycounter = 0;
	/**
	 * Scratch value shared across calls: Database3dChart.createDataset overwrites it for each
	 * cell, so afterwards it holds the last series label used.
	 */
	public static String Series = "";
	public static int graph_calc = 9;				// Number of samples skipped between plotted data points.
	public static String DateExtract;
	/**
	 * Last raw reading from GrabCPU, already scaled to percent but not yet truncated.
	 */
	public static double load;
	public static int value = 0;
	public static int CHECK_CPU;
	public static int CREATE_CACHE_FILES;
	public static int CACHE_PAGE_COUNT  = 0;
	public File ParserDir = null;
	public static String FileName;
	public static boolean DoesNorvivikLogExist = false;
	public static boolean DoesNorvivikFolder = false;


	// Samples the system CPU load twice, 300 ms apart, and stores the second reading.
	public static void GrabCPU()
	{
		// The cast needs a JVM whose platform bean implements the com.sun.management interface, as
		// HotSpot-based JVMs do; on other JVMs it throws ClassCastException.
		final OperatingSystemMXBean bean =
				(OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		int count = 0;
		int value;

		do
		{
			// getSystemCpuLoad gives a fraction from 0.0 to 1.0, or a negative value when the
			// figure is unavailable. The int cast truncates, so 0.237 becomes 23.7 and then 23,
			// and an unavailable reading is stored as a negative number.
			load = bean.getSystemCpuLoad() * 100;
			value = (int) load;
			// The first pass only primes the bean; only the reading from the second pass is kept.
			// Because the sleep runs after both passes, each call adds exactly one entry and takes
			// about 600 ms.
			if (count == 1)
			{
				CPU_USAGE.add(value);
			}

			try 
			{
				Thread.sleep(300);
			} catch (InterruptedException e) {
				// An interrupt is only printed. The sleep has already cleared the interrupt flag,
				// and the loop carries on.
				e.printStackTrace();
			}

		} while (++count < 2);
	}



	/** Plot a graph of CPU usage over data points. 
	 */
	public static class LineChart_CPU extends ApplicationFrame 
	{

		private static final long serialVersionUID = 1L;

		/**
		 * The chart and its data are built once here. Samples added to CPU_USAGE later do not
		 * appear unless a new frame is constructed. The frame is not made visible in this
		 * constructor.
		 */
		public LineChart_CPU(String applicationTitle, String chartTitle, String customerdir ) {
			super(applicationTitle);
			JFreeChart lineChart = ChartFactory.createLineChart(
					chartTitle,
					"CPU Scale", "Percentage",createDataset(),
					PlotOrientation.VERTICAL,
					true,true,false);
			lineChart.setBackgroundPaint(Color.WHITE);
			CategoryPlot plot = (CategoryPlot) lineChart.getPlot();  

			plot.setRangePannable(true);
			plot.setRangeGridlinesVisible(true);
			plot.setRangeGridlinePaint(Color.BLACK);
			plot.setBackgroundAlpha(1.0f);
			plot.setBackgroundPaint(Color.white);
			plot.setDomainGridlinesVisible(true);
			plot.setDomainGridlinePaint(Color.BLACK);

			//Labeling the X axis and making the font smaller
			final Font font3 = new Font("Dialog", Font.PLAIN, 6);   
			plot.getDomainAxis().setTickLabelFont(font3);           

			// Index 0 is the single "CPU USAGE" series built by createDataset.
			plot.getRenderer().setSeriesStroke(0,new BasicStroke(3.0f));
			plot.getRenderer().setSeriesPaint(0, Color.green);
			ChartPanel chartPanel = new ChartPanel( lineChart );
			chartPanel.setPreferredSize( new java.awt.Dimension( 1400, 350 ) );
			setContentPane( chartPanel );

			// Save the chart as a JPEG in the customer directory
			File imageFile = new File( customerdir+File.separator+chartTitle+".jpg" );

			// Get the Width and Height of the graph and set it
			// to the appropriate size by number of pixels:
			int width = 1400;
			int height = 350;

			File f1 = new File(customerdir);
			// If customerdir does not exist, no image is written and nothing is reported. A write
			// failure is printed to stderr and not thrown, so the caller cannot tell whether the
			// JPEG exists.
			if (f1.exists())
			{
				try {
					ChartUtilities.saveChartAsJPEG( imageFile , lineChart , width , height );
				} catch (IOException ex) {
					System.err.println ( ex );
				}
			}
		}

		/**
		 * space counts 0 to graph_calc and then wraps, and a sample is added only when space is 0.
		 * With graph_calc 9 and 25 samples, z = 0, 10 and 20 are plotted. graph_calc must be at
		 * least 1: at 0 the wrap branch is never reached and only sample 0 is plotted.
		 */
		private DefaultCategoryDataset createDataset() 
		{
			int space = 0;
			double newCPU_USAGE = 0;
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();

			for (int z = 0; z < CPU_USAGE.size(); z++)
			{
				newCPU_USAGE= CPU_USAGE.get(z);
				// The column key is the original sample index, so the x axis labels show 0, 10, 20
				// rather than 0, 1, 2. Each key is unique, so no value overwrites another.
				String newCPU_USAGEAsString = (new Integer(z)).toString();

				if (space == 0)
				{ 
					// An empty CPU_USAGE gives an empty dataset, and the chart is drawn with no
					// line.
					dataset.addValue( newCPU_USAGE , "CPU USAGE", newCPU_USAGEAsString);
				}
				// Only every (graph_calc + 1)th sample is plotted.
				else if (space == graph_calc)
				{ 
					space = -1;
				}
				space++;
			}
			return dataset;
		}
	}

	public static class Database3dChart extends ApplicationFrame 
	{
		private static final long serialVersionUID = 1L;

		/**
		 * @param title  the frame title.
		 */
		public Database3dChart( String title, String customerdir ) 
		{
			super(title);
			CategoryDataset dataset = createDataset();
			JFreeChart chart = createChart(dataset);
			ChartPanel chartPanel = new ChartPanel(chart);
			chartPanel.setPreferredSize(new java.awt.Dimension(1400, 350));
			setContentPane(chartPanel);

			BufferedImage image = new BufferedImage(1400, 350, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = image.createGraphics();
			g2.setRenderingHint(
					JFreeChart.KEY_SUPPRESS_SHADOW_GENERATION, true);
			java.awt.Rectangle r = new java.awt.Rectangle(0, 0, 900, 300);
			chart.draw(g2, r);

			File f = new File(customerdir + File.separator + title+".png");
			// This 1400 by 350 image, rendered fresh from the chart, is the one written to disk.
			BufferedImage chartImage = chart.createBufferedImage(1400, 350, null);
			try {
				ImageIO.write(chartImage, "png", f);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Rows are read in order 0 to 19. DefaultCategoryDataset replaces a value whose series and
		 * category keys already exist, so two rows with the same name in column 0 leave only the
		 * counts from the later row.
		 */
		private CategoryDataset createDataset() 
		{
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			// Column 0 holds the category name, columns 1-4 the counts for each series.
			String Series1 = "No Connections Available";
			String Series2 = "Connection Refused to DB";
			String Series3 = "Connection Closed by DB";
			String Series4 = "Connection Timed Out";

			for (int i = 0; i < dbarray.length; i++) 
			{
				for (int j = 1; j < dbarray[i].length; j++) 
				{
					if (dbarray[i][j] != null)
					{
						// Text that is not an int throws NumberFormatException; it is not caught,
						// so it escapes from the constructor.
						int result = Integer.parseInt(dbarray[i][j]);
						if (j == 1)
						{
							Series = Series1;
						}
						else if (j == 2)
						{
							Series = Series2;
						}
						else if (j == 3)
						{
							Series = Series3;
						}
						else if (j == 4)
						{
							Series = Series4;
						}
						dataset.addValue(result,Series,dbarray[i][0]);
					}
				}
			}		
			return dataset;
		}

		private JFreeChart createChart(CategoryDataset dataset) 
		{
			// The chart title is fixed and separate from the frame title, which only decides the
			// file name.
			JFreeChart chart = ChartFactory.createBarChart3D(
					"DB Connection Analysis Since Start of each DB Log",        // chart title
					"Category",               // domain axis label
					"Value",                  // range axis label
					dataset,                  // data
					PlotOrientation.VERTICAL, // orientation
					true,                     // include legend
					true,                     // tooltips
					false                     // urls
					);

			CategoryPlot plot = chart.getCategoryPlot();
			CategoryAxis axis = plot.getDomainAxis();
			// Category names are tilted 45 degrees so long names in column 0 do not overlap along
			// the axis.
			axis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
			final Font font3 = new Font("Dialog", Font.PLAIN, 8);   
			plot.getDomainAxis().setTickLabelFont(font3); 
			CategoryItemRenderer renderer = plot.getRenderer();
			// Shows each bar's count as a label on the bar.
			renderer.setItemLabelsVisible(true);      
			return chart;
		}
	}

	// This plots the cache analysis
	public static class LineChart_Cache extends ApplicationFrame 
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Works like LineChart_CPU but plots seven series. Series indexes follow the order of the
		 * first addValue calls in createDataset: 0 Report Data, 1 Report Definition, 2 Dashboard
		 * Definition, 3 Document, 4 Person, 5 Cached Filter, 6 Event Filter. The paints and
		 * strokes below are matched to that order.
		 */
		public LineChart_Cache(String applicationTitle, String chartTitle, String customerdir ) {
			super(applicationTitle);
			JFreeChart lineChart = ChartFactory.createLineChart(
					chartTitle,
					"Time Scale","Cache Usage %",createDataset(),
					PlotOrientation.VERTICAL,
					true,true,false);
			lineChart.setBackgroundPaint(Color.WHITE);
			CategoryPlot plot = (CategoryPlot) lineChart.getPlot();  

			plot.setRangePannable(true);
			plot.setRangeGridlinesVisible(true);																		// Sets the Grid lines.
			plot.setRangeGridlinePaint(Color.BLACK);																// Sets the color of the Grid lines.
			plot.setBackgroundAlpha(1.0f);
			plot.setBackgroundPaint(Color.white);
			plot.setDomainGridlinesVisible(true);																	// Sets the Grid lines vertical.
			plot.setDomainGridlinePaint(Color.BLACK);																// Sets the color of the Grid line vertical.

			//Labeling the X axis and making the font smaller
			final Font font3 = new Font("Dialog", Font.PLAIN, 6);   
			plot.getDomainAxis().setTickLabelFont(font3);
			plot.getDomainAxis().setLabelFont(font3);
			// Axis titles use the same 6 point font as the tick labels.
			plot.getRangeAxis().setLabelFont(font3);

			// Sets the line width of each series
			plot.getRenderer().setSeriesStroke( 0, new BasicStroke( 2.0f));
			plot.getRenderer().setSeriesStroke( 1, new BasicStroke( 2.0f));
			plot.getRenderer().setSeriesStroke( 2, new BasicStroke( 2.0f));
			plot.getRenderer().setSeriesStroke( 3, new BasicStroke( 2.0f));
			plot.getRenderer().setSeriesStroke( 4, new BasicStroke( 2.0f));
			plot.getRenderer().setSeriesStroke( 5, new BasicStroke( 2.0f));
			plot.getRenderer().setSeriesStroke( 6, new BasicStroke( 2.0f));

			ValueAxis yAxis = plot.getRangeAxis();
			// Integer tick units keep the percentage axis labelled in whole numbers.
			yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

			plot.getRenderer().setSeriesPaint(0, Color.GREEN);
			plot.getRenderer().setSeriesPaint(1, Color.BLUE);
			plot.getRenderer().setSeriesPaint(2, Color.ORANGE.darker());
			plot.getRenderer().setSeriesPaint(3, Color.RED);
			plot.getRenderer().setSeriesPaint(4, Color.GRAY);
			plot.getRenderer().setSeriesPaint(5, Color.CYAN);
			plot.getRenderer().setSeriesPaint(6, Color.YELLOW);

			// A 2 by 2 ellipse sets the marker shape for series 0 only.
			plot.getRenderer().setSeriesShape(0, new Ellipse2D.Double(0, 0, 2, 2));
			plot.getRenderer().setSeriesStroke( 0, new BasicStroke( 2.0f));

			ChartPanel chartPanel = new ChartPanel( lineChart );
			chartPanel.setPreferredSize( new java.awt.Dimension( 1400, 350 ) );
			setContentPane( chartPanel );

			// Save the chart as a JPEG in the customer directory
			File imageFile = new File( customerdir+File.separator+chartTitle+".jpg" );

			// Get the Width and Height of the graph and set it
			// to the appropriate size by number of pixels:
			int width = 1400;
			int height = 350;

			File f1 = new File(customerdir);
			if (f1.exists())
			{
				try {
					ChartUtilities.saveChartAsJPEG( imageFile , lineChart , width , height );
				} catch (IOException ex) {
					System.err.println ( ex );
				}
			}
		}

		/**
		 * The MAX values are read into the series keys at build time. Changing a MAX field later
		 * does not relabel an existing chart.
		 */
		private DefaultCategoryDataset createDataset() 
		{
			double newLINECACHEDATCARRAY = 0;
			double newLINECACHEDEFCARRAY = 0;
			double newLINECACHEDDCCARRAY = 0;
			double newLINECACHEDOCCARRAY = 0;
			double newLINECACHEPERCARRAY = 0;
			double newLINECACHECFCCARRAY = 0;
			double newLINECACHECEFCARRAY = 0;
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();

			int space  = 0;
			for (int z = 0; z < LINECACHEDATCARRAY.size(); z++)
			{
				newLINECACHEDATCARRAY = LINECACHEDATCARRAY.get(z);
				newLINECACHEDEFCARRAY = LINECACHEDEFCARRAY.get(z);
				newLINECACHEDDCCARRAY = LINECACHEDDCCARRAY.get(z);
				newLINECACHEDOCCARRAY = LINECACHEDOCCARRAY.get(z);
				newLINECACHEPERCARRAY = LINECACHEPERCARRAY.get(z);
				newLINECACHECFCCARRAY = LINECACHECFCCARRAY.get(z);
				newLINECACHECEFCARRAY = LINECACHECEFCARRAY.get(z);

				String newLINECACHEDATCARRAYAsString = (new Integer(z)).toString();
				String newLINECACHEDEFCARRAYAsString = (new Integer(z)).toString();
				String newLINECACHEDDCCARRAYAsString = (new Integer(z)).toString();
				String newLINECACHEDOCCARRAYAsString = (new Integer(z)).toString();
				String newLINECACHEPERCARRAYAsString = (new Integer(z)).toString();
				String newLINECACHECFCCARRAYAsString = (new Integer(z)).toString();
				String newLINECACHECEFCARRAYAsString = (new Integer(z)).toString();


				if (space == 0)
				{ 
					// Every series key contains its MAX value, which stays fixed during the loop,
					// so each of the seven series keeps a single row key across all plotted
					// samples.
					dataset.addValue( newLINECACHEDATCARRAY , "Report Data :"+MAXDAT, newLINECACHEDATCARRAYAsString);
					dataset.addValue( newLINECACHEDEFCARRAY , "Report Definition :"+MAXDEF, newLINECACHEDEFCARRAYAsString);
					dataset.addValue( newLINECACHEDDCCARRAY , "Dashboard Definition :"+MAXDCC, newLINECACHEDDCCARRAYAsString);
					dataset.addValue( newLINECACHEDOCCARRAY , "Document :"+MAXOCC, newLINECACHEDOCCARRAYAsString);
					dataset.addValue( newLINECACHEPERCARRAY , "Person :"+MAXPER, newLINECACHEPERCARRAYAsString);
					dataset.addValue( newLINECACHECFCCARRAY , "Cached Filter :"+MAXCFC, newLINECACHECFCCARRAYAsString);
					dataset.addValue( newLINECACHECEFCARRAY , "Event Filter :"+MAXEFC, newLINECACHECEFCARRAYAsString);
				}
				// Only every (graph_calc + 1)th sample is plotted.
				else if (space == graph_calc)
				{ 
					space = -1;
				}
				space++;
			}
			return dataset;
		}
	}

	public static class LineChart_Threads extends ApplicationFrame 
	{

		private static final long serialVersionUID = 1L;

		/**
		 * Four series, in order of first insertion: 0 Waiting (green), 1 Timed Waiting (blue), 2
		 * Runnable (orange), 3 Blocked (red). All are drawn 3 pixels wide.
		 */
		public LineChart_Threads(String applicationTitle, String chartTitle, String customerdir ) {
			super(applicationTitle);
			JFreeChart lineChart = ChartFactory.createLineChart(
					chartTitle,
					"Time Scale","Threads",createDataset(),
					PlotOrientation.VERTICAL,
					true,true,false);
			lineChart.setBackgroundPaint(Color.WHITE);
			CategoryPlot plot = (CategoryPlot) lineChart.getPlot();  

			plot.setRangePannable(true);
			plot.setRangeGridlinesVisible(true);
			plot.setRangeGridlinePaint(Color.BLACK);
			plot.setBackgroundAlpha(1.0f);
			plot.setBackgroundPaint(Color.white);
			plot.setDomainGridlinesVisible(true);
			plot.setDomainGridlinePaint(Color.BLACK);

			//Labeling the X axis and making the font smaller
			final Font font3 = new Font("Dialog", Font.PLAIN, 6);   
			plot.getDomainAxis().setTickLabelFont(font3);           

			plot.getRenderer().setSeriesStroke(0,new BasicStroke(3.0f));
			plot.getRenderer().setSeriesStroke(1,new BasicStroke(3.0f));
			plot.getRenderer().setSeriesStroke(2,new BasicStroke(3.0f));
			plot.getRenderer().setSeriesStroke(3,new BasicStroke(3.0f));
			plot.getRenderer().setSeriesPaint(0, Color.green);
			plot.getRenderer().setSeriesPaint(1, Color.blue);
			plot.getRenderer().setSeriesPaint(2, Color.orange);
			plot.getRenderer().setSeriesPaint(3, Color.red);

			ChartPanel chartPanel = new ChartPanel( lineChart );
			chartPanel.setPreferredSize( new java.awt.Dimension( 1400, 350 ) );

			setContentPane( chartPanel );

			// Save the chart as a JPEG in the customer directory
			File imageFile = new File( customerdir+File.separator+chartTitle+".jpg" );

			// Get the Width and Height of the graph and set it
			// to the appropriate size by number of pixels:
			int width = 1400;
			int height = 350;

			File f1 = new File(customerdir);
			if (f1.exists())
			{
				try {
					ChartUtilities.saveChartAsJPEG( imageFile , lineChart , width , height );
				} catch (IOException ex) {
					System.err.println ( ex );
				}
			}
		}

		/**
		 * Thinned the same way as the CPU chart, using graph_calc; the order of the addValue calls
		 * fixes the series indexes used by the constructor.
		 */
		private DefaultCategoryDataset createDataset() 
		{
			double newTHREAD_WAITING = 0;
			double newTHREAD_TIMED_WAITING = 0;
			double newTHREAD_RUNNABLE = 0;
			double newTHREAD_BLOCKED = 0;

			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			int space  = 0;
			for (int z = 0; z < THREAD_WAITING.size(); z++)
			{
				newTHREAD_WAITING = THREAD_WAITING.get(z);
				newTHREAD_TIMED_WAITING = THREAD_TIMED_WAITING.get(z);
				newTHREAD_RUNNABLE = THREAD_RUNNABLE.get(z);
				newTHREAD_BLOCKED = THREAD_BLOCKED.get(z);

				String newTHREAD_WAITINGAsString = (new Integer(z)).toString();
				String newTHREAD_TIMED_WAITINGAsString = (new Integer(z)).toString();
				String newTHREAD_RUNNABLEAsString = (new Integer(z)).toString();
				String newTHREAD_BLOCKEDAsString = (new Integer(z)).toString();

				if (space == 0)
				{ 
					dataset.addValue( newTHREAD_WAITING , "Threads Waiting", newTHREAD_WAITINGAsString);
					dataset.addValue( newTHREAD_TIMED_WAITING , "Threads Timed Waiting", newTHREAD_TIMED_WAITINGAsString);
					dataset.addValue( newTHREAD_RUNNABLE , "Threads Runnable", newTHREAD_RUNNABLEAsString);
					dataset.addValue( newTHREAD_BLOCKED , "Threads Blocked", newTHREAD_BLOCKEDAsString);
				}
				// Only every (graph_calc + 1)th sample is plotted.
				else if (space == graph_calc)
				{ 
					space = -1;
				}
				space++;
			}
			return dataset;
		}
	}

	public static class LineChart_JVM extends ApplicationFrame 
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Series 0 is the current allocation (dark green, 3 px), 1 the memory in use (green, 2 px)
		 * and 2 the maximum (black, 1 px), following the insertion order in createDataset.
		 */
		public LineChart_JVM(String applicationTitle, String chartTitle, String customerdir ) {
			super(applicationTitle);
			JFreeChart lineChart = ChartFactory.createLineChart(
					chartTitle,
					"Time Scale","Memory Scale",createDataset(),
					PlotOrientation.VERTICAL,
					true,true,false);
			lineChart.setBackgroundPaint(Color.WHITE);
			CategoryPlot plot = (CategoryPlot) lineChart.getPlot();  

			plot.setRangePannable(true);
			plot.setRangeGridlinesVisible(true);
			plot.setRangeGridlinePaint(Color.BLACK);
			plot.setBackgroundAlpha(1.0f);
			plot.setBackgroundPaint(Color.white);
			plot.setDomainGridlinesVisible(true);
			plot.setDomainGridlinePaint(Color.BLACK);

			//Labeling the X axis and making the font smaller
			final Font font3 = new Font("Dialog", Font.PLAIN, 6);   
			plot.getDomainAxis().setTickLabelFont(font3);           

			plot.getRenderer().setSeriesPaint(0, Color.green.darker());
			plot.getRenderer().setSeriesPaint(1, Color.green);
			plot.getRenderer().setSeriesPaint(2, Color.black);

			plot.getRenderer().setSeriesStroke( 0, new BasicStroke( 3.0f));
			plot.getRenderer().setSeriesStroke( 1, new BasicStroke( 2.0f));
			plot.getRenderer().setSeriesStroke( 2, new BasicStroke( 1.0f));
			plot.getRenderer().setSeriesStroke( 3, new BasicStroke( 3.0f));

			ValueAxis yAxis = plot.getRangeAxis();
			yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

			ChartPanel chartPanel = new ChartPanel( lineChart );
			chartPanel.setPreferredSize( new java.awt.Dimension( 1400, 350 ) );
			setContentPane( chartPanel );

			// Save the chart as a JPEG in the customer directory
			File imageFile = new File( customerdir+File.separator+chartTitle+".jpg" );

			// Get the Width and Height of the graph and set it
			// to the appropriate size by number of pixels:
			int width = 1400;
			int height = 350;

			File f1 = new File(customerdir);
			if (f1.exists())
			{
				try {
					ChartUtilities.saveChartAsJPEG( imageFile , lineChart , width , height );
				} catch (IOException ex) {
					System.err.println ( ex );
				}
			}
		}

		private DefaultCategoryDataset createDataset() 
		{
			double newvaluecurrent = 0;
			double newvalueinuse = 0;
			double newvaluemax = 0;

			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			int space  = 0;
			// The loop is bounded by JVMfreearray, yet only the current, in-use and max lists are
			// read. Those three must hold at least as many entries as JVMfreearray.
			for (int z = 0; z < JVMfreearray.size(); z++)
			{
				newvaluecurrent = JVMcurrentarray.get(z);
				newvalueinuse = JVMinusearray.get(z);
				newvaluemax = JVMmaxarray.get(z);

				String currentnumberAsString = (new Integer(z)).toString();
				String inusenumberAsString = (new Integer(z)).toString();
				String maxnumberAsString = (new Integer(z)).toString();

				if (space == 0)
				{ 
					dataset.addValue(newvaluecurrent, "Current Assigned of Maximum", currentnumberAsString);
					dataset.addValue( newvalueinuse, "Memory In Use", inusenumberAsString);
					dataset.addValue( newvaluemax, "Maximum Available", maxnumberAsString);
				}
				else if (space == graph_calc)
				{ 
					space = -1;
				}
				space++;
			}
			// Reached only if every get in the loop succeeded, and it runs before the constructor
			// saves the JPEG. A COMPLETED of 1 therefore means the JVM data was assembled, not
			// that the image was written.
			COMPLETED = 1;
			return dataset;
		}
	}


	/**
	 * Walks the tree depth first. It records each regular file as a separator followed by its path
	 * relative to SOURCE_FOLDER, and records no directory entries. With SOURCE_FOLDER "/data", the
	 * file "/data/ParserLogs/a.html" is stored as "/ParserLogs/a.html". A node that does not exist
	 * is neither a file nor a directory, so it adds nothing.
	 */
	static public void generateFileList(File node) {

		// add file only
		if(node.isFile()){
			// The absolute path is cut by the length of SOURCE_FOLDER, so SOURCE_FOLDER must be
			// written in the same absolute form as the walked root for the cut to land on the
			// separator.
			fileList.add(File.separator+generateZipEntry(node.getAbsoluteFile().toString()));
		}

		if(node.isDirectory()){
			// list() returns null when the directory cannot be read; such a directory is skipped.
			String[] subNode = node.list();
			if(subNode == null){
				return;
			}
			for(String filename : subNode){
				generateFileList(new File(node, filename));
			}
			return;
		}

	}

	static private String generateZipEntry(String file) {
		// The plus one drops the separator that follows the folder name. A path shorter than
		// SOURCE_FOLDER plus one character throws StringIndexOutOfBoundsException.
		return file.substring(SOURCE_FOLDER.length()+1, file.length());
	}

	//zip it
	static public void zipIt(String zipFile) 
	{
		byte[] buffer = new byte[1024];

		try(FileOutputStream fos = new FileOutputStream(zipFile);
			ZipOutputStream zos = new ZipOutputStream(fos)){

			// Get the Date and format it.
			Date date = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			// Today's date in yyyy-MM-dd form selects dated files: any path containing it is kept,
			// and pattern11 builds the dated catalina log name from it.
			String dformat = formatter.format(date);

			// Only files matching one of the patterns below are added; zip files are skipped.
			for (String file : fileList)
			{	
				// find() matches anywhere in the relative path, and an unescaped dot matches any
				// character. So "ParserLogs" keeps every file under a ParserLogs folder, and
				// "YF_INFO_THREADS." matches that prefix followed by any character.
				Pattern pattern = Pattern.compile("source.+\\.log$");
				Matcher matcher = pattern.matcher(file);

				Pattern pattern2 = Pattern.compile("norvivik.log$");
				Matcher matcher2 = pattern2.matcher(file);

				Pattern pattern3 = Pattern.compile("jdbc.log$");
				Matcher matcher3 = pattern3.matcher(file);

				Pattern pattern4 = Pattern.compile(dformat);
				Matcher matcher4 = pattern4.matcher(file);

				Pattern pattern5 = Pattern.compile("YF_info.jsp.html");
				Matcher matcher5 = pattern5.matcher(file);

				Pattern pattern5a = Pattern.compile("YF_info_cache.jsp.html");
				Matcher matcher5a = pattern5a.matcher(file);

				Pattern pattern5b = Pattern.compile("YF_info_threads.jsp.html");
				Matcher matcher5b = pattern5b.matcher(file);

				Pattern pattern6 = Pattern.compile("JVM_Heap_Usage.jpg");
				Matcher matcher6 = pattern6.matcher(file);

				Pattern pattern7 = Pattern.compile("Thread_Usage.jpg");
				Matcher matcher7 = pattern7.matcher(file);

				Pattern pattern8 = Pattern.compile("Utilisation_of_Caches_in_percentage.jpg");
				Matcher matcher8 = pattern8.matcher(file);

				Pattern pattern9 = Pattern.compile("DB_Connection_Analysis.png");
				Matcher matcher9 = pattern9.matcher(file);

				Pattern pattern10 = Pattern.compile("email.log$");
				Matcher matcher10 = pattern10.matcher(file);

				Pattern pattern11 = Pattern.compile("catalina."+dformat+".log");
				Matcher matcher11 = pattern11.matcher(file);

				Pattern pattern12 = Pattern.compile("zip$");
				Matcher matcher12 = pattern12.matcher(file);

				Pattern pattern13 = Pattern.compile("CPU_Load.jpg");
				Matcher matcher13 = pattern13.matcher(file);

				Pattern pattern14 = Pattern.compile("YF_INFO_THREADS.");
				Matcher matcher14 = pattern14.matcher(file);

				Pattern pattern99 = Pattern.compile("ParserLogs");
				Matcher matcher99 = pattern99.matcher(file);

				// The && operator binds tighter than ||, so this reads as "no include pattern
				// matched, or the path ends in zip". A zip is therefore skipped even when it also
				// matches, e.g. "/ParserLogs/old.zip", which also keeps the output zip out of
				// itself when it sits under SOURCE_FOLDER.
				if(!matcher.find()
						&& !matcher2.find() 
						&& !matcher3.find() 
						&& !matcher4.find()
						&& !matcher5.find()
						&& !matcher5a.find() 
						&& !matcher5b.find() 
						&& !matcher6.find()
						&& !matcher7.find()
						&& !matcher8.find()
						&& !matcher9.find()
						&& !matcher10.find()
						&& !matcher13.find()
						&& !matcher14.find()
						&& !matcher11.find()
						&& !matcher99.find()
						|| matcher12.find())
				{
					continue;
				}

				// Entries keep the path below SOURCE_FOLDER, so files with the same name in
				// different folders stay apart.
				ZipEntry ze = new ZipEntry(file.substring(1).replace(File.separatorChar, '/'));
				zos.putNextEntry(ze);
				// A file deleted after the list was built throws FileNotFoundException here, and
				// that ends the whole zip run.
				try(FileInputStream in = 
						new FileInputStream(SOURCE_FOLDER+File.separator+file)){

					int len;
					// read returns -1 at end of file, which ends the loop. Only the bytes actually
					// read are written, so a short final chunk is copied exactly.
					while ((len = in.read(buffer)) > 0) {
						zos.write(buffer, 0, len);
					}
				}
			}
			// closeEntry() here closes only the last entry; putNextEntry closes each earlier one.
			// If no file passes the filter, the zip is written with no entries.
			zos.closeEntry();
			zos.close();
			if (DEBUG) System.out.println("Zip File "+zipFile+" has been created.");
		}catch(IOException ex){
			ex.printStackTrace();   
		}
	}

	/**
	 * Deletes the files in CustomerDir/ParserLogs whose names match YF_INFO_THREADS*.html and
	 * prints one line per file. If nothing matches, nothing is printed. A directory that is
	 * missing or unreadable makes listFiles return null, and only the fallback message is printed.
	 */
	public static void DeleteFiles(String CustomerDir)
	{
		File dir = new File(CustomerDir+File.separator+"ParserLogs");

		FilenameFilter filenameFilter = new WildcardFileFilter("YF_INFO_THREADS*.html");
		File[] directoryListing = dir.listFiles(filenameFilter);
		if (directoryListing != null) 
		{
			for (File child : directoryListing) 
			{
				String FileName = child.getName();
				// delete() returns false instead of throwing, for example for a non-empty
				// directory that matches the wildcard, so failures are only reported.
				if(child.delete())
				{
					System.out.println("File "+FileName+" has been Deleted.");
				}else
				{
					System.out.println("File not removed "+FileName);
				}
			}
		} else 
		{
			// Handle the case where dir is not really a directory.
			// Checking dir.isDirectory() above would not be sufficient
			// to avoid race conditions with another process that deletes
			// directories.
			System.out.println("File has not been deleted.");
		}

	}





	/**
	 * Builds the input form: two text fields, a pause and an iteration combo, two check boxes, the
	 * run button and status labels. Nothing is sampled here; all work starts from the button's
	 * listener.
	 */
	public static void main(String[] args) 
	{
		JFrame frame = new JFrame("Norvivik Analysis Tool");
		frame.setVisible(true);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(320,550);
		frame.setLocation(20, 20);

		frame.getContentPane( ).setBackground( Color.white);

		final JTextField customerurl = new JTextField("http://localhost:7074", 10);
		final JTextField customerdir = new JTextField("/Applications/Norvivik 7.4.7/appserver/logs", 40);

		JPanel panel = new JPanel();
		panel.setPreferredSize(new Dimension(300, 460));
		panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));
		panel.setBackground(Color.WHITE);
		frame.add(panel);
		JLabel label1 = new JLabel("Enter Your NorviVik URL");
		label1.setForeground(Color.orange.darker());
		label1.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(label1);
		customerurl.setSize(400,25);
		panel.add(customerurl);

		JLabel labelfdir = new JLabel("Enter Your NorviVik Log Directory");
		labelfdir.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(labelfdir);
		customerdir.setSize(400,25);
		panel.add(customerdir);


		JLabel lbl = new JLabel("Number of milliseconds between grabs");
		lbl.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(lbl);
		final JLabel label = new JLabel("Pending");
		label.setAlignmentX(Component.CENTER_ALIGNMENT);
		label.setVisible(true);

		final JLabel seccounter = new JLabel("0");
		seccounter.setAlignmentX(Component.CENTER_ALIGNMENT);
		seccounter.setVisible(false);

		// The entries are strings, so the selected pause comes back as text, not as a number.
		String[] choices = { "1000", "2000", "3000", "5000", "10000", "30000", "60000", "300" };

		final JComboBox<String> PauseCombo = new JComboBox<String>(choices);
		PauseCombo.setMaximumSize(PauseCombo.getPreferredSize());
		PauseCombo.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(PauseCombo);

		// Iteration counts are likewise offered as strings.
		String[] iterations = { "60", "120", "180", "300", "600", "1200", "2400", "4800"};
		final JComboBox<String> IterationCombo = new JComboBox<String>(iterations);

		JLabel lbl2 = new JLabel("Number of Iterations to run for");
		lbl2.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(lbl2);
		IterationCombo.setMaximumSize(IterationCombo.getPreferredSize());
		IterationCombo.setAlignmentX(Component.CENTER_ALIGNMENT);
		panel.add(IterationCombo);


		final JCheckBox checkcpu = new JCheckBox("               Graph the CPU Load   ");
		panel.add(checkcpu);

		checkcpu.setAlignmentX(Component.CENTER_ALIGNMENT);

		final JCheckBox createcachefiles = new JCheckBox("     Create Thread Parser Files   ");
		panel.add(createcachefiles);
		createcachefiles.setAlignmentX(Component.CENTER_ALIGNMENT);

		final JButton DialogButton	= new JButton("Click To Run The Analysis");
		DialogButton.setBackground ( Color.ORANGE );
		DialogButton.setForeground( Color.BLACK );
		DialogButton.setBorderPainted( false );
		DialogButton.setFocusPainted( false );
		DialogButton.setContentAreaFilled( false );
		DialogButton.setMargin( new Insets( 10, 10, 10, 10 ) );
		DialogButton.setOpaque(true);
		DialogButton.setAlignmentX(Component.CENTER_ALIGNMENT);

		JLabel labeldash = new JLabel("-----------------------------------");
		labeldash.setAlignmentX(Component.CENTER_ALIGNMENT);
		labeldash.setVisible(true);

		// This local shadows the static threadinfo field. It holds help text describing the four
		// thread states that the thread chart plots.
		String threadinfo = 
				"RUNNABLE : A thread executing in the Java\n"+
				"virtual machine.\n"+
				"\n"+
				"BLOCKED : A thread that is blocked waiting for\n"+
				" a monitor lock.\n"+
				"\n"+
				"WAITING : A thread that is waiting indefinitely\n"+
				"for another thread to perform a particular\n"+
				"action.\n"+
				"\n"+
				"TIMED_WAITING : A thread that is waiting for\n"+
				"another thread to perform an action for up to a\n"+
				"specified waiting time.\n";

		JTextArea ta = new JTextArea(threadinfo);
		ta.setOpaque(false);
		// Line wrap keeps the help text inside the narrow panel instead of widening the layout.
		ta.setLineWrap( true );

		// The listener receives the same component instances that are placed on the panel, so it
		// sees what the user has entered at the moment the button is pressed.
		DialogButton.addActionListener(new RunAnalysisListener(DialogButton, customerurl, customerdir, checkcpu, label, createcachefiles, PauseCombo, IterationCombo, seccounter));

		panel.add(DialogButton);
		panel.add(label);
		panel.add(seccounter);
		panel.add(labeldash);
		panel.add(ta);
		label.setVisible (true);
		// seccounter was created hidden and is shown only after every component has been added to
		// the panel.
		seccounter.setVisible (true);
	}
}
