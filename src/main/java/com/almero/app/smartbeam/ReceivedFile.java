/*
 * Describes one file on local storage and opens it in a viewer. The file can be given as a path, a
 * file: or content: URI, or a cursor row whose column 1 holds the path. Construction resolves the
 * path, checks that the file exists, and records its name, size and a MIME type taken from its
 * extension. openFile maps that MIME type to a media kind and turns the path into a MediaStore
 * content URI (audio, video, image) or a file: URI (documents). It then starts a view activity.
 * Every failure ends in a file_not_found toast.
 */
package com.almero.app.smartbeam;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ContextThemeWrapper;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;

public class ReceivedFile {

    /**
     * videoUri, imageUri and audioUri are the MediaStore tables that convertScheme hands to
     * convertToUri to look up the file's row.
     */
    public static final Uri videoUri        = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    public static final Uri imageUri        = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final Uri audioUri        = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    public static final Uri filesUri        = MediaStore.Files.getContentUri("external");
    
    private String filePath;
    private String fileName;
    private long fileSize;
    private String mimeType;
    /**
     * Set by the constructor and used later by openFile to query the media store, show toasts and
     * start the viewer.
     */
    public Context context;
    
    /**
     * Delegates through the String constructor, so the path in column 1 becomes a file: URI before
     * it is resolved.
     */
    public ReceivedFile(Context context, Cursor cursor) throws FileNotFoundException {
        this(context, cursor.getString(1));       
    }
    
    /**
     * Only content: and file: URIs resolve to a path. A missing file, or any other scheme (which
     * gives a null path), shows the file_not_found toast once and throws FileNotFoundException.
     */
    public ReceivedFile(Context context, Uri uri) throws FileNotFoundException {
        try {
            
            // Must be set before getPathFromUri, which queries through it for content: URIs, and
            // before any toast is shown.
            this.context = context;
            
            filePath = getPathFromUri(uri);
            
            File file = new File(filePath);
            
            if(!file.exists()){
                Toast.makeText(new ContextThemeWrapper(this.context, 16974597),this.context.getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
                throw new FileNotFoundException();
            }
            
            fileName = file.getName();
            fileSize = file.length();
            
            if (filePath != null)
                mimeType = extractMimeType(filePath);

            
        } catch (FileNotFoundException e) {
            // Rethrown as is, so the toast already shown above is not shown a second time by the
            // generic handler.
            throw e;
        } catch (Exception e) {
            Toast.makeText(new ContextThemeWrapper(this.context, 16974597),this.context.getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            throw new FileNotFoundException(String.valueOf(uri));
        }
    }
    
    /**
     * Uri.fromFile gives a file: URI whose getPath returns the same path again in getPathFromUri.
     */
    public ReceivedFile(Context context, String enqueuedPath) throws FileNotFoundException {
        this(context, Uri.fromFile(new File(enqueuedPath)));
    }

    /**
     * For content: URIs the path is the DATA column of the first row the resolver returns; for
     * file: URIs it is the URI's own path. Null input, an empty result or any other scheme gives
     * null.
     */
    private String getPathFromUri(Uri uri) {
        String path = null;
        if (uri != null) {
            if (uri.getScheme().equalsIgnoreCase("content")) {
                String[] proj = { MediaStore.Files.FileColumns.DATA };
                Cursor cursor = context.getContentResolver().query(uri, proj, null,
                        null, null);
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    path = cursor
                            .getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                }
                cursor.close();
            } else if (uri.getScheme().equalsIgnoreCase("file")) {
                path = uri.getPath();
            }

        }
        return path;
     
    }

    /**
     * Takes the text after the last dot, lowercased; with no dot, lastIndexOf gives -1 and the
     * whole path is used. Example: "/s/Clip.SKM" gives "skm". MimeTypeMap answers first. The
     * hand-written list is used only when it has no type, and null is returned when neither knows
     * the extension.
     */
    private String extractMimeType(String path) {
        int extensionIndex = path.lastIndexOf(".");
        String extension = path.substring(extensionIndex + 1).toLowerCase();

        LogUtil.logInfo("SmartBeamFile", "getMimeType extension : " + extension);
        
        String mime = null;
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        if (mimeTypeMap.hasExtension(extension)) {
            // skm is reported as video/mp4 instead of MimeTypeMap's own mapping, but only when
            // MimeTypeMap knows skm at all.
            if (extension.endsWith("skm")) {
                mime = "video/mp4";
            } else {
                mime = mimeTypeMap.getMimeTypeFromExtension(extension);
            }
        }
        if (mime == null) {
            // Matching uses endsWith on the extension; for example "docx" falls to the doc/docx
            // branch and gives application/vnd.ms-word.
            if (extension.endsWith("txt")) {
                mime = "binary/raw";
            } else if (extension.endsWith("hwp")) {
                mime = "application/x-hwp";
            } else if (extension.endsWith("xls") || extension.endsWith("xlsx")) {
                mime = "application/vnd.ms-excel";
            } else if (extension.endsWith("pdf")) {
                mime = "application/pdf";
            } else if (extension.endsWith("ppt") || extension.endsWith("pptx")) {
                mime = "application/vnd.ms-powerpoint";
            } else if (extension.endsWith("doc") || extension.endsWith("docx")) {
                mime = "application/vnd.ms-word";
            } else if (extension.endsWith("zip")) {
                mime = "application/zip";
            } else if (extension.endsWith("rtf")) {
                mime = "application/rtf";
            } else if (extension.endsWith("qcp")) {
                mime = "audio/qcelp";
            } else if (extension.endsWith("aac")) {
                mime = "audio/aac";
            } else if (extension.endsWith("awb")) {
                mime = "audio/awb";
            } else if (extension.endsWith("mp4a")) {
                mime = "audio/x-m4a";
            } else if (extension.endsWith("imy")) {
                mime = "audio/e-melody";
            } else if (extension.endsWith("flv")) {
                mime = "video/flv";
            } else if (extension.endsWith("mkv")) {
                mime = "video/x-matroska";
            } else if (extension.endsWith("k3g")) {
                mime = "video/kr3g";
            } else if (extension.endsWith("divx")) {
                mime = "video/divx";
            } else if (extension.endsWith("webp")) {
                mime = "image/webp";
            }
        }

        LogUtil.logInfo("SmartBeamFile", "getMimeType : " + mime);
        return mime;
    }
    
    /**
     * Buckets a MIME type by prefix: 1 audio, 2 video, 3 office, 4 image, and 0 for null or
     * anything else. The ogg and flac application types are tested before the general application/
     * prefix, so "application/ogg" gives 1 while "application/pdf" gives 3.
     */
    public int getMediaType(String mimeType)
    {
        if (mimeType == null)
            return 0;
        if (mimeType.startsWith("audio/") || mimeType.startsWith("application/ogg") || mimeType.startsWith("application/x-ogg") || mimeType.startsWith("application/x-flac"))
        {
            return 1;
        } else if (mimeType.startsWith("application/") || mimeType.startsWith("text/") || mimeType.startsWith("binary/") || mimeType.contains("rtf"))
        {
            return 3;
        } else if (mimeType.startsWith("image/"))
        {
            return 4;
        } else if (mimeType.startsWith("video/"))
        {
            return 2;
        }
        return 0;
    }
    
    /**
     * Fills the given intent with data and type for the file's media kind and returns it. It
     * returns null when the kind is 0 or no URI could be made. Audio also gets an explicit
     * component, and video has its action replaced by a custom one.
     */
    public Intent convertScheme(Context context, Intent intent, Uri uri, String mimeType)
    {
        LogUtil.logDebug("SmartBeamFile", "convertScheme() : " + uri.toString());
        
        Uri convertedUri = null;
        
        switch (getMediaType(mimeType))
        {
            case 1: // AUDIO
                LogUtil.logDebug("SmartBeamFile", "mimeType : AUDIO");
                // convertToUri returns null when the path is not indexed in that table, and that
                // null makes this method return null below.
                convertedUri = convertToUri(context, audioUri, uri);
                intent.setComponent(new ComponentName("com.almero.app.music", "com.almero.app.music.player.MusicPlaybackActivity"));
                break;
            case 2: // VIDEO
                LogUtil.logDebug("SmartBeamFile", "mimeType : VIDEO");   
                convertedUri = convertToUri(context, videoUri, uri);
                intent.setAction("com.almero.app.video.VIEW");
                break;
            case 3: // OFFICE
                // Office files skip the media store: the path string is wrapped straight into a
                // file: URI.
                convertedUri = Uri.fromFile(new File(uri.toString()));
                LogUtil.logDebug("SmartBeamFile", "mimeType : OFFICE");
                if (mimeType.contains("htm"))
                {
                }
                
                break;

            case 4: // IMAGE
                LogUtil.logDebug("SmartBeamFile", "mimeType : IMAGE");
                convertedUri = convertToUri(context, imageUri, uri);
                break;

            case 5:
                LogUtil.logDebug("SmartBeamFile", "mimeType : APK ");
                convertedUri = Uri.fromFile(new File(filePath));
                intent.setDataAndType(convertedUri, this.mimeType);
                break;
            
            default:
                intent = null;
                return intent;
        }

        if (convertedUri != null && intent != null)
        {
            LogUtil.logDebug("SmartBeamFile", "convertScheme() Convert Succeed : " + convertedUri.toString());
            // setDataAndType is used because setting data or type on its own clears the other.
            intent.setDataAndType(convertedUri, mimeType);
        } else {
            intent = null;
        }

        return intent;
    }
    
    /**
     * Queries contentUri for rows whose DATA equals filepath.toString(). It appends the first
     * column of the first match as an id, or returns null when nothing matches. Example: a match
     * in the images table whose first column is 57 gives imageUri with /57 appended.
     */
    public Uri convertToUri(Context context, Uri contentUri, Uri filepath)
    {
        LogUtil.logDebug("SmartBeamFile", "convertToUri() / " + filepath.toString());
        Uri uri = null;

        // 파일 경로로 미디어 DB에서 해당 항목의 URI를 찾는다.
        Cursor cursor = context.getContentResolver().query(contentUri, null, MediaStore.MediaColumns.DATA + " = ?", new String[] { filepath.toString() }, null);
        
        if (cursor.moveToFirst())
        {
            uri = ContentUris.withAppendedId(contentUri, cursor.getInt(0));
            LogUtil.logVerbose("SmartBeamFile", "Converted Uri : " + uri.getPath());
            cursor.close();
        } else {
            LogUtil.logDebug("SmartBeamFile", "convertToUri() / Can't find the file");
            cursor.close();
        }
        

        return uri;
    }
    
    public String getFilePath() {
        
        return filePath;
    }

    public String getMimeType() {
        
        return mimeType;
    }

    /**
     * Every failure ends in the same file_not_found toast, whether convertScheme returns null or
     * an exception is thrown, for instance when no activity handles the intent.
     */
    public void openFile() {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The callers shown pass an application or receiver context, not an Activity. Starting
            // an activity from such a context without NEW_TASK throws.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Uri.parse of a plain path such as "/sdcard/x.jpg" has the same path as its toString.
            // That string is what convertToUri compares against DATA.
            intent = convertScheme(context, intent, Uri.parse(getFilePath()), getMimeType());
            
            if(intent==null){
                Toast.makeText(new ContextThemeWrapper(context, 16974597),context.getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
            }
            else
            {
                LogUtil.logDebug("SmartBeamFile", "intent data : " + intent.getDataString());
                context.startActivity(intent);
            }
        } catch (Exception e) {
            Toast.makeText(new ContextThemeWrapper(context, 16974597),context.getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}
