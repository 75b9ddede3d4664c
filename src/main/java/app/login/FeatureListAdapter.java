/*
 * RecyclerView adapter for feature rows. featureIds gives the row order, and nameMap and
 * featureMap, keyed by feature id, supply each row's title and status; rows lacking either are
 * left unbound. The toggling flag and togglingPosition form a single-toggle lock shared by binding
 * and the switch listener. A user flip sets them, and binding then shows the toggling text and a
 * disabled switch for that row. The switch listener hands the request to the DeviceProvisioner
 * held by the listener, which is cast to ProvisionView. The purchase button calls cancel on that
 * view's host.
 */
package app.login;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ocelot.ocelotapidemo.R;

import app.checkout.ActivationModel;
import app.checkout.DeviceProvisioner;
import app.checkout.SessionClearTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeatureListAdapter extends RecyclerView.Adapter {
    //vars
    public Context context;
    /**
     * Row order: position n shows the feature whose id is featureIds.get(n), and getItemCount is
     * this list's size.
     */
    public List<Integer> featureIds;
    public Map<Integer, String> nameMap;
    public Map<Integer, Integer> priceMap;
    /**
     * Activation and enablement status per feature id. A row is bound only if both this map and
     * nameMap have an entry for its id.
     */
    public Map<Integer, ActivationModel.ActivationStatus> featureMap;
    public FeatureListener listener;
    /**
     * Single-toggle lock: while toggling is true, a further user flip on any row is undone.
     * togglingPosition is the row being toggled, starting at -1, the value of
     * RecyclerView.NO_POSITION.
     */
    public boolean toggling;
    public int togglingPosition;

    /**
     * Row layout inflated for every holder. It must contain every view FeatureViewHolder looks up,
     * since the purchase button and the switch get listeners with no null check.
     */
    public int layoutId;

    public FeatureListAdapter(Context context, int layoutId, FeatureListener listener) {
        this.context = context;
        this.layoutId = layoutId;
        this.listener = listener;
        this.toggling = false;
        this.togglingPosition = -1;
        this.featureMap = new HashMap<>();
        this.nameMap = new HashMap<>();
        this.priceMap = new HashMap<>();
        this.featureIds = new ArrayList<>();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Log.d("FeatureListAdapter", "-------- onCreateViewHolder called --------");
        View rowview = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new FeatureViewHolder(rowview);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        FeatureViewHolder holder = (FeatureViewHolder) viewHolder;
        int featureId = featureIds.get(position);
        ActivationModel.ActivationStatus status = featureMap.get(featureId);
        String featureName = nameMap.get(featureId);

        // Rows with no status or no name return early, so the holder keeps whatever text and
        // visibility it showed before.
        if (status == null || featureName == null) {
            return;
        }

        holder.title.setText(featureName);
        holder.summary.setText(context.getString(R.string.obvious_card_default_card_summary));

        holder.toggleSwitch.setEnabled(true);
        // state is true only for Activated. The switch shows for Activated or Deactivated and is
        // gone for any other activation state, while statusBottom does the reverse.
        boolean state = ActivationModel.ActivationState.Activated.equals(status.activation);
        holder.toggleSwitch.setVisibility(state || ActivationModel.ActivationState.Deactivated.equals(status.activation) ? View.VISIBLE : View.GONE);
        holder.toggleSwitch.setChecked(ActivationModel.ActivationState.Activated.equals(status.activation));
        holder.toggleSwitch.setText(ActivationModel.ActivationState.Activated.equals(status.activation) ? context.getString(R.string.obvious_card_status_activated) : context.getString(R.string.obvious_card_status_deactivated));
        // While this row's toggle is pending, this replaces the label set just above and keeps the
        // switch disabled so it can't be flipped again.
        if (toggling && togglingPosition == position) {
            holder.toggleSwitch.setText(context.getString(R.string.obvious_card_status_toggling));
            holder.toggleSwitch.setEnabled(false);
        }
        // Enablement Disabled is the purchasable case: the status reads as purchasable and the
        // purchase button shows. Any other enablement hides the button.
        holder.status.setText(ActivationModel.EnablementState.Disabled.equals(status.enablement) ? context.getString(R.string.obvious_card_status_purchasable) : context.getString(R.string.obvious_card_status_activated));
        holder.purchaseButton.setVisibility(ActivationModel.EnablementState.Disabled.equals(status.enablement) ? View.VISIBLE : View.GONE);
        holder.statusBottom.setVisibility(state || ActivationModel.ActivationState.Deactivated.equals(status.activation) ? View.GONE : View.VISIBLE);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type, so RecyclerView reuses a holder only for the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return featureIds.size();
    }

    public class FeatureViewHolder extends RecyclerView.ViewHolder {
        //vars
        public TextView title;
        public TextView summary;
        public TextView status;
        public Switch toggleSwitch;
        public RelativeLayout statusBottom;
        public ImageButton purchaseButton;

        public FeatureViewHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.cardheader);
            summary = itemView.findViewById(R.id.cardsummary);
            status = itemView.findViewById(R.id.cardstatus);
            toggleSwitch = itemView.findViewById(R.id.switchtogglefeature);
            statusBottom = itemView.findViewById(R.id.cardStatusBottom);
            purchaseButton = itemView.findViewById(R.id.purchasableButton);

            purchaseButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks on a row with no current adapter position are ignored.
                    int position = getAdapterPosition();
                    if (listener != null && position != RecyclerView.NO_POSITION) {
                        int featureId = featureIds.get(position);
                        // The listener is assumed to be a ProvisionView; any other FeatureListener
                        // type would throw ClassCastException here.
                        ProvisionView view = (ProvisionView) listener;
                        if (null != view.host) {
                            view.host.cancel();
                        }
                    }
                }
            });

            toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int position = getAdapterPosition();
                    // isPressed filters out programmatic setChecked calls, including the one in
                    // onBindViewHolder and the revert just below. Only a user touch starts a
                    // toggle.
                    if (toggleSwitch.isPressed() && position != RecyclerView.NO_POSITION) {
                        // Another toggle is still pending, so the switch is flipped back to its
                        // previous state and nothing else happens.
                        if (toggling && togglingPosition != RecyclerView.NO_POSITION) {
                            toggleSwitch.setChecked(!isChecked);
                            return;
                        }
                        // Takes the lock and shows the pending state at once, rather than waiting
                        // for a rebind.
                        toggling = true;
                        togglingPosition = position;
                        toggleSwitch.setEnabled(false);
                        toggleSwitch.setText(context.getString(R.string.obvious_card_status_toggling));
                        if (listener != null) {
                            int featureId = featureIds.get(position);
                            ProvisionView view = (ProvisionView) listener;
                            DeviceProvisioner provisioner = view.provisioner;
                            if (provisioner != null) {
                                view.togglePending = true;
                                // A toggle starts only when the provisioner has a BLE client, is
                                // ready, and holds no feature states or ids from an earlier
                                // operation. Otherwise the activation model, cast to
                                // ProvisionView, is told the provisioner is busy.
                                if (provisioner.bleClient != null && provisioner.featureStates.isEmpty() && provisioner.featureIds.isEmpty() && provisioner.ready) {
                                    // Any earlier timeout is removed before a new one is posted,
                                    // so a stale SessionClearTask can't fire during this request.
                                    Handler handler = provisioner.handler;
                                    if (handler != null) {
                                        Runnable timeout = provisioner.handlerTask;
                                        if (timeout != null) {
                                            handler.removeCallbacks(timeout);
                                        }
                                        provisioner.handler = null;
                                        provisioner.handlerTask = null;
                                    }
                                    // give up on the toggle request after 30 seconds
                                    provisioner.handlerTask = new SessionClearTask(provisioner);
                                    // new Handler() binds to the calling thread's Looper, here the
                                    // UI thread that delivered the check change.
                                    provisioner.handler = new Handler();
                                    provisioner.handler.postDelayed(provisioner.handlerTask, 30000L);
                                    // The provisioner is put in the toggle-permit state and given
                                    // the feature id before it is driven. With no permit bits it
                                    // is driven through bleClient.onConnected(); otherwise it goes
                                    // through advanceOpState().
                                    provisioner.opState = DeviceProvisioner.OpState.TOGGLE_PERMIT;
                                    provisioner.isToggleOp = true;
                                    provisioner.featureIds.add(featureId);
                                    if (provisioner.permitBits.length == 0) {
                                        provisioner.bleClient.onConnected();
                                    } else {
                                        provisioner.advanceOpState();
                                    }
                                } else {
                                    ActivationModel callback = provisioner.activationModel;
                                    if (callback != null) {
                                        ((ProvisionView) callback).onProvisionerBusy();
                                    }
                                }
                            }
                        }
                    }
                }
            });

        }
    }
}
