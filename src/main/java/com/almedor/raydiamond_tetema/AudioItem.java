/*
 * Playlist track that carries its uri, display text, tags and TrackType between screens as a
 * Parcelable and to storage as JSON. The type decides what may be done with the uri. hasLink,
 * isRemote and isAsset group the four types, and isLiveStream marks streams that can't be
 * downloaded or seeked. Parcels and JSON store the type by its enum name, while fromName reads the
 * lower-case words of the track arrays.
 */
package com.almedor.raydiamond_tetema;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track of a playlist. The uri is a file name inside the playlist's asset folder (ASSET) or a
 * web link (REMOTE, STREAM, PLAYLIST).
 */
public class AudioItem implements Parcelable {

    /** The kinds of track the type words of the track arrays name. */
    public enum TrackType {
        /**
         * Each type has two spellings: the lower-case word read by fromName, and the enum name
         * used in JSON and parcels.
         */
        ASSET("asset"), REMOTE("remote"), STREAM("stream"), PLAYLIST("playlist");

        private final String word;

        TrackType(String word) {
            this.word = word;
        }

        /** A live stream has no end and no length, so it can't be downloaded or seeked. */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type for a word of the track-types array, case ignored. Throws for an unknown word. */
        public static TrackType fromName(String word) {
            for (TrackType type : values()) {
                // The word is trimmed first, so " Remote " gives REMOTE. A null word matches
                // nothing and ends in the exception.
                if (type.word.equalsIgnoreCase(word != null ? word.trim() : null)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + word);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A sentinel that matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** The uri is a web link. */
    public boolean hasLink() {
        // Only REMOTE and STREAM give true; ASSET and PLAYLIST give false.
        return this.type == TrackType.REMOTE || this.type == TrackType.STREAM;
    }

    /** A web file that can be downloaded (not a live stream). */
    public boolean isRemote() {
        // STREAM gives false, so a live stream is never treated as downloadable.
        return this.type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return this.type == TrackType.ASSET;
    }

    /** Same uri and title. */
    public boolean matches(AudioItem other) {
        // Description, type and tags are left out, so a track with new tags still matches, but a
        // retitled one does not.
        return other != null && equal(this.uri, other.uri) && equal(this.title, other.title);
    }

    /** Same uri, title, description and type; two nulls are equal. */
    public static boolean areEqual(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // artist, album and year are not compared.
        return a != null && b != null && a.matches(b)
                && equal(a.description, b.description) && a.type == b.type;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uri", this.uri);
        json.put("title", this.title);
        json.put("description", this.description);
        // Stored by enum name, such as "REMOTE", so fromJson reads it back with valueOf. A null
        // type is put as null, which removes the key, and fromJson then reads null back.
        json.put("type", this.type != null ? this.type.name() : null);
        json.put("artist", this.artist);
        json.put("album", this.album);
        json.put("year", this.year);
        return json;
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        String typeName = string(json, "type");
        AudioItem item = new AudioItem(string(json, "uri"), string(json, "title"),
                string(json, "description"), typeName != null ? TrackType.valueOf(typeName) : null);
        item.artist = string(json, "artist");
        item.album = string(json, "album");
        item.year = string(json, "year");
        return item;
    }

    /** The string under key, null when absent. */
    static String string(JSONObject json, String key) throws JSONException {
        // isNull is true both for a missing key and for a JSON null, so either one reads back as
        // null.
        return json.isNull(key) ? null : json.getString(key);
    }

    protected AudioItem(Parcel in) {
        // Fields are read in the order writeToParcel writes them; changing one order without the
        // other mixes up the fields.
        this.title = in.readString();
        this.uri = in.readString();
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
        this.description = in.readString();
        String typeName = in.readString();
        // A null type survives the round trip: writeToParcel writes null, and readString returns
        // it.
        this.type = typeName != null ? TrackType.valueOf(typeName) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.uri);
        dest.writeString(this.artist);
        dest.writeString(this.album);
        dest.writeString(this.year);
        dest.writeString(this.description);
        dest.writeString(this.type != null ? this.type.name() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
