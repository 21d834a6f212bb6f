/*
 * Shows the files of a File array as list rows with a type icon, name, size and date, and keeps a
 * selection flag for each row in ListData. In edit mode a row click flips that row's flag and
 * redraws the row in place, and rows show a checked or unchecked mark. Outside edit mode a click
 * asks the activity to open the file by its shown name. setSelectAll and delete act on the flags,
 * and delete removes the selected files both from disk and from the list.
 */
package com.lanlero.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlero.Utils.MIME_TYPE;
import com.lanlero.presentation.GNExplorerActivity;

import gnway.rdp.gnway.tkpro.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GNExplorerListAdapter extends BaseAdapter {
    private List<ListData> list = new ArrayList<>();
    private GNExplorerActivity activity;
    private ListView listView = null;
    private boolean bEdit = false;// 编辑模式

    /**
     * Wraps every file as unselected; the array must not be null, and an empty array gives an
     * empty list.
     */
    public GNExplorerListAdapter(File[] list, GNExplorerActivity activity) {
        for (int i = 0; i < list.length; i++) {
            this.list.add(new ListData(list[i], false));
        }
        this.activity = activity;
    }

    /**
     * Stores the parent passed to getView when a click redraws a row; it is null until set.
     */
    public void setListView(ListView listView) {
        this.listView = listView;
    }

    /**
     * Does not notify the list, so rows already on screen keep their current look until they are
     * next bound.
     */
    public void setEdit(boolean bEdit) {
        this.bEdit = bEdit;
    }

    public void setSelectAll(boolean bSelect) {
        for (int i = 0, n = list.size(); i < n; i++) {
            ListData ld = list.get(i);
            ld.mSelected = bSelect;
            list.set(i, ld);
        }
        notifyDataSetChanged();
    }

    public List<ListData> getListData() {
        return list;
    }

    /**
     * The index only advances on unselected entries, because removing an entry shifts the next one
     * into the same index. For flags [true, true, false], it removes index 0 twice and then steps
     * past the remaining entry.
     */
    public void delete() {
        for (int i = 0; i < list.size();) {
            if (list.get(i).mSelected) {
                list.get(i).mFile.delete();
                list.remove(i);
            } else {
                i++;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * Returns the row's selection flag as a Boolean rather than its ListData.
     */
    @Override
    public Object getItem(int position) {
        return list.get(position).mSelected;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // The click listener and ViewHolder are attached once, when a row view is inflated. nID is
        // rewritten on every bind, so a reused view's listener acts on its current position.
        if (null == convertView) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.file_item_layout, null);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder vh = (ViewHolder)v.getTag();
                    if (bEdit) {
                        list.get(vh.nID).mSelected = !list.get(vh.nID).mSelected;
                        // Rebinds the clicked view directly, so its check mark updates without
                        // notifying the whole list.
                        GNExplorerListAdapter.this.getView(vh.nID, v, listView);
                    } else {
                        String txt = (String)vh.fileItemName.getText();
                        activity.open(txt);
                    }
                }
            });
            viewHolder = new ViewHolder();
            viewHolder.fileItemImage = (ImageView) convertView.findViewById(R.id.file_item_image);
            viewHolder.fileItemSelected = (ImageView) convertView.findViewById(R.id.file_item_selected);
            viewHolder.fileItemName = (TextView) convertView.findViewById(R.id.file_item_txtview);
            viewHolder.fileItemInfo = (TextView) convertView.findViewById(R.id.file_item_info);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.nID = position;
        File file = list.get(position).mFile;
        boolean bSelected = list.get(position).mSelected;

        // 图标
        String iconType = MIME_TYPE.getIconTypeByFileType("." + MIME_TYPE.getExt(file));
        String imageName = "explorer_" + iconType;
        // getIdentifier returns 0 when no drawable of that name exists in the package.
        int imageResId = activity.getResources().getIdentifier(imageName, "drawable", "gnway.rdp.gnway.tkpro");
        viewHolder.fileItemImage.setImageResource(imageResId);
        // 选中标志
        if (bEdit) {
            if (bSelected) {
                viewHolder.fileItemSelected.setImageResource(R.drawable.checked_yes);
            } else {
                viewHolder.fileItemSelected.setImageResource(R.drawable.checked_no);
            }
        }
        // 文件名
        viewHolder.fileItemName.setText(file.getName());
        // 文件信息
        Date d = new Date(file.lastModified());
        String strInfo;
        // The size is shown in KB rounded to one decimal. For example, 1536 bytes shows "1.5KB",
        // and exactly 1024 shows "1024B".
        if (file.length() > 1024) {
            strInfo = Float.toString(Math.round(file.length() / 102.4f) / 10f) + "KB";
        } else {
            strInfo = Long.toString(file.length()) + "B";
        }
        strInfo += "  " + DateFormat.getDateInstance().format(d);
        viewHolder.fileItemInfo.setText(strInfo);
        return convertView;
    }

    class ViewHolder {
        public ImageView fileItemImage;
        public ImageView fileItemSelected;
        public TextView fileItemName;
        public TextView fileItemInfo;
        public int nID;
    }

    public class ListData {
        public File mFile;
        public boolean mSelected;

        public ListData(File file, boolean bSelected) {
            this.mFile = file;
            this.mSelected = bSelected;
        }
    }
}
