package convert;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.plugin.Converter;
import ij.process.ImageProcessor;

/**
 * ImageJ plugin that converts the current image with the stock converter and then rescales gray
 * values, so a pixel keeps its fraction of the old type's full range in the new type.
 */
public class Upscale_Convert extends Converter{
	
	private int width;
	private int height;
	
	private ImagePlus imp;
	
	/** converts the current image and rescales its pixel values to the range of the new type */
	@Override
	public void convert(String theNewType) {
		this.imp = WindowManager.getCurrentImage();
		
		// Read before conversion, because the rescale needs the source range after the image has
		// changed type.
		int preType = imp.getType(); 
		
		if(theNewType.equals("double"))
		{
			// The stock converter has no "double" target. The 32-bit float result is normalized
			// afterwards.
			super.convert("32-bit"); // convert unknown "double" to "32-bit"
		}
		else
		{
			super.convert(theNewType);
		}
		
		int postType;
		
		if(theNewType.equals("8-bit"))
		{
			postType = ImagePlus.GRAY8;
		}
		else if(theNewType.equals("16-bit"))
		{
			postType = ImagePlus.GRAY16;
		}
		else if(theNewType.equals("32-bit"))
		{
			postType = ImagePlus.GRAY32;
		}
		else if(theNewType.equals("double"))
		{
			// Sentinel outside ImagePlus type codes. It selects processDouble below.
			postType = -1337; // 32-bit image holding values normalized to [0 : 1]
		}
		else
		{
			postType = -1; // just in case
		}
		
		System.out.println(preType + " " + postType);
		
		//Only upscale from gray image (indexed color image indicates a lut for colored pixels)
		if((preType == ImagePlus.GRAY8 || preType == ImagePlus.GRAY16 || preType == ImagePlus.GRAY32) &&
			(postType == ImagePlus.GRAY8 || postType == ImagePlus.GRAY16 || postType == ImagePlus.GRAY32 || postType == -1337))
		{
			// Taken after conversion, so the pixel array already has the new type's element type,
			// which matches the casts below.
			ImageProcessor ip = imp.getProcessor();
			width = ip.getWidth();
			height = ip.getHeight();
			
			int preOffset = 0;
			int postOffset = 0;
			
			//Get pre and post offset
			switch (preType)
			{
				// preOffset is the full-scale value of the source type, e.g. 255 for 8-bit and
				// 65535 for 16-bit.
				case ImagePlus.GRAY8:
					preOffset = (int)(Math.pow(2, 8) - 1);
					break;
				case ImagePlus.GRAY16:
					preOffset = (int)(Math.pow(2, 16) - 1);
					break;
				case ImagePlus.GRAY32:
					preOffset = (int)(Math.pow(2, 32) - 1);
					break;
			}
			
			// Each branch casts getPixels() to the array type of the converted image. The stock
			// converter already scales a wider type into the new range, so that range is the source.
			switch (postType)
			{
				case ImagePlus.GRAY8:
					postOffset = (int)(Math.pow(2, 8) - 1);
					process((byte[]) ip.getPixels(), Math.min(preOffset, postOffset), postOffset);
					break;
				case ImagePlus.GRAY16:
					postOffset = (int)(Math.pow(2, 16) - 1);
					process((short[]) ip.getPixels(), Math.min(preOffset, postOffset), postOffset);
					break;
				case ImagePlus.GRAY32:
					postOffset = (int)(Math.pow(2, 32) - 1);
					process((float[]) ip.getPixels(), preOffset, postOffset);
					break;	
				case -1337:
					postOffset = (int)(Math.pow(2, 32) - 1);
					processDouble((float[]) ip.getPixels(), preOffset, postOffset);
					break;
			}	
			// Show the new values, not the display range the stock converter left
			ip.resetMinAndMax();
			
			System.out.println(preOffset + " " + postOffset);
		}
		
		imp.updateAndRepaintWindow();
	}
	
	/**
	 * Divides by the source full scale only, giving values in [0 : 1]. For example, 8-bit 51
	 * becomes 51 / 255 = 0.2.
	 */
	public void processDouble(float[] pixels, int preOffset, int postOffset)
	{
		for (int y=0;y<height;y++)
		{
			for (int x=0;x<width;x++)
			{
				//Get original ratio
				double ratio = pixels[x + (y*width)] * 1.0 / preOffset;
				
				pixels[x + (y*width)] = (float) (ratio);
			}
		}
	}
	
	/**
	 * Scales each pixel by postOffset / preOffset. Pixels are indexed row-major as x + y*width.
	 */
	public void process(byte[] pixels, int preOffset, int postOffset)
	{
		for (int y=0;y<height;y++)
		{
			for (int x=0;x<width;x++)
			{
				// Normalize to [0 : 1]
				double ratio = (pixels[x + (y*width)] & 0xff) * 1.0 / preOffset;
				
				pixels[x + (y*width)] = (byte) (ratio * postOffset);
			}
		}
	}
	
	public void process(short[] pixels, int preOffset, int postOffset)
	{
		for (int y=0;y<height;y++)
		{
			for (int x=0;x<width;x++)
			{
				// Normalize to [0 : 1]
				double ratio = (pixels[x + (y*width)] & 0xffff) * 1.0 / preOffset;
				
				// For example, 8-bit 128 converted to 16-bit gives 128 / 255 * 65535 = 32896.
				pixels[x + (y*width)] = (short) (ratio * postOffset);
			}
		}
	}
	
	public void process(float[] pixels, int preOffset, int postOffset)
	{
		for (int y=0;y<height;y++)
		{
			for (int x=0;x<width;x++)
			{
				// Normalize to [0 : 1]
				double ratio = pixels[x + (y*width)] * 1.0 / preOffset;
				
				pixels[x + (y*width)] = (float) (ratio * postOffset);
				
				System.out.println(x + " " + (y*width) + " " + pixels[x + (y*width)]);
			}
		}
	}
	
	public void showAbout()
	{
		IJ.showMessage("ProcessPixels", "a template for processing each pixel of an image");
	}
	
	/** main method for debugging */
	public static void main(String[] args) {
		// set the plugins.dir property to make the plugin appear in the Plugins menu
		Class<?> clazz = Upscale_Convert.class;
		String url = clazz.getResource("/" + clazz.getName().replace('.', '/') + ".class").toString();
		// Strips the "file:" scheme and the class path to leave the directory above the package.
		String pluginsDir = url.substring("file:".length(), url.length() - clazz.getName().length() - ".class".length());
		System.setProperty("plugins.dir", pluginsDir);
		// start ImageJ
		new ImageJ();
		// open the image given as first argument, else the Clown sample
		ImagePlus image = IJ.openImage(args.length > 0 ? args[0] : "http://imagej.net/images/clown.jpg");
		image.show();
		IJ.run("8-bit");
		// run the plugin
		IJ.runPlugIn(clazz.getName(),"double");
	}
}
