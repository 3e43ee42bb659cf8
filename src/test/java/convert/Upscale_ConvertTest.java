/*
 * Checks the upscale conversion plug-in by running it through ImageJ on small one-row images, then
 * comparing the resulting type and pixels with hand-computed values or with ImageJ's own
 * ImageConverter. Widening conversions (8 to 16 bit, 16 to 32 bit, and to double) must keep each
 * pixel's fraction of its type's full range. Narrowing, color and unrecognized types must match
 * stock behaviour or leave the image unchanged. Each test builds an image, hands it to run, and
 * reads back the same ImagePlus, which the plug-in converts in place.
 */
package convert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageConverter;
import ij.process.ShortProcessor;
import org.junit.Test;

/** Runs the plug-in as ImageJ does, on the current image, and reads the converted pixels. */
public class Upscale_ConvertTest
{
	/**
	 * Setting the image as the temporary current image lets the plug-in, which works on the
	 * current image, find it, and the type string becomes its argument.
	 */
	private static ImagePlus run(ImagePlus imp, String type)
	{
		WindowManager.setTempCurrentImage(imp);
		IJ.runPlugIn("convert.Upscale_Convert", type);
		return imp;
	}
	
	@Test
	public void eightBitTo16BitKeepsFractionOfFullRange()
	{
		ImagePlus imp = run(new ImagePlus("g", new ByteProcessor(3, 1, new byte[] {0, (byte) 128, (byte) 255})), "16-bit");
		assertEquals(ImagePlus.GRAY16, imp.getType());
		// Each value is multiplied by 65535/255 = 257, so 128 becomes 32896 and 255 becomes 65535.
		assertArrayEquals(new short[] {0, (short) 32896, (short) 65535}, (short[]) imp.getProcessor().getPixels());
	}
	
	@Test
	public void sixteenBitTo32BitScalesToPostOffset()
	{
		short[] values = {0, 1000, (short) 65535};
		ImagePlus imp = run(new ImagePlus("g", new ShortProcessor(3, 1, values.clone(), null)), "32-bit");
		assertEquals(ImagePlus.GRAY32, imp.getType());
		float[] pixels = (float[]) imp.getProcessor().getPixels();
		// The expected value is the pixel's share of 65535 times the largest int, so 1000 maps to
		// about 32.77 million. The 1000 tolerance absorbs float rounding near 2^31.
		for (int i = 0; i < values.length; i++)
			assertEquals((values[i] & 0xffff) / 65535.0 * 2147483647, pixels[i], 1000);
	}
	
	@Test
	public void narrowerTypesKeepStockScaling()
	{
		ShortProcessor sp = new ShortProcessor(3, 1, new short[] {0, 1000, (short) 65535}, null);
		ImagePlus stock = new ImagePlus("s", sp.duplicate());
		new ImageConverter(stock).convertToGray8();
		ImagePlus imp = run(new ImagePlus("g", sp), "8-bit");
		assertArrayEquals((byte[]) stock.getProcessor().getPixels(), (byte[]) imp.getProcessor().getPixels());
		
		FloatProcessor fp = new FloatProcessor(3, 1, new float[] {0, 0.5f, 1});
		stock = new ImagePlus("s", fp.duplicate());
		new ImageConverter(stock).convertToGray16();
		imp = run(new ImagePlus("g", fp), "16-bit");
		assertArrayEquals((short[]) stock.getProcessor().getPixels(), (short[]) imp.getProcessor().getPixels());
	}
	
	@Test
	public void doubleNormalizesToUnitRange()
	{
		ImagePlus imp = run(new ImagePlus("g", new ByteProcessor(3, 1, new byte[] {0, 51, (byte) 255})), "double");
		assertEquals(ImagePlus.GRAY32, imp.getType());
		// 51/255 gives 0.2, and the display maximum is expected to be exactly 1.
		assertArrayEquals(new float[] {0, 0.2f, 1}, (float[]) imp.getProcessor().getPixels(), 1e-6f);
		assertEquals(1.0, imp.getProcessor().getMax(), 0);
	}
	
	@Test
	public void colorAndUnknownTypesAreNotRescaled()
	{
		ColorProcessor cp = new ColorProcessor(2, 1, new int[] {0x1e3c5a, 0xffffff});
		ImagePlus stock = new ImagePlus("s", cp.duplicate());
		new ImageConverter(stock).convertToGray8();
		ImagePlus imp = run(new ImagePlus("c", cp), "8-bit");
		assertEquals(ImagePlus.GRAY8, imp.getType());
		assertArrayEquals((byte[]) stock.getProcessor().getPixels(), (byte[]) imp.getProcessor().getPixels());
		
		byte[] gray = {0, 51, (byte) 255};
		imp = run(new ImagePlus("g", new ByteProcessor(3, 1, gray.clone())), "unknown");
		assertEquals(ImagePlus.GRAY8, imp.getType());
		assertArrayEquals(gray, (byte[]) imp.getProcessor().getPixels());
	}
}
