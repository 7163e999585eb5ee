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
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        Logger.debug("TabPagerAdapter");
    }

    @Override
    public synchronized Fragment getItem(int position){
        Logger.debug("GET ITEM FRAGMENT : "+position);

        switch (position) {
                case 0:
                    if(Multi_Dex.groupListFragment == null){
                    	Multi_Dex.groupListFragment = new GroupListFragment();
                    }        
                    
                    return Multi_Dex.groupListFragment;
                
                case 1:
                	if(Multi_Dex.roomListFragment == null){
                		Multi_Dex.roomListFragment = new RoomListFragment();
                	}
                	return Multi_Dex.roomListFragment;

                case 2:
                	if(Multi_Dex.deptListFragment == null){
                		Multi_Dex.deptListFragment = new DeptListFragment();
                	}
 
                    return Multi_Dex.deptListFragment;
                case 3:
                	
			        if(Multi_Dex.settingFragment== null ){
					  Multi_Dex.settingFragment = new SettingFragment();
			        }
			       return Multi_Dex.settingFragment;
                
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
        return POSITION_NONE;
    }

}
