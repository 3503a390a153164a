/*
 * Inflates the placeholder layout as this fragment's view, then, once the host activity has been
 * created, passes the app page id constant to the inherited loadTheme.
 */
package com.obberex.mhc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obberex.bscmobilehealth.R;
import com.obberex.mhc.helpers.Constants;

/**
 * Fragment showing the placeholder layout
 */
public class PlaceholderFragment extends MhcFragment
{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View rootView = inflater.inflate(R.layout.placeholder_layout, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		String type = Constants.APP_PAGEID;
		loadTheme(type);
	}
}
