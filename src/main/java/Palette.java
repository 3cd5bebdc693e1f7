/*
 * Holds an indexed table of AWT colors, built either from packed int values or slot by slot, and
 * exposes per-index components and whole-channel byte arrays. The four-argument createPalette
 * swaps any component outside 0–255 for transparent black, shows an error dialog, and sets an
 * error flag that stays set until reset is called. The size constructor leaves every slot null, so
 * each slot must be filled before any getter reads it.
 */
import java.awt.Color;

import javax.swing.JOptionPane;

public class Palette {
	
	private Color[] color;
	private boolean getError = false;
	
	public Palette (int[] RGB)	{
		color = new Color[RGB.length];
		for (int i=0; i<color.length; i++)	{
			// The single-int Color constructor ignores the top byte and makes every entry opaque,
			// so 0x12FF0000 becomes opaque red with alpha 255.
			color[i] = new Color(RGB[i]);
		}
	}
	
	public Palette(int size)	{
		color = new Color[size];
	}
	
	public int getSize()	{
		return color.length;
	}
		
	public int getRGB (int index)	{
		return color[index].getRGB();
	}
	
	public Color getColor (int index)	{
		return color[index];
	}
	
	public int getRed (int index) {
		return color[index].getRed();
	}
	
	public int getGreen (int index) {
		return color[index].getGreen();
	}
	
	public int getBlue (int index) {
		return color[index].getBlue();
	}
	
	public int getAlpha (int index)	{
		return color[index].getAlpha();
	}
	
	public byte[] getReds()	{
		byte[] reds = new byte[color.length];
		for (int i=0; i<color.length; i++)	{
			// The byte cast wraps values above 127 to negatives, so a red of 200 is stored as -56;
			// readers wanting 0–255 must mask with 0xFF.
			reds[i]= (byte) color[i].getRed();
		}
		return reds;
	}
	
	public byte[] getGreens()	{
		byte[] greens = new byte[color.length];
		for (int i=0; i<color.length; i++)	{
			greens[i]= (byte) color[i].getGreen();
		}
		return greens;
	}
	
	public byte[] getBlues()	{
		byte[] blues = new byte[color.length];
		for (int i=0; i<color.length; i++)	{
			blues[i]= (byte) color[i].getBlue();
		}
		return blues;
	}
	
	public byte[] getAlphas()	{
		byte[] alphas = new byte[color.length];
		for (int i=0; i<color.length; i++)	{
			alphas[i]= (byte) color[i].getAlpha();
		}
		return alphas;
	}

	public void createPalette(int index, int red, int green, int blue, int alpha)	{
		try {
			color[index] = new Color(red, green, blue, alpha);
		} catch (IllegalArgumentException e)	{
			// Transparent black fills the failed slot so later getters on this index don't hit
			// null.
			color[index] = new Color(0,0,0,0);
			JOptionPane.showMessageDialog(BAFed.frmBuildArtFiles, "Unsupported or broken Build palette", "Palette error!", JOptionPane.ERROR_MESSAGE);
			getError = true;
		}
	}
	public void createPalette(int index, int RGB)	{
		color[index] = new Color(RGB);
	}
	
	public boolean getError()	{
		return getError;
	}
	
	public void reset()	{
		getError = false;
	}
}
