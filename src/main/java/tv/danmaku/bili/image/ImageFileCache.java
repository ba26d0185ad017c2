/*
 * Maps an image URL to a file under a cache subdirectory, reads it back as a size-limited
 * Drawable, writes downloaded streams into it, and clears cached files selectively. Subclasses
 * decide the subdirectory and file name and may veto or observe a cache read through the two
 * protected hooks. makeImageCacheDir prefers the external cache directory and falls back to the
 * app's internal cache directory. Clearing walks both locations, whether or not they exist, and
 * asks an optional listener about each entry.
 */
package tv.danmaku.bili.image;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import tv.danmaku.android.EnvironmentHelper;
import tv.danmaku.android.util.DebugLog;
import tv.danmaku.bili.image.exception.ImageOutOfMemoryException;
import tv.danmaku.bili.umeng.UMengHelper;

public abstract class ImageFileCache {
	
	public static interface OnClearFileListener{
		
		public boolean isFileShouldBeClear(File file);
		
	}
	
	/**
	 * With 3, files in the cache subdirectory and up to two nested levels below it are deleted; a
	 * directory three levels down is not entered.
	 */
	private static final int MAX_PATH_CLEAR_DEPTH = 3;

	public abstract String getCacheSubDir(Context context, String url);
	
	public abstract String getCacheSubDir(Context context);
	
	public abstract String getCacheFileName(Context context, String url);
	
	/**
	 * Default accepts every file; subclasses can refuse a read based on the file's byte length.
	 */
	protected boolean onPreloadFromCache(Context context, String url, long imageBytes){
		return true;
	}
	
	protected void onFailedToLoadFromCache(Context context, String url, Throwable t) {
		
	}
	
	public Drawable loadDrawable(Context context, String url, int reqImageWidth, int reqImageHeight){
		Drawable drawable = null;
		
		try {
			File imageFile = makeImageCacheFilePath(context, url);
			if(imageFile != null){
				// A missing or unreadable file, or a refusal from onPreloadFromCache, leaves
				// drawable null without calling onFailedToLoadFromCache.
				if(imageFile.canRead() && onPreloadFromCache(context, url, imageFile.length())){
					drawable = BitmapFactoryHelper.createDrawableFromPath(imageFile.toString(), reqImageWidth, reqImageHeight);
				}
			}
		} catch (SecurityException e) {
			DebugLog.printStackTrace(e);
			onFailedToLoadFromCache(context, url, e);
		} catch (ImageOutOfMemoryException e) {
			UMengHelper.reportError(context, "ImageOutOfMemoryException");
			DebugLog.printStackTrace(e);
			onFailedToLoadFromCache(context, url, e);
		}
		
		return drawable;
	}
	
	public final boolean saveStream(Context context, String url, InputStream inputStream) throws SecurityException, FileNotFoundException, IOException{
		FileOutputStream fileOutputStream = null;
		
		try {
			File imageFile = makeImageCacheFilePath(context, url);
			if(imageFile != null){
				// If the file already exists this returns false, and the FileOutputStream below
				// overwrites it anyway.
				imageFile.createNewFile();
				if(imageFile.canWrite()){
					fileOutputStream = new FileOutputStream(imageFile);
					byte[] buffer = new byte[1024];
					int read;
					try {
						while ((read = inputStream.read(buffer)) != -1) {
							fileOutputStream.write(buffer, 0, read);
						}
					} catch (IOException e) {
						// Deletes the partly written file; the rethrown exception is caught by the
						// outer IOException handler, so the caller gets false, not an exception.
						imageFile.delete();
						throw e;
					}
					// The finally block still closes the stream before true is returned.
					return true;
				}
			}
		} catch (SecurityException e) {
			DebugLog.printStackTrace(e);
		} catch (FileNotFoundException e) {
			DebugLog.printStackTrace(e);
		} catch (IOException e) {
			DebugLog.printStackTrace(e);
		} finally{
			if(fileOutputStream != null){
				// An IOException from close is not caught and propagates to the caller.
				fileOutputStream.close();
			}
		}
		
		// Reached when no cache directory could be made, the file is not writable, or a caught
		// exception occurred.
		return false;
	}
	
	public final File makeImageCacheFilePath(Context context, String url){
		File cacheDir = makeImageCacheDir(context, url);
		if(cacheDir == null){
			return null;
		}
		String fileName = getCacheFileName(context, url);
		return new File(cacheDir, fileName);
	}
		
	public final File makeImageCacheDir(Context context, String url) throws SecurityException{
		File result = null;				
			
		// The same subdirectory name is tried first under external storage and then under the
		// internal cache.
		String cacheSubDir = getCacheSubDir(context, url);	
				
		File externalCacheDir = EnvironmentHelper.getExternalCacheDir(context);
		if(externalCacheDir != null){
			File cacheDir = new File(externalCacheDir, cacheSubDir);
			if(cacheDir.isDirectory()){
				result = cacheDir;
			}else{
				cacheDir.mkdirs();
				if(cacheDir.isDirectory()){
					result = cacheDir;
				}
			}
		}

		// Null only when neither location yields a directory, which makes makeImageCacheFilePath
		// return null too.
		if(result == null){
			File systemCacheDir = context.getCacheDir();
			if(systemCacheDir != null){
				File cacheDir = new File(systemCacheDir, cacheSubDir);
				if(cacheDir.isDirectory()){
					result = cacheDir;
				}else{
					cacheDir.mkdirs();
					if(cacheDir.isDirectory()){
						result = cacheDir;
					}
				}
			}
		}
			
		return result;
	}
	/**
	 * delete the cache files within the cache sub dir that the listener accepts
	 * (all of them when the listener is null)
	 */
	public final void clearImageCacheDir(Context context, OnClearFileListener onClearListener){
		String cacheSubDir = getCacheSubDir(context);
		
		// These helpers do not create the directory; a missing one fails the isDirectory check in
		// clearDirectory and is skipped.
		File externalImageCache = makeExternalImageCacheDir(context, cacheSubDir);
		if(externalImageCache != null)
			clearDirectory(externalImageCache, onClearListener, MAX_PATH_CLEAR_DEPTH);
		
		File systemImageCache = makeSystemImageCacheDir(context, cacheSubDir);
		if(systemImageCache != null)
			clearDirectory(systemImageCache, onClearListener, MAX_PATH_CLEAR_DEPTH);
	}
	
	protected final void clearDirectory(File directory, OnClearFileListener onClearListener, int maxDepth) throws SecurityException{
		if(maxDepth <= 0 || directory == null){
			return;
		}
		
		if (directory.isDirectory() && !directory.isHidden() && !directory.toString().startsWith(".")
				&& directory.isDirectory()) {
			File[] files = directory.listFiles();
			if(files != null){
				for(File file : files){
					if(file.isHidden() || file.toString().startsWith(".")){
						continue;
					}
					
					if(file.isDirectory()){
						// The listener is also consulted for subdirectories; a rejected directory
						// keeps all its contents.
						if(onClearListener == null || onClearListener.isFileShouldBeClear(file)){
							clearDirectory(file, onClearListener, maxDepth - 1);
							// File.delete only removes an empty directory, so one left non-empty
							// by the depth limit or the listener stays.
							file.delete();
						}
					}else{
						if(onClearListener == null || onClearListener.isFileShouldBeClear(file)){
							file.delete();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Unlike makeImageCacheDir, this neither checks nor creates the directory.
	 */
	protected final File makeExternalImageCacheDir(Context context, String cacheSubDir){
		File result = null;
		
		File externalCacheDir = EnvironmentHelper.getExternalCacheDir(context);
		if(externalCacheDir != null){
			result = new File(externalCacheDir, cacheSubDir);
		}
		
		return result;
	}
	
	protected final File makeSystemImageCacheDir(Context context, String cacheSubDir){
		File result = null;
		
		File systemCacheDir = context.getCacheDir();
		if(systemCacheDir != null){
			result = new File(systemCacheDir, cacheSubDir);
		}
		
		return result;
	}

}
