/*
 * Drives each editor job the way a user would: through BAFed's menu items, toolbar buttons and
 * input events sent on the event thread, with Dialogs answering the file choosers and input
 * dialogs in the order given. Each test starts a fresh editor, and BAFed's static fields carry the
 * state that the assertions read. frame() stands in for one pass of the drawing loop. Tests call
 * it wherever work only happens while drawing, such as turning loaded tile bytes into pictures or
 * enabling controls. art() writes ART files in the layout readART parses, so every expected pixel
 * index can be worked out by hand.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job of the editor, each driving BAFed's own menus, buttons and dialogs.
 */
@Timeout(120)
class JobsTest {
	/**
	 * JUnit gives each test a new empty folder, so files written by one test never meet another's.
	 */
	@TempDir
	File dir;
	/**
	 * Kept for instance members such as bkgcolorDialog; everything else is reached through BAFed's
	 * static fields.
	 */
	BAFed window;

	@BeforeEach
	void start() {
		window = start(new String[0]);
		// Cleared after the editor is up, so message assertions count only the dialogs the test
		// itself causes.
		Dialogs.messages.clear();
	}

	/**
	 * Starts the editor as main does, then draws once.
	 */
	static BAFed start(String... args) {
		// The windows live in static fields, so an earlier editor's frames would otherwise stay on
		// screen beside the new ones.
		if(BAFed.frmBuildArtFiles != null)
			for(Window w : new Window[] {BAFed.frmBuildArtFiles, BAFed.tilesframe, BAFed.savingframe}) w.dispose();
		BAFed started = new BAFed(args);
		// Shown here because later checks need it on screen: isShowing, dialogs, and the screen
		// capture in onPreview.
		BAFed.frmBuildArtFiles.setVisible(true);
		// Draws once so that the views and the controls reflect the new state before the test
		// acts.
		frame();
		return started;
	}

	/**
	 * One pass of main's drawing loop.
	 */
	static void frame() {
		BAFed.paletteView_update(BAFed.paletteView.getGraphics());
		BAFed.tileView_update(BAFed.tileView.getGraphics());
		BAFed.tileListView_update(BAFed.tileListView.getGraphics());
		// The big tiles viewer is drawn only while its frame is visible, so tests that never open
		// it skip tilesWindowThread.
		if(BAFed.tilesframe.isVisible()) BAFed.tilesWindowThread();
	}

	/**
	 * Searches only one level deep: each menu of the bar, matched by exact text. getItem returns
	 * null for separators, hence the null check. A missing item fails with its text as the
	 * message.
	 */
	static JMenuItem item(String text) {
		for(int i = 0; i < BAFed.frmBuildArtFiles.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = BAFed.frmBuildArtFiles.getJMenuBar().getMenu(i);
			for(int j = 0; j < menu.getItemCount(); j++)
				if(menu.getItem(j) != null && menu.getItem(j).getText().equals(text)) return menu.getItem(j);
		}
		throw new AssertionError(text);
	}

	static void click(String menuItem, Object... replies) throws Exception {
		// doClick runs on the event thread through Dialogs.run. The replies answer the dialogs the
		// job opens, in order, and any reply left unused fails the test.
		Dialogs.run(item(menuItem)::doClick, replies);
	}

	/**
	 * The button at x, y of its parent: the toolbar, the offset arrows and the scale buttons have
	 * icons only.
	 */
	static AbstractButton button(int x, int y) {
		// Coordinates are relative to the button's parent, and the first match in a depth-first
		// search wins; for example, button(29, 2) is the toolbar's open button.
		return Dialogs.find(BAFed.frmBuildArtFiles.getContentPane(), AbstractButton.class, b -> b.getX() == x && b.getY() == y);
	}

	/**
	 * Writes an ART file of tiles given as {width, height, animation word}; pixel (x, y) of tile
	 * i is i+3x+y, stored column by column.
	 */
	static File art(File file, int start, int[]... tiles) throws IOException {
		// Example for sample(): 16 header bytes, plus 3 tiles × 8 bytes (2 width, 2 height, 4
		// animation), plus 12 + 0 + 10 pixels, gives 62 bytes.
		int size = 16+tiles.length*8;
		for(int[] t : tiles) size += t[0]*t[1];
		ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
		// The header holds version 1, the tile count, the first tile and the last tile. readART
		// skips the first two values and derives the count as last − first + 1.
		b.putInt(1).putInt(tiles.length).putInt(start).putInt(start+tiles.length-1);
		for(int[] t : tiles) b.putShort((short) t[0]);
		for(int[] t : tiles) b.putShort((short) t[1]);
		for(int[] t : tiles) b.putInt(t[2]);
		// Columns are written outer and rows inner, matching loadPicnum's index x*height + y. For
		// example, tile 2 pixel (1, 4) holds 2+3+4 = 9.
		for(int i = 0; i < tiles.length; i++)
			for(int x = 0; x < tiles[i][0]; x++)
				for(int y = 0; y < tiles[i][1]; y++) b.put((byte)(i+3*x+y));
		Files.write(file.toPath(), b.array());
		return file;
	}

	File sample() throws IOException {
		// Decoding 0x0302FF85: the low byte 0x85 gives length 0x85&0x3F = 5 and type (0x85>>6)&3 =
		// 2; byte 0xFF as a signed X offset is −1; Y is 2; speed is 3. The 0×0 tile stays null in
		// readART.
		return art(new File(dir, "sample.art"), 256, new int[] {4, 3, 0x0302FF85}, new int[] {0, 0, 0}, new int[] {2, 5, 0});
	}

	/**
	 * Opens a three-tile ART starting at 256: 4x3 with length 5, forward, X -1, Y 2, speed 3; an
	 * empty tile; 2x5 with no animation. The strip then loads the tiles.
	 */
	File openSample() throws Exception {
		File file = sample();
		// A null filter never equals a filter description in Dialogs.answer, so the chooser keeps
		// the filter it opened with.
		click("Open ART...", new Dialogs.Pick(null, file));
		// readART leaves every picture unbuilt, and this frame builds them through notLoaded and
		// loadPicnum.
		frame();
		return file;
	}

	static int pixel(int tile, int x, int y) {
		// Reads the raster sample, which is the palette index, not the colour that getRGB would
		// return.
		return BAFed.c.pics_cache[tile].tile.getRaster().getSample(x, y, 0);
	}

	static byte[] palette(String name) throws IOException {
		return BAFed.class.getResourceAsStream("/Assets/"+name).readAllBytes();
	}

	static int rgb(byte[] pal, int i, int scale) {
		// Use scale 4 for 6-bit Build values (63 becomes 252) and scale 1 for 8-bit ACT values;
		// the result carries full alpha, like BufferedImage.getRGB.
		return new Color((pal[i*3] & 0xFF)*scale, (pal[i*3+1] & 0xFF)*scale, (pal[i*3+2] & 0xFF)*scale).getRGB();
	}

	/**
	 * Saves through Save ART as and waits for the progress window to close.
	 */
	static void saveAs(File file, Integer... confirm) throws Exception {
		Dialogs.Pick pick = new Dialogs.Pick(null, file);
		// The optional confirm reply answers the yes/no dialog after the chooser; the tests pass
		// it only where the target already exists.
		click("Save ART as...", confirm.length == 0 ? new Object[] {pick} : new Object[] {pick, confirm[0]});
		// The progress window stays visible while saving goes on; await polls every 20 ms for up
		// to 10 seconds.
		Dialogs.await(() -> !BAFed.savingframe.isVisible());
	}

	@Test
	void startShowsDukePaletteAndBlankArtOrOpensArguments() throws Exception {
		assertTrue(BAFed.frmBuildArtFiles.isShowing());
		// By default the editor starts with the Duke palette and 256 blank tiles numbered 0 to
		// 255.
		assertTrue(BAFed.c.palLoaded);
		assertEquals(256, BAFed.c.numtiles);
		assertEquals(255, BAFed.c.localtileend);
		byte[] duke = palette("DUKE.DAT");
		// For the swatch's pixel (0, 0), y*8/21*32 + x*32/84 gives colour 0.
		assertEquals(rgb(duke, 0, 4), BAFed.c.paletteImage.getRGB(0, 0));
		assertEquals(rgb(duke, 100, 4), BAFed.c.palette.getRGB(100));

		File art = sample();
		byte[] pal = new byte[768];
		// i%64 keeps every byte within the 6-bit range, so Palette accepts all 256 colours; colour
		// 7 comes from bytes 21, 22 and 23.
		for(int i = 0; i < 768; i++) pal[i] = (byte)(i%64);
		File dat = new File(dir, "custom.dat");
		Files.write(dat.toPath(), pal);
		start("-palette", dat.getPath(), "-file", art.getPath());
		assertEquals(rgb(pal, 7, 4), BAFed.c.palette.getRGB(7));
		assertEquals(3, BAFed.c.numtiles);
		assertEquals(4, BAFed.c.pics_cache[0].tile.getWidth());

		// A bare path argument opens that ART without the -file flag.
		start(art.getPath());
		assertEquals(art.getPath(), BAFed.c.ARTpath);
		assertEquals(256, BAFed.c.localtilestart);
	}

	@Test
	void newArtAsksFirstTileAndCount() throws Exception {
		openSample();
		// The cast makes one null reply rather than a null varargs array; a null reply cancels the
		// first input dialog, and the open ART stays.
		click("New ART", (Object) null);
		assertEquals(3, BAFed.c.numtiles);
		// Answering first tile 1024 and count 16 gives localtileend 1024 + 16 − 1 = 1039 through
		// refresh.
		click("New ART", "1024", "16");
		assertEquals(16, BAFed.c.numtiles);
		assertEquals(1024, BAFed.c.localtilestart);
		assertEquals(1039, BAFed.c.localtileend);
		assertNull(BAFed.c.ARTpath);
		assertNull(BAFed.c.pics_cache[0]);
	}

	@Test
	void openArtShowsTilesSizesOffsetsAndAnimation() throws Exception {
		click("Open ART...", new Dialogs.Pick(null, sample()));
		// Right after opening, tile 2 holds bytes but no picture; the next frame builds it.
		assertTrue(BAFed.c.notLoaded(2));
		frame();
		assertFalse(BAFed.c.notLoaded(2));
		frame();
		assertEquals(256, BAFed.c.localtilestart);
		assertEquals(258, BAFed.c.localtileend);
		assertNull(BAFed.c.pics_cache[1]);
		// Tile 2 pixel (1, 4) is 2+3+4 = 9, and tile 0 pixel (3, 2) is 0+9+2 = 11.
		assertEquals(2+3*1+4, pixel(2, 1, 4));
		assertEquals(0+3*3+2, pixel(0, 3, 2));
		assertEquals("4", BAFed.label_width.getText());
		assertEquals("3", BAFed.label_height.getText());
		assertEquals("forward", BAFed.label_type.getText());
		assertEquals("5", BAFed.label_length.getText());
		assertEquals("3", BAFed.label_speed.getText());
		assertEquals("-1", BAFed.label_xoffset.getText());
		assertEquals("2", BAFed.label_yoffset.getText());
		// The start spinner sits at its minimum 256, so SpinnerNumberModel has no previous value.
		assertNull(BAFed.spinnerStart.getPreviousValue());
	}

	@Test
	void saveArtWritesWhatOpensAgain() throws Exception {
		File file = openSample();
		// The offset is changed after opening, so the saves must write the live arrays, not the
		// bytes read earlier.
		BAFed.c.XOffset[2] = -7;
		Dialogs.run(item("Save ART")::doClick);
		Dialogs.await(() -> !BAFed.savingframe.isVisible());
		// A name with no extension gets .ART appended, and both the path and the title follow the
		// new name.
		saveAs(new File(dir, "copy"));
		assertEquals(new File(dir, "copy.ART").getAbsolutePath(), BAFed.c.ARTpath);
		assertEquals("Build ART files editor - copy.ART", BAFed.frmBuildArtFiles.getTitle());
		// A folder with the target's name cannot be opened for writing, so the save must report an
		// error and keep the old ARTpath.
		File folder = new File(dir, "folder.ART");
		folder.mkdir();
		saveAs(folder, JOptionPane.YES_OPTION);
		assertTrue(Dialogs.messages.get(0).startsWith("Could not save file."));
		assertEquals(new File(dir, "copy.ART").getAbsolutePath(), BAFed.c.ARTpath);
		for(File saved : new File[] {file, new File(dir, "copy.ART")}) {
			// Loads directly, without a chooser; both the file saved in place and the copy must
			// give back the same tiles and fields.
			BAFed.c.loadPics(saved.getPath());
			frame();
			assertEquals(3, BAFed.c.numtiles);
			assertEquals(256, BAFed.c.localtilestart);
			assertEquals(-7, BAFed.c.XOffset[2]);
			assertEquals(-1, BAFed.c.XOffset[0]);
			assertEquals(2, BAFed.c.YOffset[0]);
			assertEquals(5, BAFed.c.Length[0]);
			// Type 2 and length 5 both come from the low byte 0x85 of the sample's animation word.
			assertEquals(2, BAFed.c.animType[0]);
			assertEquals(3, BAFed.c.Speed[0]);
			assertNull(BAFed.c.pics_cache[1]);
			assertEquals(5, BAFed.c.pics_cache[2].tile.getHeight());
			assertEquals(2+3*1+4, pixel(2, 1, 4));
		}
	}

	@Test
	void palettesMenuRecoloursTiles() throws Exception {
		openSample();
		// The index is taken before any palette switch; usePalette wraps the same raster in a new
		// colour model, so indices stay and only colours change.
		int index = pixel(0, 1, 1);
		click("Blood palette");
		assertEquals(index, pixel(0, 1, 1));
		assertEquals(rgb(palette("BLOOD.DAT"), index, 4), BAFed.c.pics_cache[0].tile.getRGB(1, 1));
		click("Shadow Warrior palette");
		assertEquals(rgb(palette("SW.DAT"), index, 4), BAFed.c.pics_cache[0].tile.getRGB(1, 1));
		click("Duke3D palette");
		assertEquals(rgb(palette("DUKE.DAT"), index, 4), BAFed.c.pics_cache[0].tile.getRGB(1, 1));
		// The custom item stays hidden until a palette has been loaded from a file.
		assertFalse(item("Custom palette").isVisible());

		byte[] act = new byte[768];
		// 255 − i%256 spreads values across the full 8-bit range, which only the ACT reading
		// (scale 1) keeps.
		for(int i = 0; i < 768; i++) act[i] = (byte)(255-i%256);
		File file = new File(dir, "custom.act");
		Files.write(file.toPath(), act);
		click("Load palette...", new Dialogs.Pick("Photoshop palettes (*.act)", file));
		// Switching away and back checks that the loaded palette is kept as the custom one.
		click("Duke3D palette");
		assertTrue(item("Custom palette").isVisible() && item("Custom palette").isEnabled());
		click("Custom palette");
		assertEquals(rgb(act, index, 1), BAFed.c.pics_cache[0].tile.getRGB(1, 1));
	}

	@Test
	void loadPaletteReadsActAndDatAndReportsBrokenDat() throws Exception {
		byte[] pal = new byte[768];
		// i*7%64 stays in 0..63, so the same bytes are valid both as ACT and as Build data.
		for(int i = 0; i < 768; i++) pal[i] = (byte)(i*7%64);
		File act = new File(dir, "p.act");
		File dat = new File(dir, "p.dat");
		Files.write(act.toPath(), pal);
		Files.write(dat.toPath(), pal);
		click("Load palette...", new Dialogs.Pick("Photoshop palettes (*.act)", act));
		assertEquals(rgb(pal, 9, 1), BAFed.c.palette.getRGB(9));
		click("Load palette...", new Dialogs.Pick("Build palette files (*.dat)", dat));
		assertEquals(rgb(pal, 9, 4), BAFed.c.palette.getRGB(9));
		assertTrue(BAFed.c.palLoaded);

		// Byte 30 is colour 10's red; 64 scales to 256, past an 8-bit channel, and the test
		// expects the whole palette to be refused with one message.
		pal[30] = 64;
		File broken = new File(dir, "broken.dat");
		Files.write(broken.toPath(), pal);
		click("Load palette...", new Dialogs.Pick("Build palette files (*.dat)", broken));
		assertEquals("Unsupported or broken Build palette", Dialogs.messages.get(0));
		assertEquals(1, Dialogs.messages.size());
		assertFalse(BAFed.c.palLoaded);
		frame();
		// With no palette loaded, the next frame disables Open ART.
		assertFalse(item("Open ART...").isEnabled());

		// With no palette loaded the toolbar's open button loads one.
		Dialogs.run(button(29, 2)::doClick, new Dialogs.Pick("Build palette files (*.dat)", dat));
		assertTrue(BAFed.c.palLoaded);
	}

	@Test
	void exportPaletteWritesActPalAndDat() throws Exception {
		// The export appends the filter's extension even when the name has another one, so p.txt
		// becomes p.txt.dat.
		click("Export palette...", new Dialogs.Pick("Photoshop palettes (*.act)", new File(dir, "p")));
		click("Export palette...", new Dialogs.Pick("Microsoft palettes (*.pal)", new File(dir, "p")));
		click("Export palette...", new Dialogs.Pick("Build Engine palettes (*.dat)", new File(dir, "p.txt")));
		byte[] duke = palette("DUKE.DAT");
		byte[] act = Files.readAllBytes(new File(dir, "p.act").toPath());
		byte[] dat = Files.readAllBytes(new File(dir, "p.txt.dat").toPath());
		ByteBuffer pal = ByteBuffer.wrap(Files.readAllBytes(new File(dir, "p.pal").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(768, act.length);
		// The Build export divides by 4, undoing the load's ×4, so the file must match the
		// resource byte for byte.
		assertArrayEquals(duke, dat);
		assertEquals(rgb(duke, 200, 4), rgb(act, 200, 1));
		// 1048 is the 24-byte head plus 256 × 4 entries; the RIFF size 1040 excludes the first 8
		// bytes.
		assertEquals(1048, pal.capacity());
		assertEquals("RIFF", new String(pal.array(), 0, 4));
		assertEquals(1040, pal.getInt(4));
		assertEquals("PAL data", new String(pal.array(), 8, 8));
		assertEquals(0x0300, pal.getShort(20));
		assertEquals(256, pal.getShort(22));
		// Entry 200 starts at 24 + 200×4 = 824, in R, G, B order.
		assertEquals(rgb(act, 200, 1), new Color(pal.get(24+800) & 0xFF, pal.get(24+801) & 0xFF, pal.get(24+802) & 0xFF).getRGB());

		// Reloading the exported ACT at scale 1 must give back the Duke colours, which shows the
		// export wrote 8-bit values.
		BAFed.c.loadPalette(new File(dir, "p.act").getPath(), "act");
		assertEquals(rgb(duke, 200, 4), BAFed.c.palette.getRGB(200));
	}

	static int distance(int rgb1, int rgb2) {
		Color a = new Color(rgb1), b = new Color(rgb2);
		int r = a.getRed()-b.getRed(), g = a.getGreen()-b.getGreen(), bl = a.getBlue()-b.getBlue();
		// Squared RGB distance; only comparisons are needed, so the square root is left out.
		return r*r+g*g+bl*bl;
	}

	/**
	 * True when shown is, of the opaque colours of pal, the nearest to wanted.
	 */
	static boolean nearest(byte[] pal, int shown, int wanted) {
		// Index 255, the transparent colour, is skipped. A strictly nearer colour fails the check,
		// while a tie passes.
		for(int i = 0; i < 255; i++)
			if(distance(rgb(pal, i, 4), wanted) < distance(shown, wanted)) return false;
		return true;
	}

	@Test
	void convertPaletteRemapsTilePixels() throws Exception {
		openSample();
		int shown = BAFed.c.pics_cache[0].tile.getRGB(3, 2);
		int untouched = pixel(2, 1, 4);
		// Converting one tile keeps the current palette (colour 40 stays Duke) but remaps tile 0
		// to its nearest Blood colours, and leaves tile 2's indices alone.
		click("Convert tile palette...");
		click("Blood palette");
		assertEquals(rgb(palette("DUKE.DAT"), 40, 4), BAFed.c.palette.getRGB(40));
		assertEquals(untouched, pixel(2, 1, 4));
		assertTrue(nearest(palette("BLOOD.DAT"), rgb(palette("BLOOD.DAT"), pixel(0, 3, 2), 4), shown));
		click("Convert tile palette...");

		openForty();
		frame();
		// Tile 39 lies outside the drawn strip, so it is still unloaded when Convert all runs.
		assertTrue(BAFed.c.notLoaded(39));
		click("Convert all tiles palette...");
		click("Shadow Warrior palette");
		assertFalse(BAFed.convAllp.isSelected());
		assertEquals(rgb(palette("SW.DAT"), 40, 4), BAFed.c.palette.getRGB(40));
		// Tile 39 pixel (1, 1) started as index 39+3+1 = 43 in Duke; after conversion it must show
		// the nearest Shadow Warrior colour. Converting all tiles also switches the palette
		// itself.
		assertTrue(nearest(palette("SW.DAT"), BAFed.c.pics_cache[39].tile.getRGB(1, 1), rgb(palette("DUKE.DAT"), 39+3+1, 4)));
		assertEquals(2, Dialogs.messages.size());
	}

	@Test
	void importPictureMatchesPngAndBmpToPalette() throws Exception {
		BufferedImage img = new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB);
		BufferedImage indexed = new BufferedImage(5, 4, BufferedImage.TYPE_BYTE_INDEXED, BAFed.c.paletteModel);
		for(int x = 0; x < 5; x++)
			for(int y = 0; y < 4; y++) {
				// The RGB picture uses exact palette colours 17..36, so matching it back to the
				// palette must give identical colours.
				img.setRGB(x, y, BAFed.c.palette.getRGB(17+x+5*y));
				indexed.getRaster().setSample(x, y, 0, 40+x+5*y);
			}
		File png = new File(dir, "a.png");
		File bmp = new File(dir, "b.bmp");
		File bmp8 = new File(dir, "c.bmp");
		ImageIO.write(img, "png", png);
		ImageIO.write(img, "bmp", bmp);
		// ImageIO.write returns false when no writer takes the image; an 8-bit indexed BMP must be
		// written here, or the third import checks nothing.
		assertTrue(ImageIO.write(indexed, "bmp", bmp8));
		// TouchTo is set before each import to pick the tile that receives it.
		BAFed.TouchTo = 1;
		click("Import picture...", new Dialogs.Pick("PNG files (*.png)", png));
		BAFed.TouchTo = 2;
		// The toolbar button's chooser names its BMP filter differently from the menu's, so the
		// Pick uses that exact description.
		Dialogs.run(button(101, 2)::doClick, new Dialogs.Pick("BMP file (*.bmp)", bmp));
		BAFed.TouchTo = 3;
		click("Import picture...", new Dialogs.Pick("BMP files (*.bmp)", bmp8));
		for(int x = 0; x < 5; x++)
			for(int y = 0; y < 4; y++) {
				assertEquals(img.getRGB(x, y), BAFed.c.pics_cache[1].tile.getRGB(x, y));
				assertEquals(img.getRGB(x, y), BAFed.c.pics_cache[2].tile.getRGB(x, y));
				// The 8-bit BMP must keep its palette indices 40..59 as they are.
				assertEquals(40+x+5*y, pixel(3, x, y));
			}
	}

	@Test
	void importArtPutsTilesFromSelectedTileOn() throws Exception {
		// Tile 0's word 0xFE00 gives X offset −2; tile 1's word 0x83 gives length 3 and type 2.
		// Pixel (2, 0) of the second tile is 1+6 = 7.
		File other = art(new File(dir, "other.art"), 0, new int[] {2, 2, 0xFE00}, new int[] {3, 1, 0x83});
		BAFed.TouchTo = 254;
		click("Import ART file...", new Dialogs.Pick(null, other));
		assertEquals(2, BAFed.c.pics_cache[254].tile.getWidth());
		assertEquals(-2, BAFed.c.XOffset[254]);
		assertEquals(1+3*2, pixel(255, 2, 0));
		assertEquals(3, BAFed.c.Length[255]);
		assertEquals(2, BAFed.c.animType[255]);
		// importART alone would leave lastImportPosition at 2 − 1 = 1; the menu job is expected to
		// bring it back to 0.
		assertEquals(0, BAFed.c.lastImportPosition);
		BAFed.TouchTo = 255;
		// Importing at 255, only the first tile fits; importART drops the second because its
		// target equals numtiles, so the count stays 256.
		click("Import ART file...", new Dialogs.Pick(null, other));
		assertEquals(2, BAFed.c.pics_cache[255].tile.getWidth());
		assertEquals(256, BAFed.c.numtiles);
	}

	@Test
	void exportPictureWritesPngAndBmpInEachDepth() throws Exception {
		openSample();
		// The first pass loads the tiles; the next one enables Export for the loaded tile.
		frame();
		BufferedImage tile = BAFed.c.pics_cache[0].tile;
		String[][] formats = {{"PNG 32bit files (*.png)", "e32", "png"}, {"PNG 24bit files (*.png)", "e24", "png"},
				{"PNG 8bit files (*.png)", "e8", "png"}, {"BMP 24bit files (*.bmp)", "b24", "bmp"}, {"BMP 8bit files (*.bmp)", "b8", "bmp"}};
		for(String[] format : formats) {
			click("Export picture...", new Dialogs.Pick(format[0], new File(dir, format[1])));
			BufferedImage read = ImageIO.read(new File(dir, format[1]+"."+format[2]));
			assertEquals(tile.getRGB(3, 2), read.getRGB(3, 2), format[0]);
			assertEquals(format[1].endsWith("8"), read.getType() == BufferedImage.TYPE_BYTE_INDEXED, format[0]);
		}
		BAFed.TouchTo = 2;
		// The target already exists, so the YES reply confirms overwriting it with tile 2, which
		// is 2 wide.
		click("Export picture...", new Dialogs.Pick("PNG 32bit files (*.png)", new File(dir, "e32.png")), JOptionPane.YES_OPTION);
		assertEquals(2, ImageIO.read(new File(dir, "e32.png")).getWidth());
	}

	static String size(int tile) {
		BufferedImage t = BAFed.c.pics_cache[tile].tile;
		return t.getWidth()+"x"+t.getHeight();
	}

	@Test
	void batchImportReadsFolderOfPicturesOrArts() throws Exception {
		File pics = new File(dir, "pics");
		pics.mkdir();
		for(int i = 0; i < 5; i++) ImageIO.write(new BufferedImage(i+1, 2, BufferedImage.TYPE_INT_RGB), "png", new File(pics, "p"+i+".png"));
		ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "bmp", new File(pics, "c.bmp"));
		// c.bmp does not match the PNG filter, so only the five PNGs fill tiles 5..9, in name
		// order, and tile 10 stays empty.
		click("Batch import...", new Dialogs.Pick("PNG files (*.png)", pics), "5");
		for(int i = 0; i < 5; i++) assertEquals((i+1)+"x2", size(5+i));
		assertNull(BAFed.c.pics_cache[10]);

		File arts = new File(dir, "arts");
		arts.mkdir();
		art(new File(arts, "a.art"), 0, new int[] {1, 1, 0}, new int[] {1, 2, 0});
		art(new File(arts, "b.art"), 0, new int[] {2, 1, 0}, new int[] {2, 2, 0}, new int[] {2, 3, 0});
		// Picking one ART with the ART filter imports every ART in its folder: a's two tiles go to
		// 11 and 12, and b's three follow at 13..15.
		click("Batch import...", new Dialogs.Pick("ART files (*.art)", new File(arts, "a.art")), "11");
		assertEquals(List.of("1x1", "1x2", "2x1", "2x2", "2x3"), List.of(size(11), size(12), size(13), size(14), size(15)));
		assertNull(BAFed.c.pics_cache[16]);
		assertEquals(0, BAFed.c.lastImportPosition);

		MyFileChooser chooser = new MyFileChooser();
		chooser.setCurrentDirectory(arts);
		for(File file : arts.listFiles()) file.delete();
		arts.delete();
		chooser.rebuildList();
		// After its folder is deleted, rebuildList must give an empty list rather than fail.
		assertEquals(0, chooser.getList().getModel().getSize());
	}

	@Test
	void batchExportWritesClampedRangeAndIniThatBatchImportReads() throws Exception {
		openSample();
		// The range 0..1000 is clamped to the ART's tiles 256..258, and the empty tile 257 gets no
		// picture.
		click("Batch export...", "0", "1000", new Dialogs.Pick("PNG 8bit files (*.png)", new File(dir, "walls")));
		assertTrue(new File(dir, "walls_256.png").exists());
		assertFalse(new File(dir, "walls_257.png").exists());
		assertTrue(new File(dir, "walls_258.png").exists());
		List<String> ini = Files.readAllLines(new File(dir, "walls.ini").toPath());
		// The ini writes X offset −1 as 255, its unsigned byte value.
		assertEquals(List.of("[walls_256.png]", "XOffset : 255", "YOffset : 2", "Animation type : 2", "Animation length : 5", "Animation speed : 3"), ini.subList(3, 9));
		assertEquals("[walls_258.png]", ini.get(17));
		assertEquals(24, ini.size());
		// A folder named locked.ini blocks writing the description; the picture is still written,
		// and the error is reported through exception.txt.
		new File(dir, "locked.ini/x").mkdirs();
		click("Batch export...", "256", "256", new Dialogs.Pick("PNG 8bit files (*.png)", new File(dir, "locked")));
		assertTrue(new File(dir, "locked_256.png").exists());
		assertTrue(Dialogs.messages.get(0).startsWith("See "));
		new File("exception.txt").delete();
		BufferedImage tile = BAFed.c.pics_cache[0].tile;

		// Importing the ini into a new ART that starts at 300 must bring back the first tile 256,
		// the ranges, the offsets and the pictures; the ini's 255 becomes −1 again.
		click("New ART", "300", "3");
		click("Batch import...", new Dialogs.Pick("Discription file (*.ini)", new File(dir, "walls.ini")));
		assertEquals(258, BAFed.c.localtileend);
		assertEquals("256..258", range(BAFed.spinnerStart));
		assertEquals("256..258", range(BAFed.spinnerEnd));
		assertEquals(tile.getRGB(3, 2), BAFed.c.pics_cache[0].tile.getRGB(3, 2));
		assertEquals(-1, BAFed.c.XOffset[0]);
		assertEquals(2, BAFed.c.YOffset[0]);
		assertEquals(3, BAFed.c.Speed[0]);
		assertNull(BAFed.c.pics_cache[1]);
		assertEquals("2x5", size(2));
	}

	@Test
	void cutCopyPasteFromMenuToolbarAndPopup() throws Exception {
		openSample();
		BufferedImage first = BAFed.c.pics_cache[0].tile;
		BufferedImage third = BAFed.c.pics_cache[2].tile;
		assertFalse(item("Paste").isEnabled());
		click("Copy");
		frame();
		BAFed.TouchTo = 1;
		click("Paste");
		// Copy and paste share the BufferedImage itself, so assertSame holds.
		assertSame(first, BAFed.c.pics_cache[1].tile);
		BAFed.TouchTo = 2;
		click("Cut");
		assertNull(BAFed.c.pics_cache[2]);
		BAFed.TouchTo = 1;
		click("Paste");
		assertSame(third, BAFed.c.pics_cache[1].tile);
		assertEquals(2+3*1+4, pixel(1, 1, 4));

		BAFed.TouchTo = 0;
		// Toolbar buttons by position: 161 copies tile 0, 185 pastes into tile 2, and 137 cuts
		// tile 1 into the clipboard.
		Dialogs.run(button(161, 2)::doClick);
		// A frame after copying, so that paste is enabled.
		frame();
		BAFed.TouchTo = 2;
		Dialogs.run(button(185, 2)::doClick);
		assertSame(first, BAFed.c.pics_cache[2].tile);
		BAFed.TouchTo = 1;
		Dialogs.run(button(137, 2)::doClick);
		assertNull(BAFed.c.pics_cache[1]);
		assertSame(third, BAFed.c.saveBit);

		// A button-3 press with the popup flag set selects the tile under x 140 (tile 2) and opens
		// a new PopUpDemo, whose Paste reflects the clipboard.
		send(new MouseEvent(BAFed.tileListView, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 140, 20, 1, true, MouseEvent.BUTTON3));
		assertEquals(2, BAFed.TouchTo);
		PopUpDemo popup = null;
		for(Window w : Window.getWindows())
			if(popup == null) popup = Dialogs.find(w, PopUpDemo.class, JPopupMenu::isVisible);
		JMenuItem paste = Dialogs.find(popup, JMenuItem.class, m -> m.getText().equals("Paste"));
		assertTrue(paste.isEnabled());
		Dialogs.run(paste::doClick);
		assertSame(third, BAFed.c.pics_cache[2].tile);
	}

	/**
	 * Hands an input event to its component on the event thread.
	 */
	static void send(AWTEvent event) throws Exception {
		// Dispatched through Dialogs.run, so any dialog the event raises is answered and the event
		// thread has finished before the assertions run.
		Dialogs.run(() -> ((Component) event.getSource()).dispatchEvent(event));
	}

	static void assertArraysTogether() {
		// Every per-tile array must keep exactly numtiles entries after an insert or a delete.
		for(int[] a : new int[][] {BAFed.c.XOffset, BAFed.c.YOffset, BAFed.c.Length, BAFed.c.Speed, BAFed.c.animType})
			assertEquals(BAFed.c.numtiles, a.length);
		assertEquals(BAFed.c.numtiles, BAFed.c.pics_cache.length);
	}

	static String range(JSpinner spinner) {
		SpinnerNumberModel model = (SpinnerNumberModel) spinner.getModel();
		return model.getMinimum()+".."+model.getMaximum();
	}

	@Test
	void insertAndDeleteKeepTheSixArraysTogether() throws Exception {
		openSample();
		// A marker on tile 2, so the test can follow where that tile moves.
		BAFed.c.Speed[2] = 9;
		// Inserting after tile 0 adds an empty tile at 1 and shifts the old tile 2, along with its
		// Speed 9, to index 3.
		click("Insert after current");
		assertArraysTogether();
		assertEquals(4, BAFed.c.numtiles);
		assertNull(BAFed.c.pics_cache[1]);
		assertEquals(9, BAFed.c.Speed[3]);
		assertEquals("2x5", size(3));
		// Inserting before moves the selected tile, with its length 5 and X −1, to index 1, and
		// leaves a blank tile at 0.
		click("Insert before current");
		assertArraysTogether();
		assertEquals(1, BAFed.TouchTo);
		assertEquals(5, BAFed.c.Length[1]);
		assertEquals(-1, BAFed.c.XOffset[1]);
		assertEquals(0, BAFed.c.Length[0]);
		assertEquals("256..260", range(BAFed.spinnerEnd));
		click("Delete");
		assertArraysTogether();
		// Five tiles minus one gives last tile 259.
		assertEquals(259, BAFed.c.localtileend);
		BAFed.spinnerStart.setValue(259);
		frame();
		// Setting the start spinner to 259 selects index 259 − 256 = 3; that is the spinner's
		// maximum, so it has no next value.
		assertEquals(3, BAFed.TouchTo);
		assertNull(BAFed.spinnerStart.getNextValue());
		BAFed.TouchTo = 1;
		click("Delete");
		assertArraysTogether();
		assertEquals(0, BAFed.TouchTo);
		assertEquals(3, BAFed.c.numtiles);
		assertEquals(0, BAFed.c.Length[0]);
		assertEquals(9, BAFed.c.Speed[2]);
		BAFed.TouchTo = 2;
		click("Delete");
		frame();
		// Deleting the last tile moves the selection back to the new last index.
		assertEquals(1, BAFed.TouchTo);
		assertEquals("256..257", range(BAFed.spinnerEnd));

		click("New ART", "0", "1");
		// A tile with a picture but no bytes; deleting the only tile must keep one empty tile
		// rather than an empty ART.
		BAFed.c.pics_cache[0] = new Picnum(null, 1, 1);
		BAFed.c.pics_cache[0].tile = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_INDEXED, BAFed.c.paletteModel);
		click("Delete");
		assertEquals(1, BAFed.c.numtiles);
		assertNull(BAFed.c.pics_cache[0]);
	}

	@Test
	void tileOffsetDialogAndArrowsStayInByteRange() throws Exception {
		// 200 is clamped to 127, the signed byte maximum.
		click("Tile offset", "200", "-5");
		assertEquals(127, BAFed.c.XOffset[0]);
		assertEquals(-5, BAFed.c.YOffset[0]);
		// At 127 this arrow leaves X unchanged, while the arrow at 351 lowers it by 1; the two
		// arrows at x 463 move Y up and down by 1.
		Dialogs.run(button(251, 270)::doClick);
		assertEquals(127, BAFed.c.XOffset[0]);
		Dialogs.run(button(351, 270)::doClick);
		assertEquals(126, BAFed.c.XOffset[0]);
		Dialogs.run(button(463, 58)::doClick);
		assertEquals(-4, BAFed.c.YOffset[0]);
		Dialogs.run(button(463, 158)::doClick);
		assertEquals(-5, BAFed.c.YOffset[0]);
		// "left" is not a number, so the offset stays as it was.
		click("Tile offset", "left");
		assertEquals(126, BAFed.c.XOffset[0]);
	}

	@Test
	void resizeStretchesTileAndReportsWrongNumbers() throws Exception {
		openSample();
		int corner = BAFed.c.pics_cache[0].tile.getRGB(3, 2);
		click("Resize...", "8", "6");
		assertEquals("8x6", size(0));
		// Stretching 4×3 to 8×6 maps the corner (3, 2) to (7, 5); the offsets are kept.
		assertEquals(corner, BAFed.c.pics_cache[0].tile.getRGB(7, 5));
		assertEquals(-1, BAFed.c.XOffset[0]);
		click("Resize...", "8", "tall");
		assertEquals(List.of("Wrong number format!"), Dialogs.messages);
		assertEquals("8x6", size(0));
	}

	@Test
	void clearAndBatchClearEmptyTiles() throws Exception {
		openSample();
		// The range is clamped to the tiles there are, so tiles 257 and 258 are emptied, and tile
		// 256 keeps its 4×3 picture.
		click("Batch clear...", "257", "900");
		assertNull(BAFed.c.pics_cache[2]);
		assertEquals("4x3", size(0));
		click("Clear");
		assertNull(BAFed.c.pics_cache[0]);
		// Clear empties the picture but keeps the animation data.
		assertEquals(5, BAFed.c.Length[0]);
		click("Batch clear...", "first", "last");
		assertEquals(List.of("Wrong number format!"), Dialogs.messages);
	}

	@Test
	void setFirstTilenumRenumbersTheArt() throws Exception {
		openSample();
		click("Set first tilenum...", "1024");
		assertEquals(1024, BAFed.c.localtilestart);
		assertEquals(1026, BAFed.c.localtileend);
		assertEquals("1024..1026", range(BAFed.spinnerStart));
		File walls = new File(dir, "walls.art");
		// Saving must write the new first and last tile numbers into header bytes 8 and 12.
		saveAs(walls);
		ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(walls.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1024, header.getInt(8));
		assertEquals(1026, header.getInt(12));
		// Batch export names its files by the renumbered tiles.
		click("Batch export...", "1024", "1024", new Dialogs.Pick("BMP 24bit files (*.bmp)", new File(dir, "w")));
		assertTrue(new File(dir, "w_1024.bmp").exists());
	}

	static MouseEvent mouse(Component on, int id, int x, int y, int modifiers, int clicks) {
		return new MouseEvent(on, id, 0, modifiers, x, y, clicks, false, MouseEvent.BUTTON1);
	}

	static KeyEvent key(Component on, int code) {
		return new KeyEvent(on, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
	}

	static MouseWheelEvent wheel(Component on, int rotation) {
		// The event is placed at (5, 5) and scrolls one unit per step; the sign of rotation gives
		// the direction.
		return new MouseWheelEvent(on, MouseEvent.MOUSE_WHEEL, 0, 0, 5, 5, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation);
	}

	@Test
	void animationPanelSetsRangeTypeSpeedAndTests() throws Exception {
		openSample();
		// A plain press on tile 0 enables the animation panel, and the speed spinner then writes
		// Speed[0].
		send(mouse(BAFed.tileListView, MouseEvent.MOUSE_PRESSED, 10, 20, 0, 1));
		assertTrue(BAFed.AnimEnabled);
		BAFed.spinnerSpeed.setValue(0);
		assertEquals(0, BAFed.c.Speed[0]);
		frame();
		frame();
		// With speed 0, two frames advance the animation frame to 2.
		assertEquals(2, BAFed.currAnim);
		Dialogs.run(BAFed.btnTest::doClick);
		frame();
		assertEquals("Test", BAFed.btnTest.getText());

		send(mouse(BAFed.tileListView, MouseEvent.MOUSE_PRESSED, 130, 20, 0, 1));
		// A Ctrl-press on tile 0, while tile 2 is selected, is expected to select tile 0 and set
		// its length to 2, the span between the two tiles.
		send(mouse(BAFed.tileListView, MouseEvent.MOUSE_PRESSED, 10, 20, InputEvent.CTRL_DOWN_MASK, 1));
		assertEquals(0, BAFed.TouchTo);
		assertEquals(2, BAFed.c.Length[0]);
		send(mouse(BAFed.tileListView, MouseEvent.MOUSE_PRESSED, 130, 20, InputEvent.CTRL_DOWN_MASK, 1));
		assertEquals(258, BAFed.spinnerEnd.getValue());
		Dialogs.run(BAFed.rdbtnBackward::doClick);
		assertEquals(3, BAFed.c.animType[0]);
		BAFed.spinnerStart.setValue(258);
		assertEquals(2, BAFed.TouchTo);
		// Setting the end below the start still stores a length of 2, counted from 258 down to
		// 256.
		BAFed.spinnerEnd.setValue(256);
		assertEquals(2, BAFed.c.Length[2]);
		Dialogs.run(BAFed.rdbtnOscilation::doClick);
		frame();
		assertEquals("oscillating", BAFed.label_type.getText());
		assertEquals("2", BAFed.label_length.getText());
	}

	/**
	 * Counts the preview's pixels of the given colour on the screen.
	 */
	static int onPreview(Color color) throws Exception {
		Rectangle area = new Rectangle(BAFed.tileView.getLocationOnScreen(), BAFed.tileView.getSize());
		// Robot captures the real screen, so this needs a display and the frame on top; colours
		// are matched exactly.
		BufferedImage shot = new Robot().createScreenCapture(area);
		int count = 0;
		for(int x = 0; x < shot.getWidth(); x++)
			for(int y = 0; y < shot.getHeight(); y++)
				if(shot.getRGB(x, y) == color.getRGB()) count++;
		return count;
	}

	@Test
	void previewScalesMovesCrossAndDrawsContours() throws Exception {
		openSample();
		BAFed.slider.setValue(250);
		frame();
		assertEquals("250 %", BAFed.lblScaleValue.getText());
		// The button at 217, 68 sets the scale to 700; the one at 217, 243 steps it down, first to
		// 100 and then to 25.
		Dialogs.run(button(217, 68)::doClick);
		assertEquals(700, BAFed.slider.getValue());
		Dialogs.run(button(217, 243)::doClick);
		assertEquals(100, BAFed.slider.getValue());
		Dialogs.run(button(217, 243)::doClick);
		assertEquals(25, BAFed.slider.getValue());

		Dialogs.run(BAFed.tglbtnCross::doClick);
		frame();
		assertTrue(BAFed.CrossEnabled);
		send(mouse(BAFed.tileView, MouseEvent.MOUSE_PRESSED, 50, 50, 0, 1));
		send(mouse(BAFed.tileView, MouseEvent.MOUSE_DRAGGED, 60, 70, 0, 1));
		// A drag of (10, 20) from the press is expected to leave the cross at 100, 110.
		assertEquals(100, BAFed.crossX);
		assertEquals(110, BAFed.crossY);
		send(mouse(BAFed.tileView, MouseEvent.MOUSE_CLICKED, 60, 70, 0, 2));
		// A double-click must set crossY to 90.
		assertEquals(90, BAFed.crossY);
		send(mouse(BAFed.tileView, MouseEvent.MOUSE_DRAGGED, 0, 0, 0, 1));
		// Reset position brings crossX back to 90.
		Dialogs.run(Dialogs.find(BAFed.frmBuildArtFiles.getContentPane(), JButton.class, b -> "Reset position".equals(b.getText()))::doClick);
		assertEquals(90, BAFed.crossX);

		Dialogs.run(BAFed.tglbtnCross::doClick);
		BAFed.slider.setValue(100);
		BAFed.TouchTo = 1;
		// Tile 1 gets a neighbour's tile, so both contour options have a picture to draw.
		BAFed.c.pics_cache[1] = BAFed.c.pics_cache[2];
		BAFed.tglbtnNextButton.setSelected(true);
		frame();
		// Two frames pass before the capture, so the screen holds the contour; red belongs to the
		// next-tile option, and blue appears only once the previous-tile option is on.
		frame();
		assertTrue(onPreview(Color.RED) > 0);
		assertEquals(0, onPreview(Color.BLUE));
		BAFed.tglbtnPrevButton.setSelected(true);
		frame();
		assertTrue(onPreview(Color.BLUE) > 0);

		click("Enable infinity texture...");
		assertTrue(BAFed.infinTexture);
		frame();
		BAFed.crossX = 20;
		click("Enable infinity texture...");
		assertFalse(BAFed.infinTexture);
		// Turning the infinite texture off must reset crossX to 90.
		assertEquals(90, BAFed.crossX);

		click("TileViewer background color...");
		// The three fields have no names, so they are found by their x positions within the
		// dialog.
		JTextField red = Dialogs.find(window.bkgcolorDialog, JTextField.class, f -> f.getX() == 12);
		JTextField green = Dialogs.find(window.bkgcolorDialog, JTextField.class, f -> f.getX() == 124);
		JTextField blue = Dialogs.find(window.bkgcolorDialog, JTextField.class, f -> f.getX() == 239);
		JButton change = Dialogs.find(window.bkgcolorDialog, JButton.class, b -> true);
		// 300 is out of a colour channel's range, so one "Wrong number format!" message is
		// expected and the dialog stays open.
		red.setText("300");
		Dialogs.run(change::doClick);
		assertEquals(List.of("Wrong number format!"), Dialogs.messages);
		red.setText("10");
		green.setText("20");
		blue.setText("30");
		Dialogs.run(change::doClick);
		assertEquals(new Color(10, 20, 30), BAFed.background);
		assertFalse(window.bkgcolorDialog.isVisible());
	}

	/**
	 * Opens an ART of forty 2x2 tiles.
	 */
	void openForty() throws Exception {
		int[][] tiles = new int[40][];
		// Forty 2×2 tiles starting at 0, so tile numbers equal indices.
		for(int i = 0; i < 40; i++) tiles[i] = new int[] {2, 2, 0};
		click("Open ART...", new Dialogs.Pick(null, art(new File(dir, "forty.art"), 0, tiles)));
	}

	@Test
	void bigTilesViewerSelectsAndScrolls() throws Exception {
		openForty();
		click("Show big tiles viewer...");
		assertTrue(BAFed.tilesframe.isVisible());
		// The canvas takes the frame's size once the frame's first resize event has run.
		Dialogs.await(() -> BAFed.tiles_canvas.getHeight() == BAFed.tilesframe.getHeight()-48);
		frame();
		// The tiles up to last − 3 are built, while last, the first tile of the next row, stays
		// unloaded until the viewer scrolls.
		int last = BAFed.showingElements+2;
		assertFalse(BAFed.c.notLoaded(last-3));
		assertTrue(BAFed.c.notLoaded(last));
		send(mouse(BAFed.tiles_canvas, MouseEvent.MOUSE_PRESSED, 130, 130, 0, 1));
		// In the viewer, a press at 130, 130 picks tile 4, Right then Down reaches 8, and Left
		// then Up returns to 4, so Down moves three tiles here.
		assertEquals(4, BAFed.TouchTo);
		send(key(BAFed.tiles_canvas, KeyEvent.VK_RIGHT));
		send(key(BAFed.tiles_canvas, KeyEvent.VK_DOWN));
		assertEquals(8, BAFed.TouchTo);
		assertEquals(8, BAFed.spinnerStart.getValue());
		send(key(BAFed.tiles_canvas, KeyEvent.VK_LEFT));
		send(key(BAFed.tiles_canvas, KeyEvent.VK_UP));
		assertEquals(4, BAFed.TouchTo);
		send(wheel(BAFed.tiles_canvas, 1));
		// One wheel step scrolls one row, after which a press at the top left picks tile 3.
		assertEquals(1, BAFed.tiles_scrollBar.getValue());
		frame();
		assertFalse(BAFed.c.notLoaded(last));
		send(mouse(BAFed.tiles_canvas, MouseEvent.MOUSE_PRESSED, 10, 10, 0, 1));
		assertEquals(3, BAFed.TouchTo);
		// At 100 px wide, less than one 128 px column fits, so the viewer must fall back to one
		// tile per row.
		BAFed.tilesframe.setSize(100, 400);
		Dialogs.await(() -> BAFed.tiles_canvas.getWidth() < 128);
		frame();
		assertEquals(1, BAFed.TilesNumX);
	}

	@Test
	void tileStripSelectsAndScrolls() throws Exception {
		openForty();
		// In the strip, a press at x 130 picks tile 2, and since the ART starts at 0 the start
		// spinner also shows 2.
		send(mouse(BAFed.tileListView, MouseEvent.MOUSE_PRESSED, 130, 20, 0, 1));
		assertEquals(2, BAFed.TouchTo);
		assertEquals(2, BAFed.spinnerStart.getValue());
		send(key(BAFed.tileListView, KeyEvent.VK_RIGHT));
		assertEquals(3, BAFed.TouchTo);
		send(key(BAFed.tileListView, KeyEvent.VK_LEFT));
		assertEquals(2, BAFed.TouchTo);
		send(wheel(BAFed.tileListView, 1));
		assertEquals(1, BAFed.scrollBar.getValue());
		// Tile 31 lies beyond the drawn part of the strip until the scroll bar moves to 20 and a
		// frame draws it.
		assertTrue(BAFed.c.notLoaded(31));
		BAFed.scrollBar.setValue(20);
		frame();
		assertFalse(BAFed.c.notLoaded(31));
		send(mouse(BAFed.tileListView, MouseEvent.MOUSE_PRESSED, 10, 20, 0, 1));
		assertEquals(20, BAFed.TouchTo);
		// After scrolling to 20, a press at x 10 picks tile 20 and one at x 600 picks tile 29.
		send(mouse(BAFed.tileListView, MouseEvent.MOUSE_PRESSED, 600, 20, 0, 1));
		assertEquals(29, BAFed.TouchTo);
	}

	@Test
	void aboutShowsItsDialogAndDonateReportsNoError() throws Exception {
		click("About");
		JDialog about = null;
		for(Window w : Window.getWindows())
			if(w instanceof JDialog d && d.getTitle().startsWith("About") && d.isVisible()) about = d;
		Dialogs.run(Dialogs.find(about, JButton.class, b -> b.getText().equals("OK"))::doClick);
		assertFalse(about.isVisible());
		click("Donate");
		// Donate must raise no message dialog, which means no error was reported.
		assertTrue(Dialogs.messages.isEmpty());
	}

	@Test
	void savedArtTakesItsFirstTileFromTheNameAndPacksAnimation() throws Exception {
		openSample();
		File file = new File(dir, "TILES012.ART");
		saveAs(file);
		ByteBuffer saved = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(1, saved.getInt(0));
		assertEquals(3, saved.getInt(4));
		// A name ending in 012 gives first tile 12 × 256 = 3072, so the last tile is 3074.
		assertEquals(3072, saved.getInt(8));
		assertEquals(3074, saved.getInt(12));
		// Tile 0's word sits after 16 header bytes and the 3 widths and 3 heights (12 bytes).
		assertEquals(0x0302FF85, saved.getInt(16+12));
		// The pixels start at byte 40; with column order, byte 41 is (0, 1) = 1 and byte 43 is (1,
		// 0) = 3.
		assertEquals(0+3*0+1, saved.get(16+24+1));
		assertEquals(0+3*1+0, saved.get(16+24+3));
		BAFed.c.Length[0] = 70;
		BAFed.c.YOffset[0] = -128;
		saveAs(file, JOptionPane.YES_OPTION);
		saved = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// Length 70 is masked to 70&0x3F = 6, giving 0x86 with type 2, and Y −128 is stored as
		// 0x80.
		assertEquals(0x0380FF86, saved.getInt(16+12));
	}

	@Test
	void brokenFilesAreReportedAndLeaveTheStateAlone() throws Exception {
		File art = openSample();
		byte[] bad = new byte[768];
		// 200 is out of the 6-bit range, so this palette is refused at start and the -file
		// argument is not opened either.
		bad[0] = (byte) 200;
		File dat = new File(dir, "bad.dat");
		Files.write(dat.toPath(), bad);
		start("-palette", dat.getPath(), "-file", art.getPath());
		assertFalse(BAFed.c.palLoaded);
		assertEquals(256, BAFed.c.numtiles);

		File cut = new File(dir, "cut.art");
		// The sample's first 40 bytes keep the header and the animation words but no pixels; as an
		// ACT it is shorter than 768 bytes.
		Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(art.toPath()), 40));
		click("Load palette...", new Dialogs.Pick("Photoshop palettes (*.act)", cut));
		click("Load palette...", new Dialogs.Pick("Build palette files (*.dat)", new File(dir, "missing.dat")));
		assertFalse(BAFed.c.palLoaded);
		Files.write(dat.toPath(), palette("DUKE.DAT"));
		click("Load palette...", new Dialogs.Pick("Build palette files (*.dat)", dat));
		frame();
		// readART runs out of bytes and reports the error, and the open ART of 256 tiles stays.
		click("Open ART...", new Dialogs.Pick(null, cut));
		assertEquals(256, BAFed.c.numtiles);
		// Four reports in all: the refused palette, the short ACT, the missing file and the cut
		// ART.
		assertEquals(4, Dialogs.messages.size());
		assertTrue(Dialogs.messages.get(3).startsWith("See "+new File("exception.txt").getAbsolutePath()));
		// exception.txt is written to the working folder, so it is removed here.
		new File("exception.txt").delete();
	}
}
