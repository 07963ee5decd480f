/*
 * Adapter for the site list: panels are appended with addItem, and getView inflates R.layout.panel
 * only when no row is recycled, fills icon and name, and colours the row by comparing its position
 * with the one recorded by select.
 */
package me.mivador.video.polymerization.adatper;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import me.mivador.video.polymerization.R;
import me.mivador.video.polymerization.domain.Panel;

/**
 * The sites of the left list; the selected one is drawn on panel_selected_background.
 */
public class PanelAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Vector<Panel> items = new Vector<Panel>();
    /**
     * Position of the highlighted row; starts at the first panel, and a value past the end matches
     * no row.
     */
    private int selected = 0;

    public PanelAdapter(Activity parent) {
        this.inflater = LayoutInflater.from(parent);
    }

    public void addItem(Panel panel) {
        items.add(panel);
    }

    /**
     * A position outside the list, such as 999, selects none.
     */
    public void select(int position) {
        selected = position;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View contentView, ViewGroup parent) {
        // A recycled row keeps whatever it showed before, so each branch below must reset
        // everything it sets.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.panel, null);
        }
        Panel panel = items.get(position);
        ImageView image = (ImageView) contentView.findViewById(R.id.image);
        // An icon of 0 clears the drawable, so a reused row does not keep the previous panel's
        // icon.
        if (panel.getImage() != 0) {
            image.setImageResource(panel.getImage());
        } else {
            image.setImageDrawable(null);
        }
        ((TextView) contentView.findViewById(R.id.text)).setText(panel.getName());
        contentView.findViewById(R.id.panel_item).setBackgroundResource(
                position == selected ? R.color.panel_selected_background : R.color.panel_background);
        return contentView;
    }
}
