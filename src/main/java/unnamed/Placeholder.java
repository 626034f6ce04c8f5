/*
 * Supplies a fixed "---" marker, both as bytes in the platform default encoding and as the
 * toString text.
 */
package unnamed;

import java.io.IOException;

public final class Placeholder 
{
	public Placeholder()
		throws IOException
	{}

    public static byte[] getMarkerBytes()
    {
        return "---".getBytes();
    }

    public final String toString() {
        return "---";
    }

}
