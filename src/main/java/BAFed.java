/*
 * Runs a Swing editor for ART tile files: a main window with a zoomable preview of the selected
 * tile, a ten-cell thumbnail strip, animation and offset controls, and menus for palettes, picture
 * import and export, batch jobs and saving, plus a resizable grid viewer. The static index TouchTo
 * is the selection that the views, listeners and edit actions share, and they read and write the
 * parallel per-tile arrays held in c. main builds everything through the constructor, then redraws
 * the palette, preview, strip and grid from its own loop. Inserting or deleting tiles replaces all
 * six per-tile arrays and then calls tilesChanged.
 */
import java.awt.BasicStroke;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Almost all state is static, so the anonymous listeners, the static draw methods and the edit
 * actions share one set of fields. The single instance made in main runs initialize, refresh,
 * loadDiscription, newART and savePic, and holds the version text and the background-color dialog.
 */
public class BAFed {

	public static JFrame frmBuildArtFiles;
	static JFrame tilesframe;
	static JFrame savingframe;
	String version = "1.16";
	public static Cache c;
	static Canvas tileView;
	static Canvas tileListView;
	static Canvas paletteView;
	static JScrollBar scrollBar;
	static JSlider slider;
	/**
	 * Index of the selected tile in c's per-tile arrays, from 0 to pics_cache.length-1. The
	 * spinners show it as a global number, which is this index plus c.localtilestart.
	 */
	static int TouchTo = 0;
	
	static JLabel lblScaleValue;
	/**
	 * Preview zoom factor, read from the slider on each frame as percent/100, so the slider's
	 * 25..700 gives 0.25..7.0. The contour overlays reuse it so that they line up with the tile.
	 */
	static double scale = 0;		
	Label label_f;
	
	static JSpinner spinnerStart;
	static JSpinner spinnerEnd;
	static JSpinner spinnerSpeed;
	static ButtonGroup bg;
	static JRadioButton rdbtnNone ;
	static JRadioButton rdbtnOscilation ;
	static JRadioButton rdbtnBackward ;
	static JRadioButton rdbtnForward ;
		
	/**
	 * Index of the leftmost tile in the thumbnail strip, copied from scrollBar on each frame.
	 * Clicks map x/64 onto it, so the strip's mouse handling depends on this value being current.
	 */
	static int firstnum = 0;		 
	static JButton btnSave;
	static JButton btnExport;
	static JButton btnImport;
	static JMenuItem mntmSave;
	static JMenuItem mntmExpP;
	public static JMenuItem mntmPcustom;
	
	static JButton btnPaste;
	static JToggleButton tglbtnPrevButton;
	static JToggleButton tglbtnNextButton;
	static JButton btnTest;
	static JToggleButton tglbtnCross;
	
	static JMenuItem mntmOpenA;	
	static JMenuItem mntmBimport;
	static JMenuItem mntmBexport;
	static JMenuItem mntmImport;
	static JMenuItem mntmImportART;
	static JMenuItem mntmExport;
	static JMenuItem mntmTiles;
	static JMenuItem mntmBkgColor;
	/**
	 * Filter picked in the last single-picture import. The next Import dialog opens with the same
	 * format already selected.
	 */
	static FileFilter curr_ImportFilter = null;
	public static JMenuItem mntmOffset;
	public static JMenuItem mntmResize;  
	public static JMenuItem mntmInsAfter; 
	public static JMenuItem mntmInsBefore;
	public static JMenuItem mntmDelete;
	public static JMenuItem mntmClear;
	public static JMenuItem mntmBatchclear;
	public static JMenuItem mntmCut;
	public static JMenuItem mntmCopy;
	public static JMenuItem mntmPaste;
	/**
	 * Frame offset added to TouchTo while the test animation plays. count counts frames since the
	 * last step, and reverse gives the direction of an oscillating animation.
	 */
	public static int currAnim = 0;
	public static int count = 0;
	public static boolean reverse = false;
	/**
	 * True while Test playback runs. tileView_update clears it for a tile whose animation type is
	 * 0, and selecting an animated tile sets it.
	 */
	public static boolean AnimEnabled = false;
	static final double ticks = 60.0;
	static boolean CrossEnabled = false;
	/**
	 * Distance from the pointer to the cross at mouse press. Dragging adds it back, so the cross
	 * keeps its place relative to the pointer and does not jump under it.
	 */
	static int mouseX = 0;
	static int mouseY = 0;
	/**
	 * Point in the 180x180 preview on which a tile is centered before its offset is applied. 90,90
	 * is the canvas center, and each reset in this class returns there.
	 */
	static int crossX = 90;
	static int crossY = 90;
	
	static Canvas tiles_canvas;
	static JButton HideButton;
	/**
	 * Columns in the grid viewer, recomputed on each frame from the canvas width. The Up and Down
	 * keys move TouchTo by this many tiles.
	 */
	static int TilesNumX = 0;
	/**
	 * Number of cells the grid viewer draws, columns times rows. The key handler uses it to tell
	 * when the selection has left the visible block.
	 */
	static int showingElements = 0;

	static BufferedImage bf_tiles;
	/**
	 * Side of one grid-viewer cell in pixels. Thumbnails, click mapping and row counts in the grid
	 * viewer all divide by it.
	 */
	static int tilesSize = 128;
	/**
	 * Index of the first tile in the grid viewer, which is the scroll bar's row value times
	 * TilesNumX.
	 */
	static int tile_firstnum = 0;
	static JScrollBar tiles_scrollBar;
	static JLayeredPane tiles_Pane;
	static JProgressBar progressBar;
	
	/**
	 * Set by the two palette-conversion check items, which disable each other. When the next
	 * palette is chosen, convert sends only the selected tile through convertTilePalette and
	 * allconvert sends every tile that has an image.
	 */
	static boolean convert = false;
	static boolean allconvert = false;
	
	/**
	 * Pan shift for the tiled preview. It is moved by whole image sizes when a copy drifts outside
	 * the canvas, so it stays bounded while the cross is dragged.
	 */
	static int dx = 0;
	static int dy = 0;
	/**
	 * When set, the preview repeats the tile across the canvas instead of drawing one copy, and
	 * the cross is not drawn.
	 */
	static boolean infinTexture = false;
	/**
	 * Fill color of the preview canvas, replaced by the background-color dialog.
	 */
	static Color background = new Color(255, 255, 255);
	JDialog bkgcolorDialog;
	
	
	/**
	 * Builds the editor, then redraws the palette strip, preview, thumbnail strip and, while it is
	 * visible, the grid window. It runs on the main thread rather than the Swing event thread,
	 * with a 16 ms sleep between passes. Any exception that escapes is written to exception.txt,
	 * reported in a dialog, and ends the program with status 1.
	 */
	public static void main(String[] args) throws InterruptedException {
		try{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			@SuppressWarnings("unused")
			BAFed window = new BAFed(args);
			frmBuildArtFiles.setVisible(true);				
			// The loop never exits by itself. The program ends through System.exit in the Exit
			// item, the frame's EXIT_ON_CLOSE, or the catch below.
			while(true){
			paletteView_update(paletteView.getGraphics());
			tileView_update(tileView.getGraphics());
			tileListView_update(tileListView.getGraphics());			
			if(tilesframe.isVisible()) tilesWindowThread();
			Thread.sleep(16);
			}
		}catch (Exception e){
			// Exceptions thrown inside listeners on the event thread do not reach this catch. Only
			// those from construction and the redraw loop do.
			String path = writeException(e);
			JOptionPane.showMessageDialog(null, "See "+path+" file for information!","Build ART files editor - Exception", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}		
	}
	
	/**
	 * Replaces exception.txt in the working directory with the exception message and stack trace,
	 * then returns the file's absolute path for the error dialog. If writing fails, the error is
	 * only printed to standard error, and the path is still returned.
	 */
	public static String writeException(Exception e){
		File ext = new File("exception.txt");		
		// The writer below opens the file in append mode, so the old file is deleted first.
		// Otherwise each report would be added after the previous ones.
		if(ext.exists()) ext.delete();
		PrintWriter out  = null;
		
		try {
			out = new PrintWriter(new FileWriter(ext.getAbsolutePath(), true), true);				
			out.println(e.getMessage());
			out.print(stackTraceToString(e));
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		if(out != null) out.close();
		return ext.getAbsolutePath();
	}
	
	/**
	 * Writes one tab-indented frame per line, with CRLF line endings. Only this throwable's own
	 * frames are listed, not those of its causes.
	 */
	public static String stackTraceToString(Throwable e) {
	    StringBuilder sb = new StringBuilder();
	    for (StackTraceElement element : e.getStackTrace()) {
	        sb.append("\t"+element.toString());
	        sb.append("\r\n");
	    }
	    return sb.toString();
	}
	
	/**
	 * The order matters. c is created and sized to 256 tiles before initialize, because the
	 * controls built there read its arrays. The built-in palette loads next so that a -palette
	 * argument can replace it. Opening an ART file from the arguments is attempted only once a
	 * palette is loaded.
	 */
	public BAFed(String[] args) {	
		c = new Cache();
		c.refresh(256);		
		initialize();		
		c.loadInternalPalette("DUKE.DAT");	
		
		if(args.length != 0)
		{
			// -palette NAME loads a .dat palette, and only its first occurrence counts. The name
			// must follow the flag as the next argument.
			for(int i = 0; i < args.length; i++) // palette
			{
				if(args[i].equals("-palette"))
				{					
					c.loadPalette(args[i+1], "dat");
					break;
				}
			}				
			// -file NAME opens an ART file, but only when c.palLoaded is set. After the load,
			// refresh resets the selection and views.
			for(int i = 0; i < args.length; i++) // art file
			{
				if(c.palLoaded)
				{
					if(args[i].equals("-file"))
					{						
						c.loadPics(args[i+1]);
						refresh(false, 0);
						// The scroll bar keeps its default extent of 10, so a maximum of
						// numtiles+9 gives a top value of numtiles-1. For 256 tiles the maximum is
						// 265 and the strip can scroll until tile 255 is leftmost.
						scrollBar.setMaximum(c.numtiles+9);
						break;
					}
				}
			}				
		}
		
		// A single argument is taken as the path of an ART file, and it is opened only when a
		// palette is loaded.
		if(args.length == 1) // single argument: ART file to open
		{									
			if(c.palLoaded)
			{				
				c.loadPics(args[0]);
				refresh(false, 0);
				scrollBar.setMaximum(c.numtiles+9);
			}
		}
	}

	/**
	 * Copies c.paletteImage onto the small palette canvas. A NullPointerException, such as from a
	 * canvas that has no Graphics yet, only skips this frame.
	 */
	public static void paletteView_update(Graphics g){			
		try{
		g.drawImage(c.paletteImage, 0, 0, null);
		}catch(NullPointerException e)
		{
			return;
		}
	}
	
	static Label label_width;
	static Label label_height;
	
	static Label label_type;
	
	static Label label_length;
	
	static Label label_speed;
	
	static Label label_xoffset;
	
	static Label label_yoffset;
	static JCheckBoxMenuItem convAllp;
	
	/**
	 * Runs on each frame of main's loop. It syncs the info labels and the enabled state of menu
	 * items and buttons to TouchTo, advances the test animation, and builds the preview in an
	 * off-screen image: tile or tiled texture, cross, then the next and previous contours. Finally
	 * it draws that image onto the canvas in one call.
	 */
	public static void tileView_update(Graphics g){				
		if(c.pics_cache[TouchTo] != null){
		if(c.pics_cache[TouchTo].tile != null){
			label_width.setText(Integer.toString(c.pics_cache[TouchTo].tile.getWidth()));
			label_height.setText(Integer.toString(c.pics_cache[TouchTo].tile.getHeight()));
		} else {
			label_width.setText("0");
			label_height.setText("0");
		}
		} else {
			label_width.setText("0");
			label_height.setText("0");
		}
		
		// Animation codes are 0 none, 1 oscillating, 2 forward and 3 backward. The radio buttons
		// write the same codes, and savePic stores them in two bits.
		String anim = "none";
		if(c.animType[TouchTo] == 1) anim = "oscillating"; 
		if(c.animType[TouchTo] == 2) anim = "forward"; 
		if(c.animType[TouchTo] == 3) anim = "backward"; 
		label_type.setText(anim);
		label_length.setText(Integer.toString(c.Length[TouchTo]));
		label_speed.setText(Integer.toString(c.Speed[TouchTo]));	
		label_xoffset.setText(Integer.toString(c.XOffset[TouchTo]));
		label_yoffset.setText(Integer.toString(c.YOffset[TouchTo]));
		
	    // Paste is enabled only while c.saveBit holds an image, because paste and the paste button
	    // read its width and height.
	    if(c.saveBit == null){ mntmPaste.setEnabled(false); btnPaste.setEnabled(false);}
	    else {mntmPaste.setEnabled(true);btnPaste.setEnabled(true);}
		// Export needs a tile; a loaded palette does not enable it for an empty one.
		if (c.pics_cache[TouchTo] == null || c.pics_cache[TouchTo].tile == null){btnExport.setEnabled(false); mntmExport.setEnabled(false);}
		else {btnExport.setEnabled(true); mntmExport.setEnabled(true);}
		
		// Without a palette, every import and export action is disabled, including Export. The
		// else branch does not re-enable Export, so Export needs both a palette and a tile.
		if(!c.palLoaded){ mntmBimport.setEnabled(false); mntmBexport.setEnabled(false); mntmImport.setEnabled(false); mntmImportART.setEnabled(false);
		mntmExport.setEnabled(false); mntmOpenA.setEnabled(false); mntmExpP.setEnabled(false); btnImport.setEnabled(false); btnExport.setEnabled(false);}
		else { mntmBimport.setEnabled(true); mntmBexport.setEnabled(true); mntmImport.setEnabled(true); mntmImportART.setEnabled(true);
		mntmOpenA.setEnabled(true); btnImport.setEnabled(true); mntmExpP.setEnabled(true);}
			
		// Save writes to c.ARTpath, so it is offered only when that path is set. savePic sets it
		// after a complete write.
		if(c.ARTpath != null){btnSave.setEnabled(true); mntmSave.setEnabled(true);}
		else {btnSave.setEnabled(false); mntmSave.setEnabled(false);}
		
		// The off-screen image is rebuilt on each frame at the canvas size, so it follows any
		// change in the canvas bounds.
		BufferedImage bf = new BufferedImage(tileView.getWidth(), tileView.getHeight(), BufferedImage.TYPE_INT_RGB);		
		
		Graphics bg = bf.getGraphics(); 
		bg.setColor(background);
		bg.fillRect(0, 0, tileView.getWidth(), tileView.getHeight());
		if(AnimEnabled) btnTest.setText("Stop"); else btnTest.setText("Test");
		// A tile with animation type 0 stops playback, even if Test was just pressed.
		if(c.animType[TouchTo] == 0) AnimEnabled = false;
		int curr = TouchTo;
		if(AnimEnabled)
		{	
			// Each frame increments count, and a step happens once count exceeds Speed, so Speed s
			// holds each frame for s+1 passes. With Speed 2, the frame changes on every third
			// pass.
			int speed = c.Speed[TouchTo];
			if(c.Length[TouchTo] > 0) 
			{
				count++;										
				// Oscillating. A step past either end is clamped back and flips the direction.
				// With Length 3 the frames run 0,1,2,3,3,2,1,0,0,1,… so the end frames show for
				// two periods.
				if(c.animType[TouchTo] == 1){
					if(count > speed)
					{
						if(!reverse) currAnim++; else currAnim--;
						count = 0;
					}
					if(currAnim > c.Length[TouchTo]) {currAnim = c.Length[TouchTo]; reverse = true; };
					if(currAnim < 0) {currAnim = 0; reverse = false; };				
				}
				
				// Forward. The frames run 0..Length and wrap to 0, so Length 3 cycles 0,1,2,3,0.
				if(c.animType[TouchTo] == 2){
					if (count > speed)
					{
						currAnim++;
						count = 0;
					}			
					if(currAnim > c.Length[TouchTo]) currAnim = 0;
				}
				
				// Backward. The frames count down and wrap from below 0 to Length, so Length 3
				// cycles 0,3,2,1,0.
				if(c.animType[TouchTo] == 3){
					if(count > speed)
					{
						currAnim--;
						count = 0;
					}
					if(currAnim < 0) currAnim = c.Length[TouchTo];
				}			
				// The frame shown is the tile currAnim places after the selected one. It is loaded
				// on demand when c reports it as not loaded.
				curr = TouchTo+currAnim;		
				if(c.notLoaded(curr)) c.loadPicnum(curr);			
			}
		} 
		
		
		// A frame index past the array end draws nothing, and the background fill stays.
		if(curr < c.pics_cache.length){
		if(c.pics_cache[curr] != null && c.pics_cache[curr].tile != null)
		{
			scale = slider.getValue()/100.0;
			lblScaleValue.setText(Integer.toString(slider.getValue())+" %");

			BufferedImage img = scaleTo(c.pics_cache[curr].tile, scale);
			// Offsets are scaled with the image. At 200% an XOffset of 4 shifts the tile 8 preview
			// pixels.
			int xoffset = (int)(c.XOffset[curr]*scale);
			int yoffset = (int)(c.YOffset[curr]*scale);
			// Tiled mode draws a grid of copies one image apart, starting at the cross plus dx,dy,
			// and ignores the tile's offsets. When a test position a or b lies more than one image
			// outside the canvas, dx or dy moves by one image width or height. The grid repeats
			// with that period, so the picture stays the same while the pan values stay small.
			if(infinTexture)
			{
				int deltaX = img.getWidth();
				int deltaY = img.getHeight();
				
				// Copies needed to span the canvas, plus one. A 50-px image on the 180-px canvas
				// gives 180/50+1 = 4, and the loops run 0..5 for a margin on each side.
				int visualDx = tileView.getWidth()/img.getWidth()+1;
				int visualDy = tileView.getHeight()/img.getHeight()+1;
				
				for(int py = 0; py <= visualDy+1; py++)
				{
					for(int px = 0; px <= visualDx+1; px++)
					{
						int tx = px* deltaX;
						int ty = py* deltaY;

						int a = (crossX + tx + dx - img.getWidth()*visualDx);
						int b = (crossY + ty + dy - img.getHeight()*visualDy);
						
						// These shifts take effect on the next copy and on later frames. They are
						// not applied to copies already drawn in this pass.
						if(a < -img.getWidth()) dx += img.getWidth();
						if(a > tileView.getWidth()+ img.getWidth()) dx -= img.getWidth();
						if(b < -img.getHeight()) dy += img.getHeight(); 
						if(b > tileView.getHeight()+ img.getHeight()) dy -= img.getHeight();
						bf.getGraphics().drawImage(img, crossX - tx+ dx, crossY - ty+ dy, null);
						
					}
				}
			}
			else
			{
				// Centers the scaled tile on the cross, then moves it against its scaled offset. A
				// 64x32 tile at 100% with XOffset 4 lands at x = 90-32-4 = 54 and y = 90-16 = 74.
				bf.getGraphics().drawImage(img, crossX - img.getWidth()/2-xoffset, crossY - img.getHeight()/2-yoffset, null);
			}		
		}		
		}
		// The cross is drawn only for a single tile. A solid white line goes under the red dash
		// pattern so it shows on any background, and the lines run 0..180, the canvas size.
		if(!infinTexture)
		{
		if(CrossEnabled)
		{		
			Graphics2D g2ds = (Graphics2D)bg;				
		    Stroke thindashed = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1, new float[] { 8, 5, 2, 5 }, 0);		 	    
		    // bg and g2ds are the same Graphics object, so the dashed stroke set below also
		    // applies to later drawing through bg in this frame.
		    bg.setColor(new Color(255, 255, 255));			
		    bg.drawLine(0, crossY, 180, crossY);
		    bg.drawLine(crossX, 0, crossX, 180);
		    bg.setColor(new Color(255, 0, 0));
		    g2ds.setStroke(thindashed);
		    bg.drawLine(0, crossY, 180, crossY);
		    bg.drawLine(crossX, 0, crossX, 180);		    
		}
		}
		
		// The toggle is read after drawing, so turning the cross on or off shows on the next
		// frame.
		CrossEnabled = tglbtnCross.isSelected();
		
		int next = TouchTo+1;
		// The next tile is overlaid only when it exists within numtiles.
		if(tglbtnNextButton.isSelected() && next <= c.numtiles-1)
		{
			if(c.pics_cache[next] != null && c.pics_cache[next].tile != null)
			{
				BufferedImage src = c.pics_cache[next].tile;
				BufferedImage buf = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
				for(int x=0;x<src.getWidth();x++){
					for(int y=0;y<src.getHeight();y++){
						int[] index = new int[1];
						// The raster sample of an indexed tile is its palette index. Pixels with
						// index 255 are left clear, and the others are painted red only on the
						// tile's border or on every fourth row or column. This gives a hatched
						// outline of the neighbor's shape.
						src.getRaster().getPixel(x, y, index);
						if((index[0]!=255) && (x==0 || x==src.getWidth()-1 || x%4==0) || 
								(index[0]!=255) && (y==0 || y==src.getHeight()-1 || y%4==0))						
							buf.setRGB(x, y, new Color(255, 0, 0).getRGB());
					}
				}
				
				// The overlay is scaled by the same factor as the tile and placed with the
				// neighbor's own offsets, so both sit on one cross as the engine would align them.
				BufferedImage next_tile = scaleTo(buf, scale);
				
				Graphics2D g2d = bf.createGraphics();
				int xoffset = (int)(c.XOffset[next]*scale);
				int yoffset = (int)(c.YOffset[next]*scale);
				g2d.drawImage(next_tile, crossX - next_tile.getWidth()/2-xoffset, crossY - next_tile.getHeight()/2-yoffset, null);
				g2d.dispose();										
			}			
		}		
		int prev = TouchTo-1;
		// Same overlay for the previous tile, painted blue, shown only when an earlier tile
		// exists.
		if(tglbtnPrevButton.isSelected() && prev >= 0)
		{
			if(c.pics_cache[prev] != null && c.pics_cache[prev].tile != null)
			{
				BufferedImage src = c.pics_cache[prev].tile;
				BufferedImage buf = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
				for(int x=0;x<src.getWidth();x++){
					for(int y=0;y<src.getHeight();y++){
						int[] index = new int[1];
						src.getRaster().getPixel(x, y, index);
						if((index[0]!=255) && (x==0 || x==src.getWidth()-1 || x%4==0) || 
								(index[0]!=255) && (y==0 || y==src.getHeight()-1 || y%4==0))						
							buf.setRGB(x, y, new Color(0, 0, 255).getRGB());
					}
				}
				
				BufferedImage next_tile = scaleTo(buf, scale);			
				
				Graphics2D g2d = bf.createGraphics();
				int xoffset = (int)(c.XOffset[prev]*scale);
				int yoffset = (int)(c.YOffset[prev]*scale);
				g2d.drawImage(next_tile, crossX - next_tile.getWidth()/2-xoffset, crossY - next_tile.getHeight()/2-yoffset, null);
				g2d.dispose();				
			}				
		}	
		// The finished image is drawn only when the selected slot holds a picture. For an empty
		// slot, a repaint of the canvas is requested instead.
		if(c.pics_cache[TouchTo] != null && c.pics_cache[TouchTo].tile != null) 
			g.drawImage(bf, 0, 0, null);
		else 
		{			
			tileView.repaint();
		}			
	}
	
	/**
	 * Draws ten 64-px cells starting at scrollBar's value. Each cell holds a fitted thumbnail from
	 * process and its global tile number in yellow, and the selected cell gets a translucent white
	 * fill and a dashed box.
	 */
	public static void tileListView_update(Graphics g){		
		BufferedImage bf = new BufferedImage(tileListView.getWidth(), tileListView.getHeight(), BufferedImage.TYPE_INT_RGB);			
		firstnum = scrollBar.getValue();		
		int lastnum = firstnum+12;			
		// Tiles firstnum..firstnum+11 are loaded on demand, two more than the strip shows.
		for(int i = firstnum ; i < lastnum; i++) if(c.notLoaded(i)) c.loadPicnum(i);		 								
		// draw on BF
		for(int i = 0; i < 10 ; i++){
			// Cells past the last tile are left at the image's initial black.
			if(firstnum+i <= c.pics_cache.length-1){
			bf.getGraphics().drawImage(process(firstnum+i), i*64,0, null);				
			// tile number
			Graphics2D g2d = bf.createGraphics();				
			g2d.setFont(new Font("Tahoma", Font.PLAIN, 9));					 
		    g2d.setPaint(Color.yellow);
		    // The label is the global tile number, so a file starting at tile 1024 labels index 0
		    // as 1024.
		    String s = Integer.toString(c.localtilestart+firstnum+i);
		    int x = 3+i*64;
		    int y = 10;		    
		    g2d.drawString(s, x, y);
		    g2d.dispose();
			}
		}				
		// Cursor
		Graphics bg = bf.getGraphics(); 
		Graphics2D g2ds = (Graphics2D)bg;				
	    Stroke thindashed = new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1, new float[] { 1, 1 }, 0);						    
	    bg.setColor(new Color(255, 255, 255, 128));
	    // The box sits at (TouchTo-firstnum)*64. With firstnum 5 and TouchTo 7 it is at x = 128. A
	    // selection scrolled out of view lands off the 610-px canvas, so no box shows.
	    bg.fillRect((TouchTo-firstnum)*64, 0, 64, 64);
	    bg.setColor(new Color(0, 0, 0));
	    g2ds.setStroke(thindashed);
	    bg.drawRect((TouchTo-firstnum)*64, 0, 64, 64);	    
		g.drawImage(bf, 0, 0, null);		
	}
	
	/**
	 * Fits one tile into a 64x64 thumbnail. A tile wider or taller than 64 shrinks by 64 over its
	 * longer side, and a smaller one stays 1:1. The tile is centered on a backdrop of palette
	 * entry 255 that is the size of the tile. An empty slot returns null.
	 */
	private static BufferedImage process(int i) {
		BufferedImage old = null;
		if(c.pics_cache[i] != null)
			old = c.pics_cache[i].tile;		
		BufferedImage img = null;
		if(old != null)
		{
			double w = old.getWidth();			
			double h = old.getHeight();
			img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);				
			Graphics2D g2d = img.createGraphics();
			
			double k = w/h;
			double a = 0;
			// k is width over height and picks the longer side. For a 128x32 tile, k = 4, so a =
			// 64/128 = 0.5, giving a drawn size of 64x16.
			if(k >= 1){					
				a = 64/w;
				
				if(a < 1){
					g2d.scale( a, a ) ;
					  } else a = 1;
			}else if(k<1){	
				a = 64/h;
				if(a < 1){
					   g2d.scale( a, a ) ;
					  } else a = 1;
			}
			
			int width = (int)(w*a);
			int height = (int)(h*a);					
			
			BufferedImage background = new BufferedImage(old.getWidth(), old.getHeight(), BufferedImage.TYPE_INT_RGB);	
			for(int x=0;x<background.getWidth();x++){
				for(int y=0;y<background.getHeight();y++){
					// Without a loaded palette the backdrop stays black.
					if(c.palLoaded) background.setRGB(x, y, c.palette.getRGB(255));
				}
			}
						
			// The Graphics is already scaled by a, so the centering gap (64-width)/2 in thumbnail
			// pixels becomes (64-width)/(2a) in tile pixels. For 128x32 the y position is
			// (64-16)/1 = 48, which after scaling puts the tile 24 px down.
			g2d.drawImage(background, (int)((64-width)/(2*a))  ,(int)((64-height)/(2*a)) ,null);	
			g2d.drawImage(old,(int)((64-width)/(2*a)) ,(int)((64-height)/(2*a)) ,null);
			g2d.dispose();
		}			
		return img;
	}
	
	/**
	 * Returns an ARGB copy scaled by scale, with the top-left corner fixed. The result size is
	 * truncated, so 10 px at 0.25 becomes 2 px, and sizes below 1 are raised to 1.
	 */
	private static BufferedImage scaleTo(BufferedImage old, double scale) {
		double w = old.getWidth()*scale;			
		double h = old.getHeight()*scale;
		if(w < 1) w = 1;
		if(h < 1) h = 1;
		
		AffineTransform at = new AffineTransform();
		at.scale(scale, scale);
		BufferedImage after = new BufferedImage((int)w, (int)h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = (Graphics2D) after.getGraphics();
		// setTransform replaces the default transform, so the image scales from the top-left
		// corner. Any fraction of a pixel past the truncated target size is cut off.
		g2d.setTransform(at);
		g2d.drawImage(old, 0, 0, null);
		
		return after;
	}
	

	/**
	 * Builds every control of the main window with absolute positions and wires their listeners,
	 * then builds the grid viewer and the saving window. The static fields set here (scroll bar,
	 * spinners, labels, buttons) are read by the draw loop, which main starts only after the
	 * constructor returns.
	 */
	private void initialize() {
		
		frmBuildArtFiles = new JFrame();
		frmBuildArtFiles.setResizable(false);
		frmBuildArtFiles.setIconImage(Toolkit.getDefaultToolkit().getImage(BAFed.class.getResource("/Assets/arte_icon.png")));
		frmBuildArtFiles.setTitle("Build ART files editor");
		
		frmBuildArtFiles.setBounds(100, 100, 640, 455);
		frmBuildArtFiles.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// A null layout means each component's setBounds alone decides where it sits.
		frmBuildArtFiles.getContentPane().setLayout(null);
		
		// Each wheel event moves the strip by one tile whatever its notch count. JScrollBar keeps
		// the value within its range.
		frmBuildArtFiles.addMouseWheelListener(new MouseAdapter() {
		      public void mouseWheelMoved(MouseWheelEvent e) {

		        int notches = e.getWheelRotation();
		        if (notches < 0) {
		          scrollBar.setValue(scrollBar.getValue()-1);
		        } else {
		          scrollBar.setValue(scrollBar.getValue()+1);
		        }		        
		      }
		    });
				
		tileView = new Canvas();	
		tileView.setBounds(10, 10, 180, 180);
		
		// A double-click recenters the cross. A press records the pointer's distance to the cross
		// for the drag handler.
		tileView.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event){
			    if(event.getClickCount() == 2) {
			    	crossX = 90;
			    	crossY = 90;
			  }
			}
			
			public void mousePressed(MouseEvent e) {
				mouseX = crossX-e.getX();
				mouseY = crossY-e.getY();				
			}			
		});
		tileView.addMouseMotionListener(new MouseAdapter() {
		      public void mouseMoved(MouseEvent e) {
		        int x = e.getX();
		        int y = e.getY();
		        Rectangle bounds = tileView.getBounds();
		        if (bounds != null && bounds.contains(x, y)) {		         
		          tileView.setCursor(new Cursor(Cursor.MOVE_CURSOR));
		          
		        } else {
		        	tileView.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		          
		          }
		      }
		      
		      // Dragging moves the cross by the pointer's motion. The preview and overlays follow
		      // on the next frame because they are drawn relative to crossX and crossY.
		      public void mouseDragged(MouseEvent e)
		      {		    	  
		    	  crossX = e.getX()+mouseX;
		    	  crossY = e.getY()+mouseY;
		    	  }	
		    });
		
		tileListView = new Canvas();			
		tileListView.setBounds(0, 0, 610, 70);
		tileListView.addMouseListener(new PopClickListener());
		tileListView.addMouseListener(new MouseAdapter() {			
			public void mousePressed(MouseEvent e) {
				if(!e.isControlDown())
				{
					// A plain click selects cell x/64 of the strip, so x = 200 with firstnum 10
					// selects tile 13, clamped to the last tile. currAnim resets so playback
					// starts at frame 0, and a tile with an animation type starts playing.
					TouchTo = e.getX()/64+ firstnum;	
					if(TouchTo > c.pics_cache.length-1) TouchTo = c.pics_cache.length-1; 
					currAnim = 0;
					updateTile();
					if(c.animType[TouchTo] >= 1) AnimEnabled = true;
				}else {
					int TouchTo2 = e.getX()/64+ firstnum;
					if(TouchTo2 > c.pics_cache.length-1) 
						TouchTo2 = c.pics_cache.length-1;
					// spinnerEnd is set first, while TouchTo is still the old tile. Setting spinnerStart
					// then fires its listener, which moves TouchTo to TouchTo2, so Length is
					// stored on the earlier tile. With tile 10 selected, Ctrl-clicking 7 gives
					// tile 7 a length of 3, covering 7..10. Clicking a later tile only moves the
					// end spinner, and its listener stores the distance on the selected tile.
					if(TouchTo2 < TouchTo)  						
					{
						int len = TouchTo - TouchTo2;
						spinnerEnd.setValue(TouchTo+c.localtilestart);
						spinnerStart.setValue(TouchTo2+c.localtilestart);		
						c.Length[TouchTo] = len;
					} else 
						spinnerEnd.setValue(TouchTo2+c.localtilestart);
				}
						
			}										
		});
		
		tileListView.addKeyListener(new KeyListener() {		
			
			@Override
			public void keyTyped(KeyEvent e) {
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
			}		
			
			@Override
			public void keyPressed(KeyEvent e) {
				// Arrow keys move the selection one tile within bounds, then updateTile refreshes
				// the controls.
				if(e.getKeyCode() == KeyEvent.VK_LEFT && TouchTo > 0) TouchTo--;
				if(e.getKeyCode() == KeyEvent.VK_RIGHT && TouchTo+1 < c.pics_cache.length) TouchTo++;
				updateTile();
				if(c.animType[TouchTo] >= 1) AnimEnabled = true;
			}
		});
				
		///------------- Menu
		JMenuBar menuBar = new JMenuBar();
		frmBuildArtFiles.setJMenuBar(menuBar);
		
		JMenu mnFile = new JMenu("File");
		JMenu mnEdit = new JMenu("Edit");
		JMenu mnTools = new JMenu("Tools");
		JMenu mnPalettes = new JMenu("Palettes");
		JMenu mnHelp = new JMenu("Help");	
		
		menuBar.add(mnFile);
		menuBar.add(mnEdit);
		menuBar.add(mnTools);		
		menuBar.add(mnPalettes);			
		menuBar.add(mnHelp);	
		
		// --- About
		JPanel panel = new JPanel();
		panel.add(new JLabel("Ihr JDialog"));
		panel.setLayout(null);
		
		JLabel lblBuildArtFiles = new JLabel("Build ART Files editor Version "+version);
		lblBuildArtFiles.setBounds(92, 15, 200, 14);
		panel.add(lblBuildArtFiles);
		
		JButton btnOk = new JButton("OK");
		btnOk.setBounds(300, 11, 55, 23);
		panel.add(btnOk);
		
		Image myPicture = Toolkit.getDefaultToolkit().getImage(BAFed.class.getResource("/Assets/arte_icon.png"));
		JLabel picLabel = new JLabel(new ImageIcon( myPicture ));
		picLabel.setBounds(10, 15, 72, 89);
		panel.add(picLabel);
		
		JLabel lblCopyrights = new JLabel("Copyright \u00A9 2015-2016");
		lblCopyrights.setBounds(92, 40, 171, 14);
		panel.add(lblCopyrights);
		
		JLabel lblAuthor = new JLabel("[Example\u00AE]     email: author@mail.example");
		lblAuthor.setBounds(92, 65, 250, 14);
		panel.add(lblAuthor);
		
		JLabel lblMdukenet = new JLabel("http://tools.example");
		lblMdukenet.setBounds(92, 90, 250, 14);
		panel.add(lblMdukenet);
		
		// The About dialog is modeless and hidden until its menu item is used. Its position is
		// computed once from the frame's center at build time and does not follow later moves.
		final JDialog dialog;
		dialog = new JDialog(frmBuildArtFiles,"About Build ART Files Editor",false);
		dialog.getContentPane().add(panel);		
		dialog.setBounds((int)frmBuildArtFiles.getBounds().getCenterX()-185, (int)frmBuildArtFiles.getBounds().getCenterY()-77, 370, 160);	
		dialog.setVisible(false);
		dialog.setResizable(false);	
		
		btnOk.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {
		        dialog.setVisible(false); 
		      }        
		   } );
		
		// --- Background color dialog
		JPanel colorpanel = new JPanel();
		colorpanel.setBounds(12, 13, 328, 109);
		colorpanel.setLayout(null);
		
		final JTextField col_textField = new JTextField();
		col_textField.setText(Integer.toString(background.getRed()));
		col_textField.setBounds(12, 32, 77, 22);
		colorpanel.add(col_textField);
		col_textField.setColumns(10);
		
		final JTextField col_textField_1 = new JTextField();
		col_textField_1.setText(Integer.toString(background.getGreen()));
		col_textField_1.setBounds(239, 32, 77, 22);
		colorpanel.add(col_textField_1);
		col_textField_1.setColumns(10);
		
		final JTextField col_textField_2 = new JTextField();
		col_textField_2.setText(Integer.toString(background.getBlue()));
		col_textField_2.setBounds(124, 32, 77, 22);
		colorpanel.add(col_textField_2);
		col_textField_2.setColumns(10);
		
		JLabel col_Label = new JLabel("Red");
		col_Label.setBounds(12, 13, 77, 16);
		colorpanel.add(col_Label);
		
		JLabel col_label_2 = new JLabel("Green");
		col_label_2.setBounds(124, 13, 77, 16);
		colorpanel.add(col_label_2);
		
		JLabel col_label_3 = new JLabel("Blue");
		col_label_3.setBounds(239, 13, 77, 16);
		colorpanel.add(col_label_3);
		
		JButton col_Button = new JButton("Change color");
		col_Button.setBounds(12, 67, 304, 25);		
		colorpanel.add(col_Button);	
		
		// Color rejects components outside 0..255 with IllegalArgumentException, and
		// NumberFormatException is a subclass of it. This one catch therefore covers both bad text
		// and bad ranges, shows the error, and leaves the dialog open.
		col_Button.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {
		    	  int red=0, blue=0, green=0;
		    	 
					// The dialog hides only after a valid Color has been built and stored in
					// background.
					try{			
						red = Integer.parseInt(col_textField.getText());
						blue = Integer.parseInt(col_textField_1.getText());
						green = Integer.parseInt(col_textField_2.getText());
						background = new Color(red, green, blue);
						bkgcolorDialog.setVisible(false);
					} catch(IllegalArgumentException e)
					{
						JOptionPane.showMessageDialog(null,"Wrong number format!","Build ART files editor - Batch clear", JOptionPane.ERROR_MESSAGE);
					}
		      }       
		   } );
		
		bkgcolorDialog = new JDialog(frmBuildArtFiles,"Change background color",false);
		bkgcolorDialog.getContentPane().add(colorpanel);		
		bkgcolorDialog.setBounds((int)frmBuildArtFiles.getBounds().getCenterX()-185, (int)frmBuildArtFiles.getBounds().getCenterY()-77, 335, 140);	
		bkgcolorDialog.setVisible(false);
		bkgcolorDialog.setResizable(false);
		
		///------------- <Palette>
		
		//Duke
		JMenuItem mntmPduke = new JMenuItem("Duke3D palette");          		
		mntmPduke.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.CTRL_MASK));
		mntmPduke.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/duke_ico.png")));
		
		//Blood
		JMenuItem mntmPblood = new JMenuItem("Blood palette");  		
		mntmPblood.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, InputEvent.CTRL_MASK));
		mntmPblood.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/blood_ico.png")));
		
		//SW
		JMenuItem mntmPsw = new JMenuItem("Shadow Warrior palette");  		
		mntmPsw.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, InputEvent.CTRL_MASK));
		mntmPsw.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/sw_ico.png")));
		
		//Custom
		mntmPcustom = new JMenuItem("Custom palette");  		
		// mntmPcustom is public. This method creates it hidden and disabled, so it does nothing
		// until code elsewhere shows and enables it.
		mntmPcustom.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_4, InputEvent.CTRL_MASK));
		mntmPcustom.setEnabled(false);		
		mntmPcustom.setVisible(false);
		
		//add actions
		mntmPduke.addActionListener(new ActionListener(){
		      // The behavior depends on the conversion check items. With convert set, only the
		      // selected tile goes through convertTilePalette. With allconvert set, each tile with
		      // an image does, then this palette is loaded and the check item is cleared. With
		      // neither set, only the palette is loaded.
		      public void actionPerformed(ActionEvent arg0){      	  
		    	  if(convert) convertTilePalette("DUKE.DAT", "DAT", TouchTo);     	  
		    	  else if(allconvert)
		    	  {
		    		  for(int curr = 0; curr < c.pics_cache.length; curr++) 
		    		  	if(c.pics_cache[curr] != null) 
		    		  		if(c.pics_cache[curr].tile != null)
		    		  			convertTilePalette("DUKE.DAT", "DAT", curr);
		    		  c.loadInternalPalette("DUKE.DAT");
		    		  convAllp.setSelected(false); allconvert = false;
		    	  }else {c.loadInternalPalette("DUKE.DAT");  }		    	  		    	  
		      }       
		   });		
		// Same three-way choice as the first palette item, for its own built-in palette.
		mntmPblood.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  if(convert) convertTilePalette("BLOOD.DAT", "DAT", TouchTo);
		    	  else if(allconvert) 
		    	  {
		    		  for(int curr = 0; curr < c.pics_cache.length; curr++) 
		    		  	if(c.pics_cache[curr] != null) 
		    		  		if(c.pics_cache[curr].tile != null)
		    		  			convertTilePalette("BLOOD.DAT", "DAT", curr);
		    		  c.loadInternalPalette("BLOOD.DAT");
		    		  convAllp.setSelected(false); allconvert = false;
		    	  }
		    	  else {c.loadInternalPalette("BLOOD.DAT");}
		      }       
		   });  		
		// Same three-way choice as the first palette item, for its own built-in palette.
		mntmPsw.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){      	  
		    	  if(convert) convertTilePalette("SW.DAT", "DAT", TouchTo);     	  
		    	  else if(allconvert)
		    	  {
		    		  for(int curr = 0; curr < c.pics_cache.length; curr++) 
		    		  	if(c.pics_cache[curr] != null) 
		    		  		if(c.pics_cache[curr].tile != null)
		    		  			convertTilePalette("SW.DAT", "DAT", curr);
		    		  c.loadInternalPalette("SW.DAT");
		    		  convAllp.setSelected(false); allconvert = false;
		    	  }else {c.loadInternalPalette("SW.DAT");  }		    	  		    	  
		      }       
		   });	
		// Same three-way choice as the first palette item, for the custom palette name.
		mntmPcustom.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){      	  
		    	  if(convert) convertTilePalette("CUSTOM.DAT", "DAT", TouchTo);      	  
		    	  else if(allconvert)
		    	  {
		    		  for(int curr = 0; curr < c.pics_cache.length; curr++) 
		    		  	if(c.pics_cache[curr] != null) 
		    		  		if(c.pics_cache[curr].tile != null)
		    		  			convertTilePalette("CUSTOM.DAT", "DAT", curr);
		    		  c.loadInternalPalette("CUSTOM.DAT");
		    		  convAllp.setSelected(false); allconvert = false;
		    	  }
		    	  else {c.loadInternalPalette("CUSTOM.DAT");}		    		  		    		    	  
		      }       
		   });  		
		
		///------------ <File>
		JMenuItem mntmNew = new JMenuItem("New ART");
		mntmNew.setIcon(new ImageIcon(BAFed.class.getResource("/javax/swing/plaf/metal/icons/ocean/file.gif")));
		mntmNew.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, InputEvent.CTRL_MASK));		
		
		//Open palette
		JMenuItem mntmOpenP = new JMenuItem("Load palette...");
		mntmOpenP.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK));
			
		//Export palette
		mntmExpP = new JMenuItem("Export palette...");		      
		mntmExpP.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, InputEvent.CTRL_MASK+InputEvent.SHIFT_MASK));
		
		//Open ART
		mntmOpenA = new JMenuItem("Open ART...");
		mntmOpenA.setIcon(new ImageIcon(BAFed.class.getResource("/javax/swing/plaf/metal/icons/ocean/directory.gif")));
		mntmOpenA.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
		
		//Save ART
		mntmSave = new JMenuItem("Save ART");
		mntmSave.setIcon(new ImageIcon(BAFed.class.getResource("/javax/swing/plaf/metal/icons/ocean/floppy.gif")));
		mntmSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
		
		
		//Save ART as...
		JMenuItem mntmSaveAs = new JMenuItem("Save ART as...");		
		mntmSaveAs.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));			
		
		
		// exit
		JMenuItem mntmExit = new JMenuItem("Exit");		
		mntmExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, InputEvent.CTRL_MASK));		
		
		// About
		JMenuItem mntmAbout = new JMenuItem("About");
		
		// support
		JMenuItem mntmDonate = new JMenuItem("Donate");
		mntmDonate.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/paypal_ico.png")));
		
		//add action
		
		mntmNew.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {		    	 
		    	  newART();
		      }       
		   });		
		
		// Loads a palette from disk. The two filters differ only in their description, so the
		// format is chosen by comparing that text, and anything other than the .act filter is read
		// as .dat.
		mntmOpenP.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    		JFileChooser fileChooser = new JFileChooser();
		    		fileChooser.setAcceptAllFileFilterUsed(false);		    		
		    		fileChooser.setCurrentDirectory(c.theDirectory);
		    		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Photoshop palettes (*.act)","act")); 
		    		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Build palette files (*.dat)","dat")); 		    		
		    		int returnVal = fileChooser.showOpenDialog(null);
		    		if( returnVal == JFileChooser.APPROVE_OPTION ) {		    				
		    			File file = fileChooser.getSelectedFile();
		    			// In plain and convert-all mode, c.palLoaded is cleared before loading. If
		    			// a load does not set it again, tileView_update keeps import and export
		    			// disabled.
		    			String ext = fileChooser.getFileFilter().getDescription(); 		  
		      				if(!convert){
		      					if(allconvert)
		      					{
		      						for(int curr = 0; curr < c.pics_cache.length; curr++) 
		      							if(c.pics_cache[curr] != null) 
		      								if(c.pics_cache[curr].tile != null)
		      								{		      									
		      									if(ext.equals("Photoshop palettes (*.act)")) convertTilePalette(file.getAbsolutePath(), "act", curr);
		      									else convertTilePalette(file.getAbsolutePath(), "dat", curr);
		      								}												
		      							
		      							// In convert-all mode, each tile was converted above, and
		      							// then the new palette becomes active and each image is
		      							// rewrapped around its raster.
		      							c.palLoaded = false;
		      							if(ext.equals("Photoshop palettes (*.act)")) c.loadPalette(file.getAbsolutePath(), "act");
		      							else c.loadPalette(file.getAbsolutePath(), "dat");
		      							for(int i = 0; i < c.pics_cache.length; i++) {
		      								BufferedImage old =null;
		      								if (c.pics_cache[i] != null)		      	
		      									old = c.pics_cache[i].tile;
		      								// new BufferedImage(model, raster, false, null) uses
		      								// the existing raster, so the pixel indices stay as
		      								// they are and only the colors they map to change.
		      								if (old != null) c.pics_cache[i].tile = new BufferedImage(c.paletteModel, old.getRaster(), false, null);		      								
		      							}
		      							convAllp.setSelected(false); allconvert = false;							
		      					}else 
		      					{	
		      						c.palLoaded = false;
		      						if(ext.equals("Photoshop palettes (*.act)")) c.loadPalette(file.getAbsolutePath(), "act");
		      						else c.loadPalette(file.getAbsolutePath(), "dat");
		      						for(int i = 0; i < c.pics_cache.length; i++) {
		      							BufferedImage old =null;
		      							if (c.pics_cache[i] != null)		      	
		      								old = c.pics_cache[i].tile;
		      							if (old != null) c.pics_cache[i].tile = new BufferedImage(c.paletteModel, old.getRaster(), false, null);		      								
		      						}
		      					}
		      				}
		      				else{
		      					// In convert mode, only the selected tile is remapped, and
		      					// convertTilePalette puts the previous palette back afterwards.
		      					if(ext.equals("Photoshop palettes (*.act)")) convertTilePalette(file.getAbsolutePath(), "act", TouchTo);
		      					else convertTilePalette(file.getAbsolutePath(), "dat", TouchTo);		      						      					
		      				}		      			
		    		}		      
		      }	       
		   });
		
		mnPalettes.add(mntmPduke);
		mnPalettes.add(mntmPblood);
		mnPalettes.add(mntmPsw);
		mnPalettes.add(mntmPcustom);
		mnPalettes.add(new JSeparator());			
		mnPalettes.add(mntmOpenP);
		mnPalettes.add(mntmExpP);
		convAllp = new JCheckBoxMenuItem("Convert all tiles palette...");
		final JCheckBoxMenuItem convTilep = new JCheckBoxMenuItem("Convert tile palette...");
		// Checking one conversion mode disables the other, so at most one of convert and
		// allconvert is set by these items.
		convTilep.addItemListener(new ItemListener(){

			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED)  {
					convert = true;
					convAllp.setEnabled(false);
					JOptionPane.showMessageDialog(null,"Please choose a new palette from ''Palette menu'' or load custom palette...","Build ART files editor - Convert tiles palette", JOptionPane.INFORMATION_MESSAGE);
					}
				else {
					convert = false;
					convAllp.setEnabled(true);
				}				
			}			
		});
		mnPalettes.add(convTilep);		
		
		convAllp.addItemListener(new ItemListener(){

			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED)  {
					allconvert = true;
					// Converting all tiles needs every image in memory, so each unloaded tile is
					// loaded before the user picks the palette.
					for(int i = 0; i < c.pics_cache.length; i++) if(c.notLoaded(i)) c.loadPicnum(i);
					convTilep.setEnabled(false);
					JOptionPane.showMessageDialog(null,"Please choose a new palette from ''Palette menu'' or load custom palette...","Build ART files editor - Convert tiles palette", JOptionPane.INFORMATION_MESSAGE);
					}
				else {
					allconvert = false;
					convTilep.setEnabled(true);
				}				
			}			
		});
		
		mnPalettes.add(convAllp);
		
		mntmOpenA.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    		JFileChooser fileChooser = new JFileChooser();
		    		fileChooser.setAcceptAllFileFilterUsed(false);		    		
		    		fileChooser.setCurrentDirectory(c.theDirectory);
		    		fileChooser.setFileFilter(new FileNameExtensionFilter("Build ART files (*.art)", "art"));
		    		int returnVal = fileChooser.showOpenDialog(null);		    		
		    		if( returnVal == JFileChooser.APPROVE_OPTION ) {	    				
		    				File file = fileChooser.getSelectedFile();	    		
		    				// The selection resets to 0 before loading, so no old index can point
		    				// past a smaller file. refresh then resets the views and spinner
		    				// ranges.
		    				TouchTo = 0;
		    				c.loadPics(file.getAbsolutePath());
		    				refresh(false, 0);
		    				scrollBar.setMaximum(c.numtiles+9);	 
			    		}
		      }       
		   });
		mntmExit.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  System.exit(0);
		      }       
		   });
		
		mntmExpP.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    		JFileChooser fileChooser = new JFileChooser(){
						private static final long serialVersionUID = 1373599270814125096L;
						// Handles the overwrite prompt itself. Yes exports and closes the chooser,
						// No or closing the prompt keeps the chooser open, and Cancel closes it.
						// The format comes from the filter description.
						public void approveSelection(){
							  File selected = getSelectedFile();
							  String ext = getFileFilter().getDescription();
							  
							  // A file that already exists is written under its exact name, with
							  // no extension added.
							  if(selected.exists()&& (getDialogType() == SAVE_DIALOG)){
								int result = JOptionPane.showConfirmDialog (this,"The file exists, overwrite?","Existing file",JOptionPane.YES_NO_CANCEL_OPTION);
								switch(result){
								case JOptionPane.YES_OPTION:
									super.approveSelection();
									c.theDirectory = selected.getParentFile();
									if(ext.equals("Photoshop palettes (*.act)")) c.exportPhotoshopPalette(selected.getAbsolutePath());
									if(ext.equals("Microsoft palettes (*.pal)")) c.exportMicrosoftPalette(selected.getAbsolutePath());		
									if(ext.equals("Build Engine palettes (*.dat)")) c.exportBuildPalette(selected.getAbsolutePath());													
									return;
								case JOptionPane.NO_OPTION:
									return;
								case JOptionPane.CLOSED_OPTION:
									return;
								case JOptionPane.CANCEL_OPTION:
									cancelSelection();
									return;
								  }
							      }else
							      {
							    	   String filename = selected.getAbsolutePath();							    	   
							    	   // dotPos is 0 when the name has no dot. Otherwise the
							    	   // filter's extension is appended unless the name already
							    	   // ends with it, compared without case, so foo becomes
							    	   // foo.act and foo.ACT is kept.
							    	   int dotPos = filename.lastIndexOf(".")+1;
							    	   
							    	  if(ext.equals("Photoshop palettes (*.act)")){
							    		  if(dotPos == 0) filename += ".act";
							    		  else
							    		  {
							    			  if(!filename.substring(dotPos).toLowerCase().equals("act")) filename += ".act";
							    		  }
							    		  c.exportPhotoshopPalette(filename);							    		  							    		 													
							    	  }
							    	  
							    	 if(ext.equals("Microsoft palettes (*.pal)")){
							    		 if(dotPos == 0) filename += ".pal";
								    		  else
								    		  {
								    			  if(!filename.substring(dotPos).toLowerCase().equals("pal")) filename += ".pal";
								    		  }
								    		  c.exportMicrosoftPalette(filename);
							    	  }
							    	  
							    	 if(ext.equals("Build Engine palettes (*.dat)")){
							    		 if(dotPos == 0) filename += ".dat";
								    		  else
								    		  {
								    			  if(!filename.substring(dotPos).toLowerCase().equals("dat")) filename += ".dat";
								    		  }
								    		  c.exportBuildPalette(filename);
							    	  }							    	   
							    	   c.theDirectory = new File(filename).getParentFile();
							      }
							  super.approveSelection();
							}
						};
						
						fileChooser.setAcceptAllFileFilterUsed(false);		    		
						fileChooser.setCurrentDirectory(c.theDirectory);		    		
						fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Photoshop palettes (*.act)","act"));
						fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Microsoft palettes (*.pal)","pal"));
						fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Build Engine palettes (*.dat)","dat"));
						
						fileChooser.showSaveDialog(null);
							
		      }        
		   }); 
		
		mntmSave.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  // Save is enabled only while c.ARTpath is set, so savePic gets a real path here.
		    	  savePic(c.ARTpath);		    	  
		      }       
		   });
	
		mntmSaveAs.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent arg0){
		    		JFileChooser fileChooser = new JFileChooser(){

						private static final long serialVersionUID = 1373599270814125096L;
						// Follows the same prompt flow as the palette export: Yes saves, No or
						// closing the prompt keeps the chooser open, and Cancel closes it.
						public void approveSelection(){
					  File selected = getSelectedFile();
					  if(selected.exists()&& (getDialogType() == SAVE_DIALOG)){
						int result = JOptionPane.showConfirmDialog (this,"The file exists, overwrite?","Existing file",JOptionPane.YES_NO_CANCEL_OPTION);
						switch(result){
							case JOptionPane.YES_OPTION:
					        		super.approveSelection();	        		
					        		c.theDirectory = selected.getParentFile();
					        		
					        		savePic(selected.getAbsolutePath());
					        		return;
					        case JOptionPane.NO_OPTION:
					    
					        return;
					        case JOptionPane.CLOSED_OPTION:
					        	
					        return;
					        case JOptionPane.CANCEL_OPTION:
					        	
					        cancelSelection();
					        return;
						  }
					      }else
					      {
					    	   String filename = selected.getAbsolutePath();
					    	   int dotPos = filename.lastIndexOf(".")+1;
					    	   
					    	  // .ART is appended when the name has no extension or a different
					    	  // one. The comparison ignores case, so tiles.art is kept as it is.
					    	  if(dotPos == 0) filename += ".ART";
					    	  else
					    	  {
					    		  if(!filename.substring(dotPos).toLowerCase().equals("art")) filename += ".ART";
					    	  }					    	   
					    	  
					    	   // The name may have just gained an extension, so it is checked
					    	   // again. tiles may not exist while tiles.ART does, and declining
					    	   // here leaves the chooser open.
					    	   File img = new File(filename);					    	   
					    	   c.theDirectory = img.getParentFile();
					    	   if(img.exists()) {int result = JOptionPane.showConfirmDialog (this,"The file exists, overwrite?","Existing file",JOptionPane.YES_NO_OPTION);					    	  
					    							if(result!=JOptionPane.YES_OPTION) return;
					    	   }		    					    	   
					    	   savePic(filename);
					      }
					  super.approveSelection();
					}
				};		    		
				fileChooser.setAcceptAllFileFilterUsed(false);
				fileChooser.setCurrentDirectory(c.theDirectory);
				fileChooser.setFileFilter(new FileNameExtensionFilter("Build ART file (*.art)","art"));
				fileChooser.showSaveDialog(null);											
						} 
			});
		
		mnHelp.add(mntmAbout);
		mntmAbout.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/about_ico.png")));
		mntmAbout.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  dialog.setVisible(true);
		      }       
		   });  
		
		mnHelp.add(mntmDonate);		
		mntmDonate.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  // Opens a fixed donation page in the default browser through openWebpage. A
		    	  // malformed URL is logged to exception.txt and reported.
		    	  try {
					openWebpage(new URL("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=donate%40mail%2eexample&lc=GB&item_name=Example%20Projects%20%28Build%20ART%20files%20editor%29&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHosted"));
				} catch (MalformedURLException e) {
					String path = writeException(e);
					JOptionPane.showMessageDialog(null, "See "+path+" file for information!","Build ART files editor - MalformedURLException", JOptionPane.ERROR_MESSAGE);
				}
		      }       
		   });  
		
		mnFile.add(mntmNew);
		mnFile.add(mntmOpenA);		
		mnFile.add(mntmSave);
		mnFile.add(mntmSaveAs);
		mnFile.add(new JSeparator());
		mnFile.add(mntmExit);
		
		
		// <Edit> ===================================================================================
		
		//Cut <ctrl + x>
		
		mntmCut = new JMenuItem("Cut");		
		mntmCut.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/Cut_16x16_JFX.png")));
		mntmCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
		
		// Copy
		
		mntmCopy = new JMenuItem("Copy");
		mntmCopy.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/Copy_16x16_JFX.png")));
		mntmCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		
		// Paste <ctrl + v>
		
		mntmPaste = new JMenuItem("Paste");
		mntmPaste.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/Paste_16x16_JFX.png")));
		mntmPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
		
		mntmCut.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	cut();
		      }       
		   });
		
		mntmCopy.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  copy();
		      }       
		   });
		
		mntmPaste.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  paste();
		      }       
		   });
		
		mnEdit.add(mntmCut);
		mnEdit.add(mntmCopy);
		mnEdit.add(mntmPaste);
		
		// BatchImport
		
		mntmBimport = new JMenuItem("Batch import...");
		mntmBimport.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK+InputEvent.SHIFT_MASK));
		
		mntmBimport.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  int opt=0;
		    	  // Batch import accepts a folder or a file, because of FILES_AND_DIRECTORIES. The
		    	  // chosen filter selects the mode: 1 PNG, 2 BMP, 3 ART, 4 description .ini.
		    	  MyFileChooser fileChooser = new MyFileChooser();	      		      		
		      		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("BMP files (*.bmp)","bmp")); 
		      		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("PNG files (*.png)","png")); 
		      		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Discription file (*.ini)","ini"));
		      		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("ART files (*.art)","art"));
		      		
		      		/// folders enabled
		      		fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES); 
		      		fileChooser.setSelectedFile(c.theDirectory); 
		      		fileChooser.setCurrentDirectory(c.theDirectory);		     
		      		fileChooser.setAcceptAllFileFilterUsed(false);
		      		File dir = null;		      		
		      		int returnVal = fileChooser.showOpenDialog(null);		      		
		      		if( returnVal == JFileChooser.APPROVE_OPTION ) {	      				
		      				dir = fileChooser.getSelectedFile();
		      				String ext = fileChooser.getFileFilter().getDescription();
		      				
		      				// The mode is taken from the filter's description text, so these
		      				// strings must match the filters added above exactly.
		      				if(ext.equals("PNG files (*.png)")) opt = 1;		      			
		      				if(ext.equals("BMP files (*.bmp)")) opt = 2;
		      				if(ext.equals("ART files (*.art)")) opt = 3;
		      				if(ext.equals("Discription file (*.ini)")) opt = 4;
		      				
		      				File[] listOfFiles;		      				
		      				// A selected file stands for its whole folder. Picking any one picture
		      				// imports every matching file beside it.
		      				if(dir.isDirectory()) listOfFiles = dir.listFiles();
		      				else listOfFiles = dir.getParentFile().listFiles();
		      				// File.compareTo orders by path name, so tile10.png sorts before
		      				// tile2.png.
		      				Arrays.sort(listOfFiles);
		      				if(opt != 4){
		      				// The start tile is a global number. Cancelling returns null, which
		      				// isParsable rejects, so nothing is imported.
		      				String choosed = JOptionPane.showInputDialog(null, "Please enter the first tile of import...","Build ART files editor - Batch import", JOptionPane.PLAIN_MESSAGE);
		      							      				
		      				ArrayList<File> filesList = new ArrayList<File>();
		      				for (int i = 0; i < listOfFiles.length; i++) {
		      					if (listOfFiles[i].isFile()) {
		      						String filename = listOfFiles[i].getName();
		      						int dotPos = filename.lastIndexOf(".")+1;		      						
		      						if(opt==1 && filename.substring(dotPos).toLowerCase().equals("png")) filesList.add(listOfFiles[i]); else
		      						if(opt==2 && filename.substring(dotPos).toLowerCase().equals("bmp")) filesList.add(listOfFiles[i]); else
		      						if(opt==3 && filename.substring(dotPos).toLowerCase().equals("art")) filesList.add(listOfFiles[i]); else
		      						if(opt==0) filesList.add(listOfFiles[i]);
		      							      				      						
		      						}		      					
		      				}		      				
	     
		      				// Files go to consecutive tiles from the start tile, in name order. A
		      				// cancelled or non-numeric start imports nothing.
		      				for(int i = 0; i < filesList.size(); i++)
		      				{
		      					File file = filesList.get(i);
		      					if(isParsable(choosed)){
		      						int index = Integer.parseInt(choosed);
		      						// The start is clamped into localtilestart..localtileend and
		      						// made local. With start 0, entering 10 for a.png and b.png
		      						// fills tiles 10 and 11. importImg ignores indices at or
		      						// beyond numtiles, so extra files are dropped.
		      						if(index < c.localtilestart) index = c.localtilestart;
		      						if(index > c.localtileend) index = c.localtileend;
		      						index = index-c.localtilestart;		      						  
		      						importImg(file,index+i, true);		      					
		      					}
		      				}
		      				
		      				c.lastImportPosition = 0;
		      				} else loadDiscription(dir);
		      		}		     
		      }       
		   });
		
		JMenuItem mntmSet = new JMenuItem("Set first tilenum...");
		// Renumbers the file without moving tiles. Only localtilestart and localtileend change,
		// and then refresh rebuilds the spinner ranges. A start of 512 with 256 tiles gives an end
		// of 767.
		mntmSet.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  String from = JOptionPane.showInputDialog(null, "Please enter the start tile number of ART file...","Build ART files editor - Start tile", JOptionPane.PLAIN_MESSAGE);
		    	  // A non-numeric entry or a cancel leaves the numbering unchanged.
		    	  if(isParsable(from)) {c.localtilestart = Integer.parseInt(from); c.localtileend = c.localtilestart+c.numtiles-1; refresh(false, 0);}		    			    							    		 				    			 				    						    			 				    		
		      }       
		   });	
		
		// BatchExport
		mntmBexport = new JMenuItem("Batch export...");
		mntmBexport.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK+InputEvent.SHIFT_MASK));
		mntmBexport.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  // Asks for a global range, with the file's own first and last numbers as
		    	  // defaults. It then opens a save chooser whose approveSelection writes the whole
		    	  // batch.
		    	  final String from = (String)JOptionPane.showInputDialog(null, "Please enter the first tile number...","Build ART files editor - Batch export", JOptionPane.PLAIN_MESSAGE,null,null,Integer.toString(c.localtilestart));
		    	  if(isParsable(from)){
		    		  final String to = (String)JOptionPane.showInputDialog(null, "Please enter the last tile number...","Build ART files editor - Batch export", JOptionPane.PLAIN_MESSAGE,null,null,Integer.toString(c.localtileend));
		    		  if(isParsable(to)){
		    			  // Writes a description file at <chosen path>.ini and one image per tile
		    			  // at <chosen path>_<global number>.<ext>. loadDiscription can read that
		    			  // description back.
		    			  JFileChooser fileChooser = new JFileChooser(){		    
		    					private static final long serialVersionUID = 3336166563147578233L;
		    					public void approveSelection(){		    					
		    				    	String ARTName;		    				    	
		    				    	if(c.ARTpath != null) ARTName = new File(c.ARTpath).getName();
		    				    	else ARTName = "Noname";
		    						File selected = getSelectedFile();
		    						String format = null;
		    						int bit = 8;		  
		    						
		    				    	   String ext = getFileFilter().getDescription();
		    				    	   // The filter picks the format and depth. Both PNG 32bit and
		    				    	   // PNG 24bit use png, and the default depth is 8.
		    				    	   if(ext.equals("PNG 32bit files (*.png)")) {format = "png"; bit=32;}
		    				    	   else
		    				    	   if(ext.equals("PNG 24bit files (*.png)")) {format = "png"; bit=24;}
		    				    	   else
		    				    	   if(ext.equals("PNG 8bit files (*.png)")) format = "png"; else
		    				    	   if(ext.equals("BMP 24bit files (*.bmp)")) {format = "bmp"; bit=24;}
		    				    	   else
		    				    	   if(ext.equals("BMP 8bit files (*.bmp)")) format = "bmp";
		    				    	   String filename = selected.getAbsolutePath();
									   c.theDirectory = new File(filename+Integer.toString(c.localtilestart)+"."+format).getParentFile();					     
									   int first = 0;									   
									   int last = 0;
									   try {									    
								     first = Integer.parseInt(from);
								     last = Integer.parseInt(to);

								     // The range is clamped and made local, and last becomes
								     // exclusive. With start 1000, the range 1002..1005 gives
								     // first 2 and last 1005-999 = 6, so tiles 2..5 are written.
								     if(first < c.localtilestart) first = c.localtilestart;
								     if(last > c.localtileend) last = c.localtileend;
								     first = first-c.localtilestart;
								     last = last-(c.localtilestart-1);
								     
								     /// export discription file
								     File description = new File(filename+".ini");
								     if(description.exists()) description.delete();
									PrintWriter out  = null;
									try {
										out = new PrintWriter(new FileWriter(description.getAbsolutePath(), true), true);
										// Comment lines start with ';'. loadDiscription acts only
										// on lines containing '[', so these lines and the blank
										// ones are skipped.
										out.println("; This file contains animation data from '"+ARTName+"'");
										out.println("; Extracted by Build ART Files Editor version "+version);
										out.println();
										for(int i = first; i < last; i++)
										{
											// Each record is a header naming the image file, then
											// five lines in a fixed order. loadDiscription reads
											// them back in that same order, taking the last number
											// on each line.
											if(i < c.numtiles)
											{
												if(c.notLoaded(i)) c.loadPicnum(i);
												out.println("["+selected.getName()+"_"+Integer.toString(c.localtilestart+i)+"."+format+"]");
												// & 0xFF writes a signed offset as 0..255, because
												// loadDiscription's pattern has no minus sign. -3 is
												// written as 253, and the byte cast on reading gives
												// -3 again.
												out.println("XOffset : "+(c.XOffset[i] & 0xFF));
												out.println("YOffset : "+(c.YOffset[i] & 0xFF));
												out.println("Animation type : "+c.animType[i]);
												out.println("Animation length : "+c.Length[i]);
												out.println("Animation speed : "+c.Speed[i]);
												out.println();
											} else break;
										}
										
										
									} catch (IOException e) {
										String path = writeException(e);
										JOptionPane.showMessageDialog(null, "See "+path+" file for information!","Build ART files editor - IOException", JOptionPane.ERROR_MESSAGE);
									} finally {
									if (out != null) {
										out.close();
									}
								}		
									  try {
									   BufferedImage image;
									   for(int i = first; i < last; i++)
									   { 
										  								  
									    if(i < c.numtiles) 
									    	if(c.pics_cache[i] != null)
									    		if(c.pics_cache[i].tile != null)
									    			if(i <= c.pics_cache.length)
									    		    {
									    				// 32 gives an ARGB copy drawn from the indexed tile,
									    				// 24 gives opaque RGB built through the palette, and
									    				// 8 writes the indexed tile itself.
									    				if(bit == 32) image = conv24bit_image(i, true);
									    				else
									    				if(bit == 24) image = conv24bit_image(i, false);
									    				else image = c.pics_cache[i].tile;	
									    				ImageIO.write(image, format, new File(filename+"_"+Integer.toString(c.localtilestart+i)+"."+format));
									    			}
									   }
									  }catch (IOException e) {
										  String path = writeException(e);
										  JOptionPane.showMessageDialog(null, "See "+path+" file for information!","Build ART files editor - IOException", JOptionPane.ERROR_MESSAGE);
									  } 
									   
									  }catch(NumberFormatException e)
						{					
							JOptionPane.showMessageDialog(null,"Wrong number format!","Build ART files editor - Batch export", JOptionPane.ERROR_MESSAGE);
						}
									// The chooser closes whether or not the writes succeeded.
									// Errors were already reported above.
									super.approveSelection();
									}
		    			    }; 
		    			    fileChooser.setAcceptAllFileFilterUsed(false);
		    			    fileChooser.setCurrentDirectory(c.theDirectory);
		    			    fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("PNG 32bit files (*.png)","png"));
		    	    		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("PNG 24bit files (*.png)","png"));
		    	    		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("PNG 8bit files (*.png)","png"));		    				    	    		
		    	    		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("BMP 24bit files (*.bmp)","bmp"));
		    	    		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("BMP 8bit files (*.bmp)","bmp"));		    	    		
		    	    		fileChooser.showSaveDialog(null);
		    		  }					    						    		
		    	  }	      				    		    	  		    	    	
		      }       
		   });
				
		// Import
		mntmImport = new JMenuItem("Import picture...");
		mntmImport.setIcon(new ImageIcon(BAFed.class.getResource("/javax/swing/plaf/metal/icons/ocean/minimize.gif")));
		mntmImport.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, InputEvent.CTRL_MASK));
		
		mntmImport.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){		    			    	  
		    	  JFileChooser fileChooser = new JFileChooser();
		    		fileChooser.setAcceptAllFileFilterUsed(false);		    		
		    		fileChooser.setCurrentDirectory(c.theDirectory);
		    		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("BMP files (*.bmp)","bmp")); 
		    		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("PNG files (*.png)","png"));
		    		// The last filter used is preselected. It is stored only after a file is
		    		// approved.
		    		if(curr_ImportFilter != null) fileChooser.setFileFilter(curr_ImportFilter);
		    		
		    		int returnVal = fileChooser.showOpenDialog(null);
		    		
		    		if( returnVal == JFileChooser.APPROVE_OPTION ) {		    				
		    				File file = fileChooser.getSelectedFile();
		    				// The picture replaces the selected tile's image.
		    				curr_ImportFilter = fileChooser.getFileFilter();
		    				importImg(file, TouchTo, false);
		    		}		    				    	  
		      }       
		   });
		
		// ImportART
		
		mntmImportART = new JMenuItem("Import ART file...");
		mntmImportART.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){		    			    	  
		    	  JFileChooser fileChooser = new JFileChooser();
		    		fileChooser.setAcceptAllFileFilterUsed(false);		    		
		    		fileChooser.setCurrentDirectory(c.theDirectory);
		    		fileChooser.setFileFilter(new FileNameExtensionFilter("ART files (*.art)","art"));		    		
		    		int returnVal = fileChooser.showOpenDialog(null);
		    		if( returnVal == JFileChooser.APPROVE_OPTION ) {		    				
		    				File file = fileChooser.getSelectedFile();		    				
		    				// An .art file goes through importImg to c.importART with batch false,
		    				// which also resets c.lastImportPosition.
		    				importImg(file, TouchTo, false);
		    		}		    				    	  
		      }       
		   });
		
		// Export
		mntmExport = new JMenuItem("Export picture...");		
		mntmExport.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_E, InputEvent.CTRL_MASK));
		mntmExport.setIcon(new ImageIcon(BAFed.class.getResource("/javax/swing/plaf/metal/icons/ocean/maximize.gif")));
		mntmExport.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  export();		    		  		    	    	
		      }       
		   });
		
		// InsAfter
		  
		mntmInsAfter = new JMenuItem("Insert after current"); 		
		mntmInsAfter.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, InputEvent.CTRL_MASK));
		mntmInsAfter.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/sortRight.png")));
		mntmInsAfter.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  insAfter();
		      }       
		   });
		
		// InsBefore
		
		mntmInsBefore = new JMenuItem("Insert before current");		
		mntmInsBefore.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, InputEvent.CTRL_MASK));
		mntmInsBefore.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/sortLeft.png")));
		mntmInsBefore.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  insBefore();		    	 	   
		      }       
		   });	
		
		// Delete
		
		mntmDelete = new JMenuItem("Delete");		
		mntmDelete.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_MASK));
		mntmDelete.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/delete_ico.png")));
		
		mntmDelete.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  delete();		    		  
		      }       
		   });	
		
		// Offset
		
		mntmOffset = new JMenuItem("Tile offset");
		mntmOffset.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK));
		mntmOffset.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  offset();		    		 		    	  
		      }       
		   });
		
		// Resize
		
		mntmResize = new JMenuItem("Resize...");
		mntmResize.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK));
		mntmResize.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/resize_ico.png")));
		mntmResize.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  resize();		    
		      }       
		   });
		
		// Clear
		
		mntmClear = new JMenuItem("Clear");		
		mntmClear.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK));
		mntmClear.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/clear_ico.png")));
		mntmClear.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  // Drops both the image and the slot, so the tile counts as empty for saving and
		    	  // drawing. flush releases the image's cached resources first.
		    	  if(c.pics_cache[TouchTo] != null){
			    		   if(c.pics_cache[TouchTo].tile != null){
			    			    c.pics_cache[TouchTo].tile.flush();
			    			    c.pics_cache[TouchTo].tile = null;
			    			    c.pics_cache[TouchTo] = null;			    		  			  
			    		   }		    	  
			    	   }
		      }       
		   });
		
		// Batch clear
		mntmBatchclear = new JMenuItem("Batch clear...");		
		mntmBatchclear.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_MASK+InputEvent.SHIFT_MASK));
		mntmBatchclear.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  String from = JOptionPane.showInputDialog(null, "Please enter the first tile number...","Build ART files editor - Batch clear", JOptionPane.PLAIN_MESSAGE);
		    	  // An empty entry or a cancel at either prompt stops the batch clear.
		    	  if(from != null && !from.equals("")){
		    		 String to = JOptionPane.showInputDialog(null, "Please enter the last tile number...","Build ART files editor - Batch clear", JOptionPane.PLAIN_MESSAGE);
		    		 if(to != null && !to.equals("")){		    			 
		    			 int first = 0;								   
						 int last = 0;
						 try
						 {
						     first = Integer.parseInt(from);
						     last = Integer.parseInt(to);

						     // Uses the same clamping and exclusive end as batch export. With
						     // start 0, entering 3..5 clears indices 3, 4 and 5.
						     if(first < c.localtilestart) first = c.localtilestart;
						     if(last > c.localtileend) last = c.localtileend;
						     first = first-c.localtilestart;
						     last = last-(c.localtilestart-1);
							 for(int i = first; i < last; i++)
							 { 								  								  
								  if(i < c.numtiles) 
							    	if(c.pics_cache[i] != null)
							    		if(i <= c.pics_cache.length)
							    		{
							    			if(c.pics_cache[i].tile != null){
							    			c.pics_cache[i].tile.flush();
							    			c.pics_cache[i].tile = null;
							    			
							    			} 
							    			// The slot is cleared even when it held a Picnum
							    			// without an image.
							    			c.pics_cache[i] = null;		
							    		}
							}							 							 				    		 			    
						 }
						 catch(NumberFormatException e)
						{					
						JOptionPane.showMessageDialog(null,"Wrong number format!","Build ART files editor - Batch clear", JOptionPane.ERROR_MESSAGE);
						}
		    			
		    		 }
		    	  }		    		  		    	    	
		      }       
		   });
		
		//Tiles
		
		mntmTiles = new JMenuItem("Show big tiles viewer...");		
		mntmTiles.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  showTiles();		    		  		    	    	
		      }       
		   });
		
		// BkgColor
		
		mntmBkgColor = new JMenuItem("TileViewer background color...");		
		mntmBkgColor.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  bkgcolorDialog.setVisible(true);
		      }       
		   });
		
		// Enable InfinTexture 
		
		JCheckBoxMenuItem mntmInfin = new JCheckBoxMenuItem("Enable infinity texture...");
		mntmInfin.addItemListener(new ItemListener(){

			public void itemStateChanged(ItemEvent e) {
				// The draw loop reads infinTexture on each frame. Turning the mode off also
				// recenters the cross.
				if(e.getStateChange() == ItemEvent.SELECTED)  {
					infinTexture = true;					
					}
				else {
					infinTexture = false;
					crossX = 90;
			    	crossY = 90;
				}				
			}			
		});
		
		///------------ Tools
		mnTools.add(mntmBimport);
		mnTools.add(mntmBexport);
		mnTools.add(mntmImport);
		mnTools.add(mntmImportART);
		mnTools.add(mntmExport);
		mnTools.add(new JSeparator());
		mnTools.add(mntmBkgColor);
		mnTools.add(mntmTiles);
		mnTools.add(mntmInfin);
		
		///------------ Edit
		mnEdit.add(new JSeparator());
		mnEdit.add(mntmInsAfter);
		mnEdit.add(mntmInsBefore);
		mnEdit.add(mntmOffset);
		mnEdit.add(mntmDelete);
		mnEdit.add(mntmResize);
		mnEdit.add(mntmClear);
		mnEdit.add(mntmBatchclear);
		mnEdit.add(mntmSet);
		
		
		JLayeredPane layeredPane = new JLayeredPane();
		layeredPane.setBorder(UIManager.getBorder("PasswordField.border"));
		layeredPane.setBounds(0, 0, 635, 29);
		frmBuildArtFiles.getContentPane().add(layeredPane);
		
		JButton btnNew = new JButton();
		btnNew.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {	
		    	  newART();
		      }       
		   });
		btnNew.setIcon(new ImageIcon(BAFed.class.getResource("/javax/swing/plaf/metal/icons/ocean/file.gif")));
		btnNew.setBounds(5, 2, 24, 24);
		layeredPane.add(btnNew);
		
		JButton btnOpen = new JButton();
		btnOpen.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    		JFileChooser fileChooser = new JFileChooser();
		    		fileChooser.setAcceptAllFileFilterUsed(false);		    		
		    		fileChooser.setCurrentDirectory(c.theDirectory);
		    		// The toolbar Open button has two roles. Without a palette it asks for a
		    		// palette file. With one, it opens an ART file like the menu item does.
		    		if(!c.palLoaded)
		    		{
		    		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Photoshop palettes (*.act)","act")); 
		    		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("Build palette files (*.dat)","dat"));
		    		int returnVal = fileChooser.showOpenDialog(null);
		    		if( returnVal == JFileChooser.APPROVE_OPTION ) {		    				
		    			File file = fileChooser.getSelectedFile();		    			
		    			String ext = fileChooser.getFileFilter().getDescription();		    			
		      				if(ext.equals("Photoshop palettes (*.act)")) c.loadPalette(file.getAbsolutePath(), "act");
		      				else c.loadPalette(file.getAbsolutePath(), "dat");		      				
		    		}
		    		} else 
		    		{
		    		fileChooser.setFileFilter(new FileNameExtensionFilter("Build ART files (*.art)", "art"));		    		
		    		int returnVal = fileChooser.showOpenDialog(null);
		    		if( returnVal == JFileChooser.APPROVE_OPTION ) {	    				
		    				File file = fileChooser.getSelectedFile();	    				
		    				TouchTo = 0;
		    				c.loadPics(file.getAbsolutePath());
		    				refresh(false, 0);
		    				scrollBar.setMaximum(c.numtiles+9);	    				
			    		}	    				    			
		    				}		      
		      }        
		   });
		btnOpen.setIcon(new ImageIcon(BAFed.class.getResource("/javax/swing/plaf/metal/icons/ocean/directory.gif")));
		btnOpen.setBounds(29, 2, 24, 24);
		layeredPane.add(btnOpen);
		
		btnSave = new JButton();
		btnSave.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  savePic(c.ARTpath);		    	  
		      }       
		   });
		btnSave.setIcon(new ImageIcon(BAFed.class.getResource("/com/sun/java/swing/plaf/windows/icons/FloppyDrive.gif")));
		btnSave.setBounds(53, 2, 24, 24);
		layeredPane.add(btnSave);
		
		btnExport = new JButton();
		btnExport.setIcon(new ImageIcon(BAFed.class.getResource("/javax/swing/plaf/metal/icons/ocean/maximize.gif")));
		btnExport.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  export();
		      }       
		   });
		btnExport.setBounds(77, 2, 24, 24);
		layeredPane.add(btnExport);
		
		btnImport = new JButton();
		btnImport.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    		JFileChooser fileChooser = new JFileChooser();
		    		fileChooser.setAcceptAllFileFilterUsed(false);		    		
		    		fileChooser.setCurrentDirectory(c.theDirectory);
		    		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("PNG file (*.png)","png")); 
		    		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("BMP file (*.bmp)","bmp"));
		    		int returnVal = fileChooser.showOpenDialog(null);
		    		if( returnVal == JFileChooser.APPROVE_OPTION ) {		    				
		    				File file = fileChooser.getSelectedFile();		    				
		    				importImg(file, TouchTo, false);
		    		}		    				    	  
		      }       
		   });
		btnImport.setIcon(new ImageIcon(BAFed.class.getResource("/javax/swing/plaf/metal/icons/ocean/minimize.gif")));
		btnImport.setBounds(101, 2, 24, 24);
		layeredPane.add(btnImport);
		
		btnPaste = new JButton();
		btnPaste.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/Paste_16x16_JFX.png")));
		btnPaste.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {	
		    	  // This button is enabled only while c.saveBit is set. The slot gets a Picnum
		    	  // sized to it when empty. The tile then refers to the same image object as the
		    	  // clipboard, not a copy.
		    	  if(c.pics_cache[TouchTo] == null) c.pics_cache[TouchTo] = new Picnum(null, c.saveBit.getWidth(), c.saveBit.getHeight());	
		    	  c.pics_cache[TouchTo].tile = c.saveBit;			    			    		      		    		  
		      }       
		   });
		btnPaste.setBounds(185, 2, 24, 24);
		layeredPane.add(btnPaste);
		
		JButton btnCopy = new JButton();
		btnCopy.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/Copy_16x16_JFX.png")));
		btnCopy.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {	    			    
		    	  // Copies the reference only. Copying a slot whose image is null clears the
		    	  // clipboard, which disables Paste.
		    	  if(c.pics_cache[TouchTo] != null) c.saveBit = c.pics_cache[TouchTo].tile;		    		      		    		  
		      }       
		   });
		btnCopy.setBounds(161, 2, 24, 24);
		layeredPane.add(btnCopy);
		
		JButton btnCut = new JButton();
		btnCut.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/Cut_16x16_JFX.png")));
		btnCut.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {	    			    
		    	  // Cut keeps the image in c.saveBit, then empties the slot.
		    	  if(c.pics_cache[TouchTo] != null) c.saveBit = c.pics_cache[TouchTo].tile;
		    	  if(c.pics_cache[TouchTo] != null){
		    		   if(c.pics_cache[TouchTo].tile != null){
		    			    c.pics_cache[TouchTo].tile.flush();
		    			    c.pics_cache[TouchTo].tile = null;
		    			    c.pics_cache[TouchTo] = null;			    		  			  
		    		   }		    	  
		    	   }
		      }       
		   });
		btnCut.setBounds(137, 2, 24, 24);
		layeredPane.add(btnCut);
		
		tglbtnCross = new JToggleButton("");		
		tglbtnCross.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/Cross.png")));
		tglbtnCross.setBounds(219, 2, 24, 24);
		layeredPane.add(tglbtnCross);
		
		JLayeredPane layeredPane_4 = new JLayeredPane();
		layeredPane_4.setBorder(new BevelBorder(BevelBorder.LOWERED, Color.LIGHT_GRAY, null, new Color(64, 64, 64), new Color(128, 128, 128)));
		layeredPane_4.setBounds(538, 2, 87, 24);
		layeredPane.add(layeredPane_4);
		
		paletteView = new Canvas();
		paletteView.setBounds(2, 2, 84, 21);
		layeredPane_4.add(paletteView);
		
		final JButton btnCrossToCenter = new JButton("Reset position");
		btnCrossToCenter.setBounds(289, 3, 120, 23);
		layeredPane.add(btnCrossToCenter);
		btnCrossToCenter.setFont(new Font("Dialog", Font.PLAIN, 12));
		btnCrossToCenter.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0){
		    	  crossX = 90;
		    	  crossY = 90;
		      }        
		   });
		
		JLayeredPane layeredPane_1 = new JLayeredPane();
		layeredPane_1.setBorder(UIManager.getBorder("PasswordField.border"));
		layeredPane_1.setBounds(490, 50, 133, 235);
		frmBuildArtFiles.getContentPane().add(layeredPane_1);
		
		Label label_1 = new Label("Start:");		
		label_1.setBounds(10, 10, 42, 23);
		layeredPane_1.add(label_1);
		
		Label label_2 = new Label("End:");
		label_2.setBounds(10, 39, 42, 23);
		layeredPane_1.add(label_2);
		
		spinnerStart = new JSpinner();
		
		// Spinner values are global tile numbers (local index + c.localtilestart). refresh and
		// newART replace this model with one from c.localtilestart to c.localtileend.
		spinnerStart.setModel(new SpinnerNumberModel(0, 0, 255, 1));
		spinnerStart.setBounds(58, 12, 63, 20);				  
		spinnerStart.addChangeListener(new ChangeListener() {		    
			  public void stateChanged(ChangeEvent e) {
				  // Turns the global start value into the local selection. A Ctrl-click on the
				  // strip relies on this to move TouchTo.
				  TouchTo = (int)spinnerStart.getValue()-c.localtilestart;				  				  				  
				  }			  
			});
		layeredPane_1.add(spinnerStart);
		
		spinnerEnd = new JSpinner();
		
		spinnerEnd.setModel(new SpinnerNumberModel(0, 0, 255, 1));
		spinnerEnd.setBounds(58, 41, 63, 20);
		spinnerEnd.addChangeListener(new ChangeListener() {		    
			  public void stateChanged(ChangeEvent e) {				  
				  // Length is the distance between the end and the selected tile, so a negative
				  // distance counts the same. Start 1000 and end 1004 give 4, and end 996 also
				  // gives 4. Playback always runs forward from TouchTo.
				  int len = (int)spinnerEnd.getValue()-(TouchTo+c.localtilestart);		
				  if(len < 0) len *=-1;				  
				  c.Length[TouchTo] = len;				  				  				  
				  }			  
			});
		layeredPane_1.add(spinnerEnd);
		
		spinnerSpeed = new JSpinner();
		
		// Speed 0..15 matches the four bits savePic stores for it.
		spinnerSpeed.setModel(new SpinnerNumberModel(0, 0, 15, 1));
		spinnerSpeed.setBounds(76, 166, 45, 20);
		spinnerSpeed.addChangeListener(new ChangeListener() {		    
			  public void stateChanged(ChangeEvent e) {				  
				  c.Speed[TouchTo] = (int)spinnerSpeed.getValue();			  			  				  
				  }			  
			});
		layeredPane_1.add(spinnerSpeed);
		
		Label label_3 = new Label("Speed:");		
		label_3.setBounds(10, 164, 59, 23);
		layeredPane_1.add(label_3);
		
		rdbtnNone = new JRadioButton("none");
		rdbtnNone.setSelected(true);		
		rdbtnNone.setBounds(10, 68, 111, 24);
		
		rdbtnNone.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {
		    	  // Each radio button writes its animation code to the selected tile. updateTile
		    	  // sets the button back from the stored code.
		    	  c.animType[TouchTo] = 0;		    		  		    			    	  
		      }       
		   });
		layeredPane_1.add(rdbtnNone);
		
		rdbtnOscilation = new JRadioButton("oscillating");		
		rdbtnOscilation.setBounds(10, 90, 111, 24);
		
		rdbtnOscilation.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {
		    		  c.animType[TouchTo] = 1;		    		  		    			    	  
		      }       
		   });
		layeredPane_1.add(rdbtnOscilation);
		
		rdbtnBackward = new JRadioButton("backward");		
		rdbtnBackward.setBounds(10, 134, 111, 24);
		
		rdbtnBackward.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {
		    		  c.animType[TouchTo] = 3;		    		  		    			    	  
		      }       
		   });
		layeredPane_1.add(rdbtnBackward);
		
		rdbtnForward = new JRadioButton("forward");		
		rdbtnForward.setBounds(10, 112, 111, 24);
		
		rdbtnForward.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {
		    		  c.animType[TouchTo] = 2;	    		 		    			    	  
		      }       
		   });
		layeredPane_1.add(rdbtnForward);
		
		bg = new ButtonGroup ();
			bg.add (rdbtnNone);
			bg.add (rdbtnOscilation);
			bg.add (rdbtnBackward);
			bg.add (rdbtnForward);
		
		btnTest = new JButton("Test");
		btnTest.setFont(new Font("Dialog", Font.PLAIN, 12));
		btnTest.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {
		    		// Test toggles playback only for a tile that has an image.
		    		if(c.pics_cache[TouchTo] != null && c.pics_cache[TouchTo].tile != null) AnimEnabled = !AnimEnabled;		    		  
		      }       
		   });
		btnTest.setBounds(28, 200, 76, 23);
		layeredPane_1.add(btnTest);				
		

		Label label = new Label("Animation");
		label.setBounds(490, 30, 134, 20);
		frmBuildArtFiles.getContentPane().add(label);
		JLayeredPane layeredPane_2 = new JLayeredPane();
		layeredPane_2.setBorder(UIManager.getBorder("CheckBox.border"));
		layeredPane_2.setBounds(251, 58, 200, 200);
		
		frmBuildArtFiles.getContentPane().add(layeredPane_2);
					
		JButton btnDown = new JButton("");			
		btnDown.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {
		    	  // Offsets are clamped to -128..127, one signed byte, the width savePic stores.
		    	  if(c.YOffset[TouchTo] > -128)  c.YOffset[TouchTo]--;
		      }        
		   });
		
		btnDown.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/sortDown.png")));
		btnDown.setBounds(463, 158, 15, 100);
		frmBuildArtFiles.getContentPane().add(btnDown);
		
		JButton btnUp = new JButton("");
		btnUp.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {		    		  
		    	  if(c.YOffset[TouchTo] < 127) c.YOffset[TouchTo]++;
		      }        
		   });
		btnUp.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/sortUp.png")));
		btnUp.setBounds(463, 58, 15, 100);
		frmBuildArtFiles.getContentPane().add(btnUp);
		
		JButton btnRight = new JButton("");
		btnRight.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {
		    	  if(c.XOffset[TouchTo] > -128) c.XOffset[TouchTo]--;
		      }        
		   });
		btnRight.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/sortRight.png")));
		btnRight.setBounds(351, 270, 100, 15);
		frmBuildArtFiles.getContentPane().add(btnRight);
		
		JButton btnLeft = new JButton("");
		btnLeft.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {
		    	  if(c.XOffset[TouchTo] < 127) c.XOffset[TouchTo]++;
		      }        
		   });
		btnLeft.setIcon(new ImageIcon(BAFed.class.getResource("/Assets/sortLeft.png")));
		btnLeft.setBounds(251, 270, 100, 15);
		frmBuildArtFiles.getContentPane().add(btnLeft);
		
		Label label_4 = new Label("Width:");
		label_4.setBounds(10, 50, 76, 19);
		
		frmBuildArtFiles.getContentPane().add(label_4);
		
		Label label_5 = new Label("Height:");
		label_5.setBounds(10, 75, 76, 19);
		frmBuildArtFiles.getContentPane().add(label_5);
		
		slider = new JSlider();
		// The slider is in percent, from 25 to 700, starting at 100. tileView_update reads it on
		// each frame.
		slider.setMinimum(25);
		slider.setValue(100);
		slider.setMaximum(700);
		slider.setToolTipText("");
		slider.setOrientation(JSlider.VERTICAL);		
		slider.setBounds(208, 87, 31, 156);
		frmBuildArtFiles.getContentPane().add(slider);
		
		JButton btnPlus = new JButton();
		btnPlus.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {
		    	  if(c.pics_cache[TouchTo] != null && c.pics_cache[TouchTo].tile != null)
		    	  {	    		    
		    		  double w = c.pics_cache[TouchTo].tile.getWidth();					
		    		  double h = c.pics_cache[TouchTo].tile.getHeight();
		    		  double k = w/h;
		    		  double a = 0;
		    		  // The fit factor maps the longer side onto the 180-px canvas. A 90x45 tile
		    		  // gives a = 2, so the slider goes to 200.
		    		  if(k >= 1) a = 180.0/w;
		    		  else if(k < 1) a = 180.0/h;		    		 
		    		  // Below 100% the first press snaps to 100. At 100% or above it jumps to the
		    		  // fit value.
		    		  if(slider.getValue() < 100) slider.setValue(100);
		    		  else slider.setValue((int) (a*100));		    		 
		    		  crossX = 90;
					  crossY = 90; 
		    	  }				    							
		      }        
		   });
		btnPlus.setBounds(217, 68, 12, 15);
		frmBuildArtFiles.getContentPane().add(btnPlus);
		
		Label label_pl = new Label("+");
		label_pl.setBounds(200, 68, 12, 15);
		frmBuildArtFiles.getContentPane().add(label_pl);
		
		JButton btnMinus = new JButton();
		btnMinus.addActionListener(new ActionListener(){
		      public void actionPerformed(ActionEvent arg0) {
		    	  if(c.pics_cache[TouchTo] != null && c.pics_cache[TouchTo].tile != null)
		    	  {
		    		  // Above 100% the first press returns to 100. At 100% or below it drops to
		    		  // the minimum of 25.
		    		  if(slider.getValue() > 100) slider.setValue(100);	 
		    		  else slider.setValue(25);	
		    		  crossX = 90;
					  crossY = 90;
		    	  }					
		      }        
		   });
		btnMinus.setBounds(217, 243, 12, 15);
		frmBuildArtFiles.getContentPane().add(btnMinus);
		
		Label label_mn = new Label("-");
		label_mn.setBounds(200, 243, 12, 15);
		frmBuildArtFiles.getContentPane().add(label_mn);
		
		label_width = new Label("0");
		label_width.setBounds(127, 50, 40, 19);
		frmBuildArtFiles.getContentPane().add(label_width);
		
		label_height = new Label("0");
		label_height.setBounds(127, 75, 40, 19);		
		frmBuildArtFiles.getContentPane().add(label_height);
		
		Label label_8 = new Label("Anim. type:");
		label_8.setBounds(10, 111, 76, 19);
		frmBuildArtFiles.getContentPane().add(label_8);
		
		label_type = new Label("none");
		label_type.setBounds(127, 111, 75, 19);
		frmBuildArtFiles.getContentPane().add(label_type);
		
		Label label_10 = new Label("Anim. length:");
		label_10.setBounds(10, 136, 76, 19);
		frmBuildArtFiles.getContentPane().add(label_10);
		
		label_length = new Label("0");
		label_length.setBounds(127, 136, 40, 19);
		frmBuildArtFiles.getContentPane().add(label_length);
		
		Label label_12 = new Label("Speed:");
		label_12.setBounds(10, 161, 76, 19);
		frmBuildArtFiles.getContentPane().add(label_12);
		
		label_speed = new Label("0");
		label_speed.setBounds(127, 161, 40, 19);
		frmBuildArtFiles.getContentPane().add(label_speed);
		
		Label label_14 = new Label("X-Offset:");
		label_14.setBounds(10, 203, 76, 19);
		frmBuildArtFiles.getContentPane().add(label_14);
		
		label_xoffset = new Label("0");
		label_xoffset.setBounds(127, 203, 40, 19);
		frmBuildArtFiles.getContentPane().add(label_xoffset);
		
		Label label_16 = new Label("Y-Offset:");
		label_16.setBounds(10, 228, 76, 19);
		frmBuildArtFiles.getContentPane().add(label_16);
		
		label_yoffset = new Label("0");
		label_yoffset.setBounds(127, 228, 40, 19);
		frmBuildArtFiles.getContentPane().add(label_yoffset);
		
		JLayeredPane layeredPane_3 = new JLayeredPane();

		layeredPane_3.setBounds(11, 299, 611, 97);
		frmBuildArtFiles.getContentPane().add(layeredPane_3);
		scrollBar = new JScrollBar();
		
		// 265 is 256+9, the range for the 256 tiles c was sized to in the constructor. Loading or
		// inserting tiles resets it.
		scrollBar.setMaximum(265);
		scrollBar.setOrientation(JScrollBar.HORIZONTAL);
		scrollBar.setBounds(0, 71, 610, 17);
		layeredPane_2.add(tileView);
		
		layeredPane_3.add(tileListView);
		layeredPane_3.add(scrollBar);
		
		tglbtnPrevButton = new JToggleButton("Prev. contour");
		tglbtnPrevButton.setHorizontalAlignment(SwingConstants.LEFT);
		tglbtnPrevButton.setFont(new Font("Dialog", Font.PLAIN, 12));
		tglbtnPrevButton.setBounds(10, 262, 112, 23);
		frmBuildArtFiles.getContentPane().add(tglbtnPrevButton);
		
		tglbtnNextButton = new JToggleButton("Next contour");
		tglbtnNextButton.setFont(new Font("Dialog", Font.PLAIN, 12));
		tglbtnNextButton.setBounds(127, 262, 112, 23);
		frmBuildArtFiles.getContentPane().add(tglbtnNextButton);
		
		JLabel lblScale = new JLabel("Scale:");
		lblScale.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblScale.setBounds(291, 33, 60, 20);
		frmBuildArtFiles.getContentPane().add(lblScale);
		
		lblScaleValue = new JLabel("100 %");
		lblScaleValue.setFont(new Font("Dialog", Font.PLAIN, 12));
		lblScaleValue.setBounds(351, 33, 55, 20);
		frmBuildArtFiles.getContentPane().add(lblScaleValue);
		
		
		// The grid viewer must exist before any call to refresh, which resets tiles_scrollBar.
		initTilesWindow();
		
		initSavingWindow();
	}

	/**
	 * Returns an array one element shorter with the same runtime type, so the Picnum[] cast in
	 * delete holds. Because the list is shorter than from, toArray writes into from itself.
	 * Callers replace from with the result.
	 */
	public static Object[] deleteIndex(int index, Object[] from) {
	    List<Object> list = new ArrayList<Object>(Arrays.asList(from));
	    list.remove(index);
	    return Arrays.copyOf(list.toArray(from), list.size());
	  }
	
	public static int[] convertIntegers(ArrayList<Integer> integers)
	{
	    int[] ret = new int[integers.size()];
	    for (int i=0; i < ret.length; i++)
	    {
	        ret[i] = integers.get(i).intValue();
	    }
	    return ret;
	}
	
	/**
	 * Returns an array one element longer with the same runtime type. The list is longer than
	 * from, so toArray allocates a new array and from is left unchanged.
	 */
	public static Object[] insertIndex(int index, Object[] from, Object obj) {
	    List<Object> list = new ArrayList<Object>(Arrays.asList(from));
	    list.add(index, obj);
	    return Arrays.copyOf(list.toArray(from), list.size());
	  }
	
	/**
	 * An index outside 0..length-1 matches nothing, so the result is an equal copy.
	 */
	public static int[] deleteIndex(int index, int[] from) {
	    ArrayList<Integer> intList = new ArrayList<Integer>();
	    for(int i=0; i< from.length; i++)
	    	if(!(index == i)) intList.add(from[i]);
	    return convertIntegers(intList);
	  }
	
	/**
	 * An index equal to the length appends. A larger index makes ArrayList.add throw
	 * IndexOutOfBoundsException.
	 */
	public static int[] insertIndex(int index, int[] from, int num) {
	    ArrayList<Integer> intList = new ArrayList<Integer>();
	    for(int i=0; i< from.length; i++)
	    	 intList.add(from[i]);	
	    intList.add(index, num);
	    return convertIntegers(intList);
	  }
	
	/**
	 * Loads one file into slot ind, and only when ind is below numtiles. .art files go to
	 * c.importART. Other files are read with ImageIO into a new indexed image that uses
	 * c.paletteModel.
	 */
	public static void importImg(File file, int ind, boolean batch)
	{
		if(ind < c.numtiles){
			String filename = file.getName();	
			int dotPos = filename.lastIndexOf(".")+1;
			// The folder is remembered so the next chooser opens there.
			c.theDirectory = file.getParentFile();
			// Outside a batch, c.lastImportPosition is reset after each ART import. A batch leaves
			// it to the caller to reset when all files are done.
			if(filename.substring(dotPos).toLowerCase().equals("art")) {c.importART(file, ind, batch); if(!batch) c.lastImportPosition = 0;}			
			else {			
				try {    	    			    			
					// The file is read before the slot changes, so an IOException, which is caught
					// silently, leaves the tile untouched.
					BufferedImage old = ImageIO.read(file);
					if(c.pics_cache[ind] == null) c.pics_cache[ind] = new Picnum(null, old.getWidth(), old.getHeight());											
					c.pics_cache[ind].tile = new BufferedImage(old.getWidth(), old.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, c.paletteModel);
					// There are three paths. An indexed PNG is converted through its own palette's
					// colors. Other indexed files copy their indices unchanged, ignoring their own
					// palette. Everything else is converted by color.
					if(old.getType() == BufferedImage.TYPE_BYTE_INDEXED)				
					{
						if(filename.substring(dotPos).toLowerCase().equals("png"))
						{
							IndexColorModel icm = (IndexColorModel) old.getColorModel();
							for(int x=0;x<old.getWidth();x++){
							for(int y=0;y<old.getHeight();y++){
								int[] index = new int[1];
								old.getRaster().getPixel(x, y, index);	
								Color col = new Color(icm.getRed(index[0]),icm.getGreen(index[0]),icm.getBlue(index[0]), icm.getAlpha(index[0]));
								// For an indexed image, setRGB stores the index whose palette
								// color is nearest, so colors outside c's palette are
								// approximated.
								c.pics_cache[ind].tile.setRGB(x, y, col.getRGB());
							}
							}
						} else
						{
							// indexed non-PNG: copy palette indices directly
							for(int x=0;x<old.getWidth();x++){
								// Raw index copy. An 8-bit file made with the same palette keeps
								// its exact pixel indices.
								for(int y=0;y<old.getHeight();y++){
									int[] index = new int[1];
									old.getRaster().getPixel(x, y, index);										
									WritableRaster raster = c.pics_cache[ind].tile.getRaster();
									raster.setPixel(x, y, index);
								}
							}
						}
					}
					else
					{
						// Truecolor images are requantized pixel by pixel with setRGB's
						// nearest-color choice.
						for(int x=0;x<old.getWidth();x++){
						for(int y=0;y<old.getHeight();y++){
							int pix = old.getRGB(x, y);						
							c.pics_cache[ind].tile.setRGB(x, y, pix);
						}
						}
					}
				old.flush();old=null;
				}catch (IOException e) {
					
				}								    		  		 
			}
		}
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well, so a cancelled input dialog
	 * counts as not parsable.
	 */
	public static boolean isParsable(String input){
	    boolean parsable = true;
	    try{
	        Integer.parseInt(input);
	    }catch(NumberFormatException e){
	        parsable = false;
	    }
	    return parsable;
	}
	
	public static void updateTile(){		
		// Codes outside 0..3 leave the radio selection as it was.
		if(c.animType[TouchTo] == 0) bg.setSelected (rdbtnNone.getModel(), true);
		if(c.animType[TouchTo] == 1) bg.setSelected (rdbtnOscilation.getModel(), true);
		if(c.animType[TouchTo] == 2) bg.setSelected (rdbtnForward.getModel(), true);
		if(c.animType[TouchTo] == 3) bg.setSelected (rdbtnBackward.getModel(), true);
		// spinnerStart is set before spinnerEnd because the end value is derived from it. Both setValue
		// calls fire the listeners, which write back the same TouchTo and Length.
		spinnerStart.setValue(c.localtilestart+TouchTo);
		spinnerEnd.setValue((int)spinnerStart.getValue()+c.Length[TouchTo]);
		spinnerSpeed.setValue(c.Speed[TouchTo]);		
	}
	
	/**
	 * Resets the selection, both scroll bars, playback and the cross, and sets the title from
	 * c.ARTpath. The spinner models are rebuilt for the current range. With refresh true, it calls
	 * c.refresh(tiles) instead of updateTile.
	 */
	public void refresh(boolean refresh, int tiles)
	{							    			
		TouchTo = 0;
		scrollBar.setValue(0);	
		tiles_scrollBar.setValue(0);
		AnimEnabled = false;
		crossX = 90;
		crossY = 90;
		if(c.ARTpath != null) frmBuildArtFiles.setTitle("Build ART files editor - "+new File(c.ARTpath).getName());
		else frmBuildArtFiles.setTitle("Build ART files editor");	
		// New models take their maximum from c.localtileend. A value change fires listeners that
		// set TouchTo, so the models are swapped before updateTile runs. They start at
		// c.localtilestart, so no value selects a tile before the first.
		spinnerStart.setModel(new SpinnerNumberModel(c.localtilestart, c.localtilestart, c.localtileend, 1));
		spinnerEnd.setModel(new SpinnerNumberModel(c.localtilestart, c.localtilestart, c.localtileend, 1));
		// updateTile is skipped when c.refresh runs.
		if(refresh) c.refresh(tiles);
		else updateTile();
	}

	/**
	 * Reads a description written by batch export. Each line containing '[' starts a record. Its
	 * tile number is the last digit run on the line, and the next five lines give, by their last
	 * number, X offset, Y offset, type, length and speed.
	 */
	public void loadDiscription(File file)
	{
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader( new FileInputStream(file)));						
		    String line = "";
		    while ((line = reader.readLine()) != null) {
		    	if(line.contains("["))
		    	{
		    		int index = 0; byte xoffset = 0; byte yoffset=0; int type=0; int length=0; int speed=0;		    		
		    		// Only digit runs match, with no sign, so negative offsets must be stored
		    		// unsigned, as batch export does. For [tiles_1002.png] with start 1000 the
		    		// index is 2.
		    		Pattern pattern = Pattern.compile("\\d+");
		    		Matcher matcher = pattern.matcher(line);
		    		while (matcher.find()) {
		    		  index = Integer.parseInt(matcher.group());
		    		}
		    		// A tile number below the current start moves the start down to it, so that
		    		// header lands at index 0; the end moves with it.
		    		if(index-c.localtilestart < 0) {c.localtilestart = index; tilesChanged();}		    		
		    		// A tile number past the last slot appends one empty tile after the current
		    		// last one. The data is applied below only if the index then fits.
		    		if(index-c.localtilestart > (c.pics_cache.length-1)) {TouchTo = c.pics_cache.length-1; insAfter();}
		    		int bracketPos = line.indexOf("]");
		    		String filename = "";
		    		// The image name is the text between '[' and ']'. A header without ']' gives
		    		// an empty name.
		    		if(bracketPos != -1) filename = line.substring(1, bracketPos);		    		
		    		// The next five lines are read in a fixed order, so records must keep the
		    		// layout batch export writes.
		    		matcher = pattern.matcher(reader.readLine());
		    		while (matcher.find()) {
		    		  xoffset = (byte) Integer.parseInt(matcher.group());
		    		}		    	
		    		matcher = pattern.matcher(reader.readLine());
		    		while (matcher.find()) {
		    		  yoffset = (byte) Integer.parseInt(matcher.group());
		    		}
		    		matcher = pattern.matcher(reader.readLine());
		    		while (matcher.find()) {
		    		  type = Integer.parseInt(matcher.group());
		    		}
		    		matcher = pattern.matcher(reader.readLine());
		    		while (matcher.find()) {
		    		  length = Integer.parseInt(matcher.group());
		    		}
		    		matcher = pattern.matcher(reader.readLine());
		    		while (matcher.find()) {
		    		  speed = Integer.parseInt(matcher.group());
		    		}
		    		// The picture is loaded from the description's own folder, then the five
		    		// values overwrite the tile's settings.
		    		if((index-c.localtilestart) < c.pics_cache.length) 
		    		{
		    			// The file path is built with '/', which java.io.File accepts as a
		    			// separator on common platforms.
		    			File imp = new File(file.getParent()+"/"+filename);		    			
			    		importImg(imp,index-c.localtilestart, false);
			    		c.XOffset[index-c.localtilestart] = xoffset;
			    		c.YOffset[index-c.localtilestart] = yoffset;
			    		c.animType[index-c.localtilestart] = type;
			    		c.Length[index-c.localtilestart] = length;
			    		c.Speed[index-c.localtilestart] = speed;		    			
		    		}		    		
		    	}
		    }
		}
		catch (FileNotFoundException e) {
			String path = writeException(e);
			  JOptionPane.showMessageDialog(null, "See "+path+" file for information!","Build ART files editor - FileNotFoundException", JOptionPane.ERROR_MESSAGE);
		}
		catch (IOException e) {
			String path = writeException(e);
		  JOptionPane.showMessageDialog(null, "See "+path+" file for information!","Build ART files editor - IOException", JOptionPane.ERROR_MESSAGE);
		} finally
		{
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {

			}
		}
	}
	
	public void newART()
	{
		// Both prompts must parse, and a cancel at either leaves the current file open and
		// unchanged. refresh(true, n) hands the tile count to c.refresh.
		String start = (String)JOptionPane.showInputDialog(null, "Please enter the start tile of ART...","Build ART files editor - New ART", JOptionPane.PLAIN_MESSAGE,null,null,Integer.toString(c.localtilestart));
		if(isParsable(start))
		{
			String tiles = (String)JOptionPane.showInputDialog(null, "Please enter the number of tiles...","Build ART files editor - New ART", JOptionPane.PLAIN_MESSAGE,null,null,"256");
			if(isParsable(tiles))
			{
				refresh(true, Integer.parseInt(tiles));
				frmBuildArtFiles.setTitle("Build ART files editor");
				// The start is set after refresh, so tilesChanged replaces the spinner models
				// refresh built with ones using the new end. A start of 1024 with 256 tiles ends
				// at 1279.
				c.localtilestart = Integer.parseInt(start);
				c.lastImportPosition = 0;
				c.ARTpath = null;
				tilesChanged();
			}
		}		
	}
	
	/**
	 * Sets both offsets of the selected tile from two prompts. Both must parse, or nothing
	 * changes.
	 */
	public static void offset()
	{
		String x = JOptionPane.showInputDialog(null, "Please enter the X offset of tile...","Build ART files editor - X_offset", JOptionPane.PLAIN_MESSAGE);
		if(isParsable(x))
		{
			String y = JOptionPane.showInputDialog(null, "Please enter the Y offset of tiles...","Build ART files editor - Y_Offset", JOptionPane.PLAIN_MESSAGE);
			if(isParsable(y))
			{				
				int xoff = Integer.parseInt(x);
				int yoff = Integer.parseInt(y);

				// Values are clamped to one signed byte, so entering 200 stores 127 and -300
				// stores -128.
				if(xoff < -128) xoff = -128;
				if(xoff > 127) xoff = 127;
				if(yoff < -128) yoff = -128;
				if(yoff > 127) yoff = 127;
				c.XOffset[TouchTo] = xoff;
				c.YOffset[TouchTo] = yoff;
			}
		}
	}
	
	/**
	 * The image goes to the clipboard before the slot is emptied. A slot without an image is left
	 * alone, and the clipboard keeps its old content.
	 */
	public static void cut()
	{
		if(c.pics_cache[TouchTo] != null){
		if (c.pics_cache[TouchTo].tile!= null){ 
			c.saveBit = c.pics_cache[TouchTo].tile;
			c.pics_cache[TouchTo].tile.flush();
			c.pics_cache[TouchTo].tile = null;
			c.pics_cache[TouchTo] = null;			
		}			
		}
	}
	
	/**
	 * Copies the reference, so a later paste shares this image object.
	 */
	public static void copy()
	{	
		if(c.pics_cache[TouchTo] != null) c.saveBit = c.pics_cache[TouchTo].tile;
	}
	
	/**
	 * Callers enable Paste only while c.saveBit is set, since its size is read here. Pasting the
	 * same image into two slots makes them share one image object.
	 */
	public static void paste()
	{
		if(c.pics_cache[TouchTo] == null) c.pics_cache[TouchTo] = new Picnum(null, c.saveBit.getWidth(), c.saveBit.getHeight());
		c.pics_cache[TouchTo].tile = c.saveBit;
	}
	
	/**
	 * The six per-tile arrays are parallel and must keep one length and one order. Every insert or
	 * delete touches all six, then calls tilesChanged.
	 */
	public static void insAfter()
	{		
		// Inserts an empty tile and zeroed settings right after the selection, and the selection
		// stays where it was. The Picnum[] cast holds because insertIndex keeps the array's
		// runtime type.
		c.pics_cache = (Picnum[]) insertIndex(TouchTo+1, c.pics_cache, null);
		c.XOffset = insertIndex(TouchTo+1, c.XOffset, 0);
		c.YOffset = insertIndex(TouchTo+1, c.YOffset, 0);
		c.Length = insertIndex(TouchTo+1, c.Length, 0);
		c.Speed = insertIndex(TouchTo+1, c.Speed, 0);
		c.animType = insertIndex(TouchTo+1, c.animType, 0);
		tilesChanged();
	}
	
	/**
	 * Sets numtiles, c.localtileend and the strip's scroll range to the tiles there are now, and
	 * both spinners' ranges with them, then syncs the controls to TouchTo.
	 */
	public static void tilesChanged()
	{
		// The strip's scroll maximum becomes numtiles+9, so with its extent of 10 the last tile
		// can still be scrolled to the left edge.
		c.numtiles = c.pics_cache.length;
		scrollBar.setMaximum(c.numtiles+9);
		c.localtileend = c.localtilestart+c.numtiles-1;
		spinnerStart.setModel(new SpinnerNumberModel(c.localtilestart+TouchTo, c.localtilestart, c.localtileend, 1));
		spinnerEnd.setModel(new SpinnerNumberModel(c.localtilestart+TouchTo, c.localtilestart, c.localtileend, 1));
		updateTile();
	}
	
	/**
	 * TouchTo moves up by one so the selection stays on the tile that was pushed right.
	 * tilesChanged runs after that so the controls show that same tile.
	 */
	public static void insBefore()
	{
		c.pics_cache = (Picnum[]) insertIndex(TouchTo, c.pics_cache, null);
		c.XOffset = insertIndex(TouchTo, c.XOffset, 0);
		c.YOffset = insertIndex(TouchTo, c.YOffset, 0);
		c.Length = insertIndex(TouchTo, c.Length, 0);
		c.Speed = insertIndex(TouchTo, c.Speed, 0);
		c.animType = insertIndex(TouchTo, c.animType, 0);
		TouchTo++;
		tilesChanged();
	}
	
	/**
	 * Exports the selected tile through a save chooser whose filter sets the format and depth, as
	 * in batch export. Callers enable it only for a tile with an image.
	 */
	public static void export()
	{
		JFileChooser fileChooser = new JFileChooser(){   			 
			private static final long serialVersionUID = 134049620175499333L;
			public void approveSelection(){
			  File selected = getSelectedFile();
			  String format = null;
			  int bit = 8;
			   String ext = getFileFilter().getDescription();
			   // PNG 32bit and PNG 24bit both map to png. The depth is 8 unless a 24bit or 32bit
			   // filter is chosen.
			   if(ext.equals("PNG 32bit files (*.png)")) {format = "png"; bit=32;}
			   else
			   if(ext.equals("PNG 24bit files (*.png)")) {format = "png"; bit=24;}
			   else
			   if(ext.equals("PNG 8bit files (*.png)")) format = "png"; else
			   if(ext.equals("BMP 24bit files (*.bmp)")) {format = "bmp"; bit=24;}
			   else
			   if(ext.equals("BMP 8bit files (*.bmp)")) format = "bmp";
			  
			  if(selected.exists()&& (getDialogType() == SAVE_DIALOG)){
				int result = JOptionPane.showConfirmDialog (this,"The file exists, overwrite?","Existing file",JOptionPane.YES_NO_CANCEL_OPTION);
				switch(result){
				case JOptionPane.YES_OPTION:
		        		// In the overwrite branch, the chooser is closed before writing, so a
		        		// failed write is reported after the dialog is gone.
		        		super.approveSelection();
		        		try{ 
			        		c.theDirectory = selected.getParentFile();				            
				            BufferedImage image;
				    		if(bit == 32) image = conv24bit_image(TouchTo, true);
				    		else
				    		if(bit == 24) image = conv24bit_image(TouchTo, false);
				    		else image = c.pics_cache[TouchTo].tile;					    		
							ImageIO.write(image, format, selected);	
						} catch (IOException e) {
							String path = writeException(e);
							JOptionPane.showMessageDialog(null, "See "+path+" file for information!","Build ART files editor - IOException", JOptionPane.ERROR_MESSAGE);
						}				    	
		        return;
		        case JOptionPane.NO_OPTION:
		    
		        return;
		        case JOptionPane.CLOSED_OPTION:
		        	
		        return;
		        case JOptionPane.CANCEL_OPTION:
		        	
		        cancelSelection();
		        return;
			  }
			      }else
			      {
			    	  try{
			    		 String filename = selected.getAbsolutePath();
				    	   // The extension check compares against the format, png or bmp. pic.PNG
				    	   // is kept, and pic.gif becomes pic.gif.png.
				    	   int dotPos = filename.lastIndexOf(".")+1;				    	   
				    	  if(dotPos == 0) filename += "."+format;
				    	  else
				    	  {
				    		  if(!filename.substring(dotPos).toLowerCase().equals(format)) filename += "."+format;
				    	  }					    	   
				    	   File img = new File(filename);					    	    
				    	   c.theDirectory = img.getParentFile();
				    	   // The name may have just gained an extension, so an existing file is
				    	   // confirmed again. Declining leaves the chooser open.
				    	   if(img.exists()) {int result = JOptionPane.showConfirmDialog (this,"The file exists, overwrite?","Existing file",JOptionPane.YES_NO_OPTION);					    	  
				    							if(result!=JOptionPane.YES_OPTION) return;
				    	   }	
				    	   BufferedImage image;
				    		if(bit == 32) image = conv24bit_image(TouchTo, true);
				    		else
				    		if(bit == 24) image = conv24bit_image(TouchTo, false);
				    		else image = c.pics_cache[TouchTo].tile;					    		
						ImageIO.write(image, format, img);									   
					    } catch (IOException e) {
					    	String path = writeException(e);
							JOptionPane.showMessageDialog(null, "See "+path+" file for information!","Build ART files editor - IOException", JOptionPane.ERROR_MESSAGE);
					    }
			      }
			  super.approveSelection();
			}
		};
		
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("PNG 32bit files (*.png)","png"));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("PNG 24bit files (*.png)","png"));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("PNG 8bit files (*.png)","png"));		    				    	    		
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("BMP 24bit files (*.bmp)","bmp"));
		fileChooser.addChoosableFileFilter(new FileNameExtensionFilter("BMP 8bit files (*.bmp)","bmp"));		    	    		
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setCurrentDirectory(c.theDirectory);
		fileChooser.showSaveDialog(null);		
	}
	
	public static void delete()
	{
		// At least one tile always remains; with a single tile, delete only empties it. The
		// selection moves to the previous tile, or stays at 0, before the arrays shrink, so the
		// draw loop never reads past their new end.
		if(c.pics_cache.length > 1)
		{
		int deleted = TouchTo;
		if(TouchTo > 0) TouchTo--;
		// deleted keeps the old index, because TouchTo has already moved back by one.
		c.pics_cache = (Picnum[]) deleteIndex(deleted, c.pics_cache);
		c.XOffset = deleteIndex(deleted, c.XOffset);
		c.YOffset = deleteIndex(deleted, c.YOffset);
		c.Length = deleteIndex(deleted, c.Length);
		c.Speed = deleteIndex(deleted, c.Speed);
		c.animType = deleteIndex(deleted, c.animType);		
		tilesChanged();
		} else{ if (c.pics_cache[TouchTo] != null && c.pics_cache[TouchTo].tile != null)
		{
			c.pics_cache[TouchTo].tile.flush();
			c.pics_cache[TouchTo].tile = null;
			c.pics_cache[TouchTo] = null;
		}
		} 
	}
	
	/**
	 * Resizes the selected tile to the entered width and height. The tile is drawn scaled into an
	 * ARGB image, then requantized into a new indexed image with c.paletteModel through setRGB's
	 * nearest-color choice. A non-numeric entry shows an error and leaves the tile unchanged.
	 */
	public static void resize()
	{
		String width = JOptionPane.showInputDialog(null, "Please enter the new width...","Build ART files editor - Resize", JOptionPane.PLAIN_MESSAGE);
		if(width != null && !width.equals("")){
			String height = JOptionPane.showInputDialog(null, "Please enter the new height...","Build ART files editor - Resize", JOptionPane.PLAIN_MESSAGE);
			if(height != null && !height.equals("")){
				if(c.pics_cache[TouchTo] != null){
				if(c.pics_cache[TouchTo].tile != null)
				{
					int w = c.pics_cache[TouchTo].tile.getWidth();
					int h = c.pics_cache[TouchTo].tile.getHeight();
					try{
					 w = Integer.parseInt(width);
					 h = Integer.parseInt(height);
					 // Drawing with a target size lets AWT stretch or shrink the tile in one call.
					 BufferedImage newImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
					   Graphics g = newImage.createGraphics();
					   g.drawImage(c.pics_cache[TouchTo].tile, 0, 0, w, h, null);
					   g.dispose();
					   // A new indexed image replaces the tile, so other slots that shared the old
					   // image through paste keep it.
					   c.pics_cache[TouchTo].tile = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, c.paletteModel);
					   
					   for(int x=0;x<newImage.getWidth();x++){
							for(int y=0;y<newImage.getHeight();y++){
								int pix = newImage.getRGB(x, y);
								c.pics_cache[TouchTo].tile.setRGB(x, y, pix);
							}
							}
					   						        
					}catch(NumberFormatException e)
					{					
						JOptionPane.showMessageDialog(null,"Wrong number format!","Build ART files editor - Resize", JOptionPane.ERROR_MESSAGE);
					}
				}									
			}			
			}
		}
	}
	/**
	 * The grid window's contents are drawn by tilesWindowThread from main's loop, which runs only
	 * while the window is visible.
	 */
	public static void showTiles()
	{			
		tilesframe.setVisible(true);
	}
	
	/**
	 * The saving window holds one 0..100 progress bar. savePic fills it in phases: 10 at the
	 * start, then 10..50 loading, 50..75 pixels, and 75..100 copying.
	 */
	public static void initSavingWindow()
	{
		savingframe = new JFrame();
		savingframe.setTitle("Build ART files editor - Saving...");
		savingframe.setType(Window.Type.UTILITY);
		savingframe.setResizable(false);
		savingframe.setBounds(100, 100, 450, 99);
		savingframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		savingframe.getContentPane().setLayout(null);
		
		progressBar = new JProgressBar();
		progressBar.setBounds(12, 13, 420, 38);
		
		
		progressBar.setStringPainted(true);
		progressBar.setMinimum(0);
		progressBar.setMaximum(100);
		savingframe.getContentPane().add(progressBar);
	}
		
	/**
	 * Builds the grid viewer. Its canvas and vertical scroll bar resize with the frame, the arrow
	 * keys move the selection by tile or by row, and a click selects the cell under the pointer.
	 */
	public static void initTilesWindow()
	{
		tilesframe = new JFrame();
		tilesframe.setBounds(100, 100, 480, 680);
		tilesframe.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		tilesframe.setIconImage(Toolkit.getDefaultToolkit().getImage(BAFed.class.getResource("/Assets/arte_icon.png")));
		tilesframe.getContentPane().setLayout(null);
		tilesframe.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent evt) {
				// The canvas takes the frame size less 35 by 48 px, and the 17-px scroll bar fills
				// the strip freed on the right.
				tiles_canvas.setBounds(0, 0, tilesframe.getWidth()-35, tilesframe.getHeight()-48);
				tiles_scrollBar.setBounds(tilesframe.getWidth() - 35, 0, 17, tilesframe.getHeight()-48);
			}
			});
		
		tilesframe.setTitle("Build ART files editor - Tiles Viewer");
		tiles_canvas = new Canvas();	
		tiles_canvas.setBounds(0,0, 445, 680);		
		
		tilesframe.getContentPane().add(tiles_canvas);		
		tiles_canvas.addKeyListener(new KeyListener() {		
		
		@Override
		public void keyTyped(KeyEvent e) {
		}
		
		@Override
		public void keyReleased(KeyEvent e) {
		}		
		
		@Override
		public void keyPressed(KeyEvent e) {
			if(e.getKeyCode() == KeyEvent.VK_LEFT && TouchTo > 0) TouchTo--;
			if(e.getKeyCode() == KeyEvent.VK_RIGHT && TouchTo+1 < c.pics_cache.length) TouchTo++;			
			// Up and Down move by one row of TilesNumX tiles, and only when the target exists.
			if(e.getKeyCode() == KeyEvent.VK_UP && (TouchTo-TilesNumX) >= 0) TouchTo -= TilesNumX;
			if(e.getKeyCode() == KeyEvent.VK_DOWN && (TouchTo+TilesNumX) < c.pics_cache.length) TouchTo += TilesNumX;		
			updateTile();
			// The view scrolls one row when the selection leaves the visible block. With 3
			// columns, 5 rows and tile_firstnum 0, moving down from 14 to 17 passes the last shown
			// index 14 and scrolls.
			if(TouchTo > (tile_firstnum+showingElements)-1) tiles_scrollBar.setValue(tiles_scrollBar.getValue()+1);
			if(TouchTo < tile_firstnum) tiles_scrollBar.setValue(tiles_scrollBar.getValue()-1);
		}
		});
		tiles_canvas.addMouseListener(new MouseAdapter() {			
			public void mousePressed(MouseEvent e) {
				int TouchX, TouchY;
				// The pointer is mapped to a column and row of 128-px cells. A click right of the
				// last full column keeps the old selection, and the result is clamped to the last
				// tile.
				TouchX = e.getX()/tilesSize; 
				TouchY = e.getY()/tilesSize; 
				int numTx = tiles_canvas.getWidth()/tilesSize; // tiles per row
				// The column is checked against numTx, while the row stride uses TilesNumX from
				// the last frame. Both come from the canvas width in whole cells.
				if(TouchX <= numTx-1) TouchTo = TouchX+TilesNumX*TouchY+tile_firstnum;	
				if(TouchTo > c.pics_cache.length-1) TouchTo = c.pics_cache.length-1;				
				currAnim = 0;
				updateTile();
				if(c.animType[TouchTo] >= 1) AnimEnabled = true;
			}										
		});
		tiles_scrollBar = new JScrollBar();		
		tiles_scrollBar.setMaximum(265);
		tiles_scrollBar.setOrientation(JScrollBar.VERTICAL);
		
		tiles_scrollBar.setBounds(445, 0, 17, 680);
		tilesframe.getContentPane().add(tiles_scrollBar);
		tilesframe.addMouseWheelListener(new MouseAdapter() {
		      public void mouseWheelMoved(MouseWheelEvent e) {

		        int notches = e.getWheelRotation();
		        if (notches < 0) {
		          tiles_scrollBar.setValue(tiles_scrollBar.getValue()-1);
		        } else {
		          tiles_scrollBar.setValue(tiles_scrollBar.getValue()+1);
		        }
		      }
		    });
	}
	
	/**
	 * Uses the same fit and centering as process, with tilesSize in place of 64. A 256x128 tile
	 * shrinks by 0.5 to 128x64 and sits 32 px down.
	 */
	private static BufferedImage processTilesView(int i) {
		BufferedImage old = null;
		if(c.pics_cache[i] != null)
			old = c.pics_cache[i].tile;		
		BufferedImage img = null;
		if(old != null)
		{
			double w = old.getWidth();			
			double h = old.getHeight();
			img = new BufferedImage(tilesSize, tilesSize, BufferedImage.TYPE_INT_ARGB);				
			Graphics2D g2d = img.createGraphics();
			
			double k = w/h;
			double a = 0;
			if(k >= 1){					
				a = tilesSize/w;
				if(a < 1){
					g2d.scale( a, a ) ;
					  } else a = 1;
			}else if(k<1){	
				a = tilesSize/h;
				if(a < 1){
					   g2d.scale( a, a ) ;
					  } else a = 1;
			}
			
			int width = (int)(w*a);
			int height = (int)(h*a);					
			
			BufferedImage background = new BufferedImage(old.getWidth(), old.getHeight(), BufferedImage.TYPE_INT_RGB);	
			for(int x=0;x<background.getWidth();x++){
				for(int y=0;y<background.getHeight();y++){
					if(c.palLoaded) background.setRGB(x, y, c.palette.getRGB(255));
				}
			}
						
			g2d.drawImage(background, (int)((tilesSize-width)/(2*a))  ,(int)((tilesSize-height)/(2*a)) ,null);	
			g2d.drawImage(old,(int)((tilesSize-width)/(2*a)) ,(int)((tilesSize-height)/(2*a)) ,null);
			g2d.dispose();
		}			
		return img;
	}
	
	/**
	 * Redraws the grid viewer from main's loop while it is visible. It sizes the grid from the
	 * canvas, sets the scroll range in rows, draws the visible tiles with their numbers, marks the
	 * selection and copies the result to the canvas.
	 */
	public static void tilesWindowThread()
	{
		if(tiles_canvas != null)
		if(tiles_canvas.getGraphics() != null){
			if(tiles_canvas.getWidth() > 0 && tiles_canvas.getHeight() > 0) bf_tiles = new BufferedImage(tiles_canvas.getWidth(), tiles_canvas.getHeight(), BufferedImage.TYPE_INT_RGB);							
			// Tiles per row is the canvas width in whole 128-px cells, at least one. TilesNumY adds
			// one row so a partly visible bottom row is also drawn: a height of 632 gives 5 rows.
			TilesNumX = tiles_canvas.getWidth()/tilesSize;
			if(TilesNumX < 1) TilesNumX = 1;
			int TilesNumY = (tiles_canvas.getHeight()+tilesSize)/tilesSize;			
			// The scroll range is in rows. 256 tiles in 3 columns give 85+6 = 91, so with the
			// bar's extent of 10 the top row can reach 81, starting at tile 243, and tile 255
			// stays reachable.
			int max_scroll = c.numtiles/TilesNumX+2*TilesNumX;
			tiles_scrollBar.setMaximum(max_scroll);
			tile_firstnum = tiles_scrollBar.getValue()* TilesNumX; 
			showingElements = TilesNumX*TilesNumY;
			
			// Tiles are loaded on demand. Cells past the last tile stay black.
			for(int i = tile_firstnum ; i < tile_firstnum+showingElements; i++){
				if(i < c.pics_cache.length)
				{
					if(c.notLoaded(i)) c.loadPicnum(i);					
					int x = (i-tile_firstnum)%TilesNumX*tilesSize;
					int y = (i-tile_firstnum)/TilesNumX*tilesSize;
					bf_tiles.getGraphics().drawImage(processTilesView(i), x, y, null);				
					// tile number
					Graphics2D g2d = bf_tiles.createGraphics();				
					g2d.setFont(new Font("Tahoma", Font.PLAIN, 9));					 
				    g2d.setPaint(Color.yellow);
				    String s = Integer.toString(c.localtilestart+i);
				    int dx = 3+x;
				    int dy = 10+y;		    
				    g2d.drawString(s, dx, dy);				    				    
				    g2d.dispose();
				}
			}
			// Cursor
			Graphics bg = bf_tiles.getGraphics(); 
			Graphics2D g2ds = (Graphics2D)bg;				
		    Stroke thindashed = new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 1, new float[] { 1, 1 }, 0);						    		    
		    bg.setColor(new Color(255, 255, 255, 128));		    
		    // The selection box is placed relative to the first shown tile. A selection outside
		    // the view lands off the visible area.
		    int touchx = ((TouchTo-tile_firstnum)%TilesNumX)*tilesSize;
		    int touchy = ((TouchTo-tile_firstnum)/TilesNumX)*tilesSize;
		    bg.fillRect(touchx, touchy, tilesSize, tilesSize);
		    bg.setColor(new Color(0, 0, 0));
		    g2ds.setStroke(thindashed);
		    bg.drawRect(touchx, touchy, tilesSize, tilesSize);						    
			// getGraphics can return null, for example when the window has just been closed. The
			// NullPointerException then only skips the frame.
			try{
				tiles_canvas.getGraphics().drawImage(bf_tiles, 0, 0, null);
				} catch(NullPointerException e){				
					return;
				}
			
			}			
	}
	
	/**
	 * Opens the URI in the default browser when the desktop supports browsing, and does nothing
	 * otherwise. Browser errors are logged to exception.txt and reported.
	 */
	public static void openWebpage(URI uri) {
	    Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
	    if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
	        try {
	            desktop.browse(uri);
	        } catch (Exception e) {
	            String path = writeException(e);
				JOptionPane.showMessageDialog(null, "See "+path+" file for information!","Build ART files editor - Exception", JOptionPane.ERROR_MESSAGE);
	        }
	    }
	}

	/**
	 * Converts the URL and passes it on. A URL that is not a valid URI is logged and reported.
	 */
	public static void openWebpage(URL url) {
	    try {
	        openWebpage(url.toURI());
	    } catch (URISyntaxException e) {
	        String path=writeException(e);
	          JOptionPane.showMessageDialog(null, "See "+path+" file for information!","Build ART files editor - URISyntaxException", JOptionPane.ERROR_MESSAGE);
	    }
	}
	
	/**
	 * Writes the ART file on a new thread while the saving window shows progress and the main
	 * frame is disabled. The whole file is built in memory and written in one call. Layout: four
	 * 4-byte header values, numtiles widths and then heights as 2-byte values, one 4-byte
	 * animation word per tile, then the pixels of each tile.
	 */
	@SuppressWarnings("unused")
	public void savePic(final String path)
	{
		// The thread reads tiles and c's fields while the draw loop keeps running on the main
		// thread.
		Thread sav = new Thread(new Runnable()
		{
		    public void run()
		    {
		    	while(true){
		    	// The save starts only once the saving window has focus. Each pass that finds no
		    	// focus requests it and loops again.
		    	if(savingframe.hasFocus()){
		    		frmBuildArtFiles.setEnabled(false);
		    		int process = 0; 
		    		DataOutputStream out = null;
					int ART = 0;		  
					ArrayList<String> number = new ArrayList<>();
					// collect up to three trailing digits of the file name (ART file number)
					int i = new File(path).getName().length()-1;
					// Collects up to three digits of the file name, scanning from the right.
					// TILES005.ART yields 5, 0, 0, which is reassembled below as 005.
					for(;i>=0;i--)
					{	
						File file = new File(path);						
						if(Character.isDigit(file.getName().charAt(i)) && number.size() < 3) number.add(String.valueOf(file.getName().charAt(i)));
					}
		    		// First progress step. Loading tiles moves the bar through 10..50.
		    		progressBar.setValue(10);		    				
				    // ART is set only when three digits were found. It is then parsed from the
				    // digits in left-to-right order, so TILES005.ART gives 5.
				    if(number.size() == 3) ART = Integer.parseInt(number.get(2)+number.get(1)+number.get(0));
				    List<Byte> buffer = new ArrayList<Byte>(); 	
				    // Every tile is loaded so its image can be written. Each loaded Picnum's
				    // pic_buffer is then dropped, leaving only the tile image.
				    for(int curr = 0; curr < c.numtiles; curr++){					
						process = 40*curr/c.numtiles;							
						progressBar.setValue(10+process);		
				    	if(c.notLoaded(curr)) c.loadPicnum(curr);
				    	if(c.pics_cache[curr] != null && c.pics_cache[curr].pic_buffer != null) c.pics_cache[curr].pic_buffer = null;						    								
					}		    
				    System.gc();
				    
				    int artversion = 1;
				    // The header begins with the value 1, then the tile count, both converted
				    // through c.convertLongToByteArray.
				    for(int i1 = 0 ; i1<4 ; i1++) buffer.add(c.convertLongToByteArray(artversion)[i1]);
				    
				    for(int i2 = 0 ; i2<4 ; i2++) buffer.add(c.convertLongToByteArray(c.numtiles)[i2]);
			
					// The numbering block is 256 tiles, or the tile count when there are more.
					int tiles = 256;
					if(c.numtiles > 256) tiles = c.numtiles;
					int localtilestart = c.localtilestart;
					// A file name with digits sets the start to ART times the block size, so
					// TILES005.ART with 256 tiles starts at 1280. With no digits, c.localtilestart
					// is kept.
					if(!number.isEmpty()) localtilestart = ART*tiles;

					// Start and end are written least significant byte first. The end is
					// start+numtiles-1, so 1280 with 256 tiles ends at 1535.
					for(int i3 = 0 ; i3<4 ; i3++) buffer.add((byte)((localtilestart >> i3*8) & 0xFF));									
																	
					int localtileend = localtilestart+(c.numtiles-1);
					for(int i4 = 0 ; i4<4 ; i4++) buffer.add((byte)((localtileend >> i4*8) & 0xFF));
					
					for(int i5 = 0; i5 < c.numtiles; i5++){
						int width = 0;
						if(c.pics_cache[i5] != null)
							if(c.pics_cache[i5].tile != null)
								width = c.pics_cache[i5].tile.getWidth(); 									
						
						// Sizes are stored low byte, then high byte. A width of 300 is written as
						// 44, 1, and an empty slot as 0, 0.
						buffer.add((byte)(width%256));
						buffer.add((byte)(width/256));
					}
								
					for(int i6 = 0; i6 < c.numtiles; i6++){
						int height = 0;
						if(c.pics_cache[i6] != null)
							if(c.pics_cache[i6].tile != null)
								height = c.pics_cache[i6].tile.getHeight(); 									
						
						buffer.add((byte)(height%256));
						buffer.add((byte)(height/256));
					}
					
					for(int i9 = 0; i9 < c.numtiles; i9++){
						int AnimData = 0;
						// The word packs Length in bits 0..5, type in 6..7, X offset in 8..15, Y
						// offset in 16..23 and Speed in 24..27. Length 3, type 2, X -3, Y 5 and
						// Speed 4 give 0x0405FD83. Lengths above 63 keep only their low six bits.
						AnimData |= (c.Length[i9] & 0x3F);
						AnimData |= ((c.animType[i9] & 0x03) << 0x06); 					
						AnimData |= ((c.XOffset[i9] & 0xFF) << 0x08); 					
						AnimData |= ((c.YOffset[i9] & 0xFF) << 0x10); 									
						AnimData |= ((c.Speed[i9] & 0xF) << 0x18);	
						
						for(int ii = 0 ; ii<4 ; ii++) buffer.add(c.convertLongToByteArray(AnimData)[ii]);
					}
					// Pixel data follows for each tile in order. Empty slots contribute no bytes,
					// which matches their zero size above.
					for(int i7 = 0; i7 < c.numtiles; i7++){										
									process = 25*i7/c.numtiles;
									progressBar.setValue(50+process);	
									
								int width = 0;
								int height = 0;
								if(c.pics_cache[i7] != null)
								if(c.pics_cache[i7].tile != null){
									width = c.pics_cache[i7].tile.getWidth(); 
									height = c.pics_cache[i7].tile.getHeight();
									}
								
								// pixels are stored column by column
								for(int j = 0; j < width*height; j++)
								{ 																		
									// j/height is the x coordinate and j%height the y, so pixels
									// go out column by column. A 2x3 tile writes
									// (0,0),(0,1),(0,2),(1,0),(1,1),(1,2).
									int row = j/height;
									int col = j % height;
									int index[] = new int[1];
									c.pics_cache[i7].tile.getRaster().getPixel(row, col, index);
									buffer.add((byte)index[0]);
								}
								}							
					
					process = 0;						
		    		// Copies the byte list into an array for the single write, moving the bar
		    		// through 75..100.
		    		final byte[] bytes = new byte[buffer.size()];
		    		int dataIndex = 0; for(Byte b : buffer) { process = 25*dataIndex/buffer.size();
		    		progressBar.setValue(75+process);
		    		bytes[dataIndex++] = b;} buffer.clear(); buffer = null;
				    System.gc();
		    	 try  {
						// Opening the stream creates the file or truncates an existing one before
						// any byte is written.
						out = new DataOutputStream(new FileOutputStream(path));
						// A failed open or write is reported; only a file written in full
						// becomes the ART that Save writes to and the title names.
						try{out.write(bytes); c.ARTpath = path; frmBuildArtFiles.setTitle("Build ART files editor - "+new File(path).getName());} catch(OutOfMemoryError e) {JOptionPane.showMessageDialog(null, "Could not save file. Out of memory","Error",JOptionPane.ERROR_MESSAGE);}				    	 
					} catch (IOException e1) {
						JOptionPane.showMessageDialog(null, "Could not save file. "+e1.getMessage(),"Error",JOptionPane.ERROR_MESSAGE);
					} finally 
					{
						try {
							if (out != null) {
								out.close();
							}
						} catch (IOException e) {

						}
					}
		    	 // The window closes and the frame is re-enabled whether or not the write
		    	 // succeeded. c.theDirectory moves to the target folder either way.
		    	 progressBar.setValue(0);
		    	 c.theDirectory = new File(path).getParentFile();
		    	 savingframe.setVisible(false);
		    	 frmBuildArtFiles.setEnabled(true);
		    	 frmBuildArtFiles.setVisible(true);
		    	return;	    	
		    	}
		    	// Runs only on passes where the window lacked focus. The thread is started before
		    	// setVisible below, so the first passes may come before the window is shown.
		    	savingframe.requestFocus();
		    	}		    	
		     }
		      
		});
		// The thread starts first, then the window is shown, kept on top and moved near the main
		// frame, which gives the run loop the focus it waits for.
		sav.start();
		savingframe.setVisible(true);
		savingframe.setAlwaysOnTop(true); 
		savingframe.setBounds(frmBuildArtFiles.getX()+100, frmBuildArtFiles.getY()+200, 450, 99);
	}
	
	/**
	 * alpha false builds opaque RGB by looking up each pixel's palette index in c.palette. alpha
	 * true draws the indexed tile into ARGB, so transparency comes from the tile's own color
	 * model.
	 */
	public static BufferedImage conv24bit_image(int tilenum, boolean alpha) throws IOException {    
	    BufferedImage rgb;	    
	    if(!alpha)
	    {
	    	rgb = new BufferedImage(c.pics_cache[tilenum].tile.getWidth(null),
				    				c.pics_cache[tilenum].tile.getHeight(null),
				    				BufferedImage.TYPE_INT_RGB);	    	
		    for(int x=0;x<rgb.getWidth();x++){
				for(int y=0;y<rgb.getHeight();y++){				
					int[] index = new int[1];
					c.pics_cache[tilenum].tile.getRaster().getPixel(x, y, index);
					// The raster sample of the indexed tile is its palette index, so this uses
					// c.palette's colors rather than the tile's model.
					rgb.setRGB(x, y, c.palette.getRGB(index[0]));
				}
			}
	    }
	    else
	    {	    		
	    	rgb = new BufferedImage(c.pics_cache[tilenum].tile.getWidth(null),
    				c.pics_cache[tilenum].tile.getHeight(null),
    				BufferedImage.TYPE_INT_ARGB);
	    	// Drawing lets Java2D convert each index to ARGB through the tile's IndexColorModel.
	    	Graphics2D g2d = rgb.createGraphics();
	    	g2d.drawImage(c.pics_cache[tilenum].tile, 0, 0, null);    	
	    }
	    return rgb;
	}
	
	/**
	 * Remaps one tile's pixels from its current colors into the named palette, then restores c's
	 * palette image, palette, model and directory. The four built-in names load from resources,
	 * and any other name is read as a file in the given format.
	 */
	public static void convertTilePalette(String name, String format, int tilenum)
	{
		// These four values are saved because loading a palette replaces them. They are restored
		// below so the active palette does not change.
		BufferedImage savePalIMG = c.paletteImage;
		Palette savedPalette = c.palette;
		IndexColorModel savedPaletteModel = c.paletteModel;
		File savedDir = c.theDirectory;
		BufferedImage rgb = new BufferedImage(c.pics_cache[tilenum].tile.getWidth(null),
				c.pics_cache[tilenum].tile.getHeight(null),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = rgb.createGraphics();
    	g2d.drawImage(c.pics_cache[tilenum].tile, 0, 0, null);    		    			    	
    	// palLoaded is cleared before the load and not restored below, so its final value is
    	// whatever the load leaves.
    	c.palLoaded = false;
  				if(name.equals("DUKE.DAT") || name.equals("BLOOD.DAT") || name.equals("SW.DAT") || name.equals("CUSTOM.DAT")) c.loadInternalPalette(name);
  				else c.loadPalette(name, format);  				
  				// Each ARGB pixel is written back with setRGB, which picks the nearest color in
  				// the tile image's color model at this point.
  				for(int x=0;x<rgb.getWidth();x++){
  					for(int y=0;y<rgb.getHeight();y++){
  						int pix = rgb.getRGB(x, y);						
  						c.pics_cache[tilenum].tile.setRGB(x, y, pix);
  					}
  				}
  				// The saved palette becomes active again, so the converted tile's indices are
  				// shown through the palette that was active before.
  				c.paletteImage = savePalIMG;
  				c.palette = savedPalette;
  				c.paletteModel = savedPaletteModel;
  				// Every tile is rewrapped around its existing raster with the restored model,
  				// keeping its indices. Tiles other than tilenum keep their pixels.
  				for(int i = 0; i < c.pics_cache.length; i++) {
  					BufferedImage old =null;
  					if (c.pics_cache[i] != null)		      	
  						old = c.pics_cache[i].tile;
  					if (old != null) c.pics_cache[i].tile = new BufferedImage(c.paletteModel, old.getRaster(), false, null);  									      								
  				}
  				// The directory is restored, so the next file chooser opens where it did before
  				// the conversion.
  				c.theDirectory = savedDir;
	}
}
