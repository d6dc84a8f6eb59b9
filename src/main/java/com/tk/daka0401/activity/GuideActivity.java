/*
 * Shows a swipeable intro of three full-bleed images. Tapping the last image sets a "launch" flag
 * in the "common" preferences, starts MainActivity and closes this screen. showBanners sizes the
 * pager from the screen width, builds the image views into bannerViews and then notifies the inner
 * PagerAdapter, which serves those same views by position.
 */
package com.tk.daka0401.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;

import java.util.ArrayList;

public class GuideActivity extends BaseActivity implements View.OnClickListener
{
	protected ViewPager bannersViewPager;
	protected BannersAdapter bannersAdapter;
	protected ArrayList<View> bannerViews = new ArrayList<>();

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		bannersViewPager = findViewById(R.id.banners);
		bannersAdapter = new BannersAdapter();
		bannersViewPager.setAdapter(bannersAdapter);
		showBanners();
	}

	private void showBanners()
	{
		ViewGroup.LayoutParams params = bannersViewPager.getLayoutParams();
		params.width = MyApp.width;
		// The pager height is a fixed multiple of the width, cut down to an int; for example, a
		// width of 1080 gives a height of 1920.
		params.height = (int) (MyApp.width * 1.7786666666666666);
		bannersViewPager.setLayoutParams(params);
		ViewPager.LayoutParams viewPager_params = new ViewPager.LayoutParams();
		viewPager_params.width = ViewPager.LayoutParams.MATCH_PARENT;
		viewPager_params.height = ViewPager.LayoutParams.MATCH_PARENT;

		ImageView imageView;

		imageView = new ImageView(this);
		imageView.setImageResource(R.mipmap.guide01);
		imageView.setLayoutParams(viewPager_params);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		bannerViews.add(imageView);

		imageView = new ImageView(this);
		imageView.setImageResource(R.mipmap.guide02);
		imageView.setLayoutParams(viewPager_params);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		bannerViews.add(imageView);

		imageView = new ImageView(this);
		imageView.setImageResource(R.mipmap.guide03);
		imageView.setLayoutParams(viewPager_params);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		// Only the third image listens for clicks, so the first two pages can only be swiped past.
		imageView.setOnClickListener(this);
		bannerViews.add(imageView);

		bannersAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v)
	{
		SharedPreferences sharedPreferences = MyApp.context().getSharedPreferences("common", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// apply() writes the flag asynchronously; the next activity starts without waiting for the
		// write to finish.
		editor.putBoolean("launch", true);
		editor.apply();

		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private class BannersAdapter extends PagerAdapter
	{

		@Override
		public int getCount()
		{
			return bannerViews.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
								Object object)
		{
			// The bounds check skips removal for a position that is no longer in the list instead
			// of throwing.
			if (bannerViews.size() > position)
				container.removeView(bannerViews.get(position));
		}

		@Override
		public void finishUpdate(ViewGroup container)
		{
			super.finishUpdate(container);
		}

		@Override
		public int getItemPosition(Object object)
		{
			return super.getItemPosition(object);
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return super.getPageTitle(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			View view = bannerViews.get(position);
			// A View can have only one parent, so a view still attached elsewhere is detached
			// first; adding it otherwise would throw.
			if (view.getParent() != null)
			{
				ViewGroup viewGroup = (ViewGroup) view.getParent();
				viewGroup.removeView(view);
			}
			container.addView(view);

			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// Each page object is the view itself, so an identity check is enough to match a view
			// to its page.
			return view == object;
		}
	}
}
