/*
 * File helpers: directory getters under internal storage (exam, exam/Extract/<name>, ServerAnswer)
 * and external storage (provaDatas/cache, provaDatas/resultDatas), each created when first
 * requested, plus whole-file text read and write, recursive delete, and zip and unzip with
 * 4096-byte buffers. unzip checks each entry's canonical path against the target directory through
 * isInsideDir before writing anything for it.
 */
package com.zalvibex.prova.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class FileUtils
{
	public static final String TAG = "FileUtils";

	public static File getExamDir(Context context)
	{
		String path = context.getFilesDir().getAbsolutePath() + File.separator + "exam";
		File file = new File(path);

		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}
	
	public static File getExtractDir(Context context,String fileName)
	{
		// fileName becomes the last directory level, giving each name its own folder under
		// <files>/exam/Extract.
		File file = new File(getExamDir(context).getAbsolutePath() + File.separator + "Extract"+File.separator+fileName);

		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}
	
	
	public static File getAnswerDir(Context context){
		File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "ServerAnswer");
		
		if (!file.exists()) {
			file.mkdirs();
		}
		return file;
	}

	public static File getCacheAttachDir() {
		// Stays null when external storage is not mounted, so callers must check before using it.
		File file = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			file = new File(Environment.getExternalStorageDirectory()+File.separator+"provaDatas"+File.separator+"cache");
			if (!file.exists())
				file.mkdirs();
		}
		return file;
	}

	public static File getResultAttachDir(){
		File file = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			file = new File(Environment.getExternalStorageDirectory()+File.separator+"provaDatas"+File.separator+"resultDatas");
			if (!file.exists())
				file.mkdirs();
		}
		return file;
	}
	
	/**
	 * Overwrites the file using the platform default charset; its parent directory must already
	 * exist, and any IOException is printed and reported as false.
	 */
	public static boolean writeToFile(String file, String content) {
		try
		{
			Log.d("aaaa", file);
			File targetFile = new File(file);
			FileOutputStream fos = new FileOutputStream(targetFile);
			fos.write(content.getBytes());
			fos.flush();
			fos.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public static String readFile(File file) {
		BufferedReader reader = null;
		StringBuffer sb = new StringBuffer("");
		try {
			reader = new BufferedReader(new FileReader(file));
			String tempString = null;
			// readLine strips line terminators, so lines are joined with no separator: "a\nb"
			// reads back as "ab". On an IOException, the text read so far is returned, or "" for a
			// missing file.
			while ((tempString = reader.readLine()) != null) {
				sb.append(tempString);
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return new String(sb);
	}
	
	/**
	 * Children are deleted depth-first before their directory, because File.delete does not remove
	 * a non-empty directory; a path that is neither a file nor a directory is ignored.
	 */
	public static void deleteFile(File file) {
		if (file.isFile()) {
			file.delete();
		} else if (file.isDirectory()) {
			File[] childFile = file.listFiles();
			// listFiles returns null on an I/O error; then only deleting the directory itself is
			// attempted.
			if (childFile == null || childFile.length == 0) {
				file.delete();
			} else {
				for (File f : childFile) {
					deleteFile(f);
				}
				file.delete();
			}
		}
	}

	public static boolean isSdCardMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static String zip(String[] _files, String zipFileName) throws IOException {
		int BUFFER_SIZE = 4096;
		BufferedInputStream origin = null;
		// Opening zipFileName happens outside the try, so a failure here throws instead of
		// returning null.
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));
		try
		{
			byte data[] = new byte[BUFFER_SIZE];

			for (int i = 0; i < _files.length; i++)
			{
				FileInputStream fi = new FileInputStream(_files[i]);
				origin = new BufferedInputStream(fi, BUFFER_SIZE);

				try
				{
					// Entries are named by the text after the last "/", so folder structure is
					// dropped, and a second file with the same name makes putNextEntry throw,
					// which the catch turns into null.
					ZipEntry entry = new ZipEntry(_files[i].substring(_files[i].lastIndexOf("/") + 1));
					out.putNextEntry(entry);
					int count;
					while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1)
					{
						out.write(data, 0, count);
					}
				}
				finally
				{
					origin.close();
				}
			}
		}
		catch (Exception e)
		{
			// Failures after the output opens, including a missing input file, return null; the
			// finally still closes the stream.
			return null;
		}
		finally
		{
			out.close();
		}
		return zipFileName;
	}

	public static boolean unzip(String _zipFile, String _targetLocation)
		throws IOException
	{

		int BUFFER_SIZE = 4096;

		byte[] buffer = new byte[BUFFER_SIZE];

		boolean bRet = true;
		try
		{
			// create target location folder if not exist
			if (!_targetLocation.endsWith("/"))
			{
				_targetLocation += "/";
			}
			File f = new File(_targetLocation);

			if (!f.isDirectory())
			{
				f.mkdirs();
			}

			// Computed once, so every entry is compared against the fully resolved target with
			// ".." and links removed.
			String canonicalTarget = f.getCanonicalPath();

			ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(_zipFile), BUFFER_SIZE));
			try
			{
				ZipEntry ze = null;
				while ((ze = zin.getNextEntry()) != null)
				{
					String path = _targetLocation + ze.getName();
					File unzipFile = new File(path);

					// An entry such as "../x" resolves outside the target, and the IOException
					// thrown here is caught below. unzip then returns false and stops, though
					// entries already extracted stay on disk.
					if (!isInsideDir(canonicalTarget, unzipFile))
					{
						throw new IOException("Zip entry outside target directory: " + ze.getName());
					}

					if (ze.isDirectory())
					{
						if (!unzipFile.isDirectory())
						{
							unzipFile.mkdirs();
						}
					}
					else
					{
						// check for and create parent directories if they don't exist
						File parentDir = unzipFile.getParentFile();
						if (null != parentDir)
						{
							if (!parentDir.isDirectory())
							{
								parentDir.mkdirs();
							}
						}

						// unzip the file
						FileOutputStream out = new FileOutputStream(unzipFile, false);
						BufferedOutputStream fout = new BufferedOutputStream(out, BUFFER_SIZE);
						try
						{
							int size;

							while ((size = zin.read(buffer, 0, BUFFER_SIZE)) != -1)
							{
								fout.write(buffer, 0, size);
							}

						}
						catch (Exception e)
						{
							bRet = false;
							// Returns false after the finally closes this output file; the outer
							// finally still closes the zip stream.
							return bRet;
						}
						finally
						{
							fout.flush();
							fout.close();
						}

						zin.closeEntry();
					}

				}
			}
			catch (Exception e)
			{
				bRet = false;
			}
			finally
			{
				zin.close();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "Unzip exception", e);
			bRet = false;
		}
		return bRet;
	}

	/**
	 * A separator is appended before the prefix test so that a sibling such as /data/exam2/a does
	 * not pass for /data/exam; the directory itself also counts as inside.
	 */
	private static boolean isInsideDir(String canonicalDir, File file) throws IOException
	{
		String canonicalFile = file.getCanonicalPath();
		String prefix = canonicalDir.endsWith(File.separator) ? canonicalDir : canonicalDir + File.separator;
		return canonicalFile.equals(canonicalDir) || canonicalFile.startsWith(prefix);
	}

}
