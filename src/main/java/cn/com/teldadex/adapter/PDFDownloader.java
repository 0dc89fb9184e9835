package cn.com.teldadex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import cn.com.teldadex.utils.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PDFDownloader 
{
   
	private static final String LOG_TAG = "PDFDownloader";
	 private static final int DELAY_BEFORE_PURGE = 10 * 1000;
	 private static PDFDownloader instance;
	 private Context context;
	 public static final String SDPATH = Environment.getExternalStorageDirectory().toString(); 
	 /**
	  * Cache root for every download; getfilepath returns it whatever name it is given.
	  */
	 private static final String PICPATH = SDPATH + "/raldavan/pic";
	 private Bitmap picbmp = null;
	 private final Handler purgeHandler = new Handler();
	    /**
	     * Lazy singleton: the Context from the first call is kept, and the Context passed on later
	     * calls is ignored.
	     */
	    public static PDFDownloader getinstace(Context context)
	    {
	    	if(instance == null)
	    	{
	    		instance = new PDFDownloader(context);
	    	}
	    	return instance;
	    }
	    private PDFDownloader(Context context)
	    {
	    	this.context = context;
	    }
	 
		
	    
	 public enum Mode { NO_ASYNC_TASK, NO_DOWNLOADED_DRAWABLE, CORRECT }
	 private Mode mode = Mode.CORRECT;
	
	 /**
	     * Downloads the specified file asynchronously and reports progress, completion
	     * and errors to the provided listener.
	     *
	     * @param url The URL of the file to download.
	     * @param pdf_download_listener The listener notified about the download.
	     */
	 public void download(String url, PDFDownloaderListener pdf_download_listener) 
	 {
	        
    		// Only spaces are changed here, so the same URL gives the same cache path in save2sd,
    		// containsKey and detelefile.
    		String newurl = encodeUrl(url);
    		if(newurl != null)
    		{
    			//在后台下载文件
    			PDFDownloaderTask task = new PDFDownloaderTask(pdf_download_listener);
    			// From Honeycomb on, AsyncTask.execute runs tasks one at a time, so the thread
    			// pool executor is used to let several downloads run together.
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newurl);
                else 
                    task.execute(newurl);
    		}  
	    }
	       
	   
	   
	    //download_pdf
	    String download_pdf(String url, PDFDownloaderListener pdf_download_listener) 
	    {
	        String local_path = null;
	        // With the default CORRECT mode this is an AndroidHttpClient, which the finally block
	        // below closes after the request.
	        final HttpClient client = (mode == Mode.NO_ASYNC_TASK) ? new DefaultHttpClient() : AndroidHttpClient.newInstance("Android");
	        HttpGet getRequest = new HttpGet(url);

	        try {
	        	HttpResponse response = client.execute(getRequest);
                final int statusCode = response.getStatusLine().getStatusCode();
                
                
                if(statusCode == HttpStatus.SC_MOVED_PERMANENTLY || statusCode == HttpStatus.SC_MOVED_TEMPORARILY)
                {
                	 // With no Location header the array is empty and indexing it throws, which
                	 // the generic catch below turns into a null result.
                	 Header locationHeader = response.getHeaders("location")[0];
                     // An empty Location keeps the 301/302 response, so the status check below
                     // rejects it.
                     if (!"".equals(locationHeader.getValue())){
                     	url = locationHeader.getValue();
                         HttpGet newgetRequest = new HttpGet(url);
                         response = client.execute(newgetRequest);
                     }
                }
                
                // Anything other than 200 returns null, and the task's onPostExecute turns that
                // into onError.
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) 
                {
                    Log.w(LOG_TAG, "Error " + response.getStatusLine().getStatusCode() + " while retrieving pdf from " + url);
                    return local_path;
                }
                
	            final HttpEntity entity = response.getEntity();
	            if (entity != null) {
	                InputStream inputStream = null;
	                try {
	                    inputStream = entity.getContent(); 
	                    long content_length = entity.getContentLength();
	                    // save2sd runs on the background thread, so listener calls made from it
	                    // (onProgress, onDownloadFinished, onError) arrive off the UI thread.
	                    local_path = save2sd(url, inputStream, pdf_download_listener,content_length);
	                } finally {
	                    if (inputStream != null) {
	                        inputStream.close();  
	                    }
	                    entity.consumeContent();
	                }
	            }
	        }
	        catch (IOException e) {
	            // Every failure aborts the request and leaves local_path null, so the listener
	            // hears about it once, through onPostExecute.
	            getRequest.abort();
	            e.printStackTrace();
	            Log.w(LOG_TAG, "I/O error while retrieving bitmap from " + url, e);
	        }
	        catch (IllegalStateException e) {
	            getRequest.abort();
	            e.printStackTrace();
	            Log.w(LOG_TAG, "Incorrect URL: " + url);
	        } 
	        catch (Exception e) {
	            getRequest.abort();
	            e.printStackTrace();
	            Log.w(LOG_TAG, "Error while retrieving bitmap from " + url, e);
	        } finally {
	            if ((client instanceof AndroidHttpClient)) {
	                ((AndroidHttpClient) client).close();
	            }
	        }
	        return local_path;
	    }

	
	   
	    /**
	     * @param filename url to check
	     * @return whether the cache file named after the url (as save2sd names it) exists.
	     * 
	     */
	    
	    public static boolean containsKey(String filename) {
	        String filepath = getfilepath(filename);
	        boolean mounted = checkfilepath(filepath);
	        if (!mounted || filename == null) {
	            return false;
	        }
	        String newfilename = encodeUrl(filename).replace("http://", "");
	        File f = new File(filepath, newfilename);
	        return f.exists();
	    }
		
	    
	    /**
	     * Deletes the cache file named after the url (as save2sd names it).
	     * @param filename url of the file
	     * @return whether the file was deleted.
	     * 
	     */

	    public static boolean detelefile(String filename) {
	        String filepath = getfilepath(filename);
	        boolean mounted = checkfilepath(filepath);
	        if (!mounted || filename == null) {
	            return false;
	        }
	        String newfilename = encodeUrl(filename).replace("http://", "");
	        File f = new File(filepath, newfilename);
	        if(f.exists() && isInsideDir(new File(filepath), f)){
	        	return f.delete();
	        }
	    	return false;
	    }
	    
	    
	  //将下载内容保存到SD卡
	    private String save2sd(String url, InputStream inputStream, PDFDownloaderListener pdf_download_listener,long content_length) 
	    {

	    	// Returns the cache directory, not the file path, on every branch except unmounted
	    	// storage, where it returns null; the file path reaches the caller only through
	    	// onDownloadFinished.
	    	String filepath = getfilepath(url);
	        if (checkfilepath(filepath)) {
	        	//去掉url头部http://
	        	String newfilename = url.replace("http://", "");
	          	File f = new File(filepath, newfilename);
	          	// A URL holding ".." could resolve outside PICPATH; such URLs are reported as
	          	// errors and nothing is written.
	          	if (!isInsideDir(new File(filepath), f)) {
	          		pdf_download_listener.onError();
	          		Log.e(LOG_TAG, "Cache file path is outside the cache directory: " + url);
	          		return filepath;
	          	}
	          	try {
	          		// An existing file is treated as already downloaded: the stream is not read,
	          		// and the listener gets that file's path at once.
	          		if(!f.exists())
	          		{
	              		//new filedir
	              		String dirs = f.getParent();
	              		new File(dirs).mkdirs();
	              		//create file
	              		f.createNewFile();
	                 	byte[] buffer = new byte[4096];
	                 	int len = 0;
	                 	long mCurrentSize = 0L;  //当前下载大小
	                  	  
	                 	FileOutputStream outStream  = new FileOutputStream(f);
	                 	try {
	                 	while ((len = inputStream.read(buffer)) != -1) {	
	                        
	                         mCurrentSize  += len;
	                         if(content_length>0){
		                         // The percent is worked out in long arithmetic, so large files do
		                         // not overflow; e.g. 2048 of 8192 bytes gives 25. An unknown
		                         // length (-1) skips progress reports.
		                         int currentpercent = (int) (mCurrentSize*100/content_length);
		                         pdf_download_listener.onProgress(currentpercent);                 	 
	                         }
	                	 	outStream.write(buffer, 0, len);
	                 	}
	                 	} finally {
	                 		outStream.close();
	                 	}
	                 	pdf_download_listener.onDownloadFinished(f.getAbsolutePath());
	          		}else{
	          			pdf_download_listener.onDownloadFinished(f.getAbsolutePath());	
	          		}
	              
	              	inputStream.close();
	              	
	             } catch (FileNotFoundException e) {
	                 // The partial file is deleted so that containsKey does not later report an
	                 // incomplete download as cached.
	                 if(f.exists())
		             {
	                 	f.delete();  
	                 }
	            	
	                 pdf_download_listener.onError();
	                 Log.e(LOG_TAG, "Error writing cache file. Is the path wrong?", e);
	             } catch (IOException e) {
	            	 if(f.exists())
		             {
	            		 f.delete();    
	                 } 
	            	 pdf_download_listener.onError();
	            	 Log.e(LOG_TAG, "Error closing cache file.", e);
	             }
	        } else {
	        	return null;
	        }
	        return filepath;
	       
	    }
	
	
	    private static String getfilepath(String filename)
	    {
	    	return PICPATH;
	    }
	    
	    private static boolean isInsideDir(File dir, File file)
	    {
	    	try {
	    		// Canonical paths resolve ".." and symbolic links before the prefix test.
	    		String base = dir.getCanonicalPath();
	    		String path = file.getCanonicalPath();
	    		// The trailing separator stops a sibling such as "/raldavan/pic2/x" from matching
	    		// the base "/raldavan/pic".
	    		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
	    		return path.startsWith(prefix);
	    	} catch (IOException e) {
	    		return false;
	    	}
	    }
	    
	    /**
	     * Returns true only when external storage is mounted, and creates the directory as a side
	     * effect; a failed mkdirs is not detected here.
	     */
	    private static boolean checkfilepath(String filename)
	    {
	    	
	    	boolean mounted = false;
	        // Check if external storage is mounted, if so, make sure the directory exists
	    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	        {
	        	//若sd卡存在且可用则自动新建文件夹
	        	File file = new File(filename);
	        	   // 判断文件目录是否存在,不存在则创建
	            if (!file.exists()) 
	            {
	            	file.mkdirs();
	            }
	        	mounted = true;
	        }
	    	return mounted;
	    	
	    }
	
	    
	 
	    
	    
	    /**
	     * Inner task, so doInBackground can call the enclosing instance's download_pdf; its result
	     * is save2sd's directory path or null.
	     */
	    class PDFDownloaderTask extends AsyncTask<String, Integer, String> 
		{
		 
	        private String url;
	        private PDFDownloaderListener pdf_download_listener;
	        
	        public PDFDownloaderTask(PDFDownloaderListener pdf_download_listener)
	        {
	        	this.pdf_download_listener = pdf_download_listener;
	        }

	    	@Override
	    	protected void onPreExecute() 
	    	{
		          Log.e(LOG_TAG, "onPreExecute");
		          super.onPreExecute();
		    }

		        
	    	@Override
	    	protected String doInBackground(String... params)
	    	{
	            Log.e(LOG_TAG, "doInBackground");
	            url = params[0];
	           
	            String local_path = download_pdf(url, pdf_download_listener);
	            
	            
	            
				return local_path;
	        }

	    	@Override
	    	protected void onProgressUpdate(Integer... values) 
	    	{
	            super.onProgressUpdate(values);
	        }
		    
	        @Override
			protected void onPostExecute(String result) 
			{
	              // Success was already reported from save2sd, so only a null or empty result
	              // needs handling here, as onError.
	              if (result != null && !result.equals("")){
	              // 在PDFDownloader中调用接口的onDownloadFinished方法，下载完成
	            	 
	            	 return;
	              }else{
		              pdf_download_listener.onError();	            	  
	              }
	        }
	    }

	    
	    
	    
	    
	   
	    
	    /**
	     * Creates a unique cache file name for a given image URL or keyName.
	     *
	     * @param keyName The image URL or key name.
	     * @return A unique cache file name.
	     * 
	     */
	    public static String makeCacheFileName(String keyName) 
	    {
	        if (keyName == null) 
	        {
	            return null;
	        } 
	        else 
	        {
	            String key = null;
	            try 
	            {
	                // MD5 gives a fixed 16-byte digest, so every key has the same length however
	                // long the input is.
	                MessageDigest digest = MessageDigest.getInstance("MD5");
	                // In ISO-8859-1 each char is one byte, so keyName.length() covers the whole
	                // byte array.
	                digest.update(keyName.getBytes("iso-8859-1"), 0, keyName.length());
	                // '/' is a path separator, so it is replaced to keep the key a single file
	                // name; if either exception is thrown, key stays null and null is returned.
	                key = Base64.encodeBytes(digest.digest()).replace('/', '-');
	            } 
	            catch (NoSuchAlgorithmException e) 
	            {
	                Log.e(LOG_TAG, "Error making image key name", e);
	            } 
	            catch (UnsupportedEncodingException e)
	            {
	                Log.e(LOG_TAG, "Error making image key name", e);
	            }
	            return key;
	        }
	    }

	    /**
	     * @param fileurl to encode
	     * @return url with spaces replaced by %20
	     */
	    public static String encodeUrl(String fileurl) 
	    {
	    	StringBuffer newurl = new StringBuffer();
	    	int size = fileurl.length();
	    	for(int i=0;i<size;i++)
	    	{
	    		char c = fileurl.charAt(i);
	    		switch (c) 
	    		{
				// 0x20 is the space character; e.g. "a b.pdf" becomes "a%20b.pdf", and every other
				// character is copied unchanged.
				case 0x20:
					newurl.append("%20");
					break;
	    		default:
	    			newurl.append(c);
				}
	    	}
	    	return newurl.toString();
	    }
	    

	    /*
	     * An InputStream that skips the exact number of bytes provided, unless it reaches EOF.
	     */
	    static class FlushedInputStream extends FilterInputStream 
	    
	    {
	        public FlushedInputStream(InputStream inputStream) {
	            super(inputStream);
	        }

	        @Override
	        public long skip(long n) throws IOException {
	            long totalBytesSkipped = 0L;
	            // The wrapped stream's skip may return 0 before end of stream, so the loop keeps
	            // going until n bytes are skipped or EOF is reached.
	            while (totalBytesSkipped < n) {
	                long bytesSkipped = in.skip(n - totalBytesSkipped);
	                if (bytesSkipped == 0L) {
	                    // Reading a single byte tells a stalled skip apart from EOF; e.g. with
	                    // n=10, skips of 4 and then 0 followed by one byte read leave the total at
	                    // 5, and the loop continues.
	                    int byte_ = read();
	                    if (byte_ < 0) {
	                        break;  // we reached EOF
	                    } else {
	                        bytesSkipped = 1; // we read one byte
	                    }
	                }
	                totalBytesSkipped += bytesSkipped;
	            }
	            return totalBytesSkipped;
	        }

	    }


	
	/**
	 * onDownloadFinished receives the absolute path of the saved or already-cached file;
	 * onProgress receives a whole percent from 0 to 100.
	 */
	public interface PDFDownloaderListener {
		public void onDownloadFinished(String bitmappath);
		public void onError();
		public void onProgress(int percent);
	}
}
