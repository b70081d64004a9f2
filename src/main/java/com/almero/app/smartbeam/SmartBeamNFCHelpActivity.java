/*
 * Shows an NFC push help screen with an animated picture and an action-bar switch for NDEF push,
 * and prepares what is beamed from a share intent. onCreate reads ACTION_SEND or
 * ACTION_SEND_MULTIPLE: stream URIs are checked by checkSingleUri or checkMultipleUris and handed
 * to setBeamPushUris, or marked rejected. A single accepted share or a text share is turned into
 * an NdefMessage by buildShareMessage and stored. The adapter later calls createNdefMessage, which
 * returns that stored message and, for rejected URIs, posts message 0 to the handler. The switch
 * is resynced with the adapter on resume and on gaining window focus, where the animation also
 * starts.
 */
package com.almero.app.smartbeam;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;

public class SmartBeamNFCHelpActivity extends Activity implements
		NfcAdapter.CreateNdefMessageCallback, CompoundButton.OnCheckedChangeListener {
	private NfcAdapter nfcAdapter;

	/**
	 * Context used only for toasts; onCreate builds it around the application context with a
	 * numeric theme id.
	 */
	ContextThemeWrapper themeContext;

	private View rootView;

	private AnimationDrawable animation;

	private ImageView imageView;

	private Switch nfcSwitch;

	/**
	 * Message returned by createNdefMessage; onCreate builds it once, and it stays null for
	 * multiple shares, rejected URIs or when no text or stream was shared.
	 */
	private NdefMessage ndefMessage;

	private Intent intent;

	/**
	 * Stream URI of a single share, read by makeIntent and, for calendar data, by
	 * buildShareMessage.
	 */
	private Uri dataUri;
	/**
	 * MIME type of the share; starts empty and onCreate replaces it with the intent's type, which
	 * may be null.
	 */
	private String mimeType = "";

	private Button okButton;
	
	/**
	 * Set when shared URIs fail the checks; it stops buildShareMessage from running and makes
	 * createNdefMessage post message 0.
	 */
	private boolean uriRejected = false;
	/**
	 * Set for ACTION_SEND_MULTIPLE, which also skips buildShareMessage.
	 */
	private boolean isMultiple = false;

	/**
	 * Text whose prefix buildShareMessage inspects: the safe string of a single stream URI, or the
	 * EXTRA_TEXT of a text share.
	 */
	public String sharedText = null;


	/**
	 * Lets the adapter callback createNdefMessage report a rejection as message 0; onDestroy
	 * removes pending ones.
	 */
	public Handler handler = new HelpActivityHandler(this);

	/**
	 * Builds an ACTION_VIEW intent aimed at a viewer component chosen by MIME prefix. Returns null
	 * for a null type or URI, for text/calendar, for unmatched types, and for image or video file
	 * URIs whose file is missing. The vCard branch only looks the contact up and logs it, so that
	 * intent carries no component.
	 */
	private Intent makeIntent(String mimeType, Uri uri) {

		PackageManager pm = this.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);

		String model = Build.MODEL;
		if (mimeType == null || uri == null)
			return null;
		// Tested before the generic application/ branch, so the two ogg types go to the audio
		// component instead of the document viewer.
		if (mimeType.startsWith("audio/") || mimeType.startsWith("application/ogg") 
				||mimeType.startsWith("application/x-ogg")) {
			intent.setComponent(new ComponentName("com.almero.app.music", "com.almero.app.music.player.MusicPlaybackActivity"));
		} else if (mimeType.equals("text/x-vcard"))  {
			Uri contacturi = ContactsContract.Contacts.lookupContact(this.getContentResolver(), uri);
			LogUtil.logInfo("SmartBeamHelpActivity",
					"makeIntent() ContactUri : " +
							(contacturi == null ? null : contacturi.toSafeString()));			
		} else if (mimeType.equals("text/calendar")) {
			return null;
		} else if (mimeType.startsWith("application/")
				|| mimeType.startsWith("text/")
				|| mimeType.startsWith("binary/raw")) {
			try {
				// The device model picks one of two launcher class names. If the package lookup
				// throws NameNotFoundException, a second package is tried, and if that also fails
				// the intent keeps no component.
				if(!model.equals("IM-A830L") && !model.equals("IM-A830K") && !model.equals("IM-A830S")){
					pm.getApplicationInfo("com.infraware.polarisoffice", PackageManager.GET_META_DATA);
					intent.setComponent(new ComponentName("com.infraware.polarisoffice","com.infraware.polarisoffice4.OfficeLauncherActivity"));
				} else {
					pm.getApplicationInfo("com.infraware.polarisoffice", PackageManager.GET_META_DATA);
					intent.setComponent(new ComponentName("com.infraware.polarisoffice",
						"com.infraware.polarisoffice.OfficeLauncherActivity"));
						
				}

			} catch (PackageManager.NameNotFoundException ne) {
				try {
					pm.getApplicationInfo("com.tf.thinkdroid.almero", PackageManager.GET_META_DATA);
					intent.setComponent(new ComponentName("com.tf.thinkdroid.almero",
					"com.tf.thinkdroid.common.app.OfficeLauncherActivity"));
				} catch (PackageManager.NameNotFoundException ne2) {
				}
			}
		} else if (mimeType.startsWith("image/")) {
			intent.setComponent(new ComponentName("com.android.gallery3d", "com.android.gallery3d.app.Gallery"));
			// Only file URIs are checked for an existing file; content URIs pass through.
			if ( uri.getScheme().equals("file") && fileExists(uri.getPath()) == false)  {
				return null;
			}
		} else if (mimeType.startsWith("video/") ) {
			intent.setComponent(new ComponentName("com.almero.app.skymovie", "com.almero.app.video.ui.player.VideoPlayer"));

			intent.putExtra("DisableShare", true);
			intent.putExtra("DisableAOTVideoBtn", true);
			if ( uri.getScheme().equals("file") && fileExists(uri.getPath()) == false) {
				return null;
			}
			// Replaces ACTION_VIEW with the video player's own action.
			intent.setAction("com.almero.app.video.VIEW");
		} else {
			return null;
		}
		LogUtil.logVerbose("SmartBeamHelpActivity",
				"makeIntent() mimetype : " + mimeType);
		LogUtil.logVerbose("SmartBeamHelpActivity",
				"makeIntent() uri : " + uri.getPath());
		// uri was already checked non-null above, so every returned intent carries
		// FLAG_ACTIVITY_CLEAR_TOP.
		if (uri != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		}
		return intent;
	}

	/**
	 * Both records share the given MIME type: the first holds a fixed marker payload and the
	 * second holds the data, each with an empty id.
	 */
	private NdefMessage buildNdefMessage(String mimeType, byte[] mData) {
		byte[] mimeBytes = mimeType.getBytes(Charset.forName("US-ASCII"));
		NdefRecord mimeRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
				mimeBytes, new byte[0], "SAVE_AND_SHOW_NOTE".getBytes());

		NdefRecord dataRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
				mimeBytes, new byte[0], mData);

		return new NdefMessage(new NdefRecord[] { mimeRecord, dataRecord });
	}


	/**
	 * Syncs the switch with the adapter, binds the OK button, builds the view intent and sets the
	 * animation drawable; onConfigurationChanged calls it again because setContentView replaces
	 * the views.
	 */
	private void initView(View rootView) {
		nfcSwitch.setChecked(isNfcPushEnabled());
		nfcSwitch.setOnCheckedChangeListener(this);

		okButton = (Button) findViewById(R.id.ok);
		setOkClickListener();

		intent = makeIntent(mimeType, dataUri);

		LogUtil.logInfo("SmartBeamHelpActivity",
				"isRunnable vaule in initView : " + uriRejected);

		imageView = (ImageView) findViewById(R.id.imageView1);
		imageView.setImageResource(R.drawable.help_animation);
	}

	/**
	 * False at once without an adapter; otherwise both NDEF push and NFC itself must be on.
	 */
	@SuppressLint("NewApi")
	private boolean isNfcPushEnabled() {
		return nfcAdapter != null && nfcAdapter.isNdefPushEnabled()
				&& nfcAdapter.isEnabled();
	}
	/**
	 * An http or https prefix gives one URI record; a contacts content URI gives that contact's
	 * vCard; a text/calendar type reads the file at dataUri; anything else becomes the two-record
	 * note message. Returns null when the vCard or calendar read fails. onCreate calls it only
	 * when sharedText is non-null.
	 */
	private NdefMessage buildShareMessage() {
		InputStreamReader reader = null;
		Uri uri = null;
		Uri contactUrl = null;
		Uri currentUrl = null;

		NdefMessage msg = null;

		if (sharedText.startsWith("http://")
				|| sharedText.startsWith("https://")) {

			currentUrl = Uri.parse(sharedText);
		} else if (sharedText.startsWith("content://com.android.contacts")) {
			contactUrl = Uri.parse(sharedText);
		} else {
			if (mimeType.startsWith("text/calendar")) {
				uri = dataUri;
			}
		}

		if (currentUrl != null) {
			LogUtil.logDebug("SmartBeamHelpActivity", "currentUrl : "
					+ currentUrl);

			NdefRecord urlrecord = NdefRecord.createUri(currentUrl);
			msg = new NdefMessage(new NdefRecord[] { urlrecord });

		} else {
			ContentResolver resolver = getContentResolver();

			NdefMessage ndefMessage = null;
			NdefRecord cNdefRecord = null;

			if (contactUrl != null) {
				String lookupKey = Uri.encode(contactUrl.getPathSegments().get(2));
				// the owner's own profile has its own vCard uri
				Uri vcardUri = lookupKey.equals("profile")
						? ContactsContract.Profile.CONTENT_VCARD_URI.buildUpon()
								.appendQueryParameter("nophoto", "true").build()
						: ContactsContract.Contacts.CONTENT_VCARD_URI.buildUpon()
								.appendPath(lookupKey)
								.appendQueryParameter("nophoto", "true").build();
				InputStream is = null;
				// Copies the whole vCard in 1024-byte chunks; the nophoto query parameter above
				// asks for it without a photo.
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				try {
					is = resolver.openInputStream(vcardUri);
					int len = 0;
					while ((len = is.read(buffer)) > 0) {
						byteOut.write(buffer, 0, len);
					}

					cNdefRecord = new NdefRecord(
							NdefRecord.TNF_MIME_MEDIA,
							"text/x-vCard".getBytes(), new byte[0],
							byteOut.toByteArray());

					ndefMessage = new NdefMessage(new NdefRecord[] { cNdefRecord });
				} catch (IOException e) {
					LogUtil.logError("SmartBeamHelpActivity",
							"IOException creating vcard.");
				} finally {
					try {
						if (is != null)
							is.close();
					} catch (IOException e) {
					}
				}
			} else if (uri != null) // share calendar
			{
				String mData = null;

				try {

					// The URI's path is opened directly as a local file and decoded as UTF-8; any
					// exception leaves mData null, and then no record is built.
					reader = new InputStreamReader(new FileInputStream(
							uri.getPath()), "utf-8");
					StringBuilder builder = new StringBuilder();
					char[] chars = new char[1024];
					int count;
					while ((count = reader.read(chars)) > 0) {
						builder.append(chars, 0, count);
					}
					mData = builder.toString();
				} catch (Exception e) {
					LogUtil.logError("SmartBeamHelpActivity", "Exception reading calendar: " + e);
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {

						}
					}
				}

				if (mData == null) {
					cNdefRecord = null;
				} else {
					cNdefRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
							"text/calendar".getBytes(), new byte[0],
							mData.getBytes());
				}

				ndefMessage = cNdefRecord == null ? null : new NdefMessage(new NdefRecord[] { cNdefRecord });
			} else {
				// Fallback for plain text: the text bytes go into the marker message under the
				// notepad MIME type.
				ndefMessage = buildNdefMessage("application/com.almero.app.notepad",
						sharedText.getBytes());
			}
			msg = ndefMessage;
		}

		return msg;
	}

	public void setOkClickListener() {
		View.OnClickListener okclicklistener = new FinishClickListener(this);
		okButton.setOnClickListener(okclicklistener);

	}

	public boolean isFileUri(Uri uri) {
		boolean results = false; // assume false;
		if (uri.getScheme().equalsIgnoreCase("content")) {
			Cursor cursor = null;
			try {
				String[] columns = { MediaStore.MediaColumns.DATA };
				cursor = this.getContentResolver().query(uri, columns, null,
						null, null);
				if (cursor == null || cursor.getCount() == 0) {
					if (cursor != null)
						cursor.close();
					return results;
				}
				int filePathColumn = cursor
						.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);

				cursor.moveToFirst();
				String filePath = cursor.getString(filePathColumn);
				File file = new File(filePath);
				results = file.isFile();
			} catch (Exception e) {
				LogUtil.logDebug( "SmartBeamHelpActivity", "this content is not a file to send");
			}

			if (cursor != null)
				cursor.close();

		} else if (uri.getScheme().equalsIgnoreCase("file")) {
			String uristr = uri.getPath();
			File file = new File(uristr.substring(uristr.indexOf("/") + 1));
			if (file.isFile())
				results = true;

			uristr = uri.toString();
			if (new File(uristr.substring(uristr.indexOf("/") + 1)).isFile())
				results = true;
		}
		return results;
	}

	public boolean fileExists(String fileName) {
		File file = new File(fileName);
		LogUtil.logDebug(
				"SmartBeamHelpActivity",
				"checkFileExist() : " + file.exists());
		return file.exists();
	}

	boolean checkMultipleUris(ArrayList<Uri> uris) {
		boolean result = false;

		for (Iterator iterator = uris.iterator(); iterator.hasNext();) {
			Uri uri = (Uri) iterator.next();
			String scheme = uri.toString();
			LogUtil.logInfo("SmartBeamHelpActivity", scheme);
			if (isFileUri(uri) == false) {
				Toast.makeText(
						themeContext,
						getResources().getString(R.string.cannot_transfer),
						Toast.LENGTH_SHORT).show();
				return false;
			}

			if (scheme.startsWith("file")) {
				result = true;
				continue;
			} else if (!scheme.startsWith("content://media/")) {
				Toast.makeText(
						themeContext,
						getResources().getString(
								R.string.androidbeam_noti_transfer_x),
						Toast.LENGTH_SHORT).show();
				return false;
			} else {
				result = true;
			}

		}
		return result;
	}

	/**
	 * Same two checks as checkMultipleUris for one URI, with the filtershow content prefix also
	 * accepted; an isFileUri failure returns before the prefix test, so only one toast shows.
	 */
	boolean checkSingleUri(Uri uri) {
		boolean result = true;
		String scheme = uri.toString();
		if (isFileUri(uri) == false) {
			Toast.makeText(themeContext,
					getResources().getString(R.string.cannot_transfer),
					Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!scheme.startsWith("file")
				&& !scheme.startsWith("content://media/")
				&& !scheme.startsWith("content://com.android.gallery3d.filtershow")) {
			Toast.makeText(
					themeContext,
					getResources().getString(
							R.string.androidbeam_noti_transfer_x),
					Toast.LENGTH_SHORT).show();
			result = false;
		}

		return result;
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		LogUtil.logWarn("SmartBeamHelpActivity","createNdefMessage()" + uriRejected);

		if (uriRejected == true) {
			// NFC Sending : Uri rejected
			handler.sendEmptyMessage(0);
		}
		return ndefMessage;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Disables the switch while the adapter is called. Turning on calls enableNdefPush when
		// NFC is on, or enable when it is off; turning off calls disableNdefPush. The switch is
		// set to isChecked afterwards only when disableNdefPush returned true.
		boolean isRWP2PDisable = false;
		nfcSwitch.setEnabled(false);
		if (isChecked) {
			if (nfcAdapter.isEnabled()) {
				if (nfcAdapter.isNdefPushEnabled()) {
					this.nfcAdapter.enableNdefPush();
				} else {
					this.nfcAdapter.enableNdefPush();
				}
			} else {
				this.nfcAdapter.enable();
			}
			Toast.makeText(
					themeContext,
					getApplicationContext().getResources().getString(
							R.string.android_beam_on_summary),
					Toast.LENGTH_SHORT).show();
		} else {
			isRWP2PDisable = this.nfcAdapter.disableNdefPush();
			Toast.makeText(
					themeContext,
					getApplicationContext()
							.getResources()
							.getString(
									R.string.android_beam_off_rwp2p_off),
					Toast.LENGTH_SHORT).show();
		}

		if (isRWP2PDisable) {
			nfcSwitch.setChecked(isChecked);
		}
		nfcSwitch.setEnabled(true);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The new layout replaces the OK button and image view, so initView must rebind them, and
		// the focus call restarts the animation on the new image.
		setContentView(R.layout.android_beam_help);

		initView(rootView);

		onWindowFocusChanged(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.android_beam_help);

		themeContext = new ContextThemeWrapper(getApplicationContext(),
				16974597);

		nfcAdapter = NfcAdapter.getDefaultAdapter(getApplicationContext());

		if (nfcAdapter != null) {
			nfcAdapter.setNdefPushMessageCallback(this, this);
		}

		nfcSwitch = new Switch(this);

		final int padding = getResources().getDimensionPixelSize(
				R.dimen.action_bar_switch_padding);
		nfcSwitch.setPadding(0, 0, padding, 0);
		getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM);

		ActionBar.LayoutParams lParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.RIGHT
						| Gravity.CENTER_VERTICAL);
		getActionBar().setCustomView(nfcSwitch, lParams);
		getActionBar().setTitle(
				R.string.android_beam_settings_title);
		// Without an adapter the switch stays disabled, and isNfcPushEnabled reports false.
		if (nfcAdapter == null) {
			nfcSwitch.setEnabled(false);
		}

		initView(rootView);

		// initView has already run makeIntent with the initial empty type and null dataUri, which
		// returns null; the share data is read only from here on.
		Intent intent = getIntent();
		String action = intent.getAction();
		mimeType = intent.getType();

		if (action != null) {
            if (Intent.ACTION_SEND.equals(action) && mimeType != null) {
    			Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    			if (uri != null) {
    				Uri[] uris = { uri };
                    dataUri = uri;
                    sharedText = uri.toSafeString();
    				if (checkSingleUri(uri)) {
    					if (nfcAdapter != null)
    						nfcAdapter.setBeamPushUris(uris,this);
    				} else {
    					uriRejected = true;
    					if (nfcAdapter != null)
    						nfcAdapter.setBeamPushUris(null,this);
    				}
    			} else {
    				// Text share without a stream. The notepad extra defaults to true; both
    				// branches read EXTRA_TEXT, and only the true branch clears dataUri.
    				boolean flag = intent.getBooleanExtra("com.almero.app.notepad", true);
			    	if (flag) {
			    	    sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        				dataUri = null;
			        } else {
			            sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
			        }
    			}
    			LogUtil.logDebug( "SmartBeamHelpActivity",
    				"Get ACTION_SEND intent: uris " + uri + "\n mData= " + sharedText + "\n Type= " + mimeType);
            } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                String type = intent.getType();
                 isMultiple = true;
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                // A missing type or URI list ends the activity here, before any message is built.
                if (type == null || uris == null) {
                    LogUtil.logDebug( "SmartBeamHelpActivity", "type is null; or sending files URIs are null");
                    finish();
                    return;
                }
				if (checkMultipleUris(uris)) {
					if (nfcAdapter != null)
						nfcAdapter.setBeamPushUris(uris.toArray(new Uri[0]),this);
				} else {
					if (nfcAdapter != null)
						nfcAdapter.setBeamPushUris(null,this);
					uriRejected = true;
				}
                LogUtil.logDebug( "SmartBeamHelpActivity", "Get ACTION_SEND_MULTIPLE intent");
            }
            
            // Only a single, unrejected share with text gets a message; multiple shares leave it
            // null and push the beam URIs alone.
            ndefMessage = null;
			if (uriRejected == false && !isMultiple && sharedText != null) {
				ndefMessage = buildShareMessage();
			}
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending message 0 and stops a running animation.
		handler.removeMessages(0);
		if (animation != null && animation.isRunning()) {
			animation.stop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// NFC settings may have changed while paused, so the switch is resynced.
		nfcSwitch.setChecked(isNfcPushEnabled());
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus == true) {
			super.onWindowFocusChanged(hasFocus);
			nfcSwitch.setChecked(isNfcPushEnabled());

			animation = (AnimationDrawable) imageView.getDrawable();
			if (animation != null) {
				animation.start();
			}
		}
	}

}
