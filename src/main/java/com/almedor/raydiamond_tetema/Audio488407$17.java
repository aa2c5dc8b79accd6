package com.almedor.raydiamond_tetema;

final class Audio488407$17 implements TrackInfoCallback {
    final Audio488407 this$0;
    final AudioItem val$item;

    Audio488407$17(Audio488407 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Every track-info field is assigned before showDialog(2) is called.
        this$0.removeDialog(3);
        Audio488407.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // A null info still shows the dialog, with artist, album and year empty instead of values
        // left from an earlier track.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio488407.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio488407.access$5500(this$0);
        this$0.showDialog(2);
    }
}
