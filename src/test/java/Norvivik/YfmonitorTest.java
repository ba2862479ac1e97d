/*
 * Tests the yfmonitor analysis tool against a local HttpServer that answers each path from the
 * pages map, with a temporary logs folder standing in as the log and output directory. setUp
 * clears yfmonitor's static lists and resets its static flags before every test, because that
 * state is shared across runs and would otherwise carry over from one test to the next. Tests
 * either open the real form through main and click its button, or run AnalysisWorker and
 * RunAnalysisListener directly on a worker thread. In both cases closeDialog waits for the message
 * dialog the run ends with, closes it and returns its text. tearDown stops the server and disposes
 * every window left open.
 */
package Norvivik;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class YfmonitorTest {

	// Each chart's image and window.
	static final String CHARTS[][] = { { "CPU_Load.jpg", "CPU Load Chart" },
			{ "Utilisation_of_Caches_in_percentage.jpg", "Cache Usage Chart" }, { "JVM_Heap_Usage.jpg", "JVM Heap Chart" },
			{ "Thread_Usage.jpg", "JVM Thread Chart" }, { "DB_Connection_Analysis.png", "DB_Connection_Analysis" } };
	/**
	 * Four labels, each followed by a td value. samplingReadsEveryPage expects these in MB: 512.7
	 * MB reads as 512, 1.5 GB as 1536 and 2.0 GB as 2048, so GB is multiplied by 1024 and
	 * fractional MB is dropped.
	 */
	static final String MEMORY = "Memory in Use:\n<td>512.7 MB</td>\nJVM current total memory:\n<td>1.5 GB</td>\n"
			+ "Free memory\n<td>100 MB</td>\nJVM max memory:\n<td>2.0 GB</td>\n";
	/**
	 * One row per thread state. RUNNABLE is written as 6.0 on purpose, and the tests expect it to
	 * be counted as 6.
	 */
	static final String THREADS = "<td>TIMED_WAITING</td><td>4</td>\n<td>WAITING</td><td>5</td>\n"
			+ "<td>RUNNABLE</td><td>6.0</td>\n<td>BLOCKED</td><td>3</td>\n";
	/**
	 * One source log naming its DB on a sourceName line. It holds a max connections line, a plain
	 * line the extract window must leave out, two "No connections available" warnings, one refused
	 * connection and one closed connection, which the tests expect as the counts 2, 1 and 1.
	 */
	static final String SOURCE_LOG = "2026-01-05 10:00:01 INFO sourceName: ORADB\n"
			+ "2026-01-05 10:00:01 INFO max connections 20\n2026-01-05 10:00:02 INFO plain line\n"
			+ "2026-01-05 10:00:03 WARN No connections available\n2026-01-05 10:00:04 WARN No connections available\n"
			+ "2026-01-05 10:00:05 ERROR Connection refused: connect\n2026-01-05 10:00:06 ERROR The connection is closed\n";

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards, so files from one test never
	 * reach the next.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	HttpServer server;
	/**
	 * Maps a request path to its page body; tests remove or replace entries to make a page answer
	 * 404 or change what it reports.
	 */
	Map<String, String> pages = new HashMap<>();
	/**
	 * Base address including the port the server was actually bound to.
	 */
	String url;
	File dir;

	@Before
	public void setUp() throws Exception {
		for (List<?> l : Arrays.asList(yfmonitor.CPU_USAGE, yfmonitor.JVMfreearray, yfmonitor.JVMcurrentarray,
				yfmonitor.JVMmaxarray, yfmonitor.JVMinusearray, yfmonitor.THREAD_TIMED_WAITING, yfmonitor.THREAD_WAITING,
				yfmonitor.THREAD_BLOCKED, yfmonitor.THREAD_RUNNABLE, yfmonitor.LINECACHEDATCARRAY,
				yfmonitor.LINECACHEDEFCARRAY, yfmonitor.LINECACHEDDCCARRAY, yfmonitor.LINECACHEDOCCARRAY,
				yfmonitor.LINECACHEPERCARRAY, yfmonitor.LINECACHECFCCARRAY, yfmonitor.LINECACHECEFCARRAY,
				yfmonitor.DBNCA, yfmonitor.fileList, yfmonitor.LOG_DATA))
			l.clear();
		// Maxima start at zero so that MAXEFC after sampling reflects only this test's pages.
		yfmonitor.MAXDAT = yfmonitor.MAXEFC = 0;
		// A fresh 20 by 5 table. logExtractsCountConnectionProblems reads rows 0 and 1 as a source
		// name followed by four counts.
		yfmonitor.dbarray = new String[20][5];
		yfmonitor.CACHE_PAGE_COUNT = 0;
		yfmonitor.CHECK_CPU = yfmonitor.CREATE_CACHE_FILES = 0;
		yfmonitor.LOG_DIR_EXISTS = 1;
		yfmonitor.DoesNorvivikLogExist = yfmonitor.DoesNorvivikFolder = false;
		StringBuilder cache = new StringBuilder();
		// Six caches, each reporting "5 (p%)" with p = 11 + i. So Report Data reads 11, Dashboard
		// Definition 13 and Cached Filter 16, as the expected lists show.
		String[] names = { "Report Data", "Report Definition", "Dashboard Definition", "Document", "Person", "Cached Filter" };
		for (int i = 0; i < names.length; i++)
			cache.append(names[i]).append(" Cache\nCache Full\n<td>5 (").append(11 + i).append("%)</td>\n");
		// The Event Cache block has three extra lines between its label and its value line; its
		// 17.5% is expected both in LINECACHECEFCARRAY and as MAXEFC.
		pages.put("/info_cache.jsp", cache.append("Event Cache\nEvents cached\n1\n2\n3\n<td>4 (17.5%)</td>\n").toString());
		pages.put("/info.jsp", MEMORY);
		pages.put("/info_threads.jsp", THREADS);
		// The base URL itself must answer; connectFailuresAndMissingFolderShowDialogs tells an
		// unreachable base from a missing page by this entry.
		pages.put("/", "ok");
		// Port 0 lets the system pick a free port, bound to loopback only.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String page = pages.get(ex.getRequestURI().getPath());
			// Any path not in the map gets an empty body with status 404, so removing an entry
			// makes that page unreadable.
			byte[] body = (page == null ? "" : page).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(page == null ? 404 : 200, body.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(body); }
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		dir = tmp.newFolder("logs");
	}

	@After
	public void tearDown() throws Exception {
		// A delay of 0 stops the server at once without waiting for open exchanges.
		server.stop(0);
		// On the event thread: a dispose from another thread waits forever when the event thread
		// disposes the same window (the dialogs' shared owner) at the same time.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	// Waits for the message dialog, closes it and gives its message.
	static String closeDialog() throws InterruptedException {
		// 1200 polls at 50 ms give the run about a minute to show its dialog before the test
		// fails.
		for (int i = 0; i < 1200; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing()) {
					// Takes the first content-pane component as the JOptionPane; a dialog laid out
					// differently fails here with ClassCastException.
					Object message = ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage();
					w.dispose();
					return String.valueOf(message);
				}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog");
	}

	/**
	 * Walks depth-first and adds a parent before its children, so indexes such as get(0) and
	 * get(1) follow the order in which the form adds its components.
	 */
	static <T extends Component> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}

	/**
	 * Returns the first showing frame with exactly this title, or null. Passing that null to find
	 * fails with NullPointerException rather than an assertion message.
	 */
	static JFrame window(String title) {
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getTitle().equals(title))
				return (JFrame) f;
		return null;
	}

	/**
	 * The name may contain a subfolder, but that folder must already exist.
	 */
	void write(String name, String text) throws Exception {
		Files.write(new File(dir, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	// Runs a job on its own thread to its end, closing the dialog it shows.
	static String untilDialog(Runnable job) throws Exception {
		Thread worker = new Thread(job);
		worker.start();
		String message = closeDialog();
		// The join is capped at ten seconds, so a worker that hangs cannot block the test forever;
		// the message is returned even if the worker is still running.
		worker.join(10000);
		return message;
	}

	// Runs the sampling worker as the run button starts it.
	String sample(int passes) throws Exception {
		JButton button = new JButton();
		// passes sets how many samples are taken: every per-page list grows by that number, as
		// samplingReadsEveryPage checks with 2.
		String message = untilDialog(new AnalysisWorker(dir.getPath(), new JLabel(), new JLabel(), passes, 0,
				url + "/info_cache.jsp", button, url, url + "/info.jsp", url + "/info_threads.jsp"));
		// The worker is given the button and is expected to leave it enabled once it finishes.
		assertTrue(button.isEnabled());
		return message;
	}

	static JButton runButton(JFrame frame) {
		// get throws NoSuchElementException when no button text starts with "Click".
		return find(frame, JButton.class).stream().filter(b -> b.getText().startsWith("Click")).findFirst().get();
	}

	@Test
	public void startOpensTheForm() {
		// With no arguments, main opens the form with defaults: the localhost:7074 URL, combos at
		// 1000 and 60, and two checkboxes.
		yfmonitor.main(new String[0]);
		JFrame frame = window("Norvivik Analysis Tool");
		assertEquals("http://localhost:7074", find(frame, JTextField.class).get(0).getText());
		assertEquals(2, find(frame, JTextField.class).size());
		List<JComboBox> combos = find(frame, JComboBox.class);
		assertEquals("1000", combos.get(0).getSelectedItem());
		assertEquals("60", combos.get(1).getSelectedItem());
		List<JCheckBox> boxes = find(frame, JCheckBox.class);
		assertEquals("Graph the CPU Load", boxes.get(0).getText().trim());
		assertEquals("Create Thread Parser Files", boxes.get(1).getText().trim());
		assertEquals("Click To Run The Analysis", runButton(frame).getText());
		assertTrue(find(frame, JTextArea.class).get(0).getText().startsWith("RUNNABLE : A thread"));
	}

	@Test
	public void runButtonRunsTheAnalysisAndRunsAgain() throws Exception {
		write("norvivik.log", "started\n");
		write("source_main.log", SOURCE_LOG);
		yfmonitor.main(new String[0]);
		JFrame frame = window("Norvivik Analysis Tool");
		find(frame, JTextField.class).get(0).setText(url);
		find(frame, JTextField.class).get(1).setText(dir.getPath());
		find(frame, JComboBox.class).get(0).setSelectedItem("300");
		JCheckBox parserFiles = find(frame, JCheckBox.class).get(1);
		parserFiles.setSelected(true);
		JButton run = runButton(frame);
		// The click is queued on the event thread, while this thread waits in closeDialog for the
		// dialog the run shows.
		SwingUtilities.invokeLater(run::doClick);
		String message = closeDialog();
		assertTrue(message, message.startsWith("Analysis Completed -  Compiled Log File located in " + dir.getPath()));
		for (String name : new String[] { "YF_info_cache.jsp.html", "YF_info_threads.jsp.html", "YF_info.jsp.html",
				"ParserLogs/YF_INFO_THREADS.61.html", "Utilisation_of_Caches_in_percentage.jpg", "JVM_Heap_Usage.jpg",
				"Thread_Usage.jpg", "DB_Connection_Analysis.png" })
			assertTrue(name, new File(dir, name).exists());
		assertEquals(THREADS, new String(Files.readAllBytes(new File(dir, "YF_info_threads.jsp.html").toPath())));
		// The run takes 61 samples. The count shows up as the size of each thread list, in the "(
		// 61 )" label and in the highest parser file number.
		assertEquals(61, yfmonitor.THREAD_WAITING.size());
		assertEquals("( 61 )", find(frame, JLabel.class).stream().filter(l -> l.getText().startsWith("(")).findFirst().get().getText());
		assertTrue(run.isEnabled());

		// A second run with the box unticked: its own zip, its own extracts, no parser files.
		Thread.sleep(1100);
		parserFiles.setSelected(false);
		SwingUtilities.invokeLater(run::doClick);
		message = closeDialog();
		assertEquals(0, yfmonitor.CREATE_CACHE_FILES);
		// Only the second run's log extract remains, and parser file numbering starts again at 1.
		assertEquals(1, yfmonitor.LOG_DATA.size());
		assertTrue(new File(dir, "ParserLogs/YF_INFO_THREADS.1.html").exists());
		File[] zips = dir.listFiles((d, n) -> n.endsWith(".zip"));
		assertEquals(2, zips.length);
		for (File zip : zips)
			try (ZipFile z = new ZipFile(zip)) {
				// Each run's zip must hold the thread chart.
				assertNotNull(z.getEntry("Thread_Usage.jpg"));
			}
	}

	@Test
	public void connectFailuresAndMissingFolderShowDialogs() throws Exception {
		JButton button = new JButton();
		// Port 1 on loopback is expected to refuse the connection, producing the "Cannot connect"
		// dialog.
		JTextField urlField = new JTextField("http://127.0.0.1:1");
		JTextField dirField = new JTextField(dir.getPath());
		JCheckBox cpu = new JCheckBox();
		cpu.setSelected(true);
		RunAnalysisListener click = new RunAnalysisListener(button, urlField, dirField, cpu, new JLabel(), new JCheckBox(),
				new JComboBox<>(new String[] { "300" }), new JComboBox<>(new String[] { "60" }), new JLabel());
		// A stale entry, expected to be cleared even when the connection fails.
		yfmonitor.LOG_DATA.add("old");
		assertEquals("Critical. Cannot connect to URL - Please Check", untilDialog(() -> click.actionPerformed(null)));
		// CHECK_CPU mirrors the CPU checkbox: 1 when ticked, 0 when unticked.
		assertEquals(1, yfmonitor.CHECK_CPU);
		assertTrue(yfmonitor.LOG_DATA.isEmpty());

		urlField.setText(url);
		dirField.setText(new File(dir, "missing").getPath());
		cpu.setSelected(false);
		assertEquals("Critical. Folder specified does not exist. Please Check.", untilDialog(() -> click.actionPerformed(null)));
		assertEquals(0, yfmonitor.CHECK_CPU);
		assertTrue(button.isEnabled());

		// The base URL still answers but the cache page now returns 404. This gives the "Exiting"
		// message, and no heap chart is written.
		pages.remove("/info_cache.jsp");
		assertEquals("Critical. Cannot connect to URL - Exiting", sample(2));
		assertFalse(new File(dir, "JVM_Heap_Usage.jpg").exists());
	}

	@Test
	public void samplingReadsEveryPage() throws Exception {
		// With parser files switched on and the ParserLogs folder already present, each pass
		// writes one numbered thread copy there.
		yfmonitor.CREATE_CACHE_FILES = 1;
		yfmonitor.DoesNorvivikFolder = true;
		new File(dir, "ParserLogs").mkdir();
		sample(2);
		assertEquals(Arrays.asList(11f, 11f), yfmonitor.LINECACHEDATCARRAY);
		assertEquals(Arrays.asList(13f, 13f), yfmonitor.LINECACHEDDCCARRAY);
		assertEquals(Arrays.asList(16f, 16f), yfmonitor.LINECACHECFCCARRAY);
		assertEquals(Arrays.asList(17.5f, 17.5f), yfmonitor.LINECACHECEFCARRAY);
		assertEquals(17.5f, yfmonitor.MAXEFC, 0);
		assertEquals(Arrays.asList(512f, 512f), yfmonitor.JVMinusearray);
		assertEquals(Arrays.asList(1536f, 1536f), yfmonitor.JVMcurrentarray);
		assertEquals(Arrays.asList(100f, 100f), yfmonitor.JVMfreearray);
		assertEquals(Arrays.asList(2048f, 2048f), yfmonitor.JVMmaxarray);
		assertEquals(Arrays.asList(4, 4), yfmonitor.THREAD_TIMED_WAITING);
		assertEquals(Arrays.asList(5, 5), yfmonitor.THREAD_WAITING);
		assertEquals(Arrays.asList(6, 6), yfmonitor.THREAD_RUNNABLE);
		assertEquals(Arrays.asList(3, 3), yfmonitor.THREAD_BLOCKED);
		assertEquals(new TreeSet<>(Arrays.asList("YF_INFO_THREADS.1.html", "YF_INFO_THREADS.2.html")),
				new TreeSet<>(Arrays.asList(new File(dir, "ParserLogs").list())));

		// A page without a BLOCKED line counts 0.
		pages.put("/info_threads.jsp", THREADS.replace("BLOCKED", "NEW"));
		sample(1);
		assertEquals(Arrays.asList(3, 3, 0), yfmonitor.THREAD_BLOCKED);

		// Memory and thread pages that can't be read add nothing, and the run still ends.
		pages.remove("/info.jsp");
		pages.remove("/info_threads.jsp");
		assertTrue(sample(1).startsWith("Analysis Completed"));
		assertEquals(3, yfmonitor.JVMinusearray.size());
		assertEquals(Arrays.asList(3, 3, 0), yfmonitor.THREAD_BLOCKED);
	}

	@Test
	public void logExtractsCountConnectionProblems() throws Exception {
		// Two log texts are preloaded. The second has only a name and a timeout error, and its row
		// is expected to count just that error in the last column.
		yfmonitor.LOG_DATA.add(SOURCE_LOG);
		yfmonitor.LOG_DATA.add("sourceName: SALESDB\nERROR checkout timeout exceeded\n");
		sample(1);
		// Each source gets its own extract window, titled with the name from its sourceName line.
		String text = find(window("Source Log Extract : ORADB"), JTextArea.class).get(0).getText();
		assertTrue(text.contains("max connections 20"));
		assertFalse(text.contains("plain line"));
		assertTrue(text.contains("Found a total of 2 times Norvivik was waiting for a DB connection to the ORADB DB."));
		// The expected sentence keeps the form's own spelling "refued"; the check must match it
		// exactly.
		assertTrue(text.contains("Found a total of 1 times Norvivik was refued a connection to the ORADB DB."));
		assertArrayEquals(new String[] { "ORADB", "2", "1", "1", "0" }, yfmonitor.dbarray[0]);
		assertArrayEquals(new String[] { "SALESDB", "0", "0", "0", "1" }, yfmonitor.dbarray[1]);
		assertEquals("2026-01-05", yfmonitor.DateExtract);
	}

	@Test
	public void chartsAreSavedWhenTheirConditionsHold() throws Exception {
		// With CHECK_CPU at 0 and no Norvivik log, one pass is expected to save the heap chart but
		// not the CPU or cache chart.
		sample(1);
		assertFalse(new File(dir, CHARTS[0][0]).exists());
		assertFalse(new File(dir, CHARTS[1][0]).exists());
		assertTrue(new File(dir, CHARTS[2][0]).exists());
		yfmonitor.CHECK_CPU = 1;
		yfmonitor.DoesNorvivikLogExist = true;
		// With the CPU flag and the log flag both set, two passes must save every chart as a
		// non-empty file with its window open, and record one CPU value per pass.
		sample(2);
		for (String[] chart : CHARTS) {
			assertTrue(chart[0], new File(dir, chart[0]).length() > 0);
			assertNotNull(chart[1], window(chart[1]));
		}
		assertEquals(2, yfmonitor.CPU_USAGE.size());
	}

	@Test
	public void zipTakesItsPatternsAndSkipsZips() throws Exception {
		// Today's date in the same pattern the file names use.
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		for (String name : new String[] { "source_a.log", "norvivik.log", "jdbc.log", "email.log", "catalina." + today + ".log",
				"notes-" + today + ".txt", "YF_info.jsp.html", "CPU_Load.jpg", "ParserLogs/YF_INFO_THREADS.1.html",
				"ParserLogs/other.txt", "old/norvivik.log", "jdbc_app.log", "notes.txt", "old.zip", "YF_Logfiles_" + today + ".zip" }) {
			new File(dir, name).getParentFile().mkdirs();
			write(name, name);
		}
		// SOURCE_FOLDER is set before the file list is built, so entry names are relative to dir,
		// as in ParserLogs/... and old/....
		yfmonitor.SOURCE_FOLDER = dir.getPath();
		yfmonitor.generateFileList(dir);
		// The zip is written outside dir, so it cannot appear in its own file list.
		File zip = new File(tmp.getRoot(), "out.zip");
		yfmonitor.zipIt(zip.getPath());
		Set<String> names = new TreeSet<>();
		try (ZipFile z = new ZipFile(zip)) {
			z.stream().forEach(e -> names.add(e.getName()));
		}
		// Expected contents: jdbc_app.log, notes.txt and every .zip are left out, while both
		// subfolders' files are kept.
		assertEquals(new TreeSet<>(Arrays.asList("source_a.log", "norvivik.log", "jdbc.log", "email.log",
				"catalina." + today + ".log", "notes-" + today + ".txt", "YF_info.jsp.html", "CPU_Load.jpg",
				"ParserLogs/YF_INFO_THREADS.1.html", "ParserLogs/other.txt", "old/norvivik.log")), names);
	}

	@Test
	public void deleteFilesRemovesOnlyThreadCopies() throws Exception {
		// Called first while ParserLogs does not exist yet; the call is expected not to throw.
		yfmonitor.DeleteFiles(dir.getPath());
		new File(dir, "ParserLogs/sub").mkdirs();
		for (String name : new String[] { "ParserLogs/YF_INFO_THREADS.1.html", "ParserLogs/YF_INFO_THREADS.2.html",
				"ParserLogs/other.html", "ParserLogs/sub/YF_INFO_THREADS.3.html" })
			write(name, "x");
		yfmonitor.DeleteFiles(dir.getPath());
		// Only YF_INFO_THREADS copies directly in ParserLogs are removed; other names, the
		// subfolder and its copy stay.
		assertEquals(new TreeSet<>(Arrays.asList("other.html", "sub")),
				new TreeSet<>(Arrays.asList(new File(dir, "ParserLogs").list())));
	}

	@Test
	public void logFilterTakesSourceAndJdbcLogs() {
		// Names must start with "source" or "jdbc" and end with ".log". "mysource.log" fails the
		// prefix test and "jdbc.log.1" fails the suffix test.
		LogFileFilter filter = new LogFileFilter();
		for (String name : new String[] { "source.log", "sourceA_2026.log", "jdbc.log", "jdbc_app.log" })
			assertTrue(name, filter.accept(dir, name));
		for (String name : new String[] { "sourceA.txt", "jdbc.log.1", "norvivik.log", "mysource.log" })
			assertFalse(name, filter.accept(dir, name));
	}
}
