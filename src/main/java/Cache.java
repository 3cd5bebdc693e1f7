import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.swing.JOptionPane;

/**
 * The tiles of the open ART file with their per-tile data, the palette, and the ART and palette
 * file formats. The six per-tile arrays are parallel, one entry per tile.
 */
public class Cache {

	public Picnum[] pics_cache;
	public int[] XOffset;
	public int[] YOffset;
	public int[] Length;
	public int[] Speed;
	public int[] animType;
	public int numtiles = 0;
	/**
	 * Global numbers of the first and the last tile.
	 */
	public int localtilestart = 0;
	public int localtileend = 0;
	public int lastImportPosition = 0;
	/**
	 * The clipboard; null until a copy or cut.
	 */
	public BufferedImage saveBit = null;
	public boolean palLoaded = false;
	/**
	 * Path of the open ART file; null for a new one.
	 */
	public String ARTpath = null;
	/**
	 * Where the file choosers open.
	 */
	public File theDirectory = null;
	public Palette palette;
	/**
	 * Index 255 is the transparent colour.
	 */
	public IndexColorModel paletteModel;
	public BufferedImage paletteImage;
	/**
	 * The palette last loaded from a file, shown as CUSTOM.DAT.
	 */
	private Palette customPalette;

	public void refresh(int tiles)	{
		pics_cache = new Picnum[tiles];
		XOffset = new int[tiles];
		YOffset = new int[tiles];
		Length = new int[tiles];
		Speed = new int[tiles];
		animType = new int[tiles];
		numtiles = tiles;
		localtileend = localtilestart+tiles-1;
	}

	/**
	 * The value's eight bytes, lowest first.
	 */
	public byte[] convertLongToByteArray(long value)	{
		return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
	}

	/**
	 * DUKE.DAT, BLOOD.DAT and SW.DAT come from the resources; CUSTOM.DAT is the palette last
	 * loaded from a file.
	 */
	public void loadInternalPalette(String name)	{
		if(name.equals("CUSTOM.DAT")) {usePalette(customPalette); return;}
		try (InputStream in = Cache.class.getResourceAsStream("/Assets/"+name)) {
			usePalette(createPalette(in.readNBytes(768), 4));
		} catch (IOException e) {
			report(e);
		}
	}

	/**
	 * format "act" reads 768 bytes of 8-bit R,G,B; "dat" reads a Build palette, whose first 768
	 * bytes are 6-bit values. A broken file leaves no palette loaded.
	 */
	public void loadPalette(String path, String format)	{
		palLoaded = false;
		try (InputStream in = new FileInputStream(path)) {
			byte[] data = in.readNBytes(768);
			if(data.length < 768) throw new EOFException(path+" is shorter than 768 bytes");
			Palette pal = createPalette(data, format.equalsIgnoreCase("act") ? 1 : 4);
			if(pal.getError()) {pal.reset(); return;}
			customPalette = pal;
			usePalette(pal);
			BAFed.mntmPcustom.setVisible(true);
			BAFed.mntmPcustom.setEnabled(true);
		} catch (IOException e) {
			report(e);
		}
	}

	/**
	 * Stops at the first colour that Palette rejects.
	 */
	private Palette createPalette(byte[] data, int scale)	{
		Palette pal = new Palette(256);
		for(int i = 0; i < 256 && !pal.getError(); i++)
			pal.createPalette(i, (data[i*3] & 0xFF)*scale, (data[i*3+1] & 0xFF)*scale, (data[i*3+2] & 0xFF)*scale, i == 255 ? 0 : 255);
		return pal;
	}

	/**
	 * Makes pal the current palette and puts every loaded tile's raster into its colour model.
	 */
	private void usePalette(Palette pal)	{
		palette = pal;
		paletteModel = new IndexColorModel(8, 256, pal.getReds(), pal.getGreens(), pal.getBlues(), pal.getAlphas());
		// The swatch shows the colours in 8 rows of 32.
		paletteImage = new BufferedImage(84, 21, BufferedImage.TYPE_INT_RGB);
		for(int x = 0; x < 84; x++)
			for(int y = 0; y < 21; y++)
				paletteImage.setRGB(x, y, pal.getRGB(y*8/21*32+x*32/84));
		for(Picnum p : pics_cache)
			if(p != null && p.tile != null) p.tile = new BufferedImage(paletteModel, p.tile.getRaster(), false, null);
		palLoaded = true;
	}

	public void exportPhotoshopPalette(String path)	{
		writePalette(path, new byte[0], 3, 1);
	}

	/**
	 * A RIFF "PAL " file: version 0x0300, 256 entries of R,G,B,0.
	 */
	public void exportMicrosoftPalette(String path)	{
		ByteBuffer head = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
		head.put("RIFF".getBytes()).putInt(1040).put("PAL data".getBytes()).putInt(1028).putShort((short)0x0300).putShort((short)256);
		writePalette(path, head.array(), 4, 1);
	}

	public void exportBuildPalette(String path)	{
		writePalette(path, new byte[0], 3, 4);
	}

	/**
	 * Writes head, then each colour's R,G,B divided by divisor, padded with zeros to size bytes.
	 */
	private void writePalette(String path, byte[] head, int size, int divisor)	{
		byte[] data = new byte[256*size];
		for(int i = 0; i < 256; i++) {
			data[i*size] = (byte)(palette.getRed(i)/divisor);
			data[i*size+1] = (byte)(palette.getGreen(i)/divisor);
			data[i*size+2] = (byte)(palette.getBlue(i)/divisor);
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(head);
			out.write(data);
		} catch (IOException e) {
			report(e);
		}
	}

	/**
	 * Opens an ART file; its tiles are turned into pictures only when loadPicnum asks.
	 */
	public void loadPics(String path)	{
		Cache art = readART(new File(path));
		if(art == null) return;
		pics_cache = art.pics_cache;
		XOffset = art.XOffset;
		YOffset = art.YOffset;
		Length = art.Length;
		Speed = art.Speed;
		animType = art.animType;
		numtiles = art.numtiles;
		localtilestart = art.localtilestart;
		localtileend = art.localtileend;
		ARTpath = path;
		theDirectory = new File(path).getAbsoluteFile().getParentFile();
	}

	/**
	 * Reads the layout savePic writes: version, tile count, first and last tile, the widths, the
	 * heights, the animation words, then each tile's pixels column by column. Empty tiles stay
	 * null.
	 */
	private static Cache readART(File file)	{
		try {
			ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
			Cache art = new Cache();
			in.getInt();
			in.getInt();
			art.localtilestart = in.getInt();
			art.refresh(in.getInt()-art.localtilestart+1);
			int[] width = new int[art.numtiles];
			for(int i = 0; i < art.numtiles; i++) width[i] = in.getShort() & 0xFFFF;
			int[] height = new int[art.numtiles];
			for(int i = 0; i < art.numtiles; i++) height[i] = in.getShort() & 0xFFFF;
			for(int i = 0; i < art.numtiles; i++) {
				int anim = in.getInt();
				art.Length[i] = anim & 0x3F;
				art.animType[i] = (anim >> 6) & 0x03;
				art.XOffset[i] = (byte)(anim >> 8);
				art.YOffset[i] = (byte)(anim >> 16);
				art.Speed[i] = (anim >> 24) & 0xF;
			}
			for(int i = 0; i < art.numtiles; i++) {
				if(width[i]*height[i] == 0) continue;
				byte[] pixels = new byte[width[i]*height[i]];
				in.get(pixels);
				art.pics_cache[i] = new Picnum(pixels, width[i], height[i]);
			}
			return art;
		} catch (IOException | BufferUnderflowException | NegativeArraySizeException e) {
			report(e);
			return null;
		}
	}

	/**
	 * True while tile i has bytes not yet turned into its picture.
	 */
	public boolean notLoaded(int i)	{
		return i < pics_cache.length && pics_cache[i] != null && pics_cache[i].tile == null && pics_cache[i].pic_buffer != null;
	}

	public void loadPicnum(int i)	{
		Picnum p = pics_cache[i];
		BufferedImage tile = new BufferedImage(p.pic_width, p.pic_height, BufferedImage.TYPE_BYTE_INDEXED, paletteModel);
		WritableRaster raster = tile.getRaster();
		for(int x = 0; x < p.pic_width; x++)
			for(int y = 0; y < p.pic_height; y++)
				raster.setSample(x, y, 0, p.pic_buffer[x*p.pic_height+y] & 0xFF);
		p.tile = tile;
	}

	/**
	 * Puts the tiles of another ART file into this one from tile ind + lastImportPosition on;
	 * tiles that would land past the end are dropped. lastImportPosition advances so that the
	 * next file of a batch, passed at ind + 1, follows this one.
	 */
	public void importART(File file, int ind, boolean batch)	{
		Cache art = readART(file);
		if(art == null) return;
		for(int i = 0; i < art.numtiles; i++) {
			int to = ind+lastImportPosition+i;
			if(to >= numtiles) break;
			pics_cache[to] = art.pics_cache[i];
			if(notLoaded(to)) loadPicnum(to);
			XOffset[to] = art.XOffset[i];
			YOffset[to] = art.YOffset[i];
			Length[to] = art.Length[i];
			Speed[to] = art.Speed[i];
			animType[to] = art.animType[i];
		}
		lastImportPosition += art.numtiles-1;
	}

	/**
	 * Reports the error the way BAFed does: exception.txt and a dialog naming it.
	 */
	private static void report(Exception e)	{
		String path = BAFed.writeException(e);
		JOptionPane.showMessageDialog(null, "See "+path+" file for information!","Build ART files editor - "+e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
	}
}
