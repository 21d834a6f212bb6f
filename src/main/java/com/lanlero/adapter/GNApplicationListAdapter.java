/*
 * Binds a list of GNAppObj entries to rows that show an app name and an icon drawn in a WebView,
 * plus a shortcut button when the entry's "pid" parameter is empty. Empty-pid rows load a local
 * PNG named by the MD5 of the icon URI and scaled to about 40dp. Other rows render an HTML page
 * that paints the icon URI as a cover background. Each widget's view id encodes its list position
 * and its tag names the widget, and a shared ItemClickListener decodes both for the activity's
 * OnListItemClick. Link clicks in the HTML rows are reloaded through LoadUrlThread, which posts
 * the load to the UI thread.
 */
package com.lanlero.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnenia.freerdpcore.application.GlobalApp;
import com.lanlero.Utils.GNAdjustSetView;
import com.lanlero.Utils.GNAppObj;
import com.lanlero.Utils.GNSharedPreferences;
import com.lanlero.Utils.MD5;
import com.lanlero.presentation.GNApplicationListActivity;

import gnway.rdp.gnway.tkpro.R;

import java.io.File;
import java.util.List;

public class GNApplicationListAdapter extends BaseAdapter {
    private List<GNAppObj> list;
    private GNApplicationListActivity activity = null;
    private GNAdjustSetView adjust=null;
    private ItemClickListener clickListener=null;

    /**
     * Scales dips by the display density and rounds half up; for example, 40 dips at density 2.0
     * gives 40 * 2.0 + 0.5 = 80.5, which is cast to 80 pixels.
     */
    public static  int DipToPixels(Context context, int dips)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dips * scale + 0.5f);
    }
    public GNApplicationListAdapter(GNApplicationListActivity _activity,List<GNAppObj> list) {
        this.list=list;
        this.activity=_activity;
        adjust=new GNAdjustSetView(_activity);
        clickListener=new ItemClickListener();

    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public GNAppObj getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Offsets added to a row position to build view ids, so a label and a shortcut button in the
     * same row get distinct ids; for example, position 3 yields 10003 and 20003, and
     * ItemClickListener subtracts the offset again.
     */
    public static final int APPLISTBASE=10000;
    public static final int SHORTCUTLISTBASE=20000;

    /**
     * Wraps a string in a CSS url('...') token. Control characters, DEL, quotes, backslash, angle
     * brackets, ampersand and parentheses are written as CSS hex escapes followed by a space, so
     * the value cannot close the string or the url; for example, a' becomes url('a\27 '). A null
     * argument becomes the text null through String.valueOf.
     */
    private static String cssUrl(String uri) {
        String value = String.valueOf(uri);
        StringBuilder sb = new StringBuilder("url('");
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == 0x7f || c == '\'' || c == '"' || c == '\\'
                    || c == '<' || c == '>' || c == '&' || c == '(' || c == ')') {
                sb.append('\\').append(Integer.toHexString(c)).append(' ');
            } else {
                sb.append(c);
            }
        }
        sb.append("')");
        return sb.toString();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view=null;
        // A non-empty pid selects the second layout. The same test is repeated below to choose the
        // icon source and whether a shortcut button is wired, so the three checks must agree.
        if(!list.get(position).getParam("pid").isEmpty()) {
            view = LayoutInflater.from(activity).inflate(R.layout.application_qm_list_view_adapter, null);
        }else{
            view = LayoutInflater.from(activity).inflate(R.layout.application_list_view_adapter, null);
        }
        TextView openAPP = (TextView) view.findViewById(R.id.application_listView_textView);
        WebView iv = (WebView)view.findViewById(R.id.application_listView_image);


        if(list.get(position).getParam("pid").isEmpty()) {

            // The icon is expected to be a PNG named by the MD5 of the icon URI inside the stored
            // Icon directory. When that file does not exist, the WebView is given no content.
            String iconFilePath = GNSharedPreferences.getGNESLPath(GlobalApp.getContext(), "Icon");
            iconFilePath = iconFilePath + "/" + MD5.getMD5(list.get(position).getIconUri()) + ".png";
            iv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            WebSettings webSettings = iv.getSettings();
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setJavaScriptEnabled(true);

            File f = new File(iconFilePath);
            if (f.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(iconFilePath, options);
                iconFilePath = "file://" + iconFilePath;

                int wHeight = options.outHeight;
                int wWidth = options.outWidth;

                // The longer side is used so the whole image fits in 40dp. For example, a 200x100
                // PNG at density 2.0 gives k = 80 / 200 = 0.4 and an initial scale of 40 percent.
                wHeight = (wWidth > wHeight ? wWidth : wHeight);

                float k = ((float)(DipToPixels(iv.getContext(),40))) / wHeight;

                //计算出最终的缩放率，代码中的缩放率表示放大的百分比，而不是缩放为原图的百分比
                int iScale = Math.round(k * 100);
                iv.setInitialScale(iScale);
                webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                iv.loadUrl(iconFilePath);
            }
        }else{
            // The icon URI goes through cssUrl so it stays inside the url token; the image is
            // centered and sized to cover the view.
            String sLoadUrl="<html><body style=\"background-image:"+cssUrl(list.get(position).getIconUri())+";background-position:center; background-repeat:no-repeate;background-attachment:fixed;background-size:cover;-moz-background-size:cover;-webkit-background-size:cover;with:100%;\"></body></html>";
            iv.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            WebSettings webSettings = iv.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            webSettings.setAppCacheEnabled(true);
            webSettings.setLoadsImagesAutomatically(true); //自动加载图片
            iv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            iv.requestFocusFromTouch(); //获得焦点
            iv.requestFocus();
            try {
                // Exceptions from loading are only printed, so the row is still returned with its
                // label and listener.
                iv.loadData(sLoadUrl, "text/html", "GBK");
                iv.refreshDrawableState();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            iv.setWebViewClient(new WebViewClient() {
                                    LoadUrlThread loadUrlThread = null;

                                    @Override
                                    public void onPageFinished(WebView view, String url) {
                                        loadUrlThread = null;
                                    }

                                    // Returning true keeps key events away from the WebView, and
                                    // onUnhandledKeyEvent ignores what is left.
                                    @Override
                                    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                                        return true;
                                    }

                                    @Override
                                    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
                                    }

                                    // Any SSL error cancels that load.
                                    @Override
                                    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                                        handler.cancel();
                                    }

                                    @Override
                                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                                    }

                                    // Returning true always takes over navigation. While this
                                    // view's earlier LoadUrlThread is still alive, the new URL is
                                    // dropped; otherwise a new thread posts loadUrl for it.
                                    // onPageFinished clears the field.
                                    @Override
                                    public boolean shouldOverrideUrlLoading(WebView view, String url) {

                                        if (loadUrlThread != null) {
                                            if (loadUrlThread.isAlive()) {
                                                return true;
                                            }
                                        }
                                        loadUrlThread = new LoadUrlThread(view, url);
                                        loadUrlThread.start();
                                        return true;
                                    }
                                }
            );

        }

        // The label's id carries the row position, and its tag is its own resource id, which
        // ItemClickListener uses to tell a label click from a shortcut click.
        openAPP.setText(list.get(position).getAppName());
        openAPP.setId(position+APPLISTBASE);
        openAPP.setTag(R.id.application_listView_textView);
        openAPP.setOnClickListener(clickListener);
        if(list.get(position).getParam("pid").isEmpty()) {
            ImageButton shortcut = (ImageButton) view.findViewById(R.id.application_listView_shortcut);
            shortcut.setId(position + SHORTCUTLISTBASE);
            shortcut.setTag(R.id.application_listView_shortcut);
            shortcut.setOnClickListener(clickListener);
        }
        return view;
    }

    /**
     * The tag selects which base to subtract from the id, and any tag other than the label's is
     * treated as the shortcut; for example, id 20003 with the shortcut tag reports position 3. The
     * tag must be a non-null Integer, because unboxing null throws.
     */
    class ItemClickListener implements View.OnClickListener {
        public void onClick(View v) {
            Integer type=(Integer)v.getTag();
            if(type==R.id.application_listView_textView){
                activity.OnListItemClick(v.getId()-APPLISTBASE,R.id.application_listView_textView);
            }else{
                activity.OnListItemClick(v.getId()-SHORTCUTLISTBASE,R.id.application_listView_shortcut);
            }
        }
    }
    /**
     * Carries one view and URL and posts a single loadUrl call from its own thread to the UI
     * thread, where WebView methods must run.
     */
    private class LoadUrlThread extends Thread
    {
        private WebView iconview;
        private String iconurl;

        public LoadUrlThread(WebView view, String url)
        {
            iconview = view;
            iconurl = url;
        }

        @Override
        public void run()
        {
            // Only the posting of the Runnable happens on this thread, so the thread ends right
            // after queuing the load; the isAlive check in shouldOverrideUrlLoading guards just
            // that short span.
            synchronized(this)
            {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        iconview.loadUrl(iconurl);
                    }
                });
            }
        }
    }
}
