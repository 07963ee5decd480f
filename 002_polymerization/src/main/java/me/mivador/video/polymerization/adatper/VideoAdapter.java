/*
 * Feeds Video rows to a list. Each row shows the video's name and an image fetched through one
 * AsyncImageLoader, with a placeholder until the image arrives. Rows are recycled through a Holder
 * kept in the view's tag, and the shared click listener is attached to each row's image.
 */
package me.mivador.video.polymerization.adatper;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Vector;

import me.mivador.video.polymerization.R;
import me.mivador.video.polymerization.domain.Video;
import me.mivador.video.polymerization.sys.Util;

public class VideoAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Vector<Video> items = new Vector<Video>();
	private AsyncImageLoader imageLoader = new AsyncImageLoader();
	private View.OnClickListener itemClickListener;
	
	public VideoAdapter(Activity parent) {
		this.inflater = LayoutInflater.from(parent);
	}
	
	public void setItems(Vector<Video> items) {
        this.items = items;
	}
	
	public void addItem(Video item) {
		if (Util.hasWarningKeyword(item.getName())) {	//某些字符时不添加到集合中,直接返回
			return;
		}
		// setItems may have stored null, so the list is recreated before adding.
		if (items == null) {
			items = new Vector<Video>();
		}
		items.add(item);
	}
	
	public View getView(int position, View contentView, ViewGroup arg2) {
		Holder holder;
		
		if (contentView == null) {
			contentView = inflater.inflate(R.layout.video, null);
            holder = new Holder();
            
	        holder.textView = (TextView) contentView.findViewById(R.id.text);
            holder.imageView = (ImageView) contentView.findViewById(R.id.image);
            // The listener is bound only when a row is first inflated, so it must be set before
            // rows are created.
            holder.imageView.setOnClickListener(itemClickListener);
            
			contentView.setTag(holder);
		} else {
			holder = (Holder) contentView.getTag();
		}

        Video item = items.get(position);
        holder.textView.setText(item.getName());
        // Lets the click listener, which receives the ImageView, find the Video it shows.
        holder.imageView.setTag(item);
		// Resets to the placeholder so a recycled row does not keep the previous video's image
		// while the new one loads.
		holder.imageView.setImageResource(R.drawable.start);
        imageLoader.loadDrawable(item.getImage(), holder.imageView,
        	new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable, Object o) {
					if (imageDrawable != null) {
		        		ImageView iv = (ImageView) o;
						iv.setImageDrawable(imageDrawable);
					}
				}
		});
        
        return contentView;
	}

	public final int getCount() {
		return items.size();
	}

	public final Object getItem(int i) {
		return items.get(i);
	}

	public final long getItemId(int i) {
		return i;
	}
	
	public void setItemClickListener(View.OnClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}
	
	public void clear() {
		items = new Vector<Video>();
	}
	/**
	 * 删除当前适配器最后一项
	 * 
	 */
	public void deleteLastItem(){
		// Removes the first element equal to the last one, and throws NoSuchElementException when
		// the list is empty.
		items.remove(items.lastElement());
	}
	
    class Holder {
    	ImageView imageView;
    	TextView textView;
	}
}
