/*
 * Plain framework Fragment base; subclasses store each request they start in apiAsyncTask.
 */
package com.tk.daka0401.fragment;

import android.app.Fragment;

import com.tk.daka0401.utils.ApiAsyncTask;

/**
 * Base for the app's framework fragments. Holds only the most recent request.
 */
public class BaseFragment extends Fragment {
    protected ApiAsyncTask apiAsyncTask;
}
