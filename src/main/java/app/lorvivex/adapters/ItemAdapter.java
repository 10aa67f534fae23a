/*
 * Binds a reorderable list of id/text pairs to rows for the drag-list library. Each row shows the
 * pair's text and its 1-based position, and the row view is tagged with the pair. The Long of each
 * pair is the stable id the library uses to follow items while they move. A long press darkens a
 * row's circle icon, and the end of that touch restores it; both use the context kept by the
 * adapter. The Roboto Medium typeface is loaded once in the constructor and shared by every view
 * holder.
 */
package app.lorvivex.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.lorvivex.R;

import com.woxthebox.draglistview.DragItemAdapter;

import java.util.ArrayList;

public class ItemAdapter extends DragItemAdapter<Pair<Long, String>, ItemAdapter.ViewHolder> {

    /**
     * Layout inflated for each row; the holder looks up its text and textItem views, so both must
     * exist in it.
     */
    private int mLayoutId;
    private int mGrabHandleId;
    private boolean mDragOnLongPress;
    private Context mContext;

    private Typeface mRobotoMedium;

    public ItemAdapter(ArrayList<Pair<Long, String>> list, int layoutId, int grabHandleId, boolean dragOnLongPress, Context context) {
        mLayoutId = layoutId;
        mGrabHandleId = grabHandleId;
        mDragOnLongPress = dragOnLongPress;
        // The base class keeps this list as mItemList, which binding and id lookup read from here
        // on.
        setItemList(list);

        // Carga fuente roboto Medium
        mRobotoMedium = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto_Medium.ttf");

        mContext = context;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent,
                false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        String text = mItemList.get(position).second;
        holder.mText.setText(text);
        // The number comes from the current position, not from the item, so after a drag the
        // rebound row shows its new place: the third row shows "3" whatever its id.
        String textItem = Integer.toString(position+1);
        holder.mTextItem.setText(textItem);
        holder.itemView.setTag(mItemList.get(position));

    }

    @Override
    public long getUniqueItemId(int position) {
        // Ids must differ across the list, since the drag list tracks items by this value rather
        // than by position.
        return mItemList.get(position).first;
    }

    class ViewHolder extends DragItemAdapter.ViewHolder {

        TextView mText;

        TextView mTextItem;

        ViewHolder(final View itemView) {
            // The handle id and long-press flag go to the library holder, which uses them to
            // decide whether dragging starts from the grab view or from a long press.
            super(itemView, mGrabHandleId, mDragOnLongPress);
            mText = itemView.findViewById(R.id.text);
            mText.setTypeface(mRobotoMedium);
            mTextItem = itemView.findViewById(R.id.textItem);
            mTextItem.setTypeface(mRobotoMedium);
        }

        @Override
        public void onItemClicked(View view) {
        }

        /**
         * A long press swaps the circle to the dark background, and onItemTouch puts the normal
         * one back when the touch ends. Both need a btn_subcatego view in the row layout.
         */
        @Override
        public boolean onItemLongClicked(View view) {

            ImageView circle_icon = view.findViewById(R.id.btn_subcatego);
            circle_icon.setBackground(AppCompatResources.getDrawable(mContext,
                    R.drawable.config2_item_dark));

            return true;
        }

        @Override
        public boolean onItemTouch(View view, MotionEvent event){
            // Only the end of the touch (up or cancel) gets past this check; down and move return
            // at once, so the icon stays dark for the whole press.
            if (event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL)
                return false;

            ImageView circle_icon = view.findViewById(R.id.btn_subcatego);
            circle_icon.setBackground(AppCompatResources.getDrawable(mContext,
                    R.drawable.config2_item));

            // false lets the row's own click and long-press handling see the event too
            return false;
        }
    }
}
