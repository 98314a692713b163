/*
 * Shows a tabbed attendance-statistics screen: a ViewPager holding one fragment per label in
 * title, with a TabLayout tied to it. Each fragment gets its label as a title argument.
 */
package cn.elnevo.rtoaapp.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.elnevo.rtoaapp.R;
import cn.elnevo.rtoaapp.adapter.FragmentAdapter;
import cn.elnevo.rtoaapp.fragment.AttendanceMy;
import cn.elnevo.rtoaapp.fragment.AttendanceToday;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class AttendanceTotalActivity extends AppCompatActivity {
    /**
     * One label is listed, so only the first fragment is built. The switch covers indexes 0 to 2;
     * a label past the third would get a tab title but no fragment.
     */
    private String[] title={"我的考勤"};
    private List<Fragment> fragmentList;
    private List<String> mTitles;
    private ViewPager pager;
    private TabLayout tabLayout;
    private FragmentAdapter fragmentAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendanc_total);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!=null){
            // 标题为页面具体名称
            actionBar.setTitle("考勤统计");
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        initView();
    }

    // 监听返回键
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * fragmentList and mTitles grow in step, so index i in each belongs to the same tab.
     */
    private void initView(){
        pager=findViewById(R.id.page);
        tabLayout=findViewById(R.id.tab_layout);
        fragmentList=new ArrayList<>();
        mTitles=new ArrayList<>();
        for (int i=0;i<title.length;i++){
            switch (i){
                case 0:
                    AttendanceMy appFragment0=new AttendanceMy();
                    Bundle bundle0=new Bundle();
                    bundle0.putString("title",title[i]);
                    appFragment0.setArguments(bundle0);
                    fragmentList.add(appFragment0);
                    break;
                case 1:
                    AttendanceToday appFragment1=new AttendanceToday();
                    Bundle bundle1=new Bundle();
                    bundle1.putString("title",title[i]);
                    appFragment1.setArguments(bundle1);
                    fragmentList.add(appFragment1);
                    break;
                case 2:
                    AttendanceToday appFragment2=new AttendanceToday();
                    Bundle bundle2=new Bundle();
                    bundle2.putString("title",title[i]);
                    appFragment2.setArguments(bundle2);
                    fragmentList.add(appFragment2);
                    break;
            }
            mTitles.add(title[i]);
        }
        // The adapter must be attached to the pager before setupWithViewPager, which builds the
        // tabs from the pager's pages.
        fragmentAdapter=new FragmentAdapter(getSupportFragmentManager(),fragmentList,mTitles);
        pager.setAdapter(fragmentAdapter);
        tabLayout.setupWithViewPager(pager);
    }
}
