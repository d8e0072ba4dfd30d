package com.meldavo.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.main.FragmentLauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity's floating buttons at the bottom right: a main button that opens a column of
 * shortcut buttons over a dark glass, and closes it again (as does a tap on the glass or a new
 * screen title). Which shortcuts show depends on the screen on top of the back stack, named by
 * its meglink: the home screen and the message centre, each left out on its own screen. With no
 * screen on the stack (the startup sequence) the menu has type MENU_TYPE_NONE: it shows nothing,
 * and MainActivity hides the unread badge that sits on the main button.
 */
public class FloatingActionsMenu extends LinearLayout {

    public static final int MENU_TYPE_NONE = -1;
    public static final int MENU_TYPE_DEFAULT = 0;

    static final String HOME_MEGLINK = "meglink://home_screen/collection";
    static final String INBOX_MEGLINK = "meglink://general/inbox";

    private ImageButton mainButton;
    private View darkGlass;
    private final List<View> actionRows = new ArrayList<>();
    private boolean expanded = false;
    private int menuType = MENU_TYPE_NONE;
    private String fragmentName;

    public FloatingActionsMenu(Context context) {
        super(context);
        init();
    }

    public FloatingActionsMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.END | Gravity.BOTTOM);
    }

    /** Builds the main button; darkGlass is shown behind the open menu and closes it on a tap. */
    public void initMainButtons(View darkGlass) {
        this.darkGlass = darkGlass;
        if (darkGlass != null) {
            darkGlass.setVisibility(View.GONE);
            darkGlass.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    collapse();
                }
            });
        }
        if (mainButton == null) {
            mainButton = createRoundButton(R.drawable.we_more, 56);
            mainButton.setContentDescription(LocalizationManager.getString("more"));
            mainButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (expanded) {
                        collapse();
                    } else {
                        expand();
                    }
                }
            });
            addView(mainButton);
        }
        resetFloatingButtonsForFragment();
    }

    /** Rebuilds the shortcuts when the screen on top of the back stack is another one. */
    public void setFloatingButtonsForFragmentIfNeeded(String fragmentName) {
        if (fragmentName == null ? this.fragmentName != null : !fragmentName.equals(this.fragmentName)) {
            this.fragmentName = fragmentName;
            resetFloatingButtonsForFragment();
        }
    }

    /** Rebuilds the shortcuts of the current screen, closing the menu. */
    public void resetFloatingButtonsForFragment() {
        collapse();
        for (View row : actionRows) {
            removeView(row);
        }
        actionRows.clear();
        if (mainButton == null) {
            return;
        }
        if (fragmentName != null) {
            if (!isScreen(fragmentName, HOME_MEGLINK)) {
                addAction(R.drawable.we_home, LocalizationManager.getString("home"), HOME_MEGLINK);
            }
            if (!isMessageCentre(fragmentName)) {
                addAction(R.drawable.we_message, LocalizationManager.getString("inbox"), INBOX_MEGLINK);
            }
        }
        menuType = actionRows.isEmpty() ? MENU_TYPE_NONE : MENU_TYPE_DEFAULT;
        mainButton.setVisibility(menuType == MENU_TYPE_NONE ? View.GONE : View.VISIBLE);
        tint(mainButton);
    }

    public int getMenuType() {
        return menuType;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        if (menuType == MENU_TYPE_NONE) {
            return;
        }
        expanded = true;
        for (View row : actionRows) {
            row.setVisibility(View.VISIBLE);
        }
        if (darkGlass != null) {
            darkGlass.setVisibility(View.VISIBLE);
        }
        mainButton.setImageResource(R.drawable.we_close);
        tint(mainButton);
    }

    public void collapse() {
        expanded = false;
        for (View row : actionRows) {
            row.setVisibility(View.GONE);
        }
        if (darkGlass != null) {
            darkGlass.setVisibility(View.GONE);
        }
        if (mainButton != null) {
            mainButton.setImageResource(R.drawable.we_more);
            tint(mainButton);
        }
    }

    private static boolean isScreen(String name, String meglink) {
        return name.equalsIgnoreCase(meglink) || name.equalsIgnoreCase(meglink + "/");
    }

    private static boolean isMessageCentre(String name) {
        String link = name.toLowerCase(java.util.Locale.US);
        return link.endsWith("/inbox") || link.endsWith("/messages_inbox") || link.contains("message/collection");
    }

    private void addAction(int icon, final String title, final String meglink) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        TextView label = new TextView(getContext());
        label.setText(title);
        label.setTextColor(Color.WHITE);
        label.setPadding(dp(8), dp(4), dp(8), dp(4));
        row.addView(label);
        ImageButton button = createRoundButton(icon, 40);
        button.setContentDescription(title);
        tint(button);
        row.addView(button);
        OnClickListener open = new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapse();
                FragmentLauncher.handleMeglink((FragmentActivity) getContext(), title, meglink, 0, null);
            }
        };
        row.setOnClickListener(open);
        button.setOnClickListener(open);
        row.setVisibility(View.GONE);
        // Shortcuts stack above the main button, which stays the last child.
        addView(row, getChildCount() - 1);
        actionRows.add(row);
    }

    private ImageButton createRoundButton(int icon, int sizeDp) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(icon);
        button.setScaleType(ImageButton.ScaleType.CENTER_INSIDE);
        button.setPadding(dp(sizeDp / 4), dp(sizeDp / 4), dp(sizeDp / 4), dp(sizeDp / 4));
        LayoutParams params = new LayoutParams(dp(sizeDp), dp(sizeDp));
        params.setMargins(dp(8), dp(6), dp(8), dp(6));
        button.setLayoutParams(params);
        return button;
    }

    /** Event-coloured round background with a white icon. */
    private void tint(ImageButton button) {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        button.setBackground(background);
        button.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
