/*
 * Builds the main screen as a TabHost with one tab per entry of three parallel arrays: the
 * fragment class, the icon and the label. TabManager attaches each tab's fragment to
 * R.id.realtabcontent. The opening tab comes from the intent extra "id", or is 0 when there is
 * none. Other fragments switch screens by these tab positions, so the array order is shared state.
 */
package tw.com.belranor.mommyjob;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class MainActivity extends FragmentActivity {

	private LayoutInflater layoutInflater;

	/**
	 * Index i here, in mImageViewArray and in mTextviewArray must describe the same tab. Index
	 * also calls setCurrentTab with these positions.
	 */
	private Class fragmentArray[] = { Index.class, WebList.class,
			Contact.class, Navigation.class, Messages.class, News.class,
			Member.class, FBActivity.class, WebActivity.class,
			ProductsFragment.class, CartProductsActivity.class,
			ShopRecordList.class, ProductDetailActivity1.class,
			MessageAddControlActivity.class, Seo.class, keywordlistview.class };

	private int[] mImageViewArray = { R.drawable.home, R.drawable.services,
			R.drawable.contact, R.drawable.map, R.drawable.discuss,
			R.drawable.news, R.drawable.member, R.drawable.fb, R.drawable.web,
			R.drawable.shop, R.drawable.cart, R.drawable.record,
			R.drawable.btn_shop, R.drawable.btn_discuss, R.drawable.btn_seo,
			R.drawable.keyword };

	/**
	 * The labels are also the tab spec tags given to newTabSpec.
	 */
	private String[] mTextviewArray = { "滑動選單", "服務項目", "聯絡我們", "導航", "討論區",
			"最新消息", "會員", "FB", "網站", "商品", "購物車", "消費紀錄", "商品明細",
			"定位發文", "SEO", "關鍵字" };

	private TabHost mTabHost;
	private TabManager mTabManager;

	Bundle bundle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bottom_tabs);
		bundle = getIntent().getExtras();
		initView();
	}

	private void initView() {
		int count = fragmentArray.length;
		layoutInflater = LayoutInflater.from(this);

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		// realtabcontent is the container that LoginActivity also adds RegisterActivity into.
		mTabManager = new TabManager(this, mTabHost, R.id.realtabcontent);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels;
		getSharedPreferences("cart", MODE_PRIVATE);

		for (int i = 0; i < count; i++) {
			mTabManager.addTab(mTabHost.newTabSpec(mTextviewArray[i])
					.setIndicator(getTabItemView(i)), fragmentArray[i], null);
			// getChildTabViewAt(i) is valid here because addTab has just created tab i.
			mTabHost.getTabWidget().getChildTabViewAt(i)
					.setBackgroundResource(R.drawable.selector_tab_background);

			// With more than four tabs, each tab is at least a quarter of the screen wide. On a
			// 1080 px screen that is 270 px, so sixteen tabs need 4320 px.
			if (count > 4) {
				mTabHost.getTabWidget().getChildTabViewAt(i)
						.setMinimumWidth(screenWidth / 4);
			}
		}

		// Tabs exist only once added, so the tab named by the intent is selected after the loop.
		if (bundle != null && bundle.containsKey("id")) {
			System.out.println("=====" + bundle.getInt("id"));

			// The "id" extra is a tab position, so it follows the order of fragmentArray.
			mTabHost.setCurrentTab(bundle.getInt("id"));
		} else {
			mTabHost.setCurrentTab(0);
		}
	}

	/**
	 * The indicator is inflated without a parent. The icon and label come from the arrays at the
	 * same index, with the label in 16 sp text.
	 */
	private View getTabItemView(int index) {
		View view = layoutInflater.inflate(R.layout.tab_item_view, null);

		ImageView imageView = (ImageView) view.findViewById(R.id.imageview);
		imageView.setImageResource(mImageViewArray[index]);

		TextView textView = (TextView) view.findViewById(R.id.textview);
		textView.setText(mTextviewArray[index]);
		textView.setTextSize(16);
		return view;
	}

}
