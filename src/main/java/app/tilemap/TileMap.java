/*
 * Reads a ".m2d" resource into dimensions, point triples, int offsets, tile images, a byte opcode
 * stream and a looping flag. It then builds six downscaled copies of each tile named by an opcode
 * 6 or 7 instruction. Tiles come from TileImage.cache, so maps that name the same path share one
 * TileImage. readInstruction decodes one instruction at a time into a static buffer shared by all
 * maps. Callers must read the returned array and instructionLength before the next call, and step
 * the position by instructionLength.
 */
package app.tilemap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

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
    /**
     * Argument byte count per opcode, indexed by opcode minus one. Opcode 1 takes 3 argument bytes
     * and opcode 2 takes 4. Opcode 0 or any above 10 falls outside the table.
     */
    private static final int[] argCounts;
    
    public static void releaseMemory() {
        System.gc();
    }
    
    public TileMap(final String name) {
        this.load((this.name = name) + ".m2d");
    }
    
    private void buildScaledImages() {
        int[] instruction;
        // Each readInstruction call sets instructionLength, so n moves to the start of the next
        // instruction. A null result marks the end of the opcode bytes.
        for (int n = 0; (instruction = this.readInstruction(n)) != null; n += TileMap.instructionLength) {
            if (instruction[0] != 7 && instruction[0] != 6) {
                continue;
            }
            // The third argument byte is taken as an index into tiles.
            final TileImage tileImage = this.tiles[instruction[3]];
            final int width = tileImage.width;
            final int height = tileImage.height;
            final Image source = Image.createRGBImage(tileImage.pixels, width, height, true);
            final Image[] levels = new Image[6];
            // With height 60, step is 10 and the levels are 60, 50, 40, 30, 20 and 10 pixels tall.
            // Any height below 6 gives step 0, so every level is 1 pixel tall.
            final int step = height / 6;
            for (int i = 0; i < levels.length; ++i) {
                // each level is one sixth shorter than the previous, keeping the aspect ratio
                final int scaledHeight = Math.max(1, step * (6 - i));
                // With width 40 and height 60, level 1 is 50 tall and 50*40/60 = 33 wide.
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
                    // The integer part of y picks the source row. y starts at 0, so output row 0
                    // reads source row 0.
                    final int sourceRowStart = (y >> 16) * sourceWidth;
                    y += stepY;
                    int x = 0;
                    for (int col = 0; col < scaledWidth; ++col) {
                        final int sourceCol = x >> 16;
                        x += stepX;
                        scaled[col + rowStart] = sourcePixels[sourceCol + sourceRowStart];
                    }
                }
                levels[i] = Image.createRGBImage(scaled, scaledWidth, scaledHeight, true);
            }
            // The TileImage is shared through the cache, so another map or instruction that uses
            // the same tile replaces these levels with a new set.
            tileImage.levels = levels;
            this.ready = true;
        }
    }
    
    private void load(final String fileName) {
        try {
            final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(ResourceLoader.load("/" + fileName)));
            this.dimensions[0] = dataInputStream.readShort();
            this.dimensions[1] = dataInputStream.readShort();
            this.dimensions[2] = dataInputStream.readShort();
            // Points are stored flat, three shorts each.
            final short pointCount = dataInputStream.readShort();
            this.points = new short[pointCount * 3];
            for (int i = 0; i < pointCount * 3; ++i) {
                this.points[i] = dataInputStream.readShort();
            }
            final short offsetCount = dataInputStream.readShort();
            this.offsets = new int[offsetCount];
            for (int j = 0; j < offsetCount; ++j) {
                this.offsets[j] = dataInputStream.readInt();
            }
            final short tileCount = dataInputStream.readShort();
            this.tiles = new TileImage[tileCount];
            for (int k = 0; k < tileCount; ++k) {
                // Each tile name is a short length followed by that many bytes. Each byte is
                // widened to a char from 0 to 255, and "/" is put in front.
                final short length = dataInputStream.readShort();
                final byte[] bytes = new byte[length];
                final char[] chars = new char[length];
                dataInputStream.read(bytes);
                for (int l = 0; l < length; ++l) {
                    chars[l] = (char)(bytes[l] & 0xFF);
                }
                final String path = "/" + String.valueOf(chars);
                TileImage tile;
                // Because of this cache lookup, a path loads only once until TileImage.clearCache
                // replaces the table.
                if ((tile = (TileImage)TileImage.cache.get(path)) == null) {
                    tile = new TileImage(path);
                    TileImage.cache.put(path, tile);
                }
                this.tiles[k] = tile;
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
        // Masking gives an opcode from 0 to 255.
        final int opcode = this.opcodes[n] & 0xFF;
        TileMap.instructionLength = TileMap.argCounts[opcode - 1] + 1;
        TileMap.instruction[0] = opcode;
        for (int i = 1; i < TileMap.instructionLength; ++i) {
            TileMap.instruction[i] = (this.opcodes[n + i] & 0xFF);
        }
        return TileMap.instruction;
    }
    
    static {
        argCounts = new int[] { 3, 4, 5, 5, 5, 3, 3, 3, 3, 3 };
        // The longest instruction is 6 ints (opcode plus 5 arguments), so 16 slots are enough.
        TileMap.instruction = new int[16];
    }
}
