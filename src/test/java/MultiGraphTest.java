import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

// MultiGraph, the applet, started by its host against the XWEB stand-in
public class MultiGraphTest
{
	Host host;

	@AfterEach
	void close()
	{
		host.close();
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
			assertEquals(x, g.get(1).mousePosX);
		}
	}

	@Test
	void closingTheLastGraphLeavesThePage() throws Exception
	{
		host = new Host().start();
		List<GraphApplet> g = host.graphs(2);
		Host.ui(() -> g.get(0).dispatchEvent(new WindowEvent(g.get(0), WindowEvent.WINDOW_CLOSING)));
		Host.idle();
		assertTrue(host.shown.isEmpty());
		Host.ui(() -> g.get(1).dispatchEvent(new WindowEvent(g.get(1), WindowEvent.WINDOW_CLOSING)));
		Host.idle();
		assertTrue(host.shown.get(0).toString().endsWith("/closew.html"));
	}
}
