/*
 * Appends text to named .txt files in a fixed folder on external storage, reads a file back as one
 * string, and deletes those files; WriteFile and deleteFile both build the path from path_report,
 * the given name and a .txt suffix.
 */
package com.vellelia.hcamera.utils;

import android.annotation.SuppressLint;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class WriterReadFile {

	@SuppressLint("SdCardPath") public static String path_report = "/sdcard/data/data/Hcamera/";

	public static void WriteFile(String log,String filename)
	{


		File myFile = new File(path_report);

		if(!myFile.isDirectory())
			myFile.mkdirs();

		FileOutputStream fOut = null;
		OutputStreamWriter myOutWriter = null;
		try {

			myFile.createNewFile();

			// true opens in append mode, so repeated calls add to the same file rather than
			// replacing it.
			fOut = new FileOutputStream(path_report+filename+".txt",true);

			myOutWriter = new OutputStreamWriter(fOut);

			myOutWriter.append(log);

			myOutWriter.close();

			fOut.close();

		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("write log error");
		} finally {
			// Closing here covers the case where append threw before the closes in the try block
			// ran.
			try {
				if (myOutWriter != null)
					myOutWriter.close();
				if (fOut != null)
					fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static String ReadFile(String Path) throws IOException{

		File myFile = new File(Path);

		if(myFile.isFile()){

			FileInputStream fIn = null;
			BufferedReader myReader = null;
			try {
				fIn = new FileInputStream(myFile);
				myReader = new BufferedReader(new InputStreamReader(fIn));
				String aDataRow = "";
				String aBuffer = "";
				while ((aDataRow = myReader.readLine()) != null) {
					// Lines are joined without separators, so a file holding a and b on two lines
					// reads back as ab.
					aBuffer += aDataRow;
				}
				myReader.close();
				fIn.close();
				return aBuffer;
			} catch (FileNotFoundException e) {
				System.out.println("Read log file not found");
				e.printStackTrace();
			} catch (IOException e) {
				System.out.println("Read log file error");
				e.printStackTrace();
			} finally {
				if (myReader != null)
					myReader.close();
				if (fIn != null)
					fIn.close();
			}
		}

		// Reached when the path is not a regular file or reading failed.
		return "";
	}


	public boolean deleteFile(String filename){

		File myFil1=new File(path_report+filename+".txt");
		boolean is_delete=false;
		try{
			if(myFil1.exists())
			{
				myFil1.delete();
			}
			// Set whenever no exception occurs, so true comes back even when the file was absent
			// or delete returned false.
			is_delete=true;
		}
		catch (Exception e) {

		}
		return is_delete;

	}

}
