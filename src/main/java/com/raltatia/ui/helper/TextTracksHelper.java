/*
 * Manages subtitle and closed-caption selection for an ExoPlayer instance through its
 * DefaultTrackSelector, and remembers a chosen track for each channel in private
 * SharedPreferences. Two private lookups find the first renderer that is of text type and has
 * track groups: one returns its index and the other its groups. The public track methods go
 * through them, so they all work on the same renderer. Tracks are addressed as (group, track)
 * pairs from getPairTrackList, which getTrackName labels and enableTextTrack turns into a
 * selection override. A saved choice is stored as JSON, and autoEnableTextTrack applies it again
 * only if the same renderer index and pair still exist.
 */
package com.raltatia.ui.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Pair;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class TextTracksHelper
{
    /**
     * Log tag used when saving a channel's choice fails.
     */
    private static final String TAG = TextTracksHelper.class.getName();
    /**
     * One preferences file is shared by the save, restore and remove methods, with one key per
     * channel built as "channel_" plus the id, so channel 7 is stored under "channel_7".
     */
    private static final String TEXT_TRACKS_HELPER_PREFERENCES_FILE = "TextTracksHelperPreferences";

    private DefaultTrackSelector trackSelector;
    private SimpleExoPlayer player;

    /**
     * Neither argument is checked for null, and the track methods use both, so they must belong to
     * the same player: the selector's renderer indexes are passed to player.getRendererType.
     */
    public TextTracksHelper (SimpleExoPlayer player, DefaultTrackSelector trackSelector)
    {
        this.player = player;
        this.trackSelector = trackSelector;
    }

    /**
     * @return index of the renderer that has text tracks, or -1 if there is none
     */
    private int getTextTrackIndex ()
    {
        // getCurrentMappedTrackInfo can be null until the first track is detected
        MappingTrackSelector.MappedTrackInfo currentMappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();

        // Null mapping info means tracks are not known yet; the method then returns -1, as it does
        // when no text renderer exists.
        if (currentMappedTrackInfo != null)
        {
            for (int rendererIndex = 0; rendererIndex < currentMappedTrackInfo.getRendererCount(); rendererIndex++)
            {
                // The loop returns the lowest matching index and skips a text renderer with no
                // groups; with video at 0, audio at 1 and text at 2, the result is 2.
                // getTrackGroups applies the same test in the same order, so both lookups name the
                // same renderer.
                if (
                    player.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT &&
                    currentMappedTrackInfo.getTrackGroups(rendererIndex).length > 0
                )
                {
                    return rendererIndex;
                }
            }
        }
        return -1;
    }

    public boolean hasTextTracks ()
    {
        // -1 is the only value meaning no text renderer is mapped.
        return (this.getTextTrackIndex() != -1);
    }

    public boolean textTracksEnabled ()
    {
        TrackGroupArray trackGroupArray = getTrackGroups();
        int textTrackIndex = getTextTrackIndex();

        // Both parameter checks are needed. enableTextTrack sets an override and clears the
        // disabled flag, while disableTextTracks does the opposite. A renderer that is enabled but
        // has no override, such as before any choice is made, also reports false.
        return (
            trackGroupArray != null && textTrackIndex != -1 &&
            !this.trackSelector.getParameters().getRendererDisabled(textTrackIndex) &&
            this.trackSelector.getParameters().getSelectionOverride(textTrackIndex, trackGroupArray) != null
        );
    }

    /**
     * Return all the text tracks available as (i, j) index pairs, meaning:
     * i = text group index
     * j = track in the group index
     * <p>
     * Example:
     * [ (0, 0), (1, 0) ]
     */
    public ArrayList<Pair<Integer,Integer>> getPairTrackList ()
    {
        // A list is returned even when mapping info is not available yet, in which case it is
        // empty, so callers can iterate without a null check.
        ArrayList<Pair<Integer,Integer>> trackList = new ArrayList<>();
        TrackGroupArray trackGroupArray = getTrackGroups();

        if (trackGroupArray != null)
        {
            // Pairs are added group by group in order; group 0 with two tracks and group 1 with
            // one track yields [(0,0), (0,1), (1,0)].
            for (int groupIndex=0; groupIndex < trackGroupArray.length; groupIndex++)
            {
                TrackGroup trackGroup = trackGroupArray.get(groupIndex);

                for (int trackIndex=0; trackIndex<trackGroup.length; trackIndex++)
                {
                    trackList.add(new Pair<>(groupIndex, trackIndex));
                }
            }
        }
        return trackList;
    }

    // Return the language name identified by the ISO 639-1 or 639-2 code, both accepted.
    public String getTrackName(Pair<Integer,Integer> pairTrack)
    {
        TrackGroupArray trackGroupArray = getTrackGroups();

        // "Unknown" is the label whenever no text renderer is mapped, whatever the pair.
        if (trackGroupArray == null)
        {
            return "Unknown";
        }

        // The indexes are unboxed from the Pair and not range-checked here, so they are expected
        // to come from getPairTrackList for the current mapping.
        int groupIndex = pairTrack.first;
        int trackIndex = pairTrack.second;
        TrackGroup trackGroup = trackGroupArray.get(groupIndex);
        Format track = trackGroup.getFormat(trackIndex);

        // Known codes map to fixed English names, and several codes can share a name: "en" and
        // "eng" both give English, and "he" and "iw" both give Hebrew.
        if (track.language != null && !track.language.isEmpty())
        {
            switch (track.language)
            {
                case "af":
                    return "Afrikaans";
                case "ar":
                    return "Arabic";
                case "az":
                    return "Azerbaijani";
                case "be":
                    return "Belarusian";
                case "bg":
                    return "Bulgarian";
                case "bn":
                    return "Bengali";
                case "bo":
                    return "Tibetan";
                case "bs":
                    return "Bosnian";
                case "ca":
                    return "Catalan";
                case "cs":
                    return "Czech";
                case "cy":
                    return "Welsh";
                case "da":
                    return "Danish";
                case "de":
                    return "German";
                case "el":
                    return "Modern Greek";
                case "en":
                    return "English";
                case "eng":
                    return "English";
                case "es":
                    return "Spanish";
                case "esp":
                    return "Spanish";
                case "spa":
                    return "Spanish";
                case "et":
                    return "Estonian";
                case "eu":
                    return "Basque";
                case "fa":
                    return "Persian";
                case "fi":
                    return "Finnish";
                case "fj":
                    return "Fijian";
                case "fo":
                    return "Faroese";
                case "fr":
                    return "French";
                case "fre":
                    return "French";
                case "ga":
                    return "Irish";
                case "gd":
                    return "Scottish Gaelic";
                case "gl":
                    return "Galician";
                case "he":
                    return "Hebrew";
                case "hi":
                    return "Hindi";
                case "hr":
                    return "Croatian";
                case "ht":
                    return "Haitian";
                case "hu":
                    return "Hungarian";
                case "hy":
                    return "Armenian";
                case "id":
                    return "Indonesian";
                case "in":
                    return "Indonesian";
                case "is":
                    return "Icelandic";
                case "it":
                    return "Italian";
                case "iw":
                    return "Hebrew";
                case "ja":
                    return "Japanese";
                case "ji":
                    return "Yiddish";
                case "ka":
                    return "Georgian";
                case "ko":
                    return "Korean";
                case "la":
                    return "Latin";
                case "lb":
                    return "Luxembourgish";
                case "lt":
                    return "Lithuanian";
                case "lv":
                    return "Latvian";
                case "mk":
                    return "Macedonian";
                case "ml":
                    return "Malayalam";
                case "mn":
                    return "Mongolian";
                case "mo":
                    return "Moldavian";
                case "ms":
                    return "Malay";
                case "mt":
                    return "Maltese";
                case "nl":
                    return "Dutch";
                case "no":
                    return "Norwegian";
                case "pa":
                    return "Panjabi";
                case "pl":
                    return "Polish";
                case "pt":
                    return "Portuguese";
                case "ro":
                    return "Romanian";
                case "ru":
                    return "Russian";
                case "sa":
                    return "Sanskrit";
                case "sh":
                    return "Serbo-Croatian";
                case "sk":
                    return "Slovak";
                case "sl":
                    return "Slovenian";
                case "sm":
                    return "Samoan";
                case "so":
                    return "Somali";
                case "sq":
                    return "Albanian";
                case "sr":
                    return "Serbian";
                case "sv":
                    return "Swedish";
                case "sw":
                    return "Swahili";
                case "ta":
                    return "Tamil";
                case "th":
                    return "Thai";
                case "tr":
                    return "Turkish";
                case "ty":
                    return "Tahitian";
                case "uk":
                    return "Ukrainian";
                case "vi":
                    return "Vietnamese";
                case "yi":
                    return "Yiddish";
                case "zh":
                    return "Chinese";
                case "zu":
                    return "Zulu";
                default:
                    // Any other code is shown with only its first letter upper-cased, so "ger"
                    // becomes "Ger" and "pt-br" becomes "Pt-br".
                    return Character.toUpperCase(track.language.charAt(0)) + track.language.substring(1);
            }
        }
        else
        {
            // "application/cea-608" is for closed captions
            if (track.sampleMimeType != null && track.sampleMimeType.equals("application/cea-608"))
            {
                // Numbering is trackIndex plus one, so track 0 shows as "Closed Captions 1".
                // groupIndex is not part of the label, so tracks at the same position in different
                // groups get the same name.
                return ("Closed Captions " + (trackIndex+1));
            }
            // Tracks with no language and any other MIME type use the same numbering; trackIndex 2
            // gives "Subtitle 3".
            return ("Subtitle " + (trackIndex+1));
        }
    }

    /**
     * Disable the currently selected text track to really stop the rendering. This allows to
     * do not display the subtitles over the player.
     */
    public void disableTextTracks ()
    {
        int textTrackIndex = this.getTextTrackIndex();

        // Without a mapped text renderer there is nothing to disable, and the parameters are left
        // unchanged.
        if (textTrackIndex != -1)
        {
            // Disabling the renderer stops rendering, and clearing its overrides drops the chosen
            // track, so textTracksEnabled and isTextTrackEnabled both report false afterwards.
            this.trackSelector.setParameters(this.trackSelector.buildUponParameters()
                .setRendererDisabled(textTrackIndex, true)
                .clearSelectionOverrides(textTrackIndex));
        }
    }

    /**
     * Enable a new text track and overwrite any previous state of currently selected tracks.
     *
     * @param pairGroupTrack pair of two indexes group and track
     */
    public void enableTextTrack (Pair<Integer,Integer> pairGroupTrack)
    {
        // getCurrentMappedTrackInfo can be null until the first track is detected
        TrackGroupArray trackGroupArray = getTrackGroups();
        // A missing group array or renderer index means tracks are not mapped yet; the call then
        // returns without changing any parameter.
        if (trackGroupArray == null)
        {
            return;
        }
        int textTrackIndex = getTextTrackIndex();
        if (textTrackIndex == -1)
        {
            return;
        }

        int groupIndex = pairGroupTrack.first;
        int trackIndex = pairGroupTrack.second;
        // The override built from groupIndex alone carries no tracks, so the appended array holds
        // only trackIndex; the pair (1, 0) gives {0}. The new override therefore selects a single
        // track and replaces any earlier choice for this renderer.
        int[] actualSelectedTracks = getTracksAdding(new DefaultTrackSelector.SelectionOverride(groupIndex), trackIndex);
        DefaultTrackSelector.SelectionOverride newSelectionOverride = new DefaultTrackSelector.SelectionOverride(groupIndex, actualSelectedTracks);

        // The disabled flag must be cleared as well, because disableTextTracks may have set it and
        // an override alone would not restart rendering. The override is keyed by the renderer
        // index and its current group array.
        this.trackSelector.setParameters(this.trackSelector.buildUponParameters()
            .setSelectionOverride(textTrackIndex, trackGroupArray, newSelectionOverride)
            .setRendererDisabled(textTrackIndex, false));
    }

    /**
     * Enables the text track stored for the channel, if it is still available.
     */
    public void autoEnableTextTrack (Context context, int channelId)
    {
        SharedPreferences preferences = context.getSharedPreferences(TEXT_TRACKS_HELPER_PREFERENCES_FILE, Context.MODE_PRIVATE);
        // A null default marks a channel with nothing saved, which leaves the current selection as
        // it is.
        String rawTextTrackStatus = preferences.getString("channel_" + channelId, null);

        if (rawTextTrackStatus == null)
        {
            return;
        }

        try
        {
            // org.json throws JSONException for malformed text or a missing key, and the catch
            // below then leaves the selection unchanged.
            JSONObject textTrackStatus = new JSONObject(rawTextTrackStatus);

            int textTrackIndex = textTrackStatus.getInt("textTrackIndex");
            int groupIndex = textTrackStatus.getInt("groupIndex");
            int trackIndex = textTrackStatus.getInt("trackIndex");
            int actualTextTrackIndex = getTextTrackIndex();

            // Group and track indexes only have meaning for the renderer they were saved with, so
            // a record whose renderer index differs from the current one is ignored.
            if (actualTextTrackIndex != -1 && textTrackIndex == actualTextTrackIndex)
            {
                ArrayList<Pair<Integer,Integer>> listPairs = getPairTrackList();

                // Scanning the current list confirms the saved pair still exists before it is
                // enabled. The Integer fields are unboxed against int, so == compares values, and
                // the loop stops at the first match.
                for (Pair<Integer,Integer> pairTrack : listPairs)
                {
                    if (pairTrack.first == groupIndex && pairTrack.second == trackIndex)
                    {
                        enableTextTrack(pairTrack);
                        break;
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // do nothing
        }
    }

    public void saveTextTrackAutoStatus (Context context, int channelId, Pair<Integer,Integer> pairTrack)
    {
        JSONObject textTrackStatus = new JSONObject();
        try
        {
            // Nothing is saved when no text renderer is mapped. The pair itself is not checked
            // against the current groups, so the caller must pass one from getPairTrackList.
            int textTrackIndex = getTextTrackIndex();

            if (textTrackIndex != -1)
            {
                int groupIndex = pairTrack.first;
                int trackIndex = pairTrack.second;
                // Saving renderer 2, group 1, track 0 stores
                // {"textTrackIndex":2,"groupIndex":1,"trackIndex":0}, the three keys
                // autoEnableTextTrack reads back.
                textTrackStatus.put("textTrackIndex", textTrackIndex);
                textTrackStatus.put("groupIndex", groupIndex);
                textTrackStatus.put("trackIndex", trackIndex);

                SharedPreferences preferences = context.getSharedPreferences(TEXT_TRACKS_HELPER_PREFERENCES_FILE, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("channel_" + channelId, textTrackStatus.toString());
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so no write result reaches this method.
                editor.apply();
            }
        }
        catch (JSONException jsonException)
        {
            // The failure is only logged, and any value saved earlier for the channel stays in
            // place.
            Log.w(TAG, "Could not save subtitle status for channel " + channelId + ": " + jsonException.getMessage(), jsonException);
        }
    }

    public void removeTextTrackAutoStatus (Context context, int channelId)
    {
        SharedPreferences preferences = context.getSharedPreferences(TEXT_TRACKS_HELPER_PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Once the key is removed, autoEnableTextTrack finds null for this channel and returns
        // without changing anything.
        editor.remove("channel_" + channelId);
        editor.apply();
    }

    public boolean isTextTrackEnabled (Pair<Integer,Integer> pairTrack)
    {
        TrackGroupArray trackGroupArray = getTrackGroups();
        if (trackGroupArray == null)
        {
            return false;
        }
        int textTrackIndex = getTextTrackIndex();
        if (textTrackIndex == -1)
        {
            return false;
        }

        // Only an explicit override counts as a selection. The disabled flag is not read here, but
        // disableTextTracks clears the override, so a disabled renderer still reports false.
        boolean isSelected = this.trackSelector.getParameters().hasSelectionOverride(textTrackIndex, trackGroupArray);

        if (!isSelected)
        {
            return false;
        }

        DefaultTrackSelector.SelectionOverride selectionOverride = this.trackSelector.getParameters().getSelectionOverride(textTrackIndex, trackGroupArray);

        // A match needs both the pair's group and one of the override's tracks; after
        // enableTextTrack with (1, 0), only the pair (1, 0) returns true.
        return (
            selectionOverride != null &&
            selectionOverride.groupIndex == pairTrack.first &&
            selectionOverride.containsTrack(pairTrack.second)
        );
    }

    private TrackGroupArray getTrackGroups ()
    {
        // The renderer test matches getTextTrackIndex, with the group count checked first, so this
        // returns the groups of the renderer that method finds, or null when mapping info is not
        // yet available.
        MappingTrackSelector.MappedTrackInfo currentMappedTrackInfo = this.trackSelector.getCurrentMappedTrackInfo();

        if (currentMappedTrackInfo == null)
        {
            return null;
        }

        for (int rendererIndex=0; rendererIndex < currentMappedTrackInfo.getRendererCount(); rendererIndex++)
        {
            TrackGroupArray trackGroupArray = currentMappedTrackInfo.getTrackGroups(rendererIndex);
            if (trackGroupArray.length > 0 && this.player.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT)
            {
                return trackGroupArray;
            }
        }
        return null;
    }

    /**
     * Returns a copy of override.tracks with addedTrackIndex appended. For example, tracks {3} with 5
     * added gives {3, 5}. The override passed in is not changed.
     */
    private static int[] getTracksAdding(DefaultTrackSelector.SelectionOverride override, int addedTrackIndex)
    {
        // An override with no tracks and an added index of 4 gives {4}, the case enableTextTrack
        // relies on.
        int[] original = override.tracks;
        int[] result = Arrays.copyOf(original, original.length + 1);
        result[result.length - 1] = addedTrackIndex;
        return result;
    }
}
