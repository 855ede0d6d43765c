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
import androidx.recyclerview.widget.g_2;

import com.zaltelor.simpletexts.texts.R;
import com.zaltelor.simpletexts.texts.adapter.ChatAdapter;

public class SwipeReplyCallback extends g_2.i_2 {
    private ChatAdapter adapter;
    private TextView hr;
    private Resources res;
    public SwipeReplyCallback(ChatAdapter adapter, TextView hr, Resources resources) {
        super(0, 8);
        this.adapter=adapter;
        this.hr=hr;
        this.res=resources;
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.c0 viewHolder, RecyclerView.c0 target) {
        return false;
    }

    @Override
    public void a(Canvas c, RecyclerView recyclerView, RecyclerView.c0 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.a;


        float height = (float) itemView.getBottom() - itemView.getTop();
        float width = height / 3;
        if (dX > 50) {
            Paint paint = new Paint();
            Bitmap icon = BitmapFactory.decodeResource(this.res, R.drawable.baseline_reply_white_blue_48);

            RectF background = new RectF(itemView.getLeft(), itemView.getTop() + height + icon.getHeight(), dX, itemView.getBottom() - height - icon.getHeight());
            paint.setColor(Color.WHITE);
            c.drawRect(background, paint);
            Log.d("texts", "onChildDraw: " + dX);
            RectF icon_dest = new RectF((float) itemView.getLeft() + width, itemView.getTop() + width, (float) itemView.getLeft() + 2 * width, itemView.getBottom() - width);
            Log.d("texts", "onChildDraw: " + ((float) itemView.getLeft() + width) + " " + ((float) itemView.getLeft() + 2 * width));
            c.drawBitmap(icon, null, icon_dest, paint);

        }
        super.a(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    @Override
    public void b(RecyclerView.c0 viewHolder, int direction) {
        String text="";
        if(viewHolder.a.findViewById(R.id.messageholder_from_text).getVisibility() == View.VISIBLE) {
            text = "" + ((TextView) viewHolder.a.findViewById(R.id.crfrom)).getText();
            adapter.f();
            if(hr == null)
                return;
            hr.setVisibility(View.VISIBLE);
            hr.setText(text);
        }
        else if(viewHolder.a.findViewById(R.id.messageholder_to_text).getVisibility() == View.VISIBLE) {
            text = "" + ((TextView) viewHolder.a.findViewById(R.id.crto)).getText();
            adapter.f();
            if(hr == null)
                return;
            hr.setVisibility(View.VISIBLE);
            hr.setText(text);
        }
    }
    @Override
    public int c(RecyclerView recyclerView, RecyclerView.c0 viewHolder) {
        if(viewHolder.a.findViewById(R.id.messageholder_to_text).getVisibility() == View.VISIBLE
                || viewHolder.a.findViewById(R.id.messageholder_from_text).getVisibility() == View.VISIBLE) {
            return super.c(recyclerView, viewHolder);
        }
        return 0;
    }
}
