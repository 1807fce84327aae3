/*
 * Starts MultiGraph through Host against the XwebServer and checks the status panel, the graph
 * windows it opens and the records they hold. Tests change page parameters before start to vary
 * the model, displays, channels and record counts. One test routes requests through a local proxy
 * that blanks an end marker out of the answers. Every test ends with host.close, which destroys
 * the applet and disposes all windows.
 */
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;

// MultiGraph, the applet, started by its host against the XWEB stand-in
public class MultiGraphTest
{
	Host host;

	@AfterEach
	void close()
	{
		host.close();
	}

	@Test
	void languageStringsReachMenusAndDialogs() throws Exception
	{
		host = new Host().start();
		GraphApplet g = host.graphs(2).get(0);
		assertEquals("Tools", g.tool_menu.getText());
		assertEquals("Averages...", g.medieJMenu.getText());
		assertEquals("Graph scale", g.manualScale.getTitle());
		// The status panel lists its state, the record count and the Close all button.
		assertEquals(List.of("Graphs loaded", "Records loaded: 288", "Close all"), host.status());
	}

	// each model's request and record parser give the same records
	@ParameterizedTest
	@ValueSource(strings = { "", "?Xweb=300", "?Xweb=500" })
	void downloadsTheRecordsOfEachModel(String model) throws Exception
	{
		host = new Host(model).start();
		List<GraphApplet> g = host.graphs(2);
		assertEquals(288, g.get(0).pnt_read);
		assertEquals(288, g.get(1).pnt_read);
		// first record: room 2.5, evaporator -7.5, compressor and fan on
		assertEquals(2.5f, g.get(0).dati_y[0][0]);
		assertEquals(-7.5f, g.get(0).dati_y[1][0]);
		assertEquals(1f, g.get(1).dati_y[0][0]);
		assertEquals(3f, g.get(1).dati_y[1][0]);
		assertEquals(1796083200000L, g.get(0).dati_x[0][0]);
		// 03:00 no data, 06:00 defrost, 12:00 device stop
		assertEquals(2, g.get(0).dati_valid[0][36]);
		assertEquals(1, g.get(0).dati_valid[0][72]);
		assertEquals(3, g.get(0).dati_valid[0][144]);
		assertEquals("Records loaded: 288", host.status().get(1));
	}

	// a page without density and record count: the request's defaults
	@Test
	void downloadsWithoutDensityAndRecordCount() throws Exception
	{
		host = new Host();
		// Removing these parameters before start makes the applet use its own defaults.
		for (String p : new String[] { "DenGraph", "NRECORD", "0-NRECORD" })
			host.params.remove(p);
		host.start();
		assertEquals(288, host.graphs(2).get(0).pnt_read);
		assertEquals("Records loaded: 288", host.status().get(1));
	}

	// a unit whose answers lose their end marker: the stand-in's answers, with LOADOK blanked out
	@Test
	void recordsWithoutTheEndMarkerAreKept() throws Exception
	{
		host = new Host();
		int unit = Host.port;
		// A proxy on a free loopback port: for each connection it opens one to the real server,
		// copies the request in a second thread, reads the full answer until the server closes,
		// and passes it on with LOADOK replaced by six newlines, which keeps the answer's length.
		ServerSocket cut = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!cut.isClosed())
			{
				// Closing the proxy makes accept throw; the exception is swallowed and the loop
				// ends on the isClosed check.
				try (Socket s = cut.accept(); Socket x = new Socket(InetAddress.getLoopbackAddress(), unit))
				{
					new Thread(() -> {
						try
						{
							s.getInputStream().transferTo(x.getOutputStream());
						}
						catch (IOException e)
						{
						}
					}).start();
					String answer = new String(x.getInputStream().readAllBytes(), UTF_8);
					s.getOutputStream().write(answer.replace("LOADOK", "\n\n\n\n\n\n").getBytes(UTF_8));
				}
				catch (IOException e)
				{
				}
			}
		}).start();
		// The page was already read from the real server; from here getCodeBase points the applet
		// at the proxy.
		Host.port = cut.getLocalPort();
		try
		{
			host.start();
			List<GraphApplet> g = host.graphs(2);
			assertEquals(List.of(288, 288), List.of(g.get(0).pnt_read, g.get(1).pnt_read));
		}
		finally
		{
			// Restores the port before any later Host is built and closes the proxy.
			Host.port = unit;
			cut.close();
		}
	}

	@Test
	void opensOneSynchronisedWindowPerGraphTypeStackedDown() throws Exception
	{
		host = new Host().start();
		List<GraphApplet> g = host.graphs(2);
		assertEquals("001 Cold room Temperatures - Sync ON", g.get(0).getTitle());
		assertEquals("001 Cold room Compressor and fan - Sync ON", g.get(1).getTitle());
		assertFalse(g.get(0).graphsDigital);
		assertTrue(g.get(1).graphsDigital);
		assertEquals(0, g.get(0).getY());
		// The windows are stacked: the second starts where the first ends.
		assertEquals(g.get(0).getHeight(), g.get(1).getY());
		assertTrue(g.get(0).cross.getState());
	}

	@Test
	void databaseEightOnModel3000LeavesSyncOff() throws Exception
	{
		host = new Host();
		host.params.put("DB_USED", "8");
		host.start();
		// The windows never become synchronised here, so Host.graphs, which waits for that, would
		// time out.
		Host.waitFor(() -> host.graphs().size() == 2 && host.graphs().get(0).isCross);
		Host.idle();
		assertFalse(host.graphs().get(0).isSynced);
		assertFalse(host.graphs().get(1).isSynced);
	}

	// an unknown UID: model 3000 sends no records, models 300 and 500 a record count of 0
	@ParameterizedTest
	@ValueSource(strings = { "", "?Xweb=300" })
	void tooFewRecordsIsShownOnTheStatusPanel(String model) throws Exception
	{
		host = new Host(model);
		// An unknown UID: the applet gets no usable records.
		host.params.put("0-UID", "9");
		host.start();
		// Waits for the status to reach the language string checked below.
		Host.waitFor(() -> host.status().get(0).equals(host.lang(7)));
		assertEquals("Too few records to draw a graph", host.status().get(0));
		// the graph windows still open, empty, and Close all closes them
		List<GraphApplet> g = host.graphs(2);
		assertEquals(0, g.get(0).pnt_read);
		Host.ui(() -> Host.button(host.applet, "Close all").doClick());
		assertFalse(g.get(0).isVisible());
		assertTrue(host.shown.get(0).toString().endsWith("/closew.html"));
	}

	// a second display, "Freezer", with one probe of the given id in a graph of its own
	void twoDisplays(String id) throws Exception
	{
		host = new Host();
		// Parameters with the 1- prefix describe the second display, with one analog channel whose
		// ID is the argument.
		host.params.put("DISPNR", "2");
		host.params.put("1-DispName", "Freezer");
		host.params.put("1-DADDR", "2");
		host.params.put("1-UID", "1");
		host.params.put("1-NRECORD", "100");
		host.params.put("1-Col-AN-0", "#000000");
		host.params.put("1-Col-AN-ID-0", id);
		host.params.put("1-Col-AN-W-0", "2");
		host.params.put("1-Col-AN-L-0", "Freezer probe");
		host.params.put("1-Col-AN-UM-0", "C");
		host.start();
	}

	@Test
	void eachWindowHoldsTheRecordsOfItsOwnDisplay() throws Exception
	{
		twoDisplays("1");
		List<GraphApplet> g = host.graphs(3);
		// Three windows: the first display's two plus the second display's one, which holds its
		// own 100 records.
		assertEquals(List.of(288, 100, 288), List.of(g.get(0).pnt_read, g.get(1).pnt_read, g.get(2).pnt_read));
	}

	@Test
	void aFailedRequestIsShownAndTheOtherDisplaysGoOn() throws Exception
	{
		// a channel the unit does not log: the unit answers with an error
		twoDisplays("7");
		host.graphs(3);
		// The status shows three language strings for the failed request, while the first display
		// still has all its records.
		assertEquals(List.of(host.lang(8), host.lang(9), host.lang(10)), host.status());
		assertEquals(288, host.graphs().get(0).pnt_read);
	}

	@Test
	void abortClosesTheGraphsAndLeavesThePage() throws Exception
	{
		host = new Host().start();
		List<GraphApplet> g = host.graphs(2);
		Host.ui(() -> Host.button(host.applet, "Close all").doClick());
		assertFalse(g.get(0).isVisible() || g.get(1).isVisible());
		assertTrue(host.shown.get(0).toString().endsWith("/closew.html"));
	}

	// the same command three times in a row reaches both graphs three times
	@Test
	void synchronisedGraphsFollowEveryRepeatedCommand() throws Exception
	{
		host = new Host().start();
		List<GraphApplet> g = host.graphs(2);
		long s = g.get(0).disp_start_x;
		long e = g.get(0).disp_end_x;
		for (int i = 0; i < 3; i++)
		{
			Host.click(g.get(0), g.get(0).x_end / 2, g.get(0).y_end / 2, InputEvent.BUTTON1_MASK);
			// Each centre click moves both ends in by 1% of the current span, truncated, so the
			// expected values are recomputed from the updated ends: a 1 000 000 ms span loses 10
			// 000 at each end, then 9 800.
			long d = (long) ((e - s) * 0.01);
			s += d;
			e -= d;
		}
		for (GraphApplet k : g)
		{
			assertEquals(s, k.disp_start_x);
			assertEquals(e, k.disp_end_x);
		}
		// the crosshair follows the pointer into the other graph, move after move
		for (int x : new int[] { 100, 200 })
		{
			Host.mouse(g.get(0), MouseEvent.MOUSE_MOVED, x, 50, 0);
			// The other graph's pointer position follows x on every move.
			assertEquals(x, g.get(1).mousePosX);
		}
	}

	// six graph types: the evaporator probe in type 2, both probes again in types 3 and 4, the fan in digital type 2
	@Test
	void everyGraphBeyondTheFifthIsSynchronised() throws Exception
	{
		host = new Host();
		// Adds analog channels 2 and 3, with IDs 1 and 2 and widths 3 and 4, and sets width 2 on
		// analog channel 1 and status channel 1.
		for (int n = 2; n < 4; n++)
			for (String[] p : new String[][] { { "", "#000000" }, { "ID-", "" + (n - 1) }, { "W-", "" + (n + 1) }, { "L-", "Copy" }, { "UM-", "C" } })
				host.params.put("0-Col-AN-" + p[0] + n, p[1]);
		host.params.put("0-Col-AN-W-1", "2");
		host.params.put("0-Col-ST-W-1", "2");
		host.start();
		List<GraphApplet> g = host.graphs(6);
		Host.click(g.get(0), g.get(0).x_end / 2, g.get(0).y_end / 2, InputEvent.BUTTON1_MASK);
		// The sixth window follows the first window's zoom.
		assertEquals(g.get(0).disp_start_x, g.get(5).disp_start_x);
		host.applet.stop();
		assertFalse(g.get(5).isVisible());
	}

	@Test
	void closingTheLastGraphLeavesThePage() throws Exception
	{
		host = new Host().start();
		List<GraphApplet> g = host.graphs(2);
		Host.ui(() -> g.get(0).dispatchEvent(new WindowEvent(g.get(0), WindowEvent.WINDOW_CLOSING)));
		Host.idle();
		// Closing one of two windows leaves the page where it is.
		assertTrue(host.shown.isEmpty());
		Host.ui(() -> g.get(1).dispatchEvent(new WindowEvent(g.get(1), WindowEvent.WINDOW_CLOSING)));
		Host.idle();
		assertTrue(host.shown.get(0).toString().endsWith("/closew.html"));
	}

	@Test
	void stopClosesEveryGraphWindow() throws Exception
	{
		host = new Host().start();
		List<GraphApplet> g = host.graphs(2);
		host.applet.stop();
		assertFalse(g.get(0).isVisible() || g.get(1).isVisible() || g.get(0).legendaWin.isVisible());
	}
}
