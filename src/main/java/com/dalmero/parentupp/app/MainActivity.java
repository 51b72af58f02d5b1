/*
 * Main screen of the app, built on a tab host whose tabs are tagged students, menu and settings,
 * and backed by the shared AppDataManager singleton, which holds schools, students, menus and the
 * current selections. On start it asks Firebase for an instance ID. One listener registers the
 * token with a server, and another stores it and calls refreshStudents, which sends a login
 * request per account on its own thread and merges the returned students into the shared list on
 * the UI thread. Tapping an account, or a launch intent that names a school, menu and student,
 * sends a JSON request and opens MultipurposeActivity, with the response passed through
 * appState.studentJson. The launchPending flag allows one launch at a time, and pendingRequests
 * counts running refreshes so the progress indicator and the update check follow the last one.
 * Each activity started for a result uses request code 100, and any such result marks appState as
 * not loaded.
 */
package com.dalmero.parentupp.app;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;

import app.core.AppUtils;
import app.core.MenuItem2;
import app.core.ProviderInfo;
import app.core.ProviderInfoParcel;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends androidx.appcompat.app.AppCompatActivity implements AdapterView.OnItemClickListener {
	TabHost tabHost;
	GridView menuGrid;
	ListView studentList;
	ListView accountList;
	AppDataManager appState;
	/**
	 * Menu items for the selected student's school. This is null when appState has none for that
	 * school, and in that case the grid gets no adapter.
	 */
	ArrayList menuItems=new ArrayList();
	ResourceGridAdapter menuAdapter;
	/**
	 * The same list object appState returns from getStudents(), so the refresh threads post their
	 * additions to the UI thread, where the adapter reads it.
	 */
	List studentItems=new ArrayList();
	StudentListAdapter studentAdapter;
	List accounts=new ArrayList();
	SearchableStudentAdapter accountAdapter;
	/**
	 * Backing list of the account list's adapter. onItemClick indexes it by row position, so it
	 * must be replaced together with accountAdapter, as in the remove-account dialog and onStart.
	 */
	List visibleAccounts=new ArrayList();
	/**
	 * The view with id studentsList, which is also menuGrid. It is found the first time the menu
	 * tab opens, and from then on it is swapped in and out of panelParent at panelIndex.
	 */
	View studentsPanel;
	View menuPanel;
	View emptyView;
	/**
	 * Parent and child index where the students panel sat when first captured. The menu panel and
	 * the empty view take that slot in turn.
	 */
	ViewGroup panelParent;
	int panelIndex;
	/**
	 * Account from the last tapped row. The worker thread and the posted runnable in onItemClick
	 * read it after the tap, and launchPending keeps a second tap from replacing it meanwhile.
	 */
	ProviderInfo selectedAccount;
	/**
	 * Result of the last account or menu request, written on a worker thread and read in the
	 * posted runnable. Null there means nothing is launched.
	 */
	JSONObject responseJson;
	/**
	 * Index of the visible tab, written only by the tab listener. It picks the options menu
	 * resource and decides which option items act.
	 */
	private int currentTab=0;
	/**
	 * Tracks which view occupies the panel slot: studentsPanelShown is true while the students
	 * panel (the menu grid) is attached, and emptyShown while the empty-menu view replaces it.
	 */
	Boolean studentsPanelShown=true;
	Boolean emptyShown=false;
	/**
	 * Set when a launch starts and in onPause, cleared in onResume or when a launch fails. While
	 * true, taps and the add-student action do nothing.
	 */
	Boolean launchPending=false;
	/**
	 * True while no students exist. onCreate sets it, and onStart clears it once students appear;
	 * until then onStart reloads the menu grid on every start.
	 */
	Boolean noStudents=true;
	Boolean tutorialPending=true;
	/**
	 * Reads this package's versionCode for the tutorial check. A missing own package is turned
	 * into an unchecked RuntimeException rather than a default value.
	 */
	private static int getVersionCode(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	/**
	 * Application context stored by onCreate. getAppContext returns null until the first instance
	 * has been created.
	 */
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	// Shows the chosen student's name where the menu tab shows it: the title and the banner.
	public void selectStudent(String name) {
		getSupportActionBar().setTitle(name);
		((TextView) findViewById(R.id.banner_name)).setText(name);
	}
	/**
	 * Private preferences file named after this class's simple name, which holds the tutorial
	 * version key.
	 */
	private SharedPreferences getPrefs(Context context) {
		  return getSharedPreferences(
		      MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		}

	
	/**
	 * Every child activity here is started with code 100, so any return, whatever its resultCode,
	 * marks the shared data as not loaded.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		if (requestCode == 100) {
			appState.loaded=false;	    	
  		}
	}
	
	/**
	 * Opens the school picker for a result. The transition and adapter notifications follow the
	 * same pattern as the add-student menu action.
	 */
	public  void onAddStudentClicked(View view) {
		// Guards against double taps. The flag is cleared in onResume when the activity is in
		// front again, and set again in onPause.
		if(launchPending) return;
		launchPending=true;
		Intent intent = new Intent(getApplicationContext(), SelectSchoolActivity.class);
		startActivityForResult(intent, 100);
		// Replaces the default window transition with enter and exit animations given as raw
		// resource ids. The same pair is used for every forward launch in this class except the
		// WebBrowserActivity ones.
		overridePendingTransition(2130771992, 2130771993);
    	studentAdapter.notifyDataSetChanged();
		accountAdapter.notifyDataSetChanged();
    	
	}
	
	/**
	 * Number of account refresh threads still running. It is incremented on the UI thread before
	 * each thread starts and decremented in a runnable posted back when the thread ends.
	 */
	AtomicInteger pendingRequests=new AtomicInteger();
	/**
	 * Walks every stored account and decides per account whether to set a status directly or start
	 * a login request. For example, an account with an empty getHours() value and count 99 is
	 * skipped entirely, one with an address of 8 or fewer characters gets status 8, and one with
	 * an empty getFax() value gets 7, or 99 if getHours() is also empty.
	 */
	public void refreshStudents() {
		// Resets the counter even if threads from an earlier call are still running. Their later
		// decrements can then take it below zero, which is why the checks use <= 0.
		pendingRequests.set(0);
		if(appState.getSchools()==null) return;
		for (int i = 0; i<appState.getSchools().size(); i++){
			final ProviderInfo account = (ProviderInfo) appState.getSchools().get(i);
			// An account passes if it has a getHours() value or its count is anything but 99. The
			// remove-account dialog sets exactly the empty value and 99, so removed accounts stop
			// here.
			if(account.getHours().trim().length()>0 || account.getCount()!=99) {
					if(account.getAddress().trim().length()>8) {
						if(account.getFax().trim().length()==0) {
							appState.setSchoolStatus(account, account.getHours().trim().length()==0 ? 99 : 7);
						} else {
							pendingRequests.addAndGet(1);
							if(pendingRequests.get()>0) setSupportProgressBarIndeterminateVisibility(true);
							// The account shows status 8 while its request runs. The response's
							// status then replaces it in the worker thread.
							appState.setSchoolStatus(account,8);
							// Created on the calling UI thread, so everything posted to h runs on
							// the UI thread.
							final Handler h = new Handler();
							final Thread t = new Thread() {
								public void run() {
									final String address=account.getAddress();
									// Request body starts from the stored template named
									// jsonStockLogin. A null template skips the request, but the
									// final decrement is still posted.
									JSONObject json = AppUtils.loadStockJson(getApplicationContext(), "jsonStockLogin");
									Boolean errored=false;
									if(json!=null) {
										try {
											json.put("username", account.getHours());
											json.put("userName", account.getHours());
											json.put("password", account.getFax());
											json.put("dusCode", account.getLogoName());
											if (account.getAddress().length() > 8) {
												json.put("fetchURL", account.getAddress());
											}
										}  catch (Exception e) {
											e.printStackTrace();
											errored=true;
										}
										if(!errored) {
											JSONObject resultJson = AppUtils.fetchJson(getApplicationContext(), json);
											if (resultJson !=null) {
												// The status defaults to -1 when missing. For
												// example, {"status":3} stores 3 and goes on to read
												// students, while a missing or negative status
												// stores 8.
												int statusResponse = resultJson.optInt("status", -1);
												if(statusResponse>=0) { 
													account.setCount(statusResponse);
												} else {
													account.setCount(8);
												}
												// Students are read only for statuses 0, 1 and 3;
												// other statuses just update the account count.
												if (statusResponse == 0 || statusResponse == 1 || statusResponse == 3) {
													account.setCount(statusResponse);
													JSONArray array = resultJson.optJSONArray("students");
													if(array!=null) {
														for (int i = 0; i < array.length(); i++) {
															JSONObject studentRecord=array.optJSONObject(i);
															// A record is kept only if its trimmed studentNumber
															// has more than 2 characters and its lastName more
															// than 1. For example, studentNumber "12" is
															// dropped.
															if(studentRecord.optString("studentNumber", "").trim().length()>2 && studentRecord.optString("lastName", "").trim().length()>1) {
																Boolean newStudent=true;
																if(appState.getStudents()!=null) {
																	// An existing student matches when its getName()
																	// equals the studentNumber and its getLogoName()
																	// equals the account's, both ignoring case. A match
																	// is updated in place and stops the search.
																	for (int j = 0; j<appState.getStudents().size(); j++){
																		ProviderInfoParcel student = (ProviderInfoParcel) appState.getStudents().get(j);
																		if(student.getName().equalsIgnoreCase(studentRecord.optString("studentNumber", ""))) {
																			if(student.getLogoName().equalsIgnoreCase(account.getLogoName())){
																				student.setDescription(studentRecord.optString("lastName", ""));
																				student.setAddress(studentRecord.optString("firstName", ""));
																				student.setCode(studentRecord.optString("middleName", ""));
																				student.setCount(studentRecord.optInt("status", -1));
																				student.setSummary(studentRecord.optString("blockMenu", ""));
																				newStudent=false;
																				break;
																			} 
																		}
																	}
																}
																if(newStudent) {
																	// The nickname is the first space-separated word of
																	// firstName, for example "Mary" from "Mary Ann". It
																	// falls back to the word nickname only when the key
																	// is absent.
																	String[] nickname=studentRecord.optString("firstName", "nickname").split(" ");
																	// The new student carries the account's
																	// getLogoName() and getCode(), so later lookups by
																	// school code match it to this account.
																	final ProviderInfoParcel added = new ProviderInfoParcel(null, studentRecord.optString("studentNumber", ""), nickname[0], studentRecord.optString("firstName", ""), studentRecord.optString("lastName", ""), studentRecord.optString("middleName", ""), account.getLogoName(), account.getCode(), studentRecord.optInt("status", -1), studentRecord.optString("blockMenu", ""));
																	// The list is the one the student list shows, so it grows on the UI thread, with
																	// the list told and the students saved again there.
																	h.post(new Runnable() {
																		public void run() {
																			appState.getStudents().add(added);
																			appState.refreshAdapter();
																			appState.saveStudents();
																		}
																	});
																}
															}
														}
													}
												}
												// Saving is posted to the UI thread, where the list grows,
												// for every non-null response, including failed statuses.
												h.post(new Runnable() {
													public void run() {
														appState.saveSchools();
														appState.saveStudents();
													}
												});
											}
										}
									}									
									// Posted after every request attempt, including a missing
									// template or a failed request, so each started thread
									// decrements the counter exactly once.
									h.post(new Runnable() {
										public void run() {
											pendingRequests.addAndGet(-1);
											// When the last running refresh finishes, the progress
											// indicator is hidden and the update check is sent
											// with the accounts' new statuses.
											if(pendingRequests.get()<=0) {
												setSupportProgressBarIndeterminateVisibility(false);
												sendUpdateCheck();
											}
											appState.refreshAdapter();
										}
									});
								}
							};
							t.start();
						}
					} else {
						// An address of 8 characters or fewer means no request can be made, so the
						// account gets status 8 directly.
						appState.setSchoolStatus(account,8);
					}
			}
		}
	}
	
	
	/**
	 * Handles a tap on an account row. Statuses 7, 8 and 99 lead to the login screen; any other
	 * status sends the stored parent request and then opens MultipurposeActivity with the
	 * response.
	 */
	@Override
	public void onItemClick(AdapterView parent, final View view, int position, long id) {
		if(launchPending) return;
		launchPending=true;
    	final ProviderInfo account = (ProviderInfo) visibleAccounts.get(position);
    	selectedAccount=account;
    	appState.selectedSchool=account;
    	int status=account.getCount();
    	if(status==7 || status==8 || status==99) {
    		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
    		intent.putExtra("scode", selectedAccount.getLogoName());
			intent.putExtra("fcode", 1);
			startActivityForResult(intent, 100);
			overridePendingTransition(2130771992, 2130771993);
    	} else {
    		// The spinner inside the tapped row is shown until the request's runnable hides it.
    		final ProgressBar progress=view.findViewById(R.id.BUSY);
    		progress.setVisibility(View.VISIBLE);
    		setSupportProgressBarIndeterminateVisibility(true);
			// Cleared so a result from an earlier request cannot trigger a launch for this tap.
			responseJson=null;
			final Handler h = new Handler();
			final Thread t = new Thread() {
				public void run() {
					JSONObject json = AppUtils.loadStockJson(getApplicationContext(), "jsonStockParent");
					if(json!=null) {
						try {
							// putOpt skips null values, so any null account field is simply left
							// out of the request.
							json.putOpt("logoSchool", selectedAccount.getLogoName());
							json.putOpt("logoName", selectedAccount.getCode());
							json.putOpt("userName", selectedAccount.getHours());
							json.putOpt("fetchURL", selectedAccount.getAddress());
						}  catch (Exception e) {
							e.printStackTrace();
							AppUtils.showResourceAlert(getApplicationContext(), R.string.err_unknownresource_msg_key,
									R.string.err_unknownresource_title_key, 0);
							// Clears the flag so the row can be tapped again after the alert.
							launchPending=false;
							return ;
		 				}
						// Without an address longer than 8 characters no request is sent,
						// responseJson stays null and the flag is cleared in the posted runnable.
						if (selectedAccount.getAddress().trim().length() > 8) {
							responseJson = AppUtils.fetchJson(getApplicationContext(), json);
							// The response is handed over through appState.studentJson; the intent
							// below carries only the school code.
							appState.studentJson = responseJson;
							if(responseJson!=null && responseJson.optInt("status", -1)>0) {
								int statusResponse=responseJson.optInt("status", -1);
								// A response status of 7 or 8 is copied to the account. The
								// response is still non-null, so MultipurposeActivity opens
								// anyway.
								if(statusResponse==8 || statusResponse==7) {
									appState.setSchoolStatus(selectedAccount,statusResponse);
									appState.refreshAdapter();
								}
							}
						} 
					 	
					}
					
					h.post(new Runnable() {
						public void run() {
							setSupportProgressBarIndeterminateVisibility(false);
							progress.setVisibility(View.GONE);
							// After a launch, launchPending stays true until onResume runs again
							// on return.
							if(responseJson!=null) {
								Intent intent = new Intent(getApplicationContext(), MultipurposeActivity.class);
								intent.putExtra("scode", selectedAccount.getLogoName());
								startActivityForResult(intent, 100);
								overridePendingTransition(2130771992, 2130771993);
							} else {
								launchPending=false;
							}
				    	}
					});
				}
			};
			t.start();
    	}
	}
	/**
	 * Expects appState.selectedStudent to be set, since its school code goes into the intent.
	 */
	public void onTryToLoginClicked(View view) {
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		intent.putExtra("scode", appState.selectedStudent.getLogoName());
		intent.putExtra("fcode", 1);
		startActivityForResult(intent, 100);
		overridePendingTransition(2130771992, 2130771993);
	}
	
	/**
	 * Opens one menu item for one student, selecting that student and its school first. The
	 * callers in this class call it only after findMenuItem and findStudent both returned
	 * non-null.
	 */
	public void openMenuForStudent(String schoolCode, String menuCode, String studentNumber) {
		final ProviderInfoParcel student = appState.findStudent(schoolCode, studentNumber);
		final MenuItem2 menuItem = appState.findMenuItem(menuCode);
		appState.selectedStudent=student;
		appState.selectedSchool=appState.findSchool(schoolCode);
		final ProviderInfo account=appState.selectedSchool;
		// wait up to two seconds for the student's status to settle
		if(student.getCount().intValue()!=0) {
			for (int i = 0; i<20; i++){
    			try {
    				Thread.sleep(100);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			// The loop also ends early when a refresh thread sets the count to 0, 1, 3 or 9
    			// while it waits.
    			if(student.getCount().intValue()==0 || student.getCount().intValue()==3 || student.getCount().intValue()==1 || student.getCount().intValue()==9) {
    				break;
    			}
    		}
		}
		// Wraps the count in pipes so it matches a whole code. For example, count 3 gives "|3|",
		// which an allowed list such as "|0|1|3|" contains but "|13|" does not.
		String checkString= "|"+student.getCount().toString().trim()+"|";
		if(!menuItem.getAllowedCodes().contains(checkString)) {
			return;
		}
    	// These item types need no request: the account's getEmail() value is opened as a URI in a
    	// viewer activity, but only when it is longer than 8 characters.
    	if(menuItem.getType().equalsIgnoreCase("WEB") || menuItem.getType().equalsIgnoreCase("PORTAL") || menuItem.getType().equalsIgnoreCase("SPORTAL")  || menuItem.getType().equalsIgnoreCase("PPORTAL")  || menuItem.getType().equalsIgnoreCase("TPORTAL")  || menuItem.getType().equalsIgnoreCase("PUBLIC")) {
    		if (account.getEmail().trim().length()>8) {
    			Uri uri = Uri.parse(account.getEmail());
    			Intent intent2 = new Intent(Intent.ACTION_VIEW);
    			intent2.setData(uri);
    			startActivity(intent2);
    			overridePendingTransition(2130771992, 2130771993);
    		}
    	} else {
    		setSupportProgressBarIndeterminateVisibility(true);
			responseJson=null;
			final Handler h = new Handler();
			final Thread t = new Thread() {
				public void run() {
					// The menu item builds its own request body. A null body skips the request,
					// and the runnable then finds responseJson null and launches nothing.
					JSONObject json = menuItem.createRequest(context);
					if(json!=null) {
						try {
							// Request fields is a pipe-delimited list. For example,
							// "|studentNumber|userName|" adds both values.
							if(menuItem.getRequestFields().contains("|studentNumber|")) json.putOpt("studentNumber", student.getName());
							if(menuItem.getRequestFields().contains("|userName|")) json.putOpt("userName", account.getHours());
							json.putOpt("fetchURL", account.getAddress());
						}  catch (Exception e) {
							e.printStackTrace();
		    				AppUtils.showResourceAlert(context, R.string.err_unknownresource_msg_key,
    								R.string.err_unknownresource_title_key, 0);
							return ;
		 				}
						if (account.getAddress().trim().length() > 8) {
							responseJson = AppUtils.fetchJson(context, json);
							appState.studentJson = responseJson;
							if(responseJson!=null && responseJson.optInt("status", -1)>0) {
								int statusResponse=responseJson.optInt("status", -1);
								// As in onItemClick, a status of 7 or 8 updates the account but
								// still lets MultipurposeActivity open, since the response is
								// non-null.
								if(statusResponse==8 || statusResponse==7) {
									appState.setSchoolStatus(account,statusResponse);
									appState.refreshAdapter();
								}
							}
						} 
					 	
					}
					
					h.post(new Runnable() {
						public void run() {
							setSupportProgressBarIndeterminateVisibility(false);
							// Unlike onItemClick, this path never touches launchPending.
							if(responseJson!=null) {
								Intent intent = new Intent(getApplicationContext(), MultipurposeActivity.class);
		    					intent.putExtra("scode", appState.selectedSchool.getLogoName());
		    					startActivityForResult(intent, 100);
    							overridePendingTransition(2130771992, 2130771993);
							}
				    	}
					});
				}
			};
			t.start();
    	}
		
		
		
	}	
	
	
	/**
	 * Registers the Firebase token with the notification server on a background thread. Responses
	 * are ignored, and failures are only printed.
	 */
	public void registerDeviceToken(String deviceToken) {
			// In test mode the version name gets a "(DEBUG)" suffix and stays just "(DEBUG)" if
			// lookup fails. Otherwise it is the plain version name, or empty on failure.
			String appVersion="(DEBUG)";
			if(appState.TEST_MODE) {
				try {
					appVersion=getPackageManager().getPackageInfo(getPackageName(), 0).versionName+"(DEBUG)";
				} catch (NameNotFoundException e) {
					
				}
			} else {
				appVersion="";		
				try {
					appVersion=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (NameNotFoundException e) {
	
				}
			}
		  BluetoothAdapter.getDefaultAdapter();
		  // Device user, brand, model, manufacturer and OS release are sent as the device
		  // description.
		  String deviceUser=Build.USER;
		  String deviceModel=Build.BRAND+" / "+Build.MODEL + " ("+Build.MANUFACTURER+")";
		  String deviceVersion=Build.VERSION.RELEASE + " ("+Build.VERSION.CODENAME+")";
		  try {
			  // Every value is URL-encoded before going into query strings. UTF-8 is a charset
			  // every Java platform must support.
			  String deviceUID = URLEncoder.encode(deviceToken.trim(),"UTF-8");
			  String appName = URLEncoder.encode("parentUpp","UTF-8");
			  appVersion = URLEncoder.encode(appVersion.trim(),"UTF-8");
			  deviceUser = URLEncoder.encode(deviceUser.trim(),"UTF-8");
			  deviceModel = URLEncoder.encode(deviceModel.trim(),"UTF-8");
			  deviceVersion = URLEncoder.encode(deviceVersion.trim(),"UTF-8");
			  // The token is sent twice: once plain as the device id, and once with the prefix
			  // GCM_ as the push token.
			  final String deviceToken64=URLEncoder.encode("GCM_"+deviceToken.trim(),"UTF-8");
			  final String testURL="https://portal-api.example/content/?deviceid="+deviceUID+"&appname="+appName+"&appversion="+appVersion+"&devicename="+deviceUser+"&devicemodel="+deviceModel+"&deviceversion="+deviceVersion;
			  final String connectURL="https://portal-api.example/notification/apns.php?task=register&appname="+appName+"&appversion="+appVersion+"&deviceuid="+deviceUID+"&devicetoken="+deviceToken64+"&devicename="+deviceUser+"&devicemodel="+deviceModel+"&deviceversion="+deviceVersion+"&pushbadge=enabled&pushalert=enabled&pushsound=enabled";
				final Thread t = new Thread() {
					public void run() {
						HttpClient client=new DefaultHttpClient();
						try {
							// Test mode first calls the content URL, then always calls the
							// registration URL on the same client.
							if(appState.TEST_MODE) {
								client.execute(new HttpGet(testURL), new BasicResponseHandler());
							}
							client.execute(new HttpGet(connectURL), new BasicResponseHandler());
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				};
				t.start();
		  } catch (UnsupportedEncodingException e) {
			 e.printStackTrace();
		  }
		 
	}
	
	// sizes the list to the full height of its rows
	public void fitListHeight(ListView listView) {
		Adapter adapter = listView.getAdapter();
		if(adapter==null) return;
		// Rows are measured up to the list's current width with unbounded height, so each reports
		// its natural height.
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
		int totalHeight = 0;
		for (int i = 0; i<adapter.getCount(); i++) {
			// Passing null asks the adapter for a fresh row for each position instead of reusing
			// one.
			View row = adapter.getView(i, null, listView);
			row.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
			totalHeight += row.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers sit between rows, so n rows add n-1 divider heights. For example, 3 rows of 50
		// px with a 2 px divider give 154 px. An empty adapter gives no divider.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
	
	/**
	 * Builds the tabs, lists and adapters from the shared state, starts token handling, may show
	 * the tutorial, and opens a menu directly when the launch intent names one.
	 */
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
		// The theme style is applied before super.onCreate, so views created later use it.
		this.getTheme().applyStyle(R.style.nonDialogTheme, false);
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		BluetoothAdapter.getDefaultAdapter();
			 appState = AppDataManager.getInstance();
			 // With no selection yet, the first stored student becomes selected, so the menu tab
			 // has a school to show.
			 if(appState.selectedStudent==null) {
				 if(appState.getStudents().size()>0) {
					 appState.selectedStudent=appState.getStudent(0);
				 }
			 }
			 if(appState.getStudents().size()==0) {
				 noStudents=true; 
			 } else {
				 noStudents=false; 
			 }
			 // Window features must be requested before setContentView. This one backs the
			 // setSupportProgressBarIndeterminateVisibility calls.
			 this.supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		    setContentView(R.layout.layout_main);
		    if(appState.TEST_MODE) {
		    	 getSupportActionBar().setTitle("Select Student (DEBUG)");
		    } else {
		    	getSupportActionBar().setTitle("Select Student");
		    }
		    ColorDrawable colorDrawable = new ColorDrawable( Color.rgb(255, 149, 0));
		    getSupportActionBar().setBackgroundDrawable(colorDrawable);
		    
		    // This success listener only registers the token. The completion listener added
		    // further down stores it and starts the account refresh, so each start attaches two
		    // listeners to instance-ID requests.
		    FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener(){
				
				@Override
				public void onSuccess(Object result) {
					String newToken = ((InstanceIdResult) result).getToken();
					// tokens containing "x0" are deleted instead of registered
					if(newToken.contains("x0")) {
						try {
							Log.d("FCM Token", "Deleting token");
							FirebaseInstanceId.getInstance().deleteInstanceId();
	                    } catch (Exception e){
	                    	Log.d("FCM Token", "Error deleting token");
	                    }
						return;
					}
					registerDeviceToken(newToken);
				}
			});
		    
		    // A TabHost found by id needs setup() before tabs are added. The tabs get indexes 0, 1
		    // and 2 in the order added.
		    tabHost = (TabHost)findViewById(R.id.tabhost);
		    tabHost.setup();
	        View v = getLayoutInflater().inflate(R.layout.tabtextview_1, tabHost, false);
	        TabHost.TabSpec tabSpec = tabHost.newTabSpec("students").setIndicator(v).setContent(R.id.tab1);
	        tabHost.addTab(tabSpec);
	        v = getLayoutInflater().inflate(R.layout.tabtextview_2, tabHost, false);
	        tabSpec = tabHost.newTabSpec("menu").setIndicator(v).setContent(R.id.tab2);
	        tabHost.addTab(tabSpec);
	        v = getLayoutInflater().inflate(R.layout.tabtextview_3, tabHost, false);
	        tabSpec = tabHost.newTabSpec("settings").setIndicator(v).setContent(R.id.tab3);
	        tabHost.addTab(tabSpec);
	        // Updates the tab icons and title for the new tab, swaps panels on the menu tab, and
	        // invalidates the options menu so onCreateOptionsMenu inflates the one for currentTab.
	        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
	        	
	            
	            
	            @Override
	            public void onTabChanged(String arg0) {
	            	currentTab=tabHost.getCurrentTab();
	            	if(currentTab==0) {
	            		((ImageView) findViewById(R.id.tab1_2)).setImageDrawable(getResources().getDrawable(R.drawable.icon_students_active));
	            		((ImageView) findViewById(R.id.tab2_2)).setImageDrawable(getResources().getDrawable(R.drawable.icon_menu));
	            		((ImageView) findViewById(R.id.tab3_2)).setImageDrawable(getResources().getDrawable(R.drawable.icon_settings));
	            		if(appState.TEST_MODE) {
	            	    	 getSupportActionBar().setTitle("Select Student (DEBUG)");
	            	    } else {
	            	    	getSupportActionBar().setTitle("Select Student");
	            	    }
	            	} else if(currentTab==1) {
	            		((ImageView) findViewById(R.id.tab1_2)).setImageDrawable(getResources().getDrawable(R.drawable.icon_students));
	            		((ImageView) findViewById(R.id.tab2_2)).setImageDrawable(getResources().getDrawable(R.drawable.icon_menu_active));
	            		((ImageView) findViewById(R.id.tab3_2)).setImageDrawable(getResources().getDrawable(R.drawable.icon_settings));
	            		// School code of the selected student, or empty when none is selected. It
	            		// picks which menu items to show.
	            		String logoName="";
	            		
	            		if(appState.selectedStudent!=null) {
	            			logoName=appState.selectedStudent.getLogoName();
	            			// The title and banner show the selected student's getPhone() value.
	            			getSupportActionBar().setTitle(appState.selectedStudent.getPhone());
	                		((TextView)findViewById(R.id.banner_name)).setText(appState.selectedStudent.getPhone());
	                		
	            		} else {
	            			getSupportActionBar().setTitle("");
	            		}
	            		supportInvalidateOptionsMenu();
	            		
	            		if(appState.selectedStudent!=null)  logoName=appState.selectedStudent.getLogoName();
            			// The slot is captured on the first visit while the students panel is
            			// still attached, so panelIndex is its original position.
            			if(studentsPanel==null) {
    		 	 			studentsPanel=findViewById(R.id.studentsList);
    		 	 			panelParent=(ViewGroup) studentsPanel.getParent();
    		 	 			panelIndex=panelParent.indexOfChild(studentsPanel);
            			}
            			if(menuPanel==null) {
            				// Inflated with panelParent only for layout parameters and not
            				// attached. It is added to the slot when needed.
            				menuPanel=getLayoutInflater().inflate(R.layout.layout_menus_body80, panelParent, false);
            			}
            			if(emptyView==null) {
            				emptyView=getLayoutInflater().inflate(R.layout.layout_menus_empty, panelParent, false);
            			}
            			// With no menu items, the empty view replaces whichever panel is attached,
            			// once only, guarded by emptyShown.
            			if(appState.getMenuItemsForSchool(logoName)==null) {
            				if(emptyShown==false) {
                		 	 	emptyShown=true;
                		 	 	if(studentsPanelShown) {
                		 	 		panelParent.removeView(studentsPanel);
                		 	 	} else {
                		 	 		panelParent.removeView(menuPanel);
                		 	 	}
                		 	 	panelParent.addView(emptyView);
            				}
            			} else {
            				// Menu items exist, so any empty view goes first and one of the two
            				// panels is put back below.
            				if(emptyShown) {
                		 	 		panelParent.removeView(emptyView);
                		 	 	}
                		 	 	// For counts 8, 7 and 99 the menu panel replaces the students
                		 	 	// panel. The students panel is only removed if the empty view had
                		 	 	// not already replaced it; a panel the empty view replaced is put
                		 	 	// back either way. This line assumes a selected student
                		 	 	// exists whenever menu items were found.
                		 	 	if(appState.selectedStudent.getCount().intValue()==8 || appState.selectedStudent.getCount().intValue()==7 || appState.selectedStudent.getCount().intValue()==99) {
                		 	 		
                		 	 		// For example, going from the empty view to a student with
                		 	 		// count 8: the empty view is already gone, the students panel
                		 	 		// was removed earlier, so only the menu panel is added.
                		 	 		if(studentsPanelShown || emptyShown) {
                		 	 			if(emptyShown==false) {
                		 	 				panelParent.removeView(studentsPanel);
                		 	 			}
                			 	 		panelParent.addView(menuPanel, panelIndex);
                			 	 		studentsPanelShown=false;
                		 	 		}

                		 	 		
                		 	 	} else {
                		 	 		
                			 	 	// Nothing to do when the students panel is already attached
                			 	 	// and no empty view replaced it. Otherwise the menu panel (if
                			 	 	// attached) gives way to the students panel at panelIndex.
                			 	 	if(studentsPanelShown && emptyShown==false) {
                			 	 	} else {
                			 	 		if(emptyShown==false) {
                			 	 			panelParent.removeView(menuPanel);
                			 	 		}
                			 	 		panelParent.addView(studentsPanel, panelIndex);
                			 	 		studentsPanelShown=true;
                			 	 	}
                			 	 	
                    	    		// The students panel is the menu grid, so refreshing
                    	    		// menuAdapter updates what is now shown.
                    	    		menuAdapter.refresh();
                		 	 	}
            				// Either branch has by now removed the empty view, so the flag is
            				// cleared.
            				emptyShown=false;
            				
            				
            				
            			}
            			// Returns early, so the shared supportInvalidateOptionsMenu() call at the end runs only once for tab
            			// 1.
            			return;
		               
	            	} else if(currentTab==2) {
	            		((ImageView) findViewById(R.id.tab3_2)).setImageDrawable(getResources().getDrawable(R.drawable.icon_settings_active));
	            		((ImageView) findViewById(R.id.tab1_2)).setImageDrawable(getResources().getDrawable(R.drawable.icon_students));
	            		((ImageView) findViewById(R.id.tab2_2)).setImageDrawable(getResources().getDrawable(R.drawable.icon_menu));
	            		// The settings tab only changes the icons and title; the remove-account
	            		// action acts only on this tab.
	            		getSupportActionBar().setTitle("Settings");
	            	} else if(currentTab==3) {
	            		((ImageView) findViewById(R.id.tab2_2)).setImageDrawable(getResources().getDrawable(R.drawable.icon_menu));
	            		((ImageView) findViewById(R.id.tab1_2)).setImageDrawable(getResources().getDrawable(R.drawable.icon_students));
	            		((ImageView) findViewById(R.id.tab3_2)).setImageDrawable(getResources().getDrawable(R.drawable.icon_settings));
	            		getSupportActionBar().setTitle("Notifications");
	            	} else {
	            		// Any other index leaves the options menu as it is.
	            		return;
	            	}
	            	// Forces onCreateOptionsMenu to run again with the new currentTab.
	            	supportInvalidateOptionsMenu();
	            }
	        });    
	        
	        
			// Initial menu items come from the selected student's school, or from the empty code
			// when no student is selected.
			ProviderInfoParcel sp=appState.selectedStudent;
	 	 	String logoName="";
	 	 	if(sp!=null) logoName=sp.getLogoName();
	 	 	menuItems = appState.getMenuItemsForSchool(logoName);
		    menuGrid = (GridView) findViewById(R.id.studentsList);
		    // The adapter is built even when there are no items, so menuAdapter is never null for
		    // onPause, onResume and the tab listener.
		    menuAdapter = new ResourceGridAdapter(this, R.layout.layout_list_resource, menuItems );
		    if(menuItems!=null) menuGrid.setAdapter(menuAdapter);
		    
		    studentItems = appState.getStudents();
		    studentList = (ListView) findViewById(R.id.login_list02);
			studentList.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
	 	 	studentList.setSelector(new ColorDrawable(Color.DKGRAY));
	 	 	studentAdapter = new StudentListAdapter(this, R.layout.layout_list_student, studentItems);
		    studentList.setAdapter(studentAdapter);
		    // Registers the student list with appState so refreshAdapter can update it from the
		    // refresh paths.
		    appState.setAdapter(studentAdapter, studentList);
		    // Sizes the student list to all its rows.
		    fitListHeight(studentList);
		    
		    accounts = appState.getSchools();
		    accountList = (ListView) findViewById(R.id.account_list02);
		    // The account list shows getAvailableSchools(), not every stored school.
		    visibleAccounts = appState.getAvailableSchools();
			accountAdapter = new SearchableStudentAdapter (this, R.layout.layout_searchable_student, visibleAccounts);
		    accountList.setAdapter(accountAdapter);
			accountList.setChoiceMode(GridView.CHOICE_MODE_SINGLE);
			accountList.setOnItemClickListener(this);
			// On a successful instance-ID request, the token is stored for the update check and
			// the account refresh starts. A failure is only logged, and then no refresh starts
			// from here.
			FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener() {
				@Override
				public void onComplete(Task task) {
					if (!task.isSuccessful()) {
						Log.w("FCM Token", "getInstanceId failed", task.getException());
						return;
					}
					String newToken = ((InstanceIdResult) task.getResult()).getToken();
					// The token is stored even when it contains "x0". The deletion below then
					// clears it again.
					if (newToken.trim().length()>0) deviceToken=newToken;

					if(newToken.contains("x0")) {
						// The deletion runs on AsyncTask's background executor. Afterwards
						// deviceToken is empty, so an update check sends an empty device id.
						AsyncTask.execute(new Runnable() {
							@Override
							public void run() {
					        	try {
					        		Log.d("FCM Token", "Deleting token");
				                	FirebaseInstanceId.getInstance().deleteInstanceId();
				                	deviceToken="";		
			                    } catch (Exception e){
			                    	Log.d("FCM Token", "Error deleting token");
			                    }
							}
						});
					} else {
						refreshStudents();
					}
					
					
				}
			});
	
	        
	        // Only when there are no students is the tutorial considered. It opens only when the
	        // stored version differs from the current one. For example, a first start reads
	        // Integer.MIN_VALUE, which never equals a real code, so it shows; the current code is
	        // then saved, so the next start skips it.
	        if(noStudents && tutorialPending) {
	        	 SharedPreferences prefs = getPrefs(context);
		 	      int registeredVersion = prefs.getInt("appVersionTutorial", Integer.MIN_VALUE);
		 	      int currentVersion = getVersionCode(context);
		 	      if (registeredVersion != currentVersion) {
		 	    	Intent intent = new Intent(getApplicationContext(), ScreenSlidePagerActivity.class);
		 		    startActivityForResult(intent, 100);
		 		   overridePendingTransition(2130771992, 2130771993);
		 	        
		 	      } 
	 	    	  tutorialPending=false;
	             SharedPreferences.Editor editor = prefs.edit();
	             editor.putInt("appVersionTutorial", currentVersion);
	             editor.commit();
	        }
	        
	        
	        // A launch naming a school code, menu code and student number opens that menu
	        // directly. Missing values count as empty and skip it, as does an unknown menu item or
	        // student.
	        Bundle extras = this.getIntent().getExtras();
	        if(extras!=null) {
		    	String schoolCode=extras.getString("scode");
		    	String menuItemCode=extras.getString("menu");
		    	String studentNumber=extras.getString("student");
		    	if(schoolCode==null) schoolCode="";
		    	if(menuItemCode==null) menuItemCode="";
		    	if(studentNumber==null) studentNumber="";
		    	if(schoolCode.trim().length()>0 && studentNumber.trim().length()>0 && menuItemCode.trim().length()>0) {
		    			MenuItem2 menuItem=appState.findMenuItem(menuItemCode);
		    			if(menuItem!=null) {
		    				ProviderInfoParcel student = appState.findStudent(schoolCode, studentNumber);
					 		  if(student!=null) {
					 			openMenuForStudent(schoolCode, menuItemCode, studentNumber);
					 		}
		    			}
		    	}
		    } else {
		    	String schoolCode=this.getIntent().getStringExtra("scode");
		    	String menuItemCode=this.getIntent().getStringExtra("menu");
		    	String studentNumber=this.getIntent().getStringExtra("student");
		    	if(schoolCode!=null && menuItemCode!=null && studentNumber!=null  && schoolCode.trim().length()>0 && studentNumber.trim().length()>0 && menuItemCode.trim().length()>0) {
					 		MenuItem2 menuItem=appState.findMenuItem(menuItemCode);
					 		if(menuItem!=null) {
					 			ProviderInfoParcel student = appState.findStudent(schoolCode, studentNumber);
						 		if(student!=null) {
						 			openMenuForStudent(schoolCode, menuItemCode, studentNumber);
						 		}
						 		
					 		}
		    	}
		    }
	}
	
	/**
	 * Picks the menu resource by tab: main_tab1 to main_tab3 for tabs 0 to 2, main_tab4 for index
	 * 3 and main for anything else.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater;
		int resource;
		switch(currentTab) {
			case 1:
			inflater = getMenuInflater();
			resource=R.menu.main_tab2;
			break;
			case 2:
				inflater = getMenuInflater();
				resource=R.menu.main_tab3;
			break;
			case 3:
				inflater = getMenuInflater();
				resource=R.menu.main_tab4;
					break;
			case 0:
				inflater = getMenuInflater();
				resource=R.menu.main_tab1;
				break;
			default:
				inflater = getMenuInflater();
				resource=R.menu.main;
				break;
		}
		inflater.inflate(resource, menu);
		return true;
	}
	
	
	/**
	 * Handles an intent delivered to this running instance the same way onCreate handles its
	 * launch intent, then passes it to the superclass.
	 */
	@Override
	protected void onNewIntent(Intent launchIntent) {
		Bundle extras = launchIntent.getExtras();
        if(extras!=null){
        	String schoolCode=extras.getString("scode");
	    	String menuItemCode=extras.getString("menu");
	    	String studentNumber=extras.getString("student");
	    	if(schoolCode==null) schoolCode="";
	    	if(menuItemCode==null) menuItemCode="";
	    	if(studentNumber==null) studentNumber="";
	    	if(schoolCode.trim().length()>0 && studentNumber.trim().length()>0 && menuItemCode.trim().length()>0) {
	    			MenuItem2 menuItem=appState.findMenuItem(menuItemCode);
	    			if(menuItem!=null) {
	    				ProviderInfoParcel student = appState.findStudent(schoolCode, studentNumber);
				 		  if(student!=null) {
				 			openMenuForStudent(schoolCode, menuItemCode, studentNumber);
				 		}
	    			}
	    	}
        } else {
        	String schoolCode=launchIntent.getStringExtra("scode");
	    	String menuItemCode=launchIntent.getStringExtra("menu");
	    	String studentNumber=launchIntent.getStringExtra("student");
	    	if(schoolCode!=null && menuItemCode!=null && studentNumber!=null  && schoolCode.trim().length()>0 && studentNumber.trim().length()>0 && menuItemCode.trim().length()>0) {
				 		MenuItem2 menuItem=appState.findMenuItem(menuItemCode);
				 		if(menuItem!=null) {
				 			ProviderInfoParcel student = appState.findStudent(schoolCode, studentNumber);
					 		if(student!=null) {
					 			openMenuForStudent(schoolCode, menuItemCode, studentNumber);
					 		}
				 		}
	    	}
        }
			super.onNewIntent(launchIntent);
	}

	 	/**
	 	 * calledSuper starts true. Cases that handle the item fully set it false and return true,
	 	 * while others fall through to the superclass result.
	 	 */
	 	@Override 
	 	public boolean onOptionsItemSelected(MenuItem item) {
	 		Boolean calledSuper=true; 
	 		switch (item.getItemId()) {
		        case R.id.action_addstudent:
		        	// Acts only on the students tab and only when no launch is pending. Otherwise
		        	// super handles the item.
		        	if(currentTab==0 && (!launchPending)) {
		        		launchPending=true;
		        		calledSuper=false; 
			        	Intent intent = new Intent(getApplicationContext(), SelectSchoolActivity.class);
						startActivityForResult(intent, 100);
						overridePendingTransition(2130771992, 2130771993);
	            		studentAdapter.notifyDataSetChanged();
		        	}
		        	break;
		        case R.id.action_removeaccount:
		        	// Acts only on the settings tab when at least one available school exists.
		        	if(currentTab==2) {
		        		if(appState.getAvailableSchools().size()<=0) break;
			        	calledSuper=false; 
			        	final List<CharSequence> schoolNames=new ArrayList<CharSequence>();
			        	final List<CharSequence> schoolCodes=new ArrayList<CharSequence>();
	    				 
	    				 // Only accounts with a non-empty getHours() value are offered, and names
	    				 // and codes are added in the same order, so dialog position i maps to
	    				 // schoolCodes.get(i).
	    				 if(appState.getSchools()!=null) {
	    					 for (int i = 0; i<appState.getSchools().size(); i++){
	    						 final ProviderInfo account = (ProviderInfo) appState.getSchools().get(i);
	    						 if(account.getHours().trim().length()>0) {
	    							 schoolNames.add(account.getCode());
	    							 schoolCodes.add(account.getLogoName());
	    						 }
	    					 }
	    				 }
	    				 final CharSequence[] items = schoolNames.toArray(new CharSequence[schoolNames.size()]);
	    				 final ArrayList<Integer> selectedItems=new ArrayList<Integer>();
	    				 AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    				 builder.setTitle(getResources().getString(R.string.alert_chooseacount_title_key))
	    				 .setMultiChoiceItems(items, null, new DialogInterface.OnMultiChoiceClickListener() {
	    				       @Override
	    				       public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	    				           if (isChecked) {
	    				        	   // Holds the checked dialog positions. Integer.valueOf makes
	    				        	   // remove drop the value rather than treat it as a list
	    				        	   // index.
	    				        	   selectedItems.add(which);
	    				           } else if (selectedItems.contains(which)) {
	    				        	   selectedItems.remove(Integer.valueOf(which));
	    				           }
	    				       }
	    				   })
	    				   .setPositiveButton(getResources().getString(R.string.alert_ok_key), new DialogInterface.OnClickListener() {
	    				       @Override
	    				       public void onClick(DialogInterface dialog, int id) {
	    				    	   if(items!=null){
	    				    		   for (int i = 0; i<items.length; i++)
	    				    		   {
	    				    			   	   // Each chosen account loses its login fields and
	    				    			   	   // gets count 99, which makes refreshStudents skip
	    				    			   	   // it. Then every student with the same school code
	    				    			   	   // is removed.
	    				    			   	   if(selectedItems.contains(i)) {
	    				    		   	   String schoolCode=(String) schoolCodes.get(i);
	    				    		   	   ProviderInfo account = appState.findSchool(schoolCode);
	    				    		   	   account.setHours("");
	    				    		   	   account.setFax("");
	    				    		   	   account.setSocialLinks("","","","","","");
	    				    		   	   account.setCount(99);
	    				    		   	   if(appState.getStudents()!=null) {
	    				    		   	   		// Walking backwards keeps the remaining indexes
	    				    		   	   		// valid while students are removed.
	    				    		   	   		for (int j = appState.getStudents().size() - 1; j >= 0; j--){
	    				    		   	   			ProviderInfoParcel student = appState.getStudent(j);
	    				    		   	   			if(student.getLogoName().equalsIgnoreCase(account.getLogoName())) {
	    				    		   	   				appState.getStudents().remove(student);
	    				    		   	   			}
	    				    		   	   		}
	    				    		   	   }
	    				    		   }
	    				    	   }
	    				    	   }
	    				    	   // New adapters are built over the new lists before saving, so
	    				    	   // both lists reflect the removal at once.
	    				    	   visibleAccounts = appState.getAvailableSchools();
	    				   		   accountAdapter = new SearchableStudentAdapter (MainActivity.this, R.layout.layout_searchable_student, visibleAccounts);
	    				   	       accountList.setAdapter(accountAdapter);
	    				    	   studentItems = appState.getStudents();
	    				   		   studentAdapter = new StudentListAdapter(MainActivity.this, R.layout.layout_list_student, studentItems);
	    				           studentList.setAdapter(studentAdapter);
	    				           appState.saveSchools();
	    				           appState.saveStudents();
	    				           // With no students left, the school and student selections are
	    				           // cleared.
	    				           if(appState.getStudents().size()==0) {
	    				        	   appState.selectedSchool=null;
	    				        	   appState.selectedStudent=null;
	    				           }
					    				 
					    			
	    				       }
	    				   })
	    				   .setNegativeButton(getResources().getString(R.string.alert_cancel_key), new DialogInterface.OnClickListener() {
	    				       @Override
	    				       public void onClick(DialogInterface dialog, int id) {
	    				    	   
	    				       }
	    				   });
	    				 AlertDialog alertDialog = builder.create();
	    				 alertDialog.show();
		        		
		        		
		        	}
		        	break;    
		        case R.id.action_removestudent:
		        	// Acts only at tab index 3, where the notification-clearing dialog is shown.
		        	if(currentTab==3) {
		        		calledSuper=false;
				        	
				        	final CharSequence[] cha = {getResources().getString(R.string.alert_clearboth_key), getResources().getString(R.string.alert_clearnotifications_key)};

				        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
				        	builder.setTitle(getResources().getString(R.string.alert_clearnotifications_title_key));
				        	builder.setItems(cha, new DialogInterface.OnClickListener() {
				        		@Override
				        		public void onClick(DialogInterface dialog, int which) {
				        			
				        		}
				        	});
				        	builder.show();
		        		
		        		
		        	}
		        	break;
		        case R.id.action_refresh:
		        	// Refreshes only on the students tab. calledSuper stays true, so the
		        	// superclass also sees the item.
		        	if(currentTab==0) {
		        		refreshStudents();
		        	}
		            break;
		        case R.id.action_mail:
		        	calledSuper=false;
		        	// The browser screen is told what to show by functionCode, 2 here, 3 and 4
		        	// below, and uses its own transition animations.
		        	Intent intent2 = new Intent(getApplicationContext(), WebBrowserActivity.class);
		        	intent2.putExtra("functionCode", 2);
		            startActivityForResult(intent2, 100);
		            overridePendingTransition(2130771996, 2130771998);
		        	break;
		        case R.id.action_rateapp:
		        	calledSuper=false;
		        	Intent intent3 = new Intent(getApplicationContext(), WebBrowserActivity.class);
		        	intent3.putExtra("functionCode", 3);
		        	startActivityForResult(intent3, 100);
		            overridePendingTransition(2130771996, 2130771998);
		        	break;
		        case R.id.action_share:
		        	calledSuper=false;
		        	Intent intent4 = new Intent(getApplicationContext(), WebBrowserActivity.class);
		        	intent4.putExtra("functionCode", 4);
		        	startActivityForResult(intent4, 100);
		            overridePendingTransition(2130771996, 2130771998);
		        	break;
		        case R.id.action_tutorial:
		        	calledSuper=false;
		            Intent intent5 = new Intent(getApplicationContext(), ScreenSlidePagerActivity.class);
		            startActivityForResult(intent5, 100);
		            overridePendingTransition(2130771992, 2130771993);
		        	break;
		        case R.id.action_settings:
		        	// On the settings tab this item goes to the superclass. On other tabs it is
		        	// consumed with no action.
		        	if(currentTab!=2) calledSuper=false;
		        	break;
		        default:
		        	return super.onOptionsItemSelected(item);
	 		}
	 		if(calledSuper) return super.onOptionsItemSelected(item);
	 		return true; 
	 	}  
	
	 	/**
	 	 * Sends an update-check request that lists every account with login details. The reply is
	 	 * ignored; only the progress indicator follows it.
	 	 */
	 	public void sendUpdateCheck() {
	 		// A null template makes the first putOpt throw, which the catch at the end prints, so
	 		// no request is sent.
	 		final JSONObject json = AppUtils.loadStockJson(getApplicationContext(), "jsonStockGetUpdate");
			try {
				json.putOpt("fetchURL", "https://portal-api.example/test/pcAPIUpdate.php");
				// deviceUUID is the token stored by the completion listener, or empty before it
				// arrives or after deletion.
				if(deviceToken!=null) {
					if(deviceToken.trim().length()>0) {
						json.putOpt("deviceUUID", deviceToken);
					} else {
						json.putOpt("deviceUUID", "");
					}
				}
				JSONArray namelist=new JSONArray();
				if(appState.getSchools()!=null) {
					for (ProviderInfo account : (List<ProviderInfo>) appState.getSchools()){
						// Accounts whose getFax() value is longer than 1 character each add a
						// record such as {"userName":..., "schoolCode":..., "statusCode":7}. The
						// userNames key is only sent when there is at least one record.
						if(account.getFax().trim().length()>1) {
							 JSONObject record=new JSONObject();
							 record.putOpt("userName", account.getHours().trim());
							 record.putOpt("schoolCode", account.getLogoName().trim());
							 record.putOpt("statusCode", account.getCount());
							 namelist.put(record);
						}
					}
				}
				if(namelist.length()>0) {
					json.putOpt("userNames", namelist);
				}
				// The version name is sent as bundleVersion, or empty if lookup fails.
				String versionName="";
				PackageManager manager = context.getPackageManager();
	    		try {
	    		   PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
	    		   versionName = info.versionName;
	    		} catch (NameNotFoundException e) {
	    		    versionName="";
	    		}
				json.putOpt("bundleVersion", versionName);
				json.putOpt("PreviousUpdateDate", "2014-09-01");
				json.putOpt("lastUpdate", "2014-09-01");
				setSupportProgressBarIndeterminateVisibility(true);
				final Handler h = new Handler();
				final Thread t = new Thread() {
					public void run() {
						// Runs on a worker thread, and its result is discarded. The posted
						// runnable only hides the progress indicator.
						AppUtils.fetchJson(context, json);
						h.post(new Runnable() {
							public void run() {
								setSupportProgressBarIndeterminateVisibility(false);
					    	}
						});
					}
				};
				t.start();
					
			} catch (Exception e) {
				 e.printStackTrace();
			}
	 	}
	 	
	 	/**
	 	 * Initialized when the instance is constructed, and used by worker threads and requests as
	 	 * the activity context.
	 	 */
	 	Context context = this;
	 	/**
	 	 * Empty until the completion listener in onCreate stores a token.
	 	 */
	 	String deviceToken="";
	 	/**
	 	 * Resets the loaded flag, reloads the menu grid while there were no students, picks the
	 	 * right panel on the menu tab, and rebuilds the account list.
	 	 */
	 	@Override
	 	protected void onStart(){
	 		super.onStart();
	 		// Returns early if onCreate did not set appState.
	 		if(appState==null) return;
    	 	appState.loaded=false;
	 		// While no students existed at creation, each start picks a student if possible and
	 		// reloads its school's menu items. Once students exist, noStudents is cleared and this
	 		// block stops running.
	 		if(noStudents) {
	 			if(appState.selectedStudent==null) {
					 if(appState.getStudents().size()>0) {
						 appState.selectedStudent=appState.getStudent(0);
					 }
				 }
    	 		ProviderInfoParcel sp=appState.selectedStudent;
    	 	 	String logoName="";
    	 	 	if(sp!=null) logoName=sp.getLogoName();
    	 	 	menuItems = appState.getMenuItemsForSchool(logoName);
    	 	 	if(menuItems!=null) {

    	 	 		// emptyShown can only be true after the tab listener captured panelParent, so
    	 	 		// panelParent is set here, and the students panel (the grid) returns to its
    	 	 		// slot.
    	 	 		if(emptyShown) {
		 	 			panelParent.removeView(emptyView);
		 	 			emptyShown=false;
		 	 			panelParent.addView(studentsPanel, panelIndex);
		 	 			studentsPanelShown=true;
		 	 		}
	    		    menuGrid = (GridView) findViewById(R.id.studentsList);
	    		    menuAdapter = new ResourceGridAdapter(this, R.layout.layout_list_resource, menuItems );
	    		    menuGrid.setAdapter(menuAdapter);
		 	 	}
	    	 	if(appState.getStudents().size()>0) noStudents=false; 
	 		}
	 		// currentTab becomes 1 only in the tab listener, which captured panelParent and
	 		// menuPanel then. Here counts 0, 1, 3 and 9 show the grid and any other count shows
	 		// the menu panel, while the tab listener uses the menu panel only for 8, 7 and 99.
	 		if(currentTab==1 && appState.selectedStudent!=null) {
	 			int status=appState.selectedStudent.getCount().intValue();
	 			if(status==0 || status==1 || status==9 || status==3) {
	 	 	        
	 				if(studentsPanelShown==false) {
		 		 	 	panelParent.removeView(menuPanel);
		 		 	 	panelParent.addView(studentsPanel, panelIndex);
		 		 	 	studentsPanelShown=true;
	 				} 		
	 			} else {
	 				if(studentsPanelShown==true) {
		 	 	        panelParent.removeView(studentsPanel);
		 		 	 	panelParent.addView(menuPanel, panelIndex);
		 		 	 	studentsPanelShown=false;
	 				}
	 			}
	 		}
	 		
	 		// A counter at or below zero means no refresh is running, so the indicator is hidden
	 		// and any negative count is reset to 0.
	 		if(pendingRequests.get()<=0) {
	 			setSupportProgressBarIndeterminateVisibility(false);
				pendingRequests.set(0);
	 		}
	 		
    		// The account list is rebuilt, since it may have changed while another screen was open.
    		try {
    			visibleAccounts = appState.getAvailableSchools();
				accountAdapter = new SearchableStudentAdapter (MainActivity.this, R.layout.layout_searchable_student, visibleAccounts);
		    	accountList.setAdapter(accountAdapter);
			} catch (Exception e) {
				e.printStackTrace();
			}
	 	}
	 	
	 	/**
	 	 * Sets the adapters' busy flags and blocks launches while the activity is not in front.
	 	 * onResume clears all three.
	 	 */
	 	@Override
	 	protected void onPause() {
	 		super.onPause();
	 		menuAdapter.busy = true;
	    	launchPending=true;
    		studentAdapter.busy=true;
	 	}
	 	
	 	
	 	/**
	 	 * Writes schools, students and menu data to storage when the activity is destroyed.
	 	 */
	 	@Override
		protected void onDestroy () {
			super.onDestroy ();
			setSupportProgressBarIndeterminateVisibility(false);
			appState.saveSchools();
			appState.saveStudents();
			appState.saveMenu();
		}
	
	 	
	 	
		@Override
		public void onResume() {
			super.onResume();
			// Re-enables input and taps blocked in onPause.
			menuAdapter.busy=false;
			launchPending=false;
			studentAdapter.busy=false;
		}
		
		
		
		

}
