package com.meldavo.utils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.leanback.graphics.FitWidthBitmapDrawable;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.ContactDetail;
import com.meldavo.database.Email;
import com.meldavo.database.MySurveyState;
import com.meldavo.database.Phone;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.wallpost.WallPost;
import com.meldavo.nativenetworking.wallpost.WallPostComment;
import com.meldavo.widget.HtmlToTextViewTagHandler;
import com.meldavo.widget.TextDrawable;
import com.meldavo.widget.URLImageParser;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Generic utility methods file
 */
@SuppressWarnings("deprecation")
public class Utils {

    private static final String DEFAULT_SURVEY = "DEFAULT_SURVEY";
    private final static String FONT_TAG = "xsmall";

    //fonts cache
    private static Hashtable<String, Typeface> typeFaceTable = new Hashtable<String, Typeface>();

    /**
     * Inject context for retrieving font size value from resources and replace dummy text tag with "body" tag
     *
     * @param context Context for taking resources and settings
     * @param text    Text that needs to be edited
     * @return String Edited String, according to the font size value in the resources
     */
    public static String getDescriptionToSupportedHtmlFormat(Context context, String text) {

        // Builds an integer resource name from the "xsmall" prefix plus the stored font style. If
        // no such resource exists, getResourcesInteger returns 0 and getInteger(0) throws
        // Resources.NotFoundException.
        final String fontSizeResId = FONT_TAG + ApplicationManager.getInstance(context).getFontStyle();
        int fontSize = context.getResources().getInteger(Utils.getResourcesInteger(fontSizeResId));

        System.out.println("Description text font size:" + fontSize);
        String formattedText = text
                .replaceFirst(Pattern.quote("font-size: 11pt;"), "font-size: " + fontSize + "pt;")//edit font size - depending on font size choice
                .replaceFirst(Pattern.quote("*"), "body") //replace first "*" selector with body
                .replaceFirst(Pattern.quote("*"), "body"); //replace second "*" selector with body

        return formattedText;
    }

    public static String removeStyleFromDescription(String text) {
        int indexOfStyleStart = text.indexOf("<style>");
        // Searching from the start tag's position makes sure the end tag found comes after it.
        // When there is no start tag, the index -1 is treated as 0 and the check below skips the
        // removal.
        int indexOfStyleEnd = text.indexOf("</style>", indexOfStyleStart);

        if (indexOfStyleStart != -1 && indexOfStyleEnd != -1) {
            // 8 is the length of "</style>", so the substring covers the whole first style block
            // including both tags. String.replace then removes every identical copy of that block,
            // but a second block with different content stays.
            indexOfStyleEnd += 8; //len of "</style>"
            String styleStart = text.substring(indexOfStyleStart, indexOfStyleEnd);
            return text.replace(styleStart, "");
        }

        return text;
    }

    /**
     * Bind the html text to text views
     *
     * @param context  Application context
     * @param text     Given html text
     * @param textView Text view to be assigned with that text
     */
    public static void bindHtmlToTextView(Context context, String text, TextView textView) {

        // The font size substitution runs before the style block is removed, so both edits see the
        // text as it was received.
        String formattedText = getDescriptionToSupportedHtmlFormat(context, text);
        formattedText = removeStyleFromDescription(formattedText);
        SpannableStringBuilder textViewHTML = getTextViewHTML(context, formattedText, textView);
        // An empty result leaves the view's previous text in place instead of clearing it.
        if (!TextUtils.isEmpty(textViewHTML)) {
            textView.setText(textViewHTML, TextView.BufferType.SPANNABLE);
        }
    }

    public static SpannableStringBuilder getTextViewHTML(Context context, String html, TextView textView) {
        CharSequence sequence = Html.fromHtml(html, new URLImageParser(context, textView), new HtmlToTextViewTagHandler());
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(context, strBuilder, span);
        }
        return strBuilder;
    }


    /**
     * Set up clickable spans for embedded links
     *
     * @param context    Application context for forwarding links to the link handler
     * @param strBuilder Formatted SpanababbleString with raw HTML for content
     * @param span       URL span to be replaced by a clickable span
     */
    public static void makeLinkClickable(final Context context, SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                String url = span.getURL();
                // The context captured at bind time must be a FragmentActivity, otherwise the tap
                // fails with a ClassCastException.
                FragmentActivity context1 = (FragmentActivity) context;
                FragmentLauncher.handleMeglink(context1, "", url, 0, null);
            }
        };
        // The clickable span takes the same range and flags as the URL span it replaces, so the
        // link keeps its extent and behaviour in the text.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }


    /**
     * This method converts density independent pixels to device specific pixels.
     *
     * @param px      A value in dp unit. Which we need to convert into px
     * @param context Context to get resources and device specific display metrics
     * @return An int value to represent px equivalent to dp value
     */
    public static int dpToPx(int px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Adding 0.5 before the cast rounds to the nearest pixel for positive values. For example,
        // 5dp at density 1.5 is 7.5, which becomes 8.
        return (int) (px * metrics.density + 0.5);
    }

    /**
     * This method converts device specific pixels to density independent pixels.
     *
     * @param dp      A value in px (pixels) unit. Which we need to convert into dp
     * @param context Context to get resources and device specific display metrics
     * @return An int value to represent dp equivalent to px value
     */
    public static int pxToDp(int dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // The argument is a pixel value, rounded to the nearest dp. For example, 30px at density
        // 2.0 gives 15.
        return (int) (dp / metrics.density + 0.5);
    }

    /**
     * Helper method to check if current activity is displayed
     */
    public static boolean isAnyActivityVisible(Context context) {
        // The application context must be a MultiEventsApplication, otherwise the cast throws.
        MultiEventsApplication application = (MultiEventsApplication) context.getApplicationContext();
        return application.isActivityVisible();
    }

    /**
     * This method retursn default device language
     *
     * @return device language
     */
    public static String getDeviceDefaultLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    /**
     * Retrieve font from the asset folder
     */
    public static Typeface getTypeFaceForPath(String path, Context context) {
        // Fonts are cached per asset path for the life of the process. A path that fails to load
        // is not cached, so it is attempted again on every call and returns null each time.
        Typeface typeface = typeFaceTable.get(path);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), path);
                typeFaceTable.put(path, typeface);
            } catch (Exception e) {
            }
        }

        return typeface;
    }

    /**
     * Looks up an integer resource id by its field name in R.integer
     *
     * @param prefix name of the integer resource
     * @return resource id, or 0 if not found
     */
    public static int getResourcesInteger(String prefix) {
        // Scans the public fields of R.integer by name through reflection; 0 is returned when no
        // field matches.
        int retVal = 0;
        Field[] fields = R.integer.class.getFields();
        for (Field field : fields) {
            if (prefix.equals(field.getName())) {
                try {
                    retVal = field.getInt(R.integer.class);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return retVal;
    }

    /***************************************************************************************************************
     * Helper methods for dialling calls and seding emails
     ***************************************************************************************************************/
    /**
     * Helper method to check whether the number is valid or not
     *
     * @param number String to be checked
     * @return true if valid false otherwise
     */
    private static boolean isValidPhoneNumber(String number) {
        return !TextUtils.isEmpty(number) && Patterns.PHONE.matcher(number).matches();
    }

    /**
     * Helper method to verify the phone number and make a call
     *
     * @param number Phone number to call
     * @return formatted number, which can be used by the teldialer to call accurate number
     */
    public static String getPhoneNumber(String number) {
        if (Utils.isValidPhoneNumber(number)) {
            return number;
        } else { //try to format as phone number which may correct errors in the value
            return PhoneNumberUtils.formatNumber(number);
        }
    }

    /**
     * Provides Make a call option form the dialer to number passed as argument
     *
     * @param context to provide activity context in which to call this method
     * @param number  phone number to call
     */
    public static void callNumber(Context context, String number) {
        if (Utils.getPhoneNumber(number) != null) {
            // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
            // start the call.
            context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Utils.getPhoneNumber(number))));
        }
    }

    /**
     * Send email to given email
     *
     * @param context to provide activity context in which to call this method
     * @param email   email address to send mail
     * @param subject email subject
     * @param text    email body text
     */
    public static void sendEmail(Context context, String email, String subject, String text) {
        sendEmail(context, email, subject, text, null, 0);
    }

    /**
     * Send email, with embedded attachment to given email
     *
     * @param context to provide activity context in which to call this method
     * @param email   email address to send mail
     * @param subject email subject
     * @param text    email body text
     * @param uri     Embedded images, videos or files to be sent with email
     */
    public static void sendEmail(Context context, String email, String subject, String text, Uri uri, int requestCode) {
        final Intent email_Intent = new Intent(Intent.ACTION_SEND);
        email_Intent.setType("text/plain");
        //put the required extras into the Intent before attmpting to fire it
        email_Intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        email_Intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null) {
            // The HTML body is converted to styled text, so mail apps receive formatting instead
            // of raw tags.
            final Spanned htmlAsSpanned = Html.fromHtml(text);
            email_Intent.putExtra(Intent.EXTRA_TEXT, htmlAsSpanned);
        }
        if (uri != null) {
            email_Intent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        try {
            if (context instanceof FragmentActivity) {
                ((FragmentActivity) context).startActivityForResult(email_Intent, requestCode);
            } else {
                context.startActivity(email_Intent);
            }
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, LocalizationManager.getString("compatible_application_not_found"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * There can be multiple email for the same contact. Thus, we give choice to
     * user in selecting which email he wants to send email to.
     *
     * @param context Application context needed for instantiating the dialog window
     * @param detail  Contact for which we need to get alternate emails
     * @param subject email subject
     * @param text    email body text
     */
    public static void showMultiEmailsDialog(final Context context, ContactDetail detail, final String subject, final String text) {
        final ArrayAdapter<Email> emailAdapter = new ArrayAdapter<Email>(context,
                android.R.layout.simple_list_item_2, android.R.id.text1, detail.getEmail()) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View emailItem = super.getView(position, convertView, parent);
                Email email = getItem(position);
                ((TextView) emailItem.findViewById(android.R.id.text1)).setText("" + email.getType());
                ((TextView) emailItem.findViewById(android.R.id.text2)).setText("" + email.getAddress());
                ((TextView) emailItem.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
                ((TextView) emailItem.findViewById(android.R.id.text2)).setTextColor(Color.BLACK);
                return emailItem;
            }
        };
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context).setTitle(LocalizationManager.getString("email")).setAdapter(emailAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlg, int pos) {
                final String email = emailAdapter.getItem(pos).getAddress();
                Utils.sendEmail(context, email, subject, text);
            }
        });
        alertDialog.create().show();
    }

    /***************************************************************************************************************
     * This method opens provided address in map application
     ***************************************************************************************************************/
    public static void openAddressInMap(Context context, ContactDetail detail) {
        String address = "";
        // Only non-empty parts are joined with ", ", but the country is always appended. For
        // example, street, city, no zip and country give "street, city, country".
        if (detail.getAddress().length() > 0) {
            address = address + detail.getAddress() + ", ";
        }
        if (detail.getCity().length() > 0) {
            address = address + detail.getCity() + ", ";
        }
        if (detail.getZip().length() > 0) {
            address = address + detail.getZip() + ", ";
        }
        address = address + detail.getCountry();
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + address)));
    }

    /***************************************************************************************************************
     * Hides the soft keyboard
     *
     * @param context context to get the input method service
     * @param v       window token of the focused view
     */
    public static void hideKeyBoard(Context context, IBinder v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v, 0);
    }

    /***************************************************************************************************************
     * Shows the soft keyboard
     *
     * @param context context to get the input method service
     * @param v       view that receives the input
     */
    public static void showKeyBoard(Context context, View v) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /*****************************************************************************************
     * Loads a typeface from an asset path or from an "@string/..." reference to such a path
     *
     * @param context   context to get resources and assets
     * @param fontResId asset path or string resource reference
     * @return the typeface, or null if it can't be loaded
     */
    public static Typeface decodeTypeFace(Context context, String fontResId) {
        Typeface typeFace = null;
        try {
            if (fontResId != null) {
                String fontValue;
                // An "@string/name" value is resolved through R.string by reflection, and the
                // string it holds is then used as the asset path. An unknown name is caught, and
                // the method returns null.
                if (fontResId.startsWith("@string")) {
                    String filteredFontValue = fontResId.replace("@string/", "");
                    Field stingField = R.string.class.getField(filteredFontValue);
                    int fontId = stingField.getInt(null);
                    fontValue = context.getResources().getString(fontId);
                } else {
                    fontValue = fontResId;
                }

                typeFace = Utils.getTypeFaceForPath(fontValue, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return typeFace;
    }

    /*****************************************************************************************
     * If valid font value exists then load from assets & apply else keep default one
     *
     * @param context
     * @param textView
     * @param fontResId
     */
    public static void setCustomTypeFace(Context context, TextView textView, String fontResId, int fontStyle) {
        if (fontResId != null) {
            Typeface typeFace = decodeTypeFace(context, fontResId);
            // When the font cannot be loaded, the view keeps its current typeface.
            if (typeFace != null) {
                textView.setTypeface(typeFace, fontStyle);
            }
        }
    }

    /**
     * Helper method to share given text with provided activity context
     *
     * @param context   Application context
     * @param text      Text that needs to be shared
     * @param extraText Subject of the share; the current event name is used when null
     */
    public static void share(Context context, String text, String extraText) {
        if (text != null) {

            if (extraText == null) {
                final Event event = EventsManager.getInstance().getCurrentEvent();
                // When no subject is given, the current event's name is used, or "" when there is
                // no current event. A null text shares nothing.
                extraText = event != null
                        ? event.getSelectedEvent(context).getAsString(EntityColumns.NAME)
                        : "";
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, extraText);
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            context.startActivity(Intent.createChooser(shareIntent, "Share via"));
        }
    }


    /**
     * Provide quick functioning methods for exporting contact details to address book
     *
     * @param context To start the contact editor
     * @param detail  Contact that need to be exported
     */
    public static void exportToAddressBook(Context context, ContactDetail detail) {
        // INSERT_OR_EDIT lets the user add the data to an existing contact or create a new one.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

        //add name to contact
        if (!TextUtils.isEmpty(detail.getTitle())) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, detail.getTitle());
        }

        if (!TextUtils.isEmpty(detail.getCompany())) {
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, detail.getCompany());
        }

        ArrayList<ContentValues> data = new ArrayList<ContentValues>();
        //add phone
        if (detail.getPhones() != null && detail.getPhones().size() > 0) {
            for (Phone phone : detail.getPhones()) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
                // Phones are stored with a custom type so the phone's own type string can be kept
                // as the label.
                row.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                row.put(ContactsContract.CommonDataKinds.Phone.LABEL, phone.getType());
                row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone.getNumber());
                data.add(row);
            }
        }

        //add email
        if (detail.getEmail() != null && detail.getEmail().size() > 0) {
            for (Email email : detail.getEmail()) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
                row.put(ContactsContract.CommonDataKinds.Email.DATA, email.getAddress());
                data.add(row);
            }

        }

        //add websites
        if (detail.getWebSites() != null && detail.getWebSites().size() > 0) {
            for (String web : detail.getWebSites()) {
                ContentValues row = new ContentValues();
                row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                row.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_WORK);
                row.put(ContactsContract.CommonDataKinds.Website.URL, web);
                data.add(row);
            }
        }

        //add address
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        if (!TextUtils.isEmpty(detail.getAddress())) {
            row.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, detail.getAddress());
        }

        if (!TextUtils.isEmpty(detail.getCity())) {
            row.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, detail.getCity());
        }

        if (!TextUtils.isEmpty(detail.getZip())) {
            row.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, detail.getZip());
        }

        if (!TextUtils.isEmpty(detail.getCountry())) {
            row.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, detail.getCountry());
        }
        data.add(row);

        //set insertion mode & init with address information
        intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);

        context.startActivity(intent);
    }

    /**
     * Get address block associated with the contact
     *
     * @param detail Contact information
     * @return Formatted address block
     */
    public static String getContactAddress(ContactDetail detail) {
        StringBuilder addrBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(detail.getAddress())) {
            addrBuilder.append(detail.getAddress());
        }
        if (!TextUtils.isEmpty(detail.getCity())) {
            if (!TextUtils.isEmpty(addrBuilder)) {
                addrBuilder.append("\n");
            }
            addrBuilder.append(detail.getCity());
        }
        if (!TextUtils.isEmpty(detail.getZip())) {
            // A zip follows the city on the same line after ", ", or gets its own line when there
            // is no city. For example, street, city, zip and country give "street\ncity,
            // zip\ncountry", and without a city the result is "street\nzip\ncountry".
            if (!TextUtils.isEmpty(addrBuilder) && !TextUtils.isEmpty(detail.getCity())) {
                addrBuilder.append(", ");
            } else if (!TextUtils.isEmpty(addrBuilder) && TextUtils.isEmpty(detail.getCity())) {
                addrBuilder.append("\n");
            }
            addrBuilder.append(detail.getZip());
        }
        if (!TextUtils.isEmpty(detail.getCountry())) {
            if (!TextUtils.isEmpty(addrBuilder)) {
                addrBuilder.append("\n");
            }
            addrBuilder.append(detail.getCountry());
        }

        return addrBuilder.toString().trim();
    }

    /***************************************************************************************************************
     * Using reflection to change the layer type of the view to software when hardware acceleration is enabled
     ***************************************************************************************************************/
    public static void changeLayerTypeToSoftware(View view) {
        Context context = view.getContext();
        MultiEventsApplication application = MultiEventsApplication.getInstance();
        boolean hwEnabled = application.isHardwareAccelerated(context);
        // The layer type is only switched when hardware acceleration is on; any reflection failure
        // is logged and the view is left unchanged.
        if (hwEnabled) { // needs to change hardware acceleration
            try {
                // The constant and the method are looked up by name, so a lookup failure is caught
                // below instead of failing at class load.
                Field field = View.class.getField("LAYER_TYPE_SOFTWARE");

                int SOFTWARE = field.getInt(null);

                Class<View> viewClass = View.class;
                Method setLayerTypeMethod = viewClass.getMethod("setLayerType", new Class<?>[]{int.class, Paint.class});

                setLayerTypeMethod.invoke(view, SOFTWARE, null);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /***************************************************************************************************************
     * Public methods for promotion and magic link segmentation
     ***************************************************************************************************************/
    public static String[] toSegmentsArray(String str) {
        str = str.toLowerCase();
        // Only plain spaces are removed before splitting. For example, "A, b" gives ["a", "b"],
        // and "" gives a single empty segment.
        str = str.replaceAll(" ", "");
        return str.split(",");
    }

    /***************************************************************************************************************
     * Returns a text color that stays legible on the given background color, based on its luminance.
     ***************************************************************************************************************/
    public static int getMatchingForegroundColorForBackgroundColor(String color) {
        if (color != null) {
            //get integer color value in case the string is value itself
            int backGroundColor = 0;
            // A string without "#" must be a decimal ARGB integer, such as "-16777216" for opaque
            // black. A string that is neither a number nor a color Color.parseColor accepts throws
            // instead of falling back.
            if (!color.startsWith("#")) {
                backGroundColor = Integer.parseInt(color);
            } else {
                backGroundColor = Color.parseColor(color);
            }

            //extract rgb components
            int red = Color.red(backGroundColor);
            int green = Color.green(backGroundColor);
            int blue = Color.blue(backGroundColor);

            float r = red / 255.0f;
            float g = green / 255.0f;
            float b = blue / 255.0f;

            // Weighted luminance of the background in the 0..1 range. For example, pure white
            // gives 1.0, which returns DKGRAY; mid grey #808080 gives about 0.50, which returns
            // WHITE; yellow #FFFF00 gives 0.93, which returns DKGRAY.
            float luminance = 0.2126f * r + 0.7152f * g + 0.0722f * b;

            if (luminance > 0.9f) { //too light
                return Color.DKGRAY;
            } else if (luminance > 0.65f) {
                return Color.BLACK;
            } else if (luminance > 0.1f) {
                return Color.WHITE;
            } else { // too dark
                return Color.LTGRAY;
            }

        }

        // A null color falls back to white text.
        return Color.WHITE;
    }

    public static byte[] getAssetBinaryFromUrl(String path) {
        try {
            URL url = new URL(path);
            URLConnection conn = url.openConnection();
            InputStream inputStream = conn.getInputStream();

            // The whole response is held in memory, read in 1 KB chunks. Any failure returns null,
            // as does a missing resource.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead = 0;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }

            return output.toByteArray();
        } catch (Exception e) {
            System.out.println("getAssetBinaryFromUrl Error: " + e.toString());
        }

        return null; // if not found binary
    }

    public static Bitmap getDecodedBitmapFromResources(Context context, int resoucrceId) {
        Bitmap recordBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        boolean isSizeOptimal = false;
        int size = 1;
        while (!isSizeOptimal) {
            // Each retry after an OutOfMemoryError raises the sample size by one and decodes again
            // at lower resolution. For example, a sample size of 2 gives half the width and
            // height, which is a quarter of the pixels. If the decoder returns null without
            // throwing, the loop still ends and null is returned.
            options.inSampleSize = size++;
            try {
                recordBitmap = BitmapFactory.decodeResource(context.getResources(), resoucrceId, options);

                isSizeOptimal = true;
            } catch (OutOfMemoryError o) {
                //try again
            }
        }

        return recordBitmap;
    }

    public static Bitmap getDecodedBitmapFromFile(String path) {
        Bitmap recordBitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        boolean isSizeOptimal = false;
        int size = 1;
        while (!isSizeOptimal) {
            // Same retry scheme as the resource variant: each OutOfMemoryError raises the sample
            // size by one. A path that cannot be decoded returns null after the first pass instead
            // of looping.
            options.inSampleSize = size++;
            try {
                recordBitmap = BitmapFactory.decodeFile(path, options);
                isSizeOptimal = true;
            } catch (OutOfMemoryError o) {
                //try again
            }
        }

        return recordBitmap;
    }

    /*****************************************************************************************
     * Loads the image from the given path, showing a text placeholder until it is loaded
     *
     * @param imageLoader        loader used for the request
     * @param myNetworkImageView target view
     * @param text               placeholder text
     * @param path               image url
     */
    public static void setupItemImageUrlWithPlaceHolder(ImageLoader imageLoader, NetworkImageView myNetworkImageView,
                                                        String text, String path, final int type) {

        ImageLoader.ImageUrl url = new ImageLoader.ImageUrl(path, true);

        setupItemImageUrlWithPlaceHolder(imageLoader, myNetworkImageView, text, url, type);
    }

    public static void setupItemImagePlaceHolder(NetworkImageView myNetworkImageView,
                                                 String text, final int type) {

        final int blackColor = ContextCompat.getColor(myNetworkImageView.getContext(), android.R.color.black);

        //in case data is already cached image won't flicker
        myNetworkImageView.setVisibility(View.VISIBLE);
        // Empty text leaves the current default drawable untouched. An existing text placeholder
        // is reused and only its text is updated.
        Drawable myCurrentDrawable = myNetworkImageView.getDefaultImageDrawable();
        if (!TextUtils.isEmpty(text)) {
            //when view gets recycled for the first time
            if (myCurrentDrawable == null) {
                TextDrawable drawable = new TextDrawable(myNetworkImageView.getContext(),
                        text,
                        ContextCompat.getColor(myNetworkImageView.getContext(), R.color.gray),
                        null,
                        type,
                        blackColor);

                myNetworkImageView.setDefaultImageDrawable(drawable);
            } else {
                //text didn't change but image changed -- reusing views scenario
                if (myCurrentDrawable instanceof TextDrawable) {
                    TextDrawable textDrawable = (TextDrawable) myCurrentDrawable;
                    textDrawable.setText(text);
                }
            }
        }
    }

    public static void setupItemImagePlaceHolder(ImageView imageView, String text, final int type, boolean forceSet) {

        final int blackColor = ContextCompat.getColor(imageView.getContext(), android.R.color.black);

        //in case data is already cached image won't flicker
        imageView.setVisibility(View.VISIBLE);
        Drawable myCurrentDrawable = imageView.getDrawable();
        if (!TextUtils.isEmpty(text)) {

            // forceSet rebuilds the placeholder even when a drawable is present. Without it, a
            // drawable that is not a TextDrawable, such as a loaded image, is left as it is.
            if (myCurrentDrawable == null || forceSet) { //when view gets recycled for the first time or we want to completely reset it

                Drawable drawable = getPlaceholderImage(imageView.getContext(), text, type);
                imageView.setImageDrawable(drawable);

            } else { //text didn't change but image changed -- reusing views scenario
                if (myCurrentDrawable instanceof TextDrawable) {
                    TextDrawable textDrawable = (TextDrawable) myCurrentDrawable;
                    textDrawable.setText(text);
                }
            }
        }
    }

    public static void setupItemImageWithPlaceholder(ImageView imageView, String text, final int type, String imageUrl) {
        //in case data is already cached image won't flicker
        imageView.setVisibility(View.VISIBLE);
        Drawable myCurrentDrawable = imageView.getDrawable();
        // An existing text placeholder is reused as Picasso's placeholder so the view does not
        // flash while the new image loads.
        if (myCurrentDrawable != null && myCurrentDrawable instanceof TextDrawable) {
            TextDrawable textDrawable = (TextDrawable) myCurrentDrawable;
            textDrawable.setText(text);

            Picasso.get()
                    .load(imageUrl)
                    .placeholder(myCurrentDrawable)
                    .into(imageView);
        } else {
            Drawable placeholder = getPlaceholderImage(imageView.getContext(), text, type);

            Picasso.get()
                    .load(imageUrl)
                    .placeholder(placeholder)
                    .into(imageView);
        }
    }

    @NonNull
    public static Drawable getPlaceholderImage(Context context, String text, int type) {
        return new TextDrawable(context,
                text,
                ContextCompat.getColor(context, R.color.gray),
                null,
                type,
                ContextCompat.getColor(context, android.R.color.black));
    }


    public static void setupItemImageUrlWithPlaceHolderForConversation(ImageLoader imageLoader, NetworkImageView myNetworkImageView,
                                                                       String text, String path, final int type) {

        ImageLoader.ImageUrl url = new ImageLoader.ImageUrl(path, true);
        setupItemImageUrlWithPlaceHolderForConversation(imageLoader, myNetworkImageView, text, url, type);
    }

    /**
     * Unlike the default variant, there is no URL tag check, so every call reassigns the URL. The
     * placeholder uses the primary color with white text.
     */
    public static void setupItemImageUrlWithPlaceHolderForConversation(ImageLoader imageLoader, NetworkImageView myNetworkImageView,
                                                                       String text, ImageLoader.ImageUrl url, final int type) {
        final int whiteColor = ContextCompat.getColor(myNetworkImageView.getContext(), android.R.color.white);

        //in case data is already cached image won't flicker
        myNetworkImageView.setVisibility(View.VISIBLE);
        Drawable myCurrentDrawable = myNetworkImageView.getDefaultImageDrawable();
        if (!TextUtils.isEmpty(text)) {
            //when view gets recycled for the first time
            if (myCurrentDrawable == null) {
                TextDrawable drawable = new TextDrawable(
                        myNetworkImageView.getContext(),
                        text,
                        ContextCompat.getColor(myNetworkImageView.getContext(), R.color.colorPrimary),
                        null,
                        type,
                        whiteColor
                );
                myNetworkImageView.setDefaultImageDrawable(drawable);
            } else {
                //text didn't change but image changed -- reusing views scenario
                if (myCurrentDrawable instanceof TextDrawable) {
                    TextDrawable textDrawable = (TextDrawable) myCurrentDrawable;
                    textDrawable.setText(text);
                }
            }
        }

        // Without a loader, only the placeholder is set up and no image is requested.
        if (imageLoader != null) {
            myNetworkImageView.setImageUrl(url, imageLoader);
        }
    }

    public static void setupItemImageUrlWithPlaceHolder(ImageLoader imageLoader, NetworkImageView myNetworkImageView,
                                                        String text, ImageLoader.ImageUrl url, final int type) {
        //view already set up for this text and url
        if (myNetworkImageView.getTag() != null && myNetworkImageView.getTag().equals(text + url)) {
            return;
        }

        final int blackColor = ContextCompat.getColor(myNetworkImageView.getContext(), android.R.color.black);

        //in case data is already cached image won't flicker
        myNetworkImageView.setVisibility(View.VISIBLE);
        myNetworkImageView.setTag(text + url);
        Drawable myCurrentDrawable = myNetworkImageView.getDefaultImageDrawable();
        if (!TextUtils.isEmpty(text)) {
            //when view gets recycled for the first time
            if (myCurrentDrawable == null) {
                // Text is shown upper-case and bold in this variant.
                TextDrawable drawable = new TextDrawable(myNetworkImageView.getContext(),
                        text.toUpperCase(),
                        ContextCompat.getColor(myNetworkImageView.getContext(), R.color.gray),
                        Typeface.create(Typeface.DEFAULT, Typeface.BOLD),
                        type,
                        blackColor);
                myNetworkImageView.setDefaultImageDrawable(drawable);
            } else {
                //text didn't change but image changed -- reusing views scenario
                if (myCurrentDrawable instanceof TextDrawable) {
                    TextDrawable textDrawable = (TextDrawable) myCurrentDrawable;
                    textDrawable.setText(text.toUpperCase());
                }
            }
        } else {
            if (myCurrentDrawable == null) {
                TextDrawable drawable = new TextDrawable(myNetworkImageView.getContext(),
                        getNonNullString(text).toUpperCase(),
                        ContextCompat.getColor(myNetworkImageView.getContext(), R.color.white),
                        Typeface.create(Typeface.DEFAULT, Typeface.BOLD),
                        type,
                        blackColor);
                myNetworkImageView.setDefaultImageDrawable(drawable);
            } else if (myCurrentDrawable instanceof TextDrawable) {
                TextDrawable textDrawable = (TextDrawable) myCurrentDrawable;
                textDrawable.setText(getNonNullString(text).toUpperCase());
            }
        }

        if (imageLoader != null) {
            myNetworkImageView.setImageUrl(url, imageLoader);
        }
    }

    public static void setupItemImageBitmapWithPlaceHolder(Bitmap resource, NetworkImageView myNetworkImageView, String
            text, final int type) {
        final int blackColor = ContextCompat.getColor(myNetworkImageView.getContext(), android.R.color.black);

        //in case data is already cached image won't flicker
        myNetworkImageView.setVisibility(View.VISIBLE);
        Drawable myCurrentDrawable = myNetworkImageView.getDefaultImageDrawable();
        // With a bitmap, only the background is replaced. Without one, the text drawable becomes
        // both the default image and the background.
        if (resource == null) {
            if (!TextUtils.isEmpty(text)) {
                //when view gets recycled for the first time
                if (myCurrentDrawable == null) {
                    TextDrawable drawable = new TextDrawable(myNetworkImageView.getContext(),
                            text,
                            ContextCompat.getColor(myNetworkImageView.getContext(), R.color.gray),
                            Typeface.create(Typeface.DEFAULT, Typeface.BOLD),
                            type,
                            blackColor);
                    myNetworkImageView.setDefaultImageDrawable(drawable);
                    myNetworkImageView.setBackgroundDrawable(drawable);
                } else {
                    //text didn't change but image changed -- reusing views scenario
                    if (myCurrentDrawable instanceof TextDrawable) {
                        TextDrawable textDrawable = (TextDrawable) myCurrentDrawable;
                        textDrawable.setText(text);
                    }
                }
            }
        } else {
            myNetworkImageView.setBackgroundDrawable((new BitmapDrawable(resource)));
        }
    }

    public static String getStringFromJSON(JSONObject jsonObject, String key) {
        String className = null;
        if (jsonObject != null) {
            if (jsonObject.isNull(key)) {
                return null;
            } else {
                // isNull is also true for a missing key. optString turns non-string values such as
                // numbers into their text form, and an empty value is returned as null.
                String val = jsonObject.optString(key);
                if (!TextUtils.isEmpty(val)) {
                    className = val;
                }
            }
        }
        return className;
    }

    public static Integer getIntegerFromJSON(JSONObject jsonObject, String key) {
        Integer val = null;
        if (jsonObject != null && !jsonObject.isNull(key)) {
            // optInt returns 0 for a value that cannot be read as a number, so "abc" yields 0
            // rather than null.
            val = jsonObject.optInt(key);
        }
        return val;
    }

    public static String splitAndGetLast(String inString, String delimiter) {
        String[] strings = StringUtils.split(inString, delimiter);
        // StringUtils.split treats every character of the delimiter as a separator and drops empty
        // tokens. For example, "a/b/" with "/" gives "b". The input must contain at least one
        // non-delimiter character, or the array is empty and indexing it throws.
        return strings[strings.length - 1];
    }

    public static void closeNavigationDrawer(FragmentActivity fragmentActivity) {

        DrawerLayout drawerLayout = (DrawerLayout) fragmentActivity.findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            // Layouts without R.id.drawer_layout are ignored, and a closed drawer is left as it
            // is.
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawers();
            }
        }
    }

    public static String getCommaSeparatedListString(ArrayList<String> segments) {
        StringBuilder sb = new StringBuilder();
        for (String s : segments) {
            sb.append(s);
            sb.append(",");
        }
        // Removes the trailing comma, so [a, b] becomes "a,b". An empty list gives "".
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }

    public static ArrayList<String> getArrayListFromString(String commaSeparatedString) {
        if (commaSeparatedString != null) {
            ArrayList<String> retList = new ArrayList<>();
            // String.split drops trailing empty strings, so "a,b," gives [a, b]. An empty string
            // gives a single empty element, and null gives an empty list.
            List<String> individualSegments = Arrays.asList(commaSeparatedString.split(","));
            for (String segment : individualSegments) {
                retList.add(segment);
            }
            return retList;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Get the screen size
     *
     * @param windowManager window manager of the current window
     * @return screen size in pixels, or (0, 0) on failure
     */
    public static Point getDisplaySize(WindowManager windowManager) {
        try {
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            return new Point(metrics.widthPixels, metrics.heightPixels);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failure returns (0, 0), so callers must handle a zero size.
        return new Point(0, 0);
    }

    public static int dpToPx(int dp) {
        // Uses the system display metrics and truncates instead of rounding. For example, 5dp at
        // density 1.5 gives 7 here but 8 from the Context overload.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Shows a toast telling that the given permission is missing.
     */
    public static void showPermissionMissingError(Context context, String permission) {
        Toast.makeText(context.getApplicationContext(),
                LocalizationManager.getString("permission_missing") + " " + permission,
                Toast.LENGTH_SHORT).show();
    }

    public static void setEventBlurredBackgroundImageToView(View view) {
        if (view == null) {
            return;
        }

        view.setBackground(CurrentEventConfigurationProvider.getLoadingScreenImage(view.getContext()));
    }

    public static void setEventBackgroundImageToView(View view) {
        if (view == null) {
            return;
        }

        FitWidthBitmapDrawable drawable = new FitWidthBitmapDrawable();
        Bitmap bitmap = ApplicationManager.getLoadingBackgroundImage(view.getContext());
        drawable.setBitmap(bitmap);
        view.setBackground(drawable);
    }

    public static void setSelectedDot(ImageView selectedDot) {
        int dotSize = Utils.dpToPx(12, selectedDot.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
        // Margins are raw pixels, while the dot size is converted from dp.
        params.setMargins(10, 0, 10, 0);
        selectedDot.setLayoutParams(params);
        selectedDot.setImageResource(R.drawable.dot_selected);
        // The dot is tinted with the event's primary color only on Lollipop and later; older
        // versions show the resource's own color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable dot = selectedDot.getContext().getDrawable(R.drawable.dot_selected);
            if (dot != null) {
                dot.setColorFilter(EventsManager.getInstance().getPrimaryColor(), PorterDuff.Mode.SRC_IN);
                selectedDot.setImageDrawable(dot);
            }
        }
    }

    public static void setNotVisitedDot(ImageView notVisitedDot) {
        int dotSize = Utils.dpToPx(8, notVisitedDot.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
        params.setMargins(8, 0, 8, 0);
        notVisitedDot.setLayoutParams(params);
        notVisitedDot.setImageResource(R.drawable.dot_gray);
    }

    public static void setVisitedDot(ImageView visitedDot) {
        int dotSize = Utils.dpToPx(8, visitedDot.getContext());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dotSize, dotSize);
        params.setMargins(8, 0, 8, 0);
        visitedDot.setLayoutParams(params);
        visitedDot.setImageResource(R.drawable.dot_green);
    }

    public static boolean isUUIDFormat(String value) {
        try {
            // A value counts as a UUID whenever UUID.fromString parses it without an
            // IllegalArgumentException.
            UUID uuid = UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }


    /**
     * Set completion of attendee profile as percentage and also make sure progress bar will be set
     * accordingly
     *
     * @param progressBar
     * @param percentageView
     * @param percentage
     */
    //==============================================================================================
    public static void setSurveyProgress(ProgressBar progressBar, TextView percentageView, int percentage) {
        progressBar.setProgress(percentage);
        // The label shows the value as given, while the bar itself stays within its 0..max range.
        percentageView.setText(Integer.toString(percentage) + "%");
    }

    /**
     * Setting up default progress party style. The following method allows to modify the default one in case needed.
     *
     * @param progressBar
     */
    //==============================================================================================
    public static void setProgressBarStyle(ProgressBar progressBar) {
        if (progressBar == null) {
            return;
        }

        // Eight values are the x and y radii of the four corners, 5px each, with no inner cutout.
        float[] radii = new float[8];
        radii[0] = 5;
        radii[1] = 5;
        radii[2] = 5;
        radii[3] = 5;
        radii[4] = 5;
        radii[5] = 5;
        radii[6] = 5;
        radii[7] = 5;
        RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);

        ShapeDrawable progressDrawable = new ShapeDrawable(roundRectShape);

        progressDrawable.getPaint().setColor(CurrentEventConfigurationProvider.getEventPrimaryColor());

        // Clipping horizontally from START reveals the bar in proportion to its level, which
        // ProgressBar sets from the progress.
        ClipDrawable clipDrawable = new ClipDrawable(progressDrawable, Gravity.START, ClipDrawable.HORIZONTAL);

        progressBar.setProgressDrawable(clipDrawable);
        // A maximum of 100 lets the percentage from setSurveyProgress be used directly as
        // progress.
        progressBar.setMax(100);
    }

    /**
     * Stores the given survey as the default survey
     *
     * @param surveyUiid
     */
    //==============================================================================================
    public static void saveSurveyAsDefault(Context context, String surveyUiid) {
        //set the default survey in saved state again
        context.getSharedPreferences(MySurveyState.SHARED_PREFERENCES_SURVEY,
                Context.MODE_PRIVATE).edit().putString(DEFAULT_SURVEY, surveyUiid).apply();
    }

    public static String getDefaultSurveyUUID(Context context) {
        return context.getSharedPreferences(MySurveyState.SHARED_PREFERENCES_SURVEY,
                Context.MODE_PRIVATE).getString(DEFAULT_SURVEY, null);
    }

    public static void clearMatchingDisplayed(FragmentActivity context) {
        SharedPreferences reloadPreferences = context.getSharedPreferences(MySurveyState.SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editPreferences = reloadPreferences.edit();
        // The default survey is removed together with the matching flag, so getDefaultSurveyUUID
        // returns null until a survey is saved again.
        editPreferences.remove(DEFAULT_SURVEY);
        editPreferences.remove("matching_displayed");
        editPreferences.apply();
    }


    /**
     * Returns ellipsized (truncated) string for the width given by R.dimen.session_cell_height
     *
     * @param textView    - View parameter for main formula calculation component - paint object
     * @param textContent - text which will be used in calculations
     * @return - truncated string
     */
    public static String getTruncatedString(AppCompatTextView textView, String textContent) {
        // The ellipsize width is the session_cell_height dimension, in pixels.
        CharSequence text = TextUtils.ellipsize(textContent, textView.getPaint(), textView.getContext().getResources().getDimension(R.dimen.session_cell_height), TextUtils.TruncateAt.END);
        return text.toString();
    }


    /**
     * Returns ellipsized (truncated) string for the width given by R.dimen.standard_145
     *
     * @param textView    - View parameter for main formula calculation component - paint object
     * @param textContent - text which will be used in calculations
     * @param avatarSize  - unused
     * @return - truncated string
     */
    public static String getTruncatedString(AppCompatTextView textView, String textContent, int avatarSize) {
        CharSequence text = TextUtils.ellipsize(textContent, textView.getPaint(), textView.getContext().getResources().getDimension(R.dimen.standard_145), TextUtils.TruncateAt.END);
        return text.toString();
    }

    public static String getCompanyInitials(String company) {

        if (company == null) {
            company = "";
        }
        try {

            String initials;
            // Keeps at most the first 5 characters. For example, "Abcdefgh" gives "Abcde", and
            // null gives "".
            initials = company.length() > 5 ? company.substring(0, 5) : company;

            return initials;

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static Bitmap getBitmapFromView(View view) {
        //Define a bitmap with the same size as the view
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        //Bind a canvas to it
        Canvas canvas = new Canvas(returnedBitmap);
        //Get the view's background
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            //has background drawable, then draw it on the canvas
            bgDrawable.draw(canvas);
        else
            //does not have background drawable, then draw white background on the canvas
            canvas.drawColor(Color.WHITE);
        // draw the view on the canvas
        view.draw(canvas);
        //return the bitmap
        return returnedBitmap;
    }

    public static File layoutToJpegImageFile(View layout, String filename) {

        // The output is always 822x542 pixels, whatever the size of the view.
        int width = 822;
        int height = 542;

        Bitmap resizedBitmap = getResizedBitmap(getBitmapFromView(layout), width, height);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // The file is named filename + ".jpg" in the root of external storage and is returned even
        // when writing fails.
        File f = new File(Environment.getExternalStorageDirectory()
                + File.separator + filename + ".jpg");
        try {
            f.createNewFile();

            FileOutputStream fo = null;

            fo = new FileOutputStream(f);

            fo.write(bytes.toByteArray());
            fo.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return f;
    }

    /**
     * Scales independently on each axis, so the aspect ratio is not kept: a 411x271 source gives
     * factors 2.0 and 2.0, but a 400x400 source is stretched to 822x542. The source bitmap is
     * recycled here, so callers must not draw or reuse it afterwards.
     */
    static Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
        bm.recycle();
        return resizedBitmap;
    }

    /**
     * @param attendee whose profile values are counted
     * @return number of filled profile values (out of 7)
     */
    private static double numberOfCompletedProfileValues(Attendee attendee) {
        double numOfAnswers = 0.0;
        if (!TextUtils.isEmpty(attendee.getJobLevel())) {
            numOfAnswers++;
        }
        // Company size counts as filled only when it is 0 or more; -1 and below mean unset.
        if (!(attendee.getCompanySize() <= -1)) {
            numOfAnswers++;
        }
        if (!TextUtils.isEmpty(attendee.getCompanyLocation())) {
            numOfAnswers++;
        }
        if (!TextUtils.isEmpty(attendee.getIndustry())) {
            numOfAnswers++;
        }
        if (!TextUtils.isEmpty(attendee.getInfluencerDecisionmaker())) {
            numOfAnswers++;
        }
        if (!TextUtils.isEmpty(attendee.getVendorEnduser())) {
            numOfAnswers++;
        }
        if (!TextUtils.isEmpty(attendee.getInvestment())) {
            numOfAnswers++;
        }
        return numOfAnswers;
    }

    /**
     * @param context that is used to access the saved attendee
     * @return boolean value that represents if attendee profile is completed
     */
    public static boolean isProfileCompleted(Context context, Attendee attendee) {

        //get saved attendee from db, in case it was edited first and then the profile is reopened
        Attendee savedAttendee = AttendeeQueries.getInstance(context).getAttendee(attendee.getUuid());
        // The stored copy, when one exists, takes precedence over the passed attendee so that
        // unsaved edits are not counted.
        if (savedAttendee != null) {
            attendee = savedAttendee;
        }

        double numOfAnswers = numberOfCompletedProfileValues(attendee);
        double numOfTotalPages = 7.0;

        // The result is 1.0 only when all 7 values are filled. The count is a double so the
        // division is not truncated to 0.
        double completionPercentage = numOfAnswers / numOfTotalPages;

        //profile needs to be 100% completed
        return completionPercentage >= 1.0;
    }

    /**
     * @param context that is used to access the saved attendee and the default survey
     * @return boolean value that represents if default survey is completed
     */
    public static boolean isSurveyCompleted(Context context, Attendee attendee) {

        double numOfAnswers = 0;
        numOfAnswers += SurveyUtils.getNumberOFAnswersFromJsonString(attendee.getSurveyAnswerJsonPayload());

        //get saved attendee from db, in case it was edited first and then the profile is reopened
        Attendee savedAttendee = AttendeeQueries.getInstance(context).getAttendee(attendee.getUuid());
        if (savedAttendee != null) {
            attendee = savedAttendee;
        }

        numOfAnswers = SurveyUtils.getNumberOFAnswersFromJsonString(attendee.getSurveyAnswerJsonPayload());

        //get number of pages
        MySurveyState surveyState = MySurveyState.getInstanceForMySurvey(getDefaultSurveyUUID(context), context);
        double numOfTotalPages = surveyState.getPageCount();

        // The values are doubles, so dividing by zero pages does not throw. Any answer then gives
        // Infinity, which passes the check, and no answers give NaN, which fails it.
        double completionPercentage = numOfAnswers / numOfTotalPages;

        //survey needs to be 100% completed
        return completionPercentage >= 1.0;
    }

    /**
     * @param context  that is used to provide access from this method to current event information (from database)
     * @param attendee that represents currently logged attendee
     * @return percentage of completed profile values and survey answers, rounded up
     */
    public static double completedAttendeeData(Context context, Attendee attendee) {
        //get saved attendee from db, in case it was edited first and then the profile is reopened
        Attendee savedAttendee = AttendeeQueries.getInstance(context).getAttendee(attendee.getUuid());
        if (savedAttendee != null) {
            attendee = savedAttendee;
        }

        double numOfAnswers = 0;
        numOfAnswers += numberOfCompletedProfileValues(attendee);
        numOfAnswers += SurveyUtils.getNumberOFAnswersFromJsonString(attendee.getSurveyAnswerJsonPayload());

        //get number of pages
        MySurveyState surveyState = MySurveyState.getInstanceForMySurvey(getDefaultSurveyUUID(context), context);
        double numOfTotalPages = surveyState.getPageCount();
        //the profile has 7 values, which are added to the survey pages
        //so that both profile and survey count towards the total
        numOfTotalPages += 7;

        // The profile's 7 values are added to the survey page count, so both count towards one
        // percentage, which is then rounded up. For example, 5 profile values plus 3 survey
        // answers over 10 pages gives 8 / 17 * 100 = 47.06, which becomes 48. A single answer out
        // of 17 gives 5.88, which becomes 6.
        double completionPercentage = numOfAnswers / numOfTotalPages * 100.0;

        //round up
        completionPercentage = Math.ceil(completionPercentage);

        return completionPercentage;
    }

    /**
     * Take the resource path for image and read the binary content
     *
     * @param imagePath source image path
     * @return string of base64 encoded binary content
     */
    public static String getBase64EncodedImage(String imagePath) {
        String imageString;
        try {
            // The image is always re-encoded as JPEG at quality 100, whatever its source format. A
            // file that cannot be decoded ends in the catch and returns null.
            Bitmap bmp = BitmapFactory.decodeFile(imagePath);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] encodeByte = bos.toByteArray();
            // With Base64.DEFAULT, the output contains line breaks.
            imageString = Base64.encodeToString(encodeByte, Base64.DEFAULT);
        } catch (Exception e) {
            imageString = null;
        }
        return imageString;
    }

    public static WallPost[] removeTheElement(WallPost[] stream, int index) {
        // Returns a new array without the element at index, so [a, b, c] with index 1 gives [a,
        // c]. A null array or an out-of-range index returns the input unchanged.
        if (stream != null && index >= 0 && index < stream.length) {
            // arr.length-1 because the length of the new array
            // will be less than current array by 1
            WallPost[] newStream = new WallPost[stream.length - 1];

            int k = 0;
            for (int i = 0; i < stream.length; i++) {
                // if the index is
                // the removal element index
                if (i != index) {
                    newStream[k++] = stream[i];
                }
            }
            return newStream;
        } else {
            return stream;
        }
    }

    public static WallPost[] removeTheElementWithUuid(WallPost[] stream, String uuid) {
        if (stream != null && uuid != null && uuid.length() > 0) {
            // sized for every element; trimmed below to the
            // number of elements kept
            WallPost[] newStream = new WallPost[stream.length];

            int k = 0;
            for (int i = 0; i < stream.length; i++) {
                // keep every element with a different uuid
                if (!stream[i].getUuid().equalsIgnoreCase(uuid)) {
                    newStream[k++] = stream[i];
                }
            }
            return Arrays.copyOf(newStream, k);
        } else {
            return stream;
        }
    }

    public static int getPositionIndex(WallPost[] stream, WallPost wallPost) {
        if (stream != null && wallPost != null) {

            WallPost[] newStream = new WallPost[stream.length];

            int k = 0;
            for (int i = 0; i < stream.length; i++) {
                // return the index of the element with the same uuid
                if (stream[i].getUuid().equalsIgnoreCase(wallPost.getUuid())) {
                    return i;
                } else {
                    newStream[k++] = stream[i];
                }
            }
        }
        return 0;
    }


    public static WallPostComment[] removeTheElementWithUuid(WallPostComment[] stream, String uuid) {
        if (stream != null && uuid != null && uuid.length() > 0) {
            // sized for every element; trimmed below to the
            // number of elements kept
            WallPostComment[] newStream = new WallPostComment[stream.length];

            int k = 0;
            for (int i = 0; i < stream.length; i++) {
                // keep every element with a different uuid
                if (!stream[i].getUuid().equalsIgnoreCase(uuid)) {
                    newStream[k++] = stream[i];
                }
            }
            return Arrays.copyOf(newStream, k);
        } else {
            return stream;
        }
    }

    public static int getPositionIndex(WallPostComment[] stream, WallPostComment wallPost) {
        if (stream != null && wallPost != null) {

            WallPostComment[] newStream = new WallPostComment[stream.length];

            int k = 0;
            for (int i = 0; i < stream.length; i++) {
                // return the index of the element with the same uuid
                if (stream[i].getUuid().equalsIgnoreCase(wallPost.getUuid())) {
                    return i;
                } else {
                    newStream[k++] = stream[i];
                }
            }
        }
        return 0;
    }

    public static String removeHtml(String htmlText) {
        // Complete tags are replaced with a space first. The second pattern then removes a "<"
        // that has no ">" before the end of its line; it must run after the first, or it would
        // also swallow complete tags.
        return htmlText
                .replaceAll("<(.*?)\\>", " ") //Removes all items in brackets
                .replaceAll("<(.*?)\\\n", " ")//Must be undeneath
                .replaceFirst("(.*?)\\>", " ") //Removes any connected item to the last bracket
                .replaceAll("&nbsp;", " ")
                .replaceAll("&amp;", " ");
    }

    public static String getNonNullString(String value) {
        return value == null ? "" : value;
    }

    /**
     * When this is set to false, it won't render any Map image on any screen
     */
    public static boolean showMapsImages() {
        // Always false, so no map image is shown anywhere this is checked.
        return false;
    }
}
