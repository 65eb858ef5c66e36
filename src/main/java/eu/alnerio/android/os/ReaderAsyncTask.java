package eu.alnerio.android.os;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.HttpResponseCache;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * Async task that simplifies work over a web service accessible via HTTP protocol.
 * An instance of this class should be single-time use.
 * <p>
 * Cache directory can be set via {@link #setCacheDir(File)} or {@link #setCacheDir(Context)}.
 * <p>
 * If a {@link android.content.Context} is given when starting the task, Internet connectivity
 * is checked before requests are sent.
 * <p>
 * Sub-class implements {@link #initResponse(Object)}, {@link #initResponses(int)} and
 * {@link #initResponse(HttpURLConnection, Request)} method and task don't need overriding {@link #doInBackground(Request[])}
 * method.
 *
 * @param <Req>      {@link Request} HTTP request object that should be send to server
 * @param <Data> Response data structure
 * @param <Resp>     {@link Response} wrapper
 */
public abstract class ReaderAsyncTask<Req extends ReaderAsyncTask.Request, Data, Resp extends ReaderAsyncTask.Response<Data>>
		extends BaseAsyncTask<Req, Integer, AsyncTaskResult<Resp[]>> {

	public static enum RequestMethod {
	    GET, POST, PUT, DELETE, HEAD, OPTIONS, TRACE
	}

    /**
     * Progress types: overall task progress/partial response for particular URL.
     * @see #onProgressUpdate(Integer...)
     */
	protected static final int PROGRESS_OVERALL = 0;
	protected static final int PROGRESS_PARTIAL = 1;
	
	public static interface ResponseListener<Resp> {
		public void onSuccess(Resp[] result);
		public void onException(Exception exception);
		public void onError(int responseCode, String responseMessage);
	}
	
	public static interface ProgressListener {
		/**
		 * Overall task progress, values are number of the finished request and count of all requests
		 * e.g. 3 URIs, second URI: new Integer[] {2, 3}
		 * @param values
		 */
		public void overallProgress(Integer...values);
		/**
		 * Partial server response, defined by reader implementation
		 * @param values
		 */
		public void partialProgress(Integer...values);
	}
	
	/**
	 * Background processor interface that processes response before it is received by response listener
	 *
	 * @param <Resp> response type to process
	 */
	public static interface BackgroundProcessor<Resp> {
		public void process(Resp response);
	}
	
	/**
	 * Wrapper for HTTP response
	 * 
	 * @param <Data> data structure after parsing of server response
	 */
    public static abstract class Response<Data> implements Serializable {
    	
		private Data respData;
		private int responseCode;
		private String responseMessage;
		private Object tag = null;
		
		/**
		 * Set parsed response data structure
		 * @param respData
		 */
		public void setData(Data respData) {
			this.respData = respData;
		}
		
		/**
		 * Get parsed and initialized response data structure
		 */
		public Data getData() {
			return respData;
		}
		
		/**
		 * Get HTTP response code
		 */
		public int getResponseCode() {
			return responseCode;
		}
		
		/**
		 * Set HTTP response code
		 * @param responseCode
		 */
		public void setResponseCode(int responseCode) {
			this.responseCode = responseCode;
		}
		
		/**
		 * Get HTTP response message
		 */
		public String getResponseMessage() {
			return responseMessage;
		}
		
		/**
		 * Set HTTP response message
		 * @param responseMessage
		 */
		public void setResponseMessage(String responseMessage) {
			this.responseMessage = responseMessage;
		}
		
		/**
		 * Get tag
		 * @return
		 */
		public Object getTag() {
			return tag;
		}

		/**
		 * Set tag
		 * @param tag
		 */
        public void setTag(Object tag) {
            this.tag = tag;
        }
        
        @Override
        public String toString() {
            // The tag comes first when present, followed by identity and data, for debugging
            // output.
            return (tag != null ? tag + ", " : "") + super.toString() + ", data " + (getData() == null ? " null" : getData().toString());
        }
        
	}
	
	/**
	 * Request structure
	 *
	 */
	public static class Request {
	    
		private static final String GZIP_PREFIX = "gzip:"; 
	    
		/**
		 * Headers
		 */
		private Map<String, String> headers;	
		/**
		 * requestData map holds parameter name as key and parameter value or array for additional parameters is held as List
		 */
		private Map<String, Object> requestData;
		/**
		 * @see #addFile(String, String, boolean)
		 */
		private Map<String, String> files;
		/**
		 * @see #setRawData(String, String)
		 */
		private String rawData;
		/**
		 * Request method to server {@link RequestMethod#GET} by default
		 */
		private RequestMethod method = RequestMethod.GET;
		/**
		 * Timeout in ms to read response, default 10000 ms
		 */
        private int readTimeout = 10000;
        /**
         * Timeout in ms to connect to server, default 15000 ms
         */
        private int connectTimeout = 15000;
        /**
         * Timeout for DNS resolver in ms, 5000 ms by default.
         * May eventually cause throw of {@link ConnectException} exception
         */
        private int dnsTimeout = 5000;
        /**
         * DNS name for DNS test, if null do not test DNS. Must be set to allow DNS test
         */
        private String dnsTestName = null;
        /**
         * Should follow protocol redirects?
         */
        private boolean followProtocolRedirects = false;
        /**
         * URL for this request
         */
		private String url;	
		
		/**
		 * Is response cached?
		 */
		private Boolean cacheResponse = null;
		
		/**
		 * Is request forced to get response from remote server willy-nilly?
		 */
		private boolean forceRemote = false;
		
		/**
		 * Additional tag that may be used to further identify this request
		 */
		private Object tag;
		
		/**
		 * Create new request
		 * @param url web service URL
		 * @param method one of {@link RequestMethod} types
		 */
		public Request(String url, RequestMethod method) {
			this.url = url;
			this.method = method;
    		this.requestData = new HashMap<String, Object>();
            // By default the tag is this object's identity hash code. Responses copy it, so each
            // response can be matched to its request.
            this.tag = this.hashCode();
		}
		
		/**
		 * Create new request GET
         * @param url web service URL
		 */
		public Request(String url) {
			this(url, RequestMethod.GET);
		}
		
		/**
		 * Set tag for further identification purposes
		 * @param tag set tag
		 * @return fluent api
		 */
		public Request setTag(Object tag) {
		    this.tag = tag;
		    return this;
		}
		
		/**
		 * Get tag
		 * @return tag
		 */
		public Object getTag() {
		    return tag;
		}
		
		/**
		 * Set timeout for HTTP connection setup, i.e. how long should task wait for HTTP response, default 15000 ms
		 * @param connectTimeout
		 */
		public void setConnectTimeout(int connectTimeout) {
			this.connectTimeout = connectTimeout;
		}
        
        /**
         * Get connection timeout in ms
         * @return
         */
        protected int getConnectTimeout() {
        	return this.connectTimeout;
        }
		
		/**
		 * Set timeout for reading data after response is accepted by server, default 10000 ms
		 * @param readTimeout in milliseconds
		 */
		public void setReadTimeout(int readTimeout) {
			this.readTimeout = readTimeout;
		}
		
		/**
         * Get read timeout in ms
         * @return
         */
		protected int getReadTimeout() {
        	return this.readTimeout;
        }
		
		/**
		 * Set timeout for DNS resolver thread to resolve DNS name in ms. 5000 ms by default.
         * May throw {@link ConnectException} exception
		 * @param dnsTimeout in ms
		 * @param dnsTestName DNS name to test, like app backend server name
		 */
		public void setDnsTimeout(int dnsTimeout, String dnsTestName) {
            this.dnsTimeout = dnsTimeout;
            this.dnsTestName = dnsTestName;
		}
                
        /**
         * Get DNS timeout in ms
         * @return
         */
        protected int getDnsTimeout() {
        	return this.dnsTimeout;
        }
		
        protected String getDnsTestName() {
            return this.dnsTestName;
        }
        
        /**
         * Whether to follow protocol redirects?
         * @param follow set true to follow 301 etc redirect codes
         */
        public void setFollowProtocolRedirects(boolean follow) {
            this.followProtocolRedirects = follow;
        }
        
        /**
         * Follow protocol redirects (like HTTP 301, 302 codes)?
         * @return
         * @see #setFollowProtocolRedirects(boolean)
         */
        private boolean getFollowProtocolRedirects() {
            return this.followProtocolRedirects;
        }
		
		/**
		 * Add HTTP header
		 */
		public Request addHeader(String headerName, String header) {
			if (this.headers == null)
				this.headers = new HashMap<String, String>();
			this.headers.put(headerName, header);
			return this;
		}
		
		/**
		 * Get HTTP protocol request method
		 */
		public RequestMethod getMethod() {
			return method;
		}
		
		/**
		 * Get HTTP headers to be set to request
		 */
		protected Map<String, String> getHeaders() {
			return headers;
		}
		
		/**
		 * Get HTTP request data
		 */
		protected Map<String, Object> getRequestData() {
			return requestData;
		}
		
		/**
		 * Get HTTP files to upload
		 */
		protected Map<String, String> getFiles() {
			return files;
		}
		
		/**
		 * Get raw data (if any)
		 * @return
		 */
		protected String getRawData() {
			return this.rawData;
		}
		
		/**
		 * Add required parameter without any restrictions
         * @param name parameter name
         * @param value parameter value
		 * @throws IllegalStateException if call attempted after setting raw data
		 * @throws IllegalArgumentException if null value is set
		 */
		public Request addRequiredParam(String name,Object value) {
            if( value == null ) {
                throw new IllegalArgumentException("Parameter " + name + " requires value");
            }
			if (this.rawData != null)
				throw new IllegalStateException("Raw data already specified, cannot add parameter");
			// The value is stored as its toString() form, so later changes to the object do not
			// affect the request.
			this.requestData.put(name, value.toString());
			return this;
		}
        
        /**
         * Add required array parameter
         * @param name parameter name
         * @param values parameter value 
         * @throws IllegalStateException if call attempted after setting raw data
         * @throws IllegalArgumentException if null value is set
         */
        public <T> Request addRequiredParam(String name, T[] values) {
            if( values == null ) {
                throw new IllegalArgumentException("Parameter " + name + " requires value");
            }
            if (this.rawData != null)
                throw new IllegalStateException("Raw data already specified, cannot add parameter");
            // Arrays are stored as lists so getUrl and the multipart writer handle them as
            // Iterables.
            this.requestData.put(name, Arrays.asList(values));
            return this;
        }
        
        /**
         * Add required array parameter
         * @param name parameter name
         * @param values parameter value 
         * @throws IllegalStateException if call attempted after setting raw data
         * @throws IllegalArgumentException if null value is set
         */
        public <T> Request addRequiredParam(String name, List<T> values) {
            if( values == null ) {
                throw new IllegalArgumentException("Parameter " + name + " requires value");
            }
            if (this.rawData != null)
                throw new IllegalStateException("Raw data already specified, cannot add parameter");
            this.requestData.put(name, values);
            return this;
        }
		
		/**
		 * Add optional parameters (ignored if null) 
         * @param name parameter name
         * @param value parameter value
		 * @throws IllegalStateException if call attempted after setting raw data
		 */
		public Request addOptionalParam(String name, Object value) {
			if (this.rawData != null)
				throw new IllegalStateException("Raw data already specified, cannot add parameter");
			if (value != null)
				this.requestData.put(name, value.toString());
			return this;
		}
		
		/**
         * Add optional array parameter
         * @param name parameter name
         * @param values parameter value 
         * @throws IllegalStateException if call attempted after setting raw data
         */
        public <T> Request addOptionalParam(String name, T[] values) {
            if (this.rawData != null)
                throw new IllegalStateException("Raw data already specified, cannot add parameter");
            if (values != null)
            	this.requestData.put(name, Arrays.asList(values));
            return this;
        }
        
        /**
         * Add optional array parameter
         * @param name parameter name
         * @param values parameter value 
         * @throws IllegalStateException if call attempted after setting raw data
         */
        public <T> Request addOptionalParam(String name, List<T> values) {
            if (this.rawData != null)
                throw new IllegalStateException("Raw data already specified, cannot add parameter");
            if (values != null)
            	this.requestData.put(name, values);
            return this;
        }
		
		/**
		 * Add file to request, optionally gzipped on the fly
		 * @param name request parameter name
		 * @param url file to read data from, caller must be sure to check file exists and is readable 
		 * @param gzip gzip compression on the fly
		 * @throws IllegalArgumentException if file path is null
		 * @throws IllegalStateException {@link #setRawData(String)} called previously no file can be added
		 */
		public Request addFile(String name, String url, boolean gzip) {
			if (url == null)
				throw new IllegalArgumentException();
			if (this.rawData != null)
				throw new IllegalStateException("Raw data already specified, cannot add file");
			if (files == null)
				files = new HashMap<String, String>();
			// The gzip choice is kept as a "gzip:" prefix on the path and decoded in
			// doSendRequest. Adding the same name again replaces the earlier file.
			this.files.put(name, (gzip ? GZIP_PREFIX : "") + url);
			return this;
		}
		
		/**
		 * Raw data - set request data fluent API style
		 * Do not perform any URI parameters encoding
		 * Only applicable for POST and PUT requests
		 * Throws if URI parameters or files set
		 * @param rawData raw data string, usually JSon string
		 * @throws IllegalStateException if invoked for not POST or PUT request or after setting URI parameters
		 */
		public Request setRawData(String rawData) {
			return setRawData(rawData,null);
		}
		
        /**
         * Raw data - set request data, fluent API style
         * Do not perform any URI parameters encoding
         * Only applicable for POST and PUT requests
         * Throws if URI parameters or files set
         * @param rawData raw data string, usually JSon or XML string
         * @param contentType Content-Type HTTP header description
         * @throws IllegalStateException if invoked for not POST or PUT request or after setting URI parameters
         */
		public Request setRawData(String rawData, String contentType) {
			// Raw data is rejected for any method other than POST or PUT, and after any parameter
			// or file has been added. Together with the add methods' checks, this keeps raw data
			// and form data exclusive.
			if (method !=  RequestMethod.POST && method != RequestMethod.PUT)
				throw new IllegalStateException("Raw data can be set only for POST and PUT requests");
			if (requestData.size() > 0 || (files != null && files.size() > 0))
				throw new IllegalStateException("Request params or files already specified, cannot set raw data");
			if (contentType != null)
				addHeader("Content-Type", contentType);
			// The length uses the same platform-default encoding as the body write in
			// doSendRequest, so header and body agree. A null rawData fails here with
			// NullPointerException.
			this.addHeader("Content-Length", String.valueOf(rawData.getBytes().length));
			this.rawData = rawData;
			return this;
		}
		
		/**
		 * Get URL, if not POST or PUT request given parameters are added to url
		 */
		protected String getUrl() throws UnsupportedEncodingException {
			// Parameters go into the URL for every method except POST and PUT. The first parameter
			// always begins with "?".
			if (method != RequestMethod.POST && method != RequestMethod.PUT && requestData != null) {
				String uri = url;
				String paramSign = "?";
				// HashMap iteration order is unspecified, so parameter order in the URL is not
				// guaranteed.
				for (Map.Entry<String, Object> entry : requestData.entrySet()) {
		            Object value = entry.getValue();
		            // Lists become repeated "key[]" entries. For example, ids=[1, 2] gives
		            // "?ids[]=1&ids[]=2", and an empty list adds nothing. Values are UTF-8
		            // URL-encoded; keys are appended as given.
		            if( value instanceof Iterable || value instanceof Array ) {
                        // list parameters are sent as repeated "key[]" entries
                        String key = entry.getKey();
		            	@SuppressWarnings("rawtypes")
						Iterable iterable = (Iterable) value;
		                Iterator<?> pIt = iterable.iterator();
		                while (pIt.hasNext()) {
		                    uri += paramSign + key + "[]=" + URLEncoder.encode(pIt.next().toString(), "utf-8");
		                    paramSign = "&";
		                }
		            } else {
			            uri += paramSign + entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(), "utf-8");
			            paramSign = "&";
		            }
				}
				return uri;
			}
			else
				return url;
		}
		
		/**
		 * HTTP response should be cached.
		 * While any request may originally be set to be cached, application may want it to have property not to be cached so false set to this property persists
		 * @param cache true will request be cached, false request will not be cached
		 */
		public void cacheResponse(boolean cache) {
			// This is a three-state flag. Null means undecided, and false is sticky:
			// cacheResponse(false) followed by cacheResponse(true) stays false.
			if (!cache)
				this.cacheResponse = false;
			else if (this.cacheResponse == null)
				this.cacheResponse = true;
		}
		
		/**
		 * Should response be cached?
		 * @return cache response or not
		 */
		public boolean cacheResponse() {
			// An undecided flag reads as not cacheable.
			if (this.cacheResponse == null)
				return false;
			return this.cacheResponse;
		}
		
		/**
		 * Force remote
		 */
		public void setForceRemote(boolean remote) {
			this.forceRemote = remote;
		}
		
		/**
		 * Is remote forced
		 * @return
		 */
		protected boolean remoteForced() {
			return this.forceRemote;
		}
		
		/**
		 * Request description useful for debugging
		 */
		@Override
		public String toString() {
			return (tag != null ? tag + "," : "") + method  + " " + url + ", headers:  " + (headers == null ? null : headers.toString()) + ", params: " + requestData.toString() + ", raw data: " + rawData;
		}
		
	}
	
	/**
	 * Hostname verifier used for HTTPS connections, if set
	 * 
	 * @see HostnameVerifier
	 */
	private HostnameVerifier hostnameVerifier = null;
	
	private ResponseListener<Resp> responseListener = null;
	private ProgressListener progressListener = null;
	private BackgroundProcessor<Resp> backgroundProcessor = null;
	private Context context = null;
	/**
     * Cache directory, if to be used
     */
	private File cacheDir = null;
    
	/**
	 * Maximum 5 redirects
	 */
	private static final int MAX_REDIRECTS = 5;
	
	/**
	 * 10 * 60 * 1000 = 600000 ms, which is ten minutes.
	 */
	private static final int DEFAULT_CACHE_TIMEOUT_MILLIS = 10 * 60 * 1000;
	
	/**
	 * HTTP reader agent name, may be overridden by sub-classes
	 */
	protected String HTTP_READER_AGENT = "ReaderAgent";
	
	// Cache directory structure
	private static final String CACHE_METADATA_DIRECTORY = "reader/metadata";
	private static final String CACHE_DATA_DIRECTORY = "reader/data";
	
	/**
	 * Multipart headers and boundaries require CRLF line endings.
	 */
	private static final String LINE_FEED = "\r\n";
	
	public static class HttpException extends IOException {
	    
        private final int responseCode;
	    private final String responseMessage;
	    
	    public HttpException(final int responseCode, final String responseMessage) {
	        this.responseCode = responseCode;
	        this.responseMessage = responseMessage;
	    }
	    
	    public int getResponseCode() {
	        return responseCode;
	    }
	    
	    public String getResponseMessage() {
	        return responseMessage;
	    }
	    
	}
	
	private static class MultipartUtility {
		private final OutputStream outputStream;
		private final PrintWriter writer;
		private final String charset;
		private final String boundary;
		
		public MultipartUtility(final OutputStream outputStream, final String boundary, final String charset)
				throws IOException {
			this.outputStream = outputStream;
			this.boundary = boundary;
			this.charset = charset;
			
			// The writer and the raw stream share one underlying stream. Every text block is
			// flushed before raw file bytes are written, which keeps the parts in order.
			writer = new PrintWriter(new OutputStreamWriter(outputStream), true);
		}
		
		public void addFormField(final String name, final String value) {
	        writer.append("--").append(boundary).append(LINE_FEED)
	            .append("Content-Disposition: form-data; name=\"").append(name).append("\"")
	            .append(LINE_FEED).flush();
	        outputPlainText(writer, value, charset);
		}
		
        public void addFilePart(final String fieldName, final File uploadFile, boolean gzip) throws IOException {
            final String fileName = uploadFile.getName();
            writer.append("--").append(boundary).append(LINE_FEED)
                .append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"").append(fileName).append("\"")
                .append(LINE_FEED);
            if (gzip)
            	writer.append("Content-Type: application/x-gzip; name=\"").append(fieldName).append("\"");
            else {
            	String contentType = URLConnection.guessContentTypeFromName(fileName);
            	writer.append("Content-Type: ").append(contentType != null ? contentType : "application/octet-stream");
            }
            writer.append(LINE_FEED)
                .append("Content-Transfer-Encoding: binary").append(LINE_FEED);
            // The empty line ends the part headers; the file bytes start right after it.
            writer.append(LINE_FEED).flush();
            // Copy file to stream
            if (gzip) {
            	// finish writes the gzip trailer without closing the shared stream. The closing
            	// boundary still follows on the same stream.
            	final GZIPOutputStream gzipStream = new GZIPOutputStream(outputStream);
            	ReaderAsyncTask.outputFile(gzipStream, uploadFile);
        		gzipStream.finish();
        		gzipStream.flush();
            } else
                ReaderAsyncTask.outputFile(outputStream, uploadFile);
            writer.append(LINE_FEED);
            writer.flush();
        }
		
		public void finish() throws IOException {
			// The closing delimiter is the boundary with two trailing dashes, as
			// multipart/form-data requires. Each part already ends with the line break before it.
			writer.append("--").append(boundary).append("--").append(LINE_FEED).flush();
		}
		
	}
	
	private static void outputPlainText(final PrintWriter writer, final String text, final String charset) {
        writer.append("Content-Type: text/plain; charset=").append(charset).append(LINE_FEED)
        	.append(LINE_FEED).append(text).append(LINE_FEED).flush();
	}
	
    /**
     * Copies the whole file in 4096-byte blocks until read returns -1. A missing file fails here
     * with an IOException.
     */
    private static void outputFile(final OutputStream outputStream, File file) throws IOException {
        final FileInputStream inputStream = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int b;
            b = inputStream.read(buffer);
            while( b != -1 ) {
            	outputStream.write(buffer, 0, b);
                b = inputStream.read(buffer);
            }
            outputStream.flush();
        } finally {
            inputStream.close();
        }
    }
	
	public ReaderAsyncTask() {
		this(true);
	}
	
	public ReaderAsyncTask(boolean allowDupes) {
        super(allowDupes);
	}
	
	/**
	 * Set response listener
	 * @param listener
	 */
	public void setResponseListener(ResponseListener<Resp> listener) {
		this.responseListener = listener;
	}
	
	/**
	 * Set progress listener
	 * @param listener
	 */
	public void setProgressListener(ProgressListener listener) {
		this.progressListener = listener;
	}
	
	/**
	 * Set background response processor
	 * @param processor
	 */
	public void setBackgroundProcessor(final BackgroundProcessor<Resp> processor) {
		backgroundProcessor = processor;
	}
	
	/**
	 * Set cache directory. If not set cache not used in task.
	 * @param cacheDir cache directory
	 * @see android.content.Context#getCacheDir()
	 */
	public void setCacheDir(File cacheDir) {
		this.cacheDir = cacheDir;
	}
	
	/**
	 * @param context application's context
	 * @see #setCacheDir(File)
	 */
    public void setCacheDir(Context context) {
    	if (context != null)
    		setCacheDir(context.getCacheDir());
    }
    
    /**
	 * Set hostname verifier used for HTTPS connections
	 * 
	 * @param hostnameVerifier
	 * @see HostnameVerifier
	 */
	public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
    	this.hostnameVerifier = hostnameVerifier;
    }
    
	/**
     * Initialize response with only one element
     * @param data data object
     */
    protected AsyncTaskResult<Resp[]> initSingleResponse(Data data) {
        // One-element array holding the single wrapped data object, for results that are not read
        // from a connection.
        Resp[] response = initResponses(1);
        response[0] = initResponse(data);
        return new AsyncTaskResult<Resp[]>(response);
    }
	
    @Override
    protected void onPreExecute() {
    	super.onPreExecute();

    	if (cacheDir != null) {
    		File httpCacheDir = new File(cacheDir, "http");
    		// 10 * 1024 * 1024 = 10485760 bytes.
    		long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
    		// If the cache cannot be installed, cacheDir is cleared. Requests are then not marked
    		// cacheable and no flush is attempted in onPostExecute.
    		try {
    			HttpResponseCache.install(httpCacheDir, httpCacheSize);
    		} catch (IOException e) {
    			cacheDir = null;
    		}
    	}
    }
    
	/**
	 * Perform requests sequentially, adding HTTP response to list of responses
	 */
	@Override
	protected AsyncTaskResult<Resp[]> doInBackground(Req... req) {
		
		// The array has one slot per request. A null request leaves its slot null and publishes no
		// progress.
		Resp[] responses = initResponses(req.length);

		// Any exception from any request ends the whole batch. Earlier responses are discarded,
		// and only the error is returned.
		try {
			// Check Internet connection before performing request
		    if (this.context != null) {
		        checkOnline(this.context);
		    }

			for (int i = 0; i < req.length; i++) {
				Req request = req[i];
				if (request != null) {
					checkDns(request);
					
					// if cache dir set, set request as cacheable
					request.cacheResponse(cacheDir != null);
					
					HttpURLConnection httpConnection = sendRequest(request);
					// The subclass reads the response body here, while the connection is still
					// open. The disconnect must stay after this call and after the code and
					// message are read, and runs as well when reading fails.
					Resp response;
					try {
						response = initResponse(httpConnection, request);
						response.setResponseCode(httpConnection.getResponseCode());
						response.setResponseMessage(httpConnection.getResponseMessage());
						response.setTag(request.getTag());
						responses[i] = response;
					} finally {
						httpConnection.disconnect();
					}
					
					if (backgroundProcessor != null) {
						backgroundProcessor.process(response);
					}
					
					// Published as {PROGRESS_OVERALL, done, total}. For example, the second of
					// three requests gives {0, 2, 3}, delivered to overallProgress(2, 3).
					publishProgress(PROGRESS_OVERALL, i+1, req.length);
				}
			
			}

		} catch (Exception e) {
			return new AsyncTaskResult<Resp[]>(e);
		}

		return new AsyncTaskResult<Resp[]>(responses);
	}
	
	@Override
	protected void onPostExecute(AsyncTaskResult<Resp[]> result) {
		super.onPostExecute(result);
    	
    	if (cacheDir != null) {
	    	// Flushing writes pending cache entries to disk. It runs on every finish, including
	    	// errors.
	    	HttpResponseCache cache = HttpResponseCache.getInstalled();
	    	if (cache != null)
	    		cache.flush();
    	}

		// HttpException failures go to onError with code and message. Every other failure goes to
		// onException. Without a listener, the result is dropped.
		if (result.isError()) {
			if (responseListener != null) {
				Exception exception = result.getError();
				if (exception instanceof HttpException) {
					HttpException httpException = (HttpException) exception;
					responseListener.onError(httpException.getResponseCode(), httpException.getResponseMessage());
				} else {
					responseListener.onException(exception);
				}
			}
		}
		else if (responseListener != null) {
			responseListener.onSuccess(result.getResult());
		}
	}
	
	protected String getTaskLogId() {
		return getClass().getSimpleName();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		
		if (progressListener == null)
			return;
		
		if (values.length == 0)
			return;
		
		// The first value selects the listener, and a null first value is treated as partial
		// progress. The remaining values are passed on. With only the type value, the listener
		// receives null.
		int type = PROGRESS_PARTIAL;
		
		Integer[] params = null;
		
		if (values[0] != null)
			type = values[0];
		
		if (values.length > 1) {
		    params = new Integer[values.length - 1];
			System.arraycopy(values, 1, params, 0, values.length - 1);
		}
		
		if (type == PROGRESS_OVERALL)
			progressListener.overallProgress(params);
		else
			progressListener.partialProgress(params);
		
	}
	
	/**
	 * Start async task seting application's context and passing optional parameters to {@link #doInBackground(Request[])} method
	 * @param params optional task input parameters
	 * @param context application's context
	 */
	@SafeVarargs
	public final ReaderAsyncTask<Req, Data, Resp> start(Context context, Req... params) {
        this.context = context;
        // The context is stored before starting, so doInBackground sees it and checks connectivity
        // first.
        return (ReaderAsyncTask<Req, Data, Resp>) start(params);
    }
	
	/**
     * Start async task  with application's context and passing optional parameters to {@link #doInBackground(Request[])} method
     * @param params optional task input parameters
     * @param context application's context
     * @see #execute(Object...)
     */
    @SafeVarargs
    public final ReaderAsyncTask<Req, Data, Resp> execute(Context context, Req... params) {
        this.context = context;
        return (ReaderAsyncTask<Req, Data, Resp>) super.execute(params);
    }
    
    /**
     * Start async task with application's context on exact executor and passing optional parameters to {@link #doInBackground(Request[])} method
     * @param params optional task input parameters
     * @param context application's context
     * @see #executeOnExecutor(Executor, Object[])
     */
    @SafeVarargs
    public final ReaderAsyncTask<Req, Data, Resp> executeOnExecutor(Context context, Executor exec, Req... params) {
        this.context = context;
        return (ReaderAsyncTask<Req, Data, Resp>) super.executeOnExecutor(exec, params);
    }
	
	/**
	 * DNS resolve checking thread
	 *
	 */
	private static class DNSResolver implements Runnable {

	    private String dnsName;
	    
	    public DNSResolver(String dnsName) {
	    	this.dnsName = dnsName;
	    }
	    
        /**
         * Stays null when the name cannot be resolved or the lookup has not finished.
         */
        private InetAddress inetAddr;

        @Override
        public void run() {
            try {
                InetAddress address = InetAddress.getByName(dnsName);
                set(address);
            } catch (UnknownHostException e) {
                 // don't set inetAddr here so it remains null
            }
        } 

        /**
         * set and get are synchronized so the address written by the lookup thread is visible to
         * the waiting task thread.
         */
        public synchronized void set(InetAddress inetAddr) {
            this.inetAddr = inetAddr;
        }

        public synchronized InetAddress get() {
            return inetAddr;
        }
	}
	
    /**
     * Check Internet connection
     * @param context
     * @throws ConnectException if Internet connection not present
     */
    private void checkOnline(Context context) throws ConnectException {
    	// Throws IllegalStateException on a null context. doInBackground only calls this when a
    	// context was given to start or execute.
    	if (context == null) {
    		throw new IllegalStateException("Context not specified, cannot check Internet connection");
    	} else {
	    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo ni = cm.getActiveNetworkInfo();
	    	// A network that is only connecting counts as online here.
	    	if (ni == null || !ni.isConnectedOrConnecting())
	    		throw new ConnectException("Not online");
    	}
    }

    /**
     * Check DNS resolution of the request's DNS test name
     * @param req web resource to check
     * @throws ConnectException
     * @throws InterruptedException
     */
    private void checkDns(Req req) throws ConnectException, InterruptedException {

        // Test DNS if hostname specified
        if (req.getDnsTestName() != null) {
            DNSResolver dnsResolver = new DNSResolver(req.getDnsTestName());
            Thread threadResolver = new Thread(dnsResolver);
            threadResolver.start();
            // set timeout after which DNS resolution shouldn't hold up
            threadResolver.join(req.getDnsTimeout());
            // The result is read after the wait whether or not the lookup finished. A lookup still
            // running counts as failed, and its later result is ignored.
            InetAddress inetAddr = dnsResolver.get();
            if (threadResolver.isAlive() && !threadResolver.isInterrupted())
                threadResolver.interrupt();
            if (inetAddr == null)
                throw new ConnectException("DNS timeout");
        }

    }
    
	/**
	 * Reads the whole stream into memory using the platform default charset.
	 */
	protected static String readAsString(InputStream inputStream) throws IOException {
	    char[] buffer = new char[4096];
	    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
	    StringBuilder result = new StringBuilder();
	    int read;
	    while ((read = br.read(buffer)) != -1) {
	        result.append(buffer, 0, read);
	    }
	    return result.toString();
	}
	
	/**
	 * Send HTTP request and get HTTP connection from it
	 * 
	 * @param req HTTP request to send
	 * @return HTTP connection to server
	 * @throws IOException
	 */
    protected final HttpURLConnection sendRequest(final Req req) throws IOException {
		return doSendRequest(req, null, 0);
	}

	/** 
	 * Send HTTP request that is not of type {@link Req}, however its subclass. 
	 * @param req request to send
	 * @throws IOException 
	 */
	protected final<AlienRequest extends Request> HttpURLConnection sendAlienRequest(final AlienRequest req) throws IOException {
        return doSendRequest(req, null, 0);
    }

	/**
	 * Sends one request and returns the open connection for a 2xx answer. The first call passes a
	 * null url, so the URL is built from the request. Redirect calls pass the Location target and
	 * the redirect count so far.
	 */
	private HttpURLConnection doSendRequest(final Request req, URL url, int redirCount) throws IOException {
		HttpURLConnection connection = null;
		try {

			if (url == null)
				url = new URL(req.getUrl());
			
			connection = (HttpURLConnection) url.openConnection();
			// The cast is only done for https URLs, whose connections are HttpsURLConnection.
			// Without a verifier set, the connection's default verifier stays in effect.
			if (url.getProtocol().toLowerCase().equals("https") && hostnameVerifier != null)
			    ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
			
			// The enum constant names are used verbatim as the HTTP method strings.
			connection.setRequestMethod(req.getMethod().name());
			connection.setReadTimeout(req.getReadTimeout());
			connection.setConnectTimeout(req.getConnectTimeout());
			
			// "max-age=0" makes the installed response cache revalidate with the server instead of
			// serving a stored copy. This happens whenever the request is forced remote or not
			// marked cacheable.
			if (req.remoteForced() || !req.cacheResponse())
				connection.addRequestProperty("Cache-Control", "max-age=" + 0);
			
			Map<String, String> headers = req.getHeaders();
			if (headers != null)
				for (Map.Entry<String, String> header : headers.entrySet())
					connection.addRequestProperty(header.getKey(), header.getValue());
			
			connection.setDoInput(true);
			Map<String, Object> requestData = req.getRequestData();
			Map<String, String> files = req.getFiles();
			String rawData = req.getRawData();
			
			// In shown code requestData is never null, because the constructor creates it. Every
			// POST or PUT therefore writes a body: raw data if set, otherwise a multipart form
			// that may hold only the closing boundary.
			if ((req.getMethod() == RequestMethod.POST || req.getMethod() == RequestMethod.PUT) && (requestData != null || files != null || rawData != null)) {
				
				connection.setDoOutput(true);

				MultipartUtility multipart = null;
				OutputStream postStream;
				final String charset = "utf-8";
				
				// Raw data and params or files are mutually exclusive, as enforced by the Request
				// setters. So exactly one of the two branches builds the body.
				if (rawData != null) {
					// if raw data set, output data immediately
					final BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
					postStream = outputStream;
					outputStream.write(rawData.getBytes());
				}
				else {
					// parameters and files are sent as multipart form data
					final String multipartUniqueIdentifier = "MultiPart-" + System.currentTimeMillis();
					connection.addRequestProperty("Content-Type", "multipart/form-data; boundary="
							+ multipartUniqueIdentifier);
					// set 8 kB chunk size
					connection.setChunkedStreamingMode(8 * 1024);
					final BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
					postStream = outputStream;
					multipart = new MultipartUtility(outputStream, multipartUniqueIdentifier, charset);
				}
				
				if (multipart != null) {
					// add parameters
					if (requestData != null) {
    					for (Map.Entry<String, Object> entry : requestData.entrySet()) {
    						multipart.addFormField(entry.getKey(), entry.getValue().toString());
    					}
					}
					// add files to stream
					if (files != null) {
						for (Map.Entry<String, String> entry : files.entrySet()) {
							String filename = entry.getValue();
							final boolean gzip;
							// File paths carry an optional "gzip:" prefix set by addFile. For
							// example, "gzip:/sdcard/a.log" uploads /sdcard/a.log compressed.
							if (filename.startsWith(Request.GZIP_PREFIX)) {
								gzip = true;
								filename = filename.substring(Request.GZIP_PREFIX.length());
							}
							else
								gzip = false;
						    final File file = new File(filename);
						    multipart.addFilePart(entry.getKey(), file, gzip);				
						}
					}
					multipart.finish();
				}

				// Flush before close so the buffered tail of the body reaches the connection.
				postStream.flush();
				postStream.close();
				
			}
			
			// Reading the response code completes the request. For POST and PUT the body must
			// already be fully written and closed at this point.
			int responseCode = connection.getResponseCode();
            // follow redirs and recurse
            if (req.getFollowProtocolRedirects()
                    && ((responseCode == HttpURLConnection.HTTP_MOVED_PERM)
                    || (responseCode == HttpURLConnection.HTTP_MOVED_TEMP)
                    || (responseCode == 307)
                    || (responseCode == 308))
                    && (redirCount < MAX_REDIRECTS)) {
                String newUrl = connection.getHeaderField("Location");
                connection.disconnect();
                // The recursive call re-applies the method, headers, timeouts and body to the new
                // URL. The Location value is resolved against the current URL, so GET parameters
                // are not re-appended to it.
                return doSendRequest(req, new URL(url, newUrl), redirCount + 1);
            }
			if (responseCode < 200 || responseCode >= 300)
				throw new HttpException(responseCode, connection.getResponseMessage());

			return connection;
			
		} catch (IOException io) {
			// A null connection means the failure came before openConnection returned, for example
			// a malformed URL. There is nothing to disconnect or query.
			if( connection == null ) {
				throw io;
			}
			int responseCode = connection.getResponseCode();
			connection.disconnect();
			if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
				throw new HttpException(HttpURLConnection.HTTP_UNAUTHORIZED, connection.getResponseMessage());
			else
				throw io;
		} catch (Exception e) {
			if (connection != null) {
				connection.disconnect();
			}
			throw e;
		}

	}
	
	/**
	 * Read server HTTP response
	 * 
	 * @param connection HTTP connection
	 * @param request original HTTP request, so we can check if we got what we requested
	 * 
	 * @return response form server
	 */
    protected abstract Resp initResponse(HttpURLConnection connection, Request request) throws Exception;
    
    /**
     * Initialize {@link Response} with given data structure
     *
     * @param data received data structure
     * @return response wrapper
     */
    protected abstract Resp initResponse(Data data);
    
    /**
     * Create empty response array and fill in values basing on input requests
     *
     * @param requestsToSend number of requests that should be made
     * @return response array
     */
    protected abstract Resp[] initResponses(int requestsToSend);
    
}
