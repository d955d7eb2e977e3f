/*
 * Lets the user pick a sound and turns stored sound strings back into playable sources, display
 * names and audio streams. An instance drives the picking UI: showPicker offers built-in tones or
 * a system file chooser, and showRingtoneDialog fills a previewing single-choice list from
 * loadRingtones. The chosen string is saved under the key given to showPicker, either in that
 * dialog or, for chooser results, through saveSelectedUri. Static helpers map an unset placeholder
 * to the system default, derive names or paths from document, content and file URIs, open a
 * MediaPlayer source through several fallbacks, and map preference entries to stream types for
 * PClockService's players.
 */
package wan.pclock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.widget.BaseAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class RingtonePicker {
	Context context;
	Preference preference;
	PreferenceScreen summaryScreen, rootScreen;
	/**
	 * Opened by loadRingtones and closed by whichever of the list dialog's back-out, OK or Cancel
	 * handlers runs.
	 */
	Cursor cursor;
	/**
	 * Preview player, created with the picker and reset, not released, whenever the list dialog
	 * closes.
	 */
	MediaPlayer player = null;
	/**
	 * Parallel arrays filled by loadRingtones: titles[i] is the text shown for row i and uris[i]
	 * is the string saved when that row is chosen.
	 */
	String[] uris;
	String[] titles;
	/**
	 * Row picked in the open list dialog, or -1 while nothing is picked; the OK handler saves only
	 * when this is not -1.
	 */
	int selectedIndex = -1;
	/**
	 * Preference key that the chosen sound is written under. showPicker sets it, so showPicker
	 * must run before either save path.
	 */
	String key;
	boolean screensBound;
	/**
	 * Set after a sound is saved; nothing in this class clears it.
	 */
	boolean changed;

	RingtonePicker(Context ctx){
		context = ctx;
		player = new MediaPlayer();
		screensBound = false;
		changed = false;
	}

	/**
	 * A settings-authority URI is an indirection: the first row's value column holds the real tone
	 * URI, which is parsed and returned in its place. Any other authority comes back untouched,
	 * and a failed or empty query also returns the input URI.
	 */
	public static Uri resolveSettingsUri(Context ctx, Uri uri){
		Cursor cursor = null;
		if(!uri.getAuthority().equals("settings")){
			return uri;
		}
		try {
			cursor = ctx.getContentResolver().query(uri, new String[]{"value"}, null, null, null);
			if(cursor != null){
				if(cursor.moveToFirst()){
					uri = Uri.parse(cursor.getString(0));
				}
			}
		} catch(Exception e){
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		return uri;
	}

	// type 0: alarm and notification sounds, type 1: audio files from the media store
	private void loadRingtones(int type){
		Cursor internalCursor = null;
		Cursor externalCursor = null;
		RingtoneManager radm = null;
		// Type 0 keeps the RingtoneManager so that the loop below can read row i's tone URI from
		// it.
		if(type == 0){
			radm = new RingtoneManager(context);
			radm.setType(RingtoneManager.TYPE_ALARM | RingtoneManager.TYPE_NOTIFICATION);
			cursor = radm.getCursor();
		} else if(type == 1){
			ContentResolver resolver = context.getContentResolver();
			// Both media-store queries share one filter that keeps rows whose file path ends in
			// one of five audio extensions, and both sort by title.
			String where = "( "
					+ "(_DATA LIKE ?)"
					+ " OR (_DATA LIKE ?)"
					+ " OR (_DATA LIKE ?)"
					+ " OR (_DATA LIKE ?)"
					+ " OR (_DATA LIKE ?)"
					+ " )";
			String[] mp3arg = {"%.aac", "%.ogg", "%.amr", "%.mp3", "%.wav"};
			internalCursor = resolver.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
					null
					, where, mp3arg, MediaStore.Audio.Media.TITLE);
			externalCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
					,null
					, where, mp3arg, MediaStore.Audio.Media.TITLE);
			// Internal rows come before external ones, so the list shows two title-sorted runs
			// rather than one merged order.
			cursor = new MergeCursor(new Cursor[] { internalCursor, externalCursor });
		}
		int len = cursor == null ? 0 : cursor.getCount();
		// With no rows the method returns here, and titles and uris stay as an earlier load left
		// them.
		if(len <= 0){
			return;
		}
		titles = new String[len];
		uris = new String[len];
		for(int i = 0; i < len; i++){
			cursor.moveToPosition(i);
			// Built-in tones show their ringtone title and store the tone URI. Media rows show the
			// file's display name and store its file path from the DATA column.
			if(type == 0){
				Ringtone ringtone = RingtoneManager.getRingtone(context, radm.getRingtoneUri(i));
				titles[i] = ringtone.getTitle(context);
				uris[i] = radm.getRingtoneUri(i).toString();
			} else if(type == 1){
				titles[i] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
				uris[i] = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
			}
		}
	}

	/**
	 * Type 0 is the alarm tone with the phone ringtone as fallback, 1 is the ringtone and 2 the
	 * notification sound. The resolved URI string is returned only when a Ringtone can be built
	 * for it, otherwise an empty string. Any exception triggers the storage permission check and
	 * also yields an empty string.
	 */
	public static String getDefaultSoundUri(Context context, int type){
		Uri uri = null;
		String defaultUri = "";
		try {
			switch(type){
			case 0: // alarm
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
				if(uri == null){
					uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 1:
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				break;
			default:
				break;
			}
			uri = resolveSettingsUri(context, uri);
			Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
			if(ringtone != null){
				defaultUri = uri.toString();
			}
		} catch(Exception e){
			PClockService.checkStoragePermission(context);
		}
		return defaultUri;
	}

	/**
	 * Reduces a URI string to its last path segment after decoding. %2B becomes a space before
	 * Uri.decode runs, so "a/My%2BSong.mp3" yields "My Song.mp3" rather than "My+Song.mp3". Null
	 * passes through unchanged.
	 */
	static String getFileName(String uri){
		if(uri != null){
			uri = uri.replace("%2B", " ").replace("%2b", " ");
			uri = Uri.decode(uri);
			int p = uri.lastIndexOf("/");
			if(p != -1){
				uri = uri.substring(p + 1);
			}
		}
		return uri;
	}

	/**
	 * Asks getNameFromUri for a readable name rather than a path.
	 */
	static String getDisplayName(Context context, Uri uri){
		return getNameFromUri(context, uri, false);
	}

	/**
	 * Asks getNameFromUri for a file path from the DATA column wherever one can be looked up.
	 */
	static String getDisplayNameOrPath(Context context, Uri uri){
		return getNameFromUri(context, uri, true);
	}

	/**
	 * With nameOrPath false the result is a display name; with true it is a path. Document URIs
	 * are first rewritten into a query target. Other URIs may return a name early. Whatever
	 * remains is answered by scheme: content URIs by a one-row query, file URIs by their path, and
	 * anything else by its own text.
	 */
	@SuppressLint("NewApi") // DocumentsContract.isDocumentUri
	public static String getNameFromUri(Context context, Uri uri, boolean nameOrPath){
		String selection = null;
		String[] selectionArgs = null;
		if (DocumentsContract.isDocumentUri(context.getApplicationContext(), uri)) {
			if (isExternalStorageDocument(uri)) {
				// External storage document ids look like volume:relative/path, so
				// "primary:Music/a.mp3" gives the name "Music/a.mp3". The path case returns the
				// whole URI string instead.
				String docId = DocumentsContract.getDocumentId(uri);
				String[] split = docId.split(":");
				if (nameOrPath) {
					return uri.toString();
				} else {
					return split[1];
				}
			} else if (isDownloadsDocument(uri)) {
				final String id = DocumentsContract.getDocumentId(uri);
				// A downloads document id is numeric and is re-rooted under the public downloads
				// provider. For example, id 42 appends /42, and the content query below reads that
				// row.
				uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
			} else if (isMediaDocument(uri)) {
				String docId = DocumentsContract.getDocumentId(uri);
				String[] split = docId.split(":");
				// Media document ids look like type:id. "audio:42" selects the external audio
				// collection, and the query below filters on _id = 42. A type other than image,
				// video or audio keeps the document URI as the query target.
				final String type = split[0];
				Uri contentUri = uri;
				if ("image".equals(type)) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				} else if ("video".equals(type)) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				} else if ("audio".equals(type)) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				uri = contentUri;
				selection = "_id=?";
				selectionArgs = new String[]{split[1]};
			}
		} else {
			String uriStr = uri.toString();
			if (!nameOrPath) {
				if (!uriStr.contains("content://")) {
					int p = uriStr.lastIndexOf("/");
					return p != -1 ? uriStr.substring(p + 1) : uriStr;
				}
				Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
				if(ringtone != null){
					return ringtone.getTitle(context);
				}
			}
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			// Projection and lookup use the same column. The Images.Media DATA and DISPLAY_NAME
			// constants are the generic media column names, so audio and download rows answer to
			// them too.
			String[] projection = { nameOrPath ? MediaStore.Images.Media.DATA : MediaStore.Images.Media.DISPLAY_NAME };
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
				int column_index = cursor.getColumnIndexOrThrow(nameOrPath ? MediaStore.Images.Media.DATA : MediaStore.Images.Media.DISPLAY_NAME);
				if (cursor.moveToFirst()) {
					return cursor.getString(column_index);
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// A failed query, a missing column or an empty result all end here with null.
			return null;
		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		} else {
			return uri.toString();
		}
	}

	/**
	 * Returns the first row's DATA column, a file path. Nothing is caught here, so a null cursor,
	 * an empty result or a missing column throws to the caller; setDataSourceSafely and the
	 * preview both wrap their calls.
	 */
	public static String getDataPath(Context context, Uri uri){
		String[] projection = {MediaStore.Images.Media.DATA};
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		String result = null;
		cursor.moveToFirst();
		int idx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		result = cursor.getString(idx);
		cursor.close();
		return result;
	}

	/**
	 * Finds the media-store row whose DATA equals the path and builds its content URI from _ID.
	 * /id is appended unless the collection URI already ends in those digits, so a collection URI
	 * ending in /media with id 17 becomes one ending in /media/17. Query failures propagate.
	 */
	private static String getMediaUriForPath(Context context, String path){
		String result;
		Uri mediaUri = MediaStore.Audio.Media.getContentUriForPath(path);
		Cursor cursor = context.getContentResolver().query(mediaUri, null,
				MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
		cursor.moveToFirst();
		long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
		cursor.close();
		if(!mediaUri.toString().endsWith(String.valueOf(id))){
			result = mediaUri + "/" + id;
		} else {
			result = mediaUri.toString();
		}
		return result;
	}

	/**
	 * Replaces the unset placeholder with the default tone of the given type, using the same type
	 * numbers as getDefaultSoundUri. Any other string, or a placeholder with no usable default,
	 * comes back unchanged. On an exception the storage permission check runs and the input is
	 * returned.
	 */
	public static String resolveUnsetUri(Context context, String uri, int type){
		String resolvedUri = uri;
		try {
			if(uri.equals(context.getString(R.string.str_config_unset))){
				String defaultUri = "";
				Uri tone = null;
				switch(type){
				case 0:
					tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
					if(tone == null){
						tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 1:
					tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					break;
				default:
					break;
				}
				tone = resolveSettingsUri(context, tone);
				Ringtone ringtone = RingtoneManager.getRingtone(context, tone);
				if(ringtone != null){
					defaultUri = tone.toString();
				}
				if(!defaultUri.equals("")){
					resolvedUri = defaultUri;
				}
			}
		} catch(Exception e){
			PClockService.checkStoragePermission(context);
		}
		return resolvedUri;
	}

	/**
	 * Title counterpart of resolveUnsetUri. The placeholder becomes the default tone's title,
	 * looked up without resolveSettingsUri, and any other string is handed to getDisplayName as a
	 * URI. The input string is kept when no Ringtone is found or an exception occurs.
	 */
	public static String resolveUnsetTitle(Context context, String uri, int type){
		String title = uri;
		Uri tone = null;
		try {
			if(uri.equals(context.getString(R.string.str_config_unset))){
				switch(type){
				case 0:
					tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
					if(tone == null){
						tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 1:
					tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					break;
				default:
					break;
				}
				Ringtone ringtone = RingtoneManager.getRingtone(context, tone);
				if(ringtone != null){
					title = ringtone.getTitle(context);
				}
			} else {
				title = RingtonePicker.getDisplayName(context, Uri.parse(uri));
			}
		} catch(Exception e){
			PClockService.checkStoragePermission(context);
		}
		return title;
	}

	/**
	 * Maps a sound feature id to its stream-type preference. Ids 2 and 6 share the middle key, and
	 * 5 and 8 share the TTS time key. Unknown ids get 14, the same value as list entry 0.
	 */
	public static int getVolumeType(SharedPreferences pref, int id){
		switch(id){
		case 1:
			return getStreamType(pref, "config_chime_volume_type");
		case 2: // fall through
		case 6:
			return getStreamType(pref, "config_middle_volume_type");
		case 3:
			return getStreamType(pref, "config_battery_volume_type");
		case 4:
			return getStreamType(pref, "config_schedule_volume_type");
		case 5: // fall through
		case 8:
			return getStreamType(pref, "config_tts_time_volume_type");
		default:
			return 14;
		}
	}

	// values above 10 carry an offset of 10, see toStreamType
	public static int getStreamType(SharedPreferences pref, String key){
		// The preference holds a list index as a string; index 2 yields 15, which toStreamType
		// turns into 5. A missing or unparsable value uses index 0, giving 14.
		int[] streamTypes = {14, 13, 15, 12, 4, 3, 5, 2};
		int streamid = 0;
		try {
			streamid = Integer.parseInt(pref.getString(key, "0"));
		} catch(Exception e){}
		return streamTypes[streamid];
	}

	/**
	 * Removes the offset of 10, so 13 becomes 3; values of 10 or less are returned as they are.
	 */
	public static int toStreamType(int streamType){
		if(streamType > 10){
			streamType -= 10;
		}
		return streamType;
	}

	public static boolean isDownloadsDocument(Uri uri) {
		return "com.android.providers.downloads.documents".equals(uri.getAuthority());
	}

	public static boolean isExternalStorageDocument(Uri uri) {
		return "com.android.externalstorage.documents".equals(uri.getAuthority());
	}

	public static boolean isMediaDocument(Uri uri) {
		return "com.android.providers.media.documents".equals(uri.getAuthority());
	}

	/**
	 * Volume types without the offset of 10 (list entries 4-7) play at the stream's current
	 * volume, which is then left unchanged.
	 */
	public static boolean usesCurrentVolume(int volumeType){
		return volumeType < 10;
	}

	/**
	 * True only for types 2 through 5.
	 */
	public static boolean isAlarmLikeType(int type){
		return type == 2 || type == 3 || type == 4 || type == 5;
	}

	/**
	 * Sets the stream type on whichever static PClockService player belongs to the key and skips
	 * that player if it is null. The offset is removed first so the value can be compared with
	 * AudioManager constants. The chime and middle keys share the chime player, and any other key,
	 * such as the TTS time key, changes no player.
	 */
	public static void applyVolumeStreamType(String key, int streamType){
		if(streamType > 10){
			streamType -= 10;
		}
		if(key.equals("config_morning_volume_type")){
			if(PClockService.mediaPlayer != null){
				// The alarm stream is swapped for the voice call stream only when headsetConnected and
				// this player's own flag are both set. Each block below checks a different flag.
				if(streamType == AudioManager.STREAM_ALARM && PClockService.headsetConnected && PClockService.morningHeadset){
					PClockService.mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

				} else {
					PClockService.mediaPlayer.setAudioStreamType(streamType);
				}
			}
		}
		if(key.equals("config_chime_volume_type") || key.equals("config_middle_volume_type")){
			if(PClockService.chimePlayer != null){
				if(streamType == AudioManager.STREAM_ALARM && PClockService.headsetConnected && PClockService.chimeHeadsetMode == 0){
					PClockService.chimePlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				} else {
					PClockService.chimePlayer.setAudioStreamType(streamType);
				}
			}
		}
		if(key.equals("config_schedule_volume_type")){
			if(PClockService.scheduleMediaPlayer != null){
				if(streamType == AudioManager.STREAM_ALARM && PClockService.headsetConnected && PClockService.scheduleHeadset){
					PClockService.scheduleMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				} else {
					PClockService.scheduleMediaPlayer.setAudioStreamType(streamType);
				}
			}
		}
		if(key.equals("config_battery_volume_type")){
			if(PClockService.batteryPlayer != null){
				if(streamType == AudioManager.STREAM_ALARM && PClockService.headsetConnected && PClockService.batteryHeadset){
					PClockService.batteryPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
				} else {
					PClockService.batteryPlayer.setAudioStreamType(streamType);
				}
			}
		}
	}

	/**
	 * Points the player at a stored sound string and prepares it, trying several ways in turn. A
	 * document URI goes straight to the player with the context. Every attempt resets the player
	 * first, which discards a half-set source from a failed attempt. Only the last fallback's
	 * exception reaches the caller.
	 */
	@SuppressLint("NewApi") // DocumentsContract.isDocumentUri
	public static void setDataSourceSafely(Context ctx, MediaPlayer player, String soundPath) throws IOException {
		Uri uri = Uri.parse(soundPath);
		if (DocumentsContract.isDocumentUri(ctx.getApplicationContext(), uri)) {
			player.reset();
			player.setDataSource(ctx, uri);
			player.prepare();
			return;
		}

		// try to resolve the path if it's a media uri
		if(soundPath.startsWith("content://")){
			try {
				soundPath = RingtonePicker.getDataPath(ctx, uri);
			} catch(Exception ex){}
		}

		// try to play the sound from the path
	    try {
	    	setUriSource(ctx, player, soundPath);
	        player.prepare();
	    } catch(Exception ex){
			try {
				setFileSource(ctx, player, soundPath);
		        player.prepare();
		    } catch(Exception ex2){
				String mediaUri = getMediaUriForPath(ctx, soundPath);
			    player.reset();
			    player.setDataSource(mediaUri);
			    player.prepare();
		    }
	    }
	}

	private static void setUriSource(Context ctx, MediaPlayer player, String soundPath) throws IOException {
	    player.reset();
	    player.setDataSource(ctx, Uri.parse(Uri.encode(soundPath)));
	}

	/**
	 * The stream is closed right after setDataSource; MediaPlayer does not need the caller's
	 * descriptor once that call returns.
	 */
	private static void setFileSource(Context ctx, MediaPlayer player, String soundPath) throws IOException {
		File file = new File(soundPath);
		FileInputStream fis = new FileInputStream(file);
		player.reset();
		player.setDataSource(fis.getFD());
		fis.close();
	}

	/**
	 * Reads the saved volume for a sound type and resets any value outside 0 to 100 to 50, so a
	 * stored 150 plays at 50. It then passes the volume with the type's stream key to
	 * PClockService.applyVolume. Types 2 and 6 share the middle settings, and types outside 1 to 6
	 * return without touching volume.
	 */
	public static void applyVolumeSetting(Context context, int type){
		String key = null;
		int volume = 50;
		Context appContext = context.getApplicationContext();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
		switch(type){
		case 1:
			volume = pref.getInt("config_chime_volume", 50);
			if(volume < 0 || volume > 100){
				volume = 50;
			}
			key = "config_chime_volume_type";
			break;
		case 2: // fall through
		case 6:
			volume = pref.getInt("config_middle_volume", 50);
			if(volume < 0 || volume > 100){
				volume = 50;
			}
			key = "config_middle_volume_type";
			break;
		case 3:
			volume = pref.getInt("config_battery_volume", 50);
			if(volume < 0 || volume > 100){
				volume = 50;
			}
			key = "config_battery_volume_type";
			break;
		case 4:
			volume = pref.getInt("config_schedule_volume", 50);
			if(volume < 0 || volume > 100){
				volume = 50;
			}
			key = "config_schedule_volume_type";
			break;
		case 5:
			volume = pref.getInt("config_tts_time_volume", 50);
			if(volume < 0 || volume > 100){
				volume = 50;
			}
			key = "config_tts_time_volume_type";
			break;
		default:
			return;
		}
		PClockService.applyVolume(key, context, false, volume, false);
	}

	/**
	 * Remembers the key and preference that later saves write to, then asks whether to pick from
	 * built-in tones or from audio files.
	 */
	public void showPicker(String key, Preference preference){
		this.key = key;
		this.preference = preference;
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog){
			}
		});
		builder.setTitle(context.getString(R.string.str_config_sound));
		builder.setPositiveButton(context.getString(R.string.str_config_sound_alarm), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				showRingtoneDialog(0);
			}
		});
		builder.setNegativeButton(context.getString(R.string.str_config_sound_music), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				// The file route closes this dialog and starts a chooser with request code 12. The
				// picked file comes back to the hosting activity's result, so context must be an
				// Activity or the cast fails.
				dialog.cancel();
				final int REQUEST_SOUND_FILE = 12;
				final Intent intent;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
					intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				} else {
					intent = new Intent(Intent.ACTION_GET_CONTENT);
				}
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    			intent.setType("audio/*");
				((Activity)context).startActivityForResult(Intent.createChooser(intent, context.getString(R.string.str_config_sound_music)), REQUEST_SOUND_FILE);
			}
		});
		builder.show();
	}

	/**
	 * Once bound, every save also copies the summary onto summaryScreen and refreshes rootScreen's
	 * list so the new value shows at once.
	 */
	public void bindScreens(PreferenceScreen summaryScreen, PreferenceScreen rootScreen){
		this.rootScreen = rootScreen;
		this.summaryScreen = summaryScreen;
		screensBound = true;
	}

	/**
	 * Save path for a file chosen through the chooser. The summary shows only the last segment of
	 * the display name, while the full URI string is stored under key. commit writes
	 * synchronously. An exception, such as a null preference when showPicker never ran, skips
	 * every later step and leaves changed unset.
	 */
	public void saveSelectedUri(Context ctx, Uri sourceUri, SharedPreferences pref){
		try {
			String uriStr = getDisplayName(ctx, sourceUri);
			uriStr = getFileName(uriStr);
			preference.setSummary(uriStr);
			if(screensBound){
				summaryScreen.setSummary(preference.getSummary());
				((BaseAdapter) rootScreen.getRootAdapter()).notifyDataSetChanged();
			}
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(key, sourceUri.toString());
			editor.commit();
			changed = true;
		} catch(Exception e){
		}
	}

	/**
	 * Clears the selection, reloads titles and uris for the type and shows them as a single-choice
	 * list. Tapping a row previews it, OK saves it, and every way out resets the preview player
	 * and closes the cursor.
	 */
	void showRingtoneDialog(int type){
		selectedIndex = -1;
		loadRingtones(type);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(type == 0 ? context.getString(R.string.str_config_sound_alarm) :
			context.getString(R.string.str_config_sound_music));
		builder.setSingleChoiceItems(titles, -1, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				selectedIndex = which;
				System.gc();
				if(player != null){
					try {
						player.reset();
						if(!PClockService.headsetConnected){
							// The preview uses the voice call stream on headsetConnected and the alarm
							// stream otherwise.
							player.setAudioStreamType(AudioManager.STREAM_ALARM);
						} else {
							player.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
						}
						// The stored string is tried as the data source first. A content URI that
						// fails is retried through its file path. Preview errors are ignored, so a
						// row that cannot play stays selectable and silent.
						try {
							player.setDataSource(uris[selectedIndex]);
						} catch(Exception ex){
							if(uris[selectedIndex].startsWith("content://")){
								String soundPath = uris[selectedIndex];
								try {
									player.setDataSource(getDataPath(context, Uri.parse(soundPath)));
								} catch(Exception e){
								}
							}
						}
						player.setLooping(false);
						player.prepare();
						player.start();
					} catch(Exception e){
					}
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog){
				if(player != null){
					try {
						player.reset();
					} catch(Exception e){
					}
				}
				cursor.close();
			}
		});
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				// Saves the row's title as the summary and its URI string under key, using the
				// app-wide default preferences rather than a passed-in SharedPreferences.
				if(selectedIndex != -1){
					preference.setSummary(titles[selectedIndex]);
					if(screensBound){
						summaryScreen.setSummary(preference.getSummary());
						((BaseAdapter) rootScreen.getRootAdapter()).notifyDataSetChanged();
					}
					SharedPreferences prefMgr = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
					SharedPreferences.Editor editor = prefMgr.edit();
					editor.putString(key, uris[selectedIndex]);
					editor.commit();
					changed = true;
				}
				if(player != null){
					try {
						player.reset();
					} catch(Exception e){
					}
				}
				cursor.close();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				if(player != null){
					try {
						player.reset();
					} catch(Exception e){
					}
				}
				cursor.close();
			}
		});
		AlertDialog dialog = builder.create();
		try {
			// Enables fast scrolling on the list; a failure here is ignored, so the dialog still
			// opens.
			dialog.getListView().setFastScrollEnabled(true);
		} catch(Exception e){
		}
		dialog.show();
	}

}
