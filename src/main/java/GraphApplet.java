/*
 * Plots up to ten time series in a Swing frame, with X in epoch milliseconds and Y as floats, or
 * as stacked OFF/ON levels in digital mode. init parses raw text records into the dati_* arrays,
 * sets the extents and calls init_local, which builds the menus, the dialogs and the DrawArea
 * panel. DrawArea.update renders every layer into an off-screen image and copies it to the screen.
 * Mouse, key and menu handlers change the shared disp_* viewport and call repaint; when isSynced
 * is set, many actions are instead written as short commands to the comm text area and commObj.
 * multiRef must be set before init, since both setup methods read its langStrings.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Panel;
import java.awt.PrintJob;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.RGBImageFilter;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class GraphApplet extends JFrame implements ActionListener,FocusListener,ItemListener,WindowListener,KeyListener {
	public MultiGraph multiRef;
		
	final int REPEATED_CLICK_TIME = 60; //Timer for repeated click when pressing mouse
	final int REPEATED_CLICK_TIME_FIRST = 500; //Timer for the first repeated click when pressing mouse
	
	/**
	 * Caps the number of series: it sizes the first dimension of every dati_* array, stops the
	 * loading loop in init and limits the legend and the averaging checkboxes.
	 */
	private final int MAX_VALUES_DISPLAYED = 10; //Maximum numbers of values displayed
	
	/**
	 * Count of series loaded; init also uses it as the slot index of the series being parsed, so
	 * it must be 0 when init starts.
	 */
	public int valuesDisplayed = 0; //Number of values displayed
	/**
	 * Pixel bounds of the plot inside DrawArea; repaint rewrites x_end and y_end from the panel
	 * size, and printing swaps all four for page bounds and restores them afterwards.
	 */
	public int x_start = 0;
	public int x_end = 400;
	public int y_start = 0;
	
	public int y_end = 400;
		
	/**
	 * Background shades chosen in update from the dati_valid code of the point before each
	 * interval: 1 uses shadowColor, 3 the _off color, 4 _fsm_on, 5 _fsm, and any other nonzero
	 * code, such as 2, uses _stop; code 0 draws no shade.
	 */
	private final Color shadowColor = new Color(0xEAEAEA),
						 shadowColor_off = new Color(0xCCFFCC),
						 shadowColor_stop = new Color(0xFFCCCC),
						 shadowColor_fsm = new Color(204,255,255),
			 			 shadowColor_fsm_on = new Color(255,255,190);

	private Color blu_scuro = new Color(0x9DB5CD);

	//Coordinates start/end display in graph
	public long disp_start_x;
	/**
	 * Visible X range in epoch milliseconds; every pixel mapping in update, calActPos and the
	 * mouse handlers divides by its span, so start and end must differ.
	 */
	public long disp_end_x;
	/**
	 * Visible Y range in value units; update rounds both ends outward to one decimal each time it
	 * paints.
	 */
	public float disp_start_y;
	public float disp_end_y;
	/**
	 * Snapshot of the viewport taken at the end of init and after loading a file; the reset
	 * command restores it and the separation check derives its limits from it.
	 */
	public long orig_sx; //Backup for reset
	public long orig_ex; //Backup for reset
	public float orig_sy; //Backup for reset
	public float orig_ey; //Backup for reset
	
	/**
	 * Per-series point capacity; each point array gets 20 extra slots beyond it.
	 */
	public int pnt_nr_max = 36000+1;
	
	/**
	 * One point count shared by all series: init resets it for each series, so it ends as the
	 * count of the last one, and every loop in update, the averages and save walks that many
	 * points of each series.
	 */
	public int pnt_read = 0; //Number of points read
	/**
	 * Per-series data indexed [series][point]: X in milliseconds, Y value, and a shade code whose
	 * value at a point colors the interval that follows it.
	 */
	public long dati_x[][] = new long[MAX_VALUES_DISPLAYED][pnt_nr_max+20];
	public float dati_y[][] = new float[MAX_VALUES_DISPLAYED][pnt_nr_max+20];
	public Color dati_color[] = new Color[MAX_VALUES_DISPLAYED];
	public JLabel dati_legenda[] = new JLabel[MAX_VALUES_DISPLAYED];
	public int dati_valid[][] = new int[MAX_VALUES_DISPLAYED][pnt_nr_max+20];
	/**
	 * True for points whose flags mark them as old; update draws the segment reaching such a point
	 * with the thin dotted stroke.
	 */
	public boolean dati_old[][] = new boolean[MAX_VALUES_DISPLAYED][pnt_nr_max+20];
	/**
	 * X range in milliseconds of the last drag rectangle, written by mouseDragged and averaged
	 * over by the area mode of medieDo.
	 */
	public long lastRectStart,lastRectEnd;
	
	// Average values
	public long dati_x_medie[][] = new long[MAX_VALUES_DISPLAYED][pnt_nr_max+20];
	/**
	 * Average polylines built by medieDo: slot v holds dati_x_medie_nr[v] points drawn in
	 * dati_color_medie[v]; medieTotal counts the checkboxes in the averaging dialog and
	 * medieTotalShown the polylines update draws.
	 */
	public float dati_y_medie[][] = new float[MAX_VALUES_DISPLAYED][pnt_nr_max+20];
	public Color dati_color_medie[] = new Color[MAX_VALUES_DISPLAYED];
	public int dati_x_medie_nr[] = new int[MAX_VALUES_DISPLAYED];
	public int medieTotal = 0;
	public int medieTotalShown = 0;
		
	public Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	
	/**
	 * In digital mode series v is stored as Y = 2v for OFF and 2v+1 for ON, so series stack in
	 * bands two units tall and Y zooming and scrolling limits are not applied to them.
	 */
	public boolean graphsDigital; //Digital or Analog graphs?
	public long min_x = 0;	//Initial Start Date
	public long max_x = 0;	//Initial End Date
	public float min_y = 0;	//Initial Min Value
	public float max_y = 0;	//Initial Max Value
	/**
	 * Last pointer pixel position; -1 means none yet, and update then skips that crosshair line.
	 */
	public int mousePosX = -1;
	public int mousePosY = -1;
	
	public String AppTitle;
	public String coTitle;
	
	public boolean isSynced = false;
	public Font appfont_bold = new Font("timesnewroman",Font.BOLD, 11);
	public Font appfont_bold_big = new Font("timesnewroman",Font.BOLD, 12);
	public boolean isGrid = true;
	public boolean isCross = false;
	
	/**
	 * Outgoing command channel: handlers write short texts such as s, l, r, i or o with factor and
	 * quadrant, k, a, x with the X range, and C, while numeric arguments travel in commObj.
	 */
	public TextArea comm; //Communication channel used
	public JDialog legendaWin;
	
	public boolean focusPresent = false; //Indica se la finestra ha il focus
	public boolean justGotFocus = false; //Ignora il primo click dopo aver ottenuto il focus
	public boolean mustBeRepaintedAll = true;
	/**
	 * Press-and-hold state: mousePressed sets repeatedZoom and starts repeatedThread, mouseDragged
	 * and mouseReleased clear repeatedZoom, and mouseClicked returns early when repeatedJust is
	 * set.
	 */
	public boolean repeatedMouse = false;
	public boolean repeatedZoom = false;
	public boolean repeatedJust = false;
	public Thread repeatedThread;
	
	public JDialog manualScale;
	public JDialog errorScale;
	public JDialog errorIO;
	public JDialog bghelpWin;
	
	public JMenuBar mb = new JMenuBar();
	public JMenu tool_menu;
	public JMenu scale_menu;
	public JMenu help_menu;
	public JCheckBoxMenuItem sync;
	public JCheckBoxMenuItem grid;
	public JCheckBoxMenuItem cross;
	public JMenuItem resetJMenu;
	public JMenuItem manualJMenu;
	public JMenuItem legendaJMenu;
	public JMenuItem medieJMenu;
	public JMenuItem offmedieJMenu;
	public JMenuItem sepaJMenu;
	public JMenuItem offsepaJMenu;
	public JMenuItem printJMenu;
	public JMenuItem saveJMenu;
	public JMenuItem loadJMenu;
	public JMenuItem bghelpJMenu;
	/**
	 * Unit shown after values in the title; init sets it to ??? when the series of this graph
	 * carry different units.
	 */
	public String graphsUM = ""; //Units of measures
	
	public TextField aMaxX_h;	//ask Max X (Hour)
	public TextField aMaxX_m;	//ask Max X (Min)
	public TextField aMaxX_s;	//ask Max X (Sec)
	public TextField aMaxX_d;	//ask Max X (Date)
	public TextField aMaxX_k;	//ask Max X (Month)
	public TextField aMaxX_y;	//ask Max X (Year)
	
	public TextField aMinX_h;	//ask Min X (Hour)
	public TextField aMinX_m;	//ask Min X (Min)
	public TextField aMinX_s;	//ask Min X (Sec)
	public TextField aMinX_d;	//ask Min X (Date)
	public TextField aMinX_k;	//ask Min X (Month)
	public TextField aMinX_y;	//ask Min X (Year)
	
	public TextField askMaxY;	//ask Max Y (Value)
	public TextField askMinY;	//ask Min Y (Value)
	
	public JButton okMS;
	public JButton cancelMS;
	public JButton cancelMSE;
	public JButton cancelIOE;
	public String timezone = "";
	
	public MultiGraph.commObject commObj;
	
	/**
	 * 0 orders dates day/month, any other value month/day; createMyDate and the manual-scale
	 * parser both follow it.
	 */
	public int dateType = 0;
	
	public String dispName;
	public String sysname = "";
	public String sysdesc = "";
	
	/**
	 * Print margins as percentages: each side loses that share of half the usable page width or
	 * height.
	 */
	public int x_page_ratio=0;
	public int y_page_ratio=0;

	/**
	 * Data coordinates under the pointer, computed by calActPos and read by the title readout and
	 * the crosshair.
	 */
	public long act_mouse_x=0;
	public float act_mouse_y=0;

	/**
	 * Off-screen image and its Graphics; update recreates both when gg is null or changedSize is
	 * set, and printing nulls them to force a page-sized buffer.
	 */
	public Image buffer;
	public Graphics gg;
	
	/**
	 * Drag rectangle state in pixels: md_x,md_y is the anchor from mousePressed and md_act_* the
	 * current corner from mouseDragged; md_draw stays true after release until a click consumes
	 * it.
	 */
	public boolean md_draw = false; //Mouse Drag Needed..
	public int md_x,md_y; //Mouse DRAG START
	public int md_act_x,md_act_y; //Mouse DRAG actual
	/**
	 * Y data span found in init, replaced by 0.5 when all values are equal; it sets the initial
	 * padding and the separation limits.
	 */
	public float mm_diff=0; //Max - Min
	
	/**
	 * Separation bands: two Y thresholds and three fill colors for above, between and below them,
	 * where null means no fill.
	 */
	public boolean sepActive = false;
	public float sepHigh,sepLow;
	public Color sepC1,sepC2,sepC3;

	/**
	 * One average over a rectangle's X range: a horizontal segment from x0 to x1 at height y0,
	 * colored like series idx.
	 */
	public class AreaPoint {
		public long x0,x1;
		public float y0;
		public int idx;
		public AreaPoint(long x0,long x1,float y0,int idx) {
			this.x0 = x0;
			this.x1 = x1;
			this.y0 = y0;
			this.idx = idx;
		}
	}
	/**
	 * AreaPoints keyed by the string form of areaPoints_id, which counts up per added entry and
	 * returns to 0 when the table is cleared.
	 */
	public Hashtable areaPoints = new Hashtable();
	public int areaPoints_id = 0;
	/**
	 * Dashed strokes with butt caps and bevel joins: 3 px dashes for averages, a 1 px dotted line
	 * for old points and 6 px dashes for the separation lines.
	 */
	Stroke tratteggiato = new BasicStroke(3f, 0, 2, 0f,new float[]{3f,3f},0);
	Stroke tratteggiato_old = new BasicStroke(1f, 0, 2, 0f,new float[]{1f,2f},0);
	Stroke tratteggiatoSep = new BasicStroke(2f, 0, 2, 0f,new float[]{6f,6f},0);
	public DrawArea thisGraph;
	public int param_lang;
	public int my_index;
	public JDialog sepError;

	/**
	 * Plot panel: renders the graph and turns mouse input into selection, zoom and pointer
	 * readout, working entirely through the outer frame's fields.
	 */
	public class DrawArea extends JPanel implements MouseListener, MouseMotionListener {
		public int quadrant;
		public GraphApplet graphApplet = GraphApplet.this;

		/**
		 * Paint goes through update so the whole picture always comes from the off-screen buffer.
		 */
		public void paint(Graphics g) {
			update(g);
		}
		class GetRedFilter extends RGBImageFilter {
			public GetRedFilter() {
				canFilterIndexColorModel = true;
			}		 
			public int filterRGB(int x, int y, int rgb) {                    
				return (0x00FFFFFF & rgb);
			}
		}
		/**
		 * Draws in a fixed order, each layer over the previous: clear, separation bands, status
		 * shading of series 0, grid, series lines, averages, area averages, axes, Y labels, time
		 * labels, drag rectangle, crosshair and print header, then copies the buffer to g.
		 */
		public void update(Graphics g) {
			getColorModel();
			//Costruisco il "Graphics"
			if(gg == null || changedSize) {
				if(isPrinting) buffer = createImage(printing_x,printing_y);
				else {
					buffer = createImage(getSize().width, getSize().height);
					prepareImage(buffer,getSize().width,getSize().height,null);
				}
				buffer.flush();
				gg = buffer.getGraphics();
				changedSize = false;
			}

			// Rounds the Y range outward to tenths and stores it back: an end of 12.34 becomes
			// 12.4 and a start of 3.27 becomes 3.2.
			disp_end_y=(float)Math.ceil((disp_end_y*10))/10.0f;
			disp_start_y=(float)Math.floor((disp_start_y*10))/10.0f;
			
			gg.setPaintMode();
			gg.setColor(Color.white);
			// Clears the plot area, reaching 10 px past x_end.
			gg.fillRect(0,0,x_end+10,y_end);

			int draw = 1;
			int startIdx = 0;
			int pnt = pnt_read;
			
			if(sepActive) {
				// Value-to-pixel mapping used throughout: y = y_end - height*(value-start)/span;
				// with a range of 0..100 on a 400 px panel, value 25 lands 100 px above the
				// bottom.
				int yHigh = (int)(y_end - (y_end-y_start)*(sepHigh-disp_start_y) / Math.abs(disp_end_y-disp_start_y));
				int yLow = (int)(y_end - (y_end-y_start)*(sepLow-disp_start_y) / Math.abs(disp_end_y-disp_start_y));
				Graphics2D gg2d = (Graphics2D)gg;
				Stroke oldstroke = gg2d.getStroke();
				gg2d.setStroke(tratteggiatoSep);

				// A null band color leaves that band white.
				if(sepC1 != null) {
					gg.setColor(sepC1);
					gg.fillRect(0,0,x_end,yHigh);
				}					
				if(sepC2 != null) {
					gg.setColor(sepC2);
					gg.fillRect(0,yHigh,x_end,yLow-yHigh);
				}
				if(sepC3 != null) {
					gg.setColor(sepC3);
					gg.fillRect(0,yLow,x_end,y_end-yLow);
				}
				gg.setColor(Color.black);
				gg.drawLine(0,yHigh,x_end,yHigh);
				gg.drawLine(0,yLow,x_end,yLow);
				gg2d.setStroke(oldstroke);
			}

			gg.setColor(Color.black);
			gg.setFont(appfont_bold);
				
			String lastDate="";
			String lastDayM="";
			String lastDayD="";
			// w is the X step of grid lines and time labels: one eighth of the span after
			// truncating the span to whole seconds; a one-hour span gives 450,000 ms, and spans
			// under one second give 0, which becomes 1000 ms.
			long step = (disp_end_x - disp_start_x);
			long w = step / 1000;
			w = (w * 1000)/8;
			if(w<=0)
				w=1000;
					
			// Finds the visible index window from series 0 timestamps only: startIdx is the last
			// point before the left edge, so lines enter from off screen, and pnt is the first
			// point past the right edge, or pnt_read; a zero timestamp ends the scan.
			for(int i=0;i<pnt_read;i++)
				if(dati_x[0][i]!=0) {
					if(dati_x[0][i] < disp_start_x)
						startIdx=i;
							
					if(dati_x[0][i] > disp_end_x) {
						pnt=i;
						break;
					}
				} else break; //No Data Exists?
									
			int px=0,nx=0,py=0,ny=0;

			// Shading pass; X maps as x = x_start + width*(t-start)/span, so on a 400 px plot
			// showing 0..10000 ms, t = 2500 lands at 100.
			for(int v=0;v<valuesDisplayed;v++) {
			gg.setColor(dati_color[v]);
			px=(int)((x_end - x_start)*(dati_x[v][startIdx] - disp_start_x) / Math.abs(disp_end_x - disp_start_x)
									+ x_start);
			py= (int)(	y_end - (y_end - y_start)*(dati_y[v][startIdx] - disp_start_y) / Math.abs(disp_end_y - disp_start_y)	);
			nx=px;
			ny=py;
			for(int i=startIdx;i<=pnt;i++) {
				nx=(int)((x_end - x_start)*(dati_x[v][i] - disp_start_x) / Math.abs(disp_end_x - disp_start_x) + x_start);
				ny= y_end -(int)((y_end - y_start)*(dati_y[v][i] - disp_start_y) / Math.abs(disp_end_y - disp_start_y));
					
				// Only points that move right by at least one pixel advance px, so points sharing
				// a pixel merge; the shade covers the interval after the previous point and is at
				// least 2 px wide.
				if(nx>px) {
					if(draw==1 && i>startIdx) {
						if(dati_valid[v][i-1]!=0) {
							if(dati_valid[v][i-1]==1) {
								gg.setColor(shadowColor);
							}
							else if((dati_valid[v][i-1])==3) {
								gg.setColor(shadowColor_off);
							}
							else if((dati_valid[v][i-1])==4) {
								gg.setColor(shadowColor_fsm_on);
							}	
							else if((dati_valid[v][i-1])==5) {
								gg.setColor(shadowColor_fsm);
							}	
							else {	
								gg.setColor(shadowColor_stop);
							}		
							if(nx>px+2) {
								gg.fillRect(px,y_start,nx-px,y_end-y_start);
							} else {
								gg.fillRect(px,y_start,2,y_end-y_start);
							}
							gg.setColor(dati_color[v]);
						}
					}
					px=nx;
					py=ny;
				}
			} //for()
			// background shading is drawn only from the first value
			draw=0;
			} //for(v...)

				
			/* Comincio a disegnare Griglia */
			if(isGrid) {
				// Y grid step: the rounded span picks the first bound it fits, so a span of 37
				// gives 5; spans over 100000 keep 10000.
				int dy = 10000;
				int yVal = Math.round((disp_end_y - disp_start_y));
				if(yVal <= 10) dy = 1;
				else if(yVal <= 50) dy = 5;
				else if(yVal <= 100) dy = 10;
				else if(yVal <= 250) dy = 25;
				else if(yVal <= 500) dy = 50;
				else if(yVal <= 750) dy = 75;
				else if(yVal <= 1000) dy = 100;
				else if(yVal <= 2500) dy = 250;
				else if(yVal <= 5000) dy = 500;
				else if(yVal <= 7500) dy = 750;
				else if(yVal <= 10000) dy = 1000;
				else if(yVal <= 25000) dy = 2500;
				else if(yVal <= 50000) dy = 5000;
				else if(yVal <= 75000) dy = 7500;
				else if(yVal <= 100000) dy = 10000;
				int dy_ct = 0;
				int my;
				try {
					// Integer division truncates toward zero, so a start of 7 with step 5 begins
					// at 5 and a start of -7 begins at -5.
					for(int i=Math.round(disp_start_y)/dy*dy; i<=disp_end_y; i+=dy) {
						my = (int)(y_end - (y_end - y_start)*((float)i-disp_start_y)/Math.abs(disp_end_y-disp_start_y));
						// Lines within 54 px of the bottom are skipped, keeping the time-label
						// strip below the X axis at y_end-46 clear.
						if(my<y_end-3-51) {
							gg.setColor(Color.lightGray);
							gg.drawLine(x_start+9,my, x_end, my);
							gg.setColor(Color.black);
							dy_ct++;
						}
					}
					// When the drawn lines sit more than 36 px apart, half-step lines are added: 5
					// lines on a 400 px plot give 80 px, so halves are drawn.
					if(dy_ct>0) {
						if(((y_end - y_start)/dy_ct)>36) {
							for(int i=Math.round(disp_start_y)/dy*dy; i<=disp_end_y; i+=dy) {
								my = (int)(y_end - (y_end - y_start)*((double)i+dy/2.0f-disp_start_y)/Math.abs(disp_end_y-disp_start_y));
								if(my<y_end-3-51) {
									gg.setColor(Color.lightGray);
									gg.drawLine(x_start+9,my, x_end, my);
									gg.setColor(Color.black);
									dy_ct++;
								}
							}
						}
					}
				} catch(Exception e) {;}
				// Vertical grid lines every w ms after the left edge, each with a 4 px tick above
				// the axis.
				for(long i=disp_start_x;i<disp_end_x;i+=w) {
					if(i!=disp_start_x) {
						px=(int)((x_end - x_start)*(i - disp_start_x) / Math.abs(disp_end_x - disp_start_x) + x_start);
						gg.drawLine(px,y_end-3-45,px,y_end-3-45+4);
						gg.setColor(Color.lightGray);
						gg.drawLine(px,y_end, px, y_start);
						
						gg.setColor(Color.black);
					}
				}
			}
			/* Fine Griglia */
				
			//grdi è la variabile per la grandezza del gradino OFF/ON
			int grdi=2;
			// s is the stroke kind of the current point, 1 for old (dotted) and 2 for normal; a
			// change from lastS forces a segment to be drawn.
			int s=0;
			Graphics2D gg2d = (Graphics2D)gg;
			Stroke oldstroke = gg2d.getStroke();

			// Line pass: (px,py) is the last drawn point and (lx,ly) the last visited one. A
			// segment is drawn only when the point moves right with a Y change, at the
			// second-to-last point, or when the stroke kind changes; each draw first closes the
			// flat run from px to lx, then draws lx to nx with the new point's stroke.
			for(int v=0;v<valuesDisplayed;v++) {
				Stroke stroke = oldstroke;
				draw=1;

				s=0;
				gg.setColor(dati_color[v]);
				px=(int)((x_end - x_start)*(dati_x[v][startIdx] - disp_start_x) / Math.abs(disp_end_x - disp_start_x) + x_start);
				py= (int)(	y_end - (y_end - y_start)*(dati_y[v][startIdx] - disp_start_y) / Math.abs(disp_end_y - disp_start_y));
				// previous point
				int lx=px;
				int ly=py;

				int lastS=0;
				for(int i=startIdx;i<=pnt;i++) {
					
					nx=(int)((x_end - x_start)*(dati_x[v][i] - disp_start_x) / Math.abs(disp_end_x - disp_start_x) + x_start);
					ny= y_end -(int)((y_end - y_start)*(dati_y[v][i] - disp_start_y) / Math.abs(disp_end_y - disp_start_y));
					Stroke laStroke; 
					if (dati_old[v][i] == true) {
						laStroke = tratteggiato_old; s = 1;
					} else {
						s = 2; laStroke = oldstroke;
					}
					if(draw==1) {
						stroke = laStroke;							
					}
					if(i==(pnt-1)) draw = 1;
					if(lastS != s) {
						if(i<pnt) draw = 1;
					}

					if((nx>px && ny!=py) || draw==1) {
						draw=0;
					
						// Digital mode draws steps, holding the old level to nx and then a
						// vertical edge, each line doubled 1 px lower or to the left so the trace
						// is grdi px thick.
						if(graphsDigital) {
							gg.drawLine(px,py,lx,ly);
							gg.drawLine(px,py+grdi-1,lx,ly+grdi-1);
							gg2d.setStroke(laStroke);
							gg.drawLine(lx,ly,nx,ly);
							gg.drawLine(nx,ly,nx,ny);
							gg.drawLine(lx,ly+grdi-1,nx,ly+grdi-1);
							gg.drawLine(nx-grdi+1,ly,nx-grdi+1,ny);
						} else {
							gg.drawLine(px,py,lx,ly);
							gg2d.setStroke(laStroke);
							gg.drawLine(lx,ly,nx,ny);
						}
						px=nx;
						py=ny;	
						stroke = oldstroke;
					} 
					
					lx=nx;
					ly=ny;
					lastS = s;
				} //for(i=...)
	
			} //for (v=...)
			
			gg2d.setStroke(oldstroke);
			
			// Averages use the 3 px dashed stroke; each polyline starts at its own first point, so
			// its first segment has zero length.
			gg2d.setStroke(tratteggiato);
			
			for(int v=0;v<medieTotalShown;v++) {
			gg.setColor(dati_color_medie[v]);
			px=(int)((x_end - x_start)*(dati_x_medie[v][0] - disp_start_x) / Math.abs(disp_end_x - disp_start_x)  + x_start);
			py= (int)(	y_end - (y_end - y_start)*(dati_y_medie[v][0] - disp_start_y) / Math.abs(disp_end_y - disp_start_y)	);
			
			for(int i=0;i<dati_x_medie_nr[v];i++) {	
				nx=(int)((x_end - x_start)*(dati_x_medie[v][i] - disp_start_x) / Math.abs(disp_end_x - disp_start_x)  + x_start);
				ny= y_end -(int)((y_end - y_start)*(dati_y_medie[v][i] - disp_start_y) / Math.abs(disp_end_y - disp_start_y));
				gg.drawLine(px,py, nx,ny);
				px=nx;
				py=ny;
			}
			}
	
			// Each area average is a horizontal segment across its rectangle's X range at the mean
			// value.
			if(areaPoints_id>0) {
				int x0,x1,y;
				for(Enumeration e=areaPoints.keys(); e.hasMoreElements();) {
					String k = (String)e.nextElement();
					AreaPoint ar = (AreaPoint)areaPoints.get(k);
					x0 = (int)((x_end - x_start)*(ar.x0 - disp_start_x) / Math.abs(disp_end_x - disp_start_x) + x_start);
					x1 = (int)((x_end - x_start)*(ar.x1 - disp_start_x) / Math.abs(disp_end_x - disp_start_x) + x_start);
					y= (int)(y_end - (y_end - y_start)*(ar.y0 - disp_start_y) / Math.abs(disp_end_y - disp_start_y));
					gg.setColor(dati_color[ar.idx]);
					gg.drawLine(x0,y, x1, y);
				}
			}

			gg2d.setStroke(oldstroke);

			// Axes are 2 px thick: the X axis at y_end-46 leaves a strip below for time labels,
			// the Y axis sits at x_start+6.
			gg.setColor(Color.black);
			gg.drawLine(x_start,y_end-46,x_end, y_end-46);
			gg.drawLine(x_start+6,y_start,x_start+6,y_end);
			gg.drawLine(x_start,y_end-46+1,x_end, y_end-46+1);
			gg.drawLine(x_start+6+1,y_start,x_start+6+1,y_end);			
			
			FontMetrics fm = gg.getFontMetrics();
							
			// Digital Y labels: for series v the levels 2v and 2v+1 get a grid line, a white patch
			// and OFF or ON text, as i steps 0, 2, 4 and so on.
			if(graphsDigital) {
				for(double i=0;i<valuesDisplayed*2;i+=2) {
					int y = (int)(	y_end - (y_end - y_start)*(i - disp_start_y) / Math.abs(disp_end_y - disp_start_y)	);
					gg.setColor(Color.lightGray);
					gg.drawLine(x_start+9,y, x_end, y);
					gg.setColor(Color.white);
					gg.fillRect(x_start+9, y-14,29+1,14);
					gg.setColor(Color.black);
					gg.drawLine(x_start+4,y,x_start+9,y);
					gg.drawString("OFF",x_start+9+1,y-3);
					y = (int)(	y_end - (y_end - y_start)*(i+1.0-disp_start_y) / Math.abs(disp_end_y - disp_start_y)	);
					gg.setColor(Color.lightGray);
					gg.drawLine(x_start+9,y, x_end, y);
					gg.setColor(Color.white);
					gg.fillRect(x_start+9, y-14,29+1,14);
					gg.setColor(Color.black);
					gg.drawLine(x_start+4,y,x_start+9,y);
					gg.drawString("ON",x_start+9+1,y-3);
				}
			} else {
				float dy = (float)(Math.round((disp_end_y - disp_start_y) / 10 * 100)/100.0);
				
				String z;
				int my;

				int dy2 = 10000;
				int yVal = Math.round((disp_end_y - disp_start_y));
				if(yVal <= 10) dy2 = 1;
				else if(yVal <= 50) dy2 = 5;
				else if(yVal <= 100) dy2 = 10;
				else if(yVal <= 250) dy2 = 25;
				else if(yVal <= 500) dy2 = 50;
				else if(yVal <= 750) dy2 = 75;
				else if(yVal <= 1000) dy2 = 100;
				else if(yVal <= 2500) dy2 = 250;
				else if(yVal <= 5000) dy2 = 500;
				else if(yVal <= 7500) dy2 = 750;
				else if(yVal <= 10000) dy2 = 1000;
				else if(yVal <= 25000) dy2 = 2500;
				else if(yVal <= 50000) dy2 = 5000;
				else if(yVal <= 75000) dy2 = 7500;
				else if(yVal <= 100000) dy2 = 10000;

				// Analog labels use the same step table as the grid; whole-step labels print the
				// integer with .0 appended, half-step labels round to two decimals.
				long diTmp = (long)(Math.round(disp_start_y) / dy2) * dy2;
				int dy_ct = 0;
				try {
				for(long i=diTmp; i<=disp_end_y; i+=dy2) {
					my = (int)(y_end - (y_end - y_start)*(i-disp_start_y) / Math.abs(disp_end_y - disp_start_y));
					if(my<y_end-3-51) {
						z = String.valueOf(i)+".0";
						gg.drawLine(x_start+9-5, my, x_start+9, my);
						gg.setColor(Color.white);
						gg.fillRect(x_start+9, my-15, fm.stringWidth(z)+2, 13);
						gg.setColor(Color.black);
						gg.drawString(z, x_start+9+1, my-4);
						dy_ct++;
					}
				}
				if(dy_ct>0) {
					if(((y_end - y_start)/dy_ct)>36) {
						// upper tick marks for the half interval
						diTmp = (long)(Math.round(disp_start_y) / dy2) * dy2;
						for(long i=diTmp; i<=disp_end_y; i+=dy2) {
							// Half-step value, e.g. 10 with step 25 gives 22.5; these labels
							// appear only when the same 36 px test as the grid passes.
							double iHalf = i+dy2/2.0;
							my = (int)(y_end - (y_end - y_start)*(iHalf-disp_start_y) / Math.abs(disp_end_y - disp_start_y));
							if(my<y_end-3-51) {
								z = String.valueOf(Math.round(iHalf*100)/100.0);
								if(z.indexOf(".") == -1) z += ".0";
								gg.drawLine(x_start+9-5, my, x_start+9, my);
								gg.setColor(Color.white);
								gg.fillRect(x_start+9, my-15, fm.stringWidth(z)+2, 13);
								gg.setColor(Color.black);
								gg.drawString(z, x_start+9+1, my-4);
								dy_ct++;
							}
						}
					}                                    	
				}
				} catch(Exception e) {;}
			}

			// Time labels: createMyDate yields HH:MM:SS followed by a date, so substring(9) is the
			// date, (0,5) is HH:MM and (0,8) is HH:MM:SS; a date is printed only when it differs
			// from the previous label.
			int mx;
			String toDraw;
			for(long i=disp_start_x;i<disp_end_x;i+=w) {
				if(i!=disp_start_x) {
					mx=(int)((x_end - x_start)*(i - disp_start_x) / Math.abs(disp_end_x - disp_start_x) + x_start);
					gg.drawLine(mx,y_end-3-45,mx,y_end-3-45+4);
					toDraw = createMyDate(i).substring(9);
					if(!toDraw.equals(lastDate)) {
						gg.drawString(toDraw,mx-33,y_end-21-3);
						lastDate = toDraw;
					}
					// Seconds are shown only when the visible data of series 0 spans at most one
					// hour, 3,600,000 ms.
					if(((pnt<pnt_read ? dati_x[0][pnt] : max_x) - dati_x[0][startIdx])> 60L*60*1000) {
						gg.drawString(createMyDate(i).substring(0,5),mx-17,y_end-46+12);
					} else {
						gg.drawString(createMyDate(i).substring(0,8),mx-20,y_end-46+12);
					}
				} else {	
					// The first label uses the data time at pixel x_start+7, just right of the Y
					// axis, and is left-aligned instead of centered.
					long first = (x_start+7 - x_start)*(disp_end_x - disp_start_x)/(x_end - x_start) + disp_start_x;
					mx=(int)((x_end - x_start)*(first - disp_start_x) / Math.abs(disp_end_x - disp_start_x) + x_start);
					toDraw = createMyDate(first).substring(9);
					if(!toDraw.equals(lastDate)) {
						gg.drawString(toDraw,mx+2,y_end-21-3);
						lastDate = toDraw;
					}
					if(((pnt<pnt_read ? dati_x[0][pnt] : max_x) - dati_x[0][startIdx])> 60L*60*1000) {
						gg.drawString(createMyDate(first).substring(0,5),mx+2,y_end-46+12);
					} else {
						gg.drawString(createMyDate(first).substring(0,8),mx+2,y_end-46+12);
					}
				}
			}
			
			// The drag rectangle is normalized so its width and height are not negative.
			if(md_draw) {
				int x1 = md_x, x2 = md_act_x, y1 = md_y, y2 = md_act_y;
				if(x2 < x1) {
					int swap = x1;
					x1 = x2;
					x2 = swap;
				}
				if(y2 < y1) {
					int swap = y1;
					y1 = y2;
					y2 = swap;
				}
			 	gg.drawRect(x1,y1,x2-x1,y2-y1);
			}
			if(isCross && !isPrinting) {
		 		if(mousePosY != -1) {
					gg.drawLine(x_start, mousePosY, x_end, mousePosY);
				}
				if(mousePosX != -1) {
			 		// The vertical crosshair is placed from the stored time act_mouse_x rather
			 		// than the raw pixel, so it marks the same instant after a zoom or scroll
			 		// until the pointer moves.
			 		int mousePosX2 = (int)((float)(act_mouse_x - disp_start_x) / 
								(disp_end_x - disp_start_x) * (x_end - x_start) + x_start);
					gg.drawLine(mousePosX2, y_start, mousePosX2, y_end);
				}
			}
			
			// Print header: title text above the plot and a gray legend box with one 15 px line
			// per series.
			if(isPrinting) {
				gg.setColor(Color.black);
				gg.drawString(sysname + " - " + sysdesc + " - " + dispName + " " +AppTitle,100,y_start-10);
				gg.setColor(Color.lightGray);
				gg.fillRect(x_end-160,y_start-10-1,160, valuesDisplayed*15+4+2);
				for(int i=0;i<valuesDisplayed;i++) {
					gg.setColor(dati_legenda[i].getForeground());
					gg.drawString(dati_legenda[i].getText(), x_end-160+5, y_start-10+(i+1)*15);
				}
			}


			if(isPrinting) {
				// For printing, the buffer is replaced by an image built from its source through a
				// pass-through ImageFilter; gg still points at the old image, and actionPerformed
				// nulls both once printing ends.
				ImageFilter filter = new ImageFilter();
				FilteredImageSource fis = new FilteredImageSource(buffer.getSource(),filter);
				buffer = Toolkit.getDefaultToolkit().createImage(fis);
			}
			g.drawImage(buffer,0,0,this);

			// init creates the legend window non-focusable; the first paint makes it focusable.
			legendaWin.setFocusableWindowState(true);
		}
	
		/**
		 * A click zooms into the drag rectangle when it lands inside one of nonzero size,
		 * otherwise it zooms by quadrant; Ctrl sets step factor 3 instead of 1.
		 */
		public void mouseClicked(MouseEvent e) {				
			if(justGotFocus) {
				justGotFocus = false;
				return;
			}
			if(repeatedJust) {
				repeatedJust = false;
				return;
			}
			int mouseBut=1; //Tasto Sinistro...
			if((e.getModifiers() & InputEvent.CTRL_MASK) != 0) mouseBut = 3; //Con Ctrl premuto
			
			if(md_draw && md_x!=md_act_x && md_y!=md_act_y) {
				int swap = 0;
				
				if(md_x > md_act_x) {
					swap = md_act_x;
					md_act_x = md_x;
					md_x = swap;
				}
				if(md_y > md_act_y) {
					swap = md_act_y;
					md_act_y = md_y;
					md_y = swap;
				}
				
				if(e.getX() >= md_x && e.getX() <= md_act_x && e.getY() >= md_y && e.getY() <= md_act_y) {
					if(md_x != md_act_x && md_y != md_act_y) {
						// Pixels to data: t = start + (px - x_start)*span/width; for Y the top
						// pixel yields the larger value, which is why new_start_y becomes the end
						// and new_end_y the start.
						long new_start_x = (md_x-x_start)*(disp_end_x - disp_start_x)/(x_end - x_start) + disp_start_x;
						long new_end_x = (md_act_x-x_start)*(disp_end_x - disp_start_x)/(x_end - x_start) + disp_start_x;
						float new_start_y = (md_y-y_end)*(disp_end_y - disp_start_y)/(y_end - y_start) - disp_start_y;
						new_start_y = -new_start_y;
						float new_end_y = (md_act_y-y_end)*(disp_end_y - disp_start_y)/(y_end - y_start) - disp_start_y;
						new_end_y = -new_end_y;

						/* Check if markers are good... */
						if(new_end_x != new_start_x && new_end_y != new_start_y) {
							disp_start_x = new_start_x;
							disp_end_x = new_end_x;
							disp_start_y = new_end_y;
							disp_end_y = new_start_y;
							// When synced, the new X range is sent with Y as 0 and 0, which
							// setExtremes treats as keeping the current Y range.
							if(isSynced) {
								commObj.dsx = disp_start_x;
								commObj.dex = disp_end_x;
								commObj.dsy = 0.0f;
								commObj.dey = 0.0f;
								comm.setText("s");
							}
						}
					}

					md_draw = false;
					mustBeRepaintedAll = true;
					repaint();
				}
			} else {
				// Quadrant m is a row-major 3x3 cell, 0 at top left and 8 at bottom right: on a
				// 400x400 plot a click at (350, 50) gives m = 2.
				int m=0;
				
				if(e.getY() > (y_end - y_start)/3) {
					m+=3;
					if(e.getY() > 2*(y_end - y_start)/3) {
						m+=3;
					}
				}
				
				if(e.getX() > (x_end - x_start)/3) {
					m++;
					if(e.getX() > 2*(x_end - x_start)/3) {
						m++;
					}
				}
							
				// Button 1 zooms in and any other button zooms out; synced windows send i or o
				// with factor and quadrant instead of zooming.
				if((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
					if(isSynced) {
						comm.setText("i"+mouseBut+" "+m);
					} else {
						zoomin(mouseBut,m);
					}
				} else {
					if(isSynced) {
						comm.setText("o"+mouseBut+" "+m);
					} else {
						zoomout(mouseBut,m);
					}
				}
			}
			md_draw = false;
		}

		/**
		 * Updates the pointer readout; with the crosshair on, position and time are also posted
		 * through commObj and command k.
		 */
		public void mouseMoved(MouseEvent e) {
			mousePosX = e.getX();
			mousePosY = e.getY();

			calActPos(e.getX(), e.getY());

			if(isCross) {
				commObj.mouse_x = mousePosX;
				commObj.mouse_y = mousePosY;
				commObj.mouse_x_time = act_mouse_x;
				commObj.my_id = my_index;
				comm.setText("k");
				repaint();
			}
					
			if(focusPresent) {
				if(act_mouse_x==0) return;
				String D = "";
				if(graphsDigital) {
					// Full Date
					D = createMyDate(act_mouse_x)+" ";
					// A digital readout names a level only when the pointer is within 0.1 above
					// it: Y in [2.0, 2.1) truncates to 20, a multiple of 20, so OFF; Y in [3.0,
					// 3.1) gives ON; elsewhere no state is shown.
					int i = (int)(act_mouse_y*10);
					
					if(i%20==0) {
						D += "OFF";
					} else {
						i = (int)((act_mouse_y-1)*10);
						if(i%20==0) D+="ON";
					}					
				} else {
					// Date and value
					D = createMyDate(act_mouse_x)+"  " + Math.round(act_mouse_y*100)/100.0f + " "+graphsUM; 
				}
				if(!md_draw)
					setTitle(coTitle+"    "+D);
			}
		}
		
		public void calActPos(int x, int y) {
			// Inverse of the drawing maps, with X in long arithmetic; Y is computed negated and
			// then flipped so higher pixels give larger values.
			act_mouse_x = (x-x_start)*(disp_end_x - disp_start_x)/(x_end - x_start) + disp_start_x;
			act_mouse_y = (y-y_end)*(disp_end_y - disp_start_y)/(y_end - y_start) - disp_start_y;
			act_mouse_y = -act_mouse_y;
		}

		/**
		 * While dragging, shows the rectangle's time range and value height in the title and
		 * prefills the averaging interval fields with its hours and minutes.
		 */
		public void mouseDragged(MouseEvent e) {
			//Cancello Thread
			repeatedZoom=false;
			
			calActPos(e.getX(), e.getY());
			
			md_act_x = e.getX();
			md_act_y = e.getY();
			
			if(md_draw) {
				int x1 = md_x, x2 = md_act_x, y1 = md_y, y2 = md_act_y;
				if(x2 < x1) {
					int swap = x1;
					x1 = x2;
					x2 = swap;
				}
				if(y2 < y1) {
					int swap = y1;
					y1 = y2;
					y2 = swap;
				}
				
				long xs = (x1-x_start)*(disp_end_x - disp_start_x)/(x_end - x_start) + disp_start_x;
				long xe  = (x2-x_start)*(disp_end_x - disp_start_x)/(x_end - x_start) + disp_start_x;
				lastRectStart = xs;
				lastRectEnd = xe;
				// Duration split into hours and leftover minutes: 5,400,000 ms is 5400 s, giving
				// 1h 30min; seconds are dropped.
				long secs = (xe - xs) / 1000; //Secondi
				long hr = (secs/60/60);
				long my = ((secs-hr*60*60)/60);
				
				String rt = "";

				if(hr>0) {
					rt+=""+(hr)+"h ";
				}
				rt += ""+my+"min";

				float y1c = (y1-y_end)*(disp_end_y - disp_start_y)/(y_end - y_start) - disp_start_y;
				y1c=-y1c;
				float y2c = (y2-y_end)*(disp_end_y - disp_start_y)/(y_end - y_start) - disp_start_y;
				y2c = -y2c;
				float yd = y1c-y2c;
				String rt_y="";
				rt_y=""+Math.round(yd*100)/100.0f + " "+ graphsUM;

				medie_minInt.setText(""+my);
				medie_hourInt.setText(""+hr);
				String res = "";
				res=createMyDate(xs) + " <-> " + createMyDate(xe) + " (" + rt + " , " + rt_y + ")";

				setTitle(coTitle+"    "+res);
			}
			
			mustBeRepaintedAll = true;
			repaint();
		}

		/**
		 * Computes the quadrant for the repeat thread and starts a new GraphAppletClosure on every
		 * press. The rectangle anchor is set only when none is pending, so a press inside an
		 * existing rectangle keeps it for mouseClicked to zoom into.
		 */
		public void mousePressed(MouseEvent e) {
		
			if(justGotFocus) {
				justGotFocus = false;
			}
			
			repeatedJust = false;
			repeatedZoom=true;
			repeatedMouse = true;
			
			if((e.getModifiers() & InputEvent.BUTTON1_MASK) == 0) {
				repeatedMouse = false;
			}
			
			int m=0;
			if(e.getY() > (y_end - y_start)/3) {
				m+=3;
				if(e.getY() > 2*(y_end - y_start)/3)
					m+=3;
			}
			if(e.getX() > (x_end - x_start)/3) {
				m++;
				if(e.getX() > 2*(x_end - x_start)/3)
					m++;
			}
			
			quadrant = m;
			
			repeatedThread = new GraphAppletClosure(this);
	
			repeatedThread.start();
			
			if(!md_draw) {
				md_x = e.getX();
				md_y = e.getY();
				md_act_x = md_x;
				md_act_y = md_y;
				md_draw = true;
			}
		}

		/**
		 * Releasing stops repeating; a pending rectangle survives release unless repeatedJust is
		 * set.
		 */
		public void mouseReleased(MouseEvent e) {
			repeatedZoom=false;
			if(repeatedJust) {
				md_draw = false;
			}
			mustBeRepaintedAll=true;
			repaint();
		}
	
		public void mouseExited(MouseEvent e) {
			
		}

		public void mouseEntered(MouseEvent e) {
			
		}
	}
	
	/* KeyListener */
	public void keyTyped(KeyEvent arg0) {}
	public void keyReleased(KeyEvent arg0) {}
	/**
	 * Left and right scroll X and are forwarded as l or r when synced; up and down always scroll Y
	 * locally.
	 */
	public void keyPressed(KeyEvent arg0) {
		if(arg0.getKeyCode() == KeyEvent.VK_LEFT) {
			if(isSynced)
				comm.setText("l");
			else
				sl();
		} else if(arg0.getKeyCode() == KeyEvent.VK_RIGHT) {
			if(isSynced)
				comm.setText("r");
			else
				sr();
		} else if(arg0.getKeyCode() == KeyEvent.VK_DOWN) {
			sd();
		} else if(arg0.getKeyCode() == KeyEvent.VK_UP) {
			su();
		}
		repaint();
	}
	/* End KeyListener */
	
	/* 
	 * Sets the displayed range; the Y range is kept when both Y values are 0.
	 */
	public void setExtremes(long start_x,long end_x,float start_y,float end_y) {
		disp_start_x = start_x;
		disp_end_x = end_x;
		if(!(start_y==0 && end_y==0)) {
			disp_start_y = start_y;
			disp_end_y = end_y;
		}
		mustBeRepaintedAll = true;
		repaint();
	}
	
	/**
	 * Moves the view by 10% of its span, 6 minutes for a one-hour view; the move is refused
	 * entirely if the start would pass min_x.
	 */
	public void sl() {
		//SCROLLA SINISTRA
		long d=(long)((disp_end_x - disp_start_x) * 0.1f);
		
		if(disp_start_x - d >= min_x) {
			disp_start_x -= d;
			disp_end_x -= d;
		}
		
		mustBeRepaintedAll = true;
		repaint();
	}
	
	/**
	 * Mirrors sl toward max_x; a step that would pass it is refused, so the view can stop short of
	 * the end.
	 */
	public void sr() {
		//SCROLLA DESTRA
		long d=(long)((disp_end_x - disp_start_x) * 0.1f);
		
		if(disp_end_x + d <= max_x) {
			disp_start_x += d;
			disp_end_x += d;
		}
		
		mustBeRepaintedAll = true;
		repaint();
	}
	
	/**
	 * Y scrolling by 10% of the span has no bounds.
	 */
	public void sd() {
		//SCROLLA GIU
		float d=(disp_end_y - disp_start_y) * 0.1f;
		disp_start_y -= d;
		disp_end_y -= d;
		
		mustBeRepaintedAll = true;
		repaint();
	}
	
	public void su() {
		//SCROLLA SU
		float d=(disp_end_y - disp_start_y) * 0.1f;
		disp_start_y += d;
		disp_end_y += d;
		
		mustBeRepaintedAll = true;
		repaint();
	}
		
	/**
	 * Maps a separation color index from the combo boxes, which list langStrings 56 to 64, to a
	 * fill color; index 0 and anything outside 1..8 give null, meaning no fill.
	 */
	public Color decodeColor(int t) {
		//0 NON METTERE NULLA..
		//colore che deve essere nel fondo...		
		switch(t) {
			case 0: return null;
			case 1: return new Color(0x7777FF); //blu celeste
			case 2: return new Color(0xFFFF77); //giallino
			case 3: return new Color(0xFF7777); //rosso chiaro
			case 4: return new Color(0xFFAFAF); //rosa
			case 5: return new Color(0x77FF77); //verde chiaro
			case 6: return new Color(0xFFC877); //arancio
			case 7: return new Color(0xFF77FF); //magenta chiaro
			case 8: return new Color(0x77FFFF); //ciano
			default: return null;
		}
	}

	public int xwebModel = 3000;
		
	/**
	 * Loads every graph whose idGRAPH equals gID, up to ten, from the raw records in values, then
	 * sets extents, viewport, legend and the reset snapshot. Model 3000 records use
	 * slash-separated fields, other models pipe-separated ones. Calls init_local, so multiRef must
	 * be set first; idGRAPH needs nrOfGraphs+1 entries because the legend scan starts at that
	 * index.
	 */
	public void init(TextArea cmm, MultiGraph.commObject co, String values[], int addQS,Color color[], int side, int realPos[],boolean isDigit,
			int lang,String legenda[], String stringGRAFCO[], int idGRAPH[],int gID,int xwebM,String timezone, int param_lang, int digitTypeS[],
			String dName,int DTimeT, int dateType,int nrOfGraphs, String sysname, String sysdesc, int xpr, int ypr,int my_index) {
		this.xwebModel = xwebM;
		this.graphsDigital = isDigit;
		
		// Three identical color lists, one per separation band; decodeColor turns their selected
		// index into a color.
		sepColor1 = new JComboBox();
		sepColor1.addItem(multiRef.langStrings[56]);
		sepColor1.addItem(multiRef.langStrings[57]);
		sepColor1.addItem(multiRef.langStrings[58]);
		sepColor1.addItem(multiRef.langStrings[59]);
		sepColor1.addItem(multiRef.langStrings[60]);
		sepColor1.addItem(multiRef.langStrings[61]);
		sepColor1.addItem(multiRef.langStrings[62]);
		sepColor1.addItem(multiRef.langStrings[63]);
		sepColor1.addItem(multiRef.langStrings[64]);
		
		sepColor2 = new JComboBox();
		sepColor2.addItem(multiRef.langStrings[56]);
		sepColor2.addItem(multiRef.langStrings[57]);
		sepColor2.addItem(multiRef.langStrings[58]);
		sepColor2.addItem(multiRef.langStrings[59]);
		sepColor2.addItem(multiRef.langStrings[60]);
		sepColor2.addItem(multiRef.langStrings[61]);
		sepColor2.addItem(multiRef.langStrings[62]);
		sepColor2.addItem(multiRef.langStrings[63]);
		sepColor2.addItem(multiRef.langStrings[64]);
		
		sepColor3 = new JComboBox();
		sepColor3.addItem(multiRef.langStrings[56]);
		sepColor3.addItem(multiRef.langStrings[57]);
		sepColor3.addItem(multiRef.langStrings[58]);
		sepColor3.addItem(multiRef.langStrings[59]);
		sepColor3.addItem(multiRef.langStrings[60]);
		sepColor3.addItem(multiRef.langStrings[61]);
		sepColor3.addItem(multiRef.langStrings[62]);
		sepColor3.addItem(multiRef.langStrings[63]);
		sepColor3.addItem(multiRef.langStrings[64]);
		
		sepError = new JDialog(this, multiRef.langStrings[65]);
		sepError.setBackground(Color.white);
		sepError.setBounds(screenSize.width/2-520/2,screenSize.height/2-100/2,520, 100);
		sepError.getContentPane().setBackground(blu_scuro);
		sepError.getContentPane().setForeground(Color.black);
		sepError.getContentPane().setLayout(new GridLayout(0,1));
		JLabel lab = new JLabel(multiRef.langStrings[66],SwingConstants.CENTER);
		sepError.getContentPane().add(lab);

		JPanel butPan = new JPanel();
		JButton but = new JButton(multiRef.langStrings[3]);
		butPan.setBackground(blu_scuro);
		but.addActionListener(this);
		but.setActionCommand("clsep");
		butPan.add(but);
		sepError.getContentPane().add(butPan);
		
		
		addKeyListener(this);
		
		medie_intType.addItem(multiRef.langStrings[53]);
		medie_intType.addItem(multiRef.langStrings[54]);
		medie_intType.addItem(multiRef.langStrings[55]);
		medie_intType.addItemListener(this);

		setBackground(Color.white);
		
		this.my_index = my_index;
		
		x_page_ratio = xpr;
		y_page_ratio = ypr;
		
		this.sysname = sysname;
		this.sysdesc = sysdesc;

		this.dateType = dateType;
		
		// Swaps the manual-scale date labels for month-first order; it must run before init_local,
		// which builds those labels.
		if(dateType == 1) {
			multiRef.langStrings[26]=multiRef.langStrings[40];	
			multiRef.langStrings[27]=multiRef.langStrings[41];
		}
		
		dispName = dName;
		this.param_lang = param_lang;
		commObj= co;
		
		init_local();
		
		this.timezone = timezone;
				
		// CET and CEST become ECT, MDT becomes MST and EDT becomes EST; TimeZone returns GMT for
		// unknown IDs, so any request that resolves to GMT without asking for it falls back to the
		// system zone.
		if(this.timezone.equals("CET") || this.timezone.equals("CEST")) this.timezone = "ECT";
		if(this.timezone.equals("MDT")) this.timezone = "MST";
		if(this.timezone.equals("EDT")) this.timezone = "EST";
		
		System.err.println("Timezone requested is: "+this.timezone);
		if(TimeZone.getTimeZone(this.timezone).getID().equals("GMT") && !this.timezone.equals("GMT")) {
			this.timezone = TimeZone.getDefault().getID();
			System.err.println("Timezone requested is null!");
		}
				
		comm = cmm;
		
		float tmpFloat = 0;
		int tmpInt = 0;
		
		
		int strsPos=0;
		int strsPos2=0;
		
		for(int i=0;i<nrOfGraphs && valuesDisplayed < MAX_VALUES_DISPLAYED;i++) {
			if(idGRAPH[i] == gID) {
			// Pipe formats of models 300 and 500 locate this graph's column in values[0]: it
			// starts after pipe number 2+realPos[i], so realPos 0 means right after the second
			// pipe.
			if(xwebModel == 300 || xwebModel == 500) {
			int sharps = 0;
			for(int j=0;j<values[0].length();j++) {
				if(values[0].charAt(j)=='|') {
					sharps++;
					if(sharps==2+realPos[i]) {
						strsPos=j+1; //Correct Position of that graph in the array
						break;
					}
				}
			}
			}
			if(idGRAPH[i] == gID) {
				dati_color[valuesDisplayed] = color[i];
				pnt_read = 0;
			
				// Null, empty and LOADOK records are skipped; point slots are indexed by record
				// position p.
				for(int p=0;p<addQS;p++) {
					if(values[p]==null || values[p].equals("") || values[p].equals("LOADOK"))
						continue;

	    			// Model 3000 record: seconds, a flag string, then value columns; the timestamp
	    			// becomes ms. Analog takes the value after skipping realPos[i] columns;
	    			// digital takes the last field as a bit string and bit digitTypeS[i] as the
	    			// state, mapped to 2v or 2v+1, so series 1 ON gives 3.
	    			if(xwebModel == 3000) {
						try {
							String element = "0";
							StringTokenizer st = new StringTokenizer(values[p],"/");
							dati_x[valuesDisplayed][p] = Long.parseLong(st.nextToken()) * 1000;
							String flags = st.nextToken();
							
							if(graphsDigital) {
								while(st.hasMoreTokens()) {
									element = st.nextToken();
								}
								//Digital...
								int bitPos = digitTypeS[i];
								if(element.substring(bitPos, bitPos+1).equals("1")) {
									tmpFloat = 1 + valuesDisplayed*2;
								} else { 
									tmpFloat = valuesDisplayed*2;
								}
							} else {
								//Analog...
								// Skip to its column...
								for(int r=0;r<realPos[i];r++)
									st.nextToken();
								
								tmpFloat = Float.valueOf(st.nextToken());
							}

							dati_valid[valuesDisplayed][p] = 0;
							dati_old[valuesDisplayed][p] = false;
							// Flag characters are tested in priority order and only the first set
							// one counts: 0 gives the previous interval code 2, 4 marks the point
							// old, 2 sets 3, 1 sets 1, 5 sets 5 and 3 sets 4.
							if(flags.substring(0,0+1).equals("1")) {  //Nessun Dato...
								if(p>0)
									dati_valid[valuesDisplayed][p-1] = 2;
							} else if(flags.substring(4,4+1).equals("1")) {
								// vecchio
								dati_old[valuesDisplayed][p] = true;
							} else if(flags.substring(2,2+1).equals("1")) { //Stop device
								dati_valid[valuesDisplayed][p] = 3;
							} else if(flags.substring(1,1+1).equals("1")) { //Sbrinamento...
								dati_valid[valuesDisplayed][p] = 1;
							} else if(flags.substring(5,5+1).equals("1")) {
								dati_valid[valuesDisplayed][p] = 5;  	// fuori standard 
							} else if(flags.substring(3,3+1).equals("1")) {
								dati_valid[valuesDisplayed][p] = 4;
							}
							  
						} catch(Exception e) {
							// A malformed record is only logged; the point is still stored below
							// with the previous tmpFloat.
							System.err.println(e);
						}
	    			} else {
					if(graphsDigital) {
						tmpInt = Integer.parseInt(values[p].substring(strsPos,strsPos+1),10);
						//Digital...
						if(tmpInt!=0) {
							tmpFloat = 1 + valuesDisplayed*2;
						} else { 
							tmpFloat = valuesDisplayed*2;
						}
					} else { //Analog...
						tmpInt = values[p].indexOf("|",strsPos+1);
						
						tmpFloat = Float.valueOf(values[p].substring(strsPos,tmpInt));

					}
					
					dati_x[valuesDisplayed][p] = Long.parseLong(values[p].substring(0,0+10))*1000;
					strsPos2 = values[p].indexOf("|")+1;
					// Status 1 clears the shade, 2 and 3 shade the interval before this point with
					// codes 1 and 2, and 4 shades from this point with code 3.
					if(values[p].substring(strsPos2,strsPos2+1).equals("1")) {
						dati_valid[valuesDisplayed][p] = 0;
					} else if(values[p].substring(strsPos2,strsPos2+1).equals("2")) {
						if(p>0)
							dati_valid[valuesDisplayed][p-1] = 1;
					} else if(values[p].substring(strsPos2,strsPos2+1).equals("3")) {
						if(p>0)
							dati_valid[valuesDisplayed][p-1] = 2;
					} else if(values[p].substring(strsPos2,strsPos2+1).equals("4")) {
						dati_valid[valuesDisplayed][p] = 3;
					}     
					
	    			}
					dati_y[valuesDisplayed][p] = tmpFloat;
					// The first point of the first series seeds the Y extremes and the unit; max_x
					// grows from 0.
					if(p==0 && valuesDisplayed==0) {
						min_y = tmpFloat;
						max_y = tmpFloat;
						if(!graphsDigital) {
							this.graphsUM = stringGRAFCO[i];
						}
					}
					
					if(dati_x[valuesDisplayed][p] > max_x) {
						max_x=dati_x[valuesDisplayed][p];
					}	
						
					if(dati_y[valuesDisplayed][p] < min_y) {
						min_y = dati_y[valuesDisplayed][p];
					}
					
					if(dati_y[valuesDisplayed][p] > max_y) {
						max_y = dati_y[valuesDisplayed][p];
					}
					
					pnt_read++;
					
				}
				
				valuesDisplayed++;
		
			}
			}
		}
				
		// min_x comes from the first point of series 0 only.
		min_x=dati_x[0][0];
				
		disp_start_x = min_x;
		disp_end_x = max_x;
		
		// Padding: digital adds 1.5 below level 0 and above the top ON level; analog adds 14% of
		// the span, so values 10..20 display as 8.6..21.4.
		if(graphsDigital) {
			disp_start_y = (float)(min_y-1.5);
			disp_end_y = (float)(max_y+1.5);
		} else {
			mm_diff = max_y - min_y;
			if(mm_diff == 0) mm_diff = 0.5f;
			disp_start_y = (float)(min_y - mm_diff * 0.14);
			disp_end_y = (float)(max_y + mm_diff * 0.14);
		}

		Rectangle r = getBounds();
		
		legendaWin = new JDialog(this, AppTitle);
		legendaWin.setFocusableWindowState(false);
		legendaWin.getContentPane().setLayout(new GridLayout(valuesDisplayed ,1));
		legendaWin.setBackground(Color.white);
		int x = nrOfGraphs, j=0, i;
		i = nrOfGraphs;
		
		// Counts this graph's entries from index nrOfGraphs down; while more than ten match, the
		// top index i shrinks until at most ten remain in 0..i.
		for(x=nrOfGraphs;x>=0;x--)
			if(idGRAPH[x]==gID) j++;

		while(j>MAX_VALUES_DISPLAYED) {
			j=0;
			i = i - 1;
			for(x=i;x>=0;x--)
				if(idGRAPH[x]==gID) j++;
		}
		j=0;
		// Legend entries are filled from high index to low, so legend j belongs to data series
		// valuesDisplayed-1-j; the averaging dialog and loadfromdisk depend on this reversed
		// order.
		for(x=i;x>=0 && j<MAX_VALUES_DISPLAYED;x--) {
			if(idGRAPH[x]==gID) {
			if(graphsDigital)
				dati_legenda[j] = new JLabel(legenda[x]);
			else {
				dati_legenda[j] = new JLabel(legenda[x] + " ("+stringGRAFCO[x]+")");

				if(!this.graphsUM.equals(stringGRAFCO[x])) this.graphsUM = "???";
			}
			dati_legenda[j].setHorizontalAlignment(SwingConstants.CENTER);
			dati_legenda[j].setForeground(color[x]);
			dati_legenda[j].setBackground(Color.white);
			dati_legenda[j].setOpaque(true);
			j++;
			legendaWin.getContentPane().add(dati_legenda[j-1]);
			}
		}
		
		// The legend is 32 px plus 28 px per entry tall, placed near the frame's top right.
		legendaWin.setBounds(r.x+r.width-150, r.y+50,150,32+28*valuesDisplayed);
		legendaWin.setResizable(false);
		legendaWin.addWindowListener(this);

		this.requestFocus();

		// The reset snapshot is taken after the padding above, so reset returns to the padded
		// view.
		orig_sx = disp_start_x;
		orig_ex = disp_end_x;
		orig_sy = disp_start_y;
		orig_ey = disp_end_y;

	}

	/**
	 * Builds the menu bar, the DrawArea and the modal dialogs for manual scale, errors and shade
	 * help, then registers listeners. It reads graphsDigital, xwebModel and isSynced, so init sets
	 * those first; thisGraph created here is needed by repaint.
	 */
	public void init_local() {
		tool_menu = new JMenu(multiRef.langStrings[15]);
		scale_menu = new JMenu(multiRef.langStrings[16]);
		help_menu = new JMenu(multiRef.langStrings[34]);

		sync = new JCheckBoxMenuItem(multiRef.langStrings[17]);
		grid = new JCheckBoxMenuItem(multiRef.langStrings[18],true);
		cross = new JCheckBoxMenuItem(multiRef.langStrings[43],false);
		resetJMenu = new JMenuItem(multiRef.langStrings[19]);
		manualJMenu = new JMenuItem(multiRef.langStrings[20]);
		legendaJMenu = new JMenuItem(multiRef.langStrings[21]);
		
		printJMenu = new JMenuItem(multiRef.langStrings[22]);
		saveJMenu = new JMenuItem(multiRef.langStrings[23]);
		loadJMenu = new JMenuItem(multiRef.langStrings[24]);
		bghelpJMenu = new JMenuItem(multiRef.langStrings[35]);
		medieJMenu = new JMenuItem(multiRef.langStrings[44]);
		offmedieJMenu = new JMenuItem(multiRef.langStrings[45]);
		sepaJMenu = new JMenuItem(multiRef.langStrings[67]);
		offsepaJMenu = new JMenuItem(multiRef.langStrings[68]);
		
		// coTitle keeps the title with the sync state, and the pointer readout is appended to it.
		AppTitle = getTitle();
		if(isSynced)
			setTitle(dispName + " "+AppTitle+" - Sync "+"ON");
		else
			setTitle(dispName + " "+AppTitle+" - Sync "+"OFF");
		coTitle = getTitle();
				
		help_menu.setFont(appfont_bold_big);
		tool_menu.setFont(appfont_bold_big);

		tool_menu.add(sync);
		tool_menu.add(grid);
		tool_menu.add(cross);

		legendaJMenu.setActionCommand("leg");
		legendaJMenu.addActionListener(this);
		
		tool_menu.add(legendaJMenu);

		// These should strictly be for analog graphs only
		if(!graphsDigital) {
			// ones for average values
			medieJMenu.setActionCommand("med");
			// Averages and separation are offered only for analog graphs.
			medieJMenu.addActionListener(this);
			tool_menu.add(medieJMenu);
		
			offmedieJMenu.setActionCommand("offmed");
			offmedieJMenu.addActionListener(this);
			tool_menu.add(offmedieJMenu);
			// for color separation
			sepaJMenu.setActionCommand("sep");
			sepaJMenu.addActionListener(this);
			tool_menu.add(sepaJMenu);

			offsepaJMenu.setActionCommand("offsep");
			offsepaJMenu.addActionListener(this);
			tool_menu.add(offsepaJMenu);

		}
		
		loadJMenu.setActionCommand("load");
		loadJMenu.addActionListener(this);
		tool_menu.add(loadJMenu);

		saveJMenu.setActionCommand("save");
		saveJMenu.addActionListener(this);
		tool_menu.add(saveJMenu);
		
		printJMenu.setActionCommand("pri");
		printJMenu.addActionListener(this);
		tool_menu.add(printJMenu);
		
		scale_menu.setFont(appfont_bold_big);
		resetJMenu.setActionCommand("rst");
		resetJMenu.addActionListener(this);
		scale_menu.add(resetJMenu);
		manualJMenu.setActionCommand("man");
		manualJMenu.addActionListener(this);
		scale_menu.add(manualJMenu);
		
		bghelpJMenu.setActionCommand("bgh");
		bghelpJMenu.addActionListener(this);
		help_menu.add(bghelpJMenu);
		
		
		sync.addItemListener(this);
		grid.addItemListener(this);
		cross.addItemListener(this);
				
		mb.add(tool_menu);
		mb.add(scale_menu);
		mb.add(help_menu);
		setBackground(Color.white);

		thisGraph = new DrawArea();
		getContentPane().add(thisGraph);
				
		setJMenuBar(mb);

		Rectangle r = getBounds();
		FlowLayout fl = new FlowLayout();
		fl.setHgap(0);
		Panel tmpPan = new Panel(fl);
		tmpPan.setBackground(Color.white);
		JLabel tmpLab = new JLabel();
		
		// Manual-scale dialog in a 5x3 grid: start label, time, date; end label, time, date; Y min
		// and Y max rows each with a blank cell; then OK, blank, Cancel.
		manualScale = new JDialog(this, multiRef.langStrings[25], true);
		manualScale.setBackground(Color.white);
		manualScale.setBounds(r.x,r.y,634, 198);
		manualScale.getContentPane().setLayout(new GridLayout(5,3));
		JLabel tmpAW = new JLabel(multiRef.langStrings[26]);
		tmpAW.setBackground(Color.white);
		tmpAW.setOpaque(true);
		manualScale.getContentPane().add(tmpAW);
		
		aMinX_h = new TextField(2);
		tmpPan.add(aMinX_h);
		tmpLab = new JLabel(":",SwingConstants.CENTER);
		tmpLab.setBackground(Color.white);
		tmpLab.setOpaque(true);
		tmpPan.add(tmpLab);
		aMinX_m = new TextField(2);
		tmpPan.add(aMinX_m);
		tmpLab = new JLabel(":",SwingConstants.CENTER);
		tmpLab.setBackground(Color.white);
		tmpLab.setOpaque(true);
		tmpPan.add(tmpLab);
		aMinX_s = new TextField(2);
		tmpPan.add(aMinX_s);
		manualScale.getContentPane().add(tmpPan);
		
		tmpPan = new Panel(fl);
		tmpPan.setBackground(Color.white);
		aMinX_d = new TextField(2);
		tmpPan.add(aMinX_d);
		tmpLab = new JLabel("/",SwingConstants.CENTER);
		tmpLab.setBackground(Color.white);
		tmpLab.setOpaque(true);
		tmpPan.add(tmpLab);
		aMinX_k = new TextField(2);
		tmpPan.add(aMinX_k);
		tmpLab = new JLabel("/",SwingConstants.CENTER);
		tmpLab.setBackground(Color.white);
		tmpLab.setOpaque(true);
		tmpPan.add(tmpLab);
		aMinX_y = new TextField(4);
		tmpPan.add(aMinX_y);
		manualScale.getContentPane().add(tmpPan);
		
		tmpAW = new JLabel(multiRef.langStrings[27]);
		tmpAW.setBackground(Color.white);
		tmpAW.setOpaque(true);
		manualScale.getContentPane().add(tmpAW);
		
		tmpPan = new Panel(fl);
		tmpPan.setBackground(Color.white);
		aMaxX_h = new TextField(2);
		tmpPan.add(aMaxX_h);
		tmpLab = new JLabel(":",SwingConstants.CENTER);
		tmpLab.setBackground(Color.white);
		tmpLab.setOpaque(true);
		tmpPan.add(tmpLab);
		aMaxX_m = new TextField(2);
		tmpPan.add(aMaxX_m);
		tmpLab = new JLabel(":",SwingConstants.CENTER);
		tmpLab.setBackground(Color.white);
		tmpLab.setOpaque(true);
		tmpPan.add(tmpLab);
		aMaxX_s = new TextField(2);
		tmpPan.add(aMaxX_s);
		manualScale.getContentPane().add(tmpPan);
		
		tmpPan = new Panel(fl);
		tmpPan.setBackground(Color.white);
		aMaxX_d = new TextField(2);
		tmpPan.add(aMaxX_d);
		tmpLab = new JLabel("/",SwingConstants.CENTER);
		tmpLab.setBackground(Color.white);
		tmpLab.setOpaque(true);
		tmpPan.add(tmpLab);
		aMaxX_k = new TextField(2);
		tmpPan.add(aMaxX_k);
		tmpLab = new JLabel("/",SwingConstants.CENTER);
		tmpLab.setBackground(Color.white);
		tmpLab.setOpaque(true);
		tmpPan.add(tmpLab);
		aMaxX_y = new TextField(4);
		tmpPan.add(aMaxX_y);
		manualScale.getContentPane().add(tmpPan);
		
		tmpAW = new JLabel(multiRef.langStrings[28]);
		tmpAW.setBackground(Color.white);
		tmpAW.setOpaque(true);
		manualScale.getContentPane().add(tmpAW);
		askMinY = new TextField(16);
		tmpPan = new Panel();
		tmpPan.setBackground(Color.white);
		tmpPan.add(askMinY);
		manualScale.getContentPane().add(tmpPan);
		
		tmpPan = new Panel();
		tmpPan.setBackground(Color.white);
		manualScale.getContentPane().add(tmpPan);
		
		tmpAW = new JLabel(multiRef.langStrings[29]);
		tmpAW.setBackground(Color.white);
		tmpAW.setOpaque(true);
		manualScale.getContentPane().add(tmpAW);
		askMaxY = new TextField(16);
		tmpPan = new Panel();
		tmpPan.setBackground(Color.white);
		tmpPan.add(askMaxY);
		manualScale.getContentPane().add(tmpPan);
		
		tmpPan = new Panel();
		tmpPan.setBackground(Color.white);
		manualScale.getContentPane().add(tmpPan);
		
		okMS = new JButton("     OK     ");
		okMS.setActionCommand("okMS");
		okMS.addActionListener(this);
		cancelMS = new JButton(multiRef.langStrings[30]);
		cancelMS.setActionCommand("cMS");
		cancelMS.addActionListener(this);
		tmpPan = new Panel();
		tmpPan.setBackground(Color.white);
		tmpPan.add(okMS);
		manualScale.getContentPane().add(tmpPan);
		tmpPan = new Panel();
		tmpPan.setBackground(Color.white);
		manualScale.getContentPane().add(tmpPan);
		tmpPan = new Panel();
		tmpPan.setBackground(Color.white);
		tmpPan.add(cancelMS);
		manualScale.getContentPane().add(tmpPan);

		errorScale = new JDialog(this, multiRef.langStrings[25], true);
		errorScale.setBackground(Color.white);
		errorScale.setBounds(r.x,r.y,200, 100);
		errorScale.getContentPane().setLayout(new GridLayout(2,1));
		tmpAW =	new JLabel(multiRef.langStrings[31],SwingConstants.CENTER);
		errorScale.getContentPane().add(tmpAW);
		cancelMSE = new JButton(multiRef.langStrings[30]);
		cancelMSE.setActionCommand("cMSE");
		cancelMSE.addActionListener(this);
		tmpPan = new Panel();
		tmpPan.setBackground(Color.white);
		tmpPan.add(cancelMSE);
		errorScale.getContentPane().add(tmpPan);

		errorIO = new JDialog(this, multiRef.langStrings[32], true);
		errorIO.setBackground(Color.white);
		errorIO.setBounds(r.x,r.y,200, 100);
		errorIO.getContentPane().setLayout(new GridLayout(2,1));
		tmpAW =	new JLabel(multiRef.langStrings[33],SwingConstants.CENTER);
		errorIO.getContentPane().add(tmpAW);
		cancelIOE = new JButton(multiRef.langStrings[30]);
		cancelIOE.setActionCommand("cIOE");
		cancelIOE.addActionListener(this);
		tmpPan = new Panel();
		tmpPan.setBackground(Color.white);
		tmpPan.add(cancelIOE);
		errorIO.getContentPane().add(tmpPan);
		
		bghelpWin = new JDialog(this, multiRef.langStrings[35], true);
		bghelpWin.setBackground(Color.white);
		// Model 500 shows three shade help rows and others five, hence the shorter window.
		if(xwebModel!=500) bghelpWin.setBounds(r.x,r.y,190, 240);
		else bghelpWin.setBounds(r.x,r.y,190, 145);
		bghelpWin.getContentPane().setLayout(new GridLayout(4,1));
		JLabel blank = new JLabel("    ",SwingConstants.LEFT);
		Panel tmpPanLeft = new Panel(new FlowLayout(FlowLayout.LEFT));
		tmpPanLeft.setBackground(Color.white);
		blank.setBackground(shadowColor_off);
		blank.setOpaque(true);
		tmpPanLeft.add(blank);
		tmpAW = new JLabel(multiRef.langStrings[36]);
		tmpAW.setBackground(Color.white);
		tmpAW.setOpaque(true);
		tmpPanLeft.add(tmpAW);
		bghelpWin.getContentPane().add(tmpPanLeft);
		blank = new JLabel("    ",SwingConstants.LEFT);
		tmpPanLeft = new Panel(new FlowLayout(FlowLayout.LEFT));
		tmpPanLeft.setBackground(Color.white);
		blank.setBackground(shadowColor);
		blank.setOpaque(true);
		tmpPanLeft.add(blank);
		tmpAW = new JLabel(multiRef.langStrings[37]);
		tmpAW.setBackground(Color.white);
		tmpAW.setOpaque(true);
		tmpPanLeft.add(tmpAW);
		bghelpWin.getContentPane().add(tmpPanLeft);
		blank = new JLabel("    ",SwingConstants.LEFT);
		tmpPanLeft = new Panel(new FlowLayout(FlowLayout.LEFT));
		tmpPanLeft.setBackground(Color.white);
		blank.setBackground(shadowColor_stop);
		blank.setOpaque(true);
		tmpPanLeft.add(blank);
		tmpAW = new JLabel(multiRef.langStrings[38]);
		tmpAW.setBackground(Color.white);
		tmpAW.setOpaque(true);
		tmpPanLeft.add(tmpAW);
		bghelpWin.getContentPane().add(tmpPanLeft);
		if(xwebModel!=500) {
			blank = new JLabel("    ",SwingConstants.LEFT);
			tmpPanLeft = new Panel(new FlowLayout(FlowLayout.LEFT));
			tmpPanLeft.setBackground(Color.white);
			blank.setBackground(shadowColor_fsm_on);
			blank.setOpaque(true);
			tmpPanLeft.add(blank);
			tmpAW = new JLabel(multiRef.langStrings[78]);
			tmpAW.setBackground(Color.white);
			tmpAW.setOpaque(true);
			tmpPanLeft.add(tmpAW);
			bghelpWin.getContentPane().add(tmpPanLeft);
			blank = new JLabel("    ",SwingConstants.LEFT);
			tmpPanLeft = new Panel(new FlowLayout(FlowLayout.LEFT));
			tmpPanLeft.setBackground(Color.white);
			blank.setBackground(shadowColor_fsm);
			blank.setOpaque(true);
			tmpPanLeft.add(blank);
			tmpAW = new JLabel(multiRef.langStrings[79]);
			tmpAW.setBackground(Color.white);
			tmpAW.setOpaque(true);
			tmpPanLeft.add(tmpAW);
			bghelpWin.getContentPane().add(tmpPanLeft);

		}
		JButton bgc = new JButton(multiRef.langStrings[39]);
		bgc.setActionCommand("bgc");
		bgc.addActionListener(this);
		tmpPan = new Panel();
		tmpPan.setBackground(Color.white);
		tmpPan.add(bgc);
		bghelpWin.getContentPane().add(tmpPan);
		
		addFocusListener(this);
		addWindowListener(this);
				
		thisGraph.addMouseListener(thisGraph);
		thisGraph.addMouseMotionListener(thisGraph);
	}
	
	/**
	 * Zooms in by b% of each span per moved side, 100 ms on a 10,000 ms view with b = 1, or 300
	 * with Ctrl. The left column keeps the X start, the right column the X end, the bottom row the
	 * Y start and the top row the Y end, while the center moves all sides. Refused when a span
	 * would fall to twice the step or less; digital Y never zooms.
	 */
	public void zoomin(int b,int q) {  
		long inX = (long)((disp_end_x - disp_start_x) * (0.01*b));
		float inY = (float)((disp_end_y - disp_start_y) * (0.01 * b));
				
		if(disp_end_x > (disp_start_x + (inX * 2)) && disp_end_y > (disp_start_y + (inY * 2))) {
			if(q % 3 != 0) //not in the left column
				disp_start_x += inX;
			if((q-2) % 3 != 0) //not in the right column
				disp_end_x -= inX;
			
			if(!graphsDigital) {
				if(q<6) //not in the bottom row
					disp_start_y += inY;
				if(q>2) //not in the top row
					disp_end_y -= inY;
			}
		}
					
		mustBeRepaintedAll = true;
		repaint();
	}
				
	/**
	 * Zooms out by b/90 of each span per side with the same quadrant rules; an X side moves only
	 * if it stays strictly inside min_x..max_x, while Y sides are unbounded.
	 */
	public void zoomout(int b, int q) {
		long outX =(long)( (disp_end_x - disp_start_x) * ((float)1/90*b));
		float outY = (float)((disp_end_y - disp_start_y) * ((float)1/90 * b));

		if(disp_start_x - outX > min_x) {
			if(q % 3 != 0) //not in the left column
				disp_start_x -= outX;
		}
		
		if(disp_end_x + outX < max_x) {
			if((q-2) % 3 != 0) //not in the right column
				disp_end_x += outX;
		}
		
		if(!graphsDigital) {
			if(q<6) //the same as before
				disp_start_y -= outY;
			if(q > 2)
				disp_end_y += outY;
		}
							
		mustBeRepaintedAll = true;
		repaint();
	}
/*
 * Aggiorna l'area di disegno se la dimensione del grafico e' cambiata
 */	
	public void repaint() {		
		mustBeRepaintedAll = true;
		
		Rectangle r = thisGraph.getBounds();
		if(x_end != (r.width-1) || y_end != (r.height)) {
			x_end = r.width-1;
			y_end = r.height;
			changedSize = true;
		}
		super.repaint();
	}

	public boolean changedSize = false;
	//Medie
	public JDialog medieWin;
	public JDialog sepaWin;
	public JCheckBox windowCBS[] = new JCheckBox[MAX_VALUES_DISPLAYED];
	public JTextField medie_minInt = new JTextField(2);
	public JTextField medie_hourInt = new JTextField(2);
	public JPanel vspMedie;
	public JComboBox medie_intType = new JComboBox();
		
	// separazione
	public JTextField sepHighTA = new JTextField(5);
	public JTextField sepLowTA = new JTextField(5);
	
	public JComboBox sepColor1;
	public JComboBox sepColor2;
	public JComboBox sepColor3;
	
	/**
	 * Handles all menu and dialog commands, compared with ==, which matches because each
	 * setActionCommand passes a string literal and the same reference comes back.
	 */
	public void actionPerformed(ActionEvent k) {
		if(k.getActionCommand() == "rst") {
			md_draw = false;
			// Reset restores the init or load snapshot; the synced message sends Y as 0 and 0, in
			// the same form mouseClicked uses.
			if(isSynced) {
				setExtremes(orig_sx,orig_ex,orig_sy,orig_ey);
				commObj.dsx = orig_sx;
				commObj.dex = orig_ex;
				commObj.dsy = 0.0f;
				commObj.dey = 0.0f;
				comm.setText("s");
			} else {
				setExtremes(orig_sx,orig_ex,orig_sy,orig_ey);
			}
		} else if(k.getActionCommand() == "offmed") {
			// Clears both interval and area averages; the next paint stops drawing them.
			medieTotalShown = 0;
			areaPoints.clear();
			areaPoints_id = 0;
		} else if(k.getActionCommand() == "med") {
			medieWin = new JDialog(this, multiRef.langStrings[46], false);
			medieWin.setBounds(screenSize.width/2-460/2,screenSize.height/2-90, 460,160);
			medieWin.setResizable(false);
			medieWin.setFont(appfont_bold);
			medieWin.getContentPane().setBackground(blu_scuro);
			medieWin.getContentPane().setForeground(Color.black);
			medieWin.getContentPane().setLayout(new GridBagLayout());
			JScrollPane xvsp = new JScrollPane();
			GridBagConstraints vgbc = new GridBagConstraints();
			vgbc.gridx = 0;
			vgbc.gridwidth = 1;
			vgbc.gridheight = 1;
			vgbc.fill = GridBagConstraints.HORIZONTAL;
			vgbc.anchor = GridBagConstraints.NORTH;
			vgbc.weightx = 1.0;			
			vgbc.weighty = 0.0;

			// Checkboxes are built once: checkbox ct takes legend valuesDisplayed-1-ct, which is
			// data series ct, so medieDo can index data by checkbox index. A single series starts
			// selected.
			if(vspMedie == null) {
				vspMedie = new JPanel();
				vspMedie.setLayout(new GridBagLayout());
				vspMedie.setBackground(blu_scuro);
				vgbc.gridx = 0;
				vgbc.gridwidth = 1;
				vgbc.gridheight = 1;
				vgbc.fill = GridBagConstraints.HORIZONTAL;
				vgbc.anchor = GridBagConstraints.NORTH;
				vgbc.weightx = 1.0;
				vgbc.weighty = 0.0;
				int i=0;
				int ct = 0;
				for(i=valuesDisplayed-1; i>=0;i--) {
					boolean k2 = false;
					if(valuesDisplayed == 1) k2 = true;
					windowCBS[ct] = new JCheckBox(dati_legenda[i].getText(), k2);
					windowCBS[ct].setBackground(blu_scuro);
					windowCBS[ct].setForeground(Color.black);
					vgbc.gridy = ct;
					vgbc.gridx = 0;
					vgbc.weightx = 1.0;
					vspMedie.add(windowCBS[ct],vgbc);
					ct++;
				}
				medieTotal = ct;
				vgbc.gridx = 0;
				vgbc.gridy = ct;
				vgbc.weightx = 0.0;
				vgbc.weighty = 1.0;
				JPanel fkr = new JPanel();
				fkr.setBackground(blu_scuro);
				vspMedie.add(fkr,vgbc);
			}
			xvsp.getViewport().add(vspMedie);
			vgbc.gridx = 0;
			vgbc.gridwidth = 1;
			vgbc.gridheight = 1;
			vgbc.fill = GridBagConstraints.BOTH;
			vgbc.anchor = GridBagConstraints.CENTER;
			vgbc.weightx = 1.0;
			vgbc.weighty = 1.0;
			vgbc.gridy = 0;
			medieWin.getContentPane().add(xvsp, vgbc);
			vgbc.weighty = 0.0;
			vgbc.gridy++;
			JPanel pan = new JPanel();
			pan.setBackground(blu_scuro);
			pan.add(new JLabel(multiRef.langStrings[47]));
			JPanel ins = new JPanel();
			ins.setBackground(blu_scuro);
			ins.add(medie_hourInt);
			ins.add(new JLabel(":"));
			ins.add(medie_minInt);
			pan.add(ins);
			pan.add(new JLabel("   "));
			pan.add(new JLabel(multiRef.langStrings[48]));
			pan.add(medie_intType);
			medieWin.getContentPane().add(pan,vgbc);

			vgbc.gridy++;
			pan = new JPanel();
			pan.setBackground(blu_scuro);
			JButton tmpBut = new JButton(multiRef.langStrings[49]);
			tmpBut.setActionCommand("sallGraph");
			tmpBut.addActionListener(this);
			pan.add(tmpBut);
			tmpBut = new JButton(multiRef.langStrings[50]);
			tmpBut.setActionCommand("dallGraph");
			tmpBut.addActionListener(this);
			pan.add(tmpBut);
			pan.add(new JLabel("    "));
			tmpBut = new JButton(multiRef.langStrings[51]);
			tmpBut.setActionCommand("medieDo");
			tmpBut.addActionListener(this);
			pan.add(tmpBut);
			tmpBut = new JButton(multiRef.langStrings[52]);
			tmpBut.setActionCommand("medieClose");
			tmpBut.addActionListener(this);
			pan.add(tmpBut);

			medieWin.getContentPane().add(pan, vgbc);
			medieWin.setVisible(true);
		} else if(k.getActionCommand() == "medieDo") {
			/*
			 * Controllo valori...
			 */
			try {
				// The fixed-interval modes need a nonzero interval; unparsable fields abort
				// silently.
				if(medie_intType.getSelectedIndex() != 2 && Integer.parseInt(medie_hourInt.getText()) == 0 && Integer.parseInt(medie_minInt.getText()) == 0) {
					return;
				}
			} catch(Exception e) {
				return;
			}

			if(medie_intType.getSelectedIndex() != 2) medieWin.setVisible(false);
			medieTotalShown = 0;
			int h,m;
			
			try {
				h = Integer.parseInt(medie_hourInt.getText());
			} catch(Exception e) {
				h=0;
			}
			
			try {
				m = Integer.parseInt(medie_minInt.getText());
			} catch (Exception e) {
				if(h == 0)
					m = 30;
				else
					m = 0;
			}
			
			// Area mode averages each selected series over the last drag rectangle and adds one
			// AreaPoint per series, keeping earlier ones.
			if(medie_intType.getSelectedIndex() == 2) {
				for(int sc=0;sc<medieTotal;sc++) {
					if(windowCBS[sc].isSelected()) {
						float medy = 0;
						int nr = 0;
						int i=0;
						for(i=0;i<pnt_read;i++) {
							if(dati_x[sc][i] >= lastRectStart && dati_x[sc][i] <= lastRectEnd) {
								medy += dati_y[sc][i];
								nr++;
							}
						}

						if(nr>0) {
							String st = ""+(areaPoints_id++);
							areaPoints.put(st, new AreaPoint(lastRectStart, lastRectEnd, medy/nr, sc));
						}
					}
				}
				md_draw = false;
			} else {
				// Interval in ms: 1 h 30 min gives 5,400,000.
				long d = (h*60*60 + m*60) * 1000;
			
				areaPoints.clear();
				areaPoints_id = 0;
									
				for(int sc=0;sc<medieTotal;sc++) {
					if(windowCBS[sc].isSelected()) {
						int idx = 0;
						long act_origin = dati_x[sc][0];
						long last_origin = dati_x[sc][0];
						int nr=0;
						float av_result=0;
						int i=0;
						// Each sample joins the running bucket, which closes at the first sample
						// at least d after act_origin, that sample included; act_origin then
						// advances by exactly d, not to the sample time.
						for(i=0;i<pnt_read;i++) {
							av_result += dati_y[sc][i];
							nr++;
							if((dati_x[sc][i]-act_origin) >= d) {
								// Mode 1 puts each average at the middle of its bucket, plus a
								// first point averaging the first two samples; mode 0 writes two
								// points per bucket, at its start and end, so the line forms
								// steps. With 10-minute samples and d = 30 min, a bucket of four
								// samples closes at t0+30 min.
								if(medie_intType.getSelectedIndex() == 1) {
									if(idx==0) {
										dati_x_medie[medieTotalShown][idx]=dati_x[sc][0];
										dati_y_medie[medieTotalShown][idx]=(dati_y[sc][0]+dati_y[sc][1])/2;
										idx++;
									}

									dati_x_medie[medieTotalShown][idx]=((dati_x[sc][i]-act_origin)/2)+act_origin;
									dati_y_medie[medieTotalShown][idx]=av_result/nr;

									act_origin+=d;
								} else if(medie_intType.getSelectedIndex() == 0) {
									dati_x_medie[medieTotalShown][idx]=(act_origin);
									dati_y_medie[medieTotalShown][idx]=av_result/nr;

									idx++;
									act_origin+=d;
									
									dati_x_medie[medieTotalShown][idx]=(act_origin);
									dati_y_medie[medieTotalShown][idx]=av_result/nr;
								}
								nr = 0;
								av_result = 0;
								idx++;
							}
						}
										
						// A trailing partial bucket ends at the last sample.
						if(nr >= 1) {
							if(medie_intType.getSelectedIndex() == 1) {
								dati_x_medie[medieTotalShown][idx]=dati_x[sc][i-1];
								dati_y_medie[medieTotalShown][idx]=av_result/nr;
								idx++;
							} else if(medie_intType.getSelectedIndex() == 0) {
								dati_x_medie[medieTotalShown][idx]=(act_origin);
								dati_y_medie[medieTotalShown][idx]=av_result/nr;

								idx++;
								
								dati_x_medie[medieTotalShown][idx]=dati_x[sc][i-1];
								dati_y_medie[medieTotalShown][idx]=av_result/nr;
								
								idx++;
							}
						}
							
						dati_x_medie_nr[medieTotalShown] = idx;
											
						dati_color_medie[medieTotalShown] = dati_color[sc];
						
						medieTotalShown++;
					}
				}
			}
			
			repaint();
			
			this.requestFocus();
			
		} else if(k.getActionCommand() == "sep") {
			sepaWin = new JDialog(this, multiRef.langStrings[69], false);
			sepaWin.setBounds(screenSize.width/2-550/2,screenSize.height/2-200/2, 550,200);
			sepaWin.setResizable(false);
			sepaWin.setFont(appfont_bold);
			sepaWin.getContentPane().setBackground(blu_scuro);
			sepaWin.getContentPane().setForeground(Color.black);
			sepaWin.getContentPane().setLayout(new GridLayout(0,1));
			JLabel tmpAW = new JLabel(multiRef.langStrings[70],SwingConstants.CENTER);
			sepaWin.getContentPane().add(tmpAW);
			
			JPanel tmpPan = new JPanel();
			tmpPan.setBackground(blu_scuro);
			tmpPan.add(new JLabel(multiRef.langStrings[71]));
			tmpPan.add(sepHighTA);
			sepaWin.getContentPane().add(tmpPan);
			
			tmpPan.setBackground(blu_scuro);
			tmpPan.add(new JLabel(multiRef.langStrings[72]));
			tmpPan.add(sepLowTA);
			sepaWin.getContentPane().add(tmpPan);
			tmpAW = new JLabel(multiRef.langStrings[73],SwingConstants.CENTER);
			sepaWin.getContentPane().add(tmpAW);
			
			JPanel colPan = new JPanel();
			colPan.setBackground(blu_scuro);
			colPan.add(new JLabel(multiRef.langStrings[74]));
			colPan.add(sepColor1);
			sepaWin.getContentPane().add(colPan);
			
			colPan.setBackground(blu_scuro);
			colPan.add(new JLabel(multiRef.langStrings[75]));
			colPan.add(sepColor2);
			sepaWin.getContentPane().add(colPan);
			
			colPan.setBackground(blu_scuro);
			colPan.add(new JLabel(multiRef.langStrings[76]));
			colPan.add(sepColor3);
			sepaWin.getContentPane().add(colPan);
			
			JPanel butPan = new JPanel();
			butPan.setBackground(blu_scuro);
			JButton but = new JButton(multiRef.langStrings[30]);
			but.addActionListener(this);
			but.setActionCommand("sepcanc");
			butPan.add(but);
			
			but = new JButton(multiRef.langStrings[77]);
			butPan.add(but);
			but.addActionListener(this);
			but.setActionCommand("sepok");
			
			sepaWin.getContentPane().add(butPan);
			sepaWin.setVisible(true);
			
		} else if(k.getActionCommand() == "sepok") {
			
			// Commas are accepted as decimal separators.
			String aS = sepHighTA.getText();
			aS = aS.replace(',','.');
			String bS = sepLowTA.getText().replace(',','.');
			
			float high,low;

			try {
				high = Float.parseFloat(aS);
				low = Float.parseFloat(bS);
			} catch(Exception e) {
				sepError.setVisible(true);
				return;
			}
			
			// Thresholds must satisfy low <= high and stay within the reset range widened by 15%
			// of mm_diff: with 8.6..21.4 and mm_diff 10, that is 7.1 to 22.9.
			float maxY = (float)(orig_ey + (mm_diff * 0.15));
			float minY = (float)(orig_sy - (mm_diff * 0.15));
			
			if(high < low || high > maxY || low < minY) {
				sepError.setVisible(true);
				return;
			}
			sepHigh = high;
			sepLow = low;
			
			sepC1 = decodeColor(sepColor1.getSelectedIndex());
			sepC2 = decodeColor(sepColor2.getSelectedIndex());
			sepC3 = decodeColor(sepColor3.getSelectedIndex());
			
			sepActive = true;
			sepaWin.setVisible(false);
			repaint();
			
		} else if(k.getActionCommand() == "sepcanc") {
			sepError.setVisible(false);
			sepaWin.setVisible(false);
		} else if(k.getActionCommand() == "offsep") {
			sepActive = false;
			repaint();
		} else if(k.getActionCommand() == "medieClose") {
			medieWin.setVisible(false);
		} else if(k.getActionCommand() == "sallGraph") {
			for(int sc=0;sc<medieTotal;sc++) {
				try {
					windowCBS[sc].setSelected(true);
				} catch (Exception e) {;}
			}
		} else if(k.getActionCommand() == "dallGraph") {
			for(int sc=0;sc<medieTotal;sc++) {
				try {
					windowCBS[sc].setSelected(false);
				} catch(Exception e) {;}
			}
		} else if(k.getActionCommand() == "clsep") {
			sepError.setVisible(false);
		} else if(k.getActionCommand() == "leg") {
			legendaWin.setVisible(true);
		} else if(k.getActionCommand() == "man") {
			//set actual values...
			float tmp = (disp_end_y - disp_start_y)*5/6;
			tmp = (float)(tmp*0.1);
			askMinY.setText(String.valueOf(disp_start_y + tmp));
			String tmpS = "";
			askMaxY.setText(String.valueOf(disp_end_y - tmp));
			tmpS = createMyDate(disp_end_x);
			// Fields come from fixed positions of createMyDate: hours 0-1, minutes 3-4, seconds
			// 6-7, first date part 9-10, second 12-13, year from 15; the first date part is the
			// day or the month by dateType.
			aMaxX_h.setText(tmpS.substring(0,0+2));aMaxX_m.setText(tmpS.substring(2+1,2+1+2));
			aMaxX_s.setText(tmpS.substring(4+2,4+2+2));
			aMaxX_d.setText(tmpS.substring(6+3,6+3+2));aMaxX_k.setText(tmpS.substring(12,12+2));
			aMaxX_y.setText(tmpS.substring(11+4));
			
			tmpS = createMyDate(disp_start_x);
			aMinX_h.setText(tmpS.substring(0,0+2));aMinX_m.setText(tmpS.substring(2+1,2+1+2));
			aMinX_s.setText(tmpS.substring(4+2,4+2+2));
			aMinX_d.setText(tmpS.substring(6+3,6+3+2));aMinX_k.setText(tmpS.substring(12,12+2));
			aMinX_y.setText(tmpS.substring(11+4));
			
			manualScale.setVisible(true);
		} else if(k.getActionCommand() == "okMS") {
			float nAYS,nAYE; 
			// Dates are rebuilt in the configured zone on top of the current ends, with months
			// entered 1-based; any parse failure shows errorScale and keeps the view.
			GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(timezone));
			GregorianCalendar gce = new GregorianCalendar(TimeZone.getTimeZone(timezone));
			
			try {
				gc.setTime(new Date(disp_start_x));
				int nAh = Integer.valueOf(aMinX_h.getText()).intValue();
				int nAm = Integer.valueOf(aMinX_m.getText()).intValue();
				int nAs = Integer.valueOf(aMinX_s.getText()).intValue();
				int nAd=0,nAM=0,nAY=0;
				
				if(dateType==0) {
					nAd = Integer.valueOf(aMinX_d.getText()).intValue();
					nAM = Integer.valueOf(aMinX_k.getText()).intValue();
				} else {
					nAM = Integer.valueOf(aMinX_d.getText()).intValue();
					nAd = Integer.valueOf(aMinX_k.getText()).intValue();
				}
					
				nAY = Integer.valueOf(aMinX_y.getText()).intValue();
				
				gc.set(Calendar.YEAR,nAY);
				gc.set(Calendar.MONTH,nAM-1);
				gc.set(Calendar.DAY_OF_MONTH,nAd);
				gc.set(Calendar.HOUR_OF_DAY,nAh);
				gc.set(Calendar.MINUTE,nAm);
				gc.set(Calendar.SECOND,nAs);
								
				gce.setTime(new Date(disp_end_x));
				nAh = Integer.valueOf(aMaxX_h.getText()).intValue();
				nAm = Integer.valueOf(aMaxX_m.getText()).intValue();
				nAs = Integer.valueOf(aMaxX_s.getText()).intValue();	
				if(dateType==0) {
					nAd = Integer.valueOf(aMaxX_d.getText()).intValue();
					nAM = Integer.valueOf(aMaxX_k.getText()).intValue();
				} else {
					nAM = Integer.valueOf(aMaxX_d.getText()).intValue();
					nAd = Integer.valueOf(aMaxX_k.getText()).intValue();
				}
				nAY = Integer.valueOf(aMaxX_y.getText()).intValue();

				gce.set(Calendar.YEAR,nAY);
				gce.set(Calendar.MONTH,nAM-1);
				gce.set(Calendar.DAY_OF_MONTH,nAd);
				gce.set(Calendar.HOUR_OF_DAY, nAh);
				gce.set(Calendar.MINUTE,nAm);
				gce.set(Calendar.SECOND,nAs);
				
				
				nAYS = Float.valueOf(askMinY.getText()).floatValue();
				nAYE = Float.valueOf(askMaxY.getText()).floatValue();				
				float diff = (float)((nAYE - nAYS) * 0.1);
				nAYS = nAYS - diff;
				nAYE = nAYE + diff;
				
				if(isSynced) {
					commObj.dsx = gc.getTime().getTime();
					commObj.dex = gce.getTime().getTime();
					commObj.dsy = nAYS;
					commObj.dey = nAYE;
					comm.setText("s");
				} else {
					disp_start_x = gc.getTime().getTime();
					disp_end_x = gce.getTime().getTime();
					disp_start_y = nAYS;
					disp_end_y = nAYE;
				}
				mustBeRepaintedAll = true;
				repaint();
				manualScale.setVisible(false);
			} catch(Exception NFE) {
				errorScale.setVisible(true);
			}
		} else if(k.getActionCommand() == "cMS") {
			manualScale.setVisible(false);
		} else if(k.getActionCommand() == "cMSE") {
			errorScale.setVisible(false);
		} else if(k.getActionCommand() == "cIOE") {
			errorIO.setVisible(false);
		} else if(k.getActionCommand() == "load") {
			// FileDialog is modal, so show returns once the user picks a file or cancels; a cancel
			// leaves the file null.
			FileDialog fsd = new FileDialog(this, "Load Data", FileDialog.LOAD);
			fsd.show();
			if(fsd.getFile()!=null) {
				loadfromdisk(fsd.getDirectory()+"/"+fsd.getFile(), fsd.getFile());
				mustBeRepaintedAll = true;
				repaint();
			}
		} else if(k.getActionCommand() == "save") {
		//Salva i valori in un file apposito
			FileDialog fsd = new FileDialog(this, "Save Data", FileDialog.SAVE);
			fsd.show();
			if(fsd.getFile()!=null) {
				// Writes a text file with one value per line: header, zone, point count, series
				// count, view, digital flag, extents, then per series its legend text, RGB color
				// and valid/x/y triples; any failure shows errorIO.
				try (FileWriter fw = new FileWriter(fsd.getDirectory()+"/"+fsd.getFile())) {
				String str = "";
			
				str = "DIXELL GRAPH DATA FILE V1.1\n";
				fw.write(str,0,str.length());

				str = timezone + "\n";
				fw.write(str,0,str.length());
				str = pnt_read + "\n";
				fw.write(str,0,str.length());

				str = valuesDisplayed + "\n";
				fw.write(str,0,str.length());

				str = disp_start_x + "\n";
				fw.write(str,0,str.length());
				str = disp_end_x + "\n";
				fw.write(str,0,str.length());
				str = disp_start_y + "\n";
				fw.write(str,0,str.length());
				str = disp_end_y + "\n";
				fw.write(str,0,str.length());
				str = graphsDigital + "\n";
				fw.write(str,0,str.length());
				str = min_x + "\n";
				fw.write(str,0,str.length());
				str = max_x + "\n";
				fw.write(str,0,str.length());
				str = min_y + "\n";
				fw.write(str,0,str.length());
				str = max_y + "\n";
				fw.write(str,0,str.length());
				
				for(int s=0;s<valuesDisplayed;s++) {
					str = dati_legenda[s].getText()+"\n";
					fw.write(str,0,str.length());
					// Colore dato...
					str = dati_color[s].getRGB() + "\n";
					fw.write(str,0,str.length());
				
					for(int x=0;x<pnt_read;x++) {
						
						str = dati_valid[s][x]+"\n";
						fw.write(str,0,str.length());
						str = dati_x[s][x] + "\n";
						fw.write(str,0,str.length());
	
						str = dati_y[s][x] + "\n";
						fw.write(str,0,str.length());
					}
				} //Fine For Saving On Disk
				
				fw.close();
				} catch (Exception ioe) {
					errorIO.setVisible(true);
				}
			}
		} else if(k.getActionCommand() == "pri") {
			try {
				PrintJob pj = Toolkit.getDefaultToolkit().
					getPrintJob(this, dispName + " " +AppTitle, null);
				
				Graphics pg = pj.getGraphics();
			
				Dimension dms = pj.getPageDimension();
				
				// Print layout: 10 px side margins and 42 px top and bottom, the top leaving room
				// for the header at y_start-10; the ratios shrink further, so page width 600 with
				// ratio 10 removes 29 px per side.
				int w = 10;
				int h = 42;
				int ex_x=x_start, ex_y=y_start, ex_ex=x_end, ex_ey=y_end;
				
				x_start = w;
				y_start = h;
				x_end = dms.width - w;
				y_end = (dms.height) - h;
				
				System.err.println("PRIMA: x_start="+x_start+"  x_end  ="+x_end+"   y_start="+y_start+"   y_end  ="+y_end);
				
				x_start+=(int)(x_page_ratio / 100.0f * ((dms.width-w*2)/2.0f));
				x_end-=(int)(x_page_ratio / 100.0f * ((dms.width-w*2)/2.0f));
				y_start+=(int)(y_page_ratio / 100.0f * (dms.height/2.0f));
				y_end-=(int)(y_page_ratio / 100.0f * (dms.height/2.0f));
				
				System.err.println("DOPO: x_start="+x_start+"  x_end  ="+x_end+"   y_start="+y_start+"   y_end  ="+y_end);
									
				// isPrinting plus null gg and buffer make update draw into a page-sized buffer;
				// the screen bounds are restored right after.
				mustBeRepaintedAll = true;
				isPrinting = true;
				printing_x = dms.width;
				printing_y = dms.height;
				gg = null;
				buffer = null;
				
				thisGraph.update(pg);

				x_end = ex_ex;
				y_end = ex_ey;
				x_start = ex_x;
				y_start = ex_y;
					
				pg.dispose();
				pj.end();
			} catch(Exception ep) {
				;
			}
			// Reset on every path so the next screen paint rebuilds its buffer at panel size.
			isPrinting = false;
			gg = null;
			buffer = null;
		} else if(k.getActionCommand() == "bgh") {
			bghelpWin.setVisible(true);
		} else if(k.getActionCommand() == "bgc") {
			bghelpWin.setVisible(false);
		}
	}
	
	public boolean isPrinting = false;
	public int printing_x;
	public int printing_y;
	
	/**
	 * Reads files written by the save command: version 1.1 stores valid/x/y per point, 1.0 only
	 * x/y and leaves dati_valid as it was. The file name becomes the legend and frame title; any
	 * read or parse error, including an unknown header, shows errorIO.
	 */
	public void loadfromdisk(String fn, String t) {
		try (BufferedReader br = new BufferedReader(new FileReader(fn))) {
			
			String element = "";
			String line = br.readLine();
			
			if(line.equals("DIXELL GRAPH DATA FILE V1.0")) {
				timezone = br.readLine();
								
				pnt_read = Integer.parseInt(br.readLine());
			
				valuesDisplayed = Integer.parseInt(br.readLine());
				
				disp_start_x = Long.parseLong(br.readLine());
				orig_sx = disp_start_x;
				disp_end_x = Long.parseLong(br.readLine());
				orig_ex = disp_end_x;
				disp_start_y = Float.valueOf(br.readLine()).floatValue();
				orig_sy = disp_start_y;
				disp_end_y = Float.valueOf(br.readLine()).floatValue();
				orig_ey = disp_end_y;
				
				if(br.readLine().compareTo("false") == 0)
					graphsDigital = false;
				else
					graphsDigital = true;
				min_x = Long.parseLong(br.readLine());
				max_x = Long.parseLong(br.readLine());
				min_y = Float.valueOf(br.readLine()).floatValue();
				max_y = Float.valueOf(br.readLine()).floatValue();
				
				for(int s=0;s<valuesDisplayed;s++) {
					element = br.readLine();
					
					dati_legenda[s] = new JLabel(element);
					
					// Colore dato...
					element = br.readLine();
					dati_color[s] = new Color(Integer.parseInt(element));
					
					for(int x=0;x<pnt_read;x++) {
						
						element = br.readLine();
						dati_x[s][x] = Long.parseLong(element);
					
						element = br.readLine();
						dati_y[s][x] = Float.valueOf(element).floatValue();
					}
				} //Fine For loading da Hard Disk
			
				br.close();
			} else if(line.equals("DIXELL GRAPH DATA FILE V1.1")) {
				
				timezone = br.readLine();
								
				pnt_read = Integer.parseInt(br.readLine());
			
				valuesDisplayed = Integer.parseInt(br.readLine());
				
				disp_start_x = Long.parseLong(br.readLine());
				orig_sx = disp_start_x;
				disp_end_x = Long.parseLong(br.readLine());
				orig_ex = disp_end_x;
				disp_start_y = Float.valueOf(br.readLine()).floatValue();
				orig_sy = disp_start_y;
				disp_end_y = Float.valueOf(br.readLine()).floatValue();
				orig_ey = disp_end_y;
				
				if(br.readLine().compareTo("false") == 0)
					graphsDigital = false;
				else
					graphsDigital = true;
				min_x = Long.parseLong(br.readLine());
				max_x = Long.parseLong(br.readLine());
				min_y = Float.valueOf(br.readLine()).floatValue();
				max_y = Float.valueOf(br.readLine()).floatValue();
				
				for(int s=0;s<valuesDisplayed;s++) {
					
					element = br.readLine();
					
					dati_legenda[s] = new JLabel(element);
					
					// Colore dato...
					element = br.readLine();
					dati_color[s] = new Color(Integer.parseInt(element));
					
					for(int x=0;x<pnt_read;x++) {
						element = br.readLine();
						dati_valid[s][x] = Integer.parseInt(element);
						element  = br.readLine();
						dati_x[s][x] = Long.parseLong(element);
			
						element = br.readLine();
						dati_y[s][x] = Float.valueOf(element).floatValue();
					}
				} //Fine For loading da Hard Disk
			
				br.close();
			} else throw new Exception();
			
			Rectangle r = getBounds();
			if(legendaWin!=null) {
				// Discard last legend
				legendaWin.setVisible(false);
				
				legendaWin.removeWindowListener(this);
			}
			
			//Imposto legenda
			legendaWin = new JDialog(this, t);
			legendaWin.getContentPane().setLayout(new GridLayout(valuesDisplayed,1));
			legendaWin.getContentPane().setBackground(Color.white);
			int x, j=0, i=valuesDisplayed;
			
			for(x=0;x<valuesDisplayed;x++) {
				dati_legenda[x].setHorizontalAlignment(SwingConstants.CENTER);
				// Legend x is paired with color valuesDisplayed-1-x, restoring the reversed legend
				// order used by init and save.
				dati_legenda[x].setForeground(dati_color[valuesDisplayed-x-1]);
				legendaWin.getContentPane().add(dati_legenda[x]);
			}
			
			legendaWin.setBounds(r.x+r.width-150, r.y+50,150,32+28*valuesDisplayed);
			legendaWin.setResizable(false);
			legendaWin.addWindowListener(this);
			legendaWin.setVisible(true);
			this.requestFocus();
			
			AppTitle = t;
			if(isSynced)
				setTitle(AppTitle+" - Sync "+"ON");
			else
				setTitle(AppTitle+" - Sync "+"OFF");
			coTitle = getTitle();
			
		} catch(Exception e) {
			errorIO.setVisible(true);
		}	
	}
	
	/**
	 * Turning sync on sends x with the current X range before the flag flips; the cross state is
	 * shared only once commObj.not_first is set. Area averaging, index 2, disables the interval
	 * fields because it uses the drag rectangle.
	 */
	public void itemStateChanged(ItemEvent e) {
		if(e.getSource() == sync) {
			if(!isSynced) {
				setTitle(dispName + " "+AppTitle+" - Sync "+"ON");
				comm.setText("x "+disp_start_x+" "+disp_end_x);
			} else {
				setTitle(dispName + " "+AppTitle+" - Sync "+"OFF");
			}
			coTitle = getTitle();
			isSynced = !isSynced;
		} else if(e.getSource() == grid) { 
			isGrid = !isGrid;
			mustBeRepaintedAll = true;
			repaint();
		} else if(e.getSource() == cross) {
			isCross = !isCross;
			if(commObj.not_first) {
				commObj.isCross = isCross;
				commObj.my_id = my_index;
				comm.setText("a");
			}
			mustBeRepaintedAll = true;
			repaint();
		} else if(e.getSource() == medie_intType) {
			if(medie_intType.getSelectedIndex() == 2) {
				medie_minInt.setEnabled(false);
				medie_hourInt.setEnabled(false);
			} else {
				medie_minInt.setEnabled(true);
				medie_hourInt.setEnabled(true);
			}
		}
	}

	/**
	 * Losing focus drops the pointer readout from the title.
	 */
	public void focusLost(FocusEvent e) {
		focusPresent = false;
		mustBeRepaintedAll = true;
		setTitle(coTitle);
		repaint();
		justGotFocus = false;
	}

	/**
	 * justGotFocus lets mouseClicked ignore the click that brought the focus.
	 */
	public void focusGained(FocusEvent ev) {
		justGotFocus = true;
		focusPresent = true;
		mustBeRepaintedAll = true;
		repaint();
	}
	
	public void windowClosed(WindowEvent e) {}

	/**
	 * Listens to both the frame and the legend window: closing the legend only hides it, closing
	 * the frame hides both and sends C.
	 */
	public void windowClosing(WindowEvent e) {
		
		if(legendaWin != null)
			legendaWin.setVisible(false);
		
		if(e.getWindow() != legendaWin) {
			setVisible(false);
			comm.setText("C");
		}
	}
	
	public void exitApp() {
		legendaWin.setVisible(false);
		setVisible(false);
	}
	
	public void windowActivated(WindowEvent e) {
	}
		
	public void windowDeactivated(WindowEvent e) {
		repaint();
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) { 
	}

	public void windowOpened(WindowEvent WinEvt) {
		mustBeRepaintedAll = true;
		if(legendaWin!=null) {
			legendaWin.setVisible(true);
		}
		this.requestFocus();
	}
	
	/* StartMyDate*/
	public String createMyDate(long date_) {
		String this_date = "";
		GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone(timezone));
		gc.setTime(new Date(date_));
	
		int h = gc.get(Calendar.HOUR_OF_DAY);
		if(h < 10) this_date += "0";
		this_date += h+":";
		int m = gc.get(Calendar.MINUTE);
		if(m < 10) this_date += "0";
		this_date += m+":";
		int s = gc.get(Calendar.SECOND);
		if(s < 10) this_date += "0";
		this_date += s+" ";
		
		int d,M;
		if(dateType == 0)  {
  			d = gc.get(Calendar.DAY_OF_MONTH);
			if(d < 10) this_date += "0";
			this_date += d+"/";
			M = gc.get(Calendar.MONTH)+1;
			if(M < 10)
				this_date += "0";
			this_date += M+"/"+gc.get(Calendar.YEAR);
		} else {
			M = gc.get(Calendar.MONTH)+1;
			if(M < 10) this_date += "0";
			this_date += M+"/";
			d = gc.get(Calendar.DAY_OF_MONTH);
			if(d < 10) this_date += "0";
			this_date += d+"/"+gc.get(Calendar.YEAR);
		}
		
		return this_date;
	}

	public String getAppletInfo() {
		return "GraphApplet\nby Sample Author 2003..2007\nfor Example Corp\n";
	}
}
