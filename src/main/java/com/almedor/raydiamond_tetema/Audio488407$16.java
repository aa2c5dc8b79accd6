package com.almedor.raydiamond_tetema;

/**
 * Messages with any other code are dropped and leave lastTrackInfoHtml unchanged.
 */
final class Audio488407$16 implements MetadataTask.ItemListener {
    final Audio488407 this$0;
    final AudioItem val$item;

    Audio488407$16(Audio488407 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(ItemResult result) {
        Audio488407.access$3300(this$0, val$item, result);
    }

    @Override
    public final void onMessage(String message, int code) {
        // only codes -3 and -1 keep the text
        if (code != -3 && code != -1) {
            return;
        }
        // A kept message replaces earlier text rather than being added to it.
        this$0.lastTrackInfoHtml = message;
    }
}
