/*
 * Shows the podcast episode list and keeps it in step with the feed, the audio player and the
 * user's sign-in state. Episodes come from the EpisodeManager singleton; when that list is empty,
 * or on pull-to-refresh, DownloadXmlTask parses the feed off the UI thread, saves any longer
 * result through the manager and rebinds EpisodeListAdapter. The fragment is retained, so onCreate
 * runs once while onAttach and onCreateView repeat for each new activity. Between onResume and
 * onPause it binds AudioPlayerService and listens for local broadcasts. Comment counts arrive as
 * Handler messages in handleMessage, and taps and player status go to the host activity through
 * CallbackInterface.
 */
package com.elnerel.edl.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.elnerel.edl.R;
import com.elnerel.edl.activities.AboutActivity;
import com.elnerel.edl.activities.SettingsActivity;
import com.elnerel.edl.activities.SigninActivity;
import com.elnerel.edl.adapters.EpisodeListAdapter;
import com.elnerel.edl.constants.Helper;
import com.elnerel.edl.controller.CommentsManager;
import com.elnerel.edl.controller.EpisodeManager;
import com.elnerel.edl.interfaces.CallbackInterface;
import com.elnerel.edl.models.Episode;
import com.elnerel.edl.services.AudioPlayerService;
import com.elnerel.edl.util.XMLFetcher;

import java.util.ArrayList;

/**
 * Implements Handler.Callback so that mHandler, passed to CommentsManager, delivers its replies to
 * handleMessage on the thread that created it in onCreate.
 */
public class EpisodeListFragment extends Fragment implements Handler.Callback {
	public static final String TAG =EpisodeListFragment.class.getSimpleName();
	private Context mContext;
	private Handler mHandler;
	private ListView mListView;
	private EpisodeListAdapter mAdapter;
	private EpisodeManager mPodcastManager;
	private ArrayList<Episode> mEpisodes;
	/**
	 * Created once in onCreate, registered in onResume and unregistered in onPause, so the
	 * receiver is only registered while the fragment is resumed.
	 */
	private MediaStatusReceiver mReciever;
	private CallbackInterface mCallbacks;
	private View mFooterLayout;
	protected SwipeRefreshLayout mSwipeToRefresh;
	protected ProgressBar mProgressBar;
	private String errorMsg;
	private SharedPreferences mSharedPreferences;
	private boolean userIsSignedIn;
	/**
	 * oldCount is reset to the manager's stored total before each fetch result is compared;
	 * newEpisodes is the fetched size minus that total and feeds the toast.
	 */
	private int oldCount,newCount,newEpisodes;
	private MenuItem menuItemSignin;
	/**
	 * True only between onResume and onPause; the receiver checks it before showing dialogs or
	 * forwarding player status.
	 */
	private boolean isInView;
	
	/**
	 * Set as soon as the bind is requested, so onResume does not bind twice and onPause unbinds
	 * only once.
	 */
	private boolean mAudioServiceIsBound =false;
	/**
	 * Kept in a field so the same instance stays reachable and can be unregistered in onDestroy.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mListener;
	
	private AudioPlayerService mEDLAudioPlayerService;
	private ServiceConnection mAudioServiceConnection = new ServiceConnection() {
	    public void onServiceDisconnected(ComponentName name) {
	    }

	    // Once connected, the local binder hands back the service, and its current media status
	    // goes straight to the host activity so the player controls match playback.
	    public void onServiceConnected(ComponentName className, IBinder service) {
	      mEDLAudioPlayerService = ((AudioPlayerService.LocalBinder) service).getService();
	      int mediaPlayerStatus = mEDLAudioPlayerService.getMediaStatus();
	      mCallbacks.onMediaPlaying(mediaPlayerStatus);
	     }
	};
	
	/**
	 * bindService is asynchronous; the flag records that a bind was requested, not that
	 * onServiceConnected has run.
	 */
	void doBindService(Class <?> cls,ServiceConnection connection){
		Intent intent=new Intent(mContext,cls);
		mContext.bindService(intent, connection,Context.BIND_AUTO_CREATE);
		if ( connection == mAudioServiceConnection ){
	    	mAudioServiceIsBound = true;
	    }
	}
	
	void doUnbindService(ServiceConnection connection) {
		// The flag guard matters because unbinding a connection that is not bound makes
		// unbindService throw IllegalArgumentException.
		if (connection == mAudioServiceConnection &&  mAudioServiceIsBound) {
			mContext.unbindService(connection);
			 mAudioServiceIsBound = false;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity does not implement CallbackInterface.
		mCallbacks =(CallbackInterface)activity;
		// The retained instance is attached to each new activity, which is the one to use.
		mContext = activity;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the retained fragment drops its reference to the activity being destroyed;
		// onAttach sets it again.
		mCallbacks = null;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance means this method and onDestroy run once, not on every rotation,
		// so the preference listener and receiver are created only once.
		setRetainInstance(true);
		setHasOptionsMenu(true);
		mContext = getActivity();
		getActivity().setTitle("Episodes");
		mHandler = new Handler(this);
		
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		
		mPodcastManager = EpisodeManager.getEpisodeManager(mContext);
		
		mEpisodes = mPodcastManager.getInitialEpisodes();
		
		//get users current signin state
		userIsSignedIn = mSharedPreferences.getBoolean("userIsSignedIn",false);
		
		//register for user signin/signout
		mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key) {
				Log.i("SIGNED",key);
				// Every preference change reaches this listener; only the sign-in key updates the
				// flag and the menu.
				if(key.equals("userIsSignedIn")){
					userIsSignedIn = sharedPreferences.getBoolean("userIsSignedIn", false);
					Log.i("SIGNIN", userIsSignedIn +"");
					configSigninMenu(userIsSignedIn);
				}
			}
		};
		mSharedPreferences.registerOnSharedPreferenceChangeListener(mListener);//unregistered in onDestroy
		
		mReciever = new MediaStatusReceiver(); 
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mListener);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		//get view
		View v = inflater.inflate(R.layout.episode_list_fragment, container, false);
		
		//get listview 
		mListView=(ListView)v.findViewById(R.id.listHolder);
		
		//add footer to listview
		mFooterLayout =inflater.inflate(R.layout.footer, null, false);
		LinearLayout loadMoreButton =(LinearLayout)mFooterLayout.findViewById(R.id.loadMoreButton); 
		loadMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Takes the next page from the manager; once the shown count equals the stored
				// total, for example 40 of 40, the load-more footer is removed.
				mEpisodes = mPodcastManager.getMoreEpisodes();
				mAdapter.notifyDataSetChanged();
				if(mPodcastManager.getTotalEpisodeCount() == mEpisodes.size()){
					mListView.removeFooterView(mFooterLayout);
				}

			}
		});
		// The footer is added here, before getEpisodes below sets any adapter on the list.
		mListView.addFooterView(mFooterLayout);
		
		//get progress bar
		mProgressBar =(ProgressBar)v.findViewById(R.id.episodeListProgress_bar);
		Helper.setInvisible(mProgressBar);
		
		// firstRun defaults to true, so on a fresh install loading waits until the welcome
		// dialog's button is pressed.
		if(mSharedPreferences.getBoolean("firstRun", true)){
			showWelcomeScreen();
		}else{
			getEpisodes();
		}
		
		//OnclickListener for listview
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				
				Episode podcast = (Episode)mListView.getItemAtPosition(position);
				// Only the episode id goes to the host activity, which decides how to show it.
				mCallbacks.onEpisodeSelected(podcast.getId());  
			}
		});
		
		//pull to refresh
		mSwipeToRefresh = (SwipeRefreshLayout)v.findViewById(R.id.pullToRefresh);
		mSwipeToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		
			@Override
			public void onRefresh() {
				refreshList();
			}
		});
		return v;
	}
	
	
	private void showWelcomeScreen(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle("Welcome to Everyday Linux");
		builder.setMessage("Perhaps the only Linux show on the Internet that isn't about Linux- Everyday Linux is about life in the context of Linux.  News, commentary, humor, and of course bacon await you in this rambling wreck of a show... but if you're not careful, you may accidentally learn something along the way.");
		// The order matters: firstRun is cleared first, so the first fetch's toast check sees it
		// as false, then the alarm request is sent and the list loaded.
		builder.setPositiveButton(R.string.dismissButton,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//false= user saw Welcome screen.
						mSharedPreferences.edit().putBoolean("firstRun",false).apply();
						dialog.dismiss();						
						//set Auto refresh at app's first run
						sendIntentToSetAlarm(mSharedPreferences);
						getEpisodes();
					}
				});
		builder.create();
		builder.show();
	}
	
	private void sendIntentToSetAlarm(SharedPreferences sp){
		// Auto refresh defaults to on; the action is sent as a global broadcast, not through
		// LocalBroadcastManager.
		boolean autoRefresh = sp.getBoolean(getString(R.string.prefKeyAutoRefresh), true);
		if(autoRefresh){
			Intent alarm = new Intent("com.edl.app.action.AUTO_REFRESH_SET_ALARM");
			getActivity().sendBroadcast(alarm);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.episodes_list_menu, menu);
		// Kept so the preference listener can change its visibility later; configSigninMenu skips
		// it while it is still null.
		menuItemSignin = menu.findItem(R.id.menuItemMainSignin);
		//set signin menu based on user signed in state
		configSigninMenu(userIsSignedIn);	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId())
		{
		case R.id.menuItemSettings:
			Intent settings=new Intent(mContext,SettingsActivity.class);
			mContext.startActivity(settings);
			break;
		
		case R.id.menuItemAbout:
			Intent about = new Intent(mContext, AboutActivity.class);
			mContext.startActivity(about);
			break;
			
		case R.id.menuItemMainSignin:
			Intent signin = new Intent(mContext,SigninActivity.class);
			// An empty episode id is passed when signing in from the list menu.
			signin.putExtra("com.edl.app.episodeId", "");
			mContext.startActivity(signin);
			break;
		default:
			handled=super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	
	/**
	 * With an empty list it fetches the feed and shows the progress bar, or offers a retry dialog
	 * when offline; otherwise it binds the cached episodes with no network call.
	 */
	public void getEpisodes(){
		if(mEpisodes.isEmpty()){
			if(Helper.isOnline(mContext)){
				//List is Empty fetch from network
				Helper.setVisible(mProgressBar);
				new DownloadXmlTask(mContext).execute("http://podcast.example/feeds/show/feed.xml");
			}else{
				showRetryToConnectDialog(mContext,"Unable to Fetch Feed"	,"Network is not available, Please turn on Wi-Fi or Mobile data and try again.");
			}
		}else{
			//load anything we have if it's not empty.
			oldCount = mEpisodes.size();
			setupAdapter();
		}
	}
	
	/**
	 * Fetches whenever online, whatever the list holds; offline it stops the spinner so the
	 * gesture does not hang.
	 */
	public void refreshList(){
		if(Helper.isOnline(mContext)){
			new DownloadXmlTask(mContext).execute("http://podcast.example/feeds/show/feed.xml");
		}else{
			if(mSwipeToRefresh.isRefreshing()){
				mSwipeToRefresh.setRefreshing(false);
			}
			Toast.makeText(mContext, R.string.networkNotAvailable , Toast.LENGTH_LONG).show();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		isInView = false;
		// Unbinding, unregistering and saving here pair with the binding and registering done in
		// onResume.
		doUnbindService(mAudioServiceConnection);
		LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReciever);
		mPodcastManager.savePodcasts();
	}
	
	public void onResume() {
		super.onResume();
		//register local broadcast receiver
		IntentFilter intentFilter = new IntentFilter("com.elnerel.edl.actionUpdateMediaPlayer");
		intentFilter.addAction("com.elnerel.edl.actionUpdateListButton");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mReciever,intentFilter);
		isInView = true;		
		if(!mAudioServiceIsBound){
			doBindService(AudioPlayerService.class,mAudioServiceConnection);
		}
		
		//if there are episodes, download and set comments count for list view
		if(mEpisodes.size() != 0){
			CommentsManager.getCommentsManager(mContext).getEpisodeCommentsCount(mHandler);
		}
	}
	
	public void setupAdapter(){
		// The fetch can finish after the view is gone or the fragment is detached, so it returns
		// early when either is missing.
		if(getActivity() == null || mListView == null)
			return;
		if(mEpisodes.size() != 0){
			mAdapter =new EpisodeListAdapter(mEpisodes,mContext);
			mListView.setAdapter(mAdapter);
		}else{
			// With no episodes the adapter is cleared and the load-more footer removed.
			mListView.setAdapter(null);
			//remove more button from footerview if there is no episodes
			mListView.removeFooterView(mFooterLayout);
		}
	}
	
	private void showRetryToConnectDialog(Context ctx,String title,String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setNegativeButton(R.string.retry,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						getEpisodes();
					}
				});

		builder.setPositiveButton(R.string.cancel,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		builder.setIcon(R.drawable.ic_action_error);
		builder.create();
		builder.show();
	}
	//modify signin menu based on user signedin state
	public void configSigninMenu(boolean signedIn){
		// The options menu may not be built yet when the preference changes, so a null item is
		// skipped.
		if(menuItemSignin != null){
			if(signedIn)
				menuItemSignin.setVisible(false);
			else
				menuItemSignin.setVisible(true);
		}
	}
	
	private void showRetryToDownloadFileDialog(Context ctx,String title,String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setNegativeButton(R.string.retry,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		builder.setPositiveButton(R.string.cancel,new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.setIcon(R.drawable.ic_action_error);
		builder.create();
		builder.show();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		Log.i(TAG,"EpisodeList Received MSG!!");
		boolean handled = false;
		// Only message 2 is handled, by redrawing rows with fresh comment counts; other messages
		// return false.
		if(msg.what == 2){
			mAdapter.notifyDataSetChanged();
			handled = true;
		}
		return handled;
	}
	//XML FETCHER THREAD 
	private class DownloadXmlTask extends AsyncTask<String, Void, ArrayList<Episode>> {
		
		Context mAsyncContext;
		public DownloadXmlTask(Context context) {
			mAsyncContext = context;
		}
	
		@Override
		protected ArrayList<Episode> doInBackground(String... params) {
			// A null result tells onPostExecute the fetch failed; errorMsg then holds the text for
			// the error dialog.
			ArrayList<Episode> feedContent = null;
			String url = params[0];
			try {
				feedContent = new XMLFetcher().parse(url);
			} catch (Exception e) {
				e.printStackTrace();
				errorMsg = mAsyncContext.getString(R.string.feed_refresh_failed);
			}
		return feedContent;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			//clear the error of an earlier fetch
			errorMsg = null;
			//disable pulltorefresh to avoid further downloads
			Helper.disable(mSwipeToRefresh);
		}
		@Override
		protected void onPostExecute(ArrayList<Episode> result) {
			
			Helper.enable(mSwipeToRefresh);
			// Compares against the stored total, not the shorter page on screen.
			oldCount = mPodcastManager.getTotalEpisodeCount();//old episodes count
			
			if(result != null){
				
				newCount = result.size();
				newEpisodes = newCount -oldCount;
				
				// Example: 40 stored and 42 parsed gives newEpisodes 2, so the result is saved and
				// the first page reloaded; 40 or fewer parsed leaves storage as it is.
				if(newCount > oldCount){
					Log.i(TAG,"NEW: " +newCount+" OLD: "+oldCount);
					mEpisodes.clear();
					mEpisodes.addAll(result);
					mPodcastManager.savePodcasts(result);
					mEpisodes.clear();
					// mEpisodes now points to the manager's fresh first page, not the list it held
					// before.
					mEpisodes = mPodcastManager.getInitialEpisodes();
					//get and set comments count for list view
					CommentsManager.getCommentsManager(mContext).getEpisodeCommentsCount(mHandler);
				}
				else{
					CommentsManager.getCommentsManager(mContext).getEpisodeCommentsCount(mHandler);
				}
				//notify user about no of new episodes.
				showNewEpisodeCountToast();
				
			}else{
				Helper.showDialog(mContext,"Error",errorMsg);
			}
			//refresh list adapter
			if( mAdapter !=null ){
				mAdapter.notifyDataSetChanged();
			}else{
				setupAdapter();
			}
			
			//update the episode count
			oldCount =mEpisodes.size();
			
			if(mSwipeToRefresh.isRefreshing()){
				mSwipeToRefresh.setRefreshing(false);
			}
			
			Helper.setInvisible(mProgressBar);
		}
		
		private void showNewEpisodeCountToast(){
			//if old episode count is zero, then don't show any toast 
			if(oldCount != 0 && errorMsg == null){
				//if this is Welcome Screen run, Don't show any toasts.
				if(!mSharedPreferences.getBoolean("firstRun", true)){
					if(newEpisodes == 0)
						Toast.makeText(mContext,"No New Episodes",Toast.LENGTH_SHORT).show();
					else if(newEpisodes == 1)
						Toast.makeText(mContext,newEpisodes+" New Episode",Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(mContext,newEpisodes+" New Episodes",Toast.LENGTH_SHORT).show();
				}
			}
		}
	} 
	
	/**
	 * Handles the two local actions registered in onResume; dialogs and player updates happen only
	 * while isInView is true.
	 */
	private class MediaStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String dialogTitle ="";
			String dialogMessage   ="";

			Log.i("RECIEVED",action);
			
			if(action.equals("com.elnerel.edl.actionUpdateListButton")){
				// getInt yields 0 when the status extra is missing, which matches no branch below.
				int downloadStatus = intent.getExtras().getInt(
						"com.edl.app.downloadStatus");
				
				try{
					dialogTitle   = intent.getStringExtra("com.edl.app.infoTitleKey");
					dialogMessage = intent.getStringExtra("com.edl.app.infoMsgKey");
				}catch(NullPointerException e){} 

				if(isInView){
					// Status 2 opens the retry dialog, status 4 a plain information dialog; other
					// values do nothing.
					if(downloadStatus == 2){
						showRetryToDownloadFileDialog(mContext, dialogTitle, dialogMessage);
					}else if(downloadStatus == 4){
						Helper.showDialog(mContext, dialogTitle, dialogMessage);
					}
				}
			}

			else if(action.equals("com.elnerel.edl.actionUpdateMediaPlayer")){
				if(isInView){
					int downloadStatus = intent.getExtras().getInt("com.edl.app.downloadStatus");
					// Status 5 goes to the host activity; status 8 shows the title and message
					// carried by the broadcast.
					if(downloadStatus == 5){
						mCallbacks.onMediaPlaying(downloadStatus);
					}
					if(downloadStatus == 8){
						String mediaInfoTitle   = intent.getStringExtra("com.edl.app.infoTitleKey");
						String mediaInfoMsg     = intent.getStringExtra("com.edl.app.infoMsgKey");
						Helper.showDialog(mContext, mediaInfoTitle, mediaInfoMsg);
					}
				}
			}

		}
	}
}
