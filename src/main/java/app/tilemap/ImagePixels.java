/*
 * Copies an image's ARGB pixels into a row-major int array, one entry per pixel.
 */
package app.tilemap;

import javax.microedition.lcdui.Image;

final class ImagePixels {
	static int[] toPixels(Image img) {
		int[] pixels = new int[img.getWidth() * img.getHeight()];
		img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return pixels;
	}
}
