/*
 * Renders a list of Comment objects, showing each one's text, author with a 1-based position,
 * time, avatar and an optional attached picture. getView inflates or reuses a row, caches its
 * child views in a ViewHolder, and stores the hash of the comment's link there before initItem
 * fills the row. Bitmaps already held by the Comment are shown directly. Missing ones are
 * requested from LVCache with a loader callback that fetches the URL through OfflineLoader, plus a
 * listener that applies the result on the UI thread. The listener applies the result only if the
 * holder still carries the same link hash, so a recycled row never shows another comment's image.
 * fitCommentPic sizes the attached picture from the row width, with the zoom capped by maxImgZoom.
 */
package com.blogspot.dordenix.pronews.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blogspot.dordenix.pronews.R;
import com.blogspot.dordenix.pronews.dto.Comment;
import com.blogspot.dordenix.pronews.io.cache.LVCache;
import com.blogspot.dordenix.pronews.task.OfflineLoader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public final class CommentsAdapter extends ArrayAdapter<Comment> {
	
	/**
	 * This is the same list handed to super, and getView reads rows from it by position.
	 */
	private final List<Comment> items;
	final boolean dark;
	final Activity ctx;
	final float maxImgZoom;
	
	public CommentsAdapter(final Activity context, final int textViewResourceId, final List<Comment> itemz, boolean isDark) {
		super(context, textViewResourceId, itemz);
		this.items = itemz;
		this.ctx = context;
		this.dark = isDark;
		
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The upscale cap scales with screen density. For example, density 2.0 gives a cap of 8.
		maxImgZoom = 4F * metrics.density;
	}
	
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		
		if (view == null) {
			view = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.comment_item, parent, false);
			view.setBackgroundResource(dark? R.drawable.news_item_bg_ics : android.R.drawable.list_selector_background);
			holder = new ViewHolder();
			holder.commentTxt = (TextView)view.findViewById(R.id.id_news_header);
			holder.commentTxt.setTextColor(ctx.getResources().getColor(dark? R.color.screenBackgroundColor : R.color.black));
			
			holder.authorName = (TextView)view.findViewById(R.id.id_news_source);
			holder.commentTime = (TextView)view.findViewById(R.id.id_news_real_time);
			holder.avatar = (ImageView)view.findViewById(R.id.news_pic);
			holder.commentPic = (ImageView)view.findViewById(R.id.comment_pic);
			view.setTag(holder);
			view.setWillNotDraw(true);
		} else {
			holder = (ViewHolder)view.getTag();
		}
		
		final Comment comment = items.get(position);
		if ( comment != null ) {
			// The hash is written before any image request starts. When the row is later rebound
			// to a different comment, the hash changes and late results for the old comment are
			// ignored.
			holder.commentLinkHash = String.valueOf(comment.getLink().hashCode());
			// position + 1 makes the number shown after the author's name start at 1.
			initItem(comment, holder, position + 1);
		}
		return view;
	}
	
	
	public static class ViewHolder {
		TextView commentTxt = null;
		TextView authorName = null;
		TextView commentTime = null;
		ImageView avatar = null;
		ImageView commentPic = null;
		/**
		 * Written each time the row is bound, and read by posted runnables to detect that the row
		 * was reused.
		 */
		volatile String commentLinkHash = null;
	}
	
	void initItem(final Comment comment, final ViewHolder holder, final int pos) {
		holder.commentTxt.setText(comment.getText());
		holder.authorName.setText(comment.getUserName()+ "  (" + pos + ") ");
		holder.commentTime.setText(comment.getDateTime());
		if (comment.getUserPicUrl() == null) {
			holder.avatar.setImageResource(R.drawable.no_ava);
			holder.avatar.setVisibility(View.VISIBLE);
		} else {
			Bitmap bmp = comment.getPicInMem();
			if (bmp == null) {
				// INVISIBLE keeps the avatar's space reserved, so the row does not shift when the
				// bitmap arrives.
				holder.avatar.setVisibility(View.INVISIBLE);
				// Both image lookups use the same key string. The avatar passes 0, 0 and the
				// attached picture passes 1, 1 as width and height.
				LVCache.getInstance(Comment.class, true).findBmp(String.valueOf(comment.getLink().hashCode()), 0, 0,
						new LVCache.ItemGetCallback() {
					@Override
					public Bitmap getItemBmp(final String itemId, final int width, final int height) {
						URL url = null;
						try {
							// On a malformed URL, url stays null and is passed to loadPhotoBitmap
							// as is.
							url = new URL(comment.getUserPicUrl());
						} catch (MalformedURLException e) {}
						return OfflineLoader.loadPhotoBitmap(url, ctx);
					}
				}, new LVCache.OnItemReadyListener() {
					@Override
					public void onItemReady(final String itemId, final Bitmap result) {
						if (ctx!=null) {
							// The views are changed only inside runOnUiThread, whatever thread
							// delivers the result.
							ctx.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// skip if the view was recycled for another comment
									if (itemId.equals(holder.commentLinkHash)) {
										if (result == null) {
											holder.avatar.setImageResource(R.drawable.no_ava);
											holder.avatar.setVisibility(View.VISIBLE);
										}else{
											holder.avatar.setImageBitmap(result);
											holder.avatar.setVisibility(View.VISIBLE);
										}
									}
								}
							});
						}
					}
				});
			}else{
				holder.avatar.setImageBitmap(bmp);
				holder.avatar.setVisibility(View.VISIBLE);
			}
		}
		
		if (comment.getCommentPicUrl() == null) {
			holder.commentPic.setVisibility(View.GONE);
		}else{
			Bitmap bmp = comment.getCommentPicInMem();
			if (bmp==null) {
				// The attached picture stays GONE until loaded and stays GONE if loading fails, so
				// a comment without a picture takes no space.
				holder.commentPic.setVisibility(View.GONE);
				LVCache.getInstance(Comment.class, true).findBmp(String.valueOf(comment.getLink().hashCode()), 1, 1, 
						new LVCache.ItemGetCallback() {
									@Override
									public Bitmap getItemBmp(final String itemId, final int width, final int height) {
										URL url = null;
										try {
											url = new URL(comment.getCommentPicUrl());
										} catch (MalformedURLException e) {}
										return OfflineLoader.loadPhotoBitmap(url, ctx);
									}
				}, new LVCache.OnItemReadyListener() {
					@Override
					public void onItemReady(final String itemId, final Bitmap result) {
						if (ctx!=null) {
							ctx.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (itemId.equals(holder.commentLinkHash)) {
										if (result == null) {
											holder.commentPic.setVisibility(View.GONE);										
										}else{
											holder.commentPic.setImageBitmap(result);
											fitCommentPic(holder.commentPic, result.getWidth(), result.getHeight());
											holder.commentPic.setVisibility(View.VISIBLE);
										}
									}
								}
							});
						}
					}
				});
			}else{
				holder.commentPic.setImageBitmap(bmp);
				fitCommentPic(holder.commentPic, bmp.getWidth(), bmp.getHeight());
				holder.commentPic.setVisibility(View.VISIBLE);
			}
		}
	}

	void fitCommentPic(ImageView pic, int imgW, int imgH) {
		// Images of 10 px or less in either dimension keep their current layout parameters.
		if (pic!=null && imgW>10 && imgH>10) {
	   	    int parentWidth = ((View)pic.getParent()).getWidth();
		   	// k is the factor that would stretch the image to the parent's width.
		   	float k = (float) parentWidth/imgW;
		   	
	        // halve the target width until the zoom factor is acceptable
	        while (k > maxImgZoom) {
	        	parentWidth = parentWidth/2;
		   		k = (float) parentWidth/imgW;
			}
	        // Height uses k from the width before the 12 px margin is taken off.
	        int targetImgW = parentWidth-12; // margins
		   	int targetImgH = Math.round(imgH*k);
		   	// The picture's layout params must be LinearLayout.LayoutParams for this cast.
		   	LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)pic.getLayoutParams();
		   	lp.width = targetImgW;
		   	lp.height = targetImgH;
		   	pic.setLayoutParams(lp);
		}
	}
}
