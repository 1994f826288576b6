package app.res;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {

	private static String[] keys;
	private static int[] packageIds;

	/**
	 * The binary search needs keys sorted and lower-cased. It returns -1 before the map is read or
	 * when the name is absent.
	 */
	private static int findPackage(String path) {
		if (keys == null) {
			return -1;
		}
		int left = 0;
		int right = keys.length - 1;
		while (left <= right) {
			int mid = (left + right) / 2;
			int flag = path.compareTo(keys[mid]);
			if (flag < 0) {
				right = mid - 1;
			} else {
				if (flag <= 0) {
					return packageIds[mid];
				}
				left = mid + 1;
			}
		}
		return -1;
	}

	/**
	 * The header is a short entry count followed by an ignored int. Any error, or a missing entry,
	 * gives null.
	 */
	private static byte[] readEntry(String packageFile, String entryName) {
		try {
			DataInputStream istream = new DataInputStream(packageFile.getClass()
					.getResourceAsStream(packageFile));
			int total = istream.readShort();
			istream.readInt();
			int length = 0;
			int skip = 0;
			boolean found = false;
			// entry table: name and length of each entry, data follows in the same order
			for (int i = 0; i < total; i++) {
				String n = istream.readUTF().toLowerCase();
				int l = istream.readInt();
				// Only entries before the match add to skip; with duplicate names the first one
				// wins.
				if (found) {
					continue;
				}
				if (n.equals(entryName)) {
					length = l;
					found = true;
				} else {
					skip += l;
				}
			}
			if (found) {
				byte[] data = new byte[length];
				// Data starts right after the table, so skipping the lengths of earlier entries
				// lands on this one.
				istream.skipBytes(skip);
				istream.readFully(data);
				istream.close();
				return data;
			}
			istream.close();
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] load(String path) {
		String orig = path.toLowerCase();
		// A resource at the exact path takes precedence over packed entries.
		byte[] data = readFully(orig);
		if (data != null) {
			return data;
		}
		if (keys == null) {
			try {
				DataInputStream istream = new DataInputStream(
						"/package_file_map.map".getClass()
								.getResourceAsStream("/package_file_map.map"));
				int count = istream.readInt();
				keys = new String[count];
				packageIds = new int[count];
				for (int i = 0; i < count; i++) {
					keys[i] = istream.readUTF().toLowerCase();
					packageIds[i] = istream.readByte() & 0xFF;
				}
				// sort by name so findPackage can use binary search
				for (int i = 0; i < count; i++) {
					for (int j = i + 1; j < count; j++) {
						if (keys[i].compareTo(keys[j]) > 0) {
							String s = keys[i];
							keys[i] = keys[j];
							keys[j] = s;
							int k = packageIds[i];
							packageIds[i] = packageIds[j];
							packageIds[j] = k;
						}
					}
				}
				istream.close();
			} catch (Exception e) {
				// Empty arrays mark the map as read, so a missing map is not retried on every
				// call.
				keys = new String[0];
				packageIds = new int[0];
			}
		}
		String name = orig;
		// Packages are keyed by file name alone, so equal names in different folders resolve to
		// the same entry.
		int i = orig.lastIndexOf('/');
		if (i >= 0) {
			name = name.substring(i + 1);
		}
		int packageId = findPackage(name);
		if (packageId >= 0) {
			// For example, package id 3 is read from "/package.pkg3".
			return readEntry(
					new StringBuffer().append("/package.pkg")
							.append(packageId).toString(), name);
		}
		return readFully(orig);
	}

	private static byte[] readFully(String filename) {
		String fullName = filename.toLowerCase();
		try {
			DataInputStream is = new DataInputStream(fullName.getClass()
					.getResourceAsStream(fullName));
			// A missing resource ends in the catch and yields null.
			byte[] data = new byte[is.available()];
			is.readFully(data);
			is.close();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static Image loadImage(String path, int color) {
		String fullName = path.toLowerCase();
		if (fullName.startsWith("/")) {
			fullName = fullName.substring(1);
		}
		String imageName = fullName;
		// Both "/Car.png" and "car" load "/car.png", with palette "/car.table".
		int i = fullName.indexOf(".png");
		if (i < 0) {
			fullName = new StringBuffer().append(fullName).append(".png")
					.toString();
		} else {
			imageName = imageName.substring(0, i);
		}
		String colorTableName = new StringBuffer().append(imageName)
				.append(".table").toString();
		byte[] imageData = load(new StringBuffer().append("/")
				.append(fullName).toString());
		// -1 skips recoloring; a null image makes either branch return null.
		if (color == -1) {
			try {
				return Image.createImage(imageData, 0, imageData.length);
			} catch (Exception e) {
				return null;
			}
		}
		try {
			byte[] colorTable = load(new StringBuffer().append("/")
					.append(colorTableName).toString());
			return applyPalette(imageData, colorTable, color);
		} catch (Exception ex) {
			return null;
		}
	}

	// Overwrites the PNG's PLTE chunk data with row colorIndex of the color table
	private static Image applyPalette(byte[] imageData, byte[] colorTable,
			int colorIndex) throws Exception {
		// The first table byte is the row count: 97 bytes with 4 rows give 24 bytes per row, and
		// row colorIndex starts at 1 + 24 * colorIndex.
		int tableSize = (colorTable.length - 1) / colorTable[0];
		int offset = -1;
		for (int i = 0; i < imageData.length; i++) {
			if (imageData[i] == 80 && imageData[i + 1] == 76
					&& imageData[i + 2] == 84 && imageData[i + 3] == 69) {
				// offset is the first data byte after "PLTE". With no such chunk it stays -1, the
				// write below throws, and loadImage returns null.
				offset = i + 4;
				break;
			}
		}
		for (int i = 0; i < tableSize; i++) {
			imageData[offset + i] = colorTable[i + tableSize * colorIndex + 1];
		}
		// the chunk's CRC must follow its new data, or the decoder refuses the image
		int chunkLength = (imageData[offset - 8] & 0xFF) << 24 | (imageData[offset - 7] & 0xFF) << 16
				| (imageData[offset - 6] & 0xFF) << 8 | imageData[offset - 5] & 0xFF;
		int crc = -1;
		// CRC-32 is computed over the chunk type and data, then written big-endian right after the
		// data.
		for (int i = offset - 4; i < offset + chunkLength; i++) {
			crc ^= imageData[i] & 0xFF;
			for (int k = 0; k < 8; k++) {
				crc = (crc >>> 1) ^ (0xEDB88320 & -(crc & 1));
			}
		}
		crc = ~crc;
		for (int i = 0; i < 4; i++) {
			imageData[offset + chunkLength + i] = (byte) (crc >>> (24 - 8 * i));
		}
		return Image.createImage(imageData, 0, imageData.length);
	}
}
