package com.meldavo.nativenetworking;

import com.meldavo.main.BaseFragment;

/**
 * Base of the networking screens: they send their requests through getVolley() with themselves
 * as listener (BaseFragment's onResponse / onErrorResponse) and take their button clicks in onClick.
 */
public abstract class NetworkingBaseFragment extends BaseFragment {
}
