/*
 * Shows a drop-down popup of edit, delete and shortcut items below a clicked view, and tags each
 * item with one bookmark reference string. A choice goes to the HomeActivity when that is the
 * context, and otherwise to the inner listener. The inner listener opens the bookmark editor, or
 * asks before deleting a manual bookmark and then removes it from storage and the adapter, and
 * finally shows a toast.
 */
package com.lanlero.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.welnenia.freerdpcore.domain.BookmarkBase;
import com.welnenia.freerdpcore.domain.ConnectionReference;
import com.welnenia.freerdpcore.presentation.BookmarkActivity;
import com.welnenia.freerdpcore.presentation.HomeActivity;
import com.welnenia.freerdpcore.utils.BookmarkArrayAdapter;

import gnway.rdp.gnway.tkpro.R;

public class GNAppDropDownListener implements View.OnClickListener
{

	public Context mContext;
	public String mBookmark;
	public BookmarkArrayAdapter mAdapter;
	public GNItemViewClickListener mListener;
	/**
	 * Replaced on every click with the popup just shown; the item wrapper dismisses whichever
	 * popup this field holds at that moment.
	 */
	private PopupWindow pop;

	public GNAppDropDownListener(Context context, BookmarkArrayAdapter adapter,String sBookmark)
	{
		mContext = context;
		mBookmark = sBookmark;
		mAdapter = adapter;
		mListener = new GNItemViewClickListener();
	}

	@Override
	public void onClick(View v)
	{
		LayoutInflater inflater = LayoutInflater.from(mContext); 
		View view = inflater.inflate(R.layout.app_dropdown_menu, null); 
		// Home handles the items itself, reading the bookmark reference from the item's tag.
		final View.OnClickListener target = (mContext instanceof HomeActivity) ? (HomeActivity) mContext : mListener;
		// A choice closes the popup before it is handled.
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View item)
			{
				pop.dismiss();
				target.onClick(item);
			}
		};
		View editview = view
				.findViewById(R.id.edit);
		editview.setTag(mBookmark);
		editview.setOnClickListener(listener);

		View deleteview = view.findViewById(R.id.delete);
		deleteview.setTag(mBookmark);
		deleteview.setOnClickListener(listener);
		
		
		View shortcutview = view.findViewById(R.id.shortcut);
		shortcutview.setTag(mBookmark);
		shortcutview.setOnClickListener(listener);
		
		pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// A background together with outside-touchable lets a touch outside the popup dismiss it;
		// focusable lets the popup take key input such as Back.
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		// Shown under the anchor view, shifted 25 pixels down.
		pop.showAsDropDown(v, 0,25);
		
	}

	class GNItemViewClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			BookmarkBase bookmark = null;

			switch (v.getId())
			{
				case R.id.edit:
					Intent bookmarkIntent = new Intent(mContext, BookmarkActivity.class);
					bookmarkIntent.putExtra("conRef",mBookmark);
					mContext.startActivity(bookmarkIntent);
					break;
				case R.id.delete:
					// Only manual bookmark references are handled; for any other reference the
					// delete choice does nothing except show the toast below.
					if (ConnectionReference.isManualBookmarkReference(mBookmark))
					{

						bookmark = GlobalApp.getManualBookmarkGateway().findById(
								ConnectionReference.getManualBookmarkId(mBookmark));
						
						AlertDialog.Builder infodlg = new AlertDialog.Builder(mContext);

						infodlg.setTitle(R.string.information);
						infodlg.setIcon(R.drawable.icon);
						infodlg.setMessage(mContext.getString(R.string.confirmdelcon) + " "
								+ bookmark.getLabel() + " ?");

						infodlg.setPositiveButton(R.string.okbutton,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int sumthin)
									{

										// The id is read again from the reference when OK is
										// pressed. The same id removes the row from both the
										// gateway and the adapter before the list is redrawn.
										long id = ConnectionReference.getManualBookmarkId(mBookmark);
										GlobalApp.getManualBookmarkGateway().delete(id);
										mAdapter.remove(id);
										mAdapter.notifyDataSetChanged();

									}
								});

						infodlg.setNegativeButton(R.string.cancel, null);
						infodlg.show();
					}

					break;
				case R.id.shortcut:
					break;
				default:
					break;
			}
			// Runs for every item, including edit and shortcut, so each menu item must be a
			// TextView. The toast text is the item label followed directly by the bookmark
			// reference.
			TextView tv = (TextView) v;
			Toast.makeText(mContext, tv.getText().toString()+ mBookmark, Toast.LENGTH_LONG)
					.show();
		}

	}

}
