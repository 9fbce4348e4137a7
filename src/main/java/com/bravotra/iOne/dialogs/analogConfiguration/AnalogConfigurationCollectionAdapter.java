/*
 * Shows one analog output's configuration per pager page, numbering pages from one. Each page is a
 * new AnalogConfigurationCollectionItem holding that list entry, and the page count follows the
 * list size, so the list must be non-null before the pager asks for pages.
 */
package com.bravotra.iOne.dialogs.analogConfiguration;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bravotra.iOne.accessories.analogConfiguration.AnalogConfigurationData;

import java.util.ArrayList;

public class AnalogConfigurationCollectionAdapter extends FragmentStatePagerAdapter {

    ArrayList<AnalogConfigurationData> configurations;

    public AnalogConfigurationCollectionAdapter( FragmentManager fragmentManager, ArrayList<AnalogConfigurationData> configurations){
        super(fragmentManager);
        this.configurations = configurations;
    }

    @Override
    public Fragment getItem(int position) {
        AnalogConfigurationCollectionItem tabPage = new AnalogConfigurationCollectionItem();
        tabPage.setData( configurations.get(position) );
        // Pages get a one-based number: position 0 becomes output 1, matching the title "mA Output
        // 1".
        tabPage.setPosition( position + 1 );
        return tabPage;
    }

    @Override
    public int getCount() {
        return configurations.size();
    }

    @Override
    public CharSequence getPageTitle(int pos){
        return "mA Output " + (pos+1);
    }
}
