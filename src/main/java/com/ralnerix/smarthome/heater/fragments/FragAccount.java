/*
 * Shows the account screen: user initials and name, app version, account id and an update label,
 * with rows that forward to profile edit, homes, FAQ, integrations and account closing, plus
 * logout. Without shared data it inflates an empty layout and binds nothing. refreshUI fills the
 * views from shared data and runs on creation and after each merged user info response. Network
 * work goes through the data manager, and each request id from beforeRequest is handed back to
 * afterRequest once its callback finishes, including on errors.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.UserLoginData;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.CloudUserLoginData;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;

public class FragAccount extends FragBaseRoot {

    /**
     * Value returned by getNavigationIndex for the root navigation.
     */
    public static final int NAVIGATION_INDEX = 2;

    /**
     * View references stay null until onCreateView binds them and are cleared in onDestroyView, so
     * every UI update checks them for null and does nothing once the view is gone.
     */
    private TextView textInitials;
    private TextView textName;
    private TextView textAppVersion;
    private TextView textAccountId;
    private View layoutAccountId;
    private View viewUpdateAvailable;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data no views are bound, so later refreshUI calls write nothing.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }

        ViewGroup contentLayout = (ViewGroup) inflater.inflate(R.layout.frag_account, container, false);
        setProgressContentView(contentLayout);

        textInitials = contentLayout.findViewById(R.id.initials);
        textName = contentLayout.findViewById(R.id.name);
        textAppVersion = contentLayout.findViewById(R.id.text_app_version);
        textAccountId = contentLayout.findViewById(R.id.text_account_id);
        layoutAccountId = contentLayout.findViewById(R.id.layout_account_id);

        viewUpdateAvailable = contentLayout.findViewById(R.id.view_update_available);

        Button buttonLogout = contentLayout.findViewById(R.id.button_logout);
        Button buttonCloseAccount = contentLayout.findViewById(R.id.button_close_account);

        LinearLayout layoutMyProfile = contentLayout.findViewById(R.id.layout_my_profile);
        LinearLayout layoutMyHomes = contentLayout.findViewById(R.id.layout_my_homes);

        LinearLayout layoutFaqButton = contentLayout.findViewById(R.id.layout_faq_button);
        LinearLayout layoutThirdParty = contentLayout.findViewById(R.id.layout_third_party);

        // findViewById returns null when the layout lacks the id, so each listener is attached
        // only if its view exists.
        if (buttonLogout != null) {
            buttonLogout.setOnClickListener(v -> actionLogOut());
        }

        if (buttonCloseAccount != null) {
            buttonCloseAccount.setOnClickListener(v -> actionToCloseAccount());
        }

        if (layoutMyProfile != null) {
            layoutMyProfile.setOnClickListener(v -> actionToProfileEdit());
        }

        if (layoutMyHomes != null) {
            layoutMyHomes.setOnClickListener(v -> actionToGroups());
        }

        if (layoutFaqButton != null) {
            layoutFaqButton.setOnClickListener(v -> actionToHelpFaq());
        }

        if (layoutThirdParty != null) {
            layoutThirdParty.setOnClickListener(v -> actionToIntegrations());
        }

        // Fills the views from the data already held, before any fetch completes.
        refreshUI();

        return contentLayout;
    }

    @Override
    public void onDestroyView() {
        // Dropping the references lets later callbacks find null views instead of writing into a
        // destroyed layout.
        textAppVersion = null;
        textAccountId = null;
        layoutAccountId = null;
        viewUpdateAvailable = null;
        textInitials = null;
        textName = null;
        super.onDestroyView();
    }

    @Override
    public boolean isShowRootNavigation() {
        return true;
    }

    @Override
    public int getNavigationIndex() {
        return NAVIGATION_INDEX;
    }

    @Override
    public boolean isShowTitleLogo() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        return "";
    }

    @Override
    public void checkForOutdatedData(boolean force, boolean reconnected) {
        super.checkForOutdatedData(force, reconnected);

        // After the base check, nothing is fetched while the fragment is invisible.
        if (isBecameInvisible()) {
            return;
        }

        // Stale data marks the fragment dirty before fetching. Otherwise the user info is fetched
        // only when forced or after a connection change.
        if (getSharedData().getDataManager().isDataNeedUpdate()) {
            setDataDirty();

            requestUserInfo();
        } else if (force || reconnected) {
            requestUserInfo();
        }
    }

    protected void requestUserInfo() {
        // beforeRequest(false) supplies the id; the callback's own requestId is what
        // afterGotUserInfo passes to afterRequest.
        getSharedData().getDataManager().getUserInfo(
                beforeRequest(false),
                (userData, requestId, errorHolder) -> afterGotUserInfo(userData, errorHolder, requestId)
        );
    }

    protected void afterGotUserInfo(UserLoginData loginData, ClientErrorHolder errorHolder, final long requestId) {
        // An error discards the response so nothing is merged, while afterRequest still runs
        // below.
        if (ProjectUIUtils.isError(errorHolder)) {
            loginData = null;
            showCommonErrorMessage(R.string.toast_error_getting_user_info, "requestUserInfo", errorHolder);
        }
        if (loginData != null) {
            FragmentSharedData sharedData = getSharedData();
            if (sharedData != null) {
                CloudUserLoginData currentLoginData = sharedData.getLoginData();
                // Merges only when the response id equals the logged-in user id; a response for
                // another user, or one arriving with no login data, is dropped.
                if (currentLoginData != null && currentLoginData.getLoginUserId() != null && currentLoginData.getLoginUserId().equals(loginData.getId())) {
                    currentLoginData.merge(loginData);

                    Context context = getContext();
                    if (context != null) {
                        // Saving needs a Context, so a detached fragment keeps the merge in memory
                        // only.
                        currentLoginData.saveAsCurrentPreferences(context);
                    }

                    // Views are refreshed only while the fragment is visible.
                    if (!isBecameInvisible()) {
                        refreshUI();
                    }
                }
            }
        }

        // Runs on every path, whether error, id mismatch or success, closing the request opened in
        // requestUserInfo.
        afterRequest(requestId);
    }

    @Override
    protected void onBecameInvisible() {
        // Matches the empty-layout case: without shared data the base handling is skipped.
        if (getSharedData() == null) {
            return;
        }

        super.onBecameInvisible();
    }

    private void refreshUI() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        // Stays null when the package lookup fails, and the update label then stays hidden.
        String appVersionText = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersionText = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        FragmentSharedData sharedData = getSharedData();
        CloudUserLoginData loginData = sharedData != null ? sharedData.getLoginData() : null;

        if (sharedData != null) {
            if (textInitials != null) {
                textInitials.setText(sharedData.getUserInitials());
            }
            if (textName != null) {
                textName.setText(sharedData.getUserFullName());
            }
        }
        if (textAppVersion != null) {
            textAppVersion.setText(appVersionText);
        }

        // The account id row is shown whenever refreshUI runs, even if its text is empty.
        if (layoutAccountId != null) {
            layoutAccountId.setVisibility(View.VISIBLE);
        }
        if (textAccountId != null) {
            // The id is printed in decimal via %d; the text is empty when there is no login data
            // or id.
            textAccountId.setText(loginData != null && loginData.getLoginUserId() != null ? String.format("%d", loginData.getLoginUserId()) : "");
        }

        if (viewUpdateAvailable != null) {
            boolean showLabel = false;
            String latestVersion = getSharedData().getDataManager().getLatestAndroidClientVersion();
            // Shown only when both versions are known and the latest is strictly newer; equal
            // versions hide the label.
            if (latestVersion != null && appVersionText != null) {
                if (isNewerVersion(latestVersion, appVersionText)) {
                    showLabel = true;
                }
            }
            viewUpdateAvailable.setVisibility(showLabel ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Always returns true. The delegate updates names live through refreshNames, rebuilds the
     * whole UI on applyEdit and reports errors with the user info error text.
     */
    private boolean actionToProfileEdit() {
        FragAccountEdit fragment = new FragAccountEdit();
        fragment.setState(new FragAccountEdit.IDelegate() {
            @Override
            public void refreshFields(String firstName, String lastName) {
                FragAccount.this.refreshNames(firstName, lastName);
            }

            @Override
            public void applyEdit() {
                refreshUI();
            }

            @Override
            public void displayError(ClientErrorHolder errorHolder) {
                showCommonErrorMessage(R.string.toast_error_getting_user_info, "requestSetGeneralFields", errorHolder);
            }
        });
        getSharedData().getDoForward().run(fragment, false);
        return true;
    }

    private void actionToGroups() {
        FragGroups fragGroups = new FragGroups();

        getSharedData().getDoForward().run(fragGroups, false);
    }

    private void actionToHelpFaq() {
        FragHelpFaq fragment = new FragHelpFaq();
        getSharedData().getDoForward().run(fragment, false);
    }

    private void actionToIntegrations() {
        FragIntegrationsGrid fragment = new FragIntegrationsGrid();
        getSharedData().getDoForward().run(fragment, false);
    }

    /**
     * firstName and lastName must be non-null; an empty name contributes no initial. E.g. "ab" and
     * "cd" give "AC" and "ab cd".
     */
    private void refreshNames(String firstName, String lastName) {
        if (textInitials != null) {
            String initial1 = !firstName.isEmpty() ? Character.toString (firstName.charAt(0)).toUpperCase() : "";
            String initial2 = !lastName.isEmpty() ? Character.toString (lastName.charAt(0)).toUpperCase() : "";
            textInitials.setText(initial1 + initial2);
        }
        if (textName != null) {
            textName.setText(firstName + " " + lastName);
        }
    }

    protected void actionLogOut() {
        // Nothing happens when no logout callback is set; otherwise the request id is closed when
        // logout calls back.
        IRunnableWith doLogout = getSharedData().getDoLogout();
        if (doLogout != null) {
            final long requestId = beforeRequest(true);
            doLogout.run((Runnable) () -> {
                afterRequest(requestId);
            });
        }
    }

    protected void actionToCloseAccount() {
        FragCloseAccount fragCloseAccount = new FragCloseAccount();
        // The callback handed to the close-account screen runs requestCloseAccount.
        fragCloseAccount.setState(() -> requestCloseAccount());
        getSharedData().getDoForward().run(fragCloseAccount, false);
    }

    protected void requestCloseAccount() {
        Context context = getContext();
        // Without a Context no request is sent and no request id is opened.
        if (context != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            final long requestId = beforeRequest(true);
            dataManager.getLoginInfo();
            // The id goes to setCloseAccount and comes back as resultRequestId, which
            // afterCloseAccount closes.
            dataManager.setCloseAccount(requestId,
                    (success, resultRequestId, errorHolder) -> afterCloseAccount(success, resultRequestId, errorHolder)
            );
        }
    }

    protected void afterCloseAccount(boolean success, long requestId, ClientErrorHolder errorHolder) {
        // An error overrides a reported success.
        if (ProjectUIUtils.isError(errorHolder)) {
            success = false;
        }
        if (success) {
            ProjectUIUtils.showSuccessToast(R.string.toast_account_closed, getContext());
            // Success starts logout under its own request id, while the close request id is closed
            // at the end on both paths.
            IRunnableWith doLogout = getSharedData().getDoLogout();
            if (doLogout != null) {
                final long logOutRequestId = beforeRequest(true);
                doLogout.run((Runnable) () -> afterRequest(logOutRequestId));
            }
        } else {
            showCommonErrorMessage(R.string.toast_error_closing_account, "close account", errorHolder);
        }

        afterRequest(requestId);
    }

    /**
     * Compares numeric components left to right, padding the shorter list with 0. E.g. "1.10"
     * against "1.9" gives [1,10] and [1,9], and 10 > 9 returns true; "2.0" against "2" ties and
     * returns false.
     */
    private static boolean isNewerVersion(String newerVersionNumber, String olderVersionNumber) {
        int[] newVerNr = parseClientVersion(newerVersionNumber);
        int[] oldVerNr = parseClientVersion(olderVersionNumber);

        int maxVerNrCount = Math.max(newVerNr.length, oldVerNr.length);
        for (int i = 0; i < maxVerNrCount; i++) {
            int newVerBit = i < newVerNr.length ? newVerNr[i] : 0;
            int oldVerBit = i < oldVerNr.length ? oldVerNr[i] : 0;

            if (oldVerBit > newVerBit) return false;
            if (oldVerBit < newVerBit) return true;
        }

        return false;
    }

    // Splits a dotted version string and takes the digit span of each part; parts without digits count as 0
    private static int[] parseClientVersion(String clientVersion) {
        if (clientVersion != null) {
            clientVersion = clientVersion.trim();
        }
        // A null or blank string parses as version 0.
        if (clientVersion == null || clientVersion.length() == 0) {
            return new int[] {0};
        }

        String[] bits = clientVersion.substring(0, clientVersion.length()).split("\\.");
        final int len = bits.length;
        if (len > 0) {
            int[] result = new int[len];
            // Each part keeps the span from its first to its last digit. E.g. "v1.2-beta" splits
            // into "v1" and "2-beta", giving [1, 2]; a part with no digit, such as the empty one
            // in "1..2", keeps the default 0.
            for (int i = 0; i < len; ++i) {
                String bit = bits[i];
                int firstDigitIndex = -1;
                int blen = bit.length();
                for (int k = 0; k < blen; ++k) {
                    char ch = bit.charAt(k);
                    if (Character.isDigit(ch)) {
                        firstDigitIndex = k;
                        break;
                    }
                }
                int lastDigitIndex = -1;
                if (firstDigitIndex != -1) {
                    // The span ends right after the first digit unless the backward scan finds a
                    // later digit; any non-digits between the two stay inside the span.
                    lastDigitIndex = firstDigitIndex + 1;
                    if (firstDigitIndex != -1) {
                        for (int k = blen - 1; k > firstDigitIndex; --k) {
                            char ch = bit.charAt(k);
                            if (Character.isDigit(ch)) {
                                lastDigitIndex = k + 1;
                                break;
                            }
                        }
                    }

                    bit = bit.substring(firstDigitIndex, lastDigitIndex);
                    try {
                        result[i] = Integer.parseInt(bit);
                    } catch (NumberFormatException e) {
                        // A span such as "1a2", or a value beyond the int range, fails to parse
                        // and counts as 0.
                        result[i] = 0;
                    }
                }
            }
            return result;
        } else {
            return new int[] {0};
        }
    }


}
