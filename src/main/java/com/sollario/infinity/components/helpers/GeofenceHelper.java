/*
 * Downloads the app's geofence feed, saves the parsed result to a private file and registers the
 * merged fences with the location service. initialise is the Activity entry point: it checks Play
 * services and config, asks the user to turn on location if both GPS and network providers are
 * off, and otherwise hands off to setupGeofences. setupGeofences starts the receiver service,
 * builds the feed URL from the config and starts a download whose listener parses the content,
 * then passes it to createInfinityGeofences. The isAlreadyWorking flag is set in initialise and
 * cleared before setup starts and again after the add request, so calls made while a run is
 * pending are ignored. Failed or unparseable downloads go to the retriever's fileDidNotParse
 * through giveCachedConfig.
 */
package com.sollario.infinity.components.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Toast;

import com.google.android.gms.location.Geofence;
import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.infinity.PushSuiteConfig;
import com.sollario.infinity.location.geofencing.GeoFenceParser;
import com.sollario.infinity.location.geofencing.GeofenceRemover;
import com.sollario.infinity.location.geofencing.GeofenceRequester;
import com.sollario.infinity.location.helpers.GeofenceUtils;
import com.sollario.infinity.location.models.InfinityGeoPush;
import com.sollario.infinity.location.models.PS_GeoFence;
import com.sollario.infinity.location.models.SimpleGeofence;
import com.sollario.infinity.location.services.GeoReceiverService;
import com.sollario.infinity.utils.StaticUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class GeofenceHelper {

	/**
	 * Guards against overlapping runs: set to true in initialise, and reset to false before
	 * calling setupGeofences and after the add request in createInfinityGeofences. It is also the
	 * lock object for the synchronized blocks.
	 */
	public Boolean 							isAlreadyWorking					= false;
	
	/*
	 * Type of request, add, remove
	 */
    public GeofenceUtils.REQUEST_TYPE 	mRequestType;
    
    /* 
     * Type of removal
     */
    public GeofenceUtils.REMOVE_TYPE 	mRemoveType;
    
    /*
     * Holds the location client
     */
    public GeofenceRequester 			mGeofenceRequester;
    
    /*
     * Holds the location client
     */
    public GeofenceRemover 				mGeofenceRemover;
    
    /*
     * Geofence
     */
    public ArrayList<Geofence> 			mCurrentGeofences;
    
    /*
     * Geofence Ids to Remove
     */
    public ArrayList<String> 			mGeofenceIdsToRemove;
    
    /*
     * Holds the activity calling.
     * */
    protected Context					mActivity;
    
    //Get Config File
  	protected PS_HttpRetrieverV25 		configDownloader;
  	/**
  	 * Feed URL with its placeholders already filled in; it is passed back to the retriever
  	 * whenever a parse succeeds or fails.
  	 */
  	private String						geofenceURL;
    
    /**
     * Returns without doing anything while isAlreadyWorking is true, so initialise must clear the
     * flag before it calls this method.
     */
    public void setupGeofences(Context context){
    	try{
	    	synchronized (isAlreadyWorking){
	    		//Prevent the setup starting twice.
				if(!isAlreadyWorking && InfinityApplication.getInstance() != null){
					final PushSuiteConfig config = InfinityApplication.getPushSuiteConfig();
					if(config != null){
						
						// Runs before the download so the receiver action name is set in
						// GeofenceUtils and saved to preferences before any fence is registered.
						startListenerService(context);
						
						// A new list for each run; createInfinityGeofences only appends to it, so
						// fences from an earlier run are not sent again.
						mCurrentGeofences = new ArrayList<Geofence>();
						//Set up despatcher
						mActivity = context;
						geofenceURL = context.getString(R.string.urls_geofencesUrl);
						geofenceURL = geofenceURL.replace("{APPID}", config.mAppId);
						// Example: a tablet gets {PLATFORMID}=2 and {SIZEID}=1, and any other
						// device gets {SIZEID}=2; the {APPID}, {KEY} and {SECRET} values come from
						// the PushSuiteConfig.
						geofenceURL = geofenceURL.replace("{PLATFORMID}", "2");
						if(InfinityApplication.isTablet(context)){
							geofenceURL = geofenceURL.replace("{SIZEID}", "1");
						}else{
							geofenceURL = geofenceURL.replace("{SIZEID}", "2");
						}
						geofenceURL = geofenceURL.replace("{KEY}", config.mKey);
						geofenceURL = geofenceURL.replace("{SECRET}", config.mSecret);
						
						mGeofenceRequester 	= new GeofenceRequester(mActivity);
						mGeofenceRemover 	= new GeofenceRemover(mActivity);
						// The parser holds the same requester that later receives the fences.
						final GeoFenceParser geofenceParser = new GeoFenceParser(this.mGeofenceRequester);
						
						PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener = new PS_HttpRetrieverV25.HttpRetrieverListenerV25() {
						
							/* 
							 * Download failed, give backup. */
							@Override
							public void failed(DownloaderException dex) {
								try{
									// On BADDOWNLOAD_NOCACHE nothing is reported, and the fences
									// are not registered.
									if(dex.error().equals(DownloaderException.ERROR.BADDOWNLOAD_NOCACHE) == false){
										giveCachedConfig(false);
									}
								}catch(Exception ex){
									ex.printStackTrace();
								}
							}

							@Override
							public void finished(String content, boolean importantInfo) {
								try{
									ArrayList<InfinityGeoPush> result = geofenceParser.parse(content);
									if(result != null){
										// Reports the successful parse for this URL to the
										// retriever before the fences are registered.
										configDownloader.fileParsedCorrectly(mActivity, geofenceURL, "feeds", importantInfo);
										if(importantInfo == false){
											// The fences file is written and sendUnfenced is
											// called only when importantInfo is false.
											// Registration below runs in both cases.
											saveParsedContent(result);	
											geofenceParser.sendUnfenced(mActivity);
										}
										createInfinityGeofences(result);
									}else if(importantInfo == false){
										// A fresh feed that does not parse falls back to the cached one.
										giveCachedConfig(false);
									}
								}catch(Exception ex){
									ex.printStackTrace();
								}
							}
	
							@Override
							public void cancelled(){ 
							}
						};
			
						// The retriever is created through the application singleton, so the
						// download does not depend on the calling Activity; a null retriever means
						// no download and no fences.
						configDownloader = InfinityApplication.getInstance().getHttpRetriever(InfinityApplication.getInstance(), geofenceURL, listener);
						if(configDownloader != null)
							configDownloader.execute();
					}
				}
	    	}
		}catch(Exception ex){
			ex.printStackTrace();
		}
    }
    
    protected void startListenerService(Context context){
    	try{
			// The action name is stored in a static field, so every reader of
			// GeofenceUtils.ACTION_RECEIVE_GEOFENCE sees the value from the latest call. It is
			// also written to preferences and passed to the service as its "filter" extra.
			GeofenceUtils.ACTION_RECEIVE_GEOFENCE = context.getString(R.string.geofence_intent) + "_" + context.getString(R.string.config_appId);
			SharedPreferences prefs = context.getSharedPreferences("geoFencePreferences", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putString("receiverKey", GeofenceUtils.ACTION_RECEIVE_GEOFENCE);
		    editor.commit();
			Intent myIntent = new Intent(context, GeoReceiverService.class);
		    myIntent.putExtra("filter", GeofenceUtils.ACTION_RECEIVE_GEOFENCE);
			// Starting through the application context keeps the service from being tied to the
			// Activity that called this method.
			context.getApplicationContext().startService(myIntent);
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    protected void saveParsedContent(ArrayList<InfinityGeoPush> result){
    	try{
			// Each save replaces the previous file in the app's private files directory.
			File file 			= mActivity.getFileStreamPath("fences.bodge");
			FileOutputStream 	fos = new FileOutputStream(file);
			try{
				ObjectOutputStream 	os = new ObjectOutputStream(fos);
				// Serializes the whole list; if any element cannot be serialized, writeObject
				// throws, and the exception is caught and printed below.
				os.writeObject(result);
				os.close();
			}finally{
				fos.close();
			}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    protected void giveCachedConfig(boolean importantInfo){
    	try{
	    	if(configDownloader != null){
				// Clearing configDownloader afterwards makes a second call a no-op until
				// setupGeofences creates a new retriever.
				configDownloader.fileDidNotParse(mActivity, geofenceURL, "feeds", importantInfo, true, false);
				configDownloader = null;
	    	}
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    /*
     * Start the request for geofence monitoring.
     */
    protected void createInfinityGeofences(ArrayList<InfinityGeoPush> geoPushes){
    	try{
    		/*
			 * Record the request as an ADD.
			 */
			mRequestType = GeofenceUtils.REQUEST_TYPE.ADD;
			// Fences are merged by id first, so a location that appears in several pushes is
			// registered once.
			HashMap<String, SimpleGeofence> fences =  combineFences(geoPushes);
    		Set<Map.Entry<String, SimpleGeofence>> set = fences.entrySet();
    	      Iterator<Map.Entry<String, SimpleGeofence>> iterator = set.iterator();
    	      while(iterator.hasNext()) {
    	           Map.Entry<String, SimpleGeofence> mentry = iterator.next();
			          mCurrentGeofences.add(mentry.getValue().toGeofence());
    	      }
			
			// Try to add geofences
			try {
					/*
					 * Make a request to add geofences
					 */
				mGeofenceRequester.addGeofences(mCurrentGeofences);
					
			} catch (UnsupportedOperationException e) {
					// Notify user that previous request hasn't finished.
					Toast.makeText(mActivity, R.string.add_geofences_already_requested_error,	Toast.LENGTH_LONG).show();
			}
			// Reset once the add request has been made (or the already-requested toast shown); an
			// exception earlier in this method skips the reset.
			isAlreadyWorking = false;
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Returns the preference keys that match no locationID in geoFences. Example: prefs hold keys
     * A and B and the feed has A and C, so the result is [B]. Empty prefs give an empty list; any
     * exception gives null.
     */
    private ArrayList<String> checkRemovedFences(ArrayList<PS_GeoFence> geoFences, SharedPreferences prefs){
    	ArrayList<String> toRemove = null;
    	try{
    		toRemove = new ArrayList<String>();
    		HashMap<String, String> map = new HashMap<String, String>();
    		for(PS_GeoFence geo : geoFences){
    			map.put(geo.locationID, geo.title);
    		}
	    	Set<String> keys = prefs.getAll().keySet();
	    	for(String key : keys){
	    		if(map.containsKey(key) == false){
	    			//Remove
	    			toRemove.add(key);
	    		}
	    	}
    	}catch(Exception ex){
    		ex.printStackTrace();
    		toRemove = null;
    	}
    	return toRemove;
    }
    
    /**
     * Removes the fences listed in mGeofenceIdsToRemove, which must already be filled in.
     * mRemoveType is recorded even when the Play services check then makes the method return
     * early.
     */
    private void onUnregisterGeofenceList(){
    	try{
	        //Remove geofence.
	        mRemoveType = GeofenceUtils.REMOVE_TYPE.LIST;
	        /*
	         * Check for Google Play services. Do this after
	         * setting the request type.
	         */
	        if (!StaticUtils.checkPlayServices(mActivity)) {
	            return;
	        }
    	
	        try {
	                /*
	                 * Remove the geofences represented by the mGeofenceIdsToRemove List.
	                 */
	                mGeofenceRemover.removeGeofencesById(mGeofenceIdsToRemove);
	        } catch (IllegalArgumentException e) {
	            // An IllegalArgumentException from the remover is only printed; no toast is shown
	            // for it.
	            e.printStackTrace();
	        // If a request is currently in progress.
	        } catch (UnsupportedOperationException e) {
	                // Notify the user that a removal request is currently underway.
	                Toast.makeText(mActivity, R.string.remove_geofences_already_requested_error,
	                        Toast.LENGTH_LONG).show();
	        }
	    } catch (Exception ex) {
	    	ex.printStackTrace();
	    }
    }
    
    
    /**
     * Keys the result by each fence's mId and not by the key in the push's own map. When an id
     * appears again, its transition bits are ORed into the stored fence. Example: 1 from one push
     * and 2 from another give 3. Any exception gives null.
     */
    private HashMap<String, SimpleGeofence> combineFences(ArrayList<InfinityGeoPush> list){
    	HashMap<String, SimpleGeofence> fences = null;
    	try{
    		fences = new HashMap<String, SimpleGeofence>();
    		for(InfinityGeoPush push : list){
    			if(push.mFences != null){
	    	    	Set<Map.Entry<String, SimpleGeofence>> set = push.mFences.entrySet();
	    	    	Iterator<Map.Entry<String, SimpleGeofence>> iterator = set.iterator();
	    	    	while(iterator.hasNext()) {
	    	    		Map.Entry<String, SimpleGeofence> mentry = iterator.next();
	    	    		if(fences.containsKey(mentry.getValue().mId)){
	    	    			SimpleGeofence fence = fences.get(mentry.getValue().mId);
	    	    			// The stored object is the first push's own SimpleGeofence, so this OR
	    	    			// also changes the fence inside that push.
	    	    			fence.mTransitionType = (fence.mTransitionType | mentry.getValue().mTransitionType);
	    	    		}else{
	    	    			// A push whose mFences is null is skipped without error.
	    	    			fences.put(mentry.getValue().mId, mentry.getValue());
	    	    		}
    			
	    	        }
    			}
    		}
    	}catch(Exception ex){
    		ex.printStackTrace();
    		fences = null;
    	}
    	return fences;
    }
    
    /*
	 * Looks through the geofences that need to be created and pops up the default Android location services dialog if GPS is turned off.
	 */	
	public void initialise(Activity context){
    	// Only runs when InfinityApplication reports isGoogle; it also returns early, before
    	// setting the flag, if Play services are unavailable or there is no config.
    	try{
			 synchronized (isAlreadyWorking){
		    	if(!isAlreadyWorking){
		    		if(InfinityApplication.getInstance().isGoogle){
						mActivity = context;
						if(!StaticUtils.checkPlayServices(mActivity) || InfinityApplication.getPushSuiteConfig() == null){
							return;
						}
				    	// Set before the provider check, so while the location dialog is showing,
				    	// later calls to this method or to setupGeofences are ignored.
				    	isAlreadyWorking = true;
						
						LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
						boolean gps_enabled = false;
						boolean network_enabled = false;
						try {
							gps_enabled 	= lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
							// If either check throws, both flags may stay false, and the user is
							// then asked to enable location.
							network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
				 
						if(!gps_enabled && !network_enabled){
							AlertDialog.Builder locationDia = new AlertDialog.Builder(context);
							locationDia.setMessage(context.getString(R.string.dialogs_enableLocationServices));
							locationDia.setPositiveButton(context.getString(R.string.dialogs_enableLocation_yes), new DialogInterface.OnClickListener(){
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									 Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									 // Opens the system location settings; this class starts no
									 // setup in reply, so isAlreadyWorking stays true after either
									 // button.
									 context.startActivityForResult(intent, 786);
								}
							});
							locationDia.setNegativeButton(context.getString(R.string.str_cancel), new DialogInterface.OnClickListener(){

								@Override
								public void onClick(DialogInterface dialog, int which) {
									 dialog.dismiss();
								}
							});
							locationDia.show();
						}else{
							// Must be cleared here because setupGeofences only runs when the flag
							// is false.
							isAlreadyWorking = false;
							setupGeofences(context);
						}
		    		}
			  }
		   }
       }catch(Exception ex){
    	   ex.printStackTrace();
       }
	}
}
