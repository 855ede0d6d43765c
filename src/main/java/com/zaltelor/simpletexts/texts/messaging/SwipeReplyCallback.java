/*
 * Lets a chat row be swiped right to choose it as the message being replied to. While a row is
 * dragged, onChildDraw paints a reply icon in the space the row leaves behind. Once the swipe
 * completes, onSwiped copies the text of whichever message layout the row shows into the reply
 * header and refreshes the adapter. getMovementFlags allows swiping only on rows that show one of
 * the two text layouts, and onMove returns false, so rows are never reordered.
 */
package com.zaltelor.simpletexts.texts.messaging;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.zaltelor.simpletexts.texts.R;
import com.zaltelor.simpletexts.texts.adapter.ChatAdapter;

public class SwipeReplyCallback extends ItemTouchHelper.SimpleCallback {
    private ChatAdapter adapter;
    private TextView replyHeader;
    private Resources res;
    public SwipeReplyCallback(ChatAdapter adapter, TextView replyHeader, Resources resources) {
        // Drag flags are 0 and the swipe flag is RIGHT, so rows cannot be dragged and can be
        // swiped in one direction only; getMovementFlags hands these flags back through super.
        super(0, ItemTouchHelper.RIGHT);
        this.adapter=adapter;
        this.replyHeader=replyHeader;
        this.res=resources;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;


        float height = (float) itemView.getBottom() - itemView.getTop();
        float width = height / 3;
        // Nothing extra is painted until the row has moved more than 50 px to the right, so a
        // small drag shows only the row itself.
        if (dX > 50) {
            Paint paint = new Paint();
            // The bitmap is decoded from resources again on every frame in which the row is past
            // the threshold.
            Bitmap icon = BitmapFactory.decodeResource(this.res, R.drawable.baseline_reply_white_blue_48);

            RectF background = new RectF(itemView.getLeft(), itemView.getTop() + height + icon.getHeight(), dX, itemView.getBottom() - height - icon.getHeight());
            paint.setColor(Color.WHITE);
            c.drawRect(background, paint);
            Log.d("texts", "onChildDraw: " + dX);
            // The icon box is a square one third of the row height, centred vertically. For a row
            // 120 px tall, width is 40, so the icon spans x from left+40 to left+80 and y from
            // top+40 to bottom-40.
            RectF icon_dest = new RectF(itemView.getLeft() + width, itemView.getTop() + width, itemView.getLeft() + 2 * width, itemView.getBottom() - width);
            Log.d("texts", "onChildDraw: " + (itemView.getLeft() + width) + " " + (itemView.getLeft() + 2 * width));
            c.drawBitmap(icon, null, icon_dest, paint);

        }
        // super applies the dX translation to the row view, which slides the row right and
        // uncovers the icon painted at its left edge.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        String text="";
        // The text is taken from whichever of the two message layouts is visible, checked in this
        // order. If neither is visible nothing happens, and getMovementFlags already keeps such
        // rows from being swiped.
        if(viewHolder.itemView.findViewById(R.id.messageholder_from_text).getVisibility() == View.VISIBLE) {
            text = "" + ((TextView) viewHolder.itemView.findViewById(R.id.crfrom)).getText();
            // notifyDataSetChanged rebinds every row, so the swiped row is drawn back in place
            // instead of staying slid off. It runs even when there is no header to fill.
            adapter.notifyDataSetChanged();
            if(replyHeader == null)
                return;
            replyHeader.setVisibility(View.VISIBLE);
            replyHeader.setText(text);
        }
        else if(viewHolder.itemView.findViewById(R.id.messageholder_to_text).getVisibility() == View.VISIBLE) {
            text = "" + ((TextView) viewHolder.itemView.findViewById(R.id.crto)).getText();
            adapter.notifyDataSetChanged();
            if(replyHeader == null)
                return;
            replyHeader.setVisibility(View.VISIBLE);
            replyHeader.setText(text);
        }
    }
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if(viewHolder.itemView.findViewById(R.id.messageholder_to_text).getVisibility() == View.VISIBLE
                || viewHolder.itemView.findViewById(R.id.messageholder_from_text).getVisibility() == View.VISIBLE) {
            return super.getMovementFlags(recyclerView, viewHolder);
        }
        // Returning 0 disables both dragging and swiping for rows that show neither text layout.
        return 0;
    }
}
