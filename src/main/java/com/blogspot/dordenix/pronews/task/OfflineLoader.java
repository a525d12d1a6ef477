/*
 * Keeps an offline copy of news pages and images in a hidden folder on external storage. Each URL
 * gets its own folder named from its host and the hash of its full text. That folder holds
 * index.html for a page, image.raw for a scaled icon and image.raw2 for the original image bytes.
 * Page saving downloads the mobile text, trims it to the main article, wraps it in themed HTML and
 * writes it there, falling back to the raw page if that fails. Image saving downloads the bytes,
 * keeps the original, then scales and rounds a copy for display. Reads go through loadFileAsBytes
 * under diskLock. Files shorter than 10 bytes count as absent everywhere.
 */
package com.blogspot.dordenix.pronews.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.blogspot.dordenix.pronews.App;
import com.blogspot.dordenix.pronews.commons.FavIcoExtracter;
import com.blogspot.dordenix.pronews.commons.HttpWrapper;
import com.blogspot.dordenix.pronews.commons.Images;
import com.blogspot.dordenix.pronews.commons.Prefs;
import com.blogspot.dordenix.pronews.commons.Strings;
import com.blogspot.dordenix.pronews.dto.OfflineFeed;
import com.blogspot.dordenix.pronews.enums.Pref;
import com.blogspot.dordenix.pronews.enums.UIStyle;

import de.l3s.boilerpipe.extractors.ArticleExtractor;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Offline cacher for pages and images.
 */
public final class OfflineLoader {
	public static final String pager = "<div class= aft-pager >";
	public static final String commentsDiv = "<div id= comments ";

	/**
	 * Folder name under the storage root; the leading dot hides it, and the .nomedia marker
	 * created beside it keeps media scanners out.
	 */
	public static final String APP_DIR_ON_SD = ".news24";
	public static final String NO_MEDIA = ".nomedia";
	public static final String INDEX_HTML = "index.html";
	/**
	 * The scaled icon file. Appending "2" to this name gives NEWS_ORGNL_IMG, which the page
	 * builder relies on to switch a local icon path to the original image.
	 */
	public static final String NEWS_IMG = "image.raw";
	public static final String NEWS_ORGNL_IMG = "image.raw2";


	/** Serializes reads of cached files */
    public static final Object diskLock = new Object();


    /**
     * Cleanup patterns used, in this order, on the extracted article text before the newlines are
     * turned into HTML spacers.
     */
    private static final Pattern BLANK_LINES = Pattern.compile("\n\\s*\n");
    /**
     * Matches the end of an image tag written with a single quote, such as the one inserted after
     * the title, followed by blank lines.
     */
    private static final Pattern TAG_END_BLANK_LINES = Pattern.compile("'/>\\s*\n\\s*\n");
    private static final Pattern TAG_END_NEWLINE = Pattern.compile("'/>\\s*\n");
    private static final Pattern NEWLINE = Pattern.compile("\n");


    private OfflineLoader(){
    }

	/**
	 * @return True - if folder was deleted
	 */
	public static boolean isDeleted(File dir){
		// Deletes depth first. The walk stops at the first file or subfolder that cannot be
		// removed, so a false result can leave a partly emptied tree.
		if( dir.exists() && dir.isDirectory() ){
			File[] droplets = dir.listFiles();
			if( droplets != null ){
				for( File drop: droplets ){
					if( drop.isDirectory() ){
						if( !isDeleted(drop) )
							return false;
					}
					else{
						if( !drop.delete() )
							return false;
					}
				}
			}
		}
		// Also reached for a plain file or a missing path. File.delete returns false for a missing
		// path, so such a call reports false.
		return dir.delete();
	}
	
	
	/**
	 * Wipes the whole cache folder when forced or when the last cleanup is old enough. The base
	 * folder is then recreated, and the time is stored only if that works. True means a wipe
	 * happened and the folder exists again.
	 */
	public static boolean isClearedPagesCache(boolean clearWithoutCount, Context ctx, boolean isFreePrior){
		String appDir = getAppBaseDir();
		if( appDir == null )
			return false;
		
		File saveDir = new File(appDir);
		if( saveDir.exists() ){
			// With no stored time this is presumably 0, so the first check after install always
			// finds the cache overdue.
			long lastChk = Prefs.readLong("lastCleanCheckTime", ctx);

			// The allowed age is 3 days when isFreePrior is set, else 2 days. For example, a last
			// check 50 hours ago passes the 2-day limit (48 hours) but not the 3-day one.
			if( clearWithoutCount ||
					(isFreePrior ? 86400L*1000L*3L : 86400L*1000L*2L) + lastChk < System.currentTimeMillis() )
			{
				isDeleted(saveDir);

				if( isInitedBaseDir() ){
		    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		    		settings.edit().putLong("lastCleanCheckTime", System.currentTimeMillis()).commit();
		    		return true;
				}
			}
		}
		return false;
	}
	
	
	/** Create dirs needed for this loader
	 * @return True - if all is good, otherwise - false
	 */
	public static boolean isInitedBaseDir(){
		String appDir = getAppBaseDir();
		if( appDir == null )
			return false;
		
		File saveDir = new File(appDir);
		// mkdir and not mkdirs: this succeeds only if the storage root itself already exists.
		if( !saveDir.exists() )
			if( !saveDir.mkdir() )
				return false;
		
		appDir = getNoMediaPath();
		if( appDir == null )
			return false;
		
		File noMediaMarker = new File(appDir);
		// The marker only has to exist, so an empty file is enough and an existing one is left
		// untouched.
		if( !noMediaMarker.exists() )
			try {
				if( !noMediaMarker.createNewFile() )
					return false;
			} catch (IOException e) {
				return false;
			}
		
		return true;
	}
	
	
	/** Create all remaining dirs for scanned page
	 * @param pageUrl Page to scan directories
	 * @return True - if all is good, otherwise - false
	 */
	public static boolean isRecreatedMyDir(URL pageUrl){
		if( !isInitedBaseDir() )
			return false;
		
		String appDir = convertUrlToPath(pageUrl);
		if( appDir == null )
			return false;
		
		File saveDir = new File(appDir);
		// mkdirs because the base folder may have just been created and the per-URL folder is a
		// child of it.
		if( !saveDir.exists() )
			if( !saveDir.mkdirs() )
				return false;
		
		return true;
	}
	
	
	/**
	 * For a URL whose host is a.b and whose full string hash is -42, the result is
	 * <base>/.news24/a.b-42. Two URLs with the same host and the same hash share one folder. A
	 * null URL or unmounted storage gives null.
	 */
	private static String convertUrlToPath(URL pageUrl){
		String appDir = getAppBaseDir();
		if( appDir == null || pageUrl == null )
			return null;
		
		String auth = pageUrl.getHost();
		// The hash covers the whole URL, query included, so different articles on one host get
		// separate folders.
		String hash = String.valueOf(pageUrl.toString().hashCode());
		
		appDir = appDir +File.separator +auth +hash;
		return appDir;
	}
	
	
	public static String getAppBaseDir(){
	    // Returns null unless storage is mounted read-write, and every path helper below passes
	    // that null on to its caller.
	    String sdState = Environment.getExternalStorageState();

	    if( !Environment.MEDIA_MOUNTED.equals(sdState) )
	    	return null;
	    
	    return App.getRecommendedSDCardRoot() +File.separator +APP_DIR_ON_SD;
	}
	
	
	private static String getIndexHtmlPath(URL pageUrl){
		String fileUri = convertUrlToPath(pageUrl);
		if( fileUri == null )
			return null;
		
		return fileUri +File.separator +INDEX_HTML;
	}
	
	
	public static String getImgPath(URL imgUrl){
		String fileUri = convertUrlToPath(imgUrl);
		if( fileUri == null )
			return null;
		
		return fileUri +File.separator +NEWS_IMG;
	}
	
	
	private static String getNoMediaPath(){
		String appDir = getAppBaseDir();
		if( appDir == null )
			return null;
		
		return appDir + File.separator + NO_MEDIA;
	}


	/**
	 * Only for items flagged as Google News whose text has an image served from gstatic.com. It
	 * fetches the source page and swaps that image's src for a better one found there. It returns
	 * the downloaded page text so digImage can reuse it without a second download, or null if
	 * nothing was fetched.
	 */
	public static String repairFirstPic(OfflineFeed rssItem){
		String orgnlTxt = null;
		if( rssItem == null || !rssItem.isGoogleNews() )
			return orgnlTxt;

		String txt = rssItem.getFeedText();
		if( txt == null )
			return null;

		String srcUrlForImg = FavIcoExtracter.getTagParamValue(txt, "img", "src", ".*gstatic.com/.*", "src", false);

		if( srcUrlForImg != null ){
			orgnlTxt = downloadOfflineText(rssItem.getFeedSourceUrl());
			String realImgUrl = Images.findGoodImage(orgnlTxt);

			if( realImgUrl != null ){
				// The new URL is escaped so it cannot end the attribute early. The old src is
				// replaced wherever it appears in the text.
				txt = txt.replace(srcUrlForImg, escapeAttr(realImgUrl));
				rssItem.setFeedText(txt);
			}
		}

		return orgnlTxt;
	}


	/**
	 * Puts a lead image in front of the item's text. It uses the source page text, downloading it
	 * when orgnlTxt is null. It tries Images.findGoodImage first, then an img whose alt matches
	 * the headline. It returns false when neither the page nor an image is found.
	 */
	public static boolean digImage(OfflineFeed rssItem, String orgnlTxt){
		if( rssItem == null )
			return false;

		boolean isSuccess = true;

		if( orgnlTxt == null )
			orgnlTxt = downloadOfflineText(rssItem.getFeedSourceUrl());

		if( orgnlTxt == null )
			isSuccess = false;
		else {
			String realImgUrl = Images.findGoodImage(orgnlTxt);

			if( realImgUrl == null )
				realImgUrl = FavIcoExtracter.getTagParamValue(
						orgnlTxt, "img", "alt", rssItem.getFeedHeader(), "src", true);

			if( realImgUrl != null ){
				if( realImgUrl.startsWith("//") )
					realImgUrl = rssItem.getFeedSourceUrl().getProtocol() +":" +realImgUrl;
				else if( !realImgUrl.startsWith("http") ){
					String mid = realImgUrl.startsWith("/") ? "" : "/";
					realImgUrl = rssItem.getFeedSourceUrl().getProtocol()
									+"://" +rssItem.getFeedSourceUrl().getAuthority()
									+mid +realImgUrl;
				}
				rssItem.setFeedText("<img src=\""+escapeAttr(realImgUrl)+"\"><br/>" +rssItem.getFeedText());
			}
			else isSuccess = false;
		}
		return isSuccess;
	}



	public static void extractFullRss(OfflineFeed rssItem){
		if( rssItem == null )
			return;

		String txt = rssItem.getFeedText();
		if( txt == null )
			return;

		String srcUrlForImg = FavIcoExtracter.getTagParamValue(txt, "img", "src", ".*", "src", false);

		while( srcUrlForImg != null ){
			try {
				URL iu = new URL(srcUrlForImg);
				// The original-size copy (image.raw2) is used here, not the scaled icon, because
				// this text is shown full size.
				String newPath = OfflineLoader.getBigImgPath(iu);
				if( newPath == null )
					break;

				File loPath = new File(newPath);
				newPath = "file://"+newPath;
				
				if( !loPath.exists() ){
					if( !OfflineLoader.isRecreatedMyDir(iu) )
						break;

					byte[] dat = HttpWrapper.getInstance().downloadBytes(iu, 1572864L);
					if( dat == null
							|| !OfflineLoader.isSavedOrgnlImg(iu, dat)
							)
						break;
				}

				// Replaces every copy of this src, so a repeated image is handled in one pass.
				txt = txt.replace(srcUrlForImg, newPath);
				rssItem.setFeedText(txt);
			} catch (MalformedURLException e) {
				break;
			}

			txt = rssItem.getFeedText();

			// After the first pass, already localized file: sources are skipped, so each round
			// picks the next remote image.
			srcUrlForImg = FavIcoExtracter.getTagParamValue(txt, "img", "src", "(?!file:).*", "src", false);
		}

		return;
	}


	/** Trying download page to offline cache.
	 * @param offlineUrl Page URL to save cache
	 * @param srcUrlForImg Image URL (optional), shown in the page if already cached
	 * @param mctx Context for reading the UI theme preference
	 * @param title Title of the page
	 * @return True - if succesfull, otherwise - false
	 */
	public static boolean isDownloadedPageToCache(URL offlineUrl, String srcUrlForImg, Context mctx, String title, OfflineFeed rssItem, boolean onlyBp){
		// An existing index.html of 10 bytes or more counts as done, and nothing is downloaded
		// again.
		String pth = getCachedPagePath(offlineUrl);

		if( pth != null )
			return true;

		if( !isRecreatedMyDir(offlineUrl) )
			return false;

		URL imgUrl = null;
		if( srcUrlForImg != null )
			try {
				imgUrl = new URL(srcUrlForImg);
			} catch (MalformedURLException e1) {
				// image is optional
			}

		String offlineTxt;
		try {
			// The mobile page is fetched and passed to boilerpipe's ArticleExtractor. Any failure
			// in this block throws and jumps to the catch, which may save the raw page instead.
			offlineTxt = downloadOfflineTextMobile(offlineUrl);
			if( offlineTxt == null )
				throw new IOException("Bad data received!");

			offlineTxt = ArticleExtractor.getInstance().getText(offlineTxt);
			if( offlineTxt == null )
				throw new IOException("Bad data received!");
			{
				int lenBp = offlineTxt.trim().length();
				// Rejects articles under 384 characters after trimming, as too short to be the
				// real content.
				if( lenBp < 16*24 )
					throw new IOException("Bad data received!");
				
				int imgIdx = offlineTxt.indexOf("<img ");
				if( imgIdx == -1 )
					imgIdx = offlineTxt.indexOf("<IMG ");
				// An image in the first half of the extracted text makes the extraction count as
				// failed, like the other checks here. For example, with 1000 characters an img at
				// index 300 rejects the page, but one at 700 is kept.
				if( (imgIdx >= 0) && (imgIdx < lenBp /2) )
					throw new IOException("Bad data received!"); // BP part on top of page
			}
			{
				// load options and compute
				UIStyle style = UIStyle.fromValue( Prefs.readString(Pref.UI_THEME, mctx) );
				boolean isDarkStyle = ( style == UIStyle.ANDROID_ICS || style == UIStyle.CLASSIC_BLACK );
				int offset;

				offset = offlineTxt.indexOf("\n");
				// The first line is dropped when it is at most 23 characters longer than the given
				// title and ends within the first quarter of the text. That line is taken as a
				// copy of the title, which is added back below.
				if( offset != -1 &&
						offset-24 < title.length() &&
						offset < offlineTxt.length()/4 )
					// page title is too close to BP page title,
					// remove it
					offlineTxt = offlineTxt.substring(offset +"\n".length());

				boolean repeatIt = true;
				// Drops short lines (under 96 characters) from the top one by one until a longer
				// line leads or no newline is left. The length check after it catches text that
				// was mostly short lines.
				while( repeatIt ){
					repeatIt = false;
					offset = offlineTxt.indexOf("\n");
					if( offset >= 0 &&
							offset < 6*16 ){
						// short line at the top,
						// remove it
						offlineTxt = offlineTxt.substring(offset +"\n".length());
						repeatIt = true;
					}
				}

				if( offlineTxt.trim().length() < 16*24 )
					throw new IOException("Bad data received!");

				if( imgUrl != null ){
					// The thumbnail is shown only if its scaled copy is cached. Otherwise imgUrl
					// is cleared and no img tag is written.
					byte[] imgData = loadFileAsBytes(getCachedImagePath(imgUrl));
					if( imgData == null )
						imgUrl = null;
				}
				// The title becomes the first line. The first newline is later replaced by the
				// closing </b> and the header block, so the title ends up in the bold element
				// opened by the wrapper.
				offlineTxt = title +"\n" +offlineTxt;
				// A gstatic.com thumbnail is drawn at height 110 without zoom, and any other image
				// at auto height with zoom 2.
				boolean smallPic = ( srcUrlForImg != null && srcUrlForImg.contains("gstatic.com") );
				String imgSize = smallPic ? "110" : "auto";
				String imgZoom = smallPic ? "" : "zoom:2;";
				String sdate = "";
				if( rssItem != null ){
					String srcUrl = rssItem.getFeedSourceUrl().toString();
					boolean isEsc = false;
					// For an aggregator link carrying the real address after "=http", that part is
					// URL-decoded and its host is shown. If it does not parse, the aggregator's
					// own host is used.
					offset = srcUrl.lastIndexOf("=http");
					if( offset != - 1 && offset+10 < srcUrl.length() ){ 
						srcUrl = Strings.decodeUrl(srcUrl.substring(offset +1));
						isEsc = true;
					}
					if( isEsc )
						try {
							srcUrl = new URL(srcUrl).getHost();
						} catch (MalformedURLException dontCare) {
							srcUrl = rssItem.getFeedSourceUrl().getHost();
						}
					else
						srcUrl = rssItem.getFeedSourceUrl().getHost();
					String sds = Strings.formatDateMmDdHhMm(rssItem.getOriginalFeedTime());
					sdate = "<div style='font-size:9pt;width:100%;margin-top:0px;margin-bottom:10px;'><b style='float: left'>"
							+sds
							+"</b> <a href='http://"
							+srcUrl
							+"' style='float: right; color: #33aaff;'>"
							+srcUrl
							+"</a><br/>"
							+"</div>";
				}
				// A src starting with "/" is a local file path, not a URL, and is handled in the
				// else branch. Anything else, including null, uses the downloaded imgUrl when it
				// was kept.
				if( srcUrlForImg == null || !srcUrlForImg.startsWith("/") )

					offlineTxt = offlineTxt.replaceFirst("\n",
							"</b><br/><div style='width:100%;height:1px;background-color:#aaaaaa;margin-top:3px;margin-bottom:2px;'>&nbsp;</div>" +sdate +
								((null == imgUrl)
									? ""
					 				  : "<img style='margin:0px 5px 0px 0px;max-height:75%;max-width:100%;" +imgZoom +"' height='"+imgSize+"' align='left' src='file://" +getBigImgPath(imgUrl) +"'>"
								)
							);
				else{
					// local file path: point to the original image next to it
					if( loadFileAsBytes(srcUrlForImg) != null ){ 
						// A local path to image.raw becomes image.raw2, so the page shows the
						// original image next to the icon. A path already ending in "2" is left
						// unchanged.
						if( !srcUrlForImg.endsWith("2") ) srcUrlForImg += "2";

						offlineTxt = offlineTxt.replaceFirst("\n",
								"</b><br/><div style='width:100%;height:1px;background-color:#aaaaaa;margin-top:3px;margin-bottom:2px;'>&nbsp;</div>" +sdate +
									"<img style='margin:0px 5px 0px 0px;max-height:75%;max-width:100%;" +imgZoom +"' height='"+imgSize+"' align='left' src='file://" +srcUrlForImg +"'>"
								);
					}
				}

				// Order matters: blank lines are collapsed first, then the newline after the first
				// "'/>" (the inserted img tag) is removed so no spacer follows the image, and only
				// then do the remaining newlines become spacer divs.
				offlineTxt = BLANK_LINES.matcher(offlineTxt).replaceAll("\n");
				offlineTxt = TAG_END_BLANK_LINES.matcher(offlineTxt).replaceFirst("'/>");
				offlineTxt = TAG_END_NEWLINE.matcher(offlineTxt).replaceFirst("'/>");
				offlineTxt = NEWLINE.matcher(offlineTxt).replaceAll("<div style='margin-bottom: 2pt; font-size: 3pt;'>&nbsp;</div>&nbsp;");

				String colorTitle = isDarkStyle ? "#ffffff" : "#000000";
				String colorBg = isDarkStyle ? "#202020" : "#ffffff";
				String mainColor = isDarkStyle ? "#cccccc" : "#333333";

				String styleH =
						"font-weight:normal;"
						+"color:"+colorTitle+";"
						+"font-size:16pt;"
						+"font-family:Roboto;"
						+"text-align:justify;"
						;

				String stylePar = "font-weight:normal;"
						+"color:" +mainColor +";"
						+"font-size:12pt;"
						+"font-family:Roboto;"
						+"background-color:"+colorBg+";"
						+"text-align:justify;"
						;

				offlineTxt = "<!DOCTYPE html>\n"
						+"<html>\n"
						+"<body style='margin:0;padding:7px;"
						+stylePar+"'>\n"
						+"<b style='"+styleH+"'>\n"
						+offlineTxt
						+"<br/><br/></body>\n"
						+"</html>"
						;
			}
		} catch ( Exception exs ){
			// On any failure here, including the length and image-position checks, the raw mobile
			// page is saved unless onlyBp asks for extracted text only.
			Log.e("News24", "BoilerPipe failed", exs);
			if( onlyBp )
				return false;

			offlineTxt = downloadOfflineTextMobile(offlineUrl);
		}
		// Success means the final text, whether processed or raw, was written to index.html.
		return (offlineTxt != null && isSavedIndexHtml(offlineUrl, offlineTxt) );
	}


	/** Trying download image to offline cache.
	 * @param imgUrl Image URL for download and save to cache
	 * @param roundCorners If true - make round icon as result
	 * @param monoChrome If true - make gray logo for result
	 * @param canLoadFromNet if true - we may load image from internet and save it to cache
	 * @return Image bytes, or null if not available
	 */
	public static byte[] downloadImgToCache(URL imgUrl, boolean roundCorners, boolean monoChrome, boolean canLoadFromNet, Context ctx, boolean onlyGetBitsForSave)
			throws IOException, URISyntaxException {
		// Returns the cached scaled icon when present. Otherwise, if allowed, it downloads and
		// scales one and tries to cache it. A failed save does not change the returned bytes.
		byte[] res = null;
		String path = getCachedImagePath(imgUrl);

		if( path != null )
			res = loadFileAsBytes(path);
		else if( !canLoadFromNet || !isRecreatedMyDir(imgUrl) )
			;
		else{
			res = downloadBitmap(imgUrl, roundCorners, monoChrome, ctx, onlyGetBitsForSave);
			// Results under 10 bytes are dropped, matching the 10-byte minimum the cache uses
			// everywhere else.
			if( res != null && res.length < 10 ) res = null;

			isSavedRawImg(imgUrl, res);
		}
		return res;
	}


	/** Make path for access cached index.html.
	 * @return null - if resource not cached
	 */
	public static String getCachedPagePath(URL pageUrl){
		// Returns the path only when index.html exists and holds at least 10 bytes. Shorter files
		// are treated as not cached, so the page is fetched again.
		String imgUri = getIndexHtmlPath(pageUrl);
		if( imgUri == null )
			imgUri = null;
		else
		if ( !(new File(imgUri).exists()) || new File(imgUri).length() < 10 )
			imgUri = null;

		return imgUri;
	}


	/** Make path for access cached bitmap.
	 * @return null - if resource not cached
	 */
	public static String getCachedImagePath(URL imgUrl){
		String imgUri = getImgPath(imgUrl);
		if( imgUri == null )
			imgUri = null;
		else
		if ( !(new File(imgUri).exists()) || new File(imgUri).length() < 10 )
			imgUri = null;

		return imgUri;
	}


	/** Load string from URL.
	 * Trying plain text
	 */
	public static String downloadOfflineText(URL url) {
		// The boolean passed to HttpWrapper.downloadText is the only difference from
		// downloadOfflineTextMobile.
		return HttpWrapper.getInstance().downloadText(url, true);
	}


	/** Load string from URL.
	 * Trying mobile version
	 */
	public static String downloadOfflineTextMobile(URL url) {
		return HttpWrapper.getInstance().downloadText(url, false);
	}


	/** Save string to index.html file.
	 * @param pageUrl Save path will be dependent from URL
	 * @param offlineTxt String we want to save
	 * @return True - if successful, otherwise - false
	 */
	public static boolean isSavedIndexHtml(URL pageUrl, String offlineTxt){
		// Overwrites any earlier index.html for the URL. The folder must already exist, because
		// createNewFile does not make parent folders.
		if( pageUrl == null || offlineTxt == null )
			return false;
		String fileUri = getIndexHtmlPath(pageUrl);
		if( fileUri == null ) return false;
		File scd = new File(fileUri);
		if( !scd.exists() )
			try {
				if( !scd.createNewFile() )
					return false;
			} catch (IOException e) {
				return false;
			}

		BufferedWriter bwr = null;
		try{
			bwr = new BufferedWriter(new FileWriter(scd, false));
			bwr.write(offlineTxt);
			// A trailing line break is added after the text.
			bwr.newLine();
			bwr.close();
		} catch (IOException e) {
			if( bwr != null )
				try {
					bwr.close();
				}
				catch (IOException ee) {
					return false;
				}
			return false;
		}
		finally{
			if( bwr != null )
				try {
					bwr.close();
				} catch (IOException dontCare) {}
		}
		return true;
	}


	/** Save byte array to image file.
	 * @param imgUrl Save path will be dependent from URL
	 * @param imgData Array that converted back to bitmap to save
	 * @return True - if successful, otherwise - false
	 */
	public static boolean isSavedRawImg(URL imgUrl, byte[] imgData) {
		// Writes the scaled icon as image.raw. Data under 10 bytes is rejected so that a saved
		// file always passes the cache checks.
		if( imgUrl == null || imgData == null || imgData.length < 10 )
			return false;
		String fileUri = getImgPath(imgUrl);
		if( fileUri == null ) return false;
		File scd = new File(fileUri);
		if( !scd.exists() )
			try {
				if( !scd.createNewFile() )
					return false;
			} catch (IOException e) {
				return false;
			}

		BufferedOutputStream fos = null;
		try{
			fos = new BufferedOutputStream(new FileOutputStream(scd, false));
			fos.write(imgData, 0, imgData.length);
			fos.flush();
		} catch (FileNotFoundException e) {
			if( fos != null )
				try {
					fos.close();
				}
				catch (IOException e1) {
					return false;
				}
			return false;
		} catch (IOException e) {
			if( fos != null )
				try {
					fos.close();
				}
				catch (IOException e1) {
					return false;
				}
			return false;
		}
		finally{
			if( fos != null )
				try {
					fos.close();
				} catch (IOException dontCare) {}
		}
		return true;
	}


	/** Make single string from text file
	 * @param filename Filesystem path for file to read.
	 * @return Loaded data string
	 */
	public static String loadFileAsString(String filename) {
		// Reads the whole file as text, 4096 characters at a time. Returns null if it is missing
		// or unreadable.
		File file = new File(filename);

		StringBuilder fileContents = new StringBuilder();
		FileReader reader = null;
		try{
			reader = new FileReader(file);
		    char[] chars = new char[4096];
	
		    int charsRead;
		    while( (charsRead = reader.read(chars)) > 0 ){
		        fileContents.append(chars, 0, charsRead);
		    }
		} catch (FileNotFoundException e) {
			if( reader != null )
				try {
					reader.close();
				}
				catch (IOException e1) {
					return null;
				}
			return null;
		} catch (IOException e) {
			if( reader != null )
				try {
					reader.close();
				}
				catch (IOException e1) {
					return null;
				}
			return null;
		}
		finally{
			if( reader != null )
				try {
	                reader.close();
                } catch (IOException e) {
	                return null;
                }
		}
		return fileContents.toString();
	}


	/**
	 * @param filename Path to file that we need to load
	 * @return Byte array that may be converted to bitmap
	 */
	public static byte[] loadFileAsBytes(String filename) {
		// Reads the whole file into memory while holding diskLock, so reads through this method
		// never overlap. Returns null for a null name, a missing file, a read error or a result
		// under 10 bytes.
		if( filename == null )
			return null;

		byte[] buffer = null;
		synchronized(diskLock){
	        File file = new File(filename);
	        FileInputStream fis = null;
	        try {
				fis = new FileInputStream(file);
			} catch (FileNotFoundException e) {
		        if (fis != null)
					try {
						fis.close();
					} catch (IOException e1) {
						return null;
					}
				return null;
			}
	        try {
		        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		        byte[] b = new byte[1024];
		        int bytesRead = fis.read(b, 0, b.length);
		        // A read result of 0 or -1 ends the loop.
		        while (bytesRead > 0) {
		            bos.write(b, 0, bytesRead);
		            bytesRead = fis.read(b, 0, b.length);
		        }
		        buffer = bos.toByteArray();
		        bos.reset();
		        bos.close();
			} catch (IOException e) {
				// buffer stays null
			}
	        finally{
		        if (fis != null)
					try {
						fis.close();
					} catch (IOException e) {
						return null;
					}
	        }
		}
		if( buffer != null && buffer.length < 10 ) return null;

        return buffer;
    }


	/** Load image and resize if needed.
	 * We may save original photo to cache (not only scaled)
	 * @param onlyGetBitsForSave True - if we want to save this raw without change
	 */
	public static byte[] downloadBitmap(URL url, boolean roundCorners, boolean monoChrome, Context ctx, boolean onlyGetBitsForSave) throws IOException {
		// Downloads and decodes the image. On the way, loadPhotoBitmap also stores the original
		// bytes as image.raw2.
		Bitmap map = loadPhotoBitmap(url, ctx);

		if( map == null ) return null;

		byte[] iconBytes;
		// In this mode the bitmap is re-encoded as PNG at full size, with no scaling, rounding or
		// grey conversion.
		if( onlyGetBitsForSave ){
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			map.compress(Bitmap.CompressFormat.PNG, 100, bos);
			iconBytes = bos.toByteArray();
			bos.flush();
			bos.close();
			map.recycle();

			if( iconBytes != null && iconBytes.length < 10 ) iconBytes = null;
			return iconBytes;
		}

		int screenSize = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		boolean isLargeUI = (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE); // tablet

		float density = ctx.getResources().getDisplayMetrics().density;

		// Icon height is 125 dp on extra-large screens and 85 dp otherwise. At density 2.0 on a
		// phone that is 170 px.
		float iconHeight = isLargeUI ? (125.0f * density) : (85.0f * density);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Bitmap map1 = null, map2 = null;
		
		float org_w = map.getWidth();
		float org_h = map.getHeight();

		// Images wider than 4:1 or taller than 1:4 are refused and give null.
		if( (org_w/org_h) > 4.0f || (org_w/org_h) < 0.25f ){
			map.recycle();
			return null;
		}
		
		float iconWidth = iconHeight * (org_w / org_h);

		Bitmap resizeMap = null;
		// With a 170 px height, a 400x200 image (ratio 2, width 340) is scaled to 340x170. A
		// smaller 100x50 image goes to the else branch and becomes 170x85: the width is capped at
		// the target height, so small wide images grow less.
		if( iconHeight >= iconWidth || (org_w >= iconHeight && org_h >= iconHeight) )
			resizeMap = Bitmap.createScaledBitmap(map, (int)iconWidth, (int)iconHeight, true);
		else
			resizeMap = Bitmap.createScaledBitmap(map, (int)iconHeight, (int)(iconHeight / (org_w / org_h)), true);
		
		// Both branches round the corners. The flag only chooses the radius: 5.5 dp when set, 2.5
		// dp otherwise. The unrounded bitmap is kept in map1 so it can be recycled later.
		if(roundCorners){
			map1 = resizeMap;
			resizeMap = Images.getRoundedCornerBitmap(resizeMap, 5.5f * density, (int)iconHeight);
		}
		else{
			map1 = resizeMap;
			resizeMap = Images.getRoundedCornerBitmap(resizeMap, 2.5f * density, (int)iconHeight);
		}

		if( monoChrome ){
			map2 = resizeMap;
			resizeMap = Images.greyScaler2(resizeMap);
		}

		resizeMap.compress(Bitmap.CompressFormat.PNG, 100, bos);
		iconBytes = bos.toByteArray();
		bos.flush();
		bos.close();
		
		// Every intermediate bitmap is recycled once the PNG bytes have been copied out.
		map.recycle();
		if( map1 != null ) map1.recycle();
		if( map2 != null ) map2.recycle();
		resizeMap.recycle();

		if( iconBytes != null && iconBytes.length < 10 ) iconBytes = null;
		return iconBytes;
	}



	/**
	 * Fetches the public +1 button page for the URL and reads the count after "c:" following the
	 * "window.__SSR" marker. For example, "...window.__SSR... c: 17.0, ..." gives 17. It returns 0
	 * for a short or null URL, a missing marker or an unparseable value.
	 */
	public static long readPlusOneCounter(String url){
		long count = 0L;
		if( url == null || url.length() < 8 )
			return count;

		int offset = url.lastIndexOf("=http");
		boolean isEscaped = false;
		// As in the page builder, an address embedded after "=http" is used as it is, since it is
		// assumed to be escaped already. Otherwise the whole URL is escaped first.
		if( offset != - 1 && offset+10 < url.length() ){ 
			url = url.substring(offset +1);
			isEscaped = true;
		}
		String addr = "https://plusone.google.com/u/0/_/+1/fastbutton?count=true&url=" +(isEscaped ? url : HttpWrapper.escapeUrl(url));
		try {
	        String plusOneCount = downloadOfflineText( new URL(addr) );
	        if( plusOneCount != null && plusOneCount.length() >= 3 ){
	        	offset = plusOneCount.indexOf("window.__SSR");
	        	if( offset != -1 ){
	        		int offset1 = plusOneCount.indexOf("c:", offset);
	        		if( offset1 != -1 ){
	        			int offset2 = plusOneCount.indexOf(',', offset1);
	        			if( offset2 != -1 &&
	        					offset1+2 < offset2 ){
	        				String pv = plusOneCount.substring(offset1+2, offset2);
		            		count = Double.valueOf(pv.trim()).longValue();
	        			}
	        		}
	        	}
			}
		} catch (MalformedURLException e) {
		} catch (NumberFormatException e) {
		} catch (IllegalArgumentException e) {
		}
		return count;
	}



	/**
	 * @return load image by URL and convert it into bitmap with autoscale if needed
	 */
	public static Bitmap loadPhotoBitmap(URL url, Context ctx){
		// The download limit is 768 KiB on Wi-Fi and 412 KiB otherwise. It is also capped at 14
		// KiB per available megabyte, so with 20 MB free the limit is 286720 bytes.
		long memMegas = App.getAvailableMemoryInMegaBytes();
		long maxAllowSize = 768L*1024L;

		if( !App.isOnWiFi(ctx) ) maxAllowSize = 412L*1024L;

		long maxAllowHeap = memMegas * 14L * 1024L;
		if( maxAllowSize > maxAllowHeap )
			maxAllowSize = maxAllowHeap;

		byte[] imageBytes = HttpWrapper.getInstance().downloadBytes(url, maxAllowSize);

		BitmapFactory.Options bop = new BitmapFactory.Options();
		bop.inPurgeable = true;
		bop.inInputShareable = true;
		bop.inScaled = false;

		Bitmap map = null;
		if( imageBytes != null && imageBytes.length >= 10 ){

			// cache raw original for further use
			isSavedOrgnlImg(url, imageBytes);

			// Large downloads are decoded at reduced size: over 400 KiB at a quarter of each side,
			// and over 100 KiB at half.
			if( imageBytes.length > 400*1024 )
				bop.inSampleSize = 4;
			else if ( imageBytes.length > 100*1024 )
				bop.inSampleSize = 2;
			map = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, bop);
		}

		return map;
	}


	/**
	 * Writes the unscaled bytes as image.raw2, with the same 10-byte minimum and overwrite
	 * behaviour as isSavedRawImg. The URL's folder must already exist.
	 */
	private static boolean isSavedOrgnlImg(URL imgUrl, byte[] imgData) {
		if( imgUrl == null || imgData == null || imgData.length < 10 )
			return false;
		String fileUri = getBigImgPath(imgUrl);
		if( fileUri == null ) return false;
		File scd = new File(fileUri);
		if( !scd.exists() )
			try {
				if( !scd.createNewFile() )
					return false;
			} catch (IOException e) {
				return false;
			}

		BufferedOutputStream fos = null;
		try{
			fos = new BufferedOutputStream(new FileOutputStream(scd, false));
			fos.write(imgData, 0, imgData.length);
			fos.flush();
		} catch (FileNotFoundException e) {
			if( fos != null )
				try {
					fos.close();
				}
				catch (IOException e1) {
					return false;
				}
			return false;
		} catch (IOException e) {
			if( fos != null )
				try {
					fos.close();
				}
				catch (IOException e1) {
					return false;
				}
			return false;
		}
		finally{
			if( fos != null )
				try {
					fos.close();
				} catch (IOException dontCare) {}
		}
		return true;
	}


	/**
	 * Quotes, apostrophes and angle brackets become entities, so a URL can go inside either kind
	 * of quoted HTML attribute.
	 */
	private static String escapeAttr(String s){
		return s.replace("\"", "&quot;")
				.replace("'", "&#39;")
				.replace("<", "&lt;")
				.replace(">", "&gt;");
	}


	public static String getBigImgPath(URL imgUrl){
		String fileUri = convertUrlToPath(imgUrl);
		if( fileUri == null )
			return null;

		return fileUri +File.separator +NEWS_ORGNL_IMG;
	}


}
