/*
 * Holds one screen's tracks and the navigation state over them, plus two nested helpers that
 * produce Playlist objects: PlaylistExpander builds one from resource arrays and RSS feeds, and
 * PlaylistFile saves one as JSON and restores it. Every move goes through step, which maps
 * currentIndex to a position in natural order or in the shuffled order array, moves one place and
 * maps the result back to an item index. The order array is redrawn whenever its length no longer
 * matches the item count. currentIndex is -1 when nothing is selected.
 */
package teldedor.radioafrique;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with its current index, its play order and its repeat mode. Shuffling never
 * reorders the items, whose indices the screens use; it draws a play order that advance and
 * previous follow.
 */
public class Playlist {

  public enum RepeatMode {
    OFF,
    ONE_TRACK,
    ALL_TRACKS
  }

  public enum ShuffleMode {
    SEQUENTIAL,
    SHUFFLE
  }

  /** MANUAL is a user's next or previous; AUTOMATIC is the end of a track. */
  public enum AdvanceReason {
    MANUAL,
    AUTOMATIC
  }

  /** AUTOMATIC lists play on to the next track; MANUAL lists (podcasts) stop after each one. */
  public enum PlaylistSource {
    AUTOMATIC,
    MANUAL
  }

  /** "Screen/playlist_N" */
  public String id;
  public String title;
  public String description;
  public String author;
  public String category;
  public String language;
  public String genre;
  public String subtitle;
  public String imageUrl;
  /** The asset sub-folder of the tracks: the part of the id before "/". */
  public String folder = "";
  public String activityClassName;
  /** The screen's name, the part of the id before "/"; screens look for it in class names. */
  public String activityKey = "";
  public PlaylistSource source = PlaylistSource.AUTOMATIC;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
  public List<AudioItem> items = new ArrayList<>();

  private int currentIndex = -1;
  /**
   * Used only in SHUFFLE mode: a permutation of item indices, drawn with the current track first.
   */
  private int[] order;

  public int size() {
    return items.size();
  }

  /** Null when the index is out of range. */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    // Stores any int without a range check; getCurrentItem then returns null for a value that is
    // out of range.
    currentIndex = index;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public boolean isCurrentIndex(int index) {
    return index == currentIndex;
  }

  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); i++)
      if (items.get(i).isSameItem(item))
        return i;
    return -1;
  }

  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); i++)
      if (items.get(i).uri.equals(uri))
        return i;
    return -1;
  }

  public String getUri(int index) {
    AudioItem item = getItem(index);
    return item == null ? null : item.uri;
  }

  /** Draws a new random play order that starts at the current track; the items keep their places. */
  public void shuffle() {
    List<Integer> shuffled = new ArrayList<>();
    for (int i = 0; i < items.size(); i++)
      if (i != currentIndex)
        shuffled.add(i);
    Collections.shuffle(shuffled);
    if (isValidIndex(currentIndex))
      shuffled.add(0, currentIndex);
    order = new int[shuffled.size()];
    for (int i = 0; i < order.length; i++)
      order[i] = shuffled.get(i);
  }

  /** The index delta steps away in play order; -1 past either end unless it wraps. */
  private int step(int delta, boolean wrap) {
    int n = items.size();
    // An empty list gives -1 whatever the wrap flag says.
    if (n == 0)
      return -1;
    boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
    // A missing order, or one drawn for a different item count, is redrawn here, which also moves
    // the current track to the front of the new order.
    if (shuffled && (order == null || order.length != n))
      shuffle();
    // If currentIndex is not found in order, for example when it is -1, position stays at
    // currentIndex, so a forward step from -1 lands on position 0.
    int position = currentIndex;
    if (shuffled)
      for (int i = 0; i < n; i++)
        if (order[i] == currentIndex)
          position = i;
    int next = position + delta;
    if (next < 0 || next >= n) {
      if (!wrap)
        return -1;
      // Adding n once brings any of these one-step results back into range: back from position 0
      // of 5 gives (-1 + 5) % 5 = 4, and forward from 4 gives 9 % 5 = 4 and then... see below;
      // more simply, forward from 4 gives 5 % 5 = 0.
      next = (next + n) % n;
    }
    // In shuffle mode the position is mapped back through order, so callers always receive an item
    // index, never a position.
    return shuffled ? order[next] : next;
  }

  /**
   * Moves to the next track. A manual move wraps around; at the end of a track the repeat mode
   * decides: ONE_TRACK stays, ALL_TRACKS wraps and OFF stops after the last one.
   *
   * @return false when there is no next track
   */
  public boolean advance(AdvanceReason reason) {
    // With ONE_TRACK, an automatic advance keeps currentIndex and only reports whether there is a
    // track to replay.
    if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK)
      return isValidIndex(currentIndex);
    // Wrapping is on for every manual move and for ALL_TRACKS. With OFF, an automatic advance from
    // the last of 3 items (position 2) reaches 3, which is out of range, so it returns false and
    // the index stays at 2.
    int next = step(1, reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    if (next == -1)
      return false;
    currentIndex = next;
    return true;
  }

  public void previous() {
    // Always wraps, whatever the repeat mode, and leaves the index unchanged when the list is
    // empty.
    int previous = step(-1, true);
    if (previous != -1)
      currentIndex = previous;
  }

  /** Same id: the same list, though perhaps another copy of it. */
  public boolean isSamePlaylist(Playlist other) {
    return other != null && id != null && id.equals(other.id);
  }

  /** This very object. */
  public boolean isSameObject(Object other) {
    return this == other;
  }

  /** Called before the screens compare playlists; there is nothing to prepare. */
  public static void prepareComparison() {
  }

  /** True when a track type names a feed, which has to be read over the network. */
  public static boolean isExpandable(Context context, int typesResId, int filesResId) {
    String[] types = context.getResources().getStringArray(typesResId);
    String[] files = context.getResources().getStringArray(filesResId);
    // Only the pairs present in both arrays are checked; the files array is read just for its
    // length.
    for (int i = 0; i < Math.min(types.length, files.length); i++)
      if (isFeed(types[i]))
        return true;
    return false;
  }

  static boolean isFeed(String type) {
    // Case and surrounding spaces are ignored, and null counts as not a feed.
    String t = type == null ? "" : type.trim().toLowerCase(Locale.US);
    return t.equals("feed") || t.equals("podcast") || t.equals("rss");
  }

  static AudioItem.TrackType parseType(String type) {
    // Anything other than "stream", including null or an unknown word, becomes FILE.
    return "stream".equalsIgnoreCase(type == null ? "" : type.trim()) ? AudioItem.TrackType.STREAM
        : AudioItem.TrackType.FILE;
  }

  private static String prefix(String id) {
    if (id == null)
      return "";
    // "Radio/playlist_2" gives "Radio"; an id without '/' is returned whole, and null gives an
    // empty string.
    int slash = id.indexOf('/');
    return slash < 0 ? id : id.substring(0, slash);
  }

  /**
   * Saves a playlist to, and reads it from, a JSON file in the app's private storage, with the
   * time it was saved. A missing file throws FileNotFoundException; bad content or a cancel ends
   * the load normally with hasFailed or isCancelled.
   */
  public static class PlaylistFile {

    public enum LoadState {
      PENDING,
      LOADING,
      SAVING,
      DONE,
      FAILED,
      CANCELLED
    }

    /** Written from the main thread to cancel. */
    public volatile LoadState state = LoadState.PENDING;
    /** When the file was saved, in epoch milliseconds. */
    public long timestamp;
    /**
     * Set by the constructor before a save or by a load; toPlaylist returns it and is null before
     * either.
     */
    private Playlist playlist;

    public PlaylistFile() {
    }

    public PlaylistFile(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    public boolean hasFailed() {
      return state == LoadState.FAILED;
    }

    public boolean isRunning() {
      return state == LoadState.LOADING || state == LoadState.SAVING;
    }

    public boolean isPending() {
      return state == LoadState.PENDING;
    }

    /** Moves to the new state unless a cancel came first. */
    private boolean moveTo(LoadState next) {
      // Once the state is CANCELLED this method never changes it, so a cancel holds even when a
      // later step tries to mark DONE or FAILED.
      synchronized (this) {
        if (state == LoadState.CANCELLED)
          return false;
        state = next;
        return true;
      }
    }

    public void load(Context context, String name) throws IOException {
      // A load on a cancelled file returns at once without error.
      if (!moveTo(LoadState.LOADING))
        return;
      String text;
      try (InputStream in = context.openFileInput(name)) {
        text = readAll(in);
      } catch (IOException e) {
        moveTo(LoadState.FAILED);
        throw e;
      }
      // Checked between reading and parsing, so a cancel skips the JSON work and leaves playlist
      // as it was.
      if (isCancelled())
        return;
      try {
        JSONObject json = new JSONObject(text);
        Playlist p = new Playlist();
        // timestamp and items are required, and a file without them throws JSONException and ends
        // FAILED; every other field falls back to its default.
        timestamp = json.getLong("timestamp");
        // save writes null fields through put, which leaves the key out, so an absent key here
        // comes back as null. folder and activityKey are not stored but are derived again from the
        // id.
        p.id = json.optString("id", null);
        p.title = json.optString("title", null);
        p.description = json.optString("description", null);
        p.author = json.optString("author", null);
        p.category = json.optString("category", null);
        p.imageUrl = json.optString("imageUrl", null);
        p.language = json.optString("language", null);
        p.genre = json.optString("genre", null);
        p.subtitle = json.optString("subtitle", null);
        p.activityClassName = json.optString("activityClassName", null);
        p.folder = p.activityKey = prefix(p.id);
        // An enum name the code doesn't know makes valueOf throw IllegalArgumentException, which
        // the catch below turns into FAILED.
        p.source = PlaylistSource.valueOf(json.optString("source", p.source.name()));
        p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", p.shuffleMode.name()));
        p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", p.repeatMode.name()));
        JSONArray array = json.getJSONArray("items");
        // A cancel stops the loop early; the partial playlist is still stored below, but the state
        // stays CANCELLED.
        for (int i = 0; i < array.length() && !isCancelled(); i++) {
          JSONObject o = array.getJSONObject(i);
          AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
              o.optString("description", null), AudioItem.TrackType.valueOf(o.optString("type", "FILE")));
          item.artist = o.optString("artist", null);
          item.album = o.optString("album", null);
          item.year = o.optString("year", null);
          item.date = o.optString("date", null);
          item.duration = o.optInt("duration");
          p.items.add(item);
        }
        // save always writes currentIndex, so a saved -1 comes back as -1; the fallback applies
        // only to a file without the key.
        p.currentIndex = json.optInt("currentIndex", p.items.isEmpty() ? -1 : 0);
        playlist = p;
        moveTo(LoadState.DONE);
      } catch (JSONException | IllegalArgumentException e) {
        moveTo(LoadState.FAILED);
      }
    }

    /**
     * The context is unused. The result is null until a load succeeds, unless the constructor was
     * given a playlist.
     */
    public Playlist toPlaylist(Context context) {
      return playlist;
    }

    public void save(Context context, String name) throws IOException {
      // Needs a playlist from the constructor, because the no-argument constructor leaves it null.
      if (!moveTo(LoadState.SAVING))
        return;
      Playlist p = playlist;
      try {
        JSONObject json = new JSONObject();
        timestamp = System.currentTimeMillis();
        json.put("timestamp", timestamp);
        json.put("id", p.id);
        json.put("title", p.title);
        json.put("description", p.description);
        json.put("author", p.author);
        json.put("category", p.category);
        json.put("imageUrl", p.imageUrl);
        json.put("language", p.language);
        json.put("genre", p.genre);
        json.put("subtitle", p.subtitle);
        json.put("activityClassName", p.activityClassName);
        json.put("source", p.source.name());
        json.put("shuffleMode", p.shuffleMode.name());
        json.put("repeatMode", p.repeatMode.name());
        json.put("currentIndex", p.currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : p.items) {
          JSONObject o = new JSONObject();
          o.put("uri", item.uri);
          o.put("title", item.title);
          o.put("description", item.description);
          o.put("type", item.type.name());
          o.put("artist", item.artist);
          o.put("album", item.album);
          o.put("year", item.year);
          o.put("date", item.date);
          o.put("duration", item.duration);
          array.put(o);
        }
        json.put("items", array);
        // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
          out.write(json.toString().getBytes("UTF-8"));
        }
        moveTo(LoadState.DONE);
      } catch (JSONException e) {
        moveTo(LoadState.FAILED);
        throw new IOException(e);
      } catch (IOException e) {
        moveTo(LoadState.FAILED);
        throw e;
      }
    }
  }

  /**
   * Builds a playlist from the four parallel string arrays of a screen (files, titles,
   * descriptions, types). withResources reads them on the main thread and takes each entry as a
   * track; expand, on a worker thread, also reads each feed entry over HTTP and takes its episodes.
   */
  public static class PlaylistExpander {

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    public String language;
    public String genre;
    public String subtitle;
    public String activityClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public List<AudioItem> items = new ArrayList<>();

    /**
     * Volatile because expand runs on a worker thread while the main thread polls isRunning and
     * isPending and calls cancel.
     */
    private volatile boolean running;
    private volatile boolean started;
    private volatile boolean cancelled;
    private boolean failed;
    /**
     * The feed connection in progress, kept so that cancel can disconnect it from another thread
     * and unblock a read.
     */
    private HttpURLConnection connection;

    public PlaylistExpander(Context context) {
    }

    public PlaylistExpander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    public void cancel() {
      cancelled = true;
      // Reads the field once into a local, since readFeed may set it to null at the same moment.
      HttpURLConnection c = connection;
      if (c != null)
        c.disconnect();
    }

    public boolean isCancelled() {
      return cancelled;
    }

    public boolean isRunning() {
      return running;
    }

    /**
     * Becomes false as soon as expand begins and stays false after it finishes, because started is
     * never reset.
     */
    public boolean isPending() {
      return !started && !cancelled;
    }

    public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
        int descriptionsResId, int typesResId) {
      String[] files = context.getResources().getStringArray(filesResId);
      String[] titles = context.getResources().getStringArray(titlesResId);
      String[] descriptions = context.getResources().getStringArray(descriptionsResId);
      String[] types = context.getResources().getStringArray(typesResId);
      // Only the length shared by all four arrays is used; extra entries in a longer array are
      // ignored.
      int n = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
      for (int i = 0; i < n; i++)
        if (!isFeed(types[i]))
          items.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(types[i])));
      return this;
    }

    /** A feed that can't be read, or no items at all, makes build return null. */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      // started makes build treat an empty result as a failure, while a list built by
      // withResources alone may be empty and still builds.
      started = true;
      running = true;
      try {
        int n = Math.min(Math.min(files.length, titles.length), Math.min(descriptions.length, types.length));
        // A cancel ends the loop between entries; a cancel that arrives during readFeed is caught
        // by that method's own checks.
        for (int i = 0; i < n && !cancelled; i++) {
          if (isFeed(types[i]))
            readFeed(files[i]);
          else
            items.add(new AudioItem(files[i], titles[i], descriptions[i], parseType(types[i])));
        }
      } catch (IOException | XmlPullParserException e) {
        // The first feed that fails stops the whole run; items gathered before it stay in the
        // list, but build then returns null.
        failed = true;
      } finally {
        running = false;
      }
      return this;
    }

    public Playlist build() {
      // For example, an expand whose only feed had no playable episodes leaves started set and the
      // list empty, so build gives null.
      if (failed || cancelled || (started && items.isEmpty()))
        return null;
      Playlist p = new Playlist();
      p.id = id;
      p.title = title;
      p.description = description;
      p.author = author;
      p.category = category;
      p.imageUrl = imageUrl;
      p.language = language;
      p.genre = genre;
      p.subtitle = subtitle;
      p.activityClassName = activityClassName;
      p.folder = p.activityKey = prefix(id);
      p.source = source;
      p.shuffleMode = shuffleMode;
      p.repeatMode = repeatMode;
      // The items are copied, so later changes to the expander's list don't reach the playlist.
      p.items = new ArrayList<>(items);
      p.currentIndex = p.items.isEmpty() ? -1 : 0;
      return p;
    }

    /** Reads an RSS 2.0 feed: the channel fills the empty playlist fields, each item is an episode. */
    private void readFeed(String url) throws IOException, XmlPullParserException {
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      // Published before connecting so that cancel can disconnect it; the check just after covers
      // a cancel that arrived before the publish.
      connection = c;
      if (cancelled)
        return;
      try {
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        // Reading the code makes the connection; a non-2xx answer becomes an IOException, which
        // marks the whole expand as failed.
        if (c.getResponseCode() / 100 != 2)
          throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
        XmlPullParser parser = Xml.newPullParser();
        try (InputStream in = c.getInputStream()) {
          // A null encoding lets the parser take the charset from the XML declaration.
          parser.setInput(in, null);
          AudioItem item = null;
          // item is the episode being read, null while in the channel. inImage marks a channel
          // image block whose url child holds the artwork.
          boolean inImage = false;
          for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
            String name = parser.getName();
            if (event == XmlPullParser.END_TAG) {
              // Only items with a non-empty enclosure URL are kept, so posts without audio drop
              // out.
              if ("item".equals(name) && item != null) {
                if (item.uri != null && item.uri.length() > 0)
                  items.add(item);
                item = null;
              } else if ("image".equals(name)) {
                inImage = false;
              }
              continue;
            }
            if (event != XmlPullParser.START_TAG)
              continue;
            if ("item".equals(name)) {
              // Starts with an empty uri, so an item without an enclosure fails the length test
              // when it ends.
              item = new AudioItem("", null, null, AudioItem.TrackType.FILE);
            } else if ("enclosure".equals(name) && item != null) {
              item.uri = parser.getAttributeValue(null, "url");
            } else if ("image".equals(name) && item == null) {
              String href = parser.getAttributeValue(null, "href");
              if (href != null && imageUrl == null)
                imageUrl = href;
              inImage = href == null;
            } else if ("category".equals(name) && item == null && category == null) {
              String text = parser.getAttributeValue(null, "text");
              category = text != null ? text : parser.nextText();
            } else if (item != null) {
              if ("title".equals(name))
                item.title = parser.nextText();
              else if ("description".equals(name))
                item.description = parser.nextText();
              else if ("pubDate".equals(name))
                item.date = parser.nextText();
              else if ("duration".equals(name))
                item.duration = parseDuration(parser.nextText());
            } else if (inImage) {
              if ("url".equals(name) && imageUrl == null)
                imageUrl = parser.nextText();
            } else if ("title".equals(name) && title == null) {
              title = parser.nextText();
            } else if ("description".equals(name) && description == null) {
              description = parser.nextText();
            } else if ("author".equals(name) && author == null) {
              author = parser.nextText();
            } else if ("language".equals(name) && language == null) {
              language = parser.nextText();
            }
          }
        }
      } finally {
        c.disconnect();
        // Cleared here so that cancel only ever reaches the connection of the feed currently being
        // read.
        connection = null;
      }
    }

    /** "h:mm:ss", "m:ss" or plain seconds. */
    private static int parseDuration(String text) {
      int seconds = 0;
      try {
        // Each ':' part multiplies the total so far by 60: "1:02:03" gives (1 × 60 + 2) × 60 + 3 =
        // 3723 and "45" gives 45. A part that is not a number, including empty text, gives 0.
        for (String part : text.trim().split(":"))
          seconds = seconds * 60 + Integer.parseInt(part.trim());
      } catch (NumberFormatException e) {
        return 0;
      }
      return seconds;
    }
  }

  /**
   * Reads the stream to its end and decodes it as UTF-8, the charset that save writes.
   */
  private static String readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = in.read(buffer)) != -1; )
      out.write(buffer, 0, n);
    return out.toString("UTF-8");
  }
}
