/*
 * Renders each bookmark row with its title, URL and optional favicon, and gives the row a settings
 * button whose popup menu opens an edit or delete dialog for that bookmark. getView stores the
 * bookmark id as the button's tag. editListener copies that tag into the shared bookmarkID field
 * before showing the menu, and menuListener reads it back when an entry is picked, so a button
 * click must set the id before the menu callback runs. The context must be an AppCompatActivity,
 * because menuListener casts it to reach the support fragment manager.
 */
package com.lordania.web_browser;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class BookmarkListAdapter extends ArrayAdapter<LinkListItem> {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Overwritten on every getView call, so it only holds the row bound last, not the row a user
     * later taps.
     */
    private LinkListItem linkListItem;
    /**
     * Shared by both listener classes; holds the id of the row whose button was pressed most
     * recently, since popups from different rows all write into this one field.
     */
    private String bookmarkID;

    public BookmarkListAdapter(Context context, int resource, List<LinkListItem> items) {
        super(context, resource, items);
        this.context = context;
        this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; every child view below is set again, so no values from
        // its previous bookmark remain.
        View v = convertView;

        if(v == null)
            v = this.inflater.inflate(R.layout.link_list_item, null);

        this.linkListItem = this.getItem(position);

        String title = this.linkListItem.getTitle();
        String url = this.linkListItem.getUrl();
        byte[] favicon = this.linkListItem.getFavicon();

        TextView titleView = v.findViewById(R.id.title);
        TextView urlView = v.findViewById(R.id.url);

        // An empty title shows the localized no-title text wrapped in parentheses instead, built
        // as "( " + text + " )".
        if(title.length() > 0) {
            titleView.setText(title);
        } else {
            titleView.setText("( " + this.context.getString(R.string.no_title) + " )");
        }
        urlView.setText(url);

        ImageView faviconView = v.findViewById(R.id.favicon);

        // Rows without favicon bytes hide the icon with GONE so the text takes the space; with
        // bytes, the bitmap is decoded again each time the row is bound.
        if(favicon != null) {
            faviconView.setImageBitmap(BitmapFactory.decodeByteArray(favicon, 0, favicon.length));
            faviconView.setVisibility(View.VISIBLE);
        } else {
            faviconView.setVisibility(View.GONE);
        }

        ImageButton editButton = v.findViewById(R.id.editButton);
        editButton.setImageResource(R.drawable.ic_setting);
        // The tag carries the bookmark id to editListener, because the listener instance itself is
        // not tied to a row.
        editButton.setTag(this.linkListItem.getId());
        editButton.setOnClickListener(new editListener());
        
        return(v);
    }

    class editListener implements ImageButton.OnClickListener {
        @Override
        public void onClick(View v) {
            bookmarkID = v.getTag().toString();

            PopupMenu popupMenu = new PopupMenu(context, v);
            MenuInflater menuInflater = popupMenu.getMenuInflater();
            Menu menu = popupMenu.getMenu();
            menuInflater.inflate(R.menu.bookmark, menu);

            popupMenu.setOnMenuItemClickListener(new menuListener());
            popupMenu.show();
        }
    }

    class menuListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Both dialogs receive the id under the "bookmarkID" key, taken from the field set by
            // the last button click.
            Bundle bundle = new Bundle();
            bundle.putString("bookmarkID", bookmarkID);

            FragmentManager fm = ((AppCompatActivity)context).getSupportFragmentManager();

            switch(item.getItemId()) {
                case R.id.menuBookmarkEdit:
                    EditBookmarkFragment editBookmarkFragment = new EditBookmarkFragment();
                    editBookmarkFragment.setArguments(bundle);
                    editBookmarkFragment.show(fm, "addBookmark");
                    break;

                case R.id.menuBookmarkDelete:
                    DeleteBookmarkFragment deleteBookmarkFragment = new DeleteBookmarkFragment();
                    deleteBookmarkFragment.setArguments(bundle);
                    deleteBookmarkFragment.show(fm, "deleteBookmark");
                    break;
            }
            // Returning false reports the menu click as not consumed.
            return(false);
        }
    }

}
