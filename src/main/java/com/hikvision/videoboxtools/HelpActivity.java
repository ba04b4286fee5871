/*
 * Shows three help pictures as swipeable pages and closes when the close control is tapped.
 */
package com.hikvision.videoboxtools;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.hikvision.videoboxtools.adapter.ImagePageAdapter;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends Activity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        initView();
    }

    private void initView() {
        findViewById(R.id.close).setOnClickListener(this);
        ViewPager mViewPager = (ViewPager) this.findViewById(R.id.guide_layout);
        ImagePageAdapter mAdapter = new ImagePageAdapter(this);
        List<Integer> ids = new ArrayList<Integer>();
        ids.add(R.drawable.help_image_01);
        ids.add(R.drawable.help_image_02);
        ids.add(R.drawable.help_image_03);
        // Pages appear in the order the drawable ids were added.
        mAdapter.setPageIds(ids);
        mViewPager.setAdapter(mAdapter);
    }

    @Override
    public void onClick(android.view.View v) {
        // Only the close view is wired to this listener, so any click here ends the screen.
        finish();
    }
}
