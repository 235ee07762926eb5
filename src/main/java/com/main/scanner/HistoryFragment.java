/*
 * Shows the stored scan history as two tables: a header table with totals and column labels, and a
 * row table with one line per stored entry. Each entry's key has the form "barcode@yyyy-MM-dd
 * HH:mm:ss", and a value containing "N" marks an offline scan. Entries are loaded from
 * BarcodeProcessor into tmap, which BarCodeComparator keeps newest first; some render paths only
 * read tmap, while addRowToTable and displayTotalsMailboxAndTime remove each key they draw and
 * leave it empty, so it is refilled before the next full render. A Handler polls the host
 * MainActivity every 2000 ms to paint the online label and the alert icon, and the search button
 * swaps the rows for exact barcode matches.
 */
package com.main.scanner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TableRow.LayoutParams;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class HistoryFragment extends Fragment
	{
		
		private Button searchBtn;
		private EditText searchText;
		private TextView online;
		IntentFilter filter;
		
		private BarcodeProcessor bp = BarcodeProcessor.INSTANCE();
		private static final String OK = "OK";
		private static final String CANCEL = "CANCEL";
		/**
		 * Upper bound on rows drawn by displayMailboxAndTime and by the in-place and append paths
		 * of displayTotalsMailboxAndTime. Being static, it is shared by every instance of this
		 * fragment.
		 */
		private static int totalCount = 100;// for pagination
		/**
		 * Written by calculateOfflineBarCodes and read by displayTotalAndOffline, so the
		 * calculation must run before the labels are refreshed.
		 */
		private static int offlineCode = 0;
		private Handler serverHandler;
		/**
		 * Written by calculateTotalBarcodes and read by displayTotalAndOffline, under the same
		 * order rule as offlineCode.
		 */
		private static int totalBarCodes = 0;
		private int row = 0;
		private static int count;
		private TextView textViewTotal;
		private TextView textViewTotalOffline;
		private TableLayout tl1 = null;
		private TableLayout tl2 = null;
		/**
		 * Raw TreeMap used as a work queue: firstKey is the newest scan, and addRowToTable removes
		 * a key once its row is drawn.
		 */
		private TreeMap tmap = new TreeMap<String,String>(new BarCodeComparator());
		private ImageView alertIcon;
		/**
		 * Last barcode read from the activity by the status poll; the alert icon click shows its
		 * message, and does nothing until a poll has found one.
		 */
		private Barcode barcode;
		/**
		 * Set true by the search button and false when an empty search restores the full list.
		 */
		private boolean searching = false;
		
		
		/**
		 * Wires the alert icon, search button and search field, starts the status poll, and builds
		 * only the header through displayHistory(view). The row table is filled later: when the
		 * search field's focus changes, when a search runs, or when the public displayHistory() is
		 * called.
		 */
		@Override
				public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
						final Bundle savedInstanceState)
					{
						
						final View view = inflater.inflate(R.layout.historytab_fragment2, container, false);
						alertIcon = view.findViewById(R.id.imageView3);
						if (alertIcon != null)
							{
								alertIcon.setOnClickListener(new OnClickListener()
									{
										@Override
												public void onClick(View view)
													{
														if(barcode!=null){
														displayConfirmation(barcode.getMsg(), false);
														}
													}
									});
							}
						
						searchBtn = view.findViewById(R.id.search);
						if (searchBtn != null)
							{
								searchBtn.setOnClickListener(new OnClickListener()
									{
										@Override
												public void onClick(View v)
													{
														searching = true;
														
														// searchText is assigned below this listener, but a
														// click can only come after onCreateView returns, by
														// which time it is set.
														searchInHistory(searchText.getText().toString().trim(),v);
														
													}
									});
							}
						
						searchText = view.findViewById(R.id.searchText);
						tl2 = view.findViewById(R.id.main_table2);
						if (searchText != null)
							{
								searchText.setText("");
							}
						// Runs on both gaining and losing focus: it clears the field and the rows,
						// then redraws the full list from tmap. tmap is reloaded only when empty,
						// because displayTotalsMailboxAndTime leaves it drained, while
						// displayMailboxAndTime reads it without removing anything.
						searchText.setOnFocusChangeListener(new OnFocusChangeListener()
					{
						public void onFocusChange(View v, boolean hasFocus) {
							
							searchText.setText("");
							searchText.setHint("enter barcode to search");
							if(tl2!=null){
								tl2.removeAllViews();
							}
							
					if(tmap.isEmpty()){
						tmap.putAll(BarcodeProcessor.INSTANCE().loadFromPreference());
					}
						
					// Passing null makes displayMailboxAndTime look the row table up through the
					// activity.
					displayMailboxAndTime(null);
							
						}
					});
						textViewTotal = view.findViewById(R.id.textviewTotal);
						textViewTotalOffline = view.findViewById(R.id.textviewTotalOffline);

						if (textViewTotalOffline != null)
							{
							textViewTotalOffline.setTextColor(Color.RED);
							}
						
						/*Update online/offline status*/
						createServerStatusView(view);
						serverHandler = new Handler();
						// Runs once right away, and then every 2000 ms, because each run posts
						// itself again, until onDestroyView removes it.
						serverHandler.postDelayed(new Runnable()
							{
								@Override
										public void run()
											{
												displayOnlineStatus();
												serverHandler.postDelayed(this, 2000);
											}
							}, 0);
						
						/*Update scanned barcode history*/
						displayHistory(view);
						
						return view;
					}
				
			
		
		/**
		 * Finds the status label; if it is missing, every poll returns early without touching the
		 * views.
		 */
		private void createServerStatusView(View v)
			{
			
			online = v.findViewById(R.id.textView14);
				
			}

		/**
		 * Called by the Handler on each tick; when the fragment has no activity the tick is
		 * skipped, otherwise the view work is posted to the UI thread.
		 */
		private void displayOnlineStatus()
			{
				MainActivity activity = (MainActivity) getActivity();
				if (activity != null)
					{
						getActivity().runOnUiThread(new Runnable()
							{
								@Override
										public void run()
											{
												if(online==null){return;}
												
												// Cached so the alert icon click can show the same
												// message later.
												barcode = activity.getBarcode();
												// If status is "OK", set green.
												if (activity.getBarcode() != null && OK.equals(activity.getBarcode().getStatus()))
													{
														// Green ONLINE; in this branch the icon needs a
														// non-empty message, while the offline branch shows
														// it for any non-null message, even an empty one.
														online.setBackgroundColor(Color.GREEN);
														online.setTextColor(Color.BLACK);
														online.setText("ONLINE");

														// display alert icon
														if (activity.getBarcode().getMsg() != null && !activity.getBarcode().getMsg().isEmpty())
															{
																alertIcon.setVisibility(View.VISIBLE);
														}
														else
															{
																alertIcon.setVisibility(View.INVISIBLE);
															}
														
														
													}

												else
													{
														// Red OFFLINE for any status other than "OK",
														// including when there is no barcode at all; in that
														// case the icon keeps its last visibility.
														online.setBackgroundColor(Color.RED);
														online.setTextColor(Color.WHITE);
														
														online.setText("OFFLINE");

														// display alert icon
														if (activity.getBarcode() != null)
															{
																if (activity.getBarcode().getMsg() != null)
																	{
																		getActivity().runOnUiThread(new Runnable()
																			{
																				@Override
																						public void run()
																							{
																								alertIcon.setVisibility(View.VISIBLE);
																							}
																			});
																	}
																else
																{
																	getActivity().runOnUiThread(new Runnable()
																		{
																			@Override
																					public void run()
																						{
																							alertIcon.setVisibility(View.INVISIBLE);
																						}
																		});

																}
															}
													}

											}
							});
					}
			}

		/**
		 * Converts dp to pixels with the screen density, truncating: at density 1.5, getDp(30) is
		 * 45 and getDp(1) is 1. It needs an attached activity.
		 */
		private int getDp(int dp){
			return (int) (dp * getActivity().getResources().getDisplayMetrics().density);
		}
		
		private Map<String, ?> getHistory()
			{
				return new TreeMap<String, String>(BarcodeProcessor.scannerMap);
			}
		
		
		@Override
				public void onResume()
					{
						super.onResume();
					}

		/**
		 * removeCallbacksAndMessages(null) drops every pending post on serverHandler, which stops
		 * the self-reposting status runnable.
		 */
		@Override
				public void onDestroyView()
					{
						super.onDestroyView();
						serverHandler.removeCallbacksAndMessages(null);
					}

		/**
		 * Public refresh: clears the search text, reloads tmap from storage and redraws totals and
		 * rows; the redraw leaves tmap empty.
		 */
		public void displayHistory()
			{
			searchText.setText("");
			this.tmap.clear();
			this.tmap.putAll(bp.loadFromPreference());
			displayTotalsMailboxAndTime(null);
			}
		
		/**
		 * Stores the count in the static offlineCode as well as returning it. Example: stored
		 * values "Y", "N" and "NN" give 2.
		 */
		private int calculateOfflineBarCodes(Map<String, ?> barcodeMap)
			{
				int cnt = 0;
				// Counts the stored entries rather than the map passed in. Like the list, only the
				// value is tested for "N".
				for(Entry<String,?> e:BarcodeProcessor.INSTANCE().loadFromPreference().entrySet()){
				if (e.getValue().toString().contains("N"))
					{
						cnt++;
					}
				}
				offlineCode= cnt;
				return cnt;
			}

		/**
		 * Counts every stored entry, with no check on its date, and stores the result in the
		 * static totalBarCodes.
		 */
		private int calculateTotalBarcodes()
			{
			totalBarCodes= BarcodeProcessor.INSTANCE().loadFromPreference().size();
			return totalBarCodes;
			}
		
		/*remove all rows from the second table*/
		private void removeRows(TableLayout tl1,TableLayout tl2)
			{
				// Only the row table is cleared; tl1 is ignored. removeAllViewsInLayout does not
				// request a layout pass itself, which the rows added right after do.
				tl2.removeAllViewsInLayout();
			}

		/**
		 * Picks the header table from view, or from the activity when view is null, refreshes the
		 * two total labels in the layout, then appends a spacer row and the Mailbox / Scanned time
		 * header row. tl1 is not cleared here, so a second call adds a second spacer and header.
		 */
		private void displayHeader(View view)
			{
			// putAll merges into tmap, so entries already there stay and stored ones are added.
			tmap.putAll(BarcodeProcessor.INSTANCE().loadFromPreference());//fetch barcodes for last 30 days
				if (view == null)
					{
						tl1 = getActivity().findViewById(R.id.main_table1);
					}
				else
					{
						tl1 = view.findViewById(R.id.main_table1);
					}

			
			/*Total and total offline labels*/
			TableRow total_head = new TableRow(getActivity());//holds the table row
			total_head.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				TextView total_label = new TextView(getActivity());//first row in header
			calculateTotalBarcodes();
			total_label.setId(301);
			total_label.setText("Total of last 30 days:   "+totalBarCodes);
			total_label.setWidth(getDp(300));
			total_label.setPadding(getDp(30), 0, 0, 0);
				total_head.addView(total_label);
				
				TableRow totalOfflineHead = new TableRow(getActivity());//holds the offline label
			totalOfflineHead.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				TextView totalOfflineLabel = new TextView(getActivity());
			
			calculateOfflineBarCodes(tmap);
			totalOfflineLabel.setTextColor(Color.RED);
			totalOfflineLabel.setText("Total Offline               :  "+offlineCode);
			totalOfflineLabel.setWidth(getDp(300));
			totalOfflineLabel.setPadding(getDp(30), 0, 0, 0);
				totalOfflineHead.addView(totalOfflineLabel);
			
			// Must follow both calculate calls, as it only reads the static totals they set.
			displayTotalAndOffline();
			
			
				TableRow tr_blank = new TableRow(getActivity());//the blank row between header and table
			tr_blank.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			tr_blank.setPadding(0, getDp(20), 0, 0);
				tl1.addView(tr_blank);
          
			
			/*Mailbox and time labels*/
				
				TableRow tr_head = new TableRow(getActivity());
			tr_head.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
          TextView label_mailbox = new TextView(getActivity());
          label_mailbox.setText("Mailbox");
          label_mailbox.setTypeface(null, Typeface.BOLD);
          label_mailbox.setPadding(getDp(30), 0, 0, 0);
          label_mailbox.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1));
          tr_head.addView(label_mailbox);// add the column to the table row
          
				
          TextView label_time = new TextView(getActivity());
          label_time.setText("          Scanned time");
          label_time.setTypeface(null, Typeface.BOLD);
          label_time.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,1));
          label_time.setWidth(getDp(315));
          label_time.setPadding(0, 0, getDp(1), 0);
          tr_head.addView(label_time);// add the column to the table row here
          tl1.addView(tr_head, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));// add the table row to the main table
				}

			/**
			 * Rebuilds the row table from tmap in comparator order, newest first, stopping after
			 * totalCount rows. Unlike addRowToTable, it leaves tmap untouched.
			 */
			private void displayMailboxAndTime(View view)
			{
				if (view == null)
				{
					tl2 = getActivity().findViewById(R.id.main_table2);
				}
				else
				{
					tl2 = view.findViewById(R.id.main_table2);
				}
				
				removeRows(tl1,tl2);
				
				int cnt = 0;
				for (Object entry : tmap.entrySet())
				{
					if (cnt >= totalCount) // For pagination
					{
						break;
					}

					// key[0] is the barcode and key[1] the timestamp; a key without "@" throws
					// ArrayIndexOutOfBoundsException at key[1].
					String[] key = (((Map.Entry<String, String>) entry).getKey()).split("@");
					String val = ((Map.Entry<String, String>) entry).getValue().toString();
					
					TableRow tr = new TableRow(getActivity());
					tr.setId(100 + count);
					tr.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

					TextView labelDATE = new TextView(getActivity());
					labelDATE.setId(200 + count);
					if (val.contains("N")) // Online/Offline
					{
						labelDATE.setTextColor(Color.RED);
					}
					else
					{
						labelDATE.setTextColor(Color.BLACK);
					}

					// Sets the spaces between barcode and date. rem starts at 24 minus the trimmed
					// barcode length, short codes get extra, and the inclusive loop adds rem + 1
					// spaces. For length 8: 16, plus 2 + 1 gives 19, so 20 spaces. For length 5:
					// 19 + 5 + 1 + 1 = 26, so 27 spaces. For length 12: 12, so 13 spaces.
					int totalLength =24;
					int keyLength = key[0].trim().length();
					int rem = totalLength - keyLength;
					StringBuilder sb = new StringBuilder();
					
					
					if(keyLength<10){
						int diff = 10-keyLength;
						rem = diff+rem+1;
					}
					
					if(keyLength==5){
						rem = rem + 1;
					}
					if(keyLength==6){
						rem = rem + 1;
					}
					if(keyLength<5){
						rem = rem + 2;
					}
					
					

					for (int i = 0; i <= rem; i++)
					{
						sb.append(" ");
					}
					String totalString = key[0];
					totalString = totalString + sb.toString() + changeDateToDDMMYY(key[1]);
					labelDATE.setText(totalString);

					labelDATE.setWidth(getDp(400));
					labelDATE.setPadding(getDp(30), 0, 0, 0);
					tr.addView(labelDATE);
					TextView labelTIME = new TextView(getActivity());
					labelTIME.setId(200 + count);
					if (val.contains("N")) // Online/Offline
					{
						labelTIME.setTextColor(Color.RED);
					}
					else
					{
						labelTIME.setTextColor(Color.BLACK);
					}
					labelTIME.setText(key[1]);
					labelTIME.setPadding(0, 0, getDp(50), 0);
					tl2.addView(tr);
					
					cnt++;

				}
			}
			
			
			
		/**
		 * Builds only the header and totals; rows are drawn by the other display methods.
		 */
		private void displayHistory(View view)
			{
				//get the header
				displayHeader(view);
						
			}
		
		
		/**
		 * Clears the rows, recomputes the totals, then redraws from tmap. With the table just
		 * emptied, the first branch adds one row per entry through addRowToTable, with no
		 * totalCount cap, and drains tmap. The later path only runs if the looked-up table still
		 * has rows or tmap is empty: it rewrites existing rows in place from the newest keys, then
		 * appends rows while under totalCount.
		 */
		private void displayTotalsMailboxAndTime(View view)
			{
				// remove all the views from the table, except the header
			tl2.removeAllViews();
				if (view == null)
					{
						tl1 = getActivity().findViewById(R.id.main_table1);
					}
				else
					{
						tl1 = view.findViewById(R.id.main_table1);
					}

				// Size taken before any rows are drawn, since drawing removes keys.
				int len = tmap.size();
				calculateTotalBarcodes();
				calculateOfflineBarCodes(tmap);
				
				
				displayTotalAndOffline();
				
				if (view == null)
					{
						tl2 = getActivity().findViewById(R.id.main_table2);
					}
				else
					{
						tl2 = view.findViewById(R.id.main_table2);
					}

				if (tl2.getChildCount() == 0 && len > 0)
				// empty table: add a row for every barcode
				{
					for (int i = 0; i < len; i++)
						{
							addRowToTable(tl2);
							
						}
				// tmap is already empty here, as each addRowToTable call removed one key; callers
				// must reload it before the next render.
				tmap.clear();
				return;
					}

				int size;
				if (tl2.getChildCount() >= totalCount)
				// check if there are more than 100 rows, display only 100
					{
						size = totalCount;
					}
				else
					{
						size = tl2.getChildCount();
					}
				if (tl2.getChildCount() == 0)
					{
						size = tmap.size();
					}

				if (size > totalCount)
					{
						size = totalCount;
					}

				// Each pass takes the newest remaining key for row i and removes it, so tmap must
				// hold at least size keys: firstKey throws NoSuchElementException once it is
				// empty.
				for (int i = 0; i < size; i++)
					{
						String key = tmap.firstKey().toString();
						TableRow tv = (TableRow) tl2.getChildAt(i);
						if (tv != null)
							{
								String val = tmap.get(key).toString();
								TextView tv1 = (TextView) tv.getChildAt(0);
								if (val.contains("N"))
									{
										tv1.setTextColor(Color.RED);
									}
								else
									{
										tv1.setTextColor(Color.BLACK);
									}
								
								int totalLength = 24;
								int keyLength = key.split("@")[0].trim().length();
								int rem = totalLength - keyLength;
								
								StringBuilder sb = new StringBuilder();
								
								if(keyLength<10){
									int diff = 10-keyLength;
									rem = diff+rem+1;
								}
								
								if(keyLength==5){
									rem = rem + 1;
								}
								if(keyLength==6){
									rem = rem + 1;
								}
								if(keyLength<5){
									rem = rem + 2;
								}
								
								 
								for (int j = 0; j <= rem; j++)
								{
									sb.append(" ");
								}
								String totalString = key.split("@")[0];
								totalString = totalString + sb.toString() + changeDateToDDMMYY(key.split("@")[1]);
								tv1.setText(totalString);
								
							}

						tmap.remove(key);
					}

				len = tmap.size();
				if (!tmap.isEmpty())
					{
						// One key is consumed per appended row; keys left once the table reaches
						// totalCount are dropped by the clear.
						for (int i = 0; i < len; i++)
							{
								if(tl2.getChildCount()<totalCount){
								addRowToTable(tl2);
								}
							}
						tmap.clear();
					}

			    
                                               
			}
		
		
		/**
		 * Draws the newest key in tmap as a 300 dp row and removes that key, so repeated calls
		 * walk the map from newest to oldest; tmap must not be empty.
		 */
		private void addRowToTable(TableLayout tl2){
			
			String key = tmap.firstKey().toString();
			 
			 TableRow tr = new TableRow(getActivity());
			 tr.setId(100 + count);
			 tr.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			 
			 TextView labelDATE = new TextView(getActivity());
			 labelDATE.setId(200 + count);
			 if(tmap.get(key).toString().contains("N")) 
				 labelDATE.setTextColor(Color.RED);
			 else
				 labelDATE.setTextColor(Color.BLACK);
			 
			 int totalLength = 24;
			 int keyLength = key.split("@")[0].trim().length();
			 int rem = totalLength - keyLength;
			 
			 StringBuilder sb = new StringBuilder();
			 
			 
			 if(keyLength<10){
					int diff = 10-keyLength;
					rem = diff+rem+1;
				}
				
				if(keyLength==5){
					rem = rem + 1;
				}
				if(keyLength==6){
					rem = rem + 1;
				}
				if(keyLength<5){
					rem = rem + 2;
				}
			 
			
				 
				
				 for(int j=0;j<=rem;j++){
					 sb.append(" ");
				 }
				 String totalString = key.split("@")[0];
				 totalString = totalString +sb.toString()+ changeDateToDDMMYY(key.split("@")[1]);
				 
				 labelDATE.setText(totalString);
			 
			 labelDATE.setWidth(getDp(300));
			 labelDATE.setPadding(getDp(30), 0, 0, 0);
		
			 tr.addView(labelDATE);// add the column to the table row here
			 
			tl2.addView(tr, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));// add the table row to the main table
			tmap.remove(key);
		}
			

/**
 * Same row layout as the other overload, but built from the given key and value and leaving tmap
 * unchanged; search uses it for matches.
 */
private void addRowToTable(TableLayout tl2,String key, String val){
			 
			 TableRow tr = new TableRow(getActivity());
			 tr.setId(100 + count);
			 tr.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			 
			 TextView labelDATE = new TextView(getActivity());
			 labelDATE.setId(200 + count);
			 if(val.contains("N")) 
				 labelDATE.setTextColor(Color.RED);
			 else
				 labelDATE.setTextColor(Color.BLACK);
			 
			 int totalLength = 24;
			 
			 int keyLength = key.split("@")[0].trim().length();
			 int rem = totalLength - keyLength;
			 
			 StringBuilder sb = new StringBuilder();
			 
			 
			 if(keyLength<10){
					int diff = 10-keyLength;
					rem = diff+rem+1;
				}
				
				if(keyLength==5){
					rem = rem + 1;
				}
				if(keyLength==6){
					rem = rem + 1;
				}
				if(keyLength<5){
					rem = rem + 2;
				}
			 
				
				 for(int j=0;j<=rem;j++){
					 sb.append(" ");
				 }
				 String totalString = key.split("@")[0];
				 totalString = totalString + sb.toString() + changeDateToDDMMYY(key.split("@")[1]);

				 labelDATE.setText(totalString);
			 
				 labelDATE.setWidth(getDp(300));
				 labelDATE.setPadding(getDp(30), 0, 0, 0);
		
			 tr.addView(labelDATE);// add the column to the table row here
			 
			tl2.addView(tr, new TableLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));// add the table row to the main table
		}


/**
 * An empty or blank query restores the full list. Otherwise each stored entry whose barcode part
 * equals the trimmed query gets a row. The table is cleared only at the first match, so with no
 * match the current rows stay and a dialog says so. Every path returns null.
 */
private String searchInHistory(String barCode, View view){
	
	if(barCode.trim().length() == 0){
	tl2.removeAllViews();
	searching = false;
	// tmap is reloaded only when empty, matching the focus listener.
	if(tmap.isEmpty()){
		tmap.putAll(BarcodeProcessor.INSTANCE().loadFromPreference());
	}
		
	displayTotalsMailboxAndTime(null);
	return null;
	}
	
	/*fetch the stored barcodes*/
	Map<String, ?> hmap = BarcodeProcessor.INSTANCE().loadFromPreference();
	
	int n =0;//flag to check for any matching barcode
	
	/*
	 * Go through the barcode list and check for match.
	 * If there is match, then check if it is the first match(n=0). 
	 * If it is,then we remove all the rows in the table and add the new row to the table
	 * */
	for (Map.Entry<String,?> map : hmap.entrySet()) {
		String key = map.getKey();
		String val = map.getValue().toString();
		
		String bCode = key.split("@")[0];
		if(bCode.trim().equals(barCode.trim())){
			if(n==0){
					tl2.removeAllViews();
					n++;
				}
			addRowToTable(tl2, key, val);
		}
		
	}
	
	/*
	 * No matching barcode	
	 * */
	if(n==0){
		getActivity().runOnUiThread(new Runnable()
    	{
			@Override
					public void run()
						{
							displayConfirmation("No match found", false);
						}
		});
		return null;
	}	
	
	
	return null;
}
		
		/**
		 * Reads the static totals, so calculateTotalBarcodes and calculateOfflineBarCodes must run
		 * first; the text is set on the UI thread.
		 */
		private void displayTotalAndOffline(){
			getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
					{					
							textViewTotal.setText("Total of last 30 days:   "+totalBarCodes);
							textViewTotalOffline.setText("Total Offline               :   "+offlineCode);					
					}
		});
		}
		
		/**
		 * Passing no as true adds a CANCEL button; both buttons use listeners that do nothing, so
		 * any press just dismisses the dialog.
		 */
		private void displayConfirmation(String msg, boolean no)
		{

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(msg);
			builder.setPositiveButton(OK, new OkListener());
			if (no)
				{
					builder.setNegativeButton(CANCEL, new CancelListener());
				}
			builder.create().show();
		}
		 
		class OkListener implements DialogInterface.OnClickListener {
	        public void onClick(DialogInterface dialog, int id) {
	            // nothing to do, the dialog just closes
	        }
	    }
		
		class CancelListener implements DialogInterface.OnClickListener {
	        public void onClick(DialogInterface dialog, int id) {
	            // nothing to do, the dialog just closes
	        }
	    }
	 
	  /**
	   * Turns "yyyy-MM-dd HH:mm:ss" into "dd-MM-yyyy HH:mm:ss" by reversing the dash-separated
	   * date parts and keeping the time as is. Input without whitespace, or with fewer than three
	   * date parts, throws ArrayIndexOutOfBoundsException.
	   */
	  private String changeDateToDDMMYY(String date){
		  
		  String dt = date.split("\\s+")[0];
		  String t = date.split("\\s+")[1];
		  
		  dt = dt.split("-")[2] + "-"+dt.split("-")[1] + "-"+dt.split("-")[0];
		  
		  return dt + " " + t;
	  }

	  /**
	   * Orders history keys of the form "barcode@yyyy-MM-dd HH:mm:ss" by their timestamp part,
	   * newest first, because it compares date2 to date1. Keys whose timestamps are equal are
	   * ordered by the whole key, so the TreeMap keeps each of them.
	   */
	  public class BarCodeComparator implements Comparator<String>{
		    
		  /**
		   * One formatter per comparator, reused across comparisons; the pattern is applied again
		   * on each call.
		   */
		  SimpleDateFormat sdf = new SimpleDateFormat();
		  
		  public int compare(String e1, String e2) {
			  
			  String d1 = e1.split("@")[1];
			  String d2 = e2.split("@")[1];
			  
			  Date date1 = null;
			  Date date2 = null;
			  
			  sdf.applyPattern("yyyy-MM-dd HH:mm:ss");
			  				  
			 try
			 {
				date1 =	sdf.parse(d1);
				date2 = sdf.parse(d2);
			}
			 catch (ParseException e)
			{
				// After a parse failure a date stays null, and the return line then throws
				// NullPointerException, so every key must carry a parseable timestamp.
				e.printStackTrace();
			}
				  
			  // Example: e1 at 10:00:00 and e2 at 09:00:00 on the same day give
			  // date2.compareTo(date1) < 0, so e1, the newer, sorts first; with equal times,
			  // "A@..." sorts before "B@...".
			  return date2.equals(date1) ? e1.compareTo(e2) : date2.compareTo(date1);
		  }
	  }
}
