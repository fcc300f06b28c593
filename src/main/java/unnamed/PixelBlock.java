/*
 * Holds one terrain tile's pixel bytes with its bank index, orientation and atlas number; pixelAt
 * returns a raw signed byte.
 */
package unnamed;

public final class PixelBlock 
{
    public byte[] pixels;
    public byte bankIndex, orientation;

    public byte atlasID;
    
    public PixelBlock()
    {    
    }
    
    
    public PixelBlock(byte[] bmp, byte bankID, byte orientation, byte atlasID, int type)
    {
        this.pixels = bmp;
        this.bankIndex = bankID;
        this.orientation = orientation;
        this.atlasID = atlasID;
        
        // type is static, so the last block constructed sets it for all blocks.
        PixelBlock.type = (byte)type;
    }
    
    public static byte type;
         
    public final int pixelAt(int pixel)
    {
        return pixels[pixel];
    }
}
