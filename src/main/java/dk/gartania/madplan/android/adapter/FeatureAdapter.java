/*
 * Shows a list of Feature entries in a RecyclerView, one single_feature_view row each.
 * onCreateViewHolder inflates a row and caches its title, right-hand text and icon views in
 * FeatureViewHolder. onBindViewHolder reads the entry at the given position and shows either its
 * text or the included icon, and it strikes through the title when the feature is unavailable.
 */
package dk.gartania.madplan.android.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.gartania.madplan.android.R;
import dk.gartania.madplan.android.pojo.Feature;

import java.util.List;

public class FeatureAdapter extends RecyclerView.Adapter<FeatureAdapter.FeatureViewHolder> {

	private List<Feature> features;

	public class FeatureViewHolder extends RecyclerView.ViewHolder {
		public TextView title;
		public TextView rightText;
		public ImageView includedIcon;

		/**
		 * Looks the three child views up once per inflated row, so binding does not search the
		 * view tree again.
		 */
		public FeatureViewHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.tv_title);
			rightText = (TextView) view.findViewById(R.id.tv_right);
			includedIcon = (ImageView) view.findViewById(R.id.iv_included);
		}
	}

	public FeatureAdapter(List<Feature> features, Context context) {
		Log.e("Robin", "Adapter");
		this.features = features;
	}

	@Override
	public void onBindViewHolder(final FeatureViewHolder holder, final int position) {
		Log.e("Robin", "On Bind");
		Feature feature = features.get(position);
		holder.title.setText(feature.getName());
		// A non-null text takes the right-hand slot even when the feature is available. An
		// available feature without text shows the icon. The unavailable case is settled by the
		// check below.
		if (feature.getText() != null){
			holder.rightText.setText(feature.getText());
			holder.rightText.setVisibility(View.VISIBLE);
			holder.includedIcon.setVisibility(View.GONE);
		}else if(feature.isAvailable()){
			holder.includedIcon.setVisibility(View.VISIBLE);
			holder.rightText.setVisibility(View.GONE);
		}
		// The flag is set or cleared on every bind because rows are reused. Without the else
		// branch, a recycled row that once showed an unavailable feature would keep its
		// strike-through.
		if (!feature.isAvailable()){
			holder.includedIcon.setVisibility(View.GONE);
			holder.rightText.setVisibility(View.GONE);
			holder.title.setPaintFlags(holder.title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}else{
			holder.title.setPaintFlags(holder.title.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
		}
	}

	@Override
	public FeatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.single_feature_view, parent, false);
		return new FeatureViewHolder(itemView);
	}

	@Override
	public int getItemCount() {
		return features.size();
	}
}
