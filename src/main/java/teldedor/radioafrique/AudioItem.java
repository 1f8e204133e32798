/*
 * A parcelable track record whose uri decides where it plays from: by prefix it is remote or
 * local, and otherwise, when non-empty, an asset. Two tracks are the same when their uris are
 * equal, except that the shared EMPTY instance never matches anything, itself included.
 */
package teldedor.radioafrique;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a remote URL, a local file, or a file name under the
 * playlist's asset folder; it is also the key of the download cache.
 */
public class AudioItem implements Parcelable {

  /** A live stream plays as it comes; a file has a length and can be downloaded. */
  public enum TrackType {
    STREAM,
    FILE;

    public boolean isLive() {
      return this == STREAM;
    }
  }

  /**
   * Returned by empty() and compared by reference elsewhere.
   */
  private static final AudioItem EMPTY = new AudioItem();

  public String uri = "";
  public String title;
  public String description;
  public String artist;
  public String album;
  public String year;
  /** The publication date as the feed gives it; DateParser reads it. */
  public String date;
  /** In seconds; 0 when unknown. */
  public int duration;
  public TrackType type = TrackType.FILE;

  public AudioItem() {
  }

  public AudioItem(String uri, String title, String description, TrackType type) {
    // A null uri becomes "", so the prefix checks below never meet null.
    this.uri = uri == null ? "" : uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  public static AudioItem empty() {
    return EMPTY;
  }

  public boolean isRemote() {
    return uri.startsWith("http://") || uri.startsWith("https://");
  }

  public boolean isLocal() {
    return uri.startsWith("/") || uri.startsWith("file://") || uri.startsWith("content://");
  }

  public boolean isAsset() {
    return uri.length() > 0 && !isRemote() && !isLocal();
  }

  public boolean isStream() {
    return type.isLive();
  }

  public boolean isSameItem(AudioItem other) {
    // Two empty items never count as the same, even though both have the uri "".
    return other != null && this != EMPTY && other != EMPTY && uri.equals(other.uri);
  }

  public static boolean areSame(AudioItem a, AudioItem b) {
    return a != null && a.isSameItem(b);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The read order in CREATOR must match this write order field for field.
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
    out.writeString(date);
    out.writeInt(duration);
    out.writeString(type.name());
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      // The type is passed as null here and then set from the parcel's last string, where valueOf
      // reads back the name written above.
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      item.date = in.readString();
      item.duration = in.readInt();
      item.type = TrackType.valueOf(in.readString());
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
