package i1;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager adapter over the pages of a TabPagerBuilder; each page's fragment is created up front.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

	private final TabPagerBuilder.Pages pages;
	private final List<Fragment> fragments = new ArrayList<>();

	public TabPagerAdapter(FragmentManager fragmentManager, TabPagerBuilder.Pages pages) {
		super(fragmentManager);
		this.pages = pages;
		for (Class<? extends Fragment> fragmentClass : pages.classes)
			fragments.add(Fragment.instantiate(pages.context, fragmentClass.getName()));
	}

	public Fragment getPage(int position) {
		return fragments.get(position);
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return pages.context.getString(pages.titles.get(position));
	}
}
