/*
 * Callback interface receiving a stream, single lines, a notice carrying a UrlFetcher, and an
 * integer error code.
 */
package unnamed;

import java.io.InputStream;

public interface DataHandler {
    public boolean handleStream(InputStream is);
    public boolean handleLine(String line);
    public void handleNotice(UrlFetcher caller);
    public void handleError(int error);
}
