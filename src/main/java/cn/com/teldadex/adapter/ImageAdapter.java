/*
 * Supplies the cover views for a Gallery carousel. createReflectedImages builds one ImageView per
 * book up front and asks ImageDownloader to fill it. Each view overrides setImageBitmap, so any
 * bitmap it receives is shown with a fading mirror image beneath it. getView hands back these
 * prebuilt views by position, so a new book list needs another call to createReflectedImages.
 */
package cn.com.teldadex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import cn.com.teldadex.pojo.bookbklistInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页封面轮播（GalleryFlow）的适配器：封面下方带倒影
 */
public class ImageAdapter extends BaseAdapter {

	private Context mContext;
	private List<ImageView> mImages = new ArrayList<ImageView>();

	public ImageAdapter(Context c) {
		mContext = c;
	}

	// 为每本杂志建一个封面视图，封面下载完成后加上倒影
	public void createReflectedImages(List<bookbklistInfo> books) {
		mImages.clear();
		// Each cover is a third of the screen width wide and twice that tall; a screen 720 px wide
		// gives 240 by 480.
		int width = mContext.getResources().getDisplayMetrics().widthPixels / 3;
		for (bookbklistInfo book : books) {
			// Overriding setImageBitmap means that both cache hits and finished downloads pass
			// through createReflectedImage.
			ImageView imageView = new ImageView(mContext) {
				@Override
				public void setImageBitmap(Bitmap bm) {
					super.setImageBitmap(createReflectedImage(bm));
				}
			};
			imageView.setLayoutParams(new Gallery.LayoutParams(width, width * 2));
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			ImageDownloader.getinstace(mContext).download(book.coverPath, imageView);
			mImages.add(imageView);
		}
	}

	// 原图下方接上一半高度的镜像，镜像由上到下渐隐
	private static Bitmap createReflectedImage(Bitmap original) {
		int width = original.getWidth();
		int height = original.getHeight();
		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);
		// Only the lower half is mirrored: for a 200×300 cover the reflection is 200×150 and the
		// result is 200×450.
		Bitmap reflection = Bitmap.createBitmap(original, 0, height / 2, width, height / 2, matrix, false);
		Bitmap result = Bitmap.createBitmap(width, height + height / 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(original, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height, null);
		Paint paint = new Paint();
		paint.setShader(new LinearGradient(0, height, 0, result.getHeight(),
				0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		// DST_IN keeps the reflection already drawn but scales its alpha by the gradient, from
		// 0x70 at the join down to fully transparent at the bottom.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, result.getHeight(), paint);
		return result;
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored; the same stored view is returned for a given position every
		// time.
		return mImages.get(position);
	}
}
