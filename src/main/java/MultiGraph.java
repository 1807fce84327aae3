/*
 * Drives a data-plotting applet: it fetches localized UI strings from the server it was loaded
 * from, reads applet parameters describing displays and their analog and digital channels,
 * downloads each display's records over HTTP, and stacks one GraphApplet per distinct channel type
 * down the screen. Startup runs in start(), which stops early on missing local-file permission or
 * on abort, then hands the download and graph building to a background thread. After that, the
 * graphs talk to each other through a hidden TextArea: a graph writes a one-letter command,
 * textValueChanged relays it to the other graphs, and commObject carries the extra values that
 * travel with it. The abort button, the close-window navigation and destroy() tear the graphs
 * down.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Both the host panel and the message hub for its graphs: it listens for text changes on the
 * hidden comm area and for its own buttons' action commands.
 */
public class MultiGraph extends Applet implements TextListener,ActionListener
{
	/*****************************
	Costanti
	*****************************/
	private final int MAX_VALUES=80;
	/**
	 * Per-display record limit: data rows are sized MAX_DATA+20, the read loop stops at
	 * MAX_DATA+10 lines, and a server-announced total above it is shown as 36000.
	 */
	private final int MAX_DATA=36000;
	/**
	 * Caps both the number of displays read from DISPNR and the number of graph slots in g.
	 */
	private final int MAX_DISP=25;
	/*****************************
	Variabili 
	*****************************/
	//vettore di oggetti grafici
	private GraphApplet g[]=new GraphApplet[MAX_DISP];
	//numero di grafici da visualizzare
	private int graph_ysize=0;
	//string per la chat di comunicazione tra applet
	private TextArea comm=new TextArea();
	//classe di supporto ai messaggi
	public class commObject
	{
		/**
		 * X and Y extremes that the 's' command applies to every synced graph; the command text
		 * itself carries no values.
		 */
		long dsx,dex;
		float dsy,dey;
		/**
		 * Cursor position copied into the other graphs by the 'k' and 'a' commands.
		 */
		int mouse_x,mouse_y;
		long mouse_x_time;
		/**
		 * Cross state applied to the other graphs by the 'a' command.
		 */
		boolean isCross;
		/**
		 * Index of the graph that sent the current command; graphs whose my_index equals it are
		 * skipped by 'k' and 'a'.
		 */
		int my_id;
		/**
		 * Is false only while an 'a' command is being spread to the other graphs, and true at
		 * every other time.
		 */
		boolean not_first=true;
	}
	/**
	 * One instance shared by the hub and every GraphApplet through init, so the values written by
	 * the sending graph are the ones the relay reads.
	 */
	private commObject cObj=new commObject();
	//etichetta di stato
	private JLabel state;
	//bottone di interruzione
	private JButton abort;
	//flag di uscita prematura
	private int exit_premature=0;

	/**
	 * Taken from the LANG parameter (0 when absent) and passed to every graph.
	 */
	private int param_lang=0;
	/**
	 * Created on every run that gets past the permission check, because the abort handler hides it
	 * even when the version warning was never shown.
	 */
	private JDialog warnVersion;
	private JButton warnJButton;
	private JButton warnAbort;

	/**
	 * Left empty; all setup happens in start().
	 */
	public void init()
	{
	}
	/**
	 * Windows hosts-file locations, tried in this order.
	 */
	private static final String[] winHosts={ 
	"C:\\WINDOWS\\system32\\drivers\\etc\\hosts",
	"C:\\WINNT\\system32\\drivers\\etc\\hosts",
	"C:\\WINDOWS\\hosts"};
	public static final int MAX_LANG_STRINGS=100;
	/**
	 * Filled in reply-line order by start(); the indices used in this class line up with the
	 * requested keys after the first one, e.g. 2 is the continue button, 3 abort, 12 the warning
	 * title and 42 the permission message. Entries stay null if the fetch fails.
	 */
	public String[] langStrings = new String[MAX_LANG_STRINGS];
	//stringa di informazione di stato
	private JLabel progress= new JLabel("0    /    0",JLabel.CENTER);
	/**
	 * sysname, sysdesc and the page ratios come from applet parameters and are handed unchanged to
	 * every graph.
	 */
	public String sysname="";
	public String sysdesc="";
	public int x_page_ratio=0;
	public int y_page_ratio=0;
	/**
	 * Set in start() so the download thread, where this is the Thread, can hand the applet to each
	 * graph as multiRef; cleared on abort.
	 */
	public MultiGraph mySelf;
	private JDialog waitWindow;

	/**
	 * Defaults only; start() overwrites both with the real screen size before any layout uses
	 * them.
	 */
	private int screenX=800;
	private int screenY=600;

	private GridLayout gr_lo_0_1 = new GridLayout(0,1);
	private Color blu_chiaro = new Color(0x6593b1);
	/**
	 * Either empty or ":port", so every URL built from the code base host keeps a non-default
	 * port.
	 */
	public String strPort="";
	
	/**
	 * Order matters: language strings first (every label depends on them), then the permission
	 * probe, parameters, layout, the Windows hosts entry and the version warning, and only then
	 * the download thread.
	 */
	public void start()
	{
		String langStr = "en";
		if (getParameter("LANGSTR") != null)
			langStr = getParameter("LANGSTR");

		// getPort() returns -1 when the code base URL has no explicit port, so strPort stays
		// empty.
		int port=getCodeBase().getPort();	
		if (port >0)
		strPort=":"+String.valueOf(port);
		
		try
		{			
			URL url = new URL("http://" + getCodeBase().getHost() + strPort +
				 "/cgi-bin/getlang.cgi");
			URLConnection conn = url.openConnection();
			// Enables the request body, so the key list below is sent as a POST body to
			// getlang.cgi.
			conn.setDoOutput(true);
			PrintWriter out = new PrintWriter(conn.getOutputStream());
			String strLangType = "applet-graph|" +
		"OLDJVMVER1|" +
		"OLDJVMVER2|" +
		"CONTINUE-BUT|" +
		"ABORT-BUT|" +
		"GRAPHLOADED|" +
		"RECNRLOADED|" +
		"CLOSEALL|" +
		"RECNRSMALL|" +
		"NETWORKERR|" +
		"ERRRETRY|" +
		"EXITSTR|" +
		"DOWNLOADING|" + 
		"WARNING|" +
		"CALCRECNR|" +
		"DOWNDEVICE|" +
		"MENU-TOOLS|" +
		"MENU-SCALE|" +
		"MENU-SYNC|" +
		"MENU-GRID|" +
		"MENU-RESETSIZE|" +
		"MENU-MANUALSIZE|" +
		"MENU-LEGENDA|" +
		"MENU-PRINT|" +
		"MENU-SAVE|" +
		"MENU-LOAD|" +
		"SETGSIZE|" +
		"MINX|" +
		"MAXX|" +
		"MINY|" +
		"MAXY|" +
		"CANCELBUT|" +
		"INVALIDINT|" +
		"FILEOP|" +
		"FILEERR|" +
		"HELP|" +
		"BACKGROUND|" +
		"DEVOFF|" +
		"DEVNOL|" +
		"DEVSTOP|" +
		"CLOSE|" +
		"MINX-US|" +
		"MAXX-US|" +
		"JVMPERMISS|"+
		"CROSS|" +
		"VALAVGMENU|" +
		"DISABLEAVG|" +
		"AVGPARAM|" +
		"AVGCALCTIME|" +
		"AVGCALCTYPE|" +
		"AVGSELALL|" +
		"AVGDESALL|" +
		"AVGCALC|" +
		"AVGCLOSE|"+
		"AVGSQUARE|"+
		"AVGLINE|"+
		"AVGAREA|" +
		"COLNONE|" +
		"COLBLUE|" +
		"COLYELLOW|" +
		"COLRED|" +
		"COLPINK|" +
		"COLGREEN|" +
		"COLORANGE|" +
		"COLMAGENTA|" +
		"COLCYAN|" +
		"SEPERROR|"+
		"SERERRORMSG|"+
		"MENU_SEPA|"+
		"MENU_SEPAOFF|"+
		"MEASSEPAWIN|"+
		"SEPAWLABEL|"+
		"SEPA_HB|"+
		"SEPA_LB|"+
		"SEPAWCOLLAB|"+
		"SEPA_UPCOL|"+
		"SEPA_MIDCOL|"+
		"SEPA_LOWCOL|"+
		"SEPA_APPLY|"+
		"FSMON|"+
		"FSMACTIVE|";
			// Single-line request body: "LANGTEXT=", the language code, then the pipe-separated
			// keys.
			out.println("LANGTEXT=" + langStr + "|" + strLangType);			
			out.close();

			// risposta letta in UTF-8
			Charset charset = Charset.forName("UTF-8");
			// The reply is decoded as UTF-8 so accented labels survive regardless of the platform
			// charset.
			InputStreamReader isr = new InputStreamReader(conn.getInputStream(), charset);
			BufferedReader in = new BufferedReader(isr);

			String strLang;
			int stringIdx = 0;

			// One label per reply line; a reply of more than MAX_LANG_STRINGS lines ends the loop
			// through the exception caught below, keeping the lines already read.
			while ((strLang = in.readLine()) != null)
				langStrings[stringIdx++] = strLang;
  
			in.close();
		}
	    catch (Exception e) 
        {
        	// A failed fetch is only logged; startup goes on with null labels.
        	System.err.println(e);
        }		

		Dimension scr_dim=Toolkit.getDefaultToolkit().getScreenSize();
		screenX=scr_dim.width;
		screenY=scr_dim.height;

		try
		{
			// Reading the working directory's absolute path needs local file permission; where it
			// is refused, the catch below shows the permission message and start() ends.
			File f=new File("."); 
			String drive=f.getAbsolutePath().substring(0,f.getAbsolutePath().length()-1);
		}
		// Verifica disponibilità accesso locale
		catch (Exception ee)
    	{	
			// The dialog is modal, so setVisible(true) below blocks here until it is dismissed
			// through the "evmw" button.
			waitWindow = new JDialog(new JFrame(),langStrings[12],true);
			waitWindow.getContentPane().setBackground(blu_chiaro);
			waitWindow.getContentPane().setForeground(Color.black);
			waitWindow.setBounds ( screenX/2-300, screenY/2-65, 600,130);
			waitWindow.getContentPane().setLayout(gr_lo_0_1);
			JLabel jl=new JLabel(langStrings[42],JLabel.CENTER);
			waitWindow.add(jl);
			Panel first=new Panel();
			JButton ok=new JButton (langStrings[2]);
			ok.setActionCommand("evmw");
			ok.addActionListener( this );
			first.add(ok);
			waitWindow.add(first);
			waitWindow.setVisible(true);
			return;
		}
		progress.setOpaque(false);
		mySelf=this;

		// LANG is parsed without a fallback; an absent parameter gives 0.
		String l=getParameter("LANG");
		if (l!=null)
			param_lang=Integer.valueOf(l);
		else
			param_lang=0;
		// XPAGEDIM and YPAGEDIM fall back to 0 when they are not integers.
		if (getParameter("XPAGEDIM")!=null)
		{
			try
			{
				x_page_ratio=Integer.parseInt(getParameter("XPAGEDIM"));
			}
			catch (Exception e)
			{
				System.err.println("XPR: "+e);
				x_page_ratio=0;
			}
		}
		if (getParameter("YPAGEDIM")!=null)
		{
			try
			{
				y_page_ratio=Integer.parseInt(getParameter("YPAGEDIM"));
			}
			catch (Exception e)
			{
				System.err.println("YPR: "+e);
				y_page_ratio=0;
			}
		}
		if (getParameter("SYSNAME")!=null)
			sysname=getParameter("SYSNAME");
		if (getParameter("SYSDESC")!=null)
			sysdesc=getParameter("SYSDESC");

		//bottoni warning
		warnJButton = new JButton(langStrings[2]);
		warnAbort = new JButton(langStrings[3]);
		// The abort button starts with the abort label; the download thread later relabels it to
		// close-all on success or exit on error.
		abort = new JButton(langStrings[3]);
		//etichetta di ticker
		state=new JLabel(langStrings[11],JLabel.CENTER);
		state.setOpaque(false);

		//SFONDO GENERALE
		setBackground(blu_chiaro);

		//impostazione parametri browser
		setLayout(new GridBagLayout());
		// Single status column (state, progress, abort) placed in the one GridBag cell, which
		// stretches to fill the applet.
		Panel p2=new Panel();
		p2.setLayout(new GridLayout(3,1));
		p2.add(state);
		p2.add(progress);
		abort.setBackground(new Color(0xd6d6d6));
		abort.setActionCommand("abort");
		abort.addActionListener( this );
		p2.add(abort);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;          
		c.gridwidth = 1;
		c.gridheight = 1;       
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.CENTER;
		c.weightx = 1.0;
		c.weighty = 1.0;
		add(p2, c);

		// On Windows, makes sure a hosts line "<host>\t\txweb-server.<host>\r\n" exists for the
		// code base host h, so the name xweb-server.h resolves to h.
		if (System.getProperty("os.name").indexOf("Windows")!=-1)
		{
			int write_string=1;
			String my_hostaddr=getCodeBase().getHost();
			String str_w="\t\txweb-server."+my_hostaddr;
			str_w=my_hostaddr+str_w+"\r\n";
			// Stops at the first file that could be read: either a line already contains the host,
			// or the line was appended. An unreadable or missing file throws, and the next path is
			// tried.
			for(int w_idx=0;w_idx<3 && write_string==1;w_idx++)
			{
				try
				{
					FileReader hosts=new FileReader(winHosts[w_idx]);
	        BufferedReader in = new BufferedReader(hosts);
					String line;
					while ((line = in.readLine()) != null)
					{
						// Substring match on the whole line, so any line mentioning the host,
						// commented or not, counts as present.
						int str=line.indexOf(my_hostaddr); 
						if(str!=-1)
						{
							write_string=0;
						}
					}
					in.close();
					hosts.close();
					if(write_string==1)
					{
						FileWriter hosts_w=new FileWriter(winHosts[w_idx],true);
						hosts_w.write(str_w,0,str_w.length());
						hosts_w.close();
						write_string=0;
					}
				}
				catch(Exception hostE)
				{
				}
			}
			// If no listed file could be read, the line is appended to the last path; FileWriter
			// in append mode creates the file if it does not exist.
			if(write_string==1)
			{
				try
				{
					FileWriter hosts_w=new FileWriter(winHosts[2],true);
					hosts_w.write(str_w,0,str_w.length());
					hosts_w.close();
				}
				catch(Exception hostE)
				{
				}
			}
		}

		// Built here for both branches; it is filled and shown only for the old-JVM case.
		warnVersion=new JDialog(new Frame(),langStrings[12],true);
		// Version check is a plain string comparison, so it is lexicographic rather than numeric.
		if (System.getProperty("java.vendor").equals("Microsoft Corp.")&&
			 System.getProperty("java.version").compareTo("1.1.4")<0)
		{
			warnVersion.setBackground(blu_chiaro);
			warnVersion.setBounds (scr_dim.width/2-175, scr_dim.height/2-75, 350,150);
			warnVersion.setLayout(new GridLayout(3,1));
			warnVersion.add(new JLabel(langStrings[0],JLabel.CENTER));
			warnVersion.add(new JLabel(langStrings[1],JLabel.CENTER));
			Panel p3=new Panel();
			
			warnJButton.setActionCommand("cont");
			
			warnJButton.addActionListener( this );
			warnAbort.setActionCommand("abort");
			warnAbort.addActionListener( this );
			p3.add(warnJButton);
			p3.add(warnAbort);
			warnVersion.add(p3);
			// Modal, so start() waits until "cont" or "abort" closes it; abort sets
			// exit_premature, which is checked next.
			warnVersion.setVisible(true);
		}

		if (exit_premature==1)
		{
			return;
		}
		// attaccata String di comunicazione, con un tracciatore di eventi
		comm.addTextListener( this );
		add(comm);
		comm.setVisible(false);
		//CONNESSIONE AL SERVER E RICEZIONE VALORI.. ETC
		(new Thread()
		{
			public void run()
			{
				// Raw reply lines per display; row i holds display i's records.
				String data[][]=new String[MAX_DISP][MAX_DATA+20];
				String line;
				int n_readed=0;
				String disp_name[]=new String[MAX_DISP];
				
				// Analog channel arrays are flat across all displays: A_ID_PR counts entries so
				// far, a_set_disp gives each entry's display, and a_set_local its position within
				// that display.
				int a_set_id[]=new int[MAX_VALUES];
				int a_set_local[]=new int[MAX_VALUES];
				String a_set_text[]=new String[MAX_VALUES];
				String a_set_um[]=new String[MAX_VALUES];
				int a_set_type[]=new int[MAX_VALUES];
				int a_set_disp[]=new int[MAX_VALUES];
				Color a_set_color[]=new Color[MAX_VALUES];
				// Channel count per display; zeroed when that display's download fails.
				int n_a_set[]=new int[MAX_DISP];
				// numero di record letti per display
				int n_readed_disp[]=new int[MAX_DISP];
				// numero totale di analogiche
				int A_ID_PR=0;

				int d_set_id[]=new int[MAX_VALUES];
				String d_set_text[]=new String[MAX_VALUES];
				int d_set_type[]=new int[MAX_VALUES];
				int d_set_opt[]=new int[MAX_VALUES];
				int d_set_local[]=new int[MAX_VALUES];
				int d_set_disp[]=new int[MAX_VALUES];
				Color d_set_color[]=new Color[MAX_VALUES];
				int n_d_set[]=new int[MAX_DISP];
				// numero totale di digitali
				int D_ID_PR=0;

				int i;
				
				String time_zone=getParameter("TimeZone");
				if (time_zone == null)
				{
					time_zone = "CET"; // Central Europe
				}
				boolean done=false;
				Date time=new Date();
				String[] listaTZ = TimeZone.getAvailableIDs();
				System.err.println("Passato TZ: " + time_zone);

				// Picks a zone whose short display name (DST-aware) equals the TimeZone parameter;
				// scanning runs from the end of the ID list and the first match wins.
				for (int k=listaTZ.length-1; k>=0 && !done; k--)
				{
					TimeZone tz = TimeZone.getTimeZone(listaTZ[k]);
					if (tz.getDisplayName(tz.inDaylightTime(time),TimeZone.SHORT).equals(time_zone))
					{
						done=true;
						int off_hours;
						// Worked example: raw offset 3600000 ms gives 1 hour and 0 minutes; in
						// daylight time it becomes 2, so the log shows "GMT+02:00". For -5 hours
						// it shows "GMT-05:00".
						off_hours=tz.getRawOffset()/(3600*1000);
						int off_min;
						off_min=Math.abs(tz.getRawOffset()/(60*1000))%60;
						if (tz.inDaylightTime(time)) off_hours++;
						// stringa GMT+hh:mm usata solo per il log
						String c1="";
						if (off_hours>=0) c1="+";
						String c2="";
						if (off_hours<0) c2="-";
						String quickMinutes="";
						if (off_hours<10 && off_hours>-10)
							quickMinutes="0";
						String quickHours=quickMinutes+Math.abs(off_hours);
						quickMinutes="";
						if (off_min<9)
							quickMinutes="0";
						quickMinutes=quickMinutes+off_min;
						time_zone="GMT"+c1+c2+quickHours+":"+quickMinutes;

						System.err.println("Pre modifica: "+time_zone);

						// The GMT string is only logged; the graphs receive the zone ID itself.
						// With no match, the parameter text is passed through unchanged.
						time_zone=listaTZ[k];
						System.err.println("Timezone (including DST) converted to: "+time_zone);
					}
				}

				String StartTime=getParameter("StartTime");
				String EndTime=getParameter("EndTime");

				String us_date=getParameter("DATETYPE");
				
				// Selects the server protocol: 3000 posts an xjstat command, 300 uses a GET query
				// and 500 posts the same query; any other value opens no connection.
				String res=getParameter("Xweb");
				int xwebModel=3000;
				if (res!=null)
				{
					xwebModel=Integer.valueOf(res);
				}
				else
					xwebModel=3000;
				int date_type=0;
				if (us_date!=null)
				{
					if (us_date.equals("us"))	
						date_type=1;
				}
				// DISPNR must be present and numeric; otherwise the thread ends here.
				int d_nr=Integer.parseInt(getParameter("DISPNR"));
				String mask;
				String uid;
				int p_xtime=0;
				int p_dim=0;
				int p_dim_comulativa=0;
				for(i=0;i<d_nr && i<MAX_DISP;i++) //ciclo sul numero di display
				{
					int local_idx=0;
					disp_name[i]=getParameter(i+"-DispName");
					if (disp_name[i]==null)
					{
						disp_name[i]="";
					}
					else
					{
						// Device address padded to three digits: "7" becomes "007", "42" becomes
						// "042".
						String dadd=getParameter(i+"-DADDR");
						if (dadd.length()==1) dadd="00"+dadd;
						if (dadd.length()==2) dadd="0"+dadd;
						disp_name[i]=dadd+" "+disp_name[i];
					}
					uid=getParameter(i+"-UID");
					mask=getParameter(i+"-Mask");
					int set_ana=0;
					int a_idx=A_ID_PR;
					String my_col_string;
					// Analog channels are numbered from 0 until the first missing color parameter;
					// the color is "#rrggbb" with the first character dropped and the rest read as
					// hex.
					while ((my_col_string=getParameter(i+"-Col-AN-"+(set_ana)))!=null)
					{
						a_set_color[a_idx]=new Color(Integer.valueOf(my_col_string.substring(1),16).intValue());
						a_set_id[a_idx]=Integer.valueOf(getParameter(i+"-Col-AN-ID-"+(set_ana))).intValue();
						a_set_local[a_idx]=local_idx;
						local_idx++;
						a_set_disp[a_idx]=i;
						//gestione ID con maschere efficiente
						if (xwebModel==300||xwebModel==500)
						{
							int g_n=0;
							for(int t_n=0;t_n<=mask.indexOf(a_set_id[a_idx]+"|");t_n++)
							{
								if (mask.charAt(t_n)=='|')
								{
									g_n++;
								}
							}
							a_set_id[a_idx]=g_n;
						}
						a_set_type[a_idx]=Integer.valueOf(getParameter(i+"-Col-AN-W-"+(set_ana))).intValue();
						a_set_text[a_idx]=getParameter(i+"-Col-AN-L-"+(set_ana));
						a_set_um[a_idx]=getParameter(i+"-Col-AN-UM-"+(set_ana));
						set_ana++;
						a_idx++;
					}
					// Display i's analog entries are always the last n_a_set[i] of the flat
					// arrays, which the ID-list building below relies on.
					n_a_set[i]=set_ana;
					A_ID_PR+=set_ana;
					set_ana=0;
					int d_idx=D_ID_PR;
					local_idx=0;
					// Digital channels follow the same numbering; the optional DISP value picks
					// which group the channel is requested in, and it stays 0 when absent.
					while ((my_col_string=getParameter(i+"-Col-ST-"+(set_ana)))!=null)
					{
						d_set_color[d_idx]=new Color(Integer.valueOf(my_col_string.substring(1),16).intValue());
						d_set_id[d_idx]=Integer.valueOf(getParameter(i+"-Col-ST-ID-"+(set_ana))).intValue();
						String temp=getParameter(i+"-Col-ST-DISP-"+(set_ana));
						d_set_disp[d_idx]=i;
						if (temp!=null)
							d_set_opt[d_idx]=Integer.parseInt(temp);
						//gestione ID con maschere efficiente
						if (xwebModel==300||xwebModel==500)
						{
							int g_n=0;
							for(int t_n=0;t_n<=mask.indexOf(d_set_id[d_idx]+"|");t_n++)
							{
								if (mask.charAt(t_n)=='|')
								{
									g_n++;
								}
							}
							d_set_id[d_idx]=g_n;
						}
						d_set_local[d_idx]=local_idx;
						local_idx++;
						d_set_type[d_idx]=Integer.valueOf(getParameter(i+"-Col-ST-W-"+(set_ana))).intValue();
						d_set_text[d_idx]=getParameter(i+"-Col-ST-L-"+(set_ana));
						set_ana++;
						d_idx++;
					}
					n_d_set[i]=set_ana;
					D_ID_PR+=set_ana;
	
					BufferedReader in=null;
					// contatore per l'indicatore di download
					int download_counter=0;
					String user_audit="0";
					try
					{
						download_counter=0;
						String db_index_str=Integer.valueOf(getParameter("DenGraph")!=null?getParameter("DenGraph"):"900").toString();
						// Builds the xjstat request for this display; every empty ID list is sent
						// as "-" so the field count stays fixed.
						if (xwebModel==3000)
						{
							
							String choosen_db=getParameter("DB_USED");
							// Only database "6", "7" or "8" is accepted; anything else, or no
							// value, becomes "6".
							if (choosen_db==null||
								(!choosen_db.equals("6")&&!choosen_db.equals("7")&&!choosen_db.equals("8")))
								choosen_db="6";
								
								
							user_audit=getParameter("USE_MEDIA");
							if (user_audit==null)
								user_audit="0";
							
							db_index_str=getParameter("DenGraph");
							if (db_index_str==null)
								db_index_str="900";
							String f_r="-";
							String f_ofs="-";
							String f_imp="-";
							String f_alim="-";
							String f_ofra="-";
							String global_sr=getParameter("SKIP_RECORD");
							if (global_sr==null)
								global_sr="0";
							// Analog IDs of display i joined with "/", e.g. IDs 4 and 7 give
							// "4/7". The last flat entry is appended without a check because, with
							// n_a_set[i]>0, it belongs to display i.
							if (n_a_set[i]>0)
							{
								String ids_assegnati="";
								int t_idx=0;
								for(t_idx=0;t_idx<A_ID_PR-1;t_idx++)
								{
									if (a_set_disp[t_idx]==i)
									ids_assegnati=	ids_assegnati+
												 										 a_set_id[t_idx]+"/";
								}								
								ids_assegnati=ids_assegnati+
															a_set_id[t_idx];
								
								f_r=ids_assegnati;	
							}
							// Digital IDs are split by group: 0 goes to f_ofs, 33 to f_alim, 99 to
							// f_imp and 66 to f_ofra; other values are not requested. The last
							// entry is handled after the loop, then trailing "/" is trimmed and
							// empty lists become "-".
							if (n_d_set[i]>0)
							{
								f_alim="";
								f_ofs="";
								f_ofra="";
								f_imp="";
								int t_idx=0;
								for(t_idx=0;t_idx<D_ID_PR-1;t_idx++)
								{
									if (d_set_disp[t_idx]==i)
									{
										if (d_set_opt[t_idx]==0)
										{
									 		f_ofs=	f_ofs+
																		d_set_id[t_idx]+"/";
									 	}
									 	else if (d_set_opt[t_idx]==33)
									 	{
									 		f_alim=	f_alim+
																		d_set_id[t_idx]+"/";
									 	}
									 	else if (d_set_opt[t_idx]==99)
									 	{
									 		f_imp=	f_imp+
																		d_set_id[t_idx]+"/";
									 	}
									 	else if (d_set_opt[t_idx]==66)
									 	{
									 		f_ofra=	f_ofra+
																		d_set_id[t_idx]+"/";
									 	}
									}
								}
								if (d_set_disp[t_idx]==i)
								{
									if (d_set_opt[t_idx]==0)
									{
								 		f_ofs=	f_ofs+
																	d_set_id[t_idx]+"/";
								 	}
								 	else if (d_set_opt[t_idx]==66)
								 	{
								 		f_ofra=	f_ofra+
																	d_set_id[t_idx]+"/";
								 	}
								 	else if (d_set_opt[t_idx]==33)
								 	{
								 		f_alim=	f_alim+
																	d_set_id[t_idx]+"/";
									}
									else if (d_set_opt[t_idx]==99)
									{
									  f_imp=	f_imp+
																 			d_set_id[t_idx]+"/";
									}
							  }
								if (f_ofs.endsWith("/")) f_ofs=f_ofs.substring(0,f_ofs.length()-1);
								if (f_imp.endsWith("/")) f_imp=f_imp.substring(0,f_imp.length()-1);
								if (f_alim.endsWith("/")) f_alim=f_alim.substring(0,f_alim.length()-1);
								if (f_ofra.endsWith("/")) f_ofra=f_ofra.substring(0,f_ofra.length()-1);
								if (f_ofs.equals("")) f_ofs="-";
								if (f_ofra.equals("")) f_ofra="-";
								if (f_alim.equals("")) f_alim="-";
								if (f_imp.equals("")) f_imp="-";
							}

							// Per-display STARTTIME, ENDTIME, Density and SKIP_RECORD override the
							// global values, for model 3000 only.
							String t_StartTime=StartTime;
							String t_EndTime=EndTime;
							String t_den_graph=db_index_str;
							String t_sr=	global_sr;

							//transformo i vari parametri globali nello specifico qualora esistino
							if (getParameter(i+"-STARTTIME")!=null)
								t_StartTime=getParameter(i+"-STARTTIME");
							if (getParameter(i+"-ENDTIME")!=null)
								t_EndTime=getParameter(i+"-ENDTIME");
							if (getParameter(i+"-Density")!=null)
								t_den_graph=getParameter(i+"-Density");
							if (getParameter(i+"-SKIP_RECORD")!=null)
								t_sr=getParameter(i+"-SKIP_RECORD");
							String record_nr="36000";
							if (getParameter(i+"-NRECORD")!=null)
							{
								record_nr=getParameter(i+"-NRECORD");
							}
							// Space-separated fields: database (followed directly by "1"), "2",
							// UID, start, end, density, analog IDs, then f_ofs, f_imp, f_ofra and
							// f_alim in that order, record count and skip value.
							String xjstat_str="xjstat "+choosen_db+
																"1 2 "+uid+" "+
																t_StartTime+" "+
																t_EndTime+" "+
																t_den_graph+" "+
																f_r+" "+
																f_ofs+" "+
																f_imp+" "+
																f_ofra+" "+
																f_alim+" "+
															 	record_nr+" "+
															 	t_sr;
	
							System.err.println(xjstat_str);
							URL win=new URL("http://"+getCodeBase().getHost()+strPort+"/cgi-bin/nph-graphdata.cgi");
							URLConnection ces=win.openConnection();
							ces.setDoOutput(true);
							PrintWriter out=new PrintWriter(ces.getOutputStream());
							out.println(xjstat_str);
							out.close();
							in=new BufferedReader(new InputStreamReader(ces.getInputStream()));
						}						
						else if (xwebModel==300)
						{
							// Model 300 sends the global times and density with the mask as a GET
							// query.
							URL win=new URL("http://"+getCodeBase().getHost()+strPort+"/cgi-bin/xweb300?pg=15&UID="+uid+
							"&StartTime="+StartTime+"&EndTime="+EndTime+"&Mask="+mask+"&Density="+db_index_str);

							URLConnection ces=win.openConnection();
							in=new BufferedReader(new InputStreamReader(ces.getInputStream()));
						}
						else if (xwebModel==500)
						{
							// Model 500 posts the same query string as a request body.
							URL win=new URL("http://"+getCodeBase().getHost()+strPort+"/cgi-bin/viewLog.cgi");
							URLConnection ces=win.openConnection();
							String temp="pg=15&UID="+uid+
							"&StartTime="+StartTime+"&EndTime="+EndTime+"&Mask="+mask+"&Density="+db_index_str;
							ces.setDoOutput(true);
							PrintWriter out=new PrintWriter(ces.getOutputStream());
							out.println(temp);
							out.close();
							in=new BufferedReader(new InputStreamReader(ces.getInputStream()));
						}
						n_readed=0;
						// numero di record attesi, mostrato nell'indicatore di download
						String total;
						if (xwebModel!=3000)
						{
							// la prima riga contiene il numero di record, senza zeri e spazi iniziali
							for(total=in.readLine();total.length()>1&&(total.substring(0,1).equals("0")||total.substring(0,1).equals(" "));total=total.substring(1))
							{
							}
							if (Integer.valueOf(total).intValue()>MAX_DATA)
								total="36000";
						}
						else
						{
							// For model 3000, the expected total comes from NRECORD or the
							// per-display value; the valueOf call below only validates it, and a
							// bad number goes to the catch.
							total=getParameter("NRECORD");
							if (total==null)
								total="36000";
							if (getParameter(i+"-NRECORD")!=null)
								total=getParameter(i+"-NRECORD");
							// verifica che il numero di record sia valido
							Integer.valueOf(total).intValue();
						}
						String dadd=getParameter(i+"-DADDR");
						if (dadd.length()==1) dadd="00"+dadd;
						if (dadd.length()==2) dadd="0"+dadd;
						state.setText(langStrings[14]+"Addr: "+dadd);
						// Blank lines and lines starting with "Content" (response headers) are
						// skipped and do not count; reading stops at end of stream, at MAX_DATA+10
						// lines or on abort.
						while((line=in.readLine())!=null && n_readed<MAX_DATA+10 &&
									exit_premature==0)
						{
							if (line.equals("")) continue;
							if (line.startsWith("Content")) continue;
							data[i][n_readed]=line;
							progress.setText(download_counter+"/"+total);
							n_readed++;
							download_counter++;
						}
						// After an abort, the thread ends without building any graph.
						if (exit_premature==1) return;

						// A complete download ends with "LOADOK"; that marker is dropped from the
						// count. With no lines at all, index -1 throws and the error branch in the
						// catch runs.
						if (data[i][n_readed-1].equals("LOADOK"))
						{
							state.setText(langStrings[4]);
							progress.setText(langStrings[5]+" "+(n_readed-1));
							abort.setText(langStrings[6]);
							n_readed--;
						}
						else 
						{
							System.err.println("Errore perche' non ho preso LOADOK");
							if ("".equals(data[i][n_readed+1]))
							{
							}
						}
						// Fewer than two records counts as empty: the display keeps its graphs but
						// they get zero channels.
						if (n_readed<2)
						{
							System.err.println("Errore troppe poche stringhe");
							state.setText(langStrings[7]);
							n_a_set[i]=0;
							n_d_set[i]=0;
						}
						n_readed_disp[i]=n_readed;
						in.close();
					}
				  catch(Exception e)
				  {
				    System.err.println("Errore per eccezione:"+e);
				    state.setText(langStrings[8]);
				    progress.setText(langStrings[9]);
				    abort.setText(langStrings[10]);
				    System.err.println(e);
				    n_a_set[i]=0;
				    n_d_set[i]=0;
				  }
				  finally
				  {
				    // in may still be null if the connection failed; that exception is swallowed.
				    try
				    {
				      in.close();
				    }
				    catch(Exception ce)
				    {
				    }
				  }
				}

				int m1=0;
				//conto il numero di grafici richiesti
				if (A_ID_PR>0)
				{
					// One graph per distinct type in use: analog types 1 to 15, digital 1 to 10.
					// Analog types {1,1,3} plus digital {2} give three graphs.
					for (int tipo=1;tipo<16;tipo++)
					{
						for(int h=0;h<A_ID_PR;h++)
						{
							if (a_set_type[h]!=tipo) continue;
							graph_ysize++;
							break;
						}
					}
				}
				if (D_ID_PR>0)
				{
					for (int tipo=1;tipo<11;tipo++)
					{
						for(int h=0;h<D_ID_PR;h++)
						{
							if (d_set_type[h]!=tipo) continue;
							graph_ysize++;
							break;
						}
					}
				}
				// disegno la parte delle analogiche
				int my_color_array[]=null;
				// indice del grafico corrente
				int current_graph=0;
				// Each type's graph draws the records of the display that owns the first channel
				// of that type, and receives the whole flat channel arrays along with tipo.
				if (A_ID_PR>0)
				{
					for (int tipo=1;tipo<16;tipo++)
					{
						for(int h=0;h<A_ID_PR;h++)
						{
							if (a_set_type[h]!=tipo) continue;
							int temp=a_set_disp[h];

							g[current_graph]=new GraphApplet();
							g[current_graph].multiRef=mySelf;
							// Graphs share the screen height equally and stack downward: 600 px
							// with three graphs gives 200 px each at y 0, 200 and 400.
							g[current_graph].setBounds(0,m1,screenX,screenY/graph_ysize);
							String my_title=null;
							if (getParameter("TIT-GA-"+tipo)!=null)
								my_title=getParameter("TIT-GA-"+tipo);
							else
								my_title="";
							g[current_graph].setTitle(my_title);
							g[current_graph].init(comm,cObj,data[temp],n_readed_disp[temp],a_set_color,n_a_set[temp],
																															a_set_local,false,0,
																															a_set_text,a_set_um,a_set_type,
																															tipo,xwebModel,time_zone,
																															param_lang,my_color_array,disp_name[temp],
																															n_a_set[temp]*9,date_type,A_ID_PR,
																															sysname,sysdesc,x_page_ratio,y_page_ratio,
																															current_graph);
							g[current_graph].repaint();
							g[current_graph].show();

							// Bounds are set again after init and show so the final size is
							// applied once the graph is set up.
							g[current_graph].setBounds(0,m1,screenX,screenY/graph_ysize);
							g[current_graph].repaint();
							m1+=screenY/graph_ysize;
							
							current_graph++;
							break;
						}
					}
				}
				
				//disegno la parte dei digitali
				if (D_ID_PR>0)
				{
					for (int tipo=1;tipo<11;tipo++)
					{
						for(int h=0;h<D_ID_PR;h++)
						{
							if (d_set_type[h]!=tipo) continue;
							int temp=d_set_disp[h];

							g[current_graph]=new GraphApplet();
							g[current_graph].multiRef=mySelf;
							g[current_graph].setBounds(0,m1,screenX,screenY/graph_ysize);
							String my_title=null;
							if (getParameter("TIT-GD-"+tipo)!=null)
								my_title=getParameter("TIT-GD-"+tipo);
							else
								my_title="";
							g[current_graph].setTitle(my_title);
							// Unlike the analog call, the digital graph gets d_set_id in the slot
							// where the analog call passes local indices, with d_set_local passed
							// later.
							g[current_graph].init(comm,cObj,data[temp],n_readed_disp[temp],d_set_color,
																														n_d_set[temp],d_set_id,true,
																														n_a_set[temp]*9,d_set_text,null,
																														d_set_type,tipo,xwebModel,
																														time_zone,
																														param_lang,
																														d_set_local,
																														disp_name[temp],n_a_set[temp]*9,
																														date_type,D_ID_PR,sysname,
																														sysdesc,x_page_ratio,
																														y_page_ratio,current_graph);
							g[current_graph].repaint();
							g[current_graph].show();

							g[current_graph].setBounds(0,m1,screenX,screenY/graph_ysize);
							g[current_graph].repaint();
							m1+=screenY/graph_ysize;
							
							current_graph++;
							break;
						}
					}
				}
				// Sync is switched on for every graph, except for model 3000 with DB_USED "8".
				for(i=MAX_DISP-1;i>=0;i--)
				{
					if (g[i]!=null)
					{
						if (xwebModel==3000)
						{
							String choosen_db=getParameter("DB_USED");
							if (choosen_db==null||!choosen_db.equals("8"))
								g[i].sync.setState(true);
						}
						else
							g[i].sync.setState(true);
					}
				}
				// The cross cursor starts enabled on the first graph.
				g[0].cross.setState(true);
			}
	} ).start();
	}

	/**
	 * Dispatches on the first character of comm; values for 's', 'k' and 'a' come from cObj, which
	 * the sender fills before writing the text.
	 */
	public void textValueChanged (TextEvent e)
	{
		//GESTIONE DELLE ANALOGICHE
		//EVENTO DI +
		if (comm.getText().charAt(0)=='i')
		{
			//trasformo la stringa in un comando da inviare ai vari grafici
			//cmd ind1 ind2
			int ind1=Integer.parseInt(comm.getText().substring(1,2));
			int ind2=Integer.parseInt(comm.getText().substring(3,4));
			for (int i=0;i<MAX_DISP;i++)
			{
				if (g[i]!=null && g[i].isSynced)
					g[i].zoomin(ind1,ind2);
			}
		}
		//EVENTO DI -
		if (comm.getText().charAt(0)=='o')
		{
			//trasformo la stringa in un comando da inviare ai vari grafici
			//cmd ind1 ind2
			int ind1=Integer.parseInt(comm.getText().substring(1,2));
			int ind2=Integer.parseInt(comm.getText().substring(3,4));
			for (int i=0;i<MAX_DISP;i++)
			{
				if (g[i]!=null && g[i].isSynced)
					g[i].zoomout(ind1,ind2);
			}
		}
		//EVENTO DI SINISTRA
		if (comm.getText().charAt(0)=='l')
		{
			for (int i=0;i<MAX_DISP;i++)
			{
				if (g[i]!=null && g[i].isSynced)
					g[i].sl();
			}
		}
		//EVENTO DI DESTRA
		if (comm.getText().charAt(0)=='r')
		{
			for (int i=0;i<MAX_DISP;i++)
			{
				if (g[i]!=null && g[i].isSynced)
					g[i].sr();
			}
		}
		//EVENTO DI SINCHRONIZZAZIONE
		if (comm.getText().charAt(0)=='s')
		{
			// Copies the sender's extremes from cObj into every synced graph.
			long start_x=cObj.dsx;
			long end_x=cObj.dex;
			float start_y=cObj.dsy;
			float end_y=cObj.dey;
			for (int i=0;i<MAX_DISP;i++)
			{
				if (g[i]!=null && g[i].isSynced)
					g[i].setExtremes(start_x,end_x,start_y,end_y);
			}
		}

		//EVENTO DI SINCHRONIZZAZIONE DI ZOOM USER DEFINED
		if (comm.getText().charAt(0)=='x')
		{
			// Format "x <start> <end>": "x 100 250" finds the space at 5, giving start 100 and end
			// 250; the Y extremes are passed as 0.
			int in=comm.getText().indexOf(' ',2);
			long start_x=Long.parseLong(comm.getText().substring(2,in));
			long end_x=Long.parseLong(comm.getText().substring(in+1));
			for (int i=0;i<MAX_DISP;i++)
			{
				if (g[i]!=null && g[i].isSynced)
					g[i].setExtremes(start_x,end_x,0,0);
			}
		}

		//EVENTO MOUSE TEMPO	
		if(comm.getText().charAt(0)=='k')
		{
			// Mirrors the sender's cursor time into every other graph; mousePosY -1 leaves the
			// cursor with no Y position.
			for (int i=0;i<MAX_DISP;i++)
			{
				if (g[i]!=null && g[i].my_index!=cObj.my_id)
				{
					g[i].mousePosX=cObj.mouse_x;
					g[i].mousePosY=-1;
					g[i].act_mouse_x=cObj.mouse_x_time;
					g[i].mustBeRepaintedAll=true;
					g[i].repaint();
				}
			}
		}
		
		//EVENTO CROSS	
		if(comm.getText().charAt(0)=='a')
		{
			// not_first stays false while the other graphs' cross boxes are set, and is restored
			// to true afterwards.
			cObj.not_first=false;
			for (int i=0;i<MAX_DISP;i++)
			{
				if (g[i]!=null && g[i].my_index!=cObj.my_id)
				{
					g[i].cross.setState(cObj.isCross);
					g[i].mousePosX=cObj.mouse_x;
					g[i].mousePosY=-1;
					g[i].mustBeRepaintedAll=true;
					g[i].repaint();
				}
			}
			cObj.not_first=true;
		}

		//EVENTO CHIUSURA DI UN GRAFICO	
		if(comm.getText().charAt(0)=='C')
		{
			// One graph closed; when the count reaches zero, the browser is sent to closew.html.
			graph_ysize--;
			if (graph_ysize==0)
			{
				try
				{
					getAppletContext().showDocument(new URL("http://" + getCodeBase().getHost() + strPort + "/closew.html"));
				} 
			  catch (Exception ex)
			  {
			  }
			}
		}
		// comando eseguito: svuotato perche' lo stesso comando ripetuto generi un nuovo evento
		comm.setText(" ");
	}

	/**
	 * Stopping the applet tears the graphs down as destroy() does.
	 */
	public void stop()
	{
		destroy();
	}

	/**
	 * Lets each graph clean up through exitApp, then clears its slot.
	 */
	public void destroy()
	{
	  for (int i=0;i<MAX_DISP;i++)
		{
			if (g[i]!=null)
			{
				g[i].exitApp();
				g[i]=null;
			}
		}
	}

	public void actionPerformed(ActionEvent action)
	{
		// Comparing with == works here because the commands were set from the same string
		// literals, which Java interns.
		if (action.getActionCommand()=="evmw")
    {
			waitWindow.setVisible(false);
			try
			{
				getAppletContext().showDocument(new URL("http://" + getCodeBase().getHost() + strPort + "/closew.html"));
			} 
		  catch (Exception e)
		  {
		  }
			waitWindow=null;
			return;
    }
    // Sets exit_premature, which the download thread and start() check; then it closes the
    // warning, releases every graph and leaves the page.
    if (action.getActionCommand()=="abort")
		{
			exit_premature=1;
			warnVersion.setVisible(false);
			for (int i=0;i<MAX_DISP;i++)
			{
				if (g[i]!=null)
				{
					g[i].exitApp();
					g[i].multiRef=null;
					g[i]=null;
				}
			}
			mySelf=null;
		  try
      {
        getAppletContext().showDocument(new URL("http://" + getCodeBase().getHost() + strPort + "/closew.html"));
			} 
    	catch (Exception e)
    	{
      }
		}
		// Continue on the version warning: closing the modal dialog lets start() go on.
		if (action.getActionCommand()=="cont")
		{
			warnVersion.setVisible(false);
		}
	}  
  /**
   * Returns fixed credit text.
   */
  public String getAppletInfo()
  {
    return "MultiGraph applet\nby Mario Esempio 2003/2004\nfor Example Company\n";
  }
} //End MultiGraph
