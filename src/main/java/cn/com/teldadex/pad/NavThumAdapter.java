/*
 * Builds the cells of a page-thumbnail grid: one empty leading cell, then one cell per page that
 * loads a small image and shows a page label. The image URL is assembled from the host constant,
 * mBookPath and mBookDz, so setBookPath and setBookDz need to be called before the grid is drawn.
 * The offset py shifts both the image number and the label for each cell. Cells are recycled
 * through a Holder kept in the view tag.
 */
package cn.com.teldadex.pad;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.teldadex.adapter.ImageDownloader;
import cn.com.teldadex.http.HttpApi;

import com.raldavan.kind52_295.R;

public class NavThumAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	private Context mContext;
	private int totalPage = 0 ; 

	private static final String HOST = HttpApi.BOOKANURL;
	private static final String TWOPATH = "/books/";

	private String mBookPath ;
	private String mBookDz ;
	private int py = 0 ;
	
	public NavThumAdapter(Context context,LayoutInflater layoutInflater,int totalPage, int py) {
		this.mLayoutInflater=layoutInflater;
		this.totalPage=totalPage;
		mContext = context ;
		this.py=py;
	}
	
	@Override
	public int getCount() {
		// One extra cell because position 0 is a blank placeholder in front of the pages.
		return totalPage + 1;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		
		if(convertView==null){
			holder=new Holder();
			convertView = mLayoutInflater.inflate(R.layout.abook_navbar_thum_item, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.pageNum = (TextView) convertView.findViewById(R.id.pageNum);
			convertView.setTag(holder);
		}
		else{
			holder = (Holder) convertView.getTag();
		}
		
		if(position > 0){
			// Shifts the index so the first real cell counts as page index 0.
			position = position - 1 ;
			holder.imageView.setVisibility(View.VISIBLE);
			holder.pageNum.setVisibility(View.VISIBLE);
			String imageUrl = HOST +mBookPath +TWOPATH+mBookDz+"/pic";
			// Image number is py + index + 2; with py = 2 the first real cell loads
			// pic4_small.jpg.
			ImageDownloader.getinstace(mContext).download(imageUrl +( py + position + 2)+ "_small.jpg", holder.imageView);
			// With py = 2, indexes 0 and 1 give -1 and 0 and show no label, while index 2 shows
			// "-1-".
			int pagenum = position + 1  - py ;
			holder.pageNum.setText( pagenum < 1 ? "" : "-"+ pagenum +"-");
		}else{
			// Recycled views may have been visible, so the placeholder hides both views again;
			// INVISIBLE keeps the cell's space in the grid.
			holder.imageView.setVisibility(View.INVISIBLE);
			holder.pageNum.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
	
	private class Holder {
		ImageView imageView ; 
		TextView pageNum ; 
	}

	public void setBookPath(String bookPath) {
		this.mBookPath = bookPath ;
	}

	public void setBookDz(String bookDz) {
		this.mBookDz = bookDz ; 
	}

}
