/*
 * Static helpers: typed reads and writes of the default SharedPreferences, file-name string
 * operations, a free-space check, and choosing an unused destination path under storage/SmartBeam.
 * The getters return fixed defaults when a key is absent: -1 for int and long, false for boolean
 * and null for String.
 */
package com.almero.app.smartbeam;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.preference.PreferenceManager;

import java.io.File;

public class SmartBeamUtil {
    
    public static int getIntPref(Context context, String key)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, -1);
    }
    
    public static String getFileName(String path) {
        // With no slash, lastIndexOf gives -1 and the whole string is returned; e.g. "/a/b.txt"
        // gives "b.txt".
        int lastIndex = path.lastIndexOf("/");        
        return path.substring(lastIndex + 1, path.length());
    }
    
    /**
     * Returns a path in storage/SmartBeam, named after origin's last segment, that did not exist
     * when checked; the directory is created if needed. Example: storage "/sdcard", origin
     * "/x/photo.jpg", with photo.jpg and photo(1).jpg present, gives
     * "/sdcard/SmartBeam/photo(2).jpg". An existing "README" becomes "README(1)".
     */
    public static String resolveReceivePath(String storage, String origin) {
        
        String path = storage + "/SmartBeam";
        
        File file = new File(origin);
        String filename = file.getName();
        
        String relocatePath = "";
        
        file = new File(path, filename); 

        File dir = new File(path);
        String before_ext = "";
        String extension = "";
        String plus = "";
        int num = 1;
        
        if(!dir.exists()) dir.mkdirs();
        
        int pos = filename.lastIndexOf(".");
        if (pos < 0) {
            // 확장자가 없는 파일
            pos = filename.length();
        }
        before_ext = filename.substring(0, pos);
        // extension keeps its leading dot, so "photo.jpg" splits into "photo" and ".jpg".
        extension = filename.substring(pos);

        LogUtil.logDebug("SmartBeamUtil", "receiveFile : " + file.getAbsolutePath());
        try {
            // 같은 이름의 파일이 있으면 "이름(n).확장자" 형태로 비어 있는 이름을 찾는다.
            while(!file.createNewFile()) {
                plus = "(" + num + ")";                

                filename = before_ext + plus + extension;
                
                relocatePath = path + "/" + filename;                
                file = new File(relocatePath);  
                
                num++;
            }           
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        String decisionAbsolutePath = file.getAbsolutePath();
        
        // createNewFile reserved the name by creating an empty file. Deleting it hands the caller
        // a free path, which is no longer reserved after this.
        file.delete();
        
        LogUtil.logDebug("SmartBeamUtil", "decisionAbsolutePath : " + decisionAbsolutePath);
        
        return decisionAbsolutePath;
    }
    
    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, value);
        // commit writes synchronously and its success result is not checked; the same holds for
        // the other put methods.
        edit.commit();
    }
    
    public static void putLongPref(Context context, String key, long value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putLong(key, value);        
        edit.commit();
    }

    public static void putStringPref(Context context, String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putString(key, value);        
        edit.commit();    
    }
    
    public static void putBooleanPref(Context context, String key, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean(key, value);        
        edit.commit();
        
    }
    
    /**
     * True only when free space minus filesize stays above 5 MiB (5,242,880 bytes). Example:
     * 20,000,000 bytes free and a 14,000,000-byte file leave 6,000,000, so true; a 15,000,000-byte
     * file leaves 5,000,000, so false.
     */
    public static boolean hasEnoughSpace(String path, long filesize) {
        
        final long CRITICAL_SPACE = 1024 * 1024 * 5;
        
        long currentStorageFreeSpace = 0l;
        
        StatFs stat = new StatFs(path); 
        
        // The cast applies before the multiply, so block count times block size is computed in
        // long and cannot overflow int.
        currentStorageFreeSpace = (long)stat.getAvailableBlocks() * stat.getBlockSize();
        
        LogUtil.logInfo("SmartBeamUtil", "currentStorageFreeSpace : " + currentStorageFreeSpace);
        LogUtil.logInfo("SmartBeamUtil", "filesize : " + filesize);
        currentStorageFreeSpace -= filesize;    
        LogUtil.logInfo("SmartBeamUtil", "currentStorageFreeSpace : " + currentStorageFreeSpace);
        
        if(currentStorageFreeSpace > CRITICAL_SPACE) 
            return true;
        else 
            return false;               
    }
    
    public static long getLongPref(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, -1);        
    }

    /**
     * Keeps fileName up to its last dot and appends filePath's extension with its dot; e.g.
     * ("a.txt", "/d/b.jpg") gives "a.jpg". Both strings need a dot, or substring throws
     * StringIndexOutOfBoundsException.
     */
    public static String replaceExtension(String fileName, String filePath) {
        
        int indexOfpoint = fileName.lastIndexOf(".");
        
        String beforeExt = fileName.substring(0, indexOfpoint);
        
        String ext = filePath.substring(filePath.lastIndexOf("."), filePath.length());
        
        return beforeExt + ext;
    }

    public static boolean getBooleanPref(Context context, String key) {
        
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false); 
    }  
    
    public static String getStringPref(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }
    
}
