/*
 * Drives the Scan tab: scanner digits land in a text field, and a watcher trims a 12-character
 * entry to its numeric middle, shown in a second field. Confirm checks both lengths, plays a sound
 * and saves the raw input through BarcodeProcessor, then tells MainActivity to let History redraw.
 * A 2 s loop on serverHandler repaints the ONLINE or OFFLINE label and the alert icon from
 * MainActivity's latest barcode, and tapping the icon shows its message. The handler loop and both
 * media players start in onCreateView and are stopped or released in onDestroyView.
 */
package com.main.scanner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ScanFragment extends Fragment {

    private static final String CANCEL = "CANCEL";
    private static final String OK = "OK";
    private TextView fineBarcode, barCodeText, scannedMailboxView;
    private EditText barCodeInput;
    /**
     * Length of a full scan. Reaching it in the watcher triggers trimBarCode.
     */
    private int BAR_CODE_LENGTH = 12;
    private TextView online;
    /**
     * Copy of the activity's last server result, refreshed on every status paint; the alert icon's
     * click reads it.
     */
    private Barcode barcode;
    private ImageView alertIcon;
    /**
     * When a sound is still playing it is stopped, released and recreated, so each press starts it
     * from the beginning.
     */
    private MediaPlayer confirmMedia;
    private MediaPlayer cancelMedia;


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scantab_fragment, container, false);

        BarcodeProcessor bp = BarcodeProcessor.INSTANCE();
        bp.setActivityContext(getActivity());
        // The context is set before loadFromPreference is called.
        bp.loadFromPreference();

        alertIcon = view.findViewById(R.id.imageView4);
        alertIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays null until a status paint has run after the first server reply, so early
                // taps do nothing.
                if (null != barcode) {
                    // show alert dialog with this message
                    displayConfirmation(barcode.getMsg(), false);
                }
            }
        });

        barCodeText = view.findViewById(R.id.textView5);
        barCodeInput = view.findViewById(R.id.editText);
        scannedMailboxView = view.findViewById(R.id.textView3);
        fineBarcode = view.findViewById(R.id.textView5);
        online = view.findViewById(R.id.textView4);
        barCodeInput.addTextChangedListener(new BarCodeTextWatcher());

        Button cancel = view.findViewById(R.id.button3);
        cancel.setBackgroundColor(Color.rgb(255, 153, 153));
        cancel.setOnClickListener(new CancelClickListener());
        Button confirm = view.findViewById(R.id.button2);
        confirm.setBackgroundColor(Color.rgb(153, 255, 153));
        confirm.setOnClickListener(new ConfirmClickListener());

        // Starts the 2 s status loop; a delay of 0 gives the first paint on the next main-loop
        // pass.
        serverHandler.postDelayed(new RefreshStatusRunnable(), 0);
        confirmMedia = MediaPlayer.create(getActivity(), R.raw.confirm);
        cancelMedia = MediaPlayer.create(getActivity(), R.raw.cancel);
        // The soft keyboard is kept hidden for this window.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return view;
    }

    /**
     * An exception from bp.saveBarCode propagates before the fields are cleared, so a failed save
     * leaves the input in place.
     */
    private void saveBarCode(String scannedBarcode) throws Exception {
        BarcodeProcessor bp = BarcodeProcessor.INSTANCE();
        bp.saveBarCode(scannedBarcode);
        barCodeInput.setText("");
        fineBarcode.setText("");
        ((MainActivity) getActivity()).clearOnCreateCalled();
        Toast.makeText(getActivity(), " saved to storage ", Toast.LENGTH_SHORT).show();
    }

    /**
     * no adds a Cancel button; every call here passes false.
     */
    private void displayConfirmation(String msg, boolean no) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setPositiveButton(OK, new OkListener());
        if (no) builder.setNegativeButton(CANCEL, new CancelListener());
        // Create your AlertDialog from the builder
        AlertDialog dialog = builder.create();
        // Display the AlertDialog
        dialog.show();
    }

    @Override
    //Called when the user starts interacting with me after onPause() to ensure that they will have access to me.
    public void onResume() {
        super.onResume();
        displayOnlineStatus();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the self-reposting status runnable before the media players are released.
        serverHandler.removeCallbacksAndMessages(null);
        confirmMedia.release();
        cancelMedia.release();
    }

    /**
     * ONLINE is shown only when a barcode exists and its status equals "OK"; the icon is then
     * visible only for a non-empty message. Offline, the icon shows for any non-null message, even
     * an empty one, and hides for a null one. With no barcode the icon is left as it was.
     */
    public void displayOnlineStatus() {
        final MainActivity activity = (MainActivity) getActivity();
        if (null != activity) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // online is null until onCreateView has run.
                    if (online == null) return; //this happens before the form is loaded
                    barcode = activity.getBarcode();
                    if (activity.getBarcode() != null && OK.equals(activity.getBarcode().getStatus())) {
                        online.setBackgroundColor(Color.GREEN);
                        online.setTextColor(Color.BLACK);
                        online.setText("ONLINE");
                        //check if barcode returned any messages
                        if (null != activity.getBarcode().getMsg() && !activity.getBarcode().getMsg().isEmpty()) {
                            //display exclamation symbol
                            alertIcon.setVisibility(View.VISIBLE);
                        } else {
                            alertIcon.setVisibility(View.GONE);
                        }
                    } else {
                        online.setBackgroundColor(Color.RED);
                        online.setTextColor(Color.WHITE);
                        online.setText("OFFLINE");
                        if (null != activity.getBarcode()) {
                            if (null != activity.getBarcode().getMsg()) {
                                // runOnUiThread runs its task at once when already on the UI
                                // thread, as it is here.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        alertIcon.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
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

    private void trimBarCode() {

        // The text is read before posting, so the trim works on the input as it was at call time.
        final String code = barCodeInput.getText().toString();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: "100001234567" gives substring "0000123456", which parses to 123456, so
                // leading zeros vanish. Non-digits leave the number empty, so Confirm refuses it.
                try {
                    fineBarcode.setText(new Long(code.substring(1, code.length() - 1)).toString());
                } catch (NumberFormatException e) {
                    fineBarcode.setText("");
                }
            }
        });

    }

    private final Handler serverHandler = new Handler();

    class OkListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int id) {
            // User clicked OK button

        }
    }

    class CancelListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int id) {
            // User cancelled the dialog
        }
    }

    class RefreshStatusRunnable implements Runnable {
        public void run() {
            displayOnlineStatus();

            //run every 2 seconds
            // Reposts every 2000 ms until onDestroyView removes it.
            serverHandler.postDelayed(this, 2000);
        }
    }

    class ConfirmClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The shared processor's context is reset on every press before saving.
            BarcodeProcessor bp = BarcodeProcessor.INSTANCE();
            bp.setActivityContext(getActivity());
            String bc = barCodeInput.getText().toString().trim();
            if (bc.isEmpty()) {
                displayConfirmation("Barcode field is empty", false);
                return;
            }
            // Raw input under 6 characters is rejected before the trimmed number is checked.
            if (bc.length() < 6) {
                System.out.println(bc.length());
                displayConfirmation("Could not process scanned number. Please try again", false);
                return;
            }
            if (null != fineBarcode) {
                Log.d("App", String.valueOf(bc.length()));
            }
            System.out.println(fineBarcode);
            // The trimmed number needs at least 6 digits. Example: "100000012340" trims to
            // "0000001234", which parses to 1234, only 4 digits, so it is refused.
            if (fineBarcode.getText().length() < 6) {
                displayConfirmation("Could not process scanned number. Please try again", false);
                return;
            }
            //play short sound
            if (confirmMedia.isPlaying()) {
                confirmMedia.stop();
                confirmMedia.release();
                confirmMedia = MediaPlayer.create(getActivity(), R.raw.confirm);
            }
            confirmMedia.start();

            try {
                // The raw input is saved, not the trimmed number shown in fineBarcode.
                saveBarCode(bc);
                barCodeInput.requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "  error while saving " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    class CancelClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays the cancel sound and clears both the input and the trimmed number.
            getActivity().runOnUiThread(new CancelRunnable());
        }

        class CancelRunnable implements Runnable {
            @Override
            public void run() {
                if (cancelMedia.isPlaying()) {
                    cancelMedia.stop();
                    cancelMedia.release();
                    cancelMedia = MediaPlayer.create(getActivity(), R.raw.cancel);
                }
                cancelMedia.start();
                fineBarcode.setText("");
                barCodeInput.setText("");
            }
        }
    }

    class BarCodeTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (start == BAR_CODE_LENGTH - 1) {
                        trimBarCode();
                    } else if (s.length() == 0) {
                        fineBarcode.setText("");
                    } else if (count == BAR_CODE_LENGTH) {
                        trimBarCode();
                    }

                }
            });

        }
    }
}
