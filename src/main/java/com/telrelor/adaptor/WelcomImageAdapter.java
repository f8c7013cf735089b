/*
 * Turns an array of drawable resource ids into one page view per image for an adapter-backed view,
 * and shows a button only on the final page. Each row is inflated once and its image and button
 * are cached in a PicView tag, so a recycled view is just rebound by position. Clicking the final
 * page's button hands control to the activity's intentMainTab.
 */
package com.telrelor.adaptor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.telrelor.handlogis.MainActivity;
import com.telrelor.handlogis.R;

public class WelcomImageAdapter extends BaseAdapter {

	private Integer[] images;
	private LayoutInflater mInflater;
	private MainActivity mContext;
	
	public WelcomImageAdapter(MainActivity context, Integer[] images) {
        mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.images = images;
    }

	@Override
	public int getCount() {
		return images.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the resource id stored in images.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		PicView picView;
		if(convertView == null) {
			picView = new PicView();
			convertView = mInflater.inflate(R.layout.adaptor_main, null);
			picView.welcomeImg = (ImageView)convertView.findViewById(R.id.img);
			picView.welcomeBtn = (Button)convertView.findViewById(R.id.btn);
			convertView.setTag(picView);
		}else {
            picView = (PicView)convertView.getTag();
        }
		picView.welcomeImg.setBackgroundResource(images[position]);
		// Only the last index shows the button, and the else branch hides it so a view recycled
		// from the last page does not keep it.
		if(position==images.length-1) {
			picView.welcomeBtn.setVisibility(View.VISIBLE);
			picView.welcomeBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					v.setBackgroundResource(R.drawable.btn_shape3);
					mContext.intentMainTab();
				}
			});
		}else {
			picView.welcomeBtn.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	class PicView{
		ImageView welcomeImg;
		Button welcomeBtn;
	}
}
