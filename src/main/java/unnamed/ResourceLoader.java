/*
 * Static helpers that read application resources by absolute path: images, raw bytes, big-endian
 * short arrays, and images assembled from two length-prefixed chunks of a tagged file. The byte
 * and short loaders first count the resource's size by reading it through, then reopen it to fill
 * an exactly sized array. Also holds little-endian decoders and '#' placeholder filling for text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
    private static final byte[] readBuffer = new byte[4];
    /**
     * Length of the chunk readPngChunk read last, left here for loadPngImage.
     */
    private static int chunkLength;

    public static Image loadImage(String filePath)
    {
        Image image = null;

        try
        {
            image = Image.createImage("/" + filePath);
        }
        catch (Exception e)
        {
        }

        return image;
    }

    public static byte[] loadBytes(String filePath)
    {
        int length = resourceLength(filePath);
        byte[] data = new byte[length];

        try
        {
            // filePath.getClass() is just String's class, used as a handle for getResourceAsStream
            // with a leading slash.
            DataInputStream file = new DataInputStream(filePath.getClass()
                    .getResourceAsStream("/" + filePath));

            for (int i = 0; i < length; i++)
            {
                data[i] = file.readByte();
            }

            file.close();
        }
        catch (IOException e)
        {
        }

        return data;
    }
    
    /**
     * Reads two chunks into one 7000-byte buffer: chunk one at 33, chunk two right after it. The
     * last 33 bytes of chunk two are then copied to the front, and the image spans chunk one's
     * length plus chunk two's.
     */
    public static Image loadPngImage(int secondChunkOffset, int firstChunkOffset, String filePath)
    {
        try
        {
            final int tempBufferSize = 7000;
            byte[] data = new byte[tempBufferSize];
            
            // The first chunk goes after the 33 leading bytes of the buffer.
            readPngChunk(data, false, firstChunkOffset, 33, filePath);
            int dataOffset = 33 + chunkLength;
            
            // The second chunk follows the first one.
            readPngChunk(data, false, secondChunkOffset, dataOffset, filePath);
            // Lengths 1000 and 500 put chunk two at 1033 to 1532, so imageLength is 1500 and bytes
            // 1500 to 1532 move to 0 to 32.
            int imageLength = dataOffset + (chunkLength - 33);
            
            System.arraycopy(data, imageLength, data, 0, 33);
            
            Image image = Image.createImage(data, 0, imageLength);
            System.gc();
            
            return image;
        }
        catch (Exception e)
        {
        }
        
        return null;
    }

    private static byte[] readPngChunk(byte[] data, boolean allocate,
            int dataOffset, int offset, String filePath)
    {
        try {
            DataInputStream file = new DataInputStream(filePath.getClass()
                    .getResourceAsStream("/" + filePath));
            
            if (null == file)
            {
                return null;
            }
            
            file.read(readBuffer, 0, 4);
            
            if (!(new String(readBuffer, 0, 4).equals("SPNG")))
            {
                return null;
            }
            
            // Offsets count from the file start, and the 4-byte "SPNG" tag is already consumed,
            // hence minus 4. A chunk is a 4-byte little-endian length, then that many bytes.
            file.skip(dataOffset - 4);
            file.read(readBuffer, 0, 4);
            chunkLength = readInt(readBuffer, 0);
            
            if (allocate)
            {
                data = new byte[chunkLength];
            }
            
            file.readFully(data, offset, chunkLength);
            file.close();
        }
        catch (Exception e)
        {
            return null;
        }
        
        return data;
    }

    public static short[] loadShortArray(String filePath)
    {
        // DataInputStream reads shorts big-endian, and an odd trailing byte is ignored. On error
        // the partly filled array is still returned.
        int length = resourceLength(filePath) / 2;
        short[] data = new short[length];

        try
        {
            DataInputStream file = new DataInputStream(filePath.getClass()
                    .getResourceAsStream("/" + filePath));

            for (int i = 0; i < length; i++)
            {
                data[i] = file.readShort();
            }

            file.close();
        }
        catch (IOException e)
        {
            System.out.println("Error loadShortArray (" + filePath + ") : " + e);
        }

        return data;
    }

    private static int resourceLength(String filePath)
    {
        int length = 0;

        try
        {
            InputStream in = filePath.getClass().getResourceAsStream(
                    "/" + filePath);

            while (in.read() >= 0)
                length++;

            in.close();
        }
        catch (IOException e)
        {
        }

        return length;
    }

    public static final short readShort(byte[] src, int srcOffset)
    {
        // Little-endian: bytes 0x34, 0x12 give 0x1234, and values from 0x8000 up turn negative
        // through the cast.
        return (short) ((src[srcOffset] & 0xff) + ((src[srcOffset + 1] & 0xff) << 8));
    }

    private static int readInt(byte[] src, int srcOffset)
    {
        // Little-endian: bytes 0x10, 0x27, 0, 0 give 10000.
        return (src[srcOffset] & 0xff)
                + ((src[srcOffset + 1] & 0xff) << 8)
                + ((src[srcOffset + 2] & 0xff) << 16) + ((src[srcOffset + 3] & 0xff) << 24);
    }

    /**
     * The first '#' takes arg1 and the second arg2, where -1 means no value; once both are spent,
     * further '#' are dropped. "# of #" with 3 and 10 gives "3 of 10"; with arg1 -1 the first '#'
     * takes arg2.
     */
    public static String substitute(String s, int arg1, int arg2)
    {
        String result = "";

        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) == '#')
            {
                if (arg1 != -1)
                {
                    result += "" + arg1;
                    arg1 = -1;
                }
                else if (arg2 != -1)
                {
                    result += "" + arg2;
                    arg2 = -1;
                }
            }
            else
            {
                result += s.charAt(i);
            }
        }

        return result;
    }

    public static String replaceHashes(String s, String replacement)
    {
        String result = "";

        for (int i = 0; i < s.length(); i++)
        {
            if (s.charAt(i) == '#')
            {
                result += replacement;
            }
            else
            {
                result += s.charAt(i);
            }
        }

        return result;
    }
}
