/*
 * Checks how a Playlist chooses the next track. Each test builds its list through
 * PlaylistExpander.build(), then drives setCurrentIndex, advance and previous under the different
 * repeat and shuffle modes and reads back getCurrentIndex. AUTOMATIC advances follow the repeat
 * mode, while MANUAL advances and previous wrap around the list. Shuffle changes the order of play
 * but not the stored item order.
 */
package teldedor.radioafrique;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import org.junit.Test;

public class PlaylistTest {

  /**
   * Builds n FILE items whose URIs end in their index, 0 to n-1, so a test can tell from getUri
   * whether the stored order changed.
   */
  private static Playlist playlistOf(int n) {
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio181143/playlist_0", "t");
    for (int i = 0; i < n; i++)
      expander.items.add(new AudioItem("http://localhost/" + i, "t" + i, null, AudioItem.TrackType.FILE));
    return expander.build();
  }

  @Test
  public void repeatModesDecideWhatFollowsTheLastTrack() {
    Playlist p = playlistOf(3);
    p.setCurrentIndex(2);
    // At index 2 of 3 with repeat OFF, an automatic advance has nowhere to go: it returns false
    // and the index stays 2.
    assertFalse(p.advance(Playlist.AdvanceReason.AUTOMATIC));
    assertEquals(2, p.getCurrentIndex());

    p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
    assertEquals(2, p.getCurrentIndex());

    p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
    // ALL_TRACKS wraps past the end: from index 2 of 3 the next index is 0.
    assertEquals(0, p.getCurrentIndex());

    // A user's next and previous wrap whatever the repeat mode.
    p.repeatMode = Playlist.RepeatMode.OFF;
    p.previous();
    // With repeat OFF, previous from index 0 wraps back to 2, the last of the three.
    assertEquals(2, p.getCurrentIndex());
    assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, p.getCurrentIndex());
  }

  @Test
  public void shuffleVisitsEveryTrackOnceWithoutReorderingTheItems() {
    Playlist p = playlistOf(5);
    p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    p.shuffle();
    Set<Integer> seen = new HashSet<>();
    seen.add(p.getCurrentIndex());
    for (int i = 0; i < 4; i++) {
      // After the shuffled start, four automatic advances reach the other four tracks; a repeat
      // would leave fewer than 5 distinct indices in the set.
      assertTrue(p.advance(Playlist.AdvanceReason.AUTOMATIC));
      seen.add(p.getCurrentIndex());
    }
    assertEquals(5, seen.size());
    // Once all five have played and repeat is OFF, an automatic advance returns false.
    assertFalse(p.advance(Playlist.AdvanceReason.AUTOMATIC));
    int last = p.getCurrentIndex();
    p.previous();
    assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
    // Stepping back and then forward by hand must land on the same track again, so previous and
    // manual advance follow the same shuffled order.
    assertEquals(last, p.getCurrentIndex());
    for (int i = 0; i < 5; i++)
      assertEquals("http://localhost/" + i, p.getUri(i));
  }
}
