package com.almedor.raydiamond_tetema;

final class Audio488407$18 implements Runnable {
    final Audio488407 this$0;
    final AudioItem val$item;

    Audio488407$18(Audio488407 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        // Same result as a null TrackInfo, except that access$5500 runs before the fields are
        // assigned instead of after.
        this$0.removeDialog(3);
        Audio488407.access$5300(this$0);
        Audio488407.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio488407.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
