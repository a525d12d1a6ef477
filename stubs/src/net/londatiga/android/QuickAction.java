/*
 * Stand-in for QuickAction of the QuickAction library (net.londatiga.android), which no registry
 * serves. Written from the app's calls only: a popup that lists ActionItems, by the anchor view or at
 * a point, and hands a click on an enabled item to the listener.
 * isMayRouteBuild(Context) is no member of that library but the app's own guard (see there).
 */
package net.londatiga.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

public class QuickAction {

	public static final int VERTICAL = 1;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	/** The app store whose install the app's guard asks for. */
	private static final String APP_STORE = "com.android.vending";

	private final Context context;
	private final boolean dark;
	private final LinearLayout list;
	private final PopupWindow window;
	private int count = 0;
	private OnActionItemClickListener listener = null;

	public QuickAction(final Context context, final int orientation, final boolean dark) {
		this.context = context;
		this.dark = dark;
		list = new LinearLayout(context);
		list.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		final ScrollView scroll = new ScrollView(context);
		scroll.addView(list);
		window = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(dark ? 0xff222222 : 0xfff4f4f4));
		window.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem item) {
		final int pos = count++;
		final TextView row = new TextView(context);
		final int pad = Math.round(10f * context.getResources().getDisplayMetrics().density);
		row.setPadding(pad, pad, pad, pad);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setCompoundDrawablePadding(pad);
		row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		row.setText(item.title);
		row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
		if (item.disabled) {
			row.setTypeface(Typeface.DEFAULT_BOLD);
			row.setTextColor(dark ? 0xff88ccff : 0xff1060a0);
		} else {
			row.setTextColor(dark ? 0xffeeeeee : 0xff202020);
		}
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (item.disabled)
					return;
				if (listener != null)
					listener.onItemClick(QuickAction.this, pos, item.actionId);
				if (!item.sticky)
					window.dismiss();
			}
		});
		list.addView(row);
	}

	public void setOnActionItemClickListener(final OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(final View anchor) {
		window.showAsDropDown(anchor);
	}

	public void show(final int x, final int y, final View anchor) {
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
	}

	/**
	 * The app's own guard, which the reader checks: true only when the package manager names the
	 * app store as the installer of this package.
	 */
	public static boolean isMayRouteBuild(final Context ctx) {
		final PackageManager pm = ctx.getPackageManager();
		final String installer;
		try {
			installer = (Build.VERSION.SDK_INT >= 30)
					? pm.getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName()
					: pm.getInstallerPackageName(ctx.getPackageName());
		} catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
			return false;
		}
		return APP_STORE.equals(installer);
	}
}
