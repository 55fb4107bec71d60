/*
 * Reads an entire input stream into a string using a named charset.
 */
package leak.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.springframework.util.StreamUtils;

public class IOUtils {

    /**
     * An unknown or malformed charset name throws before anything is read, and the stream is left
     * open for the caller to close.
     */
    public static String toString(InputStream inputStream, String charsetName) throws IOException {
        return StreamUtils.copyToString(inputStream, Charset.forName(charsetName));
    }
}
