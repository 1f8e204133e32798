/*
 * Fills a TrackInfo for a stream: doInBackground fetches the host's status page, and parse turns
 * the text into numbers and a title for the callback. Every failure handled here, from a refused
 * connection to a field that is not a number, ends as TrackInfo.empty().
 */
package teldedor.radioafrique;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Track info of a live stream: the status line of its SHOUTcast server's /7.html page. A page that
 * can't be read or isn't a status line gives TrackInfo.empty().
 */
public class MediaResolver extends TrackInfoTask<String> {

  public MediaResolver(TrackInfoCallback callback) {
    super(callback);
  }

  @Override
  protected TrackInfo doInBackground(String... uris) {
    try {
      HttpURLConnection c = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
      try {
        c.setConnectTimeout(10000);
        c.setReadTimeout(10000);
        // A SHOUTcast v1 server answers other clients with the stream instead of the page.
        c.setRequestProperty("User-Agent", "Mozilla/5.0");
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
          return TrackInfo.empty();
        // The page is one short line; the cap stops at once should a stream come instead.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
          byte[] buffer = new byte[1024];
          // The size test runs before each write, so the kept text can pass 8192 bytes by up to
          // one 1024-byte buffer.
          for (int n; (n = in.read(buffer)) != -1 && out.size() < 8192; )
            out.write(buffer, 0, n);
        }
        return parse(out.toString("UTF-8"));
      } finally {
        c.disconnect();
      }
    } catch (IOException e) {
      return TrackInfo.empty();
    }
  }

  /**
   * Reads "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE"
   * inside the page's tags; the song title is the last field and may hold commas.
   */
  static TrackInfo parse(String html) {
    // Strips every tag, then splits into at most seven fields so commas stay inside the last one:
    // "<body>5,1,9,100,4,128,A, B</body>" gives bitrate 128 and title "A, B".
    String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7)
      return TrackInfo.empty();
    try {
      TrackInfo info = new TrackInfo();
      info.currentListeners = Integer.parseInt(fields[0].trim());
      info.online = Integer.parseInt(fields[1].trim());
      info.peakListeners = Integer.parseInt(fields[2].trim());
      info.maxListeners = Integer.parseInt(fields[3].trim());
      info.uniqueListeners = Integer.parseInt(fields[4].trim());
      info.bitrate = Integer.parseInt(fields[5].trim());
      info.streamTitle = fields[6].trim();
      return info;
    } catch (NumberFormatException e) {
      return TrackInfo.empty();
    }
  }
}
