/*
 * Shows a printable badge preview for one attendee, finds a label printer over WiFi, a fixed IP or
 * Bluetooth, prints the rendered badge and then marks the attendee as checked in on the server.
 * onActivityCreated starts the badge configuration task and registers receivers, and the
 * config-finished broadcast starts the printer lookup on a background thread. That thread stores a
 * BasePrint in the inherited myPrint field and posts status updates to the main thread. Printing
 * renders the badge view to a JPEG and hands it to myPrint, and a "Succeeded" ready message starts
 * the check-in task, whose finished broadcast either dismisses the dialog or shows an error. The
 * views found in onCreateView and sharedPreferences are shared by all of these paths.
 */
package com.meldavo.printing;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brother.ptouch.sdk.NetPrinter;
import com.brother.ptouch.sdk.Printer;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.communication.AttendeeCheckInUpdateTask;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.utils.BadgeUtils;
import com.meldavo.utils.Utils;

import java.io.File;
import java.util.List;

import net.glxn.qrgen.android.QRCode;

public class BadgePreviewDialog extends BasePrintFragment implements PrintingMessageHandlerInterface {

    /**
     * Most recent check-in task. setAttendeeCheckInOnServer starts a new one only when this is
     * null or FINISHED, so repeated success messages never run two check-ins at once.
     */
    private AttendeeCheckInUpdateTask attendeeCheckInUpdateTask;
    /**
     * Placeholder looked for in the qrCodeValue preference. If it appears anywhere in that text,
     * the whole QR text is replaced by the attendee's UUID, not just the placeholder.
     */
    private static final String myAttendeeUuidMask = "{uuid}";
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 1111;

    private TextView printerStatus;
    private VolleyNetworkQueue volley;
    private SharedPreferences sharedPreferences;
    private TextView supportMessage;
    private Attendee attendee;
    private Button setButton;
    private Button openSettingsButton;
    private TextView coffee0, coffee1, coffee2, coffee3, coffee4, coffee5;
    private ImageView qrCodeImage, dinnerImageView;
    /**
     * Makes printer lookups run one after another. Each triggering broadcast starts a new thread,
     * and without this lock those threads could overwrite the stored address and myPrint at the
     * same time.
     */
    private final Object printerLookupLock = new Object();

    /**
     * A non-cancelable dialog ignores back presses and outside touches, so it closes only through
     * the close button or a successful check-in.
     */
    public BadgePreviewDialog(Attendee attendee) {
        this.attendee = attendee;
        setCancelable(false);
        // Kept in the arguments too, for the dialog that the system re-creates.
        Bundle arguments = new Bundle();
        arguments.putSerializable("attendee", attendee);
        setArguments(arguments);
    }

    /**
     * Used when the system re-creates the dialog. The attendee then comes only from the arguments
     * bundle written by the other constructor.
     */
    public BadgePreviewDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Null after re-creation through the empty constructor, so the serialized copy from the
        // arguments is used instead.
        if (attendee == null) {
            attendee = (Attendee) getArguments().getSerializable("attendee");
        }
        View view = inflater.inflate(R.layout.badge_preview_layout, container, false);
        TextView title = (TextView) view.findViewById(R.id.string_picker_title);
        title.setText(LocalizationManager.getString("badge_print_preview"));

        // Set the submit button
        setButton = (Button) view.findViewById(R.id.submit_btn);
        // The click handler gets the whole inflated view because printButtonOnClick renders the
        // badge_view inside it.
        setPrintButton(setButton, view);

        // set close button
        Button button = (Button) view.findViewById(R.id.cancel_btn);
        setCloseButton(button);
        // set settings button
        openSettingsButton = (Button) view.findViewById(R.id.open_settings);
        setOpenSettingsButton(openSettingsButton, view);

        printerStatus = (TextView) view.findViewById(R.id.printer_status);

        supportMessage = (TextView) view.findViewById(R.id.print_failed_support_message);
        supportMessage.setText(LocalizationManager.getString("print_failed_support_message"));

        // badge elements
        qrCodeImage = (ImageView) view.findViewById(R.id.badge_image_qrcode);

        // Six fixed slots for coffee codes. fillBadgeCoffeeNumbersAndQRCode fills them in order
        // and hides the ones it doesn't need.
        coffee0 = (TextView) view.findViewById(R.id.coffee_cup_0);
        coffee1 = (TextView) view.findViewById(R.id.coffee_cup_1);
        coffee2 = (TextView) view.findViewById(R.id.coffee_cup_2);
        coffee3 = (TextView) view.findViewById(R.id.coffee_cup_3);
        coffee4 = (TextView) view.findViewById(R.id.coffee_cup_4);
        coffee5 = (TextView) view.findViewById(R.id.coffee_cup_5);

        // Must be looked up before fillBadgeForAttendee runs, because that method sets this view's
        // visibility.
        dinnerImageView = (ImageView) view.findViewById(R.id.badge_image_dinner);

        // populate badge
        fillBadgeForAttendee(view, attendee);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created first because every BasePrint made during the printer lookup is given this
        // handle to report status.
        mHandle = new PrintingMsgHandle(getContext(), this);

        volley = VolleyNetworkQueue.getInstance(getActivity());
        // Must be set before fillBadgeCoffeeNumbersAndQRCode and the printer lookup, which read
        // the coffee codes, QR text, printer model and address from it.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        // get Brother Printer Configuration
        fetchBadgeConfiguration();

        // The network receiver responds to BROADCAST_BADGE_CONFIG_FINISHED by starting the printer
        // lookup, so the lookup begins once the configuration task reports back.
        registerBroadcastReceivers();

        // Filled once now from the stored preferences, and again on the main thread after each
        // successful printer lookup.
        fillBadgeCoffeeNumbersAndQRCode();

        // get Bluetooth permission if needed
        getBluetoothPermissionIfNeeded();

    }

    /**
     * Asks for BLUETOOTH and BLUETOOTH_ADMIN together when either one is missing. Does nothing
     * while the fragment has no activity.
     */
    private void getBluetoothPermissionIfNeeded() {
        if (getActivity() != null) {
            // check if permissions are granted
            if (ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.BLUETOOTH ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission( getActivity(), Manifest.permission.BLUETOOTH_ADMIN ) != PackageManager.PERMISSION_GRANTED) {
                // ask for permission
                ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN }, MY_PERMISSIONS_REQUEST_BLUETOOTH );
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the status area each time the dialog becomes visible. The lookup and print
        // callbacks fill it in again.
        printerStatus.setText("");
        openSettingsButton.setVisibility(View.GONE);
        supportMessage.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the receivers registered in onActivityCreated. super.onDestroy has already
        // unregistered the USB receiver kept by BasePrintFragment.
        unregisterBroadcastReceivers();
    }

    private void setPrintButton(Button button, final View parentView) {
        button.setText(LocalizationManager.getString("print"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printButtonOnClick(parentView);
            }
        });
    }

    private void setCloseButton(Button button) {
        button.setText(LocalizationManager.getString("close"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // close dialog
                dismiss();
            }
        });
    }

    private void setOpenSettingsButton(Button button, View view) {
        button.setText(LocalizationManager.getString("open_settings"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open Settings
                openBluetoothSettings();
            }
        });
    }

    /**
     * The title goes in front of the first name only when it contains "dr" in any letter case. For
     * example, title "Dr." with first name "Anna" shows "Dr. Anna", while title "Mr." shows just
     * "Anna".
     */
    private void fillBadgeForAttendee(View parentView, Attendee attendee) {
        TextView attendeeFirstname = (TextView) parentView.findViewById(R.id.badge_attendee_first_name);
        TextView attendeeLastname = (TextView) parentView.findViewById(R.id.badge_attendee_last_name);
        TextView attendeeCompany = (TextView) parentView.findViewById(R.id.badge_attendee_company);

        // concat title + firstname if dr is in title
        String nameCompany = null;
        // get concated firstname
        if (attendee.getTitle() != null && attendee.getTitle().toLowerCase().contains("dr")) {
            nameCompany = attendee.getTitle() + " " + attendee.getFirstName();
        } else {
            nameCompany = attendee.getFirstName();
        }

        attendeeFirstname.setText(nameCompany);
        attendeeLastname.setText(attendee.getLastName());
        attendeeCompany.setText(attendee.getCompany());

        // The dinner marker is visible only when getDinner() equals "yes" ignoring case. Null or
        // any other value hides it.
        dinnerImageView.setVisibility((attendee.getDinner() != null && attendee.getDinner().equalsIgnoreCase("yes") ? View.VISIBLE : View.GONE));
    }

    private void fillBadgeCoffeeNumbersAndQRCode() {
        // get values from preferences
        String coffeeCodes = sharedPreferences.getString("coffeeCodes", "");
        // indexOf must be greater than 0, so a bracket at position 0 doesn't count. When both
        // bracket kinds appear, round brackets win because they are checked first.
        boolean hasRoundCoffeeBrackets = coffeeCodes != null && coffeeCodes.indexOf(")") > 0;
        boolean hasSquareCoffeeBrackets = coffeeCodes != null && coffeeCodes.indexOf("]") > 0;

        List<String> codes;
        if (hasRoundCoffeeBrackets) {
            // get random coffees
            codes = BadgeUtils.getRandomCoffeeCodesV2WithRange(coffeeCodes, "(", ")");
        } else if (hasSquareCoffeeBrackets) {
            // get random coffees
            codes = BadgeUtils.getRandomCoffeeCodesV2WithRange(coffeeCodes, "[", "]");
        } else {
            // get random coffees
            codes = BadgeUtils.getRandomCoffeeCodesWithRange(coffeeCodes);
        }

        // With no codes, every slot keeps its state from the layout or from an earlier fill. Codes
        // after the sixth are not shown.
        if (codes.size() > 0) {
            coffee0.setText(String.valueOf(codes.get(0)));
            coffee0.setVisibility(View.VISIBLE);
            // Only the first slot changes style. Round-bracket codes appear as plain 34dp text
            // with no background, and every other form as 14dp text on the cup drawable.
            if (hasRoundCoffeeBrackets) {
                coffee0.setBackground(null);
                coffee0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 34);
            } else {
                coffee0.setBackgroundResource(R.drawable.coffee_cup);
                coffee0.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }

            if (codes.size() > 1) {
                coffee1.setText(String.valueOf(codes.get(1)));
                coffee1.setVisibility(View.VISIBLE);
            } else {
                coffee1.setVisibility(View.GONE);
            }

            if (codes.size() > 2) {
                coffee2.setText(String.valueOf(codes.get(2)));
                coffee2.setVisibility(View.VISIBLE);
            } else {
                coffee2.setVisibility(View.GONE);
            }

            if (codes.size() > 3) {
                coffee3.setText(String.valueOf(codes.get(3)));
                coffee3.setVisibility(View.VISIBLE);
            } else {
                coffee3.setVisibility(View.GONE);
            }

            if (codes.size() > 4) {
                coffee4.setText(String.valueOf(codes.get(4)));
                coffee4.setVisibility(View.VISIBLE);
            } else {
                coffee4.setVisibility(View.GONE);
            }

            if (codes.size() > 5) {
                coffee5.setText(String.valueOf(codes.get(5)));
                coffee5.setVisibility(View.VISIBLE);
            } else {
                coffee5.setVisibility(View.GONE);
            }
        }

        // qr code
        String qrCodeText = sharedPreferences.getString("qrCodeValue", "");
        // An empty qrCodeValue hides the image. Otherwise the text, or the UUID when the
        // placeholder is present, is encoded into a bitmap at the library's default size.
        if (qrCodeImage != null) {
            // show or hide qr code
            if (qrCodeText != null && qrCodeText.length() > 0) {
                // check if uuid is here
                if (qrCodeText.contains(myAttendeeUuidMask)) {
                    qrCodeText = attendee.getUuid();
                }

                // show qr code
                Bitmap myBitmap = QRCode.from(qrCodeText).bitmap();

                qrCodeImage.setImageBitmap(myBitmap);
                qrCodeImage.setVisibility(View.VISIBLE);
            } else {
                // hide qr code
                qrCodeImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The task runs asynchronously, so the enabled state set below reflects whatever the static
     * badgeConfig held before this run, for example from an earlier dialog. The lookup that
     * follows the config-finished broadcast updates the button later.
     */
    private void fetchBadgeConfiguration() {
        GetBadgeConfigTask getBadgeConfigTask = new GetBadgeConfigTask(getContext());
        getBadgeConfigTask.execute();

        setButton.setEnabled(GetBadgeConfigTask.badgeConfig != null);
    }

    /**
     * Runs on a new thread, and every view change is posted to the main looper. The stored address
     * chooses the mode: {wifi} searches by model, a dotted IP is checked directly, {bluetooth}
     * uses the default adapter, and anything else, including the empty default, reports that there
     * is no WiFi.
     */
    private void fetchPrinterConfigViaWiFi() {
        new Thread(new Runnable() {
            public void run() {
                synchronized (printerLookupLock) {
                String address = sharedPreferences.getString("address", "");
                if(address!= null && address.equalsIgnoreCase("{wifi}")){
                    // try to connect to WiFi
                    Printer printer = new Printer();
                    String model = sharedPreferences.getString("printerModel", "");
                    // Searches by the stored model name. When several printers answer, only the
                    // first one is used.
                    NetPrinter[] netPrinters = printer.getNetPrinters(model);
                    if(netPrinters != null && netPrinters.length > 0){
                        // printer found
                        if(getContext()!=null){
                            BasePrint print = new BasePrint(getContext(), mHandle);
                            // The found IP replaces {wifi} in the preferences, so later lookups
                            // take the fixed-IP branch instead of searching again.
                            sharedPreferences.edit().putString("address", netPrinters[0].ipAddress).apply();
                            print.setPrinterInfo();
                            // Assigned on this worker thread and read by printButtonOnClick on the
                            // main thread.
                            myPrint = print;

                            // Coffee codes and the QR code are redrawn before the ready status, on
                            // the main thread, because views may only be changed there.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    fillBadgeCoffeeNumbersAndQRCode();

                                    // set ready message
                                    showReady(LocalizationManager.getString("printer_status_ready"));
                                }
                            });
                        }
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                // set message for not reachable
                                if(getContext()!=null) {
                                    showError(LocalizationManager.getString("printer_status_not_reachable"));
                                    // Runs after showError, which enables the button itself, so an
                                    // unreachable printer leaves printing disabled.
                                    setButton.setEnabled(false);
                                }
                            }
                        });
                    }
                } else {
                    // Patterns.IP_ADDRESS matches dotted IPv4 addresses. The printer is confirmed
                    // with getNetPrinter before a BasePrint is created.
                    if(address!= null && Patterns.IP_ADDRESS.matcher(address).matches()) {
                        // address is a fixed IP address
                        NetPrinter netPrinter = PrintingCommon.getNetPrinter(sharedPreferences.getString("address", ""));
                        if(netPrinter != null){
                            if(getContext()!=null){
                                myPrint = new BasePrint(getContext(), mHandle);

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        fillBadgeCoffeeNumbersAndQRCode();

                                        // set ready message
                                        showReady(LocalizationManager.getString("printer_status_ready"));
                                    }
                                });
                            }
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    // set message for not reachable
                                    if(getContext()!=null) {
                                        showError(LocalizationManager.getString("printer_status_not_reachable"));
                                        setButton.setEnabled(false);
                                    }
                                }
                            });
                        }
                    } else { // check for bluetooth mode
                        if (address != null && address.equalsIgnoreCase("{bluetooth}")) {
                            // get Bluetooth adapter
                            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            // When Bluetooth is off, the error is shown and enable() is requested.
                            // enable() works asynchronously, so the isEnabled check below may
                            // still be false; the ACTION_STATE_CHANGED receiver then restarts this
                            // lookup once the state is ON.
                            if(!bluetoothAdapter.isEnabled()){
                                // show some message
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        showError(LocalizationManager.getString("bluetooth_not_enabled"));
                                    }
                                });
                                // trigger bluetooth on. will be handled by bluetooth listener
                                bluetoothAdapter.enable();
                            }

                            // Reached right away when the adapter was already on. After an
                            // enable() request, it continues only if the adapter already reports
                            // that it is on.
                            if (bluetoothAdapter.isEnabled()) {
                                BasePrint print = new BasePrint(getContext(), mHandle);
                                print.setPrinterInfo();

                                // The searching status disables the print button until the ready
                                // message posted below enables it again.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        showProgress(LocalizationManager.getString("printer_status_searching"));
                                    }
                                });
                                print.setBluetoothAdapter(bluetoothAdapter, true);
                                myPrint = print;

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        fillBadgeCoffeeNumbersAndQRCode();

                                        // set ready message
                                        showReady(LocalizationManager.getString("printer_status_ready"));
                                    }
                                });
                            }
                        } else {
                            // Covers every address that is not {wifi}, an IP or {bluetooth}, and
                            // also disables printing.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    // set message for no wifi
                                    if(getContext()!=null) {
                                        showError(LocalizationManager.getString("printer_status_no_wifi"));
                                        setButton.setEnabled(false);
                                    }
                                }
                            });
                        }
                    }
                }
                }
            }
        }).start();
    }

    @Override
    public void printButtonOnClick(View parentView) {
        try {
            // create badge jpg
            File bitmapFile = Utils.layoutToJpegImageFile(parentView.findViewById(R.id.badge_view), "badge");

            if (bitmapFile != null && bitmapFile.exists() && myPrint != null) {
                myPrint.setFileToPrint(bitmapFile.getAbsolutePath());
                myPrint.sendFile();
            }
        } catch (Exception e) {
            showError(LocalizationManager.getString("error_message_runtime"));
        }
    }

    /**
     * Updates the UI with a progress message
     *
     * @param msg message to show
     */
    @Override
    public void showProgress(String msg) {
        // Disables printing while a search or print job is in progress.
        printerStatus.setText(msg);
        printerStatus.setTextColor(ContextCompat.getColor(printerStatus.getContext(), R.color.message_color));
        setButton.setEnabled(false);
        supportMessage.setVisibility(View.GONE);
    }

    /**
     * Updates the UI with an error message
     *
     * @param msg message to show
     */
    @Override
    public void showError(String msg) {
        // Enables printing again so the user can retry. Callers that must keep printing off
        // disable the button again after this call.
        printerStatus.setText(msg);
        printerStatus.setTextColor(ContextCompat.getColor(printerStatus.getContext(), R.color.decline_color));
        supportMessage.setVisibility(View.VISIBLE);
        // enable button
        setButton.setEnabled(true);

        // show Settings button if needed
        boolean printerAddressEmpty = sharedPreferences.getString("address", "").equals("");
        // Compared with the string resource from getContext(), not with LocalizationManager. The
        // Settings button therefore appears only for that exact message, and only when no address
        // is stored.
        boolean printingFailed = (getContext() != null && msg.equals(getContext().getString(R.string.error_printer_not_found)));
        if (printerAddressEmpty && printingFailed) {
            openSettingsButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the UI with a ready message
     *
     * @param msg message to show
     */
    @Override
    public void showReady(String msg) {
        // Used both after a lookup and after a print. Only the text "Succeeded", ignoring case,
        // counts as a finished print and starts the server check-in.
        printerStatus.setText(msg);
        printerStatus.setTextColor(ContextCompat.getColor(printerStatus.getContext(), R.color.accept_color));
        // enable button
        setButton.setEnabled(true);
        // hide support message
        supportMessage.setVisibility(View.GONE);

        // check if print was successful then update on server
        if (msg != null && msg.equalsIgnoreCase("Succeeded")) {
            // update on server
            setAttendeeCheckInOnServer();
        }
    }

    /**
     * One receiver handles three actions. A WiFi change reruns the configuration task,
     * config-finished runs the printer lookup, and Bluetooth reaching STATE_ON runs the lookup
     * again; other Bluetooth states are ignored.
     */
    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals("BROADCAST_NETWORK_WIFI_STATE_CHANGED")) {
                // try to reload printer settings
                fetchBadgeConfiguration();
            } else if (intent != null && intent.getAction() != null && intent.getAction().equals("BROADCAST_BADGE_CONFIG_FINISHED")) {
                // read printer configuration via WiFi
                fetchPrinterConfigViaWiFi();
            }

            if(intent != null && intent.getAction() != null && intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // get current value
                    int newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (newState == BluetoothAdapter.STATE_ON) {
                        // bluetooth is turned on, read printer configuration again
                        fetchPrinterConfigViaWiFi();
                    }
            }
        }
    };

    /**
     * Handles the check-in result. An empty result string means success and dismisses the dialog,
     * while null or any non-empty text shows checkin_failed. Exceptions thrown while handling it
     * are swallowed.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null && intent.getAction().equals("BROADCAST_ATTENDEE_CHECK_IN_FINISHED")) {
                try {
                    // check result from intent
                    String result = intent.getStringExtra("BROADCAST_PARAM_RESULT");

                    // Together these two conditions are true only for the empty string.
                    if (result != null && result.length() < 1) {
                        // after successful set checkin on server dismiss dialog
                        BadgePreviewDialog.this.dismiss();
                    } else {
                        // unknown server problem
                        showError(LocalizationManager.getString("checkin_failed"));
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    /**
     * The network receiver is registered once for each of its three actions. A single
     * unregisterReceiver call in unregisterBroadcastReceivers removes all three registrations.
     */
    public void registerBroadcastReceivers() {
        // register listener for network changed
        if (networkStateBroadcastReceiver != null && getContext() != null) {
            // attach receiver for changes in network
            getContext().registerReceiver(networkStateBroadcastReceiver, new IntentFilter("BROADCAST_NETWORK_WIFI_STATE_CHANGED"));
            getContext().registerReceiver(networkStateBroadcastReceiver, new IntentFilter("BROADCAST_BADGE_CONFIG_FINISHED"));
            // register receiver for Bluetooth
            getContext().registerReceiver(networkStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        if (getContext() != null) {
            // attach receiver for check in
            getContext().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_ATTENDEE_CHECK_IN_FINISHED"));
        }
    }

    public void unregisterBroadcastReceivers() {
        // Wrapped in a try because unregisterReceiver throws IllegalArgumentException for a
        // receiver that was never registered, for example when getContext() was null during
        // registration.
        try {
            if (networkStateBroadcastReceiver != null && getContext() != null) {
                getContext().unregisterReceiver(networkStateBroadcastReceiver);
            }

            if (broadcastReceiver != null && getContext() != null) {
                getContext().unregisterReceiver(broadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    /**
     * Opens the system Bluetooth settings screen. The button for it is shown by showError when the
     * printer wasn't found and no address is stored.
     */
    private void openBluetoothSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
        startActivity(intent);
    }

    /**
     * Identifies the attendee by UUID and passes the application context, which outlives this
     * dialog.
     */
    private void setAttendeeCheckInOnServer() {
        if (attendeeCheckInUpdateTask == null || attendeeCheckInUpdateTask.getStatus() == AsyncTask.Status.FINISHED) {
            if (getContext() != null) {
                attendeeCheckInUpdateTask = new AttendeeCheckInUpdateTask(getContext().getApplicationContext(), attendee.getUuid(), true);
                attendeeCheckInUpdateTask.execute();
            }
        }
    }
}
