/*
 * Shows the worker's record as two swipeable tabs, one for personal data and one for documents.
 * onCreate builds parallel lists of fragments and titles and hands both to the pager adapter. It
 * then links the TabLayout to the ViewPager, so the tabs take their labels from getPageTitle.
 */
package vigilant.com.horariopersonal;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import vigilant.com.horariopersonal.fragments.FragmentDocumentos;
import vigilant.com.horariopersonal.fragments.FragmentFicha;

public class FichaOperario extends AppCompatActivity {

    private PagerAdapter pagerAdapter;
    private ArrayList<Fragment> fragments;
    private ArrayList<String> titulos;
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ficha_operario);

        // The two lists are indexed together: entry i of fragments must match title i, or tab
        // labels are wrong or getPageTitle throws.
        fragments = new ArrayList<>();
        titulos = new ArrayList<>();

        fragments.add(new FragmentFicha());
        titulos.add("Mis Datos");

        fragments.add(new FragmentDocumentos());
        titulos.add("Mis Documentos");
        
        mPager = findViewById(R.id.pager);
        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager(), fragments, titulos);
        mPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Called after setAdapter so the tabs are created from the adapter's pages and titles.
        tabLayout.setupWithViewPager(mPager);
    }
    /**
     * Holds the same list instances as the activity; getItem returns the fragment already built in
     * onCreate rather than creating a new one.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

        private ArrayList<Fragment> fragments;
        private ArrayList<String> titulos;

        public ScreenSlidePagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<String> titulos) {
            super(fm);
            this.fragments = fragments;
            this.titulos = titulos;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // The page count comes from fragments alone, so titulos must be at least as long.
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titulos.get(position);
        }
    }
}
