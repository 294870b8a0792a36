/*
 * Shared screen logic for one external integration. The caller supplies the integration type and
 * optional link through setState before onCreateView runs. onCreateView then shows or hides the
 * disclaimer, the bulleted base info, the instructions and the editable key block according to
 * those values. For the remote API type, onChangingName validates a typed name and keeps it in
 * editingName, and beforeRemove sends it to the data manager when the screen is left. Unlinking
 * goes through a confirmation dialog, then requestDeleteRemoteLink and afterRemoteLinkDelete,
 * which sets deleted so no rename follows. Each server call is bracketed by beforeRequest and
 * afterRequest on the same token.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.RemoteUserServiceClientLink;
import com.ralnerix.smart.heater.database.data.ExternalServiceClientLinkType;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.fragments.FragIntegrationsList.IntegrationType;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.HTTPUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.TextEditValidator;

import java.util.List;

public abstract class FragIntegrationBase extends FragBaseMain {
    protected static final String LOG_TAG = "FragIntegrationGoogleHome";

    /**
     * True when setState received a link; it decides whether the disable button is shown and which
     * linked texts subclasses pick.
     */
    protected boolean isLinked;
    protected IntegrationType integrationType;
    protected RemoteUserServiceClientLink link;
    /**
     * All of the user's links, used only to reject a name another link already has; the current
     * link is skipped by reference comparison.
     */
    protected List<RemoteUserServiceClientLink> links;
    protected TextView textInfo;
    protected TextView baseTextInfo;
    protected TextView communityDisclaimer;
    protected Button buttonDisable;
    protected LinearLayout keyInfo;
    protected TextView lastUsedText;
    protected TextInputLayout editNameLayout;
    protected EditText editName;
    protected TextView textPassword;
    /**
     * Last accepted, normalized name from the edit field, or null while the field is invalid or
     * untouched; a non-null value that differs from the link's clientId is what beforeRemove sends
     * to the server.
     */
    protected String editingName = null;
    /**
     * Set once an unlink callback arrives, even a failed one, so beforeRemove no longer tries to
     * rename the link.
     */
    protected boolean deleted = false;

    /**
     * Must be called before onCreateView, because the type, the link and isLinked decide which
     * views are shown and what they contain.
     */
    public void setState(IntegrationType integrationType, RemoteUserServiceClientLink link) {
        this.integrationType = integrationType;
        this.link = link;
        this.isLinked = link != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragBaseCommon.FragmentSharedData sharedData = getSharedData();
        // Without shared data the empty layout is returned and every view field stays null, so
        // later code must not assume these views exist.
        if (sharedData == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.frag_integration_base, container, false);

        setProgressContentView(viewGroup);

        communityDisclaimer = viewGroup.findViewById(R.id.community_disclaimer);
        baseTextInfo = viewGroup.findViewById(R.id.baseTextInfo);
        textInfo = viewGroup.findViewById(R.id.instructionsText);
        keyInfo = viewGroup.findViewById(R.id.key_info);
        lastUsedText = viewGroup.findViewById(R.id.last_used);
        buttonDisable = viewGroup.findViewById(R.id.button_disable);
        boolean isRemoteApi = integrationType == IntegrationType.RemoteApi;
        if (buttonDisable != null) {
            buttonDisable.setVisibility(isLinked ? View.VISIBLE : View.GONE);
            // The dialog is built from the link field as it is at click time, not as it was when
            // the view was created.
            buttonDisable.setOnClickListener(view -> showUnlinkIntegrationDialog(link));
        }
        if (communityDisclaimer != null) {
            boolean isShowDisclaimer = integrationType == IntegrationType.RemoteApi;
            communityDisclaimer.setVisibility(isShowDisclaimer ? View.VISIBLE : View.GONE);

            if (isShowDisclaimer && ProjectUIUtils.isGlamox()) {
                // Case-insensitive replacement rebrands the disclaimer text for the Glamox build.
                String text = getString(R.string.community_integrations_disclaimer).replaceAll("(?i)Adax", "Glamox");
                communityDisclaimer.setText(text);
            }
        }
        if (baseTextInfo != null) {
            baseTextInfo.setVisibility(isRemoteApi ? View.GONE : View.VISIBLE);

            if (!isRemoteApi) {
                setBaseInfoText(isLinked);
            }

        }
        if (textInfo != null) {
            setInfoText();
        }

        if (keyInfo != null) {
            keyInfo.setVisibility(isRemoteApi ? View.VISIBLE : View.GONE);

            if (isRemoteApi) {
                editNameLayout = viewGroup.findViewById(R.id.editNameLayout);

                editName = viewGroup.findViewById(R.id.editName);

                if (editName != null) {
                    editName.addTextChangedListener(new TextEditValidator(editName, editNameLayout) {
                        @Override
                        public void validate(EditText editText, TextInputLayout textInputLayout, String text) {
                            if (text != null) {
                                onChangingName(textInputLayout, text);
                            }
                        }
                    });
                }
                if (editName != null) {
                    // A name typed earlier takes priority over the stored clientId, so it is shown
                    // again when the view is rebuilt; with no link the field starts empty.
                    editName.setText(editingName != null ? editingName : link != null ? link.getClientId() : "");
                }

                textPassword = viewGroup.findViewById(R.id.text_password);
                if (textPassword != null) {
                    textPassword.setText(link != null ? link.getAuthPassword() : "");
                }

                View copyButton = viewGroup.findViewById(R.id.copy_icon);
                if (copyButton != null) {
                    // Copies whatever textPassword currently shows onto the system clipboard, with
                    // the label "EditText".
                    copyButton.setOnClickListener((v) -> {
                        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText("EditText", textPassword.getText().toString());
                        clipboardManager.setPrimaryClip(clipData);
                    });
                }
            }
        }

        return viewGroup;
    }

    @Override
    public void beforeRemove(boolean byBackKey) {
        // transferData returns true only after it has started a rename, and that rename's callback
        // runs doAfterInvalidatedData itself. In every other case, and always after a delete, the
        // callback runs here, so the caller is notified once. The short-circuit also means no
        // rename is sent after the link was deleted.
        if (deleted || !transferData()) {
            FragBaseCommon.FragmentSharedData sharedData = getSharedData();

            FragBaseCommon.IRunnableWithFragment doAfterInvalidatedData = sharedData != null ? sharedData.getDoAfterInvalidatedData() : null;
            if (doAfterInvalidatedData != null) {
                doAfterInvalidatedData.run(this, false);
            }
        }

        super.beforeRemove(byBackKey);
    }

    /**
     * Hook for subclasses to fill textInfo; it does nothing in this class.
     */
    protected void setInfoText() {
    }

    /**
     * Overload that does nothing in this class.
     */
    public void setState(boolean linked) {
    }

    private boolean transferData() {
        // Only a valid name that differs from the stored clientId triggers a request; for example,
        // clientId "kitchen" with editingName "kitchen" sends nothing and returns false.
        if (editingName != null && link != null) {
            if (!editingName.equals(link.getClientId())) {
                if (requestSetName(editingName)) return true;
            }
        }

        return false;
    }

    private boolean requestSetName(String value) {
        // Returning false when there is nothing on the server to rename makes beforeRemove run the
        // invalidation callback itself.
        if (link == null) {
            return false;
        }

        if (link.getId() == null) {
            return false;
        }

        SmartHeaterDataManager dataManager = getSharedData().getDataManager();

        long requestId = beforeRequest(false);
        // Invalidation runs whether or not the rename succeeded, and afterRequest closes the token
        // opened just above.
        dataManager.setRemoteUserServiceClientLinkName(link.getId(), value, (success, linkId, errorHolder) -> {
            if (ProjectUIUtils.isError(errorHolder) || !success) {
                showCommonErrorMessage(R.string.toast_error_updating_credential, "set credential name", errorHolder);
            }

            FragBaseCommon.FragmentSharedData sharedData = getSharedData();

            FragBaseCommon.IRunnableWithFragment doAfterInvalidatedData = sharedData.getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null) {
                doAfterInvalidatedData.run(this, false);
            }

            afterRequest(requestId);
        });

        return true;
    }

    /**
     * Puts the service title in place of [[Service]] in the header, then builds the text from a
     * bold header at 1.1x size followed by five bulleted paragraphs.
     */
    protected void setBaseInfoText(boolean linked) {
        String text = getString(R.string.integration_base_info);

        String header = text.replace("[[Service]]", getTitle(getContext()));

        String[] paragraphs = new String[] {
                getString(R.string.integration_base_info_1),
                getString(R.string.integration_base_info_2),
                getString(R.string.integration_base_info_3),
                getString(R.string.integration_base_info_4),
                getString(R.string.integration_base_info_5)
        };

        // lines holds the header at index 0 and paragraph i at index i+1, and they are joined with
        // newlines.
        String[] lines = new String[paragraphs.length + 1];
        lines[0] = header;
        for (int i = 0; i < paragraphs.length; i++) {
            lines[i + 1] = paragraphs[i];
        }

        text = String.join("\n", lines);
        SpannableString spannableString = new SpannableString(text);
        // Apply spans here

        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        spannableString.setSpan(boldSpan, 0, header.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        RelativeSizeSpan spanBigger = new RelativeSizeSpan(1.1f);
        spannableString.setSpan(spanBigger, 0, header.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        for (int i = 0; i < paragraphs.length; i++) {
            // Each paragraph is located by its first occurrence; with a 20-character header,
            // paragraph 1 starts at index 21, just after the newline. Identical text earlier in
            // the string would get the bullet instead.
            int start = text.indexOf(paragraphs[i]);
            BulletSpan span = new BulletSpan(10);
            spannableString.setSpan(span, start, start + paragraphs[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        baseTextInfo.setText(spannableString);
    }

    /**
     * Runs on text changes. A normalized name that fails validateName shows the error and clears
     * editingName; otherwise the error is removed and the name is stored. Without a context
     * nothing changes.
     */
    protected void onChangingName(TextInputLayout textInputLayout, String text) {
        android.content.Context context = null;
        if (textInputLayout != null) {
            context = textInputLayout.getContext();
        }
        if (context != null) {
            String normalizedName = text;
            if (text != null) {
                normalizedName = ProjectUIUtils.normalizeName(text, false, true, false);
            }

            int error = validateName(normalizedName);
            if (error != 0) {
                textInputLayout.setError(context.getString(error));

                editingName = null;
                return;
            }

            textInputLayout.setError(null);

            editingName = normalizedName;
        }
    }

    /**
     * Returns a string resource id for the first failed check, or 0 when the name is acceptable.
     * The checks run in order: empty, then length, then uniqueness among the other links.
     */
    private int validateName(String name) {
        if (TextUtils.isEmpty(name)) {
            return R.string.validation_empty;
        }

        // The 128 limit applies to the encoded form of the name, not to its typed length.
        String encoded = HTTPUtils.encodeHTTPString(name);
        if (encoded.length() > 128) {
            return R.string.validation_too_long;
        }

        if (links != null) {
            for (RemoteUserServiceClientLink remoteLink : links) {
                if (remoteLink != link) {
                    String remoteClientId = remoteLink.getClientId();
                    if (name.equals(remoteClientId)) {
                        return R.string.validation_emote_api_link_name_used;
                    }
                }
            }
        }

        return 0;
    }

    protected void showUnlinkIntegrationDialog(RemoteUserServiceClientLink link) {
        android.content.Context context = getContext();

        if (context != null) {
            String message;
            // Remote API links get a message formatted with their clientId; every other case gets
            // the generic prompt with the service title.
            if (this.link != null && this.link.getType() == ExternalServiceClientLinkType.REMOTE_USER_API.getId()) {
                String clientId = this.link.getClientId();
                message = context.getString(R.string.delete_remote_api_link_confirm);
                message = String.format(message, clientId);
            } else {
                message = context.getString(R.string.prompt_integration_disable);
                message = message.replace("[[Service]]", getTitle(getContext()));
            }

            // Deletion starts only after the user confirms.
            showConfirmationDialog(message, () -> requestDeleteRemoteLink(), null);
        } else {
            Log.e(LOG_TAG, "requestUnlinkIntegration: unexpected state");
        }
    }

    protected void requestDeleteRemoteLink() {
        // Without a link or a server id nothing is sent and no request token is opened.
        if (link == null) {
            return;
        }

        if (link.getId() == null) {
            return;
        }

        SmartHeaterDataManager dataManager = getSharedData().getDataManager();

        long requestId = beforeRequest(true);
        dataManager.remoteUserServiceClientLinkRemove(link.getId(), (success, linkId, errorHolder) -> {
            afterRemoteLinkDelete(success, errorHolder, requestId);
        });
    }

    protected void afterRemoteLinkDelete(boolean success, ClientErrorHolder errorHolder, long requestId) {
        if (ProjectUIUtils.isError(errorHolder)) {
            showCommonErrorMessage(R.string.integration_unlink_failed, "afterIntegrationUnlink", errorHolder);
        }

        // Set whatever the outcome, so beforeRemove skips the rename and only invalidates.
        deleted = true;

        // Leaves the screen at once; afterRequest then closes the token opened in
        // requestDeleteRemoteLink.
        Runnable doBack = getSharedData().getDoBack();
        if (doBack != null) {
            doBack.run();
        }

        afterRequest(requestId);
    }
}
