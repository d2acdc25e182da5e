/*
 * Home screen fragment whose eight buttons switch the host activity's TabHost to other tabs. Tab
 * positions follow the fragment order in MainActivity. For example, 1 is WebList, 6 is Member and
 * 8 is WebActivity.
 */
package tw.com.belranor.mommyjob;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;

public class Index extends Fragment {

	Button btnServices, btnNavigation, btnContact, btnDiscuss, btnMember, btnNews, btnFb, btnWebsite;
	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_main, container, false);
		setComponent();
		return view;
	}

	public void setComponent() {
		// The services button uses the id R.id.web; onClick matches that id to tab 1.
		btnServices = (Button) view.findViewById(R.id.web);
		btnNavigation = (Button) view.findViewById(R.id.navigation);
		btnContact = (Button) view.findViewById(R.id.contact);
		btnDiscuss = (Button) view.findViewById(R.id.discuss);
		btnMember = (Button) view.findViewById(R.id.member);
		btnNews = (Button) view.findViewById(R.id.news);
		btnFb = (Button) view.findViewById(R.id.fb);
		btnWebsite = (Button) view.findViewById(R.id.web57);
		btnServices.setOnClickListener(mylistener);
		btnNavigation.setOnClickListener(mylistener);
		btnContact.setOnClickListener(mylistener);
		btnDiscuss.setOnClickListener(mylistener);
		btnMember.setOnClickListener(mylistener);
		btnNews.setOnClickListener(mylistener);
		btnFb.setOnClickListener(mylistener);
		btnWebsite.setOnClickListener(mylistener);

	}

	/**
	 * A single listener serves all eight buttons and picks the target by view id.
	 */
	View.OnClickListener mylistener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The TabHost belongs to the host activity, so it is looked up on each click, not
			// kept.
			TabHost tabHost = (TabHost) getActivity().findViewById(
					android.R.id.tabhost);
			// Ids that are not listed fall through and leave the current tab unchanged.
			switch (v.getId()) {
			case R.id.web:
				tabHost.setCurrentTab(1);
				break;
			case R.id.navigation:
				tabHost.setCurrentTab(3);
				break;
			case R.id.contact:
				tabHost.setCurrentTab(2);
				break;
			case R.id.discuss:
				tabHost.setCurrentTab(4);
				break;
			case R.id.member:
				tabHost.setCurrentTab(6);
				break;
			case R.id.news:
				tabHost.setCurrentTab(5);
				break;
			case R.id.fb:
				tabHost.setCurrentTab(7);
				break;
			case R.id.web57:
				tabHost.setCurrentTab(8);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
}
