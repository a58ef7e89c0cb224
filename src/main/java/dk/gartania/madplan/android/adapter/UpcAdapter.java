/*
 * Lists the barcodes attached to a product, each row with its product name, UPC code and edit and
 * remove buttons. Both buttons call back into the hosting AddInventoryItem activity. Edit calls
 * openAddMissingUpc straight away. Remove first shows a MaterialDialog and calls removeUpc only
 * when the positive button is pressed. The context passed in must therefore be an
 * AddInventoryItem.
 */
package dk.gartania.madplan.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.gartania.madplan.android.AddInventoryItem;
import dk.gartania.madplan.android.R;
import dk.gartania.madplan.android.pojo.UPCProductInfo;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.List;

public class UpcAdapter extends RecyclerView.Adapter<UpcAdapter.UpcViewHolder> {
    private LayoutInflater inflater;

    /**
     * The initial empty list is replaced by the constructor argument.
     */
    List<UPCProductInfo> upcProducts = new ArrayList<UPCProductInfo>();

    private Context context;


    /**
     * The context serves both for inflating rows and as the AddInventoryItem that receives edit
     * and remove calls.
     */
    public UpcAdapter(Context context, List<UPCProductInfo> upcProductInfoList) {

        this.context = context;
        inflater = LayoutInflater.from(context);
        this.upcProducts = upcProductInfoList;
    }

    @Override
    public UpcViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.single_upc, parent, false);
        UpcViewHolder holder = new UpcViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(final UpcViewHolder holder, int position) {

        // current is final so the click listeners below can capture it.
        final UPCProductInfo current = upcProducts.get(position);

        holder.productName.setText(current.getProductName());
        holder.upcText.setText(current.getUpc());

        // New listeners are set on every bind, so a recycled row acts on the product bound to it
        // now, not on the one it showed earlier.
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEditor(current);
            }
        });

        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRemoveDialog(current);
            }
        });
    }

    @Override
    public int getItemCount() {

        return upcProducts.size();
    }

    class UpcViewHolder extends RecyclerView.ViewHolder {

        TextView productName;
        TextView upcText;
        Button editButton;
        Button removeButton;

        public UpcViewHolder(View itemView) {

            super(itemView);
            productName = (TextView) itemView.findViewById(R.id.tv_itemName);
            upcText = (TextView) itemView.findViewById(R.id.tv_barcode);
            editButton = (Button) itemView.findViewById(R.id.btn_edit);
            removeButton = (Button) itemView.findViewById(R.id.btn_remove);
        }
    }

    /**
     * Asks for confirmation before removing a barcode. Only the positive button has a callback, so
     * the negative button makes no call on the activity.
     */
    private void showRemoveDialog(final UPCProductInfo product) {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
        builder.title(R.string.txt_confirm);
        builder.content(R.string.txt_confirm_remove_upc_from_item);
        builder.positiveText(R.string.text_remove);
        builder.negativeText(R.string.dialog_close);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // The dialog is closed before the activity is told to remove the product.
                dialog.dismiss();
                ((AddInventoryItem)context).removeUpc(product);
            }
        });

        MaterialDialog dialog = builder.build();
        dialog.show();

    }

    /**
     * Hands the product to the activity's editor without asking for confirmation.
     */
    private void openEditor(UPCProductInfo product) {

        ((AddInventoryItem)context).openAddMissingUpc(product);

    }
}
