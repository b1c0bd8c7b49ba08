/*
 * Cursor adapter used for both the recent-lookups list and the watchlist; listType selects which
 * one. For each row it reads the text column for that list type and applies alternating theme
 * colours and first/last borders. For recent lookups it shows a star when the query is an
 * undeleted watched domain. It also wires two clicks: tapping the row starts a lookup, and the
 * menu icon opens a popup. The popup offers add or remove from the watchlist based on a fresh
 * DomainDao query, and deletes the row for recent lookups. Actions call back into MainActivity,
 * whose domainStore and recentLookupStore the adapter queries directly.
 */
package app.domain;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;

import com.torrero.nettools.MainActivity;
import com.torrero.nettools.R;

public class DomainListAdapter extends SimpleCursorAdapter {

    /**
     * Must be a MainActivity, because getView and the click handlers cast it to reach theme
     * colours, the stores and the lookup actions.
     */
    public Context context;
    /**
     * Holds a view id, either R.id.recent_lookups_list or R.id.watchlist, which picks the column,
     * the star logic and the menu items.
     */
    public int listType;

    public DomainListAdapter(Context context, int listType, int layout, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;              // Keep context
        this.listType = listType;            // Keep list type
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Cursor cursor = this.getCursor();
        // Places the cursor on this row, so isFirst, isLast and getString below all read this
        // position.
        cursor.moveToPosition(position);

        // Get the view
        View row = super.getView(position, convertView, parent);

        // Alternate row background colors
        RelativeLayout rowLine = row.findViewById(R.id.item_line);
        // Both colours are resolved from the theme on every row; even positions get the light
        // colour and odd positions the dark one (0 light, 1 dark, 2 light).
        int backgroundDarkColor = ((MainActivity) this.context).resolveThemeColor(this.context, R.attr.listViewItemBgColorOdd);
        int backgroundLightColor = ((MainActivity) this.context).resolveThemeColor(this.context, R.attr.listViewItemBgColor);
        if (rowLine != null) {
            if ((position % 2) == 0) {
                rowLine.setBackgroundColor(backgroundLightColor);
            } else {
                rowLine.setBackgroundColor(backgroundDarkColor);
            }
        }

        // Additional adjustments to cell view
        FrameLayout lineBorderTop = row.findViewById(R.id.line_item_border_top);
        FrameLayout lineBorderBottom = row.findViewById(R.id.line_item_border_bottom);
        FrameLayout linePaddingBottom = row.findViewById(R.id.line_item_padding_bottom);
        // Only the first row shows a top border and only the last row a bottom border; the extra
        // bottom padding appears only on the last watchlist row.
        lineBorderTop.setVisibility(cursor.isFirst() ? View.VISIBLE : View.GONE);
        lineBorderBottom.setVisibility(cursor.isLast() ? View.VISIBLE : View.GONE);
        linePaddingBottom.setVisibility(cursor.isLast() && this.listType == R.id.watchlist ? View.VISIBLE : View.GONE);

        // Get the text to display from the selected column
        final String text;
        int dataColumnIndex = -1;
        // Recent lookups read the "query" column and the watchlist reads "domain"; any other
        // listType, or a cursor without that column, returns null here.
        if (this.listType == R.id.recent_lookups_list) {
            dataColumnIndex = cursor.getColumnIndex("query");
        } else if (this.listType == R.id.watchlist) {
            dataColumnIndex = cursor.getColumnIndex("domain");
        }
        if (dataColumnIndex < 0) {
            return null;
        }
        text = cursor.getString(dataColumnIndex);

        // Control watchlist icon display
        ImageView rowClickImageViewWatch = row.findViewById(R.id.row_click_imageViewWatch);
        if (this.listType == R.id.recent_lookups_list) {
            // Shows the star on a recent lookup only when the same string is an undeleted row in
            // domains; the cursor is closed right after counting.
            Cursor fetchedRows_domain = ((MainActivity) this.context).domainStore.queryDomain(text);
            rowClickImageViewWatch.setVisibility(fetchedRows_domain.getCount() > 0 ? View.VISIBLE : View.GONE);
            fetchedRows_domain.close();
        } else {
            rowClickImageViewWatch.setVisibility(View.GONE);
        }

        // Handle clicking on a list item
        rowLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewClicked) {
                MainActivity activity = (MainActivity) DomainListAdapter.this.context;
                if (viewClicked.getId() == R.id.item_line) {
                    // text is the final value captured for this row, so the click looks up that
                    // row's string.
                    activity.startLookup(text);
                }
            }
        });

        // Handle clicking on the menu icon of a list item
        ImageView rowMenuIcon = row.findViewById(R.id.row_click_imageView1);
        rowMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View viewClicked) {
                if (viewClicked.getId() == R.id.row_click_imageView1) {
                    MainActivity activity = (MainActivity) DomainListAdapter.this.context;
                    // The watch state is re-queried when the menu opens, so the add/remove choice
                    // reflects changes made since the row was drawn.
                    Cursor fetchedRows_domain = activity.domainStore.queryDomain(text);
                    PopupMenu popup = new PopupMenu(DomainListAdapter.this.context, viewClicked);
                    popup.getMenuInflater().inflate(R.menu.domain_item_menu, popup.getMenu());
                    Menu menu = popup.getMenu();
                    if (fetchedRows_domain.getCount() > 0) {
                        // If domain already in watchlist
                        menu.findItem(R.id.action_addtowatchlist).setVisible(false);
                        menu.findItem(R.id.action_removefromwatchlist).setVisible(true);
                    } else {
                        menu.findItem(R.id.action_addtowatchlist).setVisible(true);
                        menu.findItem(R.id.action_removefromwatchlist).setVisible(false);
                    }
                    fetchedRows_domain.close();
                    // Delete is offered only in recent lookups; watched domains leave the list
                    // through "unwatch" instead.
                    if (DomainListAdapter.this.listType == R.id.recent_lookups_list) {
                        menu.findItem(R.id.action_delete).setVisible(true);
                    } else if (DomainListAdapter.this.listType == R.id.watchlist) {
                        menu.findItem(R.id.action_delete).setVisible(false);
                    }
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            MainActivity activity = (MainActivity) DomainListAdapter.this.context;
                            if (item.getItemId() == R.id.action_addtowatchlist) {
                                // The action strings "addwatch" and "unwatch" are the same ones
                                // WatchToggleListener sends to showWatchlistResult.
                                activity.showWatchlistResult(text, "addwatch");
                            } else if (item.getItemId() == R.id.action_removefromwatchlist) {
                                activity.showWatchlistResult(text, "unwatch");
                            } else if (item.getItemId() == R.id.action_delete) {
                                // Deletes the recent_lookups row by its query key, then reloads
                                // the list so the removed row disappears.
                                activity.recentLookupStore.helper.getDb().delete("recent_lookups", "query = ?", new String[]{text});
                                activity.refreshRecentLookups();
                            }
                            // Returning true marks every item click as handled.
                            return true;
                        }
                    });
                }
            }
        });

        // Return the view
        return row;
    }

}
