/*
 * Binds Profile rows into a RecyclerView in three modes, normal, select and drag, chosen by two
 * flags whose setters redraw every row. In normal mode a row shows the radio mark when its sn
 * equals the sn given at construction, plus a menu button, and the row at position 0 also shows
 * the options button. In select mode each checkbox reflects the Boolean stored under the row's sn
 * in the map from setSelectedMap. In drag mode handles appear, row taps do nothing, and the inner
 * ItemMoveCallback, once attached to an ItemTouchHelper, reorders the shared list in place and
 * reports each swap and the final order to the listener.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.Profile;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Rows of ServerListActivity: name, account and short serial, a mark on the selected profile and a
 * menu button. The first row also carries the options button (select / sort). Select mode shows
 * the checks of the serial-to-checked map; drag mode shows the handles and lets rows be dragged.
 */
public class ProfileListAdapter extends RecyclerView.Adapter<ProfileListAdapter.ProfileViewHolder> {

    /**
     * The listener must be set before rows are bound and touched, since every click and drag
     * handler calls it directly.
     */
    public interface OnProfileListener {
        void onProfileMenu(Profile profile);

        void onProfileClick(Profile profile);

        void onItemMove(int fromPosition, int toPosition);

        /**
         * Receives the adapter's own list object, in its current order, each time the touch helper
         * releases a row.
         */
        void onProfileListChanged(List profileList);

        void onOptionsClick();
    }

    private final Context context;
    private List<Profile> profileList;
    /**
     * Final with no setter, so the marked profile stays the same for the adapter's life.
     */
    private final String selectedSn;
    private OnProfileListener listener;
    private boolean selectMode = false;
    private boolean dragMode = false;
    /**
     * Held as given, so entries the activity changes later show on the next bind; a missing entry
     * or a non-Boolean value reads as unchecked.
     */
    private Map selectedMap;

    public ProfileListAdapter(Context context, List<Profile> profileList, String selectedSn) {
        this.context = context;
        this.profileList = profileList;
        this.selectedSn = selectedSn;
    }

    public void setOnProfileListener(OnProfileListener listener) {
        this.listener = listener;
    }

    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
        notifyDataSetChanged();
    }

    /**
     * Does not redraw; rows read the map on their next bind, such as after setSelectMode or a row
     * click in select mode.
     */
    public void setSelectedMap(Map selectedMap) {
        this.selectedMap = selectedMap;
    }

    public void setDragMode(boolean dragMode) {
        this.dragMode = dragMode;
        notifyDataSetChanged();
    }

    /**
     * Binding and dragging both use this list, and ItemMoveCallback swaps its elements in place,
     * so in drag mode it must support set.
     */
    public void setProfileList(List profileList) {
        this.profileList = profileList;
        notifyDataSetChanged();
    }

    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.profile_list_item, parent, false);
        return new ProfileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ProfileViewHolder holder, int position) {
        Profile profile = profileList.get(position);
        // normalMode holds only when neither flag is set; with both set, the checks and the
        // handles show together.
        boolean normalMode = !selectMode && !dragMode;
        holder.optionsButton.setVisibility(position == 0 && normalMode ? View.VISIBLE : View.GONE);
        holder.name.setText(profile.getFullName());
        holder.account.setText(profile.getAccount() + " (" + profile.getShortSn() + ")");
        // INVISIBLE rather than GONE keeps the row's layout the same either way. Example: with
        // selectedSn "A1", the row with sn "A1" shows the mark in normal mode and hides it in
        // select mode.
        holder.selected.setVisibility(normalMode && profile.getSn().equals(selectedSn) ? View.VISIBLE : View.INVISIBLE);
        holder.check.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        // Checked only when the map holds Boolean.TRUE under this sn; a false entry, no entry or
        // no map leaves it unchecked.
        holder.check.setChecked(selectMode && selectedMap != null && Boolean.TRUE.equals(selectedMap.get(profile.getSn())));
        holder.dragHandle.setVisibility(dragMode ? View.VISIBLE : View.GONE);
        holder.menuButton.setVisibility(normalMode ? View.VISIBLE : View.GONE);

        // Listeners are set again on every bind, so a recycled holder calls back with the profile
        // now bound to it.
        holder.optionsButton.setOnClickListener(v -> listener.onOptionsClick());
        holder.menuButton.setOnClickListener(v -> listener.onProfileMenu(profile));
        holder.row.setOnClickListener(v -> {
            if (dragMode) {
                return;
            }
            listener.onProfileClick(profile);
            // The activity only updates the map, so the row redraws its check here.
            if (selectMode) {
                // The holder's current position is read at click time, not the bind-time position,
                // since rows may have moved since binding.
                notifyItemChanged(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter shows no rows until a list is given.
        return profileList == null ? 0 : profileList.size();
    }

    /**
     * Looks up each child once per inflated row, so binding does no view search.
     */
    static class ProfileViewHolder extends RecyclerView.ViewHolder {
        final ImageButton optionsButton, menuButton;
        final View row;
        final CheckBox check;
        final RadioButton selected;
        final TextView name, account;
        final ImageView dragHandle;

        ProfileViewHolder(View itemView) {
            super(itemView);
            optionsButton = itemView.findViewById(R.id.profile_options_button);
            row = itemView.findViewById(R.id.profile_row);
            check = itemView.findViewById(R.id.profile_check);
            selected = itemView.findViewById(R.id.profile_selected);
            name = itemView.findViewById(R.id.profile_name);
            account = itemView.findViewById(R.id.profile_account);
            dragHandle = itemView.findViewById(R.id.profile_drag_handle);
            menuButton = itemView.findViewById(R.id.profile_menu_button);
        }
    }

    /**
     * Drag-to-reorder in drag mode: each move swaps the rows and is reported through onItemMove;
     * the new order is reported through onProfileListChanged when the row is dropped.
     */
    public class ItemMoveCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Only up and down drags, and only in drag mode; swipe flags are always zero, so
            // onSwiped is never reached.
            return makeMovementFlags(dragMode ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return dragMode;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // Exchanges the two positions in the adapter's own list, so later binds and the list
            // passed to onProfileListChanged follow the new order; returning true tells the helper
            // the move was taken.
            Collections.swap(profileList, fromPosition, toPosition);
            listener.onItemMove(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Runs when the helper lets go of the row, so the listener gets the whole order once
            // per drag rather than once per step.
            listener.onProfileListChanged(profileList);
        }
    }
}
