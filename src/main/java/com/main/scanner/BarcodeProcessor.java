/*
 * Records scanned barcodes locally and submits each one to a server. A scan is first normalised,
 * then hashed together with the device id from the MAILSCANNER_SETTINGS preferences and the
 * current minute. It is then stored under "barcode@time" with value "hash@N", both in the
 * MAILSCANNER preferences and in the static scannerMap. Next a SubmitServerTask posts a
 * one-element JSON array, and its listener rewrites the flag to "Y" when the server reports that
 * barcode as processed. setActivityContext must be called before saving, sending or loading,
 * because all three read preferences through the stored context.
 */
package com.main.scanner;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BarcodeProcessor {

    private String serverURL = "https://scanserver.example/index.php?r=webservice/scan";
    private static BarcodeProcessor barcodeProcessor;
    private SubmitServerTask task;
    private Context context;
    /**
     * Mirrors the MAILSCANNER preferences: key "barcode@yyyy-MM-dd HH:mm:ss", value "hash@flag",
     * where N means not yet confirmed and Y means confirmed by the server.
     */
    public static LinkedHashMap<String, String> scannerMap = new LinkedHashMap<>();

    private String days = "";
    private String hours = "";
    private String minutes = "";
    private String month = "";
    private String seconds = "";
    private String timestr = "";
    private String year = "";

    private BarcodeProcessor(){

    }

    public void setActivityContext(Context context){
        this.context = context;
    }


    public void saveBarCode(String barCode) throws Exception {

        String fineBarCode = createFineBarcode(barCode);
        String device = context.getApplicationContext()
                .getSharedPreferences("MAILSCANNER_SETTINGS", Context.MODE_PRIVATE)
                .getString("device", "01-23-45-67-89-AB");
        String hash = createHashString(device);
        // timestr was set by the createHashString call just above, so the stored time is the same
        // instant the hash was built from; reversing these two lines would pick up an earlier
        // time.
        String dateAndTime = timestr;

        saveBarCode(fineBarCode, dateAndTime, hash);
        sendToServer(buildJSONData(fineBarCode, dateAndTime), hash, fineBarCode, dateAndTime);

    }

    public void sendToServer(String jsonData, String hash, final String fineBarCode,final String dateAndTime){

        // A saved "server" setting replaces the URL, and the result is written back to the field,
        // so a later call without the setting keeps the last value used.
        serverURL = context.getApplicationContext().getSharedPreferences("MAILSCANNER_SETTINGS",Context.MODE_PRIVATE)
                .getString("server", serverURL);

        task = new SubmitServerTask();
        task.setOnServerListener(new OnServerListener() {
            @Override
            public void onStatusReceive(String status) {
                SharedPreferences pref = context.getSharedPreferences("MAILSCANNER", Context.MODE_PRIVATE);
                String mapKey = fineBarCode + "@" + dateAndTime;
                // The stored value is read back so that its hash part is kept and only the flag
                // after "@" is replaced.
                String selectedValue = pref.getAll().get(mapKey).toString();
                String h = selectedValue.split("@")[0];
                String stat = selectedValue.split("@")[1];

                // Mark the entry as sent when the server confirmed this barcode
                if (!task.getProcessedBarCodes().isEmpty()) {
                    // Only the first barcode the task reports is compared; any other status leaves
                    // the flag unchanged but still rewrites the entry.
                    String bc = task.getProcessedBarCodes().get(0);
                    if (fineBarCode.equals(bc)) {
                        stat = "Y";
                    }
                }

                String modifiedSelectedValue = h + "@" + stat;
                SharedPreferences.Editor edit = pref.edit();
                edit.putString(mapKey, modifiedSelectedValue);
                edit.commit();
                BarcodeProcessor.scannerMap.put(mapKey, modifiedSelectedValue);
            }
        });

        task.setContext(context);
        task.setDependencies(hash, jsonData);
        task.execute(serverURL);

    }

    // Drops the first and last character and normalises the remaining digits
    public String createFineBarcode(String barCode){
        // Example: "A0012345B" becomes "0012345", then the Long 12345, then "12345", so leading
        // zeros are dropped; a non-numeric middle throws NumberFormatException.
        return new Long(barCode.substring(1,barCode.length() - 1)).toString();
    }

    // MD5 of the device id and the current time without seconds
    public String createHashString(String deviceID) throws NoSuchAlgorithmException {
        Date date = new Date();

        year = "" + date.getYear();
        month = Util.correctTime(date.getMonth());
        days = Util.correctTime(date.getDay());
        hours = Util.correctTime(date.getHours());
        minutes = Util.correctTime(date.getMinutes());
        seconds = Util.correctTime(date.getSeconds());

        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        timestr = s.format(calendar.getTime());

        System.out.println(timestr.substring(0,timestr.length()-3));
        // Cutting the last three characters (":ss") hashes only "yyyy-MM-dd HH:mm", so scans from
        // one device within the same minute share a hash.
        return md5(deviceID+timestr.substring(0,timestr.length()-3));
    }

    public static final String md5(final String toEncrypt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xFF maps the signed byte to 0..255, and the loop pads one-digit
                // values, e.g. 0x0A gives "a" then "0a", for 32 hex characters in all.
                String s = Integer.toHexString(b & 0xFF);
                while (s.length() < 2){
                    s = "0" + s;
                }
                sb.append(s);
            }
            return sb.toString();

        }catch(final NoSuchAlgorithmException e) {
            e.printStackTrace();
            // A missing MD5 provider yields an empty string instead of an exception.
            return "";
        }
    }

    private void saveBarCode(String fineBarCode, String dateAndTime, String hash) {

        SharedPreferences pref = context.getSharedPreferences("MAILSCANNER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The same barcode scanned twice within one second produces the same key, so the second
        // scan overwrites the first.
        editor.putString(fineBarCode+"@"+dateAndTime, hash+"@N");
        editor.commit();
        scannerMap.put(fineBarCode+"@"+dateAndTime, hash+"@N");

    }

    public String buildJSONData(String barCode, String dateAndTime){

        return
                "["+
                    "{"+
                        "\"barc\":"+"\""+barCode+"\""+","+
                        "\"time\":"+"\""+dateAndTime+"\""+
                    "}"+
                "]";
    }

    public String buildJSONData(List<String> scannerList){
        StringBuilder str = new StringBuilder();
        str.append("[");
        for (String key : scannerList){
            // Each key must have the "barcode@time" form; the time contains no "@", so index 1 is
            // the whole timestamp.
            String barCode = key.split("@")[0];
            String dateAndTime = key.split("@")[1];
            str
                    .append("{")
                    .append("\"barc\":")
                    .append("\"")
                    .append(barCode)
                    .append("\"")
                    .append(",")
                    .append("\"time\":")
                    .append("\"")
                .append(dateAndTime)
                .append("\"")
                .append("},");
        }

        // Remove the trailing comma, if any entry was written
        if (str.charAt(str.length() - 1) == ',') {
            // With an empty list the last character is "[", nothing is removed, and the result is
            // "[]".
            str.deleteCharAt(str.length() - 1);
        }
        str.append("]");

        return str.toString();
    }

    public static BarcodeProcessor INSTANCE(){

        // Created on the first call and reused afterwards, so the context set through
        // setActivityContext is shared by all callers.
        if (barcodeProcessor == null){
            barcodeProcessor = new BarcodeProcessor();
        }

        return barcodeProcessor;
    }

    public static LinkedHashMap<String, ?> getScannerMap() {
        // Returns the live static map, so changes made by the listener are visible to callers.
        return scannerMap;
    }

    public Map<String, ?> loadFromPreference(){

        SharedPreferences pref =
                context.getSharedPreferences("MAILSCANNER", Context.MODE_PRIVATE);

        // Holds every stored scan, keyed as in scannerMap, including entries from earlier runs.
        return pref.getAll();

    }
}
