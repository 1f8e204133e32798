/*
 * Callback for one AudioItem's lookup: ready track info goes with the outer object and item to
 * access$3300, and status codes -3 and -1 keep their text in lastTrackInfoHtml.
 */
package teldedor.radioafrique;

final class Audio181143$16 implements MediaResolver.ResolveCallback {
    final Audio181143 outer;
    final AudioItem item;

    Audio181143$16(Audio181143 audio181143, AudioItem audioitem) {
        outer = audio181143;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo paramTrackInfo) {
        Audio181143.access$3300(outer, item, paramTrackInfo);
    }

    @Override
    public final void onStatusChanged(String paramString, int paramInt) {
        if (paramInt == -3 || paramInt == -1)
            outer.lastTrackInfoHtml = paramString;
    }
}
