/*
 * Lists the map titles and opens the chosen map screen. MAPS and TITLES are parallel arrays and
 * must stay the same length and order, because a list position indexes both.
 */
package us.belberen.timormaps;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the maps by their titles and opens the one chosen. */
public class MapListActivity extends ListActivity {
    /**
     * The row at position i opens MAPS[i]; for example, position 2 opens Map35648.
     */
    private static final Class<?>[] MAPS = {Map35646.class, Map35647.class, Map35648.class, Map35649.class};
    private static final int[] TITLES = {R.string.Map35646_activity_title, R.string.Map35647_activity_title,
            R.string.Map35648_activity_title, R.string.Map35649_activity_title};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list gets exactly TITLES.length rows, so an extra title without its class would
        // throw on click.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The position arrives unchanged from the adapter's row order.
        startActivity(new Intent(this, MAPS[position]));
    }
}
