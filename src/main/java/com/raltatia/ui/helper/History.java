/*
 * Records which screen to reopen, along with that screen's IDs, in a private SharedPreferences
 * file, and later reopens that screen by starting the matching activity. Each setter writes a type
 * code under one shared key, plus any IDs or strings that screen needs, and replaces the previous
 * type. redirectHistory reads the type back, builds an Intent with the matching activity class and
 * extras, and starts it. getInstance keeps one instance per process. That instance holds the
 * context passed on first use, the lazily opened preferences, and a flag that lets redirectHistory
 * run at most once.
 */
package com.raltatia.ui.helper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.IntDef;

import com.raltatia.ui.channel.ChannelActivity;
import com.raltatia.ui.dvr.DvrLibraryActivity;
import com.raltatia.ui.dvr.DvrPlaybackActivity;
import com.raltatia.ui.model.DvrStatus;
import com.raltatia.ui.video.CategoryListingActivity;
import com.raltatia.ui.video.LatestEpisodesActivity;
import com.raltatia.ui.video.NetworksActivity;
import com.raltatia.ui.video.PopularContentActivity;
import com.raltatia.ui.video.TopLevelCategoriesActivity;
import com.raltatia.ui.video.VideoDetailsActivity;
import com.raltatia.ui.video.VideoPlaybackActivity;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Singleton design pattern class for History
 */

public class History {
	
	/**
	 * Type codes are stored as ints under HISTORY_PREFERENCES_TYPE. None of them equals 0, so the
	 * 0 default that redirectHistory reads back means no type is stored.
	 */
	public static final int HISTORY_TYPE_CHANNEL_GUIDE = 0x0101;//257
	public static final int HISTORY_TYPE_CHANNEL_LIST = 0x0102;//258
	public static final int HISTORY_TYPE_CHANNEL_PLAYER = 0x0103;//259
	public static final int HISTORY_TYPE_DVR = 0x0104;//260
	public static final int HISTORY_TYPE_DVR_ITEM_DETAILS = 0x0105;//261
	public static final int HISTORY_TYPE_DVR_ITEM_PLAYER = 0x0106;//262
	public static final int HISTORY_TYPE_VIDEO_LIBRARY_TOP_LEVEL_CATEGORIES = 0x0107;//263
	public static final int HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_CATEGORY = 0x0108;//264
	public static final int HISTORY_TYPE_VIDEO_LIBRARY_NETWORKS = 0x0109;//265
	public static final int HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_NETWORK = 0x0110;//272
	public static final int HISTORY_TYPE_VIDEO_LIBRARY_POPULAR_CONTENT = 0x0111;//273
	public static final int HISTORY_TYPE_VIDEO_LIBRARY_LATEST_EPISODES = 0x0112;//274
	public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_VIDEOS = 0x0114;//276
	public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_EPISODES = 0x0115;//277
	public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_VIDEOS = 0x0116;//278
	public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_EPISODES = 0x0117;//279
	public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_EPISODES = 0x0118;//280
	public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_LATEST_EPISODES = 0x0119;//281
	public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_SEARCH_RESULTS = 0x0120;//288
	public static final int HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_PLAYER = 0x0121;//289
	/**
	 * These are the preferences file name and the keys inside it. The category key is shared by
	 * category and network IDs, so whichever setter ran last decides which of the two it holds.
	 */
	public static final String HISTORY_PREFERENCES_FILE = "HistoryPreferences";
	public static final String HISTORY_PREFERENCES_TYPE = "history_type";
	public static final String HISTORY_PREFERENCES_CHANNEL_ID = "history_channel_id";
	public static final String HISTORY_PREFERENCES_DVR_SELECTED_TAB = "history_dvr_selected_tab";
	public static final String HISTORY_PREFERENCES_DVR_SELECTED_ITEM_ID = "history_dvr_selected_item_id";
	public static final String HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID = "history_video_library_video_id";
	public static final String HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID = "history_video_library_category_id";
	public static final String HISTORY_PREFERENCES_VIDEO_LIBRARY_SEARCH_QUERY = "history_video_library_search_query";
	/**
	 * Set by the first redirectHistory call and never cleared. Because getInstance hands out a
	 * single instance, every later call returns false without reading preferences.
	 */
	private boolean hasExecuted = false;
	private static History mInstance = null;
	/**
	 * This is the context given to the first getInstance call. It is used both to open the
	 * preferences file and to start activities.
	 */
	private Context mContext = null;
	/** The Shared Preference */
	private SharedPreferences mSettings;
	
	/**
	 * The constructor is private, so instances can only come from getInstance.
	 */
	private History(Context c) {
		mContext = c;
	}
	
	/**
	 * @return instance of {@link History} object
	 */
	public synchronized static History getInstance(Context c) {
		// synchronized keeps two threads from each creating an instance. Only the first caller's
		// context is stored; contexts passed on later calls are ignored.
		if (mInstance == null) {
			mInstance = new History(c);
		}
		return mInstance;
	}
	
	/**
	 * Set current history type to show the channel guide of {@link com.raltatia.ui.channel.ChannelActivity} on redirection
	 */
	public void setHistoryChannelGuide(){
		// apply() updates the in-memory preferences at once and writes the file in the background.
		// Only the type key changes here, so any IDs stored earlier stay in place.
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_CHANNEL_GUIDE);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show the channel list of {@link com.raltatia.ui.channel.ChannelActivity} on redirection
	 */
	public void setHistoryChannelList(){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_CHANNEL_LIST);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show the channel player of {@link com.raltatia.ui.channel.ChannelActivity} on redirection
	 */
	public void setHistoryChannelPlayer(){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_CHANNEL_PLAYER);
		preferencesEditor.apply();
	}

	/**
	 * Set current channel ID for redirection
	 * @param channelId number of the channel
	 */
	public void setHistoryChannelId(int channelId){
		// Writes only the channel ID and no type. None of the channel cases in redirectHistory
		// reads this key; it is read back only through getHistoryChannelId.
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_CHANNEL_ID, channelId);
		preferencesEditor.apply();
	}
	
	/**
	 * Get current channel ID for redirection
	 */
	public int getHistoryChannelId(){
		// Returns 0 when no channel ID has been stored.
		return this.getPreferences().getInt(HISTORY_PREFERENCES_CHANNEL_ID, 0);
	}
	
	/**
	 * Set current history type to show {@link com.raltatia.ui.video.TopLevelCategoriesActivity} on redirection
	 */
	public void setHistoryVideoLibraryTopLevelCategories(){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_TOP_LEVEL_CATEGORIES);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show {@link com.raltatia.ui.video.CategoryListingActivity} on redirection
	 * @param categoryId number of the category
	 */
	public void setHistoryVideoLibrarySpecificCategory(int categoryId){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		// Type and category ID go through one editor, so a single apply writes both together.
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_CATEGORY);
		preferencesEditor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, categoryId);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show {@link com.raltatia.ui.video.NetworksActivity} on redirection
	 */
	public void setHistoryVideoLibraryNetworks(){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_NETWORKS);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show {@link com.raltatia.ui.video.CategoryListingActivity} on redirection
	 * @param networkId number of the network
	 */
	public void setHistoryVideoLibrarySpecificNetwork(int networkId){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_NETWORK);
		// The network ID is stored under the category key. redirectHistory sends it as the
		// category_id extra to CategoryListingActivity, the same path a specific category takes.
		preferencesEditor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, networkId);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show {@link com.raltatia.ui.video.PopularContentActivity} on redirection
	 */
	public void setHistoryVideoLibraryPopularContent(){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_POPULAR_CONTENT);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show {@link com.raltatia.ui.video.LatestEpisodesActivity} on redirection
	 */
	public void setHistoryVideoLibraryLatestEpisodes(){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_LATEST_EPISODES);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show {@link com.raltatia.ui.video.VideoDetailsActivity} with all videos on redirection
	 * @param videoId number of the video
	 * @param categoryId number of the category
	 */
	public void setHistoryVideoLibraryVideoDetailsAllVideos(int videoId, int categoryId){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		// redirectHistory sends these two values back as the video_id and category_id extras.
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_VIDEOS);
		preferencesEditor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
		preferencesEditor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, categoryId);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show {@link com.raltatia.ui.video.VideoDetailsActivity} with all episodes on redirection
	 * @param videoId number of the video
	 * @param networkId number of the network
	 */
	public void setHistoryVideoLibraryVideoDetailsAllEpisodes(int videoId, int networkId){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_EPISODES);
		preferencesEditor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
		// The network ID shares the category key. For this type, redirectHistory sends it under
		// network_id instead of category_id.
		preferencesEditor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, networkId);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show {@link com.raltatia.ui.video.VideoDetailsActivity} with popular videos on redirection
	 * @param videoId number of the video
	 * @param categoryId number of the category
	 */
	public void setHistoryVideoLibraryVideoDetailsPopularTabVideos(int videoId, int categoryId){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_VIDEOS);
		preferencesEditor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
		// Same keys as the all-videos setter. The type code alone is what makes redirectHistory
		// add the popular_tab flag.
		preferencesEditor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, categoryId);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show {@link com.raltatia.ui.video.VideoDetailsActivity} with popular episodes on redirection
	 * @param videoId number of the video
	 * @param networkId number of the network
	 */
	public void setHistoryVideoLibraryVideoDetailsPopularTabEpisodes(int videoId, int networkId){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_EPISODES);
		preferencesEditor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
		// The network ID again goes under the category key. On redirect it is sent as network_id,
		// along with popular_tab.
		preferencesEditor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, networkId);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show {@link com.raltatia.ui.video.VideoDetailsActivity} with popular episodes on redirection
	 * @param videoId number of the video
	 */
	public void setHistoryVideoLibraryVideoDetailsPopularEpisodes(int videoId){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_EPISODES);
		// Only the video ID is written. The category key keeps whatever an earlier setter left
		// there, and redirectHistory ignores it for this type.
		preferencesEditor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show {@link com.raltatia.ui.video.VideoDetailsActivity} with latest episodes on redirection
	 * @param videoId number of the video
	 */
	public void setHistoryVideoLibraryVideoDetailsLatestEpisodes(int videoId){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_LATEST_EPISODES);
		// As with popular episodes, only the video ID is stored. The type code alone selects the
		// latest_episodes extra on redirect.
		preferencesEditor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show {@link com.raltatia.ui.video.VideoDetailsActivity} on redirection based on search results
	 * @param videoId number of the video
	 * @param searchQuery the input from the user
	 */
	public void setHistoryVideoLibraryVideoDetailsSearchResults(int videoId, String searchQuery){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_SEARCH_RESULTS);
		preferencesEditor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
		// Passing null to putString removes the key. redirectHistory then falls back to an empty
		// query.
		preferencesEditor.putString(HISTORY_PREFERENCES_VIDEO_LIBRARY_SEARCH_QUERY, searchQuery);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show {@link com.raltatia.ui.video.VideoPlaybackActivity} on redirection
	 */
	public void setHistoryVideoLibraryPlayer(int videoId){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_PLAYER);
		// The video ID key is shared by every video setter, so this overwrites the ID any of them
		// stored before.
		preferencesEditor.putInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, videoId);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show {@link com.raltatia.ui.dvr.DvrLibraryActivity} on redirection
	 */
	public void setHistoryDvrLibrary(String tab){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_DVR);
		// tab must be the name of a DvrStatus constant, because redirectHistory turns it back with
		// DvrStatus.valueOf. That call throws IllegalArgumentException for any other text.
		preferencesEditor.putString(HISTORY_PREFERENCES_DVR_SELECTED_TAB, tab);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show the selected item in {@link com.raltatia.ui.dvr.DvrLibraryActivity} on redirection
	 */
	public void setHistoryDvrLibraryItemDetails(int itemId){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_DVR_ITEM_DETAILS);
		// Only the item ID is written. A tab saved by an earlier setHistoryDvrLibrary call is
		// kept, and it is used as the fallback if this ID is not positive.
		preferencesEditor.putInt(HISTORY_PREFERENCES_DVR_SELECTED_ITEM_ID, itemId);
		preferencesEditor.apply();
	}
	
	/**
	 * Set current history type to show {@link com.raltatia.ui.dvr.DvrPlaybackActivity} on redirection
	 */
	public void setHistoryDvrLibraryPlayer(int itemId){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		preferencesEditor.putInt(HISTORY_PREFERENCES_TYPE, HISTORY_TYPE_DVR_ITEM_PLAYER);
		// This uses the same item key as the details setter, so each call replaces the other's ID.
		preferencesEditor.putInt(HISTORY_PREFERENCES_DVR_SELECTED_ITEM_ID, itemId);
		preferencesEditor.apply();
	}

	/**
	 * Clear the current history object
	 */
	public void clearHistory(){
		SharedPreferences.Editor preferencesEditor = this.getPreferencesEditor();
		// Only the type key is removed; IDs, tab and query remain. With no type, redirectHistory
		// reads 0, reaches the default case and returns false.
		preferencesEditor.remove(HISTORY_PREFERENCES_TYPE);
		preferencesEditor.apply();
	}

	/**
	 * Redirect to history
	 * @return has redirect been successful?
	 */
	public boolean redirectHistory(){
		// The flag is set before the switch, so even a call that finds no history uses up the one
		// redirect this instance allows.
		if(hasExecuted) return false;
		hasExecuted=true;
		Intent intent;
		// 0 is the default when no type is stored, and no type code equals 0, so that case goes to
		// default.
		switch (this.getPreferences().getInt(HISTORY_PREFERENCES_TYPE, 0)){
			case HISTORY_TYPE_CHANNEL_GUIDE:
				intent = new Intent(mContext, ChannelActivity.class);
				intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_GUIDE);
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_CHANNEL_LIST:
				intent = new Intent(mContext, ChannelActivity.class);
				intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_LIST);
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_CHANNEL_PLAYER:
				intent = new Intent(mContext, ChannelActivity.class);
				intent.putExtra(ChannelActivity.INITIAL_FRAGMENT, ChannelActivity.INITIAL_FRAGMENT_CHANNEL_PLAYER);
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_DVR:
				intent = new Intent(mContext, DvrLibraryActivity.class);
				// If no tab was stored, READY's own name is the default, so valueOf yields
				// DvrStatus.READY.
				intent.putExtra("selected_tab", DvrStatus.valueOf(this.getPreferences().getString(HISTORY_PREFERENCES_DVR_SELECTED_TAB, DvrStatus.READY.toString())));
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_DVR_ITEM_DETAILS:
				intent = new Intent(mContext, DvrLibraryActivity.class);
				int itemId = this.getPreferences().getInt(HISTORY_PREFERENCES_DVR_SELECTED_ITEM_ID, 0);
				// A stored ID of 0 or below, including the 0 default, falls back to opening the
				// library on the saved tab, the same as the HISTORY_TYPE_DVR case.
				if(itemId > 0){
					intent.putExtra("selected_dvr_item_id", itemId);
					mContext.startActivity(intent);
				} else {
					intent = new Intent(mContext, DvrLibraryActivity.class);
					intent.putExtra("selected_tab", DvrStatus.valueOf(this.getPreferences().getString(HISTORY_PREFERENCES_DVR_SELECTED_TAB, DvrStatus.READY.toString())));
					mContext.startActivity(intent);
				}
				return true;
			case HISTORY_TYPE_DVR_ITEM_PLAYER:
				// itemId reuses the variable declared in the previous case, since all switch cases
				// share one scope. Unlike the details case, a 0 ID is still sent here.
				itemId = this.getPreferences().getInt(HISTORY_PREFERENCES_DVR_SELECTED_ITEM_ID, 0);
				intent = new Intent(mContext, DvrPlaybackActivity.class);
				intent.putExtra("dvr_item_id", itemId);
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_VIDEO_LIBRARY_TOP_LEVEL_CATEGORIES:
				intent = new Intent(mContext, TopLevelCategoriesActivity.class);
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_CATEGORY:
				// categoryId is declared here and only reassigned by the later cases that use it.
				// The same holds for networkId and videoId further down.
				int categoryId = this.getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);
				intent = new Intent(mContext, CategoryListingActivity.class);
				intent.putExtra("category_id", categoryId);
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_VIDEO_LIBRARY_NETWORKS:
				intent = new Intent(mContext, NetworksActivity.class);
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_NETWORK:
				int networkId = this.getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);
				intent = new Intent(mContext, CategoryListingActivity.class);
				// The network ID is read from the category key and sent under the same category_id
				// extra that a specific category uses.
				intent.putExtra("category_id", networkId);
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_VIDEO_LIBRARY_POPULAR_CONTENT:
				intent = new Intent(mContext, PopularContentActivity.class);
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_VIDEO_LIBRARY_LATEST_EPISODES:
				intent = new Intent(mContext, LatestEpisodesActivity.class);
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_VIDEOS:
				// A missing video ID arrives as 0, because every read in these cases uses 0 as its
				// default.
				int videoId = this.getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);
				categoryId = this.getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);
				intent = new Intent(mContext, VideoDetailsActivity.class);
				intent.putExtra("video_id", videoId);
				intent.putExtra("category_id", categoryId);
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_EPISODES:
				videoId = this.getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);
				// The network ID is read from the shared category key but sent under network_id.
				// Example: after setHistoryVideoLibraryVideoDetailsAllEpisodes(5, 9), this sends
				// video_id 5 and network_id 9.
				networkId = this.getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);
				intent = new Intent(mContext, VideoDetailsActivity.class);
				intent.putExtra("video_id", videoId);
				intent.putExtra("network_id", networkId);
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_VIDEOS:
				videoId = this.getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);
				// For the popular-videos tab the shared key holds a category ID, which is sent
				// under "category_id".
				categoryId = this.getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);
				intent = new Intent(mContext, VideoDetailsActivity.class);
				intent.putExtra("video_id", videoId);
				intent.putExtra("category_id", categoryId);
				intent.putExtra("popular_tab", true);
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_EPISODES:
				videoId = this.getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);
				// Same reads as the all-episodes case; only the added popular_tab flag differs.
				networkId = this.getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_CATEGORY_ID, 0);
				intent = new Intent(mContext, VideoDetailsActivity.class);
				intent.putExtra("video_id", videoId);
				intent.putExtra("network_id", networkId);
				intent.putExtra("popular_tab", true);
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_EPISODES:
				videoId = this.getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);
				intent = new Intent(mContext, VideoDetailsActivity.class);
				intent.putExtra("video_id", videoId);
				// Only video_id and a flag are sent, so any stored category or network ID is left
				// unused for this type.
				intent.putExtra("popular_episodes", true);
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_LATEST_EPISODES:
				videoId = this.getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);
				intent = new Intent(mContext, VideoDetailsActivity.class);
				intent.putExtra("video_id", videoId);
				intent.putExtra("latest_episodes", true);
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_SEARCH_RESULTS:
				videoId = this.getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);
				// An empty string is the default when no query was stored.
				String searchQuery = this.getPreferences().getString(HISTORY_PREFERENCES_VIDEO_LIBRARY_SEARCH_QUERY, "");
				intent = new Intent(mContext, VideoDetailsActivity.class);
				intent.putExtra("video_id", videoId);
				intent.putExtra("search_query", searchQuery);
				mContext.startActivity(intent);
				return true;
			case HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_PLAYER:
				videoId = this.getPreferences().getInt(HISTORY_PREFERENCES_VIDEO_LIBRARY_VIDEO_ID, 0);
				intent = new Intent(mContext, VideoPlaybackActivity.class);
				// This is the only video case that starts VideoPlaybackActivity instead of
				// VideoDetailsActivity.
				intent.putExtra("video_id", videoId);
				mContext.startActivity(intent);
				return true;
			default:
				// Any unknown type, including the 0 read after clearHistory or before anything was
				// stored, starts nothing.
				return false;
		}
	}
	
	/**
	 * @return {@link SharedPreferences} object
	 */
	private SharedPreferences getPreferences(){
		// The preferences are opened once and cached in mSettings. Every reader and editor in this
		// class goes through here.
		if(mSettings==null){
			mSettings = mContext.getSharedPreferences(HISTORY_PREFERENCES_FILE, Context.MODE_PRIVATE);
		}
		return mSettings;
	}
	
	/**
	 * @return {@link SharedPreferences.Editor} object
	 */
	private SharedPreferences.Editor getPreferencesEditor(){
		// Returns a new Editor on each call. Nothing is written until the caller calls apply on
		// it.
		return this.getPreferences().edit();
	}

	@IntDef({
		HISTORY_TYPE_CHANNEL_GUIDE,
		HISTORY_TYPE_CHANNEL_LIST,
		HISTORY_TYPE_CHANNEL_PLAYER,
		HISTORY_TYPE_DVR,
		HISTORY_TYPE_DVR_ITEM_DETAILS,
		HISTORY_TYPE_DVR_ITEM_PLAYER,
		HISTORY_TYPE_VIDEO_LIBRARY_TOP_LEVEL_CATEGORIES,
		HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_CATEGORY,
		HISTORY_TYPE_VIDEO_LIBRARY_NETWORKS,
		HISTORY_TYPE_VIDEO_LIBRARY_SPECIFIC_NETWORK,
		HISTORY_TYPE_VIDEO_LIBRARY_POPULAR_CONTENT,
		HISTORY_TYPE_VIDEO_LIBRARY_LATEST_EPISODES,
		HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_VIDEOS,
		HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_ALL_EPISODES,
		HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_VIDEOS,
		HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_TAB_EPISODES,
		HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_POPULAR_EPISODES,
		HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_LATEST_EPISODES,
		HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_DETAILS_SEARCH_RESULTS,
		HISTORY_TYPE_VIDEO_LIBRARY_VIDEO_PLAYER
	})
	@Retention(RetentionPolicy.SOURCE)
	public @interface HistoryType {}

}
