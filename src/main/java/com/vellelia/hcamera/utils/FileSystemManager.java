/*
 * Static helpers that check external storage, copy assets and files, unpack zip archives and hand
 * out fixed temp files on external storage. The mount and space checks record a failure in the
 * shared static errorCode, which showToast turns into a user message, so a toast reflects
 * whichever check failed last. Both zip extractors resolve each entry against a base folder, skip
 * entries that isInsideFolder rejects, and can remove the archive afterwards through
 * deleteDirectory. Copy and extract failures are printed and reported as a null return or not at
 * all, rather than thrown.
 */
package com.vellelia.hcamera.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileSystemManager {
	
	/**
	 * Codes kept in errorCode and read by showToast, which shows text only for the first two.
	 */
	public final static int ERROR_NO_SD_CARD = 1;
	public final static int ERROR_NOT_ENOUGH_SPACE = 2;
	public final static int ERROR_UNKNOWN = 3;	
	
	/**
	 * Last failure seen by isPlugSDCard or isSDCardAvailable. It is -1 until one fails and is not
	 * reset on success, so getErrorCode can report an earlier failure.
	 */
	private static int errorCode = -1;
	
	public static boolean isPlugSDCard(){
		boolean result = true;
		
		// Any state other than mounted, including a read-only mount, counts as no card.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			errorCode = ERROR_NO_SD_CARD;
			result = false;
		}
		
		return result;
	}
	
	@SuppressWarnings("deprecation")
	public static boolean isSDCardAvailable(Context context, long fileSizeInBytes){
		if (isPlugSDCard()){
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			
			long bytesAvailable;

		    // Both factors are widened to long before multiplying, so the product for a large card
		    // does not overflow int.
		    bytesAvailable = (long) stat.getBlockSize() *(long) stat.getAvailableBlocks();
		   
		    // Both sizes are truncated to whole megabytes and compared strictly: with 5.5 MB free
		    // and a 5.9 MB file, 5 > 5 is false and the check fails.
		    long megAvailable = bytesAvailable / (1024L * 1024L);
		    long megfileSizeInBytes = fileSizeInBytes / (1024L * 1024L);
		    
		    if (megAvailable > megfileSizeInBytes){
		    	return true;
		    }else{
		    	errorCode = ERROR_NOT_ENOUGH_SPACE;
		    }
		}
		// Reached both when the card is missing and when space is short; errorCode was set just
		// before, so the toast matches the cause.
		showToast(context);
		return false;
	}
	
	public static int getErrorCode() {
		return errorCode;
	}
	
	public static void showToast(Context context){

		// Any other code, including the initial -1, shows nothing.
		switch (errorCode) {
			case ERROR_NO_SD_CARD:
				Toast.makeText(context, "Please insert your SDCard.", Toast.LENGTH_SHORT).show();
				break;
			case ERROR_NOT_ENOUGH_SPACE:
				Toast.makeText(context, "Not enough space in your SDCard.", Toast.LENGTH_SHORT).show();
				break;
	
			default:
				break;
		}
	}

	
	/**
	 * Copies an asset into destPath and returns the resulting path, or null if the copy throws. If
	 * the target already exists, createNewFile returns false, nothing is copied and the existing
	 * file's path is returned.
	 */
	public static String moveFileFromAssets(Context context, String targetFile, String destPath){
        
		String fileName = targetFile;
       
        if(targetFile.indexOf("/") > -1){
        	// The substring keeps the leading slash: 'img/a.png' gives '/a.png', so with destPath
        	// 'out' the result path is 'out//a.png'.
        	fileName = targetFile.substring(targetFile.lastIndexOf("/"));
        }
       
        // create folder that file want put in.
        if(!destPath.endsWith("/")) destPath += "/"; 
                
        File sdPath = new File(destPath);
        boolean isExits = sdPath.exists();
        
        if (!isExits) {
        	sdPath.mkdirs();
        }
        
        String resultPath = destPath + fileName;
        
        File originalF = new File(resultPath);
        BufferedOutputStream bufEcrivain = null;
        BufferedInputStream sourceReader = null;
        try {
        	
			if(originalF.createNewFile()){
				bufEcrivain = new BufferedOutputStream(new FileOutputStream(originalF));
				sourceReader= new BufferedInputStream( context.getResources().getAssets().open(targetFile));
				int len;
				// Copies in 64 KB chunks until read returns -1 at the end of the asset.
				byte[] buff = new byte[65536];
				
				while ((len = sourceReader.read(buff)) > 0) {
					bufEcrivain.write(buff, 0, len);
				}
				bufEcrivain.flush();
				bufEcrivain.close();
				sourceReader.close();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// A file left by a failed copy would pass for a copied one on the next call.
			originalF.delete();
			return null;
		} finally {
			try {
				if (sourceReader != null) sourceReader.close();
				if (bufEcrivain != null) bufEcrivain.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return resultPath;
    }
	
	/**
	 * Unpacks the archive into the folder that holds it. Returns the shortest extracted folder
	 * path without '_MAC', or null on any error.
	 */
	public static String extractZipFile(String targetZipFile, boolean deleteOriginal){
		
		String resPath = "";
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			
			// The path must contain a '/'; otherwise lastIndexOf gives -1, substring throws, and
			// the catch returns null.
			String masterPath = targetZipFile.substring(0, targetZipFile.lastIndexOf("/"));
			
			/** Create a folder to extract zip File */ 
			File f = new File(masterPath);
			if(!f.exists()) f.mkdirs();
			
			
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(targetZipFile)));
		    ZipEntry ze;
		    
		    while ((ze = zis.getNextEntry()) != null) {
		    	
		        int size;
		        byte[] buffer = new byte[65536];
		        String zipName = ze.getName();
		        String zipPath = "";
		       
		        if(zipName.indexOf("/") > -1){
		        	zipPath = zipName.substring(0, zipName.lastIndexOf("/"));
		        }
		        
		        // For master '/sd/z', entry 'a/b/x.png' gives '/sd/z/a/b' and a top-level entry
		        // gives '/sd/z/'.
		        zipPath = masterPath + "/" + zipPath;
		        
		        if(!zipPath.endsWith("/")) zipPath += "/";
		        
		        // Entries whose resolved file lands outside the base folder, such as '../x.png',
		        // are skipped before any folder is created.
		        if(!isInsideFolder(new File(masterPath + "/"), new File(zipPath, zipName.substring(zipName.lastIndexOf("/")+1)))){
		        	continue;
		        }
		        
		        File zipFile = new File(zipPath);
		        if(!zipFile.exists()) zipFile.mkdirs();
		        
		        // The first folder seen is taken even if it contains '_MAC'. A later folder
		        // replaces it only when it is shorter and free of '_MAC': with entries 'a/b/x.png'
		        // then 'a/y.png', resPath goes from '/sd/z/a/b/' to '/sd/z/a/'.
		        if(resPath.length() == 0){
		        	resPath = zipPath;
		        }
		        
		        if((zipPath.length() < resPath.length()) && (zipPath.indexOf("_MAC") == -1)){
		        	resPath = zipPath;
		        }
		        
		        zipName = zipName.substring(zipName.lastIndexOf("/")+1);
		        
		        // Only names containing a dot are written. Directory entries end in '/' and leave
		        // an empty name here, and dot-less file names are skipped as well.
		        if(zipName.indexOf(".") > -1){
		        	fos = new FileOutputStream(zipPath + "/" + zipName);	
		        
			        bos = new BufferedOutputStream(fos, buffer.length);
			        
			        // At the end of the current entry zis.read returns -1, so each entry's bytes
			        // go to its own file.
			        while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
			            bos.write(buffer, 0, size);
			        }
			        
			        bos.flush();
			        bos.close();
			        fos.flush();
			        fos.close();

		        }
		    }
		
		    zis.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			try {
				if (zis != null) zis.close();
				if (bos != null) bos.close();
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/** Delete source file that extracted. */
		if (deleteOriginal){
			// Runs only after a successful extraction, because errors return earlier. The archive
			// is a plain file, so deleteDirectory simply deletes it.
			deleteDirectory(new File(targetZipFile));
		}
		
		/** return path that have some content */
		return resPath;
	}
	
	
	
	/**
	 * Same steps as the other overload, except that entries are resolved against destPath instead
	 * of the archive's folder.
	 */
	public static String extractZipFile(String targetZipFile, String destPath, boolean deleteOriginal){
		
		System.out.println("extractZipFile ::: to "+destPath);
		String resPath = "";
		ZipInputStream zis = null;
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		try {
			
			String masterPath = destPath;
			
			/** Create a folder to extract zip File */ 
			File f = new File(masterPath);
			if(!f.exists()) f.mkdirs();
			
			
			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(targetZipFile)));
		    ZipEntry ze;
		    
		    while ((ze = zis.getNextEntry()) != null) {
		    	
		        int size;
		        byte[] buffer = new byte[65536];
		        String zipName = ze.getName();
		        String zipPath = "";
		       
		        if(zipName.indexOf("/") > -1){
		        	zipPath = zipName.substring(0, zipName.lastIndexOf("/"));
		        }
		        
		        zipPath = masterPath + "/" + zipPath;
		        
		        if(!zipPath.endsWith("/")) zipPath += "/";
		        
		        if(!isInsideFolder(new File(masterPath + "/"), new File(zipPath, zipName.substring(zipName.lastIndexOf("/")+1)))){
		        	continue;
		        }
		        
		        File zipFile = new File(zipPath);
		        if(!zipFile.exists()) zipFile.mkdirs();
		        
		        if(resPath.length() == 0){
		        	resPath = zipPath;
		        }
		        
		        if((zipPath.length() < resPath.length()) && (zipPath.indexOf("_MAC") == -1)){
		        	resPath = zipPath;
		        }
		        
		        zipName = zipName.substring(zipName.lastIndexOf("/")+1);
		        
		        if(zipName.indexOf(".") > -1){
		        	fos = new FileOutputStream(zipPath + "/" + zipName);	
		        
			        bos = new BufferedOutputStream(fos, buffer.length);
			        
			        while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
			            bos.write(buffer, 0, size);
			        }
			        
			        bos.flush();
			        bos.close();
			        fos.flush();
			        fos.close();

		        }
		    }
		
		    zis.close();
			
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		} finally {
			try {
				if (zis != null) zis.close();
				if (bos != null) bos.close();
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/** Delete source file that extracted. */
		if (deleteOriginal){
			deleteDirectory(new File(targetZipFile));
		}
		
		/** return path that have some content */
		return resPath;
	}
	
	
	/**
	 * Compares canonical paths, so '..' segments and symbolic links are resolved first. The
	 * separator is appended so that '/sd/zip' is not counted as inside '/sd/z'.
	 */
	private static boolean isInsideFolder(File folder, File target) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (targetPath.equals(folderPath)) return true;
		if (!folderPath.endsWith(File.separator)) folderPath += File.separator;
		return targetPath.startsWith(folderPath);
	}
	
	/**
	 * Recurses depth first so that a folder is emptied before its own delete. A null listFiles
	 * result is skipped, and null input does nothing.
	 */
	public static void deleteDirectory(File f){
		
		/** Deletes a file, or a folder with everything in it */
		if (f != null){
			if (f.isDirectory()){
				File[] fList = f.listFiles();
				
				if (fList != null){
					for (int i =0;i<fList.length;i++){
						deleteDirectory(fList[i]);
					}
				}
				
				/** After all files in a folder deleted, It will delete folder */
				f.delete(); 
			}else{
				/** Delete a file */
				f.delete();
			}
		}
	}
	
	/**
	 * Overwrites dtFile with srFile's bytes in 1 KB reads; errors are printed and the caller gets
	 * no result.
	 */
	public static void copyfile(String srFile, String dtFile){
		InputStream in = null;
		OutputStream out = null;
		try{
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
		    in = new FileInputStream(f1);

		    //For Overwrite the file.	    
		    out = new FileOutputStream(f2);

		    byte[] buf = new byte[1024];
		    int len;
		    
		    while ((len = in.read(buf)) > 0){
			  out.write(buf, 0, len);
		    }
		    
		    out.flush();
			
		    out.close();
		    in.close();

		    
		}catch(FileNotFoundException ex){
		    ex.printStackTrace();
		}catch(IOException e){
		        e.printStackTrace();
		}finally{
			try{
				if (in != null) in.close();
				if (out != null) out.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}

	public static void renameFile(String srcFile, String destFile){
		File f1 = new File(srcFile);
		File f2 = new File(destFile);
		// The boolean from renameTo is dropped, so a failed rename is silent.
		f1.renameTo(f2);
	}
	
	/**
	 * Wraps getTempFile, so it relies on external storage being mounted.
	 */
	public static Uri getTempUri() {
		return Uri.fromFile(getTempFile());
	}
	
	public static Uri getTempImageInfo() {
		return Uri.fromFile(getTempInfoFile());
	}
	
	/**
	 * Returns a fixed file at the root of external storage, creating it empty if missing and
	 * keeping its contents if present. An IOException is ignored, and null is returned when
	 * storage is not mounted.
	 */
	public static File getTempFile() {
		if (isSDCARDMounted()) {
			File f = new File(Environment.getExternalStorageDirectory(),"hcamera_temp.jpg");
			try {
				f.createNewFile();
			} catch (IOException e) {
		
			}
			return f;
		} else {
			return null;
		}
	}
	
	/**
	 * Same behaviour as getTempFile, for a second fixed name.
	 */
	public static File getTempInfoFile() {
		if (isSDCARDMounted()) {
			File f = new File(Environment.getExternalStorageDirectory(),"user_temp_update");
			try {
				f.createNewFile();
			} catch (IOException e) {
		
			}
			return f;
		} else {
			return null;
		}
	}
	
	public static boolean isSDCARDMounted(){
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
}
