/*
 * Tests the graph windows of a MultiGraph applet through Host. Each test opens a new host and
 * waits for the two windows, analog first and digital second. It then clicks menu items, sends
 * mouse and key events on the AWT event thread, and checks GraphApplet fields, window titles or
 * counts of pixels in the painted graph area. close runs after every test and disposes every
 * window, so the next test's Host.graphs finds only its own windows. Save, load and print answer
 * real dialogs with a Robot, so these tests need a live display.
 */
import java.awt.Dialog;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// GraphApplet, the graph windows that MultiGraph opens with the stand-in's records
public class GraphAppletTest
{
	/**
	 * Host.mouse makes the event's button BUTTON1 whenever this bit is set and BUTTON3 for any
	 * other mask.
	 */
	static final int LEFT = InputEvent.BUTTON1_MASK;
	Host host;
	// the analog and the digital graph
	GraphApplet a, d;

	/**
	 * params are name-value pairs put over the parameters read from the applet page, so they
	 * override them; an odd count throws before the host starts. host.graphs(2) blocks until both
	 * windows are synchronised with the crosshair on, or fails after 20 seconds.
	 */
	void open(String... params) throws Exception
	{
		host = new Host();
		for (int i = 0; i < params.length; i += 2)
			host.params.put(params[i], params[i + 1]);
		host.start();
		List<GraphApplet> g = host.graphs(2);
		a = g.get(0);
		d = g.get(1);
	}

	@AfterEach
	void close()
	{
		host.close();
	}

	// the graph area as it is drawn on the screen
	static BufferedImage draw(GraphApplet g)
	{
		// The image takes the graph area's current size, so pixel counts match the window as laid
		// out; painting runs on the event thread through Host.ui.
		BufferedImage img = new BufferedImage(g.thisGraph.getWidth(), g.thisGraph.getHeight(), BufferedImage.TYPE_INT_RGB);
		Host.ui(() -> g.thisGraph.paint(img.getGraphics()));
		return img;
	}

	static int count(BufferedImage img, int rgb)
	{
		int n = 0;
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if ((img.getRGB(x, y) & 0xFFFFFF) == rgb)
					n++;
		return n;
	}

	static List<String> texts(Window w)
	{
		List<String> texts = new ArrayList<>();
		Host.collect(w, texts);
		return texts;
	}

	static void center(GraphApplet g, int modifiers)
	{
		// The middle of the plot falls in its central ninth, where a click moves both ends, as
		// MultiGraphTest's repeated-zoom test traces.
		Host.click(g, g.x_end / 2, g.y_end / 2, modifiers);
	}

	@Test
	void drawsEachAnalogChannelInItsColourOnShadedBackground() throws Exception
	{
		open();
		// Each colour must appear on at least one pixel of the freshly opened analog graph.
		BufferedImage img = draw(a);
		// the probes, the grid, then defrost, device stop, no data, FSM on and out of standard
		for (int rgb : new int[] { 0xD00000, 0x0000D0, 0xC0C0C0, 0xEAEAEA, 0xCCFFCC, 0xFFCCCC, 0xFFFFBE, 0xCCFFFF })
			assertTrue(count(img, rgb) > 0, Integer.toHexString(rgb));
		// from 21:00 the values are old: dashed
		assertTrue(a.dati_old[0][252] && !a.dati_old[0][251]);
	}

	// a time zone the JVM does not know: the times are shown in the local one
	@Test
	void anUnknownTimeZoneShowsLocalTimes() throws Exception
	{
		TimeZone local = TimeZone.getDefault();
		// A known default zone makes the expected text independent of the machine running the
		// test; the finally block restores the zone so later tests are unaffected.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try
		{
			open("TimeZone", "XYZ");
			assertEquals("09:00:00 01/12/2026", a.createMyDate(a.dati_x[0][0]));
		}
		finally
		{
			TimeZone.setDefault(local);
		}
	}

	@Test
	void drawsEachDigitalChannelAsAnOffOnStepOnItsOwnLevel() throws Exception
	{
		open();
		BufferedImage img = draw(d);
		// Each of the two digital channels must be drawn in its own colour.
		assertTrue(count(img, 0x008000) > 0 && count(img, 0xC06000) > 0);
		for (int p = 0; p < d.pnt_read; p++)
		{
			// Each digital channel keeps its off and on values on its own pair of levels: the
			// first on 0 and 1, the second on 2 and 3.
			assertTrue(d.dati_y[0][p] == 0 || d.dati_y[0][p] == 1);
			assertTrue(d.dati_y[1][p] == 2 || d.dati_y[1][p] == 3);
		}
	}

	@Test
	void clickZoomsTowardTheClickedNinthAndNotPastTheData() throws Exception
	{
		open();
		long s = a.disp_start_x;
		long e = a.disp_end_x;
		// another button zooms out, but not past the data's first and last time
		center(a, InputEvent.BUTTON3_MASK);
		assertEquals(s, a.disp_start_x);
		assertEquals(e, a.disp_end_x);
		// top left ninth: the left end stays
		Host.click(a, 10, 10, LEFT);
		assertEquals(s, a.disp_start_x);
		// The right end moves in by 1% of the span, truncated as the cast does; for a span of 1
		// 000 000 ms it moves in by 10 000.
		assertEquals(e - (long) ((e - s) * 0.01), a.disp_end_x);
		// bottom right ninth, with Ctrl: the right end stays, a three times larger step
		long e2 = a.disp_end_x;
		Host.click(a, a.x_end - 10, a.y_end - 10, LEFT | InputEvent.CTRL_MASK);
		// With Ctrl the step is 3% and the left end moves instead; for a span of 1 000 000 ms the
		// start moves up by 30 000.
		assertEquals(s + (long) ((e2 - s) * 0.03), a.disp_start_x);
		assertEquals(e2, a.disp_end_x);
		long s3 = a.disp_start_x;
		Host.click(a, a.x_end - 10, a.y_end - 10, InputEvent.BUTTON3_MASK);
		// Zooming out from the same corner moves the start back toward the data, stopping above
		// min_x, and leaves the right end.
		assertTrue(a.disp_start_x < s3 && a.disp_start_x > a.min_x);
		assertEquals(e2, a.disp_end_x);
	}

	@Test
	void holdingTheButtonDownRepeatsTheZoomInBothGraphs() throws Exception
	{
		open();
		long r = a.disp_end_x - a.disp_start_x;
		// A press with no release keeps zooming; waitFor returns once both graphs' spans are below
		// 90% of the original, which shows the repeats reach the digital graph too.
		Host.mouse(a, MouseEvent.MOUSE_PRESSED, a.x_end / 2, a.y_end / 2, LEFT);
		Host.waitFor(() -> a.disp_end_x - a.disp_start_x < r * 0.9 && d.disp_end_x - d.disp_start_x < r * 0.9);
		Host.mouse(a, MouseEvent.MOUSE_RELEASED, a.x_end / 2, a.y_end / 2, LEFT);
		// The sleep and idle let any repeat already queued at release time run before the span is
		// read; 300 ms later it must be unchanged, so the repeating has stopped.
		Thread.sleep(200);
		Host.idle();
		long held = a.disp_end_x - a.disp_start_x;
		Thread.sleep(300);
		Host.idle();
		assertEquals(held, a.disp_end_x - a.disp_start_x);
	}

	@Test
	void aDraggedRectangleShowsItsSpanAndAClickInsideZoomsToIt() throws Exception
	{
		open();
		Host.mouse(a, MouseEvent.MOUSE_PRESSED, 100, 100, LEFT);
		Host.mouse(a, MouseEvent.MOUSE_DRAGGED, 500, 300, LEFT);
		Host.mouse(a, MouseEvent.MOUSE_RELEASED, 500, 300, LEFT);
		// The title shows both ends of the rectangle, its time span in hours and minutes and its
		// value span in C.
		assertTrue(a.getTitle().matches(".* <-> .* \\(\\d+h \\d+min , [\\d.]+ C\\)"), a.getTitle());
		long s = a.lastRectStart;
		long e = a.lastRectEnd;
		float top = a.disp_end_y;
		// (300, 200) lies inside the rectangle dragged from (100, 100) to (500, 300), so the click
		// zooms to it: x to its ends, with the top of the y range lowered, and the synchronised
		// digital graph takes the same x range.
		Host.click(a, 300, 200, LEFT);
		assertEquals(s, a.disp_start_x);
		assertEquals(e, a.disp_end_x);
		assertTrue(a.disp_end_y < top);
		assertEquals(s, d.disp_start_x);
		assertEquals(e, d.disp_end_x);
	}

	@Test
	void thePointerShowsTimeAndValueOrOnOff() throws Exception
	{
		open();
		for (GraphApplet g : List.of(a, d))
			Host.ui(() -> g.focusGained(new FocusEvent(g, FocusEvent.FOCUS_GAINED)));
		Host.mouse(a, MouseEvent.MOUSE_MOVED, 300, 200, 0);
		assertTrue(a.getTitle().startsWith(a.coTitle + "    " + a.createMyDate(a.act_mouse_x)));
		assertTrue(a.getTitle().endsWith(" C"));
		// the fan's levels: OFF at 2, ON at 3
		for (float level : new float[] { 2.05f, 3.05f })
		{
			// Inverts the value-to-pixel mapping: disp_start_y sits at y_end and disp_end_y at
			// y_start. Levels 2.05 and 3.05 sit just above the fan's OFF and ON levels, so
			// truncating to a pixel stays on the same level.
			int y = (int) (d.y_end - (level - d.disp_start_y) * (d.y_end - d.y_start) / (d.disp_end_y - d.disp_start_y));
			Host.mouse(d, MouseEvent.MOUSE_MOVED, 300, y, 0);
			assertTrue(d.getTitle().endsWith(level < 3 ? " OFF" : " ON"), d.getTitle());
		}
	}

	@Test
	void arrowKeysScrollWithinTheData() throws Exception
	{
		open();
		// Six Ctrl zooms from the centre narrow the range, leaving data on both sides to scroll
		// into.
		for (int i = 0; i < 6; i++)
			center(a, LEFT | InputEvent.CTRL_MASK);
		long s = a.disp_start_x;
		// An arrow key moves the range by a tenth of the visible span, truncated.
		long step = (long) ((a.disp_end_x - s) * 0.1f);
		Host.key(a, KeyEvent.VK_LEFT);
		assertEquals(s - step, a.disp_start_x);
		for (int i = 0; i < 3; i++)
			Host.key(a, KeyEvent.VK_RIGHT);
		// One step left then three right leaves the start at s - step + 3 × step = s + 2 × step,
		// in both graphs since they are synchronised.
		assertEquals(s + 2 * step, a.disp_start_x);
		assertEquals(s + 2 * step, d.disp_start_x);
		// one more step would pass the last record
		Host.key(a, KeyEvent.VK_RIGHT);
		assertEquals(s + 2 * step, a.disp_start_x);
		float y = a.disp_start_y;
		Host.key(a, KeyEvent.VK_UP);
		float up = a.disp_start_y;
		Host.key(a, KeyEvent.VK_DOWN);
		// Up raises the bottom of the value range and down lowers it again.
		assertTrue(up > y && a.disp_start_y < up);
	}

	@Test
	void syncOffLeavesTheOtherGraphAndSyncOnBringsItToThisRange() throws Exception
	{
		open();
		Host.ui(() -> a.sync.doClick());
		assertTrue(a.getTitle().endsWith("Sync OFF"));
		center(a, LEFT);
		// With sync off, zooming the analog graph leaves the digital one where it was.
		assertNotEquals(a.disp_start_x, d.disp_start_x);
		Host.ui(() -> a.sync.doClick());
		Host.idle();
		assertTrue(a.getTitle().endsWith("Sync ON"));
		// Switching sync back on, after the queued events have run, gives the other graph this
		// graph's range.
		assertEquals(a.disp_start_x, d.disp_start_x);
		assertEquals(a.disp_end_x, d.disp_end_x);
	}

	@Test
	void gridOffDrawsNoGrid() throws Exception
	{
		open();
		int grid = count(draw(a), 0xC0C0C0);
		Host.ui(() -> a.grid.doClick());
		// The grid colour may also appear elsewhere, so grid off only needs to drop the count
		// below a quarter; switching it on again must give exactly the first count.
		assertTrue(count(draw(a), 0xC0C0C0) < grid / 4);
		Host.ui(() -> a.grid.doClick());
		assertEquals(grid, count(draw(a), 0xC0C0C0));
	}

	@Test
	void crosshairSwitchesInBothGraphsEveryTime() throws Exception
	{
		open();
		// The crosshair starts on, as Host.graphs waits for, so the first click switches it off in
		// both graphs.
		Host.ui(() -> a.cross.doClick());
		Host.idle();
		assertFalse(a.isCross || d.isCross);
		Host.ui(() -> a.cross.doClick());
		Host.idle();
		assertTrue(a.isCross && d.isCross);
	}

	@Test
	void legendWindowNamesEachChannelInItsColour() throws Exception
	{
		open();
		// The legend is hidden first so that the menu item has to show it.
		Host.ui(() -> a.legendaWin.setVisible(false));
		Host.ui(() -> a.legendaJMenu.doClick());
		assertTrue(a.legendaWin.isVisible());
		assertEquals(List.of("Evaporator probe (C)", "Room probe (C)"), texts(a.legendaWin));
		assertEquals(0xD00000, a.dati_legenda[1].getForeground().getRGB() & 0xFFFFFF);
	}

	@Test
	void averagesDialogCalculatesAndAveragesOffClearsThem() throws Exception
	{
		open();
		Host.ui(() -> a.medieJMenu.doClick());
		// The averages dialog lists the room probe first, the opposite of the legend's order.
		assertEquals(List.of("Room probe (C)", "Evaporator probe (C)"), List.of(a.windowCBS[0].getText(), a.windowCBS[1].getText()));
		Host.ui(() -> Host.button(a.medieWin, "Select all").doClick());
		assertTrue(a.windowCBS[0].isSelected() && a.windowCBS[1].isSelected());
		// a zero or empty interval does nothing
		for (String h : new String[] { "0", "" })
		{
			// Hours of "0" or "" with zero minutes: the dialog stays open and nothing is shown.
			Host.ui(() -> {
				a.medie_hourInt.setText(h);
				a.medie_minInt.setText("0");
				Host.button(a.medieWin, "Calculate").doClick();
			});
			assertTrue(a.medieWin.isVisible());
			assertEquals(0, a.medieTotalShown);
		}
		// Minutes are still "0" from the loop, so this is a one-hour interval; both selected
		// channels get averages and the dialog closes.
		Host.ui(() -> {
			a.medie_hourInt.setText("1");
			Host.button(a.medieWin, "Calculate").doClick();
		});
		assertFalse(a.medieWin.isVisible());
		assertEquals(2, a.medieTotalShown);
		Host.ui(() -> a.offmedieJMenu.doClick());
		assertEquals(0, a.medieTotalShown);
		Host.ui(() -> a.medieJMenu.doClick());
		Host.ui(() -> Host.button(a.medieWin, "Select none").doClick());
		assertFalse(a.windowCBS[0].isSelected() || a.windowCBS[1].isSelected());
		Host.ui(() -> Host.button(a.medieWin, "Close").doClick());
		assertFalse(a.medieWin.isVisible());
	}

	@Test
	void squareLineAndAreaAveragesOfTheRoomProbe() throws Exception
	{
		open();
		// Records 0 to 12 are 13 records, five minutes apart, covering the first hour from its
		// start to its end inclusive.
		float hour = 0;
		for (int p = 0; p <= 12; p++)
			hour += a.dati_y[0][p];
		hour /= 13;
		Host.ui(() -> a.medieJMenu.doClick());
		for (int type = 0; type < 2; type++)
		{
			int t = type;
			Host.ui(() -> {
				a.windowCBS[0].setSelected(true);
				a.medie_hourInt.setText("1");
				a.medie_minInt.setText("0");
				// Index 0 is the square average and 1 the line average.
				a.medie_intType.setSelectedIndex(t);
				Host.button(a.medieWin, "Calculate").doClick();
			});
			// square: the hour's mean from its start to its end; line: at its middle
			assertEquals(hour, a.dati_y_medie[0][1], 0.001f);
			// Index 1 holds the first hour's average: a square is placed at the hour's end, 3 600
			// 000 ms after the first record, and a line at its middle, 1 800 000 ms after it.
			assertEquals(a.dati_x[0][0] + (t == 0 ? 3600000 : 1800000), a.dati_x_medie[0][1]);
		}
		// area: the mean over the dragged rectangle
		Host.mouse(a, MouseEvent.MOUSE_PRESSED, 100, 100, LEFT);
		Host.mouse(a, MouseEvent.MOUSE_DRAGGED, 500, 300, LEFT);
		Host.mouse(a, MouseEvent.MOUSE_RELEASED, 500, 300, LEFT);
		Host.ui(() -> a.medieJMenu.doClick());
		Host.ui(() -> {
			// Index 2 averages over the rectangle just dragged; windowCBS[0] is still selected
			// from the loop.
			a.medie_intType.setSelectedIndex(2);
			Host.button(a.medieWin, "Calculate").doClick();
		});
		float sum = 0;
		int n = 0;
		// The expected mean covers records whose time lies in the rectangle's range, both ends
		// included.
		for (int p = 0; p < a.pnt_read; p++)
			if (a.dati_x[0][p] >= a.lastRectStart && a.dati_x[0][p] <= a.lastRectEnd)
			{
				sum += a.dati_y[0][p];
				n++;
			}
		// The area type needs no interval, so the hour field is disabled.
		assertFalse(a.medie_hourInt.isEnabled());
		assertEquals(1, a.areaPoints.size());
		assertEquals(sum / n, ((GraphApplet.AreaPoint) a.areaPoints.get("0")).y0, 0.001f);
	}

	@Test
	void separationDrawsBandsAndRefusesBadBounds() throws Exception
	{
		open();
		Host.ui(() -> a.sepaJMenu.doClick());
		// not a number, upper below lower, above or below the graph
		for (String[] b : new String[][] { { "x", "1" }, { "1", "4" }, { "50", "1" }, { "4", "-50" } })
		{
			Host.ui(() -> {
				a.sepHighTA.setText(b[0]);
				a.sepLowTA.setText(b[1]);
				Host.button(a.sepaWin, "Apply").doClick();
			});
			// Each bad pair shows the error dialog and leaves separation off; Abort hides the
			// error again.
			assertTrue(a.sepError.isVisible() && !a.sepActive, b[0] + " " + b[1]);
			Host.ui(() -> Host.button(a.sepError, "Abort").doClick());
			assertFalse(a.sepError.isVisible());
		}
		Host.ui(() -> {
			// A comma is accepted as the decimal separator, so "4,5" is read as 4.5.
			a.sepHighTA.setText("4,5");
			a.sepLowTA.setText("2");
			a.sepColor1.setSelectedIndex(3);
			a.sepColor3.setSelectedIndex(1);
			Host.button(a.sepaWin, "Apply").doClick();
		});
		assertFalse(a.sepaWin.isVisible());
		assertEquals(4.5f, a.sepHigh);
		assertTrue(count(draw(a), 0xFF7777) > 0 && count(draw(a), 0x7777FF) > 0);
		Host.ui(() -> a.offsepaJMenu.doClick());
		// Switching separation off removes the bands.
		assertEquals(0, count(draw(a), 0xFF7777));
		Host.ui(() -> a.sepaJMenu.doClick());
		Host.ui(() -> Host.button(a.sepaWin, "Cancel").doClick());
		assertFalse(a.sepaWin.isVisible() || a.sepActive);
	}

	void save(Path file) throws Exception
	{
		// The menu item opens a modal file dialog, so it is posted with invokeLater; invokeAndWait
		// would not return until the dialog closed.
		Host.later(() -> a.saveJMenu.doClick());
		Host.answerFile(file);
	}

	void load(Path file) throws Exception
	{
		Host.later(() -> a.loadJMenu.doClick());
		Host.answerFile(file);
	}

	@Test
	void saveWritesTheShownDataAndReportsAFailure(@TempDir Path dir) throws Exception
	{
		open();
		save(dir.resolve("graph.dat"));
		List<String> lines = Files.readAllLines(dir.resolve("graph.dat"));
		assertEquals("DIXELL GRAPH DATA FILE V1.1", lines.get(0));
		// 13 header lines, then for each of the two channels 2 lines plus 3 per record: 13 + 2 ×
		// (2 + 3 × 288) = 1745.
		assertEquals(13 + 2 * (2 + 3 * 288), lines.size());
		// The first channel's name follows the header directly, at index 13.
		assertEquals("Evaporator probe (C)", lines.get(13));
		// a folder where no file can be written
		save(Path.of("/proc/graph.dat"));
		Host.waitFor(() -> a.errorIO.isVisible());
		Host.ui(() -> a.cancelIOE.doClick());
		assertFalse(a.errorIO.isVisible());
	}

	@Test
	void loadReadsBothFileVersionsAndRefusesOtherFiles(@TempDir Path dir) throws Exception
	{
		open();
		save(dir.resolve("graph.dat"));
		long s = a.disp_start_x;
		// Zooming before loading checks that the load restores the range that was saved.
		center(a, LEFT);
		load(dir.resolve("graph.dat"));
		assertEquals(s, a.disp_start_x);
		assertEquals(288, a.pnt_read);
		assertEquals("graph.dat - Sync ON", a.getTitle());
		assertEquals(0xD00000, a.dati_legenda[1].getForeground().getRGB() & 0xFFFFFF);
		// the older version, without the record states
		Files.writeString(dir.resolve("old.dat"), String.join("\n", "DIXELL GRAPH DATA FILE V1.0", "ECT", "2", "1",
			"1000", "2000", "-1.0", "9.0", "false", "1000", "2000", "0.0", "8.0", "Old probe (C)", "-65536", "1000", "0.0", "2000", "8.0"));
		load(dir.resolve("old.dat"));
		assertEquals(List.of(2, 1, 2000L, 8f, "Old probe (C)"), List.of(a.pnt_read, a.valuesDisplayed, a.disp_end_x, a.dati_y[0][1], a.dati_legenda[0].getText()));
		// A file without the header is refused with the I/O error dialog.
		Files.writeString(dir.resolve("other.txt"), "not a graph\n");
		load(dir.resolve("other.txt"));
		Host.waitFor(() -> a.errorIO.isVisible());
		Host.ui(() -> a.cancelIOE.doClick());
	}

	@Test
	void printSendsTheGraphToThePrinter() throws Exception
	{
		open();
		File pdfs = new File(System.getProperty("user.home"), "PDF");
		// Counts files in the PDF folder of the user's home; the test passes only when the printer
		// in use writes a new file there.
		int before = pdfs.exists() ? pdfs.list().length : 0;
		Host.later(() -> a.printJMenu.doClick());
		Dialog print = (Dialog) Host.window(Dialog.class, "Print");
		Host.ui(() -> Host.button(print, "Print").doClick());
		Host.waitFor(() -> pdfs.exists() && pdfs.list().length > before);
		assertFalse(a.isPrinting);
	}

	@Test
	void resetGoesBackToTheRangeAfterLoading() throws Exception
	{
		open();
		// Zoom and scroll so that reset has something to undo.
		center(a, LEFT);
		Host.key(a, KeyEvent.VK_UP);
		Host.ui(() -> a.resetJMenu.doClick());
		Host.idle();
		for (GraphApplet g : List.of(a, d))
			assertEquals(List.of(g.orig_sx, g.orig_ex), List.of(g.disp_start_x, g.disp_end_x));
		assertEquals(a.orig_sy, a.disp_start_y, 0.1f);
	}

	// hh:mm:ss and the date fields of the manual scale dialog, from and to, and the values 0 to 10
	static void type(GraphApplet g, String from, String to)
	{
		// The 14 fields in order: hours, minutes, seconds and the three date fields of the start,
		// the same for the end, then the value range.
		TextField[] fields = { g.aMinX_h, g.aMinX_m, g.aMinX_s, g.aMinX_d, g.aMinX_k, g.aMinX_y,
			g.aMaxX_h, g.aMaxX_m, g.aMaxX_s, g.aMaxX_d, g.aMaxX_k, g.aMaxX_y, g.askMinY, g.askMaxY };
		// Splitting on colon, space and slash gives six values per date-time plus 0 and 10 for the
		// value fields, 14 values in all.
		String[] values = (from + " " + to + " 0 10").split("[: /]");
		Host.ui(() -> {
			for (int i = 0; i < fields.length; i++)
				fields[i].setText(values[i]);
		});
	}

	void manual() throws Exception
	{
		// Posted with invokeLater in case the dialog blocks while shown; waitFor returns once it
		// is visible.
		Host.later(() -> a.manualJMenu.doClick());
		Host.waitFor(() -> a.manualScale.isVisible());
	}

	@Test
	void manualScaleComesFilledAndAppliesATypedRange() throws Exception
	{
		open();
		manual();
		// The dialog opens filled with the current start, split into its six fields.
		assertEquals(a.createMyDate(a.disp_start_x), a.aMinX_h.getText() + ":" + a.aMinX_m.getText() + ":" + a.aMinX_s.getText()
			+ " " + a.aMinX_d.getText() + "/" + a.aMinX_k.getText() + "/" + a.aMinX_y.getText());
		type(a, "06:00:00 01/12/2026", "12:00:00 01/12/2026");
		Host.ui(() -> a.okMS.doClick());
		Host.idle();
		assertFalse(a.manualScale.isVisible());
		// 06:00 and 12:00 in Central European Time
		for (GraphApplet g : List.of(a, d))
			assertEquals(List.of(1796083200000L + 5 * 3600000, 1796083200000L + 11 * 3600000), List.of(g.disp_start_x, g.disp_end_x));
		assertEquals(-1f, a.disp_start_y);
		// a field that is not a number
		manual();
		// The error dialog can block the caller, so the bad entry and OK run through invokeLater.
		Host.later(() -> {
			a.aMinX_h.setText("x");
			a.okMS.doClick();
		});
		Host.waitFor(() -> a.errorScale.isVisible());
		Host.ui(() -> a.cancelMSE.doClick());
		Host.ui(() -> a.cancelMS.doClick());
		assertFalse(a.manualScale.isVisible());
	}

	@Test
	void manualScaleTakesUsDatesMonthFirst() throws Exception
	{
		open("DATETYPE", "us");
		manual();
		assertTrue(texts(a.manualScale).contains("From (hh:mm:ss mm/dd/yyyy)"));
		// With the us date type the first date field holds the month and the second the day.
		assertEquals(List.of("12", "01"), List.of(a.aMinX_d.getText(), a.aMinX_k.getText()));
		type(a, "06:00:00 12/01/2026", "12:00:00 12/01/2026");
		Host.ui(() -> a.okMS.doClick());
		Host.idle();
		assertEquals(1796083200000L + 5 * 3600000, a.disp_start_x);
	}

	@Test
	void backgroundHelpNamesTheShadings() throws Exception
	{
		open();
		Host.later(() -> a.bghelpJMenu.doClick());
		Host.waitFor(() -> a.bghelpWin.isVisible());
		assertTrue(texts(a.bghelpWin).containsAll(List.of("Device off", "Defrost", "No data", "FSM on", "FSM active")));
		Host.ui(() -> Host.button(a.bghelpWin, "Close").doClick());
		assertFalse(a.bghelpWin.isVisible());
	}

	@Test
	void closingAGraphWindowHidesItAndItsLegend() throws Exception
	{
		open();
		// Closing the analog window hides it and its legend only; the digital window stays and no
		// page is shown.
		Host.ui(() -> a.dispatchEvent(new WindowEvent(a, WindowEvent.WINDOW_CLOSING)));
		Host.idle();
		assertFalse(a.isVisible() || a.legendaWin.isVisible());
		assertTrue(d.isVisible() && host.shown.isEmpty());
	}
}
