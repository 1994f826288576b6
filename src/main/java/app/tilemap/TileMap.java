package app.tilemap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import app.res.ResourceLoader;

public final class TileMap
{
    public String name;
    public static int instructionLength;
    private static int[] instruction;
    public boolean looping = true;
    public short[] dimensions = new short[3];
    public short[] points;
    public int[] offsets;
    public TileImage[] tiles;
    private byte[] opcodes;
    public boolean ready = false;
    private static final int[] argCounts;
    
    public static void releaseMemory() {
        new Hashtable();
        System.gc();
    }
    
    public TileMap(final String name) {
        this.load((this.name = name) + ".m2d");
    }
    
    private void buildScaledImages() {
        int[] instruction;
        for (int n = 0; (instruction = this.readInstruction(n)) != null; n += TileMap.instructionLength) {
            if (instruction[0] != 7 && instruction[0] != 6) {
                continue;
            }
            Math.abs(this.points[instruction[1] * 3 + 1] - this.points[instruction[2] * 3 + 1]);
            final TileImage tileImage = this.tiles[instruction[3]];
            final int width = tileImage.width;
            final int height = tileImage.height;
            final Image source = Image.createRGBImage(tileImage.pixels, width, height, true);
            final Image[] array = new Image[6];
            final int step = height / 6;
            for (int i = 0; i < array.length; ++i) {
                // each level is one sixth shorter than the previous, keeping the aspect ratio
                final int scaledHeight = Math.max(1, step * (6 - i));
                final int scaledWidth = Math.max(1, scaledHeight * width / height);
                final int sourceWidth = source.getWidth();
                final int sourceHeight = source.getHeight();
                final int[] scaled = new int[scaledWidth * scaledHeight];
                final int[] sourcePixels = ImagePixels.toPixels(source);
                // nearest-neighbour scaling with 16.16 fixed-point steps
                final int stepX = (sourceWidth << 16) / scaledWidth;
                final int stepY = (sourceHeight << 16) / scaledHeight;
                int y = 0;
                for (int row = 0; row < scaledHeight; ++row) {
                    final int rowStart = row * scaledWidth;
                    final int sourceRowStart = (y >> 16) * sourceWidth;
                    y += stepY;
                    int x = 0;
                    for (int col = 0; col < scaledWidth; ++col) {
                        final int sourceCol = x >> 16;
                        x += stepX;
                        scaled[col + rowStart] = sourcePixels[sourceCol + sourceRowStart];
                    }
                }
                array[i] = Image.createRGBImage(scaled, scaledWidth, scaledHeight, true);
            }
            tileImage.levels = array;
            this.ready = true;
        }
    }
    
    private void load(final String s) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.load("/" + s)));
            this.dimensions[0] = dataInputStream.readShort();
            this.dimensions[1] = dataInputStream.readShort();
            this.dimensions[2] = dataInputStream.readShort();
            final short short1 = dataInputStream.readShort();
            this.points = new short[short1 * 3];
            for (int i = 0; i < short1 * 3; ++i) {
                this.points[i] = dataInputStream.readShort();
            }
            final short short2 = dataInputStream.readShort();
            this.offsets = new int[short2];
            for (int j = 0; j < short2; ++j) {
                this.offsets[j] = dataInputStream.readInt();
            }
            final short short3 = dataInputStream.readShort();
            this.tiles = new TileImage[short3];
            for (int k = 0; k < short3; ++k) {
                final short length = dataInputStream.readShort();
                final byte[] b = new byte[length];
                final char[] array = new char[length];
                dataInputStream.read(b);
                for (int l = 0; l < length; ++l) {
                    array[l] = (char)(b[l] & 0xFF);
                }
                final TileImage[] tiles = this.tiles;
                final int n = k;
                final String string = "/" + String.valueOf(array);
                final Hashtable hashtable = TileImage.cache;
                TileImage single;
                if ((single = (TileImage)hashtable.get(string)) == null) {
                    single = new TileImage(string);
                    TileImage.cache.put(string, single);
                }
                tiles[n] = single;
            }
            this.opcodes = new byte[dataInputStream.readShort()];
            dataInputStream.read(this.opcodes);
            this.looping = (dataInputStream.readByte() != 0);
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        this.buildScaledImages();
    }
    
    public final int[] readInstruction(final int n) {
        if (n >= this.opcodes.length) {
            return null;
        }
        int n2 = this.opcodes[n + 0] & 0xFF;
        final int[] argCount = TileMap.argCounts;
        final int n3 = n2 - 1;
        TileMap.instructionLength = argCount[n3] + 1;
        TileMap.instruction[0] = n2;
        for (n2 = 1; n2 < TileMap.instructionLength; ++n2) {
            TileMap.instruction[n2] = (this.opcodes[n + n2] & 0xFF);
        }
        return TileMap.instruction;
    }
    
    static {
        new Hashtable();
        argCounts = new int[] { 3, 4, 5, 5, 5, 3, 3, 3, 3, 3 };
        TileMap.instruction = new int[16];
    }
}
