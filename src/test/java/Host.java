/*
 * Serves a MultiGraph applet as both its stub and its context. The constructor starts the
 * XwebServer once per JVM and reads every parameter of its multigraph.jnlp page into params, which
 * getParameter then serves. start puts the applet in a frame and runs init and start. Static
 * helpers run code on the AWT event thread, drain the event queue, poll for conditions with a
 * timeout, send synthetic mouse and key events, and find windows and buttons. showDocument only
 * records each URL in shown, so tests can check where the applet would send the browser.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import static java.nio.charset.StandardCharsets.UTF_8;

// The browser's part for MultiGraph in the tests: the applet's stub and context, with the parameters of
// the stand-in's applet page and the stand-in as code base; it keeps the pages the applet sends it to.
public class Host implements AppletStub, AppletContext
{
	/**
	 * Shared by every Host; zero until the server starts, and reassigned by a test that routes
	 * requests through a proxy.
	 */
	static int port;
	final Map<String, String> params = new HashMap<>();
	/**
	 * A copy-on-write list, so the test thread can read it while the applet adds to it.
	 */
	final List<URL> shown = new CopyOnWriteArrayList<>();
	final MultiGraph applet = new MultiGraph();
	final Frame page = new Frame("MultiGraph");

	Host(String query) throws Exception
	{
		if (port == 0)
			port = XwebServer.start().getLocalPort();
		// The query, if given, is appended to the page name, so the server can answer with a
		// different page.
		String jnlp = new String(new URL(getCodeBase(), "multigraph.jnlp" + query).openStream().readAllBytes(), UTF_8);
		// Only attributes written as name then value, in double quotes, are matched; other forms
		// are skipped.
		Matcher m = Pattern.compile("<param name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(jnlp);
		while (m.find())
			params.put(m.group(1), m.group(2));
	}

	Host() throws Exception
	{
		this("");
	}

	// the browser showing the applet's page
	Host start() throws Exception
	{
		// The stub is set before init so the applet can read its parameters during init.
		applet.setStub(this);
		page.add(applet);
		page.setBounds(0, 0, 400, 120);
		page.setVisible(true);
		applet.init();
		applet.start();
		return this;
	}

	// the applet's graph windows, once all of them are loaded and synchronised
	List<GraphApplet> graphs(int n)
	{
		// Waits for exactly n windows, all synchronised and the first with crosshair on, then lets
		// pending events finish; fails after 20 seconds.
		waitFor(() -> graphs().size() == n && graphs().stream().allMatch(g -> g.isSynced) && graphs().get(0).isCross);
		idle();
		return graphs();
	}

	List<GraphApplet> graphs()
	{
		List<GraphApplet> found = new ArrayList<>();
		// Keeps only windows whose multiRef is this host's applet, sorted by my_index, so windows
		// left by other applets are ignored.
		for (Frame f : Frame.getFrames())
			if (f instanceof GraphApplet && ((GraphApplet) f).multiRef == applet)
				found.add((GraphApplet) f);
		found.sort(Comparator.comparingInt(g -> g.my_index));
		return found;
	}

	// the status panel: state, progress and the abort button
	List<String> status()
	{
		List<String> texts = new ArrayList<>();
		collect(applet, texts);
		return texts;
	}

	static void collect(Container c, List<String> texts)
	{
		for (Component k : c.getComponents())
		{
			// Labels and buttons are taken as they are, any other container is searched
			// depth-first, and other components are skipped.
			if (k instanceof JLabel)
				texts.add(((JLabel) k).getText());
			else if (k instanceof AbstractButton)
				texts.add(((AbstractButton) k).getText());
			else if (k instanceof Container)
				collect((Container) k, texts);
		}
	}

	static AbstractButton button(Container c, String text)
	{
		for (Component k : c.getComponents())
		{
			// Returns the first button with that exact text, depth-first, or null if there is
			// none.
			if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()))
				return (AbstractButton) k;
			AbstractButton found = k instanceof Container ? button((Container) k, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	String lang(int i)
	{
		return applet.langStrings[i];
	}

	// a click of the user on the graph area: press, release, click
	static void click(GraphApplet g, int x, int y, int modifiers)
	{
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
			mouse(g, id, x, y, modifiers);
	}

	static void mouse(GraphApplet g, int id, int x, int y, int modifiers)
	{
		// Runs on the event thread with a click count of 1; the button is BUTTON1 whenever
		// BUTTON1_MASK is set, otherwise BUTTON3. idle then lets the handlers' follow-up events
		// run.
		ui(() -> g.thisGraph.dispatchEvent(new MouseEvent(g.thisGraph, id, System.currentTimeMillis(), modifiers, x, y, 1, false,
			(modifiers & MouseEvent.BUTTON1_MASK) != 0 ? MouseEvent.BUTTON1 : MouseEvent.BUTTON3)));
		idle();
	}

	static void key(GraphApplet g, int code)
	{
		// Calls keyPressed directly instead of dispatching the event, so focus plays no part.
		ui(() -> g.keyPressed(new KeyEvent(g, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
		idle();
	}

	// the user types the file's path in the file dialog's name field and presses Enter
	static void answerFile(Path file) throws Exception
	{
		FileDialog fd = (FileDialog) window(FileDialog.class, null);
		Robot r = new Robot();
		r.setAutoDelay(20);
		r.delay(300);
		// Clicks at the middle of the dialog's width and 84% of its height, where the name field
		// is taken to be, then types the path followed by Enter.
		r.mouseMove(fd.getX() + fd.getWidth() / 2, fd.getY() + fd.getHeight() * 84 / 100);
		r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		for (char c : (file + "\n").toCharArray())
		{
			r.keyPress(KeyEvent.getExtendedKeyCodeForChar(c));
			r.keyRelease(KeyEvent.getExtendedKeyCodeForChar(c));
		}
		waitFor(() -> !fd.isShowing());
		// and the menu's handler, which goes on once the dialog hides, is through
		idle();
	}

	static Window window(Class<?> kind, String title)
	{
		waitFor(() -> find(kind, title) != null);
		return find(kind, title);
	}

	static Window find(Class<?> kind, String title)
	{
		// A title is compared only when one is given, and then the window is cast to Dialog.
		for (Window w : Window.getWindows())
			if (kind.isInstance(w) && w.isShowing() && (title == null || title.equals(((Dialog) w).getTitle())))
				return w;
		return null;
	}

	static void ui(Runnable r)
	{
		try
		{
			// invokeAndWait waits for r and everything queued before it; checked exceptions are
			// rethrown unchecked so the calling test fails.
			EventQueue.invokeAndWait(r);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	// for what opens a modal dialog
	static void later(Runnable r)
	{
		EventQueue.invokeLater(r);
	}

	// lets the events in the queue, and those they post, run
	static void idle()
	{
		// Each empty round trip waits for everything queued before it, so four of them also run
		// events posted up to three levels deep.
		for (int i = 0; i < 4; i++)
			ui(() -> { });
	}

	static void waitFor(BooleanSupplier done)
	{
		// Polls every 50 ms with a 20-second deadline; the AssertionError fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				throw new RuntimeException(e);
			}
		}
	}

	// closes what the test left open
	void close()
	{
		// Disposes every window in the JVM, not only this host's, so the next test starts with
		// none.
		applet.destroy();
		for (Window w : Window.getWindows())
			w.dispose();
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return getCodeBase(); }
	public URL getCodeBase()
	{
		try
		{
			// The code base, and the document base with it, is the loopback server on the shared
			// port.
			return new URL("http://127.0.0.1:" + port + "/");
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	public String getParameter(String name) { return params.get(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }
	public AudioClip getAudioClip(URL url) { return null; }
	public Image getImage(URL url) { return null; }
	public Applet getApplet(String name) { return null; }
	public java.util.Enumeration<Applet> getApplets() { return null; }
	public void showDocument(URL url) { shown.add(url); }
	public void showDocument(URL url, String target) { shown.add(url); }
	public void showStatus(String status) { }
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return null; }
}
