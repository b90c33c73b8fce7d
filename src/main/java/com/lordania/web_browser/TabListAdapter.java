/*
 * Shows each open tab as a list row with its title, URL, optional favicon and a close button.
 * getView fills one row from the LinkListItem at a position. It stores that item's number as the
 * button's tag, so the shared closeListener can read the number back on click and pass it to
 * BrowserActivity.closeTab.
 */
package com.lordania.web_browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class TabListAdapter extends ArrayAdapter<LinkListItem> {
    /**
     * Field initializers run after the super constructor, so getContext already returns the
     * context passed in; the cast assumes it is a BrowserActivity.
     */
    private BrowserActivity activity = (BrowserActivity) getContext();
    private LayoutInflater inflater;
    /**
     * Overwritten on every getView call, so it only holds the item of the row bound most recently.
     */
    private LinkListItem linkListItem;
    private int tabNumber;

    public TabListAdapter(Context context, int textViewResourceId, List<LinkListItem> objects) {
        super(context, textViewResourceId, objects);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null){
            // A recycled row is reused as is and only inflated when none is given, so every view
            // below must be reset on each call.
            convertView = inflater.inflate(R.layout.link_list_item, null);
        }

        linkListItem = getItem(position);
        String title = linkListItem.getTitle();
        String url = linkListItem.getUrl();
        byte[] favicon = linkListItem.getFavicon();

        TextView titleTextView = convertView.findViewById(R.id.title);
        TextView urlTextView = convertView.findViewById(R.id.url);

        // New tab
        if (url == null){
            // A null URL is treated as a blank tab: the title shows the blank string in
            // parentheses and the URL line is cleared.
            titleTextView.setText("( " + activity.getString(R.string.blank) + " )");
            urlTextView.setText("");
        // Else (exists URL)
        }else{
            titleTextView.setText(title);
            urlTextView.setText(url);
        }

        ImageView faviconImageView = convertView.findViewById(R.id.favicon);
        // If there is favicon image.
        if(favicon != null){
            // The stored favicon bytes are decoded into a bitmap on every bind.
            Bitmap bitmap = BitmapFactory.decodeByteArray(favicon, 0, favicon.length);
            faviconImageView.setImageBitmap(bitmap);
            faviconImageView.setVisibility(View.VISIBLE);
        }else{
            // Hiding the icon is needed because a recycled row may still show another tab's
            // favicon.
            faviconImageView.setVisibility(View.GONE);
        }

        // Close tab when pressing button.
        ImageButton closeButton = convertView.findViewById(R.id.editButton);
        closeButton.setImageResource(R.drawable.ic_close);
        // The tag carries the tab number rather than the position, so a click closes the right tab
        // even after the list changes.
        closeButton.setTag(linkListItem.getNumber());
        closeButton.setOnClickListener(new closeListener());

        return convertView;
    }

    class closeListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The tag's string form is parsed back to an int; for a tag of 3 this closes tab 3.
            tabNumber = Integer.parseInt(view.getTag().toString());
            activity.closeTab(tabNumber);
        }
    }
}
