package com.tk.daka0401.activity;

/**
 * The shop page screen (opened from the detail screens): the same web screen as WebActivity.
 */
public class Web2Activity extends WebActivity {
}
