/*
 * RecyclerView adapter for the navigation drawer. Each NavDrawerItem is shown in an inflated
 * nav_drawer_row, with its title set into the row's text view.
 */
package dk.gartania.madplan.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.gartania.madplan.android.R;
import dk.gartania.madplan.android.pojo.NavDrawerItem;

import java.util.Collections;
import java.util.List;

public class NavDrawerAdapter extends RecyclerView.Adapter<NavDrawerAdapter.NavViewHolder>{

    private LayoutInflater inflater;
    /**
     * Starts as an empty list and is replaced by the constructor's data. A null argument would
     * therefore fail in getItemCount.
     */
    List<NavDrawerItem> items = Collections.emptyList();

    public NavDrawerAdapter(Context context, List<NavDrawerItem> data) {

        // The inflater is built once from the given context and reused for every row created.
        inflater = LayoutInflater.from(context);
        this.items = data;
    }

    class NavViewHolder extends RecyclerView.ViewHolder {

        TextView title;

        public NavViewHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.title);

        }
    }

    @Override
    public NavViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.nav_drawer_row, parent, false);
        NavViewHolder holder = new NavViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(NavViewHolder holder, int position) {

        NavDrawerItem current = items.get(position);
        holder.title.setText(current.getTitle());
        
    }

    @Override
    public int getItemCount() {

        return items.size();
    }
}
