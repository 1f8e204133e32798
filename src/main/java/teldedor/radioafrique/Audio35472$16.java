/*
 * Receives the result of resolving an item's audio data: a result is passed to the activity's
 * showTrackInfo with the captured item, and for two error codes the returned HTML is kept on the
 * activity.
 */
package teldedor.radioafrique;

final class Audio35472$16 implements AudioDataLoader.DataListener {
    final Audio35472 activity;
    final AudioItem val$item;

    Audio35472$16(Audio35472 activity, AudioItem audioItem) {
        this.activity = activity;
        this.val$item = audioItem;
    }

    @Override
    public final void onResolved(AudioData data) {
        Audio35472.showTrackInfo(this.activity, this.val$item, data);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Other error codes leave lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
