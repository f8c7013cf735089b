/*
 * Shows transport lines as checkable rows for LineActivity, labelling each with its start and end
 * station descriptions. Per-row selection lives in the static isSelected map keyed by position.
 * init rebuilds that map with false entries whenever data is loaded, and checkAll sets all entries
 * together. getView reveals the checkbox only while the activity's optStatus is 2, and routes taps
 * and long presses to the activity with the row position. Newly inflated rows get a strip of
 * circles that fills the row's measured width.
 */
package com.telrelor.adaptor.my;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrelor.handlogis.R;
import com.telrelor.handlogis.my.LineActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineAdapter extends BaseAdapter{
    private List<Map<String, Object>> mData = null;
    private LayoutInflater mInflater;
    /**
     * One map for all instances of this class. Valid keys are 0 to mData.size() - 1, and getView
     * unboxes the entry at its position, so positions must stay inside that range.
     */
    public static HashMap<Integer,Boolean> isSelected;
    private LineActivity context;

    public LineAdapter(LineActivity context, List<Map<String, Object>> mData){
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.mData = mData;
        init();
    }

    public void refresh(List<Map<String, Object>> mData) {
        this.mData = mData;
        init();
        notifyDataSetChanged();
    }

    public int getCount() {
        return mData.size();
    }

    public Object getItem(int position) {
        return mData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("UseSparseArrays")
    private void init() {
        // Replaced on each call, so refreshing clears any previous choices. With the map starting
        // empty, the size test holds for each i and every index is set. Example: 2 rows give
        // {0:false, 1:false}.
        isSelected = new HashMap<Integer,Boolean>();
        for(int i = 0; i < mData.size(); i++) {
            if(isSelected.size() < i+1)
                isSelected.put(i, false);
        }
    }

    /**
     * Sets every current index to ifCheck and redraws so the shown checkboxes match.
     */
    public void checkAll(boolean ifCheck) {
        for(int i = 0; i < mData.size(); i++) {
            isSelected.put(i, ifCheck);
        }
        notifyDataSetChanged();
    }

    public class LineView {
        LinearLayout my_line_layout;
        ImageView top_circle;
        RelativeLayout line_name_layout;
        TextView line_name;
        public CheckBox line_checkbox;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        LineView view = null;
        if (convertView == null) {
            view = new LineView();
            convertView = mInflater.inflate(R.layout.adaptor_my_line, null);
            view.my_line_layout = (LinearLayout) convertView.findViewById(R.id.my_line_layout);
            view.top_circle = (ImageView) convertView.findViewById(R.id.top_circle);
            view.line_name_layout = (RelativeLayout) convertView.findViewById(R.id.line_name_layout);
            view.line_name = (TextView) convertView.findViewById(R.id.line_name);
            view.line_checkbox = (CheckBox) convertView.findViewById(R.id.line_checkbox);
            // Only reached when a row is inflated, so the circle strip is built once per row view
            // and not on rebinding.
            addTopImg(view.my_line_layout, view.top_circle);
            convertView.setTag(view);
        } else {
            view = (LineView) convertView.getTag();
        }
        Map<String,Object> map = mData.get(position);
        // Joins the two station texts with a dash. Example: "A" and "B" show "A － B"; a missing
        // key shows as "null".
        view.line_name.setText(map.get("START_STATION_DESC") + " － " +map.get("END_STATION_DESC"));
        if(context.optStatus == 2) {
            view.line_checkbox.setVisibility(View.VISIBLE);
            view.line_checkbox.setChecked(isSelected.get(position));
        } else {
            view.line_checkbox.setVisibility(View.GONE);
        }
        // Set on each bind so a recycled row passes its current position to the activity.
        view.line_name_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.updateLine(position);
            }
        });
        //长按删除
        view.line_name_layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                context.startDel(position);
                return true;
            }
        });
        //拦截listview子布局的单击事件
        view.my_line_layout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch reaching the outer row layout, so such touches end here.
                return true;
            }
        });
        return convertView;
    }

    private void addTopImg(final LinearLayout my_line_layout, final ImageView top_circle) {
        ViewTreeObserver vto = top_circle.getViewTreeObserver();
        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener () {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout () {
                // Removing the listener before adding views keeps this to the first layout pass;
                // otherwise the layouts triggered by addView would add more circles each time.
                top_circle.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                float layoutWidth = my_line_layout.getWidth();
                int splitW = 20;
                // Fits (circle width + 20 px) slots into the row width after a 20 px lead gap,
                // minus one. Example: width 420 and circle 20 give floor(400 / 40) = 10, minus 1 =
                // 9 circles. An unmeasured or narrow row yields zero or less, and the loop adds
                // nothing.
                int stepNum = (int)Math.floor((layoutWidth - splitW)/(top_circle.getWidth() + splitW)) - 1;
                for(int i = 0; i < stepNum; i++) {
                    ImageView iv = new ImageView(context);
                    LinearLayout.LayoutParams ivp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Every added circle shares the drawable and sits splitW pixels to the right
                    // of the previous child.
                    iv.setBackgroundResource(R.drawable.top_circle);
                    ivp.leftMargin = splitW;
                    my_line_layout.addView(iv, ivp);
                }
            }
        });
    }

}
