/*
 * Shows the analog output configurations as swipeable tabs and relays requests from the tab pages
 * to the dialog. The pages come from this fragment's child fragment manager, so they reach it
 * through getParentFragment. It reaches AnalogConfigurationDialogFragment the same way.
 */
package com.bravotra.iOne.dialogs.analogConfiguration;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bravotra.iOne.R;
import com.bravotra.iOne.accessories.analogConfiguration.AnalogConfigurationData;
import com.bravotra.iOne.dialogs.WizardDialogFragmentContent;
import com.bravotra.iOne.dialogs.analogConfiguration.uiUtils.SlidingTabLayout;

import java.util.ArrayList;

public class AnalogConfigurationMainView extends WizardDialogFragmentContent {

    private static String TAG = "AnalogConfigurationMainView";
    private ArrayList<AnalogConfigurationData> data;
    private ViewPager mViewPager;


    /**
     * Must be called before onCreateView, which hands this list to the pager adapter.
     */
    public void setData( ArrayList<AnalogConfigurationData> data )
    {
        this.data = data;
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {

        // Inflate the layout with the tab pager
        View view = inflater.inflate( R.layout.analog_configuration_main_view, container, false );

        AnalogConfigurationCollectionAdapter mPagerAdapter =
                new AnalogConfigurationCollectionAdapter( getChildFragmentManager(), data );
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mViewPager.setAdapter( mPagerAdapter );
        SlidingTabLayout mTabs = (SlidingTabLayout) view.findViewById(R.id.sliding_tab_layout);
        // The tab strip takes its titles from the adapter's page titles, one per output.
        mTabs.setViewPager(mViewPager);

        return view;
    }

    /**
     * position is the page's one-based output number; both values pass unchanged to the dialog.
     */
    public void modifyEndpoint( int endpointIndex, int position ){
        Log.d( TAG, "modify endpoint screen");
        ((AnalogConfigurationDialogFragment)getParentFragment()).startEndpointModify( endpointIndex, position );
    }

    public void dismissDialog(){
        ((AnalogConfigurationDialogFragment)getParentFragment()).dismiss();
    }


}
