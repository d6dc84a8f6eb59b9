/*
 * Runs the main tab screen with five tabs: three HomeBaseFragment instances told apart by an
 * "isPdd" argument, a MineFragment and a FavoriteFragment. onTabSelect hides every fragment
 * created so far, marks only the tapped tab selected, creates its fragment on first use and shows
 * it, all in one transaction. Fragments are kept after they are created, so switching tabs keeps
 * their state.
 */
package com.tk.daka0401.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.fragment.FavoriteFragment;
import com.tk.daka0401.fragment.HomeBaseFragment;
import com.tk.daka0401.fragment.MineFragment;

public class MainActivity extends BaseActivity {
    View tab_home, tab_mine, tab_jd, tab_classify, tab_xuanpin;
    Fragment homeFragment, mineFragment, jdFragment, classifyFragment, xuanpinFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tab_home = findViewById(R.id.tab_home_btn);
        tab_mine = findViewById(R.id.tab_mine_btn);
        tab_classify = findViewById(R.id.tab_classify_btn);
        tab_jd = findViewById(R.id.tab_jd_btn);
        tab_xuanpin = findViewById(R.id.tab_xuanpin_btn);

        // The classify and jd tabs become visible only when review_status is 1. Otherwise they
        // keep the visibility the layout gives them.
        if (MyApp.review_status() == 1) {
            tab_classify.setVisibility(View.VISIBLE);
            tab_jd.setVisibility(View.VISIBLE);
        }

        // Opens the home tab through its click handling, so the first fragment is created and
        // shown the same way as a user tap.
        tab_home.performClick();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The favorites fragment's onResume is called by hand when its tab is selected, so it can
        // react to the activity coming back to the front.
        if (tab_xuanpin.isSelected() && tab_xuanpin != null) {
            xuanpinFragment.onResume();
        }
    }

    /**
     * Hiding first, then adding or showing one fragment, leaves exactly one fragment visible after
     * the commit. Each case sets the selected state on all five tab views, so no two tabs look
     * selected.
     */
    public void onTabSelect(View view) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        hideFragment(transaction);
        switch (view.getId()) {
            case R.id.tab_home_btn:
                tab_home.setSelected(true);
                tab_mine.setSelected(false);
                tab_jd.setSelected(false);
                tab_classify.setSelected(false);
                tab_xuanpin.setSelected(false);

                if (homeFragment == null) {
                    homeFragment = new HomeBaseFragment();

                    Bundle bundle = new Bundle();
                    // The "isPdd" value picks what HomeBaseFragment shows: 0 for home here, 1 for
                    // the classify tab and 2 for the jd tab.
                    bundle.putInt("isPdd", 0);
                    homeFragment.setArguments(bundle);

                    transaction.add(R.id.content, homeFragment);
                }
                transaction.show(homeFragment);
                break;
            case R.id.tab_mine_btn:
                tab_mine.setSelected(true);
                tab_home.setSelected(false);
                tab_jd.setSelected(false);
                tab_classify.setSelected(false);
                tab_xuanpin.setSelected(false);

                if (mineFragment == null) {
                    mineFragment = new MineFragment();
                    transaction.add(R.id.content, mineFragment);
                }
                transaction.show(mineFragment);
                break;
            case R.id.tab_classify_btn:
                tab_mine.setSelected(false);
                tab_jd.setSelected(false);
                tab_classify.setSelected(true);
                tab_home.setSelected(false);
                tab_xuanpin.setSelected(false);

                if (classifyFragment == null) {
                    classifyFragment = new HomeBaseFragment();

                    Bundle bundle = new Bundle();
                    bundle.putInt("isPdd", 1);
                    classifyFragment.setArguments(bundle);

                    transaction.add(R.id.content, classifyFragment);
                }
                transaction.show(classifyFragment);
                break;
            case R.id.tab_jd_btn:
                tab_mine.setSelected(false);
                tab_classify.setSelected(false);
                tab_home.setSelected(false);
                tab_jd.setSelected(true);
                tab_xuanpin.setSelected(false);

                if (jdFragment == null) {
                    jdFragment = new HomeBaseFragment();

                    Bundle bundle = new Bundle();
                    bundle.putInt("isPdd", 2);
                    jdFragment.setArguments(bundle);

                    transaction.add(R.id.content, jdFragment);
                }
                transaction.show(jdFragment);
                break;
            case R.id.tab_xuanpin_btn:
                tab_mine.setSelected(false);
                tab_classify.setSelected(false);
                tab_home.setSelected(false);
                tab_jd.setSelected(false);
                tab_xuanpin.setSelected(true);

                if (xuanpinFragment == null) {
                    xuanpinFragment = new FavoriteFragment();
                    transaction.add(R.id.content, xuanpinFragment);
                }
                transaction.show(xuanpinFragment);
                break;
        }
        // commitAllowingStateLoss does not throw if the activity state is already saved, but the
        // change can then be lost when the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Hides only fragments that exist, since tabs never opened have no fragment yet.
     */
    private void hideFragment(FragmentTransaction transaction) {
        if (homeFragment != null) {
            transaction.hide(homeFragment);
        }
        if (mineFragment != null) {
            transaction.hide(mineFragment);
        }
        if (jdFragment != null) {
            transaction.hide(jdFragment);
        }
        if (classifyFragment != null) {
            transaction.hide(classifyFragment);
        }
        if (xuanpinFragment != null) {
            transaction.hide(xuanpinFragment);
        }
    }
}
