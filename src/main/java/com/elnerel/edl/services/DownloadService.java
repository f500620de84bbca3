package com.elnerel.edl.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elnerel.edl.R;
import com.elnerel.edl.activities.EpisodeListActivity;
import com.elnerel.edl.constants.Helper;
import com.elnerel.edl.controller.EpisodeManager;
import com.elnerel.edl.models.Episode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs one Downloader per episode id, kept in mDownloadTasks. mCommandCount counts the downloads
 * this service has started and not yet ended, and new download requests are refused once it
 * reaches maxDownloads.
 */
public class DownloadService extends Service{
	
	private final IBinder mBinder = new LocalBinder();
	private int mCommandCount;
	private List<Downloader> mDownloadTasks;
	Context mAppContext;
	LocalBroadcastManager mLocalBroadcastManager;
	SharedPreferences.OnSharedPreferenceChangeListener listener;
	SharedPreferences mSharedPreferences;
	private String prefKeyMaxDownloads;
	private int maxDownloads;

	
    @Override
	public void onCreate() {
		super.onCreate();
		mAppContext = getApplicationContext();
		// Downloader threads remove themselves while the screens read the list.
		mDownloadTasks = new CopyOnWriteArrayList<Downloader>();
		mCommandCount = 0;
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
		prefKeyMaxDownloads = mAppContext.getResources().getString(R.string.prefKeyMaxDownloads);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		// Keeps maxDownloads in step with the settings screen while the service is alive. The
		// preference is stored as a string with a default of "2", so Integer.parseInt throws
		// NumberFormatException if the stored text is not a number.
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				if(key.equals(prefKeyMaxDownloads)){
					String max = sharedPreferences.getString(prefKeyMaxDownloads, "2");
					maxDownloads = Integer.parseInt(max);
				}
				
			}
		};
		mSharedPreferences.registerOnSharedPreferenceChangeListener(listener);
		String max = mSharedPreferences.getString(prefKeyMaxDownloads, "2");
		maxDownloads = Integer.parseInt(max);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A START_STICKY restart can deliver a null intent, and then nothing is done.
		if(intent != null){
			String epID = intent.getStringExtra("com.edl.app.episodeId");
			String action = intent.getAction();
			if(Helper.isOnline(mAppContext)){
				switch(action){
					case "com.edl.app.actionDownload":
						// A request over the limit is not queued. The list is sent status 4 with a
						// message, and the user has to ask again.
						if(mCommandCount < maxDownloads) addTask(epID, startId);
						else Helper.sendSignal(mAppContext,
								"com.elnerel.edl.actionUpdateListButton", epID,
								101, 4,
								"Unable to Process Request", 
								"Maximum cocurrent downloads reached, Try again later or you can change 'Maximum Cocurrent Downloads' in Application Settings.");
						    
						break;
					case "com.edl.app.actionCancel":
						removeTask(epID);
						break;
					default:
						break;
				}
			}else {
				Helper.sendSignal(mAppContext,
						"com.elnerel.edl.actionUpdateListButton", epID,
						101, 4,
						"Unable to Download", 
						"Network is not available, Please turn on Wi-Fi or Mobile data and try again.");
				
				Log.i("DOWNLOAD SERVICE", "sent network error broadcast");
			}
		}
		return START_STICKY;
	}
	
	/**
	 * An id already in the list is resumed rather than added twice, unless it is still downloading.
	 * Each resumed entry and each new entry raises the count by one.
	 */
	public void addTask(String eID, int startID){
		
		if(!mDownloadTasks.isEmpty()){
			boolean taskNotFound = true;
			for(Downloader d : mDownloadTasks){
				if(d.getID().equals(eID)) {
					taskNotFound = false;
					// A task that is still downloading is left to its own thread.
					if(d.getDownloadStatus() != Downloader.DOWNLOADING) {
						d.resume();
						incrementCount();
					}
				}
			}
			if(taskNotFound){				
				mDownloadTasks.add(new Downloader(eID, startID));
				incrementCount();
			}
		}else {
			mDownloadTasks.add(new Downloader(eID, startID));
			incrementCount();
		}

	}
	
	/**
	 * Cancelling sets the Downloader's status to CANCELLED, which ends its read loop at the next
	 * check. The entry is then removed from the list.
	 */
	public void removeTask(String eID){
		Downloader toRemove = null;
		for(Downloader d : mDownloadTasks){
			if(d.getID().equals(eID)){
				d.cancel();
				decrementCount();
				toRemove = d;
			}
		}
		if(toRemove != null){
			mDownloadTasks.remove(toRemove);
		}
	}
	
	public boolean isDownloading(String id){
		Log.i("Download", "Total Downloader tasks="+mDownloadTasks.size());
		for(Downloader d : mDownloadTasks){
			Log.i("Download", d.getID());
			if(id.equals(d.getID())) return true;
		}
		return false;
	}
	
	public List<String> getActiveDownloadsIds(){
		List<String> ids = new ArrayList<String>();
		for(Downloader d : mDownloadTasks){
			ids.add(d.getID());
		}
		Log.i("Download", "Total IDS="+ids.size());
		return ids;
	}
	
	/**
	 * An unknown id reports 0, "0MB/0MB" and status 0. Status 0 is the same value as CANCELLED.
	 */
	public int getPercentage(String id){
		for(Downloader d : mDownloadTasks){
			if(d.getID().equals(id)) return d.getPercentage();
		}
		return 0;
	}
	
	public String getDownloadedSize(String id){
		for(Downloader d : mDownloadTasks){
			if(d.getID().equals(id)) return d.getDownloadedMB();
		}
		
		return "0MB/0MB";
	}
	
	public int getStatus(String id){
		for(Downloader d : mDownloadTasks){
			if(d.getID().equals(id)) return d.getDownloadStatus();
		}
		return 0;
	}
	
	/**
	 * Synchronized on the service because Downloader threads lower the count from error() and
	 * complete() while start commands raise it.
	 */
	public void incrementCount(){
		synchronized (this){
			mCommandCount +=1;
		}
	}
	
	public void decrementCount(){
		synchronized (this){
			mCommandCount -= 1;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	@Override
	public String toString(){
		return "DownloadService";
	}
	
	/**
	 * Hands out the service object itself, so binding only works inside the same process.
	 */
	public class LocalBinder extends Binder {
		public DownloadService getService(){
            return DownloadService.this;
        }
    }
	
	/**
	 * Downloads one episode on its own thread and resumes from the length of any partial file. mId
	 * is the start id of the command that created it, and it is also the notification id.
	 */
	private class Downloader implements Runnable{
		
		//NotificationManager
		NotificationManager mNotifyManager;
		//NotificationBuilder
		NotificationCompat.Builder mBuilder;
		// max size of download buffer
		private static final int MAX_BUFFER_SIZE = 1024*4;

		// these are the status codes
		private static final int DOWNLOADING = 1;
		private static final int DOWNLOADED = 3;
		private static final int ERROR = 2;
		private static final int CANCELLED = 0;

		// temp variables for downloading
		private URL url;
		private File sdCardRoot;
		private File mDirectory;
		private File mFile;
		private String mFileName;
		HttpURLConnection connection;
		private String mEpisodeID;
		private String mEpisodeTitle;
		private int latestPercentage;
		private String mbCurrent;

		EpisodeManager mPodcastManager;
		Episode mEpisode;
		// these are the variables used for
		// keeping track of a downloads progress
		private int mDownloadStatus; // current status of the downloads
		/**
		 * Starts at -1 so the first progress update always differs and gets posted.
		 */
		private int percentageDone = -1; // how much of the downloads has been completed as a value between 0-100
		private int mFileSize; // the total size of the file being downloads
		private int totalDownloaded; // keeps the total number of bytes downloads
		private String mbDone = ""; // keeps the last shown downloaded/total MB text
		private int mId;

		private PowerManager mPowerManager = (PowerManager) DownloadService.this.getSystemService(Context.POWER_SERVICE);
		private PowerManager.WakeLock CPUWakeLock;
		private WifiManager.WifiLock wifiLock;
		

		/**
		 * The constructor starts the download at once.
		 */
		public Downloader(String id, int stID){
			mEpisodeID = id;
			mPodcastManager = EpisodeManager.getEpisodeManager(DownloadService.this.getApplicationContext());
			mEpisode = mPodcastManager.getEpisode(id);
			mEpisodeTitle = mEpisode.getTitle();
			mFileSize = 0;
			totalDownloaded = 0;
			mId = stID;
			download();
		}
		
		
		public void resume(){
			download();
		}
		
		public void download(){
			// The status is set before the thread starts, otherwise the read loop in run() would
			// not be entered.
			mDownloadStatus = DOWNLOADING;
			updateNotification(mDownloadStatus, "Starting Download...");
			Thread thread = new Thread(this);
			thread.start();
		}

		public String getID(){
			return mEpisodeID;
		}

		public void cancel(){
			mDownloadStatus = CANCELLED;
			updateNotification(mDownloadStatus, "");
			Helper.sendSignal(mAppContext,
					"com.elnerel.edl.actionUpdateListButton", mEpisodeID,
					101, mDownloadStatus,
					null, 
					null);
			
		}
		/**
		 * Leaves the list and the count before notifying, so a later request for the same id
		 * creates a new Downloader.
		 */
		public void error(String errorMsg){
			decrementCount();
			mDownloadTasks.remove(this);
			mDownloadStatus = ERROR;
			updateNotification(mDownloadStatus, errorMsg);
			Helper.sendSignal(mAppContext,
					"com.elnerel.edl.actionUpdateListButton", mEpisodeID,
					101, mDownloadStatus,
					"Error", 
					errorMsg);
		}
		public void complete(){
			mDownloadStatus = DOWNLOADED;
			mPodcastManager.setDownloaded(mEpisodeID, true);
			updateNotification(mDownloadStatus, "Download Complete");
			Helper.sendSignal(mAppContext,
					"com.elnerel.edl.actionUpdateListButton", mEpisodeID,
					101, mDownloadStatus,
					null, 
					null);
				  
			mDownloadTasks.remove(this);
			decrementCount();

		}
		public void run(){
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			acquireLocks();

			RandomAccessFile outFile = null;
            InputStream inputStream = null;
			try {
				
				this.url = new URL(mEpisode.getLink());
				mFileName = Helper.getFileNameFromURL(url);
				sdCardRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);

				// next lets check the directory
				mDirectory = new File(sdCardRoot.getAbsolutePath() + "/EverydayLinux");
				if (!mDirectory.exists()) {
					mDirectory.mkdirs();
				}

				mFile = new File(mDirectory, mFileName);

				connection = (HttpURLConnection) url.openConnection();
				// The size comes from a separate probe connection. getContentLength returns -1
				// when the server does not send a length.
				mFileSize = connection.getContentLength();
				connection.disconnect();

				if(mFile.exists()) {
				  totalDownloaded = (int) mFile.length();
				}
				// A file already on disk whose length equals the reported size is treated as
				// finished, with no second request.
				if(totalDownloaded == mFileSize){
				    complete();
				}else{				    
                    connection = (HttpURLConnection) url.openConnection();
                    // set the range of the byte to download
                    connection.setRequestProperty("Range", "bytes=" + totalDownloaded + "-");
                    // connect to server
                    connection.connect();
                    // Make sure the response code is in the 200 range.
                    if (connection.getResponseCode() / 100 != 2) {
                        releaseLocks();
                        throw new IOException("Server returned HTTP " + connection.getResponseCode());
                    }
                    // A server that ignores the range sends the whole file, which then starts at byte 0.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        totalDownloaded = 0;
                    }
                    // Check for valid content length.
                    if (connection.getContentLength() < 1) {
                        releaseLocks();
                    }
                    // from here we go to the loop
                    // if the downloads fails for any reason
                    // we need to catch the exceptions
                    outFile = new RandomAccessFile(mFile, "rw");
                    
                    // Seeking to the existing length makes new bytes continue the partial file.
                    outFile.seek(totalDownloaded);
                    inputStream = connection.getInputStream();
                    Helper.sendSignal(mAppContext,
    						"com.elnerel.edl.actionUpdateListButton", mEpisodeID,
    						101, mDownloadStatus,
    						null, 
    						null);

                    // if we made it here, we are good to download
                    // main downloads loop
                    while ((mDownloadStatus == DOWNLOADING)) {
                    	// wait for the network to come back
                    	if(!Helper.isOnline(mAppContext)){
                    		// While offline, waits 10 s and checks again without reading.
                    		Thread.sleep(10000);
                    		continue;
                    	}
                        // size buffer according to how much of the file is left to downloads
                        byte buffer[];
                        // Sizes the buffer so reading never goes past mFileSize. For example, size
                        // 10,000 with 8,192 done gives a 1,808-byte buffer. An unknown size (-1)
                        // reads full buffers until the stream ends.
                        if (mFileSize < 0 || mFileSize - totalDownloaded > MAX_BUFFER_SIZE) {
                            buffer = new byte[MAX_BUFFER_SIZE];
                        } else {
                            buffer = new byte[mFileSize - totalDownloaded];
                        }

                        // read from server into buffer
                        int read = inputStream.read(buffer);
                        // -1 means the stream has ended, and 0 that the empty buffer of a file read
                        // up to mFileSize took nothing. Control then falls through to complete() if
                        // the download was not cancelled.
                        if (read <= 0)
                            break;

                        // write buffer to file
                        outFile.write(buffer, 0, read);
                        totalDownloaded += read;
                        // update Progress
                        latestPercentage = getPercentage();
                        mbCurrent = getDownloadedMB();
                        updateNotificationProgress();
                    }
                    // change status to complete if this point was reached because downloading has finished
                    if (mDownloadStatus == DOWNLOADING)
                    {
                        complete();
                    }
				}


			} catch (Exception e) {
			    // Any failure deletes the partial file, so the next attempt starts from byte 0.
			    error(e.getMessage());
			    if(mFile != null){
			        mFile.delete();
			    }
			}finally {
			     releaseLocks();
                 if(outFile != null) {
                     try {
                     outFile.close();
                     // A file that received no bytes is removed rather than left behind.
                     if(mFile.length() == 0){ 
                         mFile.delete();
                     }
                     }catch(Exception ignored){}
                 }
                 if(inputStream != null) {
                     try{
                         inputStream.close();
                     }catch(Exception ignored){}
                 }
			}
		}
		
		private void initNotification(){
			
				mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mBuilder = new NotificationCompat.Builder(getApplicationContext());
				mBuilder.setContentTitle(mEpisodeTitle);
				mBuilder.setTicker(mEpisodeTitle);
		}
		
		/**
		 * Builds the notification lazily on first use. CANCELLED removes the notification.
		 */
		public synchronized void updateNotification(int downStatus, String contentText){
			if(mNotifyManager == null) initNotification();
			switch(downStatus){
				case DOWNLOADING:
					mBuilder.setSmallIcon(R.drawable.ic_stat_file_file_download);
					mBuilder.setContentText(contentText);
					mBuilder.setOngoing(true);
					// Passing (0, 0, false) hides the progress bar.
					mBuilder.setProgress(0, 0, false);
					mBuilder.setContentIntent(buildPendingIntent(downStatus));
					mNotifyManager.notify(mId, mBuilder.build());
					break;
				case ERROR:
					mBuilder.setSmallIcon(R.drawable.ic_stat_alert_error);
					mBuilder.setContentText(contentText);
					mBuilder.setOngoing(false);
					mBuilder.setProgress(0, 0, false);
					mNotifyManager.notify(mId, mBuilder.build());
					break;
				case DOWNLOADED:
					mBuilder.setSmallIcon(R.drawable.ic_stat_action_done);
					mBuilder.setContentText(contentText);
					mBuilder.setOngoing(false);
					mBuilder.setProgress(0, 0, false);
					mBuilder.setContentIntent(buildPendingIntent(downStatus));
					mBuilder.setAutoCancel(true);
					mNotifyManager.notify(mId, mBuilder.build());
					break;
				case CANCELLED:
					mNotifyManager.cancel(mId);
					break;
				default:
			}		  
		}
		
		private PendingIntent buildPendingIntent(int status) {
			Intent resultIntent = new Intent(getApplicationContext(), EpisodeListActivity.class);
			resultIntent.putExtra("com.edl.app.downloadStatus", status);
			// Request code 0 with FLAG_UPDATE_CURRENT means every download shares one
			// PendingIntent, and its extra holds the status from the latest call.
			return PendingIntent.getActivity(
			    getApplicationContext(),
			    0,
			    resultIntent,
			    PendingIntent.FLAG_UPDATE_CURRENT
			);
		}
		
		/**
		 * Runs on a new thread for each chunk. The 500 ms sleep happens on that helper thread, not
		 * in the read loop. The notification is only reposted when the percentage or the MB text
		 * has changed.
		 */
		public void updateNotificationProgress(){
			Thread updateDownloadNotification = new Thread(new Runnable() {
				public void run() {
					if(mDownloadStatus == DOWNLOADING){
						// Checked again under the lock, so a late update cannot replace the final
						// notification.
						synchronized (Downloader.this) {
							if(mDownloadStatus == DOWNLOADING && (!mbDone.equals(mbCurrent) || percentageDone != latestPercentage)){
								mBuilder.setOngoing(true);
								mbDone = mbCurrent;
								percentageDone = latestPercentage;
								mBuilder.setProgress(100, percentageDone, false);
								
								mBuilder.setContentText("Downloading "+percentageDone+"%   "+mbDone);
								mNotifyManager.notify(mId, mBuilder.build());
							}
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			updateDownloadNotification.start();
		}
		
		private int getPercentage(){
			// For example, 2,621,440 of 10,485,760 bytes gives 25.
			return (int) (((float) totalDownloaded / (float) mFileSize) * 100);
		}
		
		private String getDownloadedMB(){
			// Locale.ENGLISH keeps the decimal point as a dot. For example, 5,242,880 of
			// 10,485,760 bytes gives "5.0MB/10.0MB".
			String totalM = String.format(Locale.ENGLISH, "%.1f", (mFileSize / 1024f )/1024f);
			String doneM = String.format(Locale.ENGLISH, "%.1f", (totalDownloaded/1024f)/1024f);
			
			return (doneM+"MB/"+totalM+"MB");
		}
		
		//Method to get current downloading status
		public int getDownloadStatus(){
			return mDownloadStatus;
		}
		
		private void acquireLocks(){
			// take CPU lock to prevent CPU from going off if the user 
	        // presses the power button during downloading
			if(CPUWakeLock == null){
				CPUWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EDLDownloadServiceCPULock");
				CPUWakeLock.acquire();
			}
			if(wifiLock == null){
				wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "EDLDownloadServiceWifiLock");
				wifiLock.acquire();
			}
		}
		
		private void releaseLocks(){
			// isHeld() guards the release because run() can call this more than once on the same
			// attempt.
			if(CPUWakeLock.isHeld()) CPUWakeLock.release();
			if(wifiLock.isHeld()) wifiLock.release();
		}
	}
}
