package app.chat.list;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.belrazo.eztalk.common.util.Multi_Dex;

import java.util.ArrayList;

import app.grouplist.DeptListFragment;
import app.grouplist.GroupListFragment;
import app.grouplist.RoomListFragment;
import app.grouplist.SettingFragment;
import app.security.Logger;

/**
 * Tab pager with four fixed tabs. Each fragment is cached in a static Multi_Dex field, so every
 * adapter instance returns the same fragment objects.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments = null;

    public TabPagerAdapter(FragmentManager fm) {
        super(fm, 1);
        Logger.debug("TabPagerAdapter");
    }

    @Override
    public synchronized Fragment getItem(int position){
        Logger.debug("GET ITEM FRAGMENT : "+position);

        switch (position) {
                case 0:
                    if(Multi_Dex.profileManager == null){
                    	Multi_Dex.profileManager = new GroupListFragment();
                    }        
                    
                    return Multi_Dex.profileManager;
                
                case 1:
                	if(Multi_Dex.notificationManager == null){
                		Multi_Dex.notificationManager = new RoomListFragment();
                	}
                	return Multi_Dex.notificationManager;

                case 2:
                	if(Multi_Dex.chatManager == null){
                		Multi_Dex.chatManager = new DeptListFragment();
                	}
 
                    return Multi_Dex.chatManager;
                case 3:
                	
			        if(Multi_Dex.serviceManager== null ){
					  Multi_Dex.serviceManager = new SettingFragment();
			        }
			       return Multi_Dex.serviceManager;
                
                default:
                    return null;
        }
    }

    // 탭 개수
    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public int getItemPosition(Object object) {
        return -2;
    }

}
