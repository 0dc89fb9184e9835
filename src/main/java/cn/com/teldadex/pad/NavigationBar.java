/*
 * Implements a slide-in book menu that shows the book name and date and either a contents list or
 * a thumbnail grid, with two radio buttons switching between them. Child views are looked up in
 * onFinishInflate, so the setters and adapter hooks work only after the layout has been inflated.
 * show and close play slide animations and change mCurrentMode only when an animation ends. As a
 * back listener, the bar closes itself when shown and reports whether it used the back press.
 */
package cn.com.teldadex.pad;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.raldavan.kind52_295.R;

public class NavigationBar extends FrameLayout implements View.OnClickListener, ABook.OnBackListener {
	/**
	 * Stays HIDE for the whole slide-in and becomes SHOW only when it ends, so until then close
	 * and back presses do nothing.
	 */
	public MODE mCurrentMode = MODE.HIDE;

	enum MODE {
		SHOW, HIDE
	}

	private ImageView mCloseView;
	private TextView mBookNameView;
	private TextView mBookDateView;
	private RadioButton mRadioText;
	private RadioButton mRadioThumail;
	private ListView contents_item_list_view;
	private GridView thumb_grid_view;
	private View mNavContent ; 
	
	public NavigationBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NavigationBar(Context context) {
		super(context);
	}

	public void setBookName(String name) {
		mBookNameView.setText(name);
	}

	public void setBookDate(String date) {
		mBookDateView.setText(date);
	}
	
	public void setTitleAdapter(ListAdapter adapter){
		contents_item_list_view.setAdapter(adapter);
	}
	
	public void setThumailAdapter(ListAdapter adapter){
		thumb_grid_view.setAdapter(adapter);
	}
	
	public void setOnTitleClick(AdapterView.OnItemClickListener lis){
		contents_item_list_view.setOnItemClickListener(lis);
	}
	
	public void setOnThumClick(AdapterView.OnItemClickListener lis){
		thumb_grid_view.setOnItemClickListener(lis);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mNavContent = findViewById(R.id.navContent);
		
		mCloseView = (ImageView) findViewById(R.id.book_menu_close);
		mBookNameView = (TextView) findViewById(R.id.book_name);
		mBookDateView = (TextView) findViewById(R.id.book_date);
		
		mRadioText = (RadioButton) findViewById(R.id.radioText);
		mRadioThumail = (RadioButton) findViewById(R.id.radioThumail);
		
		contents_item_list_view = (ListView) findViewById(R.id.list);
		thumb_grid_view = (GridView) findViewById(R.id.grid);
		
		mCloseView.setOnClickListener(this);
		
		// Both handlers react only when their button becomes checked, so the button being checked
		// decides whether the list or the grid is visible.
		mRadioText.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					contents_item_list_view.setVisibility(View.VISIBLE);
					thumb_grid_view.setVisibility(View.GONE);
				}
			}
		});
		mRadioThumail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					contents_item_list_view.setVisibility(View.GONE);
					thumb_grid_view.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Runs after the listeners are attached, so if the layout left it unchecked the list
		// starts visible and the grid starts gone.
		mRadioText.setChecked(true);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.book_menu_close:
			close();
			break;
		}
	}
	
	public void close(){
		// Prevents a second slide-out when the bar is already hidden.
		if(mCurrentMode == MODE.HIDE) return ;
		Animation anima = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_out);
		anima.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				// Content is hidden only once the slide-out finishes, so it stays drawn while
				// moving.
				mNavContent.setVisibility(View.GONE);
				mCurrentMode = MODE.HIDE ;
			}
		});
		this.startAnimation(anima);
	}
	
	public void show(){
		// Content must be visible before the slide-in starts, otherwise an empty panel would slide
		// in.
		mNavContent.setVisibility(View.VISIBLE);
		Animation anima = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_in);
		anima.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				mCurrentMode = MODE.SHOW;
			}
		});
		this.startAnimation(anima);
	}

	@Override
	public boolean onBackPressed() {
		// Returning false leaves the back press to the caller when the bar is not showing.
		if(mCurrentMode == MODE.HIDE)
			return false;
		close();
		return true;
	}
	
}
