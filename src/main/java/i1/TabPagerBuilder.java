package i1;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the pages (title resource and fragment class) of a TabPagerAdapter.
 */
public class TabPagerBuilder {

	/** The collected pages. */
	public static class Pages {
		final Context context;
		final List<Integer> titles = new ArrayList<>();
		final List<Class<? extends Fragment>> classes = new ArrayList<>();

		Pages(Context context) {
			this.context = context;
		}
	}

	private final Pages pages;

	private TabPagerBuilder(Context context) {
		pages = new Pages(context);
	}

	public static TabPagerBuilder with(Context context) {
		return new TabPagerBuilder(context);
	}

	public TabPagerBuilder add(int titleRes, Class<? extends Fragment> fragmentClass) {
		pages.titles.add(titleRes);
		pages.classes.add(fragmentClass);
		return this;
	}

	public Pages create() {
		return pages;
	}
}
