/*
 * Lets the user view and edit three connection settings (server URL, device ID, timeout) and shows
 * whether the server is reachable. The settings are kept in a private SharedPreferences file and
 * copied into a static map that any code can read through getSettings. onCreateView wires the
 * confirm and cancel buttons, then starts a Handler loop that repaints the ONLINE/OFFLINE label
 * every two seconds from the host MainActivity's barcode, and finally loads and shows the stored
 * values. onDestroyView stops that loop. Tapping the alert icon shows the latest barcode message
 * in a dialog.
 */
package com.main.scanner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class SettingsFragment extends Fragment {

    private static final String TAG = "SettingsFragment";
    /**
     * The String fields hold the values from the last loadSettings call, and the EditText fields
     * stay null until onCreateView finds them.
     */
    private EditText deviceEditText = null;
    private String deviceID = null;
    private EditText serverEditText = null;
    private String serverURL = null;
    private String timeout = null;
    private EditText timeoutEditText = null;
    private TextView online;
    private Handler serverHandler;
    /**
     * This map is static, so getSettings() returns the same values to every caller. It holds the
     * stored settings once the Settings view has loaded them, and the edited ones after confirm.
     */
    private static Map<String,String> settings = new HashMap<>();
    private ImageView alertIcon;
    /**
     * Refreshed from the activity on every status pass, so the alert icon always shows the message
     * from the most recent check.
     */
    private Barcode barcode;
    private static final String OK = "OK";
    private static final String CANCEL = "CANCEL";

    public SettingsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View view = inflater.inflate(R.layout.settingstab_fragment1, container, false);

        // The listener reads the edit boxes only at click time, and they are assigned just below,
        // before the view is returned and can be clicked.
        view.findViewById(R.id.settings_confirm_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               saveSettings(serverEditText.getText().toString().trim(), deviceEditText.getText().toString().trim(),
                       timeoutEditText.getText().toString().trim());
            }
        });

        serverEditText = view.findViewById(R.id.editText2);
        deviceEditText = view.findViewById(R.id.editText3);
        timeoutEditText = view.findViewById(R.id.editText4);

        view.findViewById(R.id.settings_cancel_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Discard edits and show the stored settings again
                loadSettings();
                displaySettings();
            }
        });

        online = view.findViewById(R.id.textView4);
        alertIcon = view.findViewById(R.id.imageView2);
        alertIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(barcode!= null)
                    displayConfirmation(barcode.getMsg(), false);
            }
        });


        // A Handler built without a Looper binds to the calling thread's looper, so the status
        // runnable runs on the main thread that calls onCreateView.
        serverHandler = new Handler();
        // The first run has no delay. Each run posts itself again 2000 ms later, so the status
        // refreshes every two seconds until onDestroyView removes the callback.
        serverHandler.postDelayed(new Runnable() {
            public void run() {
                displayOnlineStatus();
                serverHandler.postDelayed(this, 2000);
            }
        }, 0);


        // Runs after the edit boxes are found, so displaySettings can fill them instead of
        // skipping them as null.
        loadSettings();
        displaySettings();
        return view;
    }
    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passing null removes every pending runnable and message, including the self-reposting
        // status check, which would otherwise keep running after the view is gone.
        serverHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The preferences file and the static map both receive the parameters, which the confirm
     * button fills with the trimmed text from the edit boxes.
     */
    private void saveSettings(String serverURL, String deviceID,
                              String timeout) {
        SharedPreferences.Editor editor = getActivity().getApplicationContext()
                .getSharedPreferences("MAILSCANNER_SETTINGS", Context.MODE_PRIVATE).edit();
        // These keys must match the ones read in loadSettings, or saved values would never be read
        // back.
        editor.putString("server", serverURL);
        editor.putString("device", deviceID);
        editor.putString("timeout", timeout);
        // commit writes to storage synchronously before the map is updated and the toast appears.
        editor.commit();
        settings.put("server", serverURL);
        settings.put("device", deviceID);
        settings.put("timeout", timeout);
        Toast.makeText(getActivity(), "Settings Saved",
                Toast.LENGTH_SHORT).show();
    }

    private void loadSettings() {
        // Missing keys fall back to the defaults, so on a first launch with nothing saved the
        // timeout reads "30". Since confirm also writes to this file, cancel reloads the last
        // confirmed values, not just the defaults.
        SharedPreferences pref = getActivity().getApplicationContext().getSharedPreferences("MAILSCANNER_SETTINGS", Context.MODE_PRIVATE);
        serverURL = pref.getString("server", "https://mailscan.example/admin/index.php?r=webservice/scan");
        deviceID = pref.getString("device", "01-23-45-67-89-AB");
        timeout = pref.getString("timeout", "30");
        settings.put("server", serverURL);
        settings.put("device", deviceID);
        settings.put("timeout", timeout);
    }

    /**
     * The null checks skip the fields whose edit boxes have not been found yet.
     */
    private void displaySettings() {
        if(serverEditText != null) serverEditText.setText(serverURL);
        if(deviceEditText != null) deviceEditText.setText(deviceID);
        if(timeoutEditText != null) timeoutEditText.setText(timeout);
    }

    /**
     * Returns the live static map rather than a copy, so a caller sees later saves and loads.
     */
    public static Map<String, String> getSettings(){
        return settings;
    }

    private void displayOnlineStatus(){
        // getActivity returns null once the fragment is detached, which skips the update. The cast
        // requires the host to be MainActivity.
        final MainActivity activity = ((MainActivity)getActivity());
        if(activity != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(online == null) return;

                    barcode =  activity.getBarcode();

                    // Only a barcode with status "OK" counts as online. A null barcode or any
                    // other status, including "ERR", paints the label red OFFLINE.
                    if(activity.getBarcode() != null && OK.equals(activity.getBarcode().getStatus())) {
                        online.setBackgroundColor(Color.GREEN);
                        online.setTextColor(Color.BLACK);
                        online.setText("ONLINE");
                        // When online, the icon shows only for a non-empty message. An empty
                        // string hides it.
                        if(activity.getBarcode().getMsg() != null && !activity.getBarcode().getMsg().isEmpty())
                            alertIcon.setVisibility(View.VISIBLE);
                        else
                            alertIcon.setVisibility(View.GONE);
                    } else{
                        online.setBackgroundColor(Color.RED);
                        online.setTextColor(Color.WHITE);
                        online.setText("OFFLINE");
                        // When offline, a non-null message, even an empty one, shows the icon, and
                        // a null message makes it invisible. With no barcode, the icon keeps its
                        // previous state.
                        if(activity.getBarcode() != null){
                            if( activity.getBarcode().getMsg() != null)
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        alertIcon.setVisibility(View.VISIBLE);
                                    }
                                });
                            else
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        alertIcon.setVisibility(View.INVISIBLE);
                                    }
                                });
                        }
                    }
                }

            });
        }
    }

    /**
     * The dialog always has an OK button, and `no` adds CANCEL. Neither listener does anything
     * beyond the default dismissal. The alert icon passes false, so it gets only OK.
     */
    private void displayConfirmation(String msg, boolean no){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setPositiveButton(OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        if(no)
            builder.setNegativeButton(CANCEL, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
