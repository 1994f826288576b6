/*
 * Loads one image by path through ResourceLoader and keeps its pixel array, width and height. The
 * static cache holds these by path for every map. pendingPalette gives the palette for the next
 * load only.
 */
package app.tilemap;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import app.res.ResourceLoader;

public final class TileImage {
	public Image levels[];
	public int pixels[];
	public int width;
	public int height;

	public static Hashtable cache = new Hashtable();
	public static int pendingPalette = -1;

	public static void clearCache() {
		cache = new Hashtable();
		System.gc();
	}

	public TileImage(String path) {
		Image img = null;

		if (pendingPalette != -1) {
			img = ResourceLoader.loadImage(path, pendingPalette);
			// Cleared here so that the palette applies to this one load and later tiles load with
			// -1.
			pendingPalette = -1;
		} else
			img = ResourceLoader.loadImage(path, -1);

		this.width = img.getWidth();
		this.height = img.getHeight();
		this.pixels = ImagePixels.toPixels(img);
	}
}
