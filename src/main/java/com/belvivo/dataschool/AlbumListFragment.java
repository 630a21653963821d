/*
 * Lists the album folders of the currently selected class, loaded through ApiClient with request
 * code 10 and refreshed by pull-to-refresh. loadAlbums uses the loading flag to block overlapping
 * requests, and the reply clears that flag. The reply replaces the adapter's folders and toggles
 * the empty-state view. Tapping a folder opens AlbumFolderFragment on the back stack, with the
 * folder's id, name and image count as arguments.
 */
package com.belvivo.dataschool;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivo.dataschool.common.CommonFragment;
import com.belvivo.dataschool.common.ServerResponse;
import com.belvivo.dataschool.data.AlbumFolder;
import com.belvivo.dataschool.utils.ApiClient;
import com.belvivo.dataschool.utils.AppStorage;
import com.belvivo.dataschool.utils.Logger;
import com.belvivo.dataschool.yizhouxiaoxue.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumListFragment extends CommonFragment implements
		AdapterView.OnItemClickListener {
	private static final String LOG_TAG = AlbumListFragment.class.getSimpleName();
	private SwipeRefreshLayout refreshLayout;
	private ListView listView = null;
	private AlbumListAdapter albumAdapter= null;
	private View noDataView = null;
	/**
	 * True while a folder request is outstanding. It is set in loadAlbums and cleared only by the
	 * code-10 reply, on success and error alike.
	 */
	private boolean loading;
	
	private void loadAlbums()
	{
		if(loading) return;
		loading = true;

		// The spinner is started through post, so the change runs later from the UI thread's
		// queue, including when loadAlbums is called from onCreateView.
		refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

		// The class name is read at the stored class index in the school profile's class list; an
		// index outside that list throws here.
		String className = AppStorage.getSchoolProfile(getActivity()).getClasses()
				.get(AppStorage.getClassIndex(getActivity())).getClassName();
		
		ApiClient client = new ApiClient(getActivity());
		// 10 is the request code that onMessageReceived matches.
		client.getAlbumFolderList(handler, 10, ++requestCount,className,0,200);
	}

	private void adjustLayout()
	{
		int basewidth = 720;
		
		int width = 0;
		int height = 0;
		// no data textView
		adaptView(basewidth,rootView, R.id.no_data_textView, width,height, 20,0, 20,0, 0,0, 0,0);
		adaptTextView(basewidth,rootView, R.id.no_data_textView, 45,null);
		// no data imageView
		adaptView(basewidth,rootView, R.id.no_data_imageView, 258,238, 20,0, 20, 20, 0,0, 0,0);
	}
	
	@Override
	public void onMessageReceived(Message msg,ServerResponse response) {
		switch(msg.what){
		case 10:
			loading = false;
			// The list is replaced only on code 10000, and a null body gives an empty list.
			// Otherwise the old list stays and the server's message is shown. Either way the
			// spinner stops and the empty view follows the adapter's count.
			if(response.getErrorCode() == 10000){
				try{
					JSONArray array = response.getBodyArray();
					
					ArrayList<AlbumFolder> entries = new ArrayList<AlbumFolder>();
					if(array != null) {
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							AlbumFolder item = new AlbumFolder(obj);
							entries.add(item);
						}
					}
					albumAdapter.setFolders(entries);
				}
				catch(JSONException ex)
				{
					ex.printStackTrace();
				}
			}
			else{
				showMessageDialog(response.getErrorMessage());
			}
			refreshLayout.setRefreshing(false);
			noDataView.setVisibility(albumAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_album, container, false);
		
		noDataView = findView(R.id.no_data_container);
		
		refreshLayout = (SwipeRefreshLayout) findView(R.id.swipelayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
				Logger.logWarn(LOG_TAG,"onRefresh");
            	loadAlbums();
            }
        });
		
		listView = (ListView) findView(R.id.albumlist);
		
		String title = getString(R.string.title_class_album);
		setTitleBar(true, title, null);
		
		// The adapter outlives the view, so returning from AlbumFolderFragment reuses the loaded
		// folders, and only an empty adapter triggers a request.
		if(albumAdapter == null){
			albumAdapter = new AlbumListAdapter(getActivity(),null);
		}
		listView.setAdapter(albumAdapter);
		listView.setOnItemClickListener(this);
		if(albumAdapter.getCount() == 0){
			noDataView.setVisibility(View.VISIBLE);
			loadAlbums();
		}
		else {
			noDataView.setVisibility(View.GONE);
		}
		
		adjustLayout();
		
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		AlbumFolder album = (AlbumFolder) adapterView.getItemAtPosition(i);
		
		Bundle args = new Bundle();
		args.putString("albumRefId", album.getAlbumRefId());
		args.putString("albumName", album.getAlbumName());
		// AlbumFolderFragment sizes its first thumbnail request from number, asking for number+1
		// items.
		args.putInt("number", album.getNumber());
		
		AlbumFolderFragment fragment = new AlbumFolderFragment();
		fragment.setArguments(args);

		getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_main, fragment)
                .addToBackStack(album.getAlbumName())
                .commit();
	}

	private class AlbumListAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		ArrayList<AlbumFolder> folders;

		public AlbumListAdapter(Context context, ArrayList<AlbumFolder> array) {
			inflater = LayoutInflater.from(context);
			folders = array;
		}

		public void setFolders(ArrayList<AlbumFolder> array)
		{
			// Swaps in the new list, then empties the old one. A caller must pass a new list, as
			// onMessageReceived does; passing the current list would clear the new data as well.
			ArrayList<AlbumFolder> oldFolders = folders;
			folders = array;
			if(oldFolders != null)
			{
				oldFolders.clear();
			}
			this.notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			if (folders == null) {
				return 0;
			}
			return folders.size();
		}

		@Override
		public Object getItem(int position) {
			return folders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View cellView = convertView;
			AlbumViewHolder holder = null;
			// The holder and the sizing are set up only for newly inflated cells. Recycled cells
			// keep them, and only the text and image are rebound below.
			if (cellView == null) {
				cellView = inflater.inflate(R.layout.cell_album, parent, false);

				holder = new AlbumViewHolder();
				holder.titleView = (TextView) cellView
						.findViewById(R.id.title);
				holder.summaryView = (TextView) cellView
						.findViewById(R.id.content);
				holder.thumbView = (SimpleDraweeView) cellView
						.findViewById(R.id.thumbnail);

				adaptView(720,cellView,R.id.thumbnail,120,120,20,0,20,0,0,0,0,0);
				adaptTextView(720,cellView,R.id.title,32,null);
				adaptTextView(720,cellView,R.id.content,26,null);
				adaptView(720,cellView,R.id.content,0,0,0,10,0,0,0,0,0,0);
				adaptView(720,cellView,R.id.right_arrow_imageView,18,33,20,0,20,0,0,0,0,0);

				ViewGroup.LayoutParams layoutParams = cellView.getLayoutParams();
				// Row height is 170 on the 720-wide base, converted to pixels by designToPx.
				layoutParams.height = designToPx(getResources(),170,720);
				cellView.setLayoutParams(layoutParams);
				
				cellView.setTag(holder);
			} else {
				holder = (AlbumViewHolder) cellView.getTag();
			}

			AlbumFolder folder = folders.get(position);
			holder.titleView.setText(folder.getAlbumName());
			holder.summaryView.setText(String.format(AlbumListFragment.this.getString(R.string.folderlist_summary),folder.getNumber()));

			// The SimpleDraweeView loads the thumbnail itself from the parsed URI.
			Uri uri = Uri.parse(folder.getThumbnail());
			holder.thumbView.setImageURI(uri);

			return cellView;
		}

		public class AlbumViewHolder{
			TextView titleView;
			TextView summaryView;
			SimpleDraweeView thumbView;
		}
	}
}
