/*
 * Bundles a raw picture buffer with its width and height; the cached image starts null.
 */
import java.awt.image.BufferedImage;

public class Picnum {
	public byte[] pic_buffer;
	public int pic_width;
	public int pic_height;
	public BufferedImage tile = null;
	
	public Picnum(byte[] pic_buffer, int pic_width, int pic_height)	{
		this.pic_buffer = pic_buffer;
		this.pic_width = pic_width;
		this.pic_height = pic_height;
	}
}
