/*
 * Lets the user rename one remote API link and delete it, and shows the link's password as plain
 * text. Each edit of the name field is normalized and validated. Only a name that passes is kept
 * as the pending name, and it is sent to the data manager only when the screen is being removed
 * and it differs from the stored client id. Deletion asks for confirmation and then runs an
 * asynchronous remove; on success it triggers the shared data-invalidation callback and navigates
 * back. setState must run before the view is built, because the UI and validation read the link
 * list and the current link.
 */
package com.ralnerix.smarthome.heater.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.com.slabs.service.data.RemoteUserServiceClientLink;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.storage.SmartHeaterDataManager;
import com.ralnerix.smarthome.heater.utils.HTTPUtils;
import com.ralnerix.smarthome.heater.utils.ProjectPreferenceUtils;
import com.ralnerix.smarthome.heater.utils.ProjectUIUtils;
import com.ralnerix.smarthome.heater.views.TextEditValidator;

import java.util.List;

public class FragRemoteUserApiLinkEdit extends FragBaseMain {
    private static final String LOG_TAG = FragRemoteUserApiLinkEdit.class.getSimpleName();

    public interface IDelegate {
    }

    /**
     * All links known to the caller; used only for the duplicate-name check, where the entry that
     * is the same object as link is skipped.
     */
    private List<RemoteUserServiceClientLink> links;
    private RemoteUserServiceClientLink link;
    /**
     * Last normalized name that passed validation, or null when nothing valid has been typed; null
     * means there is nothing to save.
     */
    private String editingName;
    private IDelegate delegate;

    private TextInputLayout editNameLayout;
    private EditText editName;
    private TextView textPassword;
    private Button buttonDelete;

    public void setState(List<RemoteUserServiceClientLink> links, RemoteUserServiceClientLink link, IDelegate delegate) {
        this.links = links;
        this.link = link;
        this.delegate = delegate;
        // Reset so a pending name from an earlier link is never applied to the new one.
        this.editingName = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without shared data an empty layout is returned and no views are bound, so every later
        // view access sees null and does nothing.
        if (getSharedData() == null) {
            return inflater.inflate(R.layout.frag_empty, container, false);
        }
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.frag_remote_user_api_link_edit, container, false);
        setProgressContentView(layout);

        editNameLayout = (TextInputLayout) layout.findViewById(R.id.editNameLayout);
        editName = (EditText) layout.findViewById(R.id.editName);

        if (editName != null) {
            editName.addTextChangedListener(new TextEditValidator(editName, editNameLayout) {
                @Override
                public void validate(EditText textView, TextInputLayout layout, String value) {
                    // Only non-null text reaches onChangingName, so a null value leaves
                    // editingName unchanged.
                    if (value != null) {
                        onChangingName(layout, value);
                    }
                }
            });
        }

        textPassword = (TextView) layout.findViewById(R.id.text_password);

        buttonDelete = (Button) layout.findViewById(R.id.button_delete);
        if (buttonDelete != null) {
            buttonDelete.setOnClickListener(v -> {
                actionConfirmDelete();
            });
        }

        // Runs after the views are bound so the name and password fields are filled from the
        // current state.
        refreshUI();

        return layout;
    }

    @Override
    public void onDestroyView() {
        // The callbacks and refreshUI all null-check these views, so clearing them makes them
        // harmless once the view is gone.
        editNameLayout = null;
        editName = null;
        textPassword = null;
        buttonDelete = null;

        super.onDestroyView();
    }

    @Override
    public String getTitle(Context context) {
        // Shows the stored client id, not the name currently being typed.
        return link != null ? link.getClientId() : "";
    }

    @Override
    public void beforeRemove(boolean byBackKey) {
        // The rename is committed here whenever the screen is removed, by back key or otherwise;
        // an invalid entry was already turned into null, so it is not sent.
        transferData(true);

        super.beforeRemove(byBackKey);
    }

    private void refreshUI() {
        if (editName != null) {
            // Precedence is pending edit, then the stored client id, then an empty string.
            String name = editingName != null ? editingName : link != null ? link.getClientId() : "";
            editName.setText(name);
        }
        if (textPassword != null) {
            String password = link != null ? link.getAuthPassword() : "";
            textPassword.setText(password);
        }
    }

    private void transferData(boolean save) {
        if (save) {
            // A request is made only for a valid edit that differs from the stored id; typing back
            // the current name sends nothing.
            if (editingName != null && link != null && !editingName.equals(link.getClientId())) {
                requestSetName(editingName);
            }
        }
    }

    /**
     * Returns the string resource of the first rule that fails, or 0 when the name is acceptable.
     * The checks run in order: empty, then too long after HTTP encoding, then already used.
     * Because length is measured on the encoded form, characters that the encoding expands count
     * for more than one.
     */
    private int validateName(String name) {
        if (TextUtils.isEmpty(name)) {
            return R.string.validation_empty;
        } else if (HTTPUtils.encodeHTTPString(name).length() > ProjectPreferenceUtils.MAX_NAME_LENGTH) {
            return R.string.validation_too_long;
        } else if (links != null) {
            for (RemoteUserServiceClientLink link : links) {
                // Reference comparison excludes the link being edited, so keeping its own name is
                // not a conflict; the match is exact and case-sensitive.
                if (link != this.link && name.equals(link.getClientId())) {
                    return R.string.validation_emote_api_link_name_used;
                }
            }
        }

        return 0;
    }

    protected void onChangingName(TextInputLayout editLayout, String name) {
        // The error text needs a context; without one the input is ignored and editingName keeps
        // its previous value.
        Context contextThemed = editLayout != null ? editLayout.getContext() : null;
        if (contextThemed != null) {
            if (name != null) {
                // Normalization comes before validation, so the saved name is the normalized form
                // rather than the raw text.
                name = ProjectUIUtils.normalizeName(name, false, true, false);
            }
            int errorId = validateName(name);
            if (errorId != 0) {
                editLayout.setError(contextThemed.getString(errorId));
                // Clearing on error means that an earlier valid entry is not saved once the field
                // becomes invalid.
                editingName = null;
            } else {
                editLayout.setError(null);
                editingName = name;
            }
        }
    }

    protected void requestDelete() {
        // Links without an id are never sent for removal.
        if (link != null && link.getId() != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            // The id returned here is carried through the callback so afterDeleteRequest can close
            // this same request.
            long requestId = beforeRequest(true);
            dataManager.remoteUserServiceClientLinkRemove(link.getId(), (success, remoteUserServiceLinkId, errorHolder) -> {
                afterDeleteRequest(success, remoteUserServiceLinkId, errorHolder, requestId);
            });
        }
    }

    protected void afterDeleteRequest(boolean success, long remoteUserServiceClientLinkId, ClientErrorHolder errorHolder, long requestId) {
        boolean successFinal = success;

        if (ProjectUIUtils.isError(errorHolder) || !successFinal) {
            // A failure from either source shows one error message and stops the success path.
            showCommonErrorMessage(R.string.toast_error_deleting_credential, "delete credential", errorHolder);
            successFinal = false;
        }

        if (successFinal) {
            // Dropping the pending name means the later save in beforeRemove finds nothing to send
            // for a deleted link.
            editingName = null;
            FragBaseCommon.IRunnableWithFragment doAfterInvalidatedData = getSharedData().getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null) {
                doAfterInvalidatedData.run(this, false);
            }

            // Goes back only if the removed id is this screen's link and the screen is still
            // visible.
            if (link != null && link.getId() != null && link.getId() == remoteUserServiceClientLinkId && !isBecameInvisible()) {
                Runnable doBack = getSharedData().getDoBack();
                if (doBack != null) {
                    doBack.run();
                }
            }
        }

        // Runs in every outcome so the request started in requestDelete is always closed.
        afterRequest(requestId);
    }

    protected void actionConfirmDelete() {
        if (link != null) {
            Context parentContext = getContext();
            if (parentContext != null) {
                // The confirmation text is built by formatting the client id into the resource
                // string.
                showConfirmationDialog(String.format(parentContext.getString(R.string.delete_remote_api_link_confirm), link.getClientId()), () -> {
                    requestDelete();
                }, null);
            } else {
                Log.e(LOG_TAG, "actionConfirmDelete: unexpected state");
            }
        }
    }

    private void requestSetName(String name) {
        if (link != null && link.getId() != null) {
            SmartHeaterDataManager dataManager = getSharedData().getDataManager();
            long requestId = beforeRequest(false);
            // The requested name is captured so afterSetName receives the value that was sent.
            dataManager.setRemoteUserServiceClientLinkName(link.getId(), name, (success, remoteUserServiceLinkId, errorHolder) -> {
                afterSetName(success, name, remoteUserServiceLinkId, errorHolder, requestId);
            });
        }
    }

    protected void afterSetName(boolean success, String name, long remoteUserServiceClientLinkId, ClientErrorHolder errorHolder, long requestId) {
        boolean successFinal = success;

        // Either a reported error or success == false counts as a failed rename.
        if (ProjectUIUtils.isError(errorHolder) || !successFinal) {
            showCommonErrorMessage(R.string.toast_error_updating_credential, "set credential name", errorHolder);
            successFinal = false;
        }

        // On success only the shared invalidation callback runs; the link object held here is not
        // changed by this method.
        if (successFinal) {
            FragBaseCommon.IRunnableWithFragment doAfterInvalidatedData = getSharedData().getDoAfterInvalidatedData();
            if (doAfterInvalidatedData != null) {
                doAfterInvalidatedData.run(this, false);
            }
        }

        afterRequest(requestId);
    }
}
