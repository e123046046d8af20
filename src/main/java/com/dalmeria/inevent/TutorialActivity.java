/*
 * First-run tutorial: a few plain pages in a pager. Next walks the pages; Skip, or Next on the
 * last page, records that the tutorial was seen and opens MainActivity, which stops routing here
 * from then on. The flag is kept in MainActivity's preferences file, which signing out does not
 * clear.
 */
package com.dalmeria.inevent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dalmeria.inevent.helper.ToolbarActivity;

public class TutorialActivity extends ToolbarActivity {

	private static final String KEY_SEEN = "tutorialSeen";

	// Each page is an icon glyph, a title and a text.
	private static final int[][] PAGES = {
			{ R.string.md_event, R.string.tutorial_title_events, R.string.tutorial_text_events },
			{ R.string.md_event_note, R.string.tutorial_title_schedule, R.string.tutorial_text_schedule },
			{ R.string.md_people, R.string.tutorial_title_people, R.string.tutorial_text_people }
	};

	private ViewPager pager;
	private Button buttonNext;

	/**
	 * True until the tutorial has been finished or skipped once.
	 */
	public static boolean isFirstTime(Context context) {
		return !context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_SEEN, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		pager = (ViewPager) findViewById(R.id.tutorialPager);
		buttonNext = (Button) findViewById(R.id.buttonTutorialNext);

		pager.setAdapter(new TutorialPagerAdapter());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateNextButton();
			}
		});
		updateNextButton();

		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (pager.getCurrentItem() < PAGES.length - 1) {
					pager.setCurrentItem(pager.getCurrentItem() + 1);
				} else {
					finishTutorial();
				}
			}
		});

		findViewById(R.id.buttonTutorialSkip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishTutorial();
			}
		});
	}

	private void updateNextButton() {
		buttonNext.setText(pager.getCurrentItem() < PAGES.length - 1 ? R.string.buttonNext : R.string.tutorial_start);
	}

	private void finishTutorial() {
		getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_SEEN, true).commit();
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	private class TutorialPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return PAGES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(container.getContext()).inflate(R.layout.page_tutorial, container, false);
			((TextView) page.findViewById(R.id.tutorialIcon)).setText(PAGES[position][0]);
			((TextView) page.findViewById(R.id.tutorialTitle)).setText(PAGES[position][1]);
			((TextView) page.findViewById(R.id.tutorialText)).setText(PAGES[position][2]);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
