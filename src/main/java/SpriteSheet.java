/*
 * Builds a set of frame images from a compact binary stream. The stream holds a header with the
 * frame count and frame size, then sheet-wide chunks, then for each frame an offset, its own
 * chunks and, for most frames, PNG data stored without its opening and closing bytes. Each frame
 * image is rebuilt by adding PNG_SIGNATURE, any shared extra data and PNG_END before
 * Image.createImage. A grid sheet stores only the first image, and every frame is cut out of it.
 * drawFrame and fillTiled then draw frames by 1-based number, using getFrameRect for the offset
 * and size of each frame's content inside the frame box.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
    private final static byte[] PNG_SIGNATURE = { (byte)-119, 80, 78, 71, 13, 10, 26, 10 };
    private final static byte[] PNG_END       = { 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte)-82, 'B', '`', (byte)-126 };
    
    public Image[] frames = null;
    /**
     * Holds {0, 0, width, height} of the full frame box; getFrameRect returns it for frames
     * without their own rectangle.
     */
    public short[] frameSize = null;
    /**
     * Per frame, {offsetX, offsetY, width, height} of the stored image inside the frame box, or
     * null when the image fills the box exactly.
     */
    public short[][] frameRects = null;
    /**
     * Per frame, the bounds from the frame's own 0x01 chunk, otherwise from the sheet-wide one.
     * The array stays null if no frame has either.
     */
    public short[][] frameBounds = null;
    public byte[][] frameExtras = null;
    public byte[] frameIds = null;
    public short[][] framePairs = null;
    public short[][][] frameOwnPairs = null;
    public int frameCount = 0;
    
    public short[] gridCell = null;
    
    public SpriteSheet(final InputStream src, final int unused) throws IOException
    {
        final DataInputStream dis = new DataInputStream(src);
        
        int chunkId, chunkSize;
        short[] rect = null;
        short[] frameRect = null;
        byte[] extra = null; // PNG chunk data shared by all frames, inserted after the header chunk
        int frameOffset = 0;
        int startFrameIdx = 0;
        
        // The frame count is one unsigned byte, so there are at most 255 frames; width and height
        // are unsigned 16-bit values.
        frameCount = dis.readUnsignedByte();
        frameSize = new short[] { 0, 0, (short)dis.readUnsignedShort(), (short)dis.readUnsignedShort() };
        
        // Sheet specific data
        final int sheetChunks = dis.readUnsignedByte();
        for (int i=0; i<sheetChunks; i++)
        {
            // Chunk ID
            chunkId = (byte)src.read();
            // Chunk size
            if (chunkId < 0)
            {
                // Negative chunk ids carry a two-byte size, and the others a one-byte size.
                chunkSize = dis.readUnsignedShort();
            }
            else
            {
                chunkSize = dis.readUnsignedByte();
            }
            
            // Cases 0x01 and 0x03 read a fixed 4 or 2 bytes, and case -1 reads its own count, none
            // of them using chunkSize. Case 0x05 consumes no data, so its size must be 0 for the
            // stream to stay aligned. Unknown ids are skipped by their size.
            switch (chunkId)
            {
                case 0x01:// global rectangle (for frames without their own)
                    rect = new short[]{ (short)dis.readUnsignedByte(), (short)dis.readUnsignedByte(), (short)dis.readUnsignedByte(), (short)dis.readUnsignedByte() };
                break;
                case 0x02:// coordinate pairs
                    framePairs = new short[chunkSize/2][2];
                    for (int r=0; r<framePairs.length; r++)
                    {
                        framePairs[r][0] = (short)dis.readUnsignedByte();
                        framePairs[r][1] = (short)dis.readUnsignedByte();
                    }
                break;
                case 0x03:// grid cell size
                    gridCell = new short[2];
                    gridCell[0] = (short)dis.readUnsignedByte();
                    gridCell[1] = (short)dis.readUnsignedByte();
                break;
                case -2:// shared PNG chunk data
                    extra = new byte[chunkSize];
                    dis.readFully(extra, 0, extra.length);
                break;
                case -1:// frame ids, each with optional extra bytes
                    final int ext = dis.readUnsignedByte();
                    // The entry count comes from the first data byte, not from chunkSize. An entry
                    // whose length byte is 0 gets a null extra.
                    frameIds = new byte[ext];
                    frameExtras = new byte[ext][];
                    int typeLen;
                    for (int r=0; r<ext; r++)
                    {
                        frameIds[r] = (byte)dis.readUnsignedByte();
                        typeLen = dis.readUnsignedByte();
                        if (typeLen <= 0)
                        {
                            frameExtras[r] = null;
                        }
                        else
                        {
                            frameExtras[r] = new byte[typeLen];
                            dis.readFully(frameExtras[r], 0, frameExtras[r].length);
                        }
                    }
                break;
                case 0x05:
                break;
                default:
                    dis.skip(chunkSize);
            }
        }
        
        frames = new Image[frameCount];
        Image sheet = null;
        frameRects = new short[frameCount][];
        
        for (int i=0; i<frameRects.length; i++)
        {
            frameRects[i] = null;
        }
        
        for (int i=0; i<frameCount; i++)
        {
            final short offX = (short)dis.readUnsignedByte();
            final short offY = (short)dis.readUnsignedByte();
            // A nonzero offset creates the frame's rectangle now; its width and height are filled
            // in later from chunk 0x04 or from the decoded image.
            if ((offX | offY) != 0)
            {
                frameRects[i] = new short[]{ offX, offY, 0, 0 };
            }
            frameRect = null;
            
            final int ext = dis.readUnsignedByte();
            for (int j=0; j<ext; j++)
            {
                // Chunk ID
                chunkId = (byte)src.read();
                // Chunk size
                if (chunkId < 0)
                {
                    chunkSize = dis.readUnsignedShort();
                }
                else
                {
                    chunkSize = dis.readUnsignedByte();
                }
                
                // In frame chunks, 0x01 sets this frame's bounds, 0x02 its own coordinate pairs,
                // and 0x04 its content width and height.
                switch (chunkId)
                {
                    case 0x01:
                        frameRect = new short[]{ (short)dis.readUnsignedByte(), (short)dis.readUnsignedByte(), (short)dis.readUnsignedByte(), (short)dis.readUnsignedByte() };
                    break;
                    case 0x02:
                        final short[][] prs = new short[chunkSize/2][2];
                        for (int k=0; k<prs.length; k++)
                        {
                            prs[k][0] = (short)dis.readUnsignedByte();
                            prs[k][1] = (short)dis.readUnsignedByte();
                        }
                        if (frameOwnPairs == null)
                        {
                            frameOwnPairs = new short[frameCount][][];
                            for (int k=0; k<frameOwnPairs.length; k++) frameOwnPairs[i] = null;
                        }
                        frameOwnPairs[i] = prs;
                    break;
                    case 0x04:
                        short width = (short)dis.readUnsignedByte();
                        short height = (short)dis.readUnsignedByte();
                        if (frameRects[i] == null)
                        {
                            frameRects[i] = new short[]{ 0, 0, width, height };
                        }
                        else
                        {
                            frameRects[i][2] = width;
                            frameRects[i][3] = height;
                        }
                    break;
                    default:
                        dis.skip(chunkSize);
                }
            }
            
            if (frameRect != null || rect != null)
            {
                if (frameBounds == null)
                {
                    frameBounds = new short[frameCount][];
                    for (int k=0; k<frameCount; k++) frameBounds[k] = null;
                }
                
                // A frame's own rectangle takes precedence over the sheet-wide one.
                frameBounds[i] = (frameRect != null ? frameRect : rect);
            }
            
            // Every frame has its own image, except grid-sheets which store only the first
            if (gridCell == null || i == 0)
            {
                // dataLen counts the stored bytes: the 25 header bytes plus the rest of the PNG
                // body.
                final int dataLen = dis.readInt();
                // Example: dataLen 200 with 40 extra bytes gives 200 + 8 + 12 + 40 = 260 bytes.
                // The signature sits at 0 to 7, the header at 8 to 32, the extra data at 33 to 72,
                // the remaining 175 stored bytes at 73 to 247 and PNG_END at 248 to 259.
                final byte[] imageData = new byte[dataLen + PNG_SIGNATURE.length + PNG_END.length + (extra != null ? extra.length : 0)];
                
                frameOffset = 0;
                System.arraycopy(PNG_SIGNATURE, 0, imageData, frameOffset, PNG_SIGNATURE.length);
                frameOffset += PNG_SIGNATURE.length;
                
                // Read the header chunk that follows the signature
                dis.readFully(imageData, frameOffset, 33-8);
                
                // 33 is where the header chunk ends in the rebuilt image; 33 - 8 = 25 of those
                // bytes come from the stream.
                frameOffset += (33-8);
                
                // Shared extra data must sit right after the header chunk, so it is spliced in
                // between the two reads.
                if (extra != null)
                {
                    System.arraycopy(extra, 0, imageData, frameOffset, extra.length);
                    frameOffset += extra.length;
                }
                
                dis.readFully(imageData, frameOffset, dataLen - (33-8));
                System.arraycopy(PNG_END, 0, imageData, frameOffset + (dataLen - (33-8)), PNG_END.length);
                
                frames[i] = Image.createImage(imageData, 0, imageData.length);
                
                // Outside grid sheets, a frame gets a rectangle whenever it has an offset or its
                // image size differs from frameSize. The decoded image size then overrides any
                // chunk 0x04 size. A frame that matches the box and has no offset keeps null and
                // is drawn with frameSize.
                if (gridCell == null && (frameRects[i] != null || frames[i].getWidth() != frameSize[2] || frames[i].getHeight() != frameSize[3]))
                {
                    if (frameRects[i] == null)
                    {
                        frameRects[i] = new short[]{ 0, 0, (short)frames[i].getWidth(), (short)frames[i].getHeight() };
                    }
                    else
                    {
                        frameRects[i][2] = (short)frames[i].getWidth();
                        frameRects[i][3] = (short)frames[i].getHeight();
                    }
                }
            }
        }
        
        // Special case for grid-sheets (created from the first frame)
        if (gridCell != null)
        {
            // sheet keeps the full image, because frames[0] is replaced by its own cell in the
            // first pass.
            sheet = frames[0];
            
            int col;
            for (int i=0; i<frameCount; i++)
            {
                // Frames fill cells row by row: with a 64-wide image and 16-wide cells there are 4
                // columns, so frame 5 comes from x 16, one cell height down. Every frame here
                // needs a rectangle, from an offset or a chunk 0x04, because its width and height
                // give the cut size.
                col = 0 + ((i%(sheet.getWidth()/gridCell[0])) * gridCell[0]);
                frameOffset = 0 + ((i/(sheet.getWidth()/gridCell[0])) * gridCell[1]);
                frames[i] = Image.createImage(sheet, col, frameOffset, frameRects[i][2], frameRects[i][3], 0);
            }
            
            // Cleared so that drawFrame treats the cut frames as one image per frame.
            gridCell = null;
        }
    }
    
    public final short[] getFrameRect(int frameNumber)
    {
        // Frame numbers are 1-based, and 0 means no frame, which gives an empty rectangle. A
        // negative number selects the same frame as its absolute value, so -3 and 3 both read
        // index 2. The stored array itself is returned, not a copy.
        if (frameNumber == 0) return new short[]{ 0,0,0,0 };
        if (frameNumber < 0) frameNumber = -frameNumber;
        frameNumber--;
        final short[] ret;
        if (frameRects != null && (ret = frameRects[frameNumber]) != null) return ret;
        return frameSize;
    }
    
    public final void fillTiled(final Graphics g, final int x, final int y, int frm, boolean scale, final int tx, final int ty)
    {
        // tx & ty limit the tile count; negative values fill to the left/up instead
        
        final int cr = g.getClipX() - x + g.getClipWidth();
        final int cb = g.getClipY() - y + g.getClipHeight();
        // Computes the tile index range that covers the clip, relative to x and y; integer
        // division truncates toward zero. Example: with width 16, x 0 and a clip from 0 with width
        // 40, cr = 40, frmXMin = -15/16 = 0 and frmXMax = 39/16 = 2, so tiles 0 to 2 cover pixels
        // 0 to 47.
        int frmXMin = (g.getClipX() - x - (frameSize[2]-1)) / frameSize[2], frmXMax;
        frmXMax = (cr-1) / frameSize[2];
        // A positive tx keeps tiles 0 to tx-1, and a negative tx keeps tiles tx to -1, left of x.
        // With tx 0, only the clip limits the range; ty works the same way vertically.
        if (tx > 0)
        {
            if (frmXMin<0) frmXMin = 0;
            if (frmXMax>tx-1) frmXMax = tx-1;
        }
        else if (tx<0)
        {
            if (frmXMin<tx) frmXMin = tx;
            if (frmXMax>-1) frmXMax = -1;
        }
        
        int frmYMin = (g.getClipY() - y - (frameSize[3]-1)) / frameSize[3], frmYMax;
        frmYMax = (cb-1) / frameSize[3];
        if (ty > 0)
        {
            if (frmYMin<0) frmYMin = 0;
            if (frmYMax>ty-1) frmYMax = ty-1;
        }
        else if (ty<0)
        {
            if (frmYMin<ty) frmYMin = ty;
            if (frmYMax>-1) frmYMax = -1;
        }
        
        for (int fy=frmYMin; fy<=frmYMax; fy++)
        {
            for (int fx=frmXMin; fx<=frmXMax; fx++)
            {
                drawFrame(g, x+(fx*frameSize[2]), y+(fy*frameSize[3]), frm, 0);
            }
        }
    }
    
    public final void drawFrame(final Graphics g, final int x, final int y, int frm, final int trans)
    {
        // Frame 0 draws nothing.
        if (frm == 0) return;
        
        final short[] rect = getFrameRect(frm);
        final Image src;
        int trfm = trans;
        
        if (frm<0)
        {
            // A negative frame number toggles the mirror: transform 0 becomes 2 and 2 becomes 0,
            // where 2 is Sprite.TRANS_MIRROR in drawRegion. Other transforms are kept as given. In
            // both cases the index is -frm - 1, so -3 uses frames[2].
            if (trfm == 0 || trfm == 2)
            {
                if (trfm == 2) trfm = 0;
                else if (trfm == 0) trfm = 2;
                
                frm = (-frm-1);
            }
            else
            {
                frm = (-frm-1);
            }
        }
        else
        {
            frm--;
        }
        src = frames[frm];
        
        // Sheets with one image per frame
        if (gridCell == null)
        {
            if (trfm != 0)
            {
                int tX=x, tY=y;
                // Transforms 3, 5 and 6 are placed so the content keeps its distance from the
                // opposite box edges. Example for transform 3 with a 32 by 32 box and rect {4, 2,
                // 20, 24}: tX = x + 32 - 24 = x + 8 and tY = y + 32 - 26 = y + 6. Transforms 5 and
                // 6 swap the axes, using the box height for x and the width for y. Other
                // transforms draw at x, y.
                switch (trfm)
                {
                    case 5:
                    case 6:
                        tX = x+(frameSize[3]-(rect[1]+rect[3]));
                        tY = y+(frameSize[2]-(rect[0]+rect[2]));
                        break;
                    case 3:
                        tX = x+(frameSize[2]-(rect[0]+rect[2]));
                        tY = y+(frameSize[3]-(rect[1]+rect[3]));
                        break;
                }
                
                g.drawRegion(src, 0, 0, rect[2], rect[3], trfm, tX, tY, 0);
            }
            else
            {
                // Anchor 0 is top-left, so the image lands at its offset inside the box.
                g.drawImage(src, x+rect[0], y+rect[1], 0);
            }
        }
        // Grid-based sheets
        else
        {
            // Finds the cell origin in the single image, row by row, with columns = image width /
            // cell width. With a transform, the x offset is mirrored from the box's right edge
            // while y keeps its offset.
            final int frmColumns = frames[0].getWidth() / gridCell[0];
            final int col = 0 + ((frm % frmColumns) * gridCell[0]);
            final int row = 0 + ((frm / frmColumns) * gridCell[1]);
            if (trfm != 0)
            {
                g.drawRegion(frames[0], col, row, rect[2], rect[3], trfm, x+(frameSize[2]-(rect[0]+rect[2])), y+rect[1], 0);
            }
            else
            {
                g.drawRegion(frames[0], col, row, rect[2], rect[3], 0, x+rect[0], y+rect[1], 0);
            }
        }
    }
}
