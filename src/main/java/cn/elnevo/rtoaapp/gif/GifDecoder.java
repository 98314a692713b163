/*
 * Decodes a whole GIF stream in one read call into full-canvas ARGB bitmaps and a parallel list of
 * frame delays in milliseconds. readHeader takes the screen size and global color table, then
 * readContents walks the blocks. Graphic control extensions set disposal, transparency and delay
 * for the next image. Each image descriptor is LZW-decoded by decodeImageData and painted onto the
 * shared canvas array before a copy is stored. The previous frame's disposal is applied just
 * before the next frame is drawn, and frames and delays are only filled once read returns.
 */
package cn.elnevo.rtoaapp.gif;

import android.graphics.Bitmap;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * GIF解码：把GIF（GIF87a/89a）解成逐帧的完整画面和每帧的显示时间
 */
public class GifDecoder {
    /**
     * Status codes returned by read; STATUS_OPEN_ERROR is used only for a null stream.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;
    /**
     * Size of the LZW code table, matching the 12-bit code limit of the GIF format.
     */
    private static final int MAX_STACK_SIZE = 4096;

    private InputStream in;
    private int status;
    private int width, height;
    private int[] gct;                  //全局颜色表
    /**
     * Canvas of width*height ARGB pixels indexed as y*width+x; it carries over from frame to frame
     * so each frame is drawn on top of the previous result.
     */
    private int[] image;                //当前画面
    private int[] saved;                //处置方式3时恢复用的画面
    private final ArrayList<Bitmap> frames = new ArrayList<>();
    private final ArrayList<Integer> delays = new ArrayList<>();
    //图形控制扩展
    private int dispose, lastDispose;
    private boolean transparency;
    private int transIndex;
    private int delay;
    private int lx, ly, lw, lh;         //上一帧区域
    /**
     * Holds one data sub-block; its length byte can't exceed 255, so 256 bytes always suffice.
     */
    private final byte[] block = new byte[256];
    /**
     * Set when LZW decoding consumed the zero-length terminator or hit the end of the stream,
     * telling readImage whether sub-blocks remain to be skipped.
     */
    private boolean blockEnd;

    public int read(InputStream is) {
        // Results are cleared first so an instance can be reused, and a null stream returns
        // STATUS_OPEN_ERROR without further work.
        frames.clear();
        delays.clear();
        status = STATUS_OK;
        if (is == null) {
            return status = STATUS_OPEN_ERROR;
        }
        in = is instanceof BufferedInputStream ? is : new BufferedInputStream(is);
        try {
            readHeader();
            if (status == STATUS_OK) {
                readContents();
            }
        } catch (IOException | RuntimeException e) {
            status = STATUS_FORMAT_ERROR;
        }
        try {
            // The stream is closed whether parsing succeeded or failed.
            in.close();
        } catch (IOException ignored) {
        }
        // A stream with no image block counts as a format error even if every block parsed
        // cleanly.
        if (frames.isEmpty()) {
            status = STATUS_FORMAT_ERROR;
        }
        return status;
    }

    public int getFrameCount() {
        return frames.size();
    }

    public Bitmap getFrame(int n) {
        // Out-of-range indexes give null rather than throwing.
        return n >= 0 && n < frames.size() ? frames.get(n) : null;
    }

    /**
     * 第n帧的显示时间（毫秒）
     */
    public int getDelay(int n) {
        // Out-of-range indexes give -1 rather than throwing.
        return n >= 0 && n < delays.size() ? delays.get(n) : -1;
    }

    private void readHeader() throws IOException {
        StringBuilder id = new StringBuilder();
        // The six header bytes are the "GIF" signature and a three-character version, but only the
        // signature is checked.
        for (int i = 0; i < 6; i++) {
            id.append((char) read());
        }
        if (!id.toString().startsWith("GIF")) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        width = readShort();
        height = readShort();
        int packed = read();
        read();                         //背景色
        read();                         //像素宽高比
        if ((packed & 0x80) != 0) {
            // The 0x80 bit flags a global color table with 2 << (packed & 7) entries, so low bits
            // 7 give 256 entries and 0 gives 2.
            gct = readColorTable(2 << (packed & 7));
        }
        // Allocated once from the header size; a new int array is all 0, which is fully
        // transparent.
        image = new int[width * height];
    }

    private void readContents() throws IOException {
        while (status == STATUS_OK) {
            int code = read();
            // Per the GIF format, 0x2C starts an image, 0x21 an extension, with 0xF9 marking
            // graphic control, and 0x3B is the trailer. Other extensions are skipped through their
            // sub-blocks, end of stream ends the loop like the trailer, 0 bytes are passed over,
            // and any other byte stops with STATUS_FORMAT_ERROR.
            if (code == 0x2C) {
                readImage();
            } else if (code == 0x21) {
                if (read() == 0xF9) {
                    readGraphicControl();
                } else {
                    skip();
                }
            } else if (code == 0x3B || code == -1) {
                return;
            } else if (code != 0) {
                status = STATUS_FORMAT_ERROR;
            }
        }
    }

    private void readGraphicControl() throws IOException {
        read();                         //块大小
        int packed = read();
        // Disposal sits in bits 2 to 4 and transparency in bit 0, so a packed byte of 0x09 gives
        // dispose 2 with transparency on.
        dispose = (packed & 0x1C) >> 2;
        transparency = (packed & 1) != 0;
        // The stored value is in hundredths of a second, so 5 becomes 50 ms; readImage later lifts
        // anything under 20 ms to 100, so 1 (10 ms) plays as 100 while 2 (20 ms) stays 20.
        delay = readShort() * 10;
        transIndex = read();
        read();                         //块结束
    }

    private void readImage() throws IOException {
        int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
        int packed = read();
        boolean interlace = (packed & 0x40) != 0;
        // A local color table replaces the global one for this frame only; with neither present
        // the frame can't be colored and decoding stops with STATUS_FORMAT_ERROR.
        int[] act = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : gct;
        if (act == null) {
            status = STATUS_FORMAT_ERROR;
            return;
        }
        byte[] pixels = decodeImageData(iw * ih);
        // If decoding stopped before the terminator, the remaining sub-blocks are consumed so the
        // next read starts at a block introducer.
        if (!blockEnd) {
            skip();
        }
        // 按上一帧的处置方式处理画面
        if (lastDispose == 2) {
            // Method 2 clears the previous frame's rectangle to transparent; method 3 restores the
            // canvas saved before that frame was drawn.
            fill(lx, ly, lw, lh);
        } else if (lastDispose == 3 && saved != null) {
            System.arraycopy(saved, 0, image, 0, image.length);
        }
        if (dispose == 3) {
            // The snapshot is taken after the previous disposal but before drawing, so restoring
            // it later removes exactly this frame.
            saved = image.clone();
        }
        // Interlaced rows come in four passes: rows 0, 8, 16 and so on, then 4, 12 and so on, then
        // 2, 6 and so on, then the odd rows. For ih 5 the data rows land on rows 0, 4, 2, 1, 3.
        int pass = 1, inc = 8, line = 0;
        for (int i = 0; i < ih; i++) {
            int row = i;
            if (interlace) {
                // A while loop rather than an if, so passes that have no rows in a short image are
                // skipped over.
                while (line >= ih && pass < 4) {
                    pass++;
                    line = pass == 2 ? 4 : pass == 3 ? 2 : 1;
                    inc = pass == 2 ? 8 : pass == 3 ? 4 : 2;
                }
                row = line;
                line += inc;
            }
            int y = iy + row;
            // Rows and columns falling outside the canvas are dropped, so a frame larger than the
            // screen is clipped.
            if (y >= height) {
                continue;
            }
            for (int x = 0; x < iw && ix + x < width; x++) {
                int index = pixels[i * iw + x] & 0xFF;
                // A transparent index leaves the canvas pixel as it was, letting the previous
                // frame show through.
                if (!(transparency && index == transIndex)) {
                    image[y * width + ix + x] = act[index];
                }
            }
        }
        // The bitmap is built from a copy of the colors, so later drawing on image doesn't change
        // stored frames.
        frames.add(Bitmap.createBitmap(image, width, height, Bitmap.Config.ARGB_8888));
        // 与浏览器一致：过短的间隔按100毫秒
        delays.add(delay < 20 ? 100 : delay);
        // Disposal and the frame rectangle are remembered for the next image, and the control
        // values are reset so an image without its own graphic control block gets no transparency,
        // no disposal and the 100 ms default.
        lastDispose = dispose;
        lx = ix;
        ly = iy;
        lw = iw;
        lh = ih;
        dispose = 0;
        transparency = false;
        delay = 0;
    }

    private void fill(int x0, int y0, int w, int h) {
        // Clipped to the canvas bounds; 0 is fully transparent black.
        for (int y = y0; y < y0 + h && y < height; y++) {
            for (int x = x0; x < x0 + w && x < width; x++) {
                image[y * width + x] = 0;
            }
        }
    }

    // LZW解码
    private byte[] decodeImageData(int npix) throws IOException {
        // Pixel indexes to return; positions not reached when the data stops early keep index 0.
        byte[] pixels = new byte[npix];
        // Each table code stands for the string of its prefix code plus one suffix byte; stack
        // collects a string back to front so it can be popped in order.
        short[] prefix = new short[MAX_STACK_SIZE];
        byte[] suffix = new byte[MAX_STACK_SIZE];
        byte[] stack = new byte[MAX_STACK_SIZE + 1];
        // The minimum code size byte sets the special codes: for 8, clear is 256, end is 257, the
        // first free code is 258 and codes start 9 bits wide with mask 511.
        int dataSize = read();
        int clear = 1 << dataSize;
        int end = clear + 1;
        int available = clear + 2;
        int codeSize = dataSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int old = -1, first = 0;
        // Codes below clear are single-byte roots that stand for themselves.
        for (int code = 0; code < clear; code++) {
            suffix[code] = (byte) code;
        }
        int datum = 0, bits = 0, count = 0, bi = 0, top = 0, pi = 0;
        blockEnd = false;
        // Each pass emits one pixel popped from stack, so a new code is read only once the
        // previous string is used up.
        while (pi < npix) {
            if (top == 0) {
                // Codes are packed least significant bit first, so each new byte is shifted above
                // the bits already held in datum.
                if (bits < codeSize) {
                    if (count == 0) {
                        count = readBlock();
                        // A zero length or end of stream means no data is left; blockEnd records
                        // that the terminator is already used up.
                        if (count <= 0) {
                            blockEnd = true;
                            break;
                        }
                        bi = 0;
                    }
                    datum += (block[bi++] & 0xFF) << bits;
                    bits += 8;
                    count--;
                    continue;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                // The end code or a code beyond the next free slot ends decoding, and the
                // remaining pixels keep index 0.
                if (code > available || code == end) {
                    break;
                }
                if (code == clear) {
                    // A clear code resets the code width and empties the table back to the roots.
                    codeSize = dataSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    old = -1;
                    continue;
                }
                // The first code after a clear is a root, so it is output directly and becomes old
                // without adding a table entry.
                if (old == -1) {
                    stack[top++] = suffix[code];
                    old = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                // A code equal to the next free slot is not in the table yet; its string is old's
                // string plus old's first byte, so that byte is pushed first and old is expanded
                // below it.
                if (code == available) {
                    stack[top++] = (byte) first;
                    code = old;
                }
                // Walking the prefix chain pushes suffixes until a root is reached, so the string
                // lands reversed on stack and pops out in order.
                while (code > clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xFF;
                stack[top++] = (byte) first;
                // Each new entry is old's string plus the first byte of the current one, added
                // only while the table has room. When available reaches a power of two, such as
                // 512 with mask 511, the width grows one bit and the mask becomes 1023. Growth
                // stops at 12 bits since it needs available below 4096.
                if (available < MAX_STACK_SIZE) {
                    prefix[available] = (short) old;
                    suffix[available] = (byte) first;
                    available++;
                    if ((available & codeMask) == 0 && available < MAX_STACK_SIZE) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                old = inCode;
            }
            pixels[pi++] = stack[--top];
        }
        return pixels;
    }

    private int[] readColorTable(int n) throws IOException {
        int[] table = new int[n];
        for (int i = 0; i < n; i++) {
            // Entries are stored as red, green and blue bytes with alpha forced opaque, so bytes
            // 0x12, 0x34, 0x56 give 0xFF123456.
            table[i] = 0xFF000000 | (read() << 16) | (read() << 8) | read();
        }
        return table;
    }

    private int readBlock() throws IOException {
        // A zero-length terminator or end of stream is returned unchanged so callers can stop on
        // any value of 0 or less.
        int n = read();
        if (n <= 0) {
            return n;
        }
        int total = 0;
        // InputStream.read may return fewer bytes than asked, so it loops until the block is full;
        // end of stream mid-block throws, and read turns that into STATUS_FORMAT_ERROR.
        while (total < n) {
            int count = in.read(block, total, n - total);
            if (count == -1) {
                throw new IOException("GIF数据不完整");
            }
            total += count;
        }
        return n;
    }

    private void skip() throws IOException {
        // Consumes sub-blocks up to and including the terminator, or until end of stream.
        while (readBlock() > 0) {
        }
    }

    private int read() throws IOException {
        // Returns -1 at end of stream, which readContents treats like the trailer.
        return in.read();
    }

    private int readShort() throws IOException {
        // GIF stores 16-bit values low byte first, so bytes 0x40 and 0x01 give 320.
        return read() | (read() << 8);
    }
}
