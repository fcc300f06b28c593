package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TextResourceReader
{
    private InputStream resourceStream;
    private DataInputStream dataStream;
    private StringBuffer lineBuffer;
    

    public TextResourceReader(String sourceFile) throws IOException
    {
        // As with Class.getResourceAsStream, a name without a leading '/' is looked up relative to
        // this class's package.
        resourceStream = getClass().getResourceAsStream(sourceFile);

        if (resourceStream == null)
        {
            throw new RuntimeException("Couldn't create resource stream for file: " + sourceFile + ".");
        }
       
        dataStream = new DataInputStream(resourceStream);
        
        if (dataStream == null)
        {
            resourceStream.close();
            throw new RuntimeException("Couldn't create data input stream for file: " + sourceFile + ".");
        }

        lineBuffer = new StringBuffer(256);
    }

    // Reads a line ended by LF, by CR LF or by the end of the stream. Exception is thrown if
    // CR is followed by any other character.
    public final String readLine() throws IOException
    {
        // Each byte becomes one char, with no character decoding.
        int ch = 0;
        lineBuffer.delete(0, lineBuffer.length());

        // The last line may lack a terminator. At the end of the stream an empty string is
        // returned, the same as for an empty line.
        while ((ch = dataStream.read()) != -1 && ch != '\r' && ch != '\n')
        {
            lineBuffer.append((char)ch);
        }
        
        if (ch == '\r')
        {
            // A CR as the last byte makes this read throw EOFException.
            if ((ch = dataStream.readUnsignedByte()) != '\n')
            {
                close();
                throw new RuntimeException("Expected CR LF format, but after character '\\r' the character with code " + ch + " was found.");
            }
        }

        return lineBuffer.toString();
    }
    
    public final void close()
    {
        try
        {
            if (dataStream != null)
            {
                // Closing the data stream also closes the resource stream.
                dataStream.close();
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException( "IOException was thrown during closing data input stream." );
        }
    }
}
