/*
 * Fetches web content over one shared Apache HttpClient and offers URL helpers. getInstance lazily
 * builds a singleton whose client pools at most 50 connections, serves http on port 80 and https
 * on 443, and asks for gzip on requests without an Accept-Encoding header. downloadText and
 * downloadBytes escape the URL through UrlEscaper, apply per-request settings, run a GET, and
 * return null on any failure, retrying once after a wait of up to 3 seconds. destroyAll shuts the
 * connection pool and clears the singleton, so a later getInstance builds a fresh client.
 */
package com.blogspot.dordenix.pronews.commons;

import com.blogspot.dordenix.pronews.update.UrlEscaper;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Provides an interface for Http requests using Apache HttpClient
 */
public final class HttpWrapper
{
	/**
	 * Pairs a compiled pattern with the text that replaces every match; escapeUrl applies these
	 * pairs in array order.
	 */
	static class PatToStr {
		PatToStr(final Pattern pat, final String str) {
			this.pat = pat;
			this.str = str;
		}
		
		public final Pattern pat;
		public final String str;
	}

	/**
	 * "%" must stay first so percent signs added by later entries are not escaped again: "a b"
	 * becomes "a%20b", while a later "%" rule would turn it into "a%2520b". The "\s" rule maps any
	 * whitespace, including tabs and newlines, to %20.
	 */
	private static final PatToStr[] PATTERNS = new PatToStr[] {
		new PatToStr(Pattern.compile("%"), "%25"),
		new PatToStr(Pattern.compile("<"), "%3C"),
		new PatToStr(Pattern.compile(">"), "%3E"),
		new PatToStr(Pattern.compile("#"), "%23"),
		new PatToStr(Pattern.compile("\\s"), "%20"),
		new PatToStr(Pattern.compile("\\{"), "%7B"),
		new PatToStr(Pattern.compile("\\}"), "%7D"),
		new PatToStr(Pattern.compile("\\|"), "%7C"),
		new PatToStr(Pattern.compile("\\\\"), "%5C"),
		new PatToStr(Pattern.compile("\\^"), "%5E"),
		new PatToStr(Pattern.compile("~"), "%7E"),
		new PatToStr(Pattern.compile("\\["), "%5B"),
		new PatToStr(Pattern.compile("\\]"), "%5D"),
		new PatToStr(Pattern.compile("`"), "%60"),
		new PatToStr(Pattern.compile(";"), "%3B"),
		new PatToStr(Pattern.compile("/"), "%2F"),
		new PatToStr(Pattern.compile("\\?"), "%3F"),
		new PatToStr(Pattern.compile(":"), "%3A"),
		new PatToStr(Pattern.compile("@"), "%40"),
		new PatToStr(Pattern.compile("="), "%3D"),
		new PatToStr(Pattern.compile("&"), "%26"),
		new PatToStr(Pattern.compile("\\$"), "%24"),
		new PatToStr(Pattern.compile("\\+"), "%2B"),
		new PatToStr(Pattern.compile(","), "%2C"),
	};
    
	/**
	 * Asks RandomUserAgent anew on each call, so two calls may return different agents.
	 */
	public static String getHttpUserAgent() {
		return RandomUserAgent.getRandomUserAgent();
	}

	/**
	 * Uses the same source as getHttpUserAgent, so callers choosing between the two get the same
	 * kind of value.
	 */
	public static String getDefaultUserAgent() {
		return RandomUserAgent.getRandomUserAgent();
	}

	/**
	 * Becomes null after destroyAll; volatile so threads in the download methods see that change.
	 */
	private volatile DefaultHttpClient httpClient = null;

	/**
	 * Read and written only under the class lock, through the synchronized static methods and
	 * finalize.
	 */
	private static HttpWrapper s_instance = null;

	private HttpWrapper()
	{
		httpClient = createNewClient();
	}

	/**
	 * Lazy creation under the class lock means concurrent first callers share one instance.
	 */
	public static synchronized HttpWrapper getInstance()
	{
		if (s_instance == null)
			s_instance = new HttpWrapper();
		return s_instance;
	}

	/**
	 * Defaults shared by the connection manager and the client: 7.5 s to connect, 15 s of read
	 * silence, up to 25 redirects with circular ones allowed, and at most 50 pooled connections.
	 */
	private HttpParams createNewParams()
	{
		final HttpParams httpParams = new BasicHttpParams();

		HttpClientParams.setRedirecting(httpParams, true);
		HttpProtocolParams.setUseExpectContinue(httpParams, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, 7500);
		HttpConnectionParams.setSoTimeout(httpParams, 15000);
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);

		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, getHttpUserAgent());
		httpParams.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
		HttpProtocolParams.setUserAgent(httpParams, getHttpUserAgent());
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpProtocolParams.setHttpElementCharset(httpParams, HTTP.UTF_8);
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		httpParams.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
		httpParams.setParameter(ClientPNames.MAX_REDIRECTS, 25);
		ConnManagerParams.setMaxTotalConnections(httpParams, 50);

		return httpParams;
	}

	/**
	 * Writes the same settings onto the client's own params, plus a 5000 ms wait for 100-continue
	 * and TCP_NODELAY off, which leaves Nagle's algorithm on.
	 */
	private void initClientParams(final HttpClient httpClient)
	{
		HttpParams params = httpClient.getParams();
		if (params == null)
			params = new BasicHttpParams();
		HttpClientParams.setRedirecting(params, true);
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 7500);
		HttpConnectionParams.setSoTimeout(params, 15000);
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		params.setParameter(CoreProtocolPNames.USER_AGENT, getHttpUserAgent());
		params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
		HttpProtocolParams.setUserAgent(params, getHttpUserAgent());
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setHttpElementCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		params.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
		params.setParameter(ClientPNames.MAX_REDIRECTS, 25);
		ConnManagerParams.setMaxTotalConnections(params, 50);

		params.setParameter(CoreProtocolPNames.WAIT_FOR_CONTINUE, 5000l);
		params.setParameter(CoreConnectionPNames.TCP_NODELAY, false);
		params.setParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);
		params.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 7500);
	}

	/**
	 * Request-level params take precedence over the client's, so every request gets these
	 * timeouts, a browser-compatible cookie policy and a user agent set both as a param and as an
	 * explicit header.
	 */
	private void initReqParams(final HttpUriRequest req, final boolean isDesktopAgent)
	{
		HttpParams params = req.getParams();
		if (params == null)
			params = new BasicHttpParams();
		HttpClientParams.setRedirecting(params, true);
		HttpProtocolParams.setUseExpectContinue(params, false);
		HttpConnectionParams.setConnectionTimeout(params, 7500);
		HttpConnectionParams.setSoTimeout(params, 15000);
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		HttpConnectionParams.setSocketBufferSize(params, 8192);

		params.setParameter(CoreProtocolPNames.USER_AGENT, isDesktopAgent ? getHttpUserAgent() : getDefaultUserAgent());
		params.setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, HTTP.UTF_8);
		HttpProtocolParams.setUserAgent(params, isDesktopAgent ? getHttpUserAgent() : getDefaultUserAgent());
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setHttpElementCharset(params, HTTP.UTF_8);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		params.setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
		params.setParameter(ClientPNames.MAX_REDIRECTS, 25);
		ConnManagerParams.setMaxTotalConnections(params, 50);

		req.setHeader(HTTP.USER_AGENT, isDesktopAgent ? getHttpUserAgent() : getDefaultUserAgent());

		params.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
		params.setParameter(CoreConnectionPNames.TCP_NODELAY, false);

		// Reattaching is needed when a fresh BasicHttpParams replaced a null one, or the settings
		// would be dropped.
		req.setParams(params);
	}

	/**
	 * The thread-safe connection manager lets both download paths run on several threads through
	 * this one client.
	 */
	private DefaultHttpClient createNewClient()
	{
		final SchemeRegistry schemeReg = new SchemeRegistry();

		schemeReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		HttpParams defaultParams = createNewParams();
		final ClientConnectionManager conMgr = new ThreadSafeClientConnManager(defaultParams, schemeReg);
		final DefaultHttpClient hc = new DefaultHttpClient(conMgr, defaultParams);

		initClientParams(hc);

		// The interceptor runs before each request is sent, after initReqParams, so a
		// caller-supplied Accept-Encoding is left alone.
		hc.addRequestInterceptor(new HttpRequestInterceptor() {
			public void process(final HttpRequest request, final HttpContext context) {
				// ask for gzip-compressed responses unless the request already says otherwise
				if (!request.containsHeader("Accept-Encoding"))
					request.addHeader("Accept-Encoding", "gzip");
			}
		});

		return hc;
	}
	
	/**
	 * Shuts down the shared client's connection manager and drops the singleton.
	 * Use on shutdown.
	 */
	public static synchronized void destroyAll()
	{
		// Does nothing when the client or its connection manager is already gone, leaving the
		// singleton in place in that case.
		if (s_instance == null || s_instance.httpClient == null
		||  s_instance.httpClient.getConnectionManager() == null)
			return;
		s_instance.httpClient.getConnectionManager().shutdown();
		s_instance.httpClient = null;
		s_instance = null;
	}
	
	/**
	 * A null URL returns null without a request. A failed first try waits up to 3 s on this
	 * object's monitor; an interrupt or a notify ends the wait early, and the interrupt is
	 * swallowed.
	 */
	public String downloadText(final URL url, boolean isDesktop)
	{
		if (url == null)
			return null;
		String rv = downloadTextInt(url, isDesktop);
		if (rv == null) {
			try { synchronized(this) {
				this.wait(3000l);
			}
			} catch (InterruptedException e) { }
			rv = downloadTextInt(url, isDesktop);
		}
		return rv;
	}
	
	/**
	 * Returns the body only for status 200 and a declared length of at most 1500*1024 = 1,536,000
	 * bytes. HttpCore reports -1 for an unknown length, so a body without one passes the check and
	 * is buffered whole.
	 */
	private String downloadTextInt(final URL url, boolean isDesktop)
	{
		HttpUriRequest req = null;
		boolean stateOk = true;
		try
		{
            String strUrl = url.toString();

			req = new HttpGet(UrlEscaper.url(strUrl));
			initReqParams(req, isDesktop);
			// After destroyAll the client is null; the resulting exception is caught below and
			// yields null.
			final HttpResponse response = httpClient.execute(req);
			final StatusLine statusLine = response.getStatusLine();
			final Header contentEncoding = response.getFirstHeader(HTTP.CONTENT_ENCODING);
			final Header contentType = response.getFirstHeader(HTTP.CONTENT_TYPE);
			// A missing status line becomes -1, which never equals 200.
			final int statusCode = statusLine == null ? -1 : statusLine.getStatusCode();
			if (statusCode == HttpURLConnection.HTTP_OK)
			{
				final HttpEntity entity = response.getEntity();
				if (entity.getContentLength() <= 1500*1024)
				{
					// Buffering reads the whole body into memory before Strings decodes it using
					// the encoding and type headers.
					final BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
					final String rv = Strings.httpEntityToString(bufHttpEntity, contentEncoding, contentType);
					bufHttpEntity.consumeContent();
					return rv;
				}
				else
				{
					stateOk = false;
					entity.consumeContent();
				}
			}
			else
			{
				stateOk = false;
			}
		}
		catch (Exception e)
		{
			stateOk = false;
		}
		finally
		{
			// Aborting on every failure path releases the connection without reuse; the success
			// path frees it through consumeContent instead.
			if (!stateOk && req != null)
			{
				req.abort();
			}
		}
		return null;
	}
	
	/**
	 * Same null check and single retry as downloadText, so a body larger than maxSize is also
	 * downloaded a second time before null is returned.
	 */
	public byte[] downloadBytes(final URL url, final long maxSize)
	{
		if (url == null)
			return null;
		byte[] rv = downloadBytesInt(url, maxSize);
		if (rv == null) {
			try { synchronized(this) {
				this.wait(3000l);
			}
			} catch (InterruptedException e) { }
			rv = downloadBytesInt(url, maxSize);
		}
		return rv;
	}
	
	/**
	 * Always sends the request with isDesktop true. The body is buffered before the size check, so
	 * a 250,000-byte image with maxSize 100,000 is fully read, then dropped with null.
	 */
	private byte[] downloadBytesInt(final URL url, final long maxSize)
	{
		HttpUriRequest req = null;
		InputStream networkPicData = null;
		BufferedOutputStream memoryByteArray = null;
		boolean stateOk = true;
		try
		{
			req = new HttpGet(UrlEscaper.url(url.toString()));
			initReqParams(req, true);
			final HttpResponse response = httpClient.execute(req);
			final StatusLine statusLine = response.getStatusLine();
			final Header contentEncoding = response.getFirstHeader(HTTP.CONTENT_ENCODING);
			final int statusCode = statusLine == null ? -1 : statusLine.getStatusCode();

			if (statusCode != HttpURLConnection.HTTP_OK)
			{
				stateOk = false;
				return null;
			}
			
			final HttpEntity entity = response.getEntity();
			final BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			// Once the body is buffered, this is the count of bytes read, so a response sent
			// without a length is still measured.
			final long sizeBytes = bufHttpEntity.getContentLength();
			if (sizeBytes > maxSize)
			{
				stateOk = false;
				bufHttpEntity.consumeContent();
				return null;
			}
			else
			{
				final byte[] rv = Strings.httpEntityToBytes(bufHttpEntity, contentEncoding);
				bufHttpEntity.consumeContent();
				return rv;
			}
		}
		catch (final Exception e)
		{
			stateOk = false;
			return null;
		}
		finally
		{
			if (!stateOk && req != null)
			{
				req.abort();
			}
			closeStream(networkPicData);
			closeStream(memoryByteArray);
		}
	}

	/**
	 * Ignores a null stream and swallows any IOException from close.
	 */
	private static void closeStream(final Closeable stream)
	{
		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (IOException e) { }
		}
	}


	public static String escapeUrl(final String badUrlStr)
	{
        if (badUrlStr == null) {
            return null;
        }
		String rv = badUrlStr;
        for (PatToStr pts : PATTERNS) {
        	rv =  pts.pat.matcher(rv).replaceAll(pts.str);
        }

		return rv;
	}
	
	/**
	 * Returns null instead of throwing when the string is not a valid URL.
	 */
	public static URL fromString(final String strUrl)
	{
		URL url = null;
		try { url = new URL(strUrl); } catch (MalformedURLException e) { }
		return url;
	}
	
	/**
	 * destroyAll acts on the static instance, so it runs only while that is this object.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		// Holding the class lock makes the identity check and destroyAll one step relative to
		// getInstance; destroyAll re-enters the same lock.
		synchronized (HttpWrapper.class) {
			if (s_instance == this)
				destroyAll();
		}
	}
}
