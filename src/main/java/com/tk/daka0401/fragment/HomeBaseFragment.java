/*
 * Builds the category tab strip and its pages once, in onActivityCreated, from the JSON kept in
 * the "config" preferences. tab_strip's children and the pages list are filled together by addTab,
 * so tab i always maps to pages.get(i). onClick uses that index to switch pages in the child
 * FragmentManager. added[i] records whether page i has been added, and current records which page
 * to hide on the next switch. After building, the first tab is selected by calling onClick on it
 * directly.
 */
package com.tk.daka0401.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One platform's home tab (argument isPdd: 0 Taobao, 1 PDD, 2 JD): a strip of category tabs
 * from the stored config and the selected category's page below it. For isPdd 0 the first page is HomeFragment, then a ListFragment per name in "classifies"; for 1 and 2 a
 * ListFragment per {"name","opt_id"} in "pdd_classifies"/"jd_classifies". Pages are child
 * fragments, made on first selection and then only hidden or shown.
 */
public class HomeBaseFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Taken from the isPdd argument; a missing key reads as 0.
     */
    protected int isPdd;
    protected LinearLayout tab_strip;
    /**
     * Kept in the same order as tab_strip's children; onClick depends on the index matching.
     */
    protected List<Fragment> pages = new ArrayList<>();
    protected boolean[] added;
    protected Fragment current;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_base, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isPdd = getArguments().getInt("isPdd");
        View view = getView();
        tab_strip = view.findViewById(R.id.tab_strip);

        // Any value other than 1 or 2 reads "classifies".
        String key = isPdd == 1 ? "pdd_classifies" : (isPdd == 2 ? "jd_classifies" : "classifies");
        JSONArray classifies;
        try {
            // A missing key reads as "[]"; JSON that fails to parse also gives an empty array, so
            // the screen still builds.
            classifies = new JSONArray(MyApp.context().getSharedPreferences("config", Context.MODE_PRIVATE).getString(key, "[]"));
        } catch (JSONException e) {
            classifies = new JSONArray();
        }
        if (isPdd == 0) {
            addTab("首页", new HomeFragment());
        }
        for (int i = 0; i < classifies.length(); i++) {
            Bundle bundle = new Bundle();
            bundle.putInt("isPdd", isPdd);
            String name;
            if (isPdd == 0) {
                name = classifies.optString(i);
                bundle.putString("classify", name);
            } else {
                JSONObject classify = classifies.optJSONObject(i);
                // Entries that are not objects are skipped, so there can be fewer tabs than array
                // entries.
                if (classify == null) {
                    continue;
                }
                name = classify.optString("name");
                // A missing opt_id is passed on as 0.
                bundle.putInt("opt_id", classify.optInt("opt_id"));
            }
            addTab(name, list(bundle));
        }
        // Without stored categories the platform still gets its whole list.
        if (pages.isEmpty()) {
            Bundle bundle = new Bundle();
            bundle.putInt("isPdd", isPdd);
            addTab("全部", list(bundle));
        }
        // Example: isPdd 1 with "[]" stored gives only the "全部" tab, so the strip is hidden. isPdd
        // 0 with nothing stored gives only HomeFragment.
        if (pages.size() == 1) {
            view.findViewById(R.id.tab_scroll).setVisibility(View.GONE);
        }
        // Must be sized after every tab exists and before the first onClick, which reads it.
        added = new boolean[pages.size()];
        // pages is never empty at this point, so child 0 exists.
        onClick(tab_strip.getChildAt(0));
    }

    private Fragment list(Bundle bundle) {
        ListFragment fragment = new ListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    private void addTab(String name, Fragment page) {
        TextView tv = new TextView(getActivity());
        tv.setText(name);
        tv.setTextColor(getResources().getColorStateList(R.color.tab_btn));
        tv.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // Padding is in raw pixels, while the text size above is in dp.
        tv.setPadding(25, 0, 25, 0);
        tv.setGravity(Gravity.CENTER);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        tv.setOnClickListener(this);
        tab_strip.addView(tv);
        pages.add(page);
    }

    @Override
    public void onClick(View v) {
        int index = tab_strip.indexOfChild(v);
        // Views that are not in the strip, or null, give -1 and are ignored.
        if (index < 0) {
            return;
        }
        for (int i = 0; i < tab_strip.getChildCount(); i++) {
            tab_strip.getChildAt(i).setSelected(i == index);
        }
        Fragment page = pages.get(index);
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (current != null) {
            // Tapping the tab that is already shown hides and shows the same page in one
            // transaction, so it stays visible.
            transaction.hide(current);
        }
        if (!added[index]) {
            // Each page is added only on its first selection; after that it is only hidden or
            // shown, so it keeps its state and data.
            transaction.add(R.id.tab_content, page);
            added[index] = true;
        }
        transaction.show(page);
        // Lets a click that arrives after the state was saved commit without throwing; the change
        // may then be lost on restore.
        transaction.commitAllowingStateLoss();
        current = page;
    }
}
