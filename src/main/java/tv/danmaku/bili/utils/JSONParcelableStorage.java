/*
 * Converts JSONParcelable objects to and from JSON text held in strings, streams or files. The
 * file methods validate the path, open a stream, delegate to the stream methods and close quietly.
 * Each read requires the top-level value to be a JSON object, otherwise a JSONException is thrown
 * before info is touched.
 */
package tv.danmaku.bili.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import tv.danmaku.android.util.JSONParcelable;
import tv.danmaku.org.apache.commons.io.IOUtils;

public class JSONParcelableStorage
{
	/**
	 * Throws if the path is a folder. When creating, it makes missing parent folders, so writing
	 * "a/b/c.json" creates "a/b", and it throws if they still do not exist. Existence of the file
	 * itself is not checked.
	 */
	private static void checkTargetFile(File output, boolean createIfNotExist) throws IOException
	{
		if (output.isDirectory())
			throw new IOException("target file is a directory "+output.getAbsolutePath());
		if (createIfNotExist)
		{
			File parent = output.getParentFile();
			if (parent != null)
			{
				if (!parent.isDirectory())
					parent.mkdirs();
				if (!parent.isDirectory())
					throw new IOException("parent directory does not exist "+output.getAbsolutePath());
			}
		}
	}
	
	/**
	 * The object fills an empty JSONObject, which is then rendered as compact text.
	 */
	public static String writeToString(JSONParcelable info) throws JSONException
	{
		JSONObject jObject = new JSONObject();
		info.writeToJSONObject(jObject);
		return jObject.toString();
	}
	
	/**
	 * @param {info} must be an instance of JSONParcelable
	 * @param {jsonString} will be parsed by JSONTokener
	 */
	public static void readFromString(JSONParcelable info, String jsonString) throws JSONException
	{
		// nextValue parses only the first value, so "[1]" or "42" is rejected, and text after that
		// first value is not examined.
		final Object oRoot = new JSONTokener(jsonString).nextValue();
		if (!(oRoot instanceof JSONObject))
			throw new JSONException("not valid JSONObject");
		info.readFromJSONObject((JSONObject)oRoot);
	}
	
    /**
     * @param {info} must be an instance of JSONParcelable
     * @param {input} a file which will be read as json
     */
	public static void readFromFile(JSONParcelable info, File input) throws JSONException, IOException
	{
		checkTargetFile(input, false);
		// A missing file fails here with FileNotFoundException, because checkTargetFile does not
		// test existence.
		InputStream is = new FileInputStream(input);
		try
		{
			is = new BufferedInputStream(is);
			readFromInputStream(info, is);
		}finally
		{
			// Closing the buffered wrapper also closes the file stream beneath it.
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * @param {info} must be an instance of JSONParcelable
     * @param {is} a input stream which will be read
	 */
	public static void readFromInputStream(JSONParcelable info, InputStream is) throws JSONException, IOException
	{
		// Reads the whole stream into memory, decoding it as UTF-8.
		String jsonString = IOUtils.toString(is, "UTF-8");
		final Object oRoot = new JSONTokener(jsonString).nextValue();
		if (!(oRoot instanceof JSONObject))
			throw new JSONException("not valid JSONObject");
		info.readFromJSONObject((JSONObject)oRoot);
	}
	
	public static void writeToFile(JSONParcelable info, File f) throws JSONException, IOException
	{
		checkTargetFile(f, true);
		OutputStream os = new FileOutputStream(f);
		try {
			writeToOutputStream(info, os);
		} finally {
			IOUtils.closeQuietly(os);
		}
	}
	
	public static void writeToOutputStream(JSONParcelable info, OutputStream os) throws JSONException, IOException
	{
		JSONObject jObject = new JSONObject();
		info.writeToJSONObject(jObject);
		String jsonString = jObject.toString();
		// No charset is given here, unlike the UTF-8 decoding in readFromInputStream.
		IOUtils.write(jsonString, os);
	}
}
