/*
 * Receives the resolver's answers for one audio item of a Podcast25176. Ready track data goes,
 * together with that item, to the owner's access$2700, and a string that comes with result code -3
 * or -1 is kept in lastBadHtml.
 */
package teldedor.radioafrique;

final class Podcast25176$15 implements MediaResolver.ResolveCallback {
    final AudioItem val$item;
    final Podcast25176 this$0;

    Podcast25176$15(Podcast25176 paramPodcast25176, AudioItem paramAudioItem) {
        this.this$0 = paramPodcast25176;
        this.val$item = paramAudioItem;
    }

    @Override
    public final void onDataReady(TrackInfo paramTrackInfo) {
        Podcast25176.access$2700(this.this$0, this.val$item, paramTrackInfo);
    }

    @Override
    public final void onFileResult(String paramString, int paramInt) {
        // Any other code leaves lastBadHtml as it was.
        if ((-3 == paramInt) || (-1 == paramInt)) {
            this.this$0.lastBadHtml = paramString;
        }
    }
}
